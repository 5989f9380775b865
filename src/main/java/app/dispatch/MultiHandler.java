/*
 * Bundles many unrelated callbacks into one object whose branch is chosen by the integer kind:
 * task success, failure and completion listeners, database maintenance work, a key-event reply, an
 * HTTP batch upload, a map-launching method-call handler and a registration-response parser. The
 * constructor stores kind and target, and each interface method casts target to the type that the
 * method and kind require. A kind paired with the wrong target type therefore fails with
 * ClassCastException at the cast. The two final fields are the only state, so calls share nothing
 * else. The methods that do not switch on kind (create, reply, send, then, onMethodCall) behave
 * the same for every kind.
 */
package app.dispatch;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.credentials.playservices.CredentialProviderPlayServicesImpl;

import com.google.crypto.tink.shaded.protobuf.AuthCallbacks;
import com.harafi.provider.harafi_provider.MainActivity;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ScheduledFuture;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

import auth.AuthError;
import auth.AuthResultCallback;
import auth.ErrorType;
import calls.CallResult;
import calls.PlatformCall;
import cct.SendResponse;
import cct.TransportBackend;
import channels.CallHandler;
import channels.ReplyHandler;
import checks.Guards;
import collections.MapUtils;
import components.InstanceFactory;
import credentials.CredentialCallback;
import credentials.ResultSink;
import encoders.EncodeFailure;
import encoding.EncoderHolder;
import errors.ErrorCodes;
import functions.QueryFunction;
import geolocation.PositionCallback;
import handlers.CursorCallback;
import handlers.StatusCheck;
import json.EncoderConfig;
import json.JsonValueWriter;
import keys.HandledCallback;
import location.SettingsResponse;
import location.SettingsStates;
import logging.Logs;
import maps.MapLauncher;
import metrics.ClientMetrics;
import metrics.DropReason;
import plugin.PluginApp;
import plugin.PluginOptions;
import plugin.ReplyCollector;
import protocol.BatchedRequest;
import protocol.UploadResponse;
import service.ResultRelay;
import store.EventStore;
import sync.GuardedWork;
import tasks.BackgroundTask;
import tasks.CompletionListener;
import tasks.FailureListener;
import tasks.SuccessListener;
import tasks.TaskContinuation;
import tasks.TaskExecutionException;
import tasks.TaskImpl;
import transport.SendContext;
import tuples.KeyValue;
import upload.ContextRescheduler;
import upload.MetricsUploader;

/** One callback object whose behaviour is selected by {@link #kind}. */
public final class MultiHandler implements TaskContinuation, CompletionListener, CallHandler, SuccessListener,
      FailureListener, GuardedWork, ReplyHandler, InstanceFactory {
   /**
    * Picks the branch in onSuccess, execute, onFailure and onComplete; any value not matched there
    * falls into that method's default branch.
    */
   public final int kind;
   /**
    * Object each branch acts on; its required type depends on both kind and the method called, and
    * a mismatch throws ClassCastException.
    */
   public final Object target;

   public MultiHandler(int kind, Object target) {
      this.kind = kind;
      this.target = target;
   }

   @Override
   public void onSuccess(Object result) {
      // Kinds 11, 12, 13 and every unmatched kind behave identically, forwarding result to a
      // ResultSink; only 6, 7 and 10 differ.
      switch (kind) {
         case 6: {
            // Kind 6 ignores result and finishes the check with the check's own state.
            StatusCheck check = (StatusCheck) target;
            check.finish(check.state);
            return;
         }
         case 7:
            ((PositionCallback) target).onPosition((Location) result);
            return;
         case 10:
            CredentialProviderPlayServicesImpl.deliverResult((CredentialCallback) target, result);
            return;
         case 11: {
            ((ResultSink) target).deliver(result);
            return;
         }
         case 12: {
            ((ResultSink) target).deliver(result);
            return;
         }
         case 13: {
            ((ResultSink) target).deliver(result);
            return;
         }
         default: {
            ((ResultSink) target).deliver(result);
            return;
         }
      }
   }

   @Override
   public Object create(ComponentScope scope) {
      // Returns the same stored target for every scope and kind, so every request shares one
      // instance.
      return target;
   }

   @Override
   public Object execute() {
      // Kind 16 reads dropped-event metrics, 17 purges old events, 18 clears dropped counters and
      // stamps the upload time, and any other kind reschedules stored contexts.
      switch (kind) {
         case 16: {
            EventStore store = (EventStore) target;
            // The builder starts with no window, an empty source list and an empty namespace; the
            // cursor callback (mode 5) receives both it and map and produces the returned
            // ClientMetrics.
            MetricsBuilder builder = new MetricsBuilder(8, false);
            builder.window = null;
            builder.sourceMetrics = new ArrayList<>();
            builder.globalMetrics = null;
            builder.appNamespace = "";
            HashMap map = new HashMap<>();
            SQLiteDatabase database = store.database();
            // The read runs in a transaction and endTransaction sits in finally, so if the
            // callback throws, the transaction ends without being marked successful and the
            // exception propagates.
            database.beginTransaction();
            ClientMetrics metrics;
            try {
               metrics = (ClientMetrics) EventStore.withCursor(
                     database.rawQuery("SELECT log_source, reason, events_dropped_count FROM log_event_dropped", new String[0]),
                     new CursorCallback(store, map, builder, 5));
               database.setTransactionSuccessful();
            } finally {
               database.endTransaction();
            }
            return metrics;
         }
         case 17: {
            EventStore store = (EventStore) target;
            // Example: a clock time of 1,000,000 with maxAgeMs 600,000 gives a cutoff of 400,000,
            // so rows with timestamp_ms below 400,000 are counted and then deleted.
            long cutoff = store.clock.getTime() - store.config.maxAgeMs;
            SQLiteDatabase database = store.database();
            database.beginTransaction();
            int deleted;
            try {
               String[] args = {String.valueOf(cutoff)};
               // Counting per transport before deleting lets each dropped row be recorded as
               // MESSAGE_TOO_OLD under its own transport; the shared args array gives both
               // statements the same cutoff.
               Cursor cursor = database.rawQuery(
                     "SELECT COUNT(*), transport_name FROM events WHERE timestamp_ms < ? GROUP BY transport_name", args);
               try {
                  while (cursor.moveToNext()) {
                     int count = cursor.getInt(0);
                     String transportName = cursor.getString(1);
                     store.recordDropped(count, DropReason.MESSAGE_TOO_OLD, transportName);
                  }
               } finally {
                  cursor.close();
               }
               // Runs in the same transaction as the count, and the number of removed rows becomes
               // the boxed return value.
               deleted = database.delete("events", "timestamp_ms < ?", args);
               database.setTransactionSuccessful();
            } finally {
               database.endTransaction();
            }
            return deleted;
         }
         case 18: {
            EventStore store = ((MetricsUploader) target).eventStore;
            SQLiteDatabase database = store.database();
            database.beginTransaction();
            try {
               // Clearing the drop counters and stamping the upload time share one transaction, so
               // both commit or neither does; the time is concatenated into the SQL as a numeric
               // literal.
               database.compileStatement("DELETE FROM log_event_dropped").execute();
               database.compileStatement("UPDATE global_log_event_state SET last_metrics_upload_ms=" + store.clock.getTime())
                     .execute();
               database.setTransactionSuccessful();
            } finally {
               database.endTransaction();
            }
            return null;
         }
         default: {
            ContextRescheduler rescheduler = (ContextRescheduler) target;
            // Every context returned by the store query is handed back to the scheduler; an empty
            // result schedules nothing.
            for (SendContext context : rescheduler.eventStore.loadContexts(new QueryFunction(5))) {
               rescheduler.scheduler.schedule(context, 1, false);
            }
            return null;
         }
      }
   }

   @Override
   public void reply(Object message) {
      // Stays false when the message is null or lacks a boolean handled field, so the callback is
      // still told something.
      boolean handled = false;
      if (message != null) {
         try {
            // getBoolean throws JSONException for a missing or non-boolean field; that case is
            // logged and handled stays false.
            handled = ((JSONObject) message).getBoolean("handled");
         } catch (JSONException e) {
            Log.e("KeyEventChannel", "Unable to unpack JSON message: " + e);
         }
      }
      ((HandledCallback) ((MultiHandler) target).target).onKeyEventHandled(handled);
   }

   /**
    * POSTs the gzip-compressed JSON batch and maps the outcome to SendResponse(status, redirect
    * URL, wait millis): connect or host-lookup failures while writing give 500, encoding or other
    * write failures give 400, redirects return their Location, any other non-200 status returns
    * only the code, and 200 parses the wait time from the body.
    */
   public SendResponse send(HttpRequest request) throws IOException {
      TransportBackend backend = (TransportBackend) target;
      String tag = Logs.tagFor("CctTransportBackend");
      boolean loggable = Log.isLoggable(tag, Log.INFO);
      URL url = request.url;
      if (loggable) {
         Log.i(tag, String.format("Making request to: %s", url));
      }
      HttpURLConnection connection = (HttpURLConnection) url.openConnection();
      // The connect timeout is fixed at 30 seconds, while the read timeout comes from the backend.
      connection.setConnectTimeout(30000);
      connection.setReadTimeout(backend.readTimeout);
      connection.setDoOutput(true);
      // Redirects are not followed here, so 301, 302 and 307 reach the status check below and are
      // returned with their Location for the caller to handle.
      connection.setInstanceFollowRedirects(false);
      connection.setRequestMethod("POST");
      connection.setRequestProperty("User-Agent", "datatransport/3.1.9 android/");
      connection.setRequestProperty("Content-Encoding", "gzip");
      connection.setRequestProperty("Content-Type", "application/json");
      connection.setRequestProperty("Accept-Encoding", "gzip");
      String apiKey = request.apiKey;
      if (apiKey != null) {
         connection.setRequestProperty("X-Goog-Api-Key", apiKey);
      }
      // Resources close in reverse order, so the gzip stream closes first, writing its trailer and
      // closing the connection stream before the response is read.
      try (OutputStream outputStream = connection.getOutputStream();
            OutputStream stream = new GZIPOutputStream(outputStream)) {
         EncoderHolder encoder = backend.encoder;
         BatchedRequest body = request.body;
         BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(stream));
         EncoderConfig config = encoder.config;
         JsonValueWriter jsonWriter = new JsonValueWriter(writer, config.objectEncoders, config.valueEncoders,
               config.fallbackEncoder, config.ignoreNulls);
         jsonWriter.write(body);
         jsonWriter.finish();
         // Flushes the buffered text into the gzip stream before the resources close.
         jsonWriter.out.flush();
      } catch (ConnectException | UnknownHostException e) {
         Logs.error("CctTransportBackend", "Couldn't open connection, returning with 500", e);
         return new SendResponse(500, null, 0L);
      } catch (EncodeFailure | IOException e) {
         Logs.error("CctTransportBackend", "Couldn't encode request, returning with 400", e);
         return new SendResponse(400, null, 0L);
      }
      // This call is outside the try, so an IOException from reading the status propagates to the
      // caller instead of becoming a status code.
      int responseCode = connection.getResponseCode();
      String statusTag = Logs.tagFor("CctTransportBackend");
      if (Log.isLoggable(statusTag, Log.INFO)) {
         Log.i(statusTag, String.format("Status Code: %d", responseCode));
      }
      Logs.debug("CctTransportBackend", "Content-Type: %s", connection.getHeaderField("Content-Type"));
      Logs.debug("CctTransportBackend", "Content-Encoding: %s", connection.getHeaderField("Content-Encoding"));
      // Example: 302 skips to the Location branch, 404 returns (404, null, 0), and 200 parses the
      // body for the wait time.
      if (responseCode != 302 && responseCode != 301 && responseCode != 307) {
         if (responseCode != 200) {
            return new SendResponse(responseCode, null, 0L);
         }
         try (InputStream inputStream = connection.getInputStream();
               InputStream stream = "gzip".equals(connection.getHeaderField("Content-Encoding"))
                     ? new GZIPInputStream(inputStream)
                     : inputStream) {
            long waitMillis = UploadResponse.fromJson(new BufferedReader(new InputStreamReader(stream))).waitMillis;
            return new SendResponse(responseCode, null, waitMillis);
         }
      }
      // The redirect URL is built from the Location header; a missing header makes new URL throw
      // MalformedURLException, which propagates as an IOException.
      String location = connection.getHeaderField("Location");
      return new SendResponse(responseCode, new URL(location), 0L);
   }

   @Override
   public void onFailure(Exception exception) {
      // Kind 8 reports error code 2 to the position callback, and every other kind wraps the
      // exception message, which may be null, in an AUTHORIZE_FAILURE error.
      switch (kind) {
         case 8: {
            Log.e("Geolocator", "Error trying to get last the last known GPS location");
            ((PositionCallback) target).onError(2);
            return;
         }
         default: {
            AuthError error = new AuthError(ErrorType.AUTHORIZE_FAILURE, exception.getMessage(), null);
            AuthCallbacks.deliverError((AuthResultCallback) target, error);
            return;
         }
      }
   }

   @Override
   public Object then(BackgroundTask task) throws IOException {
      TaskImpl impl = (TaskImpl) task;
      Object value;
      // Reads the task state under its lock; checkState rejects an unfinished task, and the
      // cancelled, IOException and other-failure cases are checked in that order.
      synchronized (impl.lock) {
         Guards.checkState("Task is not yet complete", impl.complete);
         if (impl.canceled) {
            throw new CancellationException("Task is already canceled.");
         }
         if (impl.failure instanceof IOException) {
            // An IOException failure is rethrown unchanged, while any other failure is wrapped in
            // TaskExecutionException.
            throw (IOException) impl.failure;
         }
         Exception failure = impl.failure;
         if (failure != null) {
            throw new TaskExecutionException(failure);
         }
         value = impl.result;
      }
      // The bundle keys are checked in priority order: registration_id, then unregistered, then
      // error; a null bundle counts as an unavailable service.
      Bundle bundle = (Bundle) value;
      if (bundle == null) {
         throw new IOException("SERVICE_NOT_AVAILABLE");
      }
      String s = bundle.getString("registration_id");
      if (s != null) {
         return s;
      }
      s = bundle.getString("unregistered");
      if (s != null) {
         return s;
      }
      s = bundle.getString("error");
      // The error value RST maps to INSTANCE_ID_RESET, and any other non-null error string becomes
      // the exception message as is.
      if ("RST".equals(s)) {
         throw new IOException("INSTANCE_ID_RESET");
      }
      if (s != null) {
         throw new IOException(s);
      }
      // A bundle with none of the three keys is logged with a stack trace and then treated as an
      // unavailable service.
      Log.w("FirebaseMessaging", "Unexpected response: " + bundle, new Throwable());
      throw new IOException("SERVICE_NOT_AVAILABLE");
   }

   @Override
   public void onMethodCall(PlatformCall call, CallResult result) {
      // Any numeric argument type is accepted and widened to double; a missing argument stays null
      // and leads to the invalid_destination error.
      Number latitudeArg = (Number) call.argument("latitude");
      Double latitude;
      if (latitudeArg == null) {
         latitude = null;
      } else {
         latitude = latitudeArg.doubleValue();
      }
      Number longitudeArg = (Number) call.argument("longitude");
      Double longitude;
      if (longitudeArg == null) {
         longitude = null;
      } else {
         longitude = longitudeArg.doubleValue();
      }
      // Coordinates must be finite and inside the valid latitude/longitude ranges.
      if (latitude != null && longitude != null) {
         // NaN fails every comparison and infinities exceed MAX_VALUE, so both are rejected.
         // Example: latitude 45.5 and longitude -73.6 pass and give destination "45.5,-73.6",
         // while latitude 91 fails.
         if (Math.abs(latitude.doubleValue()) <= Double.MAX_VALUE && Math.abs(longitude.doubleValue()) <= Double.MAX_VALUE
               && latitude.doubleValue() >= -90.0 && latitude.doubleValue() <= 90.0
               && longitude.doubleValue() >= -180.0 && longitude.doubleValue() <= 180.0) {
            String destination = latitude + "," + longitude;
            Boolean directionsArg = (Boolean) call.argument("directions");
            // When the directions argument is absent it defaults to true.
            boolean directions = directionsArg == null ? true : directionsArg.booleanValue();
            MapLauncher launcher = (MapLauncher) target;
            // Any exception inside the branches, such as a bad argument cast or the missing-key
            // exception below, is turned into success(false) rather than an error.
            try {
               String method = call.method;
               if (method == null) {
                  result.notImplemented();
                  return;
               }
               // A null method and any unknown method name both answer notImplemented.
               switch (method) {
                  case "availability": {
                     Context context = launcher.activity;
                     Map<String, String> apps = launcher.apps;
                     // LinkedHashMap keeps the order of launcher.apps in the reply, and each app
                     // name maps to a map holding installed and canNavigate.
                     Map availability = new LinkedHashMap<>(MapUtils.capacityFor(apps.size()));
                     for (Map.Entry<String, String> entry : apps.entrySet()) {
                        String name = entry.getKey();
                        String packageName = entry.getValue();
                        // installed checks for a launch intent, while canNavigate checks whether
                        // the navigation intent resolves, so the two flags can differ.
                        Boolean installed = context.getPackageManager().getLaunchIntentForPackage(packageName) != null;
                        KeyValue installedPair = new KeyValue("installed", installed);
                        Boolean canNavigate = MapLauncher.navigationIntent(directions, destination, launcher, name)
                              .resolveActivity(context.getPackageManager()) != null;
                        KeyValue[] pairs = {installedPair, new KeyValue("canNavigate", canNavigate)};
                        LinkedHashMap status = new LinkedHashMap<>(MapUtils.capacityFor(2));
                        MapUtils.putPairs(status, pairs);
                        availability.put(name, status);
                     }
                     result.success(availability);
                     return;
                  }
                  case "choose": {
                     // The geo URI uses the destination as both the position and the query; the
                     // chooser title comes from the optional title argument.
                     Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("geo:" + destination + "?q=" + destination));
                     if (intent.resolveActivity(launcher.activity.getPackageManager()) == null) {
                        result.success(Boolean.FALSE);
                        return;
                     }
                     launcher.activity.startActivity(Intent.createChooser(intent, (CharSequence) call.argument("title")));
                     result.success(Boolean.TRUE);
                     return;
                  }
                  case "open": {
                     String app = (String) call.argument("app");
                     Map<String, String> apps = launcher.apps;
                     MainActivity activity = launcher.activity;
                     // An app name not in the configured map returns false without trying to
                     // launch anything.
                     if (!apps.containsKey(app)) {
                        result.success(Boolean.FALSE);
                        return;
                     }
                     Objects.requireNonNull(app);
                     Intent intent = MapLauncher.navigationIntent(directions, destination, launcher, app);
                     if (intent.resolveActivity(activity.getPackageManager()) == null) {
                        result.success(Boolean.FALSE);
                        return;
                     }
                     activity.startActivity(intent);
                     result.success(Boolean.TRUE);
                     return;
                  }
                  case "openDarbuna": {
                     PackageManager packageManager = launcher.activity.getPackageManager();
                     Map<String, String> apps = launcher.apps;
                     Object packageName = apps.get("darbuna");
                     // When the key is absent, the thrown exception is caught below and reported
                     // as success(false).
                     if (packageName == null && !apps.containsKey("darbuna")) {
                        throw new NoSuchElementException("Key darbuna is missing in the map.");
                     }
                     Intent intent = packageManager.getLaunchIntentForPackage((String) packageName);
                     if (intent == null) {
                        result.success(Boolean.FALSE);
                        return;
                     }
                     launcher.activity.startActivity(intent);
                     result.success(Boolean.TRUE);
                     return;
                  }
                  default:
                     result.notImplemented();
                     return;
               }
            } catch (Exception e) {
               result.success(Boolean.FALSE);
            }
            return;
         }
      }
      // Reached when either coordinate is missing or fails the checks above.
      result.error("invalid_destination", "Invalid map coordinates", null);
   }

   @Override
   public void onComplete(BackgroundTask task) {
      // Kinds 1, 2 and 3 act whatever the task outcome, while 5, 21 and the default branch inspect
      // success.
      switch (kind) {
         case 1:
            WakefulIntents.complete((Intent) target);
            return;
         case 2:
            ((PendingRequest) target).completion.complete(null);
            return;
         case 3: {
            ((ScheduledFuture) target).cancel(false);
            return;
         }
         case 5: {
            boolean succeeded = task.succeeded();
            ResultRelay relay = (ResultRelay) target;
            if (!succeeded) {
               // Error code 3 is reported both when the task fails and when it succeeds with a
               // null response.
               String code = ErrorCodes.code(3);
               String description = ErrorCodes.description(3);
               relay.result.error(code, description, null);
            } else {
               SettingsResponse response = (SettingsResponse) task.result();
               if (response != null) {
                  SettingsStates states = response.result.states;
                  // Null states count as unusable, and the reply is true when either GPS or
                  // network is usable.
                  boolean gpsUsable = states != null && states.gpsUsable;
                  boolean networkUsable = states != null && states.networkUsable;
                  Boolean usable = gpsUsable || networkUsable;
                  relay.result.success(usable);
               } else {
                  String code = ErrorCodes.code(3);
                  String description = ErrorCodes.description(3);
                  relay.result.error(code, description, null);
               }
            }
            return;
         }
         case 21: {
            boolean succeeded = task.succeeded();
            ReplyCollector collector = (ReplyCollector) target;
            if (succeeded) {
               // For kind 21, every collector kind prepends null at index 0 before sending; a
               // failed task passes its exception to collector.fail instead.
               switch (collector.kind) {
                  case 0: {
                     ArrayList values = collector.values;
                     values.add(0, null);
                     collector.reply.send(values);
                     break;
                  }
                  case 1: {
                     ArrayList values = collector.values;
                     values.add(0, null);
                     collector.reply.send(values);
                     break;
                  }
                  default: {
                     ArrayList values = collector.values;
                     values.add(0, null);
                     collector.reply.send(values);
                     break;
                  }
               }
            } else {
               collector.fail(task.exception());
            }
            return;
         }
         default: {
            boolean succeeded = task.succeeded();
            ReplyCollector collector = (ReplyCollector) target;
            if (succeeded) {
               Object value = task.result();
               // The task result is inserted at index 0 with a cast chosen by collector kind: 3
               // expects PluginOptions, 4 a List, and any other kind a PluginApp.
               switch (collector.kind) {
                  case 3: {
                     PluginOptions options = (PluginOptions) value;
                     ArrayList values = collector.values;
                     // This changes collector.values in place, so a second completion on the same
                     // collector would prepend another element.
                     values.add(0, options);
                     collector.reply.send(values);
                     break;
                  }
                  case 4: {
                     List list = (List) value;
                     ArrayList values = collector.values;
                     values.add(0, list);
                     collector.reply.send(values);
                     break;
                  }
                  default: {
                     PluginApp app = (PluginApp) value;
                     ArrayList values = collector.values;
                     values.add(0, app);
                     collector.reply.send(values);
                     break;
                  }
               }
            } else {
               collector.fail(task.exception());
            }
            return;
         }
      }
   }
}
