/*
 * Requests a password-reset email. The Send button checks connectivity and the typed address, then
 * a background task posts the address as a multipart form to the API's forgot-password endpoint.
 * While the task runs, a progress bar replaces the button. The task maps the outcome to one of
 * three strings, and the UI-thread callback turns that string into a toast. Only a 201 reply
 * counts as success; it closes this screen and opens the recovery-token screen with the same email
 * passed along as an extra.
 */
package salah.rasoulallah.com;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import okhttp3.Response;

public class ForgotPassword extends Activity {

    EditText txtFPEmail;
    Button btnFPSend;
    ProgressBar forgetPassswordprogressBar;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forget_password);
        Constants.overrideFonts(getApplicationContext(),findViewById(R.id.forgetpasswordLayout).getRootView());
        forgetPassswordprogressBar=findViewById(R.id.forgetPassswordprogressBar);
        txtFPEmail=findViewById(R.id.txtFPEmail);
        btnFPSend=findViewById(R.id.btnFPSend);
        btnFPSend.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Connectivity is checked first, so a tap while offline shows the network toast
                // and never reaches validation or the request.
                if (isConnected()) {
                    if (checkValidation())
                        new ForgetPass().execute(Constants.apiUrl+"forgot-password");
                } else {
                    Constants.ShowToast(getApplicationContext(),getResources().getString(R.string.netCheck), Toast.LENGTH_LONG);
                }

            }
        });
    }
    private boolean checkValidation() {
        String email =txtFPEmail.getText().toString().trim();
        if (email.length() > 0 && !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            Constants.ShowToast(getApplicationContext(),getResources().getString(R.string.EmailError), Toast.LENGTH_SHORT);
            return false;
        }
        else if(email.length() == 0){
            Constants.ShowToast(getApplicationContext(),getResources().getString(R.string.EmailError), Toast.LENGTH_SHORT);
            return false;
        }
        return true;
    }
    /**
     * True only when an active network exists and reports itself connected; a null active network,
     * as in airplane mode, gives false.
     */
    public boolean isConnected(){
        ConnectivityManager connMgr = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }
    /**
     * Runs once per tap. Its result string is ok, error or netError, and onPostExecute restores
     * the button so another attempt can be made.
     */
    class ForgetPass extends AsyncTask<String, String, String>{
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            forgetPassswordprogressBar.setVisibility(View.VISIBLE);
            btnFPSend.setVisibility(View.GONE);
        }
        @Override
        protected String doInBackground(String... strings) {

            try{
                URL url = new URL(strings[0]);
                OkHttpClient client = new OkHttpClient().newBuilder()
                        .build();
                MultipartBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                        .addFormDataPart("email",txtFPEmail.getText().toString().trim())
                        .build();
                Request request = new Request.Builder()
                        .url(url)
                        .method("POST", body)
                        .build();
                Response response = client.newCall(request).execute();
                response.close();
                // Any status other than 201, for example 200 or 404, is reported as error, which
                // the UI shows with the not-found message.
                if (response.code() == 201) {
                    return "ok";
                } else {
                    return "error";
                }
            }
            catch (Exception e) {
                // Malformed URLs, I/O failures and timeouts all land here and are shown as a
                // connectivity problem rather than a server answer.
                return "netError";
            }
        }
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            forgetPassswordprogressBar.setVisibility(View.GONE);
            btnFPSend.setVisibility(View.VISIBLE);
            runOnUiThread(new Runnable() {
                public void run() {
                    if(result.equals("ok"))
                    {
                        Constants.ShowToast(getApplicationContext(),getResources().getString(R.string.CheckMail), Toast.LENGTH_LONG);
                        // finish() only schedules this screen's removal, so the field can still be
                        // read below for the extra passed to checkRecoveryToken.
                        finish();
                        Intent intent=new Intent(getApplicationContext(),checkRecoveryToken.class);
                        intent.putExtra("email", txtFPEmail.getText().toString().trim());
                        startActivity(intent);
                    }
                    else if(result.equals("error"))
                    {
                        Constants.ShowToast(getApplicationContext(),getResources().getString(R.string.NotFound), Toast.LENGTH_SHORT);
                        // Clearing the field makes the user retype the address before the next
                        // send.
                        txtFPEmail.setText("");
                    }
                    else if(result.equals("netError"))
                    {
                        Constants.ShowToast(getApplicationContext(),getResources().getString(R.string.netCheck), Toast.LENGTH_SHORT);
                    }
                }
            });
        }
    }
}
