/*
 * Drives the settings screen of a status-bar clock. It loads preferences from XML, keeps their
 * summaries in step with the chosen values, and starts or stops BarClockService as the display
 * toggles change. onCreate applies the saved theme and language before building the screen, places
 * an ad banner, and may launch UpdateCheckThread. That thread fetches a store page off the main
 * thread and hands its result back through a Handler, which shows an update dialog. onResume
 * counts runs under RUN and uses that count to pace the rating and battery prompts. All settings
 * and counters live in the default SharedPreferences, read through the prefs field that onCreate
 * sets first.
 */
package wan.util.barclock;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.core.app.NotificationManagerCompat;

import com.applovin.mediation.ads.MaxAdView;
import com.safedk.android.utils.Logger;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

/**
 * Serves as both value-change and click listener for its own preferences, so onPreferenceChange
 * and onPreferenceClick dispatch on the preference key.
 */
public class BarClockConfigActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {

	/**
	 * Default shared preferences of the application context, assigned first thing in onCreate;
	 * every method here that reads it must run after that.
	 */
	SharedPreferences prefs;
	/**
	 * Editor shared by several write paths; each one takes a fresh edit() and commits
	 * synchronously before moving on.
	 */
	SharedPreferences.Editor prefsEditor;

	// **************************** Ads
	private MaxAdView adView;

	/**
	 * Ad helper created only when the device language is Korean; otherwise adView is built
	 * instead, so at most one of the two is non-null.
	 */
	private WanAds wanAds;
	/**
	 * Static handle to the latest instance, set in onCreate after super.onCreate; it is the dialog
	 * context for the update and store dialogs and for the rate and other-app clicks.
	 */
	public static Context configContext = null;
	
	// **************************** Rating
	static int ratingInterval = 10; // default = 10
	/**
	 * Subtracted from the run count when a rating prompt is due but no network is up, pushing the
	 * next prompt back; e.g. run 20 becomes 15, so the next multiple of 10 arrives five runs
	 * later.
	 */
	static int runPenalty = 5; // default = 5
    /**
     * Subtracted when the rating dialog is cancelled; the later and done buttons call cancel(), so
     * they pay this penalty too.
     */
    static int cancelPenalty = 5; //default = 5

	/**
	 * onResume offers the battery-optimisation dialog when the run count is a multiple of this,
	 * e.g. on counts 7, 14 and 21.
	 */
	static int batteryCheckInterval = 7; // default = 7
	
    /**
     * Installed versionCode, filled by UpdateCheckThread and shown in the update dialog.
     */
    int appVersionCode = 0;
    /**
     * Version number parsed from the store page; 0 when fetching or parsing failed.
     */
    int latestVersionCode = 0;
    
    /**
     * Created by startUpdateCheck; the handler binds to the calling thread's looper, so its
     * messages are handled there.
     */
    UpdateCheckThread updateThread;
    Handler updateHandler;

    // **************************** Config
	static CheckBoxPreference clockOnPref;
	CheckBoxPreference autoSyncPref;
	CheckBoxPreference textColorChangePref;
	CheckBoxPreference backColorChangePref;
	static CheckBoxPreference syncOnPref;
	CheckBoxPreference shakePref;
	CheckBoxPreference switchPref;
	CheckBoxPreference batteryOptimizationPref;
	
	final private long pollIntervalMs = 2000;
	private long lastSyncMillis = 0;
	
	/**
	 * Opens a mail chooser whose body lists device details: package, app version, Android release,
	 * model, screen size and battery exemption status. ACTION_SENDTO with a bare mailto: URI
	 * limits the chooser to mail apps.
	 */
	private void sendEmail() {
		Intent intent = new Intent(Intent.ACTION_SENDTO);
		intent.setData(Uri.parse("mailto:"));
		intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
		String subject = getResources().getString(R.string.str_config_etc_email_subject);
		String msg = getResources().getString(R.string.str_config_etc_email_message);
		String title = getResources().getString(R.string.str_config_etc_email);
		
		// Default display size in pixels; the body lists height first, e.g. 2340 x 1080.
		int h = getWindowManager().getDefaultDisplay().getHeight();
		int w = getWindowManager().getDefaultDisplay().getWidth();
		
		String str_pack = "";
		String str_vers = "";
		String str_apver = "";
		String str_model = "";
		String str_size = "Screen Size : " + h + " x " + w + "\n";
		String str_opti = "";
		
		// A missing package info leaves the package and version lines empty rather than aborting
		// the mail.
		try {
			PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
			str_pack = "Package : " + pi.packageName + "\n";
			str_vers = "App Version : " + pi.versionName + "\n"; 
		} catch(PackageManager.NameNotFoundException e) {}

		str_apver = "Android Version : " + Build.VERSION.RELEASE + "\n"; 
		str_model = "Device : " + Build.MODEL + "\n";
		
		PowerManager mPower;
		Context mContext;
		mContext = getApplicationContext();
		mPower = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
		
		// Stays N/A below Android M, where the per-app battery optimisation query is not
		// available; otherwise it is DONE when the app is exempt and NO when it is not.
		String optimizationSettings = "N/A";
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (mPower.isIgnoringBatteryOptimizations(getPackageName())) {
				optimizationSettings = "DONE";
			} else {
				optimizationSettings = "NO";
			}
		}
		str_opti = "Optimization Setting : " + optimizationSettings + "\n";
		intent.putExtra(Intent.EXTRA_SUBJECT, "[" + getResources().getString(R.string.str_app_name) + "] " + subject);
		intent.putExtra(Intent.EXTRA_TEXT, "\n************************\n" + msg + str_pack + str_vers + str_apver + str_model + str_size + str_opti +"************************\n");
		
		// Any failure to start the chooser is swallowed, so the click then has no visible effect.
		try {
			loggedStartActivity(this, Intent.createChooser(intent, title));
		} catch (Exception e) {}
	}
	
	/**
	 * Shares plain text through a chooser; the body is the bracketed app name, the store link on
	 * its own line, then the share message.
	 */
	private void shareApp() {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");

		String sTempStoreUrl = "";
        // When BarClockService.isTStore is true the tstore link is shared, otherwise the google
        // link.
        if (BarClockService.isTStore == true) {
            sTempStoreUrl = getResources().getString(R.string.str_config_etc_tstore_url) + "\n";
        } else {
            sTempStoreUrl = getResources().getString(R.string.str_config_etc_google_url) + "\n";
        }

		String app_name = getResources().getString(R.string.str_app_name);
		String subject = getResources().getString(R.string.str_config_etc_share_subject);
		String msg = getResources().getString(R.string.str_config_etc_share_message);
		String title = getResources().getString(R.string.str_config_etc_share);
		intent.putExtra(Intent.EXTRA_SUBJECT, "[" + app_name + "] " + subject);
		intent.putExtra(Intent.EXTRA_TEXT, "[" + app_name + "]\n" + sTempStoreUrl + msg);

		try {
			loggedStartActivity(this, Intent.createChooser(intent, title));
		} catch (Exception e) {}

	}

	/**
	 * URL shown as the sync server summary; onCreate sets it from the fixed options or the stored
	 * custom URL, and onActivityResult replaces it with the edited text.
	 */
	String syncServerUrl = "";
	/**
	 * Opens BarClockTextInputActivity with the sync server label under MEMO_TEXT and the current
	 * URL under MEMO_EDIT. The result arrives in onActivityResult with request code 22, which
	 * reads the edited text back from MEMO_TEXT.
	 */
	private void openSyncServerInput() {
        BarClockService.loadSyncServer(this);

		Intent intent = new Intent(this, BarClockTextInputActivity.class);
		intent.putExtra("MEMO_TEXT", getResources().getString(R.string.str_sync_server));
		intent.putExtra("MEMO_EDIT", syncServerUrl);
        loggedStartActivityForResult(this, intent, 22);
	}

	// **************************** 
	// Rating
	static final int MAXRUN = (1 << 24) - 1; // 16777216 - 1;
	/**
	 * Run counter mirrored from RUN in the preferences; countRun reloads it from storage before
	 * each increment.
	 */
	int runCount = 1;
	/**
	 * Modulus for the run counter, which keeps it below 16777215 so the stored int wraps to 0
	 * instead of growing without limit.
	 */
	int maxRunCount = MAXRUN;

    /**
     * Logs a fixed call tag through the SafeDK logger, then starts the activity for a result; a
     * null intent is ignored after logging.
     */
    public static void loggedStartActivityForResult(Activity activity, Intent intent, int requestCode) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivityForResult(Landroid/content/Intent;I)V");
        if (intent == null) {
            return;
        }
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Counterpart for plain startActivity and used for every launch in this class; launch failures
     * such as no matching app still throw to the caller.
     */
    public static void loggedStartActivity(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }

	/**
	 * Reads RUN, adds one, wraps at maxRunCount and commits synchronously; e.g. stored 9 gives 10,
	 * and stored 16777214 gives 0. The count comes from prefs, not from the context argument.
	 */
	public void countRun(Context context) {
		runCount = prefs.getInt("RUN", 1);
		runCount = (runCount + 1) % maxRunCount;
		prefsEditor = prefs.edit();
		prefsEditor.putInt("RUN", runCount); 
		prefsEditor.commit();
	}
	
	/**
	 * Rating prompt with three buttons. The stars button opens the store, and the dialog then
	 * closes by the button's default dismiss, which does not reach the cancel listener. The done
	 * button also sets RATING_DONE, so onResume skips the prompt from then on.
	 */
	public void showRatingDialog() {
			AlertDialog.Builder confirmAlert;
			confirmAlert = new AlertDialog.Builder(this);
			confirmAlert.setOnCancelListener(new DialogInterface.OnCancelListener() {
		        @Override
		        public void onCancel(DialogInterface dialog) {
		        	// The count is lowered only while above the penalty, so it stays positive
		        	// here; e.g. 10 becomes 5, but 5 stays 5.
		        	if (runCount > cancelPenalty) runCount = runCount - cancelPenalty;
		        	prefsEditor = prefs.edit();
		    		prefsEditor.putInt("RUN", runCount); 
		    		prefsEditor.commit();
		        }
		    });
		    confirmAlert.setTitle(getResources().getString(R.string.str_rate_title));
		    confirmAlert.setMessage(getResources().getString(R.string.str_rate_msg));
		    confirmAlert.setNegativeButton(getResources().getString(R.string.str_rate_stars), new DialogInterface.OnClickListener() {
		        @Override
		        public void onClick(DialogInterface dialog, int which) {
		        	openStoreLink(configContext, R.string.str_config_etc_market_url, R.string.str_config_etc_google_url, R.string.str_config_etc_tstore_url);
		        }
		    });
		    confirmAlert.setPositiveButton(getResources().getString(R.string.str_rate_later), new DialogInterface.OnClickListener() {
		        @Override
		        public void onClick(DialogInterface dialog, int which) {
		        	dialog.cancel(); 
		        }
		    });
		    confirmAlert.setNeutralButton(getResources().getString(R.string.str_rate_done), new DialogInterface.OnClickListener() {
		        @Override
		        public void onClick(DialogInterface dialog, int which) {
		        	dialog.cancel(); 
		        	prefsEditor = prefs.edit();
		    		prefsEditor.putBoolean("RATING_DONE", true); 
		    		prefsEditor.commit();
		        }
		    });
		    confirmAlert.show();
	}

	/**
	 * Built on configContext with a light Holo theme; it is reached only from the update handler
	 * when UpdateCheckThread found a newer, not-declined version.
	 */
	public void showUpdateDialog() {
			AlertDialog.Builder confirmAlert;
			confirmAlert = new AlertDialog.Builder(configContext, AlertDialog.THEME_HOLO_LIGHT);
			confirmAlert.setOnCancelListener(new DialogInterface.OnCancelListener() {
		        @Override
		        public void onCancel(DialogInterface dialog) {
		        }
		    });
		    confirmAlert.setTitle(getResources().getString(R.string.str_update_title));
		    String dialogMessage = getResources().getString(R.string.str_update_msg) + "\n";
		    // Both codes are shown behind a fixed 0.7. prefix, e.g. installed 40 and latest 45
		    // read as 0.7.40 and 0.7.45.
		    dialogMessage = dialogMessage + getResources().getString(R.string.str_update_device_version) + ": 0.7." + appVersionCode + "\n";
		    dialogMessage = dialogMessage + getResources().getString(R.string.str_update_latest_version) + ": 0.7." + latestVersionCode;
		    confirmAlert.setMessage(dialogMessage);
		    confirmAlert.setNegativeButton(getResources().getString(R.string.str_update_now), new DialogInterface.OnClickListener() {
		        @Override
		        public void onClick(DialogInterface dialog, int which) {
		        	openStoreLink(configContext, R.string.str_config_etc_market_url, R.string.str_config_etc_google_url, R.string.str_config_etc_tstore_url);
		        }
		    });
		    confirmAlert.setPositiveButton(getResources().getString(R.string.str_update_later), new DialogInterface.OnClickListener() {
		        @Override
		        public void onClick(DialogInterface dialog, int which) {
		        	dialog.cancel(); 
		        }
		    });
		    confirmAlert.setNeutralButton(getResources().getString(R.string.str_update_no), new DialogInterface.OnClickListener() {
		        @Override
		        public void onClick(DialogInterface dialog, int which) {
		        	dialog.cancel(); 
		        	// Stores the latest code as declined; UpdateCheckThread then stays silent
		        	// until a higher version appears, e.g. declining 45 suppresses 45 but not 46.
		        	SharedPreferences.Editor editor = prefs.edit();
		    		editor.putInt("UPDATE_DONE", latestVersionCode); 
		    		editor.commit();
		        }
		    });
		    confirmAlert.show();
	}

	/**
	 * When isTStore is false, the market URL is tried first and the google URL is the fallback.
	 * The run count advances after either one launches.
	 */
	public void openStoreLink(Context context, int str_config_etc_market_url, int str_config_etc_google_url, int str_config_etc_tstore_url) {
        // The fallback relies on startActivity throwing when no installed app handles the URI,
        // which sends control to the catch. The run count goes up only after a launch succeeds,
        // and only in this branch.
        if (BarClockService.isTStore == false) {
            String uriStr = getResources().getString(str_config_etc_market_url);
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uriStr));
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                loggedStartActivity(BarClockConfigActivity.this, intent);
                countRun(getBaseContext()); 
            } catch (Exception e)  {
                uriStr = getResources().getString(str_config_etc_google_url);
                intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uriStr));
                try {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    loggedStartActivity(BarClockConfigActivity.this, intent);
                    countRun(getBaseContext());
                } catch (Exception ex) {} 
            }
        } else { // TSTORE
            // When isTStore is true, the user picks the store. Each button walks its own fallback
            // chain, and the dialog is dismissed in every case.
            AlertDialog.Builder confirmAlert;
            // In this branch the context argument supplies both the dialog and the button labels.
            confirmAlert = new AlertDialog.Builder(context);
            confirmAlert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    dialog.cancel();
                }
            });
            confirmAlert.setTitle(context.getResources().getString(R.string.str_select));
            // First button: the market URL, then the web URL if that launch throws.
            confirmAlert.setNegativeButton(context.getResources().getString(R.string.str_google_play), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    String uriStr = getResources().getString(str_config_etc_market_url);
                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uriStr));
                    try {
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        loggedStartActivity(BarClockConfigActivity.this, intent);
                        dialog.cancel();
                    } catch (Exception e)  {
                        uriStr = getResources().getString(str_config_etc_google_url);
                        intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uriStr));
                        try {
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            loggedStartActivity(BarClockConfigActivity.this, intent);
                            dialog.cancel();
                        } catch (Exception ex) {}
                    }
                    dialog.dismiss();
                }
            });
            // Second button: the store URL, then the market URL, then the web URL, each tried only
            // when the previous launch threw.
            confirmAlert.setPositiveButton(context.getResources().getString(R.string.str_one_store), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    String uriStr = getResources().getString(str_config_etc_tstore_url);
                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uriStr));
                    try {
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        loggedStartActivity(BarClockConfigActivity.this, intent);
                        dialog.cancel();
                    } catch (Exception e)  {
                        uriStr = getResources().getString(str_config_etc_market_url);
                        intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uriStr));
                        try {
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            loggedStartActivity(BarClockConfigActivity.this, intent);
                            dialog.cancel();
                        } catch (Exception ex) {
                            uriStr = getResources().getString(str_config_etc_google_url);
                            intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uriStr));
                            try {
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                loggedStartActivity(BarClockConfigActivity.this, intent);
                                dialog.cancel();
                            } catch (Exception exx) {}
                        }
                    }
                    dialog.dismiss();
                }
            });
            confirmAlert.show();
        }
	}

	/**
	 * Called on every onResume, so the non-cancelable permission dialog comes back each time the
	 * screen returns while notifications stay off.
	 */
	public void checkNotificationPermission(Context context) {
		if (!areNotificationsEnabled(context)) {
			showNotificationPermissionDialog(context);
		}
	}

    /**
     * Blocking download of the web store page, so it must run off the main thread;
     * UpdateCheckThread is its caller. Returns 0 when the download or the parse fails.
     */
    int fetchLatestVersion() {
        StringBuilder sb = new StringBuilder();
        int latestVersion = 0;
        BufferedReader in = null;
        try {
            URL mUrl = new URL(getResources().getString(R.string.str_config_etc_google_url));
            URLConnection c = mUrl.openConnection();

            in = new BufferedReader(new InputStreamReader(c.getInputStream()));
            String line;
            while ((line = in.readLine()) != null) {
                sb.append(line + "\n");
            }
        } catch (Exception e) {
        } finally {
            // A read that fails partway still releases the reader and the connection's stream.
            try {
                if (in != null) in.close();
            } catch (Exception e) {}
        }

        try {
            // The page text is split on this phrase and only the part after its first occurrence
            // is searched; with no occurrence sArray has a single element, the index below throws,
            // and the result stays 0.
            String target = "Data can\u2019t be deleted";
            String[] sArray = sb.toString().split(target);

            String searchKey = "0.7.";
            // The offset skips the four characters of 0.7. and the number runs up to the next <;
            // e.g. the text ...0.7.45</span> yields 45.
            int offset = sArray[1].indexOf(searchKey) + 4;
            int endIndex = sArray[1].indexOf("<", offset);
            int newVersionCode = Integer.parseInt(sArray[1].substring(offset, endIndex).trim());
            latestVersion = newVersionCode;
        } catch (Exception ex) {}
        return latestVersion;
    }


    /**
     * Must be called on a thread with a Looper, since the no-argument Handler binds to the caller.
     * onCreate calls it on the main thread, so the dialog is shown there while the fetch runs on
     * the worker thread.
     */
    public void startUpdateCheck() {
        updateHandler = new Handler() {
            public void handleMessage(Message msg) {
                // The dialog is shown only for what == 1, whether or not the service reports a sync.
                if (msg.what == 1) {
                    try {
                        showUpdateDialog();
                    } catch (Exception e) { }
                }
            }
        };
        updateThread = new UpdateCheckThread(updateHandler);
        updateThread.start();
    }

    /**
     * True when either the mobile or the Wi-Fi network reports connected; a missing manager,
     * missing network info or an exception yields false.
     */
    public final boolean isNetworkConnected() {
        boolean networkAvailable = false;
        try {
            Context context;
            context = getApplicationContext();
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                NetworkInfo mobile_nwInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                NetworkInfo wifi_nwInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

                boolean is3G = false;
                if (mobile_nwInfo != null) {
                    is3G = mobile_nwInfo.isConnected();
                }

                boolean isWifi = false;
                if (wifi_nwInfo != null) {
                    isWifi = wifi_nwInfo.isConnected();
                }
                if (is3G || isWifi) networkAvailable = true;
            }
        } catch (Exception e) {}
        return networkAvailable;
    }



	/**
	 * Worker for the update check. Each run sends one message: what is 0 by default and 1 only
	 * when an update prompt is due.
	 */
	class UpdateCheckThread extends Thread {
	    Handler handler;
	    UpdateCheckThread(Handler handler) {
	      this.handler = handler;
	    }
	    public void run() {
	        Message msg = new Message();
	        msg.what = 0;
	        try {
	            // latestVersionCode and appVersionCode are written here on the worker thread and
	            // read later by showUpdateDialog on the handler's thread.
	            latestVersionCode = fetchLatestVersion();
	            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
	        	appVersionCode = pi.versionCode;
	        	// Prompts only when the fetched code is newer than the installed one and also
	        	// newer than the last declined code. A failed fetch returns 0, which never passes
	        	// for a positive installed code.
	        	if (latestVersionCode > appVersionCode) {
	        		int updateDone = prefs.getInt("UPDATE_DONE", 0);
	        		if (latestVersionCode > updateDone) {
	        			msg.what = 1;
	        		}
	        	}
	        } catch (Exception e) {}
	        // Sent even after an exception; what then stays 0 and the handler does nothing.
	        handler.sendMessage(msg); 
	    }
	}

	/**
	 * Wraps NotificationManagerCompat's app-wide notification switch.
	 */
	public boolean areNotificationsEnabled(Context context) {
		NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
		boolean areNotificationsEnabled = false;
		if (notificationManagerCompat.areNotificationsEnabled()) {
			areNotificationsEnabled = true;
		} else {
			areNotificationsEnabled = false;
		}
		return areNotificationsEnabled;
	}

	/**
	 * Explains battery optimisation and offers to open the system request that exempts this
	 * package. On M and later the dialog uses this activity with a light Holo theme; otherwise it
	 * uses the given context.
	 */
	public void showBatteryOptimizationDialog(Context context) {
		AlertDialog.Builder confirmAlert;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			confirmAlert = new AlertDialog.Builder(BarClockConfigActivity.this, AlertDialog.THEME_HOLO_LIGHT);
		} else {
			confirmAlert = new AlertDialog.Builder(context);
		}

		confirmAlert.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
			}
		});
		confirmAlert.setTitle(getString(R.string.str_battery_optimization_title));
		confirmAlert.setMessage(getString(R.string.str_battery_optimization_summary));
		confirmAlert.setNegativeButton(getString(R.string.str_battery_optimization_title), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent optimizationIntent = new Intent();
				optimizationIntent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
				// The request screen identifies the app to exempt from this package: URI.
				optimizationIntent.setData(Uri.parse("package:" + getPackageName()));
                loggedStartActivity(BarClockConfigActivity.this, optimizationIntent);
				dialog.dismiss();
			}
		});
		confirmAlert.setPositiveButton(getString(R.string.str_rate_later), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		confirmAlert.show();
	}

	/**
	 * Non-cancelable and with only a settings button, so back cannot close it; the button opens
	 * the app's notification settings.
	 */
	public void showNotificationPermissionDialog(Context context) {
		AlertDialog.Builder confirmAlert;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			confirmAlert = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
		} else {
			confirmAlert = new AlertDialog.Builder(context);
		}

		confirmAlert.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
			}
		});
		confirmAlert.setTitle(context.getString(R.string.str_notification_permission_setting));
		confirmAlert.setMessage(context.getString(R.string.str_notification_permission_message));
		confirmAlert.setCancelable(false);
		confirmAlert.setPositiveButton(context.getString(R.string.str_notification_permission_setting), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				openNotificationSettings(context);
			}
		});
		confirmAlert.show();
	}

	/**
	 * Checks again before launching, so nothing opens if notifications were turned on in the
	 * meantime. O and later pass the package through EXTRA_APP_PACKAGE; earlier versions pass
	 * app_package and app_uid extras.
	 */
	public void openNotificationSettings(Context context) {
		if (!areNotificationsEnabled(context)) {
			Intent goToSettings = new Intent();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				goToSettings.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
				goToSettings.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
			} else {
				goToSettings.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
				goToSettings.putExtra("app_package", context.getPackageName());
				goToSettings.putExtra("app_uid", context.getApplicationInfo().uid);
			}
            loggedStartActivity(context, goToSettings);
		}
	}

	// **************************** 
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request 10 comes from QuitActivity started in onBackPressed; 22 comes from the sync
		// server input screen.
		switch (requestCode) {
			case (10):
				if (resultCode == RESULT_OK) {
					finish();
				}
				break;
			case (22):
				if (resultCode == RESULT_OK) {
					// A RESULT_OK reply is expected to carry MEMO_TEXT. The URL is saved under
					// key_sync_server_url, shown as the summary, and a sync starts at once.
					Bundle extras = data.getExtras();
					syncServerUrl = extras.getString("MEMO_TEXT");

					prefsEditor = prefs.edit();
					prefsEditor.putString("key_sync_server_url", syncServerUrl);
					prefsEditor.commit();

					syncServerPref.setSummary(syncServerUrl);
                    BarClockService.syncTime(this);
				}
				break;
		}
	}

	@Override
	public void onBackPressed() {
        // Replaces the default back handling; the screen closes only when QuitActivity returns
        // RESULT_OK to onActivityResult.
        loggedStartActivityForResult(BarClockConfigActivity.this, new Intent(this, QuitActivity.class), 10);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Preferences are loaded before anything else because theme and language are applied
		// before super.onCreate builds the window.
		prefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
		
		String curTheme = prefs.getString("key_barclock_theme", "0");
		// Values 0 and 1 pick the white and black themes; any other number keeps the default
		// theme, and a non-numeric value would throw here.
		int intTheme = Integer.parseInt(curTheme);
        
        String language = prefs.getString("config_language_type", "0");
        int iLangType = Integer.parseInt(language);
        BarClockApplication.setLocale(this, iLangType);
		
		switch (intTheme) {
			case 0:
		        setTheme(R.style.MyWhiteTheme);
				break;
			case 1:
		        setTheme(R.style.MyBlackTheme);
				break;
		}

		// super.onCreate runs after setTheme so the chosen theme reaches the window.
		super.onCreate(savedInstanceState);

        configContext = this;

		setContentView(R.layout.barclock_config);
		addPreferencesFromResource(R.xml.config);

		//////////////////////
        String locale = Locale.getDefault().getLanguage();
		// Korean-language devices get the WanAds banner; others get a MaxAdView added to
		// RelativeLayoutAds, full width and banner_height tall.
		if (locale.equals("ko")) {
			wanAds = new WanAds(this);
		} else {
			adView = new MaxAdView("YOUR_AD_UNIT_ID");
			int heightPx = getResources().getDimensionPixelSize(R.dimen.banner_height);
			adView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, heightPx));
			adView.setBackgroundColor(Color.TRANSPARENT);
			ViewGroup rootView = findViewById(R.id.RelativeLayoutAds);
			rootView.addView(adView);
			adView.loadAd();
		}
		
		//////////////////////
		clockOnPref = (CheckBoxPreference)findPreference("key_barclock_on");
		clockOnPref.setOnPreferenceChangeListener(this);
		shakePref = (CheckBoxPreference)findPreference("key_barclock_shake_on");
		shakePref.setOnPreferenceChangeListener(this);
		switchPref = (CheckBoxPreference)findPreference("key_barclock_switch_on");
		switchPref.setOnPreferenceChangeListener(this);
		emailPref = findPreference("config_etc_email"); 
		emailPref.setOnPreferenceClickListener(this);
		sharePref = findPreference("config_etc_share"); 
		sharePref.setOnPreferenceClickListener(this);
		ratePref = findPreference("config_etc_rate"); 
		ratePref.setOnPreferenceClickListener(this);
		otherPref = findPreference("config_etc_other"); 
		otherPref.setOnPreferenceClickListener(this);
		privacyPolicyPref = findPreference("key_privacy_policy");
		privacyPolicyPref.setOnPreferenceClickListener(this);
		
		autoSyncPref = (CheckBoxPreference)findPreference("key_auto_sync_on");
		autoSyncPref.setOnPreferenceChangeListener(this);
		
		textColorPref = (ListPreference)findPreference("key_barclock_text_color");
		backColorPref = (ListPreference)findPreference("key_barclock_back_color");
		shakeLevelPref = (ListPreference)findPreference("key_barclock_shake_level");
		themePref = (ListPreference)findPreference("key_barclock_theme");
        languagePref = (ListPreference)findPreference("config_language_type");
        syncServerPref = (ListPreference)findPreference("key_sync_server");
        autoSyncIntervalPref = (ListPreference)findPreference("key_auto_sync_interval");

		textColorPref.setOnPreferenceChangeListener(this);
		backColorPref.setOnPreferenceChangeListener(this);
		shakeLevelPref.setOnPreferenceChangeListener(this);
		themePref.setOnPreferenceChangeListener(this);
        languagePref.setOnPreferenceChangeListener(this);
        syncServerPref.setOnPreferenceChangeListener(this);
        autoSyncIntervalPref.setOnPreferenceChangeListener(this);

		// List values are stored as index strings into these arrays, so summaries come from
		// parsing the value; e.g. value "2" shows textColorOptions[2].
		textColorOptions = getResources().getStringArray(R.array.str_array_text_color_options);
		backColorOptions = getResources().getStringArray(R.array.str_array_back_color_options);
		shakeOptions = getResources().getStringArray(R.array.str_array_shake_options);
		themeOptions = getResources().getStringArray(R.array.str_array_theme_options);
        languageOptions = getResources().getStringArray(R.array.str_language_type_options);
        syncServerOptions = getResources().getStringArray(R.array.str_array_sync_server_options);
        autoSyncIntervalOptions = getResources().getStringArray(R.array.str_array_auto_sync_interval_options);

        // The last option stands for a custom server. With four options, value 3 shows the URL
        // saved under key_sync_server_url, falling back to the first option; any other value shows
        // that option's text.
        int curSelectedSyncServerIndex = Integer.parseInt(syncServerPref.getValue());
        if (curSelectedSyncServerIndex == syncServerOptions.length - 1) {
            syncServerUrl = prefs.getString("key_sync_server_url", syncServerOptions[0]);
        } else {
            syncServerUrl = syncServerOptions[curSelectedSyncServerIndex];
        }
        syncServerPref.setSummary(syncServerUrl);

		textColorPref.setSummary(textColorOptions[Integer.parseInt(textColorPref.getValue())]);
		backColorPref.setSummary(backColorOptions[Integer.parseInt(backColorPref.getValue())]);
		shakeLevelPref.setSummary(shakeOptions[Integer.parseInt(shakeLevelPref.getValue())]);
		themePref.setSummary(themeOptions[Integer.parseInt(themePref.getValue())]);
		autoSyncIntervalPref.setSummary(autoSyncIntervalOptions[Integer.parseInt(autoSyncIntervalPref.getValue())]);
        // A language value that fails to parse or index leaves the summary unset instead of
        // aborting onCreate.
        try {
            languagePref.setSummary(languageOptions[Integer.parseInt(languagePref.getValue())]);
        } catch (Exception ex) {}

		textColorChangePref = (CheckBoxPreference)findPreference("key_barclock_text_color_change");
		textColorChangePref.setOnPreferenceChangeListener(this);
		// While automatic colour change is on, the fixed colour list is disabled;
		// onPreferenceChange keeps this in step when the box is toggled.
		if (textColorChangePref.isChecked()) textColorPref.setEnabled(false);
		backColorChangePref = (CheckBoxPreference)findPreference("key_barclock_back_color_change");
		backColorChangePref.setOnPreferenceChangeListener(this);
		if (backColorChangePref.isChecked()) backColorPref.setEnabled(false);
		
		syncOnPref = (CheckBoxPreference)findPreference("key_barclock_sync_on");
		syncOnPref.setOnPreferenceChangeListener(this);
		// With sync enabled, a sync is requested each time the screen is created.
		if (syncOnPref.isChecked()) {
            BarClockService.syncTime(this);
		}
		adjustSecondPref = (BarClockProgressFloat)findPreference("key_barclock_adjust_second");
		
		// check sensor
		PackageManager PM = getPackageManager();
		int API_VERSION = Build.VERSION.SDK_INT;
		boolean sensor = false;
		// Without an accelerometer, the shake toggle and its level are removed from the background
		// service category.
		if (PM.hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER)) {
			sensor = true;
		}
		if (!sensor) {
			PreferenceCategory target = (PreferenceCategory)findPreference("config_background_service");
			target.removePreference(shakePref);
			target.removePreference(shakeLevelPref);
		}

		PowerManager mPower;
		Context mContext;
		mContext = getApplicationContext();
		mPower = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);

		// The battery entry is kept only on M and later while the app is not yet exempt; otherwise
		// it is removed from the top screen.
		if (API_VERSION >= Build.VERSION_CODES.M && !mPower.isIgnoringBatteryOptimizations(getPackageName())) {
			batteryOptimizationPref = (CheckBoxPreference)findPreference("key_battery_optimization");
			batteryOptimizationPref.setOnPreferenceChangeListener(this);

			if (mPower.isIgnoringBatteryOptimizations(getPackageName())) {
				batteryOptimizationPref.setChecked(true);
			} else {
				batteryOptimizationPref.setChecked(false);
			}
		} else {
			PreferenceScreen target = (PreferenceScreen) findPreference("config_top_screen");
			Preference batteryPref = findPreference("key_battery_optimization");
			target.removePreference(batteryPref);
		}

		// The service starts whenever any of the three display modes is on; O and later need
		// startForegroundService for this.
		if (clockOnPref.isChecked() || shakePref.isChecked() || switchPref.isChecked()) {
			if (API_VERSION >= Build.VERSION_CODES.O) {
				Intent i = new Intent(BarClockConfigActivity.this, BarClockService.class);
                startForegroundService(i);
			} else {
				startService(new Intent(BarClockConfigActivity.this, BarClockService.class));
			}
		}

		// The update check runs if BarClockService reports a past sync or if a mobile or Wi-Fi
		// connection is up.
		if (BarClockService.wasSynced == true) {
            startUpdateCheck();
		} else {
            boolean isConnected = isNetworkConnected();
            if (isConnected == true) {
                startUpdateCheck();
            }
		}
	}

	/** Called before the activity is destroyed. */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases whichever ad view was created; errors during teardown are ignored.
		try {
			if (wanAds != null) {
	            wanAds.destroyAd();
			}
			if (adView != null) {
				adView.destroy();
			}
		} catch (Exception e) {}
	}
	
	/** Called when returning to the activity */
	@Override
	public void onResume() {
		super.onResume();
		if (wanAds != null) {
			wanAds.resumeAd();
		}
		// countRun runs before the prompts below, so they see this visit's count.
		countRun(this);
        checkNotificationPermission(this);

        int API_VERSION = Build.VERSION.SDK_INT;
		if (API_VERSION >= Build.VERSION_CODES.M) {
			Context mContext = getApplicationContext();
			PowerManager mPower = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
			// Once the app is exempt, the battery entry is removed; the null check covers an entry
			// already removed in onCreate or an earlier resume.
			if (mPower.isIgnoringBatteryOptimizations(getPackageName())) {
				PreferenceScreen target = (PreferenceScreen) findPreference("config_top_screen");
				Preference batteryPref = findPreference("key_battery_optimization");
                if (batteryPref != null) {
                    target.removePreference(batteryPref);
                }
			}
		}

        // Aligns the checkbox with the stored key_barclock_on value, changing it only when the two
        // differ.
        boolean status = prefs.getBoolean("key_barclock_on", false);
        if (status == true) {
            if (clockOnPref.isChecked() == false) {
                clockOnPref.setChecked(true);
            }
        } else {
            if (clockOnPref.isChecked() == true) {
                clockOnPref.setChecked(false);
            }
        }

        // Rating is due at every tenth count, e.g. 10, 20 and 30. With no network the prompt is
        // skipped and the count drops by runPenalty, e.g. 20 to 15, so it comes due again five
        // runs later. With network the prompt shows unless RATING_DONE is set.
        if ((runCount % ratingInterval) == 0) {
			boolean isConnected = isNetworkConnected();
			if (isConnected == true) {
				boolean ratingDone = prefs.getBoolean("RATING_DONE", false);
				if (!ratingDone) showRatingDialog();  
			} else {
				if (runCount > runPenalty) runCount = runCount - runPenalty; 
				prefsEditor = prefs.edit();
	    		prefsEditor.putInt("RUN", runCount);
	    		prefsEditor.commit();
			}
		}
		
		// Battery prompt on M and later when the count is a multiple of 7 and the app is still not
		// exempt; a count of 70 can bring both this and the rating prompt.
		if (API_VERSION >= Build.VERSION_CODES.M && (runCount % batteryCheckInterval) == 0) {
			Context mContext = getApplicationContext();
			PowerManager mPower = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
			if (!mPower.isIgnoringBatteryOptimizations(getPackageName())) {
				try {
					showBatteryOptimizationDialog(BarClockConfigActivity.this);
				} catch (Exception ex) {}
			}
		}
	}
	
	/** Called when the activity is paused. */
	@Override
	public void onPause() {
		super.onPause();
		if (wanAds != null) {
			wanAds.pauseAd();
		}
	}

	String[] textColorOptions;
	String[] backColorOptions;
	String[] shakeOptions;
	String[] themeOptions;
    String[] syncServerOptions;
	ListPreference textColorPref;
	ListPreference backColorPref;
	ListPreference shakeLevelPref;
	ListPreference themePref;
    ListPreference languagePref;
    ListPreference syncServerPref;
	static BarClockProgressFloat adjustSecondPref;
	ListPreference autoSyncIntervalPref;
	Preference sharePref;
	Preference emailPref;
	Preference ratePref;
	Preference otherPref;
	Preference privacyPolicyPref;
    String[] languageOptions;
    String[] autoSyncIntervalOptions;

	@Override
	 public boolean onPreferenceChange(Preference preference, Object newValue) {
		// For the three display toggles, checking one starts the service only when
		// BarClockService.appContext is null. Unchecking stops it only when the other two stored
		// toggles are off; e.g. turning the clock off with shake still on keeps the service
		// running.
		if (preference.getKey().equals("key_barclock_on")) {
			Boolean checked = (Boolean)newValue;
			if (checked) {
                if (BarClockService.appContext == null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        Intent ix = new Intent(this, BarClockService.class);
                        startForegroundService(ix);
                    } else {
                        Intent ix = new Intent(this, BarClockService.class);
                        startService(ix);
                    }
                    // Only the clock toggle also refreshes the widget after starting the service.
                    BarClockService.updateWidget(this, true);
                }
            } else {
				boolean sShake = prefs.getBoolean("key_barclock_shake_on", false);
                boolean sSwitch = prefs.getBoolean("key_barclock_switch_on", false);
                if(sShake == false && sSwitch == false){
                    Intent intent = new Intent(BarClockConfigActivity.this, BarClockService.class);
                    stopService(intent);
                }
            }
			return true;
		} else if (preference.getKey().equals("key_barclock_switch_on")) {
			Boolean checked = (Boolean)newValue;
			if (checked) {
                if (BarClockService.appContext == null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        Intent ix = new Intent(this, BarClockService.class);
                        startForegroundService(ix);
                    } else {
                        Intent ix = new Intent(this, BarClockService.class);
                        startService(ix);
                    }
                }
			} else {
				boolean state = prefs.getBoolean("key_barclock_on", false);
                boolean sShake = prefs.getBoolean("key_barclock_shake_on", false);
                if(state == false && sShake == false){
                    Intent intent = new Intent(BarClockConfigActivity.this, BarClockService.class);
                    stopService(intent);
                }
			}
			return true;
		} else if (preference.getKey().equals("key_barclock_shake_on")) {
			Boolean checked = (Boolean) newValue;
			if (checked) {
                if (BarClockService.appContext == null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        Intent ix = new Intent(this, BarClockService.class);
                        startForegroundService(ix);
                    } else {
                        Intent ix = new Intent(this, BarClockService.class);
                        startService(ix);
                    }
                }
			} else {
				boolean state = prefs.getBoolean("key_barclock_on", false);
                boolean sSwitch = prefs.getBoolean("key_barclock_switch_on", false);
                if(state == false && sSwitch == false){
                    Intent intent = new Intent(BarClockConfigActivity.this, BarClockService.class);
                    stopService(intent);
                }
			}
			return true;
		} else if (preference.getKey().equals("key_barclock_sync_on")) {
			Boolean checked = (Boolean)newValue;
			if (checked) {
                BarClockService.syncTime(this);
			} else {
				// Turning sync off resets the stored offset to 0 and clears the summary.
				prefsEditor = prefs.edit();
				prefsEditor.putLong("key_barclock_sync_sec", 0L);
				prefsEditor.commit();
				syncOnPref.setSummary("");
			}
			return true;
		} else if (preference.getKey().equals("key_barclock_text_color")) {
			String strValue = newValue.toString();
			int intValue = Integer.parseInt(strValue);
			textColorPref.setSummary(textColorOptions[intValue]);
			return true;
		} else if (preference.getKey().equals("key_barclock_back_color")) {
			String strValue = newValue.toString();
			int intValue = Integer.parseInt(strValue);
			backColorPref.setSummary(backColorOptions[intValue]);
			return true;
		} else if (preference.getKey().equals("key_barclock_shake_level")) {
			String strValue = newValue.toString();
			int intValue = Integer.parseInt(strValue);
			shakeLevelPref.setSummary(shakeOptions[intValue]);
			return true;
		} else if (preference.getKey().equals("key_barclock_theme")) {
			// themePref still holds the old value here, so the activity is recreated only when the
			// theme actually changes.
			int curTheme = Integer.parseInt(themePref.getValue());
			String strValue = newValue.toString();
			int intValue = Integer.parseInt(strValue);
			if (curTheme != intValue) {
				themePref.setSummary(themeOptions[intValue]);
				recreate();
			}
			return true;
		} else if (preference.getKey().equals("key_barclock_text_color_change")) {
			Boolean checked = (Boolean)newValue;
			if (checked) {
				textColorPref.setEnabled(false);
			} else {
				textColorPref.setEnabled(true);
			}
			return true;
		} else if (preference.getKey().equals("key_barclock_back_color_change")) {
			Boolean checked = (Boolean)newValue;
			if (checked) {
				backColorPref.setEnabled(false);
			} else {
				backColorPref.setEnabled(true);
			}
			return true;
        } else if (preference.getKey().equals("config_language_type")) {
            String strValue = newValue.toString();
            int intValue = Integer.parseInt(strValue);
            languagePref.setSummary(languageOptions[intValue]);

            // The service is stopped and started again, and the activity is recreated, so both
            // pick up the new language; onCreate applies it through setLocale.
            Intent intent = new Intent(BarClockConfigActivity.this, BarClockService.class);
			stopService(intent);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				startForegroundService(intent);
			} else {
				startService(intent);
			}

            recreate();
            return true;
        } else if (preference.getKey().equals("key_auto_sync_on")) {
            return true;

        } else if (preference.getKey().equals("key_sync_server")) {
            String strValue = newValue.toString();
            int intValue = Integer.parseInt(strValue);
            // Any option but the last stores the index and syncs right away; the last opens the
            // custom URL input, and onActivityResult saves its result.
            if (intValue != syncServerOptions.length - 1) {
                syncServerPref.setSummary(syncServerOptions[intValue]);
                prefsEditor = prefs.edit();
                prefsEditor.putString("key_sync_server", newValue.toString());
                prefsEditor.commit();

                BarClockService.syncTime(this);
            } else { // Other
                openSyncServerInput();
            }
            return true;
        } else if (preference.getKey().equals("key_auto_sync_interval")) {
            String strValue = newValue.toString();
            int intValue = Integer.parseInt(strValue);
            autoSyncIntervalPref.setSummary(autoSyncIntervalOptions[intValue]);
            return true;
        } else if (preference.getKey().equals("key_battery_optimization")) {
			// This branch falls through to the final return false, so the checkbox does not take
			// newValue itself. The stored key is written from the exemption status read right
			// after the dialog is shown.
			if ((Boolean) newValue == false) {
				Toast.makeText(BarClockConfigActivity.this, getString(R.string.str_rate_done), Toast.LENGTH_SHORT).show();
			}

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				showBatteryOptimizationDialog(BarClockConfigActivity.this);

				SharedPreferences.Editor editor = prefs.edit();
				Context mContext = getApplicationContext();
				PowerManager mPower = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
				if (mPower.isIgnoringBatteryOptimizations(getPackageName())) {
					editor.putBoolean("key_battery_optimization", true);
				} else {
					editor.putBoolean("key_battery_optimization", false);
				}
				editor.commit();
			}
		}

		return false; 
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		if (preference.getKey().equals("config_etc_email")) {
			sendEmail();
			return true;
		} else if (preference.getKey().equals("config_etc_share")) {
			shareApp();
			return true;
		} else if (preference.getKey().equals("config_etc_rate")) {
			openStoreLink(configContext, R.string.str_config_etc_market_url, R.string.str_config_etc_google_url, R.string.str_config_etc_tstore_url);
			return true;
		} else if (preference.getKey().equals("config_etc_other")) {
            openStoreLink(configContext, R.string.str_config_etc_market_other_url, R.string.str_config_etc_google_other_url, R.string.str_config_etc_tstore_other_url);
			return true;
		} else if (preference.getKey().equals("key_privacy_policy")) {
			try {
				// Failure to open the privacy policy page is ignored.
				Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(getString(R.string.str_privacy_policy_site)));
                loggedStartActivity(BarClockConfigActivity.this, intent);

			} catch (Exception ex) { }
			return true;
		}
		return false; 
	}
	
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		// super has already handled the click. A nested PreferenceScreen shown as a dialog gets a
		// fresh copy of this activity's window background, so it matches the chosen theme.
		super.onPreferenceTreeClick(preferenceScreen, preference);
		if (preference != null) {
			if (preference instanceof PreferenceScreen) {
				if (((PreferenceScreen) preference).getDialog() != null) {
					((PreferenceScreen) preference).getDialog().getWindow().getDecorView().setBackgroundDrawable(this.getWindow().getDecorView().getBackground().getConstantState().newDrawable());
				}
			}
		}
		return false;
	}

}
