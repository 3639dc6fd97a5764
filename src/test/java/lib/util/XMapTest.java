/*
 * XMap's typed getters convert stored text, numbers and booleans to the type asked for. Reading a
 * missing key gives null from each getter and does not add the key.
 */
package lib.util;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import org.junit.jupiter.api.Test;

class XMapTest {

    @Test
    void typedGettersReadReportParameters() {
        XMap p = new XMap();
        p.put("ANYO", "2024");
        p.put("IMPORTE", 5);
        p.put("DESDE", "2024-01-31");
        // 120000000 is 12 h 00 min 00 s 000 ms in the hhmmssSSS integer, so getHM gives "12:00".
        p.put("HORA", 120000000);
        p.put("DETALLE", Boolean.TRUE);
        p.put("NIVEL", new BigDecimal("3"));
        assertEquals(2024, p.getInteger("ANYO"));
        assertEquals(new BigDecimal("5"), p.getBigDecimal("IMPORTE"));
        assertEquals(20240131, p.getDate("DESDE").getInt());
        assertEquals("12:00", p.getTime("HORA").getHM());
        assertTrue(p.getBoolean("DETALLE"));
        assertEquals(3, p.getInteger("NIVEL"));
        assertEquals("3", p.getString("NIVEL"));
        assertNull(p.getInteger("FALTA"));
        assertNull(p.getBoolean("FALTA"));
        assertFalse(p.containsKey("FALTA"));
    }
}
