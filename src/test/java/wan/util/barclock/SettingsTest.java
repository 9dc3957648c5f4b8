/*
 * Drives BarClockConfigActivity through Robolectric. open() builds and resumes a fresh activity,
 * and change() replays how the framework hands a preference change to the activity's listener,
 * storing the value only when the listener accepts it. The tests then read back stored
 * preferences, queued service and activity intents, and the latest shown dialog. Each test starts
 * from Host.reset() and an empty storePage, so statics and the update check begin blank. Host.idle
 * follows each step because the looper is paused, and posted work such as recreation or dialogs
 * waits until it runs.
 */
package wan.util.barclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.PowerManager;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.provider.Settings;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    // the store page can't be had here: the test serves its own text for the app's URL
    static String storePage = "";

    static {
        // Routes every https URL opened afterwards in this JVM to a connection that reads
        // storePage, so the activity's store-page version check runs without a network. Returning
        // null for other protocols keeps their default handlers. A factory can be installed only
        // once per JVM, so this sits in a static block.
        URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("https") ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) {
                return new URLConnection(url) {
                    @Override
                    public void connect() {
                    }

                    @Override
                    public InputStream getInputStream() {
                        // Reads storePage at each connection, so a test sets the page text before
                        // open() triggers the check.
                        return new ByteArrayInputStream(storePage.getBytes());
                    }
                };
            }
        });
    }

    Application app;
    /**
     * Kept so tests can pause and resume the activity and get the new instance after it is
     * recreated.
     */
    ActivityController<BarClockConfigActivity> controller;
    BarClockConfigActivity activity;

    @Before
    public void setUp() {
        Host.reset();
        app = RuntimeEnvironment.getApplication();
        // An empty page holds no version, so no update dialog appears unless a test sets one.
        storePage = "";
    }

    void open() {
        // setup() runs create through resume, so everything the activity does on creation and
        // first resume has run when this returns.
        controller = Robolectric.buildActivity(BarClockConfigActivity.class).setup();
        activity = controller.get();
    }

    /** What the framework does when the user changes a preference. */
    boolean change(String key, Object value) {
        Preference preference = activity.findPreference(key);
        // The listener decides; on a false return the value is neither applied to the preference
        // nor stored, as the framework would do.
        boolean accepted = activity.onPreferenceChange(preference, value);
        if (accepted && preference instanceof ListPreference) {
            ((ListPreference) preference).setValue((String) value);
        } else if (accepted) {
            ((CheckBoxPreference) preference).setChecked((Boolean) value);
        }
        // Lets posted work, such as a recreate or a dialog, run before the test looks.
        Host.idle(0);
        return accepted;
    }

    String nextService(boolean started) {
        // Started and stopped services sit on separate queues; each call takes one intent off the
        // chosen queue and gives null when it is empty.
        Intent intent = started ? shadowOf(app).getNextStartedService() : shadowOf(app).getNextStoppedService();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        Host.idle(0);
    }

    AlertDialog latestDialog() {
        // Idles first so a dialog posted to the looper is shown. The shadow keeps the last dialog
        // shown, so without a new one this returns an older one.
        Host.idle(0);
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    @Test
    public void screenOpensInTheStoredThemeWithSummariesAndStartsTheService() {
        // Theme "1" and back colour "3" must give the black theme and the "Red" summary; the other
        // summaries come from defaults.
        Host.prefs().edit().putString("key_barclock_theme", "1").putString("key_barclock_back_color", "3").commit();
        open();
        assertEquals(R.style.MyBlackTheme, activity.getThemeResId());
        assertEquals("Red", activity.findPreference("key_barclock_back_color").getSummary());
        assertEquals("System", activity.findPreference("config_language_type").getSummary());
        assertEquals("pool.ntp.org", activity.findPreference("key_sync_server").getSummary());
        // Robolectric reports no accelerometer and no battery exemption by default, so the shake
        // option is removed and the battery option kept. With key_barclock_on unset, the service
        // starts.
        assertNull(activity.findPreference("key_barclock_shake_on"));
        assertNotNull(activity.findPreference("key_battery_optimization"));
        assertEquals(BarClockService.class.getName(), nextService(true));

        // The second run flips each condition: clock off starts no service, theme "0" is white, an
        // accelerometer keeps the shake option and the exemption removes the battery one.
        Host.prefs().edit().putBoolean("key_barclock_on", false).putString("key_barclock_theme", "0").commit();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER, true);
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        open();
        assertEquals(R.style.MyWhiteTheme, activity.getThemeResId());
        assertNotNull(activity.findPreference("key_barclock_shake_on"));
        assertNull(activity.findPreference("key_battery_optimization"));
        assertNull(nextService(true));
    }

    @Test
    public void serviceSwitchesShareOneRule() {
        Host.prefs().edit().putBoolean("key_barclock_on", false).commit();
        open();
        assertTrue(change("key_barclock_switch_on", true));
        assertEquals(BarClockService.class.getName(), nextService(true));
        assertTrue(change("key_barclock_switch_on", false));
        assertEquals(BarClockService.class.getName(), nextService(false));

        // With shake on, turning the clock on starts the service, but turning it off stops
        // nothing.
        Host.prefs().edit().putBoolean("key_barclock_shake_on", true).commit();
        assertTrue(change("key_barclock_on", true));
        assertEquals(BarClockService.class.getName(), nextService(true));
        assertTrue(change("key_barclock_on", false));
        assertNull(nextService(false));
        // With appContext set, switching on starts no service.
        BarClockService.appContext = app;
        assertTrue(change("key_barclock_switch_on", true));
        assertNull(nextService(true));
        // an unhandled key is refused and not stored
        assertFalse(change("key_barclock_restart_on", false));
    }

    @Test
    public void colourBoxesThemeAndLanguage() {
        open();
        // Checking a colour-change box disables its colour list; unchecking it enables the list
        // again.
        change("key_barclock_text_color_change", true);
        assertFalse(activity.findPreference("key_barclock_text_color").isEnabled());
        change("key_barclock_back_color_change", true);
        change("key_barclock_back_color_change", false);
        assertTrue(activity.findPreference("key_barclock_back_color").isEnabled());

        // Theme "0" matches the current one and keeps the activity; theme "1" is expected to
        // recreate it in the black theme.
        change("key_barclock_theme", "0");
        assertSame(activity, controller.get());
        change("key_barclock_theme", "1");
        assertNotSame(activity, controller.get());
        activity = controller.get();
        assertEquals(R.style.MyBlackTheme, activity.getThemeResId());

        shadowOf(app).clearStartedServices();
        // Option "2" must switch the default locale to Korean and restart the service, seen as one
        // stop and one start intent. Option "4" must set Traditional Chinese (Taiwan) on the
        // resources.
        change("config_language_type", "2");
        assertEquals("ko", Locale.getDefault().getLanguage());
        assertEquals(BarClockService.class.getName(), nextService(false));
        assertEquals(BarClockService.class.getName(), nextService(true));
        change("config_language_type", "4");
        assertEquals(Locale.TAIWAN, controller.get().getResources().getConfiguration().locale);
    }

    @Test
    public void batteryOptionShowsTheDialogWhichAsksForTheExemption() {
        open();
        // The battery checkbox refuses the change and stays false in storage. It opens a dialog
        // instead, whose negative button sends the exemption request for this package.
        assertFalse(change("key_battery_optimization", true));
        assertFalse(Host.prefs().getBoolean("key_battery_optimization", true));
        click(latestDialog(), DialogInterface.BUTTON_NEGATIVE);
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.getAction());
        assertEquals("package:wan.util.barclock", request.getDataString());
    }

    @Test
    public void notificationsOffShowsThePermissionDialogOnEachResume() {
        // With notifications blocked, every resume shows a new dialog, and its positive button
        // opens this app's notification settings.
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        open();
        AlertDialog dialog = latestDialog();
        assertNotNull(dialog);
        controller.pause().resume();
        assertNotSame(dialog, latestDialog());
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals("wan.util.barclock", settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void runCountingOffersRatingAndBattery() {
        // RUN is expected to rise by one per open. After one more resume the rating dialog shows;
        // its negative button opens the store page, and RUN then reads 11.
        Host.prefs().edit().putInt("RUN", 8).commit();
        open();
        assertEquals(9, Host.prefs().getInt("RUN", 0));
        controller.pause().resume();
        AlertDialog rating = latestDialog();
        click(rating, DialogInterface.BUTTON_NEGATIVE);
        assertEquals("market://details?id=wan.util.barclock", shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals(11, Host.prefs().getInt("RUN", 0));

        // From 19, one resume brings the rating dialog again. Positive and neutral both leave RUN
        // at 15, and neutral also sets RATING_DONE.
        Host.prefs().edit().putInt("RUN", 19).commit();
        controller.pause().resume();
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(15, Host.prefs().getInt("RUN", 0));
        Host.prefs().edit().putInt("RUN", 19).commit();
        controller.pause().resume();
        click(latestDialog(), DialogInterface.BUTTON_NEUTRAL);
        assertEquals(15, Host.prefs().getInt("RUN", 0));
        assertTrue(Host.prefs().getBoolean("RATING_DONE", false));

        // With no mobile network info and RATING_DONE cleared, the resume from 29 shows no new
        // dialog, yet RUN still reads 25.
        Host.prefs().edit().putInt("RUN", 29).putBoolean("RATING_DONE", false).commit();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        Dialog before = latestDialog();
        controller.pause().resume();
        assertEquals(25, Host.prefs().getInt("RUN", 0));
        assertSame(before, latestDialog());

        // From 13 the resume shows the battery-exemption dialog; from MAXRUN - 1 the counter wraps
        // to 0.
        Host.prefs().edit().putInt("RUN", 13).commit();
        controller.pause().resume();
        assertEquals("Ignore battery optimization", shadowOf(latestDialog()).getTitle());
        Host.prefs().edit().putInt("RUN", BarClockConfigActivity.MAXRUN - 1).commit();
        controller.pause().resume();
        assertEquals(0, Host.prefs().getInt("RUN", -1));
    }

    /**
     * Polls up to 100 rounds of 10 ms looper time plus 20 ms real sleep for the background update
     * thread to finish. It then idles again so the dialog the thread posts is shown, and it
     * returns null if the thread never finishes in time.
     */
    AlertDialog awaitUpdateDialog() throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            Host.idle(10);
            if (activity.updateThread != null && !activity.updateThread.isAlive()) {
                Host.idle(10);
                return latestDialog();
            }
            Thread.sleep(20);
        }
        return null;
    }

    @Test
    public void updateCheckOffersANewerVersionUntilDeclined() throws Exception {
        String marker = "Data can\u2019t be deleted";
        // The version is read from between two copies of the marker text, and 0.7.5 against the
        // installed 0.7.1 must be offered.
        storePage = "<div>" + marker + "<div>Version</div><div>0.7.5</div>" + marker + "</div>";
        open();
        AlertDialog dialog = awaitUpdateDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().endsWith("Installed version: 0.7.1\nLatest version: 0.7.5"));
        // Declining with the neutral button stores 5 under UPDATE_DONE, and a later open with the
        // same page offers nothing.
        click(dialog, DialogInterface.BUTTON_NEUTRAL);
        assertEquals(5, Host.prefs().getInt("UPDATE_DONE", 0));

        // Forgets earlier dialogs, so latestDialog() gives null unless a new one is shown.
        ShadowDialog.reset();
        open();
        assertNull(awaitUpdateDialog());
        Host.prefs().edit().remove("UPDATE_DONE").commit();
        // Without the markers no version is read: latestVersionCode stays 0 and no dialog shows.
        storePage = "<div>Version 0.7.5</div>";
        open();
        assertNull(awaitUpdateDialog());
        assertEquals(0, activity.latestVersionCode);
        // after a sync, too, only a newer version is offered
        BarClockService.wasSynced = true;
        open();
        assertNull(awaitUpdateDialog());
    }

    @Test
    public void linksSendMailShareAndOpenTheStoreAndPolicy() {
        open();
        activity.onPreferenceClick(activity.findPreference("config_etc_email"));
        // Mail and share are started through a chooser, so the real intent is its EXTRA_INTENT.
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("[BarClock] Support request", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String report = mail.getStringExtra(Intent.EXTRA_TEXT);
        // The report lists the package, versions, screen size and whether the app is exempt from
        // battery optimization; by default it is not, so it reads NO.
        assertTrue(report, report.contains("Package : wan.util.barclock\nApp Version : 0.7.1\nAndroid Version : ")
                && report.contains("Screen Size : ") && report.contains("Optimization Setting : NO"));

        activity.onPreferenceClick(activity.findPreference("config_etc_share"));
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("https://play.google.com/store/apps/details?id=wan.util.barclock\n"));

        activity.onPreferenceClick(activity.findPreference("config_etc_other"));
        assertEquals("market://search?q=wan.util", shadowOf(activity).getNextStartedActivity().getDataString());
        // without a store app the web page opens
        shadowOf(app).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(app.getString(R.string.str_config_etc_google_url)));
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, new android.content.pm.ResolveInfo());
        activity.onPreferenceClick(activity.findPreference("config_etc_rate"));
        assertEquals(web.getDataString(), shadowOf(activity).getNextStartedActivity().getDataString());
        // Turned off again so the policy link below starts without a registered handler.
        shadowOf(app).checkActivities(false);

        assertTrue(activity.onPreferenceClick(activity.findPreference("key_privacy_policy")));
        assertEquals("https://privacy.example/barclock", shadowOf(activity).getNextStartedActivity().getDataString());

        PreferenceScreen top = activity.getPreferenceScreen();
        // The last item of the top screen is a nested screen, and its dialog must share the
        // activity's background drawable.
        PreferenceScreen nested = (PreferenceScreen) top.getPreference(top.getPreferenceCount() - 1);
        nested.performClick(top);
        assertSame(activity.getWindow().getDecorView().getBackground().getConstantState(),
                nested.getDialog().getWindow().getDecorView().getBackground().getConstantState());
    }

    @Test
    public void backAsksQuitActivity() {
        open();
        activity.onBackPressed();
        // Back starts QuitActivity for a result with request code 10; only RESULT_OK finishes the
        // settings activity.
        ShadowActivity.IntentForResult quit = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(10, quit.requestCode);
        assertEquals(QuitActivity.class.getName(), quit.intent.getComponent().getClassName());
        shadowOf(activity).receiveResult(quit.intent, Activity.RESULT_CANCELED, null);
        assertFalse(activity.isFinishing());
        shadowOf(activity).receiveResult(quit.intent, Activity.RESULT_OK, null);
        assertTrue(activity.isFinishing());
    }
}
