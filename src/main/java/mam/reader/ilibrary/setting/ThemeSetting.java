/*
 * Bottom-docked dialog for choosing a reading theme (day, sephia or night) and the screen
 * brightness. The "theme" and "brightness" arguments set the initial tick and seek position. A
 * theme tap is reported to the host's ThemeSettingListener at once, while brightness is tracked
 * during a drag and reported only when the touch ends.
 */
package mam.reader.ilibrary.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.fragment.app.DialogFragment;

import mam.reader.ikaltara.R;

public class ThemeSetting extends DialogFragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, DialogInterface.OnShowListener{
	
	View view;
	/**
	 * Holds the last brightness level, seeded from the system setting in onAttach and then
	 * overwritten by each seek bar change. This is the value sent when a drag ends.
	 */
	int brightness;
	public ThemeSettingListener listener;
	/**
	 * Tick images in day, sephia, night order; tickTheme shows only the matching one and hides the
	 * rest.
	 */
	int[] ivThemeIds = {R.id.theme_setting_ivThickDay, R.id.theme_setting_ivThickSephia, R.id.theme_setting_ivThickNight};
	
	public ThemeSetting() {
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must implement ThemeSettingListener, otherwise this cast throws
		// ClassCastException.
		listener = (ThemeSettingListener) activity;
		brightness = getBrightnessLevel();
	}



	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		Bundle args = getArguments();
		String theme = args.getString("theme");
		// This local shadows the brightness field and only positions the seek bar.
		int brightness = args.getInt("brightness");
	
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		view = LayoutInflater.from(getActivity()).inflate(R.layout.theme_setting, null);
		ImageButton ib = (ImageButton)view.findViewById(R.id.theme_setting_ibClose);
		ib.setOnClickListener(this);
		ImageView day = (ImageView)view.findViewById(R.id.theme_setting_ivDay);
		ImageView sephia = (ImageView)view.findViewById(R.id.theme_setting_ivSephia);
		ImageView night = (ImageView)view.findViewById(R.id.theme_setting_ivNight);
		SeekBar seeker = (SeekBar)view.findViewById(R.id.theme_setting_seek_brightness);
		
		day.setOnClickListener(this);
		sephia.setOnClickListener(this);
		night.setOnClickListener(this);
		seeker.setOnSeekBarChangeListener(this);
		
		tickTheme(getTickId(theme));
		// The change listener is attached before setProgress, so setting the initial position can
		// update the brightness field through onProgressChanged. Nothing reaches the host until a
		// user drag ends.
		seeker.setProgress(brightness);
		
		builder.setView(view);
		AlertDialog dialog = builder.create();
		dialog.setOnShowListener(this);
		return dialog;
	}
	
	/**
	 * Matches case-insensitively, and any unmatched name selects the night tick.
	 */
	int getTickId(String theme){
		if(theme.equalsIgnoreCase("day")){
			return R.id.theme_setting_ivThickDay;
		}
		else if(theme.equalsIgnoreCase("sephia")){
			return R.id.theme_setting_ivThickSephia;
		}
		else {
			return R.id.theme_setting_ivThickNight;
		}
	}
	
	/**
	 * Reads the system "screen_brightness" value. If the setting is not found, it logs and returns
	 * 0.
	 */
	int getBrightnessLevel(){
		 int lightness = 0;
	     try
	     {
	       // Only reads the level; the device's brightness mode is left as the user set it.
	       lightness = Settings.System.getInt(getActivity().getContentResolver(), 
	           "screen_brightness");
	     }
	     catch (Settings.SettingNotFoundException e)
	     {
	       Log.d("erro", "Error, Cannot access system brightness");
			e.printStackTrace();
	     }
		return lightness;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.theme_setting_ibClose:
			dismiss();
			break;
		case R.id.theme_setting_ivDay:
			listener.onThemeChanged("day");
			tickTheme(R.id.theme_setting_ivThickDay);
			break;
		case R.id.theme_setting_ivSephia:
			listener.onThemeChanged("sephia");
			tickTheme(R.id.theme_setting_ivThickSephia);
			break;
		case R.id.theme_setting_ivNight:
			listener.onThemeChanged("night");
			tickTheme(R.id.theme_setting_ivThickNight);
			break;
		}
		
	}
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Only records the value. Reporting waits for onStopTrackingTouch, so one drag sends one
		// update instead of one per step.
		brightness = progress;
	}
	
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		
	}
	
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		listener.onBrightnessChanged(brightness);
	}
	
	public interface ThemeSettingListener{
		public void onThemeChanged(String theme);
		public void onBrightnessChanged(int brightness);
	}
	
	void tickTheme(int viewId) {
		for (int id : ivThemeIds) {
			ImageView iv = (ImageView)view.findViewById(id);
			if(viewId == id){
				iv.setVisibility(View.VISIBLE);
			}
			else{
				iv.setVisibility(View.GONE);
			}
		}
	}
	
	@Override
	public void onShow(DialogInterface dialog) {
		Window window = getDialog().getWindow();
		WindowManager.LayoutParams params = window.getAttributes();
		params.horizontalWeight = 1.0f;
		params.gravity = Gravity.BOTTOM;  
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		params.width = WindowManager.LayoutParams.MATCH_PARENT;
		params.horizontalMargin = 0f;
		
	    window.setAttributes(params);
	}

}
