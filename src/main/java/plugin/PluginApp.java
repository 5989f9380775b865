/*
 * Pairs a plugin app's name with its options.
 */
package plugin;

public final class PluginApp {
   public final String name;
   public final PluginOptions options;

   public PluginApp(String name, PluginOptions options) {
      this.name = name;
      this.options = options;
   }
}
