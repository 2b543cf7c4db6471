/*
 * Sends the desk's files to the shop's printers. On Windows PDFs go through SumatraPDF
 * (cfg.sumatraPath) and JPEG pages through Java printing; elsewhere every file goes to CUPS with
 * lp, and lpstat lists the printers. Each file goes to its size's printer when one is set, else
 * to the colour printer for colour work, else to the black & white printer. Anything that stops a
 * print throws, so the caller can mark the job FAILED.
 */
package com.selnotra.desk;

import com.selnotra.common.Catalog;
import com.selnotra.common.PdfMaker;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.print.Printable;
import java.awt.print.PrinterJob;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;

/** Printer lists and printing for the desk. */
public final class PrintEngine {
    private PrintEngine() {}

    /** True everywhere but Windows: printing goes through CUPS. */
    static boolean useCups() {
        return !System.getProperty("os.name", "").toLowerCase().contains("win");
    }

    static List<String> printers() {
        List<String> out = new ArrayList<>();
        if (!useCups()) {
            for (PrintService s : PrintServiceLookup.lookupPrintServices(null, null)) out.add(s.getName());
            return out;
        }
        try {
            // "lpstat -a" prints one "<printer> accepting requests since …" line per printer.
            for (String line : run("lpstat", "-a").split("\n"))
                if (!line.isBlank()) out.add(line.trim().split("\\s+")[0]);
        } catch (IOException ignored) {
            // no CUPS: no printers
        }
        return out;
    }

    /** The system's default printer, or "" when there is none. */
    static String defaultPrinter() {
        if (!useCups()) {
            PrintService s = PrintServiceLookup.lookupDefaultPrintService();
            return s == null ? "" : s.getName();
        }
        try {
            String out = run("lpstat", "-d").trim();
            int i = out.lastIndexOf(": ");
            return out.startsWith("system default destination") && i > 0 ? out.substring(i + 2).trim() : "";
        } catch (IOException e) {
            return "";
        }
    }

    /** CUPS prints PDFs itself; on Windows SumatraPDF must be there. */
    static boolean pdfReady(DeskConfig cfg) {
        return useCups() || (cfg.sumatraPath != null && new File(cfg.sumatraPath).isFile());
    }

    /** The printer for one file of a job; throws when none is set. */
    static String printerFor(DeskConfig cfg, DeskJob job, DeskJob.DeskFile file) {
        return pick(cfg, file.size, job.color || !file.isDoc());
    }

    private static String pick(DeskConfig cfg, String size, boolean color) {
        String p = cfg.sizePrinter.getOrDefault(size, "");
        if (p.isBlank()) p = color && !cfg.colorPrinter.isBlank() ? cfg.colorPrinter : cfg.bwPrinter;
        if (p == null || p.isBlank()) throw new IllegalStateException("No printer set – choose one in Settings");
        return p;
    }

    /** Prints one downloaded file of a job: documents in the job's copies, sides and colour,
     *  photos as many times as ordered, ID photos once per sheet. */
    static void print(DeskConfig cfg, DeskJob job, DeskJob.DeskFile file, Path path) throws Exception {
        boolean doc = file.isDoc();
        int copies = doc ? job.copies : file.product.equals("photo") ? file.count : file.sheets;
        send(cfg, printerFor(cfg, job, file), path, copies, doc && job.duplex, job.color || !doc,
                file.size, doc && file.range != null ? file.range : "", job.code + " " + file.name);
    }

    /** A slip with the job's code and customer, printed before the job's files. */
    static void printCoverSlip(DeskConfig cfg, DeskJob job) throws Exception {
        BufferedImage img = new BufferedImage(1400, 990, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 300));
        g.drawString(job.code, (img.getWidth() - g.getFontMetrics().stringWidth(job.code)) / 2, 420);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 90));
        g.drawString(job.customer, (img.getWidth() - g.getFontMetrics().stringWidth(job.customer)) / 2, 620);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 50));
        String files = job.fileSummary();
        g.drawString(files, (img.getWidth() - g.getFontMetrics().stringWidth(files)) / 2, 760);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        String printer = job.files.isEmpty() ? pick(cfg, "A4", false) : printerFor(cfg, job, job.files.get(0));
        Path tmp = Files.createTempFile("selnotra-slip-" + job.code + "-", ".pdf");
        try {
            Files.write(tmp, PdfMaker.photoPrint(png.toByteArray(), 210, 297, false));
            send(cfg, printer, tmp, 1, false, false, "A4", "", job.code + " slip");
        } finally {
            Files.deleteIfExists(tmp);
        }
    }

    /** A test page for one size, on the printer that size would use. */
    static void testPage(DeskConfig cfg, String size, double widthMm, double heightMm, boolean photo, String label)
            throws Exception {
        String printer = pick(cfg, size, photo);
        Path tmp = Files.createTempFile("selnotra-test-", ".pdf");
        try {
            Files.write(tmp, PdfMaker.testPage(widthMm, heightMm, label));
            send(cfg, printer, tmp, 1, false, photo, size, "", "Test " + label);
        } finally {
            Files.deleteIfExists(tmp);
        }
    }

    private static void send(DeskConfig cfg, String printer, Path file, int copies, boolean duplex,
                             boolean color, String size, String range, String title) throws Exception {
        if (!Files.isRegularFile(file)) throw new IOException("File not found: " + file.getFileName());
        String paper = Catalog.sumatraPaper(size);
        String tray = cfg.sizeTray.getOrDefault(size, "");
        if (useCups()) {
            List<String> cmd = new ArrayList<>(List.of("lp", "-d", printer, "-n", String.valueOf(copies),
                    "-t", title, "-o", "media=" + paper,
                    "-o", "sides=" + (duplex ? "two-sided-long-edge" : "one-sided"),
                    "-o", "print-color-mode=" + (color ? "color" : "monochrome")));
            if (!tray.isBlank()) cmd.addAll(List.of("-o", "InputSlot=" + tray));
            if (!range.isBlank()) cmd.addAll(List.of("-o", "page-ranges=" + range));
            cmd.add(file.toString());
            run(cmd.toArray(new String[0]));
        } else if (file.toString().endsWith(".jpg")) {
            printImage(printer, file, copies);
        } else {
            if (!pdfReady(cfg)) throw new IOException("SumatraPDF not found – check its path in Settings");
            String settings = copies + "x," + (duplex ? "duplexlong" : "simplex") + ","
                    + (color ? "color" : "monochrome") + ",paper=" + paper
                    + (tray.isBlank() ? "" : ",bin=" + tray) + (range.isBlank() ? "" : "," + range);
            run(cfg.sumatraPath, "-print-to", printer, "-print-settings", settings, "-silent", file.toString());
        }
    }

    /** Java printing of one picture, fitted to the page. */
    private static void printImage(String printer, Path file, int copies) throws Exception {
        BufferedImage img = ImageIO.read(file.toFile());
        if (img == null) throw new IOException("Could not read " + file.getFileName());
        PrinterJob pj = PrinterJob.getPrinterJob();
        PrintService service = null;
        for (PrintService s : PrintServiceLookup.lookupPrintServices(null, null))
            if (s.getName().equals(printer)) service = s;
        if (service == null) throw new IOException("Printer not found: " + printer);
        pj.setPrintService(service);
        pj.setCopies(copies);
        pj.setPrintable((g, pf, page) -> {
            if (page > 0) return Printable.NO_SUCH_PAGE;
            double s = Math.min(pf.getImageableWidth() / img.getWidth(), pf.getImageableHeight() / img.getHeight());
            Graphics2D gg = (Graphics2D) g;
            gg.translate(pf.getImageableX(), pf.getImageableY());
            gg.scale(s, s);
            gg.drawImage(img, 0, 0, null);
            return Printable.PAGE_EXISTS;
        });
        pj.print();
    }

    /** Runs a command and returns its output; a non-zero exit throws with that output. */
    private static String run(String... cmd) throws IOException {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        try {
            if (!p.waitFor(2, TimeUnit.MINUTES)) {
                p.destroy();
                throw new IOException(cmd[0] + " did not finish");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted");
        }
        if (p.exitValue() != 0) throw new IOException(out.isBlank() ? cmd[0] + " failed" : out.trim());
        return out;
    }
}
