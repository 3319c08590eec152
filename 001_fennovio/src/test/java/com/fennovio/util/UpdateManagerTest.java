package com.fennovio.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class UpdateManagerTest {

    @Test
    void isNewerVersionComparesPartByPartAsNumbers() {
        // Parts compare as numbers, so 10 beats 9; a leading v is accepted and an extra part wins;
        // the -beta and null cases below are not newer.
        assertTrue(UpdateManager.isNewerVersion("1.2.3", "1.2.2"));
        assertTrue(UpdateManager.isNewerVersion("1.10.0", "1.9.9"));
        assertTrue(UpdateManager.isNewerVersion("v1.3", "1.2.9"));
        assertTrue(UpdateManager.isNewerVersion("1.2.2.1", "1.2.2"));
        assertFalse(UpdateManager.isNewerVersion("1.2.2", "1.2.2"));
        assertFalse(UpdateManager.isNewerVersion("V1.2", "1.2.0"));
        assertFalse(UpdateManager.isNewerVersion("1.2.1", "1.2.2"));
        assertFalse(UpdateManager.isNewerVersion("1.2.2-beta", "1.2.2"));
        assertFalse(UpdateManager.isNewerVersion(null, "1.2.2"));
    }
}
