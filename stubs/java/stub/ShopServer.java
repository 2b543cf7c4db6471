/*
 * Stand-in for the shop server, which is not part of this project. A small HTTP server on
 * 127.0.0.1 that answers every call the desk's Api makes, plus one route where a customer places
 * an order (POST /s/{slug}/order, JSON with the files in base64). Data lives in memory. Prices,
 * the catalog, page counts and ranges, file kinds and the photo and ID sheets are worked out with
 * the project's own com.selnotra.common code; order codes are stamped on PDF pages with PDFBox.
 * Subscriptions and KNET payments are billing, which a stand-in does not do: every shop's
 * subscription reads as unpaid, so its customer page takes no orders, and no order is paid online.
 * Office files would need converting to PDF, which this stand-in does not do either.
 *
 * Start: mvn -q test-compile exec:java -Dexec.args="8080 [folder with SelnoTra-<version>.jar]"
 */
package stub;

import com.selnotra.common.Catalog;
import com.selnotra.common.FileTypes;
import com.selnotra.common.Json;
import com.selnotra.common.PageCounter;
import com.selnotra.common.PageRange;
import com.selnotra.common.PdfMaker;
import com.selnotra.common.Pricing;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.multipdf.LayerUtility;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

/** In-memory stand-in for the shop server. */
public final class ShopServer {

    static final ZoneId KW = ZoneId.of("Asia/Kuwait");
    static final double PT_PER_MM = 72 / 25.4;

    /** One registered shop. */
    public static final class Shop {
        final String key, slug;
        String name, phone, customerUrl;
        /** End of the paid subscription, in epoch ms; 0 = never paid. */
        public long paidUntil;
        Map<String, Object> prices = Json.of("bwFils", 50L, "colorFils", 150L, "duplexExtraFils", 0L, "minFils", 100L);
        Map<String, Object> catalog = Catalog.defaults();
        String notice = "", tapKey = "";
        boolean hoursOn, knetOn;
        List<Object> hours = new ArrayList<>();
        long busyMin, busyUntil, seq, nextCode = 101;
        byte[] logo;
        final List<Map<String, Object>> staff = new ArrayList<>();
        /** Jobs by id, in the form the desk reads. */
        public final Map<Long, Map<String, Object>> jobs = new LinkedHashMap<>();
        final Map<Long, List<byte[]>> files = new HashMap<>();

        Shop(String key, String slug) { this.key = key; this.slug = slug; }

        /** Marks a job changed, so the desk's next poll picks it up. */
        public void changed(Map<String, Object> job) { job.put("seq", ++seq); }
    }

    /** An answer with a status; thrown for errors. */
    static final class Fail extends RuntimeException {
        final int status;
        Fail(int status, String message) { super(message); this.status = status; }
    }

    record Reply(int status, String type, byte[] body) {}

    /** Shops by key. */
    private final Map<String, Shop> shops = new LinkedHashMap<>();
    private final HttpServer http;
    private final Path updates;
    private final SecureRandom random = new SecureRandom();
    private long nextJobId = 1, nextStaffId = 1;

    private ShopServer(int port, Path updates) throws IOException {
        this.updates = updates;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public static ShopServer start(int port, Path updates) throws IOException {
        return new ShopServer(port, updates);
    }

    public static void main(String[] args) throws IOException {
        ShopServer s = start(Integer.parseInt(args[0]), Path.of(args.length > 1 ? args[1] : "target/updates"));
        System.out.println("Shop server stand-in on http://127.0.0.1:" + s.port() + "  (updates from " + s.updates + ")");
    }

    public int port() { return http.getAddress().getPort(); }

    public void stop() { http.stop(0); }

    public synchronized Shop shopBySlug(String slug) {
        for (Shop s : shops.values()) if (s.slug.equals(slug)) return s;
        return null;
    }

    /* ---------------------------------------------------------------- plumbing */

    private void handle(HttpExchange ex) throws IOException {
        Reply r;
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            synchronized (this) {
                r = route(ex.getRequestMethod(), ex.getRequestURI().getPath(), query(ex.getRequestURI().getRawQuery()),
                        body, ex.getRequestHeaders());
            }
        } catch (Fail f) {
            r = error(f.status, f.getMessage());
        } catch (IllegalArgumentException e) {
            r = error(400, e.getMessage());
        } catch (Exception e) {
            r = error(500, String.valueOf(e));
        }
        ex.getResponseHeaders().set("Content-Type", r.type());
        ex.sendResponseHeaders(r.status(), r.body().length == 0 ? -1 : r.body().length);
        ex.getResponseBody().write(r.body());
        ex.close();
    }

    private static Reply json(Object o) {
        return new Reply(200, "application/json", Json.write(o).getBytes(StandardCharsets.UTF_8));
    }

    private static Reply error(int status, String message) {
        return new Reply(status, "application/json", Json.write(Json.of("error", message)).getBytes(StandardCharsets.UTF_8));
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) q.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    private static Map<String, Object> body(byte[] b) {
        return Json.obj(new String(b, StandardCharsets.UTF_8));
    }

    private Reply route(String method, String path, Map<String, String> q, byte[] raw, Headers h) throws Exception {
        String[] p = path.replaceAll("^/+|/+$", "").split("/");
        String route = method + " " + path.replaceAll("/\\d+", "/#");
        if (route.equals("POST /api/register")) return register(body(raw), h);
        if (route.equals("GET /api/app/latest")) return latest();
        if (route.equals("GET /api/app/download")) return download();
        if (p.length == 3 && p[0].equals("s") && route.endsWith("/logo") && method.equals("GET")) return logo(p[1]);
        if (p.length == 3 && p[0].equals("s") && p[2].equals("order") && method.equals("POST")) return order(p[1], body(raw));
        if (!path.startsWith("/api/shop/")) throw new Fail(404, "Not found");
        Shop s = shops.get(h.getFirst("X-Shop-Key"));
        if (s == null) throw new Fail(401, "Shop key not valid");
        String pin = h.getFirst("X-Owner-Pin");
        switch (route) {
            case "GET /api/shop/me": return json(me(s));
            case "GET /api/shop/jobs": return jobs(s, Long.parseLong(q.getOrDefault("since", "0")));
            case "POST /api/shop/jobs/#/approve": return approve(s, job(s, p[3]), body(raw));
            case "POST /api/shop/jobs/#/reject": return reject(s, job(s, p[3]));
            case "POST /api/shop/jobs/#/status": return status(s, job(s, p[3]), body(raw));
            case "GET /api/shop/jobs/#/file/#": return file(s, job(s, p[3]), Integer.parseInt(p[5]), q.getOrDefault("stamp", "off"));
            case "POST /api/shop/unpaid/#/collect": return settle(s, job(s, p[3]), true);
            case "POST /api/shop/unpaid/#/forget": owner(s, pin); return settle(s, job(s, p[3]), false);
            case "POST /api/shop/staff/login": return login(s, Json.str(body(raw), "pin"));
            case "GET /api/shop/staff": owner(s, pin); return json(Json.of("staff", staffView(s)));
            case "POST /api/shop/staff": return setStaff(s, body(raw), pin);
            case "POST /api/shop/knet": owner(s, pin); return knet(s, body(raw));
            case "GET /api/shop/report": return json(report(s, q));
            case "POST /api/shop/prices": owner(s, pin); return prices(s, body(raw));
            case "POST /api/shop/catalog": owner(s, pin); s.catalog = Catalog.validate(body(raw)); return json(Json.of("catalog", s.catalog));
            case "POST /api/shop/page": owner(s, pin); return page(s, body(raw));
            case "POST /api/shop/busy": return busy(s, Json.num(body(raw), "minutes", 0));
            case "POST /api/shop/logo": owner(s, pin); return setLogo(s, raw);
            case "DELETE /api/shop/logo": owner(s, pin); s.logo = null; return json(Json.of("hasLogo", false));
            default: throw new Fail(404, "Not found");
        }
    }

    /* ---------------------------------------------------------------- shop */

    private Reply register(Map<String, Object> in, Headers h) {
        String name = Json.str(in, "shopName").replaceAll("[\\p{Cntrl}<>]", "").trim();
        if (name.isEmpty()) throw new Fail(400, "Enter the shop name");
        if (name.length() > 60) throw new Fail(400, "Shop name: up to 60 characters");
        String base = name.toLowerCase().replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
        if (base.isEmpty()) base = "shop";
        String slug = base;
        for (int n = 2; shopBySlug(slug) != null; n++) slug = base + "-" + n;
        byte[] k = new byte[24];
        random.nextBytes(k);
        Shop s = new Shop(HexFormat.of().formatHex(k), slug);
        s.name = name;
        s.phone = Json.str(in, "phone").trim();
        s.customerUrl = "http://" + h.getFirst("Host") + "/s/" + slug;
        shops.put(s.key, s);
        return json(Json.of("shopKey", s.key, "customerUrl", s.customerUrl, "slug", slug));
    }

    private Map<String, Object> me(Shop s) {
        List<Object> unpaid = unpaid(s);
        long unpaidFils = 0;
        for (Object o : unpaid) unpaidFils += Json.num(Json.map(o), "fils", 0);
        return Json.of("name", s.name, "slug", s.slug, "customerUrl", s.customerUrl,
                "prices", s.prices, "catalog", s.catalog, "pinsOn", !s.staff.isEmpty(), "knetOn", s.knetOn,
                "open", open(s), "paidUntil", s.paidUntil, "openNow", openNow(s, ZonedDateTime.now(KW)),
                "busyMin", System.currentTimeMillis() < s.busyUntil ? s.busyMin : 0L,
                "notice", s.notice, "hoursOn", s.hoursOn, "hours", s.hours, "hasLogo", s.logo != null,
                "unpaid", unpaid, "unpaidFils", unpaidFils);
    }

    /** Whether the subscription is paid up; customers can order only then. */
    private static boolean open(Shop s) {
        return s.paidUntil > System.currentTimeMillis();
    }

    /** Within the opening hours (always, when hours are off). A day whose closing time is before
     *  its opening time runs past midnight into the next day. */
    static boolean openNow(Shop s, ZonedDateTime now) {
        if (!s.hoursOn || s.hours.size() != 7) return true;
        int today = now.getDayOfWeek().getValue() % 7;   // Sunday = 0
        LocalTime t = now.toLocalTime();
        Map<String, Object> d = Json.map(s.hours.get(today)), y = Json.map(s.hours.get((today + 6) % 7));
        LocalTime from = LocalTime.parse(Json.str(d, "from")), to = LocalTime.parse(Json.str(d, "to"));
        if (Json.bool(d, "open") && !t.isBefore(from) && (to.isAfter(from) ? t.isBefore(to) : true)) return true;
        LocalTime yFrom = LocalTime.parse(Json.str(y, "from")), yTo = LocalTime.parse(Json.str(y, "to"));
        return Json.bool(y, "open") && !yTo.isAfter(yFrom) && t.isBefore(yTo);
    }

    private Reply prices(Shop s, Map<String, Object> in) {
        Map<String, Object> p = new LinkedHashMap<>();
        for (String k : List.of("bwFils", "colorFils", "duplexExtraFils", "minFils")) {
            long v = Json.num(in, k, -1);
            if (v < 0 || v > 100000) throw new Fail(400, "Price out of range");
            p.put(k, v);
        }
        s.prices = p;
        return json(Json.of("prices", p));
    }

    private Reply page(Shop s, Map<String, Object> in) {
        String notice = Json.str(in, "notice").replaceAll("[\\p{Cntrl}<>]", "").trim();
        if (notice.length() > 200) throw new Fail(400, "Message: up to 200 characters");
        List<Object> hours = new ArrayList<>();
        for (Object o : Json.list(in.get("hours"))) {
            Map<String, Object> d = Json.map(o);
            String from = Json.str(d, "from"), to = Json.str(d, "to");
            if (!from.matches("\\d\\d:\\d\\d") || !to.matches("\\d\\d:\\d\\d"))
                throw new Fail(400, "Write times like 08:00 and 22:30");
            LocalTime.parse(from);
            LocalTime.parse(to);
            hours.add(Json.of("open", Json.bool(d, "open"), "from", from, "to", to));
        }
        if (hours.size() != 7) throw new Fail(400, "Opening hours need all seven days");
        s.notice = notice;
        s.hoursOn = Json.bool(in, "hoursOn");
        s.hours = hours;
        return json(Json.of("notice", notice, "hoursOn", s.hoursOn, "hours", hours));
    }

    private Reply busy(Shop s, long minutes) {
        if (minutes < 0 || minutes > 240) throw new Fail(400, "Busy: 0 to 240 minutes");
        s.busyMin = minutes;
        s.busyUntil = System.currentTimeMillis() + minutes * 60_000L;
        return json(Json.of("busyMin", minutes));
    }

    private Reply setLogo(Shop s, byte[] data) {
        FileTypes.Kind k = FileTypes.detect(data, "logo");
        if (k != FileTypes.Kind.PNG && k != FileTypes.Kind.JPEG) throw new Fail(400, "The logo must be a PNG or JPEG picture");
        if (data.length > 2_000_000) throw new Fail(400, "The logo must be under 2 MB");
        s.logo = data;
        return json(Json.of("hasLogo", true));
    }

    private Reply logo(String slug) {
        Shop s = shopBySlug(slug);
        if (s == null || s.logo == null) throw new Fail(404, "No logo");
        return new Reply(200, PageCounter.detectType(s.logo), s.logo);
    }

    private Reply knet(Shop s, Map<String, Object> in) {
        String key = Json.str(in, "tapKey").trim();
        if (!key.isEmpty() && !key.startsWith("sk_")) throw new Fail(400, "A Tap secret key starts with sk_");
        if (!key.isEmpty()) s.tapKey = key;
        if (Json.bool(in, "on") && s.tapKey.isEmpty()) throw new Fail(400, "Enter your Tap secret key");
        s.knetOn = Json.bool(in, "on");
        return json(Json.of("knetOn", s.knetOn));
    }

    /* ---------------------------------------------------------------- staff */

    /** With staff set up, owner-only calls need an owner's PIN. */
    private static void owner(Shop s, String pin) {
        if (s.staff.isEmpty()) return;
        for (Map<String, Object> m : s.staff)
            if (Json.str(m, "role").equals("owner") && Json.str(m, "pin").equals(pin)) return;
        throw new Fail(403, "Owner PIN needed");
    }

    private static Reply login(Shop s, String pin) {
        for (Map<String, Object> m : s.staff)
            if (Json.str(m, "pin").equals(pin)) return json(Json.of("name", m.get("name"), "role", m.get("role")));
        throw new Fail(401, "Wrong PIN");
    }

    private static List<Object> staffView(Shop s) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> m : s.staff) out.add(Json.of("id", m.get("id"), "name", m.get("name"), "role", m.get("role")));
        return out;
    }

    /** Replaces the whole staff list. An empty PIN keeps the person's PIN; new people need one. */
    private Reply setStaff(Shop s, Map<String, Object> in, String headerPin) {
        String pin = Json.str(in, "ownerPin");
        owner(s, pin.isEmpty() ? headerPin : pin);
        List<Map<String, Object>> out = new ArrayList<>();
        boolean anyOwner = false;
        for (Object o : Json.list(in.get("staff"))) {
            Map<String, Object> m = Json.map(o);
            String name = Json.str(m, "name").replaceAll("[\\p{Cntrl}<>]", "").trim();
            String role = Json.str(m, "role").equals("owner") ? "owner" : "staff";
            String newPin = Json.str(m, "pin").trim();
            Map<String, Object> old = null;
            for (Map<String, Object> x : s.staff) if (Json.str(x, "id").equals(Json.str(m, "id"))) old = x;
            if (name.isEmpty()) throw new Fail(400, "Every person needs a name");
            if (newPin.isEmpty() && old == null) throw new Fail(400, name + ": give a PIN");
            if (!newPin.isEmpty() && !newPin.matches("\\d{4,8}")) throw new Fail(400, name + ": the PIN must be 4-8 digits");
            String keep = newPin.isEmpty() ? Json.str(old, "pin") : newPin;
            for (Map<String, Object> x : out)
                if (Json.str(x, "pin").equals(keep)) throw new Fail(400, name + ": that PIN is taken");
            anyOwner |= role.equals("owner");
            out.add(Json.of("id", old == null ? String.valueOf(nextStaffId++) : old.get("id"), "name", name,
                    "role", role, "pin", keep));
        }
        if (!out.isEmpty() && !anyOwner) throw new Fail(400, "Keep at least one owner");
        s.staff.clear();
        s.staff.addAll(out);
        return json(Json.of("staff", staffView(s)));
    }

    /* ---------------------------------------------------------------- jobs */

    private static Map<String, Object> job(Shop s, String id) {
        Map<String, Object> j = s.jobs.get(Long.parseLong(id));
        if (j == null) throw new Fail(404, "No such job");
        return j;
    }

    private Reply jobs(Shop s, long since) {
        // Files are kept for an hour after printing.
        for (Map<String, Object> j : s.jobs.values())
            if (Json.str(j, "status").equals("DONE") && !Json.bool(j, "fileDeleted")
                    && System.currentTimeMillis() - Json.num(j, "printedAt", 0) > 3_600_000L) {
                s.files.remove(Json.num(j, "id", 0));
                j.put("fileDeleted", true);
                s.changed(j);
            }
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> j : s.jobs.values()) if (Json.num(j, "seq", 0) > since) out.add(j);
        return json(Json.of("jobs", out, "seq", s.seq));
    }

    private static void expect(Map<String, Object> j, String... statuses) {
        if (!List.of(statuses).contains(Json.str(j, "status")))
            throw new Fail(409, "Job " + Json.str(j, "code") + " is " + Json.str(j, "status"));
    }

    private static Reply approve(Shop s, Map<String, Object> j, Map<String, Object> in) {
        expect(j, "WAITING");
        long amount = Json.num(in, "amountFils", -1);
        if (amount < 0) throw new Fail(400, "Enter the amount");
        boolean later = Json.bool(in, "payLater") && !Json.bool(j, "paid");
        j.put("finalFils", amount);
        j.put("priceChanged", amount != Json.num(j, "quotedFils", -1));
        j.put("approvedBy", Json.str(in, "staff"));
        j.put("payLater", later);
        if (later) j.put("payment", "later");
        j.put("status", "PRINTING");
        s.changed(j);
        return json(Json.of("ok", true));
    }

    private static Reply reject(Shop s, Map<String, Object> j) {
        expect(j, "WAITING");
        j.put("status", "REJECTED");
        s.files.remove(Json.num(j, "id", 0));
        j.put("fileDeleted", true);
        s.changed(j);
        return json(Json.of("ok", true));
    }

    private static Reply status(Shop s, Map<String, Object> j, Map<String, Object> in) {
        String st = Json.str(in, "status");
        if (!List.of("PRINTING", "DONE", "FAILED").contains(st)) throw new Fail(400, "Unknown status " + st);
        expect(j, "PRINTING", "DONE", "FAILED");
        j.put("status", st);
        j.put("error", Json.str(in, "error"));
        if (st.equals("DONE")) j.put("printedAt", System.currentTimeMillis());
        s.changed(j);
        return json(Json.of("ok", true));
    }

    private static Reply file(Shop s, Map<String, Object> j, int i, String stamp) throws IOException {
        if (!List.of("off", "first", "all").contains(stamp)) throw new Fail(400, "stamp is off, first or all");
        if (Json.bool(j, "fileDeleted")) throw new Fail(410, "File was already deleted");
        List<byte[]> fs = s.files.get(Json.num(j, "id", 0));
        if (fs == null || i < 0 || i >= fs.size()) throw new Fail(404, "No such file");
        Map<String, Object> f = Json.map(Json.list(j.get("files")).get(i));
        byte[] data = stamp(Json.str(j, "code"), f, fs.get(i), stamp);
        return new Reply(200, PageCounter.detectType(data), data);
    }

    /** The order code in a small box at the bottom-right corner of the first or every page of a
     *  document; photos and ID sheets are left as they are. */
    static byte[] stamp(String code, Map<String, Object> f, byte[] data, String mode) throws IOException {
        if (mode.equals("off") || !Json.str(f, "product").equals("doc")) return data;
        BufferedImage label = new BufferedImage(240, 80, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = label.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 240, 80);
        g.setColor(Color.BLACK);
        g.setStroke(new BasicStroke(4));
        g.drawRect(2, 2, 236, 76);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 54));
        g.drawString(code, (240 - g.getFontMetrics().stringWidth(code)) / 2, 60);
        g.dispose();
        if (Json.str(f, "kind").equals("image")) {
            BufferedImage img = ImageIO.read(new ByteArrayInputStream(data));
            int h = Math.max(16, img.getHeight() / 40), w = h * 3;
            Graphics2D ig = img.createGraphics();
            ig.drawImage(label, img.getWidth() - w - h, img.getHeight() - h - h / 2, w, h, null);
            ig.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "jpg", out);
            return out.toByteArray();
        }
        try (PDDocument doc = Loader.loadPDF(data)) {
            int n = mode.equals("all") ? doc.getNumberOfPages() : Math.min(1, doc.getNumberOfPages());
            List<double[]> sizes = new ArrayList<>();
            for (int i = 0; i < n; i++) {
                PDRectangle box = doc.getPage(i).getMediaBox();
                sizes.add(new double[]{box.getWidth() / PT_PER_MM, box.getHeight() / PT_PER_MM});
            }
            try (PDDocument labels = Loader.loadPDF(PdfMaker.labelPages(label, 5, sizes))) {
                LayerUtility layers = new LayerUtility(doc);
                for (int i = 0; i < n; i++) {
                    try (PDPageContentStream cs = new PDPageContentStream(doc, doc.getPage(i),
                            PDPageContentStream.AppendMode.APPEND, true, true)) {
                        cs.drawForm(layers.importPageAsForm(labels, i));
                    }
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            doc.save(out);
            return out.toByteArray();
        }
    }

    /* ---------------------------------------------------------------- unpaid */

    private static List<Object> unpaid(Shop s) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> j : s.jobs.values())
            if (Json.str(j, "status").equals("DONE") && Json.bool(j, "payLater")
                    && !Json.bool(j, "collected") && !Json.bool(j, "forgotten"))
                out.add(Json.of("id", j.get("id"), "code", j.get("code"), "customer", j.get("customer"),
                        "fils", j.get("finalFils"), "printedAt", j.get("printedAt"), "phone", j.get("phone")));
        return out;
    }

    private Reply settle(Shop s, Map<String, Object> j, boolean collect) {
        boolean listed = false;
        for (Object o : unpaid(s)) listed |= Json.map(o).get("id").equals(j.get("id"));
        if (!listed) throw new Fail(404, "Not on the unpaid list");
        j.put(collect ? "collected" : "forgotten", true);
        j.put(collect ? "collectedAt" : "forgottenAt", System.currentTimeMillis());
        s.changed(j);
        Map<String, Object> me = me(s);
        return json(Json.of("unpaid", me.get("unpaid"), "unpaidFils", me.get("unpaidFils")));
    }

    /* ---------------------------------------------------------------- orders */

    /** A customer's order: checked against the shop's catalog and rules, priced, and listed as
     *  WAITING. */
    private Reply order(String slug, Map<String, Object> in) throws IOException {
        Shop s = shopBySlug(slug);
        if (s == null) throw new Fail(404, "No such shop");
        if (!open(s)) throw new Fail(403, "This shop's subscription has ended – it can't take orders now");
        if (!openNow(s, ZonedDateTime.now(KW))) throw new Fail(403, "Closed now");
        String customer = Json.str(in, "customer").replaceAll("[\\p{Cntrl}<>]", "").trim();
        if (customer.isEmpty()) throw new Fail(400, "Enter your name");
        Map<String, Object> view = Catalog.customerView(s.catalog), rules = Catalog.rules(s.catalog);
        boolean color = Json.bool(in, "color"), duplex = Json.bool(in, "duplex");
        int copies = (int) Json.num(in, "copies", 1);
        if (copies < 1 || copies > 99) throw new Fail(400, "Copies: 1 to 99");
        if (!Catalog.rule(s.catalog, color ? "color" : "bw"))
            throw new Fail(400, color ? "This shop prints black & white only" : "This shop prints in colour only");
        if (duplex && !Catalog.rule(s.catalog, "duplex")) throw new Fail(400, "This shop prints one side only");
        List<Object> inFiles = Json.list(in.get("files"));
        if (inFiles.isEmpty() || inFiles.size() > Json.num(rules, "maxFiles", 10))
            throw new Fail(400, "Send 1 to " + Json.num(rules, "maxFiles", 10) + " files");
        long maxBytes = Json.num(rules, "maxOrderMB", 0) * 1_000_000L, size = 0;
        long sum = 0, maxPages = Json.num(rules, "maxPages", 0);
        boolean known = true;
        List<Object> files = new ArrayList<>();
        List<byte[]> stored = new ArrayList<>();
        for (Object o : inFiles) {
            Map<String, Object> f = Json.map(o);
            String name = Json.str(f, "name");
            byte[] data = Base64.getDecoder().decode(Json.str(f, "data"));
            size += data.length;
            FileTypes.Kind kind = FileTypes.detect(data, name);
            if (kind == null) throw new Fail(400, name + ": this kind of file can't be printed");
            if (kind == FileTypes.Kind.OFFICE) throw new Fail(415, name + ": send it as PDF (office files are not converted here)");
            if (!Catalog.rule(s.catalog, Catalog.fileGroup(kind, name)))
                throw new Fail(400, name + ": this shop takes " + Catalog.allowedList(s.catalog));
            String product = Json.str(f, "product").isEmpty() ? "doc" : Json.str(f, "product");
            String sizeId = Json.str(f, "size").isEmpty() ? "A4" : Json.str(f, "size");
            Map<String, Object> item = Catalog.find(view, product.equals("id") ? "id" : product, sizeId, true);
            if (item == null) throw new Fail(400, name + ": " + sizeId + " is not offered");
            boolean picture = kind != FileTypes.Kind.PDF;
            Map<String, Object> out = Json.of("name", name, "kind", picture ? "image" : "pdf", "product", product,
                    "size", sizeId, "sizeName", item.get("name"), "converted", false);
            long line;
            switch (product) {
                case "doc" -> {
                    int pages = picture ? 1 : PageCounter.count(data);
                    if (maxPages > 0 && pages > maxPages) throw new Fail(400, name + ": up to " + maxPages + " pages");
                    String range = picture ? "" : PageRange.normalize(Json.str(f, "range"), pages);
                    int selected = pages > 0 ? PageRange.count(range, pages) : -1;
                    out.putAll(Json.of("pages", pages, "selected", selected, "range", range));
                    line = selected > 0 ? Pricing.amount(copies, selected, color, duplex, Json.num(item, "bwFils", 0),
                            Json.num(item, "colorFils", 0), Json.num(s.prices, "duplexExtraFils", 0), 0) : -1;
                    data = picture ? PdfMaker.cleanJpeg(data) : data;
                }
                case "photo" -> {
                    if (!picture) throw new Fail(400, name + ": photos must be JPG or PNG");
                    int count = (int) Json.num(f, "count", 1);
                    if (count < 1 || count > 99) throw new Fail(400, "Prints: 1 to 99");
                    String mode = Json.str(f, "mode").equals("fit") ? "fit" : "fill";
                    out.putAll(Json.of("count", count, "mode", mode, "finish", Json.str(f, "finish")));
                    line = Json.num(item, "fils", 0) * count;
                    data = PdfMaker.photoPrint(data, Json.num(item, "wMm", 100), Json.num(item, "hMm", 150), mode.equals("fill"));
                }
                case "id" -> {
                    if (!picture) throw new Fail(400, name + ": ID photos must be JPG or PNG");
                    int sheets = (int) Json.num(f, "sheets", 1);
                    if (sheets < 1 || sheets > 20) throw new Fail(400, "Sheets: 1 to 20");
                    boolean digital = Json.bool(f, "digital");
                    double[] sheet = Catalog.PAPER.get(Json.str(item, "sheet"));
                    out.putAll(Json.of("sheets", sheets, "perSheet", item.get("perSheet"), "digital", digital));
                    line = Json.num(item, "fils", 0) * sheets + (digital ? Json.num(item, "digitalFils", 0) : 0);
                    data = PdfMaker.idSheet(data, Json.num(item, "wMm", 40), Json.num(item, "hMm", 60), sheet[0], sheet[1]);
                }
                default -> throw new Fail(400, name + ": unknown product " + product);
            }
            out.put("lineFils", line);
            known &= line >= 0;
            sum += Math.max(0, line);
            files.add(out);
            stored.add(data);
        }
        if (maxBytes > 0 && size > maxBytes) throw new Fail(400, "The order is over " + Json.num(rules, "maxOrderMB", 0) + " MB");
        List<Object> extras = new ArrayList<>();
        long extrasFils = 0;
        for (Object o : Json.list(in.get("extras"))) {
            Map<String, Object> e = Json.map(o);
            Map<String, Object> item = Catalog.find(view, "extras", Json.str(e, "id"), true);
            long qty = Json.num(e, "qty", 1);
            if (item == null) throw new Fail(400, "Service " + Json.str(e, "id") + " is not offered");
            if (qty < 1 || qty > 99) throw new Fail(400, "Quantity: 1 to 99");
            extrasFils += Json.num(item, "fils", 0) * qty;
            extras.add(Json.of("id", item.get("id"), "name", item.get("name"), "nameAr", item.get("nameAr"),
                    "qty", qty, "fils", item.get("fils")));
        }
        long id = nextJobId++;
        Map<String, Object> j = Json.of("id", id, "code", String.valueOf(s.nextCode++), "customer", customer,
                "phone", Json.str(in, "phone").replaceAll("\\D", ""), "status", "WAITING", "error", "",
                "copies", copies, "color", color, "duplex", duplex,
                "quotedFils", known ? Math.max(Json.num(s.prices, "minFils", 0), sum + extrasFils) : -1L,
                "finalFils", -1L, "priceChanged", false, "fileDeleted", false,
                "createdAt", System.currentTimeMillis(), "printedAt", 0L, "payment", "counter", "approvedBy", "",
                "paid", false, "payLater", false, "collected", false, "arriveMin", Json.num(in, "arriveMin", -1),
                "extrasFils", extrasFils, "extras", extras, "files", files);
        s.jobs.put(id, j);
        s.files.put(id, stored);
        s.changed(j);
        return json(Json.of("id", id, "code", j.get("code"), "quotedFils", j.get("quotedFils")));
    }

    /* ---------------------------------------------------------------- report */

    /** Sales, counts and breakdowns of the jobs printed between two Kuwait dates. */
    private Map<String, Object> report(Shop s, Map<String, String> q) {
        LocalDate from = LocalDate.parse(q.getOrDefault("from", "")), to = LocalDate.parse(q.getOrDefault("to", ""));
        if (to.isBefore(from) || from.plusDays(366).isBefore(to)) throw new Fail(400, "Choose up to a year, from before to");
        Map<String, Long> t = new LinkedHashMap<>(), service = new LinkedHashMap<>();
        Map<LocalDate, Map<String, Long>> days = new TreeMap<>();
        for (LocalDate d = from; !d.isAfter(to); d = d.plusDays(1)) days.put(d, new LinkedHashMap<>());
        Map<String, Map<String, Long>> staff = new LinkedHashMap<>();
        long[] hours = new long[24];
        List<Object> rows = new ArrayList<>();
        for (Map<String, Object> j : s.jobs.values()) {
            ZonedDateTime created = Instant.ofEpochMilli(Json.num(j, "createdAt", 0)).atZone(KW);
            if (Json.str(j, "status").equals("REJECTED") && days.containsKey(created.toLocalDate())) {
                add(t, "rejected", 1);
                add(days.get(created.toLocalDate()), "rejected", 1);
            }
            long fils = Math.max(0, Json.num(j, "finalFils", 0));
            if (inRange(j, "collectedAt", from, to)) add(t, "collectedLaterFils", fils);
            if (inRange(j, "forgottenAt", from, to)) add(t, "notCollectedFils", fils);
            if (!Json.str(j, "status").equals("DONE") || !inRange(j, "printedAt", from, to)) continue;
            ZonedDateTime at = Instant.ofEpochMilli(Json.num(j, "printedAt", 0)).atZone(KW);
            Map<String, Long> day = days.get(at.toLocalDate());
            String by = Json.str(j, "approvedBy").isEmpty() ? "Owner" : Json.str(j, "approvedBy");
            Map<String, Long> st = staff.computeIfAbsent(by, k -> new LinkedHashMap<>());
            boolean color = Json.bool(j, "color");
            long pages = 0;
            for (Object o : Json.list(j.get("files"))) {
                Map<String, Object> f = Json.map(o);
                long line = Math.max(0, Json.num(f, "lineFils", 0));
                switch (Json.str(f, "product")) {
                    case "photo" -> { add(service, "photosFils", line); add(t, "photoPrints", Json.num(f, "count", 1)); add(day, "photoPrints", Json.num(f, "count", 1)); }
                    case "id" -> { add(service, "idFils", line); add(t, "idSheets", Json.num(f, "sheets", 1)); add(day, "idSheets", Json.num(f, "sheets", 1));
                        if (Json.bool(f, "digital")) add(t, "digitalFiles", 1); }
                    default -> { add(service, "docsFils", line); pages += Math.max(0, Json.num(f, "selected", 0)) * Json.num(j, "copies", 1); }
                }
            }
            for (Map<String, Long> m : List.of(t, day)) {
                add(m, "salesFils", fils);
                add(m, "jobs", 1);
                add(m, color ? "colorPages" : "bwPages", pages);
            }
            add(st, "salesFils", fils);
            add(st, "jobs", 1);
            long extras = 0;
            for (Object o : Json.list(j.get("extras"))) extras += Json.num(Json.map(o), "qty", 1);
            add(t, "extrasCount", extras);
            add(t, "extrasFils", Json.num(j, "extrasFils", 0));
            add(service, "extrasFils", Json.num(j, "extrasFils", 0));
            if (Json.bool(j, "paid")) add(t, "knetFils", fils);
            if (Json.bool(j, "payLater")) add(t, "payLaterFils", fils);
            if (Json.bool(j, "priceChanged")) {
                add(t, "priceChanges", 1);
                add(t, "priceChangeFils", fils - Math.max(0, Json.num(j, "quotedFils", 0)));
                add(st, "priceChanges", 1);
            }
            hours[at.getHour()]++;
            List<String> names = new ArrayList<>();
            for (Object o : Json.list(j.get("files"))) names.add(Json.str(Json.map(o), "name"));
            rows.add(Json.of("day", at.toLocalDate().toString(), "time", at.toLocalTime().withSecond(0).withNano(0).toString(),
                    "code", j.get("code"), "customer", j.get("customer"), "files", String.join(", ", names),
                    "pages", pages, "colour", color, "quotedFils", j.get("quotedFils"), "finalFils", fils,
                    "priceChanged", j.get("priceChanged"), "staff", by, "payment", j.get("payment")));
        }
        t.put("avgFils", t.getOrDefault("jobs", 0L) == 0 ? 0 : t.getOrDefault("salesFils", 0L) / t.get("jobs"));
        t.put("unpaidNowFils", Json.num(me(s), "unpaidFils", 0));
        List<Object> dayList = new ArrayList<>(), staffList = new ArrayList<>(), hourList = new ArrayList<>();
        days.forEach((d, m) -> { Map<String, Object> row = Json.of("day", d.toString()); row.putAll(m); dayList.add(row); });
        staff.forEach((n, m) -> { Map<String, Object> row = Json.of("name", n); row.putAll(m); staffList.add(row); });
        for (long h : hours) hourList.add(h);
        return Json.of("totals", t, "days", dayList, "hours", hourList, "byService", service, "rows", rows, "staff", staffList);
    }

    private static void add(Map<String, Long> m, String key, long v) {
        m.merge(key, v, Long::sum);
    }

    private static boolean inRange(Map<String, Object> j, String key, LocalDate from, LocalDate to) {
        long at = Json.num(j, key, 0);
        if (at <= 0) return false;
        LocalDate d = Instant.ofEpochMilli(at).atZone(KW).toLocalDate();
        return !d.isBefore(from) && !d.isAfter(to);
    }

    /* ---------------------------------------------------------------- app updates */

    /** The newest SelnoTra-<version>.jar in the updates folder, or null. */
    private Path newestJar() throws IOException {
        if (!Files.isDirectory(updates)) return null;
        Path best = null;
        try (var list = Files.list(updates)) {
            for (Path f : list.toList())
                if (f.getFileName().toString().matches("SelnoTra-\\d+(\\.\\d+)*\\.jar")
                        && (best == null || compare(version(f), version(best)) > 0)) best = f;
        }
        return best;
    }

    private static String version(Path jar) {
        String n = jar.getFileName().toString();
        return n.substring("SelnoTra-".length(), n.length() - ".jar".length());
    }

    private static int compare(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int c = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0, i < y.length ? Integer.parseInt(y[i]) : 0);
            if (c != 0) return c;
        }
        return 0;
    }

    private Reply latest() throws Exception {
        Path jar = newestJar();
        if (jar == null) return json(Json.of("version", "", "message", "No update"));
        byte[] data = Files.readAllBytes(jar);
        return json(Json.of("version", version(jar), "size", (long) data.length,
                "sha256", HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data))));
    }

    private Reply download() throws IOException {
        Path jar = newestJar();
        if (jar == null) throw new Fail(404, "No update");
        return new Reply(200, "application/java-archive", Files.readAllBytes(jar));
    }
}
