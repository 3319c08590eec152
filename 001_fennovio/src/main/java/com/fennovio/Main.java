/*
 * Starts the desktop application by installing a process-wide handler that logs any uncaught
 * exception and reports it in an error dialog. It then applies a dark colour scheme and opens the
 * main window on the Swing event thread. applyDarkTheme must run before MainFrame is built,
 * because UIManager defaults are read when each component installs its UI, so components created
 * earlier would keep the old colours.
 */
package com.fennovio;

import com.fennovio.log.Debugger;
import com.fennovio.ui.MainFrame;
import com.fennovio.util.Translator;

import java.awt.Color;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class Main {

    public static void main(String[] args) {
        // The handler can be called on any thread, so the dialog is posted to the event thread
        // with invokeLater instead of being shown here.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            try {
                // Any failure while logging is swallowed so that the dialog below is still shown.
                Debugger.exception("UncaughtException", e);
            } catch (Throwable ignored) {
            }
            SwingUtilities.invokeLater(() -> {
                // An exception with no message falls back to toString, which at least names the
                // exception class.
                String msg = e.getMessage() != null ? e.getMessage() : e.toString();
                JOptionPane.showMessageDialog(null,
                        Translator.get("Fatal Application Error:\n{0}", msg),
                        Translator.get("Fatal Error"),
                        JOptionPane.ERROR_MESSAGE);
            });
        });
        // Apply the dark theme and open the main window
        SwingUtilities.invokeLater(() -> {
            applyDarkTheme();
            MainFrame frame = new MainFrame();
            frame.setVisible(true);
            // Initialization is started only after the frame is visible.
            frame.startInitialization();
        });
    }
    /**
     * Picks Nimbus when it is installed, then writes dark colours into the UIManager defaults. If
     * Nimbus is absent the loop simply ends and the current look and feel stays; the system look
     * and feel is tried only when setLookAndFeel throws.
     */
    private static void applyDarkTheme() {
        try {
            // Start from Nimbus as base, then override every token to go dark
            for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
                if ("Nimbus".equals(info.getName())) {
                    UIManager.setLookAndFeel(info.getClassName());
                    break;
                }
            }
        } catch (Exception e) {
            try {
                UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            } catch (Exception ignored) {
            }
        }

        // ── UIManager keys override any LAF ───────────────────────
        Color bgPanel = new Color(0x1A1A2E);
        Color bgSurface = new Color(0x12172A);
        Color bgHover = new Color(0x1E2230);
        Color fgText = new Color(0xDFE6E9);
        Color fgDim = new Color(0x95A5A6);
        Color accent = new Color(0x0F3460);
        Color selectBg = new Color(0x2980B9);   // blue selection

        // Keys prefixed with nimbus are Nimbus palette colours, while the component keys further
        // down set colours for individual component types.
        UIManager.put("nimbusBase", accent);
        UIManager.put("nimbusBlueGrey", bgHover);
        UIManager.put("control", bgPanel);
        // Text
        UIManager.put("text", fgText);
        UIManager.put("menuText", fgText);
        UIManager.put("infoText", fgText);
        UIManager.put("toolTipText", fgText);

        // Application background / panels
        UIManager.put("nimbusLightBackground", bgSurface);
        UIManager.put("nimbusSelectionBackground", selectBg);
        UIManager.put("nimbusFocus", accent);
        UIManager.put("nimbusOrange", new Color(0xD35400));

        // Tables
        UIManager.put("Table.background", bgHover);
        UIManager.put("Table.foreground", fgText);
        UIManager.put("Table.selectionBackground", selectBg);
        UIManager.put("Table.selectionForeground", Color.WHITE);
        UIManager.put("Table.gridColor", new Color(0x2C3E50));
        UIManager.put("TableHeader.background", bgSurface);
        UIManager.put("TableHeader.foreground", fgDim);

        // Scroll panes
        UIManager.put("ScrollPane.background", bgSurface);
        UIManager.put("Viewport.background", bgHover);

        // Panels / option panes
        UIManager.put("Panel.background", bgPanel);
        UIManager.put("OptionPane.background", bgPanel);
        UIManager.put("OptionPane.messageForeground", fgText);

        // Menu bar / menu items
        UIManager.put("Menu.background", bgSurface);
        UIManager.put("Menu.foreground", fgText);
        UIManager.put("MenuItem.background", bgPanel);
        UIManager.put("MenuItem.foreground", fgText);
        // The menu bar gets its own darker colour, distinct from both the panel and surface
        // shades.
        UIManager.put("MenuBar.background", new Color(0x0D1117));
        UIManager.put("MenuBar.foreground", fgText);
        UIManager.put("PopupMenu.background", bgPanel);

        // Text fields
        UIManager.put("TextField.background", bgSurface);
        UIManager.put("TextField.foreground", fgText);
        UIManager.put("TextField.caretForeground", fgText);

        // Buttons
        UIManager.put("Button.background", accent);
        UIManager.put("Button.foreground", Color.WHITE);

        // SplitPane divider
        UIManager.put("SplitPane.background", bgSurface);
        UIManager.put("SplitPaneDivider.background", new Color(0x2C3E50));
    }
}
