/*
 * Modal dialog for the notify_new_orders setting, which OrdersPanel.loadOrders reads on every
 * load. The checkbox starts ticked only when the stored value equals "true" ignoring case. An
 * unset key or a failed read therefore shows it unticked. Save writes the box state through the
 * shared Save/Cancel row.
 */
package com.fennovio.ui;

import com.fennovio.db.DatabaseManager;
import com.fennovio.util.Translator;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * Whether a refresh that brings new orders says how many arrived.
 */
public class NotificationSettingsDialog extends JDialog {
    static final String SETTING_KEY = "notify_new_orders";

    public NotificationSettingsDialog(Frame parent) {
        super(parent, Translator.get("Notification Settings"), true);
        JPanel root = new JPanel(new BorderLayout(0, 16));
        root.setBackground(new Color(0x1A1A2E));
        root.setBorder(new EmptyBorder(24, 28, 24, 28));

        JCheckBox notifyBox = new JCheckBox(Translator.get("Notify me when new orders arrive"),
                "true".equalsIgnoreCase(DatabaseManager.getInstance().getSetting(SETTING_KEY)));
        notifyBox.setFont(new Font("Segoe UI", Font.PLAIN, 13));
        notifyBox.setForeground(new Color(0xDFE6E9));
        notifyBox.setOpaque(false);
        root.add(notifyBox, BorderLayout.CENTER);

        // String.valueOf gives lowercase "true" or "false", which both this dialog and OrdersPanel
        // compare case-insensitively.
        root.add(FolderSettingsDialog.saveCancelRow(this,
                () -> DatabaseManager.getInstance().setSetting(SETTING_KEY, String.valueOf(notifyBox.isSelected()))),
                BorderLayout.SOUTH);

        setContentPane(root);
        pack();
        setLocationRelativeTo(parent);
    }
}
