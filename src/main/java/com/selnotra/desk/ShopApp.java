/*
 * Runs the shop's desktop counter window. A scheduled background poll fetches shop settings and
 * print jobs from the server. The Swing thread shows those jobs in a queue table and opens an
 * approval dialog for each new waiting job. One print thread then approves, downloads, prints and
 * reports jobs one after another. The poll thread, the print thread and the Swing thread share
 * state through concurrent maps and sets keyed by job id and through volatile fields, and
 * background code changes the UI only via SwingUtilities.invokeLater. Startup has a fixed order:
 * main loads the config and runs first-time setup if needed, then builds the window, which starts
 * the poll, and only then logs in and opens the customer display.
 */
package com.selnotra.desk;

import com.selnotra.common.Catalog;
import com.selnotra.common.Json;
import com.selnotra.common.Pricing;
import com.selnotra.common.QrCode;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.print.Printable;
import java.awt.print.PrinterJob;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * SelnoTra shop desk. Polls the server for print jobs, shows an approval popup
 * for each and sends jobs to the configured printers.
 */
public class ShopApp extends JFrame {

    /**
     * Shared palette. StatusRenderer and the waiting tile use these same constants, so changing
     * one here changes the header, the buttons and the status colours together.
     */
    static final Color GREEN = new Color(0x12805C);
    static final Color RED = new Color(0xB3261E);
    static final Color BLUE = new Color(0x0A3D8F);
    static final Color AMBER = new Color(0x8A5200);

    /** Friendly local time, e.g. "13:05" (uses the PC's timezone). */
    static final DateTimeFormatter HM =
            DateTimeFormatter.ofPattern("HH:mm")
                    .withZone(ZoneId.systemDefault());

    /**
     * Mutable settings. The poll overwrites shopName and customerUrl, and Settings overwrites the
     * printer and display fields; every change is written to disk through saveCfg.
     */
    private final DeskConfig cfg;
    /**
     * Server client, read by the poll, print and async threads; it is assigned only in the
     * constructor.
     */
    private volatile Api api;
    /**
     * One daemon thread that runs tick. Because it is a daemon it does not keep the JVM alive once
     * the window exits.
     */
    private final ScheduledExecutorService sync =
            Executors.newSingleThreadScheduledExecutor(r -> daemon(r, "sync"));
    /**
     * A single daemon thread, so approvals, reprints and rejections run strictly one at a time in
     * the order they were submitted, and two jobs never reach the printers interleaved.
     */
    private final ExecutorService printQueue =
            Executors.newSingleThreadExecutor(r -> daemon(r, "print"));

    /**
     * Every job seen during this run, keyed by id. Each poll replaces the entry with the server's
     * copy, except while the id is in busy.
     */
    private final Map<Long, DeskJob> jobs = new ConcurrentHashMap<>();
    /**
     * Ids that have already had a popup (or were auto-printed). add returns false on repeats, so
     * each waiting job pops up at most once per run even though polls keep returning it.
     */
    private final Set<Long> popped = ConcurrentHashMap.newKeySet();
    /**
     * Ids already handed to auto-print, so a paid job that is still WAITING on the next poll is
     * not approved a second time.
     */
    private final Set<Long> autoPrinted = ConcurrentHashMap.newKeySet();
    /**
     * The server's pay-later list and its total in fils. tick and settle replace both fields with
     * new objects instead of mutating them, so the Swing thread never reads a half-filled list.
     */
    private volatile List<Object> unpaidList = new ArrayList<>();
    private volatile long unpaidFils;
    private JButton unpaidButton;
    /**
     * Ids being approved or printed locally. While an id is here the poll does not replace its
     * DeskJob, so the PRINTING status and finalFils set on this desk are kept until printNow
     * finishes.
     */
    private final Set<Long> busy = ConcurrentHashMap.newKeySet();
    /**
     * The open approval dialog per job. showPopup uses it to bring an existing dialog forward
     * instead of opening a second one, and closeDialog uses it when the job leaves WAITING.
     */
    private final Map<Long, ApprovalDialog> dialogs = new ConcurrentHashMap<>();
    /**
     * Cursor passed to jobsSince. It starts at 0 and moves to the reply's "seq"; if the reply has
     * none, it stays where it was.
     */
    private volatile long seq = 0;
    /**
     * Time of the last successful me() call. Setting it to 0 (see refreshMe) makes the next tick
     * reload shop data at once.
     */
    private volatile long lastMe = 0;
    /**
     * Sizes catalogue. It holds the built-in defaults until the server sends a catalog map.
     */
    private volatile Map<String, Object> catalog = Catalog.defaults();
    /**
     * The last raw me() reply. The shop-page button reads its slug and hasLogo.
     */
    private volatile Map<String, Object> lastMeData = new HashMap<>();

    private final JComboBox<String> busyBox = new JComboBox<>();
    /**
     * Busy minutes for each busyBox entry, in the same index order as the items; 0 means busy is
     * off.
     */
    private static final long[] BUSY_MIN = {0, 15, 30, 60};
    /**
     * Set while tick changes busyBox itself, so the combo's listener does not send that value back
     * to the server.
     */
    private boolean busySync;
    /**
     * Price defaults in fils, used until the first me() reply replaces the whole map.
     */
    private volatile Map<String, Object> prices = Json.of("bwFils", 50L, "colorFils", 150L,
            "duplexExtraFils", 0L, "minFils", 100L);
    /**
     * An empty name means no staff member is logged in; currentStaffName then reports "Owner".
     */
    private volatile String staffName = "";
    private volatile String staffRole = "owner";
    private volatile boolean pinsOn;
    private volatile boolean knetOn;
    /**
     * Starts at 0, so the very first tick runs an update check.
     */
    private volatile long lastUpdateCheck = 0;

    /**
     * Null while no customer screen is chosen, so every use is guarded by a null check.
     */
    private CustomerDisplay display;
    /**
     * Created the first time the Reports tab is opened.
     */
    private ReportsPanel reports;
    private final JTabbedPane tabs = new JTabbedPane();
    private final JLabel userLabel = new JLabel();
    /**
     * The four summary tiles on the Today tab; refreshToday fills them.
     */
    private final ReportsPanel.Tile tCash = new ReportsPanel.Tile();
    private final ReportsPanel.Tile tJobs = new ReportsPanel.Tile();
    private final ReportsPanel.Tile tPages = new ReportsPanel.Tile();
    private final ReportsPanel.Tile tWaiting = new ReportsPanel.Tile();

    private final JLabel shopLabel = new JLabel();
    private final JLabel todayLabel = new JLabel(" ");
    private final JLabel onlineLabel = new JLabel("● Connecting…");
    private final JLabel subLabel = new JLabel(" ");
    private final JLabel qrLabel = new JLabel();
    private final JLabel urlLabel = new JLabel();
    private final JLabel statusLine = new JLabel(" ");
    private final JobsModel model = new JobsModel();
    private final JTable table = new JTable(model);

    /**
     * The order of steps matters. api must exist before buildUi wires actions that use it.
     * refreshShop fills the header and QR from saved config. The scheduled poll starts last with
     * zero delay, so its first run finds the whole UI already built.
     */
    public ShopApp(DeskConfig cfg) {
        super("SelnoTra");
        this.cfg = cfg;
        this.api = new Api(cfg.serverUrl, cfg.shopKey);
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        List<java.awt.Image> icons = new ArrayList<>();
        // Resources that are not bundled return null from getResource and are skipped, so the
        // window works with any subset of these icon sizes.
        for (int s : new int[]{16, 32, 48, 64, 256}) {
            java.net.URL u = ShopApp.class.getResource("icon-" + s + ".png");
            if (u != null) {
                icons.add(new ImageIcon(u).getImage());
            }
        }
        if (!icons.isEmpty()) {
            setIconImages(icons);
        }
        // Dock / taskbar icon where supported.
        try {
            // The dock/taskbar takes the last loaded image, which is the largest size present.
            if (!icons.isEmpty() && java.awt.Taskbar.isTaskbarSupported()
                    && java.awt.Taskbar.getTaskbar().isSupported(java.awt.Taskbar.Feature.ICON_IMAGE)) {
                java.awt.Taskbar.getTaskbar().setIconImage(icons.get(icons.size() - 1));
            }
        } catch (Exception ignored) {
            // cosmetic only
        }
        setSize(1240, 740);
        setLocationRelativeTo(null);
        buildUi();
        refreshShop();
        // With a fixed delay, the next run starts 2 seconds after the previous one finishes, so a
        // slow server never stacks runs. tick catches its own exceptions, which matters because a
        // scheduled task that throws is not run again.
        sync.scheduleWithFixedDelay(this::tick, 0, 2, TimeUnit.SECONDS);
    }

    /**
     * Both executors use this factory, so their threads carry readable names and never block JVM
     * exit.
     */
    private static Thread daemon(Runnable r, String n) {
        Thread t = new Thread(r, n);
        t.setDaemon(true);
        return t;
    }

    /**
     * Builds the header (shop name, today line, connection state, toolbar), the QR side panel, the
     * job table with its action bar, and the Today/Reports tabs. It is called once from the
     * constructor.
     */
    private void buildUi() {
        JPanel header = new JPanel(new BorderLayout());
        header.setBackground(GREEN);
        header.setBorder(BorderFactory.createEmptyBorder(10, 18, 10, 18));
        shopLabel.setFont(new Font("Segoe UI", Font.BOLD, 22));
        shopLabel.setForeground(Color.WHITE);
        todayLabel.setFont(new Font("Segoe UI", Font.PLAIN, 15));
        todayLabel.setForeground(Color.WHITE);
        JPanel left = new JPanel(new GridLayout(2, 1));
        left.setOpaque(false);
        left.add(shopLabel);
        left.add(todayLabel);
        header.add(left, BorderLayout.WEST);
        onlineLabel.setForeground(Color.WHITE);
        onlineLabel.setFont(new Font("Segoe UI", Font.BOLD, 13));
        subLabel.setForeground(Color.WHITE);
        subLabel.setFont(new Font("Segoe UI", Font.PLAIN, 13));
        JPanel statusBox = new JPanel(new FlowLayout(FlowLayout.RIGHT, 12, 4));
        statusBox.setOpaque(false);
        statusBox.add(onlineLabel);
        statusBox.add(subLabel);
        userLabel.setForeground(Color.WHITE);
        statusBox.add(userLabel);
        header.add(statusBox, BorderLayout.EAST);

        JPanel toolbar = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 4));
        toolbar.setOpaque(false);
        // Items are added in BUSY_MIN order, so a selected index maps straight back to minutes.
        for (long m : BUSY_MIN) {
            busyBox.addItem(m == 0 ? T.t("busy_off")
                    : String.format(T.t("busy_n"), m));
        }
        busyBox.setFont(new Font("Segoe UI", Font.BOLD, 13));
        // Sends the chosen busy time to the server. Changes made by tick itself are ignored
        // through busySync.
        busyBox.addActionListener(e -> {
            if (busySync) {
                return;
            }
            // Math.max turns a -1 index (nothing selected) into 0, which means off.
            long min = BUSY_MIN[Math.max(0, busyBox.getSelectedIndex())];
            // The network call runs off the Swing thread; status() moves its text back onto it.
            CompletableFuture.runAsync(() -> {
                try {
                    api.setBusy(min);
                    status(min == 0 ? T.t("busy_off")
                            : String.format(T.t("busy_n"), min));
                } catch (Exception ex) {
                    status("Could not save: " + ex.getMessage());
                }
            });
        });
        toolbar.add(busyBox);
        toolbar.add(button(T.t("switch_user"), Color.BLACK, e -> switchUser()));
        // Prices & sizes open only after the owner check.
        toolbar.add(button(T.t("prices_sizes"), Color.BLACK, e -> {
            // The owner check runs before the dialog opens, so a cancelled or failed check shows
            // nothing.
            if (StaffDialog.ownerCheck(this)) {
                new SizesDialog(this, cfg, catalog, prices).setVisible(true);
            }
        }));
        // Shop page: loads the logo (if any) in the background, then opens the dialog.
        toolbar.add(button(T.t("shop_page"), Color.BLACK, e -> {
            if (!StaffDialog.ownerCheck(this)) {
                return;
            }
            // Takes a copy of the reference so the dialog gets the same map whose hasLogo decided
            // whether a logo is fetched.
            var me = lastMeData;
            // The logo is fetched only when the shop has one, otherwise null is passed on. The
            // dialog is created back on the Swing thread.
            CompletableFuture.supplyAsync(() ->
                            Json.bool(me, "hasLogo") ? api.logo(Json.str(me, "slug")) : null)
                    .thenAccept(logo -> SwingUtilities.invokeLater(() ->
                            new ShopPageDialog(this, me, logo).setVisible(true)));
        }));
        toolbar.add(button(T.t("staff"), Color.BLACK, e -> StaffDialog.manage(this)));
        toolbar.add(button("KNET", Color.BLACK, e -> StaffDialog.knet(this, knetOn)));
        toolbar.add(button(T.t("settings"), Color.BLACK, e -> openSettings()));
        header.add(toolbar, BorderLayout.SOUTH);

        JPanel qrPanel = new JPanel();
        qrPanel.setLayout(new BoxLayout(qrPanel, BoxLayout.Y_AXIS));
        qrPanel.setBorder(BorderFactory.createEmptyBorder(14, 14, 14, 14));
        qrPanel.setBackground(Color.WHITE);
        JLabel scan = new JLabel(T.t("scan_to_print"));
        scan.setFont(new Font("Segoe UI", Font.BOLD, 17));
        // Centre alignment is needed for each child of the Y-axis BoxLayout; otherwise the labels
        // hug the left edge.
        for (JComponent c : new JComponent[]{scan, qrLabel, urlLabel}) {
            c.setAlignmentX(CENTER_ALIGNMENT);
        }
        urlLabel.setFont(new Font("Segoe UI", Font.PLAIN, 12));
        qrPanel.add(scan);
        qrPanel.add(Box.createVerticalStrut(6));
        qrPanel.add(qrLabel);
        qrPanel.add(urlLabel);
        qrPanel.add(Box.createVerticalStrut(10));
        for (JButton b : new JButton[]{
                button(T.t("save_display_qr"), Color.BLACK, e -> saveDisplayQr()),
                button(T.t("save_poster"), Color.BLACK, e -> savePoster()),
                button(T.t("print_poster"), Color.BLACK, e -> printPoster()),
                button(T.t("copy_link"), Color.BLACK, e -> copyLink()),
                button(T.t("share_wa"), new Color(0x128C7E), e -> shareWhatsApp()),
                button(T.t("copy_share"), Color.BLACK, e -> copyShareMessage())}) {
            b.setAlignmentX(CENTER_ALIGNMENT);
            // Capping the width stops BoxLayout from stretching the buttons across the whole side
            // panel.
            b.setMaximumSize(new Dimension(230, 34));
            qrPanel.add(b);
            qrPanel.add(Box.createVerticalStrut(6));
        }
        // The fixed HTML width makes the label wrap its text inside the 300-pixel side panel.
        JLabel hint = new JLabel("<html><div style='width:220px;text-align:center;color:#5b7069'>"
                + T.t("qr_hint") + "</div></html>");
        hint.setAlignmentX(CENTER_ALIGNMENT);
        qrPanel.add(Box.createVerticalStrut(6));
        qrPanel.add(hint);

        table.setRowHeight(30);
        table.setFont(new Font("Segoe UI", Font.PLAIN, 14));
        table.getTableHeader().setFont(new Font("Segoe UI", Font.BOLD, 13));
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Ten widths for columns 0 to 9. The model has eleven columns, so the last one ("by")
        // keeps the default width.
        int[] widths = {34, 50, 50, 110, 220, 90, 60, 60, 90, 170};
        for (int i = 0; i < widths.length; i++) {
            table.getColumnModel().getColumn(i).setPreferredWidth(widths[i]);
        }
        table.getColumnModel().getColumn(0).setMaxWidth(40);
        // Column 9 is the status column (getValueAt's default branch), which gets coloured bold
        // text.
        table.getColumnModel().getColumn(9).setCellRenderer(new StatusRenderer());
        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // A double-click opens the popup only for waiting jobs; other rows do nothing, and
                // selected(false) stays silent when no row is highlighted.
                if (e.getClickCount() == 2) {
                    DeskJob job = selected(false);
                    if (job != null && job.status.equals("WAITING")) {
                        showPopup(job);
                    }
                }
            }
        });

        JPanel actions = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 8));
        JCheckBox selectAll = new JCheckBox(T.t("select_all"));
        selectAll.setOpaque(false);
        selectAll.setFont(new Font("Segoe UI", Font.BOLD, 13));
        selectAll.addActionListener(e -> model.checkAll(selectAll.isSelected()));
        JLabel selectedInfo = new JLabel(" ");
        selectedInfo.setFont(new Font("Segoe UI", Font.BOLD, 13));
        selectedInfo.setForeground(BLUE);
        // The model can call this from setJobs, checkAll or setValueAt, so the label update is
        // queued on the Swing thread. "Select all" is unticked once nothing is ticked, so it does
        // not stay on after a bulk action.
        model.onCheck = () -> SwingUtilities.invokeLater(() -> {
            int n = model.checked.size();
            selectedInfo.setText(n == 0 ? " " : String.format(T.t("n_selected"), n));
            if (n == 0) {
                selectAll.setSelected(false);
            }
        });
        actions.add(selectAll);

        // One job ticked -> open its popup. Several ticked -> act on them all.
        // Nothing ticked -> act on the highlighted row (double-click still opens).
        actions.add(button(T.t("approve_print"), GREEN, e -> {
            // With two or more ticks the bulk path runs. With exactly one tick, that job wins over
            // the highlighted row.
            var checked = model.checkedJobs();
            if (checked.size() > 1) {
                approveMany(checked);
            } else {
                DeskJob j = checked.size() == 1 ? checked.get(0) : selected(true);
                if (j != null) {
                    showPopup(j);
                }
            }
        }));
        actions.add(button(T.t("reject"), RED, e -> {
            var checked = model.checkedJobs();
            if (checked.size() > 1) {
                rejectMany(checked);
            } else {
                DeskJob j = checked.size() == 1 ? checked.get(0) : selected(true);
                if (j != null) {
                    confirmReject(j);
                }
            }
        }));
        // Preview opens every ticked job, even when just one is ticked, and only falls back to the
        // highlighted row when nothing is ticked.
        actions.add(button(T.t("preview"), BLUE, e -> {
            var checked = model.checkedJobs();
            if (!checked.isEmpty()) {
                checked.forEach(this::preview);
            } else {
                DeskJob j = selected(true);
                if (j != null) {
                    preview(j);
                }
            }
        }));
        actions.add(button(T.t("print_again"), Color.DARK_GRAY, e -> {
            var checked = model.checkedJobs();
            if (checked.size() > 1) {
                reprintMany(checked);
            } else {
                DeskJob j = checked.size() == 1 ? checked.get(0) : selected(true);
                if (j != null) {
                    reprint(j);
                }
            }
        }));
        actions.add(button(T.t("whatsapp_ready"), new Color(0x128C7E), e -> {
            var checked = model.checkedJobs();
            if (!checked.isEmpty()) {
                checked.forEach(this::whatsappReady);
            } else {
                DeskJob j = selected(true);
                if (j != null) {
                    whatsappReady(j);
                }
            }
        }));
        actions.add(selectedInfo);
        // Hidden until a poll reports at least one unpaid job; updateUnpaidButton sets its text
        // and visibility.
        unpaidButton = button(String.format(T.t("unpaid_btn"), 0, "0.000"),
                new Color(0xB36B00), e -> showUnpaid());
        unpaidButton.setVisible(false);
        actions.add(unpaidButton);

        JPanel center = new JPanel(new BorderLayout());
        center.add(actions, BorderLayout.NORTH);
        center.add(new JScrollPane(table), BorderLayout.CENTER);
        statusLine.setBorder(BorderFactory.createEmptyBorder(6, 10, 6, 10));
        center.add(statusLine, BorderLayout.SOUTH);

        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, qrPanel, center);
        split.setDividerLocation(300);

        // Today tab: report tiles above the live print queue.
        JPanel tiles = new JPanel(new GridLayout(1, 4, 10, 0));
        tiles.setBorder(BorderFactory.createEmptyBorder(8, 8, 4, 8));
        tiles.add(tCash);
        tiles.add(tJobs);
        tiles.add(tPages);
        tiles.add(tWaiting);
        JPanel todayTab = new JPanel(new BorderLayout());
        todayTab.add(tiles, BorderLayout.NORTH);
        todayTab.add(split, BorderLayout.CENTER);
        tabs.addTab(T.t("today"), todayTab);
        tabs.addTab(T.t("reports"), new JPanel());
        // Tab index 1 is Reports. The first visit swaps the placeholder panel for a new
        // ReportsPanel; later visits only reload it.
        tabs.addChangeListener(e -> {
            if (tabs.getSelectedIndex() == 1) {
                if (reports == null) {
                    reports = new ReportsPanel(this);
                    tabs.setComponentAt(1, reports);
                } else {
                    reports.load();
                }
            }
        });

        getContentPane().add(header, BorderLayout.NORTH);
        getContentPane().add(tabs, BorderLayout.CENTER);
        // Applied once to the whole finished tree, so every component added above follows the same
        // text direction.
        getContentPane().applyComponentOrientation(T.orientation());
    }

    /**
     * Shared factory so all buttons get the same bold font; color sets the text colour, not the
     * background.
     */
    private JButton button(String label, Color color, ActionListener action) {
        JButton b = new JButton(label);
        b.setFont(new Font("Segoe UI", Font.BOLD, 13));
        b.setForeground(color);
        b.addActionListener(action);
        return b;
    }

    /**
     * The QR icon and link are set only when a customer URL exists; with a blank URL the previous
     * icon, if any, stays. The toImage argument 6 is the scale passed to the QR renderer.
     */
    private void refreshShop() {
        shopLabel.setText(cfg.shopName);
        setTitle("SelnoTra – " + cfg.shopName);
        if (!cfg.customerUrl.isBlank()) {
            qrLabel.setIcon(new ImageIcon(QrCode.encode(cfg.customerUrl).toImage(6)));
            urlLabel.setText(cfg.customerUrl);
        }
    }

    /**
     * Only DONE jobs whose printedAt falls on today's local date count toward cash, pages and job
     * count. Amounts are clamped at 0, so an unknown (negative) amount adds nothing. For example,
     * jobs of 250 and -1 fils printed today give 250 fils and 2 jobs. Waiting counts every WAITING
     * job, whatever its date. Only jobs held in the jobs map during this run are counted.
     */
    private void refreshToday() {
        LocalDate today = LocalDate.now();
        long kwd = 0;
        long pages = 0;
        int jobsDone = 0;
        for (DeskJob j : jobs.values()) {
            if (j.status.equals("DONE") && j.printedAt != 0
                    && Instant.ofEpochMilli(j.printedAt).atZone(ZoneId.systemDefault())
                    .toLocalDate().equals(today)) {
                kwd += Math.max(0, j.amount());
                pages += j.sheetsUsed();
                jobsDone++;
            }
        }
        long waiting = jobs.values().stream().filter(j -> j.status.equals("WAITING")).count();
        todayLabel.setText(T.t("today") + ": " + Pricing.kwd(kwd) + " KWD  ·  "
                + jobsDone + " " + T.t("jobs") + "  ·  "
                + pages + " " + T.t("pages")
                + (waiting > 0 ? "   ·   " + waiting + " " + T.t("waiting") : ""));
        tCash.set(T.t("today") + " – KWD", Pricing.kwd(kwd));
        tJobs.set(T.t("jobs_printed"), String.valueOf(jobsDone));
        tPages.set(T.t("pages_printed"), String.valueOf(pages));
        tWaiting.set(T.t("waiting"), String.valueOf(waiting));
        tWaiting.value.setForeground(waiting > 0 ? AMBER : Color.BLACK);
    }

    /**
     * Can be called from any thread; the label update is queued on the Swing thread and prefixed
     * with the local HH:mm time.
     */
    void status(String text) {
        SwingUtilities.invokeLater(() -> statusLine.setText(HM.format(Instant.now()) + "   " + text));
    }

    /**
     * Returns the highlighted job, or null. With warn set it also tells the user to pick a row. No
     * row sorter is installed, so the view row index is used directly as the model index.
     */
    private DeskJob selected(boolean warn) {
        int row = table.getSelectedRow();
        if (row < 0) {
            if (warn) {
                JOptionPane.showMessageDialog(this, "Select a job in the list first.");
            }
            return null;
        }
        return model.get(row);
    }

    /** Poll the server for new jobs and react. */
    private void tick() {
        try {
            // Shop data reloads at most every 30 seconds. lastMe is set only after me() succeeds,
            // so a failed call is retried on the next tick.
            if (System.currentTimeMillis() - lastMe > 30_000) {
                Map<String, Object> me = api.me();
                lastMe = System.currentTimeMillis();
                prices = Json.map(me.get("prices"));
                // Without a catalog map in the reply, the previous catalogue is kept.
                if (me.get("catalog") instanceof Map) {
                    catalog = Json.map(me.get("catalog"));
                }
                pinsOn = Json.bool(me, "pinsOn");
                knetOn = Json.bool(me, "knetOn");
                boolean open = Json.bool(me, "open");
                // A reply without "openNow" counts as within opening hours.
                boolean hours = !me.containsKey("openNow") || Json.bool(me, "openNow");
                lastMeData = me;
                unpaidList = new ArrayList<>(Json.list(me.get("unpaid")));
                unpaidFils = Json.num(me, "unpaidFils", 0);
                long busyMin = Json.num(me, "busyMin", 0);
                // A missing paidUntil becomes epoch 0, which shows as the 1970 date in the local
                // zone.
                LocalDate paidUntil = Instant.ofEpochMilli(Json.num(me, "paidUntil", 0))
                        .atZone(ZoneId.systemDefault()).toLocalDate();
                String name = Json.str(me, "name");
                String url = Json.str(me, "customerUrl");
                SwingUtilities.invokeLater(() -> {
                    // When not open, the label shows the ended text only. Otherwise it shows an
                    // optional closed-hours prefix followed by the paid-until date.
                    subLabel.setText(!open ? T.t("sub_ended")
                            : (hours ? "" : T.t("closed_hours") + " · ")
                            + T.t("sub_until") + " " + paidUntil);
                    subLabel.setForeground(open && hours ? Color.WHITE : new Color(0xFFE08A));
                    updateUnpaidButton();
                    int idx = 0;
                    // The busy index falls back to 0 (off) when the server's minutes are not one
                    // of the presets; for example, 45 selects off.
                    for (int i = 0; i < BUSY_MIN.length; i++) if (BUSY_MIN[i] == busyMin) idx = i;
                    if (busyBox.getSelectedIndex() != idx) {
                        // busySync stays set while the index changes, so the combo listener does
                        // not echo the value back to the server.
                        busySync = true;
                        busyBox.setSelectedIndex(idx);
                        busySync = false;
                    }
                    // A name or link changed on the server is saved locally and redrawn in the
                    // header and QR.
                    if (!name.equals(cfg.shopName) || !url.equals(cfg.customerUrl)) {
                        cfg.shopName = name;
                        cfg.customerUrl = url;
                        saveCfg();
                        refreshShop();
                    }
                });
            }
            // Once every 6 hours: look for a newer SelnoTra build on the server.
            if (System.currentTimeMillis() - lastUpdateCheck > 6 * 60 * 60_000L) {
                lastUpdateCheck = System.currentTimeMillis();
                checkUpdate();
            }

            // The reply holds the jobs changed since seq and a new seq for the next call.
            Map<String, Object> r = api.jobsSince(seq);
            List<DeskJob> fresh = new ArrayList<>();
            List<DeskJob> autos = new ArrayList<>();
            for (Object o : Json.list(r.get("jobs"))) {
                DeskJob j = DeskJob.from(Json.map(o));
                // Jobs this desk is printing keep their local copy; the flags below still run for
                // them.
                if (!busy.contains(j.id)) {
                    jobs.put(j.id, j);
                }
                // This branch is the auto-print path. autoPrinted.add is true only the first time,
                // so each paid waiting job is auto-approved once. Adding the id to popped means it
                // never gets a popup later either.
                if (cfg.autoPrintPaid && j.status.equals("WAITING") && j.paid
                        && autoPrinted.add(j.id)) {
                    popped.add(j.id);
                    autos.add(j);
                } else {
                    // popped.add is true only on the first sighting, so a waiting job pops up once
                    // however many polls return it.
                    if (j.status.equals("WAITING") && popped.add(j.id)) {
                        fresh.add(j);
                    }
                    // Once the server reports a job is no longer WAITING, any approval dialog
                    // still open for it is closed.
                    if (!j.status.equals("WAITING")) {
                        closeDialog(j.id);
                    }
                }
            }
            // Keeps the current seq if the reply lacks one, so the next poll repeats the same
            // range instead of restarting from 0.
            seq = Json.num(r, "seq", seq);
            SwingUtilities.invokeLater(() -> {
                model.setJobs(jobs.values());
                refreshToday();
                onlineLabel.setText(T.t("online"));
                if (display != null) {
                    display.update(jobs.values());
                }
                // Auto jobs are approved at their listed amount with payLater false, after any
                // dialog for them is closed.
                for (DeskJob job : autos) {
                    closeDialog(job.id);
                    Toolkit.getDefaultToolkit().beep();
                    approve(job, job.amount());
                }
                for (DeskJob job : fresh) {
                    Toolkit.getDefaultToolkit().beep();
                    status("New job " + job.code + " – " + job.customer);
                    showPopup(job);
                }
            });
        } catch (Api.ApiException ex) {
            SwingUtilities.invokeLater(() -> onlineLabel
                    .setText("● " + (ex.status == 401 ? "Shop key not valid" : "Server problem")));
        } catch (Exception ex) {
            SwingUtilities.invokeLater(() -> onlineLabel.setText(T.t("offline")));
        }
    }

    /** Close a specific job's open review dialog. */
    private void closeDialog(long jobId) {
        ApprovalDialog open = dialogs.remove(jobId);
        if (open != null) {
            SwingUtilities.invokeLater(open::dispose);
        }
    }

    /** Open the approval popup for a single job. */
    void showPopup(DeskJob job) {
        if (!job.status.equals("WAITING")) {
            JOptionPane.showMessageDialog(this, "Job " + job.code + " is " + job.status + ".");
            return;
        }
        ApprovalDialog existing = dialogs.get(job.id);
        if (existing != null && existing.isDisplayable()) {
            existing.toFront();
            return;
        }
        // ICONIFIED is a bit flag in the extended state, so it is tested with a mask rather than
        // equality.
        if ((getExtendedState() & JFrame.ICONIFIED) != 0) {
            setExtendedState(JFrame.NORMAL);
        }
        toFront();
        ApprovalDialog d = new ApprovalDialog(this, job);
        dialogs.put(job.id, d);
        d.addWindowListener(new java.awt.event.WindowAdapter() {
            @Override
            public void windowActivated(java.awt.event.WindowEvent e) {
                if (display != null) {
                    display.focus(job);
                }
            }

            @Override
            public void windowClosed(java.awt.event.WindowEvent e) {
                if (display != null) {
                    display.focus(null);
                }
            }
        });
        d.setVisible(true);
        d.toFront();
    }

    /** Confirmed: save price on server, send to printer in the background. */
    void approve(DeskJob job, long finalFils) {
        approve(job, finalFils, false);
    }

    /** @param payLater printed now, the customer pays on collection */
    void approve(DeskJob job, long finalFils, boolean payLater) {
        dialogs.remove(job.id);
        busy.add(job.id);
        String was = job.status;
        job.status = "PRINTING";
        job.finalFils = finalFils;
        model.fireTableDataChanged();
        status("Printing " + job.code + " – " + job.customer + "…");
        printQueue.execute(() -> {
            try {
                api.approve(job.id, finalFils, staffName, payLater);
                // payLater is recorded only for jobs the customer has not already paid.
                job.payLater = payLater && !job.paid;
            } catch (Exception ex) {
                busy.remove(job.id);
                status("Could not approve " + job.code + ": " + ex.getMessage());
                // The server never took the job, so it goes back to its old status to be tried again.
                SwingUtilities.invokeLater(() -> {
                    job.status = was;
                    model.fireTableDataChanged();
                    JOptionPane.showMessageDialog(this,
                            "Could not approve " + job.code + ":\n" + ex.getMessage());
                });
                return;
            }
            // Printing stays on the print thread, so the next queued job waits until this one
            // finishes.
            printNow(job);
        });
    }

    /** Download (with stamps) and print. Marks the job FAILED if printing fails. */
    private void printNow(DeskJob job) {
        List<Path> temps = new ArrayList<>();
        try {
            for (int i = 0; i < job.files.size(); i++) {
                // Temp names carry the job code and the 1-based file number, with the file's ext()
                // as suffix, so the files can be told apart in the temp folder.
                Path temp = Files.createTempFile("selnotra-" + job.code + "-" + (i + 1) + "-",
                        job.files.get(i).ext());
                temps.add(temp);
                // Files are fetched with the configured stamp mode; preview uses the same mode.
                api.download(job.id, i, temp, cfg.stampMode);
            }
            if (cfg.coverSlip) {
                PrintEngine.printCoverSlip(cfg, job);
            }
            for (int i = 0; i < job.files.size(); i++) {
                status("Printing " + job.code + " – file " + (i + 1) + " of "
                        + job.files.size() + "…");
                PrintEngine.print(cfg, job, job.files.get(i), temps.get(i));
            }
            api.status(job.id, "DONE", null);
            job.status = "DONE";
            // printedAt is what refreshToday uses to decide whether the job counts for today.
            job.printedAt = System.currentTimeMillis();
            status("Printed " + job.code + " – " + job.customer);
        } catch (Exception ex) {
            job.status = "FAILED";
            job.error = ex.getMessage();
            // Reporting FAILED to the server is best effort; the local FAILED state and the
            // message box are shown regardless.
            try {
                api.status(job.id, "FAILED", ex.getMessage());
            } catch (Exception ignored) {
                // keep local failure
            }
            status("FAILED " + job.code + ": " + ex.getMessage());
            SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(this,
                    "Job " + job.code + " (" + job.customer + ") could not print:\n"
                            + ex.getMessage()
                            + "\n\nFix the printer, then select the job and press Print again.",
                    "Print failed", JOptionPane.ERROR_MESSAGE));
        } finally {
            // A file that cannot be deleted now, for example because it is still open, is deleted
            // when the JVM exits.
            for (Path t : temps) {
                if (!t.toFile().delete()) {
                    t.toFile().deleteOnExit();
                }
            }
            // busy is released only after the local status is final, so the next poll cannot swap
            // in a server copy mid-print.
            busy.remove(job.id);
            SwingUtilities.invokeLater(() -> {
                model.fireTableDataChanged();
                refreshToday();
            });
        }
    }

    /** Approve several ticked waiting jobs at their current amounts. */
    private void approveMany(List<DeskJob> picked) {
        List<DeskJob> waiting = new ArrayList<>();
        long total = 0;
        for (DeskJob j : picked) {
            if (j.status.equals("WAITING")) {
                waiting.add(j);
                total += Math.max(0, j.amount());
            }
        }
        if (waiting.isEmpty()) {
            JOptionPane.showMessageDialog(this, T.t("none_fit"));
            return;
        }
        if (JOptionPane.showConfirmDialog(this,
                String.format(T.t("multi_print"), waiting.size(), Pricing.kwd(total)),
                T.t("approve_print"), JOptionPane.YES_NO_OPTION)
                != JOptionPane.YES_OPTION) {
            return;
        }
        // Each job is queued on the single print thread, so they print in ticked-table order.
        for (DeskJob j : waiting) {
            closeDialog(j.id);
            approve(j, j.amount());
        }
        model.checkAll(false);
    }

    /**
     * Rejects only the WAITING jobs among those ticked, after one confirm for the count, then
     * clears all ticks.
     */
    private void rejectMany(List<DeskJob> picked) {
        List<DeskJob> waiting = new ArrayList<>();
        for (DeskJob j : picked) {
            if (j.status.equals("WAITING")) {
                waiting.add(j);
            }
        }
        if (waiting.isEmpty()) {
            JOptionPane.showMessageDialog(this, T.t("none_fit"));
            return;
        }
        if (JOptionPane.showConfirmDialog(this,
                String.format(T.t("multi_reject"), waiting.size()),
                T.t("reject"), JOptionPane.YES_NO_OPTION)
                != JOptionPane.YES_OPTION) {
            return;
        }
        for (DeskJob j : waiting) {
            reject(j);
        }
        model.checkAll(false);
    }

    /**
     * Only DONE or FAILED jobs whose file has not been deleted qualify for a reprint; if none do,
     * a message is shown and nothing runs.
     */
    private void reprintMany(List<DeskJob> picked) {
        List<DeskJob> ok = new ArrayList<>();
        for (DeskJob j : picked) {
            if ((j.status.equals("DONE") || j.status.equals("FAILED")) && !j.fileDeleted) {
                ok.add(j);
            }
        }
        if (ok.isEmpty()) {
            JOptionPane.showMessageDialog(this, T.t("none_fit"));
            return;
        }
        if (JOptionPane.showConfirmDialog(this,
                String.format(T.t("multi_again"), ok.size()),
                T.t("print_again"), JOptionPane.YES_NO_OPTION)
                != JOptionPane.YES_OPTION) {
            return;
        }
        for (DeskJob j : ok) {
            doReprint(j);
        }
        model.checkAll(false);
    }

    /**
     * Rejects a single job after a yes/no confirm; jobs not in WAITING are refused with a message.
     */
    private void confirmReject(DeskJob job) {
        if (!job.status.equals("WAITING")) {
            JOptionPane.showMessageDialog(this, "Only waiting jobs can be rejected.");
            return;
        }
        if (JOptionPane.showConfirmDialog(this,
                "Reject job " + job.code + " (" + job.customer + ")?", "Reject",
                JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
            reject(job);
        }
    }

    /**
     * Closes the job's dialog at once, then sends the rejection on the print thread, so it queues
     * behind any printing. The local status changes only if the server accepts; the table is
     * refreshed either way.
     */
    void reject(DeskJob job) {
        closeDialog(job.id);
        printQueue.execute(() -> {
            try {
                api.reject(job.id);
                job.status = "REJECTED";
                status("Rejected " + job.code);
            } catch (Exception ex) {
                status("Could not reject " + job.code + ": " + ex.getMessage());
            }
            SwingUtilities.invokeLater(model::fireTableDataChanged);
        });
    }

    /** Download the job's files and open them in the default viewer. */
    void preview(DeskJob job) {
        CompletableFuture.runAsync(() -> {
            try {
                for (int i = 0; i < job.files.size(); i++) {
                    Path temp = Files.createTempFile(
                            "selnotra-preview-" + job.code + "-" + (i + 1) + "-",
                            job.files.get(i).ext());
                    temp.toFile().deleteOnExit();
                    api.download(job.id, i, temp, cfg.stampMode);
                    Desktop.getDesktop().open(temp.toFile());
                }
            } catch (Exception ex) {
                SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(this,
                        "Could not open the file: " + ex.getMessage()));
            }
        });
    }

    /** Print the same job again. */
    private void reprint(DeskJob job) {
        if (!job.status.equals("DONE") && !job.status.equals("FAILED")) {
            JOptionPane.showMessageDialog(this, "Only printed or failed jobs can be printed again.");
            return;
        }
        if (job.fileDeleted) {
            JOptionPane.showMessageDialog(this,
                    "The file was already deleted (kept 1 hour after printing).");
            return;
        }
        if (JOptionPane.showConfirmDialog(this, "Print " + job.code
                + " (" + job.customer + ") again?", "Print again",
                JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
            return;
        }
        doReprint(job);
    }

    /**
     * Like approve, the job is marked PRINTING and busy before being queued. The server is told
     * PRINTING first, and if that fails the job leaves busy, gets its old status back and nothing
     * prints. finalFils is left as it was.
     */
    private void doReprint(DeskJob job) {
        busy.add(job.id);
        String was = job.status;
        job.status = "PRINTING";
        model.fireTableDataChanged();
        printQueue.execute(() -> {
            try {
                api.status(job.id, "PRINTING", null);
            } catch (Exception ex) {
                busy.remove(job.id);
                SwingUtilities.invokeLater(() -> { job.status = was; model.fireTableDataChanged(); });
                status("Could not reprint " + job.code + ": " + ex.getMessage());
                return;
            }
            printNow(job);
        });
    }

    /** Save the sizes catalogue and the base prices to the server. */
    void saveCatalog(Map<String, Object> cat, long duplexExtraFils, long minFils) {
        saveCfg();
        CompletableFuture.runAsync(() -> {
            try {
                catalog = Json.map(api.setCatalog(cat).get("catalog"));
                Map<String, Object> a4 = Catalog.find(catalog, "doc", "A4", false);
                long bw = a4 == null ? 50 : Json.num(a4, "bwFils", 50);
                long color = a4 == null ? 150 : Json.num(a4, "colorFils", 150);
                prices = Json.map(api.setPrices(bw, color, duplexExtraFils, minFils).get("prices"));
                status("Prices & sizes saved – customers see them now");
            } catch (Exception ex) {
                SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(this,
                        "Could not save: " + ex.getMessage()));
            }
        });
    }

    /** "printer (tray X)" for one file, or a warning when unmapped. */
    String printerHint(DeskJob job, DeskJob.DeskFile file) {
        try {
            String printer = PrintEngine.printerFor(cfg, job, file);
            String tray = cfg.sizeTray.getOrDefault(file.size, "");
            return printer + (tray.isBlank() ? "" : " (tray " + tray + ")");
        } catch (Exception ex) {
            return "no printer set";
        }
    }

    /** The QR + shop name, as the counter display image (customer screen). */
    BufferedImage displayImage(int w, int h) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, w, h);
        int band = Math.max(40, h / 7);
        g.setColor(GREEN);
        g.fillRect(0, 0, w, band);
        g.setColor(Color.WHITE);
        fit(g, cfg.shopName, Font.BOLD, w - 40, (int) (band * 0.55), w, (int) (band * 0.68));
        int qrSize = Math.min(w - 40, h - band * 2 - 10);
        BufferedImage qr = QrCode.encode(cfg.customerUrl).toImage(10);
        // Nearest-neighbour scaling keeps the QR modules as sharp squares when the small rendered
        // code is enlarged.
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
        g.drawImage(qr, (w - qrSize) / 2, band + (h - band * 2 - qrSize) / 2, qrSize, qrSize, null);
        g.setColor(new Color(0x17322A));
        fit(g, "Scan to print  ·  امسح للطباعة", Font.BOLD, w - 40,
                (int) (band * 0.42), w, h - band / 3);
        g.dispose();
        return img;
    }

    /** An A4 poster: the QR code with instructions in EN+AR. */
    BufferedImage posterImage() {
        int w = 1240;
        int h = 1754; // A4 at ~150dpi
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, w, h);

        // Header band
        g.setColor(GREEN);
        g.fillRect(0, 0, w, 280);
        g.setColor(Color.WHITE);
        fit(g, cfg.shopName, Font.BOLD, w - 80, 84, w, 140);
        fit(g, "Scan & Print   ·   امسح واطبع", Font.PLAIN, w - 80, 54, w, 230);

        // QR code
        BufferedImage qr = QrCode.encode(cfg.customerUrl).toImage(14);
        int qrSize = 720;
        g.drawImage(qr, (w - qrSize) / 2, 330, qrSize, qrSize, null);

        g.setColor(new Color(0x17322A));
        fit(g, cfg.customerUrl, Font.PLAIN, w - 80, 28, w, 1095);

        // Steps
        g.setColor(GREEN);
        fit(g, "1. Scan   2. Upload your file   3. Pay at the counter   4. Collect", Font.BOLD, w - 80, 36, w, 1170);
        fit(g, "١. امسح   ٢. ارفع الملف   ٣. ادفع عند الكاونتر   ٤. استلم", Font.BOLD, w - 80, 36, w, 1225);

        // iPhone sharing hint
        g.setColor(new Color(0xE3F0FF));
        g.fillRoundRect(60, 1265, w - 120, 175, 30, 30);
        g.setColor(new Color(0x0A3D8F));
        fit(g, "iPhone: open the WhatsApp file → Share → Save to Files, then tap Add files", Font.BOLD, w - 180, 29, w, 1318);
        fit(g, "آيفون: افتح ملف الواتساب ← مشاركة ← حفظ في الملفات، ثم اضغط أضف ملفات", Font.BOLD, w - 180, 29, w, 1370);
        fit(g, "(Files app)  ·  (تطبيق الملفات)", Font.PLAIN, w - 180, 22, w, 1412);

        // Android sharing hint
        g.setColor(new Color(0xE6F4EA));
        g.fillRoundRect(60, 1455, w - 120, 175, 30, 30);
        g.setColor(new Color(0x0C5E43));
        fit(g, "Android: open the WhatsApp file → Share → choose this shop, or tap Add files", Font.BOLD, w - 180, 29, w, 1508);
        fit(g, "أندرويد: افتح ملف الواتساب ← مشاركة ← اختر المحل، أو اضغط أضف ملفات", Font.BOLD, w - 180, 29, w, 1560);
        fit(g, "Add this page to your home screen to see the shop in Share  ·  أضف الصفحة للشاشة الرئيسية ليظهر المحل في المشاركة", Font.PLAIN, w - 180, 22, w, 1602);

        // Tagline
        g.setColor(new Color(0x5B7069));
        fit(g, "No app needed · Order on the way – it's ready when you arrive · Files are deleted after printing", Font.PLAIN, w - 80, 24, w, 1682);
        fit(g, "بدون تطبيق · اطلب وأنت في الطريق – يكون جاهز لما توصل · الملفات تحذف بعد الطباعة", Font.PLAIN, w - 80, 24, w, 1722);
        g.dispose();
        return img;
    }

    private static void fit(Graphics2D g, String text, int style, int maxWidth, int size,
            int areaWidth, int baseline) {
        Font f = new Font("Tahoma", style, size);
        g.setFont(f);
        while (g.getFontMetrics().stringWidth(text) > maxWidth && f.getSize() > 10) {
            f = f.deriveFont(f.getSize() - 2f);
            g.setFont(f);
        }
        g.drawString(text, (areaWidth - g.getFontMetrics().stringWidth(text)) / 2, baseline);
    }

    /** Pick a display size from the presets or type another one. */
    private void saveDisplayQr() {
        String[] presets = {"800 x 480", "480 x 800", "1024 x 600",
                "1280 x 800", "1920 x 1080", "480 x 480", "Other size…"};
        String pick = (String) JOptionPane.showInputDialog(this,
                "Screen size of the QR display (see its box or settings):",
                "QR for display", JOptionPane.QUESTION_MESSAGE, null, presets, presets[0]);
        if (pick == null) {
            return;
        }
        // The free-input path accepts the same format; cancelling either prompt ends without
        // saving.
        if (pick.startsWith("Other")) {
            pick = JOptionPane.showInputDialog(this, "Width x height in pixels, e.g. 800 x 480:");
            if (pick == null) {
                return;
            }
        }
        try {
            String[] parts = pick.toLowerCase().replace(" ", "").split("x");
            int w = Integer.parseInt(parts[0]);
            int h = Integer.parseInt(parts[1]);
            if (w < 200 || h < 200 || w > 4000 || h > 4000) {
                throw new NumberFormatException();
            }
            saveImage(displayImage(w, h), "SelnoTra-display-QR-" + w + "x" + h + ".png");
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(this, "Type the size like 800 x 480.");
        }
    }

    private void savePoster() {
        saveImage(posterImage(), "SelnoTra-QR-poster-A4.png");
    }

    /**
     * Suggests the file in the user's Desktop folder and adds ".png" when the chosen name lacks
     * it, in any letter case. A write error is shown in a message.
     */
    private void saveImage(BufferedImage img, String suggestedName) {
        JFileChooser c = new JFileChooser();
        c.setSelectedFile(new java.io.File(System.getProperty("user.home")
                + java.io.File.separator + "Desktop", suggestedName));
        if (c.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        try {
            java.io.File out = c.getSelectedFile();
            if (!out.getName().toLowerCase().endsWith(".png")) {
                out = new java.io.File(out.getPath() + ".png");
            }
            javax.imageio.ImageIO.write(img, "png", out);
            JOptionPane.showMessageDialog(this, "Saved:\n" + out
                    + "\n\nCopy it to the display (USB / its app) as the screen image.");
        } catch (IOException ex) {
            JOptionPane.showMessageDialog(this, "Could not save: " + ex.getMessage());
        }
    }

    /**
     * Prints the poster on one page: any page index above 0 ends the job. The image is scaled by
     * the smaller of the two ratios so it keeps its shape inside the printable area; for example,
     * 468 x 698 points gives min(0.377, 0.398) = 0.377.
     */
    private void printPoster() {
        BufferedImage img = posterImage();
        PrinterJob pj = PrinterJob.getPrinterJob();
        pj.setJobName("SelnoTra QR poster");
        pj.setPrintable((graphics, pf, idx) -> {
            if (idx > 0) {
                return Printable.NO_SUCH_PAGE;
            }
            Graphics2D gg = (Graphics2D) graphics;
            double scale = Math.min(pf.getImageableWidth() / img.getWidth(),
                    pf.getImageableHeight() / img.getHeight());
            gg.translate(pf.getImageableX(), pf.getImageableY());
            gg.scale(scale, scale);
            gg.drawImage(img, 0, 0, null);
            return Printable.PAGE_EXISTS;
        });
        // Printing starts only if the user confirms the system print dialog.
        if (pj.printDialog()) {
            try {
                pj.print();
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(this, "Print failed: " + ex.getMessage());
            }
        }
    }

    /**
     * The shared message holds the Arabic text, the English text and the customer link, one per
     * line.
     */
    private String shareMessage() {
        return "اطبع ملفاتك من جوالك قبل ما توصل! أرسل الملف واختر الخيارات، وطلبك يكون جاهز للاستلام في "
                + cfg.shopName + "\n"
                + "Send your files from your phone – they'll be ready when you arrive at "
                + cfg.shopName + "\n" + cfg.customerUrl;
    }

    /**
     * URLEncoder encodes spaces as "+", which are swapped for %20 so the chat shows real spaces. A
     * literal plus in the text is already encoded as %2B, so it is not affected.
     */
    private void shareWhatsApp() {
        try {
            Desktop.getDesktop().browse(URI.create("https://wa.me/?text="
                    + java.net.URLEncoder.encode(shareMessage(), StandardCharsets.UTF_8)
                    .replace("+", "%20")));
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(this, "Could not open WhatsApp: " + ex.getMessage());
        }
    }

    /**
     * Copies the message to the clipboard and shows the same text so staff can check it.
     */
    private void copyShareMessage() {
        Toolkit.getDefaultToolkit().getSystemClipboard()
                .setContents(new StringSelection(shareMessage()), null);
        JOptionPane.showMessageDialog(this, shareMessage());
    }

    /**
     * Before buildUi has made the button, this returns quietly. The button is hidden whenever the
     * list is empty.
     */
    private void updateUnpaidButton() {
        if (unpaidButton == null) {
            return;
        }
        unpaidButton.setText(String.format(T.t("unpaid_btn"),
                unpaidList.size(), Pricing.kwd(unpaidFils)));
        unpaidButton.setVisible(!unpaidList.isEmpty());
    }

    /**
     * Opens a modal list of unpaid jobs, each with collect and forget actions. Forget needs the
     * owner check and a yes before settling. The height is 120 plus 70 per row, capped
     * at 560: 3 rows give 330, and 7 rows would give 610 and are capped.
     */
    private void showUnpaid() {
        JDialog d = new JDialog(this, T.t("unpaid_title"), true);
        JPanel p = new JPanel(new GridLayout(0, 1, 0, 6));
        p.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        if (unpaidList.isEmpty()) {
            p.add(new JLabel(T.t("unpaid_none")));
        }
        for (Object o : unpaidList) {
            var u = Json.map(o);
            // An entry without an id gives -1, which is passed to settle unchanged.
            long id = Json.num(u, "id", -1);
            String when = DateTimeFormatter.ofPattern("dd MMM HH:mm")
                    .withZone(ZoneId.systemDefault())
                    .format(Instant.ofEpochMilli(Json.num(u, "printedAt", 0)));
            // Server-supplied text is escaped before going into the HTML label; the date comes
            // from the local formatter.
            JLabel info = new JLabel("<html><b style='font-size:16px;color:#12805c'>"
                    + esc(Json.str(u, "code")) + "</b>  " + esc(Json.str(u, "customer"))
                    + "  ·  <b>" + Pricing.kwd(Json.num(u, "fils", 0)) + " KWD</b><br>"
                    + "<span style='color:#5b7069'>" + when
                    + (Json.str(u, "phone").isEmpty() ? "" : "  ·  " + esc(Json.str(u, "phone")))
                    + "</span></html>");
            JButton collect = new JButton(T.t("collect_btn"));
            collect.setForeground(GREEN);
            collect.setFont(collect.getFont().deriveFont(Font.BOLD));
            JButton forget = new JButton(T.t("forget_btn"));
            // Both buttons close the whole dialog, so it is reopened to see the refreshed list.
            collect.addActionListener(e -> { settle(id, true); d.dispose(); });
            forget.addActionListener(e -> {
                if (!StaffDialog.ownerCheck(this)) {
                    return;
                }
                if (JOptionPane.showConfirmDialog(d, T.t("forget_btn")
                        + "?", "", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                    settle(id, false);
                    d.dispose();
                }
            });
            JPanel row = new JPanel(new BorderLayout(10, 0));
            row.add(info, BorderLayout.CENTER);
            JPanel bp = new JPanel(new FlowLayout(FlowLayout.TRAILING, 6, 0));
            bp.add(collect);
            bp.add(forget);
            row.add(bp, BorderLayout.EAST);
            row.setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createMatteBorder(0, 0, 1, 0, new Color(0xE2ECE7)),
                    BorderFactory.createEmptyBorder(6, 4, 6, 4)));
            p.add(row);
        }
        JScrollPane sp = new JScrollPane(p);
        sp.setBorder(null);
        d.setContentPane(sp);
        d.getContentPane().applyComponentOrientation(T.orientation());
        d.setSize(640, Math.min(560, 120 + unpaidList.size() * 70));
        d.setLocationRelativeTo(this);
        d.setVisible(true);
    }

    /**
     * The server returns the new unpaid list and total, which replace the local ones. Only a
     * collected settlement marks the local job collected; forget leaves the job as it was.
     */
    private void settle(long jobId, boolean collected) {
        CompletableFuture.runAsync(() -> {
            try {
                Map<String, Object> r = api.settleUnpaid(jobId, collected, staffName);
                unpaidList = new ArrayList<>(Json.list(r.get("unpaid")));
                unpaidFils = Json.num(r, "unpaidFils", 0);
                DeskJob j = jobs.get(jobId);
                if (j != null && collected) {
                    j.collected = true;
                }
                SwingUtilities.invokeLater(() -> {
                    updateUnpaidButton();
                    model.fireTableDataChanged();
                });
                status(collected ? T.t("st_COLLECTED") : "Removed from the unpaid list");
            } catch (Exception ex) {
                SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(this,
                        "Could not save: " + ex.getMessage()));
            }
        });
    }

    /**
     * "&" is replaced first so the entities added after it are not escaped a second time.
     */
    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private void copyLink() {
        Toolkit.getDefaultToolkit().getSystemClipboard()
                .setContents(new StringSelection(cfg.customerUrl), null);
        JOptionPane.showMessageDialog(this, "Copied:\n" + cfg.customerUrl
                + "\n\nYou can also share it on WhatsApp or Instagram.");
    }

    /**
     * Shows one form for printers, the PDF tool path, the cover slip, auto-print, stamping,
     * language and customer screen. Nothing changes on cancel. On OK every field is written to
     * cfg, the display is reopened, and the config is saved.
     */
    private void openSettings() {
        List<String> printers = PrintEngine.printers();
        JComboBox<String> bw = new JComboBox<>(printers.toArray(new String[0]));
        // With no B&W printer stored, the system default is preselected.
        bw.setSelectedItem(cfg.bwPrinter.isBlank() ? PrintEngine.defaultPrinter() : cfg.bwPrinter);
        List<String> colorOptions = new ArrayList<>(List.of("(same as B&W printer)"));
        colorOptions.addAll(printers);
        JComboBox<String> color = new JComboBox<>(colorOptions.toArray(new String[0]));
        color.setSelectedItem(cfg.colorPrinter.isBlank() ? colorOptions.get(0) : cfg.colorPrinter);
        JTextField sumatra = new JTextField(cfg.sumatraPath, 28);
        JButton browse = new JButton("Browse…");
        browse.addActionListener(ev -> {
            JFileChooser fc = new JFileChooser();
            if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
                sumatra.setText(fc.getSelectedFile().getAbsolutePath());
            }
        });
        JPanel sumatraRow = new JPanel(new BorderLayout(4, 0));
        sumatraRow.add(sumatra);
        sumatraRow.add(browse, BorderLayout.EAST);

        JCheckBox stamp = new JCheckBox("Print a cover slip (code + name) on top of each job",
                cfg.coverSlip);
        JCheckBox autoPaid = new JCheckBox(T.t("auto_paid"),
                cfg.autoPrintPaid);
        String[] stampVals = {"off", "first", "all"};
        JComboBox<String> stampMode = new JComboBox<>(new String[]{
                T.t("stamp_off"), T.t("stamp_first"),
                T.t("stamp_all")});
        // An unknown stored stamp mode gives indexOf -1, which becomes 0 (off).
        stampMode.setSelectedIndex(Math.max(0, java.util.Arrays.asList(stampVals).indexOf(cfg.stampMode)));
        JPanel form = new JPanel(new GridLayout(0, 1, 4, 4));
        form.add(new JLabel("Black & white printer:"));
        form.add(bw);
        form.add(new JLabel("Colour printer:"));
        form.add(color);
        // The path row is shown only when printing does not use CUPS.
        if (!PrintEngine.useCups()) {
            form.add(new JLabel("SumatraPDF.exe (free, needed for PDF):"));
            form.add(sumatraRow);
        }
        form.add(stamp);
        form.add(autoPaid);
        form.add(new JLabel(T.t("stamp_label")));
        form.add(stampMode);
        JComboBox<String> lang = new JComboBox<>(new String[]{"English", "العربية"});
        lang.setSelectedIndex("ar".equals(cfg.lang) ? 1 : 0);
        form.add(new JLabel(T.t("language") + ":"));
        form.add(lang);
        java.awt.GraphicsDevice[] screens =
                java.awt.GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();
        String[] screenNames = new String[screens.length + 1];
        screenNames[0] = "Off";
        for (int i = 0; i < screens.length; i++) {
            java.awt.Rectangle b = screens[i].getDefaultConfiguration().getBounds();
            screenNames[i + 1] = "Screen " + (i + 1) + " (" + b.width + "×" + b.height + ")";
        }
        JComboBox<String> screen = new JComboBox<>(screenNames);
        // A stored screen index that no longer exists falls back to "Off".
        screen.setSelectedIndex(cfg.displayScreen >= 0 && cfg.displayScreen < screens.length
                ? cfg.displayScreen + 1 : 0);
        form.add(new JLabel(T.t("display") + " (QR + codes, full screen):"));
        form.add(screen);
        form.add(new JLabel("Shop: " + cfg.shopName + "   ·   Server: " + cfg.serverUrl));
        if (JOptionPane.showConfirmDialog(this, form, "Settings",
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) {
            return;
        }
        cfg.bwPrinter = bw.getSelectedItem() == null ? "" : bw.getSelectedItem().toString();
        // Index 0 is "same as B&W printer" and is stored as an empty name.
        cfg.colorPrinter = color.getSelectedIndex() <= 0 ? "" : String.valueOf(color.getSelectedItem());
        cfg.sumatraPath = sumatra.getText().trim();
        cfg.coverSlip = stamp.isSelected();
        cfg.autoPrintPaid = autoPaid.isSelected();
        cfg.stampMode = stampVals[Math.max(0, stampMode.getSelectedIndex())];
        String newLang = lang.getSelectedIndex() == 1 ? "ar" : "en";
        boolean langChanged = !newLang.equals(cfg.lang);
        cfg.lang = newLang;
        // "Off" is item 0, so subtracting 1 stores -1, which openDisplay treats as no display.
        cfg.displayScreen = screen.getSelectedIndex() - 1;
        // The display is rebuilt straight away with the new screen choice, before the config is
        // saved.
        openDisplay();
        if (langChanged) {
            JOptionPane.showMessageDialog(this, "Restart SelnoTra to change the language.");
        }
        saveCfg();
        status("Settings saved");
    }

    /**
     * A failed save is reported only on the status line; the in-memory settings stay changed.
     */
    private void saveCfg() {
        try {
            cfg.save();
        } catch (IOException ex) {
            status("Could not save settings: " + ex.getMessage());
        }
    }

    Api api() {
        return api;
    }

    String shopName() {
        return cfg.shopName;
    }

    /**
     * An empty staffName means the owner is using the desk without a PIN login.
     */
    String currentStaffName() {
        return staffName.isEmpty() ? "Owner" : staffName;
    }

    String currentRole() {
        return staffRole;
    }

    boolean pinsOn() {
        return pinsOn;
    }

    String printerSummary() {
        return cfg.bwPrinter;
    }

    /**
     * Makes the next tick reload me() immediately instead of waiting for the 30-second interval.
     */
    void refreshMe() {
        lastMe = 0;
    }

    /** After the window is ready: ask for a PIN if staff PINs are on. */
    void login() {
        try {
            pinsOn = Json.bool(api.me(), "pinsOn");
        } catch (Exception ignored) {
            // tick() reports connectivity
        }
        if (!pinsOn) {
            staffName = "";
            staffRole = "owner";
            userLabel.setText("");
            return;
        }
        Map<String, Object> user = StaffDialog.login(this, api);
        if (user == null) {
            System.exit(0);
        }
        staffName = Json.str(user, "name");
        staffRole = Json.str(user, "role");
        userLabel.setText("👤 " + staffName);
    }

    /**
     * Can be called from any thread; only the label update is moved to the Swing thread.
     */
    void setUser(String name, String role) {
        staffName = name;
        staffRole = role;
        SwingUtilities.invokeLater(() -> userLabel.setText(name.isEmpty() ? "" : "👤 " + name));
    }

    /**
     * Clears the api's ownerPin before asking for a new login, and refuses if PINs are off.
     */
    private void switchUser() {
        if (!pinsOn) {
            JOptionPane.showMessageDialog(this, "Add staff and PINs first (Staff button).");
            return;
        }
        api.ownerPin = "";
        login();
    }

    /** Open/refresh the customer-facing display on the selected screen. */
    void openDisplay() {
        if (display != null) {
            display.dispose();
            display = null;
        }
        java.awt.GraphicsDevice[] screens =
                java.awt.GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();
        if (cfg.displayScreen < 0 || cfg.displayScreen >= screens.length) {
            return;
        }
        display = new CustomerDisplay(screens[cfg.displayScreen]);
        display.setShop(cfg.shopName, cfg.customerUrl);
        display.update(jobs.values());
        display.setVisible(true);
    }

    CustomerDisplay display() {
        return display;
    }

    /** Open WhatsApp with a ready-to-send message. */
    void whatsappReady(DeskJob job) {
        if (job.phone == null || job.phone.isEmpty()) {
            JOptionPane.showMessageDialog(this, "This customer did not give a mobile number.");
            return;
        }
        String owe = job.payLater && !job.collected && !job.paid && job.amount() > 0
                ? Pricing.kwd(job.amount()) : "";
        String text = cfg.shopName + ": " + job.customer + ", your print " + job.code
                + " is ready ✓" + (owe.isEmpty() ? "" : " Please pay " + owe + " KWD when you collect.")
                + "\n" + "طلبك " + job.code + " جاهز للاستلام ✓"
                + (owe.isEmpty() ? "" : " المبلغ " + owe + " د.ك يدفع عند الاستلام.");
        try {
            // Spaces are encoded as %20, as in shareWhatsApp.
            Desktop.getDesktop().browse(URI.create("https://wa.me/965" + job.phone
                    + "?text=" + java.net.URLEncoder.encode(text, StandardCharsets.UTF_8)
                    .replace("+", "%20")));
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(this, "Could not open WhatsApp: " + ex.getMessage());
        }
    }

    /** Download a newer build if one is offered and ask to restart into it. */
    private void checkUpdate() {
        try {
            String to = Updater.download(api);
            if (to != null) {
                SwingUtilities.invokeLater(() -> {
                    if (JOptionPane.showConfirmDialog(this,
                            T.t("update_ready") + "  (" + DeskConfig.APP_VERSION + " → " + to + ")",
                            "SelnoTra", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                        Updater.restart();
                    }
                });
            }
        } catch (Exception ex) {
            status("Update check: " + ex.getMessage());
        }
    }

    /** Live queue table. */
    static class JobsModel extends AbstractTableModel {
        private static final String[] COLS = {" ", T.t("col_code"),
                T.t("col_time"), T.t("col_customer"),
                T.t("col_files"), T.t("col_pages"),
                T.t("col_type"), "↔", T.t("col_kwd"),
                T.t("col_status"), T.t("col_by")};
        /**
         * Replaced as a whole by setJobs and never mutated, so row indexes stay valid until the
         * next replacement.
         */
        private List<DeskJob> rows = List.of();
        /** Jobs ticked for a bulk action (by job id). */
        final Set<Long> checked = new LinkedHashSet<>();
        Runnable onCheck = () -> {};

        void setJobs(Collection<DeskJob> all) {
            List<DeskJob> sorted = new ArrayList<>(all);
            // Waiting jobs come first, then the rest, each group newest first. For example,
            // waiting 10:05, done 10:10 and waiting 10:01 sort as 10:05 W, 10:01 W, 10:10 D.
            sorted.sort(Comparator.comparingLong((DeskJob j) -> j.status.equals("WAITING") ? 0 : 1)
                    .thenComparing(Comparator.comparingLong((DeskJob j) -> j.createdAt).reversed()));
            rows = sorted;
            Set<Long> live = new HashSet<>();
            for (DeskJob j : sorted) live.add(j.id);
            // Ticks for jobs no longer listed are dropped; retainAll is true only when something
            // was removed, and only then is the listener told.
            if (checked.retainAll(live)) {
                onCheck.run();
            }
            fireTableDataChanged();
        }

        /**
         * Returns the ticked jobs in the table's row order, not the order they were ticked.
         */
        List<DeskJob> checkedJobs() {
            List<DeskJob> out = new ArrayList<>();
            for (DeskJob j : rows) {
                if (checked.contains(j.id)) out.add(j);
            }
            return out;
        }

        /**
         * Ticks every current row or none, then repaints and notifies the listener.
         */
        void checkAll(boolean on) {
            checked.clear();
            if (on) for (DeskJob j : rows) checked.add(j.id);
            fireTableDataChanged();
            onCheck.run();
        }

        @Override
        public Class<?> getColumnClass(int c) {
            // Returning Boolean for column 0 makes JTable draw and edit it as a checkbox.
            return c == 0 ? Boolean.class : String.class;
        }

        @Override
        public boolean isCellEditable(int r, int c) {
            return c == 0;
        }

        /**
         * Only the checkbox column is stored; the tick is kept by job id so it survives
         * re-sorting.
         */
        @Override
        public void setValueAt(Object v, int r, int c) {
            if (c != 0) {
                return;
            }
            long id = rows.get(r).id;
            if (Boolean.TRUE.equals(v)) checked.add(id);
            else checked.remove(id);
            fireTableCellUpdated(r, c);
            onCheck.run();
        }

        DeskJob get(int row) {
            return rows.get(row);
        }

        @Override
        public int getRowCount() {
            return rows.size();
        }

        @Override
        public int getColumnCount() {
            return COLS.length;
        }

        @Override
        public String getColumnName(int c) {
            return COLS[c];
        }

        /**
         * Column 0 is the tick state; other columns are shifted by one before the switch. Unknown
         * pages show "?", a negative amount shows "–" and a changed price gets " *". Column 9
         * (case 8) is status: a paid waiting job shows PAID, and a DONE pay-later job shows
         * COLLECTED or NOTPAID.
         */
        @Override
        public Object getValueAt(int r, int c) {
            DeskJob j = rows.get(r);
            if (c == 0) {
                return checked.contains(j.id);
            }
            return switch (c - 1) {
                case 0 -> j.code;
                case 1 -> HM.format(Instant.ofEpochMilli(j.createdAt));
                case 2 -> j.status.equals("WAITING") && j.arriveMin > 0
                        ? j.customer + "  → " + j.arriveText() : j.customer;
                case 3 -> j.fileSummary() + (j.extras.isEmpty() ? "" : "  + " + j.extrasSummary());
                case 4 -> (j.selectedPages() > 0 ? j.selectedPages() : "?") + " × " + j.copies;
                case 5 -> j.color ? T.t("colour") : T.t("bw");
                case 6 -> j.duplex ? T.t("both") : T.t("one");
                case 7 -> (j.amount() >= 0 ? Pricing.kwd(j.amount()) : "–") + (j.priceChanged ? " *" : "");
                case 9 -> j.approvedBy;
                default -> j.status.equals("WAITING") && j.paid
                        ? T.t("st_PAID")
                        : j.status.equals("DONE") && j.payLater
                        ? T.t(j.collected ? "st_COLLECTED" : "st_NOTPAID")
                        : T.t("st_" + j.status);
            };
        }
    }

    /** Colours the status cell and bolds it. */
    static class StatusRenderer extends DefaultTableCellRenderer {
        @Override
        public Component getTableCellRendererComponent(JTable t, Object value, boolean sel,
                boolean foc, int row, int col) {
            super.getTableCellRendererComponent(t, value, sel, foc, row, col);
            setFont(getFont().deriveFont(Font.BOLD));
            String s = String.valueOf(value);
            if (!sel) {
                if (s.equals(T.t("st_WAITING"))) {
                    setForeground(AMBER);
                } else if (s.equals(T.t("st_DONE")) || s.equals(T.t("st_PAID"))) {
                    setForeground(GREEN);
                } else if (s.equals(T.t("st_FAILED")) || s.equals(T.t("st_REJECTED"))) {
                    setForeground(RED);
                } else {
                    setForeground(BLUE);
                }
            }
            return this;
        }
    }

    /** First run: shop name + owner mobile -> shop key + customer QR link. */
    static boolean setup(DeskConfig cfg) {
        while (true) {
            JTextField name = new JTextField(cfg.shopName, 24);
            JTextField mobile = new JTextField(10);
            JTextField server = new JTextField(cfg.serverUrl, 24);
            JPanel p = new JPanel(new GridLayout(0, 1, 4, 4));
            p.add(new JLabel("Welcome to SelnoTra!"));
            p.add(new JLabel("Shop name (customers will see this):"));
            p.add(name);
            p.add(new JLabel("Owner mobile number:"));
            p.add(mobile);
            p.add(new JLabel("Server (leave as it is):"));
            p.add(server);
            if (JOptionPane.showConfirmDialog(null, p, "SelnoTra setup",
                    JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE)
                    != JOptionPane.OK_OPTION) {
                return false;
            }
            cfg.shopName = name.getText().trim();
            // Trailing slashes are removed so later paths join with exactly one slash.
            cfg.serverUrl = server.getText().trim().replaceAll("/+$", "");
            try {
                // Registration uses a client with an empty key, since the shop has no key yet.
                Map<String, Object> res = new Api(cfg.serverUrl, "")
                        .register(cfg.shopName, mobile.getText().trim());
                cfg.shopKey = Json.str(res, "shopKey");
                cfg.customerUrl = Json.str(res, "customerUrl");
                cfg.bwPrinter = PrintEngine.defaultPrinter();
                cfg.save();
                JOptionPane.showMessageDialog(null, "Your shop is ready!\n\nCustomer link: "
                        + cfg.customerUrl
                        + "\n\nNext: open Prices to set your prices,"
                        + " and print the QR poster.");
                return true;
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(null, "Could not create the shop:\n"
                        + ex.getMessage(), "SelnoTra", JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * Sets the system look and feel, lets the updater start a newer build and stop here, then does
     * everything else on the Swing thread. Config and setup come before the window, and login
     * comes after it is visible, so the PIN dialog has a shown parent.
     */
    public static void main(String[] args) {
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception ignored) {
            // default L&F is fine
        }
        // If a newer build has been downloaded, run it instead of this one.
        if (Updater.runNewestIfAny(args)) {
            return;
        }
        SwingUtilities.invokeLater(() -> {
            DeskConfig cfg = DeskConfig.load();
            T.ar = "ar".equals(cfg.lang);
            if (!cfg.registered() && !setup(cfg)) {
                System.exit(0);
            }
            ShopApp app = new ShopApp(cfg);
            app.setVisible(true);
            app.login();
            // The display opens only after login, using the screen stored in the config.
            app.openDisplay();
            if (!PrintEngine.pdfReady(cfg)) {
                JOptionPane.showMessageDialog(app, "To print PDF files, install SumatraPDF"
                        + " (free) from sumatrapdfreader.org\nand check its path in Settings."
                        + " Photos print without it.", "SelnoTra", JOptionPane.INFORMATION_MESSAGE);
            }
        });
    }
}
