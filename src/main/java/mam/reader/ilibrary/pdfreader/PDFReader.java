/*
 * PDFOpen must run before anything shows: it stores the document and listener and resets to the
 * first page. The page, scale and mode setters only change fields and invalidate; onDraw then
 * renders the current page into a cached bitmap and centres it.
 */
package mam.reader.ilibrary.pdfreader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.radaee.pdf.Document;
import com.radaee.pdf.Page;
import com.radaee.view.PDFVPage;

/**
 * The reader view over the Radaee document: shows one page fitted to the view, turns pages with a
 * fling (up and down in VERTICAL, sideways otherwise) and reports page changes and single taps.
 */
public class PDFReader extends View {
	public static final int VERTICAL = 0;
	public static final int HORIZONTAL = 1;
	public static final int CURL = 2;

	Document doc;
	PDFReaderListener listener;
	int viewMode = VERTICAL;
	int pageNo;
	float scale = 1;
	Bitmap bitmap;
	/**
	 * -1 means no page has been rendered yet; together with bitmap it forms the render cache that
	 * onDraw checks.
	 */
	int bitmapPage = -1;
	GestureDetector detector;

	public PDFReader(Context context, AttributeSet attrs) {
		super(context, attrs);
		detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Returning true for the down event lets the detector go on to report taps and
				// flings.
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				if (listener != null)
					listener.OnSingleTap();
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
				float along = viewMode == VERTICAL ? vy : vx;
				// A fling whose cross-axis speed is larger is ignored, so diagonal swipes do not
				// turn pages.
				if (Math.abs(along) < Math.abs(viewMode == VERTICAL ? vx : vy))
					return false;
				// Negative velocity means the finger moved up or left, which goes forward;
				// HORIZONTAL and CURL both use the sideways axis.
				PDFGotoPage(along < 0 ? pageNo + 1 : pageNo - 1);
				return true;
			}
		});
	}

	public void PDFOpen(Document doc, boolean redraw, PDFReaderListener listener) {
		this.doc = doc;
		this.listener = listener;
		pageNo = 0;
		// Dropping the bitmap forces a new render even when the cached page number is still 0.
		bitmap = null;
		if (redraw)
			invalidate();
	}

	public void PDFSetView(int mode) {
		viewMode = mode;
		invalidate();
	}

	/** Zero-based; a page outside the document is ignored. */
	public void PDFGotoPage(int page) {
		if (doc == null || page < 0 || page >= doc.GetPageCount())
			return;
		pageNo = page;
		invalidate();
		if (listener != null)
			listener.OnPageChanged(page);
	}

	public void PDFSetScale(float scale) {
		this.scale = scale;
		invalidate();
	}

	public Document PDFGetDoc() {
		return doc;
	}

	public PDFReader getPDFView() {
		return this;
	}

	public float vGetScale() {
		return scale;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return detector.onTouchEvent(event);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (doc == null || doc.GetPageCount() == 0 || getWidth() == 0 || getHeight() == 0)
			return;
		float pw = doc.GetPageWidth(pageNo), ph = doc.GetPageHeight(pageNo);
		// Fits the whole page in the view, then applies the zoom: a 600 by 800 page in a 1080 by
		// 1920 view gives min(1.8, 2.4) = 1.8, so 1080 by 1440 at scale 1, drawn 240 pixels from
		// the top.
		float fit = Math.min(getWidth() / pw, getHeight() / ph) * scale;
		// At least one pixel each way, since Bitmap.createBitmap rejects a zero size.
		int w = Math.max(1, Math.round(pw * fit)), h = Math.max(1, Math.round(ph * fit));
		// Re-renders only when the page or the target size changes, so a scale change also
		// triggers a new render.
		if (bitmap == null || bitmapPage != pageNo || bitmap.getWidth() != w || bitmap.getHeight() != h) {
			bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			doc.GetPage(pageNo).RenderToBmp(bitmap);
			bitmapPage = pageNo;
		}
		canvas.drawBitmap(bitmap, (getWidth() - w) / 2f, (getHeight() - h) / 2f, null);
	}

	public interface PDFReaderListener {
		void OnPageChanged(int pageno);

		void OnSingleTap();

		void OnPageModified(int pageno);

		void OnZoomStart();

		void OnZoomEnd();

		void OnAnnotClicked(PDFVPage page, Page.Annotation annot);

		void OnSelectEnd(String text);
	}
}
