/*
 * Displays the text passed in the launching intent's "message" extra, and when the layout's button
 * handler runs, returns RESULT_OK to the caller and closes.
 */
package mam.reader.ilibrary.login;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import mam.reader.ikaltara.R;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.view.MocoTextView;

public class ConfirmationActivity extends Activity {

	Context mContext;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		AksaramayaApp app = (AksaramayaApp) getApplication();
		mContext = this;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.confirmation);

		MocoTextView tvMessage = (MocoTextView) findViewById(R.id.confirmation_tvMessage);
		// The launching intent must carry extras, because getExtras() returns null when it has
		// none.
		tvMessage.setText(getIntent().getExtras().getString("message"));
	}
	public void goToLoginPage(View view) {
		setResult(RESULT_OK);
		finish();
	}
}
