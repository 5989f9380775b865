/*
 * Drives the map method channel of a Robolectric-built MainActivity through its onMethodCall entry
 * point. Destination coordinates are always preset, and package-manager entries are faked so the
 * channel sees which navigation apps exist. Each call returns the channel's first reply, collected
 * through an Answers instance. Launches are read back from the activity shadow's queue of started
 * intents, one getNextStartedActivity per successful open.
 */
package app.dispatch;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.harafi.provider.harafi_provider.MainActivity;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import calls.PlatformCall;

@RunWith(RobolectricTestRunner.class)
public class MapChannelTest {
   /**
    * Robolectric's setup builds, starts and resumes the activity. JUnit makes a new test instance
    * per test method, so every test starts with a fresh activity and an empty package list.
    */
   private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

   /** Calls the map channel at 1.5,2 with the given arguments added. */
   private Object call(String method, Object... args) {
      // The defaults are latitude 1.5 as a Double and longitude 2 as an Integer, so the channel
      // must accept both number types.
      Map<String, Object> arguments = new HashMap<>();
      arguments.put("latitude", 1.5);
      arguments.put("longitude", 2);
      // The args are read as name, value pairs that override or add to the defaults, so
      // call("open", "latitude", null) keeps the key with a null value. An odd-length args throws
      // ArrayIndexOutOfBoundsException.
      for (int i = 0; i < args.length; i += 2) {
         arguments.put((String) args[i], args[i + 1]);
      }
      Answers answers = new Answers();
      activity.channels.get(MainActivity.MAP_CHANNEL).onMethodCall(new PlatformCall(method, arguments), answers);
      // Only the first recorded reply is returned.
      return answers.get(0);
   }

   private void install(String packageName, boolean maps) throws Exception {
      ComponentName component = new ComponentName(packageName, packageName + ".Main");
      // addActivityIfNotPresent lets a package be installed twice, as com.waze is, with each call
      // adding one more filter to the same component.
      shadowOf(activity.getPackageManager()).addActivityIfNotPresent(component);
      IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
      filter.addCategory(Intent.CATEGORY_LAUNCHER);
      // A maps install replaces the launcher filter with one that views geo and google.navigation
      // URIs, so that call alone leaves the package without a launcher entry.
      if (maps) {
         filter = new IntentFilter(Intent.ACTION_VIEW);
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         filter.addDataScheme("geo");
         filter.addDataScheme("google.navigation");
      }
      shadowOf(activity.getPackageManager()).addIntentFilterForActivity(component, filter);
   }

   @Test
   public void answersAvailabilityChooseOpenAndOpenDarbuna() throws Exception {
      // With nothing installed, no app handles geo, so choose answers false.
      assertEquals(false, call("choose", "title", "Go"));
      install("com.waze", false);
      install("com.waze", true);
      install("com.google.android.apps.maps", true);
      install("com.harafi.darbuna", false);
      // Google Maps got only the navigation filter and Darbuna only the launcher one. The expected
      // map therefore shows installed following the launcher filter and canNavigate following the
      // geo view filter.
      assertEquals("{googleMaps={installed=false, canNavigate=true}, waze={installed=true, canNavigate=true},"
            + " darbuna={installed=true, canNavigate=false}}", call("availability").toString());
      ShadowActivity shadow = shadowOf(activity);
      assertEquals(true, call("choose", "title", "Go"));
      Intent chooser = shadow.getNextStartedActivity();
      assertEquals("Go", chooser.getStringExtra(Intent.EXTRA_TITLE));
      // The Integer longitude 2 comes out as 2.0, so the coordinates are turned into doubles
      // before the geo URI lat,lng?q=lat,lng is built.
      assertEquals("geo:1.5,2.0?q=1.5,2.0", chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getDataString());
      assertEquals(true, call("open", "app", "waze"));
      Intent open = shadow.getNextStartedActivity();
      // With no directions argument, the intent is aimed at the Waze package and carries a
      // google.navigation:q= URI.
      assertEquals("com.waze google.navigation:q=1.5,2.0", open.getPackage() + " " + open.getDataString());
      assertEquals(true, call("open", "app", "waze", "directions", false));
      // Passing directions false falls back to the plain geo URI.
      assertEquals("geo:1.5,2.0?q=1.5,2.0", shadow.getNextStartedActivity().getDataString());
      // Darbuna cannot navigate and here is not a known app, so both opens answer false.
      assertEquals(false, call("open", "app", "darbuna"));
      assertEquals(false, call("open", "app", "here"));
      assertEquals(true, call("openDarbuna"));
      assertEquals("com.harafi.darbuna", shadow.getNextStartedActivity().getPackage());
   }

   @Test
   public void rejectsBadCoordinatesAndUnknownMethods() {
      // A null, a NaN, or a value beyond ±90 latitude or ±180 longitude each gives
      // invalid_destination.
      assertEquals("invalid_destination", call("open", "latitude", null));
      assertEquals("invalid_destination", call("open", "latitude", Double.NaN));
      assertEquals("invalid_destination", call("open", "latitude", 91));
      assertEquals("invalid_destination", call("open", "longitude", -181));
      // Exactly 90 and -180 are in range, so this reply comes only from the unknown method name.
      assertEquals("notImplemented", call("zoom", "latitude", 90, "longitude", -180));
   }
}
