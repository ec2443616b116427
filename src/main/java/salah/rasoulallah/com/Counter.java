/*
 * Tap-counter screen: each tap on the layout raises an in-memory count shown in a digital font.
 * The unsaved count is written as "closedCounter" on pause and read back in onCreate, so a tally
 * survives leaving the screen. Saving adds the count to the all-time, day, month and week totals
 * in shared preferences and clears closedCounter. If a network is up, it then posts the all-time
 * total and a per-install id in the background, and a 201 reply sets isUploadInDay. Back is
 * ignored, so the save button's finish is the way out.
 */
package salah.rasoulallah.com;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URL;
import java.util.UUID;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class Counter extends Activity {

    /**
     * Taps not yet added to the stored totals; it is reset to 0 after a save.
     */
    int count = 0;
    int closedCounter = 0;
    ImageButton btnSave;
    /**
     * Snapshot of the all-time total taken in onCreate, used as the base when saving.
     */
    int salahCount = 0;

    @Override
    protected void onPause() {
        // Persists the pending taps so onCreate can restore them next time; after a save, count is
        // already 0, so this writes 0.
        updateClosedCounter(count);
        super.onPause();
    }

    private void updateClosedCounter(int value) {
        try {
            // commit writes synchronously. Any failure is swallowed, so a lost write goes
            // unreported.
            SharedPreferences.Editor editor = getSharedPreferences(Constants.MY_PREFS_NAME, MODE_MULTI_PROCESS).edit();
            editor.putInt("closedCounter", value);
            editor.commit();
        } catch (Exception ignored) {

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.counter);
        Constants.overrideFonts(getApplicationContext(), findViewById(R.id.counterlayout).getRootView());

        RelativeLayout layout = findViewById(R.id.counterlayout);
        Typeface type = Typeface.createFromAsset(getAssets(), "digital.ttf");
        final TextView txtCounter = findViewById(R.id.txtCounter);
        btnSave = findViewById(R.id.btnSave);

        txtCounter.setTypeface(type);


        final TextView txtAllSalah = findViewById(R.id.txtAllSalah);

        SharedPreferences pref = getSharedPreferences(Constants.MY_PREFS_NAME, MODE_MULTI_PROCESS);
        // The all-time total is read only here, while the day, month and week totals are re-read
        // at save time.
        salahCount = pref.getInt("AllAyatCount1", 0);
        txtAllSalah.setText(getResources().getString(R.string.title) + " : " + salahCount);


        // Restores a tally left unsaved the last time the screen paused.
        count = pref.getInt("closedCounter", 0);
        closedCounter = count;
        txtCounter.setText(count + "");

        layout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Text size changes only on a tap, so a restored count of 1500 keeps the layout's
                // default size until the next tap sets it to 72.
                count++;

                // shrink the text as the number gets longer
                if (count >= 100000) {

                    txtCounter.setTextSize(55);
                } else if (count >= 10000) {
                    txtCounter.setTextSize(63);

                } else if (count >= 1000) {
                    txtCounter.setTextSize(72);

                }
                txtCounter.setText(count + "");

            }
        });

        btnSave.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // With nothing counted, the screen closes without writing any totals.
                if (count <= 0) {
                    finish();

                } else {

                    SharedPreferences pref = getSharedPreferences(Constants.MY_PREFS_NAME, MODE_MULTI_PROCESS);
                    // Each period total becomes its stored value plus count, e.g. a stored day
                    // total of 40 and count 10 gives 50.
                    int countDay = pref.getInt("AyatDayCount1", 0);
                    int countMonth = pref.getInt("monthAyatCount1", 0);
                    int countWeek = pref.getInt("weekAyatCount1", 0);

                    SharedPreferences.Editor editor = getSharedPreferences(Constants.MY_PREFS_NAME, MODE_MULTI_PROCESS).edit();
                    editor.putInt("AllAyatCount1",
                            salahCount + count);
                    editor.putInt("AyatDayCount1",
                            countDay + count);
                    editor.putInt("monthAyatCount1",
                            countMonth + count);
                    editor.putInt("weekAyatCount1",
                            countWeek + count);
                    editor.putInt("closedCounter",
                            0);
                    editor.commit();
                    // Starts only after commit, so doInBackground reads the already-updated
                    // all-time total.
                    if (isConnected())
                        new uploadData().execute(Constants.apiUrl + "statistics/create-update");

                    Constants.ShowToast(getApplicationContext(),
                            getResources().getString(R.string.dataSaved), Toast.LENGTH_SHORT, true);
                    // count is zeroed before finish because finish leads to onPause. Otherwise
                    // onPause would store the saved tally as closedCounter, and it would be
                    // restored and counted again.
                    count = 0;
                    updateClosedCounter(0);

                    finish();
                }
            }
        });


    }

    /**
     * getActiveNetworkInfo returns null when there is no active network, and that case counts as
     * not connected.
     */
    public boolean isConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }


    /**
     * Left empty so the back key does nothing.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * "-1" marks that no id exists yet. The id is then created once as the last hyphen-separated
     * group of a random UUID (12 hex characters) and reused afterwards. It is called from
     * doInBackground, on a worker thread.
     */
    private String getUniqueId() {
        SharedPreferences pref = getSharedPreferences(Constants.MY_PREFS_NAME, MODE_MULTI_PROCESS);
        String uniqueId = pref.getString("uuiid", "-1");
        if (uniqueId.equals("-1")) {
            UUID uuid = UUID.randomUUID();
            SharedPreferences.Editor editor = getSharedPreferences(Constants.MY_PREFS_NAME, MODE_MULTI_PROCESS).edit();
            // keep only the last group of the UUID as the id
            String[] tem = uuid.toString().split("-");
            editor.putString("uuiid", tem[tem.length - 1]);
            editor.commit();
            uniqueId = tem[tem.length - 1];

        }
        return uniqueId;
    }


    class uploadData extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        /**
         * params[0] is the endpoint. The task posts a multipart form with salah_count and code,
         * returns "ok" only for HTTP 201, "error" for any other status, and the exception message,
         * which may be null, if the request throws.
         */
        @Override
        protected String doInBackground(String... params) {
            try {
                URL url = new URL(params[0]);
                SharedPreferences pref = getSharedPreferences(Constants.MY_PREFS_NAME, MODE_MULTI_PROCESS);
                int allCount = pref.getInt("AllAyatCount1", 0);


                OkHttpClient client = new OkHttpClient().newBuilder()
                        .build();
                MultipartBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                        .addFormDataPart("salah_count", allCount + "")
                        .addFormDataPart("code", getUniqueId())
                        .build();
                Request request = new Request.Builder()
                        .url(url)
                        .method("POST", body)
                        .build();
                Response response = client.newCall(request).execute();
                // The status code is read after close; close releases the body, and the status is
                // still held on the Response object.
                response.close();

                if (response.code() == 201)
                    return "ok";

            } catch (Exception e) {
                return e.getMessage();
            }

            return "error";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                // A null result from an exception without a message throws here and is swallowed
                // by the catch.
                if (result.equals("ok")) {

                    SharedPreferences.Editor editor = getSharedPreferences(Constants.MY_PREFS_NAME, MODE_MULTI_PROCESS).edit();
                    editor.putInt("isUploadInDay", 1);
                    editor.commit();
                }
            } catch (Exception ignored) {

            }
        }
    }


}
