/*
 * Checks that Util.extractTar rejects a tar whose entry name climbs out of the target folder. It
 * must throw with "outside of the target directory" in the message and leave no file outside.
 */
package com.fennovio.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UtilTest {

    @Test
    void extractTarRefusesAnEntryOutsideItsTarget(@TempDir File dir) throws Exception {
        File tar = new File(dir, "evil.tar");
        try (TarArchiveOutputStream out = new TarArchiveOutputStream(new FileOutputStream(tar))) {
            // With target dir/project, "../escaped.txt" would land at dir/escaped.txt, the file
            // checked below.
            TarArchiveEntry entry = new TarArchiveEntry("../escaped.txt");
            entry.setSize(1);
            out.putArchiveEntry(entry);
            out.write('x');
            out.closeArchiveEntry();
        }
        File target = new File(dir, "project");

        Exception e = assertThrows(Exception.class, () -> Util.extractTar(tar, target));
        assertTrue(e.getMessage().contains("outside of the target directory"));
        // The entry must not be written before the check fails, so no escaped file may exist
        // afterwards.
        assertFalse(new File(dir, "escaped.txt").exists());
    }
}
