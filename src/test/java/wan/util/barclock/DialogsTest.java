/*
 * Robolectric tests for the dialogs and settings screens: the text input screen's theme and
 * result, the quit screen's delayed buttons, the seek bar settings, BarClockApplication.setLocale,
 * and how each screen picks and releases its ad banner by language and screen density. Host resets
 * shared state before each test, and the settings under test are written through Host.prefs().
 */
package wan.util.barclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.preference.Preference;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.applovin.mediation.ads.MaxAdView;
import com.kakao.adfit.ads.ba.BannerAdView;

import java.util.Arrays;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
    Application app;

    @Before
    public void setUp() {
        // Resets shared state and settings before each test so one test's language or theme never
        // reaches the next.
        Host.reset();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Sets the theme, then opens the text input screen with its prompt in MEMO_TEXT and the
     * starting text in MEMO_EDIT.
     */
    BarClockTextInputActivity input(String theme) {
        Host.prefs().edit().putString("key_barclock_theme", theme).commit();
        Intent intent = new Intent(app, BarClockTextInputActivity.class).putExtra("MEMO_TEXT", "Time server").putExtra("MEMO_EDIT", "127.0.0.1");
        return Robolectric.buildActivity(BarClockTextInputActivity.class, intent).setup().get();
    }

    @Test
    public void textInputShowsThePromptAndReturnsTheEditedText() {
        BarClockTextInputActivity activity = input("1");
        // Theme "1" uses the black style with a black root background; OK returns the edited text
        // in MEMO_TEXT with RESULT_OK.
        assertEquals(R.style.MyBlackTheme, activity.getThemeResId());
        View root = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(0xFF000000, ((ColorDrawable) root.getBackground()).getColor());
        assertEquals("Time server", ((TextView) activity.findViewById(R.id.textText)).getText().toString());
        EditText edit = activity.findViewById(R.id.editText);
        assertEquals("127.0.0.1", edit.getText().toString());
        edit.setText("ntp.example");
        activity.findViewById(R.id.buttonOK).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("ntp.example", shadowOf(activity).getResultIntent().getStringExtra("MEMO_TEXT"));

        // Theme "0" uses the white style with a white background, and Cancel returns
        // RESULT_CANCELED.
        activity = input("0");
        assertEquals(R.style.MyWhiteTheme, activity.getThemeResId());
        root = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(0xFFFFFFFF, ((ColorDrawable) root.getBackground()).getColor());
        activity.findViewById(R.id.buttonCancel).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void quitShowsItsButtonsAfterOneAndAHalfSeconds() {
        QuitActivity quit = Robolectric.buildActivity(QuitActivity.class).setup().get();
        View ok = quit.findViewById(R.id.buttonOK);
        // The buttons stay invisible at 1400 ms and show at 1500 ms.
        Host.idle(1400);
        assertEquals(View.INVISIBLE, ok.getVisibility());
        Host.idle(100);
        assertEquals(View.VISIBLE, ok.getVisibility());
        assertEquals(View.VISIBLE, quit.findViewById(R.id.buttonCancel).getVisibility());
        ok.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(quit).getResultCode());
        quit = Robolectric.buildActivity(QuitActivity.class).setup().get();
        quit.findViewById(R.id.buttonCancel).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(quit).getResultCode());
    }

    /**
     * Dispatches one touch at (0, 0) with the given action, so a press and a release can be sent,
     * with looper time idled between them.
     */
    static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 0, 0, 0));
    }

    @Test
    public void seekBarSettingsMapPersistAndStep() {
        BarClockConfigActivity settings = Robolectric.buildActivity(BarClockConfigActivity.class).setup().get();
        LinearLayout parent = new LinearLayout(settings);
        // Counts onChanged calls on the screen's root adapter while the views below are bound and
        // changed.
        int[] rebinds = {0};
        settings.getPreferenceScreen().getRootAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                rebinds[0]++;
            }
        });

        Preference size = settings.findPreference("key_barclock_font_size");
        // Binds the font size preference's view; the seek bar is the first child of its container
        // and shows 2 before any change.
        View view = size.getView(null, parent);
        SeekBar bar = (SeekBar) ((ViewGroup) view.findViewById(R.id.seekBarPrefBarContainer)).getChildAt(0);
        TextView shown = view.findViewById(R.id.textViewPercent);
        assertEquals("2", shown.getText().toString());
        bar.setProgress(3);
        assertEquals(3, Host.prefs().getInt("key_barclock_font_size", 0));
        // A listener that refuses every change makes setProgress(1) snap back to 3 and stores
        // nothing.
        size.setOnPreferenceChangeListener((p, v) -> false);
        bar.setProgress(1);
        assertEquals(3, bar.getProgress());
        assertEquals(3, Host.prefs().getInt("key_barclock_font_size", 0));

        Preference adjust = settings.findPreference("key_barclock_adjust_second");
        view = adjust.getView(null, parent);
        shown = view.findViewById(R.id.textViewPercent);
        // Each adjustment step is half a second and the stored value is signed, so 0 shows "0.0s",
        // 4 shows "+2.0s" and -10 shows "-5.0s".
        assertEquals("0.0s", shown.getText().toString());
        View right = view.findViewById(R.id.buttonRight);
        // The press adds one step at once; 300 ms on, the repeat has reached 2, and 100 ms later
        // 4.
        touch(right, MotionEvent.ACTION_DOWN);
        assertEquals("+0.5s", shown.getText().toString());
        Host.idle(300);
        assertEquals(2, Host.prefs().getInt("key_barclock_adjust_second", 0));
        Host.idle(100);
        assertEquals(4, Host.prefs().getInt("key_barclock_adjust_second", 0));
        // After the release no more steps come, so 500 ms later it still shows 4 as "+2.0s"; a
        // press and release of the left button takes one step down to 3.
        touch(right, MotionEvent.ACTION_UP);
        Host.idle(500);
        assertEquals("+2.0s", shown.getText().toString());
        touch(view.findViewById(R.id.buttonLeft), MotionEvent.ACTION_DOWN);
        touch(view.findViewById(R.id.buttonLeft), MotionEvent.ACTION_UP);
        assertEquals(3, Host.prefs().getInt("key_barclock_adjust_second", 0));
        ((SeekBar) ((ViewGroup) view.findViewById(R.id.seekBarPrefBarContainer)).getChildAt(0)).setProgress(0);
        // Seek bar progress 0 is the lowest setting, stored as -10.
        assertEquals("-5.0s", shown.getText().toString());
        assertEquals(-10, Host.prefs().getInt("key_barclock_adjust_second", 0));
        // a bind asks for no further bind of the list
        assertEquals(0, rebinds[0]);
    }

    @Test
    public void setLocaleAppliesTheIndexsLocale() {
        // Index 4 gives Locale.TAIWAN and 6 German, set both as the default locale and in the
        // app's configuration; 0 goes back to the system locale.
        BarClockApplication.setLocale(app, 4);
        assertEquals(Locale.TAIWAN, Locale.getDefault());
        assertEquals(Locale.TAIWAN, app.getResources().getConfiguration().locale);
        BarClockApplication.setLocale(app, 6);
        assertEquals("de", Locale.getDefault().toString());
        BarClockApplication.setLocale(app, 0);
        assertEquals(Resources.getSystem().getConfiguration().locale, Locale.getDefault());
    }

    @Test
    public void eachScreenReleasesItsOwnAd() {
        // Language type "2" takes the Korean ad path; screens are built and torn down with it
        // before switching to "1".
        Host.prefs().edit().putString("config_language_type", "2").commit();
        Intent intent = new Intent(app, BarClockTextInputActivity.class).putExtra("MEMO_TEXT", "");
        Robolectric.buildActivity(BarClockTextInputActivity.class, intent).setup().pause().stop().destroy();
        Robolectric.buildActivity(QuitActivity.class).setup().pause().stop().destroy();
        // in another language no screen keeps a Korean one's helper, and each releases its banner
        Host.prefs().edit().putString("config_language_type", "1").commit();
        ActivityController<BarClockTextInputActivity> input = Robolectric.buildActivity(BarClockTextInputActivity.class, intent).setup();
        ActivityController<QuitActivity> quit = Robolectric.buildActivity(QuitActivity.class).setup();
        assertNull(input.get().wanAds);
        assertNull(quit.get().wanAds);
        // The banner is taken from each of the three screens before teardown; once destroyed it
        // has no parent left.
        for (ActivityController<? extends Activity> controller : Arrays.asList(input, quit, Robolectric.buildActivity(BarClockConfigActivity.class).setup())) {
            View ad = ad(controller.get());
            controller.pause().stop().destroy();
            assertNull(ad.getParent());
        }
    }

    /**
     * Each screen holds its banner as the first child of RelativeLayoutAds.
     */
    static View ad(Activity activity) {
        return ((ViewGroup) activity.findViewById(R.id.RelativeLayoutAds)).getChildAt(0);
    }

    @Test
    public void adsFollowTheLocale() {
        // In the default language the settings banner is a MaxAdView, and the quit banner is 250
        // dp tall, e.g. 250 px at density 1.0.
        assertTrue(ad(Robolectric.buildActivity(BarClockConfigActivity.class).setup().get()) instanceof MaxAdView);
        QuitActivity quit = Robolectric.buildActivity(QuitActivity.class).setup().get();
        assertEquals(Math.round(250 * app.getResources().getDisplayMetrics().density), ad(quit).getLayoutParams().height);

        // Under language type "2" the settings screen and the quit screen get banners with
        // separate small and large client ids.
        Host.prefs().edit().putString("config_language_type", "2").commit();
        assertEquals("YOUR_ADFIT_CLIENT_ID_SMALL", ((BannerAdView) ad(Robolectric.buildActivity(BarClockConfigActivity.class).setup().get())).getClientId());
        assertEquals("YOUR_ADFIT_CLIENT_ID_LARGE", ((BannerAdView) ad(Robolectric.buildActivity(QuitActivity.class).setup().get())).getClientId());
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void koreanBannerOnAHighDensityScreen() {
        // On an xxhdpi screen the Korean text input screen's banner uses the banner client id.
        Host.prefs().edit().putString("config_language_type", "2").commit();
        BarClockTextInputActivity activity = input("0");
        assertEquals("YOUR_ADFIT_CLIENT_ID_BANNER", ((BannerAdView) ad(activity)).getClientId());
    }
}
