/*
 * Second step of password recovery: takes the email from the "email" extra and a code the user
 * types, posts both to the check-token endpoint, and on success opens UpdatePassword with the same
 * email and code. A click sends the request only when a network is connected and the code is not
 * blank. CheckToken hides the button while the request runs and reduces the outcome to "ok",
 * "error" or "netError", which onPostExecute turns into navigation or a message.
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
import okhttp3.Response;

import org.json.JSONObject;

public class checkRecoveryToken extends Activity {
    EditText txtFPResetCode;
    ProgressBar forgetPassswordprogressBar;
    Button btnFPCheckTokenSend;
    String email;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reset_code);

        email = getIntent().getStringExtra("email");
        Constants.overrideFonts(getApplicationContext(), findViewById(R.id.forgetpasswordLayout).getRootView());

        forgetPassswordprogressBar = findViewById(R.id.forgetPassswordprogressBar);
        txtFPResetCode = findViewById(R.id.txtFPResetCode);
        btnFPCheckTokenSend = findViewById(R.id.btnFPCheckTokenSend);
        btnFPCheckTokenSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isConnected()) {
                    if (checkValidation()) {
                        new CheckToken().execute(Constants.apiUrl+"check-token");
                    }
                } else
                    Constants.ShowToast(getApplicationContext(), getResources().getString(R.string.netCheck), Toast.LENGTH_LONG);
            }
        });
    }

    /**
     * The code is trimmed first, so a code of only spaces counts as empty.
     */
    private boolean checkValidation() {
        boolean flag = true;
        if (txtFPResetCode.getText().toString().trim().length() == 0) {
            Constants.ShowToast(getApplicationContext(), getResources().getString(R.string.verficationEmpty), Toast.LENGTH_SHORT);
            flag = false;
        }
        return flag;
    }

    public boolean isConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no active network; being connected says
        // nothing about whether the server answers.
        return networkInfo != null && networkInfo.isConnected();
    }

    class CheckToken extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            forgetPassswordprogressBar.setVisibility(View.VISIBLE);
            // The button stays hidden until onPostExecute brings it back, so the code cannot be
            // sent twice at once.
            btnFPCheckTokenSend.setVisibility(View.GONE);
        }

        @Override
        protected String doInBackground(String... strings) {
            try {
                URL url = new URL(strings[0]);
                OkHttpClient client = new OkHttpClient().newBuilder()
                        .build();
                MultipartBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                        .addFormDataPart("email", email.trim())
                        .addFormDataPart("token", txtFPResetCode.getText().toString().trim())
                        .build();
                Request request = new Request.Builder()
                        .url(url)
                        .method("POST", body)
                        .build();

                Response response = client.newCall(request).execute();
                // Both the HTTP code and the JSON "status" field must be 200: HTTP 200 with a
                // status of 400, or with no status field, gives "error". A body that is not JSON
                // throws from the JSONObject constructor into the outer catch and gives
                // "netError".
                if (response.code() != 200) {
                    response.close();
                    return "error";
                } else {
                    final JSONObject jsonObj = new JSONObject(response.body().string());
                    try {
                        if (jsonObj.getInt("status") == 200) return "ok";
                        else return "error";
                    } catch (Exception ex) {
                        return "error";
                    }
                }
            } catch (Exception ex) {
                // A failed request, such as a timeout, asks the user to check the connection.
                return "netError";
            }
        }


        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            forgetPassswordprogressBar.setVisibility(View.GONE);
            btnFPCheckTokenSend.setVisibility(View.VISIBLE);
            // onPostExecute already runs on the main thread, so runOnUiThread runs this block at
            // once.
            runOnUiThread(new Runnable() {
                public void run() {
                    if (result.equals("ok")) {
                        // Finishing first means going back from UpdatePassword does not return to
                        // this screen.
                        finish();
                        Intent gotoUpdatepassword = new Intent(getApplicationContext(), UpdatePassword.class);
                        gotoUpdatepassword.putExtra("token", txtFPResetCode.getText().toString().trim());
                        gotoUpdatepassword.putExtra("email", email.trim());
                        startActivity(gotoUpdatepassword);
                    } else if(result.equals("error")){
                        Constants.ShowToast(getApplicationContext(), getResources().getString(R.string.notValiedVerficationCode), Toast.LENGTH_SHORT);
                        // A rejected code is cleared for retyping; after "netError" the text is
                        // kept so the user can resend it.
                        txtFPResetCode.setText("");
                    } else if (result.equals("netError")) {
                        Constants.ShowToast(getApplicationContext(), getResources().getString(R.string.netCheck), Toast.LENGTH_SHORT);
                    }
                }
            });
        }
    }
}
