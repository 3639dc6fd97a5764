/*
 * Opens a company year, adds one account at the movement level and drives the inventory window.
 * The header is saved for that account, then lines are added, changed and deleted through
 * linesPanel. INVENCAB's total is read back after each step.
 */
package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.sql.Connection;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The accounting inventory window: each line saved under an account adds its amount to the
 * account's inventory total; changing or deleting it takes its old amount back.
 */
class InventoryWindowTest {

    private static Connection year;

    @BeforeAll
    static void companyYear() throws Exception {
	// The connection is opened once for the class and closed in close() along with the main one.
	year = CompanyCreationTest.year("GESTINVENTARIO");
	// An account of the level that takes entries.
	CompanyCreationTest.execute(year, "INSERT INTO CUENTAS (CODIGO,NOMBRE,NIVEL) VALUES ('3000000001','Mercaderías',?)", new AccountingParams(year).getMovementLevel());
	year.commit();
    }

    @AfterAll
    static void close() throws Exception {
	year.close();
	CompanyCreationTest.main.close();
    }

    @Test
    void theLinesOfAnAccountKeepItsInventoryTotal() throws Exception {
	InventoryWindow window = new InventoryWindow(CompanyCreationTest.context(year, true), new AccountingParams(year));
	window.prepareForms();
	window.header.getRow().set("CUENTA", "3000000001");
	window.header.save();
	window.linesPanel.newRecord();
	window.linesPanel.getRow().set("NOMBRE", "Tornillos");
	window.linesPanel.getRow().set("CANTIDAD", new BigDecimal("2.5"));
	window.linesPanel.getRow().set("PRECIO", new BigDecimal("3"));
	window.linesPanel.save();
	window.linesPanel.newRecord();
	window.linesPanel.getRow().set("NOMBRE", "Tuercas");
	window.linesPanel.getRow().set("CANTIDAD", new BigDecimal("2"));
	window.linesPanel.getRow().set("PRECIO", new BigDecimal("4"));
	window.linesPanel.save();
	// 2.5 × 3 = 7.50, plus 2 × 4 = 8, gives 15.50.
	assertEquals(List.of("3000000001,15.50"), CompanyCreationTest.rows(year, "SELECT CUENTA,TOTAL FROM INVENCAB"));
	// The panel still holds Tuercas, so its quantity drops to 1: 15.50 − 8 + 4 = 11.50.
	window.linesPanel.getRow().set("CANTIDAD", new BigDecimal("1"));
	window.linesPanel.save();
	assertEquals(List.of("3000000001,11.50"), CompanyCreationTest.rows(year, "SELECT CUENTA,TOTAL FROM INVENCAB"));
	// Deleting Tuercas takes back its 4, leaving 7.50 and only Tornillos.
	window.linesPanel.delete();
	assertEquals(List.of("3000000001,7.50"), CompanyCreationTest.rows(year, "SELECT CUENTA,TOTAL FROM INVENCAB"));
	assertEquals(List.of("Tornillos"), CompanyCreationTest.rows(year, "SELECT NOMBRE FROM INVENLIN"));
    }
}
