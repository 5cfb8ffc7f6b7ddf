/*
 * Holds storage locations and string keys used across the app. bookDirectory(Context) and
 * tempDirectory(Context) pick a path under the app's external cache directory on Android 10 (Q)
 * and newer. Below Q they use the fixed external-storage paths.
 */
package mam.reader.ilibrary.util;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.io.File;

public class Constant {
	

	// directories
	public static String BOOK_DIRECTORY = Environment.getExternalStorageDirectory().getAbsolutePath() + "/.ikaltara/datas/";
	public static String TEMP_DIRECTORY = Environment.getExternalStorageDirectory().getAbsolutePath() + "/.ikaltara/datas/temp";

	// cache
	public static File bookDirectory(Context context){
		// From Q on, the relative path is resolved under getExternalCacheDir instead of the shared
		// external storage root.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
			return new File(context.getExternalCacheDir().getAbsolutePath(), "/.ikaltara/datas/");
		}else {
			return new File(BOOK_DIRECTORY);
		}
	}

	public static File tempDirectory(Context context){
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
			return new File(context.getExternalCacheDir().getAbsolutePath(), "/.ikaltara/datas/temp");
		}else {
			return new File(TEMP_DIRECTORY);
		}
	}



	/**
	 * These static Files are built from BOOK_DIRECTORY when the class loads. Unlike
	 * bookDirectory(Context), they point at the external-storage path whatever the SDK version.
	 */
	public static File bookDirectory = new File(BOOK_DIRECTORY);
	public static File imageDirectory = new File(bookDirectory, "images");

	
	/**
	 * A .nomedia file in a folder makes the Android media scanner skip it; this field only names
	 * the path.
	 */
	public static File noMediaFile = new File(imageDirectory, ".nomedia");
	private static File tempDirectoryFile = new File(bookDirectory, "temp");

	// ActionBroadcast
	public static String ACTION_TWITTER_ACCOUNT_CHECKED = "mam.reader.moco.DONE_CHECK_TWITTER_ACCOUNT";

	// authorization
	public static String ACCESS_TOKEN = "access_token";
	public static String TOKEN_CREATED = "created";
	public static String TOKEN_EXPIRED = "expired";
	public static String EMAIL = "email";
	public static String FACEBOOK_USERNAME_KEY = "facebook_username";
	public static String TWITTER_ACCESS_TOKEN_KEY = "twitter_access_token";
	public static String TWITTER_ACCESS_TOKEN_SECRET_KEY = "twitter_access_token_secret";
	public static String TWITTER_USERNAME_KEY = "twitter_username";
	public static String TWITTER_CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
	public static String TWITTER_CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";
}
