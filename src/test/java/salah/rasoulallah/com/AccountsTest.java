/*
 * Drives the account screens end to end against the ApiServer that AppTestSupport starts for each
 * test: registering, logging in by email or by the saved device code, moving counts between phone
 * and server from the profile, changing the email, and resetting a password through a mailed code.
 * Each test writes users straight into server.users, reaches screens by clicking from MainActivity
 * and following the intent each screen started, then checks toasts, shared preferences and the
 * server's records. Server replies are handled on the main looper, so steps after a network click
 * go through waitFor or assertToast before asserting. Validation is checked with rows of field
 * values whose last item names the expected toast's string resource.
 */
package salah.rasoulallah.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import apistub.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class AccountsTest extends AppTestSupport {

    /**
     * Returns the same object the server keeps under the code, so a test can later read what the
     * app changed in it (password, email, counts) straight off the returned record.
     */
    private ApiServer.User user(String code, String email, String password, int count, int month) {
        ApiServer.User u = new ApiServer.User();
        u.code = code;
        u.email = email;
        u.password = password;
        u.salahCount = count;
        u.monthSalah = month;
        server.users.put(code, u);
        return u;
    }

    private LoginScreen openLogin() {
        MainActivity home = startMain(launchIntent());
        home.loginBtn.performClick();
        return follow(home, LoginScreen.class).get();
    }

    /** Each case types the fields, presses the button and expects the toast its last item names. */
    private static void assertMessagesInOrder(Activity a, int[] fields, View button, String[][] cases) {
        // Rows are applied in sequence without clearing, and every row sets all fields, so nothing
        // from the previous row leaks into the next check.
        for (String[] c : cases) {
            for (int i = 0; i < fields.length; i++) type(a, fields[i], c[i]);
            button.performClick();
            // The resource is looked up by name at run time; a misspelt name gives 0, and
            // getString then throws rather than letting the check pass.
            int message = a.getResources().getIdentifier(c[fields.length], "string", a.getPackageName());
            // Compared right after the click with no waiting, so each of these messages has to be
            // raised by the click itself, before any server reply.
            assertEquals(a.getString(message), ShadowToast.getTextOfLatestToast());
        }
    }

    /**
     * Only email and password are typed; the code field keeps whatever the screen put there. The
     * screen finishes after the server's reply is handled, and only then has it started Profile.
     */
    private Profile login(LoginScreen login, String email, String password) throws InterruptedException {
        type(login, R.id.txtLEmail, email);
        type(login, R.id.txtLPassword, password);
        login.btnLLogin.performClick();
        waitFor(login::isFinishing);
        return follow(login, Profile.class).get();
    }

    @Test
    public void registerThenLogsInByItself() throws Exception {
        // A saved device code is what Register prefills into its code field, as the next lines
        // check.
        prefs().edit().putString("uuiid", "dev42").commit();
        LoginScreen login = openLogin();
        login.btnLRegister.performClick();
        Register register = follow(login, Register.class).get();
        assertEquals("dev42", register.txtCode.getText().toString());
        type(register, R.id.txtREmail, "a@b.com");
        type(register, R.id.txtRPassword, "secret1");
        type(register, R.id.txtRConfirmPassword, "secret1");
        register.btnRRegister.performClick();
        assertToast(register, R.string.AccountCreated);
        assertEquals("secret1", server.users.get("dev42").password);
        assertEquals("a@b.com", server.users.get("dev42").email);

        // Register hands over to a LoginScreen that logs in without any click; its finishing and
        // starting Profile show the automatic login, and the saved Ltoken must be one the server
        // issued.
        LoginScreen again = follow(register, LoginScreen.class).get();
        waitFor(again::isFinishing);
        follow(again, Profile.class);
        assertTrue(server.tokens.containsKey(prefs().getString("Ltoken", "")));
        assertTrue(prefs().getBoolean("LisLogin", false));
    }

    @Test
    public void registerChecksInWrittenOrderAndRefusesATakenCode() throws Exception {
        prefs().edit().putString("uuiid", "taken").commit();
        user("taken", null, "secret1", 0, 0);
        LoginScreen login = openLogin();
        login.btnLRegister.performClick();
        Register r = follow(login, Register.class).get();
        // Fields are password, confirm, email. Empty password wins over the bad email, a mismatch
        // wins over it too, a space fails the character rule, only then is the email checked, and
        // an empty email passes, reaching the length check on "abc".
        String[][] cases = {
                {"", "", "x", "PasswordInput"},
                {"secret1", "secret2", "bad", "PasswordNotMatch"},
                {"sec ret1", "sec ret1", "bad", "invalidPassword"},
                {"secret1", "secret1", "bad", "EmailError"},
                {"abc", "abc", "", "PasswordValid"}};
        assertMessagesInOrder(r, new int[]{R.id.txtRPassword, R.id.txtRConfirmPassword, R.id.txtREmail}, r.btnRRegister, cases);
        // The email stays empty from the last row, which is accepted; the code "taken" already
        // exists on the server, so it answers AccountFounded and no second user appears.
        type(r, R.id.txtRPassword, "secret1");
        type(r, R.id.txtRConfirmPassword, "secret1");
        r.btnRRegister.performClick();
        assertToast(r, R.string.AccountFounded);
        assertEquals(1, server.users.size());
    }

    @Test
    public void loginSavesTokenAndServerCountsAndOpensProfile() throws Exception {
        // The device holds no code before this login; the server's code srv9 and its counts 70 and
        // 12 are copied into preferences.
        user("srv9", "u@x.com", "pass123", 70, 12);
        Profile p = login(openLogin(), "u@x.com", "pass123");
        assertEquals("srv9", prefs().getString("uuiid", null));
        assertEquals("u@x.com", prefs().getString("Lemail", null));
        assertEquals("pass123", prefs().getString("Lpassword", null));
        assertTrue(server.tokens.containsKey(prefs().getString("Ltoken", null)));
        assertEquals(70, prefs().getInt("server_salah_count", -1));
        assertEquals(12, prefs().getInt("server_month_salah", -1));
        assertEquals("srv9", p.txtPCode.getText().toString());
    }

    @Test
    public void loginChecksInWrittenOrderAndAnswersEachServerReply() throws Exception {
        LoginScreen l = openLogin();
        // Fields are email, password, code. A bad email is refused before the password is judged;
        // with no email, the code becomes required, so "enterCode" is reached only once the
        // password passes.
        String[][] cases = {
                {"", "", "code", "PasswordInput"},
                {"bad", "secret1", "code", "EmailError"},
                {"", "abc", "code", "PasswordValid"},
                {"", "sec ret1", "code", "invalidPassword"},
                {"", "secret1", "", "enterCode"}};
        assertMessagesInOrder(l, new int[]{R.id.txtLEmail, R.id.txtLPassword, R.id.txtLCode}, l.btnLLogin, cases);
        user("mine", null, "secret1", 0, 0);
        type(l, R.id.txtLCode, "mine");
        // Email is empty from the last row, so this logs in by the code "mine" and the server
        // answers WrongPassword.
        type(l, R.id.txtLPassword, "wrong12");
        l.btnLLogin.performClick();
        assertToast(l, R.string.WrongPassword);
        // The code field still says "mine", yet with an email present the lookup goes by email and
        // finds nobody.
        type(l, R.id.txtLEmail, "nobody@x.com");
        type(l, R.id.txtLPassword, "secret1");
        l.btnLLogin.performClick();
        assertToast(l, R.string.NotFound);
        // by device code: the email left empty
        type(l, R.id.txtLEmail, "");
        type(l, R.id.txtLPassword, "secret1");
        l.btnLLogin.performClick();
        waitFor(l::isFinishing);
        follow(l, Profile.class);
        assertEquals("mine", prefs().getString("uuiid", null));
    }

    @Test
    public void profileUploadAsksFirstWhenServerHoldsMore() throws Exception {
        ApiServer.User u = user("p1", "p@x.com", "secret1", 80, 30);
        // The phone holds 50 and 20 while the server holds 80 and 30, which makes upload ask
        // before overwriting.
        prefs().edit().putInt("AllAyatCount1", 50).putInt("monthAyatCount1", 20).commit();
        Profile p = login(openLogin(), "p@x.com", "secret1");
        p.btnPUpload.performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(p.getString(R.string.Alert), ((android.widget.TextView) ask.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        // Back dismisses the dialog; settle runs what the dismissal posted, after which the upload
        // button must still be visible and usable.
        ask.onBackPressed();
        settle(0);
        assertEquals(View.VISIBLE, p.btnPUpload.getVisibility());
        p.btnPUpload.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The negative button cancels: the server keeps 80.
        assertEquals(80, u.salahCount);

        p.btnPUpload.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertToast(p, R.string.DataUploaded);
        // The positive button sends AllAyatCount1 and monthAyatCount1 to the server's salahCount
        // and monthSalah, then the profile finishes.
        assertEquals(50, u.salahCount);
        assertEquals(20, u.monthSalah);
        assertTrue(p.isFinishing());
    }

    @Test
    public void profileDownloadAsksFirstWhenServerHoldsLessAndRefusesNothing() throws Exception {
        user("d1", "d@x.com", "secret1", 30, 9);
        user("d0", "z@x.com", "secret1", 0, 0);
        prefs().edit().putInt("AllAyatCount1", 50).commit();
        Profile empty = login(openLogin(), "z@x.com", "secret1");
        // A server account with 0 counts gives the noUploadedData toast and no dialog.
        empty.btnPDownload.performClick();
        assertEquals(empty.getString(R.string.noUploadedData), ShadowToast.getTextOfLatestToast());

        empty.btnPLogout.performClick();
        // Logout marks the password as "-1" and clears LisLogin, and a Profile created afterwards
        // finishes at once.
        assertEquals("-1", prefs().getString("Lpassword", null));
        assertFalse(prefs().getBoolean("LisLogin", true));
        assertTrue(org.robolectric.Robolectric.buildActivity(Profile.class).setup().get().isFinishing());
        Profile p = login(follow(empty, LoginScreen.class).get(), "d@x.com", "secret1");
        // The server's 30 is below the phone's 50, so download asks; confirming copies 30 and 9
        // over the local totals.
        p.btnPDownload.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertToast(p, R.string.downloadDone);
        assertEquals(30, prefs().getInt("AllAyatCount1", -1));
        assertEquals(9, prefs().getInt("monthAyatCount1", -1));
    }

    @Test
    public void rejectedTokenLeadsBackToLogin() throws Exception {
        user("t1", "t@x.com", "secret1", 5, 5);
        Profile p = login(openLogin(), "t@x.com", "secret1");
        // Clearing the server's tokens makes the saved Ltoken unknown; the next request sends the
        // user back to LoginScreen.
        server.tokens.clear();
        p.btnPDownload.performClick();
        waitFor(p::isFinishing);
        follow(p, LoginScreen.class);
    }

    @Test
    public void updateEmailPostsNewEmailWithServerCounts() throws Exception {
        ApiServer.User u = user("e1", "old@x.com", "secret1", 44, 11);
        prefs().edit().putInt("AllAyatCount1", 1).commit();
        Profile p = login(openLogin(), "old@x.com", "secret1");
        p.btnPUpdate.performClick();
        UpdateEmail ue = follow(p, UpdateEmail.class).get();
        // UpdateEmail reads the server's counts on opening; 44 comes from the server, not from the
        // phone's 1.
        waitFor(() -> ue.salah_count == 44);
        // Empty, malformed and the current email are all refused; 200 ms lets any request that did
        // go out reach the server before the email is checked.
        for (String refused : new String[]{"", "not-mail", "old@x.com"}) {
            type(ue, R.id.txtUEEmail, refused);
            ue.btnPUpdate.performClick();
            settle(200);
            assertEquals("old@x.com", u.email);
        }
        // Only the last refusal's toast is checked: resubmitting the current email gives
        // EmailError.
        assertEquals(ue.getString(R.string.EmailError), ShadowToast.getTextOfLatestToast());
        type(ue, R.id.txtUEEmail, "new@x.com");
        ue.btnPUpdate.performClick();
        assertToast(ue, R.string.emailUpdated);
        assertEquals("new@x.com", u.email);
        // The new email is posted with the server's 44 and 11, so the server's counts stay as they
        // were.
        assertEquals(44, u.salahCount);
        assertEquals(11, u.monthSalah);
        assertEquals("new@x.com", prefs().getString("Lemail", null));
    }

    private void assertNetCheck(Activity a) throws InterruptedException {
        assertToast(a, R.string.netCheck);
        // Clearing toasts keeps the next check from passing on the previous netCheck.
        ShadowToast.reset();
    }

    @Test
    public void unreachableServerAsksToCheckTheNetworkOnEveryAccountScreen() throws Exception {
        ApiServer.User u = user("n1", "n@x.com", "secret1", 44, 11);
        Profile p = login(openLogin(), "n@x.com", "secret1");
        String live = Constants.apiUrl;
        // A server started and stopped at once leaves a local port with nothing listening on it,
        // used as a dead address.
        ApiServer gone = new ApiServer(0);
        gone.stop();
        String dead = "http://localhost:" + gone.port() + "/api/";
        Constants.apiUrl = dead;
        p.btnPDownload.performClick();
        assertNetCheck(p);
        p.btnPUpload.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertNetCheck(p);

        p.btnPUpdate.performClick();
        UpdateEmail ue = follow(p, UpdateEmail.class).get();
        assertNetCheck(ue);
        // the server is back, but the counts it holds were never read
        Constants.apiUrl = live;
        type(ue, R.id.txtUEEmail, "new@x.com");
        // Besides the netCheck toast, the server's email and count are unchanged.
        ue.btnPUpdate.performClick();
        assertNetCheck(ue);
        assertEquals(44, u.salahCount);
        assertEquals("n@x.com", u.email);

        Constants.apiUrl = dead;
        // Logout works while the server is down and still leads to LoginScreen.
        p.btnPLogout.performClick();
        LoginScreen l = follow(p, LoginScreen.class).get();
        type(l, R.id.txtLEmail, "n@x.com");
        type(l, R.id.txtLPassword, "secret1");
        l.btnLLogin.performClick();
        assertNetCheck(l);
        l.btnLFPassword.performClick();
        ForgotPassword forgot = follow(l, ForgotPassword.class).get();
        type(forgot, R.id.txtFPEmail, "n@x.com");
        forgot.btnFPSend.performClick();
        assertNetCheck(forgot);

        // The last three screens are built directly with the extras they read; Register's email is
        // left empty, which its validation accepts.
        Register r = org.robolectric.Robolectric.buildActivity(Register.class).setup().get();
        type(r, R.id.txtRPassword, "secret1");
        type(r, R.id.txtRConfirmPassword, "secret1");
        r.btnRRegister.performClick();
        assertNetCheck(r);
        android.content.Intent reset = new android.content.Intent(app, checkRecoveryToken.class).putExtra("email", "n@x.com");
        checkRecoveryToken check = org.robolectric.Robolectric.buildActivity(checkRecoveryToken.class, reset).setup().get();
        type(check, R.id.txtFPResetCode, "123456");
        check.btnFPCheckTokenSend.performClick();
        assertNetCheck(check);
        UpdatePassword update = org.robolectric.Robolectric.buildActivity(UpdatePassword.class,
                new android.content.Intent(app, UpdatePassword.class).putExtra("email", "n@x.com").putExtra("token", "123456")).setup().get();
        type(update, R.id.txtUPPassword, "newpass1");
        type(update, R.id.txtUPPsswordConfirm, "newpass1");
        update.btnUPSavePassword.performClick();
        assertNetCheck(update);
        // No screen reached the server, so the password is unchanged.
        assertEquals("secret1", u.password);
    }

    @Test
    public void passwordResetByMailedCodeThenLoginWithNewPassword() throws Exception {
        ApiServer.User u = user("r1", "r@x.com", "oldpass1", 0, 0);
        LoginScreen login = openLogin();
        login.btnLFPassword.performClick();
        ForgotPassword forgot = follow(login, ForgotPassword.class).get();
        type(forgot, R.id.txtFPEmail, "nobody@x.com");
        forgot.btnFPSend.performClick();
        assertToast(forgot, R.string.NotFound);
        type(forgot, R.id.txtFPEmail, "r@x.com");
        forgot.btnFPSend.performClick();
        assertToast(forgot, R.string.CheckMail);
        checkRecoveryToken check = follow(forgot, checkRecoveryToken.class).get();
        // The code the server sent for this address, read from its records.
        String code = server.resetCodes.get("r@x.com");

        // Picks a six-digit code certain to differ from the real one.
        type(check, R.id.txtFPResetCode, "000000".equals(code) ? "111111" : "000000");
        check.btnFPCheckTokenSend.performClick();
        assertToast(check, R.string.notValiedVerficationCode);
        type(check, R.id.txtFPResetCode, code);
        check.btnFPCheckTokenSend.performClick();
        // The right code finishes the screen and starts UpdatePassword.
        waitFor(check::isFinishing);
        UpdatePassword update = follow(check, UpdatePassword.class).get();
        type(update, R.id.txtUPPassword, "newpass1");
        type(update, R.id.txtUPPsswordConfirm, "newpass1");
        update.btnUPSavePassword.performClick();
        assertToast(update, R.string.PasswordUpdated);
        assertEquals("newpass1", u.password);
        // The new password logs in by email.
        login(follow(update, LoginScreen.class).get(), "r@x.com", "newpass1");

        // the same code a second time
        android.content.Intent reuse = new android.content.Intent(app, UpdatePassword.class)
                .putExtra("email", "r@x.com").putExtra("token", code);
        UpdatePassword second = org.robolectric.Robolectric.buildActivity(UpdatePassword.class, reuse).setup().get();
        type(second, R.id.txtUPPassword, "other12");
        type(second, R.id.txtUPPsswordConfirm, "other12");
        second.btnUPSavePassword.performClick();
        // Reusing the code gives TokenExpire and returns to ForgotPassword; the password stays and
        // the server no longer holds a code for the address, so a code works once.
        assertToast(second, R.string.TokenExpire);
        follow(second, ForgotPassword.class);
        assertEquals("newpass1", u.password);
        assertNull(server.resetCodes.get("r@x.com"));
    }
}
