// Small replacement for SDL3's SDLControllerManager, which no registry serves: only the member
// that BbSdlJoystick calls.
package org.libsdl.app;

import android.view.InputDevice;

public class SDLControllerManager {

    // Whether the input device with that id exists and is a joystick or gamepad.
    public static boolean isDeviceSDLJoystick(int deviceId) {
        InputDevice device = InputDevice.getDevice(deviceId);
        if (device == null) return false;
        int sources = device.getSources();
        return (sources & InputDevice.SOURCE_CLASS_JOYSTICK) != 0
                || (sources & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD;
    }
}
