/*
 * Bottom-docked dialog for reading font settings: size through a seek bar, family through tappable
 * labels and a spinner, and line spacing through three buttons. The "fontSize", "fontFamily" and
 * "lineHeight" arguments set the initial ticks and seek position. Every later change is pushed at
 * once to the host's FontSettingListener, with no confirm step. Tick and highlight state is drawn
 * by looking up views in the inflated layout, so the helpers work only after onCreateDialog has
 * set the view field.
 */
package mam.reader.ilibrary.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import mam.reader.ikaltara.R;
import mam.reader.ilibrary.view.MocoTextView;

public class FontSetting extends DialogFragment implements SeekBar.OnSeekBarChangeListener, View.OnClickListener, AdapterView.OnItemSelectedListener, DialogInterface.OnShowListener{
	
	private View view;
	int fontSize;
	String fontFamily;
	float lineHeight;
	FontSettingListener listener;
	/**
	 * Order matters here: index i in fontTypes, ivFontTypeIds and ivFontTypeIds2 must describe the
	 * same family. A spinner position is also used directly as an index into fontTypes.
	 */
	String[] fontTypes = {"default", "avenir", "georgia", "verdana"};
	int[] ivFontTypeIds = {R.id.font_setting_ivDefault, R.id.font_setting_ivAvenir, R.id.font_setting_ivGeorgia, R.id.font_setting_ivVerdana};
	int[] ivFontTypeIds2 = {R.id.font_setting_tvDefault, R.id.font_setting_tvAvenir, R.id.font_setting_tvGeorgia, R.id.font_setting_tvVerdana};

	/**
	 * Tick images for the three spacing buttons, which onClick maps to 1.3, 1.5 and 1.7.
	 */
	int[] ivLineSpaceings = {R.id.font_setting_ivThickSpacing1, R.id.font_setting_ivThickSpacing1_5, R.id.font_setting_ivThickSpacing2};
	private ImageView ivAvenir;
	private ImageView ivDefault;
	private ImageView iv1;
	private ImageView iv15;
	private ImageView iv2;
	private ImageView ivGeorgia;
	private ImageView ivVerdana;
	/**
	 * Position of the family highlighted in the spinner drop-down. Both the adapter's changeColor
	 * and onItemSelected write it.
	 */
	int spinnerPos = 0;


	public FontSetting() {
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must implement FontSettingListener, otherwise this cast throws
		// ClassCastException.
		listener = (FontSettingListener) activity;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		// Missing keys fall back to Bundle defaults of 0, null and 0.0f. A null family then ticks
		// the default font, and 0.0f ticks the middle spacing.
		fontSize = args.getInt("fontSize");
		fontFamily = args.getString("fontFamily");
		lineHeight = args.getFloat("lineHeight");

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		view = LayoutInflater.from(getActivity()).inflate(R.layout.font_setting, null);

		ImageButton btnClose = (ImageButton)view.findViewById(R.id.font_setting_ibClose);
		btnClose.setOnClickListener(this);
		
		SeekBar sizeSeeker = (SeekBar)view.findViewById(R.id.font_setting_seek_fontsize);
		Spinner spinner = (Spinner)view.findViewById(R.id.font_setting_spinnerFont);
		FontAdapter adapter = new FontAdapter(getActivity(), R.layout.font_choice_item, fontTypes);
		spinner.setAdapter(adapter);
		spinner.setOnItemSelectedListener(this);
		
		MocoTextView def = (MocoTextView)view.findViewById(R.id.font_setting_tvDefault);
		MocoTextView avenir = (MocoTextView)view.findViewById(R.id.font_setting_tvAvenir);
		MocoTextView georgia = (MocoTextView)view.findViewById(R.id.font_setting_tvGeorgia);
		MocoTextView verdana = (MocoTextView)view.findViewById(R.id.font_setting_tvVerdana);
		
		ivDefault = (ImageView)view.findViewById(R.id.font_setting_ivDefault);
		ivAvenir = (ImageView)view.findViewById(R.id.font_setting_ivAvenir);
		ivGeorgia = (ImageView)view.findViewById(R.id.font_setting_ivGeorgia);
		ivVerdana = (ImageView)view.findViewById(R.id.font_setting_ivVerdana);
		
		ImageButton spacing1 = (ImageButton)view.findViewById(R.id.font_setting_ibSpacing1);
		ImageButton spacing1_5 = (ImageButton)view.findViewById(R.id.font_setting_ibSpacing1_5);
		ImageButton spacing2 = (ImageButton)view.findViewById(R.id.font_setting_ibSpacing2);
		
		iv1 = (ImageView)view.findViewById(R.id.font_setting_ivThickSpacing1);
		iv15 = (ImageView)view.findViewById(R.id.font_setting_ivThickSpacing1_5);
		iv2 = (ImageView)view.findViewById(R.id.font_setting_ivThickSpacing2);
		
		// The size maps to a seek position by remainder and then halving: 16 gives 16 % 12 = 4,
		// then 4 / 2 = 2, while 24 gives 0. This runs before the change listener is attached, so
		// the initial position is not reported back.
		sizeSeeker.setProgress(fontSize%12/2);	
		
		tickFontType(getFontFamilyTickId(fontFamily));
		tickLineSpace(getLineSpaceTickId(lineHeight));
		
		// Finds the spinner index of the current family, ignoring case. On a match, count stops
		// there. With no match it ends at fontTypes.length (4), and the changeColor call below
		// then sets a position that no drop-down row has, so no row is highlighted.
		int count = 0;
		for (String ft : fontTypes) {
			
			if(ft.equalsIgnoreCase(fontFamily)){
				adapter.changeColor(count);
				spinner.setSelection(count);
				break;
			}
			
			count++;
		}
		adapter.changeColor(count);
		
		sizeSeeker.setOnSeekBarChangeListener(this);
		def.setOnClickListener(this);
		avenir.setOnClickListener(this);
		georgia.setOnClickListener(this);
		verdana.setOnClickListener(this);
		spacing1.setOnClickListener(this);
		spacing1_5.setOnClickListener(this);
		spacing2.setOnClickListener(this);
		builder.setView(view);
		AlertDialog dialog = builder.create();
		dialog.setOnShowListener(this);
		return dialog;
	}
	
	/**
	 * Uses an exact, case-sensitive match. Null maps to the default tick, and any other unmatched
	 * name maps to the Verdana tick.
	 */
	int getFontFamilyTickId(String name){
		if(name == null || name.equals("default")){
			return R.id.font_setting_ivDefault;
		}
		else if(name.equals("avenir")){
			return R.id.font_setting_ivAvenir;
		}
		else if(name.equals("georgia")){
			return R.id.font_setting_ivGeorgia;
		}
		else{
			return R.id.font_setting_ivVerdana;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.font_setting_ibClose:
			dismiss();
			break;

		case R.id.font_setting_tvDefault:
			listener.onFontTypeChanged("default");
			changeTextColor(R.id.font_setting_tvDefault);
			tickFontType(R.id.font_setting_ivDefault);
			break;
		case R.id.font_setting_tvAvenir:
			listener.onFontTypeChanged("Avenir");
			changeTextColor(R.id.font_setting_tvAvenir);
			tickFontType(R.id.font_setting_ivAvenir);
			break;
		case R.id.font_setting_tvGeorgia:
			listener.onFontTypeChanged("Georgia");
			changeTextColor(R.id.font_setting_tvGeorgia);
			tickFontType(R.id.font_setting_ivGeorgia);
			break;
		case R.id.font_setting_tvVerdana:
			listener.onFontTypeChanged("Verdana");
			changeTextColor(R.id.font_setting_tvVerdana);
			tickFontType(R.id.font_setting_ivVerdana);
			break;

		case R.id.font_setting_ibSpacing1:
			listener.onLineSpaceChanged(1.3f);
			tickLineSpace(R.id.font_setting_ivThickSpacing1);
			break;
		case R.id.font_setting_ibSpacing1_5:
			listener.onLineSpaceChanged(1.5f);
			tickLineSpace(R.id.font_setting_ivThickSpacing1_5);
			break;
		case R.id.font_setting_ibSpacing2:
			listener.onLineSpaceChanged(1.7f);
			tickLineSpace(R.id.font_setting_ivThickSpacing2);
			break;

		default:
			break;
		}
	}
	
	/**
	 * Shows only the tick whose id matches and hides the other three. An id not in ivFontTypeIds
	 * hides them all.
	 */
	void tickFontType(int viewId) {
		for (int id : ivFontTypeIds) {
			ImageView iv = (ImageView)view.findViewById(id);
			if(viewId == id){
				iv.setVisibility(View.VISIBLE);
			}
			else{
				iv.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Colours the matching label light blue (RGB 0, 168, 255) and resets the others to black, so
	 * at most one label stands out.
	 */
	void changeTextColor(int id){
		for (int i : ivFontTypeIds2) {
			TextView textView = (MocoTextView)view.findViewById(i);
			if(id == i){
				textView.setTextColor(Color.rgb(0, 168, 255));
			}
			else{
				textView.setTextColor(Color.BLACK);
			}
				
		}
	}
	
	/**
	 * Uses the same pattern as tickFontType, applied to the three spacing ticks.
	 */
	void tickLineSpace(int viewId) {
		for (int id : ivLineSpaceings) {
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
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Passes the raw seek position rather than a point size, so the listener applies its own
		// mapping. It fires for user drags and for programmatic changes alike.
		listener.onFontSizeChanged(progress);
	}
	
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		
	}
	
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		
	}
	
	

	@Override
	public void onItemSelected(AdapterView<?> parent, View v, int pos,
			long id) {
		// Recording the position keeps the drop-down highlight on the chosen family the next time
		// the list opens.
		spinnerPos = pos;
		listener.onFontTypeSelected(fontTypes[pos]);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		
	}
	
	public interface FontSettingListener{
		public void onFontSizeChanged(int size);
		public void onFontTypeChanged(String font);
		public void onLineSpaceChanged(float space);
		public void onFontTypeSelected(String font);
	}
	
	/**
	 * Backed by the items array rather than the superclass list, since the super call passes no
	 * objects, so getCount and getItem must stay overridden.
	 */
	class FontAdapter extends ArrayAdapter<String>{
		
		Context mContext;
		String[] items;
		Holder holder;
		Holder holder2;
		
		
		public FontAdapter(Context context, int resource,  String[] objects) {
			super(context, resource);
			this.mContext = context;
			this.items = objects;
		}
		
		@Override
		public int getCount() {
			return items.length;
		}
		
		@Override
		public String getItem(int position) {
			return items[position];
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if(v==null){
				v = LayoutInflater.from(mContext).inflate(R.layout.font_choice_item, null);
				holder = new Holder();
				v.setTag(holder);
			}
			
			holder = (Holder)v.getTag();
			holder.tvFont = (MocoTextView)v.findViewById(R.id.font_choice_item_tvFont);
			holder.tvFont.setText(items[position]);
			// The closed spinner always shows its text in blue; only the drop-down rows vary in
			// colour.
			holder.tvFont.setTextColor(getResources().getColor(R.color.blue));
			return v;
		}
		
		/**
		 * Stores the highlighted position in the dialog's spinnerPos and redraws, and
		 * getDropDownView reads that value.
		 */
		public void changeColor(int pos){
			spinnerPos = pos;
			notifyDataSetChanged();
		}
		
		@Override
		public View getDropDownView(int position, View convertView,
				ViewGroup parent) {
			View v = convertView;
			if(v==null){
				v = LayoutInflater.from(mContext).inflate(R.layout.font_choice_item, null);
				holder2 = new Holder();
				v.setTag(holder2);
			}
			
			holder2 = (Holder)v.getTag();
			holder2.tvFont = (MocoTextView)v.findViewById(R.id.font_choice_item_tvFont);
			holder2.tvFont.setText(items[position]);
			// Only the row at spinnerPos is blue. The others are set to black explicitly because
			// rows are recycled.
			if(position == spinnerPos){
				holder2.tvFont.setTextColor(getResources().getColor(R.color.blue));
				
			}
			else{
				holder2.tvFont.setTextColor(Color.BLACK);
				
			}
			return v;
		}
		
		class Holder{
	        MocoTextView tvFont;
	    }
		
	}

	@Override
	public void onShow(DialogInterface dialogInterface) {
		// Docks the dialog to the bottom edge at full width and content height, applied once the
		// dialog is showing.
		Window window = getDialog().getWindow();
	    
	    WindowManager.LayoutParams params = window.getAttributes();
		params.horizontalWeight = 1.0f;
		params.gravity = Gravity.BOTTOM;  
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
	    params.width = WindowManager.LayoutParams.MATCH_PARENT;
	    params.horizontalMargin = 0f;
		
	    window.setAttributes(params);
		
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
	}

	/**
	 * Uses exact float comparison. 1.3f picks the first tick, 1.5f or anything under 1.3f picks
	 * the middle one, and everything else picks the third. For example, a missing value (0.0f)
	 * shows the 1.5 tick and 1.7f shows the third.
	 */
	int getLineSpaceTickId(float value){
		if( value==1.3f)
			return R.id.font_setting_ivThickSpacing1;
		else if(value == 1.5f || value < 1.3f)
			return R.id.font_setting_ivThickSpacing1_5;
		else
			return R.id.font_setting_ivThickSpacing2;
		
	}
	
}
