/*
 * Drives the account screens under Robolectric and checks both what the app shows and what the
 * test server recorded. Helpers build LoginActivity, ConnectWithEmailAct, SignUpActivity and
 * ForgotPasswordAct, type into their fields and click their buttons. Robolectric only records
 * started intents, so many steps read the recorded intent, build the next activity from it, and
 * hand its result back with receiveResult. Tests rely on seeded users 1 and 2 with known e-mails
 * and passwords, and on the shared preferences the app writes on sign-in.
 */
package mam.reader.ilibrary;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import mam.reader.ikaltara.R;
import mam.reader.ilibrary.API.API;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.landingpage.LandingPageActivity;
import mam.reader.ilibrary.landingpage.LegalHelpActivity;
import mam.reader.ilibrary.login.ConnectWithEmailAct;
import mam.reader.ilibrary.login.ForgotPasswordAct;
import mam.reader.ilibrary.login.IntroActivity;
import mam.reader.ilibrary.login.LicenseActivity;
import mam.reader.ilibrary.login.LoginActivity;
import mam.reader.ilibrary.login.NewPasswordAct;
import mam.reader.ilibrary.login.ConfirmationActivity;
import mam.reader.ilibrary.login.SignUpActivity;
import mam.reader.ilibrary.login.SuggestedFriends;
import mam.reader.ilibrary.model.MObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Account jobs through the app's screens against the stand-in: sign in, sign up, passwords, verification, sign out. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends AppTestBase {

    /**
     * JUnit creates a new instance for each test, so these fields always hold the application
     * Robolectric set up for the running test.
     */
    private final AksaramayaApp app = (AksaramayaApp) RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences();

    private LoginActivity login() {
        // Marking the connection reachable keeps LoginActivity from opening its no-connection
        // dialog, which the unreachable-server test shows happens otherwise.
        app.setIsConnReachable(true);
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /** Types e-mail and password into ConnectWithEmailDialog and taps "next". */
    private LoginActivity signIn(String email, String password) {
        LoginActivity login = login();
        // The e-mail dialog is shown through a fragment transaction that is posted, so the main
        // looper must idle before dialog can find it by tag.
        login.connectEmail(null);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog d = dialog(login, "connect-email");
        type(d.findViewById(R.id.connect_with_email_dialog_etEmail), email);
        type(d.findViewById(R.id.connect_with_email_dialog_etPassword), password);
        // The click only starts the sign-in; callers wait for its outcome themselves.
        d.findViewById(R.id.connect_with_email_dialog_btnNext).performClick();
        return login;
    }

    private String nextScreen() {
        // Sign-in answers arrive asynchronously, so this polls for a started activity and then
        // takes it with getNextStartedActivity, which removes it so a later call sees the
        // following one.
        waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
    }

    private static String alertMessage(FragmentActivity a, String tag) {
        // The cast requires the dialog under this tag to be an AlertDialog, whose message is
        // returned after checking it is showing.
        waitUntil(() -> dialog(a, tag) != null);
        assertTrue(dialog(a, tag).isShowing());
        return shadowOf((AlertDialog) dialog(a, tag)).getMessage().toString();
    }

    @Test
    public void emailSignInSavesTokenAndProfileThenOpensHome() {
        // User 1's credentials; the assertions check that the new token maps back to id 1 and that
        // the profile was copied into preferences.
        signIn("rina@pembaca.test", "rahasia1");

        assertEquals(LandingPageActivity.class.getName(), nextScreen());
        assertEquals(Integer.valueOf(1), server.tokens.get(app.getToken()));
        assertEquals(1, prefs.getInt("user_id", 0));
        assertEquals("rina@pembaca.test", prefs.getString("email", ""));
        assertEquals("Rina Pembaca", prefs.getString("name", ""));
    }

    @Test
    public void shownPasswordStaysATextField() {
        // The exact type expected after the show-password toggle on both screens: the text class
        // with the visible-password variation.
        int shown = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
        LoginActivity login = login();
        login.connectEmail(null);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog d = dialog(login, "connect-email");
        d.findViewById(R.id.connect_with_email_dialog_ibShowPassword).performClick();
        assertEquals(shown, ((TextView) d.findViewById(R.id.connect_with_email_dialog_etPassword)).getInputType());

        // goSignUp records an intent on the application, and the sign-up screen is built from it
        // to check its own toggle.
        login.goSignUp(null);
        SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        signUp.findViewById(R.id.signup_activity_ibShowPassword).performClick();
        assertEquals(shown, ((TextView) signUp.findViewById(R.id.signup_activity_etPassword)).getInputType());
    }

    @Test
    public void wrongPasswordShowsTheError() {
        // A known e-mail with the wrong password must raise the alert with the server's message
        // and leave no login.
        LoginActivity login = signIn("rina@pembaca.test", "salah");

        assertEquals("Kata sandi salah", alertMessage(login, "alert"));
        assertFalse(app.isLoggedIn());
    }

    @Test
    public void unverifiedAccountOffersResendWhichPostsVerification() {
        // This seeded account is unverified, so sign-in shows the unverified dialog instead of
        // logging in; its resend button must report the address.
        LoginActivity login = signIn("sari@pembaca.test", "rahasia3");
        waitUntil(() -> dialog(login, "unverified") != null);
        dialog(login, "unverified").findViewById(R.id.unverification_dialog_btnResentEmail).performClick();

        waitUntil(() -> dialog(login, "succeed") != null);
        TextView message = dialog(login, "succeed").findViewById(R.id.succeed_dialog_tvMessage);
        assertEquals("E-mail verifikasi telah dikirim ke sari@pembaca.test", message.getText().toString());
        assertFalse(app.isLoggedIn());
    }

    @Test
    public void signOutClearsPreferencesUnsubscribesAndOpensHome() throws Exception {
        // issueToken registers a token for user 1, so the app counts as logged in before signing
        // out.
        app.saveAccessToken(server.issueToken(1));
        prefs.edit().putInt("user_id", 1).commit();

        // The sign-out handler is called directly with a null view, as a layout click would call
        // it.
        Robolectric.buildActivity(LegalHelpActivity.class).setup().get().signout(null);

        assertEquals(LandingPageActivity.class.getName(), nextScreen());
        assertFalse(app.isLoggedIn());
        assertEquals(0, prefs.getInt("user_id", 0));
        assertEquals(API.DOMAIN_ONLINE, app.getBaseUrl());
        // The unsubscribe request is asynchronous, so the test polls; a missing flag reads as
        // still subscribed.
        waitUntil(() -> !server.users.get(1).optBoolean("subscribed", true));
    }

    @Test
    public void signUpFromLoginCreatesTheAccountAndOpensHomeAfterSignUp() throws Exception {
        login().goSignUp(null);
        SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        // A sign-up opened from the login screen must leave the e-mail field editable.
        assertTrue(signUp.findViewById(R.id.signup_activity_etEmail).isEnabled());
        type(signUp.findViewById(R.id.signup_activity_etUsername), "Dewi Baru");
        type(signUp.findViewById(R.id.signup_activity_etEmail), "dewi@pembaca.test");
        // acceptSignUp fills the rest, passes the terms screen and waits until the home intent is
        // recorded.
        acceptSignUp(signUp);

        Intent home = shadowOf(app).getNextStartedActivity();
        assertEquals(LandingPageActivity.class.getName(), home.getComponent().getClassName());
        // The suggested-friends test shows that this extra makes the home screen open
        // SuggestedFriends.
        assertTrue(home.getBooleanExtra("isAfterSignUp", false));
        assertEquals("Dewi Baru", server.findUser("dewi@pembaca.test").getString("name"));
        // The new user's id is read back from the server, because it is not known before sign-up.
        assertEquals(server.findUser("dewi@pembaca.test").getInt("id"), prefs.getInt("user_id", 0));
        assertEquals("dewi@pembaca.test", prefs.getString("email", ""));
    }

    @Test
    public void signUpThatMustVerifyShowsTheConfirmationAndGoesBackToLogin() throws Exception {
        // This server flag makes sign-up require e-mail confirmation, so no token is issued and
        // the confirmation screen opens instead of home.
        server.seed.put("sign_up_confirms_email", true);
        login().goSignUp(null);
        SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        type(signUp.findViewById(R.id.signup_activity_etUsername), "Wulan Baru");
        type(signUp.findViewById(R.id.signup_activity_etEmail), "wulan@pembaca.test");
        acceptSignUp(signUp);

        Intent shown = shadowOf(app).getNextStartedActivity();
        ConfirmationActivity confirmation = Robolectric.buildActivity(ConfirmationActivity.class, shown).setup().get();
        assertTrue(text(confirmation, R.id.confirmation_tvMessage).contains("wulan@pembaca.test"));
        // An empty token means the app did not sign in.
        assertEquals("", app.getToken());
        confirmation.goToLoginPage(null);
        // The confirmation's result code is handed to SignUpActivity, which must then finish to
        // return to login.
        shadowOf(signUp).receiveResult(shown, shadowOf(confirmation).getResultCode(), null);
        assertTrue(signUp.isFinishing());
        assertFalse(server.findUser("wulan@pembaca.test").getBoolean("verified"));
    }

    /** Types phone and password into SignUpActivity, taps sign-up, accepts the terms and waits for the next screen. */
    private void acceptSignUp(SignUpActivity signUp) {
        type(signUp.findViewById(R.id.signup_activity_etPhoneNumber), "081200000004");
        type(signUp.findViewById(R.id.signup_activity_etPassword), "rahasia4");
        type(signUp.findViewById(R.id.signup_activity_etConfirmPassword), "rahasia4");
        // Tapping sign-up opens LicenseActivity first; its accept result is handed back to
        // SignUpActivity by hand before the next screen can start.
        signUp.findViewById(R.id.signup_activity_btnSignUp).performClick();

        Intent terms = shadowOf(app).getNextStartedActivity();
        assertEquals(LicenseActivity.class.getName(), terms.getComponent().getClassName());
        LicenseActivity license = Robolectric.buildActivity(LicenseActivity.class, terms).setup().get();
        license.accept(null);
        shadowOf(signUp).receiveResult(terms, shadowOf(license).getResultCode(), shadowOf(license).getResultIntent());

        // Creating the account is asynchronous; peeking waits for the next screen without taking
        // its intent, so callers can still read it.
        waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
    }

    /** Runs ForgotPasswordAct from LoginActivity for an e-mail and hands its result back to LoginActivity. */
    private LoginActivity forgotPassword(String email, int expectedResult) {
        LoginActivity login = login();
        login.goForgotPassword(null);
        // Forgot-password is started for a result, so its intent comes from the login activity's
        // shadow rather than the application's.
        ShadowActivity.IntentForResult started = shadowOf(login).getNextStartedActivityForResult();
        ForgotPasswordAct forgot = Robolectric.buildActivity(ForgotPasswordAct.class, started.intent).setup().get();
        type(forgot.findViewById(R.id.mandiri_payment_etPhoneNumber), email);
        forgot.findViewById(R.id.forgot_password_btnSend).performClick();
        // The screen finishes itself once the server answers, and its result code says whether the
        // address was known.
        waitUntil(forgot::isFinishing);
        assertEquals(expectedResult, shadowOf(forgot).getResultCode());
        shadowOf(login).receiveResult(started.intent, shadowOf(forgot).getResultCode(), shadowOf(forgot).getResultIntent());
        // Idling lets LoginActivity show the dialog it opens from onActivityResult.
        shadowOf(Looper.getMainLooper()).idle();
        return login;
    }

    @Test
    public void forgotPasswordThenNewPasswordWithTheIssuedTokenChangesThePassword() throws Exception {
        // A known address returns RESULT_OK and a success dialog naming it.
        LoginActivity login = forgotPassword("rina@pembaca.test", Activity.RESULT_OK);
        TextView message = dialog(login, "succeed-dialog").findViewById(R.id.succeed_dialog_tvMessage);
        assertEquals("Petunjuk atur ulang kata sandi telah dikirim ke rina@pembaca.test", message.getText().toString());

        // The reset link stored for the user is an intent URI; it must resolve to NewPasswordAct,
        // and NewPasswordAct opened without it must finish at once.
        Intent link = Intent.parseUri(server.findUser("rina@pembaca.test").getString("reset_link"), Intent.URI_INTENT_SCHEME);
        assertEquals(NewPasswordAct.class.getName(), app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        assertTrue(Robolectric.buildActivity(NewPasswordAct.class, new Intent(app, NewPasswordAct.class)).setup().get().isFinishing());
        NewPasswordAct screen = Robolectric.buildActivity(NewPasswordAct.class, link).setup().get();
        type(screen.findViewById(R.id.new_password_etPassword), "baru1234");
        // A mismatched confirmation must show a toast and leave the stored password unchanged.
        type(screen.findViewById(R.id.new_password_etConfirmPassword), "baru4321");
        screen.findViewById(R.id.new_password_btnSave).performClick();
        waitUntil(() -> "Kata sandi tidak sama".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("rahasia1", server.findUser("rina@pembaca.test").getString("password"));

        type(screen.findViewById(R.id.new_password_etConfirmPassword), "baru1234");
        screen.findViewById(R.id.new_password_btnSave).performClick();
        waitUntil(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(app.getString(R.string.success_please_login_again), ShadowToast.getTextOfLatestToast());
        // Clearing recorded intents keeps the next nextScreen call from reading an intent started
        // earlier in this test.
        shadowOf(app).clearNextStartedActivities();
        // Signing in with the new password proves that the change reached the server.
        emailScreen("rina@pembaca.test", "baru1234");
        assertEquals(LandingPageActivity.class.getName(), nextScreen());
    }

    @Test
    public void forgotPasswordErrorIsShownByLogin() {
        // An unknown address makes ForgotPasswordAct finish with RESULT_CANCELED, and
        // LoginActivity then shows the error.
        LoginActivity login = forgotPassword("tidak.ada@pembaca.test", Activity.RESULT_CANCELED);

        assertEquals("E-mail tidak terdaftar", alertMessage(login, "alert-dialog"));
    }

    @Test
    public void introOpensEmailSignInLoginAndGuestHome() {
        // Each button's intent is taken before the next click, so the three checks see the screens
        // in order; the guest button also finishes the intro.
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        intro.findViewById(R.id.intro_activity_btnSignIn).performClick();
        assertEquals(ConnectWithEmailAct.class.getName(), nextScreen());
        intro.findViewById(R.id.intro_activity_btnSignUp).performClick();
        assertEquals(LoginActivity.class.getName(), nextScreen());
        intro.findViewById(R.id.intro_activity_btnGuest).performClick();
        assertEquals(LandingPageActivity.class.getName(), nextScreen());
        assertTrue(intro.isFinishing());
    }

    /** ConnectWithEmailAct as IntroActivity starts it (READ_PHONE_STATE never granted), with e-mail and password typed and "sign in" tapped. */
    private ConnectWithEmailAct emailScreen(String email, String password) {
        // The telephony shadow reports the permission as denied before the activity is built, so
        // setup already sees it.
        shadowOf(app.getSystemService(TelephonyManager.class)).setReadPhoneStatePermission(false);
        ConnectWithEmailAct screen = Robolectric.buildActivity(ConnectWithEmailAct.class, new Intent(app, ConnectWithEmailAct.class)).setup().get();
        type(screen.findViewById(R.id.connect_with_email_etEmail), email);
        type(screen.findViewById(R.id.connect_with_email_etPassword), password);
        screen.findViewById(R.id.connect_with_email_btnSign).performClick();
        return screen;
    }

    @Test
    public void emailScreenSignsInAndSavesTheProfile() {
        emailScreen("budi@pembaca.test", "rahasia2");

        assertEquals(LandingPageActivity.class.getName(), nextScreen());
        // User 2's credentials; the new token must map to id 2.
        assertEquals(Integer.valueOf(2), server.tokens.get(app.getToken()));
        assertEquals("Budi Santoso", prefs.getString("name", ""));
    }

    @Test
    public void emailScreenOffersPlainSignUpForAnUnknownEmail() {
        ConnectWithEmailAct screen = emailScreen("baru@pembaca.test", "rahasia9");
        // An unknown e-mail opens the no-account dialog rather than an error.
        waitUntil(() -> dialog(screen, "no-account") != null);
        dialog(screen, "no-account").findViewById(R.id.have_no_account_btnSignUp).performClick();

        Intent signUp = shadowOf(app).getNextStartedActivity();
        assertEquals(SignUpActivity.class.getName(), signUp.getComponent().getClassName());
        // The sign-up intent carries the SIGN_UP mode and the typed e-mail, so that address
        // reaches the sign-up screen.
        assertEquals(LoginActivity.SIGN_UP, signUp.getIntExtra("mode", 0));
        assertEquals("baru@pembaca.test", signUp.getStringExtra("email"));
    }

    /** Opens the forgot-password dialog from ConnectWithEmailDialog's "forgot" button and sends an e-mail. */
    private void forgotPasswordDialog(LoginActivity login, String email) {
        login.connectEmail(null);
        shadowOf(Looper.getMainLooper()).idle();
        // Each dialog switch is a fragment transaction, so the looper idles before every lookup by
        // tag.
        dialog(login, "connect-email").findViewById(R.id.connect_with_email_dialog_btnForgotPassword).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog d = dialog(login, "forgot-password");
        type(d.findViewById(R.id.forgot_password_dialog_etEmail), email);
        d.findViewById(R.id.forgot_password_dialog_btnonfirm).performClick();
    }

    @Test
    public void forgotPasswordDialogSendsInstructionsOrShowsTheErrorWithTryAgain() {
        LoginActivity login = login();
        forgotPasswordDialog(login, "budi@pembaca.test");
        // On success the dialog is shown under the tag string null, and the server must hold a
        // reset token for the address.
        waitUntil(() -> dialog(login, "null") != null);
        assertTrue(dialog(login, "null").isShowing());
        assertTrue(server.resetTokens.containsKey("budi@pembaca.test"));

        LoginActivity other = login();
        forgotPasswordDialog(other, "tidak.ada@pembaca.test");
        assertEquals("E-mail tidak terdaftar", alertMessage(other, "forgot"));
        ((AlertDialog) dialog(other, "forgot")).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Tapping the alert's positive button must bring the forgot-password dialog back so the
        // user can try again.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog(other, "forgot-password").isShowing());
    }

    @Test
    public void suggestedFriendsAfterSignUpListUsersNotYetFollowed() throws Exception {
        app.saveAccessToken(server.issueToken(1));
        // With this follow recorded for user 1, the list must hold exactly one user not yet
        // followed.
        server.follows.add("1|User|2");
        // isAfterSignUp makes the landing page start SuggestedFriends, whose intent is read next.
        Robolectric.buildActivity(LandingPageActivity.class, new Intent(app, LandingPageActivity.class).putExtra("isAfterSignUp", true)).setup();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(SuggestedFriends.class.getName(), started.getComponent().getClassName());

        ListView list = Robolectric.buildActivity(SuggestedFriends.class, started).setup().get().findViewById(R.id.suggested_friends_list);
        // The list fills from an asynchronous request, so its adapter is polled before counting.
        waitUntil(() -> list.getAdapter().getCount() > 0);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Sari Baru", ((MObject) list.getAdapter().getItem(0)).getName());
    }

    @Test
    public void unreachableServerPromptsFromLoginAndCancelOpensHome() {
        // With no connection, LoginActivity hides the connectFB row and shows the no-connection
        // dialog; its try-again button must restore the row.
        app.setIsConnReachable(false);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, login.findViewById(R.id.login_activity_connectFB).getVisibility());
        dialog(login, "noConnection-dialog").findViewById(R.id.noConnection_dialog_btnTryAgain).performClick();
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_activity_connectFB).getVisibility());

        LoginActivity other = Robolectric.buildActivity(LoginActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Cancel on a second instance must send the user home and finish LoginActivity.
        dialog(other, "noConnection-dialog").findViewById(R.id.noConnection_dialog_btnCancel).performClick();
        assertEquals(LandingPageActivity.class.getName(), nextScreen());
        assertTrue(other.isFinishing());
    }

    /** What LoginActivity runs with the Graph result after the Facebook SDK's callback, which can't run here. */
    private LoginActivity facebookGraphResult(String name, String facebookId, String email) throws Exception {
        LoginActivity login = login();
        // checkHasMocoAccount is private, so reflection calls it with the name, id and e-mail the
        // Graph request would supply.
        java.lang.reflect.Method m = LoginActivity.class.getDeclaredMethod("checkHasMocoAccount", String.class, String.class, String.class);
        m.setAccessible(true);
        m.invoke(login, name, facebookId, email);
        return login;
    }

    @Test
    public void facebookSignInLinksTheExistingAccountAndSignsInWithIt() throws Exception {
        // User 1's e-mail with a new id: the account gets linked to that id and signed in, keeping
        // the stored profile name rather than the one passed in.
        facebookGraphResult("Rina P", "fb-1001", "rina@pembaca.test");

        assertEquals(LandingPageActivity.class.getName(), nextScreen());
        assertEquals("fb-1001", server.users.get(1).getString("facebook_id"));
        assertEquals(Integer.valueOf(1), server.tokens.get(app.getToken()));
        assertEquals("Rina Pembaca", prefs.getString("name", ""));
    }

    @Test
    public void facebookSignInWithoutAccountSignsUpWithTheFacebookId() throws Exception {
        LoginActivity login = facebookGraphResult("Eka Baru", "fb-2002", "eka@pembaca.test");
        // An e-mail without an account opens the no-account dialog; its sign-up path must save the
        // passed name and id on the new user.
        waitUntil(() -> dialog(login, "no-account") != null);
        dialog(login, "no-account").findViewById(R.id.have_no_account_btnSignUp).performClick();
        SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        acceptSignUp(signUp);

        assertEquals(LandingPageActivity.class.getName(), nextScreen());
        assertEquals("Eka Baru", server.findUser("eka@pembaca.test").getString("name"));
        assertEquals("fb-2002", server.findUser("eka@pembaca.test").getString("facebook_id"));
    }
}
