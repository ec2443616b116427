/*
 * Finishes a password reset. The email and reset token arrive as extras on the launching Intent,
 * and if either is empty the screen opens login instead. On a button tap the new password and its
 * confirmation are checked, then UpdatePass POSTs token, email and password as a multipart form to
 * "password/reset". A 200 opens login, a 400 is treated as an expired token and opens
 * ForgotPassword, and any other outcome closes the screen with a network message.
 */
package salah.rasoulallah.com;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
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

public class UpdatePassword extends Activity {
    Button btnUPSavePassword;
    EditText txtUPPassword, txtUPPsswordConfirm;
    ProgressBar progressBar;
    /**
     * email and token come from the Intent. checkValidation sets password on the UI thread, and
     * UpdatePass then reads it on its background thread.
     */
    String email, password, token;

    /**
     * Returns true only when both the "email" and "token" extras are non-empty.
     */
    private boolean checkSavedData() {
        Intent myIntent = getIntent(); // gets the previously created intent
        email = myIntent.getStringExtra("email");
        token = myIntent.getStringExtra("token");
        return !token.equals("") && !email.equals("");
    }

    public boolean isConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.updatepasssword);

        progressBar = findViewById(R.id.updatepasswordprogressBar);

        Constants.overrideFonts(getApplicationContext(), findViewById(R.id.updatePasswordLayout).getRootView());
        txtUPPassword = findViewById(R.id.txtUPPassword);
        txtUPPsswordConfirm = findViewById(R.id.txtUPPsswordConfirm);

        btnUPSavePassword = findViewById(R.id.btnUPSavePassword);
        btnUPSavePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isConnected()) {
                    if (checkValidation()) {
                        // This screen posts to "password/reset", not the profile endpoint.
                        new UpdatePass().execute(Constants.apiUrl + "password/reset");
                    }
                } else {
                    Constants.ShowToast(getApplicationContext(), getResources().getString(R.string.netCheck), Toast.LENGTH_LONG);
                }
            }
        });

        // A missing email or token closes the screen and opens login instead of allowing a reset.
        if (!checkSavedData()) {
            finish();
            Intent loginIntent = new Intent(getApplicationContext(), LoginScreen.class);
            startActivity(loginIntent);
        }
    }

    /**
     * The order of the checks decides which message is shown. For example, "abc" and "abd" get
     * PasswordNotMatch before any length check. A matching five-character password that passes
     * isValidPassword reaches the final check and gets PasswordValid. Both fields are trimmed, so
     * "secret1 " matches "secret1".
     */
    private boolean checkValidation() {
        // verify password is not empty, matches its confirmation and is valid
        String password = txtUPPassword.getText().toString().trim();
        String password_confirm = txtUPPsswordConfirm.getText().toString().trim();

        // The field is set before the checks run. UpdatePass only starts when all the checks pass,
        // so it always sends a validated value.
        this.password = password;
        if (password.trim().equals("") || password.trim().length() == 0) {
            Constants.ShowToast(getApplicationContext(), getResources().getString(R.string.PasswordInput), Toast.LENGTH_SHORT);
            return false;
        } else if (!password_confirm.equals(password)) {
            Constants.ShowToast(getApplicationContext(), getResources().getString(R.string.PasswordNotMatch), Toast.LENGTH_SHORT);
            return false;
        } else if (!Constants.isValidPassword(password)) {
            Constants.ShowToast(getApplicationContext(), getResources().getString(R.string.invalidPassword), Toast.LENGTH_SHORT);
            return false;
        } else if (password.length() < 6) {
            Constants.ShowToast(getApplicationContext(), getResources().getString(R.string.PasswordValid), Toast.LENGTH_SHORT);
            return false;
        }
        return true;
    }

    /**
     * Sends the reset in the background and maps the status code to "ok", "badrequest" or "error".
     */
    class UpdatePass extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
            btnUPSavePassword.setVisibility(View.INVISIBLE);
        }

        @Override
        protected String doInBackground(String... args) {
            try {
                URL url = new URL(args[0]);
                OkHttpClient client = new OkHttpClient().newBuilder()
                        .build();

                MultipartBody.Builder postBody = new MultipartBody.Builder();
                postBody.setType(MultipartBody.FORM);
                // There is no Authorization header; the reset token travels as a form field.
                postBody.addFormDataPart("token", token);
                postBody.addFormDataPart("email", email);
                postBody.addFormDataPart("password", password);
                RequestBody body = postBody.build();
                Request request = new Request.Builder().url(url).method("POST", body).build();

                Response response = client.newCall(request).execute();
                // The body is never read, so the response is closed before its status code is
                // checked.
                response.close();

                if (response.code() == 200) {
                    return "ok";
                } else if (response.code() == 400) {
                    return "badrequest";
                } else {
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
            btnUPSavePassword.setVisibility(View.VISIBLE);

            runOnUiThread(new Runnable() {
                public void run() {
                    if (result.equals("ok")) {
                        finish();
                        Intent beginIntent = new Intent(getApplicationContext(), LoginScreen.class);
                        startActivity(beginIntent);
                        // The toast uses the application context, so it still shows after this
                        // activity has finished.
                        Constants.ShowToast(getApplicationContext(), getResources().getString(R.string.PasswordUpdated), Toast.LENGTH_SHORT);
                    } else if (result.equals("badrequest")) {
                        // A 400 is read as an expired or invalid token, so the user goes back to
                        // ForgotPassword to request a new one.
                        finish();
                        Intent beginIntent = new Intent(getApplicationContext(), ForgotPassword.class);
                        startActivity(beginIntent);
                        Constants.ShowToast(getApplicationContext(), getResources().getString(R.string.TokenExpire), Toast.LENGTH_LONG);
                    } else if (result.equals("error")) {
                        // Any other server response, or a failed request, closes the screen, so
                        // the reset must be started again.
                        finish();
                        Constants.ShowToast(getApplicationContext(), getResources().getString(R.string.netCheck), Toast.LENGTH_SHORT);
                    }
                }
            });
        }
    }
}
