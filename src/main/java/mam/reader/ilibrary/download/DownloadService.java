/*
 * Downloads one book file per queued intent on a background worker and reports the outcome through
 * broadcasts. onHandleIntent copies the title, URL ("out") and book id extras into fields, checks
 * that external storage is mounted, then calls downloadBook, which reads those fields.
 * downloadBook compares the server's content length with free space, streams the body into a
 * temporary file in the book directory with progress broadcasts, renames it to a per-user hidden
 * name, and then calls downloadSuccess. Any exception deletes the partial file and goes to
 * downloadFailed.
 */
package mam.reader.ilibrary.download;

import android.app.IntentService;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import mam.reader.ikaltara.R;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.util.Constant;

import org.apache.commons.io.FileUtils;

public class DownloadService extends IntentService {

    AksaramayaApp app;

    /**
     * Hold the extras of the intent currently being handled; downloadBook and downloadSuccess read
     * them. "out" holds the download URL, not a path.
     */
    long bookId;
    String title, out;

    public DownloadService() {
        // The name is given to the IntentService worker thread that runs onHandleIntent.
        super("download-book");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        app = (AksaramayaApp) getApplication();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Rebroadcasts the start intent unchanged as soon as it is queued, before the worker
        // reaches it.
        sendBroadcast(intent);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, never bound.
        return null;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Set on the worker for the intent it is handling, so a start queued meanwhile keeps its
        // own title, URL and book id.
        this.title = intent.getStringExtra("title");
        this.out = intent.getStringExtra("out");
        // A missing "bookId" extra becomes 0, which is also what the progress and status
        // broadcasts then carry.
        this.bookId = intent.getLongExtra("bookId", 0);

        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

            Intent broadcast = new Intent(AksaramayaApp.ACTION_DOWNLOAD_CANNOT_START);
            broadcast.putExtra("message", getResources().getString(R.string.external_storage_not_found));

            sendBroadcast(broadcast);
        } else {
            downloadBook();
        }
    }

    private void downloadBook() {
        InputStream input;
        OutputStream out;
        File fileOutput = null;
        try {
            // Takes the text after the last slash, e.g. ".../files/book.epub" gives "book.epub";
            // with no slash, lastIndexOf gives -1 and the whole string is kept.
            String fileName = this.out.substring(this.out.lastIndexOf("/") + 1);

            URL url = new URL(this.out);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();

            // An int, so the size checks below compare it against the long free-space values.
            int fileSize = connection.getContentLength();
            long freeInternalSize = app.getInternalStorageFreeSpace();
            long freeExternalSize = app.getExternalStorageFreeSpace();

            // A free-space value of -1 is taken to mean the storage can't be read, and the
            // download is refused with its own message.
            if (freeExternalSize == -1) {

                Intent intent = new Intent(AksaramayaApp.ACTION_DOWNLOAD_CANNOT_START);
                intent.putExtra("message", getResources().getString(R.string.cannot_download_storage_not_available));
                sendBroadcast(intent);
                return;
            } else if (fileSize > freeExternalSize) {

                Intent intent = new Intent(AksaramayaApp.ACTION_DOWNLOAD_CANNOT_START);
                intent.putExtra("message", getResources().getString(R.string.cannot_download_book));
                sendBroadcast(intent);
                return;
            } else if (fileSize > freeInternalSize) {

                Intent intent = new Intent(AksaramayaApp.ACTION_DOWNLOAD_CANNOT_START);
                intent.putExtra("message", getResources().getString(R.string.cannot_download_book));
                sendBroadcast(intent);
                return;
            }

            // The body is opened only after all three space checks pass, so a refused download
            // never starts reading data.
            input = new BufferedInputStream(connection.getInputStream());
            byte data[] = new byte[1024];

            long total = 0;
            int count;
            // Defaults to "" when no email is stored, giving a final name like "._book.epub".
            String email = app.getSharedPreferences().getString(Constant.EMAIL, "");

            // downloaded into a temporary name, renamed to the per-user hidden name when complete
            fileOutput = new File(Constant.bookDirectory(getApplicationContext()), fileName);
            File realFileOutput = new File(Constant.bookDirectory(getApplicationContext()), "."+email + "_" + fileName);

            // Removes a leftover temporary file from an earlier attempt so the new stream starts
            // from empty.
            if (fileOutput.exists()) {
                fileOutput.delete();
            }

            out = new FileOutputStream(fileOutput);
            long thisTime = System.currentTimeMillis();
            while ((count = input.read(data)) != -1) {
                out.write(data, 0, count);
                total += count;
                // Throttles progress broadcasts to at most one per second; e.g. 256000 of 1024000
                // bytes sends 0.25.
                if (System.currentTimeMillis() - thisTime >= 1000) {
                    Intent intent = new Intent(AksaramayaApp.ACTION_DOWNLOAD_PROGRESS);
                    intent.putExtra("bookId", bookId);
                    intent.putExtra("progress", (float) total / (float) fileSize);
                    sendBroadcast(intent);
                    thisTime = System.currentTimeMillis();
                }
            }

            // Streams are closed before the rename so the renamed file is complete on disk.
            out.close();
            input.close();
            connection.disconnect();

            fileOutput.renameTo(realFileOutput);
            downloadSuccess();
        } catch (Exception e) {
            e.printStackTrace();
            deleteFileOrDirectory(fileOutput);
            downloadFailed(e);
        }
    }

    /**
     * Sends ACTION_UPDATE_BOOK_STATUS with bookId so receivers can refresh that book's state.
     */
    public void downloadSuccess() {

        Intent intent = new Intent(AksaramayaApp.ACTION_DOWNLOAD_SUCCESS);
        intent.putExtra("message", this.title + " " + getResources().getString(R.string.successfully_download));

        Intent intent1 = new Intent(AksaramayaApp.ACTION_UPDATE_BOOK_STATUS);
        intent1.putExtra("bookId", bookId);
        sendBroadcast(intent1);
    }

    public void downloadFailed(Exception error) {
        error.printStackTrace();

        Intent intent = new Intent(AksaramayaApp.ACTION_DOWNLOAD_FAILED);
        // Every IOException, including connection and file-write errors, maps to the
        // file_not_found text; any other exception sends its own message.
        if (error instanceof IOException) {
            intent.putExtra("message", getResources().getString(R.string.file_not_found));
        } else {
            intent.putExtra("message", error.getMessage());
        }

        sendBroadcast(intent);
    }

    /**
     * Null and non-existent paths are ignored; a directory is removed recursively, and a failure
     * there is only printed.
     */
    private void deleteFileOrDirectory(File file) {
        if (file != null) {
            if (file.exists()) {
                if (file.isDirectory()) {
                    try {
                        FileUtils.deleteDirectory(file);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    file.delete();
                }
            }
        }
    }
}
