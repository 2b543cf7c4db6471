/*
 * Drives the desk window end to end against a stub shop server. A one-time setup registers a shop
 * through the real first-run dialogs, and then most tests place orders on the server and work the
 * live window. They find Swing components, set values and press buttons, then check table cells,
 * the server's records and the print spool directory. Every touch of the UI goes through edt so it
 * runs on the event dispatch thread, and every wait goes through await, which polls for up to
 * twenty seconds. Clicks that open modal dialogs are queued with invokeLater, and the test thread
 * then finds and answers those dialogs by polling the open windows. All tests share one server,
 * one config object and one window, so printersAsSetUp puts the printer options back before each
 * test.
 */
package com.selnotra.desk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selnotra.common.Json;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stub.ShopServer;

/** The desk's jobs, run through ShopApp's own window against the shop server stand-in. */
class DeskJobsTest {
    /**
     * Started once for the whole class and stopped in stop; tests also read and edit its shop
     * records directly, some while holding its lock.
     */
    static ShopServer server;
    /**
     * Text after the last slash of the saved customer URL, for example sahara-print from a URL
     * ending /s/sahara-print; used to look the shop up on the stub and to place orders.
     */
    static String slug;
    /**
     * The same config object the window was built with; tests change its printer and option fields
     * in place before acting, so a test's edits are visible to the window.
     */
    static DeskConfig cfg;
    static ShopApp app;
    /**
     * Client holding the shop key from setup, used to check what the server holds without going
     * through the window.
     */
    static Api api;

    /**
     * Message text of the error pane shown when setup is tried with a blank name; start fills it
     * for the first test to check.
     */
    static String refused;

    /** Job 1, first-run setup, as ShopApp.main runs it; the rest of the tests use the shop it makes. */
    @BeforeAll
    static void start() throws Exception {
        // Points user.home at a fresh temporary directory before any config is loaded, so the run
        // does not share files with the real home directory; the stub's updates folder also lives
        // there.
        Path home = Files.createTempDirectory("desk-home");
        System.setProperty("user.home", home.toString());
        server = ShopServer.start(0, home.resolve("updates"));
        // Clears the spool directory named by LP_STUB_OUT, deepest paths first so each directory
        // is empty by the time it is deleted; a missing directory makes walk throw an IOException,
        // which is ignored.
        try (var old = Files.walk(Path.of(System.getenv("LP_STUB_OUT")))) {
            old.sorted(java.util.Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
        } catch (java.io.IOException none) {
            // nothing printed yet
        }
        cfg = DeskConfig.load();
        // Null until setup returns, which await treats as not done yet.
        AtomicReference<Boolean> done = new AtomicReference<>();
        // Setup shows modal dialogs, so it is queued on the event thread rather than run through
        // edt; the loop below answers those dialogs from the test thread.
        SwingUtilities.invokeLater(() -> done.set(ShopApp.setup(cfg)));
        // The first pass enters a blank name: isBlank is true for " ", so the loop waits for the
        // Could not create pane and keeps its text. The second pass uses a real name and waits for
        // the ready pane.
        for (String name : List.of(" ", "Sahara Print")) {
            JOptionPane form = pane("Shop name");
            edt(() -> {
                // Fields are filled by position: name, a number, then the stub's URL with a
                // trailing slash.
                List<JTextField> f = all(form, JTextField.class);
                f.get(0).setText(name);
                f.get(1).setText("55512345");
                f.get(2).setText(ApiTest.url(server) + "/");
                return null;
            });
            answer(form, JOptionPane.OK_OPTION);
            JOptionPane reply = pane(name.isBlank() ? "Could not create" : "Your shop is ready");
            if (name.isBlank()) refused = String.valueOf(reply.getMessage());
            answer(reply, JOptionPane.OK_OPTION);
        }
        // A false result keeps await polling, so setup must return true within twenty seconds or
        // the run fails with timed out.
        assertTrue(await(done::get));
        slug = cfg.customerUrl.substring(cfg.customerUrl.lastIndexOf('/') + 1);
        // Marks the shop paid until one day, 86,400,000 ms, from now.
        server.shopBySlug(slug).paidUntil = System.currentTimeMillis() + 86_400_000L;
        api = new Api(cfg.serverUrl, cfg.shopKey);
        // Set before the window is built; bwPrinter is left as setup saved it, which the first
        // test expects to be Office_BW.
        cfg.colorPrinter = "Photo_Color";
        // Built, shown and logged in on the event thread; every later test works this one window.
        app = edt(() -> new ShopApp(cfg));
        edt(() -> { app.setVisible(true); app.login(); return null; });
    }

    @Test
    void firstRunSetupRegistersAndSavesTheShop() {
        assertTrue(refused.contains("Enter the shop name"), refused);
        // load reads the config back from disk, so these checks cover what setup saved rather than
        // the in-memory cfg.
        DeskConfig saved = DeskConfig.load();
        assertEquals(cfg.shopKey, saved.shopKey);
        assertTrue(saved.registered());
        // The expected slug is the shop name in lower case with the space turned into a hyphen.
        assertEquals(ApiTest.url(server) + "/s/sahara-print", saved.customerUrl);
        assertEquals("Office_BW", saved.bwPrinter);
    }

    @AfterAll
    static void stop() {
        // Disposing every window also closes any dialog a failing test left open.
        edt(() -> { for (Window w : Window.getWindows()) w.dispose(); return null; });
        server.stop();
    }

    /* ---------- helpers ---------- */

    static <T> T edt(Callable<T> c) {
        // Runs c directly when already on the event thread, since invokeAndWait from there throws
        // an Error; otherwise invokeAndWait blocks until c finishes. Checked exceptions, inside or
        // outside, come back wrapped in RuntimeException.
        AtomicReference<T> out = new AtomicReference<>();
        try {
            if (SwingUtilities.isEventDispatchThread()) return c.call();
            SwingUtilities.invokeAndWait(() -> { try { out.set(c.call()); } catch (Exception e) { throw new RuntimeException(e); } });
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return out.get();
    }

    /**
     * Polls s every 100 ms for up to 20,000 ms and returns the first value that is neither null
     * nor Boolean.FALSE, so a Boolean supplier waits for true and any other waits for non-null. On
     * timeout it throws AssertionError, which fails the test.
     */
    static <T> T await(Supplier<T> s) {
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; ) {
            T v = s.get();
            if (v != null && !Boolean.FALSE.equals(v)) return v;
            try { Thread.sleep(100); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        throw new AssertionError("timed out");
    }

    /**
     * Depth-first search in component order; a match that is itself a container is searched as
     * well, so nested panels and panes are included.
     */
    static <T extends Component> List<T> all(Container c, Class<T> type) {
        List<T> out = new ArrayList<>();
        for (Component k : c.getComponents()) {
            if (type.isInstance(k)) out.add(type.cast(k));
            if (k instanceof Container kc) out.addAll(all(kc, type));
        }
        return out;
    }

    /**
     * Matches the text exactly; if no button matches, orElseThrow throws NoSuchElementException
     * and the test fails.
     */
    static AbstractButton button(Container c, String text) {
        return all(c, AbstractButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().orElseThrow();
    }

    /** Clicks later, so a modal dialog it opens does not hold the test. */
    static void click(Container c, String text) {
        // doClick on the event thread would block inside any modal dialog it opens, so it is
        // queued, leaving the test thread free to answer that dialog.
        AbstractButton b = edt(() -> button(c, text));
        SwingUtilities.invokeLater(b::doClick);
    }

    /**
     * Each poll scans all windows on the event thread; returning null keeps await waiting until a
     * showing matching dialog appears.
     */
    static JDialog dialog(Predicate<JDialog> p) {
        return await(() -> edt(() -> {
            for (Window w : Window.getWindows())
                if (w.isShowing() && w instanceof JDialog d && p.test(d)) return d;
            return null;
        }));
    }

    /** The JOptionPane on screen whose text holds the words. */
    static JOptionPane pane(String words) {
        // A dialog matches when it holds an option pane and either the first pane's message or any
        // label's text contains the words; labels are checked because a message given as
        // components or an array does not show its words through String.valueOf.
        return all(dialog(d -> !all(d, JOptionPane.class).isEmpty()
                && String.valueOf(all(d, JOptionPane.class).get(0).getMessage()).contains(words)
                || !all(d, JOptionPane.class).isEmpty() && all(d, javax.swing.JLabel.class).stream()
                .anyMatch(l -> String.valueOf(l.getText()).contains(words))), JOptionPane.class).get(0);
    }

    /**
     * Setting the value closes the pane's dialog and is what the code that showed it reads back,
     * as if that button had been pressed.
     */
    static void answer(JOptionPane p, int value) {
        edt(() -> { p.setValue(value); return null; });
    }

    /**
     * Waits until the jobs model holds a job with this code and returns it; model rows are read,
     * not view rows.
     */
    static DeskJob row(String code) {
        return await(() -> edt(() -> {
            ShopApp.JobsModel m = (ShopApp.JobsModel) all(app.getContentPane(), JTable.class).get(0).getModel();
            for (int r = 0; r < m.getRowCount(); r++) if (m.get(r).code.equals(code)) return m.get(r);
            return null;
        }));
    }

    /**
     * Places the order on the stub for the test shop and returns the job code from the reply.
     */
    static String order(Map<String, Object> o) throws Exception {
        return Json.str(ApiTest.order(server, slug, o), "code");
    }

    /**
     * The trailing space in the prefix stops one code from matching the popup of a longer code
     * that begins with it.
     */
    static JDialog popup(String code) {
        return dialog(d -> d.getTitle().startsWith("New job " + code + " "));
    }

    static Object cell(String code, int col) {
        // Returns null at once if no view row has the code in column 1; it does not wait. A
        // negative col renders column 9, the status column, and returns its text colour instead of
        // a value.
        return edt(() -> {
            JTable t = all(app.getContentPane(), JTable.class).get(0);
            for (int r = 0; r < t.getRowCount(); r++)
                if (t.getValueAt(r, 1).equals(code)) return col < 0 ? t.prepareRenderer(t.getCellRenderer(r, 9), r, 9).getForeground() : t.getValueAt(r, col);
            return null;
        });
    }

    static String status(String code) {
        // Waits until the job has left WAITING and PRINTING, then returns that final status.
        return await(() -> List.of("WAITING", "PRINTING").contains(row(code).status) ? null : row(code).status);
    }

    /**
     * File-name order is kept, so a test can read the spool records in sequence; a missing
     * directory gives an empty list.
     */
    static List<String> printed() throws Exception {
        Path out = Path.of(System.getenv("LP_STUB_OUT"));
        List<String> jobs = new ArrayList<>();
        if (Files.isDirectory(out)) try (var l = Files.list(out)) {
            for (Path f : l.sorted().toList()) if (f.toString().endsWith(".job")) jobs.add(Files.readString(f));
        }
        return jobs;
    }

    static List<String> printedFor(String code) throws Exception {
        // Matching title= with the code and a space keeps out other jobs and test pages.
        return printed().stream().filter(j -> j.contains("title=" + code + " ")).toList();
    }

    @Test
    void liveQueueShowsANewOrderAndTheTilesCountIt() throws Exception {
        // Two copies of a three-page file, which the pages column is expected to show as 3 × 2.
        Map<String, Object> placed = ApiTest.order(server, slug, Json.of("customer", "Mona", "copies", 2L, "files", List.of(ApiTest.pdf("cv.pdf", 3))));
        String code = Json.str(placed, "code");
        row(code);
        // Column 4 shows the file name followed by more text, so only the first word is compared.
        assertEquals("cv.pdf", String.valueOf(cell(code, 4)).split(" ")[0]);
        assertEquals("3 × 2", cell(code, 5));
        // The price column must show the server's quoted amount in fils, formatted by the shared
        // pricing code.
        assertEquals(com.selnotra.common.Pricing.kwd(Json.num(placed, "quotedFils", -1)), cell(code, 8));
        assertEquals(T.t("st_WAITING"), cell(code, 9));
        // A waiting job's status text is expected in amber.
        assertEquals(ShopApp.AMBER, cell(code, -1));
        // Tile 3 is taken as the waiting count. It must settle to the number of WAITING jobs the
        // server lists, which includes jobs from earlier tests since the shop is shared; a reply
        // without a list gives -1, which no tile text matches.
        ReportsPanel.Tile waiting = edt(() -> all(app.getContentPane(), ReportsPanel.Tile.class).get(3));
        await(() -> edt(() -> waiting.value.getText().equals(String.valueOf(
                api.jobsSince(0).get("jobs") instanceof List<?> l ? l.stream().filter(o -> Json.str(Json.map(o), "status").equals("WAITING")).count() : -1))));
        // The popup is closed with later so it does not stay open over later tests.
        click(popup(code), T.t("later"));
    }

    @Test
    void approvalPopupApprovesAtAChangedPricePaysLaterOrRejects() throws Exception {
        // Each order raises its own popup, found by its title and answered in turn.
        String a = order(Json.of("customer", "Ali", "files", List.of(ApiTest.pdf("a.pdf", 1)))),
               b = order(Json.of("customer", "Badr", "files", List.of(ApiTest.pdf("b.pdf", 1)))),
               c = order(Json.of("customer", "Carla", "files", List.of(ApiTest.pdf("c.pdf", 1))));
        JDialog d = popup(a);
        // The popup's first text field is the price; 0.250 is typed before approving, and the
        // server must then hold 250 fils.
        edt(() -> { all(d, JTextField.class).get(0).setText("0.250"); return null; });
        click(d, T.t("money_print"));
        click(popup(b), T.t("pay_later_print"));
        click(popup(c), T.t("reject"));
        answer(pane("Reject"), JOptionPane.YES_OPTION);
        assertEquals("DONE", status(a));
        assertTrue(String.valueOf(cell(a, 8)).startsWith("0.250"), String.valueOf(cell(a, 8)));
        assertEquals("DONE", status(b));
        // A job printed on pay later is DONE, but its status cell shows the not-paid text.
        assertEquals(T.t("st_NOTPAID"), cell(b, 9));
        assertEquals("REJECTED", status(c));
        assertTrue(ApiTest.job(api, row(b).id).payLater);
        assertEquals(250, ApiTest.job(api, row(a).id).amount());

        // The server rejects this job while its popup is still open, so approving must fail and
        // leave the row as it was.
        String gone = order(Json.of("customer", "Dima", "files", List.of(ApiTest.pdf("d.pdf", 1))));
        JDialog late = popup(gone);
        Map<String, Object> j = server.shopBySlug(slug).jobs.get(row(gone).id);
        // The status is edited under the server's lock but changed is not called yet, and the row
        // is expected to stay WAITING until it is.
        synchronized (server) { j.put("status", "REJECTED"); }
        click(late, T.t("money_print"));
        answer(pane("Could not approve " + gone), JOptionPane.OK_OPTION);
        assertEquals("WAITING", row(gone).status);
        // Once changed publishes the edit, the row must move to REJECTED.
        synchronized (server) { server.shopBySlug(slug).changed(j); }
        assertEquals("REJECTED", status(gone));
    }

    /**
     * Runs before every test because tests edit the shared cfg; it also serves as clean-up when
     * called at the end of the settings test.
     */
    @BeforeEach
    void printersAsSetUp() {
        cfg.bwPrinter = "Office_BW";
        cfg.colorPrinter = "Photo_Color";
        cfg.coverSlip = false;
        cfg.autoPrintPaid = false;
        cfg.sizePrinter.clear();
        cfg.sizeTray.clear();
    }

    /** Ticks the rows of the codes, or clears every tick when tick is false. */
    static void pick(boolean tick, String... codes) {
        // With tick false, the model's checkAll clears every row first; then each row whose code
        // column matches is ticked in column 0, so pick(false) with no codes only clears.
        edt(() -> {
            JTable t = all(app.getContentPane(), JTable.class).get(0);
            if (!tick) ((ShopApp.JobsModel) t.getModel()).checkAll(false);
            for (int r = 0; r < t.getRowCount(); r++)
                if (List.of(codes).contains(t.getValueAt(r, 1))) t.setValueAt(true, r, 0);
            return null;
        });
    }

    @Test
    void printSendsStampedFilesAndSlipToTheSizesPrinterAndAFailedPrintCanBeReprinted() throws Exception {
        // Sends the test file's A4 size to the colour printer's tray 2 and turns the cover slip
        // on, so the spool must show the slip first and then the file on that printer.
        cfg.coverSlip = true;
        cfg.sizePrinter.put("A4", "Photo_Color");
        cfg.sizeTray.put("A4", "Tray2");
        // Base64 data of the same one-page test file, decoded below to give its unstamped size.
        byte[] original = Json.str(ApiTest.pdf("cv.pdf", 1), "data").getBytes();
        String code = order(Json.of("customer", "Dana", "files", List.of(ApiTest.pdf("cv.pdf", 1))));
        click(popup(code), T.t("money_print"));
        assertEquals("DONE", status(code));
        List<String> jobs = printedFor(code);
        assertEquals(2, jobs.size());
        assertTrue(jobs.get(0).contains("title=" + code + " slip"), jobs.get(0));
        assertTrue(jobs.get(1).contains("printer=Photo_Color") && jobs.get(1).contains("InputSlot=Tray2"), jobs.get(1));
        // The greedy (?s).* takes the run of non-space text after the last file= as the spooled
        // file's name in the spool directory.
        Path file = Path.of(System.getenv("LP_STUB_OUT"), jobs.get(1).replaceAll("(?s).*file=(\\S+).*", "$1"));
        // A spooled file larger than the original is taken as the sign that the stamp was added.
        assertTrue(Files.size(file) > java.util.Base64.getDecoder().decode(original).length, "stamped");

        cfg.sizePrinter.clear();
        cfg.coverSlip = false;
        // Pointing black and white at Unplugged is expected to make this print fail with an error
        // pane and a FAILED status, both on screen and on the server.
        cfg.bwPrinter = "Unplugged";
        String bad = order(Json.of("customer", "Eid", "files", List.of(ApiTest.pdf("x.pdf", 1))));
        click(popup(bad), T.t("money_print"));
        answer(pane("could not print"), JOptionPane.OK_OPTION);
        assertEquals("FAILED", status(bad));
        assertEquals("FAILED", ApiTest.job(api, row(bad).id).status);
        cfg.bwPrinter = "Office_BW";
        // With the working printer back, the failed job is ticked and printed again after
        // confirmation; ticks are then cleared so later bulk actions start from none.
        pick(true, bad);
        click(app.getContentPane(), T.t("print_again"));
        answer(pane("again?"), JOptionPane.YES_OPTION);
        pick(false);
        // status would return at once on the earlier final FAILED, so the wait here is for DONE
        // itself.
        assertEquals("DONE", await(() -> row(bad).status.equals("DONE") ? "DONE" : null));
        assertTrue(printedFor(bad).get(0).contains("printer=Office_BW"));
    }

    @Test
    void paidOrderPrintsByItselfWhenAutoPrintIsOn() throws Exception {
        // With auto print on, a job marked paid on the server must print once with no button
        // pressed.
        cfg.autoPrintPaid = true;
        Map<String, Object> placed = ApiTest.order(server, slug, Json.of("customer", "Fay", "files", List.of(ApiTest.pdf("f.pdf", 1))));
        ShopServer.Shop shop = server.shopBySlug(slug);
        synchronized (server) {
            // jobs is keyed by the numeric id from the order reply; changed publishes the edit to
            // the desk.
            Map<String, Object> j = shop.jobs.get(Json.num(placed, "id", 0));
            j.put("paid", true);
            shop.changed(j);
        }
        String code = Json.str(placed, "code");
        assertEquals("DONE", status(code));
        assertEquals(1, printedFor(code).size());
    }

    @Test
    void previewDownloadsTheFilesAndBulkActionsWorkOnTickedJobs() throws Exception {
        String a = order(Json.of("customer", "Gus", "files", List.of(ApiTest.pdf("g.pdf", 1)))),
               b = order(Json.of("customer", "Hala", "files", List.of(ApiTest.pdf("h.pdf", 1)))),
               c = order(Json.of("customer", "Iman", "files", List.of(ApiTest.pdf("i.pdf", 1)))),
               d = order(Json.of("customer", "Jad", "files", List.of(ApiTest.pdf("j.pdf", 1))));
        // Each popup is closed with later so all four jobs stay WAITING for the bulk actions.
        for (String code : List.of(a, b, c, d)) click(popup(code), T.t("later"));
        pick(true, a);
        click(app.getContentPane(), T.t("preview"));
        Path tmp = Path.of(System.getProperty("java.io.tmpdir"));
        // Waits for a non-empty preview file whose name starts with the code and file number 1;
        // opening it is expected to fail here, and that error pane is dismissed.
        await(() -> { try (var l = Files.list(tmp)) {
            return l.anyMatch(f -> f.getFileName().toString().startsWith("selnotra-preview-" + a + "-1-") && f.toFile().length() > 0);
        } catch (Exception e) { return false; } });
        answer(pane("Could not open the file"), JOptionPane.OK_OPTION);
        // a is still ticked from the preview, so approving counts two orders.
        pick(true, b);
        click(app.getContentPane(), T.t("approve_print"));
        answer(pane("Print 2 orders?"), JOptionPane.YES_OPTION);
        // a and b stay ticked but are now done, so the reject prompt counts only c and d.
        pick(true, c, d);
        click(app.getContentPane(), T.t("reject"));
        answer(pane("Reject 2 orders?"), JOptionPane.YES_OPTION);
        assertEquals(List.of("DONE", "DONE", "REJECTED", "REJECTED"), List.of(status(a), status(b), status(c), status(d)));
    }

    /**
     * Size of the unpaid list in the account reply; failures become unchecked so it can be used
     * inside await.
     */
    static int unpaidOnServer() {
        try { return Json.list(api.me().get("unpaid")).size(); } catch (Exception e) { throw new RuntimeException(e); }
    }

    @Test
    void unpaidListCollectsAndForgets() throws Exception {
        String a = order(Json.of("customer", "Kim", "files", List.of(ApiTest.pdf("k.pdf", 1)))),
               b = order(Json.of("customer", "Lina", "files", List.of(ApiTest.pdf("l.pdf", 1))));
        // status is awaited for both so the pay-later jobs are done before any count is read.
        click(popup(a), T.t("pay_later_print"));
        click(popup(b), T.t("pay_later_print"));
        status(a);
        status(b);
        // refreshMe reloads the account so the button starting with Not paid yet can appear.
        edt(() -> { app.refreshMe(); return null; });
        AbstractButton unpaid = await(() -> edt(() -> all(app.getContentPane(), AbstractButton.class).stream()
                .filter(x -> x.isVisible() && x.getText().startsWith("Not paid yet")).findFirst().orElse(null)));
        SwingUtilities.invokeLater(unpaid::doClick);
        JDialog list = dialog(x -> x.getTitle().equals(T.t("unpaid_title")));
        // The count is taken once the list is open and before collecting, so both expected drops
        // are measured from here.
        int before = unpaidOnServer();
        click(list, T.t("collect_btn"));
        await(() -> unpaidOnServer() == before - 1);
        edt(() -> { app.refreshMe(); return null; });
        SwingUtilities.invokeLater(unpaid::doClick);
        // Reopening must give a new dialog, so the earlier one is excluded.
        JDialog again = dialog(x -> x.getTitle().equals(T.t("unpaid_title")) && x != list);
        click(again, T.t("forget_btn"));
        // Forgetting needs a yes answer, after which the count drops by one more.
        answer(pane(T.t("forget_btn") + "?"), JOptionPane.YES_OPTION);
        await(() -> unpaidOnServer() == before - 2);
    }

    /**
     * Account reply from the server, with failures made unchecked for use inside lambdas.
     */
    static Map<String, Object> me() {
        try { return api.me(); } catch (Exception e) { throw new RuntimeException(e); }
    }

    /** Fills the text field (or PIN field) of the option pane whose text holds the words, then presses OK. */
    static void type(String words, String text) {
        // A password field extends JTextField, so the first text field found may be the PIN field.
        JOptionPane p = pane(words);
        edt(() -> { all(p, JTextField.class).get(0).setText(text); return null; });
        answer(p, JOptionPane.OK_OPTION);
    }

    /** Picks the file in the file chooser on screen. */
    static void choose(Path file) {
        // setSelectedFile plus approveSelection closes the chooser as if the user had picked the
        // file.
        javax.swing.JFileChooser fc = all(dialog(d -> !all(d, javax.swing.JFileChooser.class).isEmpty()), javax.swing.JFileChooser.class).get(0);
        edt(() -> { fc.setSelectedFile(file.toFile()); fc.approveSelection(); return null; });
    }

    @Test
    void staffGetPinsLogInSwitchAndNeedTheOwnerForPrices() throws Exception {
        // Row 0 gets PIN 1234 and an added row gets a staff name and PIN 5678; column 0 is taken
        // as the name and column 2 as the PIN.
        click(app.getContentPane(), T.t("staff"));
        JOptionPane form = pane("Each person gets a PIN");
        edt(() -> {
            JTable t = all(form, JTable.class).get(0);
            button(form, "+ Add staff").doClick();
            t.setValueAt("1234", 0, 2);
            t.setValueAt("Ali", 1, 0);
            t.setValueAt("5678", 1, 2);
            return null;
        });
        answer(form, JOptionPane.OK_OPTION);
        // Waits until both the server and the window report PINs as on.
        await(() -> Json.bool(me(), "pinsOn") && app.pinsOn());
        click(app.getContentPane(), T.t("prices_sizes"));
        // Opening prices now asks for the owner PIN; the owner's 1234 passes and the dialog is
        // cancelled.
        type(T.t("owner_pin"), "1234");
        click(dialog(d -> d.getTitle().equals("Prices & sizes")), "Cancel");
        // login shows a modal PIN prompt, so it is queued; 0000 must be refused before the staff
        // PIN logs in as staff.
        SwingUtilities.invokeLater(app::login);
        type(T.t("enter_pin"), "0000");
        answer(pane(T.t("wrong_pin")), JOptionPane.OK_OPTION);
        type(T.t("enter_pin"), "5678");
        await(() -> app.currentStaffName().equals("Ali"));
        assertEquals("staff", app.currentRole());
        click(app.getContentPane(), T.t("prices_sizes"));
        // A staff PIN at the owner prompt is refused with a further pane holding the same words,
        // which is then dismissed.
        type(T.t("owner_pin"), "5678");
        answer(pane(T.t("owner_pin")), JOptionPane.OK_OPTION);
        click(app.getContentPane(), T.t("switch_user"));
        type(T.t("enter_pin"), "1234");
        await(() -> app.currentRole().equals("owner"));
        assertEquals("Owner", app.currentStaffName());
        click(app.getContentPane(), T.t("prices_sizes"));
        click(dialog(d -> d.getTitle().equals("Prices & sizes")), "Cancel");
        // Clean-up: clears the staff list through the API with the owner PIN, then resets the
        // window to the owner so later tests see no PIN prompts.
        api.ownerPin = "1234";
        api.setStaff("1234", List.of());
        edt(() -> { app.refreshMe(); app.setUser("", "owner"); return null; });
        await(() -> !app.pinsOn());
    }

    @Test
    void knetIsSwitchedOnWithATapKeyAndOff() {
        // First turns the option on with a test key, then off with an empty key, each time waiting
        // for the server's knetOn flag to match.
        for (boolean on : List.of(true, false)) {
            click(app.getContentPane(), "KNET");
            JOptionPane p = pane("Tap secret key");
            edt(() -> {
                all(p, javax.swing.JCheckBox.class).get(0).setSelected(on);
                all(p, JTextField.class).get(0).setText(on ? "sk_test_123" : "");
                return null;
            });
            answer(p, JOptionPane.OK_OPTION);
            await(() -> Json.bool(me(), "knetOn") == on);
        }
    }

    @Test
    void pricesAndSizesSaveTheCatalogThePrintersAndPrintATestPage() throws Exception {
        click(app.getContentPane(), T.t("prices_sizes"));
        JDialog d = dialog(x -> x.getTitle().equals("Prices & sizes"));
        // Row 0's price becomes 0.040, and row 1 is switched on with a printer and tray and then
        // selected for the test page; the last text field takes 0.200. The checks below read these
        // as 40 fils for bwFils, 200 for minFils, and row 1 as A3.
        edt(() -> {
            JTable docs = all(d, JTable.class).get(0);
            docs.setValueAt("0.040", 0, 2);
            docs.setValueAt(true, 1, 0);
            docs.setValueAt("Photo_Color", 1, 4);
            docs.setValueAt("Tray3", 1, 5);
            docs.setRowSelectionInterval(1, 1);
            all(d, JTextField.class).get(all(d, JTextField.class).size() - 1).setText("0.200");
            return null;
        });
        click(d, "Print test page for selected row");
        // The selected row's test page must reach the spool with its title, tray and printer.
        await(() -> { try { return printed().stream().anyMatch(j -> j.contains("title=Test A3") && j.contains("InputSlot=Tray3")
                && j.contains("printer=Photo_Color")); } catch (Exception e) { return false; } });
        click(d, "Save");
        await(() -> Json.num(Json.map(me().get("prices")), "minFils", 0) == 200);
        assertEquals(40, Json.num(Json.map(me().get("prices")), "bwFils", 0));
        assertTrue(Json.bool(Json.map(Json.list(Json.map(me().get("catalog")).get("doc")).get(1)), "on"));
        // The size-to-printer choice is read back from the config on disk.
        assertEquals("Photo_Color", DeskConfig.load().sizePrinter.get("A3"));
    }

    @Test
    void shopPageSavesNoticeHoursAndLogoAndBusyIsSent() throws Exception {
        // A blank 60×30 PNG is written out as the logo to upload.
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(60, 30, java.awt.image.BufferedImage.TYPE_INT_RGB);
        Path logo = Files.createTempFile("logo", ".png");
        javax.imageio.ImageIO.write(img, "png", logo.toFile());
        click(app.getContentPane(), T.t("shop_page"));
        JDialog d = dialog(x -> x.getTitle().equals(T.t("shop_page")));
        click(d, T.t("choose_logo"));
        choose(logo);
        await(() -> Json.bool(me(), "hasLogo"));
        click(d, T.t("remove_logo"));
        await(() -> !Json.bool(me(), "hasLogo"));
        // Field 0 is the notice, the first checkbox turns hours on, and field 2 is taken as the
        // first hours row's closing time.
        edt(() -> {
            all(d, JTextField.class).get(0).setText("Closed Friday morning");
            all(d, javax.swing.JCheckBox.class).get(0).setSelected(true);
            all(d, JTextField.class).get(2).setText("21:00");
            return null;
        });
        click(d, T.t("save"));
        await(() -> Json.str(me(), "notice").equals("Closed Friday morning"));
        assertTrue(Json.bool(me(), "hoursOn"));
        assertEquals("21:00", Json.str(Json.map(Json.list(me().get("hours")).get(0)), "to"));
        javax.swing.JComboBox<?> busy = edt(() -> all(app.getContentPane(), javax.swing.JComboBox.class).get(0));
        // Index 2 of the first combo box is expected to send 30 busy minutes; index 0 is then
        // selected again.
        edt(() -> { busy.setSelectedIndex(2); return null; });
        await(() -> Json.num(me(), "busyMin", 0) == 30);
        edt(() -> { busy.setSelectedIndex(0); return null; });
        // Clean-up on the server directly: empty notice, hours off, same hours list.
        api.ownerPin = "";
        api.setPage("", false, Json.list(me().get("hours")));
    }
    /**
     * Decodes with zxing's reader and its try-harder hint; if no code is found it throws, which
     * fails the test.
     */
    static String decodeQr(java.awt.image.BufferedImage img) throws Exception {
        int w = img.getWidth(), h = img.getHeight();
        var src = new com.google.zxing.RGBLuminanceSource(w, h, img.getRGB(0, 0, w, h, null, 0, w));
        return new com.google.zxing.qrcode.QRCodeReader().decode(new com.google.zxing.BinaryBitmap(
                new com.google.zxing.common.HybridBinarizer(src)), Map.of(com.google.zxing.DecodeHintType.TRY_HARDER, true)).getText();
    }

    @Test
    void reportsShowThePeriodAndExportAWorkbook() throws Exception {
        String code = order(Json.of("customer", "Nada", "files", List.of(ApiTest.pdf("n.pdf", 1))));
        click(popup(code), T.t("money_print"));
        status(code);
        // Tab 1 is taken as the reports tab.
        edt(() -> { all(app.getContentPane(), javax.swing.JTabbedPane.class).get(0).setSelectedIndex(1); return null; });
        ReportsPanel r = await(() -> edt(() -> all(app.getContentPane(), ReportsPanel.class).stream().findFirst().orElse(null)));
        // The week is checked against a server report running from the latest Sunday up to today
        // in the zone used here.
        click(r, T.t("period_week"));
        Map<String, Object> totals = Json.map(api.report(java.time.LocalDate.now(java.time.ZoneId.of("Asia/Kuwait"))
                .with(java.time.temporal.TemporalAdjusters.previousOrSame(java.time.DayOfWeek.SUNDAY)), java.time.LocalDate.now(java.time.ZoneId.of("Asia/Kuwait"))).get("totals"));
        // The first tile must show sales as the formatted amount followed by the currency suffix.
        String sales = com.selnotra.common.Pricing.kwd(Json.num(totals, "salesFils", 0)) + " KWD";
        ReportsPanel.Tile tile = edt(() -> all(r, ReportsPanel.Tile.class).get(0));
        await(() -> edt(() -> tile.value.getText().equals(sales)));
        // dayEndLines has no report to read until the week's load is in
        List<String> lines = await(() -> edt(() -> { try { return r.dayEndLines(); } catch (NullPointerException loading) { return null; } }));
        assertTrue(lines.stream().anyMatch(l -> l.contains(com.selnotra.common.Pricing.kwd(Json.num(totals, "salesFils", 0)))));
        // The chooser gets a name without an extension, and the export is expected to write
        // week.xlsx beside it.
        Path file = Files.createTempDirectory("report").resolve("week");
        click(r, T.t("export_excel"));
        choose(file);
        Path xlsx = file.resolveSibling("week.xlsx");
        await(() -> Files.exists(xlsx) && xlsx.toFile().length() > 0);
        try (var wb = new org.dhatim.fastexcel.reader.ReadableWorkbook(xlsx.toFile())) {
            var sheets = wb.getSheets().toList();
            // The first four sheets must come in this order, and the Jobs sheet must hold the code
            // at cell index 2 of some row.
            assertEquals(List.of("Summary", "Days", "Jobs", "Staff"), sheets.stream().limit(4).map(x -> x.getName()).toList());
            assertTrue(sheets.get(2).read().stream().anyMatch(row -> code.equals(row.getCellText(2))));
        }
        click(r, T.t("period_custom"));
        // The custom range puts From after To, so the panel must show a load error; export must
        // then open no chooser.
        for (String[] ask : new String[][] {{"From", "2026-12-10"}, {"To (", "2026-12-01"}}) {
            JOptionPane p = pane(ask[0]);
            // setInputValue fills in the input pane's answer before the OK value closes it.
            edt(() -> { p.setInputValue(ask[1]); p.setValue(JOptionPane.OK_OPTION); return null; });
        }
        await(() -> edt(() -> all(r, javax.swing.JLabel.class).stream().anyMatch(l -> String.valueOf(l.getText()).startsWith("Could not load report"))));
        click(r, T.t("export_excel"));
        assertTrue(edt(() -> java.util.Arrays.stream(Window.getWindows()).noneMatch(w -> w.isShowing()
                && w instanceof JDialog d && !all(d, javax.swing.JFileChooser.class).isEmpty())), "the week's figures are not exported under the new dates");
        // Returns to tab 0 so later tests find the jobs table first.
        edt(() -> { all(app.getContentPane(), javax.swing.JTabbedPane.class).get(0).setSelectedIndex(0); return null; });
    }

    @Test
    void qrPosterLinkAndShareMessagesCarryTheCustomerLink() throws Exception {
        // The first label with an icon is taken as the on-screen QR code; the icon is painted into
        // an image and decoded.
        javax.swing.Icon icon = edt(() -> all(app.getContentPane(), javax.swing.JLabel.class).stream()
                .filter(l -> l.getIcon() != null).findFirst().orElseThrow().getIcon());
        var onScreen = new java.awt.image.BufferedImage(icon.getIconWidth(), icon.getIconHeight(), java.awt.image.BufferedImage.TYPE_INT_RGB);
        var g = onScreen.createGraphics();
        icon.paintIcon(null, g, 0, 0);
        g.dispose();
        assertEquals(cfg.customerUrl, decodeQr(onScreen));
        Path poster = Files.createTempDirectory("poster").resolve("poster.png");
        // The saved poster and the copied link must carry the same customer URL as the on-screen
        // code.
        click(app.getContentPane(), T.t("save_poster"));
        choose(poster);
        answer(pane("Saved:"), JOptionPane.OK_OPTION);
        assertEquals(cfg.customerUrl, decodeQr(javax.imageio.ImageIO.read(poster.toFile())));
        click(app.getContentPane(), T.t("copy_link"));
        answer(pane("Copied:"), JOptionPane.OK_OPTION);
        assertEquals(cfg.customerUrl, edt(() -> java.awt.Toolkit.getDefaultToolkit().getSystemClipboard()
                .getData(java.awt.datatransfer.DataFlavor.stringFlavor)));
        click(app.getContentPane(), T.t("copy_share"));
        answer(pane("Send your files from your phone"), JOptionPane.OK_OPTION);
        String code = order(Json.of("customer", "Omar", "files", List.of(ApiTest.pdf("o.pdf", 1))));
        click(popup(code), T.t("later"));
        DeskJob job = row(code);
        // whatsappReady shows a modal pane, so it is queued; a job without a mobile number must
        // produce the error pane.
        SwingUtilities.invokeLater(() -> app.whatsappReady(job));
        answer(pane("did not give a mobile number"), JOptionPane.OK_OPTION);
    }

    @Test
    void customerDisplayShowsTheQrAndCodesOnTheSecondScreen() throws Exception {
        // The last screen is chosen, which on a one-screen machine is index 0; the display must
        // cover that screen's bounds.
        var screens = java.awt.GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();
        cfg.displayScreen = screens.length - 1;
        String code = order(Json.of("customer", "Rana", "files", List.of(ApiTest.pdf("r.pdf", 1))));
        JDialog popup = popup(code);
        edt(() -> { app.openDisplay(); return null; });
        CustomerDisplay d = app.display();
        assertEquals(screens[screens.length - 1].getDefaultConfiguration().getBounds(), edt(d::getBounds));
        var img = new java.awt.image.BufferedImage(800, 480, java.awt.image.BufferedImage.TYPE_INT_RGB);
        // The display is painted into an 800×480 image so its QR code can be decoded.
        edt(() -> { d.paintDisplay(img.createGraphics(), 800, 480); return null; });
        assertEquals(cfg.customerUrl, decodeQr(img));
        click(popup, T.t("later"));
        // displayScreen is set back to -1 and the display reopened, so later tests start from that
        // setting.
        cfg.displayScreen = -1;
        edt(() -> { app.openDisplay(); return null; });
    }

    @Test
    void settingsSavePrintersSlipAutoPrintStampLanguageAndScreen() throws Exception {
        click(app.getContentPane(), T.t("settings"));
        JOptionPane form = pane("Black & white printer:");
        edt(() -> {
            // Boxes 0 and 1 swap the printers, box 2 is expected to save stamp mode as all, box 3
            // the language as ar, and box 4 takes the last screen; every checkbox is ticked so
            // slip and auto print save as true.
            var boxes = all(form, javax.swing.JComboBox.class);
            boxes.get(0).setSelectedItem("Photo_Color");
            boxes.get(1).setSelectedItem("Office_BW");
            boxes.get(2).setSelectedIndex(2);
            boxes.get(3).setSelectedIndex(1);
            boxes.get(4).setSelectedIndex(boxes.get(4).getItemCount() - 1);
            all(form, javax.swing.JCheckBox.class).forEach(b -> b.setSelected(true));
            return null;
        });
        answer(form, JOptionPane.OK_OPTION);
        // A language change asks for a restart; the saved file is then polled until its lang reads
        // ar.
        answer(pane("Restart SelnoTra"), JOptionPane.OK_OPTION);
        DeskConfig saved = await(() -> { DeskConfig c = DeskConfig.load(); return c.lang.equals("ar") ? c : null; });
        assertEquals(List.of("Photo_Color", "Office_BW", "all", true, true),
                List.of(saved.bwPrinter, saved.colorPrinter, saved.stampMode, saved.coverSlip, saved.autoPrintPaid));
        assertEquals(java.awt.GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices().length - 1, saved.displayScreen);
        assertTrue(edt(() -> app.display() != null && app.display().isShowing()));
        // Puts back English, no display screen and the default printers, saves them so later loads
        // from disk agree, then reopens the display with that setting.
        cfg.lang = "en";
        cfg.displayScreen = -1;
        printersAsSetUp();
        cfg.save();
        edt(() -> { app.openDisplay(); return null; });
    }
}
