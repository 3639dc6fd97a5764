/*
 * Builds a SoapMessage with one namespace and nested elements. It checks that the iterator walks
 * all five elements depth-first in insertion order, with prefixed names, and that values are
 * turned into text: an XDate as day-month-year with dashes, and a BigDecimal in plain notation.
 */
package app.sales;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.Iterator;

import org.junit.jupiter.api.Test;

import lib.util.XDate;

class SoapMessageTest {

    @Test
    void buildsAndWalksElementsWithFormattedValues() throws Exception {
        SoapMessage message = new SoapMessage();
        message.addNamespace("sii", "urn:test:sii");
        XmlElement invoice = message.addChild("sii", "Factura");
        invoice.addChild("sii", "Cabecera").addValue("sii", "NIF", "B00000000");
        invoice.addValue("sii", "Fecha", new XDate(20240315));
        // The value is given in exponent form, so the expected "100" shows plain formatting with
        // no exponent.
        invoice.addValue("sii", "Importe", new BigDecimal("1E+2"));

        Iterator it = message.iterator();
        String[] names = new String[5];
        String[] texts = new String[5];
        for (int i = 0; i < 5; i++) {
            XmlElement element = (XmlElement) it.next();
            names[i] = element.getName();
            texts[i] = element.getText();
        }
        assertFalse(it.hasNext());
        assertArrayEquals(new String[] {"sii:Factura", "sii:Cabecera", "sii:NIF", "sii:Fecha", "sii:Importe"}, names);
        assertEquals("B00000000", texts[2]);
        assertEquals("15-03-2024", texts[3]);
        assertEquals("100", texts[4]);
        assertTrue(message.toString().contains("<sii:NIF>B00000000</sii:NIF>"));
    }
}
