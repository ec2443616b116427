/*
 * Shows an online leaderboard for the locally stored count. It first posts the device's count and
 * its short random code to the statistics endpoint with uploadData. When the server answers 201,
 * it starts DownloadData, which fetches the top-100 list, fills StatisticsDataArray, sets the
 * ListView adapter and adds the rank and overall total to the header texts. Both tasks run from
 * onCreate and from the refresh button, and they share the activity's fields and progress bar.
 */
package salah.rasoulallah.com;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class onlineAnalysis extends Activity {


    /**
     * Written by DownloadData on its background thread and read later in onPostExecute on the UI
     * thread.
     */
    JSONObject usersDataJson;
    /**
     * Replaced with a fresh list before each download, so rows from an earlier refresh are not
     * appended twice.
     */
    ArrayList<StatisticsData> StatisticsDataArray;
    ProgressBar progressBar1;
    Activity self;
    SharedPreferences shared;
    ListView listview;
    /**
     * Local count read from the "AllAyatCount1" preference and compared with each leaderboard
     * entry.
     */
    int allZekrCount;
    TextView txtCode,txtAllS;
    ImageButton refreshListbtn;
    /**
     * Set during parsing once an entry with a smaller count than the local one is met; reset to
     * false before each download.
     */
    boolean isbigger;
    /**
     * Short device code, used both to upload and to find this device in the downloaded list.
     */
    String id;
    boolean isIdFound;
    /**
     * True only when there is an active network that reports itself connected; a null active
     * network means offline.
     */
    public boolean isConnected()
    {
        ConnectivityManager cm =
                (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }
    // The device code is the last segment of a random UUID, stored once and reused.
    private String getUniqueId(){
        SharedPreferences prefs = getSharedPreferences(Constants.MY_PREFS_NAME, Context.MODE_MULTI_PROCESS);
        // "-1" acts as the "not yet generated" marker, so the first call creates and saves a code
        // and later calls return the saved one.
        String uniqueId = prefs.getString("uuiid", "-1");
        if (uniqueId.equals("-1"))
        {
            UUID uuid = UUID.randomUUID();

            SharedPreferences.Editor editor = getSharedPreferences(Constants.MY_PREFS_NAME, Context.MODE_MULTI_PROCESS).edit();


            // For a UUID such as 123e4567-e89b-12d3-a456-426614174000 the stored code is
            // "426614174000".
            String[] arr= uuid.toString().split("-");
            editor.putString("uuiid", arr[arr.length-1]);
            // commit writes synchronously, so a read straight afterwards, such as the one in
            // uploadData, sees the saved code.
            editor.commit();
            uniqueId =  arr[arr.length-1];
        }
        return uniqueId;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.onlineanalysis);
        Constants.overrideFonts(getApplicationContext(), findViewById(R.id.statisticsLayout).getRootView());

        progressBar1 = findViewById(R.id.progressBar1);
        StatisticsDataArray = new ArrayList<onlineAnalysis.StatisticsData>();
        listview = findViewById(R.id.onlinelistView);
        txtCode = findViewById(R.id.txtCode);
        txtAllS = findViewById(R.id.txtAllS);
        refreshListbtn = findViewById(R.id.refreshListbtn);
        self = this;
        shared = getSharedPreferences(
                Constants.MY_PREFS_NAME, MODE_PRIVATE);
        allZekrCount = shared.getInt("AllAyatCount1", 0);
        // Locale.ENGLISH with "%,d" gives comma grouping whatever the device locale, for example
        // 12345 becomes "12,345".
        txtAllS.setText("Your Count : " + String.format(Locale.ENGLISH, "%,d", allZekrCount));
        id=getUniqueId();
        txtCode.setText("Your Code : " + id);
        refreshListbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatisticsDataArray = new ArrayList<onlineAnalysis.StatisticsData>();

                // Re-read on every refresh so a count changed since the screen opened is both
                // uploaded and compared.
                allZekrCount = shared.getInt("AllAyatCount1", 0);
                if (isConnected()) {

                    // Only the upload is started here; the download follows from
                    // uploadData.onPostExecute, and only if the upload succeeds.
                    new uploadData().execute(Constants.apiUrl + "statistics/create-update");
                } else {
                    Constants.ShowToast(getApplicationContext(), getResources().getString(R.string.netCheck), Toast.LENGTH_LONG);
                }
            }
        });

        if (isConnected()) {

            new uploadData().execute(Constants.apiUrl + "statistics/create-update");
        } else {
            Constants.ShowToast(getApplicationContext(), getResources().getString(R.string.netCheck), Toast.LENGTH_LONG);
        }

    }
    /**
     * Sends the count and code as a multipart form POST in the background and returns "ok" or
     * "error" for onPostExecute.
     */
    class uploadData extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar1.setVisibility(View.VISIBLE);
        }
        @Override
        protected String doInBackground(String... strings) {
            try {
                URL url = new URL(strings[0]);

                SharedPreferences prefs = getSharedPreferences(Constants.MY_PREFS_NAME, Context.MODE_MULTI_PROCESS);

                OkHttpClient client = new OkHttpClient().newBuilder()
                        .build();
                // Both fields are read at send time, so the uploaded count is the one stored when
                // the task runs, and the count is sent as a decimal string.
                RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                        .addFormDataPart("salah_count",prefs.getInt("AllAyatCount1", 0)+"")
                        .addFormDataPart("code",getUniqueId())
                        .build();
                Request request = new Request.Builder()
                        .url(url)
                        .method("POST", body)
                        .build();
                Response response = client.newCall(request).execute();
                response.close();
                // Only 201 is taken as success; any other status, including 200, gives "error".
                if (response.code() == 201) {

                    return "ok";
                } else {
                    return "error";
                }
            } catch (final Exception e) {
                // A failed request, such as a timeout, is an "error" too.
                return "error";
            }
        }

        @Override
        protected void onPostExecute(final String result) {
            super.onPostExecute(result);
            try {
                // On success the progress bar stays visible, and DownloadData hides it when it
                // finishes.
                if (result.equals("ok")) {
                    runOnUiThread(new Runnable() {
                        public void run() {

                            isbigger = false;
                            StatisticsDataArray = new ArrayList<onlineAnalysis.StatisticsData>();
                            new DownloadData().execute(Constants.apiUrl + "statistics");

                        }
                    });
                } else {
                    progressBar1.setVisibility(View.GONE);
                    Constants.ShowToast(getApplicationContext(), getResources().getString(R.string.netCheck), Toast.LENGTH_SHORT);
                }
            }catch (Exception ex){

            }

        }

    }

    public class StatisticsData
    {
        public String count, country, userId;

        public StatisticsData(String count, String country, String userId)
        {
            this.count = count;
            this.country = country;
            this.userId = userId;

        }
    }
    /**
     * Fetches the leaderboard JSON with a GET request, keeps it in usersDataJson and turns it into
     * list rows on the UI thread.
     */
    class DownloadData extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar1.setVisibility(View.VISIBLE);
        }
        @Override
        protected String doInBackground(String... strings) {
            try {
                URL url = new URL(strings[0]);
                OkHttpClient client = new OkHttpClient().newBuilder()
                        .build();
                Request request = new Request.Builder()
                        .url(url)
                        .method("GET", null)
                        .build();
                Response response = client.newCall(request).execute();


                // Only 200 is treated as success; the body must parse as a JSON object, or the
                // result is "error".
                if (response.code() == 200) {

                    usersDataJson = new JSONObject(response.body().string());
                    return "ok";
                } else {
                    response.close();
                    return "error";
                }
            } catch (final Exception e) {
                return "error";
            }
        }

        @Override
        protected void onPostExecute(final String result) {
            super.onPostExecute(result);
            // Hidden before the result is checked, so the bar disappears on failure as well.
            progressBar1.setVisibility(View.GONE);
            onlineAnalysis.this.runOnUiThread(new Runnable() {
                public void run() {
                    if (result.equals("ok")) {

                        if (usersDataJson != null) {
                            try {
                                progressBar1.setVisibility(View.GONE);
                                isbigger = false;
                                try {

                                    // A missing "top100" key, or an entry without "salah_count",
                                    // "country" or "code", throws to the catch below, which prints
                                    // the trace and leaves the adapter unset.
                                    JSONArray jsonData = usersDataJson.getJSONArray("top100");
                                    int total = 0;
                                    for (int i = 0; i < jsonData.length(); i++) {

                                        JSONObject jsonobject = jsonData.getJSONObject(i);
                                        StatisticsDataArray.add(new StatisticsData(jsonobject.getString("salah_count"), jsonobject.getString("country"), jsonobject.getString("code")));
                                        try {
                                            // Counts that do not parse as int are skipped, so
                                            // "500", "abc" and "300" give a total of 800.
                                            total += Integer.parseInt(jsonobject.getString("salah_count"));
                                        } catch (Exception ex) {

                                        }
                                        try {
                                            // The rank is the entry's 1-based position in top100,
                                            // so a match at index 4 shows "Your Rank : 5".
                                            if (jsonobject.getString("code").equals(id)) {
                                                txtCode.setText("Your Code : " + id + "  -  Your Rank : " + (i + 1));
                                            }
                                            // While isIdFound is false, the first entry whose
                                            // count is below the local count sets isbigger. With a
                                            // local count of 400 and entries of 500 then 300, this
                                            // happens at the second entry. When isIdFound is true,
                                            // that entry must also carry this device's code.
                                            if (!isbigger && allZekrCount > Integer.parseInt(jsonobject.getString("salah_count"))) {
                                                if (isIdFound) {
                                                    if (jsonobject.getString("code").equals(id)) {
                                                        isbigger = true;
                                                    }
                                                } else {

                                                    isbigger = true;
                                                }
                                            }
                                        }catch (Exception ex){

                                        }

                                    }
                                    // The adapter gets the whole list after the loop, so a parse
                                    // error part way through shows none of the rows.
                                    listview.setAdapter(new CountriesListAdapter(getApplicationContext(), StatisticsDataArray, self));

                                    // The header shows the local count next to the sum of all
                                    // parsed top-100 counts, both with comma grouping.
                                    txtAllS.setText("Your Count : " + String.format(Locale.ENGLISH, "%,d", allZekrCount) + "   -   Total : " + String.format(Locale.ENGLISH, "%,d", total));
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            } catch (Exception ex) {
                            }
                        }

                    } else {
                        // Any other status and a failed request both give "error" and a toast.
                        if (result.equals("error")) {
                            Constants.ShowToast(getApplicationContext(), getResources().getString(R.string.netCheck), Toast.LENGTH_SHORT);
                        }
                    }
                }
            });

        }


    }
}
