/*
 * Creates a CUENTAS table with three level-4 accounts in groups 4 and 5 and one level-8 account.
 * It then lays out the account listing for level 4 twice, without and with a page per group, and
 * counts the pages collected. The report's context is a dynamic proxy that hands out the test's
 * connection and answers the other calls itself.
 */
package app.sales;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.Test;

import bd4.jdbc.EngineConnection;

/** The account listing (INF_CTALISTADO) prints the accounts of a level, a page for each group when asked. */
class AccountListingTest {

    /**
     * Implements AppContext2 with a proxy. getConnection returns the given connection, getName a
     * fixed name, and hasPermission true. handleError rethrows its first argument. Default
     * interface methods run their own body, and any other method returns null.
     */
    private static AppContext2 context(Connection connection) {
	InvocationHandler handler = (proxy, method, args) -> switch (method.getName()) {
	    case "getConnection" -> connection;
	    case "getName" -> "EMPRESA";
	    case "hasPermission" -> Boolean.TRUE;
	    // Rethrowing turns a report error into a test failure instead of passing it to the
	    // context's own handling.
	    case "handleError" -> throw (Throwable) args[0];
	    default -> method.isDefault() ? InvocationHandler.invokeDefault(proxy, method, args) : null;
	};
	return (AppContext2) Proxy.newProxyInstance(AppContext2.class.getClassLoader(), new Class<?>[] { AppContext2.class },
		handler);
    }

    /**
     * Sets level and page-per-group on the frame's parameters and builds a runner from them. It
     * creates the default page in the runner's page area and collects the pages of a printable
     * sized to that page's bounds. The result is the number of entries in the collected list.
     */
    private static int pages(AccountListingReport report, Connection c, boolean pagePerGroup) throws Exception {
	DataRow params = report.getFrame().getParams();
	params.set("NIVEL", "4");
	params.set("GRUPOPAG", pagePerGroup);
	JobRunner runner = report.createRunner(params);
	ReportSection2 sheet = runner.createDefaultPage(runner.getPageArea(), c, params);
	List<ReportPage[]> pages = runner.collectPages(sheet, runner.createPrintable(sheet.getBounds(), c, params));
	return pages.size();
    }

    @Test
    void listsTheAccountsOfALevelAndBreaksPagesByGroup() throws Exception {
	try (Connection c = new EngineConnection(TestServer.url("CTALISTADO"), "DBA", "SQL"); Statement st = c.createStatement()) {
	    st.executeUpdate("CREATE TABLE CUENTAS (CODIGO CHAR(8) NOT NULL, NOMBRE CHAR(40), NIVEL INTEGER NOT NULL,"
		    + " PRIMARY KEY (CODIGO), UNIQUE (NIVEL, CODIGO))");
	    st.executeUpdate("INSERT INTO CUENTAS (CODIGO, NOMBRE, NIVEL) VALUES ('4300', 'Clientes', 4)");
	    st.executeUpdate("INSERT INTO CUENTAS (CODIGO, NOMBRE, NIVEL) VALUES ('4000', 'Proveedores', 4)");
	    st.executeUpdate("INSERT INTO CUENTAS (CODIGO, NOMBRE, NIVEL) VALUES ('5720', 'Bancos', 4)");
	    st.executeUpdate("INSERT INTO CUENTAS (CODIGO, NOMBRE, NIVEL) VALUES ('43000001', 'Cliente uno', 8)");
	    AccountListingReport report = new AccountListingReport(context(c));
	    // With no break per group, the three level-4 accounts are expected on a single page.
	    assertEquals(1, pages(report, c, false));
	    // Groups 4 and 5 each start a page.
	    assertEquals(2, pages(report, c, true));
	}
    }
}
