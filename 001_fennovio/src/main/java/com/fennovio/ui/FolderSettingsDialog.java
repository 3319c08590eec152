/*
 * Modal dialog that edits the projects_folder setting, plus two static helpers shared with the
 * other settings dialogs. getProjectsDir resolves the folder for callers such as the download
 * code, and saveCancelRow builds the shared button row. The text field starts from getProjectsDir,
 * so opening the dialog creates the default folder when it is missing. Save stores the trimmed
 * field text, which the next getProjectsDir call reads back.
 */
package com.fennovio.ui;

import com.fennovio.db.DatabaseManager;
import com.fennovio.util.StorageUtil;
import com.fennovio.util.Translator;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

/**
 * Chooses the folder that downloaded projects are unpacked into.
 */
public class FolderSettingsDialog extends JDialog {
    /**
     * Package-private so the same key is used by every reader and writer in this package.
     */
    static final String SETTING_KEY = "projects_folder";

    /**
     * The saved folder, or data/projects under the storage folder while none is saved; it is made
     * when missing.
     */
    public static File getProjectsDir() {
        String saved = DatabaseManager.getInstance().getSetting(SETTING_KEY);
        // A blank saved value counts as unset. For example, a field of spaces trims to an empty
        // string on Save, and this line then falls back to the default folder.
        File dir = (saved != null && !saved.isBlank()) ? new File(saved) : new File(StorageUtil.getDataDir(), "projects");
        if (!dir.exists()) dir.mkdirs();
        return dir;
    }

    /**
     * Cancel and Save for the settings dialogs; Save runs onSave, then both close the dialog.
     */
    static JPanel saveCancelRow(JDialog dialog, Runnable onSave) {
        JButton cancelBtn = new JButton(Translator.get("Cancel"));
        ApiSettingsDialog.styleButton(cancelBtn, new Color(0x2C3E50));
        cancelBtn.addActionListener(e -> dialog.dispose());
        JButton saveBtn = new JButton(Translator.get("Save"));
        ApiSettingsDialog.styleButton(saveBtn, new Color(0x2980B9));
        // onSave runs before dispose, inside the same click; Cancel closes without touching any
        // setting.
        saveBtn.addActionListener(e -> {
            onSave.run();
            dialog.dispose();
        });
        JPanel btnRow = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        btnRow.setOpaque(false);
        btnRow.add(cancelBtn);
        btnRow.add(saveBtn);
        return btnRow;
    }

    public FolderSettingsDialog(Frame parent) {
        super(parent, Translator.get("Folders"), true);
        JPanel root = new JPanel(new BorderLayout(0, 12));
        root.setBackground(new Color(0x1A1A2E));
        root.setBorder(new EmptyBorder(24, 28, 24, 28));

        JLabel label = new JLabel(Translator.get("Projects folder"));
        label.setFont(new Font("Segoe UI", Font.BOLD, 12));
        label.setForeground(new Color(0x95A5A6));
        root.add(label, BorderLayout.NORTH);

        // Calling getProjectsDir here means merely opening the dialog can create the default
        // folder on disk.
        JTextField folderField = new JTextField(getProjectsDir().getAbsolutePath(), 36);
        folderField.setFont(new Font("Segoe UI", Font.PLAIN, 13));
        JButton browseBtn = new JButton(Translator.get("Browse..."));
        ApiSettingsDialog.styleButton(browseBtn, new Color(0x0F3460));
        browseBtn.addActionListener(e -> {
            // The chooser opens at whatever path is currently typed, even if it was never saved.
            JFileChooser chooser = new JFileChooser(folderField.getText());
            chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
                folderField.setText(chooser.getSelectedFile().getAbsolutePath());
            }
        });
        JPanel fieldRow = new JPanel(new BorderLayout(8, 0));
        fieldRow.setOpaque(false);
        fieldRow.add(folderField, BorderLayout.CENTER);
        fieldRow.add(browseBtn, BorderLayout.EAST);
        root.add(fieldRow, BorderLayout.CENTER);

        // The path is stored as typed, without checking that it exists; getProjectsDir creates it
        // on its next call.
        root.add(saveCancelRow(this, () -> DatabaseManager.getInstance().setSetting(SETTING_KEY, folderField.getText().trim())),
                BorderLayout.SOUTH);

        setContentPane(root);
        pack();
        setLocationRelativeTo(parent);
    }
}
