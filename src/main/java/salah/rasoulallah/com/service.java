/*
 * Runs as a foreground service that, after the user unlocks the device, plays a chosen or random
 * recitation or shows a toast, and keeps daily, weekly, monthly and total counts in shared
 * preferences. onStartCommand builds the channel and the persistent notification, goes foreground
 * and registers a user-present receiver from a worker thread. The receiver uses the isFirst flag
 * to handle one unlock at a time, then calls playAudio or ShowText. Both paths call setStatistics,
 * playAudio from its prepared callback. setStatistics rolls the counters over at day, week and
 * month changes and may post a summary. playAudio may also start uploadData, and onDestroy
 * schedules a restart through an alarm.
 */
package salah.rasoulallah.com;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.text.format.Time;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class service extends Service implements Thread.UncaughtExceptionHandler {
    /**
     * Set once by registerBroadcastReceiver and unregistered in onDestroy; non-null means a
     * receiver is already registered.
     */
    private BroadcastReceiver screenOnOffReceiver;
    boolean isRunning = false;
    /**
     * Written from the receiver callback, the main-looper delayed task and the media completion
     * listener.
     */
    boolean isFirst = false;
    /**
     * Holds the clip being played; playAudio replaces it on each call, and the completion listener
     * sets it to null.
     */
    MediaPlayer mediaPlayer;
    /**
     * Created anew on every onStartCommand; playAudio uses it to draw a random clip.
     */
    Random rand ;

    /**
     * Toast texts for ShowText, loaded in onStartCommand and indexed by the stored sound index.
     */
    String[] listItem;
    /**
     * Used both to create the channel and to build the notification, so the foreground
     * notification lands in the low-importance channel created here.
     */
    public static final String CHANNEL_ID = "sala_rasoulallah_channel";
    /**
     * When called, sends a start intent with the foreground action back to this service so it runs
     * again.
     */
    @Override
    public void uncaughtException(Thread t, Throwable e) {
        Intent restartService = new Intent(getApplicationContext(),service.class);
        restartService.setAction("com.rasoulallah.foregroundservice.action.startforeground");
        startService(restartService);
    }
    public void onCreate() {
        super.onCreate();
    }
    @SuppressLint("UnspecifiedImmutableFlag")
    public int onStartCommand(Intent intent, int flags, int startId) {
        rand =  new Random();
        String lang = "ar";
        listItem = getResources().getStringArray(R.array.array_technology);

        this.createNotificationChannel();


        SharedPreferences prefs = getSharedPreferences(Constants.MY_PREFS_NAME, MODE_MULTI_PROCESS);
        // The stored lang value, ar by default, picks the locale for the notification text only;
        // the title is fixed.
        lang = prefs.getString("lang", "ar");
        Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent;
        // From Android 12 only FLAG_IMMUTABLE is passed; older versions also get FLAG_ONE_SHOT, so
        // there the tap intent for MainActivity can be sent once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getActivity(this,0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
        }else{
            pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        }

        // Decoded at full size, then scaled to 128 by 128 pixels for the large icon.
        Bitmap icon = BitmapFactory.decodeResource(getResources(),
                R.drawable.icon);

        // Marked ongoing and not auto-cancelled, so tapping it does not remove it.
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("الشفيع")
                .setContentText(getLocaleStringResource(new Locale(lang),R.string.appNotify,getApplicationContext()))
                .setSmallIcon(R.drawable.icon)
                .setLargeIcon(Bitmap.createScaledBitmap(icon, 128, 128, false))
                .setContentIntent(pendingIntent)
                .setAutoCancel(false).setOngoing(true).build();
        // Android 10 and later pass a service type: special use on Android 14 and later, 0 on 10
        // to 13.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            int foregroundServiceType = 0;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                foregroundServiceType = ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE;
            }

            // Notification id 1 is the foreground notification; the statistics notification uses
            // id 2 so it does not replace it.
            ServiceApiHelper.startForeground(
                    this,
                    1,
                    notification,
                    foregroundServiceType
            );
        } else {
            startForeground(1, notification);
        }


        // Registration happens on a new thread, but with no handler given the receiver's onReceive
        // runs on the main thread.
        new Thread(new Runnable() { public void run() {
            registerBroadcastReceiver();
        }}).start();



        // START_NOT_STICKY means the system does not recreate the service after killing it;
        // restarting relies on the alarm set in onDestroy.
        return START_NOT_STICKY ;
    }
    @SuppressLint("SuspiciousIndentation")
    public static String getLocaleStringResource(Locale requestedLocale, int resourceId, Context context) {
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(requestedLocale);

        return context.createConfigurationContext(config).getText(resourceId).toString();
    }
    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance makes no sound; the badge is hidden and the content stays visible on
            // the lock screen.
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel =
                    ServiceApiHelper.createChannel(
                            CHANNEL_ID,
                            "sala_rasoulallah_channel",
                            importance
                    );
            channel.setShowBadge(false);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            NotificationManager notificationManager = (NotificationManager) ServiceApiHelper.systemService(this,NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }
    private void registerBroadcastReceiver() {
        // A second start of the running service keeps the receiver it has
        if (screenOnOffReceiver != null) return;
        // Listens only for ACTION_USER_PRESENT, which the system sends after the user unlocks the
        // device.
        IntentFilter intents = new IntentFilter();
        intents.addAction(Intent.ACTION_USER_PRESENT);

        screenOnOffReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(final Context context, final Intent intent) {
                isRunning = true;
                final String action = intent.getAction();
                // The keyguard state is read at delivery time, so the event is handled only when
                // the device is really unlocked.
                KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);

                if (action.equals(Intent.ACTION_USER_PRESENT)) {
                            if ( keyguardManager != null && !keyguardManager.isKeyguardLocked()) {
                                        // isFirst blocks repeated handling until playback ends or a short delay passes
                                        if(!isFirst){
                                            isFirst = true;
                                            SharedPreferences prefs = getSharedPreferences(Constants.MY_PREFS_NAME, MODE_MULTI_PROCESS);
                                            // Both settings default to true, so with nothing
                                            // stored an unlock plays audio whatever the ringer
                                            // mode.
                                            boolean isOnSilent = prefs.getBoolean("isonsilent", true);
                                            boolean isActive = prefs.getBoolean("isactive", true);
                                            if(isActive){
                                                if(isOnSilent){
                                                    playAudio();
                                                }
                                                else{
                                                    // With isonsilent false the ringer mode decides:
                                                    // silent mode shows a text instead of sound, and any
                                                    // other mode plays audio.
                                                    AudioManager am = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);

                                                    int ringermode = am.getRingerMode();

                                                    if(ringermode == AudioManager.RINGER_MODE_SILENT)
                                                    {
                                                        // The text path counts the unlock at once, while the
                                                        // audio path counts it in the player's prepared
                                                        // callback.
                                                        ShowText();
                                                        setStatistics(false);
                                                        try{
                                                            // The reset runs on the main looper one second
                                                            // later, so further unlocks within that second are
                                                            // ignored; if posting throws, the flag is cleared at
                                                            // once so handling is not blocked for good.
                                                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    isFirst = false;
                                                                }
                                                            }, 1000);
                                                        }catch (Exception e){
                                                            isFirst = false;
                                                        }catch (Error err){
                                                            isFirst = false;
                                                        }

                                                    }
                                                    else{
                                                        playAudio();
                                                    }
                                                }
                                            }
                                            else{
                                                // With isactive false the unlock is still shown as
                                                // text and counted, as in the silent-ringer path.
                                                ShowText();
                                                setStatistics(false);
                                                try{
                                                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            isFirst = false;
                                                        }
                                                    }, 1000);
                                                }catch (Exception e){
                                                    isFirst = false;
                                                }catch (Error err){
                                                    isFirst = false;
                                                }
                                            }
                                        }

                            }
                }
            }
        };
        // Registered on the application context, matching the unregister in onDestroy.
        getApplicationContext().registerReceiver(screenOnOffReceiver, intents);
    }

    /**
     * A stored index of 5 means random, and a value from 0 to 3 is drawn. Any other stored index
     * is used as is, so it must fall within listItem or the lookup throws.
     */
    private void ShowText() {

        SharedPreferences prefs = getSharedPreferences(Constants.MY_PREFS_NAME, MODE_MULTI_PROCESS);
        int index = prefs.getInt("selectedSoundIndex",0);

        if(index==5) {
            index = new Random().nextInt(4);

        }

        Constants.ShowToast(getApplicationContext(),listItem[index], Toast.LENGTH_LONG);

    }

    /**
     * isBack true lowers every counter by one, clamped at 0; false raises each by one. The month,
     * week and day counters start again from 0 when their stored marker no longer matches the
     * current time, as traced below.
     */
    public void setStatistics(boolean isBack){
        SharedPreferences prefsTemp = getSharedPreferences(Constants.MY_PREFS_NAME, MODE_MULTI_PROCESS);
        // Lifetime total, never reset; only the isBack path lowers it.
        int AllAyatCount = prefsTemp.getInt("AllAyatCount1", 0);
        int lastMonth = prefsTemp.getInt("lastMonth1", -1);
        Boolean goNext = false;
        Boolean newMonth = false;
        Boolean newWeek = false;
        Boolean endWeek = false;
        Boolean newDay = false;

        if(isBack){
            AllAyatCount = AllAyatCount -1;
            if(AllAyatCount < 0){
                AllAyatCount = 0;
            }
        }
        else{
            AllAyatCount++;
        }


        // android.text.format.Time gives month as 0 to 11 and weekDay with Saturday as 6.
        Time now = new Time(Time.getCurrentTimezone());
        now.setToNow();
        // Day of month, month and year are joined without separators; the result is compared with
        // lastDay1 to detect a new day.
        String day = "" + now.monthDay + now.month + now.year;
        String lastday = prefsTemp.getString("lastDay1","none");
        int monthAyatCount = 0 ;

        // lastMonth1 defaults to -1, so the first call ever is a new month. For example, with
        // month 4 the count becomes 0 + 1 = 1 and lastMonth1 is stored as 4.
        if(now.month == lastMonth){
            monthAyatCount = prefsTemp.getInt("monthAyatCount1", 0);
        }
        else{
            newMonth = true;
        }

        if(isBack){
            monthAyatCount = monthAyatCount -1;
            if(monthAyatCount < 0){
                monthAyatCount = 0;
            }
        }

        else{
            monthAyatCount++;
        }
        // The week counter is reset on the first call of a Saturday; startWeek1 marks that the reset happened
        int week = 0;
        // For example, a Friday call stores startWeek1 false. The first Saturday call then sees
        // false, counts the week from 0 to 1 and stores true, and later Saturday calls keep adding
        // to it.
        if(now.weekDay==6){
            boolean startWeek = prefsTemp.getBoolean("startWeek1",true);
            if(startWeek == true){
                week = prefsTemp.getInt("weekAyatCount1", 0);
            }
            else{
                newWeek = true;
            }
        }
        else{
            week = prefsTemp.getInt("weekAyatCount1", 0);
            endWeek = true;
        }

        if(isBack){
            week = week -1;
            if(week < 0){
                week = 0;
            }
        }

        else{
            week++;
        }
        int AyatDayCount = 0;
        // lastDay1 defaults to none, so the first call ever is a new day too, but no snapshot or
        // summary follows because no previous day exists.
        if(day.equals(lastday) == true){
            AyatDayCount = prefsTemp.getInt("AyatDayCount1", 0);
        }
        else{
            newDay = true;
        }




        if(isBack){
            AyatDayCount = AyatDayCount -1;
            if(AyatDayCount < 0){
                AyatDayCount = 0;
            }

        }
        else{
            AyatDayCount++;
        }
        SharedPreferences prefs = getSharedPreferences(Constants.MY_PREFS_NAME, MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = prefs.edit();
        // On a new day, keep the previous totals before overwriting them
        if(newDay == true && (lastday!="none")){
            // Each snapshot is the stored value; this unlock already counts for the new day.
            editor.putInt("AllSAyatCount1", prefsTemp.getInt("AllAyatCount1", 0));
            editor.putInt("AyatSDayCount1", prefsTemp.getInt("AyatDayCount1", 0));
            editor.putInt("monthSAyatCount1", prefsTemp.getInt("monthAyatCount1", 0));
            editor.putInt("weekSAyatCount1", prefsTemp.getInt("weekAyatCount1", 0));

            // The snapshot is committed before the new counts are written; showStatistics and the
            // summary text below read these S keys.
            editor.commit();
            prefs = getSharedPreferences(Constants.MY_PREFS_NAME, MODE_MULTI_PROCESS);
            editor = prefs.edit();
            goNext = true;
        }
        // The counts computed above replace the stored ones in one commit; the week count and the
        // markers follow in a second editor.
        editor.putInt("AllAyatCount1", AllAyatCount);
        editor.putInt("AyatDayCount1", AyatDayCount);

        editor.putInt("monthAyatCount1", monthAyatCount);
        editor.commit();
        SharedPreferences prefsWeek = getSharedPreferences(Constants.MY_PREFS_NAME, MODE_MULTI_PROCESS);

        SharedPreferences.Editor editorWeek = prefsWeek.edit();
        editorWeek.putInt("weekAyatCount1", week);

        // Markers are written only on a change, so lastDay1 and lastMonth1 keep the value set by
        // the first call of that day or month.
        if(newDay == true){
            editorWeek.putString("lastDay1", day);

        }
        if(newMonth == true){
            editorWeek.putInt("lastMonth1", now.month);

        }
        if(newWeek == true){
            editorWeek.putBoolean("startWeek1", true);

        }
        if(endWeek == true){
            editorWeek.putBoolean("startWeek1", false);

        }
        editorWeek.commit();

        // goNext holds only on the first call of a day that follows a recorded day. showStatistics
        // appends the previous day's count, then one notification is posted, month before week
        // before day; when newMonth and newWeek are both set, only the monthly total appears.
        if(goNext) {
            showStatistics();
            if (newMonth) {
                showNotificationStatistics("إحصائيات الصلاة على النبي في الشهر : " + prefsTemp.getInt("monthSAyatCount1", 0));
            } else if (newWeek) {
                showNotificationStatistics("إحصائيات الصلاة على النبي في الإسبوع : " + prefsTemp.getInt("weekSAyatCount1", 0));
            } else if (newDay) {
                showNotificationStatistics("إحصائيات الصلاة على النبي اليوم : " + prefsTemp.getInt("AyatSDayCount1", 0));
            }
        }
    }
    private void showNotificationStatistics(String status){
        // Posted with id 2, so it appears beside the foreground notification, which has id 1.
        NotificationHelper notificationHelper = new NotificationHelper(this.getApplicationContext(),1);
        Notification.Builder nb = notificationHelper.getChannelNotification(status,1,"قم بالضغط للإطلاع على الإحصائيات الخاصة بك");
        notificationHelper.getManager().notify(2, nb.build());
    }
    /**
     * Appends the previous day's count to days_statisc1, with @ as separator. The stored string
     * defaults to "0", so a first append with a count of 15 gives "0@15"; an empty stored string
     * gives just "15". Resetting isUploadInDay lets the next playAudio upload again.
     */
    private void showStatistics() {
        SharedPreferences prefs = getSharedPreferences(Constants.MY_PREFS_NAME, MODE_MULTI_PROCESS);
        int AyatCount = prefs.getInt("AyatSDayCount1", 0);
        String statistics = prefs.getString("days_statisc1", "0");
        String writtenStatistics = "";
        if(statistics.equals(""))
            writtenStatistics = "" + AyatCount;
        else
            writtenStatistics = statistics + "@" +AyatCount;

        SharedPreferences.Editor editor = getSharedPreferences(Constants.MY_PREFS_NAME, MODE_MULTI_PROCESS).edit();
        editor.putString("days_statisc1",writtenStatistics);
        editor.putInt("isUploadInDay",0);
        editor.commit();
    }
    /**
     * True only when an active network exists and reports itself connected.
     */
    public boolean isConnected(){
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    @SuppressLint("NewApi")
    private void playAudio() {
        SharedPreferences prefs = getSharedPreferences(Constants.MY_PREFS_NAME, MODE_MULTI_PROCESS);
        int index = prefs.getInt("selectedSoundIndex",0);
        // isUploadInDay stays 0 until an upload returns 201 and goes back to 0 at each new day in
        // showStatistics, so uploads stop after a success until the next day.
        if (prefs.getInt("isUploadInDay",0) == 0){
            try {
                if(isConnected()){

                    // The task runs in the background and does not hold up playback; a failed
                    // upload leaves isUploadInDay at 0, so a later unlock tries again.
                    new uploadData().execute(Constants.apiUrl + "statistics/create-update");
                }
            }
            catch(Exception e){

            }
        }

        // A stored index of 5 means random: a value from 0 to 11 is drawn and 8 becomes 7. In the
        // switch a draw of 5 has no case and plays s1 through the default, and cases 8 and 12 to
        // 14 are reached only by a stored index.
        if(index==5) {
            index = rand.nextInt(12);
            if(index==8)
                index=7;
        }
        // Index n plays raw resource s(n+1), except index 5, which has no case; any index without
        // a case plays s1.
        switch (index){          
            case 0:
                mediaPlayer = MediaPlayer.create(getApplicationContext(),R.raw.s1);
                break;
            case 1:
                mediaPlayer = MediaPlayer.create(getApplicationContext(),R.raw.s2);
                break;
            case 2:
                mediaPlayer = MediaPlayer.create(getApplicationContext(),R.raw.s3);
                break;
            case 3:
                mediaPlayer = MediaPlayer.create(getApplicationContext(),R.raw.s4);
                break;
            case 4:
                mediaPlayer = MediaPlayer.create(getApplicationContext(),R.raw.s5);
                break;

            case 6:
                mediaPlayer = MediaPlayer.create(getApplicationContext(),R.raw.s7);
                break;
            case 7:
                mediaPlayer = MediaPlayer.create(getApplicationContext(),R.raw.s8);
                break;
            case 8:
                mediaPlayer = MediaPlayer.create(getApplicationContext(),R.raw.s9);
                break;
            case 9:
                mediaPlayer = MediaPlayer.create(getApplicationContext(),R.raw.s10);
                break;
            case 10:
                mediaPlayer = MediaPlayer.create(getApplicationContext(),R.raw.s11);
                break;
            case 11:
                mediaPlayer = MediaPlayer.create(getApplicationContext(),R.raw.s12);
                break;
            case 12:
                mediaPlayer = MediaPlayer.create(getApplicationContext(),R.raw.s13);
                break;
            case 13:
                mediaPlayer = MediaPlayer.create(getApplicationContext(),R.raw.s14);
                break;
            case 14:
                mediaPlayer = MediaPlayer.create(getApplicationContext(),R.raw.s15);
                break;
            default:
                mediaPlayer = MediaPlayer.create(getApplicationContext(), R.raw.s1);
                break;
        }
        // The stored value times 10 is a percentage: the default 10 gives 100, so volume 1.0, and
        // 5 gives 0.5 on both channels.
        float volumes = prefs.getInt("volumn", 10) * 10;
        mediaPlayer.setVolume(volumes/ 100,volumes / 100);

        try {


            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                    setStatistics(false);
                }
            });
            
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {

                    // Clearing isFirst here ends the guard set by the receiver, so on the audio
                    // path the next unlock is handled only after the clip finishes.
                    isFirst = false;

                    if (mediaPlayer != null) {
                        try {
                            try {
                                mediaPlayer.reset();
                                mediaPlayer.release();
                            } catch (Exception e) {
                                mediaPlayer.release();
                            }
                        } catch (Error err) {

                        }
                    }
                    // Nulled after release, so the field never keeps a released player.
                    mediaPlayer = null;
                }
            });




        }
        catch (Exception e) {
            // Silently be ignoring unexpected errors, this should deal with the
            // edge cases

        }


    }
    @Override
    public void onDestroy() {
        isRunning = false;
        // Removes the receiver from the application context so it no longer points at this
        // destroyed instance.
        if(screenOnOffReceiver != null) {
            getApplicationContext().unregisterReceiver(screenOnOffReceiver);
        }

        PendingIntent restartPendingIntent;
        Intent restartService = new Intent(getApplicationContext(),
                this.getClass());
        restartService.setAction("com.rasoulallah.foregroundservice.action.startforeground");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // The restart intent carries the start action and request code 1; from Android 12 only
            // FLAG_IMMUTABLE is set.
            restartPendingIntent = PendingIntent.getService(getApplicationContext(), 1, restartService, PendingIntent.FLAG_IMMUTABLE);
        }else{
            restartPendingIntent = PendingIntent.getService(getApplicationContext(), 1, restartService,
                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        }


        // ELAPSED_REALTIME counts from boot and does not wake the device, so the start may come
        // only when the device next wakes.
        AlarmManager alarmService = (AlarmManager) getSystemService(ALARM_SERVICE);

        // Restart the service five seconds from now
        alarmService.set(
                AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + 5000,
                restartPendingIntent);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent arg0)
    {
        return null;
    }
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Only clears the running flag; unregistering and the restart alarm stay in onDestroy.
        isRunning = false;
        super.onTaskRemoved(rootIntent);
    }
    /**
     * Posts the lifetime total and the install id to the given URL; the result string tells
     * onPostExecute whether to mark the day's upload as done.
     */
    class uploadData extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @SuppressLint("WrongThread")
        @Override
        protected String doInBackground(String... strings) {
            // Returns ok only for HTTP 201 Created; any other status gives error, and an exception
            // gives its message, which may be null.
            try {
                URL url = new URL(strings[0]);
                SharedPreferences prefs = getSharedPreferences(Constants.MY_PREFS_NAME, MODE_MULTI_PROCESS);
                OkHttpClient client = new OkHttpClient().newBuilder()
                        .build();
                RequestBody requestBody = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("salah_count",""+ prefs.getInt("AllAyatCount1", 0))
                        .addFormDataPart("code", getUniqueId())
                        .build();
                Request request = new Request.Builder()
                        .url(url)
                        .method("POST", requestBody)
                        .build();
                Response response = client.newCall(request).execute();
                response.close();
                int statusCode = response.code();
                if(statusCode == HttpURLConnection.HTTP_CREATED){
                    return "ok";
                }
                return "error";
            } catch (Exception e) {
                return e.getMessage();
            }

        }
        @Override
        protected void onPostExecute(String data) {
            super.onPostExecute(data);
            try{
                // A null result makes equals throw, and the empty catch absorbs it, leaving
                // isUploadInDay unchanged.
                if(data.equals("ok")){

                    SharedPreferences.Editor editor = getSharedPreferences(Constants.MY_PREFS_NAME, MODE_MULTI_PROCESS).edit();
                    editor.putInt("isUploadInDay",1);
                    editor.commit();
                }

            }catch (Exception e){
            }
        }
    }
    /**
     * Creates the install id on first use. "-1" means none is stored yet; a random UUID is
     * generated and only its last dash-separated group, 12 hex digits, is stored, so later uploads
     * send the same code.
     */
    private String getUniqueId(){
        String retval =  getSharedPreferences(Constants.MY_PREFS_NAME, MODE_MULTI_PROCESS).getString("uuiid","-1");
        if(retval.equals("-1")){
            UUID uuid = UUID.randomUUID();
            SharedPreferences.Editor editor = getSharedPreferences(Constants.MY_PREFS_NAME, MODE_MULTI_PROCESS).edit();
            String[] strs = uuid.toString().split("-");
            editor.putString("uuiid",strs[strs.length-1]);
            editor.commit();
            retval = strs[strs.length-1];
        }
        return retval;
    }
}
