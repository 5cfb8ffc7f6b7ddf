/*
 * Displays a library's logo, name, address and description from the Library passed in the
 * launching intent under the key library; initView fills the views once in onCreate after the
 * layout is set, and back closes the screen.
 */
package mam.reader.ilibrary.epustaka;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;

import mam.reader.ikaltara.R;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.model.elibrary.Library;
import mam.reader.ilibrary.view.MocoTextView;

public class EpustakaDescriptionActivity extends Activity {
Context mContext;

AksaramayaApp app;

Library lib;
@Override
protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);

	setContentView(R.layout.epustaka_description);
	app = (AksaramayaApp)getApplication();
	mContext = this;
	
	if(getIntent().hasExtra("library")) {
		lib = getIntent().getParcelableExtra("library");
	}
	
	initView();
}

@Override
protected void onResume() {
	super.onResume();
	
}

void initView() {
	ImageView ivCover       = (ImageView) findViewById(R.id.epustaka_description_ivCover);
	MocoTextView tvName     = (MocoTextView) findViewById(R.id.epustaka_description_tvName);
	MocoTextView tvPlace    = (MocoTextView) findViewById(R.id.epustaka_description_tvPlace);
	MocoTextView tvDescription    = (MocoTextView) findViewById(R.id.epustaka_description_tvDescription);

	app.getUniversalImageLoader().displayImage(lib.getLogo(), ivCover, app.getSimpleDisplayOption(AksaramayaApp.EPUSTAKA_LOGO), app.getFirstAnimationDisplay());
	
	tvName.setText(lib.getName());
	tvPlace.setText(lib.getAddress());
	
	// The about text is rendered as HTML; when it is null, a fixed placeholder text is shown
	// instead.
	if(lib.getAbout()!=null)
	tvDescription.setText(Html.fromHtml(lib.getAbout()));
	else tvDescription.setText("No description available");

}

/**
 * Takes a View so it matches the signature that a layout onClick attribute needs.
 */
public void back(View v) {
	finish();
}


}
