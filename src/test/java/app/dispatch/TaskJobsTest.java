/*
 * Exercises MultiHandler, whose first constructor argument picks a behavior and whose second is
 * the object it acts on, by hooking it to TaskImpl tasks as a continuation or as a success,
 * failure or complete listener. The test class itself stands in as every callback target,
 * appending whatever reaches it to got. Each assertion therefore checks both which callback a kind
 * reaches and the order in which listeners fire. Listeners added to an already finished task, as
 * made by done and failed, run at once, so the assertions can follow directly.
 */
package app.dispatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

import auth.AuthError;
import auth.AuthResultCallback;
import credentials.CredentialCallback;
import credentials.ResultSink;
import geolocation.PositionCallback;
import handlers.StatusCheck;
import keys.HandledCallback;
import location.SettingsResponse;
import location.SettingsStates;
import plugin.PluginApp;
import plugin.PluginOptions;
import plugin.ReplyCollector;
import service.ResultRelay;
import tasks.TaskExecutionException;
import tasks.TaskImpl;

/** Plays the clients that hand a MultiHandler to a task, and the callbacks they hand in. */
@RunWith(RobolectricTestRunner.class)
public class TaskJobsTest implements PositionCallback, CredentialCallback, ResultSink, AuthResultCallback,
      HandledCallback, ReplyCollector.Reply {
   /**
    * This is the shared log of every callback, in arrival order. The two onError overloads keep
    * int codes and AuthError texts apart.
    */
   private final List<Object> got = new ArrayList<>();

   public void onPosition(Location location) {
      got.add(location);
   }

   public void onError(int code) {
      got.add(code);
   }

   public void onResult(Object result) {
      got.add("credential " + result);
   }

   public void deliver(Object result) {
      got.add(result);
   }

   public void onError(AuthError error) {
      got.add(error.type + " " + error.message);
   }

   public void onKeyEventHandled(boolean handled) {
      got.add(handled);
   }

   public void send(Object message) {
      got.add(message);
   }

   private static TaskImpl done(Object result) {
      TaskImpl task = new TaskImpl();
      task.complete(result);
      return task;
   }

   private static TaskImpl failed(Exception failure) {
      TaskImpl task = new TaskImpl();
      task.fail(failure);
      return task;
   }

   /**
    * Runs kind 0 as a continuation with no target. It returns the next task's failure when there
    * is one, and its result otherwise.
    */
   private static Object then(TaskImpl source) {
      TaskImpl next = source.continueWith(new MultiHandler(0, null));
      return next.failure != null ? next.failure : next.result;
   }

   private static Bundle bundle(String key, String value) {
      Bundle bundle = new Bundle();
      bundle.putString(key, value);
      return bundle;
   }

   @Test
   public void thenReadsTheRegistrationBundle() {
      // The registration_id and unregistered values become the result unchanged.
      assertEquals("id1", then(done(bundle("registration_id", "id1"))));
      assertEquals("gone", then(done(bundle("unregistered", "gone"))));
      // An error of RST maps to IOException INSTANCE_ID_RESET, while other error texts such as
      // TOO_MANY become the message as they are. A bundle with none of the known keys, or no
      // bundle at all, gives SERVICE_NOT_AVAILABLE.
      got.add(then(done(bundle("error", "RST"))));
      got.add(then(done(bundle("error", "TOO_MANY"))));
      got.add(then(done(bundle("other", "x"))));
      got.add(then(done(null)));
      IOException io = new IOException("io");
      // An IOException failure passes through as the same instance. Any other failure is wrapped
      // in TaskExecutionException, and a canceled task gives CancellationException.
      assertSame(io, then(failed(io)));
      assertTrue(then(failed(new IllegalStateException())) instanceof TaskExecutionException);
      TaskImpl canceled = new TaskImpl();
      canceled.cancel();
      assertTrue(then(canceled) instanceof CancellationException);
      try {
         // Calling then directly on a task that has neither completed nor failed throws
         // IllegalStateException rather than waiting.
         new MultiHandler(0, null).then(new TaskImpl());
      } catch (Exception e) {
         got.add(e);
      }
      assertEquals("[java.io.IOException: INSTANCE_ID_RESET, java.io.IOException: TOO_MANY, java.io.IOException:"
            + " SERVICE_NOT_AVAILABLE, java.io.IOException: SERVICE_NOT_AVAILABLE, java.lang.IllegalStateException:"
            + " Task is not yet complete]", got.toString());
   }

   @Test
   public void onSuccessReachesEachCallback() {
      Answers answers = new Answers();
      // Kind 6 hands the success to a StatusCheck, which answers with its fixed value, granted.
      TaskImpl task = new TaskImpl().addOnSuccessListener(new MultiHandler(6, new StatusCheck(answers, "granted")));
      Location location = new Location("gps");
      // Kind 10 reaches onResult and so carries the credential prefix, while kinds 7, 11, 12, 13
      // and 0 each log the location itself. The expected list also proves that listeners run in
      // the order they were added.
      for (int kind : new int[] {7, 10, 11, 12, 13, 0}) {
         task.addOnSuccessListener(new MultiHandler(kind, this));
      }
      task.complete(location);
      assertEquals(Arrays.asList("granted"), answers);
      assertEquals(Arrays.asList(location, "credential " + location, location, location, location, location), got);
   }

   @Test
   public void onFailureReportsPositionErrorOrAuthorizeFailure() {
      // On the same failure, kind 8 reports position error code 2, and kind 0 reports an
      // AUTHORIZE_FAILURE carrying the exception message.
      TaskImpl task = new TaskImpl().addOnFailureListener(new MultiHandler(8, this))
            .addOnFailureListener(new MultiHandler(0, this));
      task.fail(new IllegalStateException("denied"));
      assertEquals(Arrays.asList(2, "AUTHORIZE_FAILURE denied"), got);
   }

   @Test
   public void onCompleteReleasesWaitsAndCancels() {
      // hold acquires a wake lock tied to the returned intent. Kind 1 must release it, which the
      // latest wake lock's state then shows.
      Intent intent = WakefulIntents.hold(RuntimeEnvironment.getApplication(), new Intent("wake"));
      PendingRequest request = new PendingRequest();
      ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);
      // The task is scheduled an hour out so that the future is still pending when kind 3 cancels
      // it.
      ScheduledFuture<?> future = executor.schedule(() -> { }, 1, TimeUnit.HOURS);
      assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
      // Kind 2 marks the request's completion as complete.
      done(null).addOnCompleteListener(new MultiHandler(1, intent)).addOnCompleteListener(new MultiHandler(2, request))
            .addOnCompleteListener(new MultiHandler(3, future));
      executor.shutdown();
      assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
      assertTrue(request.completion.complete && future.isCancelled());
   }

   @Test
   public void onCompleteRelaysLocationSettings() {
      Answers answers = new Answers();
      ResultRelay relay = new ResultRelay(answers);
      // Kind 5 relays the second SettingsStates flag, giving true and then false. Null states give
      // false, while a null result or a failed task gives SETTINGS_CHECK_FAILED.
      done(new SettingsResponse(new SettingsStates(false, true))).addOnCompleteListener(new MultiHandler(5, relay));
      done(new SettingsResponse(new SettingsStates(false, false))).addOnCompleteListener(new MultiHandler(5, relay));
      done(new SettingsResponse(null)).addOnCompleteListener(new MultiHandler(5, relay));
      done(null).addOnCompleteListener(new MultiHandler(5, relay));
      failed(new IOException()).addOnCompleteListener(new MultiHandler(5, relay));
      assertEquals(Arrays.asList(true, false, false, "SETTINGS_CHECK_FAILED", "SETTINGS_CHECK_FAILED"), answers);
   }

   @Test
   public void onCompleteSendsPluginReplies() {
      PluginApp app = new PluginApp("app", null);
      PluginOptions options = new PluginOptions("id");
      List<Object> list = Arrays.asList("item");
      // Each case holds the kind, the collector index and the task result. Kind 21 replies null
      // for the string result at both indexes, while kind 0 replies with the options, list or app
      // as given. Every reply is that value followed by the list's v.
      Object[][] cases = {{21, 0, "x"}, {21, 5, "x"}, {0, 3, options}, {0, 4, list}, {0, 0, app}};
      for (Object[] c : cases) {
         // Copying into a new ArrayList gives each collector its own growable list, since
         // Arrays.asList alone is fixed-size.
         done(c[2]).addOnCompleteListener(new MultiHandler((Integer) c[0],
               new ReplyCollector((Integer) c[1], new ArrayList<>(Arrays.asList("v")), this)));
      }
      // For both kind 21 and kind 0, a failure replies with the exception's simple class name and
      // message, and no list is needed.
      failed(new IOException("down")).addOnCompleteListener(new MultiHandler(21, new ReplyCollector(0, null, this)));
      failed(new IOException("off")).addOnCompleteListener(new MultiHandler(0, new ReplyCollector(4, null, this)));
      assertEquals("[[null, v], [null, v], [" + options + ", v], [[item], v], [" + app + ", v],"
            + " [IOException, down], [IOException, off]]", got.toString());
   }

   @Test
   public void replyReadsHandledFromTheMessage() throws Exception {
      // The outer handler's target is another MultiHandler, not this class, yet true, false, false
      // arrive in got, so the value passes through the inner handler. A missing handled key or a
      // null message counts as false.
      MultiHandler handler = new MultiHandler(0, new MultiHandler(0, this));
      handler.reply(new JSONObject("{\"handled\":true}"));
      handler.reply(new JSONObject("{}"));
      handler.reply(null);
      assertEquals(Arrays.asList(true, false, false), got);
   }

   @Test
   public void createGivesTheInstance() {
      // create(null) gives back the very target object.
      assertSame(this, new MultiHandler(0, this).create(null));
   }
}
