/*
 * Gives activities that extend it a base context whose resources use the locale chosen in
 * MyApplication. On Android N and later, the context passed to attachBaseContext is swapped for a
 * copy with that locale applied. On older versions it is passed through unchanged.
 */
package tw.com.pelnovan.IPCamViewer;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;
import android.support.v4.app.FragmentActivity;

import java.util.Locale;

/**
 * Base activity for localization.
 */
public class BaseFragmentActivity extends FragmentActivity {

	@Override
	protected void attachBaseContext(Context newBase) {
		// The locale is only applied on API 24 and above, because updateResources relies on
		// setLocales and LocaleList.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			super.attachBaseContext(updateResources(newBase));
		} else {
			super.attachBaseContext(newBase);
		}
	}

	// create an updated context for Android N and above
	@TargetApi(Build.VERSION_CODES.N)
	private Context updateResources(Context context) {
		Resources res = context.getResources();

		//----------------------------------------------------------------------
		// Locale
		//----------------------------------------------------------------------
		Locale locale = MyApplication.instance.getSelectedLocale();

		// The Configuration comes from the incoming context's resources, so the new context keeps
		// every setting except the locale list.
		Configuration configuration = res.getConfiguration();
		configuration.setLocale(locale);
		// Setting the list as well as the primary locale makes resource lookup pick the chosen
		// language first.
		configuration.setLocales(new LocaleList(locale));

		// A new context is returned instead of changing resources in place, and attachBaseContext
		// passes it to the superclass.
		return context.createConfigurationContext(configuration);
	}

}
