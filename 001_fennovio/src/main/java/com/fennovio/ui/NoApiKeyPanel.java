/*
 * A fixed message card. GridBagLayout with a single child centres the box in the card, and the box
 * stacks the title and hint vertically with a 14-pixel gap. Both texts are read from Translator
 * once, when the panel is built.
 */
package com.fennovio.ui;

import com.fennovio.util.Translator;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagLayout;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * The card shown while no API URL or key is saved.
 */
public class NoApiKeyPanel extends JPanel {

    public NoApiKeyPanel() {
        super(new GridBagLayout());
        setBackground(new Color(0x12172A));

        JPanel box = new JPanel();
        box.setLayout(new BoxLayout(box, BoxLayout.Y_AXIS));
        box.setBackground(new Color(0x1E2230));
        box.setBorder(new EmptyBorder(36, 48, 36, 48));

        JLabel title = new JLabel(Translator.get("No API URL or key is set"));
        title.setFont(new Font("Segoe UI", Font.BOLD, 22));
        title.setForeground(new Color(0xF39C12));
        // A Y_AXIS BoxLayout lines children up by their alignmentX, so both labels need the same
        // centre value to sit centred one above the other.
        title.setAlignmentX(Component.CENTER_ALIGNMENT);

        JLabel hint = new JLabel(Translator.get("Set them under Options > API Setting."));
        hint.setFont(new Font("Segoe UI", Font.PLAIN, 14));
        hint.setForeground(new Color(0xDFE6E9));
        hint.setAlignmentX(Component.CENTER_ALIGNMENT);

        box.add(title);
        box.add(Box.createVerticalStrut(14));
        box.add(hint);
        add(box);
    }
}
