/*
 * Robolectric tests of the Launcher activity that drive it the way a user would: `find` picks a
 * view by the start of its shown text, `performClick` acts on it, and `await` idles the main
 * looper until the expected text turns up. One test runs without any feed and checks that the
 * screen names the files folder and that Start hands over to GameActivity. Another serves a folder
 * of releases through ReleaseServer and points the "update.server" property at it, then walks
 * through listing, a cancelled download, a download with an install session, and the installer's
 * answer arriving as a new intent. `tearDown` stops the server and clears the property so that no
 * test sees another's feed.
 */
package dev.obterix.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import releases.ReleaseServer;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    /**
     * The Robolectric application: the folders the Launcher is expected to use and the package
     * manager shadows come from it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Only the update test sets this; it goes back to null after a mid-test stop, so `tearDown`
     * never stops it twice.
     */
    private ReleaseServer server;

    @After
    public void tearDown() {
        if (server != null) server.stop();
        System.clearProperty("update.server");
    }

    // the shown text that starts with the given one
    private static TextView find(View v, String start) {
        // A depth-first search in child order that returns the first match. It returns null when
        // no text matches, so a caller that goes on to click or read the result fails with a
        // NullPointerException.
        if (v instanceof TextView && ((TextView) v).getText().toString().startsWith(start)) return (TextView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            TextView t = find(((ViewGroup) v).getChildAt(i), start);
            if (t != null) return t;
        }
        return null;
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // At most 1000 rounds of 10 ms, so roughly ten seconds; tasks posted to the paused main
        // looper run only when it is idled here.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // When the time runs out the test fails here instead of hanging.
        assertTrue(done.getAsBoolean());
    }

    /**
     * Builds root/own/game/<tag>/ with a notes file and an APK of `bytes` zero bytes; "own/game"
     * matches the repo that the update test passes to `UpdaterTest.installed`.
     */
    private void release(File root, String tag, String notes, int bytes) throws Exception {
        File d = new File(root, "own/game/" + tag);
        d.mkdirs();
        Files.writeString(new File(d, "notes").toPath(), notes);
        Files.write(new File(d, "game-" + tag + ".apk").toPath(), new byte[bytes]);
    }

    @Test
    public void saysWhereTheFilesGoAndStartsTheGame() throws Exception {
        // `setup()` takes the activity through create, start and resume, so its screen is already
        // built.
        Launcher l = Robolectric.buildActivity(Launcher.class).setup().get();
        View root = l.getWindow().getDecorView();
        String said = find(root, "The game has nothing").getText().toString();
        assertTrue(said.contains(app.getExternalFilesDir(null).getAbsolutePath()));
        assertTrue(said.contains("args.txt") && said.contains("loadexec.txt"));
        find(root, "Check for updates").performClick();
        // This test sets no "update.server" and installs no feed meta-data, and the check must
        // answer with this text instead of failing.
        await(() -> find(root, "No update feed is set up for this build.") != null);
        find(root, "Start").performClick();
        assertEquals(GameActivity.class.getName(), shadowOf(l).getNextStartedActivity().getComponent().getClassName());
        // The Launcher finishes itself once it has handed over to the game.
        assertTrue(l.isFinishing());
    }

    @Test
    public void checksDownloadsAndInstallsAnUpdate() throws Exception {
        File root = Files.createTempDirectory("releases").toFile();
        // The installed version is 1.2.0, so v1.1.0 must not be offered; v1.3.0's 300,000 bytes
        // give the 292 KB checked below, and the 8,000,000-byte rc is the download that gets
        // cancelled.
        release(root, "v1.1.0", "old", 10);
        release(root, "v1.3.0", "**Fixes** for [pads](https://example.com/p)", 300_000);
        release(root, "v2.0.0-rc1", "next", 8_000_000);
        server = new ReleaseServer(root, 0);
        System.setProperty("update.server", server.origin());
        // Fakes this app as version 1.2.0 (code 5), signed with KEY, whose feed is the repo
        // "own/game".
        UpdaterTest.installed("own/game");
        ActivityController<Launcher> c = Robolectric.buildActivity(Launcher.class).setup();
        View v = c.get().getWindow().getDecorView();
        find(v, "Check for updates").performClick();
        // Only 1.3.0 and 2.0.0-rc1 are newer than 1.2.0, so two are listed.
        await(() -> find(v, "2 newer versions:") != null);
        // Each entry is a text of the form "\n<version> (…" that ends with the notes; the version
        // is shown without its leading "v".
        assertTrue(find(v, "\n2.0.0-rc1 (").getText().toString().endsWith("\nnext"));
        // The notes' markdown is shown as plain text: the bold marks and the link target are
        // dropped, giving "Fixes for pads".
        assertTrue(find(v, "\n1.3.0 (").getText().toString().endsWith("\nFixes for pads"));

        // Cancel during a download leaves nothing behind
        TextView status = find(v, "2 newer versions:");
        find(v, "Install 2.0.0-rc1").performClick();
        find(v, "Cancel").performClick();
        await(() -> status.getText().toString().equals("The download was cancelled."));
        File updates = new File(app.getCacheDir(), "update");
        // Neither a partial file nor the finished one may stay in the cache's "update" folder.
        assertEquals(0, updates.list().length);

        // The APK that "Install 1.3.0" will download is made to look like version code 6, one
        // above the installed 5, signed with the installed KEY, so the check lets it through.
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(new File(updates, "game-v1.3.0.apk").getPath(),
                UpdaterTest.signed(app.getPackageName(), 6, UpdaterTest.KEY));
        // The progress texts are gone by the time `await` sees "Installing", so every text the
        // status shows is recorded.
        List<String> shown = new ArrayList<>();
        status.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int d) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int d) { shown.add(s.toString()); }
            @Override public void afterTextChanged(Editable e) {}
        });
        find(v, "Install 1.3.0").performClick();
        await(() -> status.getText().toString().equals("Installing 1.3.0\u2026"));
        // 300,000 bytes / 1024 = 292 with integer division, so the last progress text shows 292 of
        // 292 KB.
        assertTrue(shown.contains("Downloading 1.3.0: 292 of 292 KB"));

        PackageInstaller pi = app.getPackageManager().getPackageInstaller();
        // Exactly one installer session must be open for the download.
        assertEquals(1, pi.getMySessions().size());
        // Marking the session as succeeded makes the shadow send its status intent, which starts
        // the Launcher.
        shadowOf(pi).setSessionSucceeds(pi.getMySessions().get(0).getSessionId());
        Intent answer = shadowOf(app).getNextStartedActivity();
        assertEquals(Launcher.class.getName(), answer.getComponent().getClassName());
        // Robolectric sends it without the status extra that the system's installer adds
        c.newIntent(answer.putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
        assertEquals("The update is installed.", status.getText().toString());

        // the verified download is used again, with the server gone
        server.stop();
        // The server is already stopped, so `tearDown` must not stop it again.
        server = null;
        find(v, "Install 1.3.0").performClick();
        // Reaching "Installing" with no server proves that the earlier, verified file was taken
        // from the cache.
        await(() -> status.getText().toString().equals("Installing 1.3.0\u2026"));

        c.recreate();   // the releases found stay
        // After recreation the list is back on the new screen without a new check.
        assertTrue(find(c.get().getWindow().getDecorView(), "Install 1.3.0") != null);
    }

    @Test
    public void showsTheInstallersAnswer() {
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // This is the shape of the intent that the install session sends back to the Launcher.
        Intent pending = new Intent(app, Launcher.class).setAction(Updater.ACTION_INSTALL_STATUS)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirm);
        ActivityController<Launcher> c = Robolectric.buildActivity(Launcher.class, pending).setup();
        // When the user has to confirm, the Launcher starts the intent that the installer put in
        // EXTRA_INTENT.
        assertEquals(confirm.getAction(), shadowOf(c.get()).getNextStartedActivity().getAction());
        c.newIntent(new Intent(pending).putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_CONFLICT)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "a conflict"));
        // A failure status is shown together with the installer's own message.
        assertTrue(find(c.get().getWindow().getDecorView(), "The update was not installed: a conflict") != null);
    }

    @Test
    public void aFailingStartUpModuleIsOnlyLogged() {
        // Called with null, the module must catch its own failure and log it instead of throwing
        // it to the caller.
        org.lorvolin.port135182.Entry.show(null);
        // The first entry under the module's tag must be a warning.
        assertEquals(android.util.Log.WARN, org.robolectric.shadows.ShadowLog.getLogsForTag("AV-PORT-135182").get(0).type);
    }
}
