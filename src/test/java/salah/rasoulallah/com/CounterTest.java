/*
 * Checks the tap counter opened from home: taps raise a shown tally, Save adds it to the all-time,
 * day, week and month totals in shared preferences and finishes, unsaved taps survive leaving the
 * screen, an empty save writes nothing, and a saved total reaches the server's ranking.
 */
package salah.rasoulallah.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CounterTest extends AppTestSupport {

    /**
     * Returns the controller, not the activity, so a test can drive the counter's lifecycle.
     */
    private ActivityController<Counter> openCounter(MainActivity home) {
        home.counterBtn.performClick();
        return follow(home, Counter.class);
    }

    private String shown(Counter c) {
        return ((TextView) c.findViewById(R.id.txtCounter)).getText().toString();
    }

    @Test
    public void tapsSavedAddToEveryTotalAndReachTheHomeScreen() {
        prefs().edit().putInt("AllAyatCount1", 100).putInt("AyatDayCount1", 10).putInt("monthAyatCount1", 20)
                .putInt("weekAyatCount1", 15).commit();
        // Built by hand instead of through startMain to keep the controller, whose pause and
        // resume later make home reread the totals.
        ActivityController<MainActivity> home = org.robolectric.Robolectric.buildActivity(MainActivity.class, launchIntent());
        prefs().edit().putBoolean("isFirstOpen", false).commit();
        home.setup();
        Counter c = openCounter(home.get()).get();
        assertEquals(c.getString(R.string.title) + " : 100", ((TextView) c.findViewById(R.id.txtAllSalah)).getText().toString());
        for (int i = 0; i < 3; i++) c.findViewById(R.id.counterlayout).performClick();
        assertEquals("3", shown(c));
        c.findViewById(R.id.btnSave).performClick();

        // Three taps raise each total by 3: 100 to 103, 10 to 13, 20 to 23, 15 to 18;
        // closedCounter is left at 0.
        assertEquals(103, prefs().getInt("AllAyatCount1", -1));
        assertEquals(13, prefs().getInt("AyatDayCount1", -1));
        assertEquals(23, prefs().getInt("monthAyatCount1", -1));
        assertEquals(18, prefs().getInt("weekAyatCount1", -1));
        assertEquals(0, prefs().getInt("closedCounter", -1));
        assertEquals(c.getString(R.string.dataSaved), ShadowToast.getTextOfLatestToast());
        assertTrue(c.isFinishing());
        home.pause().resume();
        assertEquals("103", home.get().allCountTxt.getText().toString());
        assertEquals("13", home.get().dayCountTxt.getText().toString());
    }

    @Test
    public void unsavedTapsSurviveLeavingAndBackIsIgnored() {
        MainActivity home = startMain(launchIntent());
        ActivityController<Counter> first = openCounter(home);
        first.get().findViewById(R.id.counterlayout).performClick();
        first.get().findViewById(R.id.counterlayout).performClick();
        // Back is swallowed: the counter does not finish, and the two taps are kept after destroy.
        first.get().onBackPressed();
        assertFalse(first.get().isFinishing());
        first.pause().stop().destroy();

        Counter again = openCounter(home).get();
        assertEquals("2", shown(again));
        again.findViewById(R.id.counterlayout).performClick();
        assertEquals("3", shown(again));
        // Nothing was saved, so the total stays unset.
        assertEquals(0, prefs().getInt("AllAyatCount1", 0));
    }

    @Test
    public void saveWithNoTapsWritesNothing() {
        prefs().edit().putInt("AllAyatCount1", 7).commit();
        Counter c = openCounter(startMain(launchIntent())).get();
        c.findViewById(R.id.btnSave).performClick();
        assertTrue(c.isFinishing());
        assertEquals(7, prefs().getInt("AllAyatCount1", -1));
        // Save with no taps finishes without creating any total.
        assertFalse(prefs().contains("AyatDayCount1"));
    }

    @Test
    public void savedTotalReachesTheRanking() throws Exception {
        prefs().edit().putInt("AllAyatCount1", 40).putString("uuiid", "tapper").commit();
        Counter c = openCounter(startMain(launchIntent())).get();
        for (int i = 0; i < 5; i++) c.findViewById(R.id.counterlayout).performClick();
        c.findViewById(R.id.btnSave).performClick();
        // isUploadInDay turns 1 once the upload is done; the ranking is keyed by the device code
        // and holds 40 + 5 = 45.
        waitFor(() -> prefs().getInt("isUploadInDay", 0) == 1);
        assertEquals(45, server.ranking.get("tapper").count);
    }
}
