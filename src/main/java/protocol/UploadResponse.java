/*
 * Parses the server's answer to an upload from JSON read whole from a reader.
 */
package protocol;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.stream.Collectors;

import org.json.JSONException;
import org.json.JSONObject;

/** The server's JSON answer to an upload. */
public final class UploadResponse {
   public final long waitMillis;

   public UploadResponse(long waitMillis) {
      this.waitMillis = waitMillis;
   }

   public static UploadResponse fromJson(BufferedReader reader) throws IOException {
      try {
         // A missing nextRequestWaitMillis gives 0 through optLong, and a JSONException becomes an
         // IOException, so callers handle one failure type.
         return new UploadResponse(new JSONObject(reader.lines().collect(Collectors.joining())).optLong("nextRequestWaitMillis"));
      } catch (JSONException e) {
         throw new IOException("Unreadable upload response", e);
      }
   }
}
