/*
 * Shows the terms of use and reports the user's answer as the activity result.
 */
package mam.reader.ilibrary.login;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import mam.reader.ikaltara.R;

/**
 * Terms of use. With extra hideButtons it is read-only; otherwise accepting returns RESULT_OK and
 * declining RESULT_CANCELED.
 */
public class LicenseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.license_activity);
        // With hideButtons set, the accept/decline row is hidden and only the back button shows;
        // without it the reverse holds, so exactly one of the two is visible.
        boolean hideButtons = getIntent().getBooleanExtra("hideButtons", false);
        findViewById(R.id.license_activity_vButtons).setVisibility(hideButtons ? View.GONE : View.VISIBLE);
        findViewById(R.id.license_activity_btnBack).setVisibility(hideButtons ? View.VISIBLE : View.GONE);
    }

    public void accept(View v) {
        setResult(RESULT_OK);
        finish();
    }

    public void decline(View v) {
        setResult(RESULT_CANCELED);
        finish();
    }
}
