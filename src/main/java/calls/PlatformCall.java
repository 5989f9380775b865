/*
 * Carries a called method's name and named arguments; argument reads one, returning null both when
 * the map is null and when it lacks the name.
 */
package calls;

import java.util.Map;

/** A method call from the app's UI code: a method name and its named arguments. */
public final class PlatformCall {
   public final String method;
   public final Map<String, ?> arguments;

   public PlatformCall(String method, Map<String, ?> arguments) {
      this.method = method;
      this.arguments = arguments;
   }

   public Object argument(String name) {
      return arguments == null ? null : arguments.get(name);
   }
}
