package dev.obterix.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowEnv.class)
public class GameActivityTest {
    private File dir;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        File ext = app.getExternalFilesDir(null);
        dir = ext != null ? ext : app.getFilesDir();
        ShadowEnv.env.clear();
        ReflectionHelpers.setStaticField(GameActivity.class, "logsRotated", false);
    }

    static void write(File f, String text) throws Exception {
        f.getParentFile().mkdirs();
        Files.writeString(f.toPath(), text);
    }

    private GameActivity start() {
        return Robolectric.buildActivity(GameActivity.class).setup().get();
    }

    @Test
    public void startsTheGameFromArgsAndEnvFiles() throws Exception {
        write(new File(dir, "args.txt"), "# the exe\n/data/u3/boot.bin\n\n--fast\n");
        write(new File(dir, "env.txt"), "A=1\nB=b=c\nBB_BUTTON_PROMPTS=1\n-HOME\n# C=3\n");
        write(new File(dir, "env-u3.txt"), "A=2\n");
        write(new File(dir, "bb-probe.log"), "now");
        write(new File(dir, "bb-probe-1.log"), "before");
        GameActivity a = start();

        assertArrayEquals(new String[] { "/data/u3/boot.bin", "--fast" }, a.getArguments());
        TextView shown = (TextView) ((android.view.ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("libraries: c++_shared SDL3 avutil swresample swscale avcodec avformat main\n"
                + "argv: /data/u3/boot.bin --fast", shown.getText().toString());
        String d = dir.getAbsolutePath();
        assertEquals("2", ShadowEnv.env.get("A"));
        assertEquals("b=c", ShadowEnv.env.get("B"));
        assertNull(ShadowEnv.env.get("HOME"));
        assertEquals("1", ShadowEnv.env.get("BB_BUTTON_PROMPTS"));
        assertEquals("f4b18264", ShadowEnv.env.get("BB_VELOCITY_PS"));
        assertEquals(d + "/home/.local/share", ShadowEnv.env.get("XDG_DATA_HOME"));
        assertEquals(d + "/loadexec.txt", ShadowEnv.env.get("BB_LOADEXEC_FILE"));
        assertEquals("now", Files.readString(new File(dir, "bb-probe-1.log").toPath()));
        assertEquals("before", Files.readString(new File(dir, "bb-probe-2.log").toPath()));
        assertFalse(new File(dir, "bb-probe.log").exists());

        a.setOrientationBis(800, 600, true, "Portrait");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, a.getRequestedOrientation());
    }
}
