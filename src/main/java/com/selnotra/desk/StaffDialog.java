/*
 * Swing dialogs that gate the desk app behind staff PINs, edit the staff list and change KNET
 * payment settings. They share the Api object's ownerPin field. login and ownerCheck set it after
 * the server accepts a PIN whose role is owner, and manage passes it back to setStaff. manage and
 * knet call ownerCheck first and stop if it fails. On success they save through the api and call
 * refreshMe so the app reloads its state.
 */
package com.selnotra.desk;

import com.selnotra.common.Json;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.table.DefaultTableModel;

/** PIN lock + staff management + KNET settings for the desk app (owner-only where it matters). */
public final class StaffDialog {
    private StaffDialog() {}

    /** Modal PIN login. Returns the staff login result, or null if cancelled or on an unexpected error. */
    static Map<String, Object> login(Component parent, Api api) {
        // Loops so a rejected PIN reprompts with a fresh field, while cancel and unexpected errors
        // leave the loop by returning null.
        while (true) {
            JPasswordField pin = new JPasswordField(8);
            JPanel p = new JPanel(new GridLayout(0, 1, 4, 4));
            p.add(new JLabel(T.t("enter_pin")));
            p.add(pin);
            // Focus can only be requested once the field is showing, so the listener waits until
            // the dialog adds it and the user can type straight away.
            pin.addAncestorListener(new AncestorListener() {
                public void ancestorAdded(AncestorEvent e) { pin.requestFocusInWindow(); }
                public void ancestorRemoved(AncestorEvent e) {}
                public void ancestorMoved(AncestorEvent e) {}
            });
            int res = JOptionPane.showConfirmDialog(parent, p, "SelnoTra", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
            // Only OK_OPTION goes on; Cancel and closing the window both return null.
            if (res != JOptionPane.OK_OPTION) return null;
            try {
                Map<String, Object> login = api.staffLogin(new String(pin.getPassword()));
                // owners keep their PIN on the api for owner-only calls; everyone else clears it
                if ("owner".equals(Json.str(login, "role"))) api.ownerPin = new String(pin.getPassword()); else api.ownerPin = "";
                return login;
            } catch (Api.ApiException e) {
                // A 401 shows the wrong-PIN text and any other status shows the server message;
                // either way the loop asks again.
                JOptionPane.showMessageDialog(parent, e.status == 401 ? T.t("wrong_pin") : e.getMessage());
            } catch (Exception e) {
                JOptionPane.showMessageDialog(parent, e.getMessage());
                return null;
            }
        }
    }

    /** Asks for the owner PIN before a sensitive action. True if PINs are off, the signed-in owner's PIN is held, or the owner PIN was verified. */
    static boolean ownerCheck(ShopApp app) {
        // Skips the prompt when PINs are off or the signed-in owner's PIN is already on the api.
        if (!app.pinsOn() || ("owner".equals(app.currentRole()) && !app.api().ownerPin.isBlank())) return true;
        JPasswordField pin = new JPasswordField(8);
        JPanel p = new JPanel(new GridLayout(0, 1, 4, 4));
        p.add(new JLabel(T.t("owner_pin")));
        p.add(pin);
        if (JOptionPane.showConfirmDialog(app, p, "SelnoTra", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) return false;
        try {
            Map<String, Object> r = app.api().staffLogin(new String(pin.getPassword()));
            // A valid PIN whose role is not owner is refused, and ownerPin is left as it was.
            if (!"owner".equals(Json.str(r, "role"))) { JOptionPane.showMessageDialog(app, T.t("owner_pin")); return false; }
            // Stored so later owner-only calls such as setStaff in manage can send it.
            app.api().ownerPin = new String(pin.getPassword());
            return true;
        } catch (Exception e) {
            // As in login, only a 401 is a wrong PIN; any other failure shows its own message, or
            // the offline text when it has none, as a refused connection does.
            JOptionPane.showMessageDialog(app, e instanceof Api.ApiException a && a.status == 401 ? T.t("wrong_pin")
                    : e.getMessage() != null ? e.getMessage() : T.t("offline"));
            return false;
        }
    }

    /** Owner-only staff editor. */
    static void manage(ShopApp app) {
        if (!ownerCheck(app)) return;

        // Model column indices stay 0 to 3 for the whole method, even after the id column is
        // hidden from the view.
        DefaultTableModel m = new DefaultTableModel(new Object[]{"Name", "Role (owner/staff)", "New PIN (4-8 digits, empty = keep)", "id"}, 0);
        try {
            for (Object o : Json.list(app.api().staffList().get("staff"))) {
                Map<String, Object> s = Json.map(o);
                m.addRow(new Object[]{Json.str(s, "name"), Json.str(s, "role"), "", Json.str(s, "id")});
            }
        } catch (Exception e) { JOptionPane.showMessageDialog(app, e.getMessage()); return; }
        // With no staff yet, a blank-id owner row is offered so the first save creates an owner.
        if (m.getRowCount() == 0) m.addRow(new Object[]{"Owner", "owner", "", ""});
        JTable table = new JTable(m);
        table.setRowHeight(26);
        // Commits a half-typed cell when focus moves to the OK button.
        table.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
        table.getColumnModel().getColumn(1).setCellEditor(new DefaultCellEditor(new JComboBox<>(new String[]{"owner", "staff"})));
        // hide the id column
        table.removeColumn(table.getColumnModel().getColumn(3));

        JButton add = new JButton("+ Add staff");
        add.addActionListener(e -> m.addRow(new Object[]{"", "staff", "", ""}));
        JButton remove = new JButton("Remove selected");
        // getSelectedRow returns a view index; with no sorter set it equals the model row that
        // removeRow expects.
        remove.addActionListener(e -> { int r = table.getSelectedRow(); if (r >= 0) m.removeRow(r); });
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT)); buttons.add(add); buttons.add(remove);

        JPanel root = new JPanel(new BorderLayout(0, 8));
        root.add(new JLabel("<html><div style='width:460px'>Each person gets a PIN. The app asks for it at start, and reports show who approved each job and who changed prices. Only an owner can change prices, staff and KNET. Remove everyone to stop using PINs.</div></html>"), BorderLayout.NORTH);
        JScrollPane sp = new JScrollPane(table); sp.setPreferredSize(new Dimension(520, 200));
        root.add(sp, BorderLayout.CENTER);
        root.add(buttons, BorderLayout.SOUTH);

        if (JOptionPane.showConfirmDialog(app, root, T.t("staff"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) return;
        // Pushes any open edit into the model before rows are read, otherwise the last typed value
        // would be lost.
        if (table.isEditing()) table.getCellEditor().stopCellEditing();
        List<Map<String, Object>> out = new ArrayList<>();
        for (int r = 0; r < m.getRowCount(); r++) {
            String name = String.valueOf(m.getValueAt(r, 0)).trim();
            // Blank names drop the row, which is how a person is removed. String.valueOf(null)
            // gives "null", so null cells are skipped, as is a name typed as "null".
            if (name.isEmpty() || name.equals("null")) continue;
            // An empty PIN is sent as "" (keep the current PIN) and a new row sends an empty id.
            out.add(Json.of("name", name, "role", String.valueOf(m.getValueAt(r, 1)), "pin", String.valueOf(m.getValueAt(r, 2)).trim(), "id", String.valueOf(m.getValueAt(r, 3))));
        }
        // Sends the full list in one call, so rows left out of it are removed, authorised by the
        // owner PIN kept from login or ownerCheck.
        try { app.api().setStaff(app.api().ownerPin, out); app.status("Staff saved"); app.refreshMe(); }
        catch (Exception e) { JOptionPane.showMessageDialog(app, "Could not save: " + e.getMessage()); }
    }

    /** KNET settings (owner-only). */
    static void knet(ShopApp app, boolean enabled) {
        if (!ownerCheck(app)) return;
        JCheckBox on = new JCheckBox("Let customers pay online with KNET (money goes to your Tap account)", enabled);
        JPasswordField key = new JPasswordField(30);
        JPanel p = new JPanel(new GridLayout(0, 1, 4, 4));
        p.add(on);
        p.add(new JLabel("Tap secret key (sk_live_\u2026) \u2013 leave empty to keep the saved key:"));
        p.add(key);
        p.add(new JLabel("<html><div style='width:420px;color:#5b7069'>Get the key from your Tap Payments dashboard. Test first with an sk_test_ key. The key is stored only on the server and never shown again.</div></html>"));
        if (JOptionPane.showConfirmDialog(app, p, "KNET", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) return;
        // The key is trimmed, and an empty key goes to the server as "", which the label says
        // keeps the saved key.
        try { app.api().setKnet(on.isSelected(), new String(key.getPassword()).trim()); app.status("KNET settings saved"); app.refreshMe(); }
        catch (Exception e) { JOptionPane.showMessageDialog(app, "Could not save: " + e.getMessage()); }
    }
}
