/*
 * Holds the app id a plugin app is set up with.
 */
package plugin;

public final class PluginOptions {
   public final String appId;

   public PluginOptions(String appId) {
      this.appId = appId;
   }
}
