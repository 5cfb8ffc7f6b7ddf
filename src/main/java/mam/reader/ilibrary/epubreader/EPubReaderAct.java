/*
 * Opens the book file as a ZipFile for the activity's whole lifetime and reads its structure once
 * in open(). The WebView then loads every chapter and its resources from that zip through the BASE
 * pseudo-host. current holds the zero-based spine index, and show() is the single path that
 * renders a chapter, page counter and bookmark label. Font and theme listeners change fields and
 * call apply(), which saves the settings and re-renders only when the generated CSS changes.
 * Bookmarks live in a BMDatabase record keyed by the file path and store one-based pages.
 */
package mam.reader.ilibrary.epubreader;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.Settings;
import android.util.Xml;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.radaee.pdf.BMDatabase;

import org.apache.commons.io.IOUtils;
import org.xmlpull.v1.XmlPullParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import mam.reader.ikaltara.R;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.model.Bookmark;
import mam.reader.ilibrary.model.Chapter;
import mam.reader.ilibrary.model.book.BookItem;
import mam.reader.ilibrary.pdfreader.MemoAct;
import mam.reader.ilibrary.pdfreader.TOCActivity;
import mam.reader.ilibrary.setting.FontSetting;
import mam.reader.ilibrary.setting.ThemeSetting;

/**
 * EPUB reader. The rebuilt .epub ("result") is read in place as a zip: container.xml names the
 * OPF, whose spine gives the chapters in order, shown one at a time in a WebView; the NCX gives the
 * table of contents. Chapter and bookmark pages are one-based spine positions.
 */
public class EPubReaderAct extends FragmentActivity implements FontSetting.FontSettingListener, ThemeSetting.ThemeSettingListener {

	/**
	 * Each chapter is loaded under this host, so its relative links resolve to BASE URLs, which
	 * the client below maps back to zip entries.
	 */
	static final String BASE = "https://book.invalid/";
	static final int REQUEST_TOC = 1;

	AksaramayaApp app;
	SharedPreferences prefs;
	ZipFile zip;
	WebView webView;
	TextView tvPage;
	Button btnBookmark;
	BMDatabase bmDatabase;
	String path;
	long bookId;
	ArrayList<String> spine = new ArrayList<>();
	ArrayList<Chapter> chapters = new ArrayList<>();
	/**
	 * current is the zero-based spine index. The page counter, chapters and bookmarks use current
	 * + 1.
	 */
	int current;
	/**
	 * -1 means the user has not moved the brightness slider; openTheme then passes the system
	 * brightness instead.
	 */
	int fontSize, brightness = -1;
	float lineHeight;
	/**
	 * css is the stylesheet of the chapter on screen, so apply() can tell whether a setting
	 * changed the output.
	 */
	String fontFamily, theme, css;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.epub_reader_act);
		// FLAG_SECURE blocks screenshots and screen recording of the reader.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
		app = (AksaramayaApp) getApplication();
		prefs = app.getSharedPreferences();
		fontSize = prefs.getInt("epub_font_size", 16);
		fontFamily = prefs.getString("epub_font_family", "default");
		lineHeight = prefs.getFloat("epub_line_height", 1.5f);
		theme = prefs.getString("epub_theme", "day");

		path = getIntent().getStringExtra("result");
		// The "book" extra is required; only its book id is kept, for the TOC and memo screens.
		bookId = ((BookItem) getIntent().getParcelableExtra("book")).getBook().getId();
		((TextView) findViewById(R.id.epub_reader_tvTitle)).setText(getIntent().getStringExtra("content_title"));
		tvPage = (TextView) findViewById(R.id.epub_reader_tvPage);
		btnBookmark = (Button) findViewById(R.id.epub_reader_btnBookmark);
		webView = (WebView) findViewById(R.id.epub_reader_web);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
				ZipEntry entry = url.startsWith(BASE) ? zip.getEntry(Uri.parse(url).getPath().substring(1)) : null;
				try {
					// The MIME type is guessed from the entry name, and the charset is left to the
					// WebView.
					return entry == null ? null : new WebResourceResponse(URLConnection.guessContentTypeFromName(entry.getName()), null, zip.getInputStream(entry));
				} catch (IOException e) {
					return null;
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Every link is consumed. Only links to spine files move to another chapter, at
				// its top, because getPath drops any "#fragment"; all other links do nothing.
				int index = url.startsWith(BASE) ? spine.indexOf(Uri.parse(url).getPath().substring(1)) : -1;
				if (index > -1)
					show(index);
				return true;
			}
		});

		bmDatabase = new BMDatabase();
		bmDatabase.OpenOrCreate(getFilesDir().getPath() + "/ibookmarks");
		try {
			// The order matters: the zip must be open before open() reads it, and the spine must
			// be filled before show(0). Any failure, including an empty spine, ends in the toast
			// and finish().
			zip = new ZipFile(path);
			open();
			show(0);
		} catch (Exception e) {
			e.printStackTrace();
			app.shortToast("Buku tidak dapat dibuka");
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			if (zip != null)
				zip.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	void open() throws Exception {
		String opf = null;
		XmlPullParser p = parser("META-INF/container.xml");
		// Stops at the first rootfile. Without one, opf stays null and the next parser call
		// throws, which onCreate catches.
		for (int e = p.getEventType(); opf == null && e != XmlPullParser.END_DOCUMENT; e = p.next())
			if (e == XmlPullParser.START_TAG && p.getName().equals("rootfile"))
				opf = p.getAttributeValue(null, "full-path");

		// items maps manifest ids to zip paths. Each spine itemref is looked up as it is read, so
		// its manifest item must appear earlier.
		HashMap<String, String> items = new HashMap<>();
		String ncx = null;
		p = parser(opf);
		for (int e = p.getEventType(); e != XmlPullParser.END_DOCUMENT; e = p.next()) {
			if (e != XmlPullParser.START_TAG)
				continue;
			if (p.getName().equals("item")) {
				String href = resolve(opf, p.getAttributeValue(null, "href"));
				items.put(p.getAttributeValue(null, "id"), href);
				if ("application/x-dtbncx+xml".equals(p.getAttributeValue(null, "media-type")))
					ncx = href;
			} else if (p.getName().equals("itemref")) {
				spine.add(items.get(p.getAttributeValue(null, "idref")));
			}
		}

		if (ncx != null) {
			p = parser(ncx);
			String text = null;
			int depth = 0;
			// depth counts open navPoint elements. text keeps the most recent label, so each
			// content entry takes the label read just before it. Content outside any navPoint is
			// skipped.
			for (int e = p.getEventType(); e != XmlPullParser.END_DOCUMENT; e = p.next()) {
				if (e == XmlPullParser.END_TAG && p.getName().equals("navPoint"))
					depth--;
				else if (e != XmlPullParser.START_TAG)
					continue;
				else if (p.getName().equals("navPoint"))
					depth++;
				else if (p.getName().equals("text"))
					text = p.nextText();
				else if (p.getName().equals("content") && depth > 0) {
					// Targets that are not in the spine are dropped. page + 1 turns the spine
					// index into a one-based chapter page, and depth becomes the chapter level.
					int page = spine.indexOf(resolve(ncx, p.getAttributeValue(null, "src")));
					if (page > -1)
						chapters.add(make(Chapter.CREATOR, text, page + 1, depth));
				}
			}
		}
		// Without a usable NCX, each spine file becomes a level-1 chapter titled "Bagian n".
		if (chapters.isEmpty())
			for (int i = 0; i < spine.size(); i++)
				chapters.add(make(Chapter.CREATOR, "Bagian " + (i + 1), i + 1, 1));
	}

	XmlPullParser parser(String name) throws Exception {
		XmlPullParser p = Xml.newPullParser();
		p.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
		// A null encoding lets the parser take the charset from the XML declaration.
		p.setInput(zip.getInputStream(zip.getEntry(name)), null);
		return p;
	}

	/** The zip entry that href, relative to the file "from", names. */
	static String resolve(String from, String href) throws Exception {
		// dir is everything up to and including the last "/" of from, or "" when from has none.
		// From "OEBPS/Text/ch1.xhtml", the href "../Images/a%20b.png#x" becomes
		// "OEBPS/Text/../Images/a b.png", and normalize() gives "OEBPS/Images/a b.png".
		String dir = from.substring(0, from.lastIndexOf('/') + 1);
		return new URI(null, null, dir + Uri.decode(href.split("#")[0]), null).normalize().getPath();
	}

	/** Chapter and Bookmark are built only from parcels: a string, then ints. */
	static <T> T make(Parcelable.Creator<T> creator, String text, int... values) {
		// Values are written in the order the creator reads them: Chapter takes text, page, depth
		// and Bookmark takes text, page. Reordering breaks both.
		Parcel parcel = Parcel.obtain();
		parcel.writeString(text);
		for (int value : values)
			parcel.writeInt(value);
		// The data position is rewound so the creator reads from the start of what was written.
		parcel.setDataPosition(0);
		T t = creator.createFromParcel(parcel);
		parcel.recycle();
		return t;
	}

	void show(int index) {
		// current and css are updated before rendering, so apply() always compares against the
		// chapter on screen.
		current = index;
		css = css();
		String name = spine.get(index);
		String html;
		try (InputStream in = zip.getInputStream(zip.getEntry(name))) {
			html = IOUtils.toString(in, "UTF-8");
		} catch (IOException e) {
			// A read failure shows the exception text in place of the chapter.
			html = e.toString();
		}
		String style = "<style>" + css + "</style>";
		// The style is inserted just before </head>, after the book's own head styles, so it wins
		// ties in the CSS cascade. A file with no head gets the style at the front.
		int head = html.indexOf("</head>");
		html = head < 0 ? style + html : html.substring(0, head) + style + html.substring(head);
		// The base URL is the chapter's own address, with "/" kept unencoded, so relative paths
		// resolve from the chapter's folder and the interceptor above serves them.
		webView.loadDataWithBaseURL(BASE + Uri.encode(name, "/"), html, "text/html", "UTF-8", null);
		tvPage.setText((index + 1) + " / " + spine.size());
		btnBookmark.setText(bookmarkIndex() > -1 ? "Hapus Penanda" : "Tandai");
	}

	String css() {
		// "night" and "sephia" have their own colours, and any other value falls back to day.
		// colors[0] is the background and colors[1] is the text.
		String[] colors = theme.equalsIgnoreCase("night") ? new String[]{"#000000", "#DDDDDD"}
				: theme.equalsIgnoreCase("sephia") ? new String[]{"#F4ECD8", "#5B4636"} : new String[]{"#FFFFFF", "#000000"};
		// The defaults give
		// "body{font-size:16px;line-height:1.5;background:#FFFFFF;color:#000000}". "default" adds
		// no font-family.
		return "body{font-size:" + fontSize + "px;line-height:" + lineHeight + ";background:" + colors[0] + ";color:" + colors[1]
				+ (fontFamily.equalsIgnoreCase("default") ? "" : ";font-family:" + fontFamily) + "}";
	}

	/** Saves the settings and reloads the chapter when they change the page's style. */
	void apply() {
		// When nothing visible changes, the preferences are not saved and the chapter is not
		// reloaded.
		if (css().equals(css))
			return;
		prefs.edit().putInt("epub_font_size", fontSize).putString("epub_font_family", fontFamily)
				.putFloat("epub_line_height", lineHeight).putString("epub_theme", theme).apply();
		show(current);
	}

	String caption(int index) {
		// Returns the first chapter whose one-based page equals index + 1, falling back to "Bagian
		// n".
		for (Chapter chapter : chapters)
			if (chapter.getPage() == index + 1)
				return chapter.getTitle();
		return "Bagian " + (index + 1);
	}

	int bookmarkIndex() {
		// Every access opens the record for the book's path and closes it afterwards. The result
		// is the first bookmark on the current page, or -1 if there is none.
		long rec = bmDatabase.RecOpen(path);
		int index = -1;
		for (int i = 0; index < 0 && i < bmDatabase.RecGetCount(rec); i++)
			if (bmDatabase.RecItemGetPage(rec, i) == current + 1)
				index = i;
		bmDatabase.RecClose(rec);
		return index;
	}

	public void back(View v) {
		finish();
	}

	public void previous(View v) {
		if (current > 0)
			show(current - 1);
	}

	public void next(View v) {
		if (current < spine.size() - 1)
			show(current + 1);
	}

	public void toggleBookmark(View v) {
		long rec = bmDatabase.RecOpen(path);
		// Removes the bookmark on this page if there is one. Otherwise it inserts one named after
		// the chapter with the one-based page.
		int index = bookmarkIndex();
		if (index > -1)
			bmDatabase.RecItemRemove(rec, index);
		else
			bmDatabase.RecItemInsert(rec, caption(current), current + 1);
		bmDatabase.RecClose(rec);
		// The label is read again after RecClose, so it reflects the saved state.
		btnBookmark.setText(bookmarkIndex() > -1 ? "Hapus Penanda" : "Tandai");
	}

	public void openToc(View v) {
		ArrayList<Bookmark> bookmarks = new ArrayList<>();
		long rec = bmDatabase.RecOpen(path);
		// Bookmarks are copied into Parcelables because TOCActivity receives them as a list extra.
		for (int i = 0; i < bmDatabase.RecGetCount(rec); i++)
			bookmarks.add(make(Bookmark.CREATOR, bmDatabase.RecItemGetName(rec, i), bmDatabase.RecItemGetPage(rec, i)));
		bmDatabase.RecClose(rec);
		Intent intent = new Intent(this, TOCActivity.class);
		intent.putParcelableArrayListExtra("chapters", chapters);
		intent.putParcelableArrayListExtra("bookmarks", bookmarks);
		intent.putExtra("book_id", bookId);
		startActivityForResult(intent, REQUEST_TOC);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_TOC && resultCode == RESULT_OK) {
			// The TOC returns a one-based page, and subtracting 1 gives the spine index show()
			// expects.
			if (data.hasExtra("selectedChapter"))
				show(((Chapter) data.getParcelableExtra("selectedChapter")).getPage() - 1);
			else
				show(((Bookmark) data.getParcelableExtra("selectedBookmark")).getPage() - 1);
		}
	}

	public void addMemo(View v) {
		Intent intent = new Intent(this, MemoAct.class);
		intent.putExtra("bookId", bookId);
		intent.putExtra("title", caption(current));
		// The chapter is identified by its zip path in the spine.
		intent.putExtra("chapter", spine.get(current));
		startActivity(intent);
	}

	public void openFont(View v) {
		Bundle args = new Bundle();
		args.putInt("fontSize", fontSize);
		args.putString("fontFamily", fontFamily);
		args.putFloat("lineHeight", lineHeight);
		FontSetting fontSetting = new FontSetting();
		fontSetting.setArguments(args);
		fontSetting.show(getSupportFragmentManager(), "font-setting");
	}

	public void openTheme(View v) {
		Bundle args = new Bundle();
		args.putString("theme", theme);
		// 255 is used when the system value cannot be read.
		args.putInt("brightness", brightness > -1 ? brightness : Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 255));
		ThemeSetting themeSetting = new ThemeSetting();
		themeSetting.setArguments(args);
		themeSetting.show(getSupportFragmentManager(), "theme-setting");
	}

	/** FontSetting sends its seek position: 0 is 12px, each step 2px more. */
	@Override
	public void onFontSizeChanged(int size) {
		// A seek position of 2 gives 12 + 4 = 16px.
		fontSize = 12 + size * 2;
		apply();
	}

	@Override
	public void onFontTypeChanged(String font) {
		fontFamily = font.toLowerCase();
		apply();
	}

	@Override
	public void onLineSpaceChanged(float space) {
		lineHeight = space;
		apply();
	}

	@Override
	public void onFontTypeSelected(String font) {
		// Selecting a font and changing a font are handled the same way.
		onFontTypeChanged(font);
	}

	@Override
	public void onThemeChanged(String theme) {
		this.theme = theme;
		apply();
	}

	/** 0 to 255, as the system's screen brightness. */
	@Override
	public void onBrightnessChanged(int brightness) {
		this.brightness = brightness;
		WindowManager.LayoutParams params = getWindow().getAttributes();
		// Dividing by 255 maps to the window's 0 to 1 range: 128 gives about 0.502.
		params.screenBrightness = brightness / 255f;
		getWindow().setAttributes(params);
	}
}
