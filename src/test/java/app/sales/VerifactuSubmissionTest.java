package app.sales;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.List;

import org.junit.jupiter.api.Test;

import stubs.TaxAgencyStandIn;

/**
 * The issued invoices of a VERI*FACTU company (a year made by GEST_CREAR_EMPRESA), typed in the issued VAT register on a series made
 * in its window, are registered in the chain (VRFTFAC, VRFTCAD with its fingerprint) by the tax submission batch (TRIB_RUN), sent to
 * the tax agency (the local stand-in, through the tax.host setting), and keep the agency's verdict; their VAT records are pending no
 * more. A run without the tax of the records (FRM_PARIVA) leaves them pending, and the tax typed then is read by the next run.
 */
class VerifactuSubmissionTest {

    @Test
    void pendingInvoiceIsChainedSentAndItsVerdictStored() throws Exception {
	DatabaseServer.registerProcedures();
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
	    // Customer 7, typed in its card, and its invoices F.1 and F.2, typed in the issued VAT register (FRM_IVAREP).
	    VatBookTest.typeTwoRecords(VatBookTest.registerWithCustomer(year, "12345678Z").editForm, "F", false);

	    // With the year's tax emptied in the VAT settings, the run (CALL TRIB_RUN, as the program calls it) fails and leaves them pending.
	    File home = Files.createTempDirectory("trib").toFile();
	    System.setProperty("security.home", home.getPath());
	    taxType(year, null);
	    CompanyCreationTest.execute(year, "CALL TRIB_RUN ()");
	    String tribLog = Files.readString(new File(home, "trib.log").toPath());
	    assertTrue(tribLog.contains("Base de datos: GESTVRFTFAC_2026_1"), tribLog);
	    assertEquals(List.of("1", "2"), CompanyCreationTest.rows(year, "SELECT NUMERO FROM IVAREP WHERE TRIBPDTENV=TRUE"));
	    // Typed again, the tax is read by the next run without a restart.
	    taxType(year, "01");
	    CompanyCreationTest.execute(year, "CALL TRIB_RUN ()");
	    tribLog = Files.readString(new File(home, "trib.log").toPath());
	    assertTrue(tribLog.contains("GESTVRFTFAC_2026_1;vrft;certificado"), tribLog);
	    assertEquals(List.of("2026,F,1", "2026,F,2"),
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

    @Test
    void aLateRecordWithAnEntryAndNoOperationDateIsSentWithTheOthers() throws Exception {
	DatabaseServer.registerProcedures();
	try (TaxAgencyStandIn agency = new TaxAgencyStandIn(); Connection year = CompanyCreationTest.year("GESTVRFTLATE")) {
	    System.setProperty("tax.host", agency.host());
	    System.setProperty("javax.net.ssl.trustStore", agency.trustStore().getPath());
	    System.setProperty("javax.net.ssl.trustStorePassword", TaxAgencyStandIn.PASSWORD);
	    System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
	    System.setProperty("security.home", Files.createTempDirectory("trib").toFile().getPath());
	    CompanyCreationTest.execute(CompanyCreationTest.main, "UPDATE EMPRESAS SET DNICIF=?,CODPAIS=?,TRIBCONFIG=1,VRFTNUMINS=? WHERE CODIGO=1",
		    "B11111111", "ES", "1");
	    CompanyCreationTest.main.commit();
	    CompanyCreationTest.execute(year, "INSERT INTO PARKEYSTORE (CODIGO,SELLOBD4,KEYSTORE,PASSWD,PASSWSIG) VALUES (1,FALSE,?,?,TRUE)",
		    Files.readAllBytes(agency.trustStore().toPath()), TaxAgencyStandIn.PASSWORD.getBytes("UTF-8"));
	    VatBookTest.typeTwoRecords(VatBookTest.registerWithCustomer(year, "12345678Z").editForm, "V", false);
	    // Record 1 is of the year before, sent late: it has its journal entry but no operation date.
	    CompanyCreationTest.execute(year, "UPDATE IVAREP SET FECHAREG=?,HORAREG=?,FECHAOPE=NULL,ASIENTO=1 WHERE NUMERO=1",
		    new lib.util.XDate(20251230), new lib.util.XTime(120000000));
	    CompanyCreationTest.execute(year, "CALL TRIB_RUN ()");
	    assertEquals(List.of(), CompanyCreationTest.rows(year, "SELECT NUMERO FROM IVAREP WHERE TRIBPDTENV=TRUE"));
	} finally {
	    System.clearProperty("tax.host");
	    System.clearProperty("security.home");
	}
    }

    @Test
    void recordTimestampTakesTheOffsetOfItsOwnDate() {
	java.util.TimeZone madrid = java.util.TimeZone.getTimeZone("Europe/Madrid");
	assertEquals("2026-01-15T10:30:00+01:00", VerifactuConfig.formatTimestamp(new lib.util.XDate(20260115), new lib.util.XTime("10:30:00"), madrid));
	assertEquals("2026-07-15T10:30:00+02:00", VerifactuConfig.formatTimestamp(new lib.util.XDate(20260715), new lib.util.XTime("10:30:00"), madrid));
    }

    /** Types the tax of the year's records in the VAT settings (FRM_PARIVA). */
    private static void taxType(Connection year, String tax) throws Exception {
	BaseFrame settings = (BaseFrame) new ReleaseMenuCatalog().create("FRM_PARIVA", CompanyCreationTest.context(year, true),
		new AccountingParams(year));
	settings.prepareForms();
	settings.currentForm().getRow().set("TAXTYPE", tax);
	settings.currentForm().save();
    }
}
