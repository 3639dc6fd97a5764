package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import lib.util.XDate;

/**
 * The finishing of manufacturing orders (PRO_FABRICACIONFINALIZAR): Aceptar lists the orders in
 * progress of the series and dates, and Cancelar goes back to the filter before it closes.
 */
class ManufacturingFinishTest {

    private static Connection year;

    @BeforeAll
    static void companyYear() throws Exception {
	year = CompanyCreationTest.year("GESTFAB");
	// Orders 1 and 3 of series A are in progress; 2 is finished and 4 is of series B.
	order("A", 1, "1");
	order("A", 2, "2");
	order("A", 3, "1");
	order("B", 4, "1");
    }

    private static void order(String series, int number, String situation) throws Exception {
	CompanyCreationTest.execute(year,
		"INSERT INTO FABRICACION (ANYO,SERIE,NUMERO,FECHA,SITUACION,ALMENT) VALUES (2026,?,?,?,?,1)",
		series, number, new XDate(20260310), situation);
    }

    @AfterAll
    static void close() throws Exception {
	year.close();
	CompanyCreationTest.main.close();
    }

    private static AppContext2 context() {
	return CompanyCreationTest.context(year, false);
    }

    /** The job's dialog with the orders in progress of series A listed, as Aceptar lists them. */
    private static BaseDialog seriesAListed() throws Exception {
	BaseDialog panel = new ManufacturingFinishJob(context()).dialog;
	panel.getParams().set("SERIE", "A");
	panel.accept();
	return panel;
    }

    @Test
    void ordersInProgressOfTheSeriesAreListedAndCancelGoesBackToTheFilter() throws Exception {
	BaseDialog panel = seriesAListed();
	CobrosTable table = (CobrosTable) panel.getContentPane().getComponent(1);
	List<Object> numbers = new ArrayList<>();
	for (int i = 0; i < table.getRowCount(); i++) numbers.add(table.getRow(i).getValue("NUMERO"));
	assertEquals(List.of(1, 3), numbers);
	// The first Cancelar leaves the list for the filter; only then does it close.
	assertEquals(false, panel.canClose());
	assertEquals(0, table.getRowCount());
	assertTrue(panel.canClose());
    }

    @Test
    void theCloseBoxGoesBackToTheFilterAsCancelarDoes() throws Exception {
	BaseDialog panel = seriesAListed();
	CobrosTable table = (CobrosTable) panel.getContentPane().getComponent(1);
	panel.doDefaultCloseAction();
	assertEquals(0, table.getRowCount());
	assertEquals(false, panel.isClosed());
    }
}
