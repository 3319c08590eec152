/*
 * Records messages in two places: an in-memory queue trimmed to the newest 1000 entries, and
 * per-category daily text files under the logs directory. A listener registered through
 * setUiListener first receives the whole backlog, then each new entry on the Swing event thread.
 * exception logs the message as an error and writes the full stack trace to its own file.
 */
package com.fennovio.log;

import com.fennovio.util.StorageUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Consumer;

import javax.swing.SwingUtilities;

public class Debugger {

    private static final int MAX_QUEUE_SIZE = 1000;
    private static final ConcurrentLinkedQueue<DebuggerLog> queue = new ConcurrentLinkedQueue<>();
    /**
     * Only one listener is held at a time; setting another replaces it, and null stops UI
     * delivery.
     */
    private static Consumer<DebuggerLog> uiListener;

    /**
     * DateTimeFormatter is thread-safe, so these shared instances may be used from several threads
     * at once.
     */
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("yyyyMMdd");
    private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("HH:mm:ss");

    /**
     * The backlog is replayed on the calling thread, not through invokeLater, so registering from
     * the event thread keeps every delivery on that thread.
     */
    public static void setUiListener(Consumer<DebuggerLog> listener) {
        Debugger.uiListener = listener;
        if (uiListener != null) {
            for (DebuggerLog log : queue) {
                uiListener.accept(log);
            }
        }
    }

    public static void log(String tag, String msg) {
        String fullMsg = "[" + tag + "] " + msg;
        DebuggerLog entry = new DebuggerLog("LOG", fullMsg);
        addLog(entry);
        writeToFile("logs", fullMsg);
    }

    public static void error(String tag, String msg) {
        String fullMsg = "[" + tag + "] " + msg;
        DebuggerLog entry = new DebuggerLog("ERROR", fullMsg);
        addLog(entry);
        writeToFile("errors", fullMsg);
    }

    public static void exception(String tag, Throwable e) {
        if (e == null) return;
        error(tag, e.getMessage());
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        // Splitting on an optional carriage return and rejoining with a newline turns every line
        // break into a single newline, so a trace with "\r\n" endings is written with "\n"
        // endings.
        String[] lines = sw.toString().split("\\r?\\n");
        StringBuilder sb = new StringBuilder();
        for (String line : lines) {
            sb.append(line).append("\n");
        }
        writeToFile("exceptions", "[" + tag + "]\n" + sb.toString());
    }

    private static void addLog(DebuggerLog log) {
        queue.add(log);
        // Oldest entries are dropped first until at most 1000 remain.
        while (queue.size() > MAX_QUEUE_SIZE) {
            queue.poll();
        }
        if (uiListener != null) {
            SwingUtilities.invokeLater(() -> uiListener.accept(log));
        }
    }

    private static void writeToFile(String category, String msg) {
        LocalDateTime now = LocalDateTime.now();
        String date = DATE_FORMAT.format(now);
        String time = TIME_FORMAT.format(now);
        File dir = StorageUtil.getLogsDir();
        File file = new File(dir, category + "_" + date + ".txt");
        // The file is opened in append mode for each message, and any write failure is dropped
        // silently.
        try (PrintWriter writer = new PrintWriter(new FileWriter(file, true))) {
            writer.println("[" + time + "] " + msg);
        } catch (IOException ignored) {
        }
    }
}
