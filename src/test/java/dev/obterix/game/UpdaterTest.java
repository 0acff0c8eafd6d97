/*
 * Robolectric tests of Updater: version ordering, picking releases from a feed, the size and
 * digest checks on a download, and the acceptance rules for a downloaded APK. `feed` starts a
 * loopback HTTP server and sets "update.server" to it, and `tearDown` stops it and clears the
 * property after each test. `signed`, `installed` and `write` are package-visible, and
 * LauncherTest uses them to fake the installed app and a downloaded APK.
 */
package dev.obterix.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Bundle;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {
    /**
     * KEY signs the app as installed; OTHER_KEY stands for any other signer, which must be turned
     * down.
     */
    static final byte[] KEY = { 1, 2, 3 }, OTHER_KEY = { 4, 5, 6 };
    private HttpServer server;

    @After
    public void tearDown() {
        if (server != null) server.stop(0);
        System.clearProperty("update.server");
    }

    /**
     * Builds the archive info that the package manager shadow reports for an APK: a package name,
     * a version code and one signature made of the key bytes.
     */
    static PackageInfo signed(String packageName, long versionCode, byte[] key) {
        PackageInfo p = new PackageInfo();
        p.packageName = packageName;
        p.setLongVersionCode(versionCode);
        p.signingInfo = new SigningInfo();
        shadowOf(p.signingInfo).setSignatures(new Signature[] { new Signature(key) });
        return p;
    }

    /** The app as installed: version 1.2.0 (code 5), signed with KEY, with the feed's meta-data. */
    static void installed(String repo) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Changes the package info the shadow already has and installs it again so that the new
        // version and signer take effect.
        PackageInfo me = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        me.versionName = "1.2.0";
        me.setLongVersionCode(5);
        me.signingInfo = signed(me.packageName, 5, KEY).signingInfo;
        me.applicationInfo.metaData = new Bundle();
        me.applicationInfo.metaData.putString("update_repo", repo);
        // The expected signer is the SHA-256 of a file holding the raw key bytes, written in
        // upper-case hex.
        me.applicationInfo.metaData.putString("update_signer", Updater.sha256(write(KEY)).toUpperCase());
        shadowOf(app.getPackageManager()).installPackage(me);
    }

    static File write(byte[] bytes) throws IOException {
        // A temp file, so `Updater.sha256` can hash plain bytes the way it hashes a download.
        File f = File.createTempFile("bytes", ".bin");
        Files.write(f.toPath(), bytes);
        return f;
    }

    // a feed that answers the releases API with the given JSON and every other path with "apk!"
    private void feed(String json) throws IOException {
        // Port 0 lets the system pick a free port, which the property then names.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", x -> {
            // Releases-API requests start with "/repos/"; any other path, including asset
            // downloads, gets the 4 bytes "apk!".
            byte[] body = (x.getRequestURI().getPath().startsWith("/repos/") ? json : "apk!")
                    .getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        server.start();
        System.setProperty("update.server", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    private static String release(String tag, boolean draft, String url, String notes) {
        // The notes go into the JSON unescaped, so they must not hold quotes; the asset size of 4
        // matches "apk!".
        return "{\"tag_name\":\"" + tag + "\",\"draft\":" + draft + ",\"body\":\"" + notes
                + "\",\"published_at\":\"2026-05-01T10:00:00Z\",\"assets\":[{\"name\":\"g.apk\",\"size\":4,"
                + "\"browser_download_url\":\"" + url + "\"}]}";
    }

    @Test
    public void comparesVersions() {
        // A leading "v" is ignored, so 10 > 9 in the second part decides.
        assertTrue(Updater.compareVersions("v1.10", "1.9.9") > 0);
        // Missing parts count as zero.
        assertEquals(0, Updater.compareVersions("1.2", "1.2.0"));
        // A pre-release suffix ranks below the plain version, rc ranks above beta, and 0.9 is
        // below even 1.0-alpha.
        assertTrue(Updater.compareVersions("1.0", "1.0-beta") > 0);
        assertTrue(Updater.compareVersions("1.0-rc1", "1.0-beta") > 0);
        assertTrue(Updater.compareVersions("0.9", "v1.0-alpha") < 0);
    }

    @Test
    public void newerKeepsTheFiveNewestUsableReleases() throws Exception {
        String url = "https://github.com/o/n/releases/download/";
        String hash = "ab".repeat(32);
        // The draft v9.0, the untagged "nightly", v8.0 with an asset outside the repo's download
        // path and v1.1 (older than 1.2) are all dropped. That leaves v2.0, v3.0–v6.0 and v7.0,
        // six in all; the five newest are kept newest first, so v2.0 goes.
        StringBuilder json = new StringBuilder("[")
                .append(release("v9.0", true, url + "v9.0/g.apk", "")).append(',')
                .append(release("nightly", false, url + "n/g.apk", "")).append(',')
                .append(release("v8.0", false, "https://example.com/g.apk", "")).append(',')
                .append(release("v1.1", false, url + "v1.1/g.apk", "")).append(',')
                .append(release("v2.0", false, url + "v2.0/g.apk", ""))
                .append(',').append(release("v7.0", false, url + "7/g.apk", "g.apk  " + hash));
        // These four releases have null notes instead of an empty string.
        for (int i = 3; i <= 6; i++)   // a release with no notes has "body":null
            json.append(',').append(release("v" + i + ".0", false, url + i + "/g.apk", "").replace(":\"\",", ":null,"));
        feed(json.append(']').toString());

        List<Updater.Release> found = Updater.newer("o/n", "1.2");
        assertEquals(5, found.size());
        assertEquals("7.0", found.get(0).version);
        assertEquals("3.0", found.get(4).version);
        // Only the date part of published_at is kept.
        assertEquals("2026-05-01", found.get(0).published);
        // The digest is taken from a notes line of the form "<apk name>  <64 hex digits>".
        assertEquals(hash, found.get(0).sha256);   // the digest written in the notes
        assertNull(found.get(1).sha256);
        // Null notes become an empty string, and without a digest line sha256 stays null.
        assertEquals("", found.get(1).notes);
        // Against 6.5, only 7.0 is newer.
        assertEquals(1, Updater.newer("o/n", "6.5").size());
    }

    @Test
    public void downloadChecksSizeAndDigestAndReusesAVerifiedFile() throws Exception {
        // The release list is empty, but the server still answers the download with "apk!".
        feed("[]");
        File dir = Files.createTempDirectory("update").toFile();
        Updater.Release r = new Updater.Release();
        r.apkName = "g.apk";
        r.apkUrl = "https://github.com/o/n/releases/download/v2/g.apk";
        r.size = 5;
        try {
            Updater.download(r, dir, (done, total) -> {}, new AtomicBoolean());
            throw new AssertionError("a short file was taken");
        } catch (IOException e) {
            // The size is checked first: 4 bytes fetched against the 5 given.
            assertEquals("the download has 4 bytes, the release's APK 5", e.getMessage());
        }
        r.size = 4;
        r.sha256 = "00".repeat(32);
        try {
            Updater.download(r, dir, (done, total) -> {}, new AtomicBoolean());
            throw new AssertionError("a file with another digest was taken");
        } catch (IOException e) {
            assertEquals("the download's SHA-256 is not the release's", e.getMessage());
        }
        // Neither rejected download is left in the folder.
        assertEquals(0, dir.list().length);

        // The digest of the same 4 bytes the server sends, so this download passes.
        r.sha256 = Updater.sha256(write("apk!".getBytes(StandardCharsets.UTF_8)));
        File apk = Updater.download(r, dir, (done, total) -> {}, new AtomicBoolean());
        server.stop(0);
        // With the server stopped, the same File comes back, so a file already verified in the
        // folder is used without fetching.
        assertEquals(apk, Updater.download(r, dir, (done, total) -> {}, new AtomicBoolean()));
    }

    @Test
    public void checkApkTakesOnlyANewerBuildOfThisAppWithItsKey() throws Exception {
        installed("o/n");
        Application app = RuntimeEnvironment.getApplication();
        File apk = write(new byte[] { 0 });
        String me = app.getPackageName();
        // The checks run in order: not a package, another package name, another signer, an older
        // version code.
        assertEquals("the download is not an Android package", Updater.checkApk(app, apk));
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(apk.getPath(), signed("other.app", 6, KEY));
        assertEquals("the download is another app (other.app)", Updater.checkApk(app, apk));
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(apk.getPath(), signed(me, 6, OTHER_KEY));
        assertTrue(Updater.checkApk(app, apk).startsWith("the download is signed with another key"));
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(apk.getPath(), signed(me, 4, KEY));
        // Code 4 is below the installed 5 and is refused; code 5 equals it and is accepted, which
        // `assertNull` checks as no error message.
        assertEquals("the download is older than this version", Updater.checkApk(app, apk));
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(apk.getPath(), signed(me, 5, KEY));
        assertNull(Updater.checkApk(app, apk));
        // `repo` reads the "update_repo" meta-data set by `installed`.
        assertEquals("o/n", Updater.repo(app));
    }
}
