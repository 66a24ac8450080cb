/*
 * Build step run by Maven before compiling: unpacks the AAR dependencies (their classes into the
 * class output, their resources for aapt), compiles the app's manifest, resources and assets with
 * Debian's aapt into target/resources.ap_ together with an R class for every AAR package, and
 * makes the certificate that the stub sites serve and the test runs trust, and the signed APK of
 * the next version that the update stub serves.
 * Usage: java build/Android.java <project dir>
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

public class Android {
  static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";

  public static void main(String[] args) throws Exception {
    Path project = Paths.get(args.length > 0 ? args[0] : ".").toAbsolutePath().normalize();
    Path target = project.resolve("target");
    Path classes = target.resolve("classes");
    Path aarRes = target.resolve("aar-res");
    Path gen = target.resolve("generated-sources/r");
    Files.createDirectories(classes);
    deleteTree(aarRes);
    deleteTree(gen);
    Files.createDirectories(gen);
    List<String> command = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
        "-M", project.resolve("src/main/AndroidManifest.xml").toString(),
        "-S", project.resolve("src/main/res").toString()));
    Path assets = project.resolve("src/main/assets");
    if (Files.isDirectory(assets)) command.addAll(List.of("-A", assets.toString()));
    Set<String> packages = new TreeSet<>();
    try (DirectoryStream<Path> aars = Files.newDirectoryStream(target.resolve("aar"), "*.aar")) {
      for (Path aar : aars) {
        Path res = aarRes.resolve(aar.getFileName().toString().replace(".aar", ""));
        String pkg = unpack(aar, classes, res);
        if (pkg != null && Files.isDirectory(res.resolve("res"))) {
          command.addAll(List.of("-S", res.resolve("res").toString()));
          packages.add(pkg);
        }
      }
    }
    command.addAll(List.of("-I", FRAMEWORK, "-F", target.resolve("resources.ap_").toString(),
        "-J", gen.toString(), "--extra-packages", String.join(":", packages)));
    run(command);
    // The app's own R.java is part of the sources; public.xml keeps aapt's ids equal to it.
    Files.deleteIfExists(gen.resolve("app/obsavio/tv/R.java"));
    certificate(project, target);
    updateApk(project, target);
  }

  /** The next version of the app (versionCode 13) for the update stub, signed with a key made here. */
  static void updateApk(Path project, Path target) throws Exception {
    Path update = target.resolve("update");
    Path apk = update.resolve("obsavio-13.apk");
    if (Files.exists(apk)) return;
    Files.createDirectories(update);
    Path keys = update.resolve("signing.p12");
    if (!Files.exists(keys)) {
      run(List.of("keytool", "-genkeypair", "-alias", "release", "-keyalg", "RSA", "-keysize", "2048",
          "-validity", "3650", "-dname", "CN=OBSAVIO release", "-storetype", "PKCS12",
          "-keystore", keys.toString(), "-storepass", "obsavio", "-keypass", "obsavio"));
    }
    Path unsigned = update.resolve("unsigned.apk");
    Path aligned = update.resolve("aligned.apk");
    run(List.of("aapt", "package", "-f", "-M", project.resolve("src/main/AndroidManifest.xml").toString(),
        "-S", project.resolve("src/main/res").toString(), "-I", FRAMEWORK, "-F", unsigned.toString(),
        "--version-code", "13", "--version-name", "1.3.0", "--replace-version"));
    run(List.of("zipalign", "-f", "4", unsigned.toString(), aligned.toString()));
    run(List.of("apksigner", "sign", "--ks", keys.toString(), "--ks-pass", "pass:obsavio",
        "--v4-signing-enabled", "false", "--out", apk.toString(), aligned.toString()));
  }

  /** Unpacks classes.jar and libs/*.jar into classes, res/ into res; returns the AAR's package. */
  static String unpack(Path aar, Path classes, Path res) throws IOException {
    String pkg = null;
    try (ZipFile zip = new ZipFile(aar.toFile())) {
      for (ZipEntry entry : Collections.list(zip.entries())) {
        String name = entry.getName();
        if (entry.isDirectory()) continue;
        if (name.equals("classes.jar") || name.startsWith("libs/") && name.endsWith(".jar")) {
          try (ZipInputStream jar = new ZipInputStream(zip.getInputStream(entry))) {
            for (ZipEntry inner; (inner = jar.getNextEntry()) != null; ) {
              if (inner.isDirectory() || inner.getName().startsWith("META-INF/")) continue;
              Path out = classes.resolve(inner.getName());
              Files.createDirectories(out.getParent());
              Files.copy(jar, out, StandardCopyOption.REPLACE_EXISTING);
            }
          }
        } else if (name.startsWith("res/")) {
          Path out = res.resolve(name);
          Files.createDirectories(out.getParent());
          byte[] data = zip.getInputStream(entry).readAllBytes();
          if (name.endsWith(".xml")) data = aaptCompatible(new String(data, "UTF-8")).getBytes("UTF-8");
          Files.write(out, data);
        } else if (name.equals("AndroidManifest.xml")) {
          Matcher m = Pattern.compile("package=\"([^\"]+)\"")
              .matcher(new String(zip.getInputStream(entry).readAllBytes(), "UTF-8"));
          if (m.find()) pkg = m.group(1);
        }
      }
    }
    return pkg;
  }

  /** aapt v1 knows neither the <id> tag nor android:lStar (API 31). */
  static String aaptCompatible(String xml) {
    return xml.replaceAll("<id\\s+name=", "<item type=\"id\" name=")
        .replaceAll("\\s+android:lStar=\"[^\"]*\"", "")
        .replaceAll("<attr name=\"android:lStar\"\\s*/>", "");
  }

  /** A self-signed certificate for every stub host, in a key store and a trust store. */
  static void certificate(Path project, Path target) throws Exception {
    Path keys = target.resolve("stub-sites.p12");
    Path trust = target.resolve("stub-trust.p12");
    if (Files.exists(keys) && Files.exists(trust)) return;
    Files.deleteIfExists(keys);
    Files.deleteIfExists(trust);
    StringJoiner san = new StringJoiner(",", "SAN=", "");
    for (String line : Files.readAllLines(project.resolve("stubs/hosts"))) {
      String[] parts = line.trim().split("\\s+");
      for (int i = 1; i < parts.length; i++) if (!parts[0].startsWith("#")) san.add("dns:" + parts[i]);
    }
    run(List.of("keytool", "-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048",
        "-validity", "3650", "-dname", "CN=stub-sites", "-ext", san.toString(), "-storetype", "PKCS12",
        "-keystore", keys.toString(), "-storepass", "stubsites", "-keypass", "stubsites"));
    Path cert = target.resolve("stub-sites.cer");
    run(List.of("keytool", "-exportcert", "-alias", "stub", "-keystore", keys.toString(),
        "-storepass", "stubsites", "-file", cert.toString()));
    run(List.of("keytool", "-importcert", "-noprompt", "-alias", "stub", "-file", cert.toString(),
        "-storetype", "PKCS12", "-keystore", trust.toString(), "-storepass", "stubsites"));
  }

  static void run(List<String> command) throws Exception {
    Process process = new ProcessBuilder(command).inheritIO().start();
    if (process.waitFor() != 0) throw new IOException("Failed: " + String.join(" ", command));
  }

  static void deleteTree(Path dir) throws IOException {
    if (!Files.exists(dir)) return;
    try (var walk = Files.walk(dir)) {
      for (Path p : (Iterable<Path>) walk.sorted(Comparator.reverseOrder())::iterator) Files.delete(p);
    }
  }
}
