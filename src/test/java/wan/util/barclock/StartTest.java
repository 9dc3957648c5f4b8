/*
 * Runs the launch path: the application's notification channels, the settings activity starting
 * BarClockService, and the started service's foreground notification showing the current time.
 */
package wan.util.barclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Before
    public void setUp() {
        Host.reset();
    }

    @Test
    public void settingsOpenFromTheManifestAndTheServiceShowsTheTime() {
        Context app = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // the clock's channel keeps its low importance beside the second, minimum one
        assertEquals(NotificationManager.IMPORTANCE_LOW, manager.getNotificationChannel(app.getString(R.string.str_app_name)).getImportance());
        assertEquals(2, manager.getNotificationChannels().size());

        BarClockConfigActivity activity = Robolectric.buildActivity(BarClockConfigActivity.class).setup().get();
        assertNotNull(activity.findPreference("key_barclock_on"));
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(BarClockService.class.getName(), started.getComponent().getClassName());

        // Started with the intent the activity queued, flags 0 and start id 1; a second of looper
        // time lets the clock's timed updates run.
        BarClockService service = Robolectric.buildService(BarClockService.class, started).create().startCommand(0, 1).get();
        Host.idle(1000);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(10, shadowOf(service).getLastForegroundNotificationId());
        // The text is the day of the month, the weekday and 12-hour time with seconds, formatted
        // in US English from the same nowDate the service shows.
        assertEquals(new SimpleDateFormat("dd EEE h:mm:ss a", Locale.US).format(BarClockService.nowDate), Host.text(notification));
        // The small icon is picked by the second, zero-padded: at second 7 it is sec_t_c_2_07.
        assertEquals(String.format("sec_t_c_2_%02d", BarClockService.nowDate.getSeconds()), Host.icon(notification));
        // With no sync offset stored, nowDate stays within 2 s of the system clock.
        assertTrue(Math.abs(BarClockService.nowDate.getTime() - System.currentTimeMillis()) < 2000);
    }
}
