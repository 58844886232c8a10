package net.velvino.hol;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The README's start: Robolectric launches the activity as Android would, and this class does the
 * game's part, calling the activity's public methods as the game's scripts do. The log, with what
 * reaches the game through UnitySendMessage, goes to standard output.
 */
@RunWith(RobolectricTestRunner.class)
public class HolUnityPlayerActivityExample {
    @Test
    public void run() {
        ShadowLog.stream = System.out;
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        HolUnityPlayerActivity activity = Robolectric.buildActivity(HolUnityPlayerActivity.class).setup().get();
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("BundleShortVersion() = " + activity.BundleShortVersion());
        System.out.println("BundleVersion() = " + activity.BundleVersion());
        System.out.println("AdvertiserId() = " + activity.AdvertiserId());
        activity.AuthenticatePlayer(true);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("IsAuthenticated() = " + activity.IsAuthenticated());
        activity.ShowAchievements();
        activity.UnlockAchievement("first_blood");
        activity.ScheduleNotification(60, "Your energy is full", "", 1, "", "");
    }
}
