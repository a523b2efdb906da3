/*
 * An abstract activity base that hosts one full-window drawing view, hands its drawing to drawAll
 * and routes its touches through a GestureDetector to the gesture callbacks at the end, which a
 * subclass overrides. init must run before start_timer, since each frame uses view and
 * refresh_freq. While started, the frame runnable on the main looper reads the newest microphone
 * samples into audio without waiting, invalidates the view and reposts itself. The remaining
 * helpers wrap window flags, system brightness settings, paint creation, option-cell drawing, rect
 * hit tests, locale strings and file reading.
 */
package org.selvedor.v3;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import adbanner.AdBanner;

/** The drawing, timer, microphone, screen and layout helpers that SelveDor is built on. */
public abstract class BaseActivity extends Activity implements GestureDetector.OnGestureListener {
    /**
     * Samples per second; audio holds a tenth of a second, which is 800 shorts.
     */
    static final int AUDIO_RATE = 8000;

    /**
     * The banner added below the drawing view in init.
     */
    View ad;
    View view;
    // The newest microphone samples; zeros while none is heard or no microphone can be opened.
    short[] audio = new short[AUDIO_RATE / 10];
    /**
     * Null while nothing is recording; frame then skips the read, so audio keeps the zeros
     * stop_audio left.
     */
    AudioRecord recorder = null;
    /**
     * Frames per second, which must be above zero or 1000 / refresh_freq throws; 10 gives a frame
     * every 100 ms, and 3 gives 333 ms after integer division.
     */
    int refresh_freq;
    final Handler handler = new Handler(Looper.getMainLooper());
    final Runnable frame = new Runnable() {
        public void run() {
            if (recorder != null) {
                // A non-blocking read returns at once with what is available, so a frame never
                // waits on the microphone; a short read leaves the tail of audio as it was.
                recorder.read(audio, 0, audio.length, AudioRecord.READ_NON_BLOCKING);
            }
            view.invalidate();
            // This repost is what keeps frames coming; stop_timer removes the pending one.
            handler.postDelayed(this, 1000 / refresh_freq);
        }
    };

    /**
     * Called from the view's onDraw each time frame invalidates it.
     */
    public abstract void drawAll(Canvas canvas);

    /**
     * A window feature has to be requested before a content view is set, so this must come before
     * init.
     */
    public void set_full_screen() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * layout_id must inflate to a ViewGroup; the drawing view gets zero height and weight 1, so in
     * a vertical LinearLayout it takes all the height the banner leaves.
     */
    public void init(Bundle savedInstanceState, int layout_id, int refresh_freq,
                     String admob_crypt_publisher_id, boolean landscape) {
        this.refresh_freq = refresh_freq;
        final GestureDetector detector = new GestureDetector(this, this);
        view = new View(this) {
            @Override
            protected void onDraw(Canvas canvas) {
                drawAll(canvas);
            }

            @Override
            public boolean onTouchEvent(MotionEvent event) {
                return detector.onTouchEvent(event);
            }
        };
        ad = new AdBanner(this, admob_crypt_publisher_id);
        ViewGroup layout = (ViewGroup) getLayoutInflater().inflate(layout_id, null);
        layout.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        layout.addView(ad);
        setContentView(layout);
        setRequestedOrientation(landscape ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * Removing first keeps a single frame pending, so a second call doesn't double the rate.
     */
    public void start_timer() {
        handler.removeCallbacks(frame);
        handler.post(frame);
    }

    public void stop_timer() {
        handler.removeCallbacks(frame);
    }

    public void start_audio() {
        try {
            // The buffer is the larger of the platform minimum and two bytes per slot of audio,
            // 1600 bytes here, so a whole tenth of a second fits.
            recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, AUDIO_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                    Math.max(AudioRecord.getMinBufferSize(AUDIO_RATE, AudioFormat.CHANNEL_IN_MONO,
                            AudioFormat.ENCODING_PCM_16BIT), audio.length * 2));
            recorder.startRecording();
        } catch (Exception ex) {
            // No microphone, or no permission for it: audio stays zeros.
            stop_audio();
        }
    }

    /**
     * With no recorder this only zeroes audio, so drawing code reads silence either way.
     */
    public void stop_audio() {
        if (recorder != null) {
            try {
                recorder.stop();
            } catch (IllegalStateException ex) {
                // It never started recording.
            }
            recorder.release();
            recorder = null;
        }
        Arrays.fill(audio, (short) 0);
    }

    public void screen_on() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }

    public void keep_screen_on() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Clears both flags that screen_on and keep_screen_on add.
     */
    public void screen_off() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }

    void set_brightness_mode(int mode) {
        try {
            // Writing this setting needs the user's leave to change system settings; without it
            // the mode stays as it was.
            Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, mode);
        } catch (SecurityException ex) {
            // The user has not let this app change system settings.
        }
    }

    public void stop_auto_brightness() {
        set_brightness_mode(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
    }

    public void start_auto_brightness() {
        set_brightness_mode(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
    }

    public int get_brightness() {
        // 255, full brightness, is assumed when the setting is absent.
        return Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 255);
    }

    // brightness runs from 0 to 255
    public void set_brightness(int brightness) {
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // Sets only this window's brightness, not the system setting: 51 gives 0.2, 255 gives 1.0
        // and 1 gives about 0.004.
        params.screenBrightness = brightness / 255f;
        getWindow().setAttributes(params);
    }

    public Paint gen_paint(float stroke_width, float text_size, int color) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setStrokeWidth(stroke_width);
        p.setTextSize(text_size);
        p.setColor(color);
        return p;
    }

    public int get_title_height(Canvas canvas) {
        // A tenth of the width, so a 1080-pixel-wide canvas gets a 108-pixel band.
        return canvas.getWidth() / 10;
    }

    // A black band with the icon and the app's name, both at the side that align names.
    public void draw_title(Canvas canvas, Paint paint, int icon_id, Paint.Align align) {
        int h = get_title_height(canvas);
        int w = canvas.getWidth();
        Rect band = new Rect(0, 0, w, h);
        Drawable icon = getResources().getDrawable(icon_id, null);
        icon.setBounds(align == Paint.Align.RIGHT ? new Rect(w - h, 0, w, h) : new Rect(0, 0, h, h));
        // The band is painted with empty text first so the icon drawn next sits on top of it.
        draw_option(canvas, paint, band, "", Color.BLACK, Color.BLACK, false, align);
        icon.draw(canvas);
        // Insetting both sides by h + h / 4 keeps the name clear of the icon whichever side it is
        // on; with h = 108 each side loses 135.
        band.inset(h + h / 4, 0);
        Paint title = new Paint(paint);
        // The name is half the band height.
        title.setTextSize(h / 2f);
        draw_option(canvas, title, band, getRes(R.string.app_name), Color.BLACK, Color.BLACK, false, align);
    }

    // The rect filled, framed in line_color when framed, with its text in black or white,
    // whichever reads on the fill.
    public void draw_option(Canvas canvas, Paint paint, Rect rect, String text, int fill_color,
                            int line_color, boolean framed, Paint.Align align) {
        Paint p = new Paint(paint);
        p.setStyle(Paint.Style.FILL);
        p.setColor(fill_color);
        canvas.drawRect(rect, p);
        if (framed) {
            p.setStyle(Paint.Style.STROKE);
            // The frame is at least the paint's stroke or a twelfth of the rect height, so a
            // 120-high cell gets a 10-wide frame.
            p.setStrokeWidth(Math.max(paint.getStrokeWidth(), rect.height() / 12f));
            p.setColor(line_color);
            canvas.drawRect(rect, p);
        }
        p.setStyle(Paint.Style.FILL);
        // White fill, luminance 1, gets black text; black fill, luminance 0, gets white.
        p.setColor(Color.luminance(fill_color) > 0.4f ? Color.BLACK : Color.WHITE);
        p.setTextAlign(align);
        float x = (align == Paint.Align.LEFT ? rect.left
                : align == Paint.Align.RIGHT ? rect.right : rect.exactCenterX());
        // ascent is negative and descent positive, so this puts the text's vertical middle on the
        // rect's centre: with ascent -30 and descent 8 the baseline sits 11 below the centre.
        canvas.drawText(text, x, rect.exactCenterY() - (p.ascent() + p.descent()) / 2, p);
    }

    /**
     * Moves the given rects in place, so the caller's array is changed.
     */
    public void transfer(Rect[] rects, int dx, int dy) {
        for (Rect rect : rects) {
            rect.offset(dx, dy);
        }
    }

    public boolean point_in_rect(float x, float y, Rect rect) {
        // Left and top edges count, right and bottom don't, so a point on a shared edge belongs to
        // only one of two adjoining cells.
        return x >= rect.left && x < rect.right && y >= rect.top && y < rect.bottom;
    }

    public String getRes(int id) {
        return getResources().getString(id);
    }

    public String get_lang() {
        return Locale.getDefault().getLanguage();
    }

    public String get_lang_country() {
        Locale locale = Locale.getDefault();
        // Gives "en_US", or just "en" when the locale has no country.
        return locale.getCountry().isEmpty() ? locale.getLanguage()
                : locale.getLanguage() + "_" + locale.getCountry();
    }

    public String formatted_datetime(Date date) {
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(date);
    }

    // The file's text, or "" where it can't be read.
    public String read_file(String path) {
        try {
            // Decoded in the platform's default charset; any failure, such as a missing file,
            // falls through to "".
            return new String(Files.readAllBytes(Paths.get(path)));
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * These callbacks do nothing and consume nothing, so a subclass overrides only the gestures it
     * uses.
     */
    public void onShowPress(MotionEvent e) {
    }

    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
        return false;
    }

    public void onLongPress(MotionEvent e) {
    }

    public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
        return false;
    }
}
