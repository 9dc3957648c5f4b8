/*
 * Shared by the Robolectric tests: reset() nulls the static state of BarClockService and
 * BarClockConfigActivity so one test's timers, context and preferences don't reach the next. The
 * other helpers read the default preferences, advance the paused main looper, and pull a
 * notification's small-icon name and text.
 */
package wan.util.barclock;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.time.Duration;

import org.robolectric.RuntimeEnvironment;

/** Clears the app's statics between tests, as a new process would, and reads what the host shows. */
class Host {
    static void reset() {
        BarClockService.clockTimer = null;
        BarClockService.clockTicker = null;
        BarClockService.appContext = null;
        BarClockService.wasSynced = false;
        BarClockConfigActivity.clockOnPref = null;
        BarClockConfigActivity.syncOnPref = null;
        BarClockConfigActivity.adjustSecondPref = null;
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * Runs the main-looper tasks due within millis of simulated time; idle(0) runs only those
     * already due, such as posted dialogs.
     */
    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static String icon(Notification notification) {
        return RuntimeEnvironment.getApplication().getResources().getResourceEntryName(notification.getSmallIcon().getResId());
    }

    static String text(Notification notification) {
        CharSequence text = notification.extras.getCharSequence(Notification.EXTRA_TEXT);
        return text == null ? null : text.toString();
    }
}
