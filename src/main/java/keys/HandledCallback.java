/*
 * Is told whether a key event was handled.
 */
package keys;

public interface HandledCallback {
   void onKeyEventHandled(boolean handled);
}
