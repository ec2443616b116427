/*
 * Logs a user in against the API by email or by a device code, and logs in automatically when
 * credentials were saved earlier. onCreate fills the code field from a per-install id kept in
 * shared preferences and wires the buttons. If a saved email and password exist, it fills the
 * fields and clicks Login programmatically. Login validates the form and runs a background POST
 * whose response status is mapped to a result string. On success the token, identity and salah
 * counters are written to shared preferences and Profile opens. Register and forgot-password close
 * this screen before opening their own.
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
import android.widget.TextView;
import android.widget.Toast;

import java.net.URL;
import java.util.UUID;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class LoginScreen extends Activity {
    TextView btnLFPassword,btnLRegister;
    Button btnLLogin;
    EditText txtEmail;
    EditText txtPassword;
    ProgressBar loginprogressBar;
    EditText txtCode;
    /**
     * Filled by checkValidation on the UI thread and read later by LoginPost and setToken, so
     * validation must run before each request.
     */
    String password,email,code;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        btnLFPassword=findViewById(R.id.btnLFPassword);
        btnLRegister=findViewById(R.id.btnLRegister);
        loginprogressBar=findViewById(R.id.loginprogressBar);
        txtCode=findViewById(R.id.txtLCode); // user code
        txtEmail=findViewById(R.id.txtLEmail); //user addr email optional
        txtPassword=findViewById(R.id.txtLPassword);
        // The generated or stored id is shown in the code field, so a user without an email can
        // log in with it.
        code=getUniqueId(); //code for user
        txtCode.setText(code);
        btnLLogin=findViewById(R.id.btnLLogin); //login btn
        btnLLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A real tap and the automatic click from saved data follow the same path:
                // connectivity, then validation, then the request.
                if (isConnected()) {
                    if (checkValidation())
                    {
                        new LoginPost().execute(Constants.apiUrl+"login");
                    }
                } else {
                    Constants.ShowToast(getApplicationContext(),getResources().getString(R.string.netCheck), Toast.LENGTH_LONG);
                }
            }
        });
        //register
        btnLRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This screen finishes before the next one opens, so it is no longer in the back
                // stack behind Register.
                finish();
                Intent intent=new Intent(getApplicationContext(), Register.class);
                startActivity(intent);
            }
        });
        //reset pass
        btnLFPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                Intent intent=new Intent(getApplicationContext(), ForgotPassword.class);
                startActivity(intent);
            }
        });
        Constants.overrideFonts(getApplicationContext(), findViewById(R.id.loginLayout).getRootView());//apply fonts
        // Must come after the listeners are set, because performClick runs the Login listener
        // synchronously.
        if(checkSavedData())
            btnLLogin.performClick(); //check for logged in data and login
    }
    //check if password and email saved
    private boolean checkSavedData(){
        // Both keys default to -1 when absent, so a fresh install, or a stored pair with either
        // half missing, skips auto-login.
        SharedPreferences prefs = getSharedPreferences(Constants.MY_PREFS_NAME, MODE_MULTI_PROCESS);
        String savedPassword=prefs.getString("Lpassword", "-1");
        String savedEmail=prefs.getString("Lemail", "-1");
        if(savedPassword.equals("-1") || savedEmail.equals("-1"))
            return false;
        else {
            txtPassword.setText(savedPassword);
            // setToken stores the server email as text, and an org.json null becomes the string
            // null. That string is shown as an empty field, which sends the next login by code.
            if(savedEmail.equals("null")) savedEmail="";
            txtEmail.setText(savedEmail);
            return  true;
        }
    }
    public boolean isConnected(){
        ConnectivityManager connMgr = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }
    //validate password, email and code
    private boolean checkValidation() {
        // Checks run in order and stop at the first failure: empty password, malformed non-empty
        // email, fewer than 6 characters, Constants.isValidPassword, then an empty code. An empty
        // email is allowed because login can go by code.
        email = txtEmail.getText().toString().trim();
        password = txtPassword.getText().toString().trim();
        if(password.equals("") || password.length() == 0 ) {
            Constants.ShowToast(getApplicationContext(),getResources().getString(R.string.PasswordInput), Toast.LENGTH_SHORT);
            return false;
        }
        else if (email.length() > 0 && !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            Constants.ShowToast(getApplicationContext(),getResources().getString(R.string.EmailError), Toast.LENGTH_SHORT);
            return false;
        }
        else if (!(password.length() >= 6)) {
            Constants.ShowToast(getApplicationContext(),getResources().getString(R.string.PasswordValid), Toast.LENGTH_SHORT);
            return false;
        }
        else if(!Constants.isValidPassword(password)){
            Constants.ShowToast(getApplicationContext(),getResources().getString(R.string.invalidPassword), Toast.LENGTH_SHORT);
            return false;
        }
        else if(txtCode.getText().toString().trim().equals("")){
            Constants.ShowToast(getApplicationContext(),getResources().getString(R.string.enterCode), Toast.LENGTH_SHORT);
            return false;
        }
        return true;
    }
    /**
     * Returns the id stored under uuiid, creating it on first use from the last dash-separated
     * group of a random UUID. For example, a1b2c3d4-e5f6-4a7b-8c9d-0e1f2a3b4c5d gives the 12 hex
     * characters 0e1f2a3b4c5d. commit() writes synchronously, so the value is stored before it is
     * returned.
     */
    private  String getUniqueId(){
        SharedPreferences prefs = getSharedPreferences(Constants.MY_PREFS_NAME, MODE_MULTI_PROCESS);
        String uuiidPref=prefs.getString("uuiid", "-1");
        if(uuiidPref.equals("-1")){
                UUID uuid = UUID.randomUUID();
                SharedPreferences.Editor editor = getSharedPreferences(Constants.MY_PREFS_NAME, MODE_MULTI_PROCESS).edit();
                editor.putString("uuiid", uuid.toString().split("-")[uuid.toString().split("-").length - 1]);
                editor.commit();
                uuiidPref=uuid.toString().split("-")[uuid.toString().split("-").length - 1];
        }
        return  uuiidPref;
    }
    /**
     * Saves the password field rather than a parameter. It overwrites uuiid with the code the
     * server returned, so the next start shows the server's code. LisLogin is set to true
     * alongside.
     */
    private void setToken(String token,String code,String email,int month,int salahCount){
        SharedPreferences.Editor editor = getSharedPreferences(Constants.MY_PREFS_NAME, MODE_MULTI_PROCESS).edit();
        editor.putString("Lemail", email);
        editor.putString("Ltoken", token);
        editor.putString("Lpassword", password);// save password to auto login
        editor.putBoolean("LisLogin", true); // for login check
        editor.putString("uuiid",code);
        editor.putInt("server_month_salah",month);
        editor.putInt("server_salah_count",salahCount);
        editor.commit();
    }
    class LoginPost extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loginprogressBar.setVisibility(View.VISIBLE);
            // Hiding the button stops a second request from starting while one is running.
            btnLLogin.setVisibility(View.GONE);
        }
        @Override
        protected String doInBackground(String... strings) {
            try {
                URL url = new URL(strings[0]);
                OkHttpClient client = new OkHttpClient().newBuilder()
                        .build();
                MultipartBody body;
                //check if started with code not email
                if(!email.trim().equals("")) {
                     body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                            .addFormDataPart("password", password)
                            .addFormDataPart("email", email)
                            .build();
                }
                else{
                     body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                            .addFormDataPart("password", password)
                            .addFormDataPart("code", txtCode.getText().toString())
                            .build();
                }
                Request request = new Request.Builder()
                        .url(url)
                        .method("POST", body)
                        .build();
                Response response = client.newCall(request).execute();
                // Only a 200 reply is parsed. A missing access_token, user, code or email makes
                // get throw, so the reply counts as error. A missing or non-numeric month_salah or
                // salah_count falls back to 0.
                if(response.code() == 200) {
                    JSONObject obj = new JSONObject(response.body().string());
                    // These locals shadow the fields, so the server's email goes to preferences
                    // without changing the email field.
                    String token, email;
                    int salahCount, month;
                    try {
                        //get access token
                        token = obj.get("access_token").toString();
                        //get code and email
                        JSONObject user = obj.getJSONObject("user");
                        String code = user.get("code").toString();
                        email = user.get("email").toString();
                        //try to get salah month and count
                        try {
                            month = Integer.parseInt(user.get("month_salah").toString());
                        } catch (Exception e) {
                            month = 0;
                        }
                        try {
                            salahCount = Integer.parseInt(user.get("salah_count").toString());
                        } catch (Exception e) {
                            salahCount = 0;
                        }
                        setToken(token, code, email, month, salahCount);
                        return "ok"; //login ok
                    } catch (Exception e) {
                        return "error"; //unexpected response
                    }
                }
                else {
                    response.close();
                    // 400 maps to wrong_ps and 404 to notFound; every other status, such as 500,
                    // is reported as error.
                    if(response.code()==400)
                    return "wrong_ps"; //wrong password
                    else if(response.code()==404)
                        return "notFound"; //user not found
                    else
                        return "error"; //api error
                }
            }
            catch (Exception e) {
                return "error"; //request failed
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            loginprogressBar.setVisibility(View.GONE);
            btnLLogin.setVisibility(View.VISIBLE);
            runOnUiThread(new Runnable() {
                public void run() {
                    // setToken has already committed the token and counters in doInBackground by
                    // the time this branch runs.
                    if(result.equals("ok"))
                    {
                        finish();
                        Intent intent=new Intent(getApplicationContext(),Profile.class);
                        startActivity(intent);
                    }
                    else if(result.equals("notFound"))
                    {
                        Constants.ShowToast(getApplicationContext(),getResources().getString(R.string.NotFound), Toast.LENGTH_SHORT);
                        txtPassword.setText("");
                    }
                    else if (result.equals("error")){
                        // error covers both unexpected replies and failed requests, so both are
                        // shown as a network problem and both fields are cleared.
                        Constants.ShowToast(getApplicationContext(),getResources().getString(R.string.netCheck), Toast.LENGTH_SHORT);
                        txtPassword.setText("");
                        txtEmail.setText("");
                    }
                    else if(result.equals("wrong_ps")){
                        Constants.ShowToast(getApplicationContext(),getResources().getString(R.string.WrongPassword), Toast.LENGTH_SHORT);
                        txtPassword.setText("");
                    }
                }
            });
        }
    }
}
