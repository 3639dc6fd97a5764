/*
 * Builds a company year of its own, replaces IVASOP and ARTICULOS with reduced tables, and seeds
 * invoice F-100 with one note line and a VAT record of known amounts. Each test creates a
 * PurchaseInvoiceWindow on a proxy context. One loads the invoice and reads private totals through
 * reflection. The other starts the price update and polls the article's cost until it moves away
 * from 5.
 */
package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Statement;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import bd4.jdbc.EngineConnection;
import bd4.jdbc.XDriver;
import lib.util.XDate;

/** The purchase invoice window (FRM_COMFACTURAS) shows an invoice with the totals of its VAT register. */
class PurchaseInvoiceWindowTest {

    private static Connection year;

    @BeforeAll
    static void companyYear() throws Exception {
	// Creates the main database and company 1, then connects directly to its 2026 year database.
	CompanyCreationTest.mainDatabase("GESTCOMFACW");
	CompanyCreationTest.create(1);
	// The price update relies on PRECIOS_CALCULAR being registered with the driver.
	XDriver.addProcedure("PRECIOS_CALCULAR", PricesCalc.class);
	year = new EngineConnection("jdbc:bd4://GESTCOMFACW_2026_1", "DBA", "SQL");
	// The column list is extended in the loop. For example, k "2" adds RECBIM2, RECIMP2, IVABIM2,
	// IVAPOR2 and IVAIMP2.
	StringBuilder register = new StringBuilder("CREATE TABLE IVASOP (ANYO INTEGER NOT NULL,SERIE CHAR(2) NOT NULL,"
		+ "NUMERO INTEGER NOT NULL,FECHAREG DATE,GASTOSF DECIMAL(2),SUPLIDOS DECIMAL(2),BASERET DECIMAL(2),PORRET DECIMAL(2),"
		+ "IMPRET DECIMAL(2),BASEEX DECIMAL(2),CAMBIO DECIMAL(6),FORMAPAGO INTEGER");
	// Zeroes the amounts of suffixes 1 to 5 plus RECIMP0. RECBIM0 and the IVAPOR columns are not
	// set.
	StringBuilder zeros = new StringBuilder("UPDATE IVASOP SET RECIMP0=0");
	for (String k : new String[] { "X", "1", "2", "3", "4", "5" }) {
	    // Key "X" stands for suffix 0, which gets only the two surcharge columns.
	    String i = k.equals("X") ? "0" : k;
	    register.append(",RECBIM").append(i).append(" DECIMAL(2),RECIMP").append(i).append(" DECIMAL(2)");
	    if (!i.equals("0")) register.append(",IVABIM").append(i).append(" DECIMAL(2),IVAPOR").append(i).append(" DECIMAL(2),IVAIMP").append(i).append(" DECIMAL(2)");
	    if (!i.equals("0")) zeros.append(",IVABIM").append(i).append("=0,IVAIMP").append(i).append("=0,RECBIM").append(i).append("=0,RECIMP").append(i).append("=0");
	}
	try (Statement st = year.createStatement()) {
	    // The seeded IVASOP is dropped and rebuilt with the columns built above.
	    st.executeUpdate("DROP TABLE IVASOP");
	    st.executeUpdate(register.append(",PRIMARY KEY (ANYO,SERIE,NUMERO))").toString());
	    st.executeUpdate("INSERT INTO PROVEEDORES (CODIGO,TIPO) VALUES (7,'P')");
	    st.executeUpdate("INSERT INTO COMFACTURAS (PROVEEDOR,FECHA,NUMERO,IVAANYO,IVASERIE,IVANUMERO) VALUES (7,'2026-03-05','F-100',2026,'C',1)");
	    // TOTALBARAN 327 is the figure the window is later expected to show as the amount to pay.
	    st.executeUpdate("INSERT INTO COMALBARANES (PROVEEDOR,FECHA,NUMERO,FACFECHA,FACNUMERO,TOTALBARAN,CAMBIO) VALUES (7,'2026-03-05','F-100','2026-03-05','F-100',327,1)");
	    // The note's line: 10 units at 8 with 25% discount give a cost of 6 for the article of cost 5.
	    st.executeUpdate("INSERT INTO COMALBLIN (PROVEEDOR,FECHA,NUMERO,LINEA,ARTICULO,PRECIO,DESCUENTO) VALUES (7,'2026-03-05','F-100',1,'TORNILLO',8,25)");
	    st.executeUpdate("DROP TABLE ARTICULOS");
	    st.executeUpdate("CREATE TABLE ARTICULOS (CODIGO CHAR(20) NOT NULL,COSTEBRUTO DECIMAL(4),COSTEMANUAL BIT,MARGEN1 DECIMAL(2),"
		    + "MARGEN2 DECIMAL(2),MARGEN3 DECIMAL(2),MARGEN4 DECIMAL(2),MARGEN5 DECIMAL(2),PVENTA1 DECIMAL(2),PVENTA2 DECIMAL(2),"
		    + "PVENTA3 DECIMAL(2),PVENTA4 DECIMAL(2),PVENTA5 DECIMAL(2),PRIMARY KEY (CODIGO))");
	    // COSTEMANUAL is false on the article, which starts at a cost of 5.
	    st.executeUpdate("INSERT INTO ARTICULOS (CODIGO,COSTEBRUTO,COSTEMANUAL) VALUES ('TORNILLO',5,FALSE)");
	    // Exempt base 100 and finance expenses 10, base 200 with VAT 42 on type 1, withholding 30 and
	    // supplied items 5.
	    st.executeUpdate("INSERT INTO IVASOP (ANYO,SERIE,NUMERO) VALUES (2026,'C',1)");
	    // Runs after the insert, so the per-rate amounts are zero rather than null before the next
	    // update sets some of them.
	    st.executeUpdate(zeros.toString());
	    // 100 + 10 + 200 + 42 makes the expected total of 352. 352 less the withholding 30 plus
	    // the supplied 5 is the 327 expected to pay.
	    st.executeUpdate("UPDATE IVASOP SET BASEEX=100,GASTOSF=10,IVABIM1=200,IVAIMP1=42,IMPRET=30,SUPLIDOS=5");
	}
    }

    @AfterAll
    static void close() throws Exception {
	year.close();
	CompanyCreationTest.main.close();
    }

    /**
     * The proxy returns the year connection and a new PriceUpdateAction, and rethrows errors
     * passed to handleError. It runs default interface methods and returns null for every other
     * method.
     */
    private static AppContext2 context() {
	InvocationHandler handler = (proxy, method, args) -> switch (method.getName()) {
	    case "getConnection" -> year;
	    case "getAction" -> new PriceUpdateAction((AppContext2) proxy, new ManagementParams(year));
	    case "handleError" -> throw (Throwable) args[0];
	    default -> method.isDefault() ? InvocationHandler.invokeDefault(proxy, method, args) : null;
	};
	return (AppContext2) Proxy.newProxyInstance(AppContext2.class.getClassLoader(), new Class<?>[] { AppContext2.class }, handler);
    }

    /**
     * Reads a private field declared on PurchaseInvoicePanel by name and takes its decimal value.
     */
    private static BigDecimal field(PurchaseInvoicePanel panel, String name) throws Exception {
	java.lang.reflect.Field f = PurchaseInvoicePanel.class.getDeclaredField(name);
	f.setAccessible(true);
	return ((DecimalField) f.get(panel)).getDecimal();
    }

    @Test
    void theInvoiceShowsItsTotalAndWhatIsToPay() throws Exception {
	PurchaseInvoiceWindow window = new PurchaseInvoiceWindow(context(), new AccountingParams(year));
	assertEquals(true, window.panel.load(7, new XDate(20260305), "F-100"));
	// compareTo ignores scale, so 352 matches whatever number of decimals the field holds.
	assertEquals(0, new BigDecimal("352").compareTo(field(window.panel, "invoiceTotal")));
	assertEquals(0, new BigDecimal("327").compareTo(field(window.panel, "totalToPay")));
	assertEquals(1, window.deliveryNoteTab.getTable().getRowCount());
    }

    @Test
    void theMenuUpdatesTheCostOfTheArticlesOfTheInvoice() throws Exception {
	PurchaseInvoiceWindow window = new PurchaseInvoiceWindow(context(), new AccountingParams(year));
	window.updatePricesWithOptions(7, new XDate(20260305), "F-100", null, true, false, false);
	BigDecimal cost = null;
	// Polls every 50 ms, up to 100 times, stopping once the cost is read and differs from 5.
	for (int i = 0; i < 100 && (cost == null || cost.compareTo(new BigDecimal(5)) == 0); i++) {
	    Thread.sleep(50);
	    try (Statement st = year.createStatement(); java.sql.ResultSet rs = st.executeQuery("SELECT COSTEBRUTO FROM ARTICULOS")) {
		rs.next();
		cost = rs.getBigDecimal(1);
	    }
	}
	// 8 less 25 % is 6, the new cost expected for the article.
	assertEquals(0, new BigDecimal(6).compareTo(cost));
    }
}
