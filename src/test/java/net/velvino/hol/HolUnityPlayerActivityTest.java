/*
 * Robolectric tests launch HolUnityPlayerActivity with its AsyncTask executor paused and the
 * default uncaught-exception handler replaced by one that records what reaches it. Each test then
 * checks what the activity sends out: game messages, read back from the "UnitySendMessage" log
 * that the UnityPlayer stub writes; achievement calls, read from the Games stub's "Games" log; and
 * alarms, notifications and sign-in requests, read through Robolectric shadows. Tests call idle()
 * to run main-looper work, such as the stub API client's connect answer, and runAll() to run
 * queued background tasks. The @After method puts the original handler back.
 */
package net.velvino.hol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.lang.Thread.UncaughtExceptionHandler;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class HolUnityPlayerActivityTest {
    /**
     * Throwables that reach the recording handler installed in launch(); the crash test expects
     * exactly one, so a crash handler registered later must pass the exception on to it.
     */
    private final List<Throwable> handedOn = new ArrayList<Throwable>();
    /**
     * Kept so that restoreHandler can reinstate it; otherwise the recording lambda, and any
     * handler the activity chains onto it, would stay the JVM default for the tests that follow.
     */
    private UncaughtExceptionHandler originalHandler;
    /**
     * AsyncTask work is queued here and runs only on runAll(), so a test can observe the activity
     * both before and after a background lookup.
     */
    private PausedExecutorService backgroundTasks;
    private HolUnityPlayerActivity activity;

    @Before
    public void launch() {
        originalHandler = Thread.getDefaultUncaughtExceptionHandler();
        // Installed before the activity exists, so a crash handler registered later captures this
        // one as the handler to pass on to.
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> handedOn.add(ex));
        backgroundTasks = new PausedExecutorService();
        // The override must come before buildActivity, so any AsyncTask started while the activity
        // launches is queued rather than run.
        ShadowPausedAsyncTask.overrideExecutor(backgroundTasks);
        activity = Robolectric.buildActivity(HolUnityPlayerActivity.class).setup().get();
    }

    @After
    public void restoreHandler() {
        Thread.setDefaultUncaughtExceptionHandler(originalHandler);
    }

    /**
     * Message texts of every "UnitySendMessage" log entry in logged order, each formatted "object
     * / method / message" by the UnityPlayer stub.
     */
    private List<String> gameMessages() {
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnitySendMessage"))
            messages.add(item.msg);
        return messages;
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The stub API client connects with the first account of type "com.google", so adding one
     * decides whether connect() succeeds.
     */
    private void addGoogleAccount() {
        shadowOf(AccountManager.get(activity)).addAccount(new Account("hero@example.com", "com.google"));
    }

    private void signInWithAGoogleAccount() {
        addGoogleAccount();
        activity.AuthenticatePlayer(false);
        // Runs the connect answer that the stub client posts to the main looper, delivering
        // onConnected.
        idle();
    }

    @Test
    public void launchShowsTheUnityPlayerFullscreenAndImmersive() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof UnityPlayer);
        int windowFlags = activity.getWindow().getAttributes().flags;
        assertTrue((windowFlags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        // Masking with these three flags ignores any other visibility bits the window sets, so
        // only these three must be present.
        int immersive = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        assertEquals(immersive, activity.getWindow().getDecorView().getSystemUiVisibility() & immersive);
    }

    @Test
    public void lowMemoryWarnsTheGame() {
        activity.onLowMemory();
        assertEquals(Arrays.asList("MMBridge / MessageFromiOS / handleMemoryWarning"), gameMessages());
    }

    @Test
    public void advertiserIdIsNullUntilTheLookupFinishes() throws Exception {
        // The lookup sits on the paused executor, so no ID exists yet; runAll runs it and idle
        // delivers its main-thread part.
        assertNull(activity.AdvertiserId());
        backgroundTasks.runAll();
        idle();
        // The AdvertisingIdClient stub keeps the first ID it makes in preferences, so calling it
        // again here returns the ID the activity received.
        assertEquals(AdvertisingIdClient.getAdvertisingIdInfo(activity).getId(), activity.AdvertiserId());
    }

    @Test
    public void versionsComeFromTheManifest() {
        assertEquals("1.4.2", activity.BundleShortVersion());
        assertEquals("7", activity.BundleVersion());
    }

    @Test
    public void aGoogleAccountAuthenticatesThePlayer() throws Exception {
        signInWithAGoogleAccount();
        assertTrue(activity.IsAuthenticated());
        String message = gameMessages().get(0);
        assertTrue(message.startsWith("MMThirdPartyLoginBridge / PlayerAuthenticated / "));
        // The JSON follows the last " / "; +3 skips that separator. The alias "hero" is the
        // account name before '@', as the Games stub derives it.
        JSONObject player = new JSONObject(message.substring(message.lastIndexOf(" / ") + 3));
        assertEquals("hero@example.com", player.getString("playerID"));
        assertEquals("hero", player.getString("alias"));
    }

    @Test
    public void logoutEndsTheSession() {
        signInWithAGoogleAccount();
        activity.Logout();
        assertFalse(activity.IsAuthenticated());
    }

    @Test
    public void withoutAnAccountOnlyAnAttemptedLoginConnects() {
        // Without an account the connection fails; AuthenticatePlayer(false) starts no sign-in
        // screen, while true starts the resolution with request code 9001.
        activity.AuthenticatePlayer(false);
        idle();
        assertNull(shadowOf(activity).getLastIntentSenderRequest());

        activity.AuthenticatePlayer(true);
        idle();
        assertEquals(9001, shadowOf(activity).getLastIntentSenderRequest().requestCode);
        // A cancelled result gives PlayerAuthCanceled with an empty message and leaves the player
        // signed out.
        activity.onActivityResult(9001, Activity.RESULT_CANCELED, null);
        assertEquals(Arrays.asList("MMThirdPartyLoginBridge / PlayerAuthCanceled / "), gameMessages());
        assertFalse(activity.IsAuthenticated());
    }

    @Test
    public void signInScreenStartsOnceAndItsResultConnects() {
        activity.AuthenticatePlayer(true);
        idle();
        ShadowActivity.IntentSenderRequest signIn = shadowOf(activity).getLastIntentSenderRequest();
        // A second attempt while the first sign-in screen is open starts no new request, so the
        // last request stays the same object.
        activity.AuthenticatePlayer(true);
        idle();
        assertSame(signIn, shadowOf(activity).getLastIntentSenderRequest());

        // The account is added before the OK result, so the connection that follows the result
        // finds it once idle runs.
        addGoogleAccount();
        activity.onActivityResult(9001, Activity.RESULT_OK, null);
        idle();
        assertTrue(activity.IsAuthenticated());
        assertTrue(gameMessages().get(0).startsWith("MMThirdPartyLoginBridge / PlayerAuthenticated / "));
    }

    @Test
    public void achievementsReachTheServiceOnlyWhileConnected() {
        // Before sign-in, neither call starts an activity or reaches the Games stub, which would
        // otherwise log the unlock.
        activity.ShowAchievements();
        activity.UnlockAchievement("first_blood");
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertTrue(ShadowLog.getLogsForTag("Games").isEmpty());

        signInWithAGoogleAccount();
        activity.ShowAchievements();
        // 9002 is the request code of the achievements screen; the two later calls are logged in
        // call order.
        assertEquals(9002, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        activity.UnlockAchievement("first_blood");
        activity.RevealAchievement("dragon_slayer");
        List<ShadowLog.LogItem> service = ShadowLog.getLogsForTag("Games");
        assertEquals("achievement first_blood UNLOCKED", service.get(0).msg);
        assertEquals("achievement dragon_slayer REVEALED", service.get(1).msg);
    }

    @Test
    public void aCrashWaitsForTheGamesDescriptionBeforeItIsSaved() throws Exception {
        activity.ConfigureHockeyApp("app-id", "user-7");
        try {
            // TestCrash throws; passing the exception to the default handler on the main thread
            // does what the runtime does with an uncaught exception.
            activity.TestCrash();
            fail();
        } catch (IndexOutOfBoundsException e) {
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Looper.getMainLooper().getThread(), e);
        }
        // The crash first asks the game for a description, and no report file exists yet.
        assertEquals(Arrays.asList("MMBridge / MessageFromiOS / updateCrashDescription"), gameMessages());
        assertEquals(0, activity.getFilesDir().listFiles().length);

        // The description completes the report: one file holding it, the user ID given to
        // ConfigureHockeyApp, and the exception class.
        activity.SetCrashDescription("fell off the bridge");
        File[] reports = activity.getFilesDir().listFiles();
        assertEquals(1, reports.length);
        String report = new String(Files.readAllBytes(reports[0].toPath()), "UTF-8");
        assertTrue(report.contains("fell off the bridge"));
        assertTrue(report.contains("user-7"));
        assertTrue(report.contains("java.lang.IndexOutOfBoundsException"));
        assertEquals(1, handedOn.size());
    }

    @Test
    public void aScheduledNotificationIsPostedAtTheAlarmTime() throws Exception {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        long before = System.currentTimeMillis();
        // Both calls use request code 5; only one alarm remains, and its trigger time is the
        // second call's 60 s ahead: 60 × 1000 ms, bounded by clock readings taken before and
        // after.
        activity.ScheduleNotification(3600, "Energy is full", "", 5, "", "");
        activity.ScheduleNotification(60, "Chest is ready", "", 5, "", "");
        long after = System.currentTimeMillis();

        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, alarm.type);
        assertEquals(5, shadowOf(alarm.operation).getRequestCode());
        assertTrue(alarm.triggerAtTime >= before + 60000 && alarm.triggerAtTime <= after + 60000);

        // Firing the alarm's PendingIntent and idling delivers it; the notification is posted
        // under id 5, the request code, and its time is the alarm time.
        alarm.operation.send();
        idle();
        Notification notification = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(5);
        assertEquals("Quest of Heroes", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Chest is ready", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(activity.getResourceId("app_icon", "drawable", activity.getPackageName()), notification.getSmallIcon().getResId());
        assertEquals(alarm.triggerAtTime, notification.when);
    }

    @Test
    public void cancelAllRemovesTheAlarmsOfRequestCodes1To31() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        // Request codes 1 and 31, the two ends of the range that CancelAllLocalNotifications
        // clears.
        activity.ScheduleNotification(60, "a", "", 1, "", "");
        activity.ScheduleNotification(60, "b", "", 31, "", "");
        activity.CancelAllLocalNotifications();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void resourceIdIsAppIconsOrZeroForAMissingName() {
        int id = activity.getResourceId("app_icon", "drawable", activity.getPackageName());
        assertEquals("app_icon", activity.getResources().getResourceEntryName(id));
        // A name with no resource gives 0, not an exception.
        assertEquals(0, activity.getResourceId("no_such_icon", "drawable", activity.getPackageName()));
    }
}
