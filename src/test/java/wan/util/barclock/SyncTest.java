package wan.util.barclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.Preference;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Syncs against the local NTP server on 127.0.0.1 that .ci/run starts (chrony). */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    BarClockConfigActivity activity;

    @Before
    public void setUp() {
        Host.reset();
        // the last option is the custom server
        Host.prefs().edit().putString("key_sync_server", "6").putString("key_sync_server_url", "127.0.0.1").commit();
    }

    void open() {
        activity = Robolectric.buildActivity(BarClockConfigActivity.class).setup().get();
    }

    /**
     * Waits up to 150 rounds of 10 ms looper time and 50 ms real sleep, about 7.5 s, for a
     * non-empty summary. The empty string returned on timeout makes the caller's assertion fail.
     */
    static String waitForSummary() throws InterruptedException {
        for (int i = 0; i < 150; i++) {
            Host.idle(10);
            CharSequence summary = BarClockConfigActivity.syncOnPref.getSummary();
            if (summary != null && summary.length() > 0) {
                return summary.toString();
            }
            Thread.sleep(50);
        }
        return "";
    }

    @Test
    public void syncStoresTheHalfSecondOffsetAndTheServiceShowsIt() throws Exception {
        // The stored manual adjustment of 3 is expected to be reset to 0 once the sync stores its
        // 500 ms offset.
        Host.prefs().edit().putBoolean("key_barclock_sync_on", true).putInt("key_barclock_adjust_second", 3).commit();
        open();
        BarClockService service = Robolectric.buildService(BarClockService.class).create().get();
        String summary = waitForSummary();
        assertTrue(summary, summary.startsWith("Time server : 127.0.0.1\nNetwork : "));
        // The summary has four lines, starting with the server and the network status.
        assertEquals(4, summary.split("\n").length);
        assertEquals(500L, Host.prefs().getLong("key_barclock_sync_sec", 0));
        assertEquals(0, Host.prefs().getInt("key_barclock_adjust_second", -1));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Synchronization:"));
        // The service applies the stored offset: nowDate runs ahead of the system clock by more
        // than 300 ms and at most 500 ms.
        service.refreshForeground();
        long moved = BarClockService.nowDate.getTime() - System.currentTimeMillis();
        assertTrue(String.valueOf(moved), moved > 300 && moved <= 500);
    }

    @Test
    public void failedSyncShowsTheFailureAndStoresNothing() throws Exception {
        Host.prefs().edit().putString("key_sync_server_url", "127.0.0.2").putBoolean("key_barclock_sync_toast", false).commit();
        open();
        activity.onPreferenceChange(BarClockConfigActivity.syncOnPref, true);
        String summary = waitForSummary();
        assertTrue(summary, summary.contains("Network:Connection failed"));
        assertFalse(Host.prefs().contains("key_barclock_sync_sec"));
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void serverChoiceAndSyncSwitch() throws Exception {
        // Option "1" maps to time.google.com; option "6" without a custom URL falls back to
        // pool.ntp.org.
        Host.prefs().edit().putString("key_sync_server", "1").commit();
        BarClockService.loadSyncServer(RuntimeEnvironment.getApplication());
        assertEquals("time.google.com", BarClockService.syncServerUrl);
        Host.prefs().edit().putString("key_sync_server", "6").remove("key_sync_server_url").commit();
        BarClockService.loadSyncServer(RuntimeEnvironment.getApplication());
        assertEquals("pool.ntp.org", BarClockService.syncServerUrl);

        Host.prefs().edit().putString("key_sync_server_url", "127.0.0.1").commit();
        open();
        Preference server = activity.findPreference("key_sync_server");
        // Choosing the custom option opens the text input for a result with request 22, seeded
        // with the stored URL in MEMO_EDIT.
        assertTrue(activity.onPreferenceChange(server, "6"));
        ShadowActivity.IntentForResult input = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(22, input.requestCode);
        assertEquals("127.0.0.1", input.intent.getStringExtra("MEMO_EDIT"));
        // Removed before the result, so the stored URL can only come from the returned MEMO_TEXT;
        // saving it also starts a sync whose summary shows.
        Host.prefs().edit().remove("key_sync_server_url").commit();
        shadowOf(activity).receiveResult(input.intent, Activity.RESULT_OK, new Intent().putExtra("MEMO_TEXT", "127.0.0.1"));
        assertEquals("127.0.0.1", Host.prefs().getString("key_sync_server_url", null));
        assertEquals("127.0.0.1", server.getSummary());
        assertTrue(waitForSummary().contains("Synchronization : "));

        // Turning sync off stores an offset of 0 and clears the summary.
        activity.onPreferenceChange(BarClockConfigActivity.syncOnPref, false);
        assertEquals(0L, Host.prefs().getLong("key_barclock_sync_sec", -1));
        assertEquals("", BarClockConfigActivity.syncOnPref.getSummary());
    }

    @Test
    public void autoSyncRunsOnMultiplesOfTheInterval() throws Exception {
        // interval option 0 is 10 seconds
        Host.prefs().edit().putBoolean("key_barclock_sync_on", true).putBoolean("key_auto_sync_on", true)
                .putString("key_auto_sync_interval", "0").commit();
        BarClockService service = Robolectric.buildService(BarClockService.class).create().get();
        // Waits out any second that is a multiple of the 10 s interval, so this refresh must leave
        // lastSyncSecond as it was.
        while (Calendar.getInstance().get(Calendar.SECOND) % 10 == 0) {
            Thread.sleep(100);
        }
        int before = service.lastSyncSecond;
        service.refreshForeground();
        assertEquals(before, service.lastSyncSecond);
        // At a multiple of 10 the refresh records the second of the day on a 12-hour clock, since
        // Calendar.HOUR runs 0 to 11: 3:25:40 PM gives 3*3600 + 25*60 + 40 = 12340.
        while (Calendar.getInstance().get(Calendar.SECOND) % 10 != 0) {
            Thread.sleep(20);
        }
        service.refreshForeground();
        Calendar now = Calendar.getInstance();
        assertEquals(now.get(Calendar.HOUR) * 3600 + now.get(Calendar.MINUTE) * 60 + now.get(Calendar.SECOND), service.lastSyncSecond);
    }
}
