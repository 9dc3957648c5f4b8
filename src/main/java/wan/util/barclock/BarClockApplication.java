package wan.util.barclock;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkInitializationConfiguration;
import com.safedk.android.internal.DexBridge;
import com.safedk.android.utils.Logger;

import java.util.Locale;

public class BarClockApplication extends Application {
    static Context appContext = null;
    static String appName;
    static String appTitle;
    static NotificationManager notificationManager = null;

    @Override
    public void onCreate() {
        // Logs the entry into onCreate before the bridge hook and any other setup run.
        Logger.d("SafeDK|SafeDK: App> Lwan/util/barclock/BarClockApplication;->onCreate()V");
        // Called ahead of super.onCreate so the hook runs before the rest of startup.
        DexBridge.appClassOnCreateBefore(this);
        super.onCreate();
        AppLovinSdkInitializationConfiguration initConfiguration = AppLovinSdkInitializationConfiguration.builder("YOUR_APPLOVIN_SDK_KEY").setMediationProvider("max").build();
        AppLovinSdk appLovinSdkInstance = AppLovinSdk.getInstance(this);
        // Initialization finishes asynchronously, and the listener's callback does nothing, so
        // startup never waits on it.
        appLovinSdkInstance.initialize(initConfiguration, new SdkInitListener(this));
        // These statics stay null until onCreate has run.
        appContext = getApplicationContext();
        appName = getString(R.string.str_app_name);
        appTitle = getString(R.string.str_app_title);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26; earlier versions skip this.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(appName, appName, NotificationManager.IMPORTANCE_LOW));
            notificationManager.createNotificationChannel(new NotificationChannel(appTitle, appTitle, NotificationManager.IMPORTANCE_MIN));
        }
    }

    /** Applies the locale at the given index; index 0 is the system locale. */
    public static void setLocale(Context context, int index) {
        String systemLocale = Resources.getSystem().getConfiguration().locale.toString();
        // index must lie in 0..19, or the lookup throws ArrayIndexOutOfBoundsException.
        String[] locales = {" ", "en", "ko", "zh_CN", "zh_TW", "ja", "de", "es", "fr", "it", "pl", "pt", "vi", "tr", "ru", "ar", "th", "in", "nl", "cs"};
        locales[0] = systemLocale;
        // Entries with an underscore split into language and country, e.g. zh_TW gives language zh
        // and country TW.
        Locale locale = locales[index].contains("_") ? new Locale(locales[index].split("_")[0], locales[index].split("_")[1]) : new Locale(locales[index]);
        // Also changes the JVM default, which affects formatting everywhere in the process.
        Locale.setDefault(locale);
        Configuration configuration = context.getResources().getConfiguration();
        configuration.locale = locale;
        // Updates the passed context's resources so strings load in the new locale.
        context.getResources().updateConfiguration(configuration, context.getResources().getDisplayMetrics());
        Configuration appConfiguration = context.getApplicationContext().getResources().getConfiguration();
        appConfiguration.locale = locale;
        // Also writes the application context's configuration, with the new locale set, into the
        // passed context's resources.
        context.getResources().updateConfiguration(appConfiguration, context.getApplicationContext().getResources().getDisplayMetrics());
    }
}
