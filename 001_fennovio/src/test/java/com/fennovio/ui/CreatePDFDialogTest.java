/*
 * Checks that cancelling a running PDF generation from CreatePDFDialog blocks until the work has
 * stopped. It stores settings for one long layout attempt, starts it, and clicks Cancel from a
 * second thread. Once the confirm prompt is answered and the click returns, no live thread may
 * still be running code in com.fennovio.pdf.
 */
package com.fennovio.ui;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fennovio.db.DatabaseManager;
import com.fennovio.util.Translator;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Drives the dialog's own Generate and Cancel buttons, answering the confirm prompt with Yes.
 */
class CreatePDFDialogTest {

    /**
     * Scans the stack of every live thread and is true while any frame belongs to a class in
     * com.fennovio.pdf, used here as the sign that generation is running.
     */
    static boolean packing() {
        return Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
                .anyMatch(frame -> frame.getClassName().startsWith("com.fennovio.pdf."));
    }

    /**
     * Searches the component tree depth first in child order and returns the first match, or null;
     * the root itself is not tested.
     */
    static <T extends Component> T find(Container root, Class<T> type, Predicate<T> match) {
        for (Component c : root.getComponents()) {
            if (type.isInstance(c) && match.test(type.cast(c))) return type.cast(c);
            T found = c instanceof Container ? find((Container) c, type, match) : null;
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Polls every 50 ms for up to 300 rounds, about 15 s, then checks once more so a timeout fails
     * with "timed out".
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(condition.getAsBoolean(), "timed out");
    }

    @Test
    void cancelWaitsUntilTheGenerationHasStopped(@TempDir File dir) throws Exception {
        // 15000 copies make the by-meter layout's single try last seconds; it is not interruptible.
        Files.copy(Path.of("stubs/data/projects/P-1001-A/logo.png"), dir.toPath().resolve("logo.png"));
        // A minimal manifest with 15000 copies of a 10 mm image, which keeps one layout run busy
        // long enough to cancel.
        Files.writeString(dir.toPath().resolve("product.json"), "{\"info\":{\"rollWidth\":560,\"margin\":2,"
                + "\"totalMeters\":4},\"images\":[{\"id\":1,\"filename\":\"logo.png\",\"count\":15000,"
                + "\"mmWidth\":10,\"mmHeight\":10}]}");
        DatabaseManager db = DatabaseManager.getInstance();
        // These settings go through the shared DatabaseManager, which the dialog reads when
        // Generate is clicked.
        db.setSetting("pdf_generate_strategy", "2");
        db.setSetting("pdf_generate_min_iterations", "1");
        db.setSetting("pdf_generate_max_iterations", "1");
        // A one-element array lets the lambda run on the event thread and hand the dialog back to
        // the test thread.
        CreatePDFDialog[] dialog = new CreatePDFDialog[1];
        SwingUtilities.invokeAndWait(() -> dialog[0] = new CreatePDFDialog(null, null, "Ana", "1001", "big.tar", dir));
        // Buttons are matched by their translated text, so the lookup works whatever language is
        // saved.
        JButton generate = find(dialog[0], JButton.class, b -> Translator.get("Generate PDF").equals(b.getText()));
        JButton cancel = find(dialog[0], JButton.class, b -> Translator.get("Cancel").equals(b.getText()));

        SwingUtilities.invokeAndWait(generate::doClick);
        // Cancel is clicked only once generation is seen running, so it meets work in progress.
        await(CreatePDFDialogTest::packing);
        // Cancel runs on its own thread because its click does not return until the wait dialog
        // closes. The test thread stays free to find and answer the confirm prompt meanwhile.
        Thread canceller = new Thread(() -> {
            try {
                SwingUtilities.invokeAndWait(cancel::doClick);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        canceller.start();
        JOptionPane[] confirm = new JOptionPane[1];
        // Looks through visible JDialogs for one holding a JOptionPane and stores that pane in
        // confirm as a side effect of the match.
        await(() -> Arrays.stream(Window.getWindows()).anyMatch(w -> w.isVisible() && w instanceof JDialog
                && (confirm[0] = find((JDialog) w, JOptionPane.class, p -> true)) != null));
        // Setting YES_OPTION as the pane's value closes its dialog as a Yes click would, done on
        // the event thread.
        SwingUtilities.invokeLater(() -> confirm[0].setValue(JOptionPane.YES_OPTION));
        // The 60 s bound stops a hung cancel from blocking the test; the isAlive check below then
        // fails instead.
        canceller.join(60000);

        // The Cancel click returns once the wait dialog has closed, and nothing is packing then.
        assertFalse(canceller.isAlive());
        assertFalse(packing(), "generation still running after the wait dialog closed");
        SwingUtilities.invokeAndWait(dialog[0]::dispose);
    }
}
