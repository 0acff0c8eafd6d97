package dev.obterix.game;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Checks the app's GitHub release feed, downloads a newer APK, verifies its
 * size, SHA-256 and signing certificates, and hands it to the system installer.
 */
final class Updater {
  static final String ACTION_INSTALL_STATUS = "dev.obterix.game.INSTALL_STATUS";

  /** Repo ("owner/name") from the manifest meta-data if its signer pin is one
      of this app's certificates, or null. */
  static String repo(Context c) {
    try {
      PackageManager pm = c.getPackageManager();
      ApplicationInfo ai = pm.getApplicationInfo(c.getPackageName(),
        PackageManager.GET_META_DATA);
      String repo = ai.metaData != null ? ai.metaData.getString("update_repo") : null;
      String signer = ai.metaData != null ? ai.metaData.getString("update_signer") : null;
      // The repo must be exactly "owner/name" using only these characters, because it is put into
      // URLs.
      if (repo == null || !repo.matches("[A-Za-z0-9_.-]+/[A-Za-z0-9_.-]+")
        || signer == null) return null;
      // The pin must be a certificate this installed app is signed with.
      PackageInfo inst = pm.getPackageInfo(c.getPackageName(),
        PackageManager.GET_SIGNING_CERTIFICATES);
      // Only current signers count here, not rotation history. The fingerprints are lowercase hex,
      // so the pin may be written in either case.
      for (String sig : certificates(inst.signingInfo, false))
        if (sig.equalsIgnoreCase(signer)) return repo;
      return null;
    } catch (PackageManager.NameNotFoundException e) { return null; }
  }

  static String installed(Context c) {
    // "0" makes every release count as newer.
    try { return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName; }
    catch (PackageManager.NameNotFoundException e) { return "0"; }
  }

  /** >0 if a is newer, 0 if equal, <0 if older; numeric components, then
      prerelease rules: a bare version outranks any of its prereleases. */
  static int compareVersions(String a, String b) {
    String[] x = split(a), y = split(b);
    String[] xa = x[0].split("\\."), ya = y[0].split("\\.");
    for (int i = 0, n = Math.max(xa.length, ya.length); i < n; i++) {
      // Missing components count as zero, so "1.2" equals "1.2.0". A component that does not parse
      // also counts as zero.
      long ai = i < xa.length ? number(xa[i]) : 0, bi = i < ya.length ? number(ya[i]) : 0;
      if (ai != bi) return ai >= bi ? 1 : -1;
    }
    // A bare version outranks its prereleases: "1.0" is newer than "1.0-beta". Two suffixes are
    // then compared as plain strings.
    if (x[1].isEmpty() != y[1].isEmpty()) return x[1].isEmpty() ? 1 : -1;
    return x[1].compareTo(y[1]);
  }

  /** [numeric core, suffix] — the suffix is compared textually. */
  private static String[] split(String v) {
    // Leading "v" is dropped: "v2.1-rc" splits into "2.1" and "-rc".
    v = v.trim().replaceFirst("^[vV]", "");
    int i = 0;
    while (i < v.length() && (Character.isDigit(v.charAt(i)) || v.charAt(i) == '.')) i++;
    return new String[] { v.substring(0, i), v.substring(i) };
  }

  private static long number(String s) {
    try { return s.isEmpty() ? 0 : Long.parseLong(s); } catch (NumberFormatException e) { return 0; }
  }

  static final class Release {
    String version, tag, notes, published, apkName, apkUrl, sha256;
    long size;

    JSONObject toJson() throws JSONException {
      return new JSONObject().put("version", version).put("tag", tag).put("notes", notes)
        .put("published", published).put("apkName", apkName).put("apkUrl", apkUrl)
        .put("sha256", sha256 == null ? "" : sha256).put("size", size);
    }

    static Release fromJson(JSONObject o) throws JSONException {
      Release r = new Release();
      r.version = o.getString("version");
      r.tag = o.getString("tag");
      r.notes = o.optString("notes", "");
      r.published = o.optString("published", "");
      r.apkName = o.getString("apkName");
      r.apkUrl = o.getString("apkUrl");
      r.sha256 = o.optString("sha256", "");
      // toJson writes a null digest as "", and this maps it back to null. A size of -1 means
      // unknown.
      if (r.sha256.isEmpty()) r.sha256 = null;
      r.size = o.optLong("size", -1);
      return r;
    }
  }

  static List<Release> newer(String repo, String current) throws IOException, JSONException {
    JSONArray releases = new JSONArray(Launcher.fetch(
      "https://api.github.com/repos/" + repo + "/releases?per_page=20"));
    // Accept only assets that GitHub's API points at this repo's releases.
    String downloads = "https://github.com/" + repo + "/releases/download/";
    List<Release> out = new ArrayList<>();
    for (int i = 0; i < releases.length(); i++) {
      JSONObject o = releases.getJSONObject(i);
      if (o.optBoolean("draft", false)) continue;
      String tag = o.optString("tag_name", "");
      String version = tag.replaceFirst("^[vV]", "");
      // Only semver-shaped tags count as releases.
      if (!version.matches("\\d+(\\.\\d+)*([-+][0-9A-Za-z.-]+)?")) continue;
      if (compareVersions(version, current) <= 0) continue;
      JSONArray assets = o.optJSONArray("assets");
      JSONObject best = null;
      for (int j = 0; assets != null && j < assets.length(); j++) {
        JSONObject a = assets.getJSONObject(j);
        String name = a.optString("name", "");
        if (!name.toLowerCase(Locale.ROOT).endsWith(".apk")) continue;
        if (!a.optString("browser_download_url", "").startsWith(downloads)) continue;
        // Prefer an APK whose name carries this release's version.
        if (best == null || name.contains(version)) best = a;
      }
      if (best == null) continue;
      Release r = new Release();
      r.version = version;
      r.tag = tag;
      // A release without notes has "body": null, which optString would give as "null".
      r.notes = o.isNull("body") ? "" : o.optString("body", "");
      // Keeps only the date before the "T" of the timestamp.
      r.published = o.optString("published_at", "").replaceAll("T.*", "");
      r.apkName = best.getString("name");
      r.apkUrl = best.getString("browser_download_url");
      r.size = best.optLong("size", -1);
      String digest = best.optString("digest", "");
      // A GitHub digest looks like "sha256:" plus 64 hex digits. substring(7) drops the prefix.
      // Without a digest, a hash written in the notes is used.
      r.sha256 = digest.matches("sha256:[0-9a-fA-F]{64}") ? digest.substring(7).toLowerCase(Locale.ROOT)
        : hashInNotes(r.notes, r.apkName);
      out.add(r);
    }
    // Sorted newest first, then capped at five.
    out.sort((a, b) -> compareVersions(b.version, a.version));
    return out.size() > 5 ? new ArrayList<>(out.subList(0, 5)) : out;
  }

  /** "…name.apk … <64 hex>" — a digest written next to the artifact in the notes. */
  private static String hashInNotes(String notes, String apkName) {
    // Pattern.quote makes dots in the name literal. The hash must be on the same line as the name,
    // and the first one found wins.
    Matcher m = Pattern.compile(Pattern.quote(apkName) + "[^\\n]*?\\b([0-9a-fA-F]{64})\\b")
      .matcher(notes);
    return m.find() ? m.group(1).toLowerCase(Locale.ROOT) : null;
  }

  interface Progress { void update(long done, long total); }

  /** Downloads to the update dir, verifying size and digest; returns the APK. */
  static File download(Release r, File dir, Progress progress, AtomicBoolean cancel)
      throws IOException {
    if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("cannot create " + dir);
    // Runs of other characters become "_": "My App.apk" becomes "My_App.apk".
    File apk = new File(dir, r.apkName.replaceAll("[^A-Za-z0-9._-]+", "_"));
    // Reuses a file left by an earlier attempt only when it matches the release's size and digest,
    // where these are known. A size below zero or a null digest skips that check.
    if (apk.isFile() && (r.size < 0 || apk.length() == r.size)
        && (r.sha256 == null || r.sha256.equals(sha256(apk))))
      return apk;                      // an earlier attempt of this exact file
    File part = new File(dir, apk.getName() + ".part");
    // Delete any other file, so leftovers neither pile up nor get mistaken.
    File[] old = dir.listFiles();
    // This runs only after the reuse check fails, so a verified APK found above is never deleted
    // here.
    if (old != null) for (File f : old) if (!f.equals(apk) && !f.equals(part)) f.delete();

    MessageDigest md = digest();
    HttpURLConnection c = Launcher.open(r.apkUrl);
    // Falls back to the release's size when the server sends no length. That size may be -1 if
    // unknown.
    long total = c.getContentLengthLong() > 0 ? c.getContentLengthLong() : r.size;
    try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(part)) {
      byte[] buf = new byte[65536];
      long done = 0;
      for (int n; (n = in.read(buf)) > 0; ) {
        // Cancelling throws, so the catch below removes the partial file.
        if (cancel.get()) throw new IOException("cancelled");
        out.write(buf, 0, n);
        md.update(buf, 0, n);
        done += n;
        progress.update(done, total);
      }
    } catch (IOException e) {
      part.delete();
      throw e;
    } finally { c.disconnect(); }
    long got = part.length();
    if (r.size >= 0 && got != r.size) {
      part.delete();
      throw new IOException("the download has " + got + " bytes, the release's APK " + r.size);
    }
    if (r.sha256 != null && !r.sha256.equals(hex(md.digest()))) {
      part.delete();
      throw new IOException("the download's SHA-256 is not the release's");
    }
    // Clears the target first, so the rename never has to replace an existing file.
    apk.delete();
    if (!part.renameTo(apk)) throw new IOException("cannot rename " + part);
    return apk;
  }

  /** Rejects a file that would not simply replace the installed APK in place. */
  static String checkApk(Context c, File f) {
    PackageManager pm = c.getPackageManager();
    PackageInfo archive = pm.getPackageArchiveInfo(f.getPath(), PackageManager.GET_SIGNING_CERTIFICATES);
    if (archive == null) return "the download is not an Android package";
    if (!c.getPackageName().equals(archive.packageName))
      return "the download is another app (" + archive.packageName + ")";
    try {
      PackageInfo inst = pm.getPackageInfo(c.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
      // Every certificate of the installed signers must be among the
      // download's signers or its signing history, which may add more.
      Set<String> arc = certificates(archive.signingInfo, true),
        ins = certificates(inst.signingInfo, false);
      // An empty set means the archive reported no signers, which is never accepted.
      if (arc.isEmpty() || !arc.containsAll(ins))
        return "the download is signed with another key than this app "
          + "(Android installs updates only with the app's own key)";
      // An equal version code passes, so a rebuild at the same code can be reinstalled.
      if (archive.getLongVersionCode() < inst.getLongVersionCode())
        return "the download is older than this version";
      return null;
    } catch (PackageManager.NameNotFoundException e) { return e.toString(); }
  }

  private static Set<String> certificates(SigningInfo signing, boolean withRotation) {
    Set<String> out = new HashSet<>();
    if (signing == null) return out;
    // Signing history is reported only for a single signer, hence the hasMultipleSigners check.
    List<Signature> sigs = new ArrayList<>(Arrays.asList(signing.getApkContentsSigners()));
    // With rotation, a single signer's certificate history is counted too.
    if (withRotation && !signing.hasMultipleSigners() && signing.getSigningCertificateHistory() != null)
      sigs.addAll(Arrays.asList(signing.getSigningCertificateHistory()));
    MessageDigest md = digest();
    for (Signature s : sigs) out.add(hex(md.digest(s.toByteArray())));
    return out;
  }

  /** Hands the APK to the system installer over a PackageInstaller session;
      the result comes back to Launcher as ACTION_INSTALL_STATUS. */
  static void install(Context c, File apk) throws IOException {
    PackageInstaller pi = c.getPackageManager().getPackageInstaller();
    PackageInstaller.SessionParams p =
      new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
    p.setAppPackageName(c.getPackageName());
    p.setSize(apk.length());
    p.setInstallReason(PackageManager.INSTALL_REASON_USER);
    // Skip the confirmation prompt where the system allows it.
    p.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
    int session = pi.createSession(p);
    try (PackageInstaller.Session s = pi.openSession(session)) {
      try (InputStream in = new FileInputStream(apk);
           OutputStream out = s.openWrite("base.apk", 0, apk.length())) {
        byte[] buf = new byte[65536];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        // Flushes the written bytes to the session before commit.
        s.fsync(out);
      }
      // The session id as request code keeps each session's PendingIntent apart. FLAG_MUTABLE lets
      // the installer add its status extras.
      s.commit(PendingIntent.getActivity(c, session,
        new Intent(c, Launcher.class).setAction(ACTION_INSTALL_STATUS),
        PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT).getIntentSender());
    } catch (IOException | RuntimeException e) {
      // An open session would otherwise linger after a failed write or commit.
      pi.abandonSession(session);
      throw e;
    }
  }

  /** Release notes as text: stray markdown is stripped, links keep their label. */
  static String plainNotes(String notes) {
    return notes.replace("\r", "")
      .replaceAll("\\[([^\\]]+)\\]\\((https?://[^)\\s]+)\\)", "$1")
      .replaceAll("\\*\\*([^*]+)\\*\\*", "$1")
      .replaceAll("`([^`]+)`", "$1")
      .replaceAll("(?m)^#+\\s*", "")
      .trim();
  }

  static String sha256(File f) throws IOException {
    MessageDigest md = digest();
    try (InputStream in = new FileInputStream(f)) {
      byte[] buf = new byte[65536];
      for (int n; (n = in.read(buf)) > 0; ) md.update(buf, 0, n);
    }
    return hex(md.digest());
  }

  private static MessageDigest digest() {
    // Every Java platform must provide SHA-256, so this is not expected to throw.
    try { return MessageDigest.getInstance("SHA-256"); }
    catch (NoSuchAlgorithmException e) { throw new IllegalStateException(e); }
  }

  private static String hex(byte[] bytes) {
    StringBuilder sb = new StringBuilder();
    // %02x on a byte prints its unsigned value, so -1 becomes "ff".
    for (byte b : bytes) sb.append(String.format(Locale.ROOT, "%02x", b));
    return sb.toString();
  }

  private Updater() {}
}
