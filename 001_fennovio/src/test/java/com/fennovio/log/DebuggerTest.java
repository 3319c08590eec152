/*
 * Checks that Debugger.log and Debugger.error each reach both the UI listener set through
 * setUiListener and that day's file in the logs folder, logs_ or errors_ followed by the yyyyMMdd
 * date.
 */
package com.fennovio.log;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fennovio.util.StorageUtil;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class DebuggerTest {

    @Test
    void entriesReachTheDaysFileAndTheUiListener() throws Exception {
        List<DebuggerLog> seen = new ArrayList<>();
        Debugger.setUiListener(seen::add);
        // The nanoTime suffix makes the text unique to this run, so the contains checks below
        // can't be satisfied by lines that earlier runs left in the same day's files.
        String marker = "marker-" + System.nanoTime();
        Debugger.log("Test", marker);
        Debugger.error("Test", marker + "-error");
        // An empty task run with invokeAndWait returns only after the tasks queued on the Swing
        // event thread before it have run, so listener calls posted there are in seen before the
        // asserts.
        SwingUtilities.invokeAndWait(() -> { });

        assertEquals(2, seen.size());
        assertEquals("LOG", seen.get(0).getType());
        assertEquals("[Test] " + marker, seen.get(0).getMessage());
        assertEquals("ERROR", seen.get(1).getType());

        String day = new SimpleDateFormat("yyyyMMdd").format(new Date());
        File logs = StorageUtil.getLogsDir();
        assertTrue(Files.readString(new File(logs, "logs_" + day + ".txt").toPath()).contains("[Test] " + marker));
        assertTrue(Files.readString(new File(logs, "errors_" + day + ".txt").toPath()).contains(marker + "-error"));
    }
}
