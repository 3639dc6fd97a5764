/*
 * Version compares part by part as numbers. So 1.8.0_392 comes before 17.0.1, 2024.10 comes after
 * 2024.9, and 17 equals 17.0.0. toString returns the text it was built from.
 */
package lib.util;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class VersionTest {

    @Test
    void versionsCompareByTheirNumbers() {
        assertTrue(new Version("1.8.0_392").compareTo(new Version("17.0.1")) < 0);
        assertTrue(new Version("2024.10").compareTo(new Version("2024.9")) > 0);
        assertEquals(0, new Version("17").compareTo(new Version("17.0.0")));
        assertEquals("17.0.9", new Version("17.0.9").toString());
    }
}
