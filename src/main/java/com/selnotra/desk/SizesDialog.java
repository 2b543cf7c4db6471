/*
 * Builds a modal editor for the shop's catalogue. It covers paper sizes, photo prints, ID photo
 * types, extra services and the rules for what customers may send. The constructor loads the
 * catalogue map into four table models and copies per-size printer and tray choices out of
 * DeskConfig. The rules and fees are loaded into plain checkboxes and text fields. Save reads
 * every table and field back into a fresh map and runs Catalog.validate on it. Only if everything
 * parses does it write printer choices into cfg and hand the catalogue and both fees to
 * ShopApp.saveCatalog. Cancel simply disposes, but a test print has already written the on-screen
 * printer choices into cfg.
 */
package com.selnotra.desk;

import com.selnotra.common.Catalog;
import com.selnotra.common.Json;
import com.selnotra.common.Pricing;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

/**
 * Prices and printer assignment for everything the customer can order: loose sheets,
 * photo prints, passport/ID photos, and extras (lamination, binding, …). Document, photo
 * and ID rows have a printer column ("B&W / colour printer" = the main printer) and a tray column.
 */
public class SizesDialog extends JDialog {

    /**
     * Shown in every printer dropdown, it means "use the main printer". In cfg.sizePrinter it is
     * stored as an empty string: printer() turns blank back into this label, and put() turns this
     * label into "".
     */
    private static final String SAME = "(B&W / colour printer)";

    private final ShopApp app;
    private final DeskConfig cfg;
    /**
     * Each model has one more column than it shows: the hidden size id is its last model column,
     * so every id lookup uses getColumnCount() - 1.
     */
    private final DefaultTableModel docs, photos, ids, extrasM;
    private final JTable docT, photoT, idT, extrasT;
    /**
     * Parallel to Catalog.FILE_GROUPS: box i edits the rule keyed by FILE_GROUPS.get(i), and
     * rulesPanel labels it from its own names array by the same index.
     */
    private final JCheckBox[] fileBoxes = new JCheckBox[Catalog.FILE_GROUPS.size()];
    private final JCheckBox bwBox = new JCheckBox("Black & white");
    private final JCheckBox colorBox = new JCheckBox("Colour");
    private final JCheckBox duplexBox = new JCheckBox("Both sides (duplex) – untick if your printer can't print on both sides");
    private final JTextField maxPagesField = new JTextField(6);
    private final JTextField maxFilesField = new JTextField(4);
    private final JTextField maxMbField = new JTextField(5);
    private final JTabbedPane tabs = new JTabbedPane();
    /**
     * Both fees are typed as KWD text and only parsed when Save is pressed.
     */
    private final JTextField dupField, minField;

    /**
     * The unchecked warning comes from the raw JComboBox editors built here and in table().
     */
    @SuppressWarnings("unchecked")
    public SizesDialog(ShopApp app, DeskConfig cfg, Map<String, Object> data, Map<String, Object> settings) {
        super(app, "Prices & sizes", true);
        this.app = app;
        this.cfg = cfg;

        // id col is always last and hidden; the printer column is a combo
        docs = model(new String[]{"On", "Paper size", "B&W per page", "Colour per page", "Printer", "Tray"}, 0, 2, 3, 4, 5);
        // Document rows supply only six values, so the hidden id cell stays null. str() then reads
        // it as "", and both testSelected and put() fall back to the paper size in column 1 as the
        // id.
        for (Object o : Json.list(data.get("doc"))) {
            var m = Json.map(o);
            docs.addRow(new Object[]{Json.bool(m, "on"), Json.str(m, "id"), kwd(m, "bwFils"), kwd(m, "colorFils"), printer(Json.str(m, "id")), cfg.sizeTray.getOrDefault(Json.str(m, "id"), "")});
        }
        // Width and height are left out of the editable set, so photo sizes can be priced and
        // switched on or off but not resized here.
        photos = model(new String[]{"On", "Photo size", "Width mm", "Height mm", "Price per print", "Printer", "Tray"}, 0, 4, 5, 6);
        for (Object o : Json.list(data.get("photo"))) {
            var m = Json.map(o);
            // Missing width or height defaults to 100 × 150 mm. Prices are stored as whole fils
            // and shown as KWD text through kwd().
            photos.addRow(new Object[]{Json.bool(m, "on"), Json.str(m, "name"), Json.num(m, "wMm", 100), Json.num(m, "hMm", 150), kwd(m, "fils"), printer(Json.str(m, "id")), cfg.sizeTray.getOrDefault(Json.str(m, "id"), ""), Json.str(m, "id")});
        }
        ids = model(new String[]{"On", "Name", "Arabic name", "Width mm", "Height mm", "Background", "Sheet",
                "Price per sheet", "Digital file", "Printer", "Tray"}, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10);
        for (Object o : Json.list(data.get("id"))) {
            var m = Json.map(o);
            ids.addRow(new Object[]{Json.bool(m, "on"), Json.str(m, "name"), Json.str(m, "nameAr"),
                    Json.num(m, "wMm", 40), Json.num(m, "hMm", 60), Json.str(m, "bg"),
                    Json.str(m, "sheet").equals("A4") ? "A4" : "10×15 cm",
                    kwd(m, "fils"), kwd(m, "digitalFils"), printer(Json.str(m, "id")),
                    cfg.sizeTray.getOrDefault(Json.str(m, "id"), ""), Json.str(m, "id")});
        }
        extrasM = model(new String[]{"On", "Service", "Arabic name", "Price each"}, 0, 1, 2, 3);
        for (Object o : Json.list(data.get("extras"))) {
            var m = Json.map(o);
            extrasM.addRow(new Object[]{Json.bool(m, "on"), Json.str(m, "name"), Json.str(m, "nameAr"), kwd(m, "fils"), Json.str(m, "id")});
        }

        docT = table(docs, 4);
        photoT = table(photos, 5);
        idT = table(ids, 9);
        extrasT = table(extrasM, -1);
        // Column 6 may be addressed here after table() hid the id column, because the hidden
        // column is the last one and view indexes before it still match model indexes.
        idT.getColumnModel().getColumn(6).setCellEditor(
                new DefaultCellEditor(new JComboBox(new String[]{"10×15 cm", "A4"})));

        tabs.add("Documents", panel(docT, "Switch on the paper sizes you can print. A3 needs an A3 printer.", null));
        tabs.add("Photo prints", panel(photoT, "Price is per print. Load photo paper of this size in the printer you choose.", null));

        JButton addId = new JButton("+ Add photo type");
        // A new ID type starts with a blank hidden id. save() assigns it one, so until then put()
        // skips the row and its printer and tray are not stored.
        addId.addActionListener(e -> ids.addRow(new Object[]{true, "Visa photo", "", 50L, 50L, "#FFFFFF", "10×15 cm", "0.500", "0.000", SAME, "", ""}));
        JButton delId = new JButton("Remove selected");
        // The view row is converted to the model index before removal, so a sorted or filtered
        // view would still delete the right row.
        delId.addActionListener(e -> { int r = idT.getSelectedRow(); if (r >= 0) ids.removeRow(idT.convertRowIndexToModel(r)); });
        JPanel idBtns = new JPanel(new FlowLayout(FlowLayout.LEFT));
        idBtns.add(addId);
        idBtns.add(delId);
        tabs.add("ID / passport photos", panel(idT,
                "Civil ID 4×6 cm and passport 4×5 cm. Background colour as hex, e.g. #1C4FBF (blue) or #FFFFFF (white). " +
                        "One sheet = as many photos as fit, with cutting lines.", idBtns));

        JButton addX = new JButton("+ Add service");
        addX.addActionListener(e -> extrasM.addRow(new Object[]{true, "New service", "", "0.100", ""}));
        JButton delX = new JButton("Remove selected");
        delX.addActionListener(e -> { int r = extrasT.getSelectedRow(); if (r >= 0) extrasM.removeRow(extrasT.convertRowIndexToModel(r)); });
        JPanel xBtns = new JPanel(new FlowLayout(FlowLayout.LEFT));
        xBtns.add(addX);
        xBtns.add(delX);
        tabs.add("Extra services", panel(extrasT, "Lamination, binding and other services customers can add. You do them by hand.", xBtns));

        tabs.add("What we accept", rulesPanel(Catalog.rules(data)));

        // The duplex surcharge defaults to 0 and the order minimum to 100 fils when settings lack
        // them.
        dupField = new JTextField(Pricing.kwd(Json.num(settings, "duplexExtraFils", 0)), 6);
        minField = new JTextField(Pricing.kwd(Json.num(settings, "minFils", 100)), 6);
        JPanel fees = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 4));
        fees.add(new JLabel("Both sides, extra per sheet (KWD):"));
        fees.add(dupField);
        fees.add(new JLabel("   Minimum per order (KWD):"));
        fees.add(minField);

        JButton test = new JButton("Print test page for selected row");
        test.addActionListener(e -> testSelected());
        JButton save = new JButton("Save");
        save.setFont(save.getFont().deriveFont(Font.BOLD));
        save.addActionListener(e -> save());
        JButton cancel = new JButton("Cancel");
        cancel.addActionListener(e -> dispose());
        JPanel bottom = new JPanel(new BorderLayout());
        JPanel br = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        br.add(cancel);
        br.add(save);
        JPanel bl = new JPanel(new FlowLayout(FlowLayout.LEFT));
        bl.add(test);
        bottom.add(bl, BorderLayout.WEST);
        bottom.add(br, BorderLayout.EAST);

        JPanel content = new JPanel(new BorderLayout(0, 8));
        content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        content.add(tabs, BorderLayout.CENTER);
        JPanel south = new JPanel(new BorderLayout());
        south.add(fees, BorderLayout.NORTH);
        south.add(bottom, BorderLayout.SOUTH);
        content.add(south, BorderLayout.SOUTH);
        setContentPane(content);
        setSize(1000, 560);
        setLocationRelativeTo(app);
    }

    /** Model whose listed columns are editable; the last column is a hidden id. */
    private DefaultTableModel model(String[] cols, int... editable) {
        var set = new HashSet<Integer>();
        for (var e : editable) set.add(e);
        var all = new String[cols.length + 1];
        System.arraycopy(cols, 0, all, 0, cols.length);
        all[cols.length] = "id";
        return new DefaultTableModel(all, 0) {
            public boolean isCellEditable(int r, int c) { return set.contains(c); }
            public Class<?> getColumnClass(int c) { return c == 0 ? Boolean.class : Object.class; }
        };
    }

    private JTable table(DefaultTableModel m, int printerCol) {
        JTable t = new JTable(m);
        t.setRowHeight(28);
        // Commits a half-typed cell when focus leaves the table. Even so, stopEditing() is still
        // called before reading the models.
        t.putClientProperty("terminateEditOnFocusLost", true);
        t.getColumnModel().getColumn(0).setMaxWidth(40);
        if (printerCol >= 0) { // printer dropdown
            var opts = new ArrayList<String>();
            opts.add(SAME);
            // The dropdown lists the main-printer label first, then whatever
            // PrintEngine.printers() returns when the dialog opens.
            opts.addAll(PrintEngine.printers());
            t.getColumnModel().getColumn(printerCol).setCellEditor(
                    new DefaultCellEditor(new JComboBox(opts.toArray(new String[0]))));
            t.getColumnModel().getColumn(printerCol).setPreferredWidth(200);
        }
        // Only the view column is removed, so the model keeps the id and all reads by model index
        // still reach it.
        t.removeColumn(t.getColumnModel().getColumn(m.getColumnCount() - 1)); // hide id
        return t;
    }

    private JPanel panel(JTable t, String hint, JComponent buttons) {
        JPanel p = new JPanel(new BorderLayout(0, 6));
        // The hint is wrapped in HTML so it word-wraps inside the label.
        JLabel h = new JLabel("<html><div style='color:#5b7069'>" + hint + "</div></html>");
        h.setBorder(BorderFactory.createEmptyBorder(6, 4, 2, 4));
        p.add(h, BorderLayout.NORTH);
        p.add(new JScrollPane(t), BorderLayout.CENTER);
        if (buttons != null) p.add(buttons, BorderLayout.SOUTH);
        return p;
    }

    /**
     * Turns the rules map into controls. Every boolean rule is ticked when its key is absent, so
     * an empty map allows everything. Max pages and max order MB show empty for 0 or missing,
     * which means no limit. Max files falls back to 10 when it is missing or not positive, so a
     * stored 0 is displayed as 10.
     */
    private JPanel rulesPanel(Map<String, Object> r) {
        String[] names = {"PDF", "Word (.doc, .docx)", "Excel (.xls, .xlsx)", "PowerPoint (.ppt, .pptx)", "Photos (JPG, PNG)"};
        JPanel fp = new JPanel(new GridLayout(0, 1, 0, 2));
        fp.setBorder(BorderFactory.createTitledBorder("Files customers can send"));
        for (int i = 0; i < fileBoxes.length; i++) {
            fileBoxes[i] = new JCheckBox(names[i], !r.containsKey(Catalog.FILE_GROUPS.get(i)) || Json.bool(r, Catalog.FILE_GROUPS.get(i)));
            fp.add(fileBoxes[i]);
        }
        JPanel pp = new JPanel(new GridLayout(0, 1, 0, 2));
        pp.setBorder(BorderFactory.createTitledBorder("Printing"));
        bwBox.setSelected(!r.containsKey("bw") || Json.bool(r, "bw"));
        colorBox.setSelected(!r.containsKey("color") || Json.bool(r, "color"));
        duplexBox.setSelected(!r.containsKey("duplex") || Json.bool(r, "duplex"));
        pp.add(bwBox);
        pp.add(colorBox);
        pp.add(duplexBox);
        long mp = Json.num(r, "maxPages", 0);
        maxPagesField.setText(mp > 0 ? String.valueOf(mp) : "");
        JPanel mpRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
        mpRow.add(new JLabel("Max pages per file:"));
        mpRow.add(maxPagesField);
        mpRow.add(new JLabel("(empty = no limit)"));
        pp.add(mpRow);
        long mf = Json.num(r, "maxFiles", 10), mmb = Json.num(r, "maxOrderMB", 0);
        maxFilesField.setText(String.valueOf(mf > 0 ? mf : 10));
        maxMbField.setText(mmb > 0 ? String.valueOf(mmb) : "");
        JPanel mfRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
        mfRow.add(new JLabel("Max files per order:"));
        mfRow.add(maxFilesField);
        mfRow.add(new JLabel("(1–10)"));
        pp.add(mfRow);
        JPanel mmRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
        mmRow.add(new JLabel("Max size per order (MB):"));
        mmRow.add(maxMbField);
        mmRow.add(new JLabel("(empty = no limit)"));
        pp.add(mmRow);
        JPanel grid = new JPanel(new GridLayout(1, 2, 12, 0));
        grid.add(fp);
        grid.add(pp);
        JPanel p = new JPanel(new BorderLayout(0, 6));
        // The ampersands are escaped because this text is rendered as HTML.
        JLabel h = new JLabel("<html><div style='color:#5b7069'>Customers only see what you tick here. " +
                "Example: tick only PDF and Black &amp; white for a PDF-only, B&amp;W-only shop.</div></html>");
        h.setBorder(BorderFactory.createEmptyBorder(6, 4, 2, 4));
        p.add(h, BorderLayout.NORTH);
        JPanel north = new JPanel(new BorderLayout());
        north.add(grid, BorderLayout.NORTH);
        p.add(north, BorderLayout.CENTER);
        return p;
    }

    /**
     * Reverses rulesPanel: an empty max pages or MB field saves 0, and an empty max files field
     * saves 10. Text that isn't a whole number makes Long.parseLong throw NumberFormatException,
     * which save() reports as a bad number.
     */
    private Map<String, Object> rulesFromBoxes() {
        var r = new LinkedHashMap<String, Object>();
        for (int i = 0; i < fileBoxes.length; i++) r.put(Catalog.FILE_GROUPS.get(i), fileBoxes[i].isSelected());
        r.put("bw", bwBox.isSelected());
        r.put("color", colorBox.isSelected());
        r.put("duplex", duplexBox.isSelected());
        String mp = maxPagesField.getText().trim();
        r.put("maxPages", mp.isEmpty() ? 0L : Long.parseLong(mp));
        String mf = maxFilesField.getText().trim(), mmb = maxMbField.getText().trim();
        r.put("maxFiles", mf.isEmpty() ? 10L : Long.parseLong(mf));
        r.put("maxOrderMB", mmb.isEmpty() ? 0L : Long.parseLong(mmb));
        return r;
    }

    /**
     * Reads the per-size printer from cfg, and an unset or blank entry appears as the main-printer
     * label.
     */
    private String printer(String sizeId) {
        String p = cfg.sizePrinter.getOrDefault(sizeId, "");
        return p.isBlank() ? SAME : p;
    }

    /**
     * A missing price key counts as 0 fils.
     */
    private static String kwd(Map<String, Object> m, String key) { return Pricing.kwd(Json.num(m, key, 0)); }

    /**
     * Commits any cell still being edited in all four tables, so the value typed last is in the
     * model before it is read.
     */
    private void stopEditing() {
        for (JTable t : new JTable[]{docT, photoT, idT, extrasT})
            if (t.isEditing()) t.getCellEditor().stopCellEditing();
    }

    /** Prints a test page for the selected row on its assigned printer. */
    private void testSelected() {
        // Commit edits first so the test uses the cell values as shown.
        stopEditing();
        int tab = tabs.getSelectedIndex();
        // Tab indexes follow the order of tabs.add: 0 documents, 1 photos, 2 ID, then extras and
        // rules, which have no printer.
        if (tab > 2) { JOptionPane.showMessageDialog(this, "Open the Documents, Photo prints or ID tab and select a row."); return; }
        JTable t = (tab == 0) ? docT : (tab == 1) ? photoT : idT;
        DefaultTableModel m = (DefaultTableModel) t.getModel();
        int row = t.getSelectedRow();
        if (row < 0) { JOptionPane.showMessageDialog(this, "Select a row first."); return; }
        row = t.convertRowIndexToModel(row);
        String sizeId; double w, h; boolean photo; String label;
        if (tab == 0) {
            // Document rows normally have a null id, so this falls back to the paper-size name,
            // which is also the key into Catalog.PAPER.
            sizeId = str(m, row, m.getColumnCount() - 1);
            if (sizeId.isEmpty()) sizeId = str(m, row, 1);
            double[] dim = Catalog.PAPER.get(sizeId); w = dim[0]; h = dim[1]; photo = false; label = sizeId;
        } else if (tab == 1) {
            sizeId = str(m, row, m.getColumnCount() - 1);
            w = num(m, row, 2); h = num(m, row, 3); photo = true; label = str(m, row, 1);
        } else {
            sizeId = str(m, row, m.getColumnCount() - 1);
            // An ID test prints on its whole sheet, so the dimensions come from the sheet paper
            // and not from the photo's own width and height.
            double[] dim = Catalog.PAPER.get(str(m, row, 6).equals("A4") ? "A4" : "P10x15");
            w = dim[0]; h = dim[1]; photo = true; label = str(m, row, 1) + " sheet";
        }
        // Writes every table's printer and tray into cfg right away, not only on Save, so
        // PrintEngine sees the current choices.
        applyPrinters(); // test with what's on screen
        // Copies into effectively final locals, which the worker thread's lambda requires.
        final String fSize = sizeId; final double fw = w, fh = h; final boolean fp = photo; final String fLabel = label;
        // Printing runs off the event thread so the dialog stays responsive, and failures are
        // shown back on it through invokeLater.
        new Thread(() -> {
            try {
                PrintEngine.testPage(cfg, fSize, fw, fh, fp, fLabel);
                app.status("Test page sent for " + fLabel);
            } catch (Exception ex) {
                SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(this, "Test failed: " + ex.getMessage()));
            }
        }).start();
    }

    /** Copies printer + tray choices from the open tables into cfg. */
    private void applyPrinters() {
        put(docs, 4, 5, true);
        put(photos, 5, 6, false);
        put(ids, 9, 10, false);
    }

    /**
     * For each row it resolves the size id: the hidden id, or column 1 when paperSizeFallback is
     * set, which only document rows use. Rows that still have no id are skipped. The main-printer
     * label is stored as "", and the tray is stored trimmed, so a blank tray is stored as "".
     */
    private void put(DefaultTableModel m, int printerCol, int trayCol, boolean paperSizeFallback) {
        for (int i = 0; i < m.getRowCount(); i++) {
            String sid = str(m, i, m.getColumnCount() - 1);
            if (paperSizeFallback && sid.isEmpty()) sid = str(m, i, 1);
            if (sid.isEmpty()) continue;
            String p = str(m, i, printerCol);
            cfg.sizePrinter.put(sid, p.equals(SAME) ? "" : p);
            cfg.sizeTray.put(sid, str(m, i, trayCol).trim());
        }
    }

    private void save() {
        // Without this, a price still in its editor would be saved at its old value.
        stopEditing();
        Map<String, Object> data;
        long dup, min; // computed together so a bad fee never half-saves
        try {
            var doc = new ArrayList<Object>();
            for (int i = 0; i < docs.getRowCount(); i++) {
                String id = str(docs, i, 1);
                // Document ids double as names, except LETTER and LEGAL, which get title-case
                // display names.
                doc.add(Json.of("id", id, "name", id.equals("LETTER") ? "Letter" : id.equals("LEGAL") ? "Legal" : id,
                        "on", Boolean.TRUE.equals(docs.getValueAt(i, 0)),
                        "bwFils", Pricing.parseKwd(str(docs, i, 2)),
                        "colorFils", Pricing.parseKwd(str(docs, i, 3))));
            }
            var ph = new ArrayList<Object>();
            // Photo widths and heights are parsed as double and cast to long, so decimals are
            // dropped, for example 101.7 becomes 101.
            for (int i = 0; i < photos.getRowCount(); i++)
                ph.add(Json.of("id", str(photos, i, photos.getColumnCount() - 1),
                        "name", str(photos, i, 1), "wMm", (long) num(photos, i, 2), "hMm", (long) num(photos, i, 3),
                        "on", Boolean.TRUE.equals(photos.getValueAt(i, 0)), "fils", Pricing.parseKwd(str(photos, i, 4))));
            var idp = new ArrayList<Object>();
            for (int i = 0; i < ids.getRowCount(); i++) {
                String sid = str(ids, i, ids.getColumnCount() - 1);
                // New rows get "C" plus nanoTime modulo one billion in base 36. For example, a
                // remainder of 1,000,000 gives "LFLS", so the id is "CLFLS". The id is written
                // back into the model so applyPrinters below stores the row's printer under it.
                if (sid.isEmpty()) { sid = "C" + Long.toString(System.nanoTime() % 1_000_000_000L, 36).toUpperCase(); ids.setValueAt(sid, i, ids.getColumnCount() - 1); }
                idp.add(Json.of("id", sid, "name", str(ids, i, 1), "nameAr", str(ids, i, 2),
                        "wMm", (long) num(ids, i, 3), "hMm", (long) num(ids, i, 4), "bg", str(ids, i, 5).trim(),
                        "sheet", str(ids, i, 6).equals("A4") ? "A4" : "P10x15",
                        "on", Boolean.TRUE.equals(ids.getValueAt(i, 0)),
                        "fils", Pricing.parseKwd(str(ids, i, 7)),
                        "digitalFils", Pricing.parseKwd(str(ids, i, 8))));
            }
            var ex = new ArrayList<Object>();
            for (int i = 0; i < extrasM.getRowCount(); i++) {
                String sid = str(extrasM, i, extrasM.getColumnCount() - 1);
                // Extras use an "X" prefix. An id is assigned even to a nameless row, but the row
                // is then left out of the saved list.
                if (sid.isEmpty()) { sid = "X" + Long.toString(System.nanoTime() % 1_000_000_000L, 36).toUpperCase(); extrasM.setValueAt(sid, i, extrasM.getColumnCount() - 1); }
                if (str(extrasM, i, 1).isEmpty()) continue;
                ex.add(Json.of("id", sid, "name", str(extrasM, i, 1), "nameAr", str(extrasM, i, 2),
                        "fils", Pricing.parseKwd(str(extrasM, i, 3)), "on", Boolean.TRUE.equals(extrasM.getValueAt(i, 0))));
            }
            // The rules are read inside the try, so a bad limit aborts the save like a bad price.
            data = Json.of("doc", doc, "photo", ph, "id", idp, "extras", ex, "rules", rulesFromBoxes());
            // Catalog.validate rejects bad data by throwing IllegalArgumentException. Its message
            // is shown to the user by the second catch.
            Catalog.validate(data);
            dup = Pricing.parseKwd(dupField.getText());
            min = Pricing.parseKwd(minField.getText());
        } catch (NumberFormatException | ArithmeticException e) {
            JOptionPane.showMessageDialog(this, "Check the prices, sizes and limits: use numbers like 0.050 and 40.");
            return;
        } catch (IllegalArgumentException e) {
            JOptionPane.showMessageDialog(this, e.getMessage());
            return;
        }
        // This only runs after every value parsed and validated, so cfg and the catalogue are
        // updated together or not at all.
        applyPrinters();
        app.saveCatalog(data, dup, min);
        dispose();
    }

    /**
     * Null cells, such as a document row's id, read as "". Values are trimmed, so a cell holding
     * only spaces counts as empty.
     */
    private static String str(DefaultTableModel m, int r, int c) { Object v = m.getValueAt(r, c); return v == null ? "" : v.toString().trim(); }

    /**
     * Empty or non-numeric text throws NumberFormatException. In save() this is caught and
     * reported. In testSelected nothing catches it.
     */
    private static double num(DefaultTableModel m, int r, int c) { return Double.parseDouble(str(m, r, c)); }
}
