package dev.obterix.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.hardware.input.InputManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.InputDeviceBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowEnv.class, qualifiers = "land")
public class ControllerSetupTest {
    private File dir;
    private InputManager input;
    private GameActivity game;
    private Dialog setup;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File ext = app.getExternalFilesDir(null);
        dir = ext != null ? ext : app.getFilesDir();
        GameActivityTest.write(new File(dir, "args.txt"), "x\n");
        input = app.getSystemService(InputManager.class);
        game = Robolectric.buildActivity(GameActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        // the open setup is a static of the app, which outlives the test
        if (setup != null) setup.dismiss();
    }

    // a gamepad with the face, shoulder and stick keys, two sticks and two triggers
    private void addPad(int id, String name, boolean hat) {
        InputDeviceBuilder b = InputDeviceBuilder.newBuilder().setId(id).setName(name)
                .setDescriptor("key-" + name.replace(' ', '-'))
                .setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK);
        int[] axes = { MotionEvent.AXIS_X, MotionEvent.AXIS_Y, MotionEvent.AXIS_Z, MotionEvent.AXIS_RZ };
        for (int axis : axes) b.addMotionRange(axis, InputDevice.SOURCE_JOYSTICK, -1, 1, 0, 0, 0);
        b.addMotionRange(MotionEvent.AXIS_LTRIGGER, InputDevice.SOURCE_JOYSTICK, 0, 1, 0, 0, 0);
        b.addMotionRange(MotionEvent.AXIS_RTRIGGER, InputDevice.SOURCE_JOYSTICK, 0, 1, 0, 0, 0);
        if (hat) {
            b.addMotionRange(MotionEvent.AXIS_HAT_X, InputDevice.SOURCE_JOYSTICK, -1, 1, 0, 0, 0);
            b.addMotionRange(MotionEvent.AXIS_HAT_Y, InputDevice.SOURCE_JOYSTICK, -1, 1, 0, 0, 0);
        }
        shadowOf(input).addInputDevice(b.build());
        shadowOf(input).addInputDeviceKeys(id, new int[] { KeyEvent.KEYCODE_BUTTON_A,
                KeyEvent.KEYCODE_BUTTON_B, KeyEvent.KEYCODE_BUTTON_X, KeyEvent.KEYCODE_BUTTON_Y,
                KeyEvent.KEYCODE_BUTTON_L1, KeyEvent.KEYCODE_BUTTON_R1, KeyEvent.KEYCODE_BUTTON_L2,
                KeyEvent.KEYCODE_BUTTON_START, KeyEvent.KEYCODE_BUTTON_SELECT,
                KeyEvent.KEYCODE_BUTTON_THUMBL, KeyEvent.KEYCODE_BUTTON_THUMBR });
    }

    private Dialog open() {
        game.openControllerSetup();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    private ViewGroup info() {
        ViewGroup screen = (ViewGroup) ((ViewGroup) setup.findViewById(android.R.id.content)).getChildAt(0);
        return (ViewGroup) screen.getChildAt(1);
    }

    private TextView deviceText() { return (TextView) info().getChildAt(1); }
    private String prompt() { return ((TextView) info().getChildAt(2)).getText().toString(); }

    private View pad() {
        return ((ViewGroup) ((ViewGroup) setup.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
    }

    private void click(String label) {
        ViewGroup buttons = (ViewGroup) info().getChildAt(3);
        for (int i = 0; i < buttons.getChildCount(); i++)
            if (((Button) buttons.getChildAt(i)).getText().toString().equals(label)) {
                buttons.getChildAt(i).performClick();
                return;
            }
        throw new AssertionError("no button " + label);
    }

    // a tap at a point of the pad given in parts of its height (see ControllerSetup's layout)
    private void tap(float ax, float ox, float ay, float oy) {
        View pad = pad();
        float x = ax * pad.getWidth() + ox * pad.getHeight(), y = ay * pad.getHeight() + oy * pad.getHeight();
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
    }

    private void key(int device, int action, int code) {
        long t = SystemClock.uptimeMillis();
        setup.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(t, t, action, code, 0, 0,
                device, 0, 0, InputDevice.SOURCE_GAMEPAD));
    }

    private void press(int device, int code) {
        key(device, KeyEvent.ACTION_DOWN, code);
        key(device, KeyEvent.ACTION_UP, code);
    }

    private void move(int device, int axis, float value) {
        MotionEvent.PointerProperties[] props = { new MotionEvent.PointerProperties() };
        MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords() };
        coords[0].setAxisValue(axis, value);
        long t = SystemClock.uptimeMillis();
        setup.getWindow().getDecorView().dispatchGenericMotionEvent(MotionEvent.obtain(t, t,
                MotionEvent.ACTION_MOVE, 1, props, coords, 0, 0, 1, 1, device, 0,
                InputDevice.SOURCE_JOYSTICK, 0));
    }

    private String[] sources() {
        return ReflectionHelpers.getField(setup, "sources");
    }

    private void later(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void setsUpAControllerAndStoresIt() throws Exception {
        addPad(5, "Pad One", false);
        addPad(6, "Pad Two", false);
        setup = open();
        assertTrue(setup.isShowing());
        assertSame(setup, open());   // a second call while it is up does nothing
        assertTrue(deviceText().getText().toString().startsWith("Pad Two   (2 of 2"));
        deviceText().performClick();
        assertTrue(deviceText().getText().toString().startsWith("Pad One   (1 of 2"));
        press(6, KeyEvent.KEYCODE_BUTTON_A);   // a press on the other pad switches to it
        assertTrue(deviceText().getText().toString().startsWith("Pad Two"));

        tap(1.00f, -0.240f, 1.00f, -0.195f);   // Cross
        assertTrue(prompt().startsWith("Press the button for Cross"));
        press(6, KeyEvent.KEYCODE_BUTTON_Y);
        assertTrue(prompt(), prompt().contains("Cross: Y (Triangle took A)"));
        assertTrue(Files.readString(new File(dir, "controllers.txt").toPath())
                .startsWith("key-Pad-Two,Pad Two,a:b3,b:b1,x:b2,y:b0,leftshoulder:b9,"));

        click("Done");
        assertFalse(setup.isShowing());
        setup = open();
        assertEquals("b3", sources()[0]);
        assertEquals("b0", sources()[3]);
    }

    @Test
    public void eachKindOfInputAnswers() {
        addPad(7, "Hat Pad", true);
        setup = open();
        tap(0, 0.22f, 0, 0.39f);   // D-pad up, given by the hat
        move(7, MotionEvent.AXIS_HAT_Y, -1);
        assertEquals("b11", sources()[4]);

        tap(0, 0.14f, 0, 0.085f);   // L2: a trigger key answers once let go
        key(7, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_L2);
        assertTrue(prompt().endsWith("Got it: let go."));
        key(7, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_L2);
        later(300);
        assertEquals("b15", sources()[10]);

        tap(0, 0.28f, 0, 0.70f);   // the left stick: x pushed right, then y pushed up
        move(7, MotionEvent.AXIS_X, 0.9f);
        move(7, MotionEvent.AXIS_X, 0);
        assertEquals("a0", sources()[16]);
        move(7, MotionEvent.AXIS_Y, -0.9f);
        move(7, MotionEvent.AXIS_Y, 0);
        assertEquals("a1~", sources()[17]);

        tap(1.00f, -0.240f, 1.00f, -0.195f);
        key(7, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_Q);
        assertTrue(prompt().endsWith(" is no gamepad button for the game (a keyboard's key)."));
    }

    @Test
    public void anAxisAnswersOnlyOnceItsRestIsLearned() {
        addPad(8, "Pad", false);
        setup = open();
        tap(0, 0.14f, 0, 0.200f);   // L1
        move(8, MotionEvent.AXIS_RTRIGGER, 0.8f);   // first seen pressed: no rest yet
        move(8, MotionEvent.AXIS_RTRIGGER, 0);
        move(8, MotionEvent.AXIS_RTRIGGER, 1);
        move(8, MotionEvent.AXIS_RTRIGGER, 0);
        assertEquals("b9", sources()[8]);
        later(500);   // still at its low end: that is its rest now
        move(8, MotionEvent.AXIS_RTRIGGER, 1);
        move(8, MotionEvent.AXIS_RTRIGGER, 0);
        assertEquals("a5", sources()[8]);
        assertEquals("b9", sources()[11]);   // R2 had the axis and takes L1's button
        assertTrue(prompt().endsWith("L1: RTRIGGER (R2 took LB)"));
    }

    @Test
    public void setUpAllThenReset() throws Exception {
        addPad(9, "Pad", false);
        setup = open();
        click("Set up all");
        assertTrue(prompt().startsWith("1 of 20: Press the button for Cross"));
        click("Skip");
        assertTrue(prompt().startsWith("2 of 20: Press the button for Circle"));
        click("Clear");
        assertNull(sources()[1]);
        assertTrue(prompt().endsWith("Circle: not set"));
        click("Cancel");
        assertTrue(prompt().startsWith("Tap a control"));
        assertTrue(Files.readString(new File(dir, "controllers.txt").toPath()).startsWith("key-Pad,Pad,a:b0,x:b2,"));

        click("Reset");
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Back to its own layout (SDL's mapping of this controller).",
                shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("b1", sources()[1]);
        assertEquals("", Files.readString(new File(dir, "controllers.txt").toPath()));
        assertTrue(prompt().endsWith("Reset."));
    }
}
