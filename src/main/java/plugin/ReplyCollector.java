/*
 * Holds one call's values and its reply; fail reports an exception as a two-element list of its
 * simple class name and its message.
 */
package plugin;

import java.util.ArrayList;
import java.util.Arrays;

/** Collects the values of one plugin call and sends them, or the failure, on its reply. */
public final class ReplyCollector {
   public final int kind;
   public final ArrayList<Object> values;
   public final Reply reply;

   public ReplyCollector(int kind, ArrayList<Object> values, Reply reply) {
      this.kind = kind;
      this.values = values;
      this.reply = reply;
   }

   public void fail(Exception exception) {
      // An IOException with message x sends [IOException, x]; the message may be null.
      reply.send(Arrays.asList(exception.getClass().getSimpleName(), exception.getMessage()));
   }

   public interface Reply {
      void send(Object message);
   }
}
