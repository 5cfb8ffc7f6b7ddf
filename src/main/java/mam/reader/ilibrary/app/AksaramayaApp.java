/*
 * Sets up app-wide services when the process starts (image loader, Facebook SDK, locale, base URL
 * and storage folders) and offers shared helpers that activities reach through the application
 * object. Session state lives in one SharedPreferences file named after the app: access token,
 * user fields, base URL and offline flag. These are read lazily and wiped on sign-out. Network
 * calls share one Volley queue. Opening a book runs a chain: openBook checks free space,
 * PrepareBookTask calls makeBookReadable off the main thread to decrypt and unzip into the temp
 * folder, cutToInternalMemory moves the result into private storage, and onPostExecute starts a
 * reader or hands the path back to the activity.
 */
package mam.reader.ilibrary.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.aksaramaya.core.app.MocoApp;
import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.radaee.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import mam.reader.ikaltara.R;
import mam.reader.ilibrary.API.API;
import mam.reader.ilibrary.bookdetail.BookDetail;
import mam.reader.ilibrary.bookdetail.VideoDetail;
import mam.reader.ilibrary.epubreader.EPubReaderAct;
import mam.reader.ilibrary.epustaka.EpustakaActivity;
import mam.reader.ilibrary.fragment.AlertDialogFragment;
import mam.reader.ilibrary.fragment.ProgressFragment;
import mam.reader.ilibrary.fragment.SucceedDialogFragment;
import mam.reader.ilibrary.fragment.SucceedDialogFragment2;
import mam.reader.ilibrary.landingpage.LandingPageActivity;
import mam.reader.ilibrary.login.LoginActivity;
import mam.reader.ilibrary.model.author.Author;
import mam.reader.ilibrary.model.book.Book;
import mam.reader.ilibrary.model.book.BookItem;
import mam.reader.ilibrary.model.elibrary.ELibrary;
import mam.reader.ilibrary.model.olcm.DLS;
import mam.reader.ilibrary.model.user.Profile;
import mam.reader.ilibrary.model.user.Student;
import mam.reader.ilibrary.model.user.User;
import mam.reader.ilibrary.olcm.WifiBroadcastReceiver;
import mam.reader.ilibrary.pdfreader.PDFReaderAct;
import mam.reader.ilibrary.user.UserDetail;
import mam.reader.ilibrary.util.AnimateFirstDisplayListener;
import mam.reader.ilibrary.util.Constant;
import mam.reader.ilibrary.util.LocaleManager;
import mam.reader.ilibrary.util.Sha512;
import mam.reader.ilibrary.view.MocoTextView;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipParameters;

import org.acra.annotation.ReportsCrashes;
import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.json.JSONObject;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.conf.ConfigurationBuilder;
import twitter4j.media.ImageUpload;
import twitter4j.media.ImageUploadFactory;

@ReportsCrashes
public class AksaramayaApp extends MocoApp {

    /**
     * Language code chosen in onCreate: R.string.language_param when dualLanguange is true,
     * otherwise fixed to "in".
     */
    public static String LANG;
    public static String MANUAL_TRANSFER = "03";
    /**
     * Request code used by openBookDetail when it starts the login screen because no access token
     * is stored.
     */
    public static int LOGIN_REQUEST_CODE = 888;

    public static String SHARE_TWITTER = "twitter";

    /**
     * Type codes accepted by getDefaultAvatar and the three display-option getters; any other
     * value falls back to the avatar drawable.
     */
    public static int BOOK_COVER = 1;
    public static int USER_AVATAR = 2;
    public static int USER_BADGE = 3;
    public static int EPUSTAKA_LOGO = 4;

    /**
     * Broadcast action names assigned in generateGeneralVariable during onCreate; they are null
     * until the application has been created.
     */
    public static String ACTION_START_SERVICE;
    public static String ACTION_DOWNLOAD_PROGRESS;
    public static String ACTION_DOWNLOAD_SUCCESS;
    public static String ACTION_DOWNLOAD_FAILED;
    public static String ACTION_DOWNLOAD_CANNOT_START;
    public static String ACTION_UPDATE_BOOK_STATUS;

    /**
     * Application context stored in onCreate; isAlreadyDownloaded reads it, so it is null before
     * onCreate runs.
     */
    public Context mContext;
    /**
     * Created on first use by getRequestQueue; every request built here goes through this single
     * queue, which is what lets signOut cancel tagged requests in one call.
     */
    private RequestQueue mRequestQueue;
    /**
     * Cached handle to the one preference file that holds every session key used in this class.
     */
    private SharedPreferences mSharedPreference;
    public User user;
    /**
     * Filled by generateGeneralVariable; PER_PAGE comes from an integer resource.
     */
    public int APP_VERSION;
    public int PER_PAGE;
    public boolean showDLS;
    public boolean hasShownQRIntro;
    public boolean hasShownWifiDialog;
    /**
     * Read by saveLastDLSStatus, which calls dls.getId() and so needs this set beforehand.
     */
    public DLS dls;
    public boolean dualLanguange;

    /**
     * Image-loading helpers, each created by its getter on first call and then reused for the life
     * of the process.
     */
    ImageLoader uilImageLoader;
    DisplayImageOptions simpleOptions;
    DisplayImageOptions roundOptions;
    DisplayImageOptions circleOptions;
    ImageLoadingListener animateFirstListener;

    /**
     * Set from outside through setIsConnReachable; nothing in this class computes reachability
     * itself.
     */
    public boolean isConnReachable;

    /**
     * Loaded from an integer resource as the last step of onCreate.
     */
    public int showHideToolbarInterval;

    /**
     * Kept in memory only, so it falls back to false whenever the process restarts.
     */
    boolean showDonationIntro;

    public void setIsConnReachable(boolean b){
        this.isConnReachable = b;
    }

    public boolean isConnReachable(){
        return this.isConnReachable;
    }

    /**
     * Configures the Universal Image Loader singleton: lowered thread priority, one cached size
     * per image in memory, MD5-named disk cache files, and last-in-first-out task order so the
     * most recent requests load first. onCreate calls it before any screen can request an image,
     * and getUniversalImageLoader returns the instance configured here.
     */
    public static void initImageLoader(Context context) {
        ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(context);
        config.threadPriority(Thread.NORM_PRIORITY - 2);
        config.denyCacheImageMultipleSizesInMemory();
        config.diskCacheFileNameGenerator(new Md5FileNameGenerator());
        config.tasksProcessingOrder(QueueProcessingType.LIFO);
        ImageLoaderConfiguration configuration = config.build();
        ImageLoader.getInstance().init(configuration);
    }

    /**
     * Sets the version number, page size, download broadcast actions and feature flags.
     */
    void generateGeneralVariable() {
        this.APP_VERSION = 7010;
        String APP_VERSION_CODE = getResources().getString(R.string.version_name);
        this.PER_PAGE = getResources().getInteger(R.integer.per_page);

        ACTION_START_SERVICE = "mam.reader.ikaltara.download.start_service";
        ACTION_DOWNLOAD_PROGRESS = "mam.reader.ikaltara.download.progress";
        ACTION_DOWNLOAD_SUCCESS = "mam.reader.ikaltara.download.succeed";
        ACTION_DOWNLOAD_FAILED = "mam.reader.ikaltara.download.failed";
        ACTION_DOWNLOAD_CANNOT_START = "mam.reader.ikaltara.download.cannot_start";
        ACTION_UPDATE_BOOK_STATUS = "mam.reader.ikaltara.download.update_book_status";

        // Both feature flags start off; with dualLanguange false, onCreate forces the Indonesian
        // locale.
        this.showDLS = false;
        dualLanguange = false;


    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Runs first because it sets dualLanguange, which the locale branch below reads, and the
        // broadcast action names other code uses.
        generateGeneralVariable();

        mContext = getApplicationContext();

        //for radaee
        PreferenceManager.Companion_2.getInstance().putString("license_company", "EXAMPLE CORP");
        PreferenceManager.Companion_2.getInstance().putString("license_email", "license@company.example");
        PreferenceManager.Companion_2.getInstance().putString("license_key", "YOUR-RADAEE-LICENSE-KEY");
        PreferenceManager.Companion_2.getInstance().putInt("license_type", 1);

        String[] files = fileList();
        if (files != null && files.length > 0) {
            for (String name : files) {
                log(this, name);
            }
        } else {
            log(this, "NO FILE FOUND LO BRO");
        }

        // The image loader must be ready before any screen loads images, and createDirectories
        // makes sure the book, image and temp folders exist before downloads or openBook touch
        // them.
        initImageLoader(getApplicationContext());
        createDirectories();
        FacebookSdk.sdkInitialize(getApplicationContext());
        AppEventsLogger.activateApp(this);

        // When dualLanguange is false, both the default Locale and the resource configuration are
        // switched to "in", so getString returns Indonesian text whatever the device language is.
        if (dualLanguange) {
            LANG = getString(R.string.language_param);
        } else {
            // change to Indonesia
            LANG = "in";
            Locale locale = new Locale(LANG);
            Locale.setDefault(locale);
            Resources resources = getResources();
            Configuration config = new Configuration(resources.getConfiguration());
            // Configuration.setLocale exists from API 17; older devices set the public locale
            // field instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                config.setLocale(locale);
            } else {
                config.locale = locale;
            }
            resources.updateConfiguration(config, resources.getDisplayMetrics());
        }

        // Every start resets the base URL to the online domain, and setBaseUrl then clears the
        // offline flag, so an offline choice from a previous session does not survive a restart.
        setBaseUrl(API.DOMAIN_ONLINE);
        showHideToolbarInterval = getResources().getInteger(R.integer.show_hide_toolbar_interval);
    }

    /**
     * Maps a type code to a placeholder drawable: 1 cover, 2 avatar, 3 badges, 4 epustaka. Any
     * other code, for example 0, returns the avatar.
     */
    public Drawable getDefaultAvatar(int type) {
        if (type == BOOK_COVER) {
            return getResources().getDrawable(R.drawable.cover);
        } else if (type == USER_AVATAR) {
            return getResources().getDrawable(R.drawable.avatar);
        } else if (type == USER_BADGE) {
            return getResources().getDrawable(R.drawable.badges);
        } else if (type == EPUSTAKA_LOGO) {
            return getResources().getDrawable(R.drawable.epustaka);
        } else
            return getResources().getDrawable(R.drawable.avatar);
    }

    /**
     * Builds the options once and caches them in simpleOptions, so every call returns the same
     * instance whatever type is passed: memory and disk caching on, EXIF orientation honoured,
     * plain display.
     */
    public DisplayImageOptions getSimpleDisplayOption(int type) {
        getDefaultAvatar(type);
        if (simpleOptions == null) {
            DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
            builder.cacheInMemory(true);
            builder.cacheOnDisk(true);
            builder.considerExifParams(true);
            builder.displayer(new SimpleBitmapDisplayer());
            simpleOptions = builder.build();
        }
        return simpleOptions;
    }

    /**
     * Same build-once pattern as the simple options, but the displayer crops each bitmap to a
     * circle; all callers share one instance.
     */
    public DisplayImageOptions getCircleDisplayOption(int type) {
        getDefaultAvatar(type);
        if (circleOptions == null) {
            DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
            builder.cacheInMemory(true);
            builder.cacheOnDisk(true);
            builder.considerExifParams(true);
            builder.displayer(new CircleBitmapDisplayer());
            circleOptions = builder.build();
        }
        return circleOptions;
    }

    /**
     * Rounded corners with a 20-pixel radius; built on the first call and shared afterwards.
     */
    public DisplayImageOptions getRoundDisplayOption(int type) {
        getDefaultAvatar(type);

        if (roundOptions == null) {
            DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
            builder.cacheInMemory(true);
            builder.cacheOnDisk(true);
            builder.considerExifParams(true);
            builder.displayer(new RoundedBitmapDisplayer(20));
            roundOptions = builder.build();
        }
        return roundOptions;
    }

    /**
     * One shared listener instance, created on the first call.
     */
    public ImageLoadingListener getFirstAnimationDisplay() {
        if (animateFirstListener == null)
            animateFirstListener = new AnimateFirstDisplayListener();

        return animateFirstListener;
    }

    /**
     * Returns the singleton configured in initImageLoader; holding it in a field only avoids
     * repeated getInstance calls.
     */
    public ImageLoader getUniversalImageLoader() {
        if (uilImageLoader == null)
            uilImageLoader = ImageLoader.getInstance();

        return uilImageLoader;
    }

    /**
     * Free bytes on the volume holding the private files directory; openBook requires at least
     * twice the book file size here.
     */
    public long getInternalStorageFreeSpace() {
        File files = getFilesDir();
        return files.getFreeSpace();
    }

    /**
     * Free bytes on primary external storage. Returns 0 when the directory is null and -1 when
     * removable storage is not mounted. With -1, openBook's test spaceNeed * 3 > -1 holds for any
     * size, even 0, so it always shows the remove-files dialog.
     */
    public long getExternalStorageFreeSpace() {
        long usableSpace = 0;
        if (Environment.getExternalStorageDirectory() != null) {
            if (!Environment.isExternalStorageRemovable()) {
                // Device has emulated storage; external storage is on the same
                // volume as the internal storage.
                usableSpace = Environment.getExternalStorageDirectory().getFreeSpace();
            } else {
                // Device doesn't have emulated storage;
                // External storage may or may not be located on the same volume
                // as internal storage.
                String state = Environment.getExternalStorageState();
                if (state.equals(Environment.MEDIA_MOUNTED)) {
                    usableSpace = Environment.getExternalStorageDirectory().getFreeSpace();
                } else {
                    // failed
                    usableSpace = -1;
                }
            }
        }
        return usableSpace;
    }

    /**
     * Uses the application context, so it works without an activity, but it must be called from a
     * thread with a Looper, normally the main thread.
     */
    public void longToast(String string) {
        Toast.makeText(this, string, Toast.LENGTH_LONG).show();
    }

    public void shortToast(String string) {
        Toast.makeText(this, string, Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns an empty string when no token is stored; isLoggedIn treats that as signed out.
     */
    public String getToken(){
        return getSharedPreferences().getString("access_token", "");
    }

    /**
     * Created lazily and shared by all requests in the app; signOut relies on this single queue to
     * cancel requests tagged "get-books".
     */
    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) mRequestQueue = Volley.newRequestQueue(this);
        return mRequestQueue;
    }

    /**
     * Opens the preference file named after R.string.app_name once and caches it. This no-argument
     * method hides the platform's two-argument getSharedPreferences, which it calls on first use.
     */
    public SharedPreferences getSharedPreferences() {
        if (mSharedPreference == null) {
            mSharedPreference = getSharedPreferences(getResources().getString(R.string.app_name), MODE_APPEND);
        }

        return mSharedPreference;
    }

    /**
     * Posts a share record (token, object type, object key, social network and optional URL) to
     * the user-activities endpoint. Both listeners are empty, so the caller learns nothing about
     * success or failure. If building the JSON throws, the fields added so far are still sent.
     */
    public void share(String with, String key, String value, String url) {
        JSONObject post = new JSONObject();
        try {
            post.put("access_token", getToken());
            post.put("object_type", with);
            post.put("object_key", key);
            post.put("socmed", value);
            // The url key is included only when a URL is given.
            if (url != null) post.put("url", url);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        };

        JsonObjectRequest postRequest = new JsonObjectRequest(getBaseUrl() + API.USER_ACTIVITIES_SHARE_POST, post, responseListener, errorListener);
        getRequestQueue().add(postRequest);
    }

    /**
     * Returns the cached user, or builds one from preferences on first call. Missing values
     * default to id 0 and empty strings, so the result is never null, even when signed out.
     */
    public User getActiveUser() {

        if (user == null) {
            user = new User();
            user.setId(this.getSharedPreferences().getInt("user_id", 0));
            user.setUsername(this.getSharedPreferences().getString("email", ""));
            user.setName(this.getSharedPreferences().getString("name", ""));
            user.setAvatar(this.getSharedPreferences().getString("avatar", ""));

        }

        return user;
    }

    /**
     * Replaces the cached user and persists its id, email, name and avatar. When student records
     * exist, their library ids are stored as compact text: ids 3 and 15 give Arrays.toString "[3,
     * 15]", saved as "[3,15]". profile.getUser() must not be null.
     */
    public void saveUserData(Profile profile) {
        this.user = profile.getUser();

        //save user data
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putInt("user_id", profile.getUser().getId());
        editor.putString("email", profile.getUser().getUsername());
        editor.putString("name", profile.getUser().getName());
        editor.putString("avatar", profile.getUser().getAvatar());
        if (profile.getStudent() != null) {
            int[] d = new int[profile.getStudent().size()];
            int index = 0;
            for (Student s : profile.getStudent()) {
                d[index] = s.getLibraryId();
                index++;
            }

            editor.putString("library_ids", Arrays.toString(d).replace(" ", ""));
        }
        // commit writes synchronously, so the values are on disk before this method returns.
        editor.commit();
    }

    /**
     * Fetches the signed-in user's profile and saves it with saveUserData, then runs next, also
     * when the fetch fails.
     */
    public void loadUserData(final Runnable next) {
        // The token is sent as a query parameter. A response without a data object leaves the
        // previously saved user untouched. Volley delivers both callbacks on the main thread, so
        // next runs there in either case.
        getRequestQueue().add(new JsonObjectRequest(getBaseUrl() + API.USER_PROFILE_GET + "?access_token=" + getToken(), null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                JSONObject data = response.optJSONObject(API.RESPONSE.DATA);
                if (data != null) saveUserData(Profile.parse(data));
                next.run();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                next.run();
            }
        }));
    }

    /**
     * Maps a Volley error to an English message. In Volley, NoConnectionError is a subclass of
     * NetworkError, so its check must stay before the NetworkError check or it would read "network
     * error". Server, parse and other errors give "unknown error".
     */
    public String getVolleyError(VolleyError error) {
        String volleyError = "unknown error";
        if (error instanceof TimeoutError) {
            volleyError = "network timeout";
        } else if (error instanceof NoConnectionError) {
            volleyError = "no connection, please check your connection and then try again";
        } else if (error instanceof NetworkError) {
            volleyError = "network error";
        } else if (error instanceof AuthFailureError) {
            volleyError = "authorization error";
        }

        return volleyError;
    }

    /**
     * Stores the creation and expiry times when the response carries them, then the access token.
     * If the token key is missing, getString throws and the exception is caught, and the optional
     * fields already put are still committed.
     */
    public void saveAccessToken(JSONObject response) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        try {
            if (response.has(Constant.TOKEN_CREATED)) {
                editor.putString(Constant.TOKEN_CREATED, response.getString(Constant.TOKEN_CREATED));
            }

            if (response.has(Constant.TOKEN_EXPIRED)) {
                editor.putString(Constant.TOKEN_EXPIRED, response.getString(Constant.TOKEN_EXPIRED));
            }
            editor.putString(Constant.ACCESS_TOKEN, response.getString(Constant.ACCESS_TOKEN));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        editor.commit();
    }

    /**
     * Empties the temp directory but keeps the directory itself. Subfolders are removed
     * recursively through commons-io; a failure there is printed and the loop moves on.
     */
    public void clearTempFolder() {
        String[] temps = Constant.tempDirectory(getApplicationContext()).list();
        if (temps != null) {
            for (String temp : temps) {
                File file = new File(Constant.tempDirectory(getApplicationContext()), temp);
                if (file.isDirectory())
                    try {
                        FileUtils.deleteDirectory(file);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                else
                    file.delete();
            }
        }
    }

    /**
     * Same pattern as clearTempFolder, applied to the app cache directory.
     */
    public void clearCache() {
        String[] caches = getCacheDir().list();
        if (caches != null) {
            for (String cache : caches) {
                File file = new File(getCacheDir(), cache);
                if (file.isDirectory())
                    try {
                        FileUtils.deleteDirectory(file);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                else
                    file.delete();
            }
        }
    }

    /**
     * Deletes everything in the private files directory except names that start with "." followed
     * by the stored email, the prefix openBook gives to this user's downloads. If no email is
     * stored the prefix is just ".", so every dot-file survives. signOut calls this before wiping
     * preferences, so the email is still readable.
     */
    public void clearFiles() {
        File dirs = getFilesDir();
        if (dirs == null || !dirs.exists() || !dirs.isDirectory()) return;

        String[] files = dirs.list();
        String email = this.getSharedPreferences().getString(Constant.EMAIL, "");
        if (files != null && files.length > 0) {
            for (String file : files) {
                // keep the files belonging to the current user
                if (file.startsWith("." + email)) continue;

                File f = new File(dirs, file);

                Log.d(AksaramayaApp.class.getCanonicalName(), "FileName : " + file);
                deleteFileOrDirectory(f);
            }
        }
    }

    /**
     * Deletes every file ending in .epub directly inside the private files directory, whatever its
     * prefix; subfolders are not searched.
     */
    public void clearEpubFiles() {
        File dirs = getFilesDir();
        if (dirs == null || !dirs.exists() || !dirs.isDirectory()) return;

        String[] files = dirs.list();
        if (files != null && files.length > 0) {
            String email = this.getSharedPreferences().getString(Constant.EMAIL, "");
            for (String file : files) {
                if (file.endsWith(".epub")) {
                    new File(dirs, file).delete();
                }
            }
        }
    }

    /**
     * Creates the book, image and temp folders, then creates Constant.noMediaFile if it is absent;
     * an IOException there is printed and start-up continues.
     */
    public void createDirectories() {
        createDirectory(Constant.bookDirectory(getApplicationContext()));
        log(this, (Constant.bookDirectory(getApplicationContext()).exists()) ? "IMAGE FOLDER EXISTS" : "IMAGE FOLDER NOT EXISTS");
        createDirectory(Constant.imageDirectory);
        log(this, (Constant.imageDirectory.exists()) ? "IMAGE FOLDER EXISTS" : "IMAGE FOLDER NOT EXISTS");
        createDirectory(Constant.tempDirectory(getApplicationContext()));
        log(this, (Constant.tempDirectory(getApplicationContext()).exists()) ? "IMAGE FOLDER EXISTS" : "IMAGE FOLDER NOT EXISTS");
        if (!Constant.noMediaFile.exists()) {
            try {
                Constant.noMediaFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Order is private files, then cache, then temp. clearFiles needs the stored email, so this
     * must run before preferences are cleared.
     */
    public void clearDirectories() {
        clearFiles();
        clearCache();
        clearTempFolder();
    }

    /**
     * @usage Check for directory. If none exists, create a new one
     */
    public void createDirectory(File folder) {
        // A plain file at the target path, compared ignoring case, would make mkdirs fail, so such
        // a file is deleted first; an existing directory at that path is left as it is.
        File temp = folder.getParentFile();
        if (temp != null) {
            String[] files = temp.list();
            if (files != null && files.length > 0)
                for (String s : files) {
                    File f = new File(temp, s);
                    if (f.getAbsolutePath().equalsIgnoreCase(folder.getAbsolutePath()) && !f.isDirectory()) f.delete();
                }
        }

        if (!folder.exists()) {
            folder.mkdirs();
        }
    }

    /**
     * Signed in means a non-empty stored access token; the expiry saved by saveAccessToken is not
     * consulted.
     */
    public boolean isLoggedIn() {
        SharedPreferences sp = getSharedPreferences();

        String accessToken = sp.getString("access_token", "");
        if (accessToken.length() == 0) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Order matters: the event and the unsubscribe request read user_id and subscribe_id, and
     * clearDirectories reads the email, so all of them run before the preferences are wiped. The
     * offline flag is read before the wipe and restored through setBaseUrl, so an offline session
     * stays on the offline domain after signing out.
     */
    public void signOut() {
        reportEvent("User", "Sign Out", String.valueOf(getSharedPreferences().getInt("user_id", 0)), 0);
        getRequestQueue().cancelAll("get-books");
        subscribe(Request.Method.DELETE, getSharedPreferences().getString("subscribe_id", ""));
        LoginManager.getInstance().logOut();
        clearDirectories();

        // reset shared preference & base url
        boolean offline = isOffline();
        getSharedPreferences().edit().clear().commit();
        if (offline) setBaseUrl(API.DOMAIN_OFFLINE);
        else setBaseUrl(API.DOMAIN_ONLINE);

        // NEW_TASK is required because this starts from the application context rather than an
        // activity; CLEAR_TASK removes every activity of the old session from the back stack.
        Intent menuSignOut = new Intent(this, LandingPageActivity.class);
        menuSignOut.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        menuSignOut.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        menuSignOut.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(menuSignOut);
    }

    /**
     * Builds a new client on each call from the current configuration, so a token saved after an
     * earlier call is picked up.
     */
    public Twitter getTwitter() {
        return new TwitterFactory(getTwitterConfig()).getInstance();
    }

    public ImageUpload getImageUploader() {
        return new ImageUploadFactory(getTwitterConfig()).getInstance();
    }

    /**
     * The consumer key and secret always come from Constant. The user's access token and secret
     * are added only when non-empty in preferences, so before authorisation the configuration
     * carries only the app credentials.
     */
    public twitter4j.conf.Configuration getTwitterConfig() {
        ConfigurationBuilder configurationBuilder = new ConfigurationBuilder();
        configurationBuilder.setOAuthConsumerKey(Constant.TWITTER_CONSUMER_KEY);
        configurationBuilder.setOAuthConsumerSecret(Constant.TWITTER_CONSUMER_SECRET);
        if (getSharedPreferences().getString(Constant.TWITTER_ACCESS_TOKEN_KEY, "").length() > 0) {
            configurationBuilder.setOAuthAccessToken(getSharedPreferences().getString(Constant.TWITTER_ACCESS_TOKEN_KEY, ""));
        }
        if (getSharedPreferences().getString(Constant.TWITTER_ACCESS_TOKEN_SECRET_KEY, "").length() > 0) {
            configurationBuilder.setOAuthAccessTokenSecret(getSharedPreferences().getString(Constant.TWITTER_ACCESS_TOKEN_SECRET_KEY, ""));
        }

        return configurationBuilder.build();
    }

    /**
     * Posts to the activity's UI thread, so it can be called from background code. The text is
     * title + ", " + message, and nothing appears if the activity is already finishing.
     */
    public void showDialog(final Activity context, String title, final String message) {
        final String subject = title;
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage(subject + ", " + message);
                builder.setPositiveButton("Close", null);
                if (!context.isFinishing()) builder.show();
            }
        });
    }

    public boolean isAlreadyDownloaded(String contents) {
        if (!contents.contains(".zip")) return false;
        String email = this.getSharedPreferences().getString(Constant.EMAIL, "");
        String[] files = Constant.bookDirectory(mContext).list();
        // An empty listing means nothing is downloaded. A null listing, meaning the folder is
        // missing or unreadable, falls through to the retry branch below.
        if (files != null && files.length == 0)
            return false;
        String fileName = "." + email + "_" + contents.substring(contents.lastIndexOf("/") + 1);
        File file = new File(Constant.bookDirectory(getApplicationContext()), fileName);
        if (file.exists()) {
            log(this, "IYA EXIST" + file.getAbsolutePath());
        } else {
            log(this, "GA ADAAAA" + file.getAbsolutePath());
        }
        log(this, "DICARI " + fileName);
        log(this, "Content dari " + Constant.bookDirectory(getApplicationContext()).getAbsolutePath());
        if (files != null && files.length > 0) {
            for (String s : files) {
                log(this, "contnet " + s);
                if(s.contains(fileName)) return true;
            }
        } else {
            // With no listing, the folders are recreated and listed once more; a second null
            // listing returns false.
            log(this, "filelist null ");
            log(this, "Create Diretory");
            createDirectories();
            files = Constant.bookDirectory(getApplicationContext()).list();
            log(this, "show file from fileNull");
            if (files != null) {
                for (String s : files) {
                    log(this, "contnet " + s);
                    if(s.contains(fileName)) return true;
                }
            } else
                return false;
        }
        return false;
    }

    /**
     * Greys every tab and label and makes every content view visible, then paints the chosen tab
     * blue with black labels. All four arrays are indexed by the same position, so their lengths
     * must match, every id must exist in the activity, and label ids must refer to MocoTextView
     * views.
     */
    public void setActiveTab(Activity activity, int position, int[] tabParent, int[] labelParent, int[] labelChild, int[] content) {
        for (int i = 0; i < tabParent.length; i++) {
            View subscriptionTab = activity.findViewById(tabParent[i]);
            subscriptionTab.setBackgroundColor(getResources().getColor(R.color.deactive));
        }

        for (int i = 0; i < labelParent.length; i++) {
            try {
                MocoTextView label = (MocoTextView) activity.findViewById(labelParent[i]);
                label.setTextColor(getResources().getColor(R.color.deactive));
            } catch (ClassCastException e) {
                MocoTextView label = (MocoTextView) activity.findViewById(labelParent[i]);
                label.setTextColor(getResources().getColor(R.color.deactive));
            }

        }

        for (int i = 0; i < labelChild.length; i++) {
            try {
                MocoTextView label = (MocoTextView) activity.findViewById(labelChild[i]);
                label.setTextColor(getResources().getColor(R.color.deactive));
            } catch (ClassCastException e) {
                MocoTextView label = (MocoTextView) activity.findViewById(labelChild[i]);
                label.setTextColor(getResources().getColor(R.color.deactive));
            }

        }

        for (int i = 0; i < content.length; i++) {
            View layout = activity.findViewById(content[i]);
            layout.setVisibility(View.VISIBLE);
        }

        View tab = activity.findViewById(tabParent[position]);
        tab.setBackgroundColor(getResources().getColor(R.color.blue));

        try {
            MocoTextView label = (MocoTextView) activity.findViewById(labelParent[position]);
            label.setTextColor(getResources().getColor(R.color.black));
        } catch (ClassCastException e) {
            MocoTextView label = (MocoTextView) activity.findViewById(labelParent[position]);
            label.setTextColor(getResources().getColor(R.color.black));
        }

        try {
            MocoTextView label = (MocoTextView) activity.findViewById(labelChild[position]);
            label.setTextColor(getResources().getColor(R.color.black));
        } catch (ClassCastException e) {
            MocoTextView label = (MocoTextView) activity.findViewById(labelChild[position]);
            label.setTextColor(getResources().getColor(R.color.black));
        }

        // The selected position's content view is set to GONE, the opposite of the other
        // positions, which were all made visible above.
        View layout = activity.findViewById(content[position]);
        layout.setVisibility(View.GONE);
    }

    /**
     * The URL has the form subscriber.url setting + subscriber / subscriber id / subscriptions /
     * user id. Responses and errors are only logged.
     */
    void subscribe(int method, String subscriberId) {
        Response.Listener<String> responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                log(this, response.toString());
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                log(this, error.toString());
            }
        };

        // The host comes from the system property subscriber.url, with a localhost default. With
        // no stored subscribe_id or user_id, the path becomes "subscriber//subscriptions/0".
        String url = System.getProperty("subscriber.url", "http://localhost:6060/") + "subscriber/" + subscriberId + "/subscriptions/" + this.getSharedPreferences().getInt("user_id", 0);

        StringRequest req = new StringRequest(method, url, responseListener, errorListener);
        log(this, req.getUrl());
        getRequestQueue().add(req);
    }

    /**
     * Starts the landing page in a fresh cleared task from the application context, which is why
     * NEW_TASK is set, then finishes the calling activity.
     */
    public void goHome(Activity activity) {
        Intent menuSignOut = new Intent(activity, LandingPageActivity.class);
        menuSignOut.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        menuSignOut.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        menuSignOut.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(menuSignOut);
        activity.finish();
    }

    /**
     * Builds the local name the same way as isAlreadyDownloaded, checks space, then unpacks in the
     * background. External storage must have at least three times the file size free and internal
     * storage at least twice. For a 100 MB file that is 300 MB and 200 MB; with only 250 MB free
     * externally, the please-remove-file dialog is shown instead.
     */
    public void openBook(FragmentActivity activity, long bookId, String title, String downloadUrl, String bookCover, String extension, int securityVersion, String password, ArrayList<Author> authors, String url) {
        String email = getSharedPreferences().getString(Constant.EMAIL, "");
        String fileName = "." + email + "_" + downloadUrl.substring(downloadUrl.lastIndexOf("/") + 1);
        File file = new File(Constant.bookDirectory(getApplicationContext()), fileName);

        //Check available memory
        long spaceNeed = file.length();
        long externalFreeSpace = getExternalStorageFreeSpace();
        long internalFreeSpace = getInternalStorageFreeSpace();
        if ((spaceNeed * 3 > externalFreeSpace) || (spaceNeed * 2 > internalFreeSpace)) {
            //memperingatkan user untuk kosongkan penyimpanan
            showDialog(activity, getResources().getString(R.string.problem_reading_book), getResources().getString(R.string.please_remove_file));
        } else {

            // The activity must implement OnTaskCompletedListener, because the task's constructor
            // casts it.
            PrepareBookTask prepareBookTask = new PrepareBookTask(activity,
                    bookId, title, bookCover, extension, securityVersion,
                    password, authors, url);

            prepareBookTask.execute(file);
        }
    }

    /**
     * Moves a prepared file into private storage under a dot-prefixed name and returns its
     * absolute path. If a file with that name already exists, the source is deleted and the
     * existing copy is reused without comparing contents. On a copy failure the source is still
     * deleted and null is returned.
     */
    private String cutToInternalMemory(File base) {
        String fileName = base.getAbsolutePath().substring(base.getAbsolutePath().lastIndexOf("/") + 1);
        // Names are forced to begin with a dot; for example "book.pdf" is stored as ".book.pdf".
        if (!fileName.startsWith(".")) fileName = "." + fileName;
        File file = new File(getFilesDir(), fileName);
        if (file.exists()) {
            deleteFileOrDirectory(base);
            return file.getAbsolutePath();
        } else {
            try {
                FileInputStream fis = new FileInputStream(base);
                FileChannel src = fis.getChannel();
                FileChannel dst = openFileOutput(fileName, Context.MODE_PRIVATE).getChannel();
                dst.transferFrom(src, 0, src.size());
                fis.close();
                deleteFileOrDirectory(base);
                return getFilesDir().getAbsolutePath() + "/" + fileName;
            } catch (IOException e) {
                e.printStackTrace();
                deleteFileOrDirectory(base);
                return null;
            }
        }
    }

    /**
     * Turns a downloaded zip into one readable file and returns its internal path, or null on any
     * failure. It runs on PrepareBookTask's background thread, which is why errors are shown
     * through the activity's UI thread. Epub output is rebuilt as an .epub; other types take the
     * first pdf, mp4 or mp3 entry.
     */
    private String makeBookReadable(Context context, File base, int securityVersion, String password, String extension) {

        String f = base.getAbsolutePath().substring(base.getAbsolutePath().lastIndexOf("/") + 1);
        File location = null;
        File file = null;
        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(base);

            if (zipFile.isEncrypted()) {
                String pass;
                // ada beberapa file yang di password-nya pake sha5 bukan sha1 (mis. file mp4)
                if (extension.equals("epub") || extension.equals("mp4") || extension.equals("mp3")) {
                    // Archive password: for epub, mp4 and mp3, Sha512.encrypt with SHA-1 when
                    // securityVersion is 1 and SHA-256 otherwise; every other extension uses SHA-1
                    // whatever the version.
                    if (securityVersion == 1)
                        pass = Sha512.encrypt("SHA-1", password);
                    else
                        pass = Sha512.encrypt("SHA-256", password);
                } else {
                    pass = Sha512.encrypt("SHA-1", password);
                }

                log(this, pass);
                zipFile.setPassword(pass);
            }

            // The extraction folder is the temp directory plus the archive name without its last
            // extension: ".x_12.zip" gives ".x_12".
            location = new File(Constant.tempDirectory(getApplicationContext()), f.substring(0, f.lastIndexOf(".")));
            location.mkdirs();
            // Entry paths are validated before extractAll, so an entry such as "../x" is never
            // written outside location; a rejected entry throws and ends in the catch below.
            checkEntriesInside(zipFile, location);
            zipFile.extractAll(location.getAbsolutePath());

            // Epub content may be nested under files/uploads/<first entry>/<first entry>. That
            // folder, or the extraction root when there is no "files", is zipped again at
            // compression level 5 without its root folder. The result is renamed from .zip to
            // .epub in the temp directory, and the extraction folder is deleted.
            if (extension.equalsIgnoreCase("epub")) {
                File temp = new File(location, "files");
                File target;
                if (temp.exists()) {
                    File temp2 = new File(temp, "uploads");
                    target = new File(temp2, temp2.list()[0]);
                    target = new File(target, target.list()[0]); //uploads/001noaksara
                } else target = location;

                // The rebuilt archive takes the download's name but lives in the temp directory,
                // so the download in the book directory is not overwritten.
                File zipParam = new File(Constant.tempDirectory(getApplicationContext()), f);
                zipFile = new ZipFile(zipParam);

                ZipParameters zipParameters = new ZipParameters();
                zipParameters.setIncludeRootFolder(false);
                zipParameters.setCompressionLevel(5);

                zipFile.addFolder(target, zipParameters);
                zipFile.getFile().renameTo(file = new File(Constant.tempDirectory(getApplicationContext()), f.replace(".zip", ".epub")));
                deleteFileOrDirectory(location);
            } else {
                // For non-epub types the first listed entry ending in .pdf, mp4 or mp3 is chosen,
                // in the order list() returns; if none matches, file stays null.
                String[] files = location.list();
                for (String s : files) {
                    log(this, "FILE ISI PDF " + s);
                    if (s.endsWith(".pdf")) {
                        file = new File(location, s);
                        log(this, "PDF FILE " + (file.exists() ? file.getAbsolutePath() : " NOT ADA"));
                        break;
                    } else if (s.endsWith("mp4") || s.endsWith("mp3")) {
                        file = new File(location, s);
                        break;
                    }
                }
            }
            return cutToInternalMemory(file);
        } catch (final Exception e) {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // context must be an Activity for the cast above. The dialog shows the
                    // exception message, or its toString when the message is null.
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    if (e.getMessage() != null)
                        builder.setMessage(e.getMessage());
                    else
                        builder.setMessage(e.toString());
                    builder.show();
                }

            });

            // Cleanup removes the extraction folder, the rebuilt zip, any output file and the
            // downloaded archive itself, so after a failed open isAlreadyDownloaded no longer
            // finds the book.
            if (location != null)
                log(this, "FILE EXTRACT " + (location.exists() ? "ADA" : "TIDAK ADA"));
            if (location != null && location.exists()) {
                deleteFileOrDirectory(location);
            }

            if (zipFile != null && zipFile.getFile() != null && zipFile.getFile().exists())
                deleteFileOrDirectory(zipFile.getFile());
            if (file != null && file.exists())
                deleteFileOrDirectory(file);
            if (base != null && base.exists())
                deleteFileOrDirectory(base);
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Rejects any entry whose canonical path falls outside location. With location /t/a,
     * "img/1.png" resolves to /t/a/img/1.png and passes, while "../b/x" resolves to /t/b/x and
     * throws IOException. A null header list returns without checking.
     */
    private void checkEntriesInside(ZipFile zipFile, File location) throws ZipException, IOException {
        String basePath = location.getCanonicalPath();
        List headers = zipFile.getFileHeaders();
        if (headers == null) return;
        for (Object header : headers) {
            String name = ((FileHeader) header).getFileName();
            String path = new File(location, name).getCanonicalPath();
            // Comparing against basePath plus the separator also rejects a sibling folder such as
            // /t/ab, which a plain startsWith(basePath) would let through.
            if (!path.equals(basePath) && !path.startsWith(basePath + File.separator)) {
                throw new IOException("Invalid zip entry: " + name);
            }
        }
    }

    /**
     * Shows a progress dialog, runs makeBookReadable in the background, then opens a reader or
     * notifies the activity. The task keeps a reference to the activity until it finishes.
     */
    private class PrepareBookTask extends AsyncTask<File, Void, String> {
        ProgressFragment progress;
        FragmentActivity activity;
        long bookId;
        String title;
        String url;
        String extension;
        int securityVersion;
        String password;
        File file;
        private OnTaskCompletedListener listener;

        /**
         * Casts the activity to OnTaskCompletedListener here, so an activity that does not
         * implement it throws ClassCastException before any dialog is shown.
         */
        PrepareBookTask(FragmentActivity activity, long bookId, String title, String coverUrl, String extension, int securityVersion, String password, ArrayList<Author> authors, String url) {
            this.activity = activity;
            this.bookId = bookId;
            this.title = title;
            this.url = url;
            this.extension = extension;
            this.securityVersion = securityVersion;
            this.password = password;

            this.listener = (OnTaskCompletedListener) activity;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The progress text is chosen by extension suffix: video for mp4, audio for mp3, and
            // book for anything else.
            if (extension.endsWith("mp4"))
                this.progress = ProgressFragment.newInstance(getResources().getString(R.string.prepare_video));
            else if (extension.endsWith("mp3"))
                this.progress = ProgressFragment.newInstance(getResources().getString(R.string.prepare_audio));
            else
                this.progress = ProgressFragment.newInstance(getResources().getString(R.string.prepare_book));

            this.progress.show(activity.getSupportFragmentManager(), "prepare-book");
        }

        @Override
        protected String doInBackground(File... files) {
            // Only the first file argument is used; openBook always passes exactly one.
            this.file = files[0];
            String filePath = makeBookReadable(activity, this.file, securityVersion, password, extension);
            return filePath;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Dismiss is skipped when the activity is finishing, since the dialog is tied to it.
            if (progress != null && !activity.isFinishing())
                progress.dismiss();

            // Dispatch by suffix. epub opens EPubReaderAct with a BookItem that carries only the
            // book id. mp4 and mp3 hand the path to the activity's listener. Anything else opens
            // PDFReaderAct only if the result file exists, passing a password digest chosen by
            // securityVersion. A null result opens nothing, because makeBookReadable has already
            // shown the error.
            if (extension.endsWith("epub")) {
                if (result != null) {
                    Intent epubAct = new Intent(activity, EPubReaderAct.class);
                    epubAct.putExtra("content_title", title);
                    epubAct.putExtra("content_url", url);
                    epubAct.putExtra("result", result);
                    BookItem item = new BookItem();
                    Book b = new Book();
                    b.setId(bookId);
                    item.setBook(b);

                    epubAct.putExtra("book", item);
                    activity.startActivity(epubAct);
                }

            } else if (extension.endsWith("mp4")) {
                if (result != null) {
                    listener.onTaskCompleted(result);
                }

            } else if (extension.endsWith("mp3")) {
                if (result != null) {
                    listener.onTaskCompleted(result);
                }
            } else {
                Intent pdfAct = new Intent(activity, PDFReaderAct.class);
                if (result != null && new File(result).exists()) {
                    pdfAct.putExtra("bookId", bookId);
                    pdfAct.putExtra("PDFPath", result);
                    pdfAct.putExtra("PDFPswd", Sha512.encrypt((securityVersion == 1) ? "SHA-1" : "SHA-256", password));
                    pdfAct.putExtra("PDFTitle", title);
                    pdfAct.putExtra("PDFUrl", url);
                    activity.startActivity(pdfAct);
                }
            }
        }
    }

    /**
     * Null or missing files are ignored. Directories are removed recursively with commons-io, and
     * an IOException is only printed; the boolean from file.delete is not checked.
     */
    public void deleteFileOrDirectory(File file) {
        if (file != null && file.exists()) {
            if (file.isDirectory())
                try {
                    FileUtils.deleteDirectory(file);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            else
                file.delete();
        }
    }

    /**
     * Writes content to a dot-prefixed file in private storage, replacing any existing file.
     * getBytes uses the platform default charset, and an IOException is printed rather than
     * thrown.
     */
    public void copyToFilesDir(String filename, String content) {
        String fileName = filename.startsWith(".") ? filename : "." + filename;
        File file = null;
        try {
            file = new File(getFilesDir(), fileName);
            if (file.exists()) {
                file.delete();
            }

            FileOutputStream fos = new FileOutputStream(file);
            fos.write(content.getBytes());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Reads the dot-prefixed file back as one string with line breaks removed, so "a\nb" comes
     * back as "ab". Returns null when the file is missing or reading fails.
     */
    public String readText(String filename) {
        String fileName = filename.startsWith(".") ? filename : "." + filename;
        File file = null;
        String result = null;
        file = new File(getFilesDir(), fileName);
        if (file.exists()) {
            try {
                FileInputStream fileInputStream = new FileInputStream(file);
                // Read from the stream
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(fileInputStream));
                String line;
                StringBuffer buff = new StringBuffer();
                while ((line = bufferedReader.readLine()) != null) {
                    buff.append(line);
                }
                result = buff.toString();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Implemented by activities that open mp4 or mp3 content through openBook; receives the
     * internal path of the unpacked file.
     */
    public interface OnTaskCompletedListener {
        void onTaskCompleted(String result);
    }

    /**
     * Passes action, title, message and button text as fragment arguments, and the listener
     * through a setter; the dialog is shown under the tag "alert-dialog".
     */
    public void showAlertDialog(FragmentActivity activity, AlertDialogFragment.AlertDialogFragmentListener listener, int action, String title, String message, String btnText) {
        AlertDialogFragment dialogFragment = new AlertDialogFragment();
        dialogFragment.setListener(listener);
        Bundle dataDialogFragment = new Bundle();
        dataDialogFragment.putInt(AlertDialogFragment.ACTION, action);
        dataDialogFragment.putString(AlertDialogFragment.TITLE, title);
        dataDialogFragment.putString(AlertDialogFragment.MESSAGE, message);
        dataDialogFragment.putString(AlertDialogFragment.BTN_TEXT, btnText);
        dialogFragment.setArguments(dataDialogFragment);
        dialogFragment.show(activity.getSupportFragmentManager(), "alert-dialog");
    }

    public void showSucceedDialog(FragmentActivity activity, String title, String message) {
        SucceedDialogFragment fragment = new SucceedDialogFragment();
        Bundle dataDialogFragment = new Bundle();
        dataDialogFragment.putString(SucceedDialogFragment.TITLE, title);
        dataDialogFragment.putString(SucceedDialogFragment.MESSAGE, message);
        fragment.setArguments(dataDialogFragment);

        // add fragment by using fragment manager
        fragment.show(activity.getSupportFragmentManager(), "succeed-dialog");
    }

    /**
     * Same as showSucceedDialog but uses SucceedDialogFragment2, still with
     * SucceedDialogFragment's key names and the same tag.
     */
    public void showSucceedDialog2(FragmentActivity activity, String title, String message) {
        SucceedDialogFragment2 fragment = new SucceedDialogFragment2();
        Bundle dataDialogFragment = new Bundle();
        dataDialogFragment.putString(SucceedDialogFragment.TITLE, title);
        dataDialogFragment.putString(SucceedDialogFragment.MESSAGE, message);
        fragment.setArguments(dataDialogFragment);

        // add fragment by using fragment manager
        fragment.show(activity.getSupportFragmentManager(), "succeed-dialog");
    }

    /**
     * Signed-out users are sent to login with LOGIN_REQUEST_CODE. Otherwise an extension ending in
     * mp4 opens VideoDetail, while null or any other extension opens BookDetail, started for the
     * REQUEST_OPEN_BOOK result.
     */
    public void openBookDetail(Activity activity, long bookId, String extension, boolean isFromCurrentTab, int tbp) {
        if (isLoggedIn()) {
            Intent intent;
            if (extension == null)
                intent = new Intent(activity, BookDetail.class);
            else if (extension.endsWith("mp4"))
                intent = new Intent(activity, VideoDetail.class);
            else
                intent = new Intent(activity, BookDetail.class);

            intent.putExtra("bookId", bookId);
            intent.putExtra("extension", extension);
            intent.putExtra(BookDetail.BUNDLE_PARAM_IS_FROM_CURRENT_TAB, isFromCurrentTab);
            intent.putExtra(BookDetail.BUNDLE_PARAM_FROM_WHERE, tbp);
            activity.startActivityForResult(intent, LandingPageActivity.REQUEST_OPEN_BOOK);

        } else {
            Intent profileIntent = new Intent(activity, LoginActivity.class);
            activity.startActivityForResult(profileIntent, LOGIN_REQUEST_CODE);
        }
    }

    public void openEpustakaDetail(Activity activity, ELibrary elibrary) {
        Intent epustakaIntent = new Intent(activity, EpustakaActivity.class);
        epustakaIntent.putExtra("elibrary", elibrary);
        activity.startActivity(epustakaIntent);
    }

    /**
     * Both this and openUserDetail open UserDetail; the loadwhat extra tells it which of the two
     * objects to read.
     */
    public void openAuthorDetail(Activity activity, Author author) {
        Intent authorIntent = new Intent(activity, UserDetail.class);
        authorIntent.putExtra("loadwhat", UserDetail.LOAD_AUTHOR);
        authorIntent.putExtra("author", author);
        activity.startActivity(authorIntent);
    }

    public void openUserDetail(Activity activity, User user) {
        Intent userIntent = new Intent(activity, UserDetail.class);
        userIntent.putExtra("loadwhat", UserDetail.LOAD_USER);
        userIntent.putExtra("user", user);
        activity.startActivity(userIntent);
    }

    /**
     * Sends plain text through a system chooser; CLEAR_WHEN_TASK_RESET keeps the chosen share app
     * out of this task when it is relaunched from the launcher.
     */
    public void shareLinkOrText(Activity activity, String content, String title) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        share.putExtra(Intent.EXTRA_SUBJECT, title);
        share.putExtra(Intent.EXTRA_TEXT, content);
        activity.startActivity(Intent.createChooser(share, "Bagikan"));
    }

    /**
     * Puts the image URL string as EXTRA_STREAM with type image/jpeg and opens a chooser.
     */
    public void shareImage(Activity activity, String imageUrl, String text) {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_STREAM, imageUrl);
        shareIntent.setType("image/jpeg");
        activity.startActivity(Intent.createChooser(shareIntent, "Bagikan"));
    }

    /**
     * ViewPager variant: greys all tabs and labels, paints the one at position in base_color, then
     * moves the pager to that page. position must be a valid index in both arrays.
     */
    public void setActiveTab(Activity activity, int position, int[] tabParent, int[] labelParent, ViewPager viewPager) {
        for (int i = 0; i < tabParent.length; i++) {
            View subscriptionTab = activity.findViewById(tabParent[i]);
            subscriptionTab.setBackgroundColor(getResources().getColor(R.color.deactive));
        }

        for (int i = 0; i < labelParent.length; i++) {
            MocoTextView label = (MocoTextView) activity.findViewById(labelParent[i]);
            label.setTextColor(getResources().getColor(R.color.deactive));
        }

        View tab = activity.findViewById(tabParent[position]);
        tab.setBackgroundColor(getResources().getColor(R.color.base_color));

        MocoTextView label = (MocoTextView) activity.findViewById(labelParent[position]);
        label.setTextColor(getResources().getColor(R.color.base_color));

        viewPager.setCurrentItem(position);
    }

    /**
     * Drops fractional seconds, parses "yyyy-MM-dd HH:mm:ss" (space or T as separator) in the
     * device time zone, and returns whether that moment is before now. For example "2017-03-06
     * 09:18:14.818" becomes year 2017, month index 2, day 6, 09:18:14. A string without a space or
     * T, or with a non-numeric field, returns false.
     */
    public boolean past(String date) {
        String dates;
        if (date.contains(".")) {
            dates = date.substring(0, date.indexOf("."));
        } else {
            dates = date;
        }

        log(this, dates);

        try {
            String p = " ";
            if (dates.contains(" ")) {
                p = " ";
            } else if (dates.contains("T")) {
                p = "T";
            } else {
                return false;
            }
            if (dates.contains(p)) {
                int y = Integer.parseInt(dates.substring(0, dates.indexOf("-")));
                int mo = Integer.parseInt(dates.substring(dates.indexOf("-") + 1, dates.lastIndexOf("-"))) - 1; //((January=0)
                int d = Integer.parseInt(dates.substring(dates.lastIndexOf("-") + 1, dates.indexOf(p)));
                int h = Integer.parseInt(dates.substring(dates.indexOf(p) + 1, dates.indexOf(":")));
                int mi = Integer.parseInt(dates.substring(dates.indexOf(":") + 1, dates.lastIndexOf(":")));
                int s = Integer.parseInt(dates.substring(dates.lastIndexOf(":") + 1, dates.length()));

                Calendar c = Calendar.getInstance();
                c.set(Calendar.YEAR, y);
                c.set(Calendar.MONTH, mo);
                c.set(Calendar.DATE, d);
                c.set(Calendar.HOUR_OF_DAY, h);
                c.set(Calendar.MINUTE, mi);
                c.set(Calendar.SECOND, s);

                Calendar now = Calendar.getInstance();

                int currentYear = now.get(Calendar.YEAR);
                int pastYear = c.get(Calendar.YEAR);

                int currentWeek = now.get(Calendar.WEEK_OF_YEAR);
                int pastWeek = c.get(Calendar.WEEK_OF_YEAR);

                int currentDay = now.get(Calendar.DAY_OF_YEAR);
                int pastDay = c.get(Calendar.DAY_OF_YEAR);

                int currentHour = now.get(Calendar.HOUR);
                int pastHour = c.get(Calendar.HOUR);

                int currentMinutes = now.get(Calendar.MINUTE);
                int pastMinutes = c.get(Calendar.MINUTE);

                int currentSecond = now.get(Calendar.SECOND);
                int pastSecond = c.get(Calendar.SECOND);

                if (c.before(now)) return true;

            } else {
                return false;
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns a short age label such as "5m" or "2d", or the R.string.interval text for empty,
     * unparseable or non-positive differences. Each unit is compared on its own calendar field,
     * and the checks run from seconds up to years, so the largest unit with a positive difference
     * overwrites the smaller ones.
     */
    public String getInterval(String date) {
        String intervalStr = getResources().getString(R.string.interval);
        if (date == null || date.length() == 0) {
            return intervalStr;
        }

        // misalnya, 2017-03-06 09:18:14.818
        String dates;
        if (date.contains(".")) {
            dates = date.substring(0, date.indexOf("."));
        } else {
            dates = date; //2017-03-06 09:18:14
        }

        try {
            String p = " ";
            if (dates.contains(" ")) {
                p = " ";
            } else if (dates.contains("T")) {
                p = "T";
            } else {
                return intervalStr;
            }
            if (dates.contains(p)) {
                int y = Integer.parseInt(dates.substring(0, dates.indexOf("-"))); //2017
                int mo = Integer.parseInt(dates.substring(dates.indexOf("-") + 1, dates.lastIndexOf("-"))) - 1; //(January=0) //03 = 4-1
                int d = Integer.parseInt(dates.substring(dates.lastIndexOf("-") + 1, dates.indexOf(p))); //06
                int h = Integer.parseInt(dates.substring(dates.indexOf(p) + 1, dates.indexOf(":"))); //09
                int mi = Integer.parseInt(dates.substring(dates.indexOf(":") + 1, dates.lastIndexOf(":")));//18
                int s = Integer.parseInt(dates.substring(dates.lastIndexOf(":") + 1, dates.length())); // 14

                Calendar c = Calendar.getInstance();
                c.set(Calendar.YEAR, y);
                c.set(Calendar.MONTH, mo);
                c.set(Calendar.DATE, d);
                c.set(Calendar.HOUR_OF_DAY, h);
                c.set(Calendar.MINUTE, mi);
                c.set(Calendar.SECOND, s);

                Calendar now = Calendar.getInstance();
                int currentYear = now.get(Calendar.YEAR);
                int pastYear = c.get(Calendar.YEAR);

                int currentWeek = now.get(Calendar.WEEK_OF_YEAR);
                int pastWeek = c.get(Calendar.WEEK_OF_YEAR);

                int currentDay = now.get(Calendar.DAY_OF_YEAR);
                int pastDay = c.get(Calendar.DAY_OF_YEAR);

                int currentHour = now.get(Calendar.HOUR_OF_DAY);
                int pastHour = c.get(Calendar.HOUR_OF_DAY);

                int currentMinutes = now.get(Calendar.MINUTE);
                int pastMinutes = c.get(Calendar.MINUTE);

                int currentSecond = now.get(Calendar.SECOND);
                int pastSecond = c.get(Calendar.SECOND);

                // Example on the same day: now 10:05:03, date 09:59:10. Seconds 3-10 and minutes
                // 5-59 are negative, hours 10-9 = 1, and day, week and year are 0, so the label is
                // "1h".
                int diff = currentSecond - pastSecond;
                if (diff >= 1)
                    intervalStr = diff + "s";

                diff = currentMinutes - pastMinutes;
                if (diff >= 1)
                    intervalStr = diff + "m";

                diff = currentHour - pastHour;
                if (diff >= 1)
                    intervalStr = diff + "h";

                diff = currentDay - pastDay;
                if (diff >= 1)
                    intervalStr = diff + "d";

                diff = currentWeek - pastWeek;
                if (diff >= 1)
                    intervalStr = diff + "w";

                // Unlike the other units, the year label contains a space, for example "1 y".
                diff = currentYear - pastYear;
                if (diff >= 1)
                    intervalStr = diff + " y";

            }
        } catch (NumberFormatException e) {

        }
        // A parse failure lands here still holding the default text, because every field is parsed
        // before any label is set.
        return intervalStr;
    }

    public void setShowDonationIntro(boolean shown) {
        this.showDonationIntro = shown;
    }

    public boolean isShowDonationIntro() {
        return this.showDonationIntro;
    }

    /**
     * Stores the listener in a static field of WifiBroadcastReceiver, so only one listener is held
     * at a time and the last caller replaces the previous one.
     */
    public void setConnectivityListener(WifiBroadcastReceiver.WifiReceiverListener listener) {
        WifiBroadcastReceiver.connectivityReceiverListener = listener;
    }

    /**
     * Null until setBaseUrl first runs; onCreate sets it on every start, so requests built
     * afterwards always have a URL.
     */
    public String getBaseUrl() {
        return getSharedPreferences().getString("base_url", null);
    }

    /**
     * Any URL other than the online domain, compared ignoring case, marks the app offline, so the
     * stored base URL and offline flag always change together.
     */
    public void setBaseUrl(String url) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putString("base_url", url);
        editor.commit();

        if (url.equalsIgnoreCase(API.DOMAIN_ONLINE)) {
            setStatusOffline(false);
        } else
            setStatusOffline(true);
    }

    /**
     * Persisted flag read back by isCloseDialog; it defaults to false when never set.
     */
    public void setCloseDialog(boolean flag) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putBoolean("status_close_dialog", flag);
        editor.commit();
    }

    public boolean isCloseDialog() {
        return getSharedPreferences().getBoolean("status_close_dialog", false);
    }

    public void setCloseTopBar(boolean flag) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putBoolean("status_close_topbar", flag);
        editor.commit();
    }

    /**
     * Defaults to false. After onCreate it is false, because onCreate sets the online base URL.
     */
    public boolean isOffline() {
        return getSharedPreferences().getBoolean("status_offline", false);
    }

    public void setStatusOffline(boolean flag) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putBoolean("status_offline", flag);
        editor.commit();
    }

    /**
     * NEW_TASK lets any context start this, including the application context, and CLEAR_TASK
     * drops the existing back stack.
     */
    public void showLandingPage(Context context) {
        final Intent intent = new Intent(context, LandingPageActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Stores whether the current session is offline together with the dls id; dls must already be
     * set, or getId throws NullPointerException.
     */
    public void saveLastDLSStatus() {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        log(this, "save dls " + isOffline() + " " + dls.getId());
        editor.putBoolean("last_login_offline", isOffline());
        editor.putInt("dls_id", dls.getId());
        editor.commit();
    }

    /**
     * The base context is wrapped through LocaleManager before the application is created, so
     * resources resolve with its locale; onConfigurationChanged applies it again after a system
     * configuration change.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleManager.setLocale(base));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LocaleManager.setLocale(this);
    }

    public boolean isPermissionGranted(String permissionName) {
        boolean isGranted = true;
        return isGranted;
    }

    public void log(Object object, String msg) {
    }

    public void reportEvent(String category, String action, String label, long value) {
    }

    public void reportScreen(String name) {
    }
}
