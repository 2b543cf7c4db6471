/*
 * Turns one job record from the server's parsed JSON into plain fields and works out the text and
 * numbers the desk queue shows. from() copies the job-level values, then builds one DeskFile for
 * each entry in "files" and keeps the "extras" maps as they are. The helper methods only read
 * these fields. amount() relies on -1 meaning "not set" in both the quote and the final price,
 * while selectedPages() and sheetsUsed() read each file's product to decide how that file counts.
 */
package com.selnotra.desk;

import com.selnotra.common.Json;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** A job received from the server, as the desk sees it. */
public class DeskJob {
    /**
     * One file within a job, where product decides which fields are used: photos use count, mode
     * and finish, ID photos use sheets and perSheet, and documents use pages, selected and range.
     */
    public static class DeskFile {
        public String name, kind, range; // kind: e.g. "image"
        public String product, size, sizeName, mode, finish; // photo | id | doc
        public int pages, selected, count, sheets, perSheet;
        public boolean converted, digital;
        public long lineFils;

        /** Extension for download/print copies: images printed as documents are JPEG,
         *  everything else is a PDF. */
        public String ext() { return kind.equals("image") && product.equals("doc") ? ".jpg" : ".pdf"; }
        public boolean isDoc() { return product.equals("doc"); }

        /** Plain-words description of the file. */
        public String describe() {
            return switch (product) {
                // For a photo, mode "fit" reads as whole photo and any other mode as fill; a
                // finish such as "glossy" is capitalised to " · Glossy", and an empty finish adds
                // nothing.
                case "photo" -> sizeName + " photo × " + count
                        + (mode.equals("fit") ? " · whole photo" : " · fill")
                        + (finish.isEmpty() ? "" : " · " + Character.toUpperCase(finish.charAt(0)) + finish.substring(1));
                // With sheets 2 and perSheet 4 this gives "… · 2 sheets (8 photos)".
                case "id" -> sizeName + " · " + sheets + (sheets == 1 ? " sheet" : " sheets")
                        + " (" + (sheets * perSheet) + " photos)" + (digital ? " + digital file" : "");
                // Documents fall back to A4 when no size name was sent, and the checks run in
                // order: image pages first, then an unknown page count, then a page range.
                default -> {
                    String paper = (sizeName != null && !sizeName.isEmpty()) ? sizeName : "A4";
                    if (kind.equals("image")) yield paper + " · photo/scan page";
                    // A page count of zero or less, including the -1 fallback set in from(), shows
                    // as "? pages".
                    if (pages <= 0) yield paper + " · ? pages";
                    // For example, selected 3 of 10 pages with range "2-4" gives "A4 · 3 of 10
                    // pages (2-4)".
                    if (range != null && !range.isEmpty())
                        yield paper + " · " + selected + " of " + pages + " pages (" + range + ")";
                    yield paper + " · " + pages + (pages == 1 ? " page" : " pages");
                }
            };
        }
    }

    public static DeskJob from(Map<String, Object> j) {
        DeskJob d = new DeskJob();
        d.id = Json.num(j, "id", 0L);
        d.code = Json.str(j, "code");
        d.customer = Json.str(j, "customer");
        d.status = Json.str(j, "status");
        d.error = Json.str(j, "error");
        // A missing copies value is taken as 1, and the long is narrowed to int.
        d.copies = (int) Json.num(j, "copies", 1L);
        d.color = Json.bool(j, "color");
        d.duplex = Json.bool(j, "duplex");
        // Both prices pass -1 as their fallback, which is the same marker amount() tests to choose
        // between them.
        d.quotedFils = Json.num(j, "quotedFils", -1L);
        d.finalFils = Json.num(j, "finalFils", -1L);
        d.priceChanged = Json.bool(j, "priceChanged");
        d.fileDeleted = Json.bool(j, "fileDeleted");
        d.createdAt = Json.num(j, "createdAt", 0L);
        d.printedAt = Json.num(j, "printedAt", 0L);
        d.phone = Json.str(j, "phone");
        d.payment = Json.str(j, "payment");
        d.approvedBy = Json.str(j, "approvedBy");
        d.paid = Json.bool(j, "paid");
        d.payLater = Json.bool(j, "payLater");
        d.collected = Json.bool(j, "collected");
        // Here -1 matches the field's "not told" marker that arriveText() checks.
        d.arriveMin = (int) Json.num(j, "arriveMin", -1L);
        d.extrasFils = Json.num(j, "extrasFils", 0L);
        for (Object o : Json.list(j.get("extras"))) d.extras.add(Json.map(o));
        for (Object o : Json.list(j.get("files"))) {
            Map<String, Object> f = Json.map(o);
            DeskFile df = new DeskFile();
            df.name = Json.str(f, "name");
            df.kind = Json.str(f, "kind");
            df.range = Json.str(f, "range");
            df.pages = (int) Json.num(f, "pages", -1L);
            // The selection defaults to the page count, so a document without a selection counts
            // all its pages.
            df.selected = (int) Json.num(f, "selected", df.pages);
            df.converted = Json.bool(f, "converted");
            // Files without a product are treated as documents.
            df.product = Json.str(f, "product"); if (df.product.isEmpty()) df.product = "doc";
            df.size = Json.str(f, "size");
            df.sizeName = Json.str(f, "sizeName");
            df.mode = Json.str(f, "mode");
            df.finish = Json.str(f, "finish");
            df.count = (int) Json.num(f, "count", 1L);
            df.sheets = (int) Json.num(f, "sheets", 1L);
            df.perSheet = (int) Json.num(f, "perSheet", 0L);
            df.digital = Json.bool(f, "digital");
            df.lineFils = Json.num(f, "lineFils", -1L);
            d.files.add(df);
        }
        return d;
    }

    public long id;
    public String code, customer, status, error;
    public int copies;
    public boolean color, duplex;
    /** Price in fils; -1 = not quoted. */
    public long quotedFils;
    public long finalFils;
    public boolean priceChanged, fileDeleted;
    public long createdAt;
    public long printedAt;
    public final List<DeskFile> files = new ArrayList<>();
    public String phone = "";
    public String payment = "counter";
    public String approvedBy = "";
    public boolean paid, payLater, collected;
    public int arriveMin = -1;   // customer's ETA in minutes; -1 = not told
    public long extrasFils;
    public final List<Map<String, Object>> extras = new ArrayList<>();

    /** Arrival line for the queue, or "" when not told. */
    public String arriveText() {
        // A negative value means no ETA, and zero uses the "at_shop" text.
        if (arriveMin < 0) return "";
        if (arriveMin == 0) return T.t("at_shop");
        // Multiplying by 60000L in long arithmetic avoids int overflow. With arriveMin 15 and a
        // job created at 10:00, at is 10:15, so at 10:05 left is 10 minutes.
        long at = createdAt + arriveMin * 60000L;
        // Integer division drops partial minutes, and max clamps an arrival time already passed to
        // 0.
        long left = Math.max(0L, (at - System.currentTimeMillis()) / 60000L);
        String clock = DateTimeFormatter.ofPattern("HH:mm")
                .withZone(ZoneId.systemDefault()).format(Instant.ofEpochMilli(at));
        // String.format fills the "coming_at" template with the clock time first, then the minutes
        // left.
        return String.format(T.t("coming_at"), clock, left);
    }

    /** The price owed: the final amount once set, otherwise the quote. */
    public long amount() { return finalFils >= 0 ? finalFils : quotedFils; }

    /** Selected pages across the job's documents; -1 when any document's page
     *  count is unknown. */
    public int selectedPages() {
        int total = 0;
        for (DeskFile f : files) {
            // Photo and ID files are skipped; a single document with no known selection makes the
            // whole total unknown rather than undercounting it.
            if (!f.isDoc()) continue;
            if (f.selected <= 0) return -1;
            total += f.selected;
        }
        return total;
    }

    /** Paper the job puts out, in sheets. */
    public int sheetsUsed() {
        int total = 0;
        // Documents add selected pages times copies, so 3 pages × 2 copies = 6, with an unknown -1
        // counted as 0. Photos add their count and ID files their sheets, and neither is
        // multiplied by copies.
        for (DeskFile f : files) {
            if (f.isDoc()) total += Math.max(0, f.selected) * copies;
            else if (f.product.equals("photo")) total += f.count;
            else total += f.sheets; // ID sheets
        }
        return total;
    }

    /** Extras as "name × qty", comma separated. */
    public String extrasSummary() {
        StringBuilder sb = new StringBuilder();
        for (Map<String, Object> e : extras) {
            // The separator goes before every entry except the first.
            if (sb.length() > 0) sb.append(", ");
            // When T.ar is set, nameAr is tried first and an empty result falls back to name; qty
            // defaults to 1, giving for example "Envelope × 2".
            String name = T.ar ? Json.str(e, "nameAr") : "";
            if (name.isEmpty()) name = Json.str(e, "name");
            sb.append(name).append(" × ").append(Json.num(e, "qty", 1L));
        }
        return sb.toString();
    }

    /** One file name, plus how many more — what the job is called in the queue. */
    public String fileSummary() {
        if (files.isEmpty()) return "";
        // Three files named a.pdf, b.pdf and c.pdf give "a.pdf  +2 more", and a single file gives
        // just its name.
        return files.get(0).name + (files.size() > 1 ? "  +" + (files.size() - 1) + " more" : "");
    }
}
