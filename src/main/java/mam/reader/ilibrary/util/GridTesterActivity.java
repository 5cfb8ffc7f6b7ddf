/*
 * Activity that only inflates the grid_tester layout and adds no behaviour of its own.
 */
package mam.reader.ilibrary.util;

import android.app.Activity;
import android.os.Bundle;

import mam.reader.ikaltara.R;

public class GridTesterActivity extends Activity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.grid_tester);
	}
}
