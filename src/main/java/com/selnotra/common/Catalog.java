/*
 * Holds the print shop's pricing catalog as nested JSON-style maps. It has a built-in default, a
 * validator that rebuilds an admin-supplied catalog into a normalised copy, and readers that pull
 * rules, single items and a customer-facing view from a stored config. Every section is a list of
 * item maps keyed by id, with prices in whole fils. PAPER supplies the millimetre sheet sizes that
 * validate and customerView both pass to perSheet to count ID photos per sheet. Ordering rules
 * live under "rules", and both rule and validate treat a missing key as switched on.
 */
package com.selnotra.common;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Pricing catalog + ordering rules, kept in the config JSON. Prices are integer fils. */
public final class Catalog {
    private Catalog() {}

    /**
     * Sheet sizes in millimetres as {width, height}. Document ids must be keys here, and ID-photo
     * sheets are looked up here, so a code missing from this map gets those items dropped or gives
     * a null lookup.
     */
    public static final Map<String, double[]> PAPER = new LinkedHashMap<>();
    static {
        PAPER.put("A4",  new double[]{210, 297});
        PAPER.put("A3",  new double[]{297, 420});
        PAPER.put("A5",  new double[]{148, 210});
        PAPER.put("LETTER", new double[]{215.9, 279.4});
        PAPER.put("LEGAL",  new double[]{215.9, 355.6});
        PAPER.put("P10x15", new double[]{100, 150});   // photo paper sheets
        PAPER.put("P13x18", new double[]{127, 178});
    }

    /**
     * Any code without its own case, including the photo sheets, falls back to "A4"; a null code
     * throws, as a switch on a String does.
     */
    public static String sumatraPaper(String code) {
        return switch (code) {
            case "A3" -> "A3";
            case "A5" -> "A5";
            case "LETTER" -> "letter";
            case "LEGAL" -> "legal";
            default -> "A4";
        };
    }

    /**
     * Builds a fresh default catalog on each call, with each section in its own ArrayList. Only A4
     * documents, the 10×15 photo size, both ID types and four of the five extras start switched
     * on.
     */
    public static Map<String, Object> defaults() {
        List<Object> doc = new ArrayList<>(List.of(
            Json.of("id", "A4", "name", "A4", "on", true, "bwFils", 50L, "colorFils", 150L),
            Json.of("id", "A3", "name", "A3", "on", false, "bwFils", 100L, "colorFils", 300L),
            Json.of("id", "A5", "name", "A5", "on", false, "bwFils", 50L, "colorFils", 150L),
            Json.of("id", "LETTER", "name", "Letter", "on", false, "bwFils", 50L, "colorFils", 150L),
            Json.of("id", "LEGAL", "name", "Legal", "on", false, "bwFils", 70L, "colorFils", 200L)));

        List<Object> photo = new ArrayList<>(List.of(
            Json.of("id", "P10x15", "name", "10×15 cm (4×6 in)", "wMm", 100L, "hMm", 150L, "on", true, "fils", 150L),
            Json.of("id", "P13x18", "name", "13×18 cm (5×7 in)", "wMm", 127L, "hMm", 178L, "on", false, "fils", 300L),
            Json.of("id", "PA4", "name", "A4 photo", "wMm", 210L, "hMm", 297L, "on", false, "fils", 500L)));

        List<Object> idTypes = new ArrayList<>(List.of(
            Json.of("id", "CIVIL", "name", "Civil ID photo", "nameAr", "صورة البطاقة المدنية",
                "wMm", 40L, "hMm", 60L, "bg", "#1C4FBF", "sheet", "P10x15",
                "on", true, "fils", 500L, "digitalFils", 250L),
            Json.of("id", "PASSPORT", "name", "Passport photo", "nameAr", "صورة الجواز",
                "wMm", 40L, "hMm", 50L, "bg", "#1C4FBF", "sheet", "P10x15",
                "on", true, "fils", 500L, "digitalFils", 250L)));

        List<Object> extras = new ArrayList<>(List.of(
            Json.of("id", "LAM", "name", "Lamination (A4)", "nameAr", "تغليف حراري (A4)",
                "fils", 250L, "on", true),
            Json.of("id", "BIND", "name", "Binding", "nameAr", "تجليد", "fils", 500L, "on", true),
            Json.of("id", "STAPLE", "name", "Stapling", "nameAr", "تدبيس", "fils", 0L, "on", false),
            Json.of("id", "SCAN", "name", "Scan & send to WhatsApp", "nameAr", "مسح وإرسال على واتساب",
                "fils", 100L, "on", true),
            Json.of("id", "IDCOPY", "name", "Civil ID copy (front + back)", "nameAr", "نسخة البطاقة المدنية (وجهين)",
                "fils", 100L, "on", true)));

        return Json.of("doc", doc, "photo", photo, "id", idTypes, "extras", extras,
            "rules", defaultRules());
    }

    public static Map<String, Object> defaultRules() {
        return Json.of(
            "pdf", true, "word", true, "excel", true, "ppt", true, "images", true,
            "bw", true, "color", true, "duplex", true,
            "maxPages", 0L,      // 0 = no limit
            "maxFiles", 10L,     // per order
            "maxOrderMB", 0L);   // 0 = no limit
    }

    /**
     * Falls back to the defaults when cfg is null or has no map under "rules"; the defaults are
     * not written back into cfg.
     */
    public static Map<String, Object> rules(Map<String, Object> cfg) {
        Object r = cfg == null ? null : cfg.get("rules");
        return r instanceof Map ? Json.map(r) : defaultRules();
    }

    /** Whether an ordering rule is on; a missing key counts as on. */
    public static boolean rule(Map<String, Object> cfg, String key) {
        Map<String, Object> r = rules(cfg);
        return !r.containsKey(key) || Json.bool(r, key);
    }

    public static final List<String> FILE_GROUPS = List.of("pdf", "word", "excel", "ppt", "images");

    /**
     * PDF and the two image kinds go by kind, everything else by extension: spreadsheets give
     * "excel", presentations "ppt", and any other extension, including doc, odt, rtf, txt or none,
     * gives "word". For example, kind OFFICE with "Budget.ODS" gives "excel", because ext
     * lowercases.
     */
    public static String fileGroup(FileTypes.Kind k, String name) {
        if (k == FileTypes.Kind.PDF) return "pdf";
        if (k == FileTypes.Kind.JPEG || k == FileTypes.Kind.PNG) return "images";
        return switch (FileTypes.ext(name)) {
            case "xls", "xlsx", "ods" -> "excel";
            case "ppt", "pptx", "odp" -> "ppt";
            default -> "word";
        };
    }

    /**
     * Labels come out in FILE_GROUPS order, so with only pdf and images on the result is "PDF,
     * photos"; with every group off it is an empty string.
     */
    public static String allowedList(Map<String, Object> cfg) {
        List<String> names = new ArrayList<>();
        Map<String, String> label = Map.of("pdf", "PDF", "word", "Word", "excel", "Excel",
            "ppt", "PowerPoint", "images", "photos");
        for (String g : FILE_GROUPS) if (rule(cfg, g)) names.add(label.get(g));
        return String.join(", ", names);
    }

    /** Fill in missing sections (extras, rules) with their defaults. */
    public static Map<String, Object> upgrade(Map<String, Object> cfg) {
        // Changes cfg in place and returns the same map; only a non-list extras or non-map rules
        // section is replaced, and existing sections are kept even if incomplete.
        if (!(cfg.get("extras") instanceof List)) cfg.put("extras", defaults().get("extras"));
        if (!(cfg.get("rules") instanceof Map)) cfg.put("rules", defaultRules());
        return cfg;
    }

    /** Validate + normalise an admin-supplied catalog (throws IllegalArgumentException). */
    public static Map<String, Object> validate(Map<String, Object> in) {
        // Builds a new map and copies only the known fields of each item, so unknown keys are
        // dropped; the first bad price, size or rule throws with a message meant for the admin.
        Map<String, Object> out = new LinkedHashMap<>();
        // document sizes
        List<Object> doc = new ArrayList<>();
        boolean anyOn = false;
        // One id set spans all four sections, so an id already seen is skipped silently: doc ids
        // win over photo ids, photo over ID types, and those over extras.
        Set<String> ids = new HashSet<>();
        for (Object o : Json.list(in.get("doc"))) {
            Map<String, Object> m = Json.map(o);
            String id = Json.str(m, "id");
            // Only PAPER keys not starting with P pass, which leaves A4, A3, A5, LETTER and LEGAL;
            // other ids are dropped without error.
            if (!PAPER.containsKey(id) || id.startsWith("P") || !ids.add(id)) continue;
            boolean on = Json.bool(m, "on");
            anyOn |= on;
            doc.add(Json.of("id", id, "name", name(m, id), "on", on,
                "bwFils", price(m, "bwFils"), "colorFils", price(m, "colorFils")));
        }
        // Checked after the loop, so an empty or all-off doc list is rejected.
        if (!anyOn) throw new IllegalArgumentException("Switch on at least one paper size for documents");
        out.put("doc", doc);
        // photo sizes
        List<Object> photo = new ArrayList<>();
        for (Object o : Json.list(in.get("photo"))) {
            Map<String, Object> m = Json.map(o);
            String id = Json.str(m, "id");
            // Ids here and in the later sections must be 1 to 20 letters, digits or underscores;
            // an id that fails is dropped, not rejected.
            if (!id.matches("[A-Za-z0-9_]{1,20}") || !ids.add(id)) continue;
            photo.add(Json.of("id", id, "name", name(m, id),
                "wMm", mm(m, "wMm", 20, 420), "hMm", mm(m, "hMm", 20, 420),
                "on", Json.bool(m, "on"), "fils", price(m, "fils")));
        }
        out.put("photo", photo);
        // ID types
        List<Object> idt = new ArrayList<>();
        for (Object o : Json.list(in.get("id"))) {
            Map<String, Object> m = Json.map(o);
            String id = Json.str(m, "id");
            if (!id.matches("[A-Za-z0-9_]{1,20}") || !ids.add(id)) continue;
            String bg = Json.str(m, "bg");
            // A colour not in #RRGGBB form becomes white instead of failing; valid colours are
            // stored upper-cased.
            if (!bg.matches("#[0-9A-Fa-f]{6}")) bg = "#FFFFFF";
            String sheet = Json.str(m, "sheet");
            // Any sheet but A4 becomes P10x15, so the stored sheet is always a PAPER key, which
            // customerView's lookup relies on.
            if (!sheet.equals("A4")) sheet = "P10x15";
            long w = mm(m, "wMm", 20, 90), h = mm(m, "hMm", 20, 120);
            // make sure at least one photo fits on its sheet
            double[] s = PAPER.get(sheet);
            // For the default civil ID, 40×60 mm on P10x15 (100×150), perSheet gives 2 columns × 2
            // rows = 4, so it passes; on A4 the same photo gives 5 × 4 = 20.
            if (perSheet(w, h, s[0], s[1]) < 1)
                throw new IllegalArgumentException(name(m, id) + ": too big for the sheet");
            idt.add(Json.of("id", id, "name", name(m, id), "nameAr", Json.str(m, "nameAr"),
                "wMm", w, "hMm", h, "bg", bg.toUpperCase(), "sheet", sheet,
                "on", Json.bool(m, "on"), "fils", price(m, "fils"),
                "digitalFils", price(m, "digitalFils")));
        }
        out.put("id", idt);
        // extra services
        List<Object> extras = new ArrayList<>();
        for (Object o : Json.list(in.get("extras"))) {
            Map<String, Object> m = Json.map(o);
            String id = Json.str(m, "id");
            if (!id.matches("[A-Za-z0-9_]{1,20}") || !ids.add(id)) continue;
            extras.add(Json.of("id", id, "name", name(m, id),
                "nameAr", Json.str(m, "nameAr").replaceAll("[\\p{Cntrl}<>]", ""),
                "fils", price(m, "fils"), "on", Json.bool(m, "on")));
        }
        // Counts only extras kept after id filtering, so skipped duplicates don't count toward the
        // 30.
        if (extras.size() > 30) throw new IllegalArgumentException("Up to 30 extra services");
        out.put("extras", extras);
        // ordering rules
        Map<String, Object> rin = in.get("rules") instanceof Map ? Json.map(in.get("rules")) : defaultRules();
        Map<String, Object> rout = new LinkedHashMap<>();
        boolean anyGroup = false;
        for (String g : FILE_GROUPS) {
            // A missing group is stored as an explicit true, matching rule().
            boolean on = !rin.containsKey(g) || Json.bool(rin, g);
            rout.put(g, on);
            anyGroup |= on;
        }
        if (!anyGroup) throw new IllegalArgumentException("Allow at least one file type");
        boolean bw = !rin.containsKey("bw") || Json.bool(rin, "bw");
        boolean color = !rin.containsKey("color") || Json.bool(rin, "color");
        if (!bw && !color) throw new IllegalArgumentException("Allow black & white, colour or both");
        rout.put("bw", bw);
        rout.put("color", color);
        rout.put("duplex", !rin.containsKey("duplex") || Json.bool(rin, "duplex"));
        long maxPages = Json.num(rin, "maxPages", 0);
        if (maxPages < 0 || maxPages > 5000) throw new IllegalArgumentException("Max pages: 0 (no limit) to 5000");
        rout.put("maxPages", maxPages);
        // Unlike maxPages and maxOrderMB, a missing maxFiles becomes 10, and its range starts at
        // 1, so 0 has no "no limit" meaning here.
        long maxFiles = rin.containsKey("maxFiles") ? Json.num(rin, "maxFiles", 10) : 10;
        if (maxFiles < 1 || maxFiles > 10) throw new IllegalArgumentException("Max files per order: 1 to 10");
        rout.put("maxFiles", maxFiles);
        long maxOrderMB = Json.num(rin, "maxOrderMB", 0);
        if (maxOrderMB < 0 || maxOrderMB > 500) throw new IllegalArgumentException("Max size per order: 0 (no limit) to 500 MB");
        rout.put("maxOrderMB", maxOrderMB);
        out.put("rules", rout);
        return out;
    }

    /** Customer view: only active items of each section, with per-sheet counts
     *  for ID photos, plus the ordering rules. */
    public static Map<String, Object> customerView(Map<String, Object> cfg) {
        Map<String, Object> v = new LinkedHashMap<>();
        for (String key : List.of("doc", "photo", "id", "extras")) {
            List<Object> arr = new ArrayList<>();
            for (Object o : Json.list(cfg.get(key))) {
                // Each item is copied before perSheet is added, so building the view leaves cfg
                // unchanged.
                Map<String, Object> m = new LinkedHashMap<>(Json.map(o));
                if (!Json.bool(m, "on")) continue;
                if (key.equals("id")) {     // how many photos fit on the photo page
                    // Expects sheet to be a PAPER key, as validate ensures; an unknown sheet gives
                    // null here, and the next line throws.
                    double[] s = PAPER.get(Json.str(m, "sheet"));
                    m.put("perSheet", perSheet(Json.num(m, "wMm", 40), Json.num(m, "hMm", 60), s[0], s[1]));
                }
                arr.add(m);
            }
            v.put(key, arr);
        }
        v.put("rules", rules(cfg));
        return v;
    }

    /**
     * Returns the first item with this id in the section, skipping switched-off items when
     * activeOnly is set, or null when none matches.
     */
    public static Map<String, Object> find(Map<String, Object> cfg, String section, String id, boolean activeOnly) {
        for (Object o : Json.list(cfg.get(section))) {
            Map<String, Object> m = Json.map(o);
            if (Json.str(m, "id").equals(id) && (!activeOnly || Json.bool(m, "on"))) return m;
        }
        return null;
    }

    /** N-up grid: how many items fit on one sheet (margin 3 mm, gap 1 mm). */
    public static int perSheet(double wMm, double hMm, double sheetW, double sheetH) {
        double margin = 3, gap = 1;
        // n items need n widths plus n−1 gaps inside the space between the two margins, so n ≤
        // (sheet − 2·margin + gap) / (size + gap); for 40 mm on 100 mm that is 95 / 41 = 2.3,
        // floor 2.
        int cols = (int) Math.floor((sheetW - 2 * margin + gap) / (wMm + gap));
        int rows = (int) Math.floor((sheetH - 2 * margin + gap) / (hMm + gap));
        // An item larger than the usable space gives zero or a negative count; the clamp stops two
        // negatives from multiplying into a positive.
        return Math.max(0, cols) * Math.max(0, rows);
    }

    private static String name(Map<String, Object> m, String fallback) {
        // Strips control characters and angle brackets, trims, falls back to the id when nothing
        // is left, then cuts to 40 chars.
        String n = Json.str(m, "name").replaceAll("[\\p{Cntrl}<>]", "").trim();
        if (n.isEmpty()) n = fallback;
        return n.length() > 40 ? n.substring(0, 40) : n;
    }

    private static long price(Map<String, Object> m, String k) {
        long v = Json.num(m, k, 0);
        // Whole fils from 0 to 100000 inclusive; one bad price aborts the whole validation.
        if (v < 0 || v > 100000) throw new IllegalArgumentException("Price out of range");
        return v;
    }

    private static long mm(Map<String, Object> m, String k, int lo, int hi) {
        long v = Json.num(m, k, 0);
        // Inclusive bounds, reported in the message, e.g. "Size must be 20–90 mm" for an ID-photo
        // width.
        if (v < lo || v > hi) throw new IllegalArgumentException("Size must be " + lo + "–" + hi + " mm");
        return v;
    }
}
