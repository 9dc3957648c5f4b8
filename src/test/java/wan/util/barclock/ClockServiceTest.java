/*
 * Robolectric tests for the clock service and the pieces that drive it: clock formatting by locale
 * and 12/24-hour setting, icon names from the colour and size settings, the timer pausing with the
 * clock switch or the screen, leaving the foreground while locked, the notification toggle,
 * shaking and the 1x1 widget. Preferences written through Host take effect on the running service,
 * and Host.idle runs the main looper for the given milliseconds, so each test changes a setting,
 * idles, then checks the last foreground notification.
 */
package wan.util.barclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class ClockServiceTest {
    Application app;

    @Before
    public void setUp() {
        // The service keeps static fields such as nowDate, clockTimer and appContext, so shared
        // state is reset before each test.
        Host.reset();
        app = RuntimeEnvironment.getApplication();
    }

    ServiceController<BarClockService> start() {
        // Creates the service and calls onStartCommand with no flags and start id 1.
        return Robolectric.buildService(BarClockService.class).create().startCommand(0, 1);
    }

    /**
     * The notification most recently passed to startForeground, which the timer replaces on each
     * tick.
     */
    Notification shown(BarClockService service) {
        return shadowOf(service).getLastForegroundNotification();
    }

    /**
     * Runs what is due now on the main looper after sending, so the receivers have acted before
     * the asserts.
     */
    void broadcast(String action) {
        app.sendBroadcast(new Intent(action));
        Host.idle(0);
    }

    @Test
    public void formatClockFollowsLocaleAndHourFormat() {
        Calendar calendar = Calendar.getInstance();
        // formatClock reads the static nowDate, so fixing it to a known afternoon time makes every
        // expected string exact.
        calendar.set(2026, Calendar.MARCH, 5, 14, 7, 9);
        BarClockService.nowDate = calendar.getTime();
        // Style 0 is day, weekday and time, style 2 the time alone; in 12-hour form 14:07:09 shows
        // as 2:07:09 PM.
        assertEquals("05 Thu 2:07:09 PM", BarClockService.formatClock(app, 0));
        assertEquals("2:07:09 PM", BarClockService.formatClock(app, 2));
        ShadowSettings.set24HourTimeFormat(true);
        // With 24-hour format on, style 1 is weekday and time with no AM/PM marker.
        assertEquals("Thu 14:07:09", BarClockService.formatClock(app, 1));
        Locale.setDefault(Locale.KOREA);
        // The Korean locale puts month/day and a bracketed weekday first, and in 12-hour form puts
        // its marker before the time.
        assertEquals("3/5(목) 14:07:09", BarClockService.formatClock(app, 0));
        ShadowSettings.set24HourTimeFormat(false);
        assertEquals("오후 2:07:09", BarClockService.formatClock(app, 2));
        // Style 3 is the 12-hour time without any marker.
        assertEquals("2:07:09", BarClockService.formatClock(app, 3));
    }

    @Test
    public void iconFollowsColourAndSizeSettingsAndTheAdjustmentMovesTheTime() {
        // Font size 0 and the two colour choices decide the icon name; an adjustment of 7200 moves
        // nowDate ahead.
        Host.prefs().edit().putString("key_barclock_text_color", "1").putString("key_barclock_back_color", "3")
                .putInt("key_barclock_font_size", 0).putInt("key_barclock_adjust_second", 7200).commit();
        BarClockService service = start().get();
        // The icon name carries the back colour letter at index 4 and the text colour letter at
        // index 6.
        assertTrue(Host.icon(shown(service)).startsWith("sec_r_w_4_"));
        // 7200 half-second steps put nowDate 3,600,000 ms (one hour) ahead of the system clock,
        // allowed 2 s of slack.
        assertEquals(3_600_000, BarClockService.nowDate.getTime() - System.currentTimeMillis(), 2000);

        // With both colour-change flags on, each refresh moves both colours one step through a
        // six-colour cycle.
        Host.prefs().edit().putBoolean("key_barclock_text_color_change", true).putBoolean("key_barclock_back_color_change", true).commit();
        String backs = "", texts = "";
        // Six refreshes give one full turn, which may start anywhere in the cycle, so it is
        // matched against the cycle written out twice.
        for (int i = 0; i < 6; i++) {
            service.refreshForeground();
            backs += Host.icon(shown(service)).charAt(4);
            texts += Host.icon(shown(service)).charAt(6);
        }
        // one step a refresh through red, yellow, green, cyan, blue, magenta
        assertTrue("rygcbmrygcbm".contains(backs) && "rygcbmrygcbm".contains(texts));
    }

    @Test
    public void timerTicksPausesWithClockOrScreenAndIsRebuiltAfterDestroy() {
        Host.prefs().edit().putBoolean("key_barclock_switch_on", true).commit();
        ServiceController<BarClockService> controller = start();
        BarClockService service = controller.get();
        // One idled second later the timer has posted a new notification object.
        Notification first = shown(service);
        Host.idle(1000);
        assertNotSame(first, shown(service));

        // Switching the clock off replaces the notification with one whose icon is "noti", and no
        // tick replaces it during three idle seconds.
        Host.prefs().edit().putBoolean("key_barclock_on", false).commit();
        Notification off = shown(service);
        assertEquals("noti", Host.icon(off));
        Host.idle(3000);
        assertSame(off, shown(service));

        Host.prefs().edit().putBoolean("key_barclock_on", true).commit();
        // Screen off stops the ticks even with the clock on; screen on restarts them and the next
        // second brings a fresh "sec_" icon.
        broadcast(Intent.ACTION_SCREEN_OFF);
        Notification paused = shown(service);
        Host.idle(3000);
        assertSame(paused, shown(service));
        broadcast(Intent.ACTION_SCREEN_ON);
        Host.idle(1000);
        assertNotSame(paused, shown(service));
        assertTrue(Host.icon(shown(service)).startsWith("sec_"));

        // Destroy clears the static timer and context and removes every notification, and a new
        // start builds a different timer object.
        Object timer = BarClockService.clockTimer;
        controller.destroy();
        assertNull(BarClockService.clockTimer);
        assertNull(BarClockService.appContext);
        assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
        start();
        assertNotSame(timer, BarClockService.clockTimer);
    }

    @Test
    public void withoutLockDisplayTheClockLeavesWhileLocked() {
        // With lock display off and the keyguard in restricted input mode, the first tick takes
        // the service out of the foreground.
        Host.prefs().edit().putBoolean("key_barclock_lock_on", false).commit();
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
        BarClockService service = start().get();
        Host.idle(1000);
        assertTrue(shadowOf(service).isForegroundStopped());
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(false);
        // Once input is no longer restricted, ACTION_USER_PRESENT puts the service back in the
        // foreground.
        broadcast(Intent.ACTION_USER_PRESENT);
        assertFalse(shadowOf(service).isForegroundStopped());
    }

    /**
     * Inflates the notification's content RemoteViews into a throwaway FrameLayout so its views
     * can be inspected.
     */
    View notibar(BarClockService service) {
        return shown(service).contentView.apply(app, new FrameLayout(app));
    }

    /**
     * The resource id the ImageView's drawable was created from.
     */
    static int resId(View view, int id) {
        return shadowOf(((ImageView) view.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void switchShowsTheToggleAndItsBroadcastFlipsTheClock() {
        // Theme "1" gives the notification bar a black background, and with the switch shown the
        // toggle reads on and the text matches style 0.
        Host.prefs().edit().putBoolean("key_barclock_switch_on", true).putString("key_barclock_theme", "1").commit();
        BarClockService service = start().get();
        View view = notibar(service);
        assertEquals(0xFF000000, ((ColorDrawable) view.findViewById(R.id.custom_noti_back).getBackground()).getColor());
        assertEquals(R.drawable.toggle_on, resId(view, R.id.imageToggle));
        assertEquals(BarClockService.formatClock(app, 0), ((TextView) view.findViewById(R.id.textContent)).getText().toString());

        // The toggle's click sends its broadcast; once the looper has run, the clock is off and a
        // fresh inflation shows toggle_off, the plain icon and empty text.
        view.findViewById(R.id.imageToggle).performClick();
        Host.idle(0);
        assertFalse(Host.prefs().getBoolean("key_barclock_on", true));
        view = notibar(service);
        assertEquals(R.drawable.toggle_off, resId(view, R.id.imageToggle));
        assertEquals(R.drawable.icon, resId(view, R.id.custom_noti_icon));
        assertEquals("", ((TextView) view.findViewById(R.id.textContent)).getText().toString());

        // Changing the theme rebuilds the shown notification, and theme "0" gives a white
        // background.
        Host.prefs().edit().putString("key_barclock_theme", "0").commit();
        assertEquals(0xFFFFFFFF, ((ColorDrawable) notibar(service).findViewById(R.id.custom_noti_back).getBackground()).getColor());
    }

    /**
     * Sends one accelerometer reading whose only nonzero axis is x.
     */
    void shake(ShadowSensorManager sensors, Sensor sensor, float x) throws Exception {
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[] {x, 0, 0}).build());
    }

    @Test
    public void shakeFlipsTheClockOncePer700ms() throws Exception {
        ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sensors.addSensor(sensor);
        Host.prefs().edit().putBoolean("key_barclock_shake_on", true).commit();
        // The settings screen is built so the static clockOnPref exists and can be seen to follow
        // a shake.
        BarClockConfigActivity activity = Robolectric.buildActivity(BarClockConfigActivity.class).setup().get();
        start();
        // A strong reading flips the clock off and unchecks the settings switch; the zero reading
        // right after leaves it off.
        shake(sensors, sensor, 30);
        assertFalse(Host.prefs().getBoolean("key_barclock_on", true));
        assertFalse(BarClockConfigActivity.clockOnPref.isChecked());
        shake(sensors, sensor, 0);
        assertFalse(Host.prefs().getBoolean("key_barclock_on", true));
        // Past the 700 ms gap a strong reading flips the clock back on.
        Thread.sleep(750);
        shake(sensors, sensor, 30);
        assertTrue(Host.prefs().getBoolean("key_barclock_on", true));

        Thread.sleep(750);
        // At level "4" a zero reading flips nothing, and with shaking turned off even a strong
        // reading flips nothing.
        Host.prefs().edit().putString("key_barclock_shake_level", "4").commit();
        shake(sensors, sensor, 0);
        assertTrue(Host.prefs().getBoolean("key_barclock_on", true));
        Host.prefs().edit().putString("key_barclock_shake_level", "0").putBoolean("key_barclock_shake_on", false).commit();
        shake(sensors, sensor, 30);
        assertTrue(Host.prefs().getBoolean("key_barclock_on", true));
    }

    @Test
    public void widgetShowsTheStateAndItsClickFlipsTheClockAndService() {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // Two 1x1 widgets are created; with the clock pref still unset, the second shows icon_on.
        int[] ids = widgets.createWidgets(BarClockWidget1x1.class, R.layout.barclock_widget1x1, 2);
        assertEquals(R.drawable.icon_on, shadowOf(((ImageView) widgets.getViewFor(ids[1])).getDrawable()).getCreatedFromResId());

        // A broadcast with any other action leaves key_barclock_on unset.
        app.sendBroadcast(new Intent("other.ACTION").setClass(app, BarClockWidget1x1.class));
        Host.idle(0);
        assertFalse(Host.prefs().contains("key_barclock_on"));

        // Clicking a widget flips the clock off, asks for the service to stop and redraws every
        // widget, including the other one, with icon_off.
        widgets.getViewFor(ids[0]).performClick();
        Host.idle(0);
        assertFalse(Host.prefs().getBoolean("key_barclock_on", true));
        assertEquals(BarClockService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(R.drawable.icon_off, shadowOf(((ImageView) widgets.getViewFor(ids[1])).getDrawable()).getCreatedFromResId());

        // A second click flips the clock on and asks for the service to start.
        widgets.getViewFor(ids[0]).performClick();
        Host.idle(0);
        assertTrue(Host.prefs().getBoolean("key_barclock_on", false));
        assertEquals(BarClockService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // With the notification switch shown a click still turns the clock off, but no stop of the
        // service is requested.
        Host.prefs().edit().putBoolean("key_barclock_switch_on", true).commit();
        widgets.getViewFor(ids[0]).performClick();
        Host.idle(0);
        assertFalse(Host.prefs().getBoolean("key_barclock_on", true));
        assertNull(shadowOf(app).getNextStoppedService());
    }
}
