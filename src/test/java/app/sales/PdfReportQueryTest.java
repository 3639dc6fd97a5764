/*
 * Checks PdfReportQuery's two-call exchange. A first call whose argument list holds a request
 * writes a PDF and yields no rows. A later call with an empty list yields one row that carries the
 * file as FILEBLOB, with its length in FILESIZE. The first test makes the calls directly in the
 * order CallStatement uses, and the second goes through a prepared CALL over a connection. The
 * third adds two entries naming a one-page report class registered as a procedure, so the PDF must
 * come out with two pages.
 */
package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Rectangle;
import java.io.InputStream;

import org.junit.jupiter.api.Test;

import bd4.jdbc.SQLRow;
import lib.util.XArray;
import lib.util.XMap;

/**
 * INFORMESPDF run as CallStatement runs each call of PdfReportTask (beforeExecute, execute, then
 * nextRow): the first call writes the PDF, the call with an empty list returns it.
 */
class PdfReportQueryTest {

    @Test
    void secondCallReturnsThePdfWrittenByTheFirst() throws Exception {
        // The request has only four entries, ending in "PDF"; reports to print would follow as
        // further entries, as in the last test.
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
        // The call that writes the PDF returns no row.
        assertNull(query.nextRow());
        XArray second = new XArray();
        second.add(new XArray());
        query.beforeExecute(second);
        query.execute(second);
        // The returned row type names FILEBLOB at position 2.
        assertEquals("FILEBLOB", query.getReturnType().getName(2));
        SQLRow row = query.nextRow();
        try (InputStream in = (InputStream) row.get("FILEBLOB")) {
            byte[] data = in.readAllBytes();
            // FILESIZE must match the number of bytes actually read, and the data must begin with
            // the PDF header.
            assertEquals(row.get("FILESIZE"), data.length);
            assertEquals("%PDF", new String(data, 0, 4, "ISO-8859-1"));
        } finally {
            // Closing in finally releases the stream and the query even when an assertion fails.
            query.close();
        }
        // After the single row and the close, no further row comes.
        assertNull(query.nextRow());
    }

    @Test
    void pdfRowReachesTheClientOverAConnection() throws Exception {
        bd4.jdbc.XDriver.addProcedure("INFORMESPDF", PdfReportQuery.class);
        XArray request = new XArray();
        request.add(null);
        request.add(null);
        request.add(true);
        request.add("PDF");
        try (java.sql.Connection c = new bd4.jdbc.EngineConnection(TestServer.url("PDFBLOB"), "DBA", "SQL");
                java.sql.PreparedStatement ps = c.prepareStatement("CALL INFORMESPDF (?)")) {
            // setObject passes the XArray itself as the CALL's one argument; the same statement
            // runs twice, first to write the file and then to fetch it.
            ps.setObject(1, request);
            try (java.sql.ResultSet rs = ps.executeQuery()) {
                assertFalse(rs.next());
            }
            ps.setObject(1, new XArray());
            try (java.sql.ResultSet rs = ps.executeQuery()) {
                assertTrue(rs.next());
                byte[] data = rs.getBytes("FILEBLOB");
                assertEquals(rs.getInt("FILESIZE"), data.length);
                assertEquals("%PDF", new String(data, 0, 4, "ISO-8859-1"));
                assertFalse(rs.next());
            }
        }
    }

    /** A report of one page. */
    static class OnePageReport extends ReportTemplate {
        @Override
        public ReportSection2 render(Rectangle area, XMap parameters) {
            return new ReportSection2(area) {
                @Override
                public ReportPage getPage(int pageNumber) {
                    // Page 1 exists, and any other page number gives null, so the section stops at
                    // one page.
                    return pageNumber == 1 ? newPage() : null;
                }
            };
        }
    }

    @Test
    void eachReportOfTheListGetsItsPages() throws Exception {
        bd4.jdbc.XDriver.addProcedure("INFORME_UNAPAGINA", OnePageReport.class);
        XArray request = new XArray();
        request.add(null);
        request.add(null);
        request.add(true);
        request.add("PDF");
        // Two entries, each holding the procedure name and an empty parameter map, so two one-page
        // reports are printed.
        for (int i = 0; i < 2; i++) request.add(XArray.valueOf("INFORME_UNAPAGINA", new XMap()));
        PdfReportQuery query = new PdfReportQuery();
        XArray first = XArray.valueOf(request);
        query.beforeExecute(first);
        query.execute(first);
        XArray second = XArray.valueOf(new XArray());
        query.beforeExecute(second);
        query.execute(second);
        try (InputStream in = (InputStream) query.nextRow().get("FILEBLOB")) {
            // Two reports of one page each make a document of two pages.
            assertEquals(2, new com.lowagie.text.pdf.PdfReader(in.readAllBytes()).getNumberOfPages());
        } finally {
            query.close();
        }
    }
}
