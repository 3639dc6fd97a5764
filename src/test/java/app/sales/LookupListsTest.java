package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Statement;
import java.util.List;

import javax.swing.JComponent;

import org.junit.jupiter.api.Test;

import bd4.jdbc.EngineConnection;
import bd4.jdbc.XDriver;

/**
 * The lists that the windows ask the program for by name (AppContext2.getTableDefinition), served
 * as the main window serves them: the catalog's program for FRM_ and the name, whose static method
 * takes the window and the company's parameters.
 */
class LookupListsTest {

    /** A main window of the catalog on the year, as BaseMenu.getTableDefinition asks it. */
    static AppContext2 context(MenuCatalog catalog, Connection year) throws Exception {
	AccountingParams params = new AccountingParams(year);
	ManagementParams management = new ManagementParams(year);
	InvocationHandler handler = (proxy, method, args) -> switch (method.getName()) {
	    case "getConnection" -> year;
	    case "getTableDefinition" -> catalog.createTable("FRM_" + args[0], proxy, params, management);
	    case "handleError" -> throw (Throwable) args[0];
	    default -> method.isDefault() ? InvocationHandler.invokeDefault(proxy, method, args) : null;
	};
	return (AppContext2) Proxy.newProxyInstance(AppContext2.class.getClassLoader(), new Class<?>[] { AppContext2.class }, handler);
    }

    @Test
    void theListsThatTheWindowsAskForByNameAreServed() throws Exception {
	CompanyCreationTest.mainDatabase("GESTLISTAS");
	CompanyCreationTest.create(1);
	try (Connection year = new EngineConnection("jdbc:bd4://GESTLISTAS_2026_1", "DBA", "SQL")) {
	    AppContext2 release = context(new ReleaseMenuCatalog(), year);
	    // The banks of the payment orders and cheques; those of the remittances, with their risk.
	    assertEquals("Bancos", release.getTableDefinition("BANCOS").getTitle());
	    TableDefinition banks = release.getTableDefinition("BancosRiesgos");
	    try (Statement st = year.createStatement()) {
		st.executeUpdate("UPDATE BANCOS SET RLIMITE = 5000, RACTUAL = 1200 WHERE CODIGO = 1");
	    }
	    DataRow kind = new DataRow("TIPO");
	    kind.set("TIPO", "B");
	    banks.loadFrom(kind, true);
	    assertEquals(1, banks.getRowCount());
	    assertEquals("Riesgo Disp.", banks.grid.getColumnName(3));
	    assertEquals(new BigDecimal("3800.00"), banks.grid.getModel().getValueAt(0, 3));
	    // The serials of an article in a warehouse that a transfer line takes, several at once.
	    TableDefinition serials = release.getTableDefinition("ArtSerAlmMultiple");
	    assertEquals("Series del artículo en el almacén", serials.getTitle());
	    assertTrue(serials.multipleSelection);
	    // The amortization types of the cards, in the program that keeps the accounts.
	    assertEquals("Tipos de amortización", context(new DebugMenuCatalog(), year).getTableDefinition("AMORTIP").getTitle());
	    // The contacts of every kind or of one, the representatives, an article's series and the orders to serve read their tables.
	    XDriver.addProcedure("STOCK_ARTSERIE", ArticleStockQuery.class); // as ProcedureRegistry2 registers it
	    for (String name : List.of("CONTACTOS", "ContactosPorTipo", "REPRESENTANTES", "ARTSERIES", "VenPedidosPdtes"))
		release.getTableDefinition(name).reload();
	}
	CompanyCreationTest.main.close();
    }

    /**
     * In the program started: F3 on the customer of the customers' price list (INF_CLITARIFAS) lists the
     * customers, the one typed in the customers' window among them, and the search lists of the sales invoices,
     * notes and purchase invoices offer their customer's and supplier's filter.
     */
    @Test
    void theCustomersAndSuppliersListsServeTheSearchesAndTheListsFilters() throws Exception {
	assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
	CompanyCreationTest.year("GESTLISTCLI").close();
	EmpresaMenu program = DesktopStartTest.started("GESTLISTCLI");
	try {
	    OrderLinesForm customers = DesktopStartTest.open(program, "FRM_CLIENTES", OrderLinesForm.class);
	    DesktopStartTest.onEdt(() -> {
		customers.linesTable.newRecord();
		customers.linesTable.getRow().set("CODIGO", 7);
		customers.linesTable.getRow().set("NOMBREF", "OBRAS DEL NORTE SL");
		customers.linesTable.save();
		return null;
	    });
	    DataRow prices = DesktopStartTest.open(program, "INF_CLITARIFAS", ArticlePriceDialog.class).getParams();
	    JComponent customer = (JComponent) prices.getField("CLIENTE");
	    PosListsTest.accepting(() -> EventQueue.invokeAndWait(() -> customer.getActionMap().get("search:CODIGO").actionPerformed(null)));
	    assertEquals(7, prices.getValue("CLIENTE"));
	    assertEquals("OBRAS DEL NORTE SL", prices.getValue("CLIENTE_NOM"));
	    // The search ("Buscar") of the invoices', notes' and purchase invoices' windows lists them with their filter.
	    for (Object[] w : new Object[][] { { "FRM_VENFACTURAS", InvoiceWindow.class, "Clientes..." },
		    { "FRM_VENALBARANES", SalesDeliveryNotesWindow.class, "Clientes..." }, { "FRM_COMFACTURAS", PurchaseInvoiceWindow.class, "Proveedores..." } }) {
		BaseFrame window = (BaseFrame) DesktopStartTest.open(program, (String) w[0], (Class<?>) w[1]);
		assertTrue(PosListsTest.accepting(() -> EventQueue.invokeAndWait(window.searchButton::doClick)).contains(w[2]), (String) w[0]);
	    }
	} finally {
	    DesktopStartTest.close(program);
	    CompanyCreationTest.main.close();
	}
    }
}
