/*
 * Main application window: it shows a startup screen, runs database and translation setup on a
 * background worker, then switches a CardLayout between opening, error, missing-key, loading and
 * orders screens. Once setup succeeds it builds the options menu and hooks a log pane to Debugger.
 * It also copies the stored API URL and key into ApiClient's static fields, then either opens the
 * API settings dialog or fetches orders on another worker. Update checks run from timers and from
 * the menu, and any newer version found is kept in a field that the menu bar's update button
 * reads. The constructor only shows the opening card; startInitialization must be called to move
 * past it.
 */
package com.fennovio.ui;

import com.fennovio.AppConfig;
import com.fennovio.api.ApiClient;
import com.fennovio.db.DatabaseManager;
import com.fennovio.log.Debugger;
import com.fennovio.model.Order;
import com.fennovio.util.Translator;
import com.fennovio.util.UpdateManager;
import com.fennovio.util.Util;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.event.ActionListener;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;
import javax.swing.text.Element;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

/**
 * All screens share one frame; state moves between them only through cardLayout.show calls made on
 * the event thread.
 */
public class MainFrame extends JFrame {

    // ── Card identifiers ──────────────────────────────────────────────────────
    private static final String CARD_OPENING = "OPENING";
    /**
     * Card names are the keys given to both cardPanel.add and cardLayout.show; showing a name that
     * was never added does nothing.
     */
    private static final String CARD_ERROR   = "ERROR";
    /**
     * The NO_KEY and ORDERS cards are added only in onInitializationSuccess, so showing them
     * before that point has no effect.
     */
    private static final String CARD_NO_KEY  = "NO_KEY";
    private static final String CARD_ORDERS  = "ORDERS";
    private static final String CARD_LOADING = "LOADING";

    // ── Colour palette ────────────────────────────────────────────────────────
    private static final Color BG_TITLE_BAR = new Color(0x0D1117);
    /**
     * Text colour for the top-level menus, drawn against BG_TITLE_BAR.
     */
    private static final Color FG_TITLE     = new Color(0xDFE6E9);

    // ── Card panels ───────────────────────────────────────────────────────────
    private final CardLayout  cardLayout  = new CardLayout();
    /**
     * cardPanel holds every screen, and cardLayout displays exactly one of them at a time by name.
     */
    private final JPanel      cardPanel   = new JPanel(cardLayout);

    private JPanel openingPanel;
    private JPanel errorPanel;
    /**
     * Created by buildErrorPanel, then rewritten by onInitializationFailure with the failure
     * message.
     */
    private JLabel errorDetailsLabel;
    /**
     * Both stay null until the first successful initialization; the null checks there keep a retry
     * from adding them twice.
     */
    private NoApiKeyPanel noKeyPanel;
    private OrdersPanel   ordersPanel;
    /**
     * Built eagerly and added in the constructor, so the loading card exists before initialization
     * finishes.
     */
    private final LoadingPanel  loadingPanel  = new LoadingPanel();

    /**
     * Holds the log pane at the frame's SOUTH edge; setupDebuggerPanel attaches it to the frame
     * once.
     */
    private final JPanel    debuggerPanel   = new JPanel(new BorderLayout());
    private final JTextPane debuggerTextPane = new JTextPane();
    /**
     * Mirrors the "showdebugger" setting: read at init, flipped by the menu item, which also
     * writes it back.
     */
    private boolean debuggerVisible         = false;
    /**
     * Guards setupDebuggerPanel so the scroll pane and Debugger listener are attached only once.
     */
    private boolean debuggerPanelInitialized = false;

    /**
     * Created by buildMenuBar and null before then, which is why checkForUpdates checks it for
     * null.
     */
    private JButton btnUpdateNotification;
    /**
     * Null means no newer version is known; only checkForUpdates sets it, when the remote version
     * is newer.
     */
    private String availableUpdateVersion = null;
    private Timer periodicUpdateTimer;

    // ── Constructor — builds the Opening and Error panels immediately ────────

    public MainFrame() {
        // The title is set again through Translator in onInitializationSuccess.
        super("ConfigLabPro v" + AppConfig.APP_VERSION);
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        // Initial size is 1280x820; the user cannot shrink the window below 900x600.
        setSize(1280, 820);
        setMinimumSize(new Dimension(900, 600));
        // A null reference component centres the window on the screen.
        setLocationRelativeTo(null);
        setLayout(new BorderLayout());

        // The opening and error panels exist from the start, so a failure in startInitialization
        // always has a card to show and a label to write into.
        openingPanel  = buildOpeningPanel();
        errorPanel    = buildErrorPanel();

        cardPanel.setBackground(new Color(0x12172A));
        cardPanel.add(openingPanel,  CARD_OPENING);
        cardPanel.add(errorPanel,    CARD_ERROR);
        cardPanel.add(loadingPanel,  CARD_LOADING);

        add(cardPanel, BorderLayout.CENTER);
        // The opening card stays up until the startup worker's done() switches to another card.
        cardLayout.show(cardPanel, CARD_OPENING);
    }

    // ── Opening panel ─────────────────────────────────────────────────────────

    private JPanel buildOpeningPanel() {
        // GridBagLayout with one child and default constraints centres that child both
        // horizontally and vertically.
        JPanel p = new JPanel(new GridBagLayout());
        p.setBackground(new Color(0x12172A));

        JPanel content = new JPanel();
        content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
        // Transparent so the panel's dark background shows behind the stacked labels.
        content.setOpaque(false);

        JLabel logo = new JLabel("ConfigLabPro");
        logo.setFont(new Font("Segoe UI", Font.BOLD, 32));
        logo.setForeground(new Color(0xDFE6E9));
        // Each child needs CENTER_ALIGNMENT for the vertical BoxLayout to centre it horizontally.
        logo.setAlignmentX(Component.CENTER_ALIGNMENT);

        JLabel spinner = new JLabel("⏳");
        spinner.setFont(new Font("Segoe UI Emoji", Font.PLAIN, 48));
        spinner.setForeground(new Color(0x2980B9));
        spinner.setAlignmentX(Component.CENTER_ALIGNMENT);

        JLabel msg = new JLabel(Translator.get("Opening..."));
        msg.setFont(new Font("Segoe UI", Font.PLAIN, 18));
        msg.setForeground(new Color(0x95A5A6));
        msg.setAlignmentX(Component.CENTER_ALIGNMENT);

        content.add(logo);
        // Fixed gaps of 20 and 14 pixels separate the title, icon and message.
        content.add(Box.createVerticalStrut(20));
        content.add(spinner);
        content.add(Box.createVerticalStrut(14));
        content.add(msg);
        p.add(content);
        return p;
    }

    // ── Error panel ───────────────────────────────────────────────────────────

    private JPanel buildErrorPanel() {
        // Same centring approach as the opening panel.
        JPanel p = new JPanel(new GridBagLayout());
        p.setBackground(new Color(0x12172A));

        JPanel box = new JPanel();
        box.setLayout(new BoxLayout(box, BoxLayout.Y_AXIS));
        box.setBackground(new Color(0x1E2230));
        // Padding is 36 pixels at the top and bottom and 48 at the sides.
        box.setBorder(new EmptyBorder(36, 48, 36, 48));

        JLabel icon = new JLabel("⚠");
        icon.setFont(new Font("Segoe UI Emoji", Font.PLAIN, 56));
        icon.setForeground(new Color(0xE74C3C));
        icon.setAlignmentX(Component.CENTER_ALIGNMENT);

        JLabel title = new JLabel(Translator.get("Initialization Error"));
        title.setFont(new Font("Segoe UI", Font.BOLD, 22));
        title.setForeground(new Color(0xE74C3C));
        title.setAlignmentX(Component.CENTER_ALIGNMENT);

        // The empty div has a fixed 480px width so long failure messages wrap instead of widening
        // the box; onInitializationFailure replaces the text.
        errorDetailsLabel = new JLabel("<html><div style='text-align:center; width:480px;'></div></html>");
        errorDetailsLabel.setFont(new Font("Segoe UI", Font.PLAIN, 14));
        errorDetailsLabel.setForeground(new Color(0xDFE6E9));
        errorDetailsLabel.setAlignmentX(Component.CENTER_ALIGNMENT);

        String hint = Translator.get("Please ensure you have write permissions or run the application as Administrator.");
        // The colour is set with CSS inside the HTML rather than with setForeground.
        JLabel helpLabel = new JLabel("<html><div style='text-align:center; width:480px; color:#F39C12;'>" + hint + "</div></html>");
        helpLabel.setFont(new Font("Segoe UI", Font.PLAIN, 13));
        helpLabel.setAlignmentX(Component.CENTER_ALIGNMENT);

        JPanel btnRow = new JPanel(new FlowLayout(FlowLayout.CENTER, 16, 0));
        btnRow.setOpaque(false);

        JButton retryBtn = new JButton(Translator.get("Retry"));
        retryBtn.setFont(new Font("Segoe UI", Font.BOLD, 14));
        retryBtn.setBackground(new Color(0x0F3460));
        retryBtn.setForeground(Color.WHITE);
        retryBtn.setFocusPainted(false);
        // Retry shows the opening card first, then reruns the whole startup sequence from the
        // beginning.
        retryBtn.addActionListener(e -> { cardLayout.show(cardPanel, CARD_OPENING); startInitialization(); });

        JButton exitBtn = new JButton(Translator.get("Exit"));
        exitBtn.setFont(new Font("Segoe UI", Font.PLAIN, 14));
        exitBtn.setBackground(new Color(0x2C3E50));
        exitBtn.setForeground(new Color(0xDFE6E9));
        exitBtn.setFocusPainted(false);
        // Ends the JVM with status 0.
        exitBtn.addActionListener(e -> System.exit(0));

        btnRow.add(retryBtn);
        btnRow.add(exitBtn);
        btnRow.setAlignmentX(Component.CENTER_ALIGNMENT);

        box.add(icon);
        box.add(Box.createVerticalStrut(14));
        box.add(title);
        box.add(Box.createVerticalStrut(14));
        box.add(errorDetailsLabel);
        box.add(Box.createVerticalStrut(12));
        box.add(helpLabel);
        box.add(Box.createVerticalStrut(24));
        box.add(btnRow);
        p.add(box);
        return p;
    }

    // ── Startup sequence ──────────────────────────────────────────────────────

    public void startInitialization() {
        // Database and translation loading run on a worker thread; done() runs on the event thread
        // once they finish or throw.
        new SwingWorker<Void, Void>() {
            @Override protected Void doInBackground() throws Exception {
                Debugger.log("MainFrame.init", "Starting application initialization...");
                // Ensure the database is initialized before reading settings
                DatabaseManager.getInstance().getSetting("version");
                // Load translations
                Translator.init();
                // There is no result value; only whether doInBackground threw matters.
                return null;
            }

            @Override protected void done() {
                // get() rethrows any exception from doInBackground wrapped in an
                // ExecutionException, so reaching the next line means both steps completed.
                try {
                    get();
                    onInitializationSuccess();
                } catch (Exception ex) {
                    // Unwraps the ExecutionException so the real error is logged and shown, and
                    // falls back to ex itself when there is no cause.
                    Throwable cause = ex.getCause() != null ? ex.getCause() : ex;
                    Debugger.exception("MainFrame.init", cause);
                    onInitializationFailure(cause);
                }
            }
        }.execute();
    }

    /**
     * Runs on the event thread. The menu is built after the database is ready because it reads the
     * language setting, and the sub-panels are created before the API check because both the
     * settings dialog callback and the order fetch write to ordersPanel.
     */
    private void onInitializationSuccess() {
        // Update window title with correct translation
        setTitle(Translator.get("ConfigLabPro") + " v" + AppConfig.APP_VERSION);

        // Read debugger setting
        String showDebugger = DatabaseManager.getInstance().getSetting("showdebugger");
        // equalsIgnoreCase returns false for null, so a missing setting hides the log pane, while
        // "TRUE" shows it.
        debuggerVisible = "true".equalsIgnoreCase(showDebugger);

        // Build menu bar now that DatabaseManager is ready
        setJMenuBar(buildMenuBar());

        // Attach the debugger UI listener
        setupDebuggerPanel();
        debuggerPanel.setVisible(debuggerVisible);

        // Create the sub-panels (now that DB + translator are ready)
        if (noKeyPanel == null) {
            // On a retry this block is skipped, so no second card is added under the same name.
            noKeyPanel = new NoApiKeyPanel();
            cardPanel.add(noKeyPanel, CARD_NO_KEY);
        }
        if (ordersPanel == null) {
            ordersPanel = new OrdersPanel();
            cardPanel.add(ordersPanel, CARD_ORDERS);
        }
        // Components were added to a frame that is already showing, so layout must be recomputed.
        revalidate();
        repaint();

        // Check API key
        String apiUrl = DatabaseManager.getInstance().getSetting("apiurl");
        String apiKey = DatabaseManager.getInstance().getSetting("apikey");
        // Copied even when blank; fetchAndShowOrders and the refresh menu item read these static
        // fields instead of the database.
        ApiClient.API_URL = apiUrl;
        ApiClient.API_KEY = apiKey;

        // Both values must be non-null and non-blank; for example, a set URL with a key of " "
        // still leads to the no-key card.
        if (apiUrl == null || apiUrl.isBlank() || apiKey == null || apiKey.isBlank()) {
            // invokeLater defers opening the dialog until after this method has finished,
            // including starting the update scheduler.
            cardLayout.show(cardPanel, CARD_NO_KEY);
            // Show API settings dialog immediately
            SwingUtilities.invokeLater(this::openApiSettings);
        } else {
            // The loading card stays visible if the fetch fails, because fetchAndShowOrders
            // switches to the orders card only on success.
            cardLayout.show(cardPanel, CARD_LOADING);
            fetchAndShowOrders();
        }

        // Started on both branches of the key check, so update checks run even with no API key.
        startUpdateScheduler();
        Debugger.log("MainFrame.init", Translator.get("Application initialized successfully"));
    }

    private void onInitializationFailure(Throwable ex) {
        // Falls back to toString when there is no message; an exception without a message is then
        // shown by its class name.
        String msg = ex.getMessage() != null ? ex.getMessage() : ex.toString();
        // Uses the same 480px wrapping div as the placeholder built in buildErrorPanel.
        String styledMsg = "<html><div style='text-align:center; width:480px;'>" + Translator.get("Failed to initialize application: {0}", msg) + "</div></html>";
        errorDetailsLabel.setText(styledMsg);
        // The error card is shown before the dialog opens, so it sits behind the dialog.
        cardLayout.show(cardPanel, CARD_ERROR);

        // showMessageDialog is modal and returns only after the user dismisses it.
        JOptionPane.showMessageDialog(this,
                Translator.get("Failed to initialize application: {0}", msg) + "\n\n" +
                Translator.get("Please ensure you have write permissions or run the application as Administrator."),
                Translator.get("Initialization Error"),
                JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Safe to call on every successful init; the flag returns early after the first call.
     */
    private void setupDebuggerPanel() {
        if (debuggerPanelInitialized) return;
        debuggerPanelInitialized = true;

        debuggerTextPane.setEditable(false);
        debuggerTextPane.setBackground(Color.WHITE);
        JScrollPane sp = new JScrollPane(debuggerTextPane);
        // Width 0 is ignored at the SOUTH edge, where BorderLayout stretches the pane to the frame
        // width; only the 150px height applies.
        sp.setPreferredSize(new Dimension(0, 150));
        debuggerPanel.add(sp, BorderLayout.CENTER);
        // Because the panel sits directly in the frame, showing or hiding it is just
        // debuggerPanel.setVisible.
        add(debuggerPanel, BorderLayout.SOUTH);

        // Each log entry arrives here; entries whose type is "ERROR" are drawn red and all others
        // black.
        Debugger.setUiListener(log -> {
            StyledDocument doc = debuggerTextPane.getStyledDocument();
            Style style = debuggerTextPane.addStyle("Style", null);
            if ("ERROR".equals(log.getType())) {
                StyleConstants.setForeground(style, Color.RED);
            } else {
                StyleConstants.setForeground(style, Color.BLACK);
            }
            try {
                // The timestamp is treated as epoch milliseconds and formatted as
                // hours:minutes:seconds.
                String time = new SimpleDateFormat("HH:mm:ss").format(new Date(log.getTimestamp()));
                doc.insertString(doc.getLength(), "[" + time + "] " + log.getMessage() + "\n", style);

                Element rootElement = doc.getDefaultRootElement();
                // The document is trimmed once it passes 10000 line elements: everything before
                // element 5000 is removed, so at 10001 elements the first 5000 go and about the
                // newest 5000 remain.
                if (rootElement.getElementCount() > 10000) {
                    Element firstLine = rootElement.getElement(5000);
                    doc.remove(0, firstLine.getStartOffset());
                }
                // Moving the caret to the end scrolls the pane to the newest line.
                debuggerTextPane.setCaretPosition(doc.getLength());
            } catch (Exception e) {
                // Insert and remove failures are printed to standard error, not sent back through
                // Debugger.
                e.printStackTrace();
            }
        });
    }

    // ── Menu bar ──────────────────────────────────────────────────────────────

    private JMenuBar buildMenuBar() {
        // Reads database settings and availableUpdateVersion when it runs, so a version found
        // before the menu is built still makes the update button visible.
        JMenuBar bar = new JMenuBar();
        bar.setBackground(BG_TITLE_BAR);
        // A one-pixel line under the bar only.
        bar.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, new Color(0x0F3460)));

        JMenu options = new JMenu(Translator.get("Options"));
        options.setForeground(FG_TITLE);
        options.setFont(new Font("Segoe UI", Font.PLAIN, 13));

        JMenuItem apiSettingsItem = new JMenuItem(Translator.get("API Setting"));
        styleMenuItem(apiSettingsItem);
        apiSettingsItem.addActionListener(e -> openApiSettings());
        options.add(apiSettingsItem);

        JMenuItem notificationItem = new JMenuItem(Translator.get("Notification Settings"));
        styleMenuItem(notificationItem);
        notificationItem.addActionListener(e -> new NotificationSettingsDialog(this).setVisible(true));
        options.add(notificationItem);

        JMenuItem foldersItem = new JMenuItem(Translator.get("Folders"));
        styleMenuItem(foldersItem);
        foldersItem.addActionListener(e -> new FolderSettingsDialog(this).setVisible(true));
        options.add(foldersItem);

        JMenu languageMenu = new JMenu(Translator.get("Language"));
        languageMenu.setForeground(FG_TITLE);
        languageMenu.setFont(new Font("Segoe UI", Font.PLAIN, 13));

        String currentLang = DatabaseManager.getInstance().getSetting("language");
        // A missing or blank setting is treated as English, so the English item starts selected.
        if (currentLang == null || currentLang.isBlank()) {
            currentLang = "en";
        }

        // The second argument is the initial selection; a stored code other than "en" or "es"
        // leaves both unselected.
        JRadioButtonMenuItem engItem = new JRadioButtonMenuItem("English", "en".equals(currentLang));
        JRadioButtonMenuItem espItem = new JRadioButtonMenuItem("Español", "es".equals(currentLang));

        // The group allows only one selected language item at a time.
        ButtonGroup langGroup = new ButtonGroup();
        langGroup.add(engItem);
        langGroup.add(espItem);

        ActionListener langListener = e -> {
            // Any source other than engItem maps to "es".
            String selected = e.getSource() == engItem ? "en" : "es";
            // Compared against the raw stored value, not the defaulted one: with no setting saved,
            // picking English still writes "en" and asks for a restart.
            String curr = DatabaseManager.getInstance().getSetting("language");
            if (!selected.equals(curr)) {
                // Only the setting is saved; menu and panel text keep the old language until
                // restart.
                DatabaseManager.getInstance().setSetting("language", selected);
                JOptionPane.showMessageDialog(this,
                    Translator.get("Language changed. Please restart the application to apply changes."),
                    Translator.get("Restart Required"),
                    JOptionPane.INFORMATION_MESSAGE);
            }
        };

        engItem.addActionListener(langListener);
        espItem.addActionListener(langListener);

        styleMenuItem(engItem);
        styleMenuItem(espItem);
        languageMenu.add(engItem);
        languageMenu.add(espItem);

        options.add(new JSeparator());
        options.add(languageMenu);
        options.add(new JSeparator());

        JMenuItem refreshItem = new JMenuItem(Translator.get("Refresh Orders"));
        styleMenuItem(refreshItem);
        refreshItem.addActionListener(e -> {
            // Refresh does nothing, silently, unless both ApiClient fields are non-blank.
            if (ApiClient.API_URL != null && !ApiClient.API_URL.isBlank()
                    && ApiClient.API_KEY != null && !ApiClient.API_KEY.isBlank()) {
                fetchAndShowOrders();
            }
        });
        options.add(refreshItem);

        // The label reflects debuggerVisible at the time the menu is built.
        JMenuItem debuggerItem = new JMenuItem(debuggerVisible ? Translator.get("Hide Debugger") : Translator.get("Show Debugger"));
        styleMenuItem(debuggerItem);
        debuggerItem.addActionListener(e -> {
            // Flips the state, applies it, saves it as "true" or "false", then relabels the item
            // to match.
            debuggerVisible = !debuggerVisible;
            debuggerPanel.setVisible(debuggerVisible);
            DatabaseManager.getInstance().setSetting("showdebugger", String.valueOf(debuggerVisible));
            debuggerItem.setText(debuggerVisible ? Translator.get("Hide Debugger") : Translator.get("Show Debugger"));
            revalidate();
            repaint();
        });
        options.add(debuggerItem);

        options.add(new JSeparator());
        JMenuItem checkUpdateItem = new JMenuItem(Translator.get("Check for Updates"));
        styleMenuItem(checkUpdateItem);
        // true marks a user-started check: wait cursor, result dialogs and a download prompt.
        checkUpdateItem.addActionListener(e -> checkForUpdates(true));
        options.add(checkUpdateItem);

        bar.add(options);

        // Glue and dynamic update button
        bar.add(Box.createHorizontalGlue());
        
        btnUpdateNotification = new JButton("⚡ " + Translator.get("Update"));
        btnUpdateNotification.setFont(new Font("Segoe UI", Font.BOLD, 12));
        btnUpdateNotification.setForeground(Color.WHITE);
        btnUpdateNotification.setBackground(new Color(0xD35400));
        btnUpdateNotification.setFocusPainted(false);
        btnUpdateNotification.setBorder(new EmptyBorder(4, 12, 4, 12));
        btnUpdateNotification.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        // Hidden unless a newer version was already found before this menu was built.
        btnUpdateNotification.setVisible(availableUpdateVersion != null);
        if (availableUpdateVersion != null) {
            btnUpdateNotification.setToolTipText(Translator.get("New update is available. Your current version is {0}, new version is {1}.", AppConfig.APP_VERSION, availableUpdateVersion));
        }
        btnUpdateNotification.addActionListener(e -> {
            // Guarded so a click does nothing when no version is known.
            if (availableUpdateVersion != null) {
                UpdateManager.promptAndDownload(this, availableUpdateVersion);
            }
        });
        bar.add(btnUpdateNotification);
        // Leaves a 12px gap between the button and the window edge.
        bar.add(Box.createHorizontalStrut(12));

        return bar;
    }

    /**
     * Shared look for every item in the options menu, including the language radio items.
     */
    private static void styleMenuItem(JMenuItem item) {
        item.setBackground(new Color(0x1A1A2E));
        item.setForeground(new Color(0xDFE6E9));
        item.setFont(new Font("Segoe UI", Font.PLAIN, 13));
        item.setBorder(new EmptyBorder(6, 14, 6, 14));
    }

    // ── Actions ───────────────────────────────────────────────────────────────

    private void openApiSettings() {
        // The callback receives a URL and an order list and shows them on the orders card. It
        // relies on ordersPanel, which always exists here because this method is reached only from
        // code set up in onInitializationSuccess.
        ApiSettingsDialog dlg = new ApiSettingsDialog(this,
                (url, orders) -> {
                    ordersPanel.loadOrders(orders, url);
                    cardLayout.show(cardPanel, CARD_ORDERS);
                });
        dlg.setVisible(true);
    }

    private void fetchAndShowOrders() {
        // The wait cursor is reset at the start of done() whether the fetch succeeded or failed.
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        new SwingWorker<ApiClient.ApiResponse, Void>() {
            @Override protected ApiClient.ApiResponse doInBackground() throws Exception {
                // The network call runs off the event thread.
                return ApiClient.fetchOrders();
            }
            @Override protected void done() {
                setCursor(Cursor.getDefaultCursor());
                try {
                    ApiClient.ApiResponse resp = get();
                    if (resp.isSuccess()) {
                        List<Order> orders = resp.getOrders();
                        // A null list becomes an empty one, so the panel always receives a list;
                        // the URL comes from the static field, not the database.
                        ordersPanel.loadOrders(orders != null ? orders : List.of(), ApiClient.API_URL);
                        cardLayout.show(cardPanel, CARD_ORDERS);
                        Debugger.log("MainFrame.fetchAndShowOrders", Translator.get("Successfully fetched orders"));
                    } else {
                        // When the response reports failure without a message, a generic
                        // translated text is used instead.
                        String msg = resp.getMessage() != null ? resp.getMessage() : Translator.get("API returned success=false");
                        Debugger.error("MainFrame.fetchAndShowOrders", Translator.get("Failed to fetch orders: {0}", msg));
                        JOptionPane.showMessageDialog(MainFrame.this,
                                Translator.get("Failed to load orders:\n{0}", msg),
                                Translator.get("Error"), JOptionPane.ERROR_MESSAGE);
                    }
                } catch (Exception ex) {
                    // Exceptions from the fetch arrive wrapped by get(); the cause and the URL are
                    // turned into the text that is logged and shown.
                    Throwable cause = ex.getCause() != null ? ex.getCause() : ex;
                    String msg = Util.formatConnectionError(ApiClient.API_URL, cause);
                    Debugger.error("MainFrame.fetchAndShowOrders", msg);
                    JOptionPane.showMessageDialog(MainFrame.this, msg, Translator.get("Error"), JOptionPane.ERROR_MESSAGE);
                }
            }
        }.execute();
    }

    /**
     * showMsg is true only for the menu item; scheduled checks pass false and stay silent apart
     * from the update button and the log.
     */
    private void checkForUpdates(boolean showMsg) {
        if (showMsg) {
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        }
        new SwingWorker<String, Void>() {
            @Override protected String doInBackground() {
                // A null return is treated below as the server being unreachable.
                return UpdateManager.fetchRemoteVersion();
            }
            @Override protected void done() {
                if (showMsg) {
                    setCursor(Cursor.getDefaultCursor());
                }
                try {
                    String remote = get();
                    if (remote != null) {
                        // The stored version and button change only when isNewerVersion says the
                        // remote version is ahead.
                        if (UpdateManager.isNewerVersion(remote, AppConfig.APP_VERSION)) {
                            MainFrame.this.availableUpdateVersion = remote;
                            // The button is null if the menu has not been built yet;
                            // availableUpdateVersion is still kept for buildMenuBar to pick up.
                            if (btnUpdateNotification != null) {
                                btnUpdateNotification.setToolTipText(Translator.get("New update is available. Your current version is {0}, new version is {1}.", AppConfig.APP_VERSION, remote));
                                btnUpdateNotification.setVisible(true);
                                revalidate();
                                repaint();
                            }
                            Debugger.log("MainFrame.checkForUpdates", "New version detected: " + remote);
                            if (showMsg) {
                                // Only a user-started check opens the download prompt directly;
                                // automatic checks just reveal the button.
                                UpdateManager.promptAndDownload(MainFrame.this, remote);
                            }
                        } else {
                            if (showMsg) {
                                JOptionPane.showMessageDialog(MainFrame.this,
                                        Translator.get("You are running the latest version ({0}).", AppConfig.APP_VERSION),
                                        Translator.get("Check for Updates"), JOptionPane.INFORMATION_MESSAGE);
                            }
                        }
                    } else {
                        // An unreachable server is reported only for user-started checks.
                        if (showMsg) {
                            JOptionPane.showMessageDialog(MainFrame.this,
                                    Translator.get("Failed to check for updates: {0}", "Unable to reach server"),
                                    Translator.get("Check for Updates"), JOptionPane.ERROR_MESSAGE);
                        }
                    }
                } catch (Exception e) {
                    // For automatic checks, exceptions from get() are dropped without any message.
                    if (showMsg) {
                        JOptionPane.showMessageDialog(MainFrame.this,
                                Translator.get("Failed to check for updates: {0}", e.getMessage()),
                                Translator.get("Check for Updates"), JOptionPane.ERROR_MESSAGE);
                    }
                }
            }
        }.execute();
    }

    /**
     * Both timers fire on the event thread and call checkForUpdates(false): once after 10 seconds,
     * then every hour.
     */
    private void startUpdateScheduler() {
        // Initial check 10 seconds after startup
        Timer initialCheckTimer = new Timer(10000, e -> checkForUpdates(false));
        // One-shot; the hourly timer handles every later check.
        initialCheckTimer.setRepeats(false);
        initialCheckTimer.start();

        // Check automatically every 1 hour (3600000 milliseconds)
        periodicUpdateTimer = new Timer(3600000, e -> checkForUpdates(false));
        periodicUpdateTimer.setRepeats(true);
        periodicUpdateTimer.start();
    }
}
