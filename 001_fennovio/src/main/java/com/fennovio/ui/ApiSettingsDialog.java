/*
 * A modal Swing dialog that lets the user enter an API URL and key, prefilled from stored
 * settings, and tests them before storing anything. On Save, onSave rejects blank fields, disables
 * the dialog and starts a SwingWorker that writes the values into ApiClient's static API_URL and
 * API_KEY, then fetches orders off the event thread. In done(), a successful response persists
 * both settings, sets saved and savedUrl, passes the orders to the callback and disposes the
 * dialog. A failed response or a thrown exception puts the previous static values back and shows
 * an error. Because those static fields are shared, other code reading them while the request runs
 * sees the values under test.
 */
package com.fennovio.ui;

import com.fennovio.api.ApiClient;
import com.fennovio.db.DatabaseManager;
import com.fennovio.model.Order;
import com.fennovio.util.Translator;
import com.fennovio.util.Util;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;

/**
 * Modal dialog for configuring and testing the API URL.
 *
 * Usage:
 *   ApiSettingsDialog dlg = new ApiSettingsDialog(parentFrame, (url, orders) -> {
 *       // called on EDT after a successful save, with freshly loaded orders
 *   });
 *   dlg.setVisible(true);   // blocks until Save or Cancel
 */
public class ApiSettingsDialog extends JDialog {

    // ── Config ────────────────────────────────────────────────────────────────
    static final String SETTING_KEY = "apiurl";
    /**
     * The settings keys are read in the constructor to prefill the fields, and written only after
     * a successful test.
     */
    static final String SETTING_KEY_API = "apikey";

    // ── Callback interface ────────────────────────────────────────────────────
    public interface SaveCallback {
        /**
         * Called on the EDT once the API URL has been saved and orders loaded.
         * @param url    The newly saved URL
         * @param orders The order list returned by the API test
         */
        void onSaved(String url, List<Order> orders);
    }

    // ── Instance fields ───────────────────────────────────────────────────────
    private final JTextField apiUrlField;
    private final JTextField apiKeyField;
    /**
     * Stays false on Cancel, on a failed test and on a connection error; only the success branch
     * in done() sets it.
     */
    private boolean saved = false;
    /**
     * Null unless the success branch ran, so callers can tell a cancelled dialog apart.
     */
    private String savedUrl = null;

    // ── Colours ──────────────────────────────────────────────────────────────
    private static final Color BG = new Color(0x1A1A2E);
    private static final Color BG_INPUT = new Color(0x12172A);
    private static final Color FG_MAIN = new Color(0xDFE6E9);
    private static final Color FG_LABEL = new Color(0x95A5A6);
    private static final Color ACCENT = new Color(0x0F3460);
    private static final Color BTN_COLOR = new Color(0x2980B9);

    // ── Constructor ───────────────────────────────────────────────────────────
    public ApiSettingsDialog(Frame parent, SaveCallback callback) {
        // Passing true makes the dialog modal, so setVisible(true) blocks the caller until
        // dispose() is called.
        super(parent, Translator.get("API Settings"), true);
        setBackground(BG);
        setResizable(false);

        // ── Root panel ───────────────────────────────────────────────────────
        JPanel root = new JPanel(new BorderLayout(0, 0));
        root.setBackground(BG);
        root.setBorder(new EmptyBorder(28, 32, 28, 32));

        // ── Title ────────────────────────────────────────────────────────────
        JLabel title = new JLabel(Translator.get("API Configuration"));
        title.setFont(new Font("Segoe UI", Font.BOLD, 18));
        title.setForeground(FG_MAIN);
        title.setBorder(new EmptyBorder(0, 0, 16, 0));
        root.add(title, BorderLayout.NORTH);

        // ── Form panel ───────────────────────────────────────────────────────
        JPanel form = new JPanel();
        form.setLayout(new BoxLayout(form, BoxLayout.Y_AXIS));
        form.setBackground(BG);

        // Hint label
        JTextArea hint = new JTextArea(
                Translator.get("The API URL is found on your WordPress admin panel.\n" +
                        "Please copy your API URL from there and paste it here, then click Save."));
        hint.setFont(new Font("Segoe UI", Font.PLAIN, 13));
        hint.setForeground(FG_LABEL);
        hint.setBackground(BG);
        hint.setEditable(false);
        hint.setWrapStyleWord(true);
        hint.setLineWrap(true);
        hint.setFocusable(false);
        hint.setBorder(null);
        hint.setAlignmentX(Component.LEFT_ALIGNMENT);
        form.add(hint);

        form.add(Box.createVerticalStrut(16));

        // Label
        JLabel urlLabel = new JLabel(Translator.get("API URL"));
        urlLabel.setFont(new Font("Segoe UI", Font.BOLD, 12));
        urlLabel.setForeground(FG_LABEL);
        urlLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        form.add(urlLabel);

        form.add(Box.createVerticalStrut(6));

        // Text field
        String existing = DatabaseManager.getInstance().getSetting(SETTING_KEY);
        // A missing setting becomes an empty field; 36 columns sets the preferred width that
        // pack() uses.
        apiUrlField = new JTextField(existing != null ? existing : "", 36);
        apiUrlField.setBackground(BG_INPUT);
        apiUrlField.setForeground(FG_MAIN);
        apiUrlField.setCaretColor(FG_MAIN);
        apiUrlField.setFont(new Font("Segoe UI", Font.PLAIN, 13));
        apiUrlField.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(ACCENT, 1),
                new EmptyBorder(8, 10, 8, 10)));
        apiUrlField.setAlignmentX(Component.LEFT_ALIGNMENT);
        // Unbounded width with a 42-pixel height lets the vertical BoxLayout stretch the field
        // sideways without growing it taller.
        apiUrlField.setMaximumSize(new Dimension(Integer.MAX_VALUE, 42));
        form.add(apiUrlField);

        form.add(Box.createVerticalStrut(16));

        // Add api Key Field
        JLabel apiKeyLabel = new JLabel(Translator.get("API Key"));
        apiKeyLabel.setFont(new Font("Segoe UI", Font.BOLD, 12));
        apiKeyLabel.setForeground(FG_LABEL);
        apiKeyLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        form.add(apiKeyLabel);

        form.add(Box.createVerticalStrut(6));

        // Text field
        String existingApiKey = DatabaseManager.getInstance().getSetting(SETTING_KEY_API);
        // Filled in the same way as the URL field, from the stored key or an empty string.
        apiKeyField = new JTextField(existingApiKey != null ? existingApiKey : "", 36);
        apiKeyField.setBackground(BG_INPUT);
        apiKeyField.setForeground(FG_MAIN);
        apiKeyField.setCaretColor(FG_MAIN);
        apiKeyField.setFont(new Font("Segoe UI", Font.PLAIN, 13));
        apiKeyField.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(ACCENT, 1),
                new EmptyBorder(8, 10, 8, 10)));
        apiKeyField.setAlignmentX(Component.LEFT_ALIGNMENT);
        apiKeyField.setMaximumSize(new Dimension(Integer.MAX_VALUE, 42));
        form.add(apiKeyField);

        root.add(form, BorderLayout.CENTER);

        // ── Button row ───────────────────────────────────────────────────────
        JPanel btnRow = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        btnRow.setBackground(BG);
        btnRow.setBorder(new EmptyBorder(20, 0, 0, 0));

        JButton cancelBtn = new JButton(Translator.get("Cancel"));
        styleButton(cancelBtn, new Color(0x2C3E50));
        // Cancel only disposes the dialog: no settings are written, ApiClient is untouched and
        // isSaved() stays false.
        cancelBtn.addActionListener(e -> dispose());

        JButton saveBtn = new JButton(Translator.get("Save"));
        styleButton(saveBtn, BTN_COLOR);
        // The callback is captured here and may be null; done() checks for that before calling it.
        saveBtn.addActionListener(e -> onSave(callback));

        btnRow.add(cancelBtn);
        btnRow.add(saveBtn);
        root.add(btnRow, BorderLayout.SOUTH);

        setContentPane(root);
        pack();
        // The minimum size is applied after pack(), so the dialog is at least 500 by 340 even if
        // the packed size is smaller.
        setMinimumSize(new Dimension(500, 340));
        setLocationRelativeTo(parent);
    }

    // ── Save logic ────────────────────────────────────────────────────────────

    private void onSave(SaveCallback callback) {
        // Both values are trimmed, so whitespace-only input counts as empty, and the trimmed text
        // is what gets tested and stored.
        String url = apiUrlField.getText().trim();
        String apiKey = apiKeyField.getText().trim();

        // 1. Validate non-empty
        if (url.isEmpty()) {
            showError(Translator.get("Please enter an API URL."));
            return;
        }

        if (apiKey.isEmpty()) {
            showError(Translator.get("Please enter an API Key."));
            return;
        }

        // 2. Disable UI while we work
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        // Disabling the dialog blocks a second Save click while the worker runs; done() re-enables
        // it.
        setEnabled(false);

        new SwingWorker<ApiClient.ApiResponse, Void>() {

            // Previous values — restored on failure
            private String oldUrl;
            // Set at the start of doInBackground, before the fetch, so they hold the values from
            // before this save even if fetchOrders throws.
            private String oldKey;

            @Override
            protected ApiClient.ApiResponse doInBackground() throws Exception {
                // swap in the new config
                oldUrl = ApiClient.API_URL;
                oldKey = ApiClient.API_KEY;
                // fetchOrders is called with no arguments right after, so the URL and key under
                // test go in through these static fields.
                ApiClient.API_URL = url;
                ApiClient.API_KEY = apiKey;

                return ApiClient.fetchOrders();
            }

            @Override
            protected void done() {
                // The cursor and the enabled state are restored before the try, so every outcome
                // below leaves the dialog usable again.
                setCursor(Cursor.getDefaultCursor());
                setEnabled(true);

                try {
                    // get() wraps anything thrown in doInBackground in an ExecutionException,
                    // which lands in the catch block below.
                    ApiClient.ApiResponse result = get();   // re-throws if doInBackground threw

                    if (result.isSuccess()) {
                        // ── 3a. SUCCESS ──────────────────────────────────────
                        // Persist to DB
                        DatabaseManager.getInstance().setSetting(SETTING_KEY, url);
                        DatabaseManager.getInstance().setSetting(SETTING_KEY_API, apiKey);

                        saved    = true;
                        savedUrl = url;

                        // Hand off to the caller
                        if (callback != null) callback.onSaved(url, result.getOrders());

                        // The callback runs before dispose(), so the caller's work finishes while
                        // the dialog still exists; the blocked setVisible then returns.
                        dispose();

                    } else {
                        // ── 3b. API READ ERROR ────────────────────────────────
                        // Restore previous config — do NOT save
                        ApiClient.API_URL = oldUrl;
                        ApiClient.API_KEY = oldKey;

                        // Falls back to a fixed text when the failed response carries no message
                        // of its own.
                        String apiMsg = result.getMessage() != null
                                ? result.getMessage()
                                : Translator.get("API returned success=false");

                        // The {0} placeholder in the translated template is filled with apiMsg.
                        showError(Translator.get("API Test Failed:\n{0}", apiMsg));
                    }

                } catch (Exception ex) {
                    // ── 3c. CONNECTION ERROR (inside doInBackground) ──────
                    // Restore previous config — do NOT save
                    ApiClient.API_URL = oldUrl;
                    ApiClient.API_KEY = oldKey;

                    // The cause of the ExecutionException is used so the message describes the
                    // underlying error; ex itself is used when it has no cause.
                    Throwable cause = ex.getCause() != null ? ex.getCause() : ex;
                    showError(Util.formatConnectionError(url, cause));
                }
            }
        }.execute();
    }

    private void showError(String msg) {
        // The message box is modal and centred on this dialog, so the user must close it before
        // editing the fields again.
        JOptionPane.showMessageDialog(this,
                msg,
                Translator.get("Error"),
                JOptionPane.ERROR_MESSAGE);
    }

    // ── Button factory ────────────────────────────────────────────────────────

    static void styleButton(JButton btn, Color bg) {
        // Package-private and static, so other dialogs in the package can reuse the same button
        // look.
        btn.setBackground(bg);
        btn.setForeground(Color.WHITE);
        btn.setFont(new Font("Segoe UI", Font.BOLD, 13));
        btn.setBorder(new EmptyBorder(9, 22, 9, 22));
        btn.setFocusPainted(false);
        btn.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        btn.setContentAreaFilled(true);
        // Opaque with the content area filled, so the custom background colour is actually
        // painted.
        btn.setOpaque(true);
    }

    // ── Public accessors ──────────────────────────────────────────────────────

    /**
     * Returns true if the user saved a valid, reachable URL.
     */
    public boolean isSaved() {
        // True only after the success branch in done(), meaning the URL and key passed the test
        // fetch and were stored.
        return saved;
    }

    /**
     * The final saved URL, or null if the dialog was cancelled.
     */
    public String getSavedUrl() {
        // Holds the trimmed URL that was stored, or null after Cancel or a failed test.
        return savedUrl;
    }
}
