package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import bd4.jdbc.EngineConnection;
import lib.util.XDate;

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
}
