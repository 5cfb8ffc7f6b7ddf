/*
 * Robolectric tests that build SplashActivity, wait until it starts another activity, and check
 * which screen opens and what token and base URL remain in the app's preferences. Each case first
 * sets up the app or the test server from AppTestBase: no token, a server-issued token, a refused
 * token, or a newer latest version. The update case drives the activity itself so it can answer
 * the dialog.
 */
package mam.reader.ilibrary;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import mam.reader.ilibrary.API.API;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.landingpage.LandingPageActivity;
import mam.reader.ilibrary.login.IntroActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start job: SplashActivity probes the server, checks the version and the stored token, then opens the next screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestBase {

    private final AksaramayaApp app = (AksaramayaApp) RuntimeEnvironment.getApplication();

    private String startSplash() {
        Robolectric.buildActivity(SplashActivity.class).setup();
        waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent next = shadowOf(app).getNextStartedActivity();
        // getNextStartedActivity removes the intent from the shadow's queue, unlike
        // peekNextStartedActivity, which the wait uses.
        return next.getComponent().getClassName();
    }

    @Test
    public void signedOutStartOpensIntro() {
        assertEquals(IntroActivity.class.getName(), startSplash());
    }

    @Test
    public void storedTokenIsRefreshedAndHomeOpens() throws Exception {
        app.saveAccessToken(server.issueToken(1));
        String old = app.getSharedPreferences().getString("access_token", "");

        assertEquals(LandingPageActivity.class.getName(), startSplash());
        String fresh = app.getSharedPreferences().getString("access_token", "");
        assertNotEquals(old, fresh);
        // The old token must be gone from the server and the new one must map to the same id 1, so
        // the start replaced the token instead of adding a second one.
        assertFalse(server.tokens.containsKey(old));
        assertEquals(Integer.valueOf(1), server.tokens.get(fresh));
    }

    @Test
    public void refusedTokenClearsPreferencesAndOpensIntro() {
        // Written directly to preferences so the app starts holding a token the test server never
        // issued.
        app.getSharedPreferences().edit().putString("access_token", "not-a-token").commit();

        assertEquals(IntroActivity.class.getName(), startSplash());
        assertFalse(app.isLoggedIn());
        assertEquals(API.DOMAIN_ONLINE, app.getBaseUrl());
    }

    @Test
    public void newerServerVersionAsksToUpdateThenGoesOn() throws Exception {
        server.seed.put("latest_version", 7011);
        Robolectric.buildActivity(SplashActivity.class).setup();
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // Nothing has started yet: the splash holds navigation until the dialog is answered.
        assertEquals(null, shadowOf(app).peekNextStartedActivity());

        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(IntroActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
