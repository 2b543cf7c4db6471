/*
 * Builds a Swing reporting screen that, for a chosen date range, fetches a report map from the
 * app's API in the background and spreads its totals, daily rows, hourly counts, per-service
 * amounts and per-staff rows across headline tiles, three Java2D charts and two read-only tables.
 * The period buttons call choose, which sets from and to and then calls load. When the fetch
 * succeeds, load stores the map in data on the Swing event thread and passes it to show, which
 * fills the widgets. The Excel export and day-end print buttons both read that stored map together
 * with from and to, and they do nothing until the latest load has succeeded. Money arrives in fils
 * and is shown in KWD.
 */
package com.selnotra.desk;

import com.selnotra.common.Json;
import com.selnotra.common.Pricing;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.RenderingHints;
import java.awt.print.Printable;
import java.awt.print.PrinterJob;
import java.io.File;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

/**
 * The owner's reports: period switcher, headline tiles, charts,
 * day/staff tables, Excel export and a printable day-end report.
 * Charts are drawn with plain Java2D.
 */
public class ReportsPanel extends JPanel {

    /**
     * Used both for working out "today" when a period is picked and for the clock time on the
     * day-end report, so ranges follow the Kuwait local date whatever the machine's own zone is.
     */
    static final ZoneId KW = ZoneId.of("Asia/Kuwait");

    private final ShopApp app;
    /**
     * The current range: written only by choose, and read by load, the export file name, the
     * sheets and the day-end header.
     */
    private LocalDate from, to;
    /**
     * The last report that loaded successfully. It stays null until the first fetch completes, and
     * a failed fetch leaves the previous map in place.
     */
    private Map<String, Object> data;

    private final JLabel range = new JLabel();
    private final Tile sales = new Tile(), jobs = new Tile(), pages = new Tile(), avg = new Tile();
    /**
     * Shows the secondary counts line after a load, and the error text when a load fails.
     */
    private final JLabel small = new JLabel(" ");
    private final BarChart perDay = new BarChart();
    private final BarChart hours = new BarChart();
    private final Bars services = new Bars();
    /**
     * Four columns matching the rows added in show and the headers set in the constructor. Cells
     * report as non-editable, so the table only displays data.
     */
    private final DefaultTableModel staffModel = new DefaultTableModel(0, 4) {
        @Override
        public boolean isCellEditable(int r, int c) { return false; }
    };
    /**
     * Seven columns, filled one row per day in show.
     */
    private final DefaultTableModel dayModel = new DefaultTableModel(0, 7) {
        @Override
        public boolean isCellEditable(int r, int c) { return false; }
    };
    /**
     * A button's position here is the index choose receives and uses to pick which button to bold.
     */
    private final JButton[] periodBtns = new JButton[4];

    public ReportsPanel(ShopApp app) {
        super(new BorderLayout());
        this.app = app;
        setBackground(new Color(0xf4f7f5));

        // period bar
        JPanel bar = new JPanel(new FlowLayout(FlowLayout.LEADING, 8, 8));
        bar.setOpaque(false);
        // The order of these keys fixes the index each button passes to choose: 0 today, 1 week, 2
        // month, 3 custom.
        String[] keys = {"period_today", "period_week", "period_month", "period_custom"};
        for (int i = 0; i < keys.length; i++) {
            // Copied into an effectively final local because the listener lambda cannot capture
            // the changing loop variable.
            final int idx = i;
            periodBtns[i] = new JButton(T.t(keys[i]));
            periodBtns[i].addActionListener(e -> choose(idx));
            bar.add(periodBtns[i]);
        }
        JButton excel = new JButton(T.t("export_excel"));
        excel.addActionListener(e -> exportExcel());
        JButton dayEnd = new JButton(T.t("day_end"));
        dayEnd.addActionListener(e -> printDayEnd());
        bar.add(Box.createHorizontalStrut(16));
        bar.add(excel);
        bar.add(dayEnd);
        bar.add(Box.createHorizontalStrut(16));
        range.setFont(range.getFont().deriveFont(Font.BOLD, 14f));
        bar.add(range);

        // tiles
        JPanel tiles = new JPanel(new GridLayout(1, 4, 12, 0));
        tiles.setOpaque(false);
        tiles.add(sales); tiles.add(jobs); tiles.add(pages); tiles.add(avg);

        small.setBorder(BorderFactory.createEmptyBorder(6, 2, 0, 2));
        JPanel headline = new JPanel(new BorderLayout());
        headline.setOpaque(false);
        headline.add(tiles, BorderLayout.CENTER);
        headline.add(small, BorderLayout.SOUTH);

        // charts
        JPanel charts = new JPanel(new GridLayout(1, 3, 12, 0));
        charts.setOpaque(false);
        charts.add(card(T.t("sales_per_day"), perDay));
        charts.add(card(T.t("by_service"), services));
        charts.add(card(T.t("busy_hours"), hours));
        charts.setPreferredSize(new Dimension(100, 230));

        // tables
        staffModel.setColumnIdentifiers(new Object[]{
            T.t("staff"), T.t("jobs"), "KWD",
            T.t("price_changes")});
        dayModel.setColumnIdentifiers(new Object[]{
            T.t("day"), T.t("jobs"),
            T.t("bw"), T.t("colour"),
            T.t("photo_prints"), T.t("id_photos"), "KWD"});
        JTable staffTable = new JTable(staffModel);
        JTable dayTable = new JTable(dayModel);
        for (JTable t : new JTable[]{staffTable, dayTable}) t.setRowHeight(24);
        JPanel tables = new JPanel(new GridLayout(1, 2, 12, 0));
        tables.setOpaque(false);
        tables.add(card(T.t("daily_summary"), new JScrollPane(dayTable)));
        tables.add(card(T.t("by_staff"), new JScrollPane(staffTable)));

        // centre stack
        JPanel centre = new JPanel();
        centre.setOpaque(false);
        centre.setLayout(new BoxLayout(centre, BoxLayout.Y_AXIS));
        centre.setBorder(BorderFactory.createEmptyBorder(4, 12, 12, 12));
        for (JComponent c : new JComponent[]{headline, charts, tables}) {
            c.setAlignmentX(LEFT_ALIGNMENT);
            centre.add(c);
            centre.add(Box.createVerticalStrut(12));
        }

        add(bar, BorderLayout.NORTH);
        add(centre, BorderLayout.CENTER);
        // Applied after every child has been added, since applyComponentOrientation walks the
        // whole component tree as it stands at the time of the call.
        applyComponentOrientation(T.orientation());
        // Opens on the week view, and this call also triggers the first background load.
        choose(1);
    }

    /**
     * Wraps a chart or table in a white, thin-bordered panel with a bold title above it, so all
     * six cards look alike.
     */
    private JPanel card(String title, JComponent content) {
        JPanel p = new JPanel(new BorderLayout(0, 6));
        p.setBackground(Color.WHITE);
        p.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(new Color(0xe3eae6)),
            BorderFactory.createEmptyBorder(10, 12, 10, 12)));
        JLabel t = new JLabel(title);
        t.setFont(t.getFont().deriveFont(Font.BOLD, 14f));
        p.add(t, BorderLayout.NORTH);
        p.add(content, BorderLayout.CENTER);
        return p;
    }

    /**
     * Turns a button index into a range ending today in Kuwait. For week, previousOrSame(SUNDAY)
     * runs from the last Sunday, or from today itself when today is a Sunday. For month, the range
     * starts on day 1.
     */
    void choose(int idx) {
        LocalDate today = LocalDate.now(KW);
        switch (idx) {
            case 0 -> { from = today; to = today; }
            case 1 -> { from = today.with(TemporalAdjusters.previousOrSame(DayOfWeek.SUNDAY)); to = today; }
            case 2 -> { from = today.withDayOfMonth(1); to = today; }
            default -> {
                // For a custom range, cancelling either dialog returns null and leaves before the
                // highlight or reload, so the screen keeps showing the old range.
                String f = JOptionPane.showInputDialog(this, "From (YYYY-MM-DD):", today.minusDays(30).toString());
                if (f == null) return;
                String t = JOptionPane.showInputDialog(this, "To (YYYY-MM-DD):", today.toString());
                if (t == null) return;
                try {
                    // Input is trimmed and parsed as ISO dates. A parse error shows a hint and
                    // returns without reloading.
                    from = LocalDate.parse(f.trim());
                    to = LocalDate.parse(t.trim());
                } catch (Exception ex) {
                    JOptionPane.showMessageDialog(this, "Write dates like 2026-12-01");
                    return;
                }
            }
        }
        // Only the chosen button is bold. The fonts are updated after a custom range is accepted,
        // not when its dialog is cancelled.
        for (int i = 0; i < periodBtns.length; i++)
            periodBtns[i].setFont(periodBtns[i].getFont().deriveFont(i == idx ? Font.BOLD : Font.PLAIN));
        load();
    }

    void load() {
        // The header shows a single date when from equals to, otherwise "from – to" with both
        // dates in the same d MMM yyyy pattern.
        DateTimeFormatter fmt = DateTimeFormatter.ofPattern("d MMM yyyy");
        range.setText(from.equals(to) ? fmt.format(from)
            : fmt.format(from) + " – " + fmt.format(to));

        // The old report no longer matches the header, so export and print wait for this one.
        data = null;
        // Local copies pin the range at request time, so the lambda uses the dates that were asked
        // for even if choose runs again before the fetch returns; a reply for another range than
        // the one now shown is dropped.
        LocalDate f = from, t = to;
        CompletableFuture.supplyAsync(() -> {
            // The checked exception is rewrapped with only its message. supplyAsync then completes
            // with a CompletionException whose cause is this RuntimeException, which is why the
            // handler reads err.getCause().
            try { return app.api().report(f, t); }
            catch (Exception e) { throw new RuntimeException(e.getMessage()); }
        }).whenComplete((r, err) -> SwingUtilities.invokeLater(() -> {
            // The handler is posted with invokeLater because Swing components may only be touched
            // on the event thread. On error, the widgets are left untouched.
            if (!f.equals(from) || !t.equals(to)) return;
            if (err != null) { small.setText("Could not load report: " + err.getCause().getMessage()); return; }
            data = r;
            show(r);
        }));
    }

    /**
     * Copies one report map into every widget. Each table is cleared before it is refilled, so
     * repeated loads replace rows rather than add to them.
     */
    private void show(Map<String, Object> r) {
        Map<String, Object> t = Json.map(r.get("totals"));
        sales.set(T.t("total_sales"), Pricing.kwd(Json.num(t, "salesFils", 0)) + " KWD");
        jobs.set(T.t("jobs_printed"), String.valueOf(Json.num(t, "jobs", 0)));
        // The two page counts are summed before any text is joined, because addition runs left to
        // right. With 120 B&W and 30 colour pages the tile reads 150 followed by the 120 and 30
        // split in brackets.
        pages.set(T.t("pages_printed"),
            Json.num(t, "bwPages", 0) + Json.num(t, "colorPages", 0) + "  ("
            + T.t("bw") + " " + Json.num(t, "bwPages", 0) + " · "
            + T.t("colour") + " " + Json.num(t, "colorPages", 0) + ")");
        avg.set(T.t("avg_job"), Pricing.kwd(Json.num(t, "avgFils", 0)) + " KWD");

        // The pay-on-pickup section is appended only when payLater, collectedLater and unpaidNow
        // together are non-zero. Otherwise the ternary adds an empty string.
        small.setText(T.t("photo_prints") + ": " + Json.num(t, "photoPrints", 0)
            + "    " + T.t("id_photos") + ": " + Json.num(t, "idSheets", 0)
            + "    " + T.t("extras") + ": " + Json.num(t, "extrasCount", 0)
            + "    " + T.t("knet") + ": " + Pricing.kwd(Json.num(t, "knetFils", 0))
            + "    " + T.t("price_changes") + ": " + Json.num(t, "priceChanges", 0)
            + " (" + Pricing.kwd(Json.num(t, "priceChangeFils", 0)) + ")"
            + "    " + T.t("rejected") + ": " + Json.num(t, "rejected", 0)
            + (Json.num(t, "payLaterFils", 0) + Json.num(t, "collectedLaterFils", 0)
                + Json.num(t, "unpaidNowFils", 0) == 0 ? "" :
                "    " + T.t("pay_later_print") + ": " + Pricing.kwd(Json.num(t, "payLaterFils", 0))
                + " · " + T.t("st_COLLECTED") + ": " + Pricing.kwd(Json.num(t, "collectedLaterFils", 0))
                + " · " + T.t("st_NOTPAID") + ": " + Pricing.kwd(Json.num(t, "unpaidNowFils", 0))));

        // sales per day chart + daily table
        List<String> dl = new ArrayList<>();
        List<Double> dv = new ArrayList<>();
        dayModel.setRowCount(0);
        for (Object o : Json.list(r.get("days"))) {
            Map<String, Object> d = Json.map(o);
            // "day" must parse as an ISO date. The bar label is only the day of month, while the
            // table gets the weekday-and-month form.
            LocalDate ld = LocalDate.parse(Json.str(d, "day"));
            dl.add(String.valueOf(ld.getDayOfMonth()));
            // Chart values are KWD as doubles, so 12500 fils becomes 12.5.
            dv.add(Json.num(d, "salesFils", 0) / 1000.0);
            dayModel.addRow(new Object[]{ld.format(DateTimeFormatter.ofPattern("EEE d MMM")),
                Json.num(d, "jobs", 0), Json.num(d, "bwPages", 0), Json.num(d, "colorPages", 0),
                Json.num(d, "photoPrints", 0), Json.num(d, "idSheets", 0), Pricing.kwd(Json.num(d, "salesFils", 0))});
        }
        // Passing true makes BarChart print values with three decimals instead of rounded counts.
        perDay.set(dl, dv, true);

        // busy hours chart: at least 7 to 23, widened to any hour that has jobs
        List<String> hl = new ArrayList<>();
        List<Double> hv = new ArrayList<>();
        List<Object> hrs = Json.list(r.get("hours"));
        // Indexes of "hours" are taken as the hour of day. The window starts at 7–23 and widens to
        // any hour with a count above zero, so a job at hour 5 gives bars from 5 to 23.
        int first = 7, last = 23;
        for (int i = 0; i < hrs.size(); i++) {
            // Each entry is cast to Number, so a non-numeric entry throws here and leaves the rest
            // of show undone.
            if (((Number) hrs.get(i)).longValue() > 0) { first = Math.min(first, i); last = Math.max(last, i); }
        }
        // The h < hrs.size() check stops at the end of a short list, and an empty list draws no
        // bars.
        for (int h = first; h <= last && h < hrs.size(); h++) {
            hl.add(String.valueOf(h));
            hv.add(((Number) hrs.get(h)).doubleValue());
        }
        hours.set(hl, hv, false);

        // by service
        Map<String, Object> bs = Json.map(r.get("byService"));
        // Names and amounts are paired by position. Bars indexes both arrays with the same i, so
        // the two arrays must stay the same length.
        services.set(new String[]{T.t("documents"), T.t("photo_prints"),
                T.t("id_photos"), T.t("extras")},
            new long[]{Json.num(bs, "docsFils", 0), Json.num(bs, "photosFils", 0),
                Json.num(bs, "idFils", 0), Json.num(bs, "extrasFils", 0)});

        staffModel.setRowCount(0);
        for (Object o : Json.list(r.get("staff"))) {
            Map<String, Object> s = Json.map(o);
            staffModel.addRow(new Object[]{Json.str(s, "name"), Json.num(s, "jobs", 0),
                Pricing.kwd(Json.num(s, "salesFils", 0)), Json.num(s, "priceChanges", 0)});
        }
    }

    // ----------------------------------------------------------- Excel export

    private void exportExcel() {
        // Without loaded data the button does nothing, since every sheet is built from data.
        if (data == null) return;
        JFileChooser fc = new JFileChooser();
        // Suggests a file on the user's Desktop whose name carries the current range.
        fc.setSelectedFile(new File(System.getProperty("user.home") + File.separator + "Desktop",
            "SelnoTra report " + from + " to " + to + ".xlsx"));
        if (fc.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) return;
        File out = fc.getSelectedFile();
        // The extension check ignores case. "report" becomes "report.xlsx", while "A.XLSX" is kept
        // as it is.
        if (!out.getName().toLowerCase().endsWith(".xlsx"))
            out = new File(out.getPath() + ".xlsx");

        // Each sheet is filled by adding rows to the list that sheet returns, and all of them are
        // written by the single save call below.
        Xlsx x = new Xlsx();
        Map<String, Object> t = Json.map(data.get("totals"));

        List<List<Object>> summary = x.sheet("Summary");
        summary.add(List.of("SelnoTra report", app.shopName()));
        summary.add(List.of("From", from.toString(), "To", to.toString()));
        // An empty row acts as a blank spacer line under the header.
        summary.add(List.of());
        // Amounts go through kwd, so they become Xlsx.Kwd values in KWD, while counts stay plain
        // numbers.
        Object[][] rows = {
            {"Total sales (KWD)", kwd(t, "salesFils")},
            {"Jobs printed", Json.num(t, "jobs", 0)},
            {"B&W pages", Json.num(t, "bwPages", 0)},
            {"Colour pages", Json.num(t, "colorPages", 0)},
            {"Photo prints", Json.num(t, "photoPrints", 0)},
            {"ID photo sheets", Json.num(t, "idSheets", 0)},
            {"Digital ID files", Json.num(t, "digitalFiles", 0)},
            {"Extra services", Json.num(t, "extrasCount", 0)},
            {"Extra services (KWD)", kwd(t, "extrasFils")},
            {"Paid online KNET (KWD)", kwd(t, "knetFils")},
            {"Price changes", Json.num(t, "priceChanges", 0)},
            {"Price changes total (KWD)", kwd(t, "priceChangeFils")},
            {"Rejected", Json.num(t, "rejected", 0)},
            {"Average per job (KWD)", kwd(t, "avgFils")},
            {"Printed – pay on pickup (KWD)", kwd(t, "payLaterFils")},
            {"Collected later (KWD)", kwd(t, "collectedLaterFils")},
            {"Customer never came (KWD)", kwd(t, "notCollectedFils")},
            {"Not paid yet, now (KWD)", kwd(t, "unpaidNowFils")},
        };
        // List.of gets the Object[] as its varargs array, so each entry becomes a two-cell row of
        // label and value.
        for (Object[] r : rows) summary.add(List.of(r));

        List<List<Object>> days = x.sheet("Days");
        days.add(List.of("Day", "Jobs", "B&W pages", "Colour pages", "Photo prints", "ID sheets", "Rejected", "Sales KWD"));
        for (Object o : Json.list(data.get("days"))) {
            Map<String, Object> d = Json.map(o);
            days.add(List.of(Json.str(d, "day"), Json.num(d, "jobs", 0), Json.num(d, "bwPages", 0),
                Json.num(d, "colorPages", 0), Json.num(d, "photoPrints", 0), Json.num(d, "idSheets", 0),
                Json.num(d, "rejected", 0), kwd(d, "salesFils")));
        }

        List<List<Object>> jobs = x.sheet("Jobs");
        jobs.add(List.of("Day", "Time", "Code", "Customer", "Files", "Pages", "Colour",
            "Price list KWD", "Taken KWD", "Price changed", "Staff", "Payment"));
        for (Object o : Json.list(data.get("rows"))) {
            Map<String, Object> r = Json.map(o);
            // -1 marks a job with no list price, so that cell is left empty instead of showing
            // zero. A quote of 750 fils is written as 0.75.
            long quoted = Json.num(r, "quotedFils", -1);
            jobs.add(List.of(Json.str(r, "day"), Json.str(r, "time"), Json.str(r, "code"),
                Json.str(r, "customer"), Json.str(r, "files"), Json.num(r, "pages", 0),
                Json.bool(r, "colour") ? "Yes" : "No",
                quoted >= 0 ? new Xlsx.Kwd(quoted / 1000.0) : "",
                kwd(r, "finalFils"), Json.bool(r, "priceChanged") ? "Yes" : "",
                Json.str(r, "staff"), Json.str(r, "payment")));
        }

        List<List<Object>> staff = x.sheet("Staff");
        staff.add(List.of("Staff", "Jobs", "Sales KWD", "Price changes"));
        for (Object o : Json.list(data.get("staff"))) {
            Map<String, Object> s = Json.map(o);
            staff.add(List.of(Json.str(s, "name"), Json.num(s, "jobs", 0),
                kwd(s, "salesFils"), Json.num(s, "priceChanges", 0)));
        }

        // Any save error is shown to the user instead of propagating out of the listener.
        try {
            x.save(out.toPath());
            JOptionPane.showMessageDialog(this, "Saved:\n" + out);
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, "Could not save: " + e.getMessage());
        }
    }

    /**
     * Turns the fils under key into a KWD cell value, for example 1250 to 1.25.
     */
    private static Xlsx.Kwd kwd(Map<String, Object> m, String key) {
        return new Xlsx.Kwd(Json.num(m, key, 0) / 1000.0);
    }

    // -------------------------------------------------------------- day-end

    /** Plain-text day-end report lines (also what we print). */
    List<String> dayEndLines() {
        // Reads data without a null check, so callers must make sure a report has loaded.
        // printDayEnd checks this first.
        Map<String, Object> t = Json.map(data.get("totals"));
        List<String> lines = new ArrayList<>();
        lines.add(app.shopName());
        // A single-day range gets the "Day-end report" heading, and a longer range lists both
        // dates.
        lines.add((from.equals(to) ? "Day-end report  " + from : "Report  " + from + " – " + to));
        // The time is cut to hours and minutes in Kuwait time.
        lines.add("Printed by: " + app.currentStaffName() + "   " + LocalTime.now(KW).withNano(0).withSecond(0));
        lines.add("");
        lines.add("Total sales:            " + Pricing.kwd(Json.num(t, "salesFils", 0)) + " KWD");
        lines.add("  paid online (KNET):   " + Pricing.kwd(Json.num(t, "knetFils", 0)) + " KWD");
        // Cash at the counter is sales minus KNET, minus pay-on-pickup still owed, plus pickup
        // money collected. With 20000 sales, 5000 KNET, 3000 pay-later and 1000 collected, that is
        // 13000 fils.
        lines.add("  cash / counter:       " + Pricing.kwd(Json.num(t, "salesFils", 0) - Json.num(t, "knetFils", 0)
            - Json.num(t, "payLaterFils", 0) + Json.num(t, "collectedLaterFils", 0)) + " KWD");
        // The two pickup lines appear only when any of the three pickup amounts is above zero.
        if (Json.num(t, "payLaterFils", 0) + Json.num(t, "collectedLaterFils", 0)
                + Json.num(t, "unpaidNowFils", 0) > 0) {
            lines.add("  pay on pickup:        " + Pricing.kwd(Json.num(t, "payLaterFils", 0)) + " KWD printed, "
                + Pricing.kwd(Json.num(t, "collectedLaterFils", 0)) + " KWD collected");
            lines.add("  NOT PAID YET:         " + Pricing.kwd(Json.num(t, "unpaidNowFils", 0)) + " KWD");
        }
        lines.add("Jobs printed:           " + Json.num(t, "jobs", 0)
            + "   rejected: " + Json.num(t, "rejected", 0));
        lines.add("Pages:                  B&W " + Json.num(t, "bwPages", 0) + " · colour " + Json.num(t, "colorPages", 0));
        lines.add("Photo prints:           " + Json.num(t, "photoPrints", 0) + "   ID sheets: " + Json.num(t, "idSheets", 0));
        lines.add("Extra services:         " + Json.num(t, "extrasCount", 0) + "  (" + Pricing.kwd(Json.num(t, "extrasFils", 0)) + " KWD)");
        lines.add("Price changes:          " + Json.num(t, "priceChanges", 0) + "  (" + Pricing.kwd(Json.num(t, "priceChangeFils", 0)) + " KWD)");
        lines.add("");
        lines.add("By staff:");
        for (Object o : Json.list(data.get("staff"))) {
            Map<String, Object> s = Json.map(o);
            lines.add("  " + Json.str(s, "name") + ":  " + Json.num(s, "jobs", 0) + " jobs, "
                + Pricing.kwd(Json.num(s, "salesFils", 0)) + " KWD, "
                + Json.num(s, "priceChanges", 0) + " price changes");
        }
        lines.add("");
        // Left blank so it can be filled in by hand on the paper copy.
        lines.add("Cash counted: ____________     Signature: ____________");
        return lines;
    }

    private void printDayEnd() {
        // Does nothing until a report has loaded.
        if (data == null) return;
        // The lines are built once, before printing, so every call the print system makes to the
        // Printable draws the same text.
        List<String> lines = dayEndLines();
        PrinterJob job = PrinterJob.getPrinterJob();
        job.setJobName("SelnoTra day-end report");
        job.setPrintable((g, fmt, page) -> {
            // Everything is drawn on a single page, and any other page index ends the job.
            if (page > 0) return Printable.NO_SUCH_PAGE;
            Graphics2D g2 = (Graphics2D) g;
            // Shifts the origin 20 units right and 30 down inside the printable area, so the
            // shop-name baseline sits 30 below its top.
            g2.translate(fmt.getImageableX() + 20, fmt.getImageableY() + 30);
            g2.setFont(new Font(Font.MONOSPACED, Font.BOLD, 16));
            g2.drawString(lines.get(0), 0, 0);
            g2.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 11));
            // After the name at baseline 0, the body starts at 24 and steps 16 per line, so the
            // second body line sits at 40.
            int y = 24;
            for (int i = 1; i < lines.size(); i++) { g2.drawString(lines.get(i), 0, y); y += 16; }
            return Printable.PAGE_EXISTS;
        });
        // printDialog returns false when the user cancels, and nothing is printed then.
        if (job.printDialog()) {
            try { job.print(); }
            catch (Exception e) { JOptionPane.showMessageDialog(this, "Print failed: " + e.getMessage()); }
        }
    }

    // --------------------------------------------------------------- widgets

    static class Tile extends JPanel {
        /**
         * A small caption above a large bold value. Both start as a single space so the tile keeps
         * its height before the first load.
         */
        final JLabel label = new JLabel(" "), value = new JLabel(" ");
        Tile() {
            super(new BorderLayout(0, 4));
            setBackground(Color.WHITE);
            setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(new Color(0xe3eae6)),
                BorderFactory.createEmptyBorder(10, 14, 10, 14)));
            label.setForeground(new Color(0x5b7069));
            label.setFont(label.getFont().deriveFont(Font.BOLD, 12.5f));
            value.setFont(value.getFont().deriveFont(Font.BOLD, 22f));
            add(label, BorderLayout.NORTH);
            add(value, BorderLayout.CENTER);
        }
        void set(String l, String v) { label.setText(l); value.setText(v); }
    }

    /** Simple vertical bars. */
    static class BarChart extends JComponent {
        private List<String> labels = List.of();
        private List<Double> values = List.of();
        private boolean money;
        /**
         * Labels and values are read at the same index when painting, so both lists must have the
         * same length. repaint schedules a redraw with the new data.
         */
        void set(List<String> labels, List<Double> values, boolean money) {
            this.labels = labels; this.values = values; this.money = money; repaint();
        }
        @Override protected void paintComponent(Graphics gr) {
            Graphics2D g = (Graphics2D) gr;
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            int n = values.size();
            // With no values nothing is drawn, which leaves the card blank.
            if (n == 0) return;
            double max = 0; for (double v : values) max = Math.max(max, v);
            // A maximum of zero or less is raised to 1 to avoid dividing by zero, so all-zero data
            // draws zero-height bars.
            if (max <= 0) max = 1;
            // 34 pixels are kept back for value text above the bars and labels below them.
            int w = getWidth(), h = getHeight() - 34;
            double slot = (double) w / n;
            g.setFont(getFont().deriveFont(10f));
            for (int i = 0; i < n; i++) {
                // Bars scale against the largest value over h - 6. The tallest bar's top is at y
                // 22 and its value text at y 18.
                int barH = (int) Math.round((values.get(i) / max) * (h - 6));
                // Each bar takes 70% of its slot, offset 15% in. With width 300 and 10 values the
                // slot is 30, so bar i starts at i*30+4 and is 21 wide.
                int x = (int) (i * slot + slot * 0.15);
                int bw = Math.max(2, (int) (slot * 0.7));
                g.setColor(new Color(0x12805c));
                g.fillRoundRect(x, 16 + h - barH, bw, barH, 4, 4);
                g.setColor(new Color(0x5b7069));
                String lab = labels.get(i);
                // Labels are drawn only for up to 31 bars, and values only for up to 14 bars with
                // a value above zero, so crowded charts stay readable.
                if (n <= 31) g.drawString(lab, x + (bw - g.getFontMetrics().stringWidth(lab)) / 2, h + 30);
                if (n <= 14 && values.get(i) > 0) {
                    String v = money ? String.format("%.3f", values.get(i)) : String.valueOf(Math.round(values.get(i)));
                    g.drawString(v, x + (bw - g.getFontMetrics().stringWidth(v)) / 2, 12 + h - barH);
                }
            }
        }
    }

    /** Horizontal bars for the by-service breakdown. */
    static class Bars extends JComponent {
        private String[] names = new String[0];
        private long[] fils = new long[0];
        void set(String[] names, long[] fils) { this.names = names; this.fils = fils; repaint(); }
        @Override protected void paintComponent(Graphics gr) {
            Graphics2D g = (Graphics2D) gr;
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // The maximum starts at 1, so all-zero amounts give empty bars instead of a division
            // by zero.
            long max = 1; for (long v : fils) max = Math.max(max, v);
            // Each row is 32 pixels tall: text at baseline y+11, then a grey track and a coloured
            // fill at y+15. The fill is proportional, so with width 204 an amount of 500 against a
            // maximum of 1000 fills 100 pixels.
            int y = 6, w = getWidth();
            // Colours are picked by row index and repeat after four rows.
            Color[] colors = {new Color(0x17322a), new Color(0x2f7de1), new Color(0x12805c), new Color(0xb36b00)};
            for (int i = 0; i < names.length; i++) {
                g.setColor(new Color(0x17322a));
                g.drawString(names[i] + "   " + Pricing.kwd(fils[i]) + " KWD", 0, y + 11);
                g.setColor(new Color(0xe3eae6));
                g.fillRoundRect(0, y + 15, w - 4, 9, 8, 8);
                g.setColor(colors[i % colors.length]);
                g.fillRoundRect(0, y + 15, (int) ((w - 4) * (double) fils[i] / max), 9, 8, 8);
                y += 32;
            }
        }
    }
}
