/*
 * Takes one finished result to be passed onward.
 */
package credentials;

public interface ResultSink {
   void deliver(Object result);
}
