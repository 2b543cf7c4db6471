/*
 * Parses a user-typed page selection into one canonical string and counts the pages it picks.
 * normalize maps Arabic-Indic and Persian digits (through toLatinDigits), the Arabic comma and
 * long dashes to Latin forms, checks each part against 1..totalPages and rebuilds it as "a" or
 * "a-b"; count then reads that canonical form back. In both methods the empty string stands for
 * the whole document.
 */
package com.selnotra.common;

import java.util.ArrayList;
import java.util.List;

/** Page-range ("pages") handling. A spec is empty = every page;
 *  otherwise comma-separated 1-based pages and ranges: "1,3-7,12". */
public final class PageRange {
    private PageRange() {}

    /** Normalize: strip spaces, convert ranges to "a-b", drop
     *  everything for a full-document spec. Throws
     *  IllegalArgumentException if the spec can't be read. */
    public static String normalize(String spec, int totalPages) {
        if (spec == null) return "";
        // Arabic/Persian keyboards type the comma (،) and dash-style
        // hyphens; map them to Latin so pages always come out in one
        // canonical form.
        String s = toLatinDigits(spec).replace('،', ',')
                .replace('–', '-').replace('—', '-')
                .replaceAll("\\s+", "");
        // Once spaces are removed, input such as " All " also reaches this test and counts as the
        // whole document.
        if (s.isEmpty() || s.equalsIgnoreCase("all")) return "";
        List<int[]> ranges = new ArrayList<>();
        // Empty parts from doubled or trailing commas (",,3," → "3") are skipped. Parts keep their
        // typed order and are neither sorted nor merged, so "5,1-4" stays "5,1-4".
        for (String part : s.split(",")) {
            if (part.isEmpty()) continue;
            int a, b;
            try {
                if (part.contains("-")) {
                    // A hyphen with no numbers around it ("1-", "-5",
                    // "abc-def") is a typo, not a 0-based range.
                    String[] two = part.split("-", -1);
                    // The limit of -1 keeps trailing empty strings, so "1-" splits into ["1", ""]
                    // and then fails in parseInt instead of being read as a single page. "1-2-3"
                    // gives three pieces and is rejected here.
                    if (two.length != 2) throw new NumberFormatException();
                    a = Integer.parseInt(two[0]);
                    b = Integer.parseInt(two[1]);
                } else {
                    a = b = Integer.parseInt(part);
                }
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException(
                        "Pages: write like 3-7 or 1,4,9");
            }
            // Rejects page 0 and reversed ranges such as "7-3". Negative numbers never reach this
            // point, because the '-' sign is taken as the range separator.
            if (a < 1 || b < a)
                throw new IllegalArgumentException(
                        "Pages: \"" + part + "\" is not a valid range");
            // A totalPages of zero or less means the length is unknown, so only the lower bound is
            // enforced.
            if (totalPages > 0 && b > totalPages)
                throw new IllegalArgumentException(
                        "Pages: the file has only " + totalPages + " pages");
            ranges.add(new int[]{a, b});
        }
        // A range that selects literally the whole document ("1-N" is
        // just as full as "") is reported as the empty spec.
        if (ranges.isEmpty()) return "";
        StringBuilder out = new StringBuilder();
        for (int[] r : ranges) {
            if (out.length() > 0) out.append(',');
            out.append(r[0] == r[1] ? String.valueOf(r[0])
                    : r[0] + "-" + r[1]);
        }
        String norm = out.toString();
        // Example with 5 pages: "1-5" becomes "" but "1-3,4-5" is kept as typed, since only the
        // exact text "1-N" is collapsed.
        if (totalPages > 0 && count(norm, totalPages) == totalPages
                && norm.equals("1-" + totalPages)) return "";
        return norm;
    }

    /** How many pages a (valid, normalized) spec selects. */
    public static int count(String spec, int totalPages) {
        // The empty spec selects everything, so the page total itself is returned.
        if (spec == null || spec.isEmpty()) return totalPages;
        int n = 0;
        // Flags indexed 1..totalPages; pages beyond that are not counted.
        boolean[] seen = new boolean[Math.max(totalPages, 1) + 1];
        // Relies on the normalized form: every part is "a" or "a-b" with no spaces, so a single
        // split on "-" is enough. Unnormalized text can make parseInt throw NumberFormatException.
        for (String part : spec.split(",")) {
            String[] two = part.split("-");
            int a = Integer.parseInt(two[0]);
            int b = two.length > 1 ? Integer.parseInt(two[1]) : a;
            // Overlaps count once: "2-3,3-4" with 10 pages gives 3. With totalPages 0 the array
            // has two slots, so only page 1 can be counted.
            for (int p = a; p <= b && p < seen.length; p++)
                if (!seen[p]) { seen[p] = true; n++; }
        }
        return n;
    }

    /** Arabic-Indic (٠–٩) and Extended Arabic-Indic / Persian (۰–۹)
     *  digits → Latin 0–9. */
    static String toLatinDigits(String s) {
        StringBuilder out = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            // Both digit blocks are contiguous runs of ten characters, so subtracting the block's
            // zero yields the digit value 0–9.
            if (c >= '٠' && c <= '٩')
                out.append((char) ('0' + (c - '٠')));
            else if (c >= '۰' && c <= '۹')
                out.append((char) ('0' + (c - '۰')));
            else
                out.append(c);
        }
        return out.toString();
    }
}
