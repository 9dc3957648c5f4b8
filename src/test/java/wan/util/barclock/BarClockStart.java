/*
 * Runs under the Robolectric runner with native graphics on a 411dp by 1400dp screen, which sets
 * the size of the drawn settings window.
 */
package wan.util.barclock;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start in its host: launches the settings screen, saves it as
 * target/screens/settings.png, starts the service it asked for and prints the clock for five seconds.
 * Run with: mvn -B test -Dtest=BarClockStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h1400dp")
public class BarClockStart {
    @Test
    public void start() throws Exception {
        BarClockConfigActivity activity = Robolectric.buildActivity(BarClockConfigActivity.class).setup().get();
        View decor = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's size after setup() has laid it out, and the view draws
        // itself into it through a Canvas.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        new File("target/screens").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/screens/settings.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // startCommand(0, 1) calls onStartCommand with no flags and start id 1, after which the
        // service shows its foreground notification.
        BarClockService service = Robolectric.buildService(BarClockService.class).create().startCommand(0, 1).get();
        // Each pass idles the main looper one second of scheduled time so the clock timer ticks,
        // prints the notification text and small icon resource name, then sleeps out the rest of a
        // real second so the wall-clock time in the next text has moved on.
        for (int i = 0; i < 5; i++) {
            long next = System.currentTimeMillis() + 1000;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Notification notification = shadowOf(service).getLastForegroundNotification();
            System.out.println(notification.extras.getCharSequence(Notification.EXTRA_TEXT) + "  "
                    + service.getResources().getResourceEntryName(notification.getSmallIcon().getResId()));
            Thread.sleep(Math.max(0, next - System.currentTimeMillis()));
        }
    }
}
