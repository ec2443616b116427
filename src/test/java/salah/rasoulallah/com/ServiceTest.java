/*
 * Tests the service that counts each unlock, using the same start intent that MainActivity sends.
 * startService() launches home to capture that intent, then builds the service from it and waits
 * until exactly one ACTION_USER_PRESENT receiver is registered. unlock() then sends that broadcast
 * and drains the main looper. setClock and setToday fix the wall clock and the stored last-day and
 * last-month markers, so that each test picks either the same-day path or a day rollover.
 * assertCounts reads the four stored counters.
 */
package salah.rasoulallah.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest extends AppTestSupport {

    /** Starts the service with the intent MainActivity starts it with. */
    private ServiceController<service> startService() throws InterruptedException {
        startMain(launchIntent());
        Intent start = shadowOf(app).getNextStartedService();
        // Runs onCreate, then onStartCommand with flags 0 and start id 1.
        ServiceController<service> c = Robolectric.buildService(service.class, start).create().startCommand(0, 1);
        // Registration is awaited, not assumed, and exactly one such receiver must exist before
        // any unlock is sent.
        waitFor(() -> receivers() == 1);
        return c;
    }

    /**
     * Counts only receivers whose filter has ACTION_USER_PRESENT. It serves both to detect
     * registration and to check that destroy removes the receiver.
     */
    private long receivers() {
        return shadowOf(app).getRegisteredReceivers().stream()
                .filter(w -> w.intentFilter.hasAction(Intent.ACTION_USER_PRESENT)).count();
    }

    private void unlock() {
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sets the host's clock to noon of that day (month 0-based), as the service reads it. */
    private Calendar setClock(int year, int month, int day) {
        Calendar now = Calendar.getInstance();
        // Calendar.set with six fields leaves MILLISECOND at its current value, so only the date,
        // hour, minutes and seconds are fixed.
        now.set(year, month, day, 12, 0, 0);
        SystemClock.setCurrentTimeMillis(now.getTimeInMillis());
        return now;
    }

    private void setToday() {
        Calendar now = setClock(2026, Calendar.DECEMBER, 17);
        // Day, 0-based month and year are joined with no separator, so 17 December 2026 gives
        // "17112026". Matching the clock makes the unlock count as the same day, with no rollover.
        prefs().edit().putString("lastDay1", "" + now.get(Calendar.DAY_OF_MONTH) + now.get(Calendar.MONTH) + now.get(Calendar.YEAR))
                .putInt("lastMonth1", now.get(Calendar.MONTH)).commit();
    }

    private void assertCounts(int all, int day, int month, int week) {
        assertEquals(all, prefs().getInt("AllAyatCount1", -1));
        assertEquals(day, prefs().getInt("AyatDayCount1", -1));
        assertEquals(month, prefs().getInt("monthAyatCount1", -1));
        assertEquals(week, prefs().getInt("weekAyatCount1", -1));
    }

    @Test
    public void unlockWhenInactiveShowsTextAndCountsOneInEveryTotal() throws Exception {
        // isactive false takes the text path instead of the sound, and selectedSoundIndex 2 picks
        // which array_technology entry the toast shows.
        prefs().edit().putBoolean("isactive", false).putInt("selectedSoundIndex", 2).putInt("AllAyatCount1", 10)
                .putInt("AyatDayCount1", 3).putInt("monthAyatCount1", 5).putInt("weekAyatCount1", 4).putString("lang", "en").commit();
        setToday();
        ServiceController<service> c = startService();
        service s = c.get();
        // The service runs in the foreground with notification id 1 on its own channel. Its text
        // is English because lang is "en".
        assertEquals(1, shadowOf(s).getLastForegroundNotificationId());
        Notification ongoing = shadowOf(s).getLastForegroundNotification();
        assertEquals(service.CHANNEL_ID, ongoing.getChannelId());
        assertEquals("Salawat on every unlock", ongoing.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        unlock();
        // Same day, so every counter rises by one: all 10 to 11, day 3 to 4, month 5 to 6, week 4
        // to 5.
        assertCounts(11, 4, 6, 5);
        assertEquals(s.getResources().getStringArray(R.array.array_technology)[2], ShadowToast.getTextOfLatestToast());
        assertNull(s.mediaPlayer);

        // After destroy, no unlock receiver remains and an alarm is left scheduled.
        c.destroy();
        assertEquals(0, receivers());
        assertNotNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
    }

    @Test
    public void silentRingerWithoutPlayOnSilentShowsTextInsteadOfSound() throws Exception {
        // isUploadInDay 1 marks today's upload as done (compare
        // dailyUploadReachesServerOnceAndIsRecorded), so the unlock does not reach the network
        // path. A silent ringer combined with isonsilent false must give the toast instead of the
        // sound.
        prefs().edit().putBoolean("isonsilent", false).putInt("isUploadInDay", 1).commit();
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_SILENT);
        service s = startService().get();
        unlock();
        assertEquals(1, prefs().getInt("AllAyatCount1", -1));
        // No selectedSoundIndex is stored, so entry 0's text is expected.
        assertEquals(s.getResources().getStringArray(R.array.array_technology)[0], ShadowToast.getTextOfLatestToast());
        assertNull(s.mediaPlayer);
    }

    @Test
    public void soundPathPlaysChosenSoundAndCountsOncePrepared() throws Exception {
        // A stored volume of 7 must set the player's left volume to 0.7, one tenth of the value.
        prefs().edit().putInt("selectedSoundIndex", 3).putInt("volumn", 7).putInt("isUploadInDay", 1).commit();
        service s = startService().get();
        unlock();
        assertTrue(isPlaying(s.mediaPlayer));
        assertEquals(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.s4),
                shadowOf(s.mediaPlayer).getDataSource());
        assertEquals(0.7f, shadowOf(s.mediaPlayer).getLeftVolume(), 0.001);
        // On the sound path, the unlock is counted once and no toast is shown.
        assertEquals(1, prefs().getInt("AllAyatCount1", -1));
        assertNull(ShadowToast.getLatestToast());

        // Completion releases the player and clears the field, so the next unlock is handled and
        // counted again, raising the total to 2.
        shadowOf(s.mediaPlayer).invokeCompletionListener();
        assertNull(s.mediaPlayer);
        unlock();
        assertEquals(2, prefs().getInt("AllAyatCount1", -1));
    }

    @Test
    public void secondUnlockWhileOneIsHandledIsIgnored() throws Exception {
        prefs().edit().putBoolean("isactive", false).commit();
        startService();
        unlock();
        // A second unlock straight after the first is not counted. After one second of looper time
        // a third one is, so the guard clears over time, not per broadcast.
        unlock();
        assertEquals(1, prefs().getInt("AllAyatCount1", -1));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        unlock();
        assertEquals(2, prefs().getInt("AllAyatCount1", -1));
    }

    @Test
    public void firstCountOfNewSaturdayKeepsSnapshotRestartsWeekAndPostsStatistics() throws Exception {
        // 19 December 2026 is a Saturday. lastDay1 "18112026" is the day before, so this unlock is
        // a day rollover.
        setClock(2026, Calendar.DECEMBER, 19);
        prefs().edit().putBoolean("isactive", false).putString("lastDay1", "18112026").putInt("lastMonth1", Calendar.DECEMBER)
                .putInt("AyatDayCount1", 40).putInt("weekAyatCount1", 30).putBoolean("startWeek1", false)
                .putString("days_statisc1", "5@7").putInt("isUploadInDay", 1).commit();
        startService();
        unlock();
        // Yesterday's count, 40, is added to the history. The day and week counters restart at 1,
        // this unlock. startWeek1 is set and the upload marker resets to 0.
        assertEquals("5@7@40", prefs().getString("days_statisc1", null));
        assertEquals(1, prefs().getInt("AyatDayCount1", -1));
        assertEquals(1, prefs().getInt("weekAyatCount1", -1));
        assertTrue(prefs().getBoolean("startWeek1", false));
        assertEquals(0, prefs().getInt("isUploadInDay", -1));
        // Notification id 2 reports last week's 30 in its title. Its tap intent opens MainActivity
        // with the statistics extra, which scrolls home to the chart.
        Notification stats = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(2);
        Intent open = shadowOf(stats.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(stats.extras.getCharSequence(Notification.EXTRA_TITLE).toString().endsWith(" : 30"));
        assertTrue(open.getBooleanExtra("statistics", false));
    }

    @Test
    public void dailyUploadReachesServerOnceAndIsRecorded() throws Exception {
        // The stored total is 99 before the unlock adds one, so the server must hold at least 99.
        // Reaching 1 in isUploadInDay shows that the upload finished and was recorded.
        prefs().edit().putInt("AllAyatCount1", 99).putString("uuiid", "dev1").commit();
        service s = startService().get();
        unlock();
        waitFor(() -> prefs().getInt("isUploadInDay", 0) == 1);
        assertTrue(server.ranking.get("dev1").count >= 99);

        // The server's ranking is emptied and playback is ended so the next unlock is counted.
        // After 300 ms no second upload may arrive the same day, because isUploadInDay is now 1.
        server.ranking.clear();
        shadowOf(s.mediaPlayer).invokeCompletionListener();
        unlock();
        settle(300);
        assertFalse(server.ranking.containsKey("dev1"));
    }
}
