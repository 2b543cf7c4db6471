/*
 * Checks for a newer client jar, downloads it into an "update" folder under the desk config
 * directory after checking its SHA-256, and can launch the highest-versioned jar found there in a
 * new JVM. download writes to a temporary file and renames it to its versioned name only after the
 * hash matches. runNewestIfAny and restart compare those file names against the built-in version
 * using the same dotted-version comparison.
 */
package com.selnotra.desk;

import com.selnotra.common.Json;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

/** Fetches the newest client and restarts onto it.

 *  Each version is its own file (SelnoTra-<version>.jar) in the update
 *  directory. */
public final class Updater {
    /** This jar's own version. */
    private static final String BASE = DeskConfig.APP_VERSION;

    private Updater() {}

    static Path dir() {
        return DeskConfig.dir().resolve("update");
    }

    /** Negative / zero / positive like compareTo - compares dotted versions. */
    static int compare(String a, String b) {
        var pa = a.split("\\.");
        var pb = b.split("\\.");
        for (int i = 0; i < 3; i++) {
            int x = i < pa.length ? parse(pa[i]) : 0;
            int y = i < pb.length ? parse(pb[i]) : 0;
            if (x != y) return Integer.compare(x, y);
        }
        return 0;
    }

    private static int parse(String s) {
        // A part that is not a plain integer, such as "1-beta", counts as 0.
        try { return Integer.parseInt(s.trim()); } catch (Exception e) { return 0; }
    }

    /** Downloads the latest version if not already present. Returns the
     *  downloaded/present version, or null when there is nothing newer.
     *  Throws on network or integrity errors. */
    static String download(Api api) throws Exception {
        var latest = api.latestApp();
        String version = Json.str(latest, "version");
        String sha = Json.str(latest, "sha256");
        // A server version equal to BASE gives compare 0, so null is returned.
        if (version.isEmpty() || compare(version, BASE) <= 0) return null;

        var target = dir().resolve("SelnoTra-" + version + ".jar").normalize();
        // A version containing path segments like "../x" would normalize outside the update
        // directory and is refused here.
        if (!dir().normalize().equals(target.getParent())) {
            throw new IllegalStateException("Invalid update version: " + version);
        }
        // An existing file with a different hash falls through and is downloaded again.
        if (Files.exists(target) && sha.equalsIgnoreCase(sha256(target))) {
            return version; // already downloaded and verified
        }
        Files.createDirectories(dir());
        // A partial download sits under this fixed name, which runNewestIfAny never matches as a
        // version.
        var tmp = dir().resolve("download.tmp");
        api.downloadApp(tmp);
        if (!sha.equalsIgnoreCase(sha256(tmp))) {
            Files.deleteIfExists(tmp);
            throw new IllegalStateException("Update file damaged \u2013 will retry");
        }
        // REPLACE_EXISTING overwrites a target whose hash did not match above.
        Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
        return version;
    }

    /** Prefers the highest downloaded version over ourselves: launches it
     *  and returns true (the caller should then stop itself). */
    static boolean runNewestIfAny(String[] args) {
        try {
            if (!Files.isDirectory(dir())) return false;
            Path best = null;
            // Starting from BASE means only jars strictly newer than this one are chosen.
            String bestVersion = BASE;
            try (var files = Files.list(dir())) {
                for (var f : files.toList()) {
                    String name = f.getFileName().toString();
                    if (name.startsWith("SelnoTra-") && name.endsWith(".jar")) {
                        String v = name.substring("SelnoTra-".length(),
                                name.length() - ".jar".length());
                        if (compare(v, bestVersion) > 0) { best = f; bestVersion = v; }
                    }
                }
            }
            if (best == null) return false;
            // Uses the running JVM's launcher, javaw.exe on Windows so no console opens.
            String java = System.getProperty("java.home") + File.separator + "bin"
                    + File.separator + (System.getProperty("os.name")
                    .toLowerCase().contains("win") ? "javaw.exe" : "java");
            // The child gets this start's arguments, shares this process's console streams and is
            // not waited for.
            var cmd = new ArrayList<>(List.of(java, "-jar", best.toString()));
            cmd.addAll(List.of(args));
            new ProcessBuilder(cmd).inheritIO().start();
            return true;
        } catch (Exception e) {
            // Any failure here: just keep running ourselves.
            return false;
        }
    }

    /** Runs the newest downloaded version if there is one, and exits
     *  this process. */
    static void restart() {
        // Exits only when a newer jar was launched; otherwise this process keeps running.
        if (runNewestIfAny(new String[0])) System.exit(0);
    }

    static String sha256(Path file) throws Exception {
        // Reads the whole file into memory; the lowercase hex is compared case-insensitively by
        // callers.
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                .digest(Files.readAllBytes(file)));
    }
}
