/*
 * Robolectric tests of PadMapping. They cover its reading of sources in SDL terms ("b" for a
 * button, "a" for an axis, a leading "+" or "-" for one half of an axis, a trailing "~" for a
 * reversed axis) and the turning of key codes into SDL button numbers. They also check the
 * defaults, existence checks and labels for a device registered with the shadow InputManager, and
 * the save and load round trip of controllers.txt. `pad` builds each device and reads it back
 * through `PadMapping.devices()`, so those tests also go through the device listing.
 */
package dev.obterix.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.input.InputManager;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.io.File;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.InputDeviceBuilder;

@RunWith(RobolectricTestRunner.class)
public class PadMappingTest {

    // a joystick with the given axes and keys, as PadMapping.devices() lists it
    private static PadMapping.Device pad(int[] axes, int... keys) {
        // Device and keys share the id 3; each test runs on a fresh application, so exactly one
        // device is listed.
        InputManager im = RuntimeEnvironment.getApplication().getSystemService(InputManager.class);
        InputDeviceBuilder b = InputDeviceBuilder.newBuilder().setId(3).setName("P").setDescriptor("d")
                .setSources(InputDevice.SOURCE_JOYSTICK);
        // Each axis gets a range from -1 to 1 on the joystick source.
        for (int axis : axes) b.addMotionRange(axis, InputDevice.SOURCE_JOYSTICK, -1, 1, 0, 0, 0);
        shadowOf(im).addInputDevice(b.build());
        shadowOf(im).addInputDeviceKeys(3, keys);
        List<PadMapping.Device> found = PadMapping.devices();
        assertEquals(1, found.size());
        return found.get(0);
    }

    @Test
    public void sourcesAreReadAsSdlTerms() {
        // `number` takes the digits around the prefix and suffix: "-a3" gives 3 and "a2~" gives 2.
        // Null or an unknown letter gives -1.
        assertEquals(12, PadMapping.number("b12"));
        assertEquals(3, PadMapping.number("-a3"));
        assertEquals(2, PadMapping.number("a2~"));
        assertEquals(-1, PadMapping.number(null));
        assertEquals(-1, PadMapping.number("x1"));
        // A signed axis is a half axis and not reversed; a "~" axis is reversed and not a half.
        assertTrue(PadMapping.isAxis("+a1") && PadMapping.isHalf("+a1") && !PadMapping.isReversed("+a1"));
        assertTrue(PadMapping.isReversed("a1~") && !PadMapping.isHalf("a1~"));
        assertFalse(PadMapping.isAxis("b1") || PadMapping.isAxis(null) || PadMapping.isHalf(null));

        // A whole axis overlaps either of its halves and a half overlaps itself, but opposite
        // halves, an axis and a button, or null never overlap.
        assertTrue(PadMapping.overlaps("a1", "-a1"));
        assertTrue(PadMapping.overlaps("+a1", "+a1"));
        assertFalse(PadMapping.overlaps("+a1", "-a1"));
        assertFalse(PadMapping.overlaps("a1", "b1"));
        assertFalse(PadMapping.overlaps(null, null));
        // Going by these asserts, slot 16 takes a whole axis but neither a half nor (like slot 17)
        // a button, slot 10 takes both a half and a button, and null fits no slot.
        assertTrue(PadMapping.fits(16, "a0~"));
        assertFalse(PadMapping.fits(16, "+a0") || PadMapping.fits(17, "b0") || PadMapping.fits(0, null));
        assertTrue(PadMapping.fits(10, "+a0") && PadMapping.fits(10, "b15"));
    }

    @Test
    public void sdlButtonsOfKeys() {
        // Pad key codes map directly to SDL buttons: A gives 0, START gives 6, L2 gives 15 and
        // BUTTON_16 gives 35.
        assertEquals(0, PadMapping.sdlButton(KeyEvent.KEYCODE_BUTTON_A, 0));
        assertEquals(6, PadMapping.sdlButton(KeyEvent.KEYCODE_BUTTON_START, 0));
        assertEquals(15, PadMapping.sdlButton(KeyEvent.KEYCODE_BUTTON_L2, 0));
        assertEquals(35, PadMapping.sdlButton(KeyEvent.KEYCODE_BUTTON_16, 0));
        // Only for KEYCODE_UNKNOWN does the scan code decide; scan code 30 maps to nothing.
        assertEquals(3, PadMapping.sdlButton(KeyEvent.KEYCODE_UNKNOWN, 308));   // BTN_NORTH
        // A key that is not a pad key gives -1 whatever its scan code.
        assertEquals(-1, PadMapping.sdlButton(KeyEvent.KEYCODE_Q, 16));
        assertEquals(-1, PadMapping.sdlButton(KeyEvent.KEYCODE_UNKNOWN, 30));
    }

    @Test
    public void defaultsAndExistsFollowTheMasks() {
        PadMapping.Device d = pad(new int[] { MotionEvent.AXIS_X, MotionEvent.AXIS_Y },
                KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_DPAD_UP);
        // Of the 20 slots, only those the device can fill get a default: A in slot 0, DPAD_UP as
        // button 11 in slot 4, and axes X and Y as a0 and a1 in slots 16 and 17.
        assertArrayEquals(new String[] { "b0", null, null, null, "b11", null, null, null, null, null,
                null, null, null, null, null, null, "a0", "a1", null, null }, PadMapping.defaults(d));
        assertTrue(PadMapping.exists(d, "a1") && PadMapping.exists(d, "b11"));
        // Only sources the device has exist: a2, b12 and null are missing.
        assertFalse(PadMapping.exists(d, "a2") || PadMapping.exists(d, "b12") || PadMapping.exists(d, null));
        assertEquals("A", PadMapping.label(d, "b0"));
        assertEquals("-Y", PadMapping.label(d, "-a1"));
        assertEquals("X reversed", PadMapping.label(d, "a0~"));
        // A source that does not exist is labelled with an en dash.
        assertEquals("\u2013", PadMapping.label(d, "b12"));
    }

    @Test
    public void aHatGivesTheDpadButtons() {
        PadMapping.Device d = pad(new int[] { MotionEvent.AXIS_HAT_X, MotionEvent.AXIS_HAT_Y });
        // The hat axes are not listed as axes, but they do provide the d-pad buttons.
        assertTrue(d.axes.isEmpty());
        assertTrue(PadMapping.exists(d, "b14"));
        assertFalse(PadMapping.exists(d, "b0"));
        // With a hat, slot 5 defaults to b12, while b0 is missing because the device has no keys.
        assertEquals("b12", PadMapping.defaults(d)[5]);
    }

    @Test
    public void controllersTxtRoundTrip() throws Exception {
        File dir = Files.createTempDirectory("pads").toFile();
        // A folder without controllers.txt loads as an empty map.
        assertTrue(PadMapping.load(dir).isEmpty());
        PadMapping.Entry e = new PadMapping.Entry();
        e.name = "Pad, wired";
        e.sources[0] = "b1";
        e.sources[11] = "+a5";
        e.sources[19] = "a3~";
        Map<String, PadMapping.Entry> all = new LinkedHashMap<>();
        all.put("abc", e);
        assertTrue(PadMapping.save(dir, all));
        // Each line holds the key, the name with its comma turned into a space (hence two spaces),
        // then only the filled slots in slot order as name:source.
        assertEquals("abc,Pad  wired,a:b1,righttrigger:+a5,righty:a3~\n",
                Files.readString(new File(dir, "controllers.txt").toPath()));
        PadMapping.Entry back = PadMapping.load(dir).get("abc");
        assertEquals("Pad  wired", back.name);
        // Empty slots come back as null, so the whole array matches.
        assertArrayEquals(e.sources, back.sources);
        assertNull(back.sources[1]);

        // `save` reports failure with false instead of throwing when the target is a file.
        assertFalse(PadMapping.save(new File(dir, "controllers.txt"), all));   // not a folder
    }
}
