package dev.obterix.game;

import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.libsdl.app.BbSdlJoystick;

/** The controller setups the game reads: for each controller, which of its
    buttons or axes serves each field (in ControllerSetup's order), stored
    in controllers.txt in SDL's gamepad mapping form.

    A source is an SDL mapping term: "bN" SDL button N, "aN" axis N (an
    index into Device.axes), "aN~" the axis reversed, "+aN" / "-aN" one
    half of it. */
final class PadMapping {
    static final int COUNT = 20;

    // what a person reads, as in "Cross: A"
    static final String[] NAMES = {
        "Cross", "Circle", "Square", "Triangle",
        "D-pad up", "D-pad down", "D-pad left", "D-pad right",
        "L1", "R1", "L2", "R2", "L3", "R3", "Options", "Touch pad",
        "Left stick x", "Left stick y", "Right stick x", "Right stick y"
    };

    // SDL's element names for the fields, as written in controllers.txt
    private static final String[] ELEMENTS = {
        "a", "b", "x", "y", "dpup", "dpdown", "dpleft", "dpright",
        "leftshoulder", "rightshoulder", "lefttrigger", "righttrigger",
        "leftstick", "rightstick", "start", "back",
        "leftx", "lefty", "rightx", "righty"
    };

    // SDL's standard gamepad source of each field: the button number or,
    // for the triggers and sticks, the axis number in SDL's masks
    private static final String[] STANDARD = {
        "b0", "b1", "b2", "b3", "b11", "b12", "b13", "b14",
        "b9", "b10", "a4", "a5", "b7", "b8", "b6", "b4",
        "a0", "a1", "a2", "a3"
    };

    // SDL's names of its gamepad buttons 0..18 (19 is unused; 20..35 are
    // the numbered buttons 1..16)
    private static final String[] BUTTONS = {
        "A", "B", "X", "Y", "Back", "Guide", "Start", "LS", "RS", "LB", "RB",
        "Up", "Down", "Left", "Right", "L2", "R2", "C", "Z"
    };

    /** An attached SDL joystick. */
    static final class Device {
        int id;
        String name;
        String key;          // the stable key its setup is stored under
        int buttons;         // SDL's button mask of its keys
        int axisMask;        // SDL's axis mask of its axes
        final List<InputDevice.MotionRange> axes = new ArrayList<>();
        final List<InputDevice.MotionRange> hats = new ArrayList<>();
    }

    /** A stored setup: the controller's name and a source per field. */
    static final class Entry {
        String name;
        final String[] sources = new String[COUNT];
    }

    static List<Device> devices() {
        List<Device> out = new ArrayList<>();
        for (int id : InputDevice.getDeviceIds()) {
            InputDevice in = InputDevice.getDevice(id);
            if (in == null || !BbSdlJoystick.isJoystick(id)) continue;
            Device d = new Device();
            d.id = id;
            d.name = in.getName();
            d.key = BbSdlJoystick.descriptor(in);
            BbSdlJoystick.axes(in, d.axes, d.hats);
            d.buttons = BbSdlJoystick.buttonMask(in);
            d.axisMask = BbSdlJoystick.axisMask(d.axes);
            out.add(d);
        }
        return out;
    }

    // the N of a source, -1 for none
    static int number(String s) {
        if (s == null) return -1;
        String n = s.replaceFirst("^[+-]?[ab]", "").replaceFirst("~$", "");
        try { return n.equals(s) ? -1 : Integer.parseInt(n); }
        catch (NumberFormatException e) { return -1; }
    }

    static boolean isAxis(String s) {
        return s != null && s.matches("[+-]?a\\d+~?");
    }

    static boolean isHalf(String s) {
        return isAxis(s) && (s.startsWith("+") || s.startsWith("-"));
    }

    static boolean isReversed(String s) {
        return isAxis(s) && s.endsWith("~");
    }

    // a hat D-pad answers as buttons 11..14 (see ControllerSetup.held)
    private static boolean hasButton(Device d, int n) {
        return (n < 32 && (d.buttons & (1 << n)) != 0)
                || (n >= 11 && n <= 14 && d.hats.size() >= 2);
    }

    static boolean exists(Device d, String s) {
        int n = number(s);
        if (d == null || n < 0) return false;
        return isAxis(s) ? n < d.axes.size() : hasButton(d, n);
    }

    // whether two sources use the same input; the two halves of one axis
    // do not overlap each other
    static boolean overlaps(String a, String b) {
        if (a == null || b == null || isAxis(a) != isAxis(b) || number(a) != number(b))
            return false;
        return !(isHalf(a) && isHalf(b) && a.charAt(0) != b.charAt(0));
    }

    // stick fields take whole axes only, the others any button or axis
    static boolean fits(int field, String s) {
        if (number(s) < 0) return false;
        return !isStick(field) || (isAxis(s) && !isHalf(s));
    }

    static boolean isStick(int field) {
        return field >= 16 && field <= 19;
    }

    static boolean isTrigger(int field) {
        return field == 10 || field == 11;
    }

    // the text drawn on the pad for a source
    static String label(Device d, String s) {
        if (!exists(d, s)) return "\u2013";
        int n = number(s);
        if (!isAxis(s))
            return n < BUTTONS.length ? BUTTONS[n] : "Button " + (n - 19);
        String axis = MotionEvent.axisToString(d.axes.get(n).getAxis()).replace("AXIS_", "");
        if (isHalf(s)) return s.charAt(0) + axis;
        return isReversed(s) ? axis + " reversed" : axis;
    }

    // the SDL gamepad button that SDL3's Android joystick gives a key, or -1
    static int sdlButton(int keyCode, int scanCode) {
        // a pad key the system knows no key code for: Linux's gamepad
        // buttons BTN_SOUTH (304) .. BTN_THUMBR (318), as Android's
        // generic key layout names them
        if (keyCode == KeyEvent.KEYCODE_UNKNOWN && scanCode >= 304 && scanCode <= 318)
            keyCode = LINUX_BUTTONS[scanCode - 304];
        switch (keyCode) {
            case KeyEvent.KEYCODE_BUTTON_A:
            case KeyEvent.KEYCODE_DPAD_CENTER: return 0;
            case KeyEvent.KEYCODE_BUTTON_B: return 1;
            case KeyEvent.KEYCODE_BUTTON_X: return 2;
            case KeyEvent.KEYCODE_BUTTON_Y: return 3;
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_BUTTON_SELECT: return 4;
            case KeyEvent.KEYCODE_BUTTON_MODE: return 5;
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_BUTTON_START: return 6;
            case KeyEvent.KEYCODE_BUTTON_THUMBL: return 7;
            case KeyEvent.KEYCODE_BUTTON_THUMBR: return 8;
            case KeyEvent.KEYCODE_BUTTON_L1: return 9;
            case KeyEvent.KEYCODE_BUTTON_R1: return 10;
            case KeyEvent.KEYCODE_DPAD_UP: return 11;
            case KeyEvent.KEYCODE_DPAD_DOWN: return 12;
            case KeyEvent.KEYCODE_DPAD_LEFT: return 13;
            case KeyEvent.KEYCODE_DPAD_RIGHT: return 14;
            case KeyEvent.KEYCODE_BUTTON_L2: return 15;
            case KeyEvent.KEYCODE_BUTTON_R2: return 16;
            case KeyEvent.KEYCODE_BUTTON_C: return 17;
            case KeyEvent.KEYCODE_BUTTON_Z: return 18;
        }
        // the numbered buttons 1..16 are SDL's 20..35
        if (keyCode >= KeyEvent.KEYCODE_BUTTON_1 && keyCode <= KeyEvent.KEYCODE_BUTTON_16)
            return keyCode - KeyEvent.KEYCODE_BUTTON_1 + 20;
        return -1;
    }

    private static final int[] LINUX_BUTTONS = {
        KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_B, KeyEvent.KEYCODE_BUTTON_C,
        KeyEvent.KEYCODE_BUTTON_X, KeyEvent.KEYCODE_BUTTON_Y, KeyEvent.KEYCODE_BUTTON_Z,
        KeyEvent.KEYCODE_BUTTON_L1, KeyEvent.KEYCODE_BUTTON_R1,
        KeyEvent.KEYCODE_BUTTON_L2, KeyEvent.KEYCODE_BUTTON_R2,
        KeyEvent.KEYCODE_BUTTON_SELECT, KeyEvent.KEYCODE_BUTTON_START,
        KeyEvent.KEYCODE_BUTTON_MODE, KeyEvent.KEYCODE_BUTTON_THUMBL,
        KeyEvent.KEYCODE_BUTTON_THUMBR
    };

    // SDL's own layout of the controller, used when it has no mapping for
    // it: the standard source on each field whose button or axis SDL's
    // masks say the controller has
    static String[] defaults(Device d) {
        String[] out = new String[COUNT];
        for (int f = 0; f < COUNT; f++) {
            int n = number(STANDARD[f]);
            boolean has = isAxis(STANDARD[f]) ? (d.axisMask & (1 << n)) != 0 : hasButton(d, n);
            if (has) out[f] = STANDARD[f];
        }
        return out;
    }

    // the setups in dir's controllers.txt by controller key; none if the
    // file is missing
    static Map<String, Entry> load(File dir) {
        Map<String, Entry> out = new LinkedHashMap<>();
        try (BufferedReader r = new BufferedReader(new FileReader(new File(dir, "controllers.txt")))) {
            for (String l; (l = r.readLine()) != null; ) {
                String[] parts = l.trim().split(",");
                if (parts.length < 2 || parts[0].isEmpty() || parts[0].startsWith("#")) continue;
                Entry e = new Entry();
                e.name = parts[1];
                for (int i = 2; i < parts.length; i++) {
                    int colon = parts[i].indexOf(':');
                    if (colon < 0) continue;
                    int f = List.of(ELEMENTS).indexOf(parts[i].substring(0, colon));
                    if (f >= 0) e.sources[f] = parts[i].substring(colon + 1);
                }
                out.put(parts[0], e);
            }
        } catch (IOException ignored) {}
        return out;
    }

    // writes every setup to dir's controllers.txt; false if it cannot
    static boolean save(File dir, Map<String, Entry> entries) {
        try (Writer w = new FileWriter(new File(dir, "controllers.txt"))) {
            for (Map.Entry<String, Entry> e : entries.entrySet()) {
                // a comma would end SDL's key or name field early
                StringBuilder line = new StringBuilder(e.getKey().replace(',', ' '))
                        .append(',').append(String.valueOf(e.getValue().name).replace(',', ' '));
                for (int f = 0; f < COUNT; f++)
                    if (e.getValue().sources[f] != null)
                        line.append(',').append(ELEMENTS[f]).append(':').append(e.getValue().sources[f]);
                w.write(line.append('\n').toString());
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private PadMapping() {}
}
