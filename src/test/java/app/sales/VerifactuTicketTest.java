package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;

import org.junit.jupiter.api.Test;

import bd4.jdbc.XDriver;
import lib.util.XArray;
import lib.util.XTime;
import stubs.TaxAgencyStandIn;

/**
 * A POS ticket of a VERI*FACTU company (a year made by GEST_CREAR_EMPRESA) is chained by VRFT_TPV
 * (its ticket code and the time zone) in VRFTCAD with its fingerprint, sent by the tax submission
 * batch (TRIB_RUN) to the tax agency stand-in (tax.host), and keeps the agency's verdict; the
 * till's VRFT_RUN then counts nothing pending and VRFT_TPV_REENVIAR chains it no more.
 */
class VerifactuTicketTest {

    @Test
    void aTicketIsChainedSentAndAccepted() throws Exception {
	try (TaxAgencyStandIn agency = new TaxAgencyStandIn(); Connection year = CompanyCreationTest.year("GESTVRFT")) {
	    System.setProperty("tax.host", agency.host());
	    System.setProperty("javax.net.ssl.trustStore", agency.trustStore().getPath());
	    System.setProperty("javax.net.ssl.trustStorePassword", TaxAgencyStandIn.PASSWORD);
	    System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
	    XDriver.addProcedure("VRFT_TPV", TicketKey.class);
	    XDriver.addProcedure("VRFT_RUN", VerifactuRecorder.class);
	    CompanyCreationTest.execute(CompanyCreationTest.main, "UPDATE EMPRESAS SET DNICIF=?,CODPAIS=?,TRIBCONFIG=1,VRFTNUMINS=? WHERE CODIGO=1",
		    "B11111111", "ES", "1");
	    CompanyCreationTest.main.commit();
	    CompanyCreationTest.execute(year, "UPDATE PARIVA SET TAXTYPE=? WHERE CODIGO=1", "01");
	    CompanyCreationTest.execute(year, "INSERT INTO PARKEYSTORE (CODIGO,SELLOBD4,KEYSTORE,PASSWD,PASSWSIG) VALUES (1,FALSE,?,?,TRUE)",
		    Files.readAllBytes(agency.trustStore().toPath()), TaxAgencyStandIn.PASSWORD.getBytes("UTF-8"));
	    // The till's ticket 5 to the year's customer 1 and its VAT record 2026-T.1 (series T), as the till leaves them.
	    CompanyCreationTest.execute(year, "UPDATE IVASREP SET TIPOFAC=?,TIPOPER=?,TIPOREG=? WHERE CODIGO=?", "T", "N", "V", "T");
	    CompanyCreationTest.insert(year, "INSERT INTO IVAREP (FECHAREG,HORAREG,ANYO,SERIE,NUMERO,CONTIP,CONCOD,CAMBIO,BASEEX,GASTOSF,"
		    + "IVABIM1,IVAPOR1,IVAIMP1,TRIBPDTENV) VALUES (?,?,2026,'T',1,'C',1,1,0,0,10,21,2.10,FALSE)", 20260315, new XTime(120000000));
	    CompanyCreationTest.execute(year, "INSERT INTO TICKETS (CODIGO,ANYO,ALMACEN,CAJA,NUMERO,IVASERIE,IVANUMERO) VALUES (5,2026,1,1,1,'T',1)");
	    year.commit();

	    try (PreparedStatement ps = year.prepareStatement("CALL VRFT_TPV (?,?)")) {
		ps.setObject(1, 5);
		ps.setObject(2, "Europe/Madrid");
		ps.executeUpdate();
	    }
	    year.commit();
	    assertEquals(List.of("5"), CompanyCreationTest.rows(year, "SELECT V.CODIGO FROM VRFTTPV V,VRFTCAD C WHERE V.CADENA=C.CADENA"));

	    File home = Files.createTempDirectory("trib").toFile();
	    System.setProperty("security.home", home.getPath());
	    new TaxSubmission().execute(new XArray());
	    assertTrue(Files.readString(new File(home, "trib.log").toPath()).contains("GESTVRFT_2026_1;vrft;certificado"));
	    List<String> verdict = List.of();
	    for (int i = 0; i < 300 && !verdict.equals(List.of("Correcto")); i++) {
		Thread.sleep(50);
		verdict = CompanyCreationTest.rows(year, "SELECT ESTADO FROM VRFTCAD");
	    }
	    assertEquals(List.of("Correcto"), verdict);
	    try (PreparedStatement ps = year.prepareStatement("CALL VRFT_RUN"); ResultSet pending = ps.executeQuery()) {
		assertTrue(pending.next());
		assertEquals(0, pending.getInt("PENDIENTE"));
	    }
	    // The till's resend of its tickets not yet accepted chains nothing again.
	    XDriver.addProcedure("VRFT_TPV_REENVIAR", TicketSync.class);
	    try (PreparedStatement ps = year.prepareStatement("CALL VRFT_TPV_REENVIAR (?,?)")) {
		ps.setObject(1, null);
		ps.setObject(2, "Europe/Madrid");
		ps.executeUpdate();
	    }
	    assertEquals(List.of("Correcto"), CompanyCreationTest.rows(year, "SELECT ESTADO FROM VRFTCAD"));
	} finally {
	    System.clearProperty("tax.host");
	    System.clearProperty("security.home");
	}
    }
}
