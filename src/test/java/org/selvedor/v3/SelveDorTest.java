/*
 * Robolectric tests that launch SelveDor through Start, drive it by dispatching taps at the
 * centres of drawn option cells and advancing the main looper by whole seconds, then check pixels
 * of the copied window. They also check window flags and brightness, the camera's flash mode, the
 * system brightness mode, the stored preferences and the alert dialog. Restoring a choice is
 * checked by launching a second instance within the same test, which reads the preferences the
 * first one wrote. The microphone helper replaces the shadow audio source so that every read gives
 * one fixed level.
 */
package org.selvedor.v3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.AudioRecord;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;

/**
 * Native graphics make the canvas draw real pixels, which getPixel then reads.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SelveDorTest {
    static final int ORANGE = 0xffff7f00;
    /**
     * The colour the title icon shows at the pixels the tests sample.
     */
    static final int ICON = 0xffffc800;

    /**
     * Returns the activity after setup and one second of frames.
     */
    static SelveDor launch() throws Exception {
        return Start.<SelveDor>launch().get();
    }

    // A touch at the centre of a cell that the last frame drew, then a frame.
    static void touch(SelveDor app, Rect cell) {
        // Down and up share one timestamp, so the gesture detector sees an instant tap rather than
        // a press or a scroll.
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            app.view.dispatchTouchEvent(
                    MotionEvent.obtain(now, now, action, cell.exactCenterX(), cell.exactCenterY(), 0));
        }
        Start.frames(1);
    }

    /**
     * A pixel near the left edge, below the title band, that shows the fill colour.
     */
    static int fill(SelveDor app) {
        return Start.screen(app).getPixel(5, 100);
    }

    static int frame_of(Bitmap screen, Rect cell) {
        // The top edge's middle pixel lies on a cell's frame: red marks the chosen option and blue
        // the others.
        return screen.getPixel(cell.centerX(), cell.top);
    }

    // How many pixels of the rows from top to bottom differ from the light colour.
    static int ink(SelveDor app, int top, int bottom) {
        Bitmap screen = Start.screen(app);
        int count = 0;
        for (int y = top; y < bottom; y++) {
            for (int x = 0; x < screen.getWidth(); x++) {
                count += (screen.getPixel(x, y) == app.light_color ? 0 : 1);
            }
        }
        return count;
    }

    static SharedPreferences preferences() {
        // The preferences file the app stores its three choices in; writing it before launch sets
        // what the app restores.
        return RuntimeEnvironment.getApplication().getSharedPreferences("org.selvedor.v5", 0);
    }

    static ContentResolver settings() {
        return RuntimeEnvironment.getApplication().getContentResolver();
    }

    static float brightness(SelveDor app) {
        return app.getWindow().getAttributes().screenBrightness;
    }

    static String flash(SelveDor app) {
        return app.camera.getParameters().getFlashMode();
    }

    static boolean kept_on(SelveDor app) {
        return (app.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    /**
     * Each read fills the requested range with level and reports every sample as read, so the app
     * hears a steady sound at that level.
     */
    static void microphone(final short level) {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                Arrays.fill(data, offset, offset + size, level);
                return size;
            }
        });
    }

    @Test
    public void startDrawsTheLightTitleOptionsAndStatusLines() throws Exception {
        SelveDor app = launch();
        Bitmap screen = Start.screen(app);
        int h = app.view.getHeight();
        assertEquals(Color.WHITE, screen.getPixel(5, 100));
        assertEquals(ICON, screen.getPixel(10, 24));
        assertEquals(Color.BLACK, screen.getPixel(app.view.getWidth() - 5, 5));
        assertEquals(ORANGE, screen.getPixel(app.option_colors[5].centerX(), app.option_colors[5].centerY()));
        assertEquals(Color.RED, frame_of(screen, app.option_times[0]));
        assertEquals(Color.BLUE, frame_of(screen, app.option_times[1]));
        assertEquals(Color.RED, frame_of(screen, app.option_highlights[0]));
        assertEquals(Color.BLUE, frame_of(screen, app.option_highlights[2]));
        assertTrue(ink(app, h - 2 * app.OPTION_SIZE, h) > 0);
        assertTrue(kept_on(app));
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL,
                Settings.System.getInt(settings(), Settings.System.SCREEN_BRIGHTNESS_MODE));
    }

    @Test
    @Config(qualifiers = "+iw")
    public void hebrewPutsTheTitleIconOnTheRight() throws Exception {
        SelveDor app = launch();
        Bitmap screen = Start.screen(app);
        assertEquals(ICON, screen.getPixel(app.view.getWidth() - 10, 24));
        assertEquals(Color.BLACK, screen.getPixel(10, 24));
    }

    @Test
    public void pickedColourFillsTheNextFrameAndIsRestored() throws Exception {
        SelveDor app = launch();
        touch(app, app.option_colors[5]);
        assertEquals(ORANGE, fill(app));
        // The new instance reads the stored colour and fills orange at once.
        assertEquals(ORANGE, fill(launch()));
    }

    @Test
    public void pickedTimeIsFramedRestoredAndKeepsTheLightThatLong() throws Exception {
        SelveDor app = launch();
        touch(app, app.option_times[3]);
        Bitmap screen = Start.screen(app);
        assertEquals(Color.RED, frame_of(screen, app.option_times[3]));
        assertEquals(Color.BLUE, frame_of(screen, app.option_times[0]));
        SelveDor next = launch();
        assertEquals(Color.RED, frame_of(Start.screen(next), next.option_times[3]));
        // Time option 3 still shows white after 241 seconds in all (launch's one plus 240) and
        // black after 302, so it keeps the light between those.
        Start.frames(4 * 60);
        assertEquals(Color.WHITE, fill(next));
        Start.frames(61);
        assertEquals(Color.BLACK, fill(next));
    }

    @Test
    public void highlightAppliesAtOnceAndIsRestored() throws Exception {
        Settings.System.putInt(settings(), Settings.System.SCREEN_BRIGHTNESS, 51);
        SelveDor app = launch();
        // A system brightness of 51 becomes 51 / 255 = 0.2 for the window.
        assertEquals(0.2f, brightness(app), 0.001f);
        // Highlight 2 lights the torch and is stored; highlight 1 gives full window brightness
        // without the torch; highlight 0 goes back to the system's 0.2.
        touch(app, app.option_highlights[2]);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, flash(app));
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, flash(launch()));
        touch(app, app.option_highlights[1]);
        assertEquals(1f, brightness(app), 0.001f);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, flash(app));
        touch(app, app.option_highlights[0]);
        assertEquals(0.2f, brightness(app), 0.001f);
    }

    @Test
    public void storedIndexOutsideTheOptionsResetsAllThree() throws Exception {
        // Colour 5 is valid, yet time 99 is out of range, so all three go back to 0 and the fill
        // is white rather than orange.
        preferences().edit().putInt("color_selection", 5).putInt("time_selection", 99)
                .putInt("highlight_selection", 1).commit();
        SelveDor app = launch();
        Bitmap screen = Start.screen(app);
        assertEquals(Color.WHITE, screen.getPixel(5, 100));
        assertEquals(Color.RED, frame_of(screen, app.option_times[0]));
        assertEquals(Color.RED, frame_of(screen, app.option_highlights[0]));
    }

    @Test
    public void darkOnceTheBrightTimeHasPassed() throws Exception {
        // With highlight 2 and the default time, 62 seconds after start: the window at 1/255,
        // torch off, automatic brightness back on, screen no longer kept on, banner gone and black
        // fill.
        preferences().edit().putInt("highlight_selection", 2).commit();
        SelveDor app = launch();
        Start.frames(61);
        assertEquals(1 / 255f, brightness(app), 0.0001f);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, flash(app));
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC,
                Settings.System.getInt(settings(), Settings.System.SCREEN_BRIGHTNESS_MODE));
        assertFalse(kept_on(app));
        assertEquals(View.GONE, app.ad.getVisibility());
        assertEquals(Color.BLACK, fill(app));
    }

    @Test
    public void touchWhileDarkRelightsAndSelectsNothing() throws Exception {
        preferences().edit().putInt("highlight_selection", 2).commit();
        SelveDor app = launch();
        Start.frames(61);
        // The tap wakes the light; orange isn't picked, since the fill returns to white.
        touch(app, app.option_colors[5]);
        assertEquals(Color.WHITE, fill(app));
        assertEquals(1f, brightness(app), 0.001f);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, flash(app));
        assertEquals(View.VISIBLE, app.ad.getVisibility());
        assertTrue(kept_on(app));
    }

    @Test
    public void loudSoundRelightsAndAnySoundHidesTheNoMicrophoneNotice() throws Exception {
        SelveDor app = launch();
        int h = app.view.getHeight();
        microphone((short) 500);
        Start.frames(1);
        // Level 500 for one second leaves no ink in the second row from the bottom, so any sound
        // hides the no-microphone notice.
        assertEquals(0, ink(app, h - 2 * app.OPTION_SIZE, h - app.OPTION_SIZE));
        Start.frames(61);
        // Level 500 doesn't keep the light on, whereas 2000 turns it back on within a second.
        assertEquals(Color.BLACK, fill(app));
        microphone((short) 2000);
        Start.frames(1);
        assertEquals(Color.WHITE, fill(app));
    }

    @Test
    public void pauseStopsRedrawsMicrophoneAndCameraAndResumeStartsThem() throws Exception {
        preferences().edit().putInt("highlight_selection", 2).commit();
        // The controller is kept so pause and resume can be driven.
        ActivityController<SelveDor> controller = Start.launch();
        SelveDor app = controller.get();
        AudioRecord microphone = app.recorder;
        Camera camera = app.camera;
        controller.pause();
        // Pause releases the recorder and the camera.
        assertEquals(AudioRecord.STATE_UNINITIALIZED, microphone.getState());
        assertTrue(shadowOf(camera).isReleased());
        // With no frames while paused, is_bright stays true through 61 seconds.
        Start.frames(61);
        assertTrue(app.is_bright);
        controller.resume();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, flash(app));
        // One second after resume the light goes dark and the torch goes off, since the bright
        // time includes the paused span; the recorder is recording again.
        Start.frames(1);
        assertFalse(app.is_bright);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, flash(app));
        assertEquals(AudioRecord.RECORDSTATE_RECORDING, app.recorder.getRecordingState());
    }

    @Test
    public void reviewReminderOnTheFourthLaunchOnlyAndOkOpensTheStorePage() throws Exception {
        // The first three launches show no dialog; the fourth shows one whose OK opens the store
        // page with ACTION_VIEW; a fifth launch shows no new dialog.
        for (int i = 0; i < 3; i++) {
            launch();
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
        }
        SelveDor app = launch();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Start.frames(1);
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=org.selvedor.v3&hl=en_US",
                store.getDataString());
        launch();
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }
}
