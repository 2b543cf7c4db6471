/*
 * Builds the popup that appears for one incoming DeskJob: a header with the code and customer, an
 * HTML summary of the files, extras, arrival note, phone and document facts, an amount field, and
 * the action buttons. The pay, pay-later and reject buttons hand the job to ShopApp and then
 * dispose the dialog. Preview calls ShopApp and leaves the dialog open, and Later only closes it.
 * The amount text is parsed with Pricing.parseKwd both for the live price-changed hint and when a
 * pay button is pressed; a parse failure shows a message and keeps the dialog open.
 */
package com.selnotra.desk;

import com.selnotra.common.Pricing;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.Rectangle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * The "someone just ordered" popup: the staff sees what to print, types the
 * amount they took and presses one big button.
 */
public class ApprovalDialog extends JDialog {

    final DeskJob job;
    /**
     * Shared by all dialogs and raised once per dialog built; it only drives the placement
     * stagger.
     */
    private static int openCount = 0;

    public ApprovalDialog(ShopApp app, DeskJob job) {
        // Non-modal, so the main window and other popups stay usable while this one is up.
        super(app, "New job " + job.code + " – " + job.customer, false);
        this.job = job;
        setAlwaysOnTop(true);
        // Closing the window acts like Later: the dialog goes away and nothing is sent.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        JPanel root = new JPanel(new BorderLayout(10, 12));
        root.setBorder(BorderFactory.createEmptyBorder(16, 20, 16, 20));

        // the code at huge size + who ordered
        JLabel code = new JLabel(job.code, SwingConstants.CENTER);
        code.setFont(new Font("Segoe UI", Font.BOLD, 54));
        code.setForeground(ShopApp.GREEN);
        JLabel who = new JLabel(job.customer, SwingConstants.CENTER);
        who.setFont(new Font("Segoe UI", Font.BOLD, 26));
        JPanel head = new JPanel(new GridLayout(2, 1));
        head.add(code);
        head.add(who);

        // what to print — one row per file; anything other than a plain A4
        // document is highlighted in bold blue
        StringBuilder files = new StringBuilder();
        for (DeskJob.DeskFile f : job.files) {
            // A file counts as plain only when isDoc is true and its size is missing, empty or
            // exactly "A4". A non-document, or a document sized "A3", is flagged and its
            // description drawn in blue.
            boolean odd = !(f.isDoc() && (f.size == null || f.size.isEmpty() || f.size.equals("A4")));
            // Names and descriptions pass through esc because JLabel renders this as HTML; a
            // filename containing "<" would otherwise be read as a tag.
            files.append("<tr><td style='padding-right:10px;vertical-align:top'>")
                    .append(esc(f.name)).append(f.converted ? " <span style='color:#5b7069'>(Office → PDF)</span>" : "")
                    .append("</td><td><b").append(odd ? " style='color:#0a3d8f'" : "").append(">")
                    .append(esc(f.describe())).append("</b>")
                    .append("<br><span style='color:#5b7069'>→ ")
                    .append(esc(app.printerHint(job, f))).append("</span></td></tr>");
        }
        // extras and phone below; the arrival note goes on top
        StringBuilder svc = new StringBuilder();
        // Extras are appended first; the arrival note is then inserted at index 0, so it sits
        // above them, and the phone is appended last.
        if (!job.extras.isEmpty())
            svc.append("<div style='margin-top:6px;padding:6px;background:#FEF3C7;color:#7a4a00'><b>")
                    .append(T.t("extras")).append(" (").append(T.t("do_by_hand")).append("):</b> ")
                    .append(esc(job.extrasSummary())).append("</div>");
        if (!job.arriveText().isEmpty())
            svc.insert(0, "<div style='margin-bottom:6px;padding:6px;background:#E3F0FF;color:#0a3d8f;font-size:14px'><b>"
                    + esc(job.arriveText()) + "</b></div>");
        if (!job.phone.isEmpty())
            svc.append("<div style='color:#5b7069;margin-top:4px'>").append(T.t("mobile")).append(": ")
                    .append(esc(job.phone)).append("</div>");
        // The document rows appear only when at least one file isDoc. A selectedPages of 0 or less
        // shows the "check with Preview" text, and a negative quotedFils shows the price list as
        // "unknown".
        JLabel what = new JLabel("<html><table style='font-size:13px'>" + files + "</table>" + svc
                + "<table style='font-size:13px;margin-top:6px'>"
                // document facts only when the job has a document
                + (job.files.stream().anyMatch(DeskJob.DeskFile::isDoc)
                ? row("Document pages", job.selectedPages() > 0 ? String.valueOf(job.selectedPages())
                : "? – check with Preview")
                + row("Copies", String.valueOf(job.copies))
                + row("Colour", job.color ? "<b style='color:#0a3d8f'>COLOUR</b>" : "Black &amp; white")
                + row("Sides", job.duplex ? "Both sides" : "One side") : "")
                + row("Price list", job.quotedFils >= 0 ? Pricing.kwd(job.quotedFils) + " KWD" : "unknown")
                + "</table></html>");

        // the amount box is pre-filled with the quoted price; for jobs
        // already paid online it shows the paid amount and is locked
        JTextField amount = new JTextField(
                job.paid ? Pricing.kwd(job.amount())
                : job.quotedFils >= 0 ? Pricing.kwd(job.quotedFils) : "", 7);
        // The field is pre-filled with the paid amount for paid jobs, otherwise with the quote
        // when quotedFils is 0 or more, otherwise left empty. Paid jobs lock it.
        amount.setEditable(!job.paid);
        amount.setFont(new Font("Segoe UI", Font.BOLD, 26));
        amount.setHorizontalAlignment(SwingConstants.CENTER);
        JLabel amountLabel = new JLabel(job.paid ? T.t("paid_online") : T.t("take"));
        if (job.paid) amountLabel.setForeground(ShopApp.GREEN);
        amountLabel.setFont(new Font("Segoe UI", Font.BOLD, 18));
        amountLabel.setLabelFor(amount);
        // live hint when the typed amount differs from the quoted price
        JLabel changed = new JLabel(" ");
        changed.setForeground(new Color(0xB36B00));
        // The check runs on every insert and remove. Text that parses to a fils count other than
        // quotedFils shows the price-changed hint, text that fails to parse shows the format
        // example, and a match blanks the line.
        amount.getDocument().addDocumentListener(new DocumentListener() {
            void upd() {
                try {
                    long fils = Pricing.parseKwd(amount.getText());
                    changed.setText(fils != job.quotedFils ? T.t("price_changed") : " ");
                } catch (Exception e) { changed.setText("Type an amount like 1.250"); }
            }
            public void insertUpdate(DocumentEvent e) { upd(); }
            public void removeUpdate(DocumentEvent e) { upd(); }
            public void changedUpdate(DocumentEvent e) { upd(); }
        });
        JPanel money = new JPanel(new FlowLayout(FlowLayout.CENTER, 8, 0));
        money.add(amountLabel);
        money.add(amount);
        JPanel amtBox = new JPanel(new BorderLayout());
        amtBox.add(money, BorderLayout.CENTER);
        changed.setHorizontalAlignment(SwingConstants.CENTER);
        amtBox.add(changed, BorderLayout.SOUTH);

        JButton payAndPrint = new JButton(job.paid ? T.t("paid_print") : T.t("money_print"));
        payAndPrint.setFont(new Font("Segoe UI", Font.BOLD, 18));
        payAndPrint.setForeground(ShopApp.GREEN);
        JButton preview = new JButton(T.t("preview"));
        JButton reject = new JButton(T.t("reject"));
        reject.setForeground(ShopApp.RED);
        // A paid job can only be printed or put off from here.
        reject.setEnabled(!job.paid);   // paid jobs can't be rejected here
        JButton later = new JButton(T.t("later"));

        // pay-later: the customer prints now and pays later
        JButton payLater = new JButton(T.t("pay_later_print"));
        payLater.setFont(new Font("Segoe UI", Font.BOLD, 14));
        payLater.setForeground(new Color(0xB36B00));
        // Parses the field and approves with payLater true. Unlike the main button it does not
        // move focus back to the field on bad input.
        payLater.addActionListener(e -> {
            long fils;
            try { fils = Pricing.parseKwd(amount.getText()); }
            catch (Exception ex) {
                JOptionPane.showMessageDialog(this, "Enter the amount the customer will pay, e.g. 1.250");
                return;
            }
            // The pay-later approve happens before dispose, so the job is sent even though the
            // window closes right after.
            app.approve(job, fils, true);
            dispose();
        });

        // Also triggered by Enter, because it is the root pane's default button.
        payAndPrint.addActionListener(e -> {
            long fils;
            try {
                fils = Pricing.parseKwd(amount.getText());
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(this, "Enter the amount you took, e.g. 1.250");
                amount.requestFocus();
                return;
            }
            app.approve(job, fils);
            dispose();
        });
        preview.addActionListener(e -> app.preview(job));
        reject.addActionListener(e -> {
            // The job is rejected only on Yes; No or closing the confirm box leaves the dialog
            // open.
            if (JOptionPane.showConfirmDialog(this,
                    "Reject job " + job.code + " (" + job.customer + ")?",
                    "Reject", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                app.reject(job);
                dispose();
            }
        });
        later.addActionListener(e -> dispose());

        // actions stacked: the big pay button, pay-later, then a row of the rest
        JPanel moneyRow = new JPanel(new GridLayout(job.paid ? 2 : 3, 1, 6, 6));
        moneyRow.add(payAndPrint);
        if (!job.paid) moneyRow.add(payLater);   // paid jobs need no pay-later
        JPanel other = new JPanel(new GridLayout(1, 3, 6, 6));
        other.add(preview);
        other.add(reject);
        other.add(later);
        moneyRow.add(other);

        JPanel center = new JPanel(new BorderLayout(0, 12));
        center.add(what, BorderLayout.CENTER);
        center.add(amtBox, BorderLayout.SOUTH);

        root.add(head, BorderLayout.NORTH);
        root.add(center, BorderLayout.CENTER);
        root.add(moneyRow, BorderLayout.SOUTH);

        setContentPane(root);
        pack();
        // After pack, the width is held to at least 460 while the packed height is kept.
        setMinimumSize(new Dimension(460, getHeight()));
        // Top-right of the work area; a stagger per open dialog keeps
        // concurrent orders from landing exactly on top of each other.
        Rectangle wa = GraphicsEnvironment.getLocalGraphicsEnvironment()
                .getMaximumWindowBounds();
        // The offset cycles 0, 30, 60, 90, 120 and then repeats, so the sixth dialog built lands
        // where the first did. Each step moves the dialog 30 px left and 30 px down from the
        // top-right corner.
        int off = (openCount++ % 5) * 30;
        setLocation(wa.x + wa.width - getWidth() - 30 - off, wa.y + 30 + off);
        getRootPane().setDefaultButton(payAndPrint);
    }

    /**
     * Label and value are inserted unescaped; callers pass fixed text or their own markup such as
     * the COLOUR tag.
     */
    private static String row(String label, String value) {
        return "<tr><td style='color:#5b7069;padding-right:12px'>" + label + "</td><td><b>"
                + value + "</b></td></tr>";
    }

    static String esc(String s) {
        // "&" is replaced first so the "&" inside the entities added afterwards is not escaped a
        // second time.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
