package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

import bd4.jdbc.EngineConnection;

/**
 * The customer consult window (FRM_CLIENTESCONSULTA) opened on a company year shows a customer's
 * name, all its collections on one tab and, on the tab of the pending ones, only the collection
 * not yet paid.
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

    /** The main window on the connection, with the items of its menus all shown. */
    private static AppContext2 context(Connection connection) {
	AppContext2 main = TreasuryJobsTest.context(connection);
	HiddenItems hidden = new HiddenItems();
	InvocationHandler handler = (proxy, method, args) -> method.getName().equals("getHiddenItems") ? hidden : method.invoke(main, args);
	return (AppContext2) Proxy.newProxyInstance(AppContext2.class.getClassLoader(), new Class<?>[] { AppContext2.class }, handler);
    }
}
