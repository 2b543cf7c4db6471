/*
 * A small Excel workbook for the reports export, written by fastexcel. Each sheet is a list of
 * rows the caller fills; save writes them all. Numbers become number cells, Kwd amounts number
 * cells shown with three decimals, anything else text.
 */
package com.selnotra.desk;

import org.dhatim.fastexcel.Workbook;
import org.dhatim.fastexcel.Worksheet;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Workbook of named sheets, rows of plain values. */
public class Xlsx {

    /** An amount in KWD, shown with three decimals. */
    public record Kwd(double value) {}

    private final Map<String, List<List<Object>>> sheets = new LinkedHashMap<>();

    /** The rows of the named sheet, made on first use; add rows to fill it. */
    public List<List<Object>> sheet(String name) {
        return sheets.computeIfAbsent(name, k -> new ArrayList<>());
    }

    public void save(Path file) throws IOException {
        try (OutputStream out = Files.newOutputStream(file)) {
            Workbook wb = new Workbook(out, "SelnoTra", "1.8");
            for (var e : sheets.entrySet()) {
                Worksheet ws = wb.newWorksheet(e.getKey());
                List<List<Object>> rows = e.getValue();
                for (int r = 0; r < rows.size(); r++) {
                    for (int c = 0; c < rows.get(r).size(); c++) {
                        Object v = rows.get(r).get(c);
                        if (v instanceof Kwd k) {
                            ws.value(r, c, k.value());
                            ws.style(r, c).format("0.000").set();
                        } else if (v instanceof Number n) {
                            ws.value(r, c, n);
                        } else {
                            ws.value(r, c, String.valueOf(v));
                        }
                    }
                }
            }
            wb.finish();
        }
    }
}
