/*
 * Builds a modal dialog that turns a project folder's product.json into PDF files. The constructor
 * reads saved defaults from DatabaseManager, lays out the options, loads the manifest into the log
 * and wires Generate. Generate saves the chosen options, picks a PDFPacker by strategy index and
 * runs it in a SwingWorker. Progress goes from the packer's log listener through publish and
 * process to the status label, bar and log. done() lists the files, checks their total length
 * against the order and previews the first file. cancelWorker waits on the shared generating flag,
 * and updateEstimates refreshes the part-count labels.
 */
package com.fennovio.ui;

import com.fennovio.db.DatabaseManager;
import com.fennovio.log.Debugger;
import com.fennovio.model.Product;
import com.fennovio.model.ProjectManifest;
import com.fennovio.pdf.CreatePartialPDFByMeter;
import com.fennovio.pdf.CreatePartialPDFByWeight;
import com.fennovio.pdf.CreateSinglePDF;
import com.fennovio.pdf.PDFFile;
import com.fennovio.pdf.PDFPacker;
import com.fennovio.util.PDFGenerator;
import com.fennovio.util.Translator;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

import org.apache.pdfbox.rendering.PDFRenderer;

public class CreatePDFDialog extends JDialog {
    /**
     * Manifest parsed from product.json. It stays null when the file is missing or cannot be
     * parsed, which makes both the Generate handler and updateEstimates return early.
     */
    ProjectManifest currentManifest;
    private File projectDir;

    /**
     * Shared log area. It is filled with the manifest summary at start, then appended to by the
     * worker's process and done callbacks and by the preview thread through invokeLater.
     */
    final JTextArea txtArea;
    /**
     * Shows the rendered first page of the first generated file, or a status text. It is assigned
     * near the end of the constructor, which works because only worker callbacks that run after
     * construction touch it.
     */
    final JLabel previewLabel;
    /**
     * Text labels of the three strategy cards, rewritten by updateEstimates. lblSingle shows the
     * total length; the other two show the estimated part counts.
     */
    private JLabel lblSingle;
    private JLabel lblWeightEst;
    private JLabel lblMeterEst;
    /**
     * Limits read both by updateEstimates and by the Generate handler; they are fields rather than
     * constructor locals so that updateEstimates can reach them.
     */
    private JSpinner weightSpinner;
    private JSpinner meterSpinner;
    /**
     * Latest generation task, replaced on each Generate click. cancelWorker checks it to decide
     * whether a confirmation is needed.
     */
    private SwingWorker<PDFFile[], Object[]> worker;
    // True while doInBackground runs; isDone turns true as soon as the worker is cancelled.
    private volatile boolean generating;

    /**
     * product and customerName may be null and fall back to placeholders. fileName is shown and
     * passed to the packer, and projectDir must hold product.json and the image files named in it.
     */
    public CreatePDFDialog(JFrame parent, Product product, String customerName, String calculatedOrderId,
            String fileName, File projectDir) {
        super(parent, Translator.get("Create PDF"), true);
        this.projectDir = projectDir;

        setSize(950, 800);
        setLocationRelativeTo(parent);
        // Closing is routed through the listener below so that a running generation asks for
        // confirmation before the dialog goes away.
        setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                // true tells cancelWorker to dispose the dialog after cancelling, or at once if
                // nothing is running.
                cancelWorker(true);
            }
        });

        // Main Layout: Options (Center), Logs (South), Preview (East)
        JPanel mainPanel = new JPanel(new BorderLayout());
        mainPanel.setBackground(new Color(0x16213E));
        mainPanel.setBorder(new EmptyBorder(10, 10, 10, 10));

        // --- CENTER: Options ---
        JPanel centerPanel = new JPanel(new GridBagLayout());
        centerPanel.setOpaque(false);
        centerPanel.setBorder(BorderFactory.createTitledBorder(
                BorderFactory.createLineBorder(new Color(0x2E3B5E)),
                Translator.get("Options"), TitledBorder.LEFT, TitledBorder.TOP,
                new Font("Segoe UI", Font.BOLD, 12), new Color(0xDFE6E9)));

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(10, 10, 10, 10);
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;

        int row = 0;

        // 0. File Name (Left, Top)
        gbc.gridx = 0;
        gbc.gridy = row;
        centerPanel.add(styledLabel(Translator.get("File:")), gbc);

        gbc.gridx = 1;
        gbc.weightx = 1.0;
        centerPanel.add(styledLabel(fileName != null ? fileName : "-"), gbc);

        // Load saved settings
        DatabaseManager db = DatabaseManager.getInstance();
        // Each saved setting follows the same pattern: start from a hard-coded default and replace
        // it only if the key exists and parses. A malformed value throws, the exception is
        // swallowed, and the default stays.
        int savedFontSize = 20;
        try {
            String val = db.getSetting("pdf_generate_font_size");
            if (val != null)
                savedFontSize = Integer.parseInt(val);
        } catch (Exception ignored) {
        }

        int savedSpacing = 2;
        try {
            String val = db.getSetting("pdf_generate_spacing");
            if (val != null)
                savedSpacing = Integer.parseInt(val);
        } catch (Exception ignored) {
        }

        boolean savedInfoStart = true;
        try {
            String val = db.getSetting("pdf_generate_info_start");
            if (val != null)
                savedInfoStart = Boolean.parseBoolean(val);
        } catch (Exception ignored) {
        }

        boolean savedInfoEnd = true;
        try {
            String val = db.getSetting("pdf_generate_info_end");
            if (val != null)
                savedInfoEnd = Boolean.parseBoolean(val);
        } catch (Exception ignored) {
        }

        boolean savedUseCache = true;
        try {
            String val = db.getSetting("pdf_generate_use_cache");
            if (val != null)
                savedUseCache = Boolean.parseBoolean(val);
        } catch (Exception ignored) {
        }

        // Strategy index 0, 1 or 2, matching both the combo order and the packer choice in the
        // Generate handler.
        int savedStrategy = 0;
        try {
            String val = db.getSetting("pdf_generate_strategy");
            if (val != null)
                savedStrategy = Integer.parseInt(val);
        } catch (Exception ignored) {
        }
        double savedWeight = 200;
        try {
            String val = db.getSetting("pdf_generate_weight_limit");
            if (val != null)
                savedWeight = Double.parseDouble(val);
        } catch (Exception ignored) {
        }
        float savedMeter = 20.0f;
        try {
            String val = db.getSetting("pdf_generate_meter_limit");
            if (val != null)
                savedMeter = Float.parseFloat(val);
        } catch (Exception ignored) {
        }
        int savedMaxIter = 2000;
        try {
            String val = db.getSetting("pdf_generate_max_iterations");
            if (val != null)
                savedMaxIter = Integer.parseInt(val);
        } catch (Exception ignored) {
        }
        int savedMinIter = 100;
        try {
            String val = db.getSetting("pdf_generate_min_iterations");
            if (val != null)
                savedMinIter = Integer.parseInt(val);
        } catch (Exception ignored) {
        }

        // 1. Controls (Font and Spacing)
        row++;
        gbc.gridx = 0;
        gbc.gridy = row;
        gbc.weightx = 0;
        centerPanel.add(styledLabel(Translator.get("Font size:")), gbc);
        gbc.gridx = 1;
        gbc.weightx = 1.0;

        // Font size from 10 to 100 in steps of 1, starting from the saved value.
        SpinnerModel fontModel = new SpinnerNumberModel(savedFontSize, 10, 100, 1);
        JSpinner fontSpinner = new JSpinner(fontModel);
        fontSpinner.setPreferredSize(new Dimension(80, 26));

        JPanel ctrlPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        ctrlPanel.setOpaque(false);
        ctrlPanel.add(fontSpinner);
        ctrlPanel.add(Box.createHorizontalStrut(10));
        ctrlPanel.add(styledLabel(Translator.get("Spacing (mm):")));
        ctrlPanel.add(Box.createHorizontalStrut(5));

        // Spacing is in whole millimetres. The handler reads it as a float but saves it back as an
        // int, which loses nothing because the model steps by 1.
        SpinnerModel spacingModel = new SpinnerNumberModel(savedSpacing, 0, 100, 1);
        JSpinner spacingSpinner = new JSpinner(spacingModel);
        spacingSpinner.setPreferredSize(new Dimension(80, 26));
        ctrlPanel.add(spacingSpinner);

        centerPanel.add(ctrlPanel, gbc);

        // 1.5 Details (Order, Project)
        row++;
        gbc.gridx = 0;
        gbc.gridy = row;
        gbc.weightx = 0;
        centerPanel.add(styledLabel(Translator.get("Details:")), gbc);

        gbc.gridx = 1;
        gbc.weightx = 1.0;
        // pId and pName fall back to "-" when no product is given, so the details and info texts
        // never show null.
        String pId = product != null ? product.getProjectID() : "-";
        JLabel lblDetails = styledLabel(Translator.get("Order: {0} - Project: {1}", calculatedOrderId, pId));
        centerPanel.add(lblDetails, gbc);

        // 2. Product/Customer Info (Label + TextField Preview)
        row++;
        gbc.gridx = 0;
        gbc.gridy = row;
        gbc.weightx = 0;
        centerPanel.add(styledLabel(Translator.get("Info:")), gbc);

        gbc.gridx = 1;
        gbc.weightx = 1.0;
        String pName = product != null ? product.getName() : "-";
        String custName = customerName != null ? customerName : "Unknown";
        // Default info text, e.g. "Unknown - -" when neither customer nor product is given. The
        // field is read-only, so this exact string is what the packer receives as customInfo.
        String defaultInfo = custName + " - " + pName;

        JTextField infoField = new JTextField(defaultInfo);
        infoField.setEditable(false);
        infoField.setBackground(new Color(0x16213E));
        infoField.setForeground(new Color(0x95A5A6));
        infoField.setBorder(BorderFactory.createLineBorder(new Color(0x2E3B5E)));
        centerPanel.add(infoField, gbc);

        // 3. Info Placement (Start & End)
        row++;
        gbc.gridx = 0;
        gbc.gridy = row;
        // From here each row spans both columns. gbc is shared, so a width or weight set for one
        // row carries into the next unless it is set again.
        gbc.gridwidth = 2;
        gbc.weightx = 1.0;

        JPanel infoRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        infoRow.setOpaque(false);

        JCheckBox chkInfoStart = new JCheckBox(Translator.get("Put info at beginning"), savedInfoStart);
        JCheckBox chkInfoEnd = new JCheckBox(Translator.get("Put info at the end"), savedInfoEnd);

        chkInfoStart.setForeground(new Color(0xDFE6E9));
        chkInfoStart.setOpaque(false);
        chkInfoEnd.setForeground(new Color(0xDFE6E9));
        chkInfoEnd.setOpaque(false);

        infoRow.add(chkInfoStart);
        infoRow.add(Box.createHorizontalStrut(15));
        infoRow.add(chkInfoEnd);

        centerPanel.add(infoRow, gbc);

        // 3.5 Cache images (Checkbox)
        row++;
        gbc.gridx = 0;
        gbc.gridy = row;
        gbc.gridwidth = 2;
        gbc.weightx = 1.0;

        JPanel cacheRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        cacheRow.setOpaque(false);
        JCheckBox chkUseCache = new JCheckBox(Translator.get("Use image caching for smaller pdf file size"),
                savedUseCache);
        chkUseCache.setForeground(new Color(0xDFE6E9));
        chkUseCache.setOpaque(false);
        cacheRow.add(chkUseCache);
        centerPanel.add(cacheRow, gbc);

        // 4. Partitioning Strategy
        row++;
        gbc.gridx = 0;
        gbc.gridy = row;
        gbc.gridwidth = 2;
        gbc.weightx = 1.0;

        JPanel strategyPanel = new JPanel(new GridBagLayout());
        strategyPanel.setOpaque(false);
        strategyPanel.setBorder(BorderFactory.createTitledBorder(
                BorderFactory.createLineBorder(new Color(0x2E3B5E)),
                Translator.get("Partitioning Strategy"), TitledBorder.LEFT,
                TitledBorder.TOP,
                new Font("Segoe UI", Font.BOLD, 12), new Color(0xDFE6E9)));

        GridBagConstraints sgbc = new GridBagConstraints();
        sgbc.insets = new Insets(5, 5, 5, 5);
        sgbc.fill = GridBagConstraints.HORIZONTAL;
        sgbc.gridx = 0;
        sgbc.gridy = 0;
        sgbc.weightx = 0;
        strategyPanel.add(styledLabel(Translator.get("Strategy:")), sgbc);

        sgbc.gridx = 1;
        sgbc.weightx = 1.0;

        String[] strategyOptions = {
                Translator.get("1- Single file"),
                Translator.get("2- Create parts by weight"),
                Translator.get("3- Create parts by meter")
        };
        JComboBox<String> strategyCombo = new JComboBox<>(strategyOptions);
        // An out-of-range saved index is ignored, and the combo keeps its default first entry.
        if (savedStrategy >= 0 && savedStrategy < strategyOptions.length) {
            strategyCombo.setSelectedIndex(savedStrategy);
        }
        strategyPanel.add(strategyCombo, sgbc);

        // Strategy Option Panels (Switch based on combo)
        sgbc.gridx = 0;
        sgbc.gridy = 1;
        sgbc.gridwidth = 2;
        sgbc.weightx = 1.0;

        // Cards are named "0", "1" and "2" so the selected combo index can be turned straight into
        // a card name with String.valueOf.
        JPanel strategyCards = new JPanel();
        CardLayout cardLayout = new CardLayout();
        strategyCards.setLayout(cardLayout);
        strategyCards.setOpaque(false);

        // Card 0: Single File
        JPanel singleCard = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        singleCard.setOpaque(false);
        lblSingle = styledLabel("");
        singleCard.add(lblSingle);
        strategyCards.add(singleCard, "0");

        // Card 1: By Weight
        JPanel weightCard = new JPanel();
        weightCard.setLayout(new BoxLayout(weightCard, BoxLayout.Y_AXIS));
        weightCard.setOpaque(false);

        JPanel wRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        wRow.setOpaque(false);
        wRow.setAlignmentX(Component.LEFT_ALIGNMENT);

        wRow.add(styledLabel(Translator.get("Weight Limit (MB): ")));

        // Weight limit in MB, from 10 to 5000 in steps of 10. The minimum of 10 keeps the division
        // in updateEstimates away from zero.
        weightSpinner = new JSpinner(new SpinnerNumberModel(savedWeight, 10.0, 5000.0, 10.0));
        weightSpinner.setPreferredSize(new Dimension(80, 26));
        wRow.add(weightSpinner);

        JPanel weightEstPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        weightEstPanel.setOpaque(false);
        weightEstPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        lblWeightEst = styledLabel("");
        weightEstPanel.add(lblWeightEst);

        weightCard.add(wRow);
        weightCard.add(Box.createVerticalStrut(5));
        weightCard.add(weightEstPanel);
        strategyCards.add(weightCard, "1");

        // Card 2: By Meter
        JPanel meterCard = new JPanel();
        meterCard.setLayout(new BoxLayout(meterCard, BoxLayout.Y_AXIS));
        meterCard.setOpaque(false);

        JPanel mRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        mRow.setOpaque(false);
        mRow.setAlignmentX(Component.LEFT_ALIGNMENT);

        mRow.add(styledLabel(Translator.get("Meter Limit (m): ")));

        // Meter limit from 1 to 1000 in steps of 1. The minimum of 1 keeps the division in
        // updateEstimates away from zero.
        meterSpinner = new JSpinner(new SpinnerNumberModel(savedMeter, 1.0, 1000.0, 1.0));
        meterSpinner.setPreferredSize(new Dimension(80, 26));
        mRow.add(meterSpinner);

        JPanel meterEstPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        meterEstPanel.setOpaque(false);
        meterEstPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        lblMeterEst = styledLabel("");
        meterEstPanel.add(lblMeterEst);

        meterCard.add(mRow);
        meterCard.add(Box.createVerticalStrut(5));
        meterCard.add(meterEstPanel);
        strategyCards.add(meterCard, "2");

        strategyPanel.add(strategyCards, sgbc);

        sgbc.gridx = 0;
        sgbc.gridy = 2;
        sgbc.gridwidth = 2;
        sgbc.weightx = 1.0;

        JPanel iterPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        iterPanel.setOpaque(false);
        iterPanel.add(styledLabel(Translator.get("Algorithm Min Try Limit: ")));

        // Both try limits range from 1 to 10000 in steps of 50 and are passed only to the weight
        // and meter packers.
        JSpinner minIterSpinner = new JSpinner(new SpinnerNumberModel(savedMinIter, 1, 10000, 50));
        minIterSpinner.setPreferredSize(new Dimension(80, 26));
        iterPanel.add(minIterSpinner);

        iterPanel.add(Box.createHorizontalStrut(10));

        iterPanel.add(styledLabel(Translator.get("Algorithm Max Try Limit: ")));
        JSpinner maxIterSpinner = new JSpinner(new SpinnerNumberModel(savedMaxIter, 1, 10000, 50));
        maxIterSpinner.setPreferredSize(new Dimension(80, 26));
        iterPanel.add(maxIterSpinner);

        // Logic to prevent Min > Max
        minIterSpinner.addChangeListener(e -> {
            // Keeps min at or below max. With max at 300, raising min to 350 first pushes max up
            // to 350, then makes 350 the floor of the max model so max cannot be lowered below it.
            int minVal = ((Number) minIterSpinner.getValue()).intValue();
            int maxVal = ((Number) maxIterSpinner.getValue()).intValue();
            if (maxVal < minVal) {
                maxIterSpinner.setValue(minVal);
            }
            ((SpinnerNumberModel) maxIterSpinner.getModel()).setMinimum(minVal);
        });

        // Initialize max model minimum
        ((SpinnerNumberModel) maxIterSpinner.getModel()).setMinimum(savedMinIter);

        strategyPanel.add(iterPanel, sgbc);

        centerPanel.add(strategyPanel, gbc);

        // Switching strategy shows the matching card and hides the try limits for the single-file
        // strategy, whose packer is built without them. It then refreshes the estimates.
        strategyCombo.addItemListener(e -> {
            int idx = strategyCombo.getSelectedIndex();
            cardLayout.show(strategyCards, String.valueOf(idx));
            iterPanel.setVisible(idx != 0); // Hide iterations for single file
            updateEstimates();
        });

        // Initial visibility
        int idx = strategyCombo.getSelectedIndex();
        cardLayout.show(strategyCards, String.valueOf(idx));
        iterPanel.setVisible(idx != 0);

        // Any change to either limit re-runs updateEstimates, which does nothing until a manifest
        // has loaded.
        weightSpinner.addChangeListener(e -> updateEstimates());
        meterSpinner.addChangeListener(e -> updateEstimates());

        // Flex Spacer
        row++;
        gbc.gridx = 0;
        gbc.gridy = row;
        gbc.gridwidth = 2;
        // The empty panel takes all vertical slack, pushing the button row to the bottom of the
        // options panel.
        gbc.weighty = 1.0;
        JPanel flex = new JPanel();
        flex.setOpaque(false);
        centerPanel.add(flex, gbc);

        // Generate Button
        row++;
        gbc.gridx = 0;
        gbc.gridy = row;
        gbc.gridwidth = 2;
        // weighty is reset so the button row itself does not stretch.
        gbc.weighty = 0;
        gbc.insets = new Insets(10, 10, 0, 10);
        JPanel bottomActionPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
        bottomActionPanel.setOpaque(false);

        JButton btnGenerate = new JButton(Translator.get("Generate PDF"));
        btnGenerate.setBackground(new Color(0x27AE60));
        btnGenerate.setForeground(Color.WHITE);
        btnGenerate.setFocusPainted(false);

        JButton btnCancelProcess = new JButton(Translator.get("Cancel"));
        btnCancelProcess.setBackground(new Color(0xC0392B));
        btnCancelProcess.setForeground(Color.WHITE);
        btnCancelProcess.setFocusPainted(false);
        // Cancel is visible only while a generation runs. Generate and this button swap states on
        // click and swap back in done().
        btnCancelProcess.setVisible(false);
        btnCancelProcess.addActionListener(e -> cancelWorker(false));

        bottomActionPanel.add(btnGenerate);
        bottomActionPanel.add(btnCancelProcess);

        centerPanel.add(bottomActionPanel, gbc);

        mainPanel.add(centerPanel, BorderLayout.CENTER);

        // --- BOTTOM: Logs and Progress ---
        JPanel bottomPanel = new JPanel(new BorderLayout());
        bottomPanel.setOpaque(false);

        // Progress Status Panel
        JPanel statusPanel = new JPanel(new BorderLayout());
        statusPanel.setOpaque(false);
        statusPanel.setBorder(new EmptyBorder(5, 5, 5, 5));

        // Range 0 to 100; process sets the value straight from each published percent.
        JProgressBar progressBar = new JProgressBar(0, 100);
        progressBar.setStringPainted(true);

        // DTF Colors for JProgressBar
        progressBar.setUI(new javax.swing.plaf.basic.BasicProgressBarUI() {
            @Override
            protected Color getSelectionBackground() {
                return Color.WHITE;
            }

            @Override
            protected Color getSelectionForeground() {
                return Color.WHITE;
            }
        });
        progressBar.setBackground(new Color(0x12172A));
        progressBar.setForeground(new Color(0x2980B9));
        progressBar.setBorderPainted(false);

        JLabel statusLabel = styledLabel(Translator.get("Idle"));

        // Use BorderLayout.NORTH for the label to keep it on top
        statusPanel.add(statusLabel, BorderLayout.NORTH);
        statusPanel.add(progressBar, BorderLayout.CENTER);
        bottomPanel.add(statusPanel, BorderLayout.NORTH);

        // --- Load Image Info (Logs Area) ---
        txtArea = new JTextArea(8, 20);
        txtArea.setBackground(new Color(0x1A252C));
        txtArea.setForeground(new Color(0xDFE6E9));
        txtArea.setCaretColor(Color.WHITE);
        txtArea.setEditable(false);
        JScrollPane sp = new JScrollPane(txtArea);
        sp.setBorder(BorderFactory.createTitledBorder(
                BorderFactory.createLineBorder(new Color(0x2E3B5E)),
                Translator.get("Logs"), TitledBorder.LEFT, TitledBorder.TOP,
                new Font("Segoe UI", Font.BOLD, 12), new Color(0xDFE6E9)));
        bottomPanel.add(sp, BorderLayout.CENTER);

        // Load Manifest
        File prodJson = new File(projectDir, "product.json");
        if (prodJson.exists()) {
            try {
                ObjectMapper mapper = new ObjectMapper();
                ProjectManifest manifest = mapper.readValue(prodJson, ProjectManifest.class);
                StringBuilder sb = new StringBuilder();
                sb.append("=== INFO ===\n");
                ProjectManifest.Info info = manifest.getInfo();
                if (info != null) {
                    sb.append("Customer: ").append(info.getCustomerName()).append("\n");
                    sb.append("Product Name: ").append(info.getProductName()).append("\n");
                    sb.append("Roll Width: ").append(info.getRollWidth()).append(" mm\n");
                    sb.append("Total Price: $").append(info.getTotalPrice()).append("\n");
                    sb.append("Discount: ").append(info.getDiscount()).append("%\n");
                    sb.append("User Based Discount: ").append(info.getUserBasedDiscount()).append("%\n");
                    sb.append("Subtotal: $").append(info.getSubtotal()).append("\n");
                    sb.append("Margin: ").append(info.getMargin()).append(" mm\n");
                    sb.append("Total Meters: ").append(info.getTotalMeters()).append(" m\n");
                    sb.append("Meter Price: $").append(info.getMeterPrice()).append("\n");
                    sb.append("Total Image Count: ").append(info.getTotalImageCount()).append("\n");
                }
                sb.append("\n=== IMAGES ===\n");
                if (manifest.getImages() != null) {
                    for (ProjectManifest.ProjectImageInfo img : manifest.getImages()) {
                        sb.append(img.getFilename())
                                .append(" | Ext: ").append(img.getExtension())
                                .append(" | Count: ").append(img.getCount())
                                .append(" | DPI: ").append(img.getDpi())
                                .append(" | Size: ")
                                .append(String.format(Locale.US, "%.2f", img.getMmWidth())).append("x")
                                .append(String.format(Locale.US, "%.2f", img.getMmHeight())).append(" mm\n");
                    }
                }
                txtArea.setText(sb.toString());
                txtArea.setCaretPosition(0);
                currentManifest = manifest;
                updateEstimates();
            } catch (Exception ex) {
                // A parse failure leaves currentManifest null. The button stays enabled, but its
                // handler returns at once.
                txtArea.setText(Translator.get("Failed to parse product.json: {0}", ex.getMessage()));
            }
        } else {
            txtArea.setText(Translator.get("product.json not found in {0}", projectDir.getAbsolutePath()));
            // Without product.json there is nothing to generate, so the button stays disabled for
            // the dialog's lifetime.
            btnGenerate.setEnabled(false);
        }

        btnGenerate.addActionListener(e -> {
            if (currentManifest == null)
                return;
            btnGenerate.setEnabled(false);
            btnCancelProcess.setVisible(true);
            txtArea.append("\n" + Translator.get("Generating PDF... Please wait.") + "\n");

            // All option values are copied into locals here, on the event thread. The background
            // thread then works from a fixed snapshot and never reads Swing components itself.
            float spacingMm = ((Number) spacingSpinner.getValue()).floatValue();
            boolean putInfoStart = chkInfoStart.isSelected();
            boolean putInfoEnd = chkInfoEnd.isSelected();
            boolean useCache = chkUseCache.isSelected();
            String customInfo = infoField.getText();
            int fontSize = ((Number) fontSpinner.getValue()).intValue();
            int strategyIdx = strategyCombo.getSelectedIndex();
            double weightLimit = ((Number) weightSpinner.getValue()).doubleValue();
            float meterLimit = ((Number) meterSpinner.getValue()).floatValue();
            int minIter = ((Number) minIterSpinner.getValue()).intValue();
            int maxIter = ((Number) maxIterSpinner.getValue()).intValue();

            // Save settings
            try {
                db.setSetting("pdf_generate_font_size", String.valueOf(fontSize));
                db.setSetting("pdf_generate_spacing", String.valueOf((int) spacingMm));
                db.setSetting("pdf_generate_info_start", String.valueOf(putInfoStart));
                db.setSetting("pdf_generate_info_end", String.valueOf(putInfoEnd));
                db.setSetting("pdf_generate_use_cache", String.valueOf(useCache));
                db.setSetting("pdf_generate_strategy", String.valueOf(strategyIdx));
                db.setSetting("pdf_generate_weight_limit", String.valueOf(weightLimit));
                db.setSetting("pdf_generate_meter_limit", String.valueOf(meterLimit));
                db.setSetting("pdf_generate_min_iterations", String.valueOf(minIter));
                db.setSetting("pdf_generate_max_iterations", String.valueOf(maxIter));
            } catch (Exception ex) {
                Debugger.error("CreatePDFDialog", "Could not save PDF layout settings: " + ex.getMessage());
            }

            // Init Packer
            PDFPacker packer;
            // Index 1 splits by weight and 2 by meter; any other index, including 0, makes a
            // single file.
            if (strategyIdx == 1) {
                packer = new CreatePartialPDFByWeight(weightLimit, minIter, maxIter);
            } else if (strategyIdx == 2) {
                packer = new CreatePartialPDFByMeter(meterLimit, minIter, maxIter);
            } else {
                packer = new CreateSinglePDF();
            }

            // Start Worker
            progressBar.setValue(0);
            progressBar.setForeground(new Color(0x2980B9)); // neutral blue
            progressBar.setIndeterminate(true);
            statusLabel.setText(Translator.get("Starting..."));

            // A new worker is made for each click. Its result is the array of generated files, and
            // its intermediate values are {percent, message} pairs.
            worker = new SwingWorker<PDFFile[], Object[]>() {
                @Override
                protected PDFFile[] doInBackground() throws Exception {
                    // Set inside the background thread and cleared in finally, so it turns false
                    // again whether generate returns, throws or is interrupted.
                    generating = true;
                    try {
                        return packer.generate(currentManifest, projectDir, fileName, spacingMm,
                                putInfoStart, putInfoEnd, customInfo, fontSize, useCache, new PDFGenerator.PDFLogListener() {
                            // The listener keeps the last message and the last percent so each
                            // publish carries both. A log call re-sends the current percent, and a
                            // progress call re-sends the current message.
                            private String lastMsg = Translator.get("Starting...");
                            private int lastPct = 0;

                            @Override
                            public void log(String msg) {
                                lastMsg = msg;
                                // publish takes varargs of Object[], so passing an Object[][]
                                // hands over one chunk: the pair {percent, message}.
                                publish(new Object[][] { { lastPct, lastMsg } });
                            }

                            @Override
                            public void progress(int percent) {
                                lastPct = percent;
                                publish(new Object[][] { { lastPct, lastMsg } });
                            }
                        });
                    } finally {
                        generating = false;
                    }
                }

                @Override
                protected void process(java.util.List<Object[]> chunks) {
                    for (Object[] d : chunks) {
                        int p = (Integer) d[0];
                        String msg = (String) d[1];

                        // Only update txtArea if message changed to avoid spam (e.g. for loops)
                        if (!msg.equals(statusLabel.getText())) {
                            txtArea.append(msg + "\n");
                            txtArea.setCaretPosition(txtArea.getDocument().getLength());
                        }

                        statusLabel.setText(msg);
                        // A negative percent switches the bar to indeterminate; zero or more sets
                        // its value.
                        if (p >= 0) {
                            progressBar.setIndeterminate(false);
                            progressBar.setValue(p);
                        } else {
                            progressBar.setIndeterminate(true);
                        }
                    }
                }

                @Override
                protected void done() {
                    progressBar.setIndeterminate(false);
                    progressBar.setValue(100);
                    progressBar.setForeground(new Color(0x27AE60)); // Success green
                    statusLabel.setText(Translator.get("Done"));
                    try {
                        PDFFile[] files = get(); // throws if generation failed or was cancelled
                        // Lengths of all parts are summed to compare them with the order length
                        // below.
                        double totalGenMeters = 0;
                        for (PDFFile file : files) {
                            totalGenMeters += file.getMeters();
                            txtArea.append(Translator.get("SUCCESS: PDF saved to {0} ({1} m, {2} MB)",
                                    file.getFile().getAbsolutePath(),
                                    String.format(Locale.US, "%.2f", file.getMeters()),
                                    String.format(Locale.US, "%.2f", file.getSizeMb())) + "\n");
                        }

                        // Verification diff check
                        if (currentManifest != null && currentManifest.getInfo() != null) {
                            double targetMeters = currentManifest.getInfo().getTotalMeters();
                            double diff = totalGenMeters - targetMeters;
                            double tolerance = 0.0;
                            // Tolerance grows with order length: 0.05 m below 2 m, 0.1 m below 5
                            // m, otherwise 1%. For a 30 m order the tolerance is 0.3 m, so 30.5 m
                            // generated gives a diff of +0.50 and a warning of 20.0 cm over.
                            if (targetMeters < 2.0) {
                                tolerance = 0.05;
                            } else if (targetMeters < 5.0) {
                                tolerance = 0.1;
                            } else {
                                tolerance = targetMeters * 0.01;
                            }

                            txtArea.append(Translator.get("Order Length: {0} m",
                                    String.format(Locale.US, "%.2f", targetMeters)) + "\n");
                            txtArea.append(Translator.get("Generated Length: {0} m",
                                    String.format(Locale.US, "%.2f", totalGenMeters)) + "\n");
                            txtArea.append(Translator.get("Difference: {0} m (Allowed: {1} m)",
                                    String.format(Locale.US, "%+.2f", diff),
                                    String.format(Locale.US, "%.2f", tolerance)) + "\n");

                            // Only a longer result is flagged. A shorter one is reported in the
                            // Difference line but raises no warning.
                            if (diff > tolerance) {
                                txtArea.append(
                                        "\n==================================================\n");
                                txtArea.append(Translator.get("!!! WARNING: GENERATED PDF IS TOO LONG !!!") + "\n");
                                txtArea.append(Translator.get("Difference exceeds allowed margin by {0} cm!",
                                        String.format(Locale.US, "%.1f", (diff - tolerance) * 100)) + "\n");
                                txtArea.append(
                                        "==================================================\n");
                            }
                        }
                        btnGenerate.setEnabled(true);
                        btnCancelProcess.setVisible(false);

                        // Generate Preview of 1st Part
                        // Only show preview if success
                        if (files.length > 0) {
                            previewLabel.setIcon(null);
                            previewLabel.setText(Translator.get("Generating preview..."));
                            // Loading and rendering run on a plain thread so the event thread
                            // stays free, and every UI update goes back through invokeLater.
                            // try-with-resources closes the document, including when the skip
                            // branch returns early.
                            new Thread(() -> {
                                try (org.apache.pdfbox.pdmodel.PDDocument doc = org.apache.pdfbox.pdmodel.PDDocument
                                        .load(files[0].getFile())) {
                                    double m = files[0].getMeters();
                                    // Files of 500 m or more are not rendered at all.
                                    if (m >= 500) {
                                        javax.swing.SwingUtilities.invokeLater(() -> {
                                            previewLabel.setIcon(null);
                                            previewLabel.setText(Translator.get("Preview is skipped for big files"));
                                        });
                                        return;
                                    }

                                    // Lower the render resolution as the document gets longer
                                    int dpi = 36;
                                    if (m >= 5) {
                                        if (m < 10) dpi = 24;
                                        else if (m < 20) dpi = 16;
                                        else if (m < 50) dpi = 8;
                                        else if (m < 100) dpi = 4;
                                        else dpi = 2; // Very low res for 100+ meters
                                    }
                                    
                                    PDFRenderer pdfRenderer = new PDFRenderer(doc);
                                    // Only page 0 is rendered.
                                    java.awt.image.BufferedImage bim = pdfRenderer.renderImageWithDPI(0, dpi);
                                    ImageIcon icon;
                                    int previewWidth = 260;
                                    // Images wider than 260 px are scaled to that width with their
                                    // aspect kept, e.g. 520x2000 becomes 260x1000. Narrower ones
                                    // are shown as rendered.
                                    if (bim.getWidth() > previewWidth) {
                                        Image scaledInstance = bim.getScaledInstance(previewWidth,
                                                (int) (bim.getHeight() * ((double) previewWidth / bim.getWidth())),
                                                Image.SCALE_SMOOTH);
                                        icon = new ImageIcon(scaledInstance);
                                    } else {
                                        icon = new ImageIcon(bim);
                                    }
                                    javax.swing.SwingUtilities.invokeLater(() -> {
                                        previewLabel.setText("");
                                        previewLabel.setIcon(icon);
                                    });
                                } catch (Exception ex) {
                                    // A preview failure is only logged as a warning; the generated
                                    // files are not affected.
                                    javax.swing.SwingUtilities.invokeLater(() -> {
                                        previewLabel.setText("");
                                        txtArea.append(Translator.get("Warning: Could not generate preview: {0}",
                                                ex.getMessage()) + "\n");
                                    });
                                }
                            }).start();
                        }

                    } catch (Exception ex) {
                        // get() wraps a generation failure in an ExecutionException, whose cause
                        // carries the real message. A cancellation throws without a cause, so in
                        // that case the exception itself is reported.
                        Throwable cause = ex.getCause() != null ? ex.getCause() : ex;
                        txtArea.append(Translator.get("ERROR: Failed to generate PDF: {0}", cause.getMessage()) + "\n");
                        Debugger.exception("CreatePDFDialog", cause);
                        btnGenerate.setEnabled(true);
                        btnCancelProcess.setVisible(false);
                    }
                }
            };
            // execute starts doInBackground on a worker thread and returns at once, so the click
            // handler ends while generation continues.
            worker.execute();
        });

        mainPanel.add(bottomPanel, BorderLayout.SOUTH);

        // --- EAST: Preview Panel ---
        JPanel eastPanel = new JPanel(new BorderLayout());
        eastPanel.setOpaque(false);
        eastPanel.setPreferredSize(new Dimension(300, 0));
        eastPanel.setBorder(BorderFactory.createTitledBorder(
                BorderFactory.createLineBorder(new Color(0x2E3B5E)),
                Translator.get("PDF Preview"), TitledBorder.LEFT, TitledBorder.TOP,
                new Font("Segoe UI", Font.BOLD, 12), new Color(0xDFE6E9)));

        // The label sits in a scroll pane so tall, narrow preview images can be scrolled
        // vertically.
        previewLabel = new JLabel();
        previewLabel.setHorizontalAlignment(SwingConstants.CENTER);
        JScrollPane previewScroll = new JScrollPane(previewLabel);
        previewScroll.setOpaque(false);
        previewScroll.getViewport().setOpaque(false);
        previewScroll.setBorder(null);
        previewScroll.getVerticalScrollBar().setUnitIncrement(16);

        eastPanel.add(previewScroll, BorderLayout.CENTER);

        mainPanel.add(eastPanel, BorderLayout.EAST);
        add(mainPanel);
    }

    /**
     * Cancels a running generation after a yes/no confirmation and, if exitDialog is true, closes
     * the dialog once the work has stopped. With no running worker it only closes, and only when
     * exitDialog is true. Answering No leaves both the worker and the dialog untouched.
     */
    private void cancelWorker(boolean exitDialog) {
        // isDone is true after a normal finish, a failure or a cancel, so only a worker that is
        // still running reaches the confirmation.
        if (worker != null && !worker.isDone()) {
            int choice = JOptionPane.showConfirmDialog(this,
                    Translator.get("The pdf creation is already in progress. Are you sure you want to cancel?"),
                    Translator.get("Confirm Cancel"), JOptionPane.YES_NO_OPTION);
            if (choice == JOptionPane.YES_OPTION) {
                // The wait dialog is modal and ignores the close button, so the user cannot
                // dismiss it while the worker stops.
                JDialog waitDialog = new JDialog(this, Translator.get("Cancelling..."), true);
                waitDialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
                waitDialog.setSize(300, 100);
                waitDialog.setLocationRelativeTo(this);
                JLabel lbl = new JLabel(Translator.get("Cancelling pdf creation. Please wait."),
                        SwingConstants.CENTER);
                lbl.setForeground(new Color(0xDFE6E9));
                waitDialog.getContentPane().setBackground(new Color(0x16213E));
                waitDialog.add(lbl);
                // Cancelling and waiting run off the event thread so the modal wait dialog can be
                // shown and repainted meanwhile. If the background thread has not set generating
                // yet, the loop ends at once.
                new Thread(() -> {
                    // cancel(true) interrupts the background thread, and isDone is true at once.
                    // The loop then polls the generating flag every 100 ms so that the wait dialog
                    // stays up until the worker has actually stopped.
                    worker.cancel(true);
                    // Wait till done
                    while (generating) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException ie) {
                        }
                    }
                    // Disposal is handed back to the event thread, where Swing windows are
                    // changed.
                    javax.swing.SwingUtilities.invokeLater(() -> {
                        waitDialog.dispose();
                        if (exitDialog)
                            dispose();
                    });
                }).start();
                // On a modal dialog, setVisible blocks here while still pumping events. This lets
                // the invokeLater above run, and disposing the wait dialog releases this call.
                waitDialog.setVisible(true);
            }
        } else {
            if (exitDialog)
                dispose();
        }
    }

    /**
     * Recomputes the three strategy labels from the manifest and the current limits, returning
     * without change until a manifest with info is loaded. The weight estimate counts each image
     * file's size on disk once per copy, e.g. a 3 MB file with count 4 adds 12 MB.
     */
    private void updateEstimates() {
        if (currentManifest == null || currentManifest.getInfo() == null)
            return;

        double totalMeters = currentManifest.getInfo().getTotalMeters();
        lblSingle.setText(Translator.get("A single .pdf file with {0} meters will be created",
                String.format(Locale.US, "%.2f", totalMeters)));

        // Calculate weight
        double totalMb = 0;
        if (currentManifest.getImages() != null) {
            for (ProjectManifest.ProjectImageInfo img : currentManifest.getImages()) {
                File f = new File(projectDir, img.getFilename());
                // A single missing image file replaces both estimates with an error and stops.
                // lblSingle has already been updated by then.
                if (f.exists()) {
                    double mb = (f.length() / 1048576.0);
                    totalMb += (mb * img.getCount());
                } else {
                    String missingErr = Translator.get("Error: Missing file {0}", img.getFilename());
                    lblWeightEst.setText(missingErr);
                    lblMeterEst.setText(missingErr);
                    return;
                }
            }
        }

        double wLimit = ((Number) weightSpinner.getValue()).doubleValue();
        // The part count is the ceiling of total MB over the limit, with a minimum of 1. For
        // example, 24 MB at a 10 MB limit gives 3 parts, and an empty image list (0 MB) gives 1.
        int estW = (int) Math.ceil(totalMb / wLimit);
        if (estW < 1)
            estW = 1;
        lblWeightEst.setText(Translator.get("Part count {0} : {1} mb total images / {2} mb limit.",
                estW, String.format(Locale.US, "%.0f", totalMb),
                String.format(Locale.US, "%.0f", wLimit)));

        float mLimit = ((Number) meterSpinner.getValue()).floatValue();
        // The same rule applies to length: 45 m at a 20 m limit gives ceil(2.25) = 3 parts.
        int estM = (int) Math.ceil(totalMeters / mLimit);
        if (estM < 1)
            estM = 1;
        lblMeterEst.setText(Translator.get("Part count {0} : {1} total meters / {2} limit.",
                estM, String.format(Locale.US, "%.0f", totalMeters),
                String.format(Locale.US, "%.0f", mLimit)));
    }

    /**
     * Label factory used throughout, so every label made here shares the same light text colour
     * and 13 pt plain font.
     */
    private JLabel styledLabel(String text) {
        JLabel l = new JLabel(text);
        l.setForeground(new Color(0xDFE6E9));
        l.setFont(new Font("Segoe UI", Font.PLAIN, 13));
        return l;
    }
}
