package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.Test;

import bd4.jdbc.XDriver;
import lib.util.XArray;
import lib.util.XDate;
import lib.util.XTime;
import stubs.TaxAgencyStandIn;

/**
 * A POS ticket of a VERI*FACTU company (a year made by GEST_CREAR_EMPRESA) closed at the till
 * (TPV_FINALIZAR, which keeps its VAT record out of the invoices' pending ones) is chained in
 * VRFTCAD with its fingerprint, sent by the tax submission batch (TRIB_RUN) to the tax agency stand-in (tax.host), and keeps the agency's verdict; the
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
	    XDriver.addProcedure("VRFT_RUN", VerifactuRecorder.class);
	    CompanyCreationTest.execute(CompanyCreationTest.main, "UPDATE EMPRESAS SET DNICIF=?,CODPAIS=?,TRIBCONFIG=1,VRFTNUMINS=? WHERE CODIGO=1",
		    "B11111111", "ES", "1");
	    CompanyCreationTest.main.commit();
	    CompanyCreationTest.execute(year, "UPDATE PARIVA SET TAXTYPE=? WHERE CODIGO=1", "01");
	    CompanyCreationTest.execute(year, "INSERT INTO PARKEYSTORE (CODIGO,SELLOBD4,KEYSTORE,PASSWD,PASSWSIG) VALUES (1,FALSE,?,?,TRUE)",
		    Files.readAllBytes(agency.trustStore().toPath()), TaxAgencyStandIn.PASSWORD.getBytes("UTF-8"));
	    // The till's ticket 5 to the year's customer 1 (series T), closed at the till.
	    CompanyCreationTest.execute(year, "UPDATE IVASREP SET TIPOFAC=?,TIPOPER=?,TIPOREG=? WHERE CODIGO=?", "T", "N", "V", "T");
	    closeTicket(year, 5);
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
    /** Ticket CODIGO of the year's till 1 (one line of the year's article 1, 24.20 with VAT), closed and paid in cash as
     * the till's ticket dialog does it (PosScreen's TPV_FINALIZAR). */
    static void closeTicket(Connection year, int ticket) throws Exception {
	DatabaseServer.registerProcedures();
	try (Statement st = year.createStatement()) {
	    for (int i = 1; i <= 5; i++)
		st.executeUpdate("UPDATE IVATIPOS SET NOMBRE='TIPO " + i + "',PORCENT=" + new int[] { 21, 10, 4, 0, 0 }[i - 1]
			+ ",REQUIV=0,CIVAR='4770000" + i + "',CIVAS='4720000" + i + "' WHERE CODIGO=" + i);
	    st.executeUpdate("INSERT INTO CAJASPVH (ALMACEN,NUMERO,FECHA,IVAPOR1,IVAPOR2,IVAPOR3,IVAPOR4,IVAPOR5) VALUES (1,1,'2026-03-15',21,10,4,0,0)");
	    st.executeUpdate("INSERT INTO TICKETS (CODIGO,ANYO,ALMACEN,CAJA,TIPO,FECHA,HORA,VENDEDOR,CLIENTE,TOTAL) VALUES (" + ticket
		    + ",2026,1,1,'A','2026-03-15','10:00:00',1,1,24.20)");
	    st.executeUpdate("INSERT INTO TICKETSLIN (TICKET,LINEA,CLIENTE,FECHA,ARTICULO,NOMBRE,ALMACEN,UNIDADES,PRECIOINI,DESCUENTO,PRECIOFIN,PRECIO,TIPOIVA)"
		    + " VALUES (" + ticket + ",1,1,'2026-03-15','1','Tornillo',1,2,12.10,0,12.10,12.10,1)");
	}
	year.commit();
	PosScreen screen = new PosScreen(CompanyCreationTest.context(year, true), new ManagementParams(year));
	screen.frame.warehouse.setObject(1);
	screen.frame.cashRegister.setObject(1);
	screen.saleDate.setObject(new XDate(20260315));
	screen.saleTime = new XTime(103000000);
	screen.frame.seller.setObject(1);
	screen.frame.client.setObject(1);
	screen.frame.total.setObject(new BigDecimal("24.20"));
	screen.frame.ticketRow.set("TICKET", ticket);
	XArray payment = new XArray();
	for (Object value : new Object[] { 1, 1, new BigDecimal("24.20"), new BigDecimal("30.00"), null, null, null, null, null })
	    payment.add(value);
	try (PreparedStatement statement = screen.buildFinalizeStatement("T", payment)) {
	    statement.executeUpdate();
	}
	year.commit();
    }
}
