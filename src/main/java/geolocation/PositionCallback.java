/*
 * Receives either a found location or an integer error code.
 */
package geolocation;

import android.location.Location;

public interface PositionCallback {
   void onPosition(Location location);

   void onError(int code);
}
