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

        // the band at the right edge kept from back gestures: 4% of the width, 200dp tall
        android.view.View decor = a.getWindow().getDecorView();
        decor.layout(0, 0, 2400, 1080);
        assertEquals(List.of(new android.graphics.Rect(2304, 440, 2400, 640)),
                decor.getSystemGestureExclusionRects());
        a.setOrientationBis(800, 600, true, "Portrait");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, a.getRequestedOrientation());
    }

    @Test
    public void loadexecPicksTheGameAndDerivesItsArgs() throws Exception {
        write(new File(dir, "loadexec.txt"), "/g/BIG2.ELF\n# kept\n-x\n");
        write(new File(dir, "args.txt"), "/g/boot.bin\n--content-profile\nold.bin\n--patches\np\n-v\n");
        write(new File(dir, "u2/boot-linked.bin"), "");
        GameActivity a = start();

        String d = dir.getAbsolutePath();
        assertArrayEquals(new String[] { d + "/u2/boot-linked.bin", "--content-profile",
                d + "/u2/content.bin", "-v", "--guest-argv", d + "/guest-argv.txt" }, a.getArguments());
        // for u2/u3 only the exe goes on as guest argv
        assertEquals("/g/BIG2.ELF\n", Files.readString(new File(dir, "guest-argv.txt").toPath()));
        assertFalse(new File(dir, "loadexec.txt").exists());
        assertTrue(new File(dir, "loadexec-last.txt").isFile());
    }

    @Test
    public void loadexecRules() throws Exception {
        // per-game args win over derived ones
        write(new File(dir, "loadexec.txt"), "BIG3.ELF\n");
        write(new File(dir, "args-u3.txt"), "own\n");
        write(new File(dir, "args.txt"), "shared\n");
        write(new File(dir, "u3/boot-linked.bin"), "");
        assertEquals("own", start().getArguments()[0]);

        // a bare exe name is u1, which keeps its "#" lines as guest argv and reads env-u1.txt
        write(new File(dir, "loadexec.txt"), "game.elf\n# one\n");
        write(new File(dir, "args-u1.txt"), "u1\n");
        write(new File(dir, "env-u1.txt"), "G=1\n");
        assertEquals("u1", start().getArguments()[0]);
        assertEquals("game.elf\n# one\n", Files.readString(new File(dir, "guest-argv.txt").toPath()));
        assertEquals("1", ShadowEnv.env.get("G"));
    }

    @Test
    public void noArgumentsHandOverToTheLauncher() {
        GameActivity a = start();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(Launcher.class.getName(), next.getComponent().getClassName());
        assertTrue(a.isFinishing());
        assertTrue(ShadowEnv.env.isEmpty());
    }

    @Test
    public void anEmptyProbeLogIsNotRotated() throws Exception {
        write(new File(dir, "args.txt"), "x\n");
        write(new File(dir, "bb-probe.log"), "");
        write(new File(dir, "bb-probe-1.log"), "old");
        start();
        assertTrue(new File(dir, "bb-probe.log").isFile());
        assertEquals("old", Files.readString(new File(dir, "bb-probe-1.log").toPath()));
    }

    @Test
    public void restartKillsWaitsAndStartsAFreshTask() throws Exception {
        write(new File(dir, "args.txt"), "x\n");
        GameActivity a = start();
        a.restartApp();
        Intent restart = shadowOf(a).getNextStartedActivity();
        assertEquals(GameActivity.Restart.class.getName(), restart.getComponent().getClassName());
        assertEquals(android.os.Process.myPid(), restart.getIntExtra("pid", 0));

        // the old process: one that goes away after a moment
        Process old = new ProcessBuilder("sleep", "0.4").start();
        restart.putExtra("pid", (int) old.pid());
        ActivityController<GameActivity.Restart> c =
                Robolectric.buildActivity(GameActivity.Restart.class, restart);
        SecurityManager was = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission p) {}
            @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
        });
        long t0 = System.nanoTime();
        try {
            c.create();
            throw new AssertionError("Restart did not exit");
        } catch (SecurityException expected) {
            assertEquals("exit 0", expected.getMessage());
        } finally {
            System.setSecurityManager(was);
        }
        assertTrue(ShadowProcess.wasKilled((int) old.pid()));
        assertTrue((System.nanoTime() - t0) / 1_000_000 >= 300);
        assertFalse(old.isAlive());
        Intent game = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, game.getFlags());
    }

    @Test
    public void finishTaskFromTheGameThread() throws Exception {
        write(new File(dir, "args.txt"), "x\n");
        GameActivity a = start();
        Thread game = new Thread(a::finishTask);
        game.start();
        while (game.isAlive()) shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
    }
}
