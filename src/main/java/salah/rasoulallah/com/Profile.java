/*
 * Shows the signed-in user's saved email and code, and lets them push local counts to the server's
 * profile endpoint or pull the server's counts into local preferences. onCreate wires four buttons
 * and then calls checkSavedData, which loads the token and counts from SharedPreferences; if no
 * token is saved, the activity closes and opens LoginScreen. Before uploading, the upload button
 * asks for confirmation when the cached server count is higher than the local one. Before
 * downloading, the download button asks when the server count is lower. Both transfers run as
 * AsyncTask subclasses whose background step returns "ok", "unauthorized" or "error", and
 * onPostExecute turns that string into a toast, a finish or a redirect. DownloadData passes the
 * parsed user object to WriteNewData through the userObject field.
 */
package salah.rasoulallah.com;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.net.URL;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class Profile  extends Activity {

    /**
     * Written by DownloadData.doInBackground on a worker thread and read later on the UI thread by
     * onPostExecute and WriteNewData; it stays null until a download returns a "user" object.
     */
    JSONObject userObject;
    String email;
    String token;
    String uuid;
    /**
     * Filled once by checkSavedData from preferences. Nothing in this class changes them after
     * onCreate, so the comparisons in the button handlers use the values cached when the screen
     * opened. mySalah_Count mirrors the "AllAyatCount1" key.
     */
    int server_salah_count,mySalah_Count,server_month_salah;
    EditText txtPEmail, txtPCode;
    ProgressBar profileprogressBar;
    Button btnPUpload,btnPDownload,btnPUpdate,btnPLogout;
    /**
     * Returns false as soon as Ltoken holds the "-1" marker that ClearUserData writes, leaving the
     * fields and views untouched so onCreate can redirect to login. It sets text on txtPEmail and
     * txtPCode, so it must run after findViewById has assigned them.
     */
    private boolean checkSavedData() {
        SharedPreferences prefs = getSharedPreferences(Constants.MY_PREFS_NAME, Context.MODE_MULTI_PROCESS);
        final String savedToken = prefs.getString("Ltoken", "-1");
        if(savedToken.equals("-1")){return false;}
        email = prefs.getString("Lemail", "");
        // An email stored as the literal text "null" is shown and treated as no email; Register
        // can store an empty email, which also reaches here as "".
        if(email.equals("null")) email = "";
        token = savedToken;
        uuid = prefs.getString("uuiid", "");
        server_salah_count = prefs.getInt("server_salah_count", 0);
        server_month_salah = prefs.getInt("server_month_salah", 0);
        mySalah_Count = prefs.getInt("AllAyatCount1", 0);
        txtPEmail.setText(email);
        txtPCode.setText(uuid);
        return true;
    }

    /**
     * Returns false when there is no active network at all, so callers show the netCheck toast
     * instead of starting a request.
     */
    public boolean isConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo net = cm.getActiveNetworkInfo();

        return net != null && net.isConnected();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile);
        profileprogressBar=findViewById(R.id.profileprogressBar);
        Constants.overrideFonts(getApplicationContext(), findViewById(R.id.pofileLayout).getRootView());

        txtPCode = findViewById(R.id.txtPCode);
        txtPEmail = findViewById(R.id.txtPEmail);

        btnPUpload = findViewById(R.id.btnPUpload);
        btnPDownload = findViewById(R.id.btnPDownload);
        btnPUpdate = findViewById(R.id.btnPUpdate);
        btnPLogout= findViewById(R.id.btnPLogout);

        // Example: with a cached server count of 30 and a local count of 20, a confirmation dialog
        // appears before the upload. With a local count of 40, the upload starts at once.
        // showLoading(true) hides the buttons while the dialog is open.
        btnPUpload.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (isConnected()) {
                    showLoading(true);
                    if (server_salah_count > mySalah_Count) {
                        // This dialog stays cancelable, so the cancel listener is what brings the
                        // buttons back when the user dismisses it without choosing.
                        new AlertDialog.Builder(new ContextThemeWrapper(Profile.this, R.style.AlertDialogCustom))
                                .setTitle(getResources().getString(R.string.Alert))
                                .setMessage("\n" + getResources().getString(R.string.DataMaxOnServer) + "\n")
                                .setIcon(R.drawable.ic_complain)
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    public void onCancel(DialogInterface dialog) {
                                        showLoading(false);
                                    }
                                })
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        showLoading(false);
                                        new UploadData().execute(Constants.apiUrl + "profile");
                                    }
                                })
                                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        showLoading(false);
                                    }
                                }).show();
                    } else {
                        // The buttons are restored here only briefly, because
                        // UploadData.onPreExecute hides them again before the request runs.
                        showLoading(false);
                        new UploadData().execute(Constants.apiUrl + "profile");
                    }
                } else {
                    Constants.ShowToast(getApplicationContext(), getResources().getString(R.string.netCheck), Toast.LENGTH_LONG);
                }
            }
        });
        // A cached server count of 0 means there is nothing to fetch, so only a toast is shown.
        // Example: server 10 and local 25 asks first, since the download would lower the local
        // count. Server 25 and local 10 downloads straight away.
        btnPDownload.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (isConnected()) {
                    if (server_salah_count == 0) {
                        Constants.ShowToast(getApplicationContext(), getResources().getString(R.string.noUploadedData), Toast.LENGTH_LONG);
                    } else if (server_salah_count < mySalah_Count) {
                        showLoading(true);
                        // Not cancelable, so only the yes and no buttons can close it; both of
                        // them call showLoading(false).
                        new AlertDialog.Builder(new ContextThemeWrapper(Profile.this, R.style.AlertDialogCustom))
                                .setTitle(getResources().getString(R.string.Alert))
                                .setMessage("\n" + getResources().getString(R.string.DataLower) + "\n").setCancelable(false)
                                .setIcon(R.drawable.ic_complain)
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        showLoading(false);
                                        new DownloadData().execute(Constants.apiUrl + "profile");
                                    }
                                })
                                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        showLoading(false);
                                    }
                                }).show();

                    } else {
                        showLoading(false);
                        new DownloadData().execute(Constants.apiUrl + "profile");

                    }
                } else {
                    Constants.ShowToast(getApplicationContext(), getResources().getString(R.string.netCheck), Toast.LENGTH_LONG);
                }
            }
        });

        btnPLogout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // commit() writes synchronously, so the cleared values are on disk before
                // LoginScreen starts.
                ClearUserData();
                finish();
                Intent in = new Intent(getApplicationContext(), LoginScreen.class);
                startActivity(in);
            }
        });
        btnPUpdate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent in=new Intent(getApplicationContext(),UpdateEmail.class);
                startActivity(in);
            }
        });

        // Runs last so the views and listeners exist before a possible finish(). Without a saved
        // token, the screen closes and the login screen opens instead.
        if (!checkSavedData()) {
            finish();
            startActivity(new Intent(getApplicationContext(), LoginScreen.class));
        }
    }

    /**
     * INVISIBLE keeps the buttons' layout space, so the screen does not shift while the progress
     * bar shows. The bar itself is GONE when hidden.
     */
    private void showLoading(boolean loading){
        if(loading){
            profileprogressBar.setVisibility(View.VISIBLE);
            btnPDownload.setVisibility(View.INVISIBLE);
            btnPUpdate.setVisibility(View.INVISIBLE);
            btnPUpload.setVisibility(View.INVISIBLE);
            btnPLogout.setVisibility(View.INVISIBLE);
        }
        else{
            profileprogressBar.setVisibility(View.GONE);
            btnPDownload.setVisibility(View.VISIBLE);
            btnPUpdate.setVisibility(View.VISIBLE);
            btnPUpload.setVisibility(View.VISIBLE);
            btnPLogout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Writes the "-1" marker instead of removing keys, because checkSavedData tests Ltoken against
     * "-1". The "uuiid" code and the stored counts are left in place.
     */
    private void ClearUserData(){
        SharedPreferences.Editor editor = getSharedPreferences(Constants.MY_PREFS_NAME, Context.MODE_MULTI_PROCESS).edit();
        editor.putString("Lemail", "-1");
        editor.putString("Ltoken","-1");
        editor.putString("Lpassword", "-1");
        editor.putBoolean("LisLogin",false);
        editor.commit();
    }

    /**
     * Copies salah_count and month_salah from the downloaded user object into the local count
     * keys. If either key is missing, getInt throws, the catch shows noUploadedData and the
     * activity stays open. On success, the activity closes and opens MainActivity only if the
     * local count was 0 when the screen loaded.
     */
    private void WriteNewData(){
        SharedPreferences.Editor editor = getSharedPreferences(Constants.MY_PREFS_NAME, Context.MODE_MULTI_PROCESS).edit();
        try {
            editor.putInt("AllAyatCount1", userObject.getInt("salah_count"));
            editor.putInt("monthAyatCount1", userObject.getInt("month_salah"));
            editor.commit();
            Constants.ShowToast(getApplicationContext(), getResources().getString(R.string.downloadDone), Toast.LENGTH_LONG);
            finish();
            if(mySalah_Count==0) {
                startActivity(new Intent(getApplicationContext(), MainActivity.class));
            }

        }
        catch(Exception e){
            Constants.ShowToast(getApplicationContext(), getResources().getString(R.string.noUploadedData), Toast.LENGTH_LONG);
        }
    }
    /**
     * Posts the local counts and email as a multipart form with the bearer token. The status code
     * decides the result string.
     */
    class UploadData extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            profileprogressBar.setVisibility(View.VISIBLE);
            btnPDownload.setVisibility(View.INVISIBLE);
            btnPUpdate.setVisibility(View.INVISIBLE);
            btnPUpload.setVisibility(View.INVISIBLE);
            btnPLogout.setVisibility(View.INVISIBLE);
        }

        @Override
        protected String doInBackground(String... url) {
            try {

                URL profileUrl = new URL(url[0]);
                // The counts are read fresh from preferences rather than from the fields, so the
                // upload sends the latest committed "AllAyatCount1" and "monthAyatCount1" values.
                SharedPreferences prefs = getSharedPreferences(Constants.MY_PREFS_NAME, Context.MODE_MULTI_PROCESS);
                OkHttpClient client = new OkHttpClient().newBuilder()
                        .build();

                // This local email hides the field of the same name and is read again from
                // preferences, with the same "null" handling as checkSavedData.
                String email = prefs.getString("Lemail", "");
                if(email.equals("null")) email = "";

                RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                        .addFormDataPart("salah_count", ""+prefs.getInt("AllAyatCount1", 0))
                        .addFormDataPart("month_salah", ""+prefs.getInt("monthAyatCount1", 0))
                        .addFormDataPart("email", email)
                        .build();
                Request request = new Request.Builder()
                        .url(profileUrl)
                        .method("POST", body)
                        .addHeader("Authorization", "Bearer " + token)
                        .build();
                Response resp =client.newCall(request).execute();
                // Only the status is used, so the body is closed at once; code() still returns the
                // status after closing.
                resp.close();
                // 201 means stored and 401 means the token was rejected. Any other status, or any
                // exception such as a bad URL or I/O failure, becomes "error".
                if(resp.code() == 201){
                    return "ok";
                }
                if(resp.code() == 401){
                    return "unauthorized";
                }
                return "error";
            } catch (Exception ee) {
                return "error";
            }
        }

        @Override
        protected void onPostExecute(final String result) {
            super.onPostExecute(result);
            profileprogressBar.setVisibility(View.GONE);
            btnPDownload.setVisibility(View.VISIBLE);
            btnPUpdate.setVisibility(View.VISIBLE);
            btnPUpload.setVisibility(View.VISIBLE);
            btnPLogout.setVisibility(View.VISIBLE);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(result.equals("ok")){
                        Constants.ShowToast(getApplicationContext(),getResources().getString(R.string.DataUploaded), Toast.LENGTH_SHORT);
                        finish();
                        // With a local count of 0 the app opens MainActivity. Otherwise finish()
                        // just returns to the previous screen.
                        if(mySalah_Count==0){
                            Intent in=new Intent(getApplicationContext(),MainActivity.class);
                            startActivity(in);
                        }
                    }else if(result.equals("unauthorized")){
                        finish();
                        Intent in=new Intent(getApplicationContext(),LoginScreen.class);
                        startActivity(in);
                    }
                    else if(result.equals("error")){
                        Constants.ShowToast(getApplicationContext(), getResources().getString(R.string.netCheck), Toast.LENGTH_SHORT);
                    }
                }
            });
        }
    }

    /**
     * Fetches the profile with a GET carrying the bearer token, and keeps the "user" object in
     * userObject for WriteNewData.
     */
    class DownloadData extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            profileprogressBar.setVisibility(View.VISIBLE);
            btnPDownload.setVisibility(View.INVISIBLE);
            btnPUpdate.setVisibility(View.INVISIBLE);
            btnPUpload.setVisibility(View.INVISIBLE);
            btnPLogout.setVisibility(View.INVISIBLE);
        }

        @Override
        protected String doInBackground(String... url) {
            try {

                URL profileUrl = new URL(url[0]);
                OkHttpClient client = new OkHttpClient().newBuilder()
                        .build();
                Request request = new Request.Builder()
                        .url(profileUrl)
                        .method("GET", null)
                        .addHeader("Authorization", "Bearer " + token)
                        .build();
                Response resp = client.newCall(request).execute();
                if(resp.code() == 200){
                    // The body can be read only once. A body that is not valid JSON throws, and
                    // the outer catch turns that into "error".
                    JSONObject object = new JSONObject(resp.body().string());
                    try {
                        // If "user" is absent, execution falls through to the status checks; since
                        // the status was 200, the task returns "error".
                        userObject = object.getJSONObject("user");
                        return "ok";
                    }
                    catch (Exception e){
                        // a response without a user object is reported as an error
                    }
                }
                resp.close();
                if(resp.code() == 401){
                    return "unauthorized";
                }
                return "error";
            } catch (Exception ee) {
                return "error";
            }
        }

        @Override
        protected void onPostExecute(final String result) {
            super.onPostExecute(result);
            profileprogressBar.setVisibility(View.GONE);
            btnPDownload.setVisibility(View.VISIBLE);
            btnPUpdate.setVisibility(View.VISIBLE);
            btnPUpload.setVisibility(View.VISIBLE);
            btnPLogout.setVisibility(View.VISIBLE);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(result.equals("ok")){
                        // Guards against a missing user object before writing anything to
                        // preferences.
                        if(userObject==null) return;
                        try{
                            // WriteNewData catches its own JSON errors; this outer catch drops
                            // anything else thrown while it runs.
                            WriteNewData();

                        }
                        catch(Exception e){

                        }
                    }else if(result.equals("unauthorized")){
                        finish();
                        Intent in=new Intent(getApplicationContext(),LoginScreen.class);
                        startActivity(in);
                    }
                    else if(result.equals("error")){
                        Constants.ShowToast(getApplicationContext(), getResources().getString(R.string.netCheck), Toast.LENGTH_SHORT);
                    }
                }
            });
        }
    }

}
