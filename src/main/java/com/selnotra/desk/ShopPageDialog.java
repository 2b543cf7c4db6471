/*
 * The owner's editor for the customer page: a notice at the top, the opening hours for each day
 * of the week (Sunday first) and the shop logo. Its starting values come from the last me() reply.
 * Save sends the notice and hours in one call; the logo is uploaded or removed at once, when its
 * button is pressed. After any change the app reloads the shop data.
 */
package com.selnotra.desk;

import com.selnotra.common.Json;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.filechooser.FileNameExtensionFilter;

/** Notice, opening hours and logo of the shop's customer page. */
public class ShopPageDialog extends JDialog {

    /**
     * Kept so the logo buttons and Save can call the server and then have the app reload its shop
     * data.
     */
    private final ShopApp app;
    private final JLabel logoView = new JLabel();

    /**
     * Modal, so the owner finishes here before returning to the main window; logo holds the
     * current logo's bytes, or null when there is none.
     */
    public ShopPageDialog(ShopApp app, Map<String, Object> me, byte[] logo) {
        super(app, T.t("shop_page"), true);
        this.app = app;

        // Forty columns wide; Json.str gives "" when the reply has no notice, so the field starts
        // empty.
        JTextField notice = new JTextField(Json.str(me, "notice"), 40);
        JPanel top = new JPanel(new GridLayout(0, 1, 2, 2));
        top.add(new JLabel(T.t("page_message")));
        top.add(notice);
        top.add(new JLabel("<html><span style='color:#5b7069'>" + T.t("page_message_eg") + "</span></html>"));

        // One row per day, Sunday first; a day the server has not sent starts open 08:00–22:00.
        JCheckBox hoursOn = new JCheckBox(T.t("use_hours"), Json.bool(me, "hoursOn"));
        List<Object> saved = Json.list(me.get("hours"));
        // Index 0 must be Sunday to match the order saved in "hours", and the list must hold at
        // least seven names or the loop below runs past its end.
        String[] days = T.t("days").split(",");
        JCheckBox[] open = new JCheckBox[7];
        JTextField[] from = new JTextField[7], to = new JTextField[7];
        // Four columns and as many rows as needed: the header row, then one row per day; the blank
        // label fills the corner above the day names.
        JPanel grid = new JPanel(new GridLayout(0, 4, 6, 2));
        grid.add(new JLabel(""));
        grid.add(new JLabel(T.t("open_day")));
        grid.add(new JLabel(T.t("from")));
        grid.add(new JLabel(T.t("to")));
        for (int d = 0; d < 7; d++) {
            // An entry that is not a map comes back from Json.map as an empty map, so it gets all
            // three defaults too.
            Map<String, Object> h = d < saved.size() ? Json.map(saved.get(d)) : Json.of("open", true);
            // containsKey is checked first because Json.bool alone would read a missing "open" as
            // false; for example {"from":"09:00"} gives open, 09:00 to 22:00.
            open[d] = new JCheckBox("", h.containsKey("open") ? Json.bool(h, "open") : true);
            from[d] = new JTextField(h.containsKey("from") ? Json.str(h, "from") : "08:00", 5);
            to[d] = new JTextField(h.containsKey("to") ? Json.str(h, "to") : "22:00", 5);
            grid.add(new JLabel(days[d]));
            grid.add(open[d]);
            grid.add(from[d]);
            grid.add(to[d]);
        }
        JPanel hours = new JPanel(new BorderLayout(0, 4));
        hours.setBorder(BorderFactory.createTitledBorder(T.t("hours_title_app")));
        hours.add(hoursOn, BorderLayout.NORTH);
        hours.add(grid, BorderLayout.CENTER);
        hours.add(new JLabel("<html><span style='color:#5b7069'>" + T.t("hours_hint") + "</span></html>"),
                BorderLayout.SOUTH);

        JButton choose = new JButton(T.t("choose_logo"));
        choose.addActionListener(e -> chooseLogo());
        JButton remove = new JButton(T.t("remove_logo"));
        // The logo is removed on the server at once, not on Save, so Cancel does not bring it
        // back.
        remove.addActionListener(e -> {
            try {
                app.api().deleteLogo();
                showLogo(null);
                app.refreshMe();
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(this, "Could not save: " + ex.getMessage());
            }
        });
        JPanel logoPanel = new JPanel(new FlowLayout(FlowLayout.LEADING, 8, 4));
        logoPanel.setBorder(BorderFactory.createTitledBorder(T.t("logo")));
        logoPanel.add(logoView);
        logoPanel.add(choose);
        logoPanel.add(remove);
        // Called before the content pane is set, so the label already holds its icon or text when
        // the dialog is laid out.
        showLogo(logo);

        JButton save = new JButton(T.t("save"));
        save.addActionListener(e -> {
            String text = notice.getText().trim();
            // The limit is counted after trimming; a longer notice shows the message label and
            // returns, leaving the dialog open with the user's edits.
            if (text.length() > 200) {
                JOptionPane.showMessageDialog(this, T.t("page_message"));
                return;
            }
            // Always seven entries in the same Sunday-first order as the rows; times are trimmed
            // but not checked here, and the week is sent even when hours are switched off.
            List<Object> week = new ArrayList<>();
            for (int d = 0; d < 7; d++)
                week.add(Json.of("open", open[d].isSelected(), "from", from[d].getText().trim(),
                        "to", to[d].getText().trim()));
            try {
                // The notice, the hours switch and the week go in one call, so a failure leaves
                // none of them half saved here.
                app.api().setPage(text, hoursOn.isSelected(), week);
                app.status(T.t("saved_page"));
                // Reloaded before closing so the main window shows the new page; dispose runs only
                // on success, so an error keeps the dialog and its edits.
                app.refreshMe();
                dispose();
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(this, "Could not save: " + ex.getMessage());
            }
        });
        JButton cancel = new JButton(T.t("cancel"));
        cancel.addActionListener(e -> dispose());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.TRAILING));
        buttons.add(cancel);
        buttons.add(save);

        JPanel middle = new JPanel(new BorderLayout(0, 8));
        middle.add(hours, BorderLayout.CENTER);
        middle.add(logoPanel, BorderLayout.SOUTH);
        JPanel root = new JPanel(new BorderLayout(0, 8));
        root.setBorder(BorderFactory.createEmptyBorder(10, 12, 10, 12));
        root.add(top, BorderLayout.NORTH);
        root.add(middle, BorderLayout.CENTER);
        root.add(buttons, BorderLayout.SOUTH);
        setContentPane(root);
        // Applied after every child is added because it walks the existing component tree; the
        // LEADING and TRAILING flows then follow a right-to-left language too.
        getContentPane().applyComponentOrientation(T.orientation());
        pack();
        setLocationRelativeTo(app);
    }

    /**
     * Only the file name extension is filtered; the whole file is read and uploaded as it is, and
     * the preview is shown only after the server accepts it.
     */
    private void chooseLogo() {
        JFileChooser fc = new JFileChooser();
        fc.setFileFilter(new FileNameExtensionFilter("PNG / JPEG", "png", "jpg", "jpeg"));
        if (fc.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return;
        try {
            byte[] data = Files.readAllBytes(fc.getSelectedFile().toPath());
            app.api().uploadLogo(data);
            showLogo(data);
            app.refreshMe();
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(this, "Could not save: " + ex.getMessage());
        }
    }

    /** Shows the logo 80 pixels high, or the no-logo text. */
    private void showLogo(byte[] data) {
        // ImageIO.read returns null for data it cannot decode, and an exception lands in the same
        // no-logo state.
        BufferedImage img = null;
        try {
            if (data != null) img = ImageIO.read(new ByteArrayInputStream(data));
        } catch (Exception ignored) {
            // shown as no logo
        }
        if (img == null) {
            logoView.setIcon(null);
            logoView.setText(T.t("no_logo"));
        } else {
            logoView.setText("");
            // A width of -1 keeps the aspect ratio, so a 200 × 100 logo shows as 160 × 80.
            logoView.setIcon(new ImageIcon(img.getScaledInstance(-1, 80, Image.SCALE_SMOOTH)));
        }
        // Packing again lets the dialog grow or shrink with the new icon or text.
        pack();
    }
}
