package app.sales;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.List;

import org.junit.jupiter.api.Test;

import lib.util.XArray;
import lib.util.XDate;
import stubs.TaxAgencyStandIn;

/**
 * The issued invoices of a VERI*FACTU company (a year made by GEST_CREAR_EMPRESA), one of them on a series made in
 * its window, their VAT records left pending as the invoicing leaves them, are registered in the chain (VRFTFAC, VRFTCAD with its
 * fingerprint) by the tax submission batch (TRIB_RUN), sent to the tax agency (the local stand-in,
 * through the tax.host setting), and keeps the agency's verdict; its VAT record is pending no more.
 */
class VerifactuSubmissionTest {

    @Test
    void pendingInvoiceIsChainedSentAndItsVerdictStored() throws Exception {
	try (TaxAgencyStandIn agency = new TaxAgencyStandIn(); Connection year = CompanyCreationTest.year("GESTVRFTFAC")) {
	    System.setProperty("tax.host", agency.host());
	    System.setProperty("javax.net.ssl.trustStore", agency.trustStore().getPath());
	    System.setProperty("javax.net.ssl.trustStorePassword", TaxAgencyStandIn.PASSWORD);
	    System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
	    CompanyCreationTest.execute(CompanyCreationTest.main, "UPDATE EMPRESAS SET DNICIF=?,CODPAIS=?,TRIBCONFIG=1,VRFTNUMINS=? WHERE CODIGO=1",
		    "B11111111", "ES", "1");
	    CompanyCreationTest.main.commit();
	    CompanyCreationTest.execute(year, "INSERT INTO PARKEYSTORE (CODIGO,SELLOBD4,KEYSTORE,PASSWD,PASSWSIG) VALUES (1,FALSE,?,?,TRUE)",
		    Files.readAllBytes(agency.trustStore().toPath()), TaxAgencyStandIn.PASSWORD.getBytes("UTF-8"));
	    // A second invoice series, made in the issued VAT series' window (FRM_IVASREP); its tax is the year's (PARIVA.TAXTYPE).
	    VatModuleFrame series = (VatModuleFrame) new ReleaseMenuCatalog().create("FRM_IVASREP", CompanyCreationTest.context(year, true),
		    new AccountingParams(year));
	    series.prepareForms();
	    DataRow row = series.currentForm().getRow();
	    row.set("CODIGO", "F");
	    row.set("NOMBRE", "Facturas de obra");
	    series.currentForm().save();
	    assertEquals(List.of("F,N,V,N,null"), CompanyCreationTest.rows(year, "SELECT CODIGO,TIPOFAC,TIPOREG,TIPOPER,TAXTYPE FROM IVASREP WHERE CODIGO='F'"));
	    CompanyCreationTest.execute(year, "UPDATE CONTACTOS SET DNICIF=?,CODPAIS=?,TIPONIF=1 WHERE TIPO='C' AND CODIGO=1", "B22222222", "ES");
	    // Invoices 2026-V.1 and 2026-F.1 of the year's customer 1.
	    for (String serie : List.of("V", "F"))
		CompanyCreationTest.insert(year, "INSERT INTO IVAREP (FECHAREG,FECHAOPE,ANYO,SERIE,NUMERO,CONTIP,CONCOD,CAMBIO,BASEEX,GASTOSF,"
			+ "IVABIM1,IVAPOR1,IVAIMP1,TRIBPDTENV) VALUES (?,?,2026,?,1,'C',1,1,0,0,100,21,21,TRUE)", 20260315, new XDate(20260315), serie);
	    year.commit();

	    File home = Files.createTempDirectory("trib").toFile();
	    System.setProperty("security.home", home.getPath());
	    new TaxSubmission().execute(new XArray());
	    String tribLog = Files.readString(new File(home, "trib.log").toPath());
	    assertTrue(tribLog.contains("GESTVRFTFAC_2026_1;vrft;certificado"), tribLog);
	    assertEquals(List.of("2026,F,1", "2026,V,1"),
		    CompanyCreationTest.rows(year, "SELECT F.ANYO,F.SERIE,F.NUMERO FROM VRFTFAC F,VRFTCAD C WHERE F.CADENA=C.CADENA ORDER BY C.CADENA"));
	    assertEquals(List.of(), CompanyCreationTest.rows(year, "SELECT NUMERO FROM IVAREP WHERE TRIBPDTENV=TRUE"));
	    List<String> verdict = List.of();
	    for (int i = 0; i < 300 && !verdict.equals(List.of("Correcto", "Correcto")); i++) {
		Thread.sleep(50);
		verdict = CompanyCreationTest.rows(year, "SELECT ESTADO FROM VRFTCAD ORDER BY CADENA");
	    }
	    assertEquals(List.of("Correcto", "Correcto"), verdict);
	    // The VERI*FACTU records window (FRM_VRFTCAD) lists the invoices' records with the agency's verdict.
	    InvoiceScreen screen = (InvoiceScreen) new ReleaseMenuCatalog().create("FRM_VRFTCAD", CompanyCreationTest.context(year, true),
		    new AccountingParams(year));
	    screen.prepareForms();
	    javax.swing.table.TableModel rows = screen.panel.getTable().grid.getModel();
	    assertEquals(2, rows.getRowCount());
	    assertEquals("Factura 2026-F.1", rows.getValueAt(0, 1));
	    assertEquals("Correcto", String.valueOf(rows.getValueAt(0, 2)).trim());
	} finally {
	    System.clearProperty("tax.host");
	    System.clearProperty("security.home");
	}
    }
}
