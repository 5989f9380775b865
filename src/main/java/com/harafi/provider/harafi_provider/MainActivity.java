/*
 * Sets up the maps channel when the activity is created: it lists map apps by name and package,
 * wraps them in a MapLauncher and registers a MultiHandler built around that launcher under
 * MAP_CHANNEL.
 */
package com.harafi.provider.harafi_provider;

import android.app.Activity;
import android.os.Bundle;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import app.dispatch.MultiHandler;
import channels.CallHandler;
import maps.MapLauncher;

/** The app's start: registers the handlers of its platform channels. */
public class MainActivity extends Activity {
   public static final String MAP_CHANNEL = "harafi_provider/maps";
   /** Channel name to the handler that answers its calls. */
   public final Map<String, CallHandler> channels = new HashMap<>();

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // A LinkedHashMap keeps the apps in insertion order, which is the order they are offered in.
      Map<String, String> apps = new LinkedHashMap<>();
      apps.put("googleMaps", "com.google.android.apps.maps");
      apps.put("waze", "com.waze");
      apps.put("darbuna", "com.harafi.darbuna");
      MapLauncher launcher = new MapLauncher(this, apps);
      channels.put(MAP_CHANNEL, new MultiHandler(0, launcher));
   }
}
