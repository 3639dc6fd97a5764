package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.InputStream;

import org.junit.jupiter.api.Test;

import bd4.jdbc.SQLRow;
import lib.util.XArray;

/**
 * INFORMESPDF run as CallStatement runs each call of PdfReportTask (beforeExecute, execute, then
 * nextRow): the first call writes the PDF, the call with an empty list returns it.
 */
class PdfReportQueryTest {

    @Test
    void secondCallReturnsThePdfWrittenByTheFirst() throws Exception {
        XArray request = new XArray();
        request.add(null);
        request.add(null);
        request.add(true);
        request.add("PDF");
        PdfReportQuery query = new PdfReportQuery();
        XArray first = new XArray();
        first.add(request);
        query.beforeExecute(first);
        query.execute(first);
        assertNull(query.nextRow());
        XArray second = new XArray();
        second.add(new XArray());
        query.beforeExecute(second);
        query.execute(second);
        assertEquals("FILEBLOB", query.getReturnType().getName(2));
        SQLRow row = query.nextRow();
        try (InputStream in = (InputStream) row.get("FILEBLOB")) {
            byte[] data = in.readAllBytes();
            assertEquals(row.get("FILESIZE"), data.length);
            assertEquals("%PDF", new String(data, 0, 4, "ISO-8859-1"));
        } finally {
            query.close();
        }
        assertNull(query.nextRow());
    }
}
