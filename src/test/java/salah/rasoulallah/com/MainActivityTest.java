/*
 * Robolectric tests that check the home screen against stored shared preferences, its launch
 * extras and its deep links. Most tests seed preferences, then either build MainActivity through
 * an ActivityController or start it through the AppTestSupport helpers. They then check the shown
 * texts, the chart values, the services and activities it starts, its dialogs, its media player
 * and what it writes back to preferences. chartValues reads the plotted y values straight from the
 * chart's first data set, so the chart checks do not depend on drawing.
 */
package salah.rasoulallah.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.widget.ListView;

import androidx.core.widget.NestedScrollView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineDataSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTestSupport {

    /**
     * Reads the y values of data set 0 through LineDataSet's public values field and ignores the x
     * values, so the chart checks compare only the order and size of the plotted counts.
     */
    private static float[] chartValues(MainActivity a) {
        LineChart chart = a.findViewById(R.id.chart1);
        List<Entry> values = ((LineDataSet) chart.getData().getDataSetByIndex(0)).values;
        float[] ys = new float[values.size()];
        for (int i = 0; i < ys.length; i++) ys[i] = values.get(i).getY();
        return ys;
    }

    @Test
    public void homeShowsCountsAndChartStartsServiceAndAsksPermissions() {
        // days_statisc1 holds twelve '@'-separated day counts, 1 to 12. The chart is expected to
        // keep only the ten newest, 3.0 through 12.0, and the four counters are expected to appear
        // unchanged as text.
        prefs().edit().putInt("AyatDayCount1", 3).putInt("weekAyatCount1", 12).putInt("monthAyatCount1", 40)
                .putInt("AllAyatCount1", 500).putString("days_statisc1", "1@2@3@4@5@6@7@8@9@10@11@12").commit();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, launchIntent());
        // The flag is set after the controller is built but before setup() runs onCreate. This
        // keeps the first-open language picker away, which shows by itself when the flag is not
        // stored (see languageChosenInPickerRestartsHomeInThatLanguage).
        prefs().edit().putBoolean("isFirstOpen", false).commit();
        MainActivity a = c.setup().get();

        assertEquals("3", a.dayCountTxt.getText().toString());
        assertEquals("12", a.weekCountTxt.getText().toString());
        assertEquals("40", a.monthCountTxt.getText().toString());
        assertEquals("500", a.allCountTxt.getText().toString());
        // the last ten days only
        assertEquals("[3.0, 4.0, 5.0, 6.0, 7.0, 8.0, 9.0, 10.0, 11.0, 12.0]", Arrays.toString(chartValues(a)));

        // The first service started must be the app's service class, started with the foreground
        // start action.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(salah.rasoulallah.com.service.class.getName(), service.getComponent().getClassName());
        assertEquals("com.rasoulallah.foregroundservice.action.startforeground", service.getAction());
        // Other activities may be started first, so the loop skips them until it reaches the
        // battery-optimization request. If that request is never started, getNextStartedActivity
        // runs out and returns null, and the loop fails with an exception rather than an
        // assertion.
        Intent battery = shadowOf(a).getNextStartedActivity();
        while (!Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS.equals(battery.getAction())) {
            battery = shadowOf(a).getNextStartedActivity();
        }
        assertEquals("package:" + app.getPackageName(), battery.getDataString());
        assertTrue(Arrays.asList(shadowOf(a).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.POST_NOTIFICATIONS));

        // Only AllAyatCount1 changes. After a pause and resume of the same instance, the text is
        // expected to show 501, so the count is re-read on resume, not only in onCreate.
        prefs().edit().putInt("AllAyatCount1", 501).commit();
        c.pause().resume();
        assertEquals("501", a.allCountTxt.getText().toString());
    }

    @Test
    public void chartFallsBackToTodayWhenNoDaysAreStored() {
        // An empty days string leaves no stored history. The chart is then expected to hold
        // exactly two points, 1.0 followed by today's count, 7.0.
        prefs().edit().putInt("AyatDayCount1", 7).putString("days_statisc1", "").commit();
        assertEquals("[1.0, 7.0]", Arrays.toString(chartValues(startMain(launchIntent()))));
    }

    @Test
    public void languageChosenInPickerRestartsHomeInThatLanguage() {
        // English is stored, so the first home screen must show the English label "Day" before a
        // language is picked.
        prefs().edit().putString("lang", "en").commit();
        // first open: the picker shows by itself
        MainActivity a = Robolectric.buildActivity(MainActivity.class, launchIntent()).setup().get();
        assertTrue(showsText(a.getWindow().getDecorView(), "Day"));
        Dialog d = ShadowDialog.getLatestDialog();
        CustomNumberPicker picker = d.findViewById(R.id.languageList);
        // The picker's maximum is the last index of Constants.languages, so its values run from 0
        // to length - 1, one per language.
        assertEquals(Constants.languages.length - 1, picker.getMaxValue());
        // Value 0 is expected to save "ar" and to clear isFirstOpen when the button is clicked.
        picker.setValue(0);
        d.findViewById(R.id.languageBtn).performClick();

        assertEquals("ar", prefs().getString("lang", null));
        assertFalse(prefs().getBoolean("isFirstOpen", true));
        // Picking a language finishes this activity and starts a new MainActivity. The new one
        // must show the Arabic day label and no English one.
        assertTrue(a.isFinishing());
        MainActivity restarted = follow(a, MainActivity.class).get();
        assertTrue(showsText(restarted.getWindow().getDecorView(), "اليوم"));
        assertFalse(showsText(restarted.getWindow().getDecorView(), "Day"));
    }

    @Test
    public void switchesPullEachOtherAndAreSaved() {
        MainActivity a = startMain(launchIntent());
        // The two switches are tied. Turning switch1 off also turns switch2 off, and turning
        // switch2 on turns switch1 back on. Each change writes isactive and isonsilent together,
        // so both are checked after each step.
        a.switch1.setChecked(false);
        assertFalse(a.switch2.isChecked());
        assertFalse(prefs().getBoolean("isactive", true));
        assertFalse(prefs().getBoolean("isonsilent", true));
        a.switch2.setChecked(true);
        assertTrue(a.switch1.isChecked());
        assertTrue(prefs().getBoolean("isactive", false));
        assertTrue(prefs().getBoolean("isonsilent", false));
    }

    @Test
    public void volumeNeverGoesBelowTwoAndPlaysTheSound() {
        MainActivity a = startMain(launchIntent());
        // A requested progress of 1 is raised to 2, both on the seek bar and in the saved "volumn"
        // value.
        a.volumeSeekBar.setProgress(1);
        assertEquals(2, a.volumeSeekBar.getProgress());
        assertEquals(2, prefs().getInt("volumn", -1));
        // The looper is advanced 500 ms before each playback check, so that playback posted within
        // that window has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(isPlaying(a.mediaPlayer));
        // The first player is kept so that, after the next volume change, its shadow state can be
        // compared with the new player's.
        android.media.MediaPlayer first = a.mediaPlayer;
        a.volumeSeekBar.setProgress(7);
        assertEquals(7, prefs().getInt("volumn", -1));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // the player before is let go, not only stopped
        assertEquals(org.robolectric.shadows.ShadowMediaPlayer.State.END, shadowOf(first).getState());
        assertTrue(isPlaying(a.mediaPlayer));
    }

    @Test
    public void soundDialogListsEntriesPlaysThemAndSavesTheChoice() {
        MainActivity a = startMain(launchIntent());
        a.soundBtn.performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ListView list = d.findViewById(R.id.listView);
        String[] entries = a.getResources().getStringArray(R.array.array_technology);
        // The list is expected to hold all 15 entries of array_technology, in the array's order,
        // as entry 3 shows.
        assertEquals(15, list.getAdapter().getCount());
        assertEquals(entries[3], list.getAdapter().getItem(3));

        // Clicking position 3 must start playing raw resource s4, built as an android.resource URI
        // with the package name and resource id.
        list.performItemClick(null, 3, 3);
        assertTrue(isPlaying(a.mediaPlayer));
        assertEquals(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.s4),
                shadowOf(a.mediaPlayer).getDataSource());
        list.performItemClick(null, 5, 5);
        // entry 5 (random) stops the sound and plays none
        assertFalse(isPlaying(a.mediaPlayer));
        // The choice is saved only when the select button is clicked. The saved value is the last
        // clicked position, 5, not the one that played a sound, and the dialog then closes.
        d.findViewById(R.id.shekhSelectBtn).performClick();
        assertEquals(5, prefs().getInt("selectedSoundIndex", -1));
        assertFalse(d.isShowing());
    }

    @Test
    public void notificationExtrasOpenTheirScreens() {
        // With open_url, home finishes and hands the URL to an ACTION_VIEW intent. The loop that
        // follows skips other activities started on launch.
        MainActivity a = startMain(launchIntent().putExtra("open_url", "http://localhost/news"));
        assertTrue(a.isFinishing());
        Intent browser = shadowOf(a).getNextStartedActivity();
        while (!Intent.ACTION_VIEW.equals(browser.getAction())) browser = shadowOf(a).getNextStartedActivity();
        assertEquals("http://localhost/news", browser.getDataString());

        // A media_url opens VideoPreview with that URL as "url" and with index 0.
        startMain(launchIntent().putExtra("media_url", "http://localhost/gallery/clip1.mp4"));
        Intent preview = nextStarted(VideoPreview.class);
        assertEquals("http://localhost/gallery/clip1.mp4", preview.getStringExtra("url"));
        assertEquals(0, preview.getIntExtra("index", -1));

        startMain(launchIntent().putExtra("show_gallery", true));
        assertNotNull(nextStarted(Gallery.class));
    }

    @Test
    public void statisticsExtraScrollsToTheChart() {
        MainActivity a = startMain(launchIntent().putExtra("statistics", true));
        // Idling the main looper lets the scroll that the statistics extra triggers run before
        // scrollY is read.
        shadowOf(Looper.getMainLooper()).idle();
        NestedScrollView scroll = a.findViewById(R.id.mainScrollView);
        assertTrue(scroll.getScrollY() > 0);
    }

    @Test
    public void resetLinkOpensUpdatePasswordOnlyWithEmailAndCode() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://localhost:8765/reset-password?e=a%40b.com&t=123456"));
        assertEquals(MainActivity.class.getName(), app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        MainActivity a = startMain(link);
        Intent update = nextStarted(UpdatePassword.class);
        assertEquals("a@b.com", update.getStringExtra("email"));
        assertEquals("123456", update.getStringExtra("token"));
        assertTrue(a.isFinishing());

        // With an empty e, no UpdatePassword screen is started and home stays open, so both
        // parameters must be non-empty.
        MainActivity b = startMain(new Intent(Intent.ACTION_VIEW, Uri.parse("http://localhost:8765/reset-password?e=&t=123456")));
        assertNull(nextStarted(UpdatePassword.class));
        assertFalse(b.isFinishing());
    }

    @Test
    public void helpAndChangePasswordShowTheirLayouts() {
        MainActivity a = startMain(launchIntent());
        a.notWorkingBtn.performClick();
        Help help = follow(a, Help.class).get();
        assertTrue(showsText(help.findViewById(R.id.helpLayout), help.getString(R.string.helpText)));
        // ChangePassword is built directly, since this test does not reach it from the home
        // screen.
        ChangePassword change = Robolectric.buildActivity(ChangePassword.class).setup().get();
        assertTrue(showsText(change.getWindow().getDecorView(), change.getString(R.string.changePassword)));
    }
}
