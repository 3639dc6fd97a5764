package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The print of an issued-VAT invoice (INF_IVAREPPRN) on a company year, from its IVAREP record with
 * the format and the copies of the dialog, read back from the PDF: the customer, the lines, the
 * VAT breakdown and the total, and a second copy marked as such (run under Xvfb).
 */
class VatInvoicePrintTest {

    @TempDir
    Path dir;

    @Test
    void invoicePrintsCustomerLinesTotalsAndCopy() throws Exception {
	// The printer makes its options dialog.
	assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
	Connection year = CompanyCreationTest.year("GESTIVAREPPRN");
	try (Statement st = year.createStatement()) {
	    st.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF,DOMICILIO,CPOSTAL,POBLACION) "
		    + "VALUES ('C',4,'TALLERES ARRIETA SL','Calle Mayor 3','48001','BILBAO')");
	    st.executeUpdate("DELETE FROM FORIVAREP");
	    st.executeUpdate("INSERT INTO FORIVAREP (CODIGO,NOMBRE,TITULO,COPIA,PIE) VALUES (1,'NORMAL','FACTURA','COPIA','Gracias')");
	    st.executeUpdate("INSERT INTO IVAREPLIN (ANYO,SERIE,NUMERO,LINEA,DESCRIP,UNIDADES,PRECIO,IVAPOR) "
		    + "VALUES (2026,'A',12,1,'REPARACION DE PRENSA',2,50,21)");
	    st.executeUpdate("INSERT INTO IVAREPLIN (ANYO,SERIE,NUMERO,LINEA,DESCRIP,UNIDADES,PRECIO,IVAPOR) "
		    + "VALUES (2026,'A',12,2,'DESPLAZAMIENTO',1,20,21)");
	}
	CompanyCreationTest.insert(year, "INSERT INTO IVAREP (ANYO,SERIE,NUMERO,FECHAREG,FECHAOPE,CONTIP,CONCOD,"
		+ "IVABIM1,IVAPOR1,IVAIMP1) VALUES (2026,'A',12,?,?,'C',4,120,21,25.2)", 20260315, new lib.util.XDate(20260315));
	DataRow record;
	try (Statement st = year.createStatement(); ResultSet rs = st.executeQuery("SELECT * FROM IVAREP")) {
	    rs.next();
	    String[] names = new String[rs.getMetaData().getColumnCount()];
	    for (int i = 0; i < names.length; i++) names[i] = rs.getMetaData().getColumnLabel(i + 1);
	    record = new DataRow(names);
	    for (int i = 0; i < names.length; i++) record.set(names[i], rs.getObject(i + 1));
	}
	VatReportPrinter printer = new VatReportPrinter(CompanyCreationTest.context(year, false), new AccountingParams(year));
	// Format 1, two copies.
	VatInvoiceReport runner = new VatInvoiceReport(printer, record, new BigDecimal("145.20"), false, 1, 2);
	ReportSection2 sheet = runner.createDefaultPage(runner.getPageArea(), year, record);
	List<String> pages = CompanyCreationTest.pdfPages(runner,
		runner.collectPages(sheet, runner.createPrintable(sheet.getBounds(), year, record)), dir.resolve("iva.pdf").toFile());
	assertEquals(2, pages.size());
	String original = pages.get(0);
	assertTrue(original.contains("TALLERES ARRIETA SL") && original.contains("48001  BILBAO") && original.contains("A-12"), original);
	// 2 x 50 and 1 x 20: a base of 120,00 at 21 % gives 25,20 of VAT and 145,20 in all.
	assertTrue(original.contains("REPARACION DE PRENSA") && original.contains("100,00") && original.contains("DESPLAZAMIENTO"), original);
	assertTrue(original.contains("120,00") && original.contains("25,20") && original.contains("145,20"), original);
	assertTrue(!original.contains("COPIA") && pages.get(1).contains("COPIA") && pages.get(1).contains("145,20"), pages.get(1));
	year.close();
    }
}
