/*
 * Turns a one-cell home screen widget into an on/off switch for the bar clock. onUpdate draws the
 * icon from the "key_barclock_on" preference and makes a tap broadcast clickAction back to this
 * provider. onReceive then flips that preference, syncs the settings checkbox when the settings
 * screen is loaded, starts or stops BarClockService, and calls onUpdate to redraw every instance.
 */
package wan.util.barclock;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

public class BarClockWidget1x1 extends AppWidgetProvider {

	String clickAction = "wan.util.barclock.ACTION_CLICK";

	@Override
	public void onEnabled(Context context) {
		
		super.onEnabled(context);
	
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		super.onReceive(context, intent);

		String action = intent.getAction();

		// Other widget broadcasts only reach super.onReceive, which dispatches them to onUpdate
		// and the other callbacks.
		if (action.equals(clickAction)) {

			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor prefsEditor = prefs.edit();
			
			// A missing key counts as on, so the first tap on a fresh install turns the clock off.
			boolean isClockOn = prefs.getBoolean("key_barclock_on", true);
			if (isClockOn) {
				prefsEditor.putBoolean("key_barclock_on", false);
				// commit writes synchronously, so the onUpdate call below reads the new value.
				prefsEditor.commit();
				if (BarClockConfigActivity.clockOnPref != null)
					BarClockConfigActivity.clockOnPref.setChecked(false);
				// The service is stopped only when the shake and switch options are both off too.
				if (!prefs.getBoolean("key_barclock_shake_on", false)
						&& !prefs.getBoolean("key_barclock_switch_on", false)) {
					context.stopService(new Intent(context, BarClockService.class));
				}
			} else {
				prefsEditor.putBoolean("key_barclock_on", true);
				prefsEditor.commit();
				if (BarClockConfigActivity.clockOnPref != null)
					BarClockConfigActivity.clockOnPref.setChecked(true);
				// A null appContext is taken to mean the service is not running; only then is it
				// started, in the foreground from Android O on.
				if (BarClockService.appContext == null) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						context.startForegroundService(new Intent(context, BarClockService.class));
					} else {
						context.startService(new Intent(context, BarClockService.class));
					}
				}
			}
			// All instances are redrawn, not only the one tapped.
			int[] appWidgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, BarClockWidget1x1.class));
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			onUpdate(context, appWidgetManager, appWidgetIds);

		}
		
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

		// RemoteView 생성
		RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
				R.layout.barclock_widget1x1);

		Intent active = new Intent(context, BarClockWidget1x1.class);
		active.setAction(clickAction);
		PendingIntent pending;
		// Every widget uses request code 0 and the same action, so they all share one
		// PendingIntent. From API 31 it must also declare its mutability.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			pending = PendingIntent.getBroadcast(context, 0, active, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
		} else {
			pending = PendingIntent.getBroadcast(context, 0, active, PendingIntent.FLAG_UPDATE_CURRENT);
		}
		remoteViews.setOnClickPendingIntent(R.id.icon, pending);
		
		// One RemoteViews is shared by every widget, and each gets the same icon.
		for (int widgetId : appWidgetIds) {			

			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			boolean isClockOn = prefs.getBoolean("key_barclock_on", true);

			if (isClockOn) {
				remoteViews.setImageViewResource(R.id.icon, R.drawable.icon_on);			
			} else {
				remoteViews.setImageViewResource(R.id.icon, R.drawable.icon_off);			
			}
			
			// Instruct the widget manager to update the widget
			appWidgetManager.updateAppWidget(widgetId, remoteViews);

		}
	}
}
