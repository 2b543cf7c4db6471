/*
 * Estimates a PDF's page count from raw bytes without a PDF library. It inflates compressed
 * streams that might hold object dictionaries, reads the page-tree /Count values, and falls back
 * to counting single page objects. detectType repeats FileTypes' signature checks but returns MIME
 * strings.
 */
package com.selnotra.common;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Inflater;

/** Rough PDF page counter (best-effort). */
public final class PageCounter {
    private PageCounter() {}
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");
    private static final Pattern COUNT = Pattern.compile("/Type\\s*/Pages\\b[^>]*?/Count\\s+(\\d+)|/Count\\s+(\\d+)[^>]*?/Type\\s*/Pages\\b");
    private static final Pattern STREAM = Pattern.compile("stream\\r?\\n");

    /** Returns "application/pdf" | "image/jpeg" | "image/png" by magic bytes, or null. */
    public static String detectType(byte[] h) {
        if (h.length >= 4 && h[0] == '%' && h[1] == 'P' && h[2] == 'D' && h[3] == 'F') return "application/pdf";
        if (h.length >= 3 && (h[0] & 0xFF) == 0xFF && (h[1] & 0xFF) == 0xD8 && (h[2] & 0xFF) == 0xFF) return "image/jpeg";
        if (h.length >= 8 && (h[0] & 0xFF) == 0x89 && h[1] == 'P' && h[2] == 'N' && h[3] == 'G') return "image/png";
        return null;
    }

    /** Best-effort page count. Returns -1 when it cannot tell. */
    public static int count(byte[] pdf) {
        // ISO-8859-1 maps each byte to one char, so indexes into raw are byte offsets into pdf
        // that can be passed to inflate.
        String raw = new String(pdf, StandardCharsets.ISO_8859_1);
        StringBuilder all = new StringBuilder(raw);
        Matcher ms = STREAM.matcher(raw);
        int inflated = 0;
        // Streams of 2,000,000 bytes or more are skipped, and a stream start with no later
        // endstream ends the scan.
        while (ms.find() && inflated < 2000) {
            int start = ms.end();
            int end = raw.indexOf("endstream", start);
            if (end < 0) break;
            int len = end - start;
            if (len <= 0 || len >= 2_000_000) continue;
            String s = inflate(pdf, start, len);
            // Only decoded text containing /Type is appended, and only such streams count toward
            // the 2000 cap.
            if (s != null && s.contains("/Type")) { all.append('\n').append(s); inflated++; }
        }
        String text = all.toString();
        int pages = -1;
        Matcher cnt = COUNT.matcher(text);
        // Keeps the largest /Count, because the root of the page tree counts every page and nested
        // nodes count fewer; the two regex branches accept /Count before or after /Type within one
        // dictionary.
        while (cnt.find()) {
            String g = cnt.group(1) != null ? cnt.group(1) : cnt.group(2);
            try { pages = Math.max(pages, Integer.parseInt(g)); } catch (NumberFormatException ignored) {}
        }
        if (pages > 0) return pages;
        // Fallback: /Type /Page not followed by a letter, so /Pages nodes are not counted.
        int n = 0; Matcher p = PAGE.matcher(text);
        while (p.find()) n++;
        return n > 0 ? n : -1;
    }

    private static String inflate(byte[] src, int off, int len) {
        Inflater inf = new Inflater();
        try {
            inf.setInput(src, off, len);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            // Stops when the data ends or no output comes back; more than 10,000,000 output bytes
            // or any error gives null, and finally frees the Inflater's native memory.
            while (!inf.finished()) {
                int n = inf.inflate(buf);
                if (n == 0) break;
                out.write(buf, 0, n);
                if (out.size() > 10_000_000) return null;
            }
            return out.toString(StandardCharsets.ISO_8859_1);
        } catch (Exception e) {
            return null;
        } finally { inf.end(); }
    }
}
