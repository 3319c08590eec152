/*
 * Tests call the package-private constructor on temporary files, bypassing getInstance, so the
 * shared instance is left unset.
 */
package com.fennovio.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DatabaseManagerTest {

    @Test
    void settingSurvivesANewManagerOnTheSameFile(@TempDir File dir) {
        File db = new File(dir, "fennovio.db");
        DatabaseManager first = new DatabaseManager(db);
        assertNull(first.getSetting("showdebugger"));
        first.setSetting("showdebugger", "true");
        // A fresh manager on the same file reads "false", showing the second write replaced the
        // first and was stored in the file.
        first.setSetting("showdebugger", "false");

        assertEquals("false", new DatabaseManager(db).getSetting("showdebugger"));
    }

    @Test
    void aFileThatCannotBeOpenedThrows(@TempDir File dir) {
        // The parent folders do not exist, so SQLite cannot open the file and the constructor
        // wraps the failure.
        assertThrows(RuntimeException.class, () -> new DatabaseManager(new File(dir, "missing/sub/fennovio.db")));
    }
}
