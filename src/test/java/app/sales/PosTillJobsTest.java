package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import bd4.jdbc.EngineConnection;
import lib.util.XArray;
import lib.util.XDate;
import lib.util.XMap;
import lib.util.XTime;

/** The till's server jobs (TPV_*) on a new company year, called as the POS windows call them. */
class PosTillJobsTest {

    static Connection year;

    @BeforeAll
    static void companyYear() throws Exception {
	CompanyCreationTest.mainDatabase("GESTCAJA");
	CompanyCreationTest.create(1);
	// The server and the desktop register the till's procedures this way.
	DatabaseServer.registerProcedures();
	year = new EngineConnection("jdbc:bd4://GESTCAJA_2026_1", "DBA", "SQL");
    }

    private static String till(int date) throws Exception {
	try (PreparedStatement ps = year.prepareStatement("CALL TPV_CAJA (?,?,?,?)")) {
	    ps.setObject(1, 1);
	    ps.setObject(2, 1);
	    ps.setObject(3, new XDate(date));
	    ps.setObject(4, false);
	    ResultSet rs = ps.executeQuery();
	    rs.next();
	    return rs.getObject("EXISTE") + "," + rs.getString("VENSERIE").trim() + "," + rs.getObject("CLIENTE") + "," + rs.getObject("ARQUEAR")
		    + "," + rs.getObject("APARCADOS") + "," + rs.getObject("PEDIDOS");
	}
    }

    @Test
    void theTillAsksForACountAfterEarlierSalesAndTellsOfParkedTicketsAndOpenOrders() throws Exception {
	Statement st = year.createStatement();
	// The till's window gives it the invoice form that its tickets print on.
	st.executeUpdate("UPDATE CAJASPV SET FORVENFAC=1");
	assertEquals("false,V,1,false,false,false", till(20260302));
	st.executeUpdate("INSERT INTO CAJASPVA (ALMACEN,NUMERO,FECHA,HORA) VALUES (1,1,'2026-02-28','12:00:00')");
	st.executeUpdate("INSERT INTO TICKETS (CODIGO,TIPO,ALMACEN,CAJA,FECHA,HORA) VALUES (1,'T',1,1,'2026-02-28','10:00:00')");
	st.executeUpdate("INSERT INTO TICKETS (CODIGO,TIPO,ALMACEN,CAJA,FECHA,HORA) VALUES (2,'A',1,1,'2026-03-02','11:00:00')");
	assertEquals("false,V,1,false,true,false", till(20260302));
	// A sale after the last count, on an earlier day, asks for a count; an open order of the till's series is told.
	st.executeUpdate("INSERT INTO TICKETS (CODIGO,TIPO,ALMACEN,CAJA,FECHA,HORA) VALUES (3,'T',1,1,'2026-02-28','13:00:00')");
	st.executeUpdate("UPDATE CAJASPV SET PEDSERIE='P'");
	st.executeUpdate("INSERT INTO VENPEDIDOS (ANYO,SERIE,NUMERO,SERVIDO,FPEDIDO) VALUES (2026,'P',1,FALSE,'2026-03-01')");
	st.executeUpdate("INSERT INTO CAJASPVH (ALMACEN,NUMERO,FECHA) VALUES (1,1,'2026-03-02')");
	assertEquals("true,V,1,true,true,true", till(20260302));
	// A count on the closing day leaves nothing to count; an order taken to a ticket is no longer open.
	st.executeUpdate("INSERT INTO CAJASPVA (ALMACEN,NUMERO,FECHA,HORA) VALUES (1,1,'2026-03-02','09:00:00')");
	st.executeUpdate("INSERT INTO VENPEDTPV (ANYO,SERIE,NUMERO,TICKET) VALUES (2026,'P',1,3)");
	assertEquals("true,V,1,false,true,false", till(20260302));
    }

    private static XArray list(Object... values) {
	XArray list = new XArray();
	for (Object value : values) list.add(value);
	return list;
    }

    private static String settle(String type, int ticket, BigDecimal total, XArray payment) throws Exception {
	return settle(type, ticket, 20260305, total, payment);
    }

    private static String settle(String type, int ticket, int date, BigDecimal total, XArray payment) throws Exception {
	try (PreparedStatement ps = year.prepareStatement("CALL TPV_FINALIZAR (?,?,?,?,?,?)")) {
	    ps.setObject(1, type);
	    ps.setObject(2, ticket);
	    // The header: warehouse, till, date, time, customer, customer before, total.
	    ps.setObject(3, list(1, 1, new XDate(date), new XTime(100000000), 1, 1, total));
	    ps.setObject(4, payment);
	    ps.setObject(5, false);
	    ps.setObject(6, "V");
	    ResultSet rs = ps.executeQuery();
	    rs.next();
	    return rs.getObject("ANYO") + "," + rs.getObject("NUMERO");
	}
    }

    @Test
    void aSettledTicketTakesItsNumberAndVatRecordWhileANoteStaysPendingWithoutOne() throws Exception {
	Statement st = year.createStatement();
	// The day's header holds the till's VAT rates, as TPV_CAJASPVH leaves them.
	st.executeUpdate("INSERT INTO CAJASPVH (ALMACEN,NUMERO,FECHA,IVAPOR1,IVAPOR2,IVAPOR3,IVAPOR4,IVAPOR5) VALUES (1,1,'2026-03-05',21,10,4,0,0)");
	st.executeUpdate("INSERT INTO FAMILIAS (CODIGO,NOMBRE) VALUES ('F','Ferretería')");
	st.executeUpdate("INSERT INTO ARTICULOS (CODIGO,NOMBRE,FAMILIA,TIPOIVA,ESCALAV) VALUES ('TOR','Tornillo','F',1,2)");
	st.executeUpdate("INSERT INTO TICKETS (CODIGO,ANYO,ALMACEN,CAJA,TIPO,FECHA,HORA,VENDEDOR,CLIENTE,TOTAL) VALUES (10,2026,1,1,'A','2026-03-05','10:00:00',1,1,10.00)");
	st.executeUpdate("INSERT INTO TICKETS (CODIGO,ANYO,ALMACEN,CAJA,TIPO,FECHA,HORA,VENDEDOR,CLIENTE,TOTAL) VALUES (11,2026,1,1,'A','2026-03-05','11:00:00',1,1,12.10)");
	st.executeUpdate("INSERT INTO TICKETSLIN (TICKET,LINEA,CLIENTE,FECHA,ARTICULO,NOMBRE,ALMACEN,UNIDADES,PRECIOINI,DESCUENTO,PRECIOFIN,PRECIO,TIPOIVA)"
		+ " VALUES (11,1,1,'2026-03-05','TOR','Tornillo',1,1,12.10,0,12.10,12.10,1)");
	// A note: seller, customer, total and remark.
	assertEquals("2026,1", settle("N", 10, new BigDecimal("10.00"), list(1, 1, new BigDecimal("10.00"), "Paga el lunes")));
	// A ticket: seller, customer, total, cash handed over, then card, card number, holder, authorization and remark.
	assertEquals("2026,1", settle("T", 11, new BigDecimal("12.10"), list(1, 1, new BigDecimal("12.10"), new BigDecimal("20.00"), null, null, null, null, null)));
	assertEquals(List.of("10,N,1,10.00,0.00,true,null,null,Paga el lunes", "11,T,1,12.10,20.00,false,T,1,null"),
		CompanyCreationTest.rows(year, "SELECT CODIGO,TIPO,NUMERO,TOTAL,ENTREGADO,PENDIENTE,IVASERIE,IVANUMERO,OBSERV FROM TICKETS WHERE CODIGO>=10 ORDER BY CODIGO"));
	// The ticket's VAT record: 12.10 with VAT at 21% is a base of 10.00 and 2.10 of VAT.
	assertEquals(List.of("T,1,1,1,C,1,10.00,21.00,2.10,T.1"),
		CompanyCreationTest.rows(year, "SELECT SERIE,NUMERO,TICKETINI,TICKETFIN,CONTIP,CONCOD,IVABIM1,IVAPOR1,IVAIMP1,DOCUMENTO FROM IVAREP"));
    }

    @Test
    void aDeliveryNoteTicketServesTheOrderTakenToIt() throws Exception {
	Statement st = year.createStatement();
	// Order P/2 asks for 5 tins; the till took it to ticket 20, a delivery note of 3 of them.
	st.executeUpdate("INSERT INTO CAJASPVH (ALMACEN,NUMERO,FECHA,IVAPOR1,IVAPOR2,IVAPOR3,IVAPOR4,IVAPOR5) VALUES (1,1,'2026-03-06',21,10,4,0,0)");
	st.executeUpdate("INSERT INTO FAMILIAS (CODIGO,NOMBRE) VALUES ('G','Pinturas')");
	st.executeUpdate("INSERT INTO ARTICULOS (CODIGO,NOMBRE,FAMILIA,TIPOIVA,ESCALAV,COSTEBRUTO,COSTEFIJO) VALUES ('PIN','Pintura','G',1,2,6,0)");
	st.executeUpdate("INSERT INTO VENPEDIDOS (ANYO,SERIE,NUMERO,SERVIDO,FPEDIDO) VALUES (2026,'P',2,FALSE,'2026-03-01')");
	st.executeUpdate("INSERT INTO VENPEDLIN (ANYO,SERIE,NUMERO,LINEA,ARTICULO,UNIDADES) VALUES (2026,'P',2,1,'PIN',5)");
	st.executeUpdate("INSERT INTO VENPEDTPV (ANYO,SERIE,NUMERO,TICKET) VALUES (2026,'P',2,20)");
	st.executeUpdate("INSERT INTO TICKETS (CODIGO,ANYO,ALMACEN,CAJA,TIPO,FECHA,HORA,VENDEDOR,CLIENTE,TOTAL) VALUES (20,2026,1,1,'A','2026-03-06','10:00:00',1,1,36.30)");
	st.executeUpdate("INSERT INTO TICKETSLIN (TICKET,LINEA,CLIENTE,FECHA,ARTICULO,NOMBRE,ALMACEN,UNIDADES,PRECIOINI,DESCUENTO,PRECIOFIN,PRECIO,TIPOIVA)"
		+ " VALUES (20,1,1,'2026-03-06','PIN','Pintura',1,3,12.10,0,12.10,12.10,1)");
	// The delivery note: seller, its series, customer, not automatic.
	settle("A", 20, 20260306, new BigDecimal("36.30"), list(1, "V", 1, false));
	assertEquals(List.of("3.000,2.000"), CompanyCreationTest.rows(year, "SELECT UNISERVIDO,UNIANULADO FROM VENPEDLIN WHERE ANYO=2026 AND SERIE='P' AND NUMERO=2"));
    }

    @Test
    void aCountWithoutAccountingTakesNoEntryOfTheCountBeforeIt() throws Exception {
	Statement st = year.createStatement();
	// Till 2, whose last count was posted to the accounting in entry 5.
	st.executeUpdate("INSERT INTO CAJASPV (ALMACEN,NUMERO,NOMBRE) VALUES (1,2,'CAJA 2')");
	st.executeUpdate("INSERT INTO CAJASPVA (ALMACEN,NUMERO,FECHA,HORA,CAMBIO,RETIRADO,ASIENTO) VALUES (1,2,'2026-03-04','20:00:00',0,0,5)");
	// The next count, not posted, with no sales since.
	XMap count = new XMap();
	Object[] values = { "ALMACEN", 1, "NUMERO", 2, "FECHA", new XDate(20260305), "HORA", new XTime(200000000), "VENDEDOR", 1,
		"CAMBIOINI", BigDecimal.ZERO, "COBROSEFECTIVO", BigDecimal.ZERO, "COBROSBONO", BigDecimal.ZERO, "COBROSTARJETA", BigDecimal.ZERO,
		"PAGOSEFECTIVO", BigDecimal.ZERO, "CAMBIOFIN", BigDecimal.ZERO, "RETIRADO", BigDecimal.ZERO, "DIFERENCIAS", BigDecimal.ZERO, "ASIENTO", false };
	for (int i = 0; i < values.length; i += 2) count.put((String) values[i], values[i + 1]);
	CompanyCreationTest.execute(year, "CALL TPV_CAJASPVA ('INSERT',?)", count);
	assertEquals(List.of("5", "null"), CompanyCreationTest.rows(year, "SELECT ASIENTO FROM CAJASPVA WHERE ALMACEN=1 AND NUMERO=2 ORDER BY ALMACEN,NUMERO,FECHA"));
    }

    @Test
    void theOpeningChangeOfADayTakesTheCashOfATicketPaidPartlyWithAVoucher() throws Exception {
	Statement st = year.createStatement();
	// Till 3 was counted with 100.00 of change on the 2nd; on the 3rd, a ticket of 30.00 was paid 10.00 with a voucher, the rest in cash.
	st.executeUpdate("INSERT INTO CAJASPVA (ALMACEN,NUMERO,FECHA,HORA,CAMBIO,RETIRADO) VALUES (1,3,'2026-03-02','20:00:00',100,0)");
	st.executeUpdate("INSERT INTO TICKETS (CODIGO,TIPO,ALMACEN,CAJA,FECHA,HORA,TOTAL,ENTREGADO,BONO) VALUES (5,'T',1,3,'2026-03-03','10:00:00',30,20,10)");
	// The 4th (CAJASPVH_SELECT): the day opens with the 100.00 and the 20.00 in cash.
	try (PreparedStatement ps = year.prepareStatement("CALL CAJASPVH_SELECT (?,?,?)")) {
	    ps.setObject(1, 1);
	    ps.setObject(2, 3);
	    ps.setObject(3, new XDate(20260304));
	    ResultSet rs = ps.executeQuery();
	    rs.next();
	    assertEquals(new BigDecimal("120.00"), rs.getBigDecimal("CAMBIOINI"));
	}
    }
}
