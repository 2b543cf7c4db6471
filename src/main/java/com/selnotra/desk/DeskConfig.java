/*
 * Holds the desk's settings as public fields and saves them as a flat properties file in a
 * per-user folder chosen by operating system. load() reads the file through loadFile(), then
 * replaces the viewer path with the first executable that findSumatra() finds on disk. save()
 * writes every field back, plus one "printer." key and one "tray." key for each paper size. A
 * missing or unreadable file yields the field defaults, so callers get a usable object rather than
 * an error.
 */
package com.selnotra.desk;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * The desk's local settings, saved in the per-user config folder:
 * APPDATA\SelnoTra on Windows, ~/Library/Application Support/SelnoTra on a Mac.
 */
public class DeskConfig {

    /** Default server URL. */
    public static final String DEFAULT_SERVER = "https://desk-server.example";
    public static final String APP_VERSION = "1.8.1";

    public String serverUrl = DEFAULT_SERVER;
    public String shopKey = "";        // empty until registered
    public String shopName = "";
    public String customerUrl = "";
    public String bwPrinter = "";      // black & white printer
    public String colorPrinter = "";   // colour printer
    public String sumatraPath = "C:\\Program Files\\SumatraPDF\\SumatraPDF.exe";
    public boolean coverSlip = false;
    public boolean autoPrintPaid = false;
    public String stampMode = "first";
    public String lang = "en";            // desk language
    /**
     * Stays -1 when the stored value is absent or is not an integer.
     */
    public int displayScreen = -1;
    /** Size → printer name; size → paper tray. */
    public final Map<String, String> sizePrinter = new LinkedHashMap<>();
    public final Map<String, String> sizeTray = new LinkedHashMap<>();

    public static Path dir() {
        // Macs have no APPDATA: use the platform's per-user config folder there.
        boolean mac = System.getProperty("os.name", "").toLowerCase().contains("mac");
        if (mac) {
            return Path.of(System.getProperty("user.home"),
                    "Library", "Application Support", "SelnoTra");
        }
        String appData = System.getenv("APPDATA");
        // When APPDATA is unset or blank, as on systems other than Windows and Mac, a folder
        // directly under the home folder is used instead.
        if (appData == null || appData.isBlank()) appData = System.getProperty("user.home");
        return Path.of(appData, "SelnoTra");
    }
    /**
     * Every read and write goes through this one path, so moving the folder in dir() also moves
     * the settings.
     */
    private static Path file() { return dir().resolve("settings.properties"); }

    /**
     * A blank key, including the empty default, counts as not registered, and loadFile() resets
     * the key to empty when it is absent.
     */
    public boolean registered() { return !shopKey.isBlank(); }

    /** Find SumatraPDF: the bundled copy next to the installed program first,
     *  then the configured path if it exists, then the usual install locations. */
    static String findSumatra(String configured) {
        // Candidates are tried in list order and the first one that is an existing regular file
        // wins, so a bundled copy beats the configured path.
        List<String> candidates = new ArrayList<>();
        // This is set only when running from a packaged launcher, and the bundled viewer folder is
        // expected beside that executable.
        String appPath = System.getProperty("jpackage.app-path"); // the launcher executable
        if (appPath != null) candidates.add(new File(appPath).getParent()
                + "\\sumatra\\SumatraPDF.exe");
        // The running jar's folder is a second place to look for the bundled copy; any failure
        // resolving the code location is ignored and that candidate is skipped.
        try {
            File jar = new File(DeskConfig.class.getProtectionDomain()
                    .getCodeSource().getLocation().toURI());
            candidates.add(jar.getParent() + "\\sumatra\\SumatraPDF.exe");
        } catch (Exception ignored) { }
        if (configured != null && !configured.isBlank()) candidates.add(configured);
        String local = System.getenv("LOCALAPPDATA");
        if (local != null) candidates.add(local + "\\Programs\\SelnoTra\\sumatra\\SumatraPDF.exe");
        if (local != null) candidates.add(local + "\\SumatraPDF\\SumatraPDF.exe");
        candidates.add("C:\\Program Files\\SumatraPDF\\SumatraPDF.exe");
        candidates.add("C:\\Program Files (x86)\\SumatraPDF\\SumatraPDF.exe");
        for (String c : candidates) if (new File(c).isFile()) return c;
        // May return null or blank when that was passed in and no candidate exists.
        return configured; // nothing found — keep what's there
    }

    public static DeskConfig load() {
        DeskConfig c = loadFile();
        // Because the path is resolved after reading, a stored path can be replaced on every start
        // by a copy found earlier in the search order.
        c.sumatraPath = findSumatra(c.sumatraPath);
        return c;
    }

    private static DeskConfig loadFile() {
        DeskConfig c = new DeskConfig();
        // With no file yet, as on first run, the defaults above apply, including an empty shop key
        // that counts as unregistered.
        if (!Files.exists(file())) return c;
        Properties p = new Properties();
        // A read failure also falls back to a fresh default object, discarding any values that
        // were partly loaded.
        try (var in = Files.newInputStream(file())) { p.load(in); } catch (IOException e) { return c; }
        c.serverUrl = p.getProperty("serverUrl", c.serverUrl);
        c.shopKey = p.getProperty("shopKey", "");
        c.shopName = p.getProperty("shopName", "");
        c.customerUrl = p.getProperty("customerUrl", "");
        c.bwPrinter = p.getProperty("bwPrinter", "");
        c.colorPrinter = p.getProperty("colorPrinter", "");
        c.sumatraPath = p.getProperty("sumatraPath", c.sumatraPath);
        c.coverSlip = Boolean.parseBoolean(p.getProperty("coverSlip", "false"));
        c.autoPrintPaid = Boolean.parseBoolean(p.getProperty("autoPrintPaid", "false"));
        c.stampMode = p.getProperty("stampMode", "first");
        c.lang = p.getProperty("lang", "en");
        // A malformed number leaves the field at its default of -1 instead of failing the whole
        // load.
        try { c.displayScreen = Integer.parseInt(p.getProperty("displayScreen", "-1")); }
        catch (NumberFormatException ignored) {}
        // The substring offsets equal the prefix lengths, so "printer.A4" maps A4 to its printer
        // and "tray.A4" maps A4 to its tray.
        for (String key : p.stringPropertyNames()) {
            if (key.startsWith("printer.")) c.sizePrinter.put(key.substring(8), p.getProperty(key));
            if (key.startsWith("tray.")) c.sizeTray.put(key.substring(5), p.getProperty(key));
        }
        return c;
    }

    public void save() throws IOException {
        Properties p = new Properties();
        p.setProperty("serverUrl", serverUrl);
        p.setProperty("shopKey", shopKey);
        p.setProperty("shopName", shopName);
        p.setProperty("customerUrl", customerUrl);
        p.setProperty("bwPrinter", bwPrinter);
        p.setProperty("colorPrinter", colorPrinter);
        p.setProperty("sumatraPath", sumatraPath);
        p.setProperty("coverSlip", String.valueOf(coverSlip));
        p.setProperty("autoPrintPaid", String.valueOf(autoPrintPaid));
        p.setProperty("stampMode", stampMode);
        p.setProperty("lang", lang);
        p.setProperty("displayScreen", String.valueOf(displayScreen));
        // Blank entries are not written, so clearing a size's printer or tray removes it from the
        // map on the next load.
        sizePrinter.forEach((k, v) -> { if (!v.isBlank()) p.setProperty("printer." + k, v); });
        sizeTray.forEach((k, v) -> { if (!v.isBlank()) p.setProperty("tray." + k, v); });
        // The folder is created first because the first save may come before it exists; the store
        // then overwrites the whole file.
        Files.createDirectories(dir());
        try (var out = Files.newOutputStream(file())) { p.store(out, "SelnoTra settings"); }
    }
}
