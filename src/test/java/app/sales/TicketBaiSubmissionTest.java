package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.sql.Connection;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.Test;

import bd4.jdbc.XDriver;
import lib.util.XArray;
import stubs.TaxAgencyStandIn;

/**
 * A ticket of the till of a TicketBAI company (a year made by GEST_CREAR_EMPRESA, its TicketBAI
 * address EMPRESAS.TBAIALTA pointing at the tax agency stand-in), closed at the till, is signed and
 * queued in TBAITPV, sent by the tax submission batch (TRIB_RUN), and keeps its TicketBAI code and the answer.
 */
class TicketBaiSubmissionTest {

    @Test
    void aQueuedTicketIsSentByTheBatchAndAccepted() throws Exception {
	SSLContext before = SSLContext.getDefault();
	try (TaxAgencyStandIn agency = new TaxAgencyStandIn(); Connection year = CompanyCreationTest.year("GESTTBAI")) {
	    // The TicketBAI address is reached through the default SSL context: it trusts the stand-in.
	    KeyStore store = KeyStore.getInstance("PKCS12");
	    try (InputStream in = new FileInputStream(agency.trustStore())) {
		store.load(in, TaxAgencyStandIn.PASSWORD.toCharArray());
	    }
	    TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
	    trust.init(store);
	    SSLContext context = SSLContext.getInstance("TLS");
	    context.init(null, trust.getTrustManagers(), null);
	    SSLContext.setDefault(context);
	    XDriver.addProcedure("TBAI_TPVRUN", TbaiQueueProcessor.class);
	    CompanyCreationTest.execute(CompanyCreationTest.main, "UPDATE EMPRESAS SET DNICIF=?,CODPAIS=?,TRIBCONFIG=2,TBAIALTA=? WHERE CODIGO=1",
		    "B11111111", "ES", "https://" + agency.host() + "/tbai/alta");
	    CompanyCreationTest.main.commit();
	    CompanyCreationTest.execute(year, "INSERT INTO PARKEYSTORE (CODIGO,SELLOBD4,KEYSTORE,PASSWD,PASSWSIG) VALUES (1,FALSE,?,?,TRUE)",
		    Files.readAllBytes(agency.trustStore().toPath()), TaxAgencyStandIn.PASSWORD.getBytes("UTF-8"));
	    // Ticket 7 of the year's till 1 (series T), closed at the till: signed and queued in TBAITPV.
	    CompanyCreationTest.execute(year, "UPDATE CAJASPV SET IVASFAC=IVASTIC WHERE ALMACEN=1 AND NUMERO=1");
	    VerifactuTicketTest.closeTicket(year, 7);
	    assertEquals(List.of("7"), CompanyCreationTest.rows(year, "SELECT CODIGO FROM TBAITPV WHERE XMLRES=NULL"));
	    // Invoice 2026-V.1 of the year's customer 1, its VAT record pending: the batch signs and sends it too.
	    CompanyCreationTest.execute(year, "UPDATE IVASREP SET TIPOFAC=?,TIPOPER=?,TIPOREG=? WHERE CODIGO=?", "N", "N", "V", "V");
	    CompanyCreationTest.execute(year, "UPDATE CONTACTOS SET DNICIF=?,CODPAIS=?,TIPONIF=1,CPOSTAL=?,DOMICILIO=? WHERE TIPO='C' AND CODIGO=1",
		    "B22222222", "ES", "48001", "Calle Mayor 1");
	    CompanyCreationTest.insert(year, "INSERT INTO IVAREP (FECHAREG,FECHAOPE,ANYO,SERIE,NUMERO,CONTIP,CONCOD,CAMBIO,BASEEX,GASTOSF,"
		    + "IVABIM1,IVAPOR1,IVAIMP1,TRIBPDTENV) VALUES (?,?,2026,'V',1,'C',1,1,0,0,100,21,21,TRUE)", 20260315, new lib.util.XDate(20260315));
	    String zeros = "RECPOR1=0,RECBIM1=0,RECIMP1=0";
	    for (int i = 2; i <= 5; i++)
		zeros += ",IVAPOR" + i + "=0,IVABIM" + i + "=0,IVAIMP" + i + "=0,RECPOR" + i + "=0,RECBIM" + i + "=0,RECIMP" + i + "=0";
	    CompanyCreationTest.execute(year, "UPDATE IVAREP SET " + zeros + " WHERE ANYO=2026 AND SERIE='V' AND NUMERO=1");
	    year.commit();

	    File home = Files.createTempDirectory("trib").toFile();
	    System.setProperty("security.home", home.getPath());
	    new TaxSubmission().execute(new XArray());
	    assertTrue(Files.readString(new File(home, "trib.log").toPath()).contains("GESTTBAI_2026_1;tbai;certificado"));
	    List<String> sent = List.of();
	    for (int i = 0; i < 600 && sent.isEmpty(); i++) {
		Thread.sleep(100);
		sent = CompanyCreationTest.rows(year, "SELECT TBAI FROM TBAITPV WHERE CODIGO=7 AND XMLRES<>NULL");
	    }
	    assertEquals(1, sent.size());
	    assertTrue(sent.get(0).startsWith("TBAI-B11111111-150326-"), sent.get(0));
	    List<String> invoice = CompanyCreationTest.rows(year, "SELECT ENVIO,TBAI FROM TBAIFAC WHERE ANYO=2026 AND SERIE='V' AND NUMERO=1 AND XMLRES<>NULL");
	    assertEquals(1, invoice.size());
	    assertTrue(invoice.get(0).startsWith("1,TBAI-B11111111-150326-"), invoice.get(0));
	    assertEquals(List.of(), CompanyCreationTest.rows(year, "SELECT NUMERO FROM IVAREP WHERE TRIBPDTENV=TRUE"));
	} finally {
	    SSLContext.setDefault(before);
	    System.clearProperty("security.home");
	}
    }
}
