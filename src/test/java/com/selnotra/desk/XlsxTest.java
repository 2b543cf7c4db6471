/*
 * Saves a two-sheet workbook with Xlsx and reads it back with fastexcel. The test checks sheet
 * order, text, whole-number and Kwd cells, and the number format of the Kwd cell.
 */
package com.selnotra.desk;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.dhatim.fastexcel.reader.ReadableWorkbook;
import org.dhatim.fastexcel.reader.ReadingOptions;
import org.dhatim.fastexcel.reader.Row;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class XlsxTest {

    @Test
    void savedWorkbookOpensWithTextNumbersAndKwdCells(@TempDir Path dir) throws Exception {
        Xlsx x = new Xlsx();
        x.sheet("Days").add(List.of("Day", "Jobs", "Total"));
        x.sheet("Days").add(List.of("2026-12-24", 3, new Xlsx.Kwd(1.25)));
        x.sheet("Staff").add(List.of("Mona"));
        Path file = dir.resolve("report.xlsx");
        x.save(file);
        // The first ReadingOptions flag makes the reader load cell formats, which
        // getDataFormatString needs.
        try (ReadableWorkbook wb = new ReadableWorkbook(Files.newInputStream(file), new ReadingOptions(true, false))) {
            var sheets = wb.getSheets().toList();
            // Sheets keep the order of their first sheet() call, so Staff is second.
            assertEquals("Staff", sheets.get(1).getName());
            List<Row> rows = sheets.get(0).read();
            assertEquals("Total", rows.get(0).getCellText(2));
            assertEquals(new BigDecimal("3"), rows.get(1).getCellAsNumber(1).orElseThrow());
            assertEquals(1.25, rows.get(1).getCellAsNumber(2).orElseThrow().doubleValue());
            // A Kwd cell is expected to carry the 0.000 format, which shows three decimals.
            assertEquals("0.000", rows.get(1).getCell(2).getDataFormatString());
        }
    }
}
