/*
 * Shows the manual_transfer layout as a static screen; back(View) just finishes the activity.
 */
package mam.reader.ilibrary.landingpage;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import mam.reader.ikaltara.R;

public class ManualTransfer extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.manual_transfer);
    }

    public void back(View view) {
        finish();
    }

}
