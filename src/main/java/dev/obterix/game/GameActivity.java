package dev.obterix.game;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.system.Os;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.libsdl.app.SDLActivity;

// SDL3 entry point. Before super.onCreate it builds the process argv from
// loadexec.txt / args*.txt and presets the environment (defaults plus
// env.txt / env-<game>.txt) so the native side sees them at startup.
public class GameActivity extends SDLActivity {
    private final List<String> bootArgs = new ArrayList<>();

    // The game's files dir, which Launcher names too.
    static File dir(Context c) {
        // getExternalFilesDir returns null when shared storage is unavailable. Internal storage is
        // used then.
        File ext = c.getExternalFilesDir(null);
        return (ext != null) ? ext : c.getFilesDir();
    }

    // Trimmed, non-empty lines of a file; optionally skips "#" comment lines.
    // A missing or unreadable file yields what was read so far.
    private static List<String> lines(File f, boolean skipHash) {
        List<String> out = new ArrayList<>();
        try (BufferedReader r = new BufferedReader(new FileReader(f))) {
            for (String l; (l = r.readLine()) != null; ) {
                l = l.trim();
                if (!l.isEmpty() && !(skipHash && l.startsWith("#"))) out.add(l);
            }
        } catch (IOException ignored) {}
        // A missing file is swallowed like any IOException, so callers treat an empty list as
        // absent.
        return out;
    }

    // The game is named by the parent directory of the path (u2 or u3);
    // anything else is u1.
    private static String gameOf(String exeGuestPath) {
        // A bare file name has no parent and counts as u1. "/data/u3/boot.bin" gives u3.
        File p = new File(exeGuestPath).getParentFile();
        String d = (p != null) ? p.getName() : "";
        return (d.equals("u2") || d.equals("u3")) ? d : "u1";
    }

    // Retargets the shared args to another game: argv[0] becomes the game's
    // boot-linked.bin, the --content-profile value becomes the game's
    // content.bin, and --patches with its value is dropped.
    private static List<String> derived(List<String> src, String dir, String game) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < src.size(); i++) {
            String a = src.get(i);
            // argv[0] is replaced whatever it held. A trailing --content-profile or --patches with
            // no value after it is copied unchanged.
            if (i == 0) { out.add(dir + "/" + game + "/boot-linked.bin"); continue; }
            if (a.equals("--content-profile") && i + 1 < src.size()) {
                out.add(a);
                out.add(dir + "/" + game + "/content.bin");
                i++;
            } else if (a.equals("--patches") && i + 1 < src.size()) {
                i++;
            } else {
                out.add(a);
            }
        }
        return out;
    }

    // Rotate the probe log at most once per process, and only when the
    // current log has content: bb-probe.log -> bb-probe-1.log -> bb-probe-2.log.
    private static boolean logsRotated = false;
    private static void rotateLogs(String d) {
        if (logsRotated) return;
        // The flag is set before the size check, so an empty log on the first call still blocks
        // any later rotation in this process, including after the activity is recreated.
        logsRotated = true;
        File cur = new File(d, "bb-probe.log");
        if (!cur.isFile() || cur.length() == 0) return;
        File one = new File(d, "bb-probe-1.log"), two = new File(d, "bb-probe-2.log");
        // The oldest copy goes first. Rename results are ignored, so a missing bb-probe-1.log just
        // leaves bb-probe-2.log absent.
        two.delete();
        one.renameTo(two);
        cur.renameTo(one);
    }

    @Override
    protected void onCreate(Bundle b) {
        String d = dir(this).getAbsolutePath();
        new File(d, "user").mkdirs();
        new File(d, "home/.local/share").mkdirs();
        // loadexec.txt's exe picks the game (u1/u2/u3); it is consumed by
        // renaming it to loadexec-last.txt.
        File loadexec = new File(d, "loadexec.txt");
        // Lines starting with "#" are kept here, unlike in the args and env files.
        List<String> launch = lines(loadexec, false);
        String game = null;
        if (!launch.isEmpty()) {
            // After the rename, a later start without a new loadexec.txt uses args.txt.
            loadexec.renameTo(new File(d, "loadexec-last.txt"));
            String stem = new File(launch.get(0)).getName().toLowerCase(Locale.ROOT);
            // Locale.ROOT keeps the prefix test independent of the device language. "/g/BIG2.ELF"
            // gives "big2.elf" and so u2.
            game = stem.startsWith("big2") ? "u2" : stem.startsWith("big3") ? "u3" : "u1";
            // For u2/u3 only the exe itself is passed on as guest argv.
            if (!game.equals("u1")) launch = launch.subList(0, 1);
            // Per-game args.
            bootArgs.addAll(lines(new File(d, "args-" + game + ".txt"), true));
            // No per-game args for u2/u3: derive them from args.txt if the
            // game's boot-linked.bin exists.
            if (bootArgs.isEmpty() && !game.equals("u1")
                    && new File(d, game + "/boot-linked.bin").isFile())
                bootArgs.addAll(derived(lines(new File(d, "args.txt"), true), d, game));
            // Written whenever loadexec.txt had lines, even if startup then hands over to the
            // launcher. A write failure aborts onCreate.
            try (FileWriter w = new FileWriter(new File(d, "guest-argv.txt"))) {
                for (String l : launch) w.write(l + "\n");
            } catch (IOException e) { throw new RuntimeException(e); }
        }
        // Otherwise fall back to the shared args.txt.
        if (bootArgs.isEmpty()) bootArgs.addAll(lines(new File(d, "args.txt"), true));

        // No args at all: hand over to the launcher.
        if (bootArgs.isEmpty()) {
            // super.onCreate must still run before finish(), since Activity requires it.
            super.onCreate(b);
            startActivity(new Intent(this, Launcher.class));
            finish();
            return;
        }

        // From here bootArgs is non-empty, so argv[0] exists for gameOf below.
        if (!launch.isEmpty()) {
            bootArgs.add("--guest-argv");
            bootArgs.add(d + "/guest-argv.txt");
        }
        // Without loadexec, argv[0]'s directory names the game.
        String binGame = (game != null) ? game : gameOf(bootArgs.get(0));
        try {
            // Overwrite true forces these paths, though env files applied later can still change
            // them.
            Os.setenv("HOME", d + "/home", true);
            Os.setenv("XDG_DATA_HOME", d + "/home/.local/share", true);
            Os.setenv("BB_CONFIG", d + "/bbport.ini", true);
            // Overwrite false makes these defaults that survive an existing value. The env files
            // below overwrite, so they can still replace them.
            Os.setenv("BB_VELOCITY_PS", "f4b18264", false);
            Os.setenv("BB_UPSCALE_BEFORE_CS", "aec539f0", false);
            Os.setenv("BB_HUDLESS_PS", "484cdbf5", false);
            Os.setenv("BB_JITTER_PS", "f614041e,b2a42acf,1a08df2d", false);
            Os.setenv("BB_BUTTON_PROMPTS", "0", false);
            Os.setenv("BB_NATIVE_LIB_DIR", getApplicationInfo().nativeLibraryDir, true);
            Os.setenv("BB_LOADEXEC_FILE", d + "/loadexec.txt", true);
            Os.setenv("BB_PEEK_FILE", d + "/peek.txt", false);
            // env.txt first, then env-<game>.txt, so the game layer overrides
            // by key.
            for (String layer : new String[] { "env.txt", "env-" + binGame + ".txt" })
                for (String ln : lines(new File(d, layer), true)) {
                    int eq = ln.indexOf('=');
                    // "-KEY" unsets KEY; "KEY=VALUE" sets it.
                    if (ln.startsWith("-")) {
                        Os.unsetenv(ln.substring(1));
                    } else if (eq > 0) {
                        // Only the first "=" splits, so "A=b=c" sets A to "b=c". A line with no
                        // "=" or starting with "=" is ignored.
                        Os.setenv(ln.substring(0, eq), ln.substring(eq + 1), true);
                    }
                }
        } catch (Exception e) {
            // Any failure aborts startup instead of running with a partial environment.
            throw new RuntimeException(e);
        }
        // Rotation runs before super.onCreate loads the native libraries.
        rotateLogs(d);
        super.onCreate(b);
        // Exclude a band at the vertical middle of the right edge from system
        // back gestures.
        getWindow().getDecorView().addOnLayoutChangeListener((v, l, t, r, bot, ol, ot, or, ob) -> {
            float dp = getResources().getDisplayMetrics().density;
            // Coordinates are view-local, so the right edge is w. For w = 2400 at density 2.75: 4%
            // is 96 and 24dp is 66, giving a band 96px wide and 550px tall, centred on half the
            // height.
            int w = r - l;
            // Width: the larger of 4% of the view width and 24dp.
            int zw = Math.max(Math.round(w * 0.04f), Math.round(24 * dp));
            // Half height: 100dp.
            int zh = Math.round(100 * dp);
            int cy = (bot - t) / 2;
            v.setSystemGestureExclusionRects(Collections.singletonList(
                new Rect(w - zw, cy - zh, w, cy + zh)));
        });
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Bars are re-hidden on every focus gain. A swipe then shows them only transiently.
        if (!hasFocus) return;
        WindowInsetsController c = getWindow().getDecorView().getWindowInsetsController();
        // The controller is null while the view is not attached.
        if (c != null) {
            c.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            c.hide(WindowInsets.Type.systemBars());
        }
    }

    // Always landscape, whatever SDL asks for.
    @Override
    public void setOrientationBis(int w, int h, boolean resizable, String hint) {
        setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }

    @Override
    protected String[] getLibraries() {
        // Libraries load in this order, so each must follow those it depends on. main comes last.
        return new String[] { "c++_shared", "SDL3", "avutil", "swresample", "swscale",
                              "avcodec", "avformat", "main" };
    }

    // bootArgs is passed as the native program's arguments.
    @Override
    protected String[] getArguments() {
        return bootArgs.toArray(new String[0]);
    }

    // Restart via a helper activity that kills this process and relaunches
    // the game.
    public void restartApp() {
        startActivity(new Intent(this, Restart.class)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .putExtra("pid", android.os.Process.myPid()));
    }

    // Finish and remove the task on the UI thread, waiting up to a second.
    public void finishTask() {
        CountDownLatch removed = new CountDownLatch(1);
        runOnUiThread(() -> { finishAndRemoveTask(); removed.countDown(); });
        // Returns after at most one second whether or not the task was removed. An interrupt ends
        // the wait early.
        try { removed.await(1, TimeUnit.SECONDS); }
        catch (InterruptedException ignored) {}
    }

    public void openControllerSetup() {
        runOnUiThread(() -> ControllerSetup.show(this));
    }

    public static class Restart extends Activity {
        @Override protected void onCreate(Bundle b) {
            super.onCreate(b);
            int pid = getIntent().getIntExtra("pid", 0);
            // A missing extra reads as 0, which skips the kill.
            if (pid > 0) {
                android.os.Process.killProcess(pid);
                // Wait up to about 5 seconds (200 polls of 25 ms) for /proc/<pid> to go away.
                for (int i = 0; i < 200 && new File("/proc/" + pid).exists(); i++) {
                    try { Thread.sleep(25); } catch (InterruptedException e) { break; }
                }
            }
            // CLEAR_TASK starts the game in a fresh task.
            startActivity(new Intent(this, GameActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            finish();
            Runtime.getRuntime().exit(0);
        }
    }
}
