/*
 * Offers SDL joystick helpers as static calls. They check whether a device id is an SDL joystick
 * and split a device's joystick motion ranges into hat and other axes. Descriptor, button-mask and
 * axis-mask queries go to one shared SDLJoystickHandler, and axisMask takes the axis list that
 * axes fills.
 */
package org.libsdl.app;

import android.view.InputDevice;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class BbSdlJoystick {

    private static final SDLJoystickHandler handler = new SDLJoystickHandler();

    private BbSdlJoystick() {
        // static helper only
    }

    public static boolean isJoystick(int deviceId) {
        return SDLControllerManager.isDeviceSDLJoystick(deviceId);
    }

    public static void axes(
            InputDevice device,
            List<InputDevice.MotionRange> axisRanges,
            List<InputDevice.MotionRange> hatRanges) {
        // Sorts a new list, so the device's own list keeps its order; the comparator sets which
        // range wins for a repeated axis.
        List<InputDevice.MotionRange> ranges = new ArrayList<>(device.getMotionRanges());
        Collections.sort(ranges, new SDLJoystickHandler.RangeComparator());

        Set<Integer> processed = new HashSet<>();
        for (InputDevice.MotionRange range : ranges) {
            // Only joystick-class ranges are recorded in processed, and add returns false for an
            // axis already seen, so each axis is kept once. Both output lists are only appended
            // to, never cleared.
            if ((range.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) != 0
                    && processed.add(range.getAxis())) {
                if (range.getAxis() == MotionEvent.AXIS_HAT_X
                        || range.getAxis() == MotionEvent.AXIS_HAT_Y) {
                    hatRanges.add(range);
                } else {
                    axisRanges.add(range);
                }
            }
        }
    }

    public static String descriptor(InputDevice device) {
        return handler.getJoystickDescriptor(device);
    }

    public static int buttonMask(InputDevice device) {
        return handler.getButtonMask(device);
    }

    public static int axisMask(List<InputDevice.MotionRange> axisRanges) {
        return handler.getAxisMask(axisRanges);
    }
}
