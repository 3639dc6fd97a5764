package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Statement;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import bd4.jdbc.EngineConnection;

/**
 * The customer consult window (FRM_CLIENTESCONSULTA) opened on a company year shows a customer's
 * name, all its collections on one tab and, on the tab of the pending ones, only the collection
 * not yet paid; its Buscar lists only customers.
 */
class CustomerConsultTest {

    @Test
    void aCustomerIsShownWithItsPendingCollection() throws Exception {
	CompanyCreationTest.mainDatabase("GESTCONSULT");
	CompanyCreationTest.create(1);
	try (Connection year = new EngineConnection("jdbc:bd4://GESTCONSULT_2026_1", "DBA", "SQL"); Statement st = year.createStatement()) {
	    st.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF,NOMBREC) VALUES ('C',2,'Ferretería Sol SL','Ferretería Sol')");
	    st.executeUpdate("INSERT INTO CLIENTES (TIPO,CODIGO) VALUES ('C',2)");
	    st.executeUpdate("INSERT INTO COBROS (CLIENTE,CODIGO,SITUACION,FECHAVEN,DOCUMENTO,IMPORTE) VALUES (2,1,'0','2026-03-31','F-1',121)");
	    st.executeUpdate("INSERT INTO COBROS (CLIENTE,CODIGO,SITUACION,FECHAVEN,DOCUMENTO,IMPORTE) VALUES (2,2,'2','2026-02-28','F-0',50)");
	    ContractWindow window = (ContractWindow) new DebugMenuCatalog().create("FRM_CLIENTESCONSULTA",
		    context(year), new ManagementParams(year));
	    assertTrue(window.linesTab.load("C", 2));
	    assertEquals("Ferretería Sol SL", window.linesTab.getRow().getValue("NOMBREF"));
	    assertEquals(2, window.invoicesTab.getTable().getRows().size());
	    assertEquals(1, window.followUpTab.getTable().getRows().size());
	    assertEquals("F-1", window.followUpTab.getTable().getRows().get(0).getValue("DOCUMENTO"));
	}
	CompanyCreationTest.main.close();
    }

    @Test
    void theSearchListsOnlyCustomers() throws Exception {
	assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
	MenuWindowsTest.companyWithFirstYear("GESTCONSULTBUSCAR");
	EmpresaMenu menu = DesktopStartTest.started("GESTCONSULTBUSCAR");
	try {
	    // Customers 10 and 11 typed in their card, supplier 4 in its own.
	    BaseForm customers = DesktopStartTest.open(menu, "FRM_CLIENTES", OrderLinesForm.class).linesTable;
	    BaseForm suppliers = DesktopStartTest.open(menu, "FRM_PROVEEDORES", SupplierForm.class).detailPanel;
	    DesktopStartTest.saved(customers, 10, "Ferretería Sol SL");
	    DesktopStartTest.saved(customers, 11, "Obras Norte SL");
	    DesktopStartTest.saved(suppliers, 4, "Maderas Sur SL");
	    // In the inquiry, code 10 typed, then Buscar: the list holds the customers alone (1 is the year's cash customer); the one picked is shown.
	    ContractWindow inquiry = DesktopStartTest.open(menu, "FRM_CLIENTESCONSULTA", ContractWindow.class);
	    EventQueue.invokeAndWait(() -> DesktopStartTest.type(inquiry.linesTab.code, 10));
	    EventQueue.invokeLater(inquiry.searchButton::doClick);
	    TableDefinition list = DesktopStartTest.find(TableDefinition.class);
	    assertEquals(List.of("C 1", "C 10", "C 11"), DesktopStartTest.onEdt(() -> list.getRows().stream().map(r -> r.getValue("TIPO") + " " + r.getValue("CODIGO")).toList()));
	    EventQueue.invokeAndWait(() -> {
		list.select(list.getRow(2));
		((javax.swing.JDialog) SwingUtilities.getWindowAncestor(list)).getRootPane().getDefaultButton().doClick();
	    });
	    for (int i = 0; i < 40 && list.isShowing(); i++) Thread.sleep(50);
	    assertEquals("Obras Norte SL", DesktopStartTest.onEdt(() -> inquiry.linesTab.getRow().getValue("NOMBREF")));
	} finally {
	    EventQueue.invokeAndWait(() -> {
		for (Window w : Window.getWindows()) w.dispose();
	    });
	    if (menu.getConnection() != null) menu.getConnection().close();
	}
    }

    /** The main window on the connection, with the items of its menus all shown. */
    private static AppContext2 context(Connection connection) {
	AppContext2 main = TreasuryJobsTest.context(connection);
	HiddenItems hidden = new HiddenItems();
	InvocationHandler handler = (proxy, method, args) -> method.getName().equals("getHiddenItems") ? hidden : method.invoke(main, args);
	return (AppContext2) Proxy.newProxyInstance(AppContext2.class.getClassLoader(), new Class<?>[] { AppContext2.class }, handler);
    }
}
