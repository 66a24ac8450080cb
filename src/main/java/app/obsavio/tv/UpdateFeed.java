/*
 * Reads a small JSON update manifest over HTTPS. When the manifest names a newer build of this
 * package, the APK can be downloaded and checked against its declared size and SHA-256. read
 * returns null when no update applies; otherwise it returns an immutable feed whose apk, sha256
 * and size drive download. Both requests go through open, which re-checks every redirect hop with
 * httpsUri, and through body, which requires HTTP 200. Each read loop enforces a byte cap and a
 * wall-clock deadline on top of the socket timeouts.
 */
package app.obsavio.tv;

import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class UpdateFeed {
  static final int MAX_APK_BYTES = 128 * 1024 * 1024;
  final int version;
  final URI apk;
  final String sha256;
  final long size;

  private UpdateFeed(int version, URI apk,
      String sha256, long size) {
    this.version = version;
    this.apk = apk;
    this.sha256 = sha256;
    this.size = size;
  }

  /**
   * The scheme test ignores case and explicit ports are allowed; malformed syntax throws from
   * URI.create.
   */
  static URI httpsUri(String value) {
    URI uri = URI.create(value);
    if (!"https".equalsIgnoreCase(uri.getScheme())
        || uri.getHost() == null
        || uri.getUserInfo() != null
        || uri.getFragment() != null) {
      throw new IllegalArgumentException("Expected an HTTPS URL");
    }
    return uri;
  }

  static UpdateFeed read(URI manifestUrl,
      String packageName, int installedCode)
      throws Exception {
    HttpsURLConnection manifestConnection = null;
    try {
      manifestConnection = open(manifestUrl, 2_500);
      try (InputStream body = body(manifestConnection);
          ByteArrayOutputStream raw = new ByteArrayOutputStream()) {
        byte[] chunk = new byte[4096];
        // The whole manifest may not exceed 16,384 bytes or 3.5 seconds. The check runs before a
        // chunk is kept, so one byte over the limit aborts the read.
        long deadline = SystemClock.elapsedRealtime() + 3_500L;
        int read;
        while ((read = body.read(chunk)) != -1) {
          if (raw.size() + read > 16_384
              || SystemClock.elapsedRealtime() > deadline) {
            throw new IOException("Update manifest limit exceeded");
          }
          raw.write(chunk, 0, read);
        }
        JSONObject json =
            new JSONObject(
                raw.toString(StandardCharsets.UTF_8.name()));
        if (json.getInt("schema") != 1
            || !packageName.equals(
                json.getString("packageName"))) {
          throw new IOException("Unexpected update manifest");
        }
        int version = json.getInt("versionCode");
        if (version < 1) {
          throw new IOException("Invalid update version");
        }
        // A manifest version at or below the installed code means no update, and read returns
        // null.
        if (version <= installedCode) return null;
        // Resolve the APK location against the manifest URL after redirects.
        URI finalManifest =
            httpsUri(manifestConnection.getURL().toString());
        URI apk = httpsUri(
            finalManifest.resolve(json.getString("apkUrl")).toString());
        String sha256 =
            json.getString("sha256").toLowerCase(Locale.ROOT);
        long size = json.getLong("sizeBytes");
        // The digest must be exactly 64 hex digits after lowercasing, and the size must be from 1
        // to MAX_APK_BYTES.
        if (!sha256.matches("[0-9a-f]{64}")
            || size <= 0
            || size > MAX_APK_BYTES) {
          throw new IOException("Invalid APK checksum or size");
        }
        return new UpdateFeed(version, apk, sha256, size);
      }
    } finally {
      if (manifestConnection != null) {
        manifestConnection.disconnect();
      }
    }
  }

  /**
   * Streams the APK into target while hashing it. Going past the declared size, thread
   * interruption, or 90 seconds all abort the download. Afterwards both the length and the digest
   * must match. This method does not delete target on failure.
   */
  void download(File target) throws Exception {
    HttpsURLConnection connection = null;
    try {
      connection = open(apk, 8_000);
      try (InputStream input = body(connection);
          FileOutputStream output = new FileOutputStream(target)) {
        MessageDigest digest =
            MessageDigest.getInstance("SHA-256");
        byte[] buffer = new byte[32 * 1024];
        long total = 0;
        long deadline = SystemClock.elapsedRealtime() + 90_000L;
        int read;
        while ((read = input.read(buffer)) != -1) {
          total += read;
          if (total > size
              || Thread.currentThread().isInterrupted()
              || SystemClock.elapsedRealtime() > deadline) {
            throw new IOException("APK download limit exceeded");
          }
          digest.update(buffer, 0, read);
          output.write(buffer, 0, read);
        }
        StringBuilder actual = new StringBuilder();
        // The 0xff mask makes each byte two lowercase hex digits, so -1 becomes ff, which matches
        // the lowercased manifest digest.
        for (byte value : digest.digest()) {
          actual.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        }
        if (total != size || !sha256.contentEquals(actual)) {
          throw new IOException("APK checksum mismatch");
        }
      }
    } finally {
      if (connection != null) connection.disconnect();
    }
  }

  // Follows up to four redirects by hand so every hop stays on HTTPS.
  private static HttpsURLConnection open(URI uri, int timeoutMs)
      throws IOException {
    URI current = uri;
    // The loop makes four connections in total, so at most three redirects are followed before the
    // limit error.
    for (int redirects = 0; redirects < 4; redirects++) {
      HttpsURLConnection connection =
          (HttpsURLConnection) current.toURL().openConnection();
      boolean complete = false;
      connection.setInstanceFollowRedirects(false);
      connection.setUseCaches(false);
      connection.setConnectTimeout(timeoutMs);
      connection.setReadTimeout(timeoutMs);
      try {
        int code = connection.getResponseCode();
        if (code == HttpsURLConnection.HTTP_OK) {
          complete = true;
          return connection;
        }
        String location = connection.getHeaderField("Location");
        if (code < 300 || code >= 400 || location == null) {
          throw new IOException(
              "Update host returned HTTP " + code);
        }
        // A relative Location resolves against the current hop, and a non-HTTPS target throws.
        current = httpsUri(current.resolve(location).toString());
      } finally {
        // Only the returned 200 connection stays open; every other response is disconnected here,
        // even when an exception is thrown.
        if (!complete) connection.disconnect();
      }
    }
    throw new IOException("Update host redirect limit exceeded");
  }

  private static InputStream body(
      HttpsURLConnection connection)
      throws IOException {
    // getResponseCode returns the status that open already read, so this check makes no new
    // request.
    if (connection.getResponseCode()
        != HttpsURLConnection.HTTP_OK) {
      throw new IOException("Update host returned an error");
    }
    return connection.getInputStream();
  }
}
