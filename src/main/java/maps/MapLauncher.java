/*
 * Builds intents that open a known map app, chosen by name, at a destination.
 */
package maps;

import android.content.Intent;
import android.net.Uri;

import java.util.Map;

import com.harafi.provider.harafi_provider.MainActivity;

/** Opens the map apps it knows, by app name, at a destination. */
public final class MapLauncher {
   public final MainActivity activity;
   /** App name to package name, in the order they are offered. */
   public final Map<String, String> apps;

   public MapLauncher(MainActivity activity, Map<String, String> apps) {
      this.activity = activity;
      this.apps = apps;
   }

   /** The intent that opens {@code app} at the "lat,lng" destination, navigating there with directions. */
   public static Intent navigationIntent(boolean directions, String destination, MapLauncher launcher, String app) {
      // With directions a navigation URI is used, otherwise a geo URI: destination 31.9,35.2 gives
      // geo:31.9,35.2?q=31.9,35.2.
      Uri uri = Uri.parse(directions ? "google.navigation:q=" + destination : "geo:" + destination + "?q=" + destination);
      // An unknown name looks up null, so the intent is not tied to any package.
      return new Intent(Intent.ACTION_VIEW, uri).setPackage(launcher.apps.get(app));
   }
}
