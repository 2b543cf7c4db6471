/*
 * Draws a full-screen, borderless window on a chosen screen for customers to watch. setShop,
 * update and focus only replace fields and call repaint. All drawing happens in paintDisplay,
 * reached from the content pane's paintComponent, which sizes the header, QR, focus card and three
 * chip rows in proportion to the window. The layout switches between a landscape form and a
 * portrait form by comparing width and height.
 */
package com.selnotra.desk;

import com.selnotra.common.Pricing;
import com.selnotra.common.QrCode;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsDevice;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JWindow;

/**
 * The shop's second screen for customers: the shop name, a big scannable QR
 * for the shop page, the order just approved, and the codes waiting, being
 * printed and ready. Pure drawing + plain fields.
 */
public class CustomerDisplay extends JWindow {

    private static final Color GREEN = new Color(0x12805C);

    private String shop = "";
    private String url = "";
    private List<String> waiting = List.of(), printing = List.of(), ready = List.of();
    private String focusCode = "", focusAmount = "";
    private BufferedImage qr;

    public CustomerDisplay(GraphicsDevice screen) {
        super(screen.getDefaultConfiguration());
        // The window takes the device's full bounds, so it covers that whole screen.
        setBounds(screen.getDefaultConfiguration().getBounds());
        setContentPane(new JComponent() {
            @Override protected void paintComponent(Graphics g) {
                CustomerDisplay.this.paintDisplay((Graphics2D) g, getWidth(), getHeight());
            }
        });
    }

    public void setShop(String name, String pageUrl) {
        this.shop = name;
        // The QR image is rebuilt only when the URL changes, so repeated calls with the same URL
        // reuse it. An empty URL clears it, and paintDisplay then skips the image.
        if (!pageUrl.equals(url)) {
            url = pageUrl;
            qr = url.isEmpty() ? null : QrCode.encode(url).toImage(10);
        }
        repaint();
    }

    public void update(Collection<DeskJob> all) {
        List<String> w = new ArrayList<>(), p = new ArrayList<>(), r = new ArrayList<>();
        long now = System.currentTimeMillis();
        // Statuses are matched as exact strings, and any other status is left off the screen. DONE
        // jobs count as ready only for 30 minutes (1,800,000 ms) after printedAt.
        for (DeskJob j : all) switch (j.status) {
            case "WAITING"  -> w.add(j.code);
            case "PRINTING" -> p.add(j.code);
            case "DONE"     -> { if (now - j.printedAt < 30 * 60_000L) r.add(j.code); }
            default -> { }
        }
        waiting = w;
        printing = p;
        // Only the last 8 ready codes are kept, in the collection's order; with 11 ready, entries
        // 3 to 10 are shown.
        ready = r.size() > 8 ? r.subList(r.size() - 8, r.size()) : r;
        repaint();
    }

    /** The job just approved, shown big. */
    public void focus(DeskJob j) {
        focusCode = j == null ? "" : j.code;
        // A negative amount shows no amount at all. For a paid job the text becomes "✓", which
        // paintDisplay compares against to draw the paid wording instead.
        focusAmount = (j == null || j.amount() < 0) ? ""
                : Pricing.kwd(j.amount()) + " KWD";
        if (j != null && j.paid) focusAmount = "✓";
        repaint();
    }

    void paintDisplay(Graphics2D g, int W, int H) {
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, W, H);

        // header band
        int head = Math.max(40, H / 9);
        g.setColor(GREEN);
        g.fillRect(0, 0, W, head);
        g.setColor(Color.WHITE);
        center(g, shop, new Font("Tahoma", Font.BOLD, head * 55 / 100), 0, W, head * 70 / 100);

        // landscape: QR on the left half; portrait: QR centred on top,
        // with a caption under it
        boolean landscape = W >= H;
        // Landscape 1920x1080 with a header of 120: min(920, 880) = 880, with the QR drawn at (30,
        // 150). Portrait 1080x1920 with a header of 213: min(1020, 1707/2 - 40 = 813) = 813,
        // centred.
        int qrSize = landscape ? Math.min(W / 2 - 40, H - head - 80) : Math.min(W - 60, (H - head) / 2 - 40);
        int qrX = landscape ? 30 : (W - qrSize) / 2, qrY = head + 30;
        if (qr != null) {
            // Nearest-neighbour scaling keeps the module edges sharp instead of blurring them.
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                    RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
            g.drawImage(qr, qrX, qrY, qrSize, qrSize, null);
        }
        g.setColor(new Color(0x17322A));
        center(g, "Scan to print · امسح للطباعة",
                new Font("Tahoma", Font.BOLD, Math.max(14, qrSize / 14)),
                qrX, qrX + qrSize, qrY + qrSize + Math.max(24, qrSize / 10));

        // the live column: right half in landscape, below the QR in portrait
        int rx = landscape ? W / 2 + 10 : 30;
        int ty = landscape ? head + 40 : qrY + qrSize + 90;
        int rw = landscape ? W / 2 - 40 : W - 60;
        // The unit lies between 16 and min(rw/12, H/16); at 1920x1080, rw is 920, so min(76, 67)
        // gives 67.
        int u = Math.max(16, Math.min(rw / 12, H / 16)); // one row unit

        // the order in front of you (only when something just came in)
        if (!focusCode.isEmpty()) {
            g.setColor(new Color(0xFEF3C7));
            g.fillRoundRect(rx, ty, rw, u * 5, 24, 24);
            g.setColor(new Color(0x7A4A00));
            center(g, focusCode, new Font("Tahoma", Font.BOLD, u * 2), rx, rx + rw, ty + u * 2);
            boolean paid = focusAmount.equals("✓");
            center(g, paid ? "Paid online" : focusAmount,
                    new Font("Tahoma", Font.BOLD, u), rx, rx + rw, ty + u * 3 + u / 4);
            center(g, paid ? "تم الدفع" : "Pay at the counter  ·  ادفع عند الكاونتر",
                    new Font("Tahoma", Font.PLAIN, u * 6 / 10), rx, rx + rw, ty + u * 4 + u / 3);
            // Moves past the card's 5 units plus one unit of gap, so the chip rows start below it.
            ty += u * 5 + u;
        }

        // ready/printing/waiting chips
        ty = row(g, "Ready · جاهز", ready, new Color(0x0C5E43), new Color(0xDFF5EA), rx, ty, rw, u);
        ty = row(g, "Printing · جاري الطباعة", printing, new Color(0x0A3D8F), new Color(0xE3F0FF), rx, ty, rw, u);
        row(g, "Pay at counter · ادفع عند الكاونتر", waiting, new Color(0x7A4A00), new Color(0xFFF4D6), rx, ty, rw, u);
    }

    private int row(Graphics2D g, String title, List<String> codes, Color fg, Color bg,
                    int x, int y, int w, int u) {
        g.setColor(fg);
        g.setFont(new Font("Tahoma", Font.BOLD, u * 6 / 10));
        g.drawString(title, x, y + u * 6 / 10);
        y += u;
        int cx = x;
        g.setFont(new Font("Tahoma", Font.BOLD, u));
        for (String code : codes) {
            // A chip is the code's width plus one unit. When it would pass x + w it wraps to the
            // left edge, 1.5 units lower; the return value leaves two units below the last line.
            int cw = g.getFontMetrics().stringWidth(code) + u;
            if (cx + cw > x + w) { cx = x; y += u * 3 / 2; }
            g.setColor(bg);
            g.fillRoundRect(cx, y, cw, u * 5 / 4, 16, 16);
            g.setColor(fg);
            g.drawString(code, cx + u / 2, y + u);
            cx += cw + u / 3;
        }
        return y + u * 2;
    }

    private static void center(Graphics2D g, String s, Font f, int x1, int x2, int baseline) {
        g.setFont(f);
        // The font shrinks 2 points at a time until the text fits the span less a 20 px margin, or
        // the size reaches 10 or less. Text still too wide at that point gets a negative offset
        // and is drawn starting left of x1.
        while (g.getFontMetrics().stringWidth(s) > (x2 - x1 - 20) && f.getSize() > 10) {
            f = f.deriveFont(f.getSize() - 2f);
            g.setFont(f);
        }
        int w = g.getFontMetrics().stringWidth(s);
        g.drawString(s, x1 + (x2 - x1 - w) / 2, baseline);
    }
}
