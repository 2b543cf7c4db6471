/*
 * Wraps every call the desk makes to the server on one shared java.net.http client. Each request
 * starts in req, which joins the path to the trimmed base URL and adds the shop key and owner PIN
 * headers when they are non-blank. JSON calls go through post or send, which turn any status of
 * 400 or above into an ApiException; that exception carries the body's "error" text when the body
 * parses. File downloads go through call directly and check for status 200 themselves. ownerPin is
 * volatile, so a PIN set on one thread is seen by requests built on another.
 */
package com.selnotra.desk;

import com.selnotra.common.Json;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;

/** Talks to the SelnoTra server with the shop's key. Errors carry the
 *  server's own message when it sends one. */
public class Api {

    /**
     * One client serves every call: connects give up after 10 seconds, and redirects are followed
     * except from HTTPS to HTTP.
     */
    private final HttpClient http = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();
    private final String base, key;

    /** Owner PIN; sent as a header on every call when set. */
    public volatile String ownerPin = "";

    public Api(String baseUrl, String key) {
        // Trailing slashes are stripped so that paths, which all start with "/", never produce a
        // double slash; a base ending in "//" loses both.
        this.base = baseUrl.replaceAll("/+$", "");
        this.key = key;
    }

    /**
     * Still an IOException, so callers catch one type, while status keeps the HTTP code so a
     * caller can react to, say, 410 on its own.
     */
    public static class ApiException extends IOException {
        public final int status;
        ApiException(int status, String message) { super(message); this.status = status; }
    }

    /* ---------- calls ---------- */

    public Map<String, Object> register(String shopName, String phone) throws IOException {
        return Json.obj(send(req("/api/register")
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(
                        Json.write(Json.of("shopName", shopName, "phone", phone))))));
    }

    public Map<String, Object> me() throws IOException {
        return Json.obj(send(req("/api/shop/me").GET()));
    }

    public Map<String, Object> jobsSince(long since) throws IOException {
        return Json.obj(send(req("/api/shop/jobs?since=" + since).GET()));
    }

    /** Approves a job for the amount taken. {@code staff} may be null. */
    public void approve(long jobId, long amountFils, String staff) throws IOException {
        // The short form is the paid-now case, with payLater false.
        approve(jobId, amountFils, staff, false);
    }

    /** With payLater the customer prints now and pays later. */
    public void approve(long jobId, long amountFils, String staff, boolean payLater) throws IOException {
        // A null staff is sent as an empty string, so the body always carries the field.
        post("/api/shop/jobs/" + jobId + "/approve",
             Json.of("amountFils", amountFils, "staff", staff == null ? "" : staff,
                     "payLater", payLater));
    }

    /** Settle an unpaid tab: collect the money or forget it. */
    public Map<String, Object> settleUnpaid(long unpaidId, boolean collect, String staff) throws IOException {
        // The collect flag only picks the last path segment ("collect" or "forget"); both post the
        // same staff body.
        return post("/api/shop/unpaid/" + unpaidId + "/" + (collect ? "collect" : "forget"),
                    Json.of("staff", staff == null ? "" : staff));
    }

    /* ---------- staff ---------- */

    /** Check a staff PIN. */
    public Map<String, Object> staffLogin(String pin) throws IOException {
        return post("/api/shop/staff/login", Json.of("pin", pin));
    }

    public Map<String, Object> staffList() throws IOException {
        return Json.obj(send(req("/api/shop/staff").GET()));
    }

    /** Sends the staff list. */
    public void setStaff(String ownerPin, List<?> staff) throws IOException {
        // This ownerPin argument travels in the JSON body and is separate from the X-Owner-Pin
        // header that req adds from the field.
        post("/api/shop/staff", Json.of("ownerPin", ownerPin, "staff", staff));
    }

    /** Switches KNET on or off with the given terminal key. */
    public Map<String, Object> setKnet(boolean on, String tapKey) throws IOException {
        return post("/api/shop/knet", Json.of("on", on, "tapKey", tapKey == null ? "" : tapKey));
    }

    /** Shift report for a date range. */
    public Map<String, Object> report(LocalDate from, LocalDate to) throws IOException {
        // LocalDate prints in ISO year-month-day form, which is what lands in the query.
        return Json.obj(send(req("/api/shop/report?from=" + from + "&to=" + to).GET()));
    }

    /** Latest desk app release info. */
    public Map<String, Object> latestApp() throws IOException {
        return Json.obj(send(req("/api/app/latest").GET()));
    }

    /** Streams the desk installer straight to a file. */
    public void downloadApp(Path target) throws IOException {
        // The body is streamed to target without being read as JSON, so a failure deletes target
        // and gives a fixed message instead of the server's text.
        HttpResponse<Path> r = call(req("/api/app/download").GET(), HttpResponse.BodyHandlers.ofFile(target));
        if (r.statusCode() != 200) {
            target.toFile().delete();
            throw new ApiException(r.statusCode(), "Update download failed");
        }
    }

    public void reject(long jobId) throws IOException {
        post("/api/shop/jobs/" + jobId + "/reject", Json.of());
    }

    public void status(long jobId, String status, String error) throws IOException {
        post("/api/shop/jobs/" + jobId + "/status",
             Json.of("status", status, "error", error == null ? "" : error));
    }

    public Map<String, Object> setPrices(long bwFils, long colorFils, long duplexExtraFils, long minFils)
            throws IOException {
        return post("/api/shop/prices", Json.of("bwFils", bwFils, "colorFils", colorFils,
                "duplexExtraFils", duplexExtraFils, "minFils", minFils));
    }

    public Map<String, Object> setCatalog(Map<String, Object> catalog) throws IOException {
        return post("/api/shop/catalog", catalog);
    }

    public Map<String, Object> setPage(String notice, boolean hoursOn, List<Object> hours)
            throws IOException {
        return post("/api/shop/page", Json.of("notice", notice, "hoursOn", hoursOn, "hours", hours));
    }

    /** Marks the shop busy for the given number of minutes. */
    public Map<String, Object> setBusy(long minutes) throws IOException {
        return post("/api/shop/busy", Json.of("minutes", minutes));
    }

    /** Uploads the logo as raw bytes. */
    public void uploadLogo(byte[] data) throws IOException {
        send(req("/api/shop/logo").header("Content-Type", "application/octet-stream")
                .POST(HttpRequest.BodyPublishers.ofByteArray(data)));
    }

    /**
     * Returns null on any non-200 status or IOException, so a missing logo shows up as no data
     * rather than an error.
     */
    public byte[] logo(String shopSlug) {
        try {
            HttpResponse<byte[]> r = call(req("/s/" + shopSlug + "/logo").GET(),
                    HttpResponse.BodyHandlers.ofByteArray());
            return r.statusCode() == 200 ? r.body() : null;
        } catch (IOException e) {
            return null;
        }
    }

    public void deleteLogo() throws IOException {
        send(req("/api/shop/logo").DELETE());
    }

    /** Streams a file straight to disk. */
    public void download(long jobId, int fileIndex, Path target) throws IOException {
        // Uses the stamp value "off".
        download(jobId, fileIndex, target, "off");
    }

    /** stamp is passed to the server as the file's stamp option. */
    public void download(long jobId, int fileIndex, Path target, String stamp) throws IOException {
        // BodyHandlers.ofFile writes whatever body comes back, so on a non-200 status target holds
        // the error body and is deleted before throwing. 410 gets its own message; any other
        // status is named, e.g. 404 gives "Download failed (404)".
        HttpResponse<Path> r = call(
                req("/api/shop/jobs/" + jobId + "/file/" + fileIndex + "?stamp=" + stamp).GET(),
                HttpResponse.BodyHandlers.ofFile(target));
        if (r.statusCode() != 200) {
            target.toFile().delete();
            throw new ApiException(r.statusCode(),
                    r.statusCode() == 410 ? "File was already deleted" : "Download failed (" + r.statusCode() + ")");
        }
    }

    /* ---------- plumbing ---------- */

    private Map<String, Object> post(String path, Map<String, Object> body) throws IOException {
        // Every JSON POST comes through here; the reply is parsed as a JSON object, so an endpoint
        // whose reply is ignored still needs a parseable body.
        return Json.obj(send(req(path)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(Json.write(body)))));
    }

    private HttpRequest.Builder req(String path) throws IOException {
        // The 60-second timeout bounds each request's wait for its response, on top of the
        // client's connect timeout. An address that is no http(s) URL is reported as a bad
        // server address, as call does.
        HttpRequest.Builder b;
        try {
            b = HttpRequest.newBuilder(URI.create(base + path)).timeout(Duration.ofSeconds(60));
        } catch (IllegalArgumentException e) {
            throw new IOException("Bad server address");
        }
        // The shop key header is left off entirely when the key is null or blank.
        if (key != null && !key.isBlank()) b.header("X-Shop-Key", key);
        // owner PIN rides every call when set
        if (ownerPin != null && !ownerPin.isBlank()) b.header("X-Owner-Pin", ownerPin);
        return b;
    }

    private String send(HttpRequest.Builder b) throws IOException {
        // Statuses from 400 up are errors; anything lower, including an unfollowed redirect,
        // returns its body as is.
        HttpResponse<String> r = call(b, HttpResponse.BodyHandlers.ofString());
        if (r.statusCode() >= 400) {
            String msg = "Server error " + r.statusCode();
            // The default "Server error 503"-style text stays when the body is not JSON, because
            // the parse's RuntimeException is swallowed.
            try { msg = Json.str(Json.obj(r.body()), "error"); } catch (RuntimeException ignored) { }
            throw new ApiException(r.statusCode(), msg);
        }
        return r.body();
    }

    private <T> HttpResponse<T> call(HttpRequest.Builder b, HttpResponse.BodyHandler<T> h) throws IOException {
        try {
            return http.send(b.build(), h);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so code further up can still see it, then reports an
            // IOException so callers handle one exception type.
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted");
        } catch (IllegalArgumentException e) {
            // An IllegalArgumentException from building or sending the request is reported as a
            // bad server address.
            throw new IOException("Bad server address");
        }
    }
}
