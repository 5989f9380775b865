/*
 * Receives one message sent back as a reply.
 */
package channels;

public interface ReplyHandler {
   void reply(Object message);
}
