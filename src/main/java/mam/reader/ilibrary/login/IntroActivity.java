package mam.reader.ilibrary.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import mam.reader.ikaltara.R;
import mam.reader.ilibrary.landingpage.LandingPageActivity;

/**
 * First screen for signed-out users: sign in with e-mail, sign up (through the login screen, which
 * also offers Facebook) or look around as a guest.
 */
public class IntroActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.intro_activity);
    }

    public void signIn(View v) {
        // Intro stays underneath sign-in and sign-up, so back returns here.
        startActivity(new Intent(this, ConnectWithEmailAct.class));
    }

    public void signUp(View v) {
        startActivity(new Intent(this, LoginActivity.class));
    }

    public void guest(View v) {
        startActivity(new Intent(this, LandingPageActivity.class));
        // Guests leave intro finished, so back from the landing page does not return here.
        finish();
    }
}
