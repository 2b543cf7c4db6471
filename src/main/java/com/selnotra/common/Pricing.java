/*
 * Computes print-job prices as long milli-unit amounts and converts them to and from three-decimal
 * KWD strings. amount prices one job and total prices several copy blocks over the same page
 * count; both raise the result to minCharge and return -1 instead of throwing on rejected input.
 */
package com.selnotra.common;

import java.math.BigDecimal;
import java.util.List;

/** Shared pricing math, in milli-units. */
public final class Pricing {
    private Pricing() {}

    /** Amount for one job at the given grade. Returns -1 for
     *  nonsensical inputs (no copies). Two-sided adds
     *  unitPriceDuplex per (copies + 1) / 2, rounding up; a zero
     *  extra rate prices the whole job at one-sided. */
    public static long amount(int copies, int pageCount, boolean color,
                              boolean twoSided, long unitPrice,
                              long unitPriceColor, long unitPriceDuplex,
                              long minCharge) {
        if (copies <= 0) return -1;
        long unit = color ? unitPriceColor : unitPrice;
        // unit is a long, so the product is done in long arithmetic. Example: 3 copies × 10 pages
        // at 50 gives 1500; two-sided at 20 adds 20×2×10=400, for 1900.
        long total = unit * copies * pageCount;
        if (twoSided && unitPriceDuplex > 0)
            total += unitPriceDuplex * ((copies + 1) / 2) * pageCount;
        return Math.max(minCharge, total);
    }

    /** Total for a job of (possibly several) block amounts — sum first,
     *  then the minimum charge applies ONCE to the total, so splitting
     *  a document into blocks never raises the price. Empty blocks →
     *  -1. */
    public static long total(List<Integer> blockCopiesList, int totalPages,
                             boolean color, boolean twoSided, long unitPrice,
                             long unitPriceColor, long unitPriceDuplex,
                             long minCharge) {
        long sum = 0;
        for (int c : blockCopiesList) {
            // Any non-positive block rejects the whole list, even if other blocks are valid.
            if (c <= 0) return -1;
            long unit = color ? unitPriceColor : unitPrice;
            // Each block is priced over all totalPages. Blocks [2, 3] at 50 over 10 pages sum to
            // 1000 + 1500 = 2500 before the minimum applies.
            sum += unit * c * totalPages;
            if (twoSided && unitPriceDuplex > 0)
                sum += unitPriceDuplex * ((c + 1) / 2) * totalPages;
        }
        if (blockCopiesList.isEmpty()) return -1;
        return Math.max(minCharge, sum);
    }

    /** Format a milli-units amount as a KWD string with three decimals. */
    public static String kwd(long milli) {
        // Scale 3 puts the decimal point three digits from the right: 1250 → "1.250", 5 → "0.005".
        return BigDecimal.valueOf(milli, 3).toPlainString();
    }

    public static long parseKwd(String s) {
        // Spaces are trimmed, and the BigDecimal constructor throws NumberFormatException on text
        // it cannot parse.
        BigDecimal v = new BigDecimal(s.trim());
        if (v.signum() < 0) throw new NumberFormatException("Negative amount");
        // "1.25" becomes 1250. A fourth decimal ("1.2345" → 1234.5) or a value beyond the long
        // range makes longValueExact throw ArithmeticException instead of rounding.
        return v.movePointRight(3).longValueExact();
    }
}
