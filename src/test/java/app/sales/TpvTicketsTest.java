package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import lib.util.XDate;

/**
 * The first step of the ticket invoicing (TpvTicketsWindow): the pending tickets of the dates, and
 * of the customer when one is given, are listed, and those chosen add up to the total.
 */
class TpvTicketsTest {

    private static Connection year;

    @BeforeAll
    static void companyYear() throws Exception {
	year = CompanyCreationTest.year("GESTTPV");
	// Tickets 1 to 3 are anonymous: 1 before the dates, 3 already exchanged; 4 and 5 are of customer 43, 5 after the dates.
	ticket(1, 20260301, null, "10.00", null);
	ticket(2, 20260302, null, "20.00", null);
	ticket(3, 20260303, null, "30.00", 7);
	ticket(4, 20260304, 43, "15.50", null);
	ticket(5, 20260310, 43, "40.00", null);
	ticket(6, 20260304, null, "5.25", null);
    }

    private static void ticket(int code, int date, Integer customer, String total, Integer exchange) throws Exception {
	CompanyCreationTest.execute(year,
		"INSERT INTO TICKETS (CODIGO,FECHA,ALMACEN,CAJA,TIPO,NUMERO,CLIENTE,TOTAL,CANJEADO) VALUES (?,?,1,1,'T',?,?,?,?)",
		code, new XDate(date), code, customer, new BigDecimal(total), exchange);
    }

    @AfterAll
    static void close() throws Exception {
	year.close();
	CompanyCreationTest.main.close();
    }

    private static AppContext2 context() {
	return CompanyCreationTest.context(year, false);
    }

    private static List<Object> codes(CobrosTable table) {
	List<Object> codes = new ArrayList<>();
	for (int i = 0; i < table.getRowCount(); i++) codes.add(table.getRow(i).getValue("CODIGO"));
	return codes;
    }

    @Test
    void pendingTicketsOfTheDatesAreListedAndSummed() throws Exception {
	TpvTicketsWindow window = new TpvTicketsWindow(context(), new AccountingParams(year));
	TicketsPanel panel = window.panel;
	DataRow filter = panel.getParams();
	filter.set("FECHAINI", new XDate(20260302));
	filter.set("FECHAFIN", new XDate(20260305));
	panel.accept();
	// With no customer, every pending ticket of the dates, with or without a customer.
	assertEquals(List.of(2, 4, 6), codes(panel.tablaActiva));
	panel.tablaActiva.selectAll();
	assertEquals(new BigDecimal("40.75"), panel.campoTotal.getDecimal());

	// Back to the filter: the customer's tickets of the same dates.
	panel.canClose();
	panel.selectorCliente.setObject(43);
	panel.accept();
	assertEquals(List.of(4), codes(panel.tablaActiva));
    }
}
