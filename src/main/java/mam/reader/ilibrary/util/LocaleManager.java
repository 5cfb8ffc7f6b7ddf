package mam.reader.ilibrary.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * Applies the app's locale (the default Locale, which AksaramayaApp sets) to a context's resources,
 * so a configuration change does not bring the system language back.
 */
public class LocaleManager {

	public static Context setLocale(Context context){
		Resources resources = context.getResources();
		// The configuration is copied, so the shared one is changed only through
		// updateConfiguration.
		Configuration config = new Configuration(resources.getConfiguration());
		config.setLocale(Locale.getDefault());
		resources.updateConfiguration(config, resources.getDisplayMetrics());
		// The same context comes back, with its resources updated in place.
		return context;
	}
}
