package com.fennovio.ui;

import com.fennovio.util.Translator;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The card shown while orders load.
 */
public class LoadingPanel extends JPanel {
    /**
     * Empty until the panel is first shown.
     */
    private final JLabel message = new JLabel();

    public LoadingPanel() {
        super(new GridBagLayout());
        setBackground(new Color(0x12172A));
        message.setFont(new Font("Segoe UI", Font.PLAIN, 18));
        message.setForeground(new Color(0x95A5A6));
        add(message);
    }

    /**
     * The panel is built before translations load, so its text is read each time the card is
     * shown.
     */
    @Override
    public void setVisible(boolean visible) {
        // The text is refreshed only on showing; hiding keeps the last text.
        if (visible) message.setText("⏳ " + Translator.get("Loading orders..."));
        super.setVisible(visible);
    }
}
