/*
 * Shows a PDF one page at a time as a full-screen bitmap drawn by PdfiumSDK, using a file path and
 * password taken from the launching intent. onCreate reads those extras, sets up gestures and
 * buttons, then calls initBook, which opens the document and draws page 0. Horizontal flings go to
 * prev or next, which change the page field and call decodePDFPage. The table-of-contents screen
 * sends a chosen page index back through onActivityResult. The sdk field is only set in initBook,
 * so the buttons and onDestroy depend on it having run.
 */
package mam.reader.ilibrary.pdfreader

import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Bitmap
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.LinearLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.github.chrisbanes.photoview.OnSingleFlingListener
import com.github.chrisbanes.photoview.PhotoView
import com.github.chrisbanes.photoview.PhotoViewAttacher

import java.io.File

import mam.reader.ikaltara.R
import mam.reader.ilibrary.R.id
import mam.reader.ilibrary.app.AksaramayaApp
import mam.reader.ilibrary.model.TocOrBm

import org.benjinus.pdfium.Bookmark
import org.benjinus.pdfium.PdfiumSDK

class PDFiumReader : AppCompatActivity() {
    /**
     * Zero-based index of the page on screen; decodePDFPage also writes it, so prev and next
     * change it first and then draw that same value.
     */
    private var page = 0
    private var pageCount = 0
    lateinit var mImageView: PhotoView
    lateinit var bitmap: Bitmap
    lateinit var sdk: PdfiumSDK
    private var path = ""
    private var password = ""
    var startX = 0f
    var endX = 0f
    private lateinit var app: AksaramayaApp

    @SuppressLint("Recycle", "Range")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.pdfium_reader_act)
        // FLAG_SECURE stops screenshots and screen recording of the drawn pages.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE
        )
        app = application as AksaramayaApp
        mImageView = findViewById(R.id.imageView)
        val mBundle: Bundle? = intent.extras
        // Both extras are required; if "PDFPath" or "PDFPswd" is missing, the non-null assertion
        // throws and onCreate stops.
        path = mBundle!!.getString("PDFPath")!!
        val mBundle2: Bundle? = intent.extras
        password = mBundle2!!.getString("PDFPswd")!!

        if (ContextCompat.checkSelfPermission(this, WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The request is sent only when no rationale is needed; otherwise nothing happens
            // here.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    WRITE_EXTERNAL_STORAGE
                )
            ) ActivityCompat.requestPermissions(
                this, arrayOf(
                    WRITE_EXTERNAL_STORAGE
                ), 1
            )
        }

        val mAttacher = PhotoViewAttacher(findViewById<PhotoView>(id.imageView))
        // Direction comes from the start and end x positions. For example, a fling from 100 to 500
        // moves 400 pixels to the right, which is over 300, so prev runs; a move of 300 pixels or
        // less does nothing. Returning false does not consume the fling.
        mAttacher.setOnSingleFlingListener(object : OnSingleFlingListener {
            override fun onFling(
                e1: MotionEvent,
                e2: MotionEvent,
                velocityX: Float,
                velocityY: Float,
            ): Boolean {
                startX = e1.x
                endX = e2.x
                if (endX > startX) {
                    if ((endX - startX) > 300) prev()
                } else {
                    if ((startX - endX) > 300) next()
                }
                return false
            }
        })
        mAttacher.setOnPhotoTapListener { _, _, _ -> toggleBar() }

        findViewById<ImageButton>(id.btnBack).setOnClickListener {
            saveLastRead()
            finish()
        }
        findViewById<ImageButton>(id.ibToc).setOnClickListener {
            val i = Intent(this, PDFTocBmActivity::class.java)
            val tocL = ArrayList<TocOrBm>()
            val bmL = arrayListOf<Bookmark>()
            // Each contents entry becomes a TocOrBm with its page index cast to Int. The bookmark
            // list is always sent empty. Request code 1 is the one onActivityResult checks for.
            val toc = sdk.tableOfContents
            if (toc.isNotEmpty()){
                for (t in toc){
                    tocL.add(TocOrBm(t.pageIdx.toInt(), t.title))
                }
            }
            i.putExtra("tocs", tocL)
            i.putExtra("bms", bmL)
            startActivityForResult(i, 1)
        }
        findViewById<ImageButton>(id.ibBookmark).setOnClickListener {
            app.shortToast("Dalam Pengembangan")
        }
        findViewById<ImageButton>(id.ibView).setOnClickListener {
            app.shortToast("Dalam Pengembangan")
        }

        initBook()
    }

    private fun initBook(){
        val fileDescriptor = ParcelFileDescriptor.open(File(path), ParcelFileDescriptor.MODE_READ_ONLY)
        sdk = PdfiumSDK()
        // A wrong password or an unreadable file fails here, outside any try block.
        sdk.newDocument(fileDescriptor, password)
        pageCount = sdk.pageCount
        sdk.documentMeta
        // Opens the page range from 0 to the last page before the first render.
        sdk.openPage(0, sdk.pageCount - 1)
        decodePDFPage(0)
    }

    /**
     * Makes a new bitmap the size of the display for every page. Any error is only printed, and
     * the previous image stays on screen.
     */
    private fun decodePDFPage(index: Int){
        page = index
        try {
            bitmap = Bitmap.createBitmap(
                screenWidth,
                screenHeight,
                Bitmap.Config.ARGB_8888
            )
            sdk.renderPageBitmap(
                bitmap,
                index,
                0,
                0,
                screenWidth,
                screenHeight,
                true
            )
            mImageView.setImageBitmap(bitmap)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Resources.getSystem reports the whole display's size, not the size of this window.
     */
    private val screenHeight: Int
        get() = Resources.getSystem().displayMetrics.heightPixels

    private val screenWidth: Int
        get() = Resources.getSystem().displayMetrics.widthPixels

    @SuppressLint("NonConstantResourceId")
    private fun toggleBar(){
        // The bottom bar's visibility decides the new state of both bars, so they always switch
        // together.
        val vBottomBar = findViewById<LinearLayout>(id.bottomBar)
        if(vBottomBar.visibility == View.VISIBLE){
            findViewById<LinearLayout>(id.topBar).visibility = View.INVISIBLE
            findViewById<LinearLayout>(id.bottomBar).visibility = View.INVISIBLE
        } else {
            findViewById<LinearLayout>(id.topBar).visibility = View.VISIBLE
            findViewById<LinearLayout>(id.bottomBar).visibility = View.VISIBLE
        }
    }

    /**
     * Closes the document that initBook opened.
     */
    override fun onDestroy() {
        super.onDestroy()
        sdk.closeDocument()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only an OK result for request 1 changes the page. If "page_no" is missing, page 0 is
        // shown.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            val idx = data!!.getIntExtra("page_no", 0)
            decodePDFPage(idx)
        }
    }

    private fun saveLastRead(){
        //status buku
    }

    /**
     * prev and next keep the page within 0 to pageCount minus 1; at either end they only write a
     * log line.
     */
    private fun prev(){
        if(page > 0){
            page -= 1
            decodePDFPage(page)
        } else {
            Log.d("PDFSDK", "FIRST PAGE")
        }
    }

    private fun next(){
        if(page < pageCount - 1){
            page += 1
            decodePDFPage(page)
        } else {
            Log.d("PDFSDK", "LAST PAGE")
        }
    }
}
