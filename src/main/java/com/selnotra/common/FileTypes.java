/*
 * Decides an upload's kind from its leading bytes. The file name's extension is used only for
 * office formats, where it picks which container header must be present; anything that doesn't
 * match gives null.
 */
package com.selnotra.common;

import java.util.Locale;
import java.util.Set;

/** Magic-byte file type detection (no browser MIME trust). */
public final class FileTypes {
    private FileTypes() {}

    public enum Kind { PDF, JPEG, PNG, OFFICE }

    public static final Set<String> OFFICE_EXT = Set.of(
        "doc", "docx", "xls", "xlsx", "ppt", "pptx", "odt", "ods", "odp", "rtf", "txt");

    public static Kind detect(byte[] h, String filename) {
        // These signatures win over the name, so a PDF named report.docx is still PDF.
        if (h.length >= 4 && h[0] == '%' && h[1] == 'P' && h[2] == 'D' && h[3] == 'F') return Kind.PDF;
        if (h.length >= 3 && (h[0] & 0xFF) == 0xFF && (h[1] & 0xFF) == 0xD8 && (h[2] & 0xFF) == 0xFF) return Kind.JPEG;
        if (h.length >= 8 && (h[0] & 0xFF) == 0x89 && h[1] == 'P' && h[2] == 'N' && h[3] == 'G') return Kind.PNG;
        String ext = ext(filename);
        if (!OFFICE_EXT.contains(ext)) return null;
        // Each office extension needs its own container: the zip-based formats need the zip
        // header, the older binary formats need the compound-file header, rtf needs its text
        // header, and txt needs no NUL byte.
        boolean zip = h.length >= 4 && h[0] == 'P' && h[1] == 'K' && h[2] == 3 && h[3] == 4;
        boolean ole = h.length >= 8 && (h[0] & 0xFF) == 0xD0 && (h[1] & 0xFF) == 0xCF
            && (h[2] & 0xFF) == 0x11 && (h[3] & 0xFF) == 0xE0;
        boolean rtf = h.length >= 5 && h[0] == '{' && h[1] == '\\' && h[2] == 'r' && h[3] == 't' && h[4] == 'f';
        return switch (ext) {
            case "docx", "xlsx", "pptx", "odt", "ods", "odp" -> zip ? Kind.OFFICE : null;
            case "doc", "xls", "ppt" -> ole ? Kind.OFFICE : null;
            case "rtf" -> rtf ? Kind.OFFICE : null;
            case "txt" -> looksLikeText(h) ? Kind.OFFICE : null;
            default -> null;
        };
    }

    /**
     * Returns the lowercased text after the last dot, e.g. "A.tar.GZ" gives "gz"; null, no dot or
     * a trailing dot give "". Locale.ROOT keeps the lowercasing the same in every locale.
     */
    public static String ext(String filename) {
        if (filename == null) return "";
        int i = filename.lastIndexOf('.');
        return i < 0 ? "" : filename.substring(i + 1).toLowerCase(Locale.ROOT);
    }

    private static boolean looksLikeText(byte[] h) {
        // Only the bytes passed in are checked, so an empty array counts as text.
        for (byte b : h) if (b == 0) return false;   // plain text has no NUL bytes
        return true;
    }
}
