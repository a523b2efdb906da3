package org.selvedor.v3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.PixelCopy;
import android.view.View;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: SelveDor launched under Robolectric, its host here, from the manifest's launcher
 * intent, resumed and run for a few frames; what its window shows is written to target/screen.png.
 * Run by `mvn test -Dtest=Start`; the tests launch it the same way.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @SuppressWarnings("unchecked")
    static <T extends Activity> ActivityController<T> launch() throws Exception {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The activity class comes from the manifest's launcher entry, so the tests follow
        // whatever class it names.
        Class<T> activity = (Class<T>) Class.forName(intent.getComponent().getClassName());
        // setup takes the activity through create, start, resume and visible.
        ActivityController<T> controller = Robolectric.buildActivity(activity, intent).setup();
        frames(1);
        return controller;
    }

    // Runs the main looper, and with it the app's timer, for the given seconds.
    static void frames(int seconds) {
        // idleFor moves the looper's clock forward, so delayed frames run as if the seconds had
        // passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    // What the window shows, copied from its surface as the screen would show it.
    static Bitmap screen(Activity activity) {
        View window = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        // The copy's result is delivered on the main looper. idle() runs it before the bitmap is
        // returned.
        PixelCopy.request(activity.getWindow(), bitmap, result -> { }, new Handler(Looper.getMainLooper()));
        shadowOf(Looper.getMainLooper()).idle();
        return bitmap;
    }

    @Test
    public void start() throws Exception {
        Activity activity = launch().get();
        frames(2);
        // target is Maven's build folder, so it exists while tests run.
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            screen(activity).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
