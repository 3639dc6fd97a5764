package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import bd4.jdbc.EngineConnection;

/** The query of closed cash registers on a company year: its movements tab keeps to its permission. */
class CashQueryWindowTest {

    static Connection year;
    static boolean permitted = true;

    @BeforeAll
    static void companyYear() throws Exception {
	CompanyCreationTest.mainDatabase("GESTCASHQ");
	CompanyCreationTest.create(1);
	year = new EngineConnection("jdbc:bd4://GESTCASHQ_2026_1", "DBA", "SQL");
    }

    @AfterAll
    static void close() throws Exception {
	year.close();
	CompanyCreationTest.main.close();
    }

    static AppContext2 context() {
	InvocationHandler handler = (proxy, method, args) -> switch (method.getName()) {
	case "getConnection" -> year;
	case "hasPermission" -> permitted;
	case "handleError" -> throw (Throwable) args[0];
	default -> method.isDefault() ? InvocationHandler.invokeDefault(proxy, method, args) : null;
	};
	return (AppContext2) Proxy.newProxyInstance(AppContext2.class.getClassLoader(), new Class<?>[] { AppContext2.class },
		handler);
    }

    @Test
    void aMovementIsNotStoredWithoutThePermissionOfItsWindow() throws Exception {
	RegistersQueryWindow window = new RegistersQueryWindow(context(), new AccountingParams(year));
	window.prepareForms();
	// A receipt: the type of movement is chosen first.
	window.receiptsTab.typeCombo.setObject("C");
	permitted = false;
	try {
	    assertEquals("No tiene permiso para modificar Cobros y pagos varios",
		    assertThrows(SQLException.class, window.receiptsTab::save).getMessage());
	} finally {
	    permitted = true;
	}
    }
}
