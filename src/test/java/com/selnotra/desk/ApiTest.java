/*
 * Runs the desk's Api client against an in-process ShopServer started with port 0 in a temporary
 * directory, each test with a freshly registered shop. Helpers post customer orders straight to
 * the shop's order route and build PDF or photo entries as base64. paidOrder first extends the
 * shop's paid period, because an unpaid shop refuses orders. The tests then cover registration,
 * the job flow, pay-later, staff PINs, the setKnet switch, reports, page settings and desk
 * updates, checking returned values and the HTTP status of each refusal.
 */
package com.selnotra.desk;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selnotra.common.Json;
import com.selnotra.common.PdfMaker;

import java.io.ByteArrayOutputStream;
import java.awt.image.BufferedImage;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stub.ShopServer;

/** The desk's Api against the shop server stand-in, one test per family of routes. */
class ApiTest {
    /**
     * New for each test; the server keeps its files here, and the update test also uses it as the
     * home folder and as the place the server finds a newer desk jar.
     */
    @TempDir Path dir;
    ShopServer server;
    Api api;
    String slug;

    @BeforeEach
    void register() throws Exception {
        // Port 0 leaves the choice of port to the system; url reads the real one back through
        // port().
        server = ShopServer.start(0, dir);
        // Registering needs no key, so an empty one is passed; the returned shopKey then
        // authorises every later call, and the slug addresses the customer routes.
        Map<String, Object> r = new Api(url(server), "").register("Sahara Print", "55512345");
        slug = Json.str(r, "slug");
        api = new Api(url(server), Json.str(r, "shopKey"));
    }

    @AfterEach
    void stop() { server.stop(); }

    /**
     * Includes the scheme; the "Bad server address" check below leaves it out on purpose.
     */
    static String url(ShopServer s) { return "http://127.0.0.1:" + s.port(); }

    /** A customer's order, sent the way the shop's customer page would; the shop must be paid up. */
    static Map<String, Object> order(ShopServer s, String slug, Map<String, Object> order) throws Exception {
        // A non-200 reply becomes an IllegalStateException carrying the server's error text, which
        // is how the unpaid refusal is detected.
        HttpResponse<String> r = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                URI.create(url(s) + "/s/" + slug + "/order")).POST(HttpRequest.BodyPublishers.ofString(Json.write(order))).build(),
                HttpResponse.BodyHandlers.ofString());
        Map<String, Object> out = Json.obj(r.body());
        if (r.statusCode() != 200) throw new IllegalStateException(Json.str(out, "error"));
        return out;
    }

    static Map<String, Object> pdf(String name, int pages) throws Exception {
        // One page uses testPage; more pages use labelPages with that many 210 × 297 mm sizes and
        // a blank 20 × 20 image.
        return Json.of("name", name, "data", Base64.getEncoder().encodeToString(pages == 1 ? PdfMaker.testPage(210, 297, name)
                : PdfMaker.labelPages(new BufferedImage(20, 20, 1), 5, new ArrayList<>(java.util.Collections.nCopies(pages, new double[] {210, 297})))));
    }

    /**
     * A blank 400 × 600 PNG ordered as a photo in that size, count times.
     */
    static Map<String, Object> photo(String name, long count) throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(400, 600, BufferedImage.TYPE_INT_RGB), "png", png);
        return Json.of("name", name, "data", Base64.getEncoder().encodeToString(png.toByteArray()),
                "product", "photo", "size", "P10x15", "count", count);
    }

    static DeskJob job(Api api, long id) throws Exception {
        // Reads the whole list from sequence 0 and returns the first job with that id; no match
        // fails the test.
        for (Object o : Json.list(api.jobsSince(0).get("jobs"))) if (Json.num(Json.map(o), "id", 0) == id) return DeskJob.from(Json.map(o));
        throw new AssertionError("no job " + id);
    }

    long paidOrder(Map<String, Object> order) throws Exception {
        // 86,400,000 ms is one day from now.
        server.shopBySlug(slug).paidUntil = System.currentTimeMillis() + 86_400_000L;
        return Json.num(order(server, slug, order), "id", 0);
    }

    @Test
    void registerAndMe() throws Exception {
        var e = assertThrows(Api.ApiException.class, () -> new Api(url(server), "").register("  ", ""));
        assertEquals("Enter the shop name", e.getMessage());
        Map<String, Object> me = api.me();
        assertEquals("Sahara Print", Json.str(me, "name"));
        // The slug comes from the registered name, lowercased with the space turned into a hyphen.
        assertEquals(url(server) + "/s/sahara-print", Json.str(me, "customerUrl"));
        assertFalse(Json.bool(me, "open"));
        // A wrong key gives 401; an address without a scheme fails before any request is sent.
        assertEquals(401, assertThrows(Api.ApiException.class, () -> new Api(url(server), "nope").me()).status);
        assertEquals("Bad server address", assertThrows(java.io.IOException.class,
                () -> new Api("127.0.0.1:" + server.port(), "").me()).getMessage());
    }

    @Test
    void unpaidShopTakesNoOrdersAndPaidOneListsItWaitingWithItsQuote() throws Exception {
        assertThrows(IllegalStateException.class, () -> order(server, slug, Json.of("customer", "Mona", "files", List.of(pdf("a.pdf", 1)))));
        long id = paidOrder(Json.of("customer", "Mona", "phone", "555 1", "copies", 2L, "color", true,
                "files", List.of(pdf("a.pdf", 3)), "extras", List.of(Json.of("id", "BIND", "qty", 1L))));
        // seq works as a cursor: asking from the latest value returns no jobs.
        long seq = Json.num(api.jobsSince(0), "seq", 0);
        assertTrue(Json.list(api.jobsSince(seq).get("jobs")).isEmpty());
        DeskJob j = job(api, id);
        assertEquals("WAITING", j.status);
        assertEquals(3, j.selectedPages());
        // Two copies of a three-page file at 150 each plus 500 for the one extra: 2 × 3 × 150 +
        // 500 = 1400.
        assertEquals(2 * 3 * 150 + 500, j.quotedFils);
        // The space typed in the phone number is dropped.
        assertEquals("5551", j.phone);
    }

    @Test
    void approvePrintDownloadAndReject(@TempDir Path out) throws Exception {
        long id = paidOrder(Json.of("customer", "Mona", "files", List.of(pdf("a.pdf", 2))));
        // Approving at 80 instead of the quote sets priceChanged, and amount reports the approved
        // price.
        api.approve(id, 80, "Ali");
        DeskJob j = job(api, id);
        assertEquals("PRINTING", j.status);
        assertTrue(j.priceChanged);
        assertEquals(80, j.amount());
        // Approving a job already printing is refused with 409.
        assertEquals(409, assertThrows(Api.ApiException.class, () -> api.approve(id, 80, "")).status);
        api.download(id, 0, out.resolve("off.pdf"));
        api.download(id, 0, out.resolve("first.pdf"), "first");
        // Asking for the "first" variant must give a larger file than the plain download of the
        // same file.
        assertTrue(Files.size(out.resolve("first.pdf")) > Files.size(out.resolve("off.pdf")));
        api.status(id, "DONE", "");
        assertEquals("DONE", job(api, id).status);

        long other = paidOrder(Json.of("customer", "Saad", "files", List.of(photo("p.png", 2))));
        api.reject(other);
        assertEquals("REJECTED", job(api, other).status);
        // A rejected job's files answer 410, and no output file is left behind.
        var gone = assertThrows(Api.ApiException.class, () -> api.download(other, 0, out.resolve("x.pdf")));
        assertEquals(410, gone.status);
        assertFalse(Files.exists(out.resolve("x.pdf")));
    }

    @Test
    void payLaterGoesOnTheUnpaidListUntilCollectedOrForgotten() throws Exception {
        long a = paidOrder(Json.of("customer", "Mona", "files", List.of(pdf("a.pdf", 1)))),
             b = paidOrder(Json.of("customer", "Saad", "files", List.of(pdf("b.pdf", 1))));
        // The extra true approves as pay later; both jobs finished make 200 owed.
        for (long id : List.of(a, b)) { api.approve(id, 100, "", true); api.status(id, "DONE", ""); }
        assertEquals(200, Json.num(api.me(), "unpaidFils", 0));
        // Collecting one job leaves the other's 100 on the unpaid list.
        assertEquals(100, Json.num(api.settleUnpaid(a, true, "Ali"), "unpaidFils", -1));
        api.setStaff("", List.of(Json.of("name", "Owner", "role", "owner", "pin", "1234")));
        // Once an owner PIN exists, settling needs ownerPin on the client, so the call is refused
        // with 403 until it is set.
        assertEquals(403, assertThrows(Api.ApiException.class, () -> api.settleUnpaid(b, false, "")).status);
        api.ownerPin = "1234";
        assertTrue(Json.list(api.settleUnpaid(b, false, "").get("unpaid")).isEmpty());
        // The first job has already been settled and is off the list, so settling it again gives
        // 404.
        assertEquals(404, assertThrows(Api.ApiException.class, () -> api.settleUnpaid(a, true, "")).status);
        // From and to are the same day, taken in the Asia/Kuwait zone; the later-collected and the
        // forgotten 100 are counted apart.
        var t = Json.map(api.report(LocalDate.now(ZoneId.of("Asia/Kuwait")), LocalDate.now(ZoneId.of("Asia/Kuwait"))).get("totals"));
        assertEquals(100, Json.num(t, "collectedLaterFils", 0));
        assertEquals(100, Json.num(t, "notCollectedFils", 0));
    }

    @Test
    void staffPinsGuardOwnerCalls() throws Exception {
        api.setStaff("", List.of(Json.of("name", "Huda", "role", "owner", "pin", "1234"),
                Json.of("name", "Ali", "role", "staff", "pin", "5678")));
        // A staff PIN logs in with its role; an unknown PIN gives 401.
        assertEquals("staff", Json.str(api.staffLogin("5678"), "role"));
        assertEquals(401, assertThrows(Api.ApiException.class, () -> api.staffLogin("0000")).status);
        // Listing staff needs the owner PIN, and a staff PIN cannot change the list.
        assertEquals(403, assertThrows(Api.ApiException.class, api::staffList).status);
        assertThrows(Api.ApiException.class, () -> api.setStaff("5678", List.of()));
        api.ownerPin = "1234";
        assertEquals(2, Json.list(api.staffList().get("staff")).size());
        // A list with no owner left is refused with its own message, so the shop cannot lock out
        // its owner.
        var only = assertThrows(Api.ApiException.class, () -> api.setStaff("1234", List.of(Json.of("name", "Ali", "role", "staff", "pin", "5678"))));
        assertEquals("Keep at least one owner", only.getMessage());
        assertTrue(Json.bool(api.me(), "pinsOn"));
    }

    @Test
    void knetNeedsATapKey() throws Exception {
        // An empty key is refused with a message; a key of another form is refused too; only the
        // third is accepted and shows in me().
        assertEquals("Enter your Tap secret key", assertThrows(Api.ApiException.class, () -> api.setKnet(true, "")).getMessage());
        assertThrows(Api.ApiException.class, () -> api.setKnet(true, "pk_1"));
        assertTrue(Json.bool(api.setKnet(true, "sk_test_1"), "knetOn"));
        assertTrue(Json.bool(api.me(), "knetOn"));
    }

    @Test
    void reportSumsPrintedJobsByDayStaffAndService() throws Exception {
        long a = paidOrder(Json.of("customer", "Mona", "files", List.of(pdf("a.pdf", 2)))),
             b = paidOrder(Json.of("customer", "Saad", "files", List.of(photo("p.png", 3)))),
             c = paidOrder(Json.of("customer", "Nour", "files", List.of(pdf("c.pdf", 1))));
        // The first order is approved under a staff name and the second with none; the third is
        // rejected and only counted.
        api.approve(a, 100, "Ali");
        api.approve(b, 450, "");
        api.reject(c);
        for (long id : List.of(a, b)) api.status(id, "DONE", "");
        LocalDate today = LocalDate.now(ZoneId.of("Asia/Kuwait"));
        Map<String, Object> r = api.report(today.minusDays(1), today);
        Map<String, Object> t = Json.map(r.get("totals"));
        // 100 + 450 = 550 in sales from the two printed jobs; the PDF's two pages count as black
        // and white because its order did not ask for colour.
        assertEquals(550, Json.num(t, "salesFils", 0));
        assertEquals(2, Json.num(t, "jobs", 0));
        assertEquals(2, Json.num(t, "bwPages", 0));
        assertEquals(3, Json.num(t, "photoPrints", 0));
        assertEquals(1, Json.num(t, "rejected", 0));
        // From yesterday to today makes two day rows, even though all jobs fell today.
        assertEquals(2, Json.list(r.get("days")).size());
        assertEquals(450, Json.num(Json.map(r.get("byService")), "photosFils", 0));
        // The empty approver name is reported as Owner.
        assertEquals(List.of("Ali", "Owner"), Json.list(r.get("staff")).stream().map(o -> Json.str(Json.map(o), "name")).toList());
        assertEquals(2, Json.list(r.get("rows")).size());
    }

    @Test
    void pricesCatalogPageBusyAndLogo() throws Exception {
        // The last argument is the minimum charge, read back as minFils; a negative price is
        // refused.
        api.setPrices(40, 120, 10, 200);
        assertEquals(200, Json.num(Json.map(api.me().get("prices")), "minFils", 0));
        assertThrows(Api.ApiException.class, () -> api.setPrices(-1, 0, 0, 0));
        Map<String, Object> cat = Json.map(api.me().get("catalog"));
        // Turning on the second document entry and sending the whole catalog back must keep that
        // switch.
        Json.map(Json.list(cat.get("doc")).get(1)).put("on", true);
        api.setCatalog(cat);
        assertTrue(Json.bool(Json.map(Json.list(Json.map(api.me().get("catalog")).get("doc")).get(1)), "on"));
        List<Object> week = new ArrayList<>();
        for (int d = 0; d < 7; d++) week.add(Json.of("open", true, "from", "08:00", "to", "22:00"));
        api.setPage("Closed Friday noon", true, week);
        // A week of six days is refused.
        assertThrows(Api.ApiException.class, () -> api.setPage("", true, week.subList(0, 6)));
        assertEquals("Closed Friday noon", Json.str(api.me(), "notice"));
        api.setBusy(30);
        assertEquals(30, Json.num(api.me(), "busyMin", 0));

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB), "png", png);
        // Data that is not a picture is refused; an accepted logo comes back byte for byte, and
        // after deleting it logo returns null.
        assertThrows(Api.ApiException.class, () -> api.uploadLogo("not a picture".getBytes()));
        api.uploadLogo(png.toByteArray());
        assertArrayEquals(png.toByteArray(), api.logo(slug));
        api.deleteLogo();
        assertNull(api.logo(slug));
    }

    @Test
    void updateIsDownloadedOnlyWhenNewerAndIntact() throws Exception {
        // The home folder points into the test directory so the download lands there; with no
        // newer jar on the server download returns null.
        System.setProperty("user.home", dir.resolve("home").toString());
        assertNull(Updater.download(api));
        // A jar with a higher version in the server's directory is offered, fetched and checked
        // against the server's SHA-256.
        Files.write(dir.resolve("SelnoTra-1.9.0.jar"), "new desk".getBytes());
        assertEquals("1.9.0", Updater.download(api));
        Path got = Updater.dir().resolve("SelnoTra-1.9.0.jar");
        assertEquals("new desk", Files.readString(got));
        assertEquals(Json.str(api.latestApp(), "sha256"), Updater.sha256(got));
        Path java = Files.createDirectories(dir.resolve("jre/bin")).resolve("java");
        // A shell script stands in the jre's bin folder as java and writes its arguments to
        // java.args beside itself.
        Files.writeString(java, "#!/bin/sh\necho \"$@\" > \"$0.args\"\n");
        assertTrue(java.toFile().setExecutable(true));
        String jre = System.getProperty("java.home");
        // java.home is pointed at that jre so runNewestIfAny starts the script, then put back in
        // finally even if the call throws.
        System.setProperty("java.home", dir.resolve("jre").toString());
        try {
            assertTrue(Updater.runNewestIfAny(new String[] {"--lang", "ar"}), "the next start runs the newer jar");
        } finally {
            System.setProperty("java.home", jre);
        }
        Path args = java.resolveSibling("java.args");
        // The script runs in its own process, so the test waits until the file exists and is no
        // longer empty before reading the arguments.
        DeskJobsTest.await(() -> Files.exists(args) && args.toFile().length() > 0);
        assertEquals("-jar " + got + " --lang ar", Files.readString(args).trim());
    }
}
