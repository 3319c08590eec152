/*
 * The orders card. loadOrders replaces the shown list, refills the order table and selects its
 * first row. The selection listener then fills the product table from the same list by row index,
 * because table rows and the orders list keep the same order. The download button runs
 * downloadProject on a SwingWorker thread and feeds percentages to the progress bar. On success it
 * opens CreatePDFDialog for the unpacked folder. previousOrderIds carries the IDs from one load to
 * the next, so a later load can count orders it has not seen before.
 */
package com.fennovio.ui;

import com.fennovio.db.DatabaseManager;
import com.fennovio.log.Debugger;
import com.fennovio.model.Order;
import com.fennovio.model.Product;
import com.fennovio.util.Translator;
import com.fennovio.util.Util;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.IntConsumer;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableModel;

/**
 * The orders card: the orders on top, the selected order's products below, and the actions that
 * open a product's project in Create PDF or the order's page in the browser.
 */
public class OrdersPanel extends JPanel {
    /**
     * Column order here must match the Object arrays passed to addRow in loadOrders and
     * showProducts.
     */
    private final DefaultTableModel orderModel = readOnlyModel(Translator.get("Order"), Translator.get("Date"),
            Translator.get("Customer"), Translator.get("Products"));
    private final DefaultTableModel productModel = readOnlyModel(Translator.get("Product"),
            Translator.get("Project ID"), Translator.get("File"), Translator.get("Size"));
    private final JTable orderTable = new JTable(orderModel);
    private final JTable productTable = new JTable(productModel);
    private final JLabel sourceLabel = new JLabel(" ");
    private final JLabel statusLabel = new JLabel(" ");
    private final JProgressBar progressBar = new JProgressBar(0, 100);
    private final JButton btnOpenProject = new JButton(Translator.get("Download & Create PDF"));
    /**
     * Starts empty so selectedOrder returns null before the first load; row i of orderModel is
     * always orders.get(i).
     */
    private List<Order> orders = List.of();
    // Null until the first load of this run, which never counts as new orders.
    private Set<String> previousOrderIds;

    public OrdersPanel() {
        super(new BorderLayout(0, 8));
        setBackground(new Color(0x12172A));
        setBorder(new EmptyBorder(12, 12, 12, 12));

        sourceLabel.setFont(new Font("Segoe UI", Font.PLAIN, 13));
        sourceLabel.setForeground(new Color(0x95A5A6));
        add(sourceLabel, BorderLayout.NORTH);

        orderTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        productTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Only the final selection is handled, not each step while it is still changing.
        // Programmatic selection in loadOrders also passes through here and fills the products.
        orderTable.getSelectionModel().addListSelectionListener(e -> {
            if (!e.getValueIsAdjusting()) showProducts();
        });
        JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, new JScrollPane(orderTable),
                new JScrollPane(productTable));
        // The order table gets 60% of any extra height when the split is resized.
        split.setResizeWeight(0.6);
        add(split, BorderLayout.CENTER);

        JButton btnOpenPage = new JButton(Translator.get("Open Order Page"));
        ApiSettingsDialog.styleButton(btnOpenPage, new Color(0x0F3460));
        btnOpenPage.addActionListener(e -> {
            Order order = selectedOrder();
            if (order != null) Util.openInBrowser(order.getUrl());
        });
        ApiSettingsDialog.styleButton(btnOpenProject, new Color(0x27AE60));
        btnOpenProject.addActionListener(e -> openSelectedProject());

        statusLabel.setFont(new Font("Segoe UI", Font.PLAIN, 13));
        statusLabel.setForeground(new Color(0xDFE6E9));
        progressBar.setStringPainted(true);
        progressBar.setForeground(new Color(0x2980B9));
        progressBar.setBackground(new Color(0x1E2230));
        // Hidden until a download starts; done hides it again.
        progressBar.setVisible(false);

        JPanel actions = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        actions.setOpaque(false);
        actions.add(progressBar);
        actions.add(btnOpenPage);
        actions.add(btnOpenProject);
        JPanel bottom = new JPanel(new BorderLayout());
        bottom.setOpaque(false);
        bottom.add(statusLabel, BorderLayout.CENTER);
        bottom.add(actions, BorderLayout.EAST);
        add(bottom, BorderLayout.SOUTH);
    }

    /**
     * Every cell refuses edits, so table cells show copies of the order data and cannot drift from
     * the orders list.
     */
    private static DefaultTableModel readOnlyModel(String... columns) {
        return new DefaultTableModel(columns, 0) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
    }

    public void loadOrders(List<Order> orders, String apiUrl) {
        this.orders = orders;
        sourceLabel.setText(Translator.get("Orders from {0}", apiUrl));
        orderModel.setRowCount(0);
        // The products are cleared too, because they belonged to an order of the previous list;
        // selecting row 0 below fills them again.
        productModel.setRowCount(0);
        Set<String> ids = new HashSet<>();
        for (Order o : orders) {
            ids.add(o.getId());
            orderModel.addRow(new Object[] { o.getId(), o.getDate(), o.getCustomerName(),
                    o.getProducts() != null ? o.getProducts().size() : 0 });
        }
        statusLabel.setText(orders.isEmpty() ? Translator.get("There are no orders.")
                : Translator.get("{0} orders", orders.size()));
        // Selecting the first row fires the selection listener, which calls showProducts for that
        // order.
        if (!orders.isEmpty()) orderTable.setRowSelectionInterval(0, 0);

        // There is no check on the first load of the run (previousOrderIds is null) or while the
        // setting is off. For example, previous IDs {1,2,3} and new IDs {2,3,4,5} leave {4,5}, a
        // count of 2. Orders that disappeared are never counted.
        if (previousOrderIds != null
                && "true".equalsIgnoreCase(DatabaseManager.getInstance().getSetting(NotificationSettingsDialog.SETTING_KEY))) {
            Set<String> newIds = new HashSet<>(ids);
            newIds.removeAll(previousOrderIds);
            int newCount = newIds.size();
            if (newCount > 0) {
                Debugger.log("OrdersPanel.loadOrders", Translator.get("{0} new orders received.", newCount));
                // Posted so the orders card is shown before the message blocks.
                SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(this,
                        Translator.get("{0} new orders received.", newCount), Translator.get("New Orders"),
                        JOptionPane.INFORMATION_MESSAGE));
            }
        }
        // Updated even while notifications are off, so turning them on later compares against the
        // latest load, not the first.
        previousOrderIds = ids;
    }

    private Order selectedOrder() {
        int row = orderTable.getSelectedRow();
        // The bounds check keeps a selection left over from an older table from indexing past the
        // current list.
        return row >= 0 && row < orders.size() ? orders.get(row) : null;
    }

    private void showProducts() {
        productModel.setRowCount(0);
        Order order = selectedOrder();
        if (order == null || order.getProducts() == null) return;
        for (Product p : order.getProducts()) {
            productModel.addRow(new Object[] { p.getName(), p.getProjectID(), p.getFileName(), Util.size(p.getFileSize()) });
        }
        // Preselects the first product so the download button works without an extra click.
        if (!order.getProducts().isEmpty()) productTable.setRowSelectionInterval(0, 0);
    }

    private void openSelectedProject() {
        Order order = selectedOrder();
        int row = productTable.getSelectedRow();
        // One message covers no order, an order without products, and no product row selected.
        if (order == null || order.getProducts() == null || row < 0 || row >= order.getProducts().size()) {
            JOptionPane.showMessageDialog(this, Translator.get("Please select a product first."),
                    Translator.get("Error"), JOptionPane.ERROR_MESSAGE);
            return;
        }
        Product product = order.getProducts().get(row);
        // The button stays disabled until done runs, so this panel starts only one download at a
        // time.
        btnOpenProject.setEnabled(false);
        progressBar.setValue(0);
        progressBar.setVisible(true);
        statusLabel.setText(Translator.get("Downloading {0}...", product.getFileName()));

        new SwingWorker<File, Integer>() {
            @Override
            protected File doInBackground() throws Exception {
                // getProjectsDir runs on the worker thread, so its database read and folder
                // creation happen off the Swing thread. publish hands each percentage to process.
                return downloadProject(product, FolderSettingsDialog.getProjectsDir(), this::publish);
            }

            @Override
            protected void process(List<Integer> chunks) {
                // Swing may batch several published values into one call; only the newest
                // percentage matters.
                progressBar.setValue(chunks.get(chunks.size() - 1));
            }

            @Override
            protected void done() {
                // done runs on the Swing thread after success or failure, so the button and bar
                // are restored either way.
                btnOpenProject.setEnabled(true);
                progressBar.setVisible(false);
                try {
                    // get rethrows a worker failure wrapped in an ExecutionException, which is why
                    // the handler below unwraps getCause.
                    File projectDir = get();
                    String ready = Translator.get("Project ready in {0}", projectDir.getAbsolutePath());
                    statusLabel.setText(ready);
                    Debugger.log("OrdersPanel", ready);
                    // Uses the order and product captured at click time, not whatever is selected
                    // when the download finishes.
                    new CreatePDFDialog((JFrame) SwingUtilities.getWindowAncestor(OrdersPanel.this), product,
                            order.getCustomerName(), order.getId(), product.getFileName(), projectDir).setVisible(true);
                } catch (Exception ex) {
                    Throwable cause = ex.getCause() != null ? ex.getCause() : ex;
                    statusLabel.setText(cause.getMessage());
                    Debugger.exception("OrdersPanel", cause);
                    JOptionPane.showMessageDialog(OrdersPanel.this, cause.getMessage(), Translator.get("Error"),
                            JOptionPane.ERROR_MESSAGE);
                }
            }
        }.execute();
    }

    /**
     * Downloads the product's tar into projectsDir and unpacks it into a sub-folder named after
     * the project ID; a project already unpacked there is returned without a download.
     */
    static File downloadProject(Product product, File projectsDir, IntConsumer progress) throws Exception {
        // The project folder name comes from the project ID passed through safeFilename.
        File projectDir = new File(projectsDir, Util.safeFilename(product.getProjectID()));
        // Only a folder that already holds product.json counts as unpacked. Any other state
        // downloads the tar again and unpacks into the same folder.
        if (new File(projectDir, "product.json").exists()) return projectDir;

        // The tar is written beside the project folders under the server's file name, and this
        // method does not delete it.
        File tar = new File(projectsDir, product.getFileName());
        try {
            HttpURLConnection conn = (HttpURLConnection) URI.create(product.getFileUrl()).toURL().openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            int code = conn.getResponseCode();
            // A status outside 200–299 is thrown here and then rewrapped below with the download
            // prefix.
            if (code < 200 || code >= 300) throw new Exception("HTTP " + code + " - " + conn.getResponseMessage());
            // A missing Content-Length (-1) falls back to the size the API reported. If both are
            // 0, no progress is published and the bar stays at 0.
            long total = conn.getContentLengthLong() > 0 ? conn.getContentLengthLong() : product.getFileSize();
            long done = 0;
            try (InputStream is = conn.getInputStream(); FileOutputStream fos = new FileOutputStream(tar)) {
                byte[] buf = new byte[16384];
                int n;
                while ((n = is.read(buf)) != -1) {
                    fos.write(buf, 0, n);
                    done += n;
                    // Computed in long before the cast. For example, with total 40000 the first
                    // 16384-byte read gives 16384*100/40000 = 40.
                    if (total > 0) progress.accept((int) (done * 100 / total));
                }
            }
        } catch (Exception e) {
            // Connection, HTTP and write errors all get the download prefix, with the original
            // kept as the cause.
            throw new Exception(Translator.get("Failed to download project: {0}", e.getMessage()), e);
        }
        try {
            Util.extractTar(tar, projectDir);
        } catch (Exception e) {
            // Unpack errors get their own prefix, so the message shows which stage failed.
            throw new Exception(Translator.get("Failed to unpack project: {0}", e.getMessage()), e);
        }
        return projectDir;
    }
}
