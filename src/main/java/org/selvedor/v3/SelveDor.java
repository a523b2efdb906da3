/*
 * Runs a full-screen night light: while bright, it fills the screen with a chosen color and draws
 * touch targets for color, timeout and highlight mode; once the timeout passes, it dims the
 * screen, turns the torch off and hides the ad view. onCreate restores the saved choices from
 * SharedPreferences and applies them. drawAll, given a canvas, rebuilds the layout rectangles from
 * the canvas width, checks the timeout and paints. onDown hit-tests touches against the rectangles
 * that drawAll last built, and trigger_light restarts the timeout and reapplies brightness and
 * torch. The camera is opened lazily for the torch and released in onPause.
 */
package org.selvedor.v3;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import java.util.Date;

public class SelveDor extends BaseActivity {
    /**
     * Handed unchanged to init in onCreate.
     */
    static final String ADMOB_CRYPT_PUBLISHER_ID = "dQM29KBzF/UDTAkDXil41Odo0GZQVwMMM7QytncSaAoydifnXqcte/BVntE6V"
            + "iddIBfjqb1u13ZcNlmSEzcT43ILrcyiO6paAu0Yo5xzHYTNVcKAoaF5gtV20yvzt484i7kko+c5Th2CiF3z1Xcw1UH8wv6+"
            + "faUSnKf3S+HRnQI=";
    /**
     * Handed to init in onCreate along with the layout id.
     */
    static final int INIT_REFRESH_FREQ = 4;
    /**
     * Becomes true on the first bright frame where audio[0] is at least 1 and is never reset, so
     * the no-microphone notice can stop for good.
     */
    boolean detect_microphone = false;

    // Bright setting parameters
    boolean is_bright = true;
    /**
     * Kept equal to color_selections[color_selection]; onCreate and onDown update both together.
     */
    int light_color = Color.WHITE;
    /**
     * Starts at one minute from object construction so the first frames are bright; onCreate
     * replaces it with the saved choice.
     */
    long bright_duration = TIME_UNIT;
    long bright_start_time = System.currentTimeMillis();
    int color_selection = 0;
    int time_selection = 0;
    /**
     * Replaced in onCreate by the brightness read after auto brightness is stopped;
     * screen_brightness falls back to it.
     */
    int org_brightness = 255;
    /**
     * 0, 1 or 2, indexing highlight_selections: 1 forces full screen brightness and 2 turns the
     * torch on.
     */
    int highlight_selection = 0;

    // String setting parameters
    String[] highlight_selections = null;

    static final int LINE_COLOR = Color.BLUE;
    static final int SELECTION_COLOR = Color.RED;

    // Drawing location parameters
    Rect[] color_desc;
    /**
     * Entry i is the touch target for color_selections[i]; these arrays stay null until the first
     * drawAll.
     */
    Rect[] option_colors;
    Rect[] time_desc;
    Rect[] option_times;
    Rect[] highlight_desc;
    Rect[] option_highlights;
    /**
     * Pixel sizes recomputed from the canvas width on every drawAll.
     */
    int TEXT_SIZE, OPTION_SIZE, COLOR_SIZE, TIME_SIZE;

    // Saved setting parameters
    SharedPreferences preferences;
    /**
     * Shared by onCreate's reads and save_preferences' writes.
     */
    SharedPreferences.Editor editor;

    // Color options
    int[] color_selections = {
            Color.WHITE, Color.LTGRAY, 0xff999999, 0xff666666, 0xff333333, 0xffff7f00, Color.YELLOW, Color.GREEN,
            Color.CYAN, Color.MAGENTA
    };

    // Time options
    static final int TIME_UNIT = 60 * 1000; // 1 minute
    /**
     * time_selection indexes this array; the chosen entry is parsed and multiplied by TIME_UNIT.
     */
    String[] time_selections = {"1", "2", "3", "5", "10", "15"}; // minutes

    /**
     * Opened lazily by open_flashlight and released only in onPause.
     */
    Camera camera = null;

    /**
     * Opens the camera only once; if opening fails, camera stays null and the torch request is
     * skipped.
     */
    public void open_flashlight() {
        if (camera == null) {
            try {
                // Camera.open returns null when there is no back-facing camera, which the null
                // check below also covers.
                camera = Camera.open();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        if (camera != null) {
            camera.stopPreview();
            Camera.Parameters params = camera.getParameters();
            params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            camera.setParameters(params);
            camera.startPreview();
        }
    }

    /**
     * Turns the torch off but keeps the camera open, so control_flashlight can switch it back on
     * cheaply.
     */
    public void close_flashlight() {
        if (camera != null) {
            camera.stopPreview();
            Camera.Parameters params = camera.getParameters();
            params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            camera.setParameters(params);
        }
    }

    /**
     * Counts launches per calendar week in a preference file named after app_id and shows a
     * one-time review prompt on the fourth launch within the same week.
     */
    public void check_and_pop_review(final String app_id) {
        SharedPreferences review_preferences = getSharedPreferences(app_id + ".remind_review", MODE_PRIVATE);
        SharedPreferences.Editor review_editor = review_preferences.edit();

        long prev_run_time = 0;
        boolean reminded = false;
        int prev_run_times_in_week = 0;
        try {
            // A stored value of another type makes these getters throw; the catch then falls back
            // to a never-reminded state.
            reminded = review_preferences.getBoolean("reminded", false);
            prev_run_time = review_preferences.getLong("prev_run_time", 0);
            prev_run_times_in_week = review_preferences.getInt("prev_run_times_in_week", 0);
        } catch (Exception e) {
            reminded = false;
            prev_run_time = 0;
        }

        long this_run_time = System.currentTimeMillis();
        // Weeks are counted from the epoch by integer division; with prev_run_time 0, prev_week is
        // 0, so the first real run always counts as 1.
        int prev_week = (int) ((prev_run_time / 1000) / 86400 / 7);
        int this_week = (int) ((this_run_time / 1000) / 86400 / 7);
        int this_run_times_in_week = (this_week == prev_week ? (prev_run_times_in_week + 1) : 1);

        // Because reminded is saved as true however the dialog is closed, the prompt can appear at
        // most once.
        if (this_run_times_in_week >= 4 && reminded == false) {
            reminded = true;
            new AlertDialog.Builder(this)
                    .setTitle(getRes(R.string.remindviewtitle))
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setMessage(getRes(R.string.remindview))
                    .setPositiveButton(getRes(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(
                                DialogInterface dialog,
                                int which) {
                            // Opens the store listing for app_id with the current language and
                            // country.
                            Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=" + app_id +
                                    "&hl=" + get_lang_country());
                            Intent it = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(it);
                        }
                    })
                    .setNegativeButton(getRes(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(
                                DialogInterface dialog,
                                int which) {
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                        }
                    })
                    .show();
        }
        // Saved on every call, whether or not the dialog was shown.
        prev_run_time = this_run_time;
        prev_run_times_in_week = this_run_times_in_week;
        review_editor.putBoolean("reminded", reminded);
        review_editor.putLong("prev_run_time", prev_run_time);
        review_editor.putInt("prev_run_times_in_week", prev_run_times_in_week);
        // commit writes synchronously, before the dialog is answered.
        review_editor.commit();
    }

    /**
     * Persists the three indices only; light_color and bright_duration are derived from them again
     * in onCreate.
     */
    public void save_preferences() {
        editor.putInt("color_selection", color_selection);
        editor.putInt("time_selection", time_selection);
        editor.putInt("highlight_selection", highlight_selection);
        editor.commit();
    }

    // Index 1 of the highlight options is screen highlight
    public int screen_brightness() {
        return (highlight_selection == 1 ? 255 : org_brightness);
    }

    // Index 2 of the highlight options is flash highlight
    public void control_flashlight() {
        if (highlight_selection == 2) {
            open_flashlight();
        } else {
            close_flashlight();
        }
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // auto
        super.onCreate(savedInstanceState);
        set_full_screen();
        // init runs before any base-class helpers below are used.
        init(savedInstanceState, R.layout.main, INIT_REFRESH_FREQ, ADMOB_CRYPT_PUBLISHER_ID, false);
        preferences = getSharedPreferences("org.selvedor.v5", MODE_PRIVATE);
        editor =  preferences.edit();
        try {
            color_selection = preferences.getInt("color_selection", 0);
            // An index that is out of range for the current arrays throws, and the catch resets
            // every choice to index 0.
            light_color = color_selections[color_selection];
            time_selection = preferences.getInt("time_selection", 0);
            // The minute strings are turned into milliseconds. For example, "15" becomes
            // 900,000, which fits in an int.
            bright_duration = Integer.parseInt(time_selections[time_selection]) * TIME_UNIT;
            highlight_selection = preferences.getInt("highlight_selection", 0);
        } catch (Exception e) {
            color_selection = 0;
            light_color = color_selections[color_selection];
            time_selection = 0;
            bright_duration = Integer.parseInt(time_selections[time_selection]) * TIME_UNIT;
            highlight_selection = 0;
        }
        // Built here because resource strings need the created activity; its order must match the
        // 0/1/2 meaning of highlight_selection.
        highlight_selections = new String[] {
                getRes(R.string.nothighlight), getRes(R.string.screenhighlight), getRes(R.string.flashhighlight)};
        // Activate part of features when the app started
        screen_on();
        keep_screen_on();
        // Auto brightness is stopped before get_brightness, so org_brightness holds the manual
        // level that set_brightness then overwrites.
        stop_auto_brightness();
        org_brightness = get_brightness();
        set_brightness(screen_brightness());
        control_flashlight();
        // Counts each activity creation as one launch for the review prompt.
        check_and_pop_review(getPackageName());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts the timer and audio that onPause stopped.
        start_audio();
        start_timer();
        // The camera was released at pause; the torch comes back while the light is bright.
        if (is_bright) {
            control_flashlight();
        }
    }

    @Override
    public void onPause() {
        // Timer and audio are stopped before the camera is released.
        stop_timer();
        stop_audio();
        // The torch is turned off and the camera released, so other apps can open it meanwhile.
        if (camera != null) {
            close_flashlight();
            camera.release();
            camera = null;
        }
        super.onPause();
    }

    @Override
    public boolean onDown(MotionEvent e) {

        // While bright, a touch restarts the timeout and may also pick an option; when dark, it
        // only relights the screen, so the first tap on a dark screen never changes a setting.
        if (is_bright) {
            trigger_light();

            // Check option selected
            float x = e.getX();
            float y = e.getY();
            // The first matching group wins, and every path returns false.
            for (int i = 0; i < option_colors.length; i++) {
                if (point_in_rect(x, y, option_colors[i])) {
                    light_color = color_selections[i];
                    color_selection = i;
                    save_preferences();
                    return false;
                }
            }
            for (int i = 0; i < option_times.length; i++) {
                if (point_in_rect(x, y, option_times[i])) {
                    bright_duration = Integer.parseInt(time_selections[i]) * TIME_UNIT;
                    time_selection = i;
                    save_preferences();
                    return false;
                }
            }
            for (int i = 0; i < option_highlights.length; i++) {
                if (point_in_rect(x, y, option_highlights[i])) {
                    highlight_selection = i;
                    // Called again so that the new highlight mode takes effect at once, for
                    // example turning the torch on for index 2.
                    trigger_light();
                    save_preferences();
                    return false;
                }
            }
            return false;
        }

        trigger_light();

        return false;
    }

    /**
     * Restarts the timeout from now and reapplies every bright-state effect; drawAll undoes them
     * when the timeout passes.
     */
    public void trigger_light() {
        bright_start_time = System.currentTimeMillis();
        // Activate all the features
        ad.setVisibility(View.VISIBLE);
        screen_on();
        keep_screen_on();
        stop_auto_brightness();
        set_brightness(screen_brightness());
        control_flashlight();
        // Set last, after all effects are applied.
        is_bright = true;
    }

    @Override
    public void drawAll(Canvas canvas) {
        if (canvas == null) return;

        int w = canvas.getWidth();
        // Integer math runs left to right, so for w = 480: TEXT_SIZE 24, OPTION_SIZE 34,
        // COLOR_SIZE 43 (216*480/2400 = 43.2 truncated) and TIME_SIZE 36.
        TEXT_SIZE = 24 * w/480;
        OPTION_SIZE = 34 * w/480;
        COLOR_SIZE = 216 * w/2400;
        TIME_SIZE = 36 * w/480;
        color_desc = new Rect[] {
                new Rect(OPTION_SIZE, OPTION_SIZE, OPTION_SIZE*12, OPTION_SIZE*2),
        };
        // Two rows of five squares, each COLOR_SIZE wide at odd multiples of COLOR_SIZE; the ten
        // entries line up with the ten color_selections.
        option_colors = new Rect[] {
                new Rect(COLOR_SIZE, OPTION_SIZE*3, COLOR_SIZE*2, OPTION_SIZE*4),
                new Rect(COLOR_SIZE*3, OPTION_SIZE*3, COLOR_SIZE*4, OPTION_SIZE*4),
                new Rect(COLOR_SIZE*5, OPTION_SIZE*3, COLOR_SIZE*6, OPTION_SIZE*4),
                new Rect(COLOR_SIZE*7, OPTION_SIZE*3, COLOR_SIZE*8, OPTION_SIZE*4),
                new Rect(COLOR_SIZE*9, OPTION_SIZE*3, COLOR_SIZE*10, OPTION_SIZE*4),
                new Rect(COLOR_SIZE, OPTION_SIZE*5, COLOR_SIZE*2, OPTION_SIZE*6),
                new Rect(COLOR_SIZE*3, OPTION_SIZE*5, COLOR_SIZE*4, OPTION_SIZE*6),
                new Rect(COLOR_SIZE*5, OPTION_SIZE*5, COLOR_SIZE*6, OPTION_SIZE*6),
                new Rect(COLOR_SIZE*7, OPTION_SIZE*5, COLOR_SIZE*8, OPTION_SIZE*6),
                new Rect(COLOR_SIZE*9, OPTION_SIZE*5, COLOR_SIZE*10, OPTION_SIZE*6),
        };
        time_desc = new Rect[] {
                new Rect(OPTION_SIZE, OPTION_SIZE*7, OPTION_SIZE*12, OPTION_SIZE*8),
        };
        // Two rows of three boxes, each three TIME_SIZE wide; the six entries line up with
        // time_selections.
        option_times = new Rect[] {
                new Rect(TIME_SIZE, OPTION_SIZE*9, TIME_SIZE*4, OPTION_SIZE*10),
                new Rect(TIME_SIZE*5, OPTION_SIZE*9, TIME_SIZE*8, OPTION_SIZE*10),
                new Rect(TIME_SIZE*9, OPTION_SIZE*9, TIME_SIZE*12, OPTION_SIZE*10),
                new Rect(TIME_SIZE, OPTION_SIZE*11, TIME_SIZE*4, OPTION_SIZE*12),
                new Rect(TIME_SIZE*5, OPTION_SIZE*11, TIME_SIZE*8, OPTION_SIZE*12),
                new Rect(TIME_SIZE*9, OPTION_SIZE*11, TIME_SIZE*12, OPTION_SIZE*12),
        };
        highlight_desc = new Rect[] {
                new Rect(OPTION_SIZE, OPTION_SIZE*13, OPTION_SIZE*12, OPTION_SIZE*14),
        };
        option_highlights = new Rect[] {
                new Rect(TIME_SIZE, OPTION_SIZE*15, TIME_SIZE*4, OPTION_SIZE*16),
                new Rect(TIME_SIZE*5, OPTION_SIZE*15, TIME_SIZE*8, OPTION_SIZE*16),
                new Rect(TIME_SIZE*9, OPTION_SIZE*15, TIME_SIZE*12, OPTION_SIZE*16),
        };

        // Each group gets the same title-height offset, so onDown hit-tests the same rectangles
        // that are drawn.
        transfer(color_desc, 0, get_title_height(canvas));
        transfer(option_colors, 0, get_title_height(canvas));
        transfer(time_desc, 0, get_title_height(canvas));
        transfer(option_times, 0, get_title_height(canvas));
        transfer(highlight_desc, 0, get_title_height(canvas));
        transfer(option_highlights, 0, get_title_height(canvas));

        // Example: a start at time t with a 60,000 ms duration stays bright until t + 60,000 ms.
        boolean new_is_bright =
                (bright_start_time + bright_duration > System.currentTimeMillis());

        // Runs only on the bright-to-dark transition, so the dimming calls happen once per
        // timeout.
        if (!new_is_bright && is_bright) {
            // Deactivate all the features
            set_brightness(1);
            close_flashlight();
            start_auto_brightness();
            screen_off();
            ad.setVisibility(View.GONE);

            is_bright = new_is_bright;
        }

        // A reading above 1000 in audio[0] relights the screen and restarts the timeout, even when
        // it is dark.
        if (audio[0] > 1000) {
            trigger_light();
        }

        Paint p = gen_paint(1, TEXT_SIZE, Color.WHITE);

        if (is_bright) {
            canvas.drawColor(light_color);

            Paint.Align align = Paint.Align.LEFT;
            // Arabic and Hebrew ("iw") get right-aligned headings; the option boxes stay centered.
            String curr_lang = get_lang();
            if (curr_lang.equals("ar") || curr_lang.equals("iw"))
                align = Paint.Align.RIGHT;
            draw_title(canvas, p, R.drawable.selvedor, align);

            // Color boxes are filled with their own color and always framed in LINE_COLOR, so the
            // chosen color is not outlined; time and highlight boxes mark the choice with
            // SELECTION_COLOR.
            draw_option(canvas, p, color_desc[0], getRes(R.string.color_desc),
                    light_color, LINE_COLOR, false, align);
            for (int i = 0; i < option_colors.length; i++) {
                draw_option(canvas, p, option_colors[i], "", color_selections[i],
                        LINE_COLOR, true, Paint.Align.CENTER);
            }
            draw_option(canvas, p, time_desc[0], getRes(R.string.time_desc),
                    light_color, LINE_COLOR, false, align);
            for (int i = 0; i < option_times.length; i++) {
                draw_option(canvas, p, option_times[i], time_selections[i], light_color,
                        (i == time_selection ? SELECTION_COLOR : LINE_COLOR), true, Paint.Align.CENTER);
            }

            draw_option(canvas, p, highlight_desc[0], getRes(R.string.highlight_desc),
                    light_color, LINE_COLOR, false, align);
            for (int i = 0; i < option_highlights.length; i++) {
                draw_option(canvas, p, option_highlights[i], highlight_selections[i], light_color,
                        (i == highlight_selection ? SELECTION_COLOR : LINE_COLOR), true, Paint.Align.CENTER);
            }

            // Status lines stack upward from the bottom edge: battery (if known), then date and
            // time, then the microphone notice.
            int cur_y = canvas.getHeight();

            // Either file may read as empty, and in that case the battery line is skipped.
            String battery_status = read_file("/sys/class/power_supply/battery/status").trim();
            String battery_capacity = read_file("/sys/class/power_supply/battery/capacity").trim();
            if (!battery_status.equals("") && !battery_capacity.equals("")) {
                cur_y -= OPTION_SIZE;
                draw_option(canvas, p, new Rect(0, cur_y, w, OPTION_SIZE + cur_y),
                        (battery_status.equals("Charging") ? getRes(R.string.charging) :
                            (battery_status.equals("Full") ?
                             getRes(R.string.batteryfull) : getRes(R.string.notcharging)))
                        + ", " + battery_capacity + "%",
                        light_color, LINE_COLOR, false, Paint.Align.CENTER);
            }
            cur_y -= OPTION_SIZE;
            draw_option(canvas, p, new Rect(0, cur_y, w, OPTION_SIZE + cur_y), formatted_datetime(new Date()),
                    light_color, LINE_COLOR, false, Paint.Align.CENTER);
            // The notice shows only until the first frame where audio[0] is at least 1.
            if (!detect_microphone && audio[0] < 1) {
                cur_y -= OPTION_SIZE;
                draw_option(canvas, p, new Rect(0, cur_y, w, OPTION_SIZE + cur_y), getRes(R.string.nomicrophone),
                        light_color, LINE_COLOR, false, Paint.Align.CENTER);
            } else {
                detect_microphone = true;
            }
        } else {
            canvas.drawColor(Color.BLACK);
        }
    }
}
