/*
 * Shows a full-screen window that links each control the game reads to a button or axis of an
 * attached controller, and saves those links per device through PadMapping. Key events and
 * joystick motion from listed devices are caught in dispatchKeyEvent and
 * dispatchGenericMotionEvent. Axis samples go into per-axis arrays, and checkAxes, run after each
 * motion batch and from a 100 ms tick, decides when an axis answers the field held in target.
 * answer writes the link into sources, store saves every entry, and next moves on through the
 * queue that begin filled. update rebuilds the prompt and button row and redraws PadView, which
 * reads the same sources, value and target fields; the listener and the tick run on a main-looper
 * Handler, so all of this state is touched from the main thread.
 */
package dev.obterix.game;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.hardware.input.InputManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** A full-screen window that links each control the game reads
    (face buttons, D-pad, shoulders, triggers, stick clicks, Options,
    the touch pad and the stick axes) to a button or axis of the
    attached controller, and stores the setup per controller.

    The pad is drawn with every control labelled with what it is
    linked to; tapping a control waits for the controller's button
    for it, and controls light up as the controller is used.

    Only one is shown at a time: show() does nothing while one is up */
final class ControllerSetup extends Dialog
                            implements InputManager.InputDeviceListener {
    /**
     * Set by show and cleared in onStop only when it still points at this instance, so after a
     * close the next show builds a fresh window.
     */
    private static ControllerSetup shown;   // the one open, if any

    /**
     * A second call while the window is up returns early, so taps that repeat the request cannot
     * stack two setup windows.
     */
    static void show(Activity activity) {
        if (shown != null && shown.isShowing()) return;
        shown = new ControllerSetup(activity);
        shown.show();
    }

    // layout, in parts of the pad view's height (see PadView)
    private static final float DPAD_X = 0.22f, DPAD_Y = 0.47f;
    /**
     * Every value here is multiplied by the view's height H in PadView; with H = 1080 px, DPAD_X
     * puts the D-pad centre 0.22 × 1080 = 237.6 px from the left and DPAD_ARM makes each arm reach
     * 113.4 px from it.
     */
    private static final float DPAD_ARM = 0.105f, DPAD_WIDTH = 0.075f;
    private static final float LSTICK_X = 0.28f, LSTICK_Y = 0.70f;
    private static final float RSTICK_Y = 0.78f;
    private static final float STICK_R = 0.110f, KNOB_R = 0.050f;

    // normalised axis thresholds: how far counts as pressed, how near
    // its rest counts as released, and what change counts as movement
    private static final float PRESSED = 0.5f, RELEASED = 0.25f;
    /**
     * MOVED does two jobs: in sample a change bigger than it restarts an axis's still timer, and
     * in checkAxes it is the tolerance within which two axes count as having travelled equally
     * far.
     */
    private static final float MOVED = 0.02f;

    // tap codes for the two sticks, which each set up two fields
    private static final int STICK_LEFT = 100, STICK_RIGHT = 101;

    // what PadView draws inside a control
    private static final int GLYPH_TEXT = 0, GLYPH_CROSS = 1;
    /**
     * Compared against Control.glyph in onDraw and glyph(); GLYPH_TEXT (0) is the value the
     * shoulder, Options and stick-click entries pass as a bare 0.
     */
    private static final int GLYPH_CIRCLE = 2, GLYPH_SQUARE = 3,
                             GLYPH_TRIANGLE = 4;
    /**
     * BG fills both the window background and each PadView frame, so the pad and the area around
     * it share one colour.
     */
    private static final int BG = 0xff0e0f12, TEXT = 0xfff3f3f5;
    /**
     * Used for the device name when only one controller is listed; with more than one, the name is
     * drawn in lightAccent because it can then be tapped.
     */
    private static final int MUTED = 0xa8ffffff;

    // colours taken from the device theme's accent (see initPalette)
    private int accent;
    private int lightAccent;   // accent lifted toward white
    private int highlight;     // what a control waiting for a press shows
    private int lightHighlight;
    private int onAccent;      // text drawn on the accent

    /**
     * Kept to read and restore its requested orientation and to resolve the theme accent.
     */
    private final Activity activity;
    /**
     * The external files directory, or the internal one when that is null; controllers.txt is
     * written here by PadMapping.save, and the error messages name that path.
     */
    private final File dir;
    private final InputManager input;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Integer.MIN_VALUE means there is nothing to restore; onCreate sets it only when it forces
     * landscape, and onStop puts it back.
     */
    private int savedOrientation = Integer.MIN_VALUE;

    /**
     * Rebuilt from PadMapping.devices() on every device change; refreshDevices swaps the current
     * selected object back in, so identity checks such as d != selected keep working.
     */
    private List<PadMapping.Device> devices = new ArrayList<PadMapping.Device>();
    private PadMapping.Device selected;
    /**
     * Stored setups keyed by Device.key, loaded once in onCreate; store and the reset dialog
     * change this map and then save all of it.
     */
    private Map<String, PadMapping.Entry> entries;

    // the links of the selected device, in PadMapping.NAMES order:
    // "bN" a button, "aN" an axis, "aN~" a reversed one, "+aN"/"-aN"
    // one half of an axis
    private String[] sources = new String[PadMapping.COUNT];
    private String[] defaults = new String[PadMapping.COUNT]; // SDL's own
    // the field waiting for a press, -1 if none, and the ones after it
    private int target = -1;
    /**
     * Holds the fields still to be asked after target, in order; begin fills it, next polls it,
     * and stopWaiting and select empty it.
     */
    private final ArrayDeque<Integer> queue = new ArrayDeque<Integer>();
    /**
     * Drive the "N of M: " prefix of the prompt: queueTotal is the length of the list begin was
     * given, and queueDone counts answered, cleared and skipped fields alike.
     */
    private int queueDone, queueTotal;
    /**
     * An extra line shown under the prompt, such as the result of the last answer or a save error;
     * begin and select clear it.
     */
    private String message = "";
    private int pendingKey = -1;       // a trigger key waiting to be let go
    /**
     * Set only when the pending trigger key goes up; onTick answers with the key once KEY_WAIT_MS
     * has passed since this time.
     */
    private long pendingUpAt;          // when it went up, 0 while held
    private boolean letGo;             // the prompt asks to let go

    // the selected pad's state: keys and hat directions held, and per
    // axis its value, its rest, the lowest and highest value since the
    // capture opened, and when it last moved
    private final boolean[] keyHeld = new boolean[36];
    private final boolean[] hatHeld = new boolean[4];  // up down left right
    /**
     * Sized in select to the selected device's axis count, and index i always stands for
     * selected.axes.get(i), which is also the number N in an "aN" source.
     */
    private float[] value = new float[0];
    private float[] rest = new float[0];
    /**
     * The lowest and highest values since the last freshAxes or rest change; checkAxes measures
     * travel from rest with them.
     */
    private float[] lo = new float[0], hi = new float[0];
    /**
     * seen: a first sample has arrived for the axis; known: a rest has been set, and checkAxes
     * ignores axes without one.
     */
    private boolean[] seen = new boolean[0], known = new boolean[0];
    /**
     * Uptime of the last change larger than MOVED; onTick sets a rest only after the axis has
     * stayed quiet for long enough.
     */
    private long[] changed = new long[0];

    /**
     * Drawn under the info column; Screen measures and lays out both.
     */
    private PadView pad;
    private LinearLayout info, buttons;
    private TextView deviceText, promptText;

    /**
     * Reposts itself every TICK_MS for as long as the window is started; onStart posts it and
     * onStop removes it, so it never runs while the window is hidden.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            onTick();
            handler.postDelayed(this, TICK_MS);
        }
    };
    private static final long TICK_MS = 100;

    /**
     * Uses a no-title, full-screen black theme; onCreate then stretches the window and paints it
     * BG.
     */
    private ControllerSetup(Activity a) {
        super(a, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        activity = a;
        File d = a.getExternalFilesDir(null);
        dir = d != null ? d : a.getFilesDir();
        // May be null; onStart and onStop test for that before registering the device listener.
        input = a.getSystemService(InputManager.class);
    }

    /**
     * The order matters: initPalette runs before any view is built, because button() reads accent
     * and the text colours, and entries are loaded before refreshDevices, because select looks
     * devices up in it.
     */
    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        initPalette();
        Window w = getWindow();
        // Replaces the theme's background so the area under the cutout and the bars matches the
        // pad.
        w.setBackgroundDrawable(new ColorDrawable(BG));
        w.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
        // draw into the display cutout's short edges as well
        WindowManager.LayoutParams wlp = w.getAttributes();
        wlp.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        w.setAttributes(wlp);
        // Lets the content extend under the system bars, which hideBars then hides.
        w.setDecorFitsSystemWindows(false);

        // Created before Screen, because Screen's measure and layout reach pad and info through
        // the outer fields.
        pad = new PadView(getContext());

        // the controller's name, the prompt and the buttons, centred
        // over the pad
        info = new LinearLayout(getContext());
        info.setOrientation(LinearLayout.VERTICAL);
        info.setGravity(Gravity.CENTER_HORIZONTAL);
        text(info, "Controller setup", 20, true)
                .setGravity(Gravity.CENTER);
        // Text is filled in by update; tapping it steps to the next listed controller when there
        // are several.
        deviceText = text(info, "", 14, false);
        deviceText.setGravity(Gravity.CENTER);
        deviceText.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { switchDevice(); }
        });
        promptText = text(info, "", 15, false);
        promptText.setGravity(Gravity.CENTER);
        promptText.setLineSpacing(0, 1.12f);
        promptText.setPadding(0, dp(6), 0, dp(2));

        // Emptied and refilled by every update, so it always holds the buttons for the current
        // state.
        buttons = new LinearLayout(getContext());
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setGravity(Gravity.CENTER);
        buttons.setBaselineAligned(false);
        buttons.setPadding(0, dp(8), 0, dp(4));
        info.addView(buttons, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // Pad first, then info, so the info column draws over the pad.
        Screen screen = new Screen(getContext());
        screen.addView(pad);
        screen.addView(info);
        setContentView(screen);

        // landscape until this closes, unless the activity already
        // asks for landscape
        int requested = activity.getRequestedOrientation();
        // Any of the three landscape requests is left alone; anything else, including unspecified
        // or portrait, is saved and replaced by sensor landscape until onStop.
        if (requested != ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE &&
                requested != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE &&
                requested != ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE) {
            savedOrientation = requested;
            activity.setRequestedOrientation(
                    ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }

        // If the directory holds no setups the map is whatever PadMapping.load gives back, and
        // select falls back to SDL's defaults for each device.
        entries = PadMapping.load(dir);
        refreshDevices();
    }

    /**
     * Device callbacks are delivered on the main-looper handler, so they never race with the tick
     * or input dispatch.
     */
    @Override protected void onStart() {
        super.onStart();
        if (input != null)
            input.registerInputDeviceListener(this, handler);
        handler.post(tick);
        hideBars();
    }

    /**
     * Undoes each step of onStart and the orientation change from onCreate.
     */
    @Override protected void onStop() {
        if (input != null) input.unregisterInputDeviceListener(this);
        handler.removeCallbacks(tick);
        if (savedOrientation != Integer.MIN_VALUE) {
            activity.setRequestedOrientation(savedOrientation);
            savedOrientation = Integer.MIN_VALUE;
        }
        if (shown == this) shown = null;
        super.onStop();
    }

    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Hides the bars again whenever focus returns, for example after the reset dialog closes.
        if (hasFocus) hideBars();
    }

    // hide the system bars; a swipe shows them for a moment
    private void hideBars() {
        // The controller can be null, and then the bars are left as they are.
        WindowInsetsController c = getWindow().getInsetsController();
        if (c == null) return;
        c.setSystemBarsBehavior(
                WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        c.hide(WindowInsets.Type.systemBars());
    }

    /**
     * While a field is waited for, Back only cancels the wait and a second Back closes the window.
     */
    @Override public void onBackPressed() {
        if (target >= 0) stopWaiting();
        else dismiss();
    }

    // colours from the device theme's accent
    private void initPalette() {
        // The accent is resolved from the device default theme rather than the dialog's black
        // theme, so it follows the system's colour.
        Context t = new ContextThemeWrapper(activity, android.R.style.Theme_DeviceDefault);
        TypedValue v = new TypedValue();
        accent = 0xff3d8bff;   // fallback blue
        // A colour given directly in the theme is used as it is; a reference to a colour resource
        // is resolved through getColor; any other result keeps the fallback blue.
        if (t.getTheme().resolveAttribute(android.R.attr.colorAccent, v, true)) {
            if (v.type >= TypedValue.TYPE_FIRST_COLOR_INT &&
                    v.type <= TypedValue.TYPE_LAST_COLOR_INT) {
                accent = v.data;
            } else if (v.resourceId != 0) {
                accent = t.getColor(v.resourceId);
            }
        }
        // For the fallback blue (61, 139, 255) mixed 45% toward white: red 61 + 194 × 0.45 =
        // 148.3, rounded to 148; green 139 + 116 × 0.45 = 191.2, rounded to 191; blue stays 255.
        lightAccent = mix(accent, 0xffffffff, 0.45f);
        // a greyish accent does not stand out as a highlight: the
        // fallback blue is used for it then
        float[] hsv = new float[3];
        Color.colorToHSV(accent, hsv);
        // A saturation under 0.25 in HSV counts as greyish.
        highlight = hsv[1] < 0.25f ? 0xff3d8bff : accent;
        // For the onAccent test below, the fallback blue weighs 61 × 0.299 + 139 × 0.587 + 255 ×
        // 0.114 = 18.2 + 81.6 + 29.1 = 128.9, under 150, so white text is used on it.
        lightHighlight = mix(highlight, 0xffffffff, 0.35f);
        // dark text on a light accent, white on a dark one
        onAccent = Color.red(accent) * 0.299 + Color.green(accent) * 0.587 +
                Color.blue(accent) * 0.114 > 150 ? 0xff14161a : 0xffffffff;
    }

    /**
     * Moves each RGB channel a fraction t of the way from a to b, so t = 0 gives a and t = 1 gives
     * b. Color.rgb makes the result opaque whatever the inputs' alpha.
     */
    private static int mix(int a, int b, float t) {
        return Color.rgb(
                Math.round(Color.red(a) + (Color.red(b) - Color.red(a)) * t),
                Math.round(Color.green(a) + (Color.green(b) - Color.green(a)) * t),
                Math.round(Color.blue(a) + (Color.blue(b) - Color.blue(a)) * t));
    }

    /**
     * Keeps the RGB of argb and sets its alpha byte to a, clamped to 0..255; for example 153 gives
     * 60% opacity.
     */
    private static int alpha(int argb, int a) {
        return (argb & 0xffffff) | (Math.max(0, Math.min(255, a)) << 24);
    }

    /**
     * Converts dp to pixels with the screen density; at density 3, dp(21) is 63 px.
     */
    private int dp(float dp) {
        return Math.round(dp * getContext().getResources()
                .getDisplayMetrics().density);
    }

    /**
     * Adds the view with LinearLayout parameters at full width, so the parent must be a
     * LinearLayout; here it is always info.
     */
    private TextView text(ViewGroup parent, String s, float size, boolean bold) {
        TextView t = new TextView(getContext());
        t.setText(s);
        t.setTextSize(size);
        t.setTextColor(TEXT);
        if (bold) t.setTypeface(Typeface.DEFAULT_BOLD);
        parent.addView(t, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return t;
    }

    // a pill button in the button row: filled in the accent, or
    // outlined in it
    private Button button(String label, boolean filled, final View.OnClickListener run) {
        // The borderless style gives the button its text behaviour, and its background is then
        // replaced by the ripple-over-pill drawable below.
        Button b = new Button(getContext(), null,
                android.R.attr.borderlessButtonStyle);
        b.setText(label);
        b.setAllCaps(false);
        b.setOnClickListener(run);
        b.setTextSize(14.5f);
        // The TextView minimums that the style sets are cleared, and the View minimums below then
        // give the pill its 84 × 42 dp floor.
        b.setMinWidth(0);
        b.setMinHeight(0);
        b.setMinimumWidth(dp(84));
        b.setMinimumHeight(dp(42));
        b.setPadding(dp(16), 0, dp(16), 0);
        GradientDrawable pill = new GradientDrawable();
        // A radius of 21 dp is half the 42 dp minimum height, so the ends are round at that
        // height.
        pill.setCornerRadius(dp(21));
        if (filled) {
            pill.setColor(accent);
            b.setTextColor(onAccent);
            b.setTypeface(Typeface.DEFAULT_BOLD);
        } else {
            pill.setColor(0x00000000);
            pill.setStroke(dp(1), alpha(lightAccent, 153));
            // The disabled state is listed first because the empty state set matches every state;
            // swapping the two would leave a disabled Reset at full colour.
            b.setTextColor(new ColorStateList(
                    new int[][] { { -android.R.attr.state_enabled }, {} },
                    new int[] { 0x66ffffff, lightAccent }));
        }
        b.setBackground(new RippleDrawable(
                ColorStateList.valueOf(0x33ffffff), pill, null));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(dp(4), 0, dp(4), 0);
        buttons.addView(b, lp);
        return b;
    }

    /**
     * Brings every visible part into line with the current fields; it is called after each state
     * change and returns early until onCreate has built the text views.
     */
    private void update() {
        if (promptText == null) return;
        if (selected == null) {
            deviceText.setText("");
            promptText.setText("No controller found. Connect one in its " +
                    "gamepad mode (not a keyboard or mouse mode): it " +
                    "shows up here.");
        } else {
            // at + 1 turns the index into a 1-based position, so the second of three devices reads
            // "(2 of 3: tap to switch)".
            int at = devices.indexOf(selected);
            String t = selected.name;
            if (devices.size() > 1)
                t += "   (" + (at + 1) + " of " + devices.size() +
                        ": tap to switch)";
            deviceText.setText(t);
            deviceText.setTextColor(devices.size() > 1 ? lightAccent : MUTED);

            StringBuilder prompt = new StringBuilder();
            // Checked in order: a field being waited for, then no working link at all, then no
            // working face button, then the normal hint. The "N of M" prefix appears only when
            // more than one field was queued.
            if (target >= 0) {
                if (queueTotal > 1)
                    prompt.append(queueDone + 1).append(" of ")
                            .append(queueTotal).append(": ");
                prompt.append(letGo
                        ? "Got it: let go."
                        : PROMPTS[target]);
            } else if (allUnset()) {
                prompt.append("The game reads nothing from this " +
                        "controller yet. Set up all asks for each " +
                        "control in turn; or tap a control, then press " +
                        "the controller's button for it.");
            } else if (!faceButtons(sources)) {
                prompt.append("The game reads none of this controller's " +
                        "buttons yet (SDL's own layout of it names " +
                        "buttons it does not have). Set up all asks " +
                        "for each control in turn; or tap a control, " +
                        "then press the controller's button for it.");
            } else {
                prompt.append("Tap a control, then press the controller's " +
                        "button for it. Its controls light up as the " +
                        "controller's buttons are pressed.");
            }

            // The message line is kept through later updates until begin or select clears it, so
            // the result of an answer stays visible while the next field is asked.
            if (!message.isEmpty())
                prompt.append("\n").append(message);
            promptText.setText(prompt);
        }

        // While waiting, the row offers Clear, Skip and Cancel, with Skip only when more fields
        // are queued; otherwise Set up all, Reset and Done. Without a device, only Done is shown.
        buttons.removeAllViews();
        if (selected != null && target >= 0) {
            button("Clear", false, new View.OnClickListener() {
                @Override public void onClick(View v) { clearTarget(); }
            });
            if (!queue.isEmpty())
                button("Skip", false, new View.OnClickListener() {
                    @Override public void onClick(View v) { next(); }
                });
            button("Cancel", false, new View.OnClickListener() {
                @Override public void onClick(View v) { stopWaiting(); }
            });
        } else {
            if (selected != null) {
                button("Set up all", false, new View.OnClickListener() {
                    @Override public void onClick(View v) { begin(allFields()); }
                });
                button("Reset", false, new View.OnClickListener() {
                    @Override public void onClick(View v) { confirmReset(); }
                }).setEnabled(entries.containsKey(selected.key));
            }
            button("Done", true, new View.OnClickListener() {
                @Override public void onClick(View v) { dismiss(); }
            });
        }

        // The button row and the text views redraw themselves, but PadView reads the fields
        // directly and so has to be invalidated.
        pad.invalidate();
    }

    /**
     * True when no field's source is one that PadMapping.exists accepts for the selected device,
     * including when every source is null.
     */
    private boolean allUnset() {
        for (String s : sources)
            if (PadMapping.exists(selected, s)) return false;
        return true;
    }

    // whether any of the four face buttons is linked to something the
    // controller has
    private boolean faceButtons(String[] src) {
        // Takes the array as a parameter so confirmReset can test defaults with it as well as
        // sources.
        int[] fields = { 0, 1, 2, 3 };   // Cross, Circle, Square, Triangle
        for (int f : fields)
            if (PadMapping.exists(selected, src[f])) return true;
        return false;
    }

    /**
     * False when no device is selected, so nothing is drawn faint before a controller appears.
     */
    private boolean unset(int field) {
        return selected != null &&
                !PadMapping.exists(selected, sources[field]);
    }

    /**
     * Every field from 0 to COUNT - 1 in order, so Set up all follows the order of PROMPTS.
     */
    private static int[] allFields() {
        int[] out = new int[PadMapping.COUNT];
        for (int i = 0; i < out.length; i++) out[i] = i;
        return out;
    }

    // what each field asks for, in field order
    private static final String[] PROMPTS = {
        "Press the button for Cross: the bottom face button (A on most pads).",
        "Press the button for Circle: the right face button (B).",
        "Press the button for Square: the left face button (X).",
        "Press the button for Triangle: the top face button (Y).",
        "Press D-pad up.",
        "Press D-pad down.",
        "Press D-pad left.",
        "Press D-pad right.",
        "Press L1: the left shoulder button (LB).",
        "Press R1: the right shoulder button (RB).",
        "Press L2: the left trigger (LT).",
        "Press R2: the right trigger (RT).",
        "Press L3: click the left stick in.",
        "Press R3: click the right stick in.",
        "Press the button for Options: Start or Menu.",
        "Press the button for the touch pad: Select, Back, View or Share.",
        "Push the left stick to the right.",
        "Push the left stick down.",
        "Push the right stick to the right.",
        "Push the right stick down."
    };

    /**
     * Any addition, removal or change rescans the whole list.
     */
    @Override public void onInputDeviceAdded(int id) { refreshDevices(); }
    @Override public void onInputDeviceRemoved(int id) { refreshDevices(); }
    @Override public void onInputDeviceChanged(int id) { refreshDevices(); }

    /**
     * A rescan that still finds the selected id keeps the old Device object, so its per-axis
     * arrays, sources and any capture in progress survive. Otherwise the device with the highest
     * id is selected, or null when the list is empty.
     */
    private void refreshDevices() {
        devices = PadMapping.devices();
        // keep the selected device, and its state, if it is still there
        if (selected != null)
            for (int i = 0; i < devices.size(); i++)
                if (devices.get(i).id == selected.id) {
                    // The old object keeps its place in the new list, so indexOf in update and
                    // switchDevice still finds it.
                    devices.set(i, selected);
                    update();
                    return;
                }
        // otherwise show the one with the highest id
        PadMapping.Device newest = null;
        // Ties cannot arise if ids are distinct; with an empty list newest stays null, and
        // select(null) shows the "No controller found" prompt.
        for (PadMapping.Device d : devices)
            if (newest == null || d.id > newest.id) newest = d;
        select(newest);
    }

    /**
     * Steps to the next device and wraps around: with three devices and the third selected, (2 +
     * 1) % 3 = 0 picks the first.
     */
    private void switchDevice() {
        if (devices.size() < 2 || selected == null) return;
        select(devices.get((devices.indexOf(selected) + 1) %
                devices.size()));
    }

    /**
     * Drops any capture, held keys and hat state, and sizes the per-axis arrays to the new
     * device's axis count; none of the arrays is seen or known yet, so sample starts over.
     */
    private void select(PadMapping.Device d) {
        selected = d;
        target = -1;
        queue.clear();
        queueTotal = 0;
        letGo = false;
        pendingKey = -1;
        message = "";
        Arrays.fill(keyHeld, false);
        Arrays.fill(hatHeld, false);
        int n = d != null ? d.axes.size() : 0;
        value = new float[n];
        rest = new float[n];
        lo = new float[n];
        hi = new float[n];
        seen = new boolean[n];
        known = new boolean[n];
        changed = new long[n];
        if (d != null) {
            defaults = PadMapping.defaults(d);
            PadMapping.Entry entry = entries.get(d.key);
            // Copies the stored or default array, so edits reach the entry only through store, and
            // Reset can restore defaults from an untouched array.
            sources = entry != null ? entry.sources.clone() : defaults.clone();
        } else {
            defaults = new String[PadMapping.COUNT];
            sources = new String[PadMapping.COUNT];
        }
        update();
    }

    /**
     * Returns null for any device not in the list, and the dispatch methods then pass its events
     * on unchanged.
     */
    private PadMapping.Device deviceOf(int id) {
        for (PadMapping.Device d : devices)
            if (d.id == id) return d;
        return null;
    }

    // wait for the given fields one after the other
    private void begin(int... fields) {
        // The first field is asked at once and the rest are queued; begin(16, 17) makes 16 the
        // target with [17] queued, queueTotal 2, and the prompt starts "1 of 2: ".
        if (selected == null || fields.length == 0) return;
        queue.clear();
        for (int i = 1; i < fields.length; i++) queue.add(fields[i]);
        queueTotal = fields.length;
        queueDone = 0;
        message = "";
        listen(fields[0]);
    }

    /**
     * Each field starts with fresh axis travel, so a stick moved for the previous field cannot
     * answer this one.
     */
    private void listen(int field) {
        target = field;
        letGo = false;
        pendingKey = -1;
        freshAxes();
        update();
    }

    // start every axis's travel over from where it is now
    private void freshAxes() {
        for (int i = 0; i < value.length; i++)
            lo[i] = hi[i] = value[i];
    }

    /**
     * queueDone goes up on every call, including Skip, so the count keeps matching the queue; when
     * the queue is empty the capture ends and the normal prompt comes back.
     */
    private void next() {
        queueDone++;
        Integer field = queue.poll();
        if (field != null) listen(field);
        else {
            target = -1;
            queueTotal = 0;
            letGo = false;
            pendingKey = -1;
            update();
        }
    }

    /**
     * Links already answered stay, because each answer was stored as it came; only the fields
     * still waiting are dropped.
     */
    private void stopWaiting() {
        target = -1;
        queue.clear();
        queueTotal = 0;
        letGo = false;
        pendingKey = -1;
        update();
    }

    /**
     * A cleared field is saved as null straight away and the capture moves on to the next queued
     * field.
     */
    private void clearTarget() {
        if (target < 0) return;
        sources[target] = null;
        message = PadMapping.NAMES[target] + ": not set";
        store();
        next();
    }

    // link the waiting field to source; a field that had the same
    // source gets the waiting field's old one if that fits it, or
    // nothing
    private void answer(String source) {
        // With Cross on b0 and Circle on b1, pressing b1 for Cross sets Circle to b0 if
        // PadMapping.fits(1, "b0") holds and b0 does not overlap b1, otherwise to null, and the
        // message names Circle. lost keeps the last such field, so only one is named.
        if (target < 0 || selected == null) return;
        String relaid = sources[target];
        int lost = -1;
        for (int i = 0; i < PadMapping.COUNT; i++)
            if (i != target && PadMapping.overlaps(sources[i], source)) {
                sources[i] = PadMapping.fits(i, relaid) &&
                        !PadMapping.overlaps(relaid, source) ? relaid : null;
                lost = i;
            }
        sources[target] = source;
        String m = PadMapping.NAMES[target] + ": " +
                PadMapping.label(selected, source);
        if (lost >= 0)
            m += sources[lost] != null
                    ? " (" + PadMapping.NAMES[lost] + " took " +
                        PadMapping.label(selected, sources[lost]) + ")"
                    : " (" + PadMapping.NAMES[lost] + " is not set now)";
        message = m;
        store();
        next();
    }

    /**
     * Builds a fresh Entry from the current sources and saves the whole map; a failed save
     * overwrites the answer's message with the file path, but the links stay in memory while the
     * window is open.
     */
    private void store() {
        PadMapping.Entry e = new PadMapping.Entry();
        e.name = selected.name;
        System.arraycopy(sources, 0, e.sources, 0, PadMapping.COUNT);
        entries.put(selected.key, e);
        if (!PadMapping.save(dir, entries)) {
            message = "Could not write " +
                    new File(dir, "controllers.txt") +
                    ": the setup is lost when this window closes.";
        }
    }

    // drop the stored setup of the device on screen, after asking
    private void confirmReset() {
        // The dialog text describes what SDL's defaults would give: working face buttons, links to
        // nothing the pad has, or nothing at all.
        if (selected == null) return;
        boolean anySet = false;
        for (String s : defaults)
            if (PadMapping.exists(selected, s)) anySet = true;
        String going = faceButtons(defaults)
                ? "Back to its own layout (SDL's mapping of this " +
                  "controller)."
                : anySet
                    ? "Back to SDL's own layout of it, which reads " +
                      "none of its buttons."
                    : "Nothing is set for it then: the game does not " +
                      "read it.";
        new AlertDialog.Builder(getContext(),
                android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle("Reset " + selected.name + "?")
                .setMessage(going)
                .setPositiveButton("Reset",
                        new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) {
                        // Removes the stored entry and saves; sources returns to a copy of
                        // defaults whether or not the save worked, and the message reports which
                        // happened.
                        entries.remove(selected.key);
                        if (!PadMapping.save(dir, entries)) {
                            message = "Could not write " +
                                    new File(dir, "controllers.txt") + ".";
                        } else {
                            message = "Reset.";
                        }
                        sources = defaults.clone();
                        update();
                    }
                })
                .setNegativeButton("Cancel", null).show();
    }

    // keys of a listed controller stay in this window
    @Override public boolean dispatchKeyEvent(KeyEvent ev) {
        // Events from unlisted devices go through normal dispatch untouched.
        PadMapping.Device d = deviceOf(ev.getDeviceId());
        if (d == null) return super.dispatchKeyEvent(ev);
        boolean down = ev.getAction() == KeyEvent.ACTION_DOWN;
        // Actions other than down and up are swallowed for listed controllers.
        if (ev.getAction() != KeyEvent.ACTION_DOWN &&
                ev.getAction() != KeyEvent.ACTION_UP) return true;
        // Another listed controller becomes selected only on a fresh press while nothing is waited
        // for; its other events, and all of them during a capture, are swallowed.
        if (d != selected) {
            // a fresh press on another controller selects it
            if (!down || ev.getRepeatCount() > 0 || target >= 0) return true;
            select(d);
        }
        // A negative result means the key is no gamepad button the game reads.
        int button = PadMapping.sdlButton(ev.getKeyCode(), ev.getScanCode());
        if (button < 0) {
            // Such keys get normal handling when nothing is waited for; during a capture they are
            // swallowed, and a press shows which key it was.
            if (target < 0) return super.dispatchKeyEvent(ev);
            if (down) {
                message = KeyEvent.keyCodeToString(ev.getKeyCode())
                        .replace("KEYCODE_", "") +
                        " is no gamepad button for the game (a keyboard's key).";
                update();
            }
            return true;
        }
        // Records the button's state for PadView's lighting whether or not it answers anything.
        keyHeld[button] = down;
        // Only the first down of a press answers, never a repeat, and stick fields ignore buttons
        // because they need an axis.
        if (down && ev.getRepeatCount() == 0 && target >= 0 &&
                !PadMapping.isStick(target)) {
            if (PadMapping.isTrigger(target)) {
                // a trigger key answers once it has been let go, so an
                // axis moving along with it can answer instead
                pendingKey = button;
                // 0 means the key is still held, and checkAxes keeps letGo on in that state.
                pendingUpAt = 0;
                letGo = true;
                update();
            } else {
                answer("b" + button);
            }
        } else if (!down && button == pendingKey) {
            // Starts the wait in onTick; if an axis answers first, checkAxes clears pendingKey and
            // this key answers nothing.
            pendingUpAt = SystemClock.uptimeMillis();
        }
        pad.invalidate();
        return true;
    }

    @Override public boolean dispatchGenericMotionEvent(MotionEvent ev) {
        // Only joystick-class motion is handled here; touch and mouse motion pass through.
        if ((ev.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) == 0)
            return super.dispatchGenericMotionEvent(ev);
        PadMapping.Device d = deviceOf(ev.getDeviceId());
        if (d == null) return super.dispatchGenericMotionEvent(ev);
        // Motion from listed devices other than the selected one is consumed without effect.
        if (d == selected && ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
            // every batched sample, then the current one; axes scaled
            // to -1..1
            long now = SystemClock.uptimeMillis();
            int n = ev.getHistorySize();
            for (int h = 0; h <= n; h++) {
                for (int i = 0; i < selected.axes.size(); i++) {
                    InputDevice.MotionRange r = selected.axes.get(i);
                    int axis = r.getAxis();
                    float raw = h < n
                            ? ev.getHistoricalAxisValue(axis, h)
                            : ev.getAxisValue(axis);
                    float span = r.getRange();
                    // Maps min..max onto -1..1: a stick with min -1 and range 2 at raw 0.5 gives
                    // (0.5 + 1) / 2 × 2 - 1 = 0.5; a trigger with min 0 and range 1 gives -1 at
                    // rest and 1 when fully pulled. A zero range gives 0.
                    float v = span > 0
                            ? (raw - r.getMin()) / span * 2 - 1
                            : 0;
                    sample(i, v, now);
                }
                // The hat is read only when the device reports at least two hat axes; round turns
                // each into -1, 0 or 1.
                if (selected.hats.size() >= 2) {
                    float x = h < n ? ev.getHistoricalAxisValue(MotionEvent.AXIS_HAT_X, h)
                            : ev.getAxisValue(MotionEvent.AXIS_HAT_X);
                    float y = h < n ? ev.getHistoricalAxisValue(MotionEvent.AXIS_HAT_Y, h)
                            : ev.getAxisValue(MotionEvent.AXIS_HAT_Y);
                    hat(Math.round(x), Math.round(y));
                }
            }
            // Runs once after all of the batch's samples, so lo and hi already hold the batch's
            // extremes.
            if (target >= 0) checkAxes();
            pad.invalidate();
        }
        return true;
    }

    // a D-pad reported as a hat: the first newly pressed direction
    // answers as buttons 11..14 (up, down, left, right)
    private void hat(int x, int y) {
        // edge is the first direction newly pressed, in up, down, left, right order: with x = -1
        // and y = -1 both new, up wins and answers "b11".
        boolean[] now = { y < 0, y > 0, x < 0, x > 0 };  // u d l r
        int edge = -1;
        for (int i = 0; i < 4; i++) {
            if (now[i] && !hatHeld[i] && edge < 0) edge = i;
            hatHeld[i] = now[i];
        }
        if (edge >= 0 && target >= 0 && !PadMapping.isStick(target))
            answer("b" + (11 + edge));
    }

    /**
     * How long an axis must stay still before its value becomes a rest: STILL_MS when none is
     * known, and the longer STILL_AGAIN_MS to replace one already known.
     */
    private static final long STILL_MS = 400;
    private static final long STILL_AGAIN_MS = 1200;

    /**
     * Called per axis per sample; the first call sets value, lo and hi and starts the still timer,
     * and later calls widen lo and hi.
     */
    private void sample(int i, float v, long now) {
        if (!seen[i]) {
            // the first value is taken as the rest only if it could be one
            seen[i] = true;
            lo[i] = hi[i] = value[i] = v;
            changed[i] = now;
            // An axis whose first value is half pressed, such as 0.6, stays without a rest until
            // onTick sees it sit still at a resting place.
            if (restingPlace(v)) { rest[i] = v; known[i] = true; }
            return;
        }
        // Jitter within MOVED does not restart the timer, so a noisy axis can still be found
        // still.
        if (Math.abs(v - value[i]) > MOVED) {
            changed[i] = now;
        }
        value[i] = v;
        if (v < lo[i]) lo[i] = v;
        if (v > hi[i]) hi[i] = v;
    }

    // where an axis can rest: near the middle, or at its low end
    private static boolean restingPlace(float v) {
        return Math.abs(v) < RELEASED || v < -0.9f;
    }

    /**
     * Updates rests and then looks for an answer: first a released trigger key, then any axis that
     * has gone out and back.
     */
    private void onTick() {
        long now = SystemClock.uptimeMillis();
        for (int i = 0; i < value.length; i++) {
            // Skipped are axes with no sample yet, axes that moved too recently, and axes not at a
            // resting place.
            if (!seen[i] || now - changed[i] < (known[i] ?
                    STILL_AGAIN_MS : STILL_MS) ||
                    !restingPlace(value[i])) continue;
            // an axis still long enough at a resting place has a new rest
            if (!known[i] || Math.abs(value[i] - rest[i]) > RELEASED) {
                // A rest that is already known is replaced only when the still value lies more
                // than RELEASED from it, and lo and hi reset with it, so travel made before the
                // move no longer counts.
                rest[i] = value[i];
                known[i] = true;
                lo[i] = hi[i] = value[i];
            }
        }
        // a trigger key let go a while ago answers
        if (target >= 0 && pendingKey >= 0 &&
                pendingUpAt > 0 && now - pendingUpAt >= KEY_WAIT_MS) {
            // Cleared before answer so that the next field does not see the same key.
            int code = pendingKey;
            pendingKey = -1;
            answer("b" + code);
            return;
        }
        if (target >= 0) checkAxes();
    }

    private static final long KEY_WAIT_MS = 250;

    // answers the waiting field with an axis that went at least PRESSED
    // from its rest and is back; of those that went (nearly) furthest,
    // one already in a link wins. letGo shows while an axis is still
    // out or a trigger key still held
    private void checkAxes() {
        // Collects axes that travelled at least PRESSED from their rest and now sit within
        // RELEASED of it; moving records whether any of them is still out.
        List<Integer> back = new ArrayList<Integer>();
        boolean moving = false;
        for (int i = 0; i < value.length; i++) {
            if (!known[i]) continue;
            float r = rest[i];
            // far is the extreme on whichever side went further: a trigger resting at -1 that
            // reached hi 0.8 gives far 0.8, a travel of 1.8.
            float far = hi[i] - r >= r - lo[i] ? hi[i] : lo[i];
            if (Math.abs(far - r) < PRESSED) continue;
            if (Math.abs(value[i] - r) <= RELEASED) back.add(i);
            else moving = true;
        }
        boolean wasLetGo = letGo;
        // A held trigger key with no release yet keeps the "let go" prompt up as well.
        letGo = moving || (pendingKey >= 0 && pendingUpAt == 0);
        if (back.isEmpty()) {
            // Updates only when letGo changes, so the prompt and buttons are not rebuilt on every
            // tick.
            if (letGo != wasLetGo) update();
            return;
        }
        // most is the largest travel among the returned axes; only those within MOVED of it are
        // candidates.
        float most = 0;
        for (int i : back) most = Math.max(most, travel(i));
        int best = -1;
        // The first candidate is taken, and a later one replaces it only when it is already used
        // by some link and the current best is not; with axes 2 and 5 both near the most, 5 wins
        // only if 5 is in use and 2 is not.
        for (int i : back) {
            if (travel(i) < most - MOVED ||
                    best >= 0 && (!axisInUse(i) || axisInUse(best))) continue;
            best = i;
        }
        // Read before freshAxes, which would collapse lo and hi onto the current value.
        float r = rest[best];
        float far = hi[best] - r >= r - lo[best] ? hi[best] : lo[best];
        // Fresh travel and a cleared trigger key make sure the same motion cannot also answer the
        // next field.
        freshAxes();
        pendingKey = -1;
        letGo = false;
        answer(axisSource(target, best, r, far));
    }

    // how far an axis went from its rest, either way
    private float travel(int i) {
        // The larger of the two distances from rest, so a trigger resting at -1 that reached 1
        // travelled 2.
        return Math.max(hi[i] - rest[i], rest[i] - lo[i]);
    }

    /**
     * f is an axis number; any whole, reversed or half source on that axis counts.
     */
    private boolean axisInUse(int f) {
        for (String s : sources)
            if (PadMapping.isAxis(s) &&
                    PadMapping.number(s) == f) return true;
        return false;
    }

    // the source for axis n, which rests at rest and went to landed:
    // a stick axis reversed if pushed the wrong way, an axis resting at
    // an end whole, and otherwise the half it went to
    private static String axisSource(int field, int n, float rest, float landed) {
        String name = "a" + n;
        if (PadMapping.isStick(field))
            return landed > rest ? name : name + "~";
        if (rest <= -0.75f) return name;
        if (rest >= 0.75f) return name + "~";
        return (landed > rest ? "+" : "-") + name;
    }

    /**
     * Buttons 11 to 14 also count as held while the matching hat direction is held, so a hat D-pad
     * lights the same controls.
     */
    private boolean held(int key) {
        return key >= 0 && key < keyHeld.length &&
                (keyHeld[key] || (key >= 11 &&
                    key <= 14 &&
                    hatHeld[key - 11]));
    }

    // a whole axis's current value, reversed if the source says so
    private float axisValue(String source) {
        // Half sources and button sources give 0, so a stick knob only moves for whole-axis links.
        if (!PadMapping.isAxis(source) || PadMapping.isHalf(source))
            return 0;
        int axis = PadMapping.number(source);
        return axis >= 0 && axis < value.length
                ? (PadMapping.isReversed(source) ? -value[axis] : value[axis]) : 0;
    }

    /**
     * A button is lit while held, a half axis past PRESSED on its side, a stick axis past PRESSED
     * either way, and any other whole axis while above 0 after reversal, so a trigger resting at
     * -1 lights from halfway.
     */
    private boolean active(int field) {
        String s = sources[field];
        if (s == null || selected == null) return false;
        int n = PadMapping.number(s);
        if (!PadMapping.isAxis(s))
            return held(n);
        if (n < 0 || n >= value.length) return false;
        if (s.startsWith("+")) return value[n] > PRESSED;
        if (s.startsWith("-")) return value[n] < -PRESSED;
        if (PadMapping.isStick(field))
            return Math.abs(value[n]) > PRESSED;
        return axisValue(s) > 0;
    }

    // the pad over the whole window, the info column above its middle
    private final class Screen extends ViewGroup {
        Screen(Context c) { super(c); }

        /**
         * info gets an exact width but only up to 55% of the height, so a long prompt cannot push
         * it over the lower controls.
         */
        @Override protected void onMeasure(int wSpec, int hSpec) {
            int w = MeasureSpec.getSize(wSpec);
            int h = MeasureSpec.getSize(hSpec);
            pad.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
            int infoW = infoWidth(w, h);
            info.measure(MeasureSpec.makeMeasureSpec(infoW, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(Math.round(h * 0.55f),
                            MeasureSpec.AT_MOST));
            setMeasuredDimension(w, h);
        }

        @Override protected void onLayout(boolean changed,
                int l, int t, int r, int b) {
            int w = r - l, h = b - t;
            pad.layout(0, 0, w, h);
            int iw = info.getMeasuredWidth();
            // Centring uses the measured width, which infoWidth can make as wide as the screen on
            // a narrow display.
            int left = (w - iw) / 2;
            int top = Math.round(h * 0.13f);
            info.layout(left, top, left + iw, top + info.getMeasuredHeight());
        }

        // the room the pad's sides leave, at most 560 dp and at least
        // 240 dp (or the whole width if narrower)
        private int infoWidth(int w, int h) {
            // With w = 2400, h = 1080 and density 3, spare is 2400 - 994 = 1406, under dp(560) =
            // 1680, and above dp(240) = 720, so the column is 1406 px wide.
            int spare = w - Math.round(h * 0.92f);
            return Math.max(Math.min(spare, dp(560)),
                            Math.min(dp(240), w));
        }
    }

    // one control on the pad: where it is (see PadView.cx), its size,
    // the field it sets and what is drawn in it
    private static final class Control {
        /**
         * The index into sources and PROMPTS that tapping this control asks for.
         */
        final int field;
        final String label;
        final int glyph;   // GLYPH_*, GLYPH_TEXT draws the label
        final float ax, ox, ay, oy;   // position, see PadView.cx
        /**
         * Width and height in parts of the view's height; for a circle only w sets the diameter.
         */
        final float w, h;
        final boolean circle;

        Control(int field, String label, int glyph,
                float ax, float ox, float ay, float oy,
                float w, float h, boolean circle) {
            this.field = field;
            this.label = label;
            this.glyph = glyph;
            this.ax = ax;
            this.ox = ox;
            this.ay = ay;
            this.oy = oy;
            this.w = w;
            this.h = h;
            this.circle = circle;
        }
    }

    // the controls besides the D-pad and the sticks, which PadView
    // draws itself
    private static final Control[] CONTROLS = {
            new Control(3,  "", GLYPH_TRIANGLE, 1.00f, -0.240f, 1.00f, -0.405f, 0.110f, 0.110f, true),
            new Control(1,  "", GLYPH_CIRCLE,   1.00f, -0.135f, 1.00f, -0.300f, 0.110f, 0.110f, true),
            new Control(0,  "", GLYPH_CROSS,    1.00f, -0.240f, 1.00f, -0.195f, 0.110f, 0.110f, true),
            new Control(2,  "", GLYPH_SQUARE,   1.00f, -0.345f, 1.00f, -0.300f, 0.110f, 0.110f, true),
            new Control(10, "L2", 0, 0.00f,  0.140f, 0.00f, 0.085f, 0.220f, 0.085f, false),
            new Control(8,  "L1", 0, 0.00f,  0.140f, 0.00f, 0.200f, 0.220f, 0.085f, false),
            new Control(11, "R2", 0, 1.00f, -0.140f, 0.00f, 0.085f, 0.220f, 0.085f, false),
            new Control(9,  "R1", 0, 1.00f, -0.140f, 0.00f, 0.200f, 0.220f, 0.085f, false),
            new Control(15, "PAD", 0, 0.50f, -0.160f, 0.00f, 0.060f, 0.170f, 0.085f, false),
            new Control(14, "OPTIONS", 0, 0.50f,  0.160f, 0.00f, 0.060f, 0.210f, 0.085f, false),
            new Control(12, "L3", 0, 0.50f, -0.140f, 1.00f, -0.075f, 0.090f, 0.090f, true),
            new Control(13, "R3", 0, 0.50f,  0.140f, 1.00f, -0.075f, 0.090f, 0.090f, true),
    };

    // the drawn pad: every control with what it is linked to under it,
    // lit while pressed, and tapping one waits for its button
    private final class PadView extends View {
        /**
         * paint and font are shared by every drawing helper, so each helper sets the style, colour
         * and stroke it needs before drawing.
         */
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint font = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF rect = new RectF();
        private final Path path = new Path();
        /**
         * 1 until the first onSizeChanged, so positions stay finite before layout.
         */
        private float W = 1, H = 1;
        /**
         * Compared with the code under the finger on release, so a tap counts only when it starts
         * and ends on the same control.
         */
        private int downCode = -1;   // what the touch went down on, -1: nothing

        PadView(Context c) {
            super(c);
            font.setTextAlign(Paint.Align.CENTER);
        }

        @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            W = Math.max(1, w);
            H = Math.max(1, h);
        }

        // a control's centre: a fraction of the width or height, plus
        // an offset in heights
        private float cx(Control c) { return c.ax * W + c.ox * H; }
        /**
         * For Cross on a 2400 × 1080 view: x = 2400 - 0.24 × 1080 = 2140.8, y = 1080 - 0.195 ×
         * 1080 = 869.4.
         */
        private float cy(Control c) { return c.ay * H + c.oy * H; }
        /**
         * On 2400 × 1080 this gives min(1200 + 388.8, 2400 - 615.6) = 1588.8; on a narrower screen
         * the second term keeps the stick clear of the face buttons.
         */
        private float rightStickX() {
            return Math.min(0.5f * W + 0.36f * H, W - H * 0.57f);
        }

        // the field under a touch, a STICK_* code, or -1; a little
        // larger than the drawn controls
        private int hit(float x, float y) {
            // CONTROLS are tested first, so where they overlap the D-pad or a stick area, the
            // control wins.
            for (Control c : CONTROLS) {
                float rx = x - cx(c), ry = y - cy(c);
                float w = c.w * H * 0.5f, h = c.h * H * 0.5f;
                if (c.circle) {
                    // Circles accept a squared distance up to 1.3 times the squared radius, about
                    // 1.14 times the radius; pills accept 1.1 times the half width and 1.3 times
                    // the half height.
                    if (rx * rx + ry * ry <= w * w * 1.3f)
                        return c.field;
                } else if (Math.abs(rx) <= w * 1.1f &&
                        Math.abs(ry) <= h * 1.3f)
                    return c.field;
            }
            // The D-pad area is a square 0.125 H on each side of its centre, with a small dead
            // centre that falls through to the stick tests.
            float u = x / H - DPAD_X, v = y / H - DPAD_Y;
            if (Math.abs(u) <= 0.125f &&
                    Math.abs(v) <= 0.125f &&
                    Math.max(Math.abs(u), Math.abs(v)) > 0.015f)
                // the D-pad: the arm in the direction furthest off centre
                return Math.abs(u) >= Math.abs(v)
                        ? (u < 0 ? 6 : 7)
                        : (v < 0 ? 4 : 5);
            // The stick areas are 15% larger than the drawn wells.
            if (Math.hypot(x - H * LSTICK_X, y - H * LSTICK_Y) <= H * STICK_R * 1.15f)
                return STICK_LEFT;
            if (Math.hypot(x - rightStickX(), y - H * RSTICK_Y) <= H * STICK_R * 1.15f)
                return STICK_RIGHT;
            return -1;
        }

        @Override public boolean onTouchEvent(MotionEvent e) {
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN: {
                    downCode = hit(e.getX(), e.getY());
                    return true;
                }
                case MotionEvent.ACTION_UP: {
                    int up = hit(e.getX(), e.getY());
                    // A tap that starts and ends on empty space also matches, with -1 on both, and
                    // calls tapped(-1), which cancels a wait.
                    if (up == downCode) tapped(up);
                    downCode = -1;
                    return true;
                }
                case MotionEvent.ACTION_CANCEL:
                    downCode = -1;
                    return true;
            }
            return true;
        }

        /**
         * A stick tap queues its x field and then its y field, so the user pushes right and then
         * down in one two-step capture.
         */
        private void tapped(int code) {
            if (selected == null) return;
            if (code < 0) {
                if (target >= 0) stopWaiting();
                return;
            }
            if (code == STICK_LEFT) begin(16, 17);
            else if (code == STICK_RIGHT) begin(18, 19);
            else begin(code);
        }

        // fill: pulsing highlight while waiting, then brighter while
        // pressed, fainter when unset
        private int fillColour(boolean tracking, boolean pressed, boolean unset, float pulse) {
            // pulse runs 0..1, so the fill alpha runs between 70 and 150.
            if (tracking)
                return alpha(highlight, Math.round(70 + pulse * 80));
            return pressed ? 0x96ffffff
                : unset ? 0x1affffff : 0x37ffffff;
        }

        private int lineColour(boolean tracking, boolean pressed, boolean unset) {
            if (tracking) return lightHighlight;
            return pressed ? 0xf0ffffff
                : unset ? 0x5affffff
                : 0x96ffffff;
        }

        // faint when unset, white when SDL's own, highlight when changed
        private int labelColour(int field) {
            // unset is checked first, because s can be null and the equals call would fail on it.
            String s = sources[field];
            if (unset(field))
                return 0x80ffffff;
            return s.equals(defaults[field]) ? 0xd9ffffff
                : lightHighlight;
        }

        // centred text with a shadow, shrunk (to 60% at most) to fit maxWidth
        private void label(Canvas g, String s, float cx, float cy, float size,
                int colour, boolean bold, float maxWidth) {
            // With size 24, a 200 px text and maxWidth 150, the size becomes max(14.4, 150 × 24 /
            // 200) = 18; the baseline is moved down 0.36 of the size so the text sits centred on
            // cy.
            font.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            font.setTextSize(size);
            float textWidth = font.measureText(s);
            if (textWidth > maxWidth && textWidth > 0)
                font.setTextSize(Math.max(0.6f * size, maxWidth * size / textWidth));
            font.setColor(colour);
            font.setShadowLayer(Math.max(1, size * 0.08f), 0, Math.max(1, size * 0.05f), 0xc0000000);
            g.drawText(s, cx, cy + font.getTextSize() * 0.36f, font);
            font.clearShadowLayer();
        }

        // the face button symbols, stroked
        private void glyph(Canvas g, int which, float cx, float cy, float size,
                int colour, float line) {
            // size is half the glyph's extent for the cross and square and the radius for the
            // circle; the triangle is stretched a little so it looks as large as the others.
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(line);
            paint.setColor(colour);
            switch (which) {
                case GLYPH_CROSS:
                    g.drawLine(cx - size, cy - size, cx + size, cy + size, paint);
                    g.drawLine(cx - size, cy + size, cx + size, cy - size, paint);
                    break;
                case GLYPH_CIRCLE:
                    g.drawCircle(cx, cy, size, paint);
                    break;
                case GLYPH_SQUARE:
                    g.drawRect(cx - size, cy - size, cx + size, cy + size, paint);
                    break;
                case GLYPH_TRIANGLE:
                    path.reset();
                    path.moveTo(cx, cy - size * 1.10f);          // apex up
                    path.lineTo(cx + size * 1.05f, cy + size * 0.80f);
                    path.lineTo(cx - size * 1.05f, cy + size * 0.80f);
                    path.close();
                    g.drawPath(path, paint);
                    break;
            }
        }

        // a filled and outlined circle or pill
        private void shape(Canvas g, boolean circle, float cx, float cy, float w, float h,
                int fill, int line, float stroke) {
            // The fill and the outline use the same shape; rect, set for the fill, is reused for
            // the stroke.
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(fill);
            if (circle) {
                g.drawCircle(cx, cy, w * 0.5f, paint);
            } else {
                rect.set(cx - w * 0.5f, cy - h * 0.5f, cx + w * 0.5f, cy + h * 0.5f);
                g.drawRoundRect(rect, h * 0.5f, h * 0.5f, paint);
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(stroke);
            paint.setColor(line);
            if (circle) g.drawCircle(cx, cy, w * 0.5f, paint);
            else g.drawRoundRect(rect, h * 0.5f, h * 0.5f, paint);
        }

        @Override protected void onDraw(Canvas g) {
            g.drawColor(BG);

            // 2.5 px at a height of 1080, scaled with the height, but never under 1.5 px.
            float pw = Math.max(1.5f, H * 2.5f / 1080f);   // line width
            final boolean live = selected != null;
            // A 0..1 sine with a period of about 2π × 170 ≈ 1068 ms, shared by every control
            // waiting to be pressed.
            float beat = (float) Math.sin(SystemClock.uptimeMillis() / 170.0) * 0.5f + 0.5f;

            for (Control c : CONTROLS) {
                // At most one control has tracking set, since target holds a single field.
                boolean tracking = target == c.field;   // waiting for this one
                boolean pressed = live && active(c.field);
                boolean unset = unset(c.field);
                float ctrX = cx(c), ctrY = cy(c);
                float w = c.w * H, h = c.h * H;
                shape(g, c.circle, ctrX, ctrY, w, h,
                    fillColour(tracking, pressed, unset, beat),
                    lineColour(tracking, pressed, unset),
                    tracking ? pw * 2 : pw);
                // what the control is linked to, under its name or symbol
                final String linked = live
                        ? PadMapping.label(selected, sources[c.field]) : "";
                if (c.glyph != GLYPH_TEXT) {
                    float r = w * 0.5f;
                    // The symbol sits a little above centre to leave room for the linked label
                    // under it.
                    float gy = ctrY - 0.2f * r, gg = r * 0.3f;
                    // the symbol with a shadow
                    glyph(g, c.glyph, ctrX + pw, gy + pw, gg, 0xc8000000, pw * 1.5f);
                    glyph(g, c.glyph, ctrX, gy, gg, 0xebffffff, pw * 1.5f);
                    if (live) label(g, linked, ctrX, ctrY + r * 0.48f,
                            H * 0.022f, labelColour(c.field), false, w * 0.80f);
                } else if (c.circle) {
                    float s = w * 0.5f;
                    label(g, c.label, ctrX, ctrY - (live ? 0.25f * s : 0),
                            H * 0.028f, 0xebffffff, true, w * 0.80f);
                    if (live) label(g, linked, ctrX, ctrY + s * 0.45f,
                            H * 0.019f, labelColour(c.field), false, w * 0.85f);
                } else {
                    label(g, c.label, ctrX, ctrY - (live ? 0.20f * h : 0),
                            H * 0.028f, 0xebffffff, true, w * 0.85f);
                    if (live) label(g, linked, ctrX, ctrY + h * 0.26f,
                            H * 0.022f, labelColour(c.field), false, w * 0.85f);
                }
            }

            // the D-pad's four arms
            float dx = DPAD_X * H, dy = DPAD_Y * H;
            // d is the gap between each arm and the centre, 40% of the arm's half width.
            float arm = DPAD_ARM * H, dh = DPAD_WIDTH * H * 0.5f, d = 0.4f * dh;
            float[][] positions = new float[][] {
                { dx - dh, dy - arm, dx + dh, dy - d },   // up
                { dx - dh, dy + d, dx + dh, dy + arm },   // down
                { dx - arm, dy - dh, dx - d, dy + dh },   // left
                { dx + d, dy - dh, dx + arm, dy + dh },   // right
            };
            // Field numbers of the four arms, in the same up, down, left, right order as
            // positions.
            int[] dirs = { 4, 5, 6, 7 };
            for (int i = 0; i < 4; i++) {
                boolean tracking = target == dirs[i];
                boolean pressed = live && active(dirs[i]);
                boolean unset = unset(dirs[i]);
                rect.set(positions[i][0], positions[i][1],
                        positions[i][2], positions[i][3]);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(fillColour(tracking, pressed, unset, beat));
                g.drawRoundRect(rect, 0.35f * dh, 0.35f * dh, paint);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(tracking ? pw * 2 : pw);
                paint.setColor(lineColour(tracking, pressed, unset));
                g.drawRoundRect(rect, 0.35f * dh, 0.35f * dh, paint);
                if (live) label(g, PadMapping.label(selected, sources[dirs[i]]),
                        rect.centerX(), rect.centerY(), H * 0.019f, labelColour(dirs[i]), false, rect.width() * 0.92f);
            }

            // The left stick shows fields 16 and 17 and the right stick 18 and 19, the x and y of
            // each, as PROMPTS lists them.
            stick(g, H * LSTICK_X, H * LSTICK_Y, 16, 17, pw, beat, live);
            stick(g, rightStickX(), H * RSTICK_Y, 18, 19, pw, beat, live);

            // keep pulsing while waiting
            if (target >= 0) postInvalidateOnAnimation();
        }

        // one stick: its well, an arrow for the axis waited for, the
        // knob where the stick is, and its two links under it
        private void stick(Canvas g, float cx, float cy, int ax, int ay,
                float pw, float beat, boolean live) {
            // pr is the well's radius and p the knob's, both in parts of H.
            float pr = H * STICK_R, p = H * KNOB_R;
            boolean tracking = target == ax || target == ay;
            // The well is drawn faint only when both of its axes are unset.
            boolean unset = unset(ax) && unset(ay);
            float fx = live ? axisValue(sources[ax]) : 0;
            float fy = live ? axisValue(sources[ay]) : 0;
            // A stick pushed past PRESSED on either axis gets the pressed outline colour.
            boolean out = Math.abs(fx) > PRESSED || Math.abs(fy) > PRESSED;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(tracking ? alpha(highlight, Math.round(50 + beat * 60))
                : (unset ? 0x14ffffff : 0x2dffffff));
            g.drawCircle(cx, cy, pr, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(tracking ? pw * 2 : pw);
            paint.setColor(lineColour(tracking, out, unset));
            g.drawCircle(cx, cy, pr, paint);
            if (tracking) {
                // an arrow right for the x axis, down for the y axis
                paint.setStrokeWidth(pw * 2.5f);
                paint.setColor(lightHighlight);
                // horizontal is true while the x field is waited for; the two head strokes point
                // back from the tip.
                boolean horizontal = target == ax;
                float ex = cx + (horizontal ? pr * 0.85f : 0);
                float ey = cy + (horizontal ? 0 : pr * 0.85f);
                g.drawLine(cx, cy, ex, ey, paint);
                float hd = pr * 0.18f;
                if (horizontal) {
                    g.drawLine(ex, ey, ex - hd, ey - hd, paint);
                    g.drawLine(ex, ey, ex - hd, ey + hd, paint);
                } else {
                    g.drawLine(ex, ey, ex - hd, ey - hd, paint);
                    g.drawLine(ex, ey, ex + hd, ey - hd, paint);
                }
            }
            float travel = pr - p;
            float len = (float) Math.hypot(fx, fy);
            // Diagonals are pulled back onto the unit circle: fx = fy = 1 gives len 1.414 and
            // about 0.707 each, so the knob stays inside the well.
            if (len > 1) { fx /= len; fy /= len; }
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(tracking ? 0x78ffffff : 0xaaffffff);
            g.drawCircle(cx + fx * travel, cy + fy * travel, p, paint);
            if (live) {
                final String tag = PadMapping.label(selected, sources[ax])
                    + " \u00b7 " + PadMapping.label(selected, sources[ay]);
                // highlighted if either axis is changed from SDL's own
                boolean changedAny = labelColour(ax) == lightHighlight ||
                        labelColour(ay) == lightHighlight;
                // This picks the colour from both axes: highlighted if either is changed, faint
                // only if both are unset, white otherwise.
                int colour = changedAny ? lightHighlight
                        : unset ? 0x80ffffff : 0xd9ffffff;
                label(g, tag, cx, cy + pr + H * 0.032f,
                    H * 0.022f, colour, false, pr * 2.4f);
            }
        }
    }
}
