package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.EventQueue;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.Connection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.JOptionPane;

import org.junit.jupiter.api.Test;

import bd4.jdbc.EngineConnection;
import lib.util.XDate;

/**
 * The year closing (PRO_CIERREEJERCICIO: YearClosing over FiscalYearCloser) on a year made by the
 * program: the regularisation and closing entries on the year's last day, the next year made with the
 * opening entry and the entries dated after the year's end; closed again, the entries are made anew.
 */
class YearClosingTest {

    private static final String ACCOUNTS = "SELECT CUENTA,ESDEBE,VALOR FROM APUNTES WHERE CONCEP=? ORDER BY CUENTA";

    @Test
    void theYearClosesIntoTheNextOneAndClosesAgainAnew() throws Exception {
	DatabaseServer.registerProcedures();
	Connection year = CompanyCreationTest.year("GESTCIERRE");
	year.setAutoCommit(false);
	AccountAssigner accounts = new AccountAssigner();
	accounts.setConnection(year);
	accounts.assign("57000001", "Caja");
	accounts.assign("60000001", "Compras");
	accounts.assign("70000001", "Ventas");
	accounts.close();
	year.commit();
	// A menu profile of the year, whose lines reference it: the next year takes both.
	MenuPermissionsTest.saveProfile(year, 1, "Mostrador");
	List<String> profile = CompanyCreationTest.rows(year, "SELECT MENU FROM MENLINEAS WHERE MENPERMISO=1");
	entry(year, 20260310, "57000001", "70000001", "1000");
	entry(year, 20260520, "60000001", "57000001", "400");
	// Dated after the year's end, up to the last date of entries: it goes to the next year.
	entry(year, 20270115, "57000001", "70000001", "50");
	close(year, "S\u00ed", "S\u00ed");
	try (Connection closed = new EngineConnection("jdbc:bd4://GESTCIERRE_2026_1", "DBA", "SQL")) {
	    assertEquals(List.of("60000001,false,400.00", "70000001,true,1000.00", "12900000,false,600.00"),
		    CompanyCreationTest.rows(closed, "SELECT CUENTA,ESDEBE,VALOR FROM APUNTES WHERE CONCEP=2 AND FECHA='2026-12-31'"));
	    assertEquals(List.of("12900000,true,600.00", "57000001,false,600.00"), rows(closed, 3));
	}
	assertEquals(List.of("1,2027"), CompanyCreationTest.rows(CompanyCreationTest.main, "SELECT EMPRESA,ANYO FROM BDDATOS WHERE ANYO=2027"));
	try (Connection next = new EngineConnection("jdbc:bd4://GESTCIERRE_2027_1", "DBA", "SQL")) {
	    assertEquals(List.of("01-01-2027,31-01-2027,31-12-2027,30-04-2028"),
		    CompanyCreationTest.rows(next, "SELECT FECHA0,FECHA1,FECHA12,FECHA13 FROM PARCONT"));
	    assertEquals(List.of("12900000,false,600.00", "57000001,true,600.00"), rows(next, 1));
	    assertEquals(profile, CompanyCreationTest.rows(next, "SELECT MENU FROM MENLINEAS WHERE MENPERMISO=1"));
	    assertEquals(List.of("15-01-2027,57000001", "15-01-2027,70000001"),
		    CompanyCreationTest.rows(next, "SELECT FECHA,CUENTA FROM APUNTES WHERE CONCEP IS NULL ORDER BY CUENTA"));
	    // The opening is period 0 and 15 January period 1; this year's sums are the year before's.
	    assertEquals(List.of("57000001,600.00,50.00,1000.00,400.00", "60000001,0.00,0.00,400.00,0.00", "70000001,0.00,0.00,0.00,1000.00"),
		    CompanyCreationTest.rows(next, "SELECT CODIGO,DEBE0,DEBE1,DEBEANT,HABERANT FROM CUENTAS WHERE CODIGO='57000001' OR CODIGO='60000001' OR CODIGO='70000001'"));
	}
	// An entry added to the closed year: closing again makes the three entries anew.
	year = new EngineConnection("jdbc:bd4://GESTCIERRE_2026_1", "DBA", "SQL");
	year.setAutoCommit(false);
	entry(year, 20260601, "60000001", "57000001", "100");
	close(year, "S\u00ed");
	try (Connection closed = new EngineConnection("jdbc:bd4://GESTCIERRE_2026_1", "DBA", "SQL")) {
	    assertEquals(List.of("12900000,true,500.00", "57000001,false,500.00"), rows(closed, 3));
	}
	try (Connection next = new EngineConnection("jdbc:bd4://GESTCIERRE_2027_1", "DBA", "SQL")) {
	    assertEquals(List.of("12900000,false,500.00", "57000001,true,500.00"), rows(next, 1));
	    assertEquals(List.of("57000001,500.00"), CompanyCreationTest.rows(next, "SELECT CODIGO,DEBE0 FROM CUENTAS WHERE CODIGO='57000001'"));
	}
	CompanyCreationTest.main.close();
    }

    private static List<String> rows(Connection year, int concept) throws Exception {
	try (var ps = year.prepareStatement(ACCOUNTS)) {
	    ps.setObject(1, concept);
	    List<String> out = new java.util.ArrayList<>();
	    try (var rs = ps.executeQuery()) {
		while (rs.next()) out.add(rs.getString(1).trim() + "," + rs.getBoolean(2) + "," + rs.getBigDecimal(3));
	    }
	    return out;
	}
    }

    /** An entry of the journal window: amount from the credit account to the debit one. */
    private static void entry(Connection year, int date, String debit, String credit, String amount) throws Exception {
	JournalWindow window = new JournalWindow(CompanyCreationTest.context(year, true), new AccountingParams(year));
	window.prepareForms();
	window.entryPanel.getRow().set("FECHA", new XDate(date));
	window.entryPanel.save();
	for (String account : new String[] { debit, credit }) {
	    window.linesPanel.newRecord();
	    window.linesPanel.getRow().set("CUENTA", account);
	    window.linesPanel.getRow().set("ESDEBE", account.equals(debit));
	    window.linesPanel.getRow().set("VALOR", new BigDecimal(amount));
	    window.linesPanel.save();
	}
	year.commit();
    }

    /** The menu's "Cierre del ejercicio" accepted with the result account it proposes, each question answered; waits until the year reopens. */
    private static void close(Connection year, String... answers) throws Exception {
	List<Throwable> errors = new CopyOnWriteArrayList<>();
	CountDownLatch reopened = new CountDownLatch(1);
	InvocationHandler handler = (proxy, method, args) -> switch (method.getName()) {
	    case "getConnection" -> year;
	    case "getCredentials" -> new AccountCredentials("DBA", "SQL");
	    case "restart" -> {
		reopened.countDown();
		yield null;
	    }
	    case "handleError" -> {
		errors.add((Throwable) args[0]);
		reopened.countDown();
		yield null;
	    }
	    default -> method.isDefault() ? InvocationHandler.invokeDefault(proxy, method, args)
		    : method.getReturnType() == boolean.class ? Boolean.FALSE : null;
	};
	AppContext2 desktop = (AppContext2) Proxy.newProxyInstance(AppContext2.class.getClassLoader(), new Class<?>[] { AppContext2.class },
		handler);
	YearClosing closing = DesktopStartTest.onEdt(() -> new YearClosing(desktop, new AccountingParams(year), "PRO_CIERREEJERCICIO"));
	EventQueue.invokeAndWait(() -> {
	    closing.open();
	    assertEquals("12900000", closing.dialog.getParams().getValue("CUENTA"));
	});
	EventQueue.invokeLater(() -> closing.dialog.runTask(closing.dialog::accept));
	for (String answer : answers) {
	    JOptionPane question = DesktopStartTest.find(JOptionPane.class);
	    EventQueue.invokeAndWait(() -> question.setValue(answer));
	    while (DesktopStartTest.onEdt(question::isShowing))
		Thread.sleep(20);
	}
	reopened.await(120, TimeUnit.SECONDS);
	assertEquals(List.of(), errors);
    }
}
