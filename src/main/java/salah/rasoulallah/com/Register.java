/*
 * Collects a password, an optional email and a device code, checks them locally and posts them as
 * a multipart form to the register endpoint. onCreate fills the read-only code field from
 * getUniqueId, which creates and saves a code on first use. The button runs checkValidation and
 * then RegisterPost, but only when a network is present. A 201 response saves the email and
 * password and opens LoginScreen. A 409 response shows an account-exists toast, and any other
 * outcome shows the network toast; in both of those cases the password fields are cleared.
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
import java.util.UUID;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class Register extends Activity {
    EditText txtEmail,txtPassword,txtCode,txtConfirmPassword;
    /**
     * checkValidation fills password and email, and RegisterPost and setUserData read them, so
     * validation must run before the task starts. code is set once in onCreate.
     */
    String password,email,code;
    Button btnRRegister;
    ProgressBar registerprogressBar;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register);
        registerprogressBar=findViewById(R.id.registerprogressBar);
        btnRRegister=findViewById(R.id.btnRRegister);
        txtCode=findViewById(R.id.txtRCode);
        txtEmail=findViewById(R.id.txtREmail);
        txtPassword=findViewById(R.id.txtRPassword);
        txtConfirmPassword=findViewById(R.id.txtRConfirmPassword);

        code = getUniqueId();
        txtCode.setText(code);
        Constants.overrideFonts(getApplicationContext(), findViewById(R.id.registerScreenLayout).getRootView());

        btnRRegister.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Connectivity is checked before validation, so an offline user sees only the
                // network toast.
                if(isConnected()) {
                    if(checkValidation()) {
                        new RegisterPost().execute(Constants.apiUrl+"register");
                    }
                }else{
                    Constants.ShowToast(getApplicationContext(), getResources().getString(R.string.netCheck), Toast.LENGTH_LONG);
                }
            }
        });
    }


    public boolean isConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo net = cm.getActiveNetworkInfo();

        return net != null && net.isConnected();
    }
    /**
     * Checks run in a fixed order, and the first failure shows its toast and returns false. The
     * order is: empty password, confirmation mismatch, Constants.isValidPassword, email format,
     * then length under 6. Inputs are trimmed first, so a password of spaces counts as empty.
     * Example: "abc12" entered twice passes the first two checks and, if isValidPassword accepts
     * it, fails on length.
     */
    private boolean checkValidation() {
        password = txtPassword.getText().toString().trim();
        email = txtEmail.getText().toString().trim();
        String confirmPassword=txtConfirmPassword.getText().toString().trim();
        if(password.equals("") || password.length()==0){
            Constants.ShowToast(getApplicationContext(),getResources().getString(R.string.PasswordInput), Toast.LENGTH_SHORT);
            return false;
        }
        if(!confirmPassword.equals(password)){
            Constants.ShowToast(getApplicationContext(),getResources().getString(R.string.PasswordNotMatch), Toast.LENGTH_SHORT);
            return false;
        }
        if(!Constants.isValidPassword(password)){
            Constants.ShowToast(getApplicationContext(),getResources().getString(R.string.invalidPassword), Toast.LENGTH_SHORT);
            return false;
        }
        // The email is optional: an empty field skips the format check, and RegisterPost then
        // leaves it out of the form.
        if (email.length() > 0 && !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            Constants.ShowToast(getApplicationContext(), getResources().getString(R.string.EmailError), Toast.LENGTH_SHORT);
            return false;
        }
        if(password.length()<6){
            Constants.ShowToast(getApplicationContext(),getResources().getString(R.string.PasswordValid), Toast.LENGTH_SHORT);
            return false;
        }
        return true;
    }

    /**
     * Saves under the same Lemail and Lpassword keys that Profile reads and ClearUserData resets.
     * An empty email is saved as "".
     */
    private void setUserData(){
        SharedPreferences.Editor editor = getSharedPreferences(Constants.MY_PREFS_NAME, Context.MODE_MULTI_PROCESS).edit();
        editor.putString("Lemail", email);
        editor.putString("Lpassword", password);
        editor.commit();
    }

    /**
     * "-1" means no code has been made yet. The new code is the last dash-separated group of a
     * random UUID. Saving it under "uuiid" makes later calls, and Profile's code field, show the
     * same value.
     */
    private String getUniqueId(){
        SharedPreferences sp = getSharedPreferences(Constants.MY_PREFS_NAME, Context.MODE_MULTI_PROCESS);
        String id = sp.getString("uuiid", "-1");
        if(id.equals("-1")){
            UUID uuid = UUID.randomUUID();
            SharedPreferences.Editor editor = getSharedPreferences(Constants.MY_PREFS_NAME, Context.MODE_MULTI_PROCESS).edit();
            // Example: "123e4567-e89b-12d3-a456-426614174000" splits into five parts, and the last
            // one, "426614174000", becomes the code.
            String[] str = uuid.toString().split("-");

            editor.putString("uuiid", str[str.length-1]);
            editor.commit();
            id = str[str.length-1];
        }
        return id;
    }
    /**
     * Sends the registration without an Authorization header. The button is GONE while the request
     * runs, so it cannot be tapped again.
     */
    class RegisterPost extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            registerprogressBar.setVisibility(View.VISIBLE);
            btnRRegister.setVisibility(View.GONE);
        }

        @Override
        protected String doInBackground(String... url) {
            try {

                URL registerUrl = new URL(url[0]);
                OkHttpClient client = new OkHttpClient().newBuilder()
                        .build();
                RequestBody body = null;
                // Two form shapes exist so that the email part is sent only when the user typed
                // one.
                if(!email.trim().equals("")) {
                    body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                            .addFormDataPart("password", password)
                            .addFormDataPart("email", email)
                            .addFormDataPart("code", code)
                            .build();
                }
                else{
                    body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                            .addFormDataPart("password", password)
                            .addFormDataPart("code", code)
                            .build();
                }
                Request request = new Request.Builder()
                        .url(registerUrl)
                        .method("POST", body)
                        .build();
                Response resp =client.newCall(request).execute();
                // Only the status is read, so the body is closed before code() is checked.
                resp.close();
                // 201 means created and 409 means an account already exists. Any other status or
                // exception becomes "error".
                if(resp.code() == 201){
                    return "ok";
                }
                if(resp.code() == 409){
                    return "conflict";
                }
                return "error";
            } catch (Exception ee) {
                return "error";
            }
        }

        @Override
        protected void onPostExecute(final String result) {
            super.onPostExecute(result);
            registerprogressBar.setVisibility(View.GONE);
            btnRRegister.setVisibility(View.VISIBLE);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(result.equals("ok")){
                        // Credentials are saved only after the server has accepted them, just
                        // before the login screen opens.
                        setUserData();
                        Constants.ShowToast(getApplicationContext(),getResources().getString(R.string.AccountCreated), Toast.LENGTH_SHORT);
                        finish();
                        Intent in = new Intent(getApplicationContext(), LoginScreen.class);
                        startActivity(in);

                    }else if(result.equals("conflict")){
                        Constants.ShowToast(getApplicationContext(),getResources().getString(R.string.AccountFounded), Toast.LENGTH_SHORT);
                        // The email and code fields keep their values, so the user only has to
                        // enter a password again.
                        txtPassword.setText("");
                        txtConfirmPassword.setText("");
                    }
                    else if(result.equals("error")){
                        Constants.ShowToast(getApplicationContext(), getResources().getString(R.string.netCheck), Toast.LENGTH_SHORT);
                        txtPassword.setText("");
                        txtConfirmPassword.setText("");
                    }
                }
            });
        }
    }

}
