/*
 * Shows a PDF whose path and password arrive as intent extras, using a PDFReader view that reports
 * page changes and taps back to this activity. On open it jumps to the page stored in the local
 * last-read database, and it saves the current page there again on back, on the back button and on
 * close. Each page change shows a page toast, updates the bookmark icon from a BMDatabase file on
 * external storage and sends a read-percentage request to the server. The zero-based page_no, set
 * only in OnPageChanged, is the state shared by bookmarking, last-read saving and instance-state
 * saving. The table of contents and bookmark list open PDFTocBmActivity, whose chosen page comes
 * back through onActivityResult.
 */
package mam.reader.ilibrary.pdfreader;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.radaee.pdf.BMDatabase;
import com.radaee.pdf.Document;
import com.radaee.pdf.Global;
import com.radaee.pdf.Page;
import com.radaee.preference.PreferenceManager;
import com.radaee.view.PDFVPage;

import java.util.ArrayList;

import mam.reader.ikaltara.R;
import mam.reader.ilibrary.API.API;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.db.DBLastRead;
import mam.reader.ilibrary.fragment.ListDialogFragment;
import mam.reader.ilibrary.model.LastRead;
import mam.reader.ilibrary.model.TocOrBm;
import mam.reader.ilibrary.olcm.WifiBroadcastReceiver;
import mam.reader.ilibrary.olcm.WifiDetectDialog;

import org.json.JSONException;
import org.json.JSONObject;

/***
 * Reading PDF Activity
 *
 */
public class PDFReaderAct extends FragmentActivity implements PDFReader.PDFReaderListener, View.OnClickListener,
		SeekBar.OnSeekBarChangeListener, ListDialogFragment.ListDialogListener, PDFOptionDialog.PDFOptionDialogListener,
		WifiDetectDialog.WifiDetectDialogListener, WifiBroadcastReceiver.WifiReceiverListener {
	AksaramayaApp app;
	String pdfPath, pdfPassword;

	/**
	 * Server-side item key, sent as "key" in progress updates and used to look up and store
	 * last-read pages.
	 */
	long bookId;

	FragmentActivity mContext;
	ArrayList<LastRead> lastReads;

	PDFReader pdfView;
	Document doc;
	Toast toast;
	BMDatabase bmDatabase;
	View topBar, bottomBar, container;
	ImageButton ivToc, ivView, ivBookmark, btnBack;
	/**
	 * Zero-based index of the page on screen; it stays 0 until the first OnPageChanged.
	 */
	int page_no;

	/**
	 * Dark-background flag set by onSwitch and handed to the option dialog so it shows the current
	 * state.
	 */
	boolean switched;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rpdf_reader);
		container=findViewById(R.id.container);

		app = (AksaramayaApp) getApplication();
		mContext=this;

		// license values must be stored before Global.Init
		if (!PreferenceManager.Companion.getInstance().getString("license_key","").equals("Example Publisher Ltd.")){
			//SET DUMMY VALUE
			PreferenceManager.Companion.getInstance().putString("license_company", "Example Publisher Ltd.");
			PreferenceManager.Companion.getInstance().putString("license_email", "license@mail.example");
			PreferenceManager.Companion.getInstance().putString("license_key", "YOUR-LICENSE-KEY");
			PreferenceManager.Companion.getInstance().putInt("license_type", 1);
		}

		Global.Init(this);

		pdfView = (PDFReader) findViewById(R.id.rpdf_reader_pdfreader);
		doc = new Document();

		// FLAG_SECURE keeps screenshots and screen recording from capturing the page content.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

		///get intented extra
		bookId = getIntent().getExtras().getLong("bookId");
		pdfPath = getIntent().getExtras().getString("PDFPath");
		pdfPassword = getIntent().getExtras().getString("PDFPswd");

		//OPEN THE DOCUMENT
		int openResult = doc.Open(pdfPath, pdfPassword);
		// A non-zero result means the open failed; returning right after finish() leaves views,
		// listeners and the bookmark database unset, and onDestroy then closes the unused
		// Document.
		if (openResult != 0) {
			Toast.makeText(this, "Unable to open document", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		// Passing this as listener routes page changes and taps to OnPageChanged and OnSingleTap
		// below.
		pdfView.PDFOpen(doc, true, this);

		//SET VIEW
		pdfView.PDFSetView(app.getSharedPreferences().getInt("pdf_view_type", PDFReader.VERTICAL));

		/***
		 * Toolbar control
		 */
		topBar = findViewById(R.id.rpdf_reader_bar_top);
		bottomBar = findViewById(R.id.rpdf_reader_bar_bottom);
		ivToc = (ImageButton) findViewById(R.id.rpdf_reader_ivToc);
		ivView = (ImageButton) findViewById(R.id.rpdf_reader_ivView);
		ivBookmark = (ImageButton) findViewById(R.id.rpdf_reader_ivBookmark);

		ivToc.setOnClickListener(this);
		ivView.setOnClickListener(this);
		ivBookmark.setOnClickListener(this);
		//close btn
		btnBack = (ImageButton) findViewById(R.id.rpdf_reader_btnBack);
		btnBack.setOnClickListener(this);

		//BOOKMARK OPEN
		bmDatabase = new BMDatabase();
		// One bookmark file at the root of external storage holds every book; records inside it
		// are keyed by pdfPath through RecOpen.
		bmDatabase.OpenOrCreate(Environment.getExternalStorageDirectory().getPath() + "/ibookmarks");

		// Jumps to the stored last-read page; any page saved in instance state is applied later in
		// onRestoreInstanceState and wins.
		getLastRead();
	}

	// do last page save
	@Override
	public void onBackPressed() {

		// super finishes the activity first, but page_no still holds the last page, so the save
		// that follows records the right value.
		super.onBackPressed();
		saveLastRead();
	}



	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Page and zoom are stored so that onRestoreInstanceState can reapply them once onCreate
		// has reopened the document.
		outState.putInt("pageNo", page_no);
		outState.putFloat("scale", pdfView.getPDFView().vGetScale());
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		if (null != pdfView) {
			pdfView.PDFGotoPage(savedInstanceState.getInt("pageNo"));
			pdfView.PDFSetScale(savedInstanceState.getFloat("scale"));
		}
	}

	void toggleBar() {

		// The bottom bar's state decides both bars, so they always show or hide together;
		// INVISIBLE keeps their layout space.
		if (View.VISIBLE == bottomBar.getVisibility()) {
			topBar.setVisibility(View.INVISIBLE);
			bottomBar.setVisibility(View.INVISIBLE);
		} else {
			topBar.setVisibility(View.VISIBLE);
			bottomBar.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();

	}

	@Override
	protected void onDestroy() {
		if (doc != null) {
			doc.Close();
			// Setting doc to null after Close keeps a second onDestroy pass from closing it again.
			doc = null;
		}
		super.onDestroy();
	}

	// PdfView Listener Methods =========================================
	@Override
	public void OnPageChanged(int pageno) {

		// page number
		if (null != toast) toast.cancel();
		// The previous toast is cancelled so that fast paging doesn't queue messages; pageno 4 in
		// a 10-page book shows "5 of 10".
		toast = Toast.makeText(this, pageno + 1 + " of " + pdfView.PDFGetDoc().GetPageCount(), Toast.LENGTH_SHORT);
		toast.show();
		page_no = pageno;

		// check bookmarked or not
		if (isBookmarked(page_no) > -1) {
			ivBookmark.setImageDrawable(getResources().getDrawable(R.drawable.bookmark_active));
		} else {
			ivBookmark.setImageDrawable(getResources().getDrawable(R.drawable.bookmark_inactive));
		}

		// Every page change, including the jump made on open, sends one network request.
		updateReadProgress(pageno);
	}

	void updateReadProgress(int page) {
		JSONObject params = new JSONObject();
		try {
			params.put("access_token", app.getToken());
			params.put("type", "Book");
			params.put("key", bookId);
			// Integer percentage from the zero-based page: page 4 of 10 gives 4*100/10 = 40.
			params.put("read_percentage", page * 100 / doc.GetPageCount());
		} catch (JSONException e) {
			// A failed put is only logged, and the request is still sent with the fields already
			// added.
			e.printStackTrace();
		}

		// Both success and failure are only logged; nothing is retried or shown to the user.
		Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				app.log(this, response.toString());
			}
		};

		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				app.log(this, error.toString());
			}
		};

		JsonObjectRequest request = new JsonObjectRequest(app.getBaseUrl() + API.ITEM_UPDATE_READING_PERCENT,
				params, listener, errorListener);

		app.log(this, request.getUrl());
		app.getRequestQueue().add(request);
	}

	@Override
	public void OnSingleTap() {
		toggleBar();
	}

	// end PdfView Listener Methods =========================================

	@Override
	public void onClick(View v) {

		if (v == ivToc) {
			Intent intent = new Intent(this, PDFTocBmActivity.class);

			//GET TOC DATA
			ArrayList<TocOrBm> tocs = new ArrayList<TocOrBm>();
			// Only the chain reached through GetNext is collected, each entry holding its
			// destination page and title.
			Document.Outline outline = doc.GetOutlines();
			int i = 0;
			if (null != outline)
				while (null != outline) {
					tocs.add(i, new TocOrBm(outline.GetDest(), outline.GetTitle()));
					outline = outline.GetNext();
					i++;
				}

			//GET BOOKMARK DATA
			ArrayList<TocOrBm> bms = new ArrayList<TocOrBm>();
			// Bookmarks are looked up by file path, so the same book opened from another path
			// shows a separate bookmark list.
			long book_id = bmDatabase.RecOpen(pdfPath);

			int bms_cnt = bmDatabase.RecGetCount(book_id);
			if (bms_cnt > 0) {
				for (int kk = 0; kk < bms_cnt; kk++) {
					bms.add(kk, new TocOrBm(bmDatabase.RecItemGetPage(book_id,
							kk), bmDatabase.RecItemGetName(book_id, kk)));
				}
			}

			//START NEW ACTIVITY
			intent.putExtra("tocs", tocs);
			intent.putExtra("bms", bms);
			// Request code 1 is the one onActivityResult checks before jumping to the returned
			// page.
			startActivityForResult(intent, 1);

		} else if (v == ivView) {
			Bundle args = new Bundle();
			ArrayList<String> items = new ArrayList<String>();
			//SET TRANSITION TYPE
			items.add(getResources().getString(R.string.transition_down));
			items.add(getResources().getString(R.string.transition_to_the_side));
			items.add(getResources().getString(R.string.transition_paper));
			args.putString(ListDialogFragment.TITLE,getResources().getString(R.string.select_display));
			args.putStringArrayList(ListDialogFragment.ITEMS, items);

			PDFOptionDialog optionDialog = new PDFOptionDialog();
			// The dialog gets the current dark-mode state and reports choices back through
			// onListItemClicked, onSwitch and onClose.
			args.putBoolean("switched", switched);
			optionDialog.setArguments(args);

			optionDialog.show(getSupportFragmentManager(),"option");

		} else if (v == ivBookmark) {
			long book_id = bmDatabase.RecOpen(pdfPath);
			// Toggles the bookmark: an existing record for this page is removed, otherwise one
			// named "Page n" (one-based) is inserted with the zero-based page.
			int bm_idx = isBookmarked(page_no);
			if (bm_idx > -1) {
				bmDatabase.RecItemRemove(book_id, bm_idx);
			} else {
				bmDatabase.RecItemInsert(book_id, "Page " + (page_no + 1), page_no);
			}

			// Re-queries the database instead of trusting the branch taken, so the icon shows what
			// was actually stored.
			if (isBookmarked(page_no) > -1) {
				ivBookmark.setImageDrawable(getResources().getDrawable(R.drawable.bookmark_active));
			} else {
				ivBookmark.setImageDrawable(getResources().getDrawable(R.drawable.bookmark_inactive));
			}

		} else if (v == btnBack) {
			saveLastRead();
			finish();
		}
	}

	/**
	 * Linear scan of this file's bookmark records that returns the index of the first one on
	 * page_no, or -1 if none is. The count is read again on each pass.
	 */
	int isBookmarked(int page_no) {

		long book_id = bmDatabase.RecOpen(pdfPath);
		for (int kk = 0; kk < bmDatabase.RecGetCount(book_id); kk++)
			if (bmDatabase.RecItemGetPage(book_id, kk) == page_no)
				return kk;
		return -1;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only an OK result from the TOC/bookmark screen moves the view; leaving that screen with
		// back or its close button gives no OK result and keeps the page.
		if (requestCode == 1 && resultCode == RESULT_OK) {
			pdfView.PDFGotoPage(data.getIntExtra("page_no", 0));
		}
	}

	@Override
	public void onProgressChanged(SeekBar bar, int pos, boolean fromUser) {
		// The bar position is used directly as a zero-based page index, whether or not the user
		// moved it.
		pdfView.PDFGotoPage(pos);
	}

	@Override
	public void onStartTrackingTouch(SeekBar bar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar bar) {
	}

	@Override
	public void OnPageModified(int pageno) {
	}

	@Override
	public void OnZoomStart() {
	}

	@Override
	public void OnZoomEnd() {
	}

	@Override
	public void OnAnnotClicked(PDFVPage page, Page.Annotation annot) {
	}

	@Override
	public void OnSelectEnd(String str) {
	}

	@Override
	public void onListSelected(int id, int position) {
		SharedPreferences.Editor editor = app.getSharedPreferences().edit();
		// Positions 0 to 2 follow the order of the transition items built in onClick; any other
		// position changes nothing, though the empty edit is still committed.
		switch (position) {
			case 0:
				pdfView.PDFSetView(PDFReader.VERTICAL);
				editor.putInt("pdf_view_type", PDFReader.VERTICAL);
				break;
			case 1:
				pdfView.PDFSetView(PDFReader.HORIZONTAL);
				editor.putInt("pdf_view_type", PDFReader.HORIZONTAL);
				break;
			case 2:
				pdfView.PDFSetView(PDFReader.CURL);
				editor.putInt("pdf_view_type", PDFReader.CURL);
				break;

		}

		// commit() writes synchronously, so the choice is on disk before the next launch reads it
		// in onCreate.
		editor.commit();
	}

	@Override
	public void onListItemClicked(int position) {
		SharedPreferences.Editor editor = app.getSharedPreferences().edit();
		// Same mapping as onListSelected: positions 0 to 2 pick the vertical, horizontal or curl
		// view and save it.
		switch (position) {
			case 0:
				pdfView.PDFSetView(PDFReader.VERTICAL);
				editor.putInt("pdf_view_type", PDFReader.VERTICAL);
				break;
			case 1:
				pdfView.PDFSetView(PDFReader.HORIZONTAL);
				editor.putInt("pdf_view_type", PDFReader.HORIZONTAL);
				break;
			case 2:
				pdfView.PDFSetView(PDFReader.CURL);
				editor.putInt("pdf_view_type", PDFReader.CURL);
				break;

		}
		editor.commit();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	}

	@Override
	public void onSwitch(boolean on) {
		// Kept in a field so that the next dialog opened from ivView starts with the current
		// state.
		switched=on;
		if(switched){
			container.setBackgroundResource(R.color.black);
		}else{
			container.setBackgroundResource(R.color.white);
		}

	}

	ArrayList<LastRead> getLastRead(long id) {

		app.log(this, "BOOK ID : " + id);
		// query database
		ArrayList<LastRead> lastReads = new ArrayList<LastRead>();
		DBLastRead dbLastRead = new DBLastRead(mContext);
		// Returns the stored last-read rows for this book id as DBLastRead supplies them.
		return dbLastRead.getLastReadPdf(id);
	}

	void getLastRead() {

		lastReads = getLastRead(bookId);
		int selected_page = 0; // last page
		// The page of the last row returned wins; with rows for pages 3 then 7, the book opens at
		// 7, and with no rows it stays at 0.
		for (LastRead lastRead : lastReads) {
			app.log(this, "Page yang disimpan : " + lastRead.getBookId() + "/" + lastRead.getPage());

			selected_page = lastRead.getPage();

		}
		app.log(this, "SELECTED LAST PAGE " + selected_page);
		// go to page
		pdfView.PDFGotoPage(selected_page);
	}

	/**
	 * Writes a new row for bookId with the current zero-based page_no; getLastRead later takes the
	 * last row returned for the book.
	 */
	void saveLastRead() {

		LastRead lastRead;
		DBLastRead dbLastRead = new DBLastRead(mContext);
		lastRead = new LastRead();
		lastRead.setBookId(bookId);
		lastRead.setPage(page_no);

		app.log(this, "Path Last Read : " + bookId + "/" + page_no);
		long l = dbLastRead.insertPdf(lastRead);
		app.log(this, "Status simpan : " + l);
	}

	@Override
	public void onClose() {
		// The page is saved before leaving for the landing page, so a later reopen resumes here.
		saveLastRead();
		app.showLandingPage(mContext);
	}

	@Override
	public void onNetworkConnectionChanged(boolean isConnected) {
	}


}
