/*
 * Turns photos or drawn bitmaps into PDF bytes. Each builder decodes input with read (flattened to
 * RGB), crops with cropToAspect when the aspect is fixed, encodes with jpeg, and describes pages
 * as Page objects holding Placed images positioned in millimetres from the top-left corner. write
 * then serialises those pages into numbered PDF objects, an xref table and a trailer, converting
 * millimetres to points and flipping y to PDF's bottom-left origin. perSheet repeats idSheet's
 * grid arithmetic so the copy count is known without building a file; digitalPhoto and cleanJpeg
 * return JPEG rather than PDF.
 */
package com.selnotra.common;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;

/** Builds small, valid PDFs from scratch: a photo turned into a
 *  printable page ({@link #photoPrint}), an ID sheet with several
 *  portrait copies in a grid ({@link #idSheet}), a test page and
 *  label pages. Instead of a PDF library it writes the raw document,
 *  with the photos embedded as JPEG (DCTDecode) XObjects. */
public final class PdfMaker {
    private PdfMaker() {}

    /** One page, one copy of the photo, sized widthMm × heightMm (the
     *  paper size — long edge = portrait/landscape). crop = cover-fill
     *  (no white bars, may trim a sliver); fit = the whole photo. */
    public static byte[] photoPrint(byte[] jpegOrPngBytes, double widthMm,
                                    double heightMm, boolean crop)
            throws IOException {
        BufferedImage img = read(jpegOrPngBytes);
        // The paper matches the photo's orientation: a portrait photo
        // gets the portrait sheet, a landscape photo the landscape
        // sheet — same long edge, same short edge.
        boolean landscape = img.getWidth() > img.getHeight();
        double pw = landscape ? Math.max(widthMm, heightMm)
                              : Math.min(widthMm, heightMm);
        double ph = landscape ? Math.min(widthMm, heightMm)
                              : Math.max(widthMm, heightMm);
        BufferedImage work = crop ? cropToAspect(img, pw / ph) : img;
        double dw = pw, dh = ph, dx = 0, dy = 0;
        if (!crop) {
            // Fit mode scales by the tighter ratio and centres the result. Example: a 4000×3000
            // photo on 100×150 mm paper gets pw=150, ph=100, s=min(0.0375, 0.0333)=0.0333, so the
            // image is drawn 133.3×100 mm with dx≈8.33 and dy=0.
            double s = Math.min(pw / work.getWidth(), ph / work.getHeight());
            dw = work.getWidth() * s;
            dh = work.getHeight() * s;
            dx = (pw - dw) / 2;
            dy = (ph - dh) / 2;
        }
        Page page = new Page(pw, ph);
        // The cap is based on the paper size, not the possibly smaller fitted size, so a fitted
        // photo can keep slightly more than 300 dpi.
        page.images.add(new Placed(jpeg(limit(work, pw, ph)), dx, dy, dw, dh, false));
        return write(List.of(page));
    }

    /** A single page with a cross at the exact center of the
     *  widthMm × heightMm sheet, a frame 5 mm inside the paper, plus a
     *  label and the sheet size in text. */
    public static byte[] testPage(double widthMm, double heightMm, String label)
            throws IOException {
        // Drawn with AWT at 150 dpi and embedded as one JPEG covering
        // the whole page.
        int w = (int) Math.round(widthMm / 25.4 * 150);
        // Pixels = mm / 25.4 × 150, so A4 (210×297 mm) renders as 1240×1754.
        int h = (int) Math.round(heightMm / 25.4 * 150);
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, w, h);
        g.setColor(Color.BLACK);
        // Frame, 5 mm inset from the edge.
        int inset = (int) Math.round(5 / 25.4 * 150); // 5 mm at 150 dpi
        g.setStroke(new BasicStroke(3f));
        g.drawRect(inset, inset, w - 2 * inset, h - 2 * inset);
        // Cross at the dead center — a horizontal and a vertical bar.
        int arm = 40;
        g.drawLine(w / 2 - arm, h / 2, w / 2 + arm, h / 2);
        g.drawLine(w / 2, h / 2 - arm, w / 2, h / 2 + arm);
        // Label + sheet size, centered clear of the cross.
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(14, w / 18)));
        FontMetrics fm = g.getFontMetrics();
        g.drawString(label, (w - fm.stringWidth(label)) / 2, h / 2 - 60);
        String sz = Math.round(widthMm) + " x " + Math.round(heightMm)
                + " mm \u2013 box is 5 mm from the edge";
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, Math.max(10, w / 34)));
        fm = g.getFontMetrics();
        g.drawString(sz, (w - fm.stringWidth(sz)) / 2, h / 2 + 90);
        g.dispose();

        Page page = new Page(widthMm, heightMm);
        page.images.add(new Placed(jpeg(img), 0, 0, widthMm, heightMm, false));
        return write(List.of(page));
    }

    /** A sheet of portrait shots cropped to photoW × photoH, with a
     *  small cut-line around each.
     *
     *  Layout is fixed (3 mm margin, 1 mm gap): each shot keeps its
     *  exact photoW × photoH — the requested *photo* size never
     *  shrinks. As many complete shots as fit are printed; fails only
     *  when not even one fits. perSheet() gives that count. */
    public static byte[] idSheet(byte[] jpegOrPngBytes, double photoW,
                                 double photoH, double sheetW, double sheetH)
            throws IOException {
        // Crop the source to the photo's aspect once; placing it at a
        // shrunk rect as an image XObject would squash it instead.
        BufferedImage cropped = cropToAspect(read(jpegOrPngBytes),
                photoW / photoH);
        byte[] shot = jpeg(cropped);
        double margin = 3, gap = 1;
        // Adding one gap to the usable width accounts for the last column having no gap after it.
        // Example: sheet 102×152, photo 35×45 gives cols=floor(97/36)=2, rows=floor(147/46)=3, so
        // six shots; gridW=71 and ox=15.5.
        int cols = (int) Math.floor((sheetW - 2 * margin + gap) / (photoW + gap));
        int rows = (int) Math.floor((sheetH - 2 * margin + gap) / (photoH + gap));
        if (cols < 1 || rows < 1)
            throw new IOException("Photo is bigger than the sheet");
        double gridW = cols * photoW + (cols - 1) * gap;
        double gridH = rows * photoH + (rows - 1) * gap;
        // The leftover space is split evenly, so the actual outer margin is usually larger than 3
        // mm.
        double ox = (sheetW - gridW) / 2, oy = (sheetH - gridH) / 2;
        Page page = new Page(sheetW, sheetH);
        // Same shot everywhere → one JPEG XObject is embedded and
        // reused for all copies.
        for (int r = 0; r < rows; r++)
            for (int c = 0; c < cols; c++) {
                double x = ox + c * (photoW + gap);
                double y = oy + r * (photoH + gap);
                // The photo fills its cell, with a cut-rectangle around it.
                page.images.add(new Placed(shot, x, y, photoW, photoH, true));
            }
        return write(List.of(page));
    }

    /** How many photoW × photoH shots fit on a sheet. 0 → not even
     *  one fits. */
    public static int perSheet(double photoW, double photoH,
                               double sheetW, double sheetH) {
        double margin = 3, gap = 1;
        int cols = (int) Math.floor((sheetW - 2 * margin + gap) / (photoW + gap));
        int rows = (int) Math.floor((sheetH - 2 * margin + gap) / (photoH + gap));
        // Must stay in step with the formulas in idSheet. Clamping at 0 keeps two negative counts
        // (sheet narrower than its margins) from multiplying into a positive number.
        return Math.max(0, cols) * Math.max(0, rows);
    }

    // ---------------------------------------------------------------

    static final double PT_PER_MM = 72 / 25.4;

    /**
     * Coordinates are millimetres with the origin at the page's top-left corner. cutLine asks
     * write to stroke a hairline rectangle round the image.
     */
    private record Placed(byte[] jpeg, double xMm, double yMm,
                          double wMm, double hMm, boolean cutLine) {}
    /**
     * write compares images by array identity, so placing the same byte[] several times on one
     * Page embeds it only once.
     */
    private static final class Page {
        final double wMm, hMm;
        final List<Placed> images = new ArrayList<>();
        Page(double wMm, double hMm) { this.wMm = wMm; this.hMm = hMm; }
    }

    static BufferedImage read(byte[] b) throws IOException {
        BufferedImage src = ImageIO.read(new ByteArrayInputStream(b));
        if (src == null) throw new IOException("Could not read the photo");
        // Flatten onto white — JPEG has no alpha and a transparent PNG
        // would otherwise come out black.
        BufferedImage out = new BufferedImage(
                src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, src.getWidth(), src.getHeight());
        g.drawImage(src, 0, 0, null);
        g.dispose();
        return out;
    }

    /** Center-crop to aspect (cover-fill). */
    static BufferedImage cropToAspect(BufferedImage img, double aspect) {
        int W = img.getWidth(), H = img.getHeight();
        // Example: 4000×3000 cropped to 35/45 first tries ch=5143, which is taller than the image,
        // so it switches to ch=3000 and cw=2333, cut at x=833. getSubimage shares the source
        // raster rather than copying pixels.
        int cw = W, ch = (int) Math.round(W / aspect);
        if (ch > H) { ch = H; cw = (int) Math.round(H * aspect); }
        return img.getSubimage((W - cw) / 2, (H - ch) / 2,
                Math.max(1, cw), Math.max(1, ch));
    }

    /** Downscale bitmaps that are above 300 dpi at the given print
     *  size. 5% headroom so a photo that only *barely* exceeds isn't
     *  resampled for a rounding margin. */
    static BufferedImage limit(BufferedImage img, double widthMm, double heightMm) {
        double widthPx = widthMm / 25.4 * 300;
        double heightPx = heightMm / 25.4 * 300;
        // Example: 100×150 mm needs 1181×1772 px at 300 dpi; a 4000×6000 image gets scale
        // 0.2953×1.05≈0.310 and becomes 1240×1860. A 1150 px-wide image scores above 1, is clamped
        // to 1 and is returned unchanged.
        double scale = Math.min(1.0,
                Math.min(widthPx / img.getWidth(), heightPx / img.getHeight()) * 1.05);
        if (scale >= 0.999) return img;
        int width = (int) Math.round(img.getWidth() * scale);
        int height = (int) Math.round(img.getHeight() * scale);
        BufferedImage out = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = out.createGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        graphics.drawImage(img, 0, 0, width, height, null);
        graphics.dispose();
        return out;
    }

    /** The digital variant: a JPEG of the photo, cover-cropped to the
     *  widthMm × heightMm aspect and rendered 900 px high. */
    public static byte[] digitalPhoto(byte[] bytes, double widthMm, double heightMm)
            throws IOException {
        BufferedImage cropped = cropToAspect(read(bytes), widthMm / heightMm);
        // The width follows the aspect: 35×45 mm gives 700×900 px.
        int h = 900, w = (int) Math.round(h * widthMm / heightMm);
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g.setRenderingHint(RenderingHints.KEY_RENDERING,
                RenderingHints.VALUE_RENDER_QUALITY);
        g.drawImage(cropped, 0, 0, w, h, null);
        g.dispose();
        return jpeg(out);
    }

    /** Re-encode a photo as a plain RGB JPEG (alpha flattened onto white). */
    public static byte[] cleanJpeg(byte[] bytes) throws IOException {
        return jpeg(read(bytes));
    }

    /** One page per {widthMm, heightMm} entry, each with the label image
     *  labelHMm high in the bottom-right corner (6 mm from the right,
     *  3.5 mm from the bottom), shrunk to keep 6 mm clear on both sides. */
    public static byte[] labelPages(BufferedImage label, double labelHMm,
                                    List<double[]> pageSizes) throws IOException {
        byte[] shot = jpeg(label);
        double labelWMm = labelHMm * label.getWidth() / label.getHeight();
        List<Page> pages = new ArrayList<>();
        for (double[] size : pageSizes) {
            Page page = new Page(size[0], size[1]);
            // The width is capped at the page width minus 12 mm (6 mm each side), and the height
            // shrinks by the same factor. Example: a 30×10 mm label on a 30 mm-wide page becomes
            // 18×6 mm.
            double w = Math.min(labelWMm, size[0] - 12);
            double h = labelHMm * w / labelWMm;
            // The y value is measured from the top, so size[1] - h - 3.5 leaves 3.5 mm under the
            // label.
            page.images.add(new Placed(shot, size[0] - w - 6, size[1] - h - 3.5, w, h, false));
            pages.add(page);
        }
        return write(pages);
    }

    static byte[] jpeg(BufferedImage img) throws IOException {
        // The encoder is always given a TYPE_INT_RGB image, so other image types are first drawn
        // into one.
        if (img.getType() != BufferedImage.TYPE_INT_RGB) {
            BufferedImage rgb = new BufferedImage(
                    img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB);
            Graphics2D g = rgb.createGraphics();
            g.drawImage(img, 0, 0, null);
            g.dispose();
            img = rgb;
        }
        // Takes the first JPEG writer ImageIO offers. It is disposed in finally even if write
        // throws; closing the stream flushes the bytes into out before toByteArray.
        ImageWriter w = ImageIO.getImageWritersByFormatName("jpeg").next();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (MemoryCacheImageOutputStream ios = new MemoryCacheImageOutputStream(out)) {
            w.setOutput(ios);
            ImageWriteParam p = w.getDefaultWriteParam();
            p.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            p.setCompressionQuality(0.92f);
            w.write(null, new IIOImage(img, null, null), p);
        } finally {
            w.dispose();
        }
        return out.toByteArray();
    }

    private static byte[] write(List<Page> pages) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        List<Integer> offsets = new ArrayList<>();
        // Object 1 Catalog, 2 Pages; then per page a Page and a Content
        // object, followed by that page's image objects.
        List<byte[]> objs = new ArrayList<>();
        // Object number = list index + 1. Slots 1 and 2 are reserved now and filled after the
        // loop, once the page list (Kids) is known.
        objs.add(null); objs.add(null);
        StringBuilder kids = new StringBuilder();
        for (Page p : pages) {
            // Example: one page with one image gives Page 3, Content 4 and Image 5; a second page
            // continues with Page 6, Content 7 and Image 8.
            int pageObj = objs.size() + 1, contentObj = objs.size() + 2;
            objs.add(null); objs.add(null);
            // Unique images on this page → one shared XObject each.
            List<byte[]> imgs = new ArrayList<>();
            List<Integer> imgObjs = new ArrayList<>();
            StringBuilder content = new StringBuilder();
            StringBuilder xobjects = new StringBuilder();
            for (Placed pl : p.images) {
                int idx = -1;
                for (int i = 0; i < imgs.size(); i++)
                    if (imgs.get(i) == pl.jpeg()) { idx = i; break; }
                if (idx < 0) {
                    imgs.add(pl.jpeg());
                    idx = imgs.size() - 1;
                    imgObjs.add(objs.size() + 1);
                    objs.add(imageObject(pl.jpeg()));
                    xobjects.append("/Im").append(idx).append(' ')
                            .append(imgObjs.get(idx)).append(" 0 R ");
                }
                double x = pl.xMm() * PT_PER_MM;
                double w = pl.wMm() * PT_PER_MM;
                double h = pl.hMm() * PT_PER_MM;
                // Flips to PDF's bottom-left origin: on a 150 mm page, an image at y=10 with h=45
                // has its lower edge 95 mm above the bottom.
                double yPt = (p.hMm - pl.yMm() - pl.hMm()) * PT_PER_MM;
                // The cm matrix scales the image's unit square to w×h points and moves it to (x,
                // yPt). Locale.ROOT keeps '.' as the decimal mark whatever the default locale.
                content.append(String.format(Locale.ROOT,
                        "q %.3f 0 0 %.3f %.3f %.3f cm /Im%d Do Q\n",
                        w, h, x, yPt, idx));
                if (pl.cutLine()) { // hairline cut-rectangle (0.25 pt)
                    content.append(String.format(Locale.ROOT,
                            "q 0.6 G 0.25 w %.3f %.3f %.3f %.3f re S Q\n",
                            x, yPt, w, h));
                }
            }
            // /Length must be the byte count of the stream body only; the newline before endstream
            // is left out of it.
            byte[] cb = content.toString().getBytes(StandardCharsets.US_ASCII);
            objs.set(contentObj - 1,
                    concat(("<< /Length " + cb.length + " >>\nstream\n")
                            .getBytes(StandardCharsets.US_ASCII),
                            cb, "\nendstream".getBytes(StandardCharsets.US_ASCII)));
            objs.set(pageObj - 1, String.format(Locale.ROOT,
                    "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 %.3f %.3f] "
                            + "/Resources << /XObject << %s>> >> /Contents %d 0 R >>",
                    p.wMm * PT_PER_MM, p.hMm * PT_PER_MM,
                    xobjects, contentObj).getBytes(StandardCharsets.US_ASCII));
            kids.append(pageObj).append(" 0 R ");
        }
        objs.set(0, "<< /Type /Catalog /Pages 2 0 R >>"
                .getBytes(StandardCharsets.US_ASCII));
        objs.set(1, ("<< /Type /Pages /Kids [" + kids + "] /Count " + pages.size() + " >>")
                .getBytes(StandardCharsets.US_ASCII));
        // The second line is a comment of bytes above 127; ISO-8859-1 writes each of those chars
        // as exactly one byte, marking the file as binary.
        out.write("%PDF-1.4\n%âãÏÓ\n".getBytes(StandardCharsets.ISO_8859_1));
        for (int i = 0; i < objs.size(); i++) {
            // Each offset is taken before "N 0 obj" is written, which is the byte position the
            // xref table requires.
            offsets.add(out.size());
            out.write((i + 1 + " 0 obj\n").getBytes(StandardCharsets.US_ASCII));
            out.write(objs.get(i));
            out.write("\nendobj\n".getBytes(StandardCharsets.US_ASCII));
        }
        int xref = out.size();
        StringBuilder x = new StringBuilder("xref\n0 " + (objs.size() + 1) + "\n"
                + "0000000000 65535 f \n");
        // Each entry is exactly 20 bytes (10-digit offset, space, 5-digit generation, space, 'n',
        // space, newline), as the xref format needs; entry 0 is the free-list head.
        for (int off : offsets) x.append(String.format(Locale.ROOT, "%010d 00000 n \n", off));
        x.append("trailer\n<< /Size ").append(objs.size() + 1)
                .append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        out.write(x.toString().getBytes(StandardCharsets.US_ASCII));
        return out.toByteArray();
    }

    // A DCTDecode image whose data is the JPEG itself; its real pixel
    // size is read with ImageIO so the Width/Height match the decode.
    private static byte[] imageObject(byte[] jpeg) throws IOException {
        // Decodes the whole JPEG only to learn its pixel size.
        BufferedImage im = ImageIO.read(new ByteArrayInputStream(jpeg));
        String dict = "<< /Type /XObject /Subtype /Image /Width " + im.getWidth()
                + " /Height " + im.getHeight()
                + " /ColorSpace /DeviceRGB /BitsPerComponent 8"
                + " /Filter /DCTDecode /Length " + jpeg.length + " >>\nstream\n";
        return concat(dict.getBytes(StandardCharsets.US_ASCII), jpeg,
                "\nendstream".getBytes(StandardCharsets.US_ASCII));
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (byte[] p : parts) b.writeBytes(p);
        return b.toByteArray();
    }
}
