/*
 * Lets a signed-in user change the email on their account. onCreate reads the saved token and
 * email from shared preferences; if no token is saved it opens the login screen. Otherwise it
 * starts DownloadData, which GETs the profile and keeps the user's month_salah and salah_count. On
 * a button tap, after a connectivity check and an input check, UploadData POSTs those counts with
 * the new email. The counts come from the download so that the server keeps them. Success stores
 * the new email and closes the screen, and a 401 from either request leads to the login screen.
 */
package salah.rasoulallah.com;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.net.URL;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class UpdateEmail extends Activity {
    Button btnPUpdate;
    EditText txtPEmail;
    ProgressBar progressBar;
    /**
     * These hold the counts from the downloaded profile and stay 0 until getUserData reads them.
     * UploadData sends them back unchanged, so a successful download has to come before any
     * upload.
     */
    int month_salah, salah_count;
    String email, token, uuid;
    /**
     * The "user" object of the profile response. DownloadData sets it on its background thread,
     * and it stays null until a download succeeds.
     */
    JSONObject userObject;

    /**
     * "-1" is the default for a missing "Ltoken" key, so a stored "-1" also counts as signed out
     * and returns false. Otherwise it fills email, token and uuid and shows the email in the
     * field. That field must already be bound, which is why onCreate calls this after
     * findViewById.
     */
    private boolean checkSavedData() {
        SharedPreferences prefs = getSharedPreferences(Constants.MY_PREFS_NAME, Context.MODE_MULTI_PROCESS);
        String savedToken = prefs.getString("Ltoken", "-1");
        if (savedToken.equals("-1")) {
            return false;
        } else {
            email = prefs.getString("Lemail", "");
            token = savedToken;
            uuid = prefs.getString("uuiid", "");
            txtPEmail.setText(email);
        }
        return true;
    }

    /**
     * Returns false when there is no active network (null) or it is not connected. It checks only
     * the device state, not whether the server can be reached.
     */
    public boolean isConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.updateemail);
        progressBar = findViewById(R.id.updateemailprogressBar);

        Constants.overrideFonts(getApplicationContext(), findViewById(R.id.updateEmailLayout).getRootView());
        txtPEmail = findViewById(R.id.txtUEEmail);

        btnPUpdate = findViewById(R.id.btnUEUpload);
        btnPUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Connectivity is checked before validation, so an offline tap shows only the
                // network toast. Invalid or unchanged input starts no request.
                if (isConnected()) {
                    if (checkValidation()) {
                        new UploadData().execute(Constants.apiUrl + "profile");
                    }
                } else {
                    Constants.ShowToast(getApplicationContext(), getResources().getString(R.string.netCheck), Toast.LENGTH_LONG);
                }
            }
        });

        // This runs after txtPEmail is bound, because checkSavedData writes into it. The return
        // skips the profile download when there is no saved token.
        if (!checkSavedData()) {
            finish();
            Intent loginIntent = new Intent(getApplicationContext(), LoginScreen.class);
            startActivity(loginIntent);
            return;
        }
        // The GET goes to the same "profile" endpoint that UploadData later POSTs to.
        new DownloadData().execute(Constants.apiUrl + "profile");
    }

    /**
     * INVISIBLE keeps the button's space in the layout while loading, and GONE removes the bar
     * from the layout afterwards.
     */
    private void showLoading(boolean show) {
        if (show) {
            progressBar.setVisibility(View.VISIBLE);
            btnPUpdate.setVisibility(View.INVISIBLE);
        } else {
            progressBar.setVisibility(View.GONE);
            btnPUpdate.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both checks use the trimmed text. An empty field and a malformed address show the same
     * EmailError toast. An email equal to the saved one returns false with no toast, so the tap
     * does nothing.
     */
    private boolean checkValidation() {
        String newEmail = txtPEmail.getText().toString().trim();
        if (newEmail.length() > 0 && !Patterns.EMAIL_ADDRESS.matcher(newEmail).matches()) {
            Constants.ShowToast(getApplicationContext(), getResources().getString(R.string.EmailError), Toast.LENGTH_SHORT);
            return false;
        } else if (newEmail.length() == 0) {
            Constants.ShowToast(getApplicationContext(), getResources().getString(R.string.EmailError), Toast.LENGTH_SHORT);
            return false;
        } else if (newEmail.equals(email)) {
            // unchanged email: nothing to upload
            return false;
        }
        return true;
    }

    /**
     * getInt throws if a key is missing or not numeric, and the exception is only printed. If
     * month_salah is read and salah_count then fails, month_salah is updated and salah_count keeps
     * its earlier value.
     */
    private void getUserData() {

        try {
            month_salah = userObject.getInt("month_salah");
            salah_count = userObject.getInt("salah_count");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The trimmed field text is saved under the same "Lemail" key that checkSavedData reads. It is
     * only called after a 201 from the upload.
     */
    private void WriteNewData() {
        // write data in sharedpreferences
        SharedPreferences prefs = getSharedPreferences(Constants.MY_PREFS_NAME, Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = prefs.edit();

        try {
            editor.putString("Lemail", txtPEmail.getText().toString().trim());
            // commit writes synchronously, so the value is stored before finish closes the screen.
            editor.commit();

            // finish activity
            Constants.ShowToast(getApplicationContext(), getResources().getString(R.string.emailUpdated), Toast.LENGTH_LONG);
            finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the profile update off the UI thread. Its result string is one of "ok", "unauthorized"
     * or "error".
     */
    class UploadData extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
            // An INVISIBLE button receives no taps, so a second upload can't start while this one
            // runs.
            btnPUpdate.setVisibility(View.INVISIBLE);
        }

        @Override
        protected String doInBackground(String... args) {
            try {
                // Without the downloaded profile the counts are unknown, and sending 0 would
                // overwrite the user's counts on the server.
                if (userObject == null) return "error";
                URL url = new URL(args[0]);
                OkHttpClient client = new OkHttpClient().newBuilder()
                        .build();

                MultipartBody.Builder postBody = new MultipartBody.Builder();
                postBody.setType(MultipartBody.FORM);
                postBody.addFormDataPart("salah_count", "" + salah_count);
                postBody.addFormDataPart("month_salah", "" + month_salah);
                // The email is read from the field again at send time and trimmed, as in
                // checkValidation.
                postBody.addFormDataPart("email", txtPEmail.getText().toString().trim());
                RequestBody body = postBody.build();
                // The token loaded by checkSavedData goes in a Bearer Authorization header.
                Request request = new Request.Builder().url(url).method("POST", body).addHeader("Authorization", "Bearer " + token).build();

                Response response = client.newCall(request).execute();
                // The body is never read, so the response is closed at once. code() still returns
                // the status kept in the Response object.
                response.close();

                // Only 201 counts as success; any other code except 401 maps to "error". These
                // result strings must match the checks in onPostExecute exactly.
                if (response.code() == 201) {
                    return "ok";
                } else if (response.code() == 401) {
                    return "unauthorized";
                } else {
                    return "error";
                }
            } catch (Exception e) {
                // A failed call, such as a timeout, shows the network message.
                return "error";
            }
        }

        @Override
        protected void onPostExecute(final String result) {
            super.onPostExecute(result);
            progressBar.setVisibility(View.GONE);
            btnPUpdate.setVisibility(View.VISIBLE);

            // onPostExecute already runs on the UI thread, so runOnUiThread runs this Runnable at
            // once.
            runOnUiThread(new Runnable() {
                public void run() {
                    if (result.equals("ok")) {
                        WriteNewData();
                    } else if (result.equals("unauthorized")) {
                        // The screen closes before login opens, so Back from login does not return
                        // here.
                        finish();
                        Intent beginIntent = new Intent(getApplicationContext(), LoginScreen.class);
                        startActivity(beginIntent);
                    } else if (result.equals("error")) {
                        Constants.ShowToast(getApplicationContext(), getResources().getString(R.string.netCheck), Toast.LENGTH_SHORT);
                    }
                }
            });
        }
    }

    /**
     * Loads the profile once when the screen opens and leaves the user object in userObject for
     * the upload.
     */
    class DownloadData extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
            btnPUpdate.setVisibility(View.INVISIBLE);
        }

        @Override
        protected String doInBackground(String... arg0) {
            try {
                URL url = new URL(arg0[0]);
                OkHttpClient client = new OkHttpClient().newBuilder()
                        .build();
                Request request = new Request.Builder().url(url).method("GET", null).addHeader("Authorization", "Bearer " + token).build();

                Response response = client.newCall(request).execute();
                // Only a 200 is parsed. A body that is not valid JSON throws into the outer catch,
                // and JSON without a "user" object returns "error" from the inner catch. Both give
                // "error".
                if (response.code() == 200) {
                    JSONObject jsonRootObject = new JSONObject(response.body().string());
                    try {
                        userObject = jsonRootObject.getJSONObject("user");
                        return "ok";
                    } catch (Exception ex) {
                        return "error";
                    }
                } else if (response.code() == 401) {
                    response.close();
                    return "unauthorized";
                } else {
                    response.close();
                    return "error";
                }
            } catch (Exception e) {
                return "error";
            }
        }

        @Override
        protected void onPostExecute(final String result) {
            super.onPostExecute(result);

            progressBar.setVisibility(View.GONE);
            btnPUpdate.setVisibility(View.VISIBLE);

            runOnUiThread(new Runnable() {
                public void run() {
                    if (result.equals("ok")) {
                        // This is always true on "ok", because userObject is assigned just before
                        // "ok" is returned.
                        if (userObject != null) {
                            try {
                                // Copies the counts into the fields that UploadData sends.
                                getUserData();
                            } catch (Exception ex) {
                            }
                        }
                    } else if (result.equals("unauthorized")) {
                        finish();
                        Intent beginIntent = new Intent(getApplicationContext(), LoginScreen.class);
                        startActivity(beginIntent);
                    } else if (result.equals("error")) {
                        // After a failed download the screen stays open, but any upload returns
                        // "error" while userObject is still null.
                        Constants.ShowToast(getApplicationContext(), getResources().getString(R.string.netCheck), Toast.LENGTH_SHORT);
                    }
                }
            });


        }
    }
}
