// Small replacement for SDL3's SDLJoystickHandler, which no registry serves: only the members
// that BbSdlJoystick calls. Button and axis bits follow SDL's gamepad numbering (button 0 south,
// 1 east, 2 west, 3 north, 4 back, 5 guide, 6 start, 7 left stick, 8 right stick, 9 left
// shoulder, 10 right shoulder, 11..14 D-pad up, down, left, right; axis 0 left x, 1 left y,
// 2 right x, 3 right y, 4 left trigger, 5 right trigger). Past the gamepad's buttons come the
// numbers that SDL's Android joystick gives other pad keys: 15 L2, 16 R2, 17 C, 18 Z, and from
// 20 the numbered buttons (as many as an int's bits hold).
package org.libsdl.app;

import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.Comparator;
import java.util.List;

public class SDLJoystickHandler {

    // the keys that stand for each SDL gamepad button, by button number
    private static final int[][] BUTTON_KEYS = {
        { KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_DPAD_CENTER },
        { KeyEvent.KEYCODE_BUTTON_B },
        { KeyEvent.KEYCODE_BUTTON_X },
        { KeyEvent.KEYCODE_BUTTON_Y },
        { KeyEvent.KEYCODE_BUTTON_SELECT, KeyEvent.KEYCODE_BACK },
        { KeyEvent.KEYCODE_BUTTON_MODE },
        { KeyEvent.KEYCODE_BUTTON_START, KeyEvent.KEYCODE_MENU },
        { KeyEvent.KEYCODE_BUTTON_THUMBL },
        { KeyEvent.KEYCODE_BUTTON_THUMBR },
        { KeyEvent.KEYCODE_BUTTON_L1 },
        { KeyEvent.KEYCODE_BUTTON_R1 },
        { KeyEvent.KEYCODE_DPAD_UP },
        { KeyEvent.KEYCODE_DPAD_DOWN },
        { KeyEvent.KEYCODE_DPAD_LEFT },
        { KeyEvent.KEYCODE_DPAD_RIGHT },
        { KeyEvent.KEYCODE_BUTTON_L2 },
        { KeyEvent.KEYCODE_BUTTON_R2 },
        { KeyEvent.KEYCODE_BUTTON_C },
        { KeyEvent.KEYCODE_BUTTON_Z },
        {},
        { KeyEvent.KEYCODE_BUTTON_1 }, { KeyEvent.KEYCODE_BUTTON_2 },
        { KeyEvent.KEYCODE_BUTTON_3 }, { KeyEvent.KEYCODE_BUTTON_4 },
        { KeyEvent.KEYCODE_BUTTON_5 }, { KeyEvent.KEYCODE_BUTTON_6 },
        { KeyEvent.KEYCODE_BUTTON_7 }, { KeyEvent.KEYCODE_BUTTON_8 },
        { KeyEvent.KEYCODE_BUTTON_9 }, { KeyEvent.KEYCODE_BUTTON_10 },
        { KeyEvent.KEYCODE_BUTTON_11 }, { KeyEvent.KEYCODE_BUTTON_12 },
    };

    // the Android axes that stand for each SDL gamepad axis, by axis number
    private static final int[][] AXES = {
        { MotionEvent.AXIS_X },
        { MotionEvent.AXIS_Y },
        { MotionEvent.AXIS_Z, MotionEvent.AXIS_RX },
        { MotionEvent.AXIS_RZ, MotionEvent.AXIS_RY },
        { MotionEvent.AXIS_LTRIGGER, MotionEvent.AXIS_BRAKE },
        { MotionEvent.AXIS_RTRIGGER, MotionEvent.AXIS_GAS },
    };

    // A stable key for the controller: its descriptor, or its name when it has none.
    public String getJoystickDescriptor(InputDevice device) {
        String desc = device.getDescriptor();
        return desc != null && !desc.isEmpty() ? desc : device.getName();
    }

    // One bit per SDL gamepad button that the device has a key for.
    public int getButtonMask(InputDevice device) {
        int mask = 0;
        for (int b = 0; b < BUTTON_KEYS.length; b++)
            for (boolean has : device.hasKeys(BUTTON_KEYS[b]))
                if (has) mask |= 1 << b;
        return mask;
    }

    // One bit per SDL gamepad axis that the given ranges provide.
    public int getAxisMask(List<InputDevice.MotionRange> ranges) {
        int mask = 0;
        for (InputDevice.MotionRange range : ranges)
            for (int a = 0; a < AXES.length; a++)
                for (int axis : AXES[a])
                    if (range.getAxis() == axis) mask |= 1 << a;
        return mask;
    }

    // Orders axis ranges by axis id, but with the left trigger (BRAKE) before the right (GAS),
    // so that the usual pairs sit side by side.
    public static class RangeComparator implements Comparator<InputDevice.MotionRange> {
        @Override
        public int compare(InputDevice.MotionRange a, InputDevice.MotionRange b) {
            return Integer.compare(order(a.getAxis()), order(b.getAxis()));
        }

        private static int order(int axis) {
            if (axis == MotionEvent.AXIS_GAS) return MotionEvent.AXIS_BRAKE;
            if (axis == MotionEvent.AXIS_BRAKE) return MotionEvent.AXIS_GAS;
            return axis;
        }
    }
}
