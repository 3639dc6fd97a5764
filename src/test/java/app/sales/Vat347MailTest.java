/*
 * Checks the 347 mailing end to end. The year's mail settings are pointed at a local SmtpSink, two
 * customers and three issued-VAT records are stored, and the window is opened with a proxy
 * AppContext2 that collects errors and opened forms in lists. The test clicks Nuevo envío on the
 * event thread, waits for the preparation panel, fills it and runs calculate. It then reads the
 * one SMTP session the sink captured and checks the mailing's tables. Customer 11 reaches 4.840,00
 * in the year and is mailed; customer 12, with 484,00, is not.
 */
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
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import lib.util.SmtpSink;
import lib.util.XDate;

/**
 * The 347 mailing (FRM_IVA347MAIL, run under Xvfb) against a local SMTP server: a new mailing of the
 * customers (IVA_347_MAIL) lists those whose year passes 3.005,06 euros and mails each its quarters,
 * the cash by the payment method included; the one below the limit is left out.
 */
class Vat347MailTest {

    @Test
    void theCustomersAboveTheLimitAreMailedTheirQuarters() throws Exception {
	assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
	ProcedureRegistry2.registerProcedures();
	Connection year = CompanyCreationTest.year("GEST347");
	year.setAutoCommit(false);
	List<String> errors = new ArrayList<>(), opened = new ArrayList<>();
	try (SmtpSink sink = new SmtpSink()) {
	    // The port comes from the sink, so the mailing goes to the local server.
	    CompanyCreationTest.execute(year, "UPDATE PARCYP SET MAILFROM='conta@example.com',MAILSMTP='localhost',MAILPORT=?,MAILTRUST=FALSE",
		    sink.port());
	    CompanyCreationTest.execute(year, "INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF,DNICIF,EMAIL) VALUES ('C',11,'Talleres Sur','B11111111','sur@example.com')");
	    CompanyCreationTest.execute(year, "INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF,DNICIF,EMAIL) VALUES ('C',12,'Luis Gil','22222222J','gil@example.com')");
	    // Each entry is the record number, register date, customer, base and VAT, in that order.
	    // Customer 11 has 3630 in February and 1210 in August; customer 12 has 484 in March.
	    Object[][] records = { { 1, 20260210, 11, "3000.00", "630.00" }, { 2, 20260805, 11, "1000.00", "210.00" },
		    { 3, 20260301, 12, "400.00", "84.00" } };
	    for (Object[] r : records)
		CompanyCreationTest.execute(year, "INSERT INTO IVAREP (ANYO,SERIE,NUMERO,FECHAREG,CONTIP,CONCOD,FORMAPAGO,IVABIM1,IVAPOR1,IVAIMP1)"
			+ " VALUES (2026,'V',?,?,'C',?,1,?,21,?)", r[0], new XDate((Integer) r[1]), r[2], new java.math.BigDecimal((String) r[3]),
			new java.math.BigDecimal((String) r[4]));
	    // The data is committed before the window opens and reads the year.
	    year.commit();
	    // Errors are stored rather than thrown, so the test can assert afterwards that there were
	    // none. openForm records the form name and the record's CODIGO.
	    InvocationHandler handler = (proxy, method, args) -> switch (method.getName()) {
		case "getConnection" -> year;
		case "handleError" -> errors.add(String.valueOf(args[0]));
		case "openForm" -> opened.add(args[0] + " " + ((DataRow) args[1]).getValue("CODIGO"));
		case "getLogStream" -> System.out;
		default -> method.isDefault() ? InvocationHandler.invokeDefault(proxy, method, args) : null;
	    };
	    AppContext2 context = (AppContext2) Proxy.newProxyInstance(AppContext2.class.getClassLoader(), new Class<?>[] { AppContext2.class }, handler);
	    Mail347Window window = DesktopStartTest.onEdt(() -> (Mail347Window) new ReleaseMenuCatalog().create("FRM_IVA347MAIL", context,
		    new AccountingParams(year)));
	    // Nuevo envío: the preparation asks for the year, the cash and the subjects, and Aceptar starts the mailing.
	    EventQueue.invokeLater(window.sendNewButton::doClick);
	    // The one-element array lets the lambda on the event thread hand the panel back to the
	    // test thread.
	    Mail347PrepPanel[] panel = new Mail347PrepPanel[1];
	    // Polls up to 200 × 50 ms, about 10 seconds, for a showing preparation panel.
	    for (int i = 0; i < 200 && panel[0] == null; i++) {
		Thread.sleep(50);
		EventQueue.invokeAndWait(() -> {
		    for (Window w : Window.getWindows()) if (w.isShowing() && w instanceof Mail347PrepPanel p) panel[0] = p;
		});
	    }
	    EventQueue.invokeAndWait(() -> {
		// The year field defaults to 2026, the year of the records.
		assertEquals("2026", String.valueOf(panel[0].dialog.yearField.getObject()));
		panel[0].dialog.clientTypeCombo.setObject("R");
		panel[0].dialog.cashCombo.setObject("F");
		panel[0].calculate();
		panel[0].dispose();
	    });
	    // Waits up to 20 seconds for the first mail session.
	    String mail = sink.sessions.poll(20, TimeUnit.SECONDS);
	    // openForm is reached after the mailing ends, so the test waits for it before checking
	    // errors.
	    for (int i = 0; i < 200 && opened.isEmpty(); i++) Thread.sleep(50);
	    assertEquals(List.of(), errors);
	    assertTrue(mail.contains("RCPT TO:<sur@example.com>") && mail.contains("Subject: =?UTF-8?Q?Modelo_347_del_a=C3=B1o_2026?="), mail);
	    // Quarter amounts include VAT: 3000 + 630 = 3.630,00 in the first quarter, nothing in the
	    // second, and 1000 + 210 = 1.210,00 in the third.
	    assertTrue(mail.contains("1=C2=BA trimestre: 3.630,00\n2=C2=BA trimestre: 0,00\n3=C2=BA trimestre: 1.210,00"), mail);
	    // Payment method 1 is cash (Contado): the whole year was received in cash.
	    assertTrue(mail.contains("Total anual: 4.840,00\nImporte percibido en met=C3=A1lico: 4.840,00"), mail);
	    // No second session arrives, so customer 12 was left out.
	    assertEquals(null, sink.sessions.poll(1, TimeUnit.SECONDS));
	    // The mailing record created, CODIGO 1, is opened when the mailing ends.
	    assertEquals(List.of("IVA347MAIL 1"), opened);
	    assertEquals(List.of("1,2026,R"), CompanyCreationTest.rows(year, "SELECT CODIGO,ANYO,TIPOIVA FROM IVA347MAIL"));
	    assertEquals(List.of("B11111111,Talleres Sur,sur@example.com,true"),
		    CompanyCreationTest.rows(year, "SELECT DNICIF,NOMBRE,EMAIL,ENVIADO FROM IVA347MAILSUJ"));
	} finally {
	    // Every window is disposed on the event thread, and the main connection is closed, even
	    // when an assertion fails.
	    EventQueue.invokeAndWait(() -> {
		for (Window w : Window.getWindows()) w.dispose();
	    });
	    CompanyCreationTest.main.close();
	}
    }
}
