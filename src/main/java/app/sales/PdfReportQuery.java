/*
 * Produces a PDF report over the passes of a ReportSource. On the first pass execute renders each
 * requested report page by page into a temporary PDF, passing a key and certificate from a PKCS#12
 * keystore when a password is given. On later passes it opens that file and exposes it as a single
 * row holding its size and content stream. nextRow returns that row once, and close closes the
 * stream and deletes the file. The writer field is kept after the PDF is closed because the second
 * pass needs its file.
 */
package app.sales;

import bd4.jdbc.ReportSource;
import bd4.jdbc.SQLQuery;
import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.sql.SQLException;
import java.util.Iterator;

import lib.io.Pkcs12KeyStore;
import lib.io.FileUtils;
import lib.util.Errors;
import lib.util.Codec;
import lib.util.XArray;
import lib.util.XMap;

public class PdfReportQuery extends ReportSource {
    private PdfDocument pdfWriter;
    private InputStream pdfStream;
    /**
     * Set when the file row is ready and cleared by the next nextRow, so the row is returned only
     * once.
     */
    private boolean hasData;
    private final SQLRow row;
    private static final SQLRowType ROW_TYPE;

    public PdfReportQuery() {
        this.row = new SQLRow(ROW_TYPE);
    }

    @Override
    public SQLRowType getRowType(XArray args) {
        // An empty parameter array selects the file row type; otherwise the base class's default
        // row type is used.
        return ((XArray) args.get(0)).isEmpty() ? ROW_TYPE : defaultRowType;
    }

    @Override
    public void execute(XArray args) throws SQLException {
        try {
            if(this.isFirstPass()) {
                this.writePdf(args);
            } else {
                this.loadPdfBlob();
            }

        } catch (Exception ex) {
            throw Errors.unchecked(ex);
        }
    }

    private void writePdf(XArray args) throws SQLException {
        assert args.size() == 1;

        Iterator params = ((XArray) args.get(0)).iterator();
        // Parameters come in order: keystore bytes, encoded password, print permission flag,
        // printer name, then one pair of report name and parameter map per report.
        byte[] keystore = (byte[]) params.next();
        String password = Codec.decode((byte[]) params.next());
        boolean allowPrinting = ((Boolean) params.next()).booleanValue();
        Dimension pageSize = FontFactory.getPageSize();
        Insets margins = FontFactory.getMargins();
        // The drawing area is the page minus its margins, placed at 0,0; a 600 by 800 page with
        // margins of 50 gives 500 by 700.
        Rectangle drawRegion = new Rectangle(0, 0, pageSize.width - margins.left - margins.right, pageSize.height - margins.top - margins.bottom);
        // Only one PDF per instance; a second first-pass call fails.
        if(this.pdfWriter != null) {
            throw new SQLException("Ya se ha creado el fichero PDF.");
        } else {
            PdfDocument pdf = this.createPdf(keystore, password, allowPrinting, pageSize, margins);
            // Mirrors try-with-resources: an error while closing after a failure is added as
            // suppressed to that failure, while a close error after success propagates itself.
            Throwable suppressed = null;

            try {
                // Stored before writing so printPage can reach it, and kept after closing for
                // loadPdfBlob.
                this.pdfWriter = pdf;
                this.writePages(drawRegion, params);
            } catch (Throwable ex) {
                suppressed = ex;
                throw ex;
            } finally {
                if(pdf != null) {
                    if(suppressed != null) {
                        try {
                            pdf.close();
                        } catch (Throwable closeError) {
                            suppressed.addSuppressed(closeError);
                        }
                    } else {
                        pdf.close();
                    }
                }

            }

        }
    }

    private void writePages(Rectangle drawRegion, Iterator pages) throws SQLException {
        String printerName = (String) pages.next();

        while (pages.hasNext()) {
            // Page numbers start again at 1 for each report.
            int pageNumber = 1;
            XArray page = (XArray) pages.next();
            assert page.size() == 2;

            ReportTemplate template = this.openReport((String) page.get(0));
            Throwable suppressed = null;
            try {
                XMap params = ((XMap) page.get(1));
                // The printer name becomes the sheet name of every template.
                template.setSheetName(printerName);
                this.runQuery(template, params);
                ReportSection2 reportStructure = template.createSheet(drawRegion, params);
                // Without a sheet the content is laid out in the full drawing area; otherwise it
                // goes inside the sheet's bounds.
                ReportSection2 rows = template.render(reportStructure == null ? drawRegion : reportStructure.getBounds(), params);

                while (true) {
                    // Pages are printed until printPage finds no page for the next number.
                    if (!this.printPage(rows, reportStructure, pageNumber)) {
                        break;
                    }
                    pageNumber++;
                }
            } catch (Throwable ex) {
                suppressed = ex;
                throw ex;
            } finally {
                if (template != null) {
                    if (suppressed != null) {
                        try {
                            template.close();
                        } catch (Throwable closeError) {
                            suppressed.addSuppressed(closeError);
                        }
                    } else {
                        template.close();
                    }
                }

            }
        }
    }

    private PdfDocument createPdf(byte[] keystore, String password, boolean allowPrinting, Dimension pageSize, Insets margins) {
        try {
            X509Certificate cert = null;
            PrivateKey key = null;
            // A null password leaves key and certificate null for the document.
            if (password != null) {
                try {
                    Pkcs12KeyStore keyStore = new Pkcs12KeyStore(keystore, password);
                    cert = keyStore.getCertificate();
                    key = keyStore.getPrivateKey();
                } catch (Exception ex) {
                    cert = null;
                    key = null;
                    // Any keystore failure is reported as a wrong password, keeping the original
                    // stack trace.
                    SQLException sqlEx = new SQLException("Acceso denegado.\nCompruebe la contraseña.\n#StackTrace#\n" + ex.toString());
                    sqlEx.setStackTrace(ex.getStackTrace());
                    throw sqlEx;
                }
            }

            // Output goes to a temporary file named inf_...pdf, which close deletes.
            File outputFile = File.createTempFile("inf_", ".pdf");
            PdfDocument pdf = new PdfDocument(outputFile, key, cert, allowPrinting);
            pdf.setPageSize(pageSize);
            pdf.setMargins(margins);
            return pdf;
        } catch (Throwable ex) {
            // Checked exceptions leave through sneakyThrow because this method declares none.
            throw sneakyThrow(ex);
        }
    }

    private ReportTemplate openReport(String name) throws SQLException {
        this.loadReport(name);
        ReportTemplate template = (ReportTemplate) this.getReport(name);
        template.attach(this);
        return template;
    }

    private void runQuery(ReportTemplate template, XMap params) throws SQLException {
        SQLQuery query = template.createQuery(this.getConnection(), params);
        if (query == null) {
            return;
        }

        try {
            // Each query row names a further report to load from its first column.
            query.setFetchSize(1);
            query.run();
            while (query.hasNext()) {
                this.loadReport(query.getString(1));
                query.next();
            }
        } finally {
            // A query the template holds as its own is left open for the template.
            if (query != template.getQuery()) {
                query.close();
            }
        }
    }

    private boolean printPage(ReportSection2 rows, ReportSection2 reportStructure, int pageNumber) throws SQLException {
        // Progress is shown before the page check, so the final call reports a number one past the
        // last page.
        this.showProgress("Página", pageNumber);
        ReportPage page = rows.getPage(pageNumber);
        if (page == null) {
            return false;
        }

        RenderOptions flags = RenderOptions.defaults();
        Graphics2D ctx = this.pdfWriter.createGraphics();
        // The sheet's page, if any, is painted first so that the content page draws over it.
        if (reportStructure != null) {
            ReportPage tpl = reportStructure.getPage(pageNumber);
            if (tpl != null) {
                PagePainter.paint(flags, ctx, tpl);
            }
        }

        PagePainter.paint(flags, ctx, page);
        // Each page gets its own graphics context, released once painted.
        ctx.dispose();
        return true;
    }

    private void loadPdfBlob() throws IOException, SQLException {
        // The file can be opened only once per instance.
        if(this.pdfStream != null) {
            throw new SQLException("Ya se ha leído el fichero PDF.");
        } else {
            File output = this.pdfWriter.getFile();
            this.pdfStream = Files.newInputStream(output.toPath());
            this.row.setNulls();
            // The file length is stored as an int.
            this.row.set("FILESIZE", Integer.valueOf((int) output.length()));
            this.row.set("FILEBLOB", this.pdfStream);
            this.hasData = true;
        }
    }

    @Override
    public SQLRow nextRow() {
        boolean hasData = this.hasData;
        this.hasData = false;
        return hasData ? this.row : null;
    }

    @Override
    public void close() {
        try {
            if(this.pdfStream != null) {
                try {
                    this.pdfStream.close();
                } catch (IOException ex) {
                    throw Errors.unchecked(ex);
                }
            }

            // pdfWriter is cleared before the delete, so a second close skips it.
            if(this.pdfWriter != null) {
                File output = this.pdfWriter.getFile();
                this.pdfWriter = null;
                FileUtils.deleteRecursively(output);
            }

        } catch (Throwable ex) {
            throw sneakyThrow(ex);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    static {
        ROW_TYPE = new SQLRowType();
        // Type codes follow java.sql.Types: 4 INTEGER and 2004 BLOB.
        ROW_TYPE.add("FILESIZE", 4);
        ROW_TYPE.add("FILEBLOB", 2004);
    }

}
