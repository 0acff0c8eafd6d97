package dev.obterix.game;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.TreeMap;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.robolectric.Shadows.shadowOf;

/** The app started under its host (see README): mvn -B -q test -Dtest=Start -Dgame.dir=DIR.
    Copies DIR's files into the app's files dir, launches the manifest's MAIN activity, and prints
    what was handed to SDL's stand-in and the environment; a screen handed over to is started too,
    and its text printed. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowEnv.class)
public class Start {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File ext = app.getExternalFilesDir(null);
        File dir = ext != null ? ext : app.getFilesDir();
        String from = System.getProperty("game.dir", "");
        if (!from.isEmpty() && !from.startsWith("$")) {
            Path src = new File(from).toPath();
            try (Stream<Path> files = Files.walk(src)) {
                for (Path p : (Iterable<Path>) files::iterator) {
                    Path to = dir.toPath().resolve(src.relativize(p).toString());
                    if (Files.isDirectory(p)) Files.createDirectories(to);
                    else Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        // as a device would give it
        app.getApplicationInfo().nativeLibraryDir = "/data/app/" + app.getPackageName() + "/lib/arm64";
        System.out.println("files dir: " + dir);

        Intent main = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity a = Robolectric.buildActivity(
                Class.forName(main.getComponent().getClassName()).asSubclass(Activity.class), main)
                .setup().get();
        System.out.println(main.getComponent().getShortClassName() + ":\n" + text(a.getWindow().getDecorView()));
        if (!ShadowEnv.env.isEmpty()) {
            System.out.println("environment:");
            new TreeMap<>(ShadowEnv.env).forEach((k, v) -> System.out.println("  " + k + "=" + v));
        }
        Intent next = shadowOf(a).getNextStartedActivity();
        if (next != null) {
            Activity b = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                    .setup().get();
            System.out.println("handed over to " + next.getComponent().getShortClassName() + ":\n"
                    + text(b.getWindow().getDecorView()));
        }
    }

    // every text a view tree shows, a line each
    private static String text(View v) {
        if (v instanceof TextView) return "  " + ((TextView) v).getText() + "\n";
        StringBuilder out = new StringBuilder();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                out.append(text(((ViewGroup) v).getChildAt(i)));
        return out.toString();
    }
}
