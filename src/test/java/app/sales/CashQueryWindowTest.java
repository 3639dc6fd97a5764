package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.reflect.InvocationHandler;
import java.math.BigDecimal;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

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

    /** A movement typed in the tab as the user types it: its type, the contact (whose name is looked up), amount and description. */
    static void typed(MiscCashPanel tab, String type, int contact, String amount, String description) throws Exception {
	tab.newRecord();
	tab.typeCombo.setObject(type);
	DesktopStartTest.type((TextField) tab.getRow().getField("CONCOD"), contact);
	tab.getRow().set("IMPORTE", new BigDecimal(amount));
	tab.getRow().set("OBSERV", description);
	tab.save();
    }

    /** The day of till 1 opened by its seller, with a receipt of customer 1 ("Fianza") taken at the till ("Cobros y pagos varios"). */
    static PosScreen tillReceipt(Connection year, String amount) throws Exception {
	PosScreen screen = new PosScreen(CompanyCreationTest.context(year, true), new ManagementParams(year), 1, 1);
	screen.frame.seller.setObject(1);
	screen.frame.prepareSave();
	CashMovementDialog movement = new CashMovementDialog(screen);
	PosTillDayTest.accept(movement, () -> {
	    movement.codigo.setObject(1);
	    movement.getParams().set("IMPORTE", new BigDecimal(amount));
	    movement.getParams().set("OBSERV", "Fianza");
	});
	return screen;
    }

    @Test
    void movementsTypedInTheTabTakeCodesAfterThoseOfTheTill() throws Exception {
	DatabaseServer.registerProcedures();
	CompanyCreationTest.execute(year, "INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF) VALUES ('P',3,'TRANSPORTES DEL SUR SL')");
	// The day of till 1, opened by its seller, with a receipt taken at the till ("Cobros y pagos varios").
	PosScreen screen = tillReceipt(year, "30.00");
	// The day in "Consulta de cajas": a receipt and a payment typed in its tab.
	RegistersQueryWindow window = new RegistersQueryWindow(context(), new AccountingParams(year));
	window.prepareForms();
	window.registersTab.load(1, 1, screen.saleDate.getObject());
	typed(window.receiptsTab, "C", 1, "25.00", "Señal");
	typed(window.receiptsTab, "P", 3, "12.50", "Portes");
	assertEquals("TRANSPORTES DEL SUR SL", window.receiptsTab.getTable().getRow(2).getValue("C.NOMBREF"));
	// The payment deleted from the tab is the one that goes.
	window.receiptsTab.delete();
	assertEquals(List.of("1,C,C,1,30.00,Fianza", "2,C,C,1,25.00,Señal"),
		CompanyCreationTest.rows(year, "SELECT CODIGO,TIPO,CONTIP,CONCOD,IMPORTE,OBSERV FROM CAJASCPV ORDER BY CODIGO"));
	// The day chosen again: its cash collections ("Cobros en efectivo", after the initial change) count both receipts.
	window.registersTab.load(1, 1, screen.saleDate.getObject());
	List<DecimalField> amounts = new java.util.ArrayList<>();
	DesktopStartTest.collect(window.registersTab.getContentPanel(), DecimalField.class, amounts);
	assertEquals(new BigDecimal("55.00"), amounts.get(1).getDecimal());
	// Each receipt, the till's own and the one typed in the tab, chosen in the tab's list and changed there:
	// it keeps its time, and its new amount is stored and counted.
	List<String> times = CompanyCreationTest.rows(year, "SELECT CODIGO,HORA FROM CAJASCPV ORDER BY CODIGO");
	for (int i = 0; i < 2; i++) {
	    window.receiptsTab.getTable().select(window.receiptsTab.getTable().getRow(i));
	    window.receiptsTab.getRow().set("IMPORTE", window.receiptsTab.getRow().getDecimal("IMPORTE").add(BigDecimal.ONE));
	    window.receiptsTab.save();
	}
	assertEquals(times, CompanyCreationTest.rows(year, "SELECT CODIGO,HORA FROM CAJASCPV ORDER BY CODIGO"));
	assertEquals(List.of("1,31.00,Fianza", "2,26.00,Señal"), CompanyCreationTest.rows(year, "SELECT CODIGO,IMPORTE,OBSERV FROM CAJASCPV ORDER BY CODIGO"));
	window.registersTab.load(1, 1, screen.saleDate.getObject());
	amounts.clear();
	DesktopStartTest.collect(window.registersTab.getContentPanel(), DecimalField.class, amounts);
	assertEquals(new BigDecimal("57.00"), amounts.get(1).getDecimal());
    }
}
