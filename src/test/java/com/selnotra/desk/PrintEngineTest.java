/*
 * Tests PrintEngine's printer choice and the lp options it sends, using DeskJob objects built from
 * JSON maps and a DeskConfig with one black-and-white and one colour printer. Printing tests read
 * back what was printed from .job files in the folder named by the LP_STUB_OUT environment
 * variable. They find their output by job title, so each test uses its own order code.
 */
package com.selnotra.desk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selnotra.common.Json;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PrintEngineTest {

    /**
     * Every job has id 1, customer Mona, two copies, duplex on and exactly one file, so tests vary
     * only the code, the colour flag and the file map. files.get(0) is that one file.
     */
    static DeskJob job(String code, boolean color, Map<String, Object> file) {
        return DeskJob.from(Json.of("id", 1L, "code", code, "customer", "Mona", "copies", 2L,
                "color", color, "duplex", true, "files", List.of(file)));
    }

    /**
     * Each call gives a fresh config, so a test can add size printers and trays or blank a printer
     * without affecting other tests.
     */
    static DeskConfig config() {
        DeskConfig cfg = new DeskConfig();
        cfg.bwPrinter = "Office_BW";
        cfg.colorPrinter = "Photo_Color";
        return cfg;
    }

    /** The options lp was given for the print whose title starts with the code. */
    static List<String> printed(String code) throws IOException {
        try (var files = Files.list(Path.of(System.getenv("LP_STUB_OUT")))) {
            // Casting the method reference to Iterable lets the Files.list stream be walked with a
            // for loop inside try-with-resources, which closes the directory stream. The space
            // after the code keeps C7 from matching a title such as C70.
            for (Path p : (Iterable<Path>) files::iterator)
                if (p.toString().endsWith(".job") && Files.readString(p).contains("title=" + code + " "))
                    return Files.readAllLines(p);
        }
        throw new AssertionError("nothing printed for " + code);
    }

    @Test
    void printerComesFromSizeThenColourThenBlackAndWhite() {
        DeskConfig cfg = config();
        DeskJob doc = job("B1", false, Json.of("name", "a.pdf", "size", "A3"));
        DeskJob photo = job("P1", false, Json.of("name", "p.jpg", "product", "photo", "size", "10x15"));
        // A black-and-white document goes to the black-and-white printer. A photo goes to the
        // colour printer even though its job's colour flag is false.
        assertEquals("Office_BW", PrintEngine.printerFor(cfg, doc, doc.files.get(0)));
        assertEquals("Photo_Color", PrintEngine.printerFor(cfg, photo, photo.files.get(0)));
        // An entry for the file's size outranks the black-and-white choice.
        cfg.sizePrinter.put("A3", "Wide");
        assertEquals("Wide", PrintEngine.printerFor(cfg, doc, doc.files.get(0)));
        // With no colour printer the photo falls back to the black-and-white one. With neither
        // printer set, the choice throws.
        cfg.colorPrinter = "";
        assertEquals("Office_BW", PrintEngine.printerFor(cfg, photo, photo.files.get(0)));
        cfg.bwPrinter = "";
        assertThrows(IllegalStateException.class, () -> PrintEngine.printerFor(cfg, photo, photo.files.get(0)));
    }

    @Test
    void documentGoesToLpWithCopiesSidesColourPaperTrayAndRange(@TempDir Path dir) throws Exception {
        DeskConfig cfg = config();
        cfg.sizeTray.put("A3", "Tray2");
        // A3 sets both the media and, through sizeTray, the InputSlot. copies=2 and
        // two-sided-long-edge come from the job helper's copies and duplex values.
        DeskJob j = job("C7", true, Json.of("name", "a.pdf", "size", "A3", "range", "1-2"));
        Path pdf = Files.write(dir.resolve("a.pdf"), "%PDF-1.4".getBytes());
        PrintEngine.print(cfg, j, j.files.get(0), pdf);
        List<String> lines = printed("C7");
        // containsAll accepts these options in any order among other lines, and the message lists
        // every line on failure.
        assertTrue(lines.containsAll(List.of("printer=Photo_Color", "copies=2", "media=A3",
                "sides=two-sided-long-edge", "print-color-mode=color", "InputSlot=Tray2", "page-ranges=1-2")), lines.toString());
    }

    @Test
    void photosPrintTheirCountOnOneSide(@TempDir Path dir) throws Exception {
        // The job asks for two copies and duplex. Yet the photo is expected to print its own count
        // of 5, on one side, with A4 media rather than the 10x15 size name.
        DeskJob j = job("F3", false, Json.of("name", "p.jpg", "product", "photo", "size", "10x15", "count", 5L));
        PrintEngine.print(config(), j, j.files.get(0), Files.write(dir.resolve("p.pdf"), new byte[] {1}));
        List<String> lines = printed("F3");
        assertTrue(lines.containsAll(List.of("copies=5", "sides=one-sided", "media=A4")), lines.toString());
    }

    @Test
    void testPageKeepsAsciiXrefOffsetsWhereTheLocaleHasOtherDigits() throws Exception {
        Locale was = Locale.getDefault();
        // The Thai numbering extension makes locale-sensitive formatting write Thai digits, which
        // would break the PDF cross-reference offsets. The finally block restores the default so
        // later tests run in the usual locale.
        Locale.setDefault(Locale.forLanguageTag("th-TH-u-nu-thai"));
        try {
            PrintEngine.testPage(config(), "A4", 210, 297, false, "Q5 page");
        } finally {
            Locale.setDefault(was);
        }
        // The test page's title starts with Test followed by the label. Its file= line names the
        // printed PDF inside the LP_STUB_OUT folder, and substring(5) drops the file= prefix.
        String file = printed("Test Q5").stream().filter(l -> l.startsWith("file=")).findFirst().orElseThrow();
        // ISO-8859-1 maps each byte to one char, so the regex sees the PDF bytes unchanged.
        String pdf = Files.readString(Path.of(System.getenv("LP_STUB_OUT"), file.substring(5)), StandardCharsets.ISO_8859_1);
        // After the fixed free entry for object 0, each xref entry must be ten ASCII digits
        // followed by 00000 n. On failure the message shows the PDF from its last xref onward.
        assertTrue(pdf.matches("(?s).*\nxref\n0 \\d+\n0000000000 65535 f \n(\\d{10} 00000 n \n)+trailer\n.*"), pdf.substring(pdf.lastIndexOf("xref")));
    }

    @Test
    void unknownPrinterOrMissingFileThrows(@TempDir Path dir) throws Exception {
        DeskConfig cfg = config();
        DeskJob j = job("X1", false, Json.of("name", "a.pdf", "size", "A4"));
        // A path that does not exist must raise IOException before anything is printed.
        assertThrows(IOException.class, () -> PrintEngine.print(cfg, j, j.files.get(0), dir.resolve("gone.pdf")));
        // A printer name the print system rejects must also end in IOException.
        cfg.bwPrinter = "Unplugged";
        Path pdf = Files.write(dir.resolve("a.pdf"), new byte[] {1});
        assertThrows(IOException.class, () -> PrintEngine.print(cfg, j, j.files.get(0), pdf));
    }
}
