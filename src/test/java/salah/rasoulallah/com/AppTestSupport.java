package salah.rasoulallah.com;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.function.BooleanSupplier;

import apistub.ApiServer;

/** Starts the stand-in server for each test and drives screens as the app and its host join them. */
public abstract class AppTestSupport {
    protected ApiServer server;
    protected Application app;

    @Before
    public void startServer() throws Exception {
        server = new ApiServer(0);
        Constants.apiUrl = "http://localhost:" + server.port() + "/api/";
        Constants.galleryUrl = "http://localhost:" + server.port() + "/gallery/";
        app = RuntimeEnvironment.getApplication();
        // Robolectric's MediaPlayer needs to be told what each source holds.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(300, 0));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected SharedPreferences prefs() {
        return app.getSharedPreferences(Constants.MY_PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** The launcher activity, as the host starts it from the manifest, with extras or data added. */
    protected Intent launchIntent() {
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    protected MainActivity startMain(Intent intent) {
        prefs().edit().putBoolean("isFirstOpen", false).commit();
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** Starts the activity of the given class that the app started last, as the host would. */
    protected <T extends Activity> ActivityController<T> follow(Activity from, Class<T> expected) {
        Intent next = nextStarted(expected);
        if (next == null) throw new AssertionError(from.getClass().getSimpleName() + " started no " + expected.getSimpleName());
        return Robolectric.buildActivity(expected, next).setup();
    }

    protected Intent nextStarted(Class<?> expected) {
        Intent next;
        do {
            next = shadowOf(app).getNextStartedActivity();
        } while (next != null && (next.getComponent() == null || !expected.getName().equals(next.getComponent().getClassName())));
        return next;
    }

    /** Runs the main looper, where AsyncTask results arrive, until the condition holds. */
    protected void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(20);
        }
    }

    /** Waits until the latest toast shows the given message. */
    protected void assertToast(Activity a, int message) throws InterruptedException {
        String expected = a.getString(message);
        waitFor(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Gives background work that much time, then runs what it posted to the main looper. */
    protected void settle(long millis) throws InterruptedException {
        Thread.sleep(millis);
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    protected static boolean showsText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return true;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (showsText(((ViewGroup) v).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    protected static boolean isPlaying(MediaPlayer player) {
        return player != null && shadowOf(player).getState() == ShadowMediaPlayer.State.STARTED;
    }
}
