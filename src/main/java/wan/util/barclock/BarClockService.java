/*
 * Keeps a live clock in the status bar as a foreground service with an ongoing notification. The
 * notification's small icon is a drawable looked up by a name made from back color, text color,
 * font size and the current second, and its text comes from formatClock. Shared preferences drive
 * the state: onCreate loads them all and registers for changes, and each change reloads one field
 * and then calls refreshForeground. syncTime asks a network time thread for the time and stores
 * the difference, which buildNotification adds to system time. Screen and unlock broadcasts pause
 * or resume the static ClockTimer and recompute the lock state, and a shake can flip the on/off
 * preference.
 */
package wan.util.barclock;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import timer.ClockTimer;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The static fields outlive any one service instance within the process, so onCreate can reuse a
 * ClockTimer that an earlier instance left running.
 */
public class BarClockService extends Service implements SharedPreferences.OnSharedPreferenceChangeListener, SensorEventListener {
	static Context appContext;
	/**
	 * Created once in onCreate when null and cleared in onDestroy; loadOnState and the screen
	 * receiver pause and resume it, and each checks for null first.
	 */
	static ClockTimer clockTimer;
	static ClockTicker clockTicker;
	/**
	 * Holds a millisecond offset (network time minus system time, rounded in syncTime), which
	 * buildNotification adds to System.currentTimeMillis when sync is on.
	 */
	static long syncOnSeconds;
	/**
	 * Counts half-second steps: buildNotification adds adjustSeconds * 500 ms, so 3 moves the
	 * clock 1500 ms ahead. Each successful sync resets it to 0.
	 */
	static int adjustSeconds;
	static KeyguardManager keyguardManager;
	static boolean isTStore;
	static boolean wasSynced;

	/**
	 * formatClock picks one pair per label index: odd numbers use a 12-hour h with aa and even
	 * numbers a 24-hour kk. Formats 3, 4, 7, 8, 11, 12, 15 and 16 serve the Korean locale and put
	 * aa before the hour.
	 */
	static String timeFormat1 = "dd E h:mm:ss aa";
	static String timeFormat2 = "dd E kk:mm:ss";
	static String timeFormat3 = "M/d(E) aa h:mm:ss";
	static String timeFormat4 = "M/d(E) kk:mm:ss";
	static String timeFormat5 = "E h:mm:ss aa";
	static String timeFormat6 = "E kk:mm:ss";
	static String timeFormat7 = "(E) aa h:mm:ss";
	static String timeFormat8 = "(E) kk:mm:ss";
	static String timeFormat9 = "h:mm:ss aa";
	static String timeFormat10 = "kk:mm:ss";
	static String timeFormat11 = "aa h:mm:ss";
	static String timeFormat12 = "kk:mm:ss";
	static String timeFormat13 = "h:mm:ss";
	static String timeFormat14 = "kk:mm:ss";
	static String timeFormat15 = "h:mm:ss";
	static String timeFormat16 = "kk:mm:ss";

	/**
	 * Set by loadSyncServer just before each request and shown in the sync summary text.
	 */
	static String syncServerUrl = "";
	/**
	 * One shared Date that buildNotification sets before it calls formatClock, so the text shows
	 * the adjusted time and not plain system time.
	 */
	static Date nowDate = new Date();
	static Date ntpNowDate = null;

	SharedPreferences pref;
	NotificationManager notiManager;
	SensorManager sensorManager = null;
	
	/**
	 * Time of the last accepted shake, used for the 700 ms gap between toggles.
	 */
	private long lastUpdate;
	private float shakeSpeed;
    private float last_x;
    private float last_y; 
    private float last_z;
    private float cur_x;
    private float cur_y;
    private float cur_z;
	
	int ntpMode = 0;
	int serverNumber = 7;
	
	String notiTitle;
	String notiText;
	
	/**
	 * Both are set from nowDate's seconds, and displaySecond becomes the last two digits of the
	 * icon drawable name.
	 */
	int currentSecond;
	int displaySecond;
			
	// configurable option variables
	
	boolean onStatus = true;
	boolean autoRestartOn = true;
	boolean switchOn = false;
	boolean shakeOn = false;
	boolean lockOn = false;
	boolean screenOn = true;
	/**
	 * Refreshed from the keyguard on start, on screen on/off and on unlock. While it is true and
	 * lockOn is false, refreshForeground removes the notification.
	 */
	boolean isLocked = true;
	
	boolean syncOn;
	
	boolean autoSyncOn = false;
	/**
	 * Interval in seconds. refreshForeground syncs when the seconds count is divisible by it.
	 */
	int autoSyncIntV = 6;
	/**
	 * Holds the seconds value of the last auto sync, so several refreshes within one second start
	 * only one sync.
	 */
	int lastSyncSecond = -1;
	
	boolean textChangeOn;
	boolean backChangeOn;
	
	/**
	 * textColorOffset indexes color_codes and backColorOffset indexes status_codes in
	 * buildNotification.
	 */
	int textColorOffset = 5;
	int backColorOffset = 0;
	
	int textLabelIndex = 0;
	
	/**
	 * Index into shakeThresholds, from 0 to 4.
	 */
	int shakeLevel = 2;
	
	/**
	 * Each cursor steps through 0 to 5 and is used only while its color-change option is on.
	 */
	int textColorCursor = 0;
	int backColorCursor = 0;
	
	/**
	 * Stored as 4 minus the preference, so a preference of 2 gives 2 and a preference of 0 gives
	 * 4. The value goes into the drawable name.
	 */
	int clockFontSize;
	
	/**
	 * Theme of the custom switch layout: 0 gives a white background and any other value black.
	 */
	int colorIndex = 0;
	
	/**
	 * Minimum shake speed for each shake level. Level 2 needs a value above 1000.
	 */
	private final int[] shakeThresholds = {500, 700, 1000, 1500, 2500};
	
	private final int CLOSE_DISABLED = 0;
	private final int CLOSE_ENABLED = 1; 
	private final int AUTO_CLOSE = 2;
	
	/**
	 * Redraws every 1x1 widget. A tap on the icon broadcasts ACTION_CLICK to BarClockWidget1x1,
	 * and the image shows the on or off icon.
	 */
	public static void updateWidget(Context context, boolean forceOn)
	{
		Intent intent = new Intent(context, BarClockWidget1x1.class);
		intent.setAction("wan.util.barclock.ACTION_CLICK");
		PendingIntent pIntent = null;
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
		{
			// From Android 12, a PendingIntent must state whether it is mutable, hence the extra
			// flag.
			pIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
		} else
		{
			pIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		}
		
		AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
		RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.barclock_widget1x1);
		remoteViews.setOnClickPendingIntent(R.id.icon, pIntent);
		
		// When the preference is false and forceOn is false, the off icon is shown; forceOn true
		// shows the on icon whatever the preference says.
		if(!PreferenceManager.getDefaultSharedPreferences(context).getBoolean("key_barclock_on", true) && !forceOn)
		{
			remoteViews.setImageViewResource(R.id.icon, R.drawable.icon_off);
		} else
		{
			remoteViews.setImageViewResource(R.id.icon, R.drawable.icon_on);
		}
		
		widgetManager.updateAppWidget(new ComponentName(context, BarClockWidget1x1.class), remoteViews);
	}
	
	/**
	 * Chooses a pattern from the language (Korean or not), labelIndex and the system 24-hour
	 * setting, then formats nowDate, not the current time. Only indices 0 to 3 select a pattern.
	 */
	public static String formatClock(Context context, int labelIndex)
	{
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(nowDate);
		String format = null;
		
		if(Locale.getDefault().getLanguage().equals("ko"))
		{
			if(labelIndex == 0)
			{
				format = DateFormat.is24HourFormat(context) ? timeFormat4 : timeFormat3;
			} else if(labelIndex == 1)
			{
				format = DateFormat.is24HourFormat(context) ? timeFormat8 : timeFormat7;
			} else if(labelIndex == 2)
			{
				format = DateFormat.is24HourFormat(context) ? timeFormat12 : timeFormat11;
			} else if(labelIndex == 3)
			{
				format = DateFormat.is24HourFormat(context) ? timeFormat16 : timeFormat15;
			}
		} else
		{
			if(labelIndex == 0)
			{
				format = DateFormat.is24HourFormat(context) ? timeFormat2 : timeFormat1;
			} else if(labelIndex == 1)
			{
				format = DateFormat.is24HourFormat(context) ? timeFormat6 : timeFormat5;
			} else if(labelIndex == 2)
			{
				format = DateFormat.is24HourFormat(context) ? timeFormat10 : timeFormat9;
			} else if(labelIndex == 3)
			{
				format = DateFormat.is24HourFormat(context) ? timeFormat14 : timeFormat13;
			}
		}
		
		return (String) DateFormat.format(format, calendar);
	}
	
	/**
	 * Starts a network time request and handles its reply on a Handler. A message with what 0
	 * carries the network Date in obj, and any other value is shown as a failure. The no-argument
	 * Handler binds to the calling thread's Looper, so this must be called from a thread that has
	 * one, such as the main thread.
	 */
	public static void syncTime(Context context)
	{
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		
		Handler syncHandler = new Handler() {
			@Override
			public void handleMessage(Message message) {
				Calendar calendar = Calendar.getInstance();
				Date systemDate = calendar.getTime();
				String serverLabel = context.getResources().getString(R.string.str_sync_server);
				String networkLabel = context.getResources().getString(R.string.str_barclock_network);
				String systemLabel = context.getResources().getString(R.string.str_barclock_system);
				String syncLabel = context.getResources().getString(R.string.str_barclock_synchronization);
				String failLabel = context.getResources().getString(R.string.str_barclock_connction_fail);
				
				if(message.what == 0)
				{
					ntpNowDate = (Date) message.obj;
					long nowMillis = calendar.getTimeInMillis();
					long diff = ntpNowDate.getTime() - nowMillis;
					// Worked example: diff 2730 gives remainder 730 and a subtraction of 230, so
					// offset = 2730 - 230 + 500 = 3000. diff 2200 gives 2200 - 200 + 500 = 2500.
					long remainder = diff % 1000L;
					// align the offset to a half second step
					long offset = diff - (remainder - remainder / 500L * 500L) + 500L;
					
					SharedPreferences.Editor editor = pref.edit();
					// syncOnSeconds is also set directly because no branch in
					// onSharedPreferenceChanged reloads this key.
					editor.putLong("key_barclock_sync_sec", offset);
					syncOnSeconds = offset;
					// Clears the manual half-second adjustment. The commit fires
					// onSharedPreferenceChanged, which reloads adjustSeconds as 0 and refreshes
					// the notification.
					editor.putInt("key_barclock_adjust_second", 0);
					editor.commit();
					
					// The config screen's static preference objects are null when that screen has
					// not been built, so each one is checked before use.
					if(BarClockConfigActivity.adjustSecondPref != null)
					{
						BarClockConfigActivity.adjustSecondPref.setProgress(0);
					}
					
					if(BarClockConfigActivity.syncOnPref != null)
					{
						BarClockConfigActivity.syncOnPref.setSummary(serverLabel + " : " + syncServerUrl + "\n" + networkLabel + " : "
								+ ntpNowDate.toLocaleString() + "\n" + systemLabel + " : " + systemDate.toLocaleString()
								+ "\n" + syncLabel + " : " + ntpNowDate.toLocaleString());
					}
					
					// The toast is on unless the user turned it off.
					if(pref.getBoolean("key_barclock_sync_toast", true))
					{
						Toast.makeText(context, syncLabel + ":" + ntpNowDate.toLocaleString(), Toast.LENGTH_LONG).show();
					}
				} else
				{
					// Failure only updates the summary; syncOnSeconds keeps its previous value.
					if(BarClockConfigActivity.syncOnPref != null)
					{
						BarClockConfigActivity.syncOnPref.setSummary(serverLabel + " : " + syncServerUrl + "\n" + networkLabel + ":" + failLabel
								+ "\n" + systemLabel + ":" + systemDate.toLocaleString());
					}
				}
			}
		};
		
		// Loading the server first makes the thread query the currently chosen URL.
		loadSyncServer(context);
		new NtpTimeThread(syncHandler, 5000, syncServerUrl).start();
	}
	
	/**
	 * The preference stores an index into the server list as a string. Example: with 4 options,
	 * index 3 is the last and reads the custom URL, falling back to the first server if none is
	 * saved.
	 */
	public static void loadSyncServer(Context context)
	{
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		String[] servers = context.getResources().getStringArray(R.array.str_array_sync_server_options);
		int serverIndex = Integer.parseInt(pref.getString("key_sync_server", "0"));
		
		// the last option is a user defined server
		if(serverIndex == servers.length - 1)
		{
			syncServerUrl = pref.getString("key_sync_server_url", servers[0]);
		} else
		{
			syncServerUrl = servers[serverIndex];
		}
	}
	
	/**
	 * Clearing sensorManager makes a second call a no-op until startShakeSensor runs again.
	 */
	void stopShakeSensor()
	{
		if(sensorManager != null)
		{
			sensorManager.unregisterListener(this);
			sensorManager = null;
		}
	}
	/**
	 * Any call may run before clockTimer exists (first onCreate), so loadOnState then only sets
	 * the flag. loadShakeOn registers or unregisters the accelerometer as a side effect.
	 */
	public void loadAllPreferences()
	{
		loadOnState();
		loadSyncOn();
		loadFontSize();
		loadTextColor();
		loadBackColor();
		loadTextColorChange();
		loadBackColorChange();
		loadAutoRestartOn();
		loadLockOn();
		loadShakeOn();
		loadSwitchOn();
		loadShakeLevel();
		loadAdjustSeconds();
		loadAutoSyncOn();
		loadAutoSyncIntV();
	}
	
	/**
	 * When locked and lockOn is off, the notification is removed. Otherwise it is shown when the
	 * clock is on, or when switchOn is set so the toggle stays reachable while the clock is off.
	 * Afterwards it may start an auto sync.
	 */
	public void refreshForeground()
	{
		if(isLocked && !lockOn)
		{
			stopForeground(true);
		} else
		{
			if(onStatus || switchOn)
			{
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
				{
					startForeground(10, buildNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
				} else
				{
					startForeground(10, buildNotification());
				}
			} else
			{
				stopForeground(true);
			}
		}
		// With the switch shown and the clock off, the on state is re-read so a toggle from the
		// switch takes effect.
		if(switchOn && (!onStatus))
		{
			loadOnState();
		}
		
		if(autoSyncOn && syncOn)
		{
			Calendar calendar = Calendar.getInstance();
			// Calendar.HOUR is 0 to 11, so this counts seconds into the half day. Example: 3:00:12
			// gives 10812, and with an interval of 6 the remainder is 0, so a sync starts.
			int seconds = (calendar.get(Calendar.HOUR) * 3600) + (calendar.get(Calendar.MINUTE) * 60) + (calendar.get(Calendar.SECOND));
			if( ((seconds % autoSyncIntV) == 0) && (lastSyncSecond != seconds) )
			{
				syncTime(this);
				lastSyncSecond = seconds;
			}
		}
	}
	
	public void loadAdjustSeconds() { adjustSeconds = pref.getInt("key_barclock_adjust_second", 0); }
	
	/**
	 * The preference holds an index into the interval array, whose entries are parsed as seconds.
	 * The "6" default is an index, not a value.
	 */
	public void loadAutoSyncIntV() { autoSyncIntV = Integer.parseInt(getResources().getStringArray(R.array.str_array_auto_sync_interval_options_times)[Integer.parseInt(pref.getString("key_auto_sync_interval", "6"))]); }
	
	public void loadAutoSyncOn() { autoSyncOn = pref.getBoolean("key_auto_sync_on", false);	}
	
	public void loadBackColor()
	{
		backColorOffset = Integer.parseInt(pref.getString("key_barclock_back_color", "0"));
	}
	
	public void loadBackColorChange()
	{
		backChangeOn = pref.getBoolean("key_barclock_back_color_change", false);
	}
	
	/**
	 * Mirrors the preference onto the timer: on resumes ticking and off pauses it. This is skipped
	 * while no timer exists.
	 */
	public void loadOnState()
	{
		onStatus = pref.getBoolean("key_barclock_on", true);
		if(onStatus)
		{
			if(clockTimer != null)
			{
				clockTimer.resumeTicking();
			}
		} else
		{
			if(clockTimer != null)
			{
				clockTimer.pauseTicking();
			}
		}
		
	}
	
	public void loadFontSize()
	{
		clockFontSize = 4 - pref.getInt("key_barclock_font_size", 2);
	}
	
	public void loadLockOn()
	{
		lockOn = pref.getBoolean("key_barclock_lock_on", true);
	}
	
	public void loadAutoRestartOn()
	{
		autoRestartOn = pref.getBoolean("key_barclock_restart_on", true);
	}
	
	public void loadShakeLevel()
	{
		String level = pref.getString("key_barclock_shake_level", "2");
		shakeLevel = Integer.parseInt(level);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {}

	/**
	 * Only started, never bound.
	 */
	@Override
	public IBinder onBind(Intent intent) { return null; }
	
	/**
	 * On Android O and later, startForeground must be called soon after startForegroundService, so
	 * a minimal notification is shown before any preference is read. refreshForeground or
	 * onStartCommand replaces it later.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		appContext = this;
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			Notification notification = null;
			
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
			{
				 notification = new NotificationCompat.Builder(appContext, BarClockApplication.appName)
						.setContentTitle(getResources().getString(R.string.str_app_name))
						.setSmallIcon(R.drawable.noti)
						.setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
						.build();
			} else
			{
				notification = new NotificationCompat.Builder(appContext, BarClockApplication.appName)
						.setContentTitle(getResources().getString(R.string.str_app_name))
						.setSmallIcon(R.drawable.noti)
						.build();
			}
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
			{
				startForeground(10, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
			} else
			{
				startForeground(10, notification);
			}
		}
		
		// pref must be assigned before loadAllPreferences and the listener, because every load
		// method reads it.
		pref = PreferenceManager.getDefaultSharedPreferences(appContext);
		
		pref.registerOnSharedPreferenceChangeListener(this);
		
		BarClockApplication.setLocale(appContext, Integer.parseInt(pref.getString("config_language_type", "0")));
		
		ntpMode = pref.getInt("NTP", 0);
		
		loadAllPreferences();
		
		if(syncOn)
		{
			syncTime(this);
		}
		
		// A timer left by an earlier instance in the same process is resumed and not duplicated.
		if(clockTimer == null)
		{
			clockTicker = new ClockTicker(appContext);
			clockTimer = new ClockTimer(clockTicker, 1000);
			clockTimer.start();
		} else
		{
			clockTimer.resumeTicking();
		}
		
		// onStartCommand and both receivers read keyguardManager, and onCreate runs before any of
		// them.
		keyguardManager = (KeyguardManager)appContext.getApplicationContext().getSystemService(Context.KEYGUARD_SERVICE);
		
		// Both receivers are registered on the application context, so onDestroy unregisters them
		// on the same context.
		registerScreenReceivers(appContext);

		registerUserPresentReceiver(appContext);
		
		startShakeSensor();
		
		notiManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		
		// While the clock is off, the placeholder notification stays until onStartCommand rebuilds
		// it.
		if(onStatus)
		{
			refreshForeground();
		}
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Teardown mirrors onCreate's registrations, and exceptions from it are ignored.
		try
		{
			pref.unregisterOnSharedPreferenceChangeListener(this);
			getApplicationContext().unregisterReceiver(screenReceiver);
			getApplicationContext().unregisterReceiver(userPresentReceiver);
			stopShakeSensor();
		}catch(Exception e) {}
		if(clockTimer != null)
		{
			try
			{
				clockTimer.stopTicking();
				// Clearing the statics makes the next onCreate build a fresh timer and ticker.
				clockTimer = null;
				clockTicker = null;
			}catch(Exception e) {}
		}
		// buildNotification falls back to the application context when this is null.
		appContext = null;
		stopForeground(true);
		notiManager.cancelAll();
	}
	
	/**
	 * Shake speed is 50 times the change in the sum of the three axes. Example: a sum going from
	 * 9.8 to 25.8 gives 16 * 50 = 800, which passes level 1 (700) but not level 2 (1000). A toggle
	 * also needs more than 700 ms since the last accepted shake.
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
	        synchronized(this)
	        {
        		long currentTime = System.currentTimeMillis();
        		long curTerm = currentTime - lastUpdate;
        		
        		cur_x = event.values[0];
        		cur_y = event.values[1];
        		cur_z = event.values[2];
        		
				shakeSpeed = Math.abs(cur_x + cur_y + cur_z - last_x - last_y - last_z) * 50.0f;
	            
	            if (shakeSpeed > shakeThresholds[shakeLevel] && curTerm > 700) {
	            	// The debounce time updates even when shakeOn is false, because the sensor may
	            	// be registered regardless.
	            	lastUpdate = currentTime;
	        	    if(shakeOn)
	        	    {
	        	    	SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
	        	    	
	        	    	if(onStatus)
	        	    	{
	        	    		// Writing the flipped preference makes onSharedPreferenceChanged pause
	        	    		// or resume the timer, update the widget and refresh the notification.
	        	    		editor.putBoolean("key_barclock_on", false);
	        	    		
	        	    		if(BarClockConfigActivity.clockOnPref != null)
	        	    		{
	        	    			BarClockConfigActivity.clockOnPref.setChecked(false);
	        	    		}
	        	    	} else
	        	    	{
	        	    		editor.putBoolean("key_barclock_on", true);
	        	    		
	        	    		if(BarClockConfigActivity.clockOnPref != null)
	        	    		{
	        	    			BarClockConfigActivity.clockOnPref.setChecked(true);
	        	    		}
	        	    	}
	        	    	
	        	    	editor.commit();
	        	    }
	            }
	            
	            // The last values are stored on every event, so speed always compares consecutive
	            // readings.
	            last_x = event.values[0];
	            last_y = event.values[1];
	            last_z = event.values[2];
	        }
		 }
    }
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences pref, String key) {
		
		if(key.equals("key_barclock_on"))
		{
			loadOnState();
			
			// Keeps the widget icon in step with the on/off preference.
			updateWidget(this, false);
			
		} else if(key.equals("key_barclock_font_size"))
		{
			loadFontSize();

		} else if(key.equals("key_barclock_text_color"))
		{
			loadTextColor();
		} else if(key.equals("key_barclock_back_color"))
		{
			loadBackColor();
		} else if(key.equals("key_barclock_text_color_change"))
		{
			loadTextColorChange();
		} else if(key.equals("key_barclock_back_color_change"))
		{
			loadBackColorChange();
		} else if(key.equals("key_barclock_restart_on"))
		{
			loadAutoRestartOn();
		} else if(key.equals("key_barclock_lock_on"))
		{
			loadLockOn();
		} else if(key.equals("key_barclock_shake_on"))
		{
			loadShakeOn();	
		} else if(key.equals("key_barclock_shake_level"))
		{
			loadShakeLevel();
		} else if(key.equals("key_barclock_switch_on"))
		{
			loadSwitchOn();
		} else if(key.equals("key_barclock_sync_on"))
		{
			loadSyncOn();
		} else if(key.equals("key_barclock_adjust_second"))
		{
			loadAdjustSeconds();
		} else if(key.equals("key_auto_sync_on"))
		{
			loadAutoSyncOn();
		} else if(key.equals("key_auto_sync_interval"))
		{
			loadAutoSyncIntV();
		}
		refreshForeground();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
		{
			startForeground(10, buildNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
		} else
		{
			startForeground(10, buildNotification());
		}
		
		// Records the lock state at start time, before any screen or unlock broadcast arrives.
		isLocked = keyguardManager.inKeyguardRestrictedInputMode();
		
		return START_STICKY;
	}
	
	public void loadShakeOn()
	{
		shakeOn = pref.getBoolean("key_barclock_shake_on", false);
		if(shakeOn)
		{
			startShakeSensor();
		} else
		{
			stopShakeSensor();
		}
	}
	
	public void loadSwitchOn()
	{
		switchOn = pref.getBoolean("key_barclock_switch_on", false);
	}
	
	/**
	 * The stored offset is reloaded together with the flag, so turning sync on uses the last saved
	 * offset until a new sync completes.
	 */
	public void loadSyncOn()
	{
		syncOn = pref.getBoolean("key_barclock_sync_on", false);
		syncOnSeconds = pref.getLong("key_barclock_sync_sec", 0);
	}
	
	public void loadTextColor()
	{
		textColorOffset = Integer.parseInt(pref.getString("key_barclock_text_color", "5"));
	}
	
	public void loadTextColorChange()
	{
		textChangeOn = pref.getBoolean("key_barclock_text_color_change", false);
	}
	
	/**
	 * Sets nowDate to system time plus adjustSeconds * 500 ms, plus syncOnSeconds when sync is on.
	 * Example: adjustSeconds 2 and an offset of 3000 give now + 4000 ms. It then picks colors and
	 * builds a notification whose small icon is the drawable named after them.
	 */
	public Notification buildNotification()
	{
		if(appContext == null)
		{
			appContext = getApplicationContext();
		}
		
		if(adjustSeconds == 0)
		{
			if(syncOn)
			{
				nowDate.setTime(System.currentTimeMillis() + syncOnSeconds);
			} else
			{
				nowDate.setTime(System.currentTimeMillis());
			}
			
		} else
		{
			if(syncOn)
			{
				nowDate.setTime(System.currentTimeMillis() +  (adjustSeconds * 500) + syncOnSeconds);
			} else
			{
				nowDate.setTime(System.currentTimeMillis() + (adjustSeconds * 500));
			}
		}
		
		currentSecond = displaySecond = nowDate.getSeconds();	
		
		notiTitle = getResources().getString(R.string.str_app_name);
				
		notiText = formatClock(getApplicationContext(), textLabelIndex);

		// status_codes has one extra leading entry, so statusBacks is statuscolors plus one. Index
		// 2 in color_codes and index 3 in status_codes both give 'r', and cycling yields the same
		// letters in both (r, y, g, c, b, m).
		char color_codes[] = {'k', 'w', 'r', 'g', 'b', 'c', 'y', 'm'};
		int statuscolors[] = {2, 6, 3, 5, 4, 7};
		
		char status_codes[] = {'t', 'k', 'w', 'r', 'g', 'b', 'c', 'y', 'm'};
		int statusBacks[] = {3, 7, 4, 6, 5, 8};

		int backOff = backColorOffset;
		int textOff = textColorOffset;
		
		// The cursor advances on every build, so the color changes with each notification update.
		if(textChangeOn) {
			textOff = statuscolors[textColorCursor];
			textColorCursor = (textColorCursor + 1) % 6;
		}
		
		if(backChangeOn)
		{
			backOff = statusBacks[backColorCursor];
			backColorCursor = (backColorCursor + 1) % 6;	
		}
		
		// drawable name of the status bar icon: back color, text color, font size, second
		String back_text = String.format("sec_%c_%c_%d_%02d", status_codes[backOff], color_codes[textOff], clockFontSize, displaySecond);
		
		Intent intent = new Intent(appContext, BarClockConfigActivity.class);
		
		PendingIntent pIntent = null;
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
		{
			pIntent = PendingIntent.getActivity(appContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
		} else
		{
			pIntent = PendingIntent.getActivity(appContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		}
		
		Notification notification;

		// Read from preferences on every build, so the icon matches the stored state even when
		// onStatus has not been reloaded.
		onStatus = pref.getBoolean("key_barclock_on", true);
		colorIndex = Integer.parseInt(pref.getString("key_barclock_theme", "0"));
		
		// Android 12 and later also requests immediate foreground display. Android O and later
		// needs the channel id. When the clock is off, the fixed noti icon replaces the clock
		// drawable.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
		{
			if(onStatus)
			{
				notification = new NotificationCompat.Builder(appContext, BarClockApplication.appName)
				.setSmallIcon(this.getResources().getIdentifier(back_text, "drawable", appContext.getPackageName()))
				.setContentIntent(pIntent)
				.setContentTitle(notiTitle)
				.setContentText(notiText)
				.setWhen(0)
				.setAutoCancel(false)
				.setOngoing(true)
				.setPriority(NotificationCompat.PRIORITY_MAX)
				.setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
				.build();
			} else
			{
				notification = new NotificationCompat.Builder(appContext, BarClockApplication.appName)
				.setSmallIcon(R.drawable.noti)
				.setContentIntent(pIntent)
				.setContentTitle(notiTitle)
				.setContentText(notiText)
				.setWhen(0)
				.setAutoCancel(false)
				.setOngoing(true)
				.setPriority(NotificationCompat.PRIORITY_MAX)
				.setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
				.build();
			}
		} else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			if(onStatus)
			{
				notification = new NotificationCompat.Builder(appContext, BarClockApplication.appName)
				.setSmallIcon(this.getResources().getIdentifier(back_text, "drawable", appContext.getPackageName()))
				.setContentIntent(pIntent)
				.setContentTitle(notiTitle)
				.setContentText(notiText)
				.setWhen(0)
				.setAutoCancel(false)
				.setOngoing(true)
				.setPriority(NotificationCompat.PRIORITY_MAX)
				.build();
			} else
			{
				notification = new NotificationCompat.Builder(appContext, BarClockApplication.appName)
				.setSmallIcon(R.drawable.noti)
				.setContentIntent(pIntent)
				.setContentTitle(notiTitle)
				.setContentText(notiText)
				.setWhen(0)
				.setAutoCancel(false)
				.setOngoing(true)
				.setPriority(NotificationCompat.PRIORITY_MAX)
				.build();
			}
		} else
		{
			if(onStatus)
			{
				notification = new NotificationCompat.Builder(appContext)
				.setSmallIcon(this.getResources().getIdentifier(back_text, "drawable", appContext.getPackageName()))
				.setContentIntent(pIntent)
				.setContentTitle(notiTitle)
				.setContentText(notiText)
				.setWhen(0)
				.setAutoCancel(false)
				.setOngoing(true)
				.setPriority(NotificationCompat.PRIORITY_MAX)
				.build();
			} else
			{
				notification = new NotificationCompat.Builder(appContext)
				.setSmallIcon(R.drawable.noti)
				.setContentIntent(pIntent)
				.setContentTitle(notiTitle)
				.setContentText(notiText)
				.setWhen(0)
				.setAutoCancel(false)
				.setOngoing(true)
				.setPriority(NotificationCompat.PRIORITY_MAX)
				.build();
			}
		}
		
		// Uses the same intent and request code 0 as updateWidget, so the switch and the widget
		// share one broadcast PendingIntent.
		if(switchOn)
		{
			Intent sintent = new Intent(appContext, BarClockWidget1x1.class);
			sintent.setAction("wan.util.barclock.ACTION_CLICK");
			PendingIntent spIntent = null;
			
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
			{
				spIntent = PendingIntent.getBroadcast(appContext, 0, sintent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
			} else
			{
				spIntent = PendingIntent.getBroadcast(appContext, 0, sintent, PendingIntent.FLAG_UPDATE_CURRENT);
			}
			
			RemoteViews remoteViews = new RemoteViews(appContext.getPackageName(), R.layout.barclock_notibar);
			remoteViews.setOnClickPendingIntent(R.id.imageToggle, spIntent);
			
			if(colorIndex == 0)
			{
				remoteViews.setInt(R.id.custom_noti_back, "setBackgroundColor", Color.WHITE);
			} else
			{
				remoteViews.setInt(R.id.custom_noti_back, "setBackgroundColor", Color.BLACK);
			}
			
			if(onStatus)
			{
				remoteViews.setImageViewResource(R.id.custom_noti_icon, this.getResources().getIdentifier(back_text, "drawable", appContext.getPackageName()));
				remoteViews.setImageViewResource(R.id.imageToggle, R.drawable.toggle_on);
				remoteViews.setTextViewText(R.id.textTitle, notiTitle);
				remoteViews.setTextViewText(R.id.textContent, notiText);
			} else
			{
				remoteViews.setImageViewResource(R.id.custom_noti_icon, R.drawable.icon);
				remoteViews.setImageViewResource(R.id.imageToggle, R.drawable.toggle_off);
				remoteViews.setTextViewText(R.id.textTitle, notiTitle);
				remoteViews.setTextViewText(R.id.textContent, "");
			}			
			// The custom view is set on the built notification, replacing the standard layout.
			notification.contentView = remoteViews;
		}
		
		applyMiuiIcon(notification);
		
		return notification;
	}
	
	// lets MIUI show the customized status bar icon
	void applyMiuiIcon(Notification notification)
	{
		try {
			Class miuiClass = Class.forName("android.app.MiuiNotification");
			Object miuiInst = miuiClass.newInstance();
			
			Field field = miuiInst.getClass().getDeclaredField("customizedIcon");
			field.setAccessible(true);
			field.set(miuiInst, true);
			
			Field filterField = notification.getClass().getField("extraNotification");
			filterField.setAccessible(true);
			filterField.set(notification, miuiInst);
		} catch (Exception e) { }
	}
    
	/**
	 * Registers one receiver under two filters, and a single unregisterReceiver in onDestroy
	 * removes both.
	 */
	void registerScreenReceivers(Context context) {
		context.getApplicationContext().registerReceiver(screenReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
		context.getApplicationContext().registerReceiver(screenReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
	}

	/**
	 * Pauses the timer while the screen is off and resumes it when the screen comes on, refreshing
	 * the lock state in both cases.
	 */
	BroadcastReceiver screenReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			
			if(intent.getAction().equals(Intent.ACTION_SCREEN_ON))
			{
				screenOn = true;
				isLocked = keyguardManager.inKeyguardRestrictedInputMode();
				
				if(clockTimer != null)
				{
					clockTimer.resumeTicking();
				}
				
			}
			
			if(intent.getAction().equals(Intent.ACTION_SCREEN_OFF))
			{
				screenOn = false;
				isLocked = keyguardManager.inKeyguardRestrictedInputMode();
				
				if(clockTimer != null)
				{
					clockTimer.pauseTicking();
				}
				
			}
		}
	};
	
	/**
	 * Listens to the first accelerometer found. Devices without one get no listener.
	 */
	void startShakeSensor()
	{
	    sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
	    
	    if (sensorManager != null)
	    {
	    	List<Sensor> accelList = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
		    
		    if (!accelList.isEmpty())
		    {
		        sensorManager.registerListener(this, accelList.get(0), SensorManager.SENSOR_DELAY_NORMAL);
		            
		        sensorManager.registerListener(this, accelList.get(0), SensorManager.SENSOR_DELAY_NORMAL);
		    }
	    }
	    
	}
	
	void registerUserPresentReceiver(Context context) {
		context.getApplicationContext().registerReceiver(userPresentReceiver, new IntentFilter(Intent.ACTION_USER_PRESENT));
	}
	
	/**
	 * After unlock the lock state turns false, and refreshForeground shows the notification again
	 * if it was removed while locked.
	 */
	BroadcastReceiver userPresentReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			
			if(intent.getAction().equals(Intent.ACTION_USER_PRESENT))
	    	{
				isLocked = keyguardManager.inKeyguardRestrictedInputMode();
				refreshForeground();
	    	}
		}
	};
}
