/*
 * Builds a company year database with a bank, a supplier, a creditor and two pending payments,
 * then drives the payment order windows through a proxy context whose connection is that database.
 * It waits on the event thread until the order dialog appears, fills in its dates and bank, and
 * checks the order, payment and link rows that the registered procedure leaves behind. It then
 * exports the order and looks for fixed fragments in the XML. Finally it adds a customer payment
 * and checks that the customer payments window totals only that one. Every error the windows
 * report is collected and must stay empty.
 */
package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import bd4.jdbc.EngineConnection;
import bd4.jdbc.XDriver;
import lib.util.XDate;

/** A payment order made from the menu (PRO_ORDENESPAGOREALIZAR, run under Xvfb): the pending payments listed
 * are accepted, the order takes its dates and bank, its payments go to the bank, and the order to disk
 * (PRO_ORDENESPAGODISCO) writes them as SEPA credit transfers to the account of each supplier or creditor. */
class PaymentOrderMakingTest {

    /**
     * The exported XML file is written here.
     */
    @TempDir
    Path dir;

    @Test
    void theOrderOfTwoPaymentsIsMadeAndWrittenAsSepaCreditTransfers() throws Exception {
	assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
	CompanyCreationTest.mainDatabase("GESTORDENPAGO");
	CompanyCreationTest.create(1);
	// Registers the processor class under that procedure name, so the engine runs it when the
	// order is made.
	XDriver.addProcedure("ORDENESPAGO_REALIZAR", PaymentOrderProcessor.class);
	List<String> errors = new ArrayList<>();
	// This one connection does the setup, answers the proxy's getConnection, and is used for every
	// later check.
	try (Connection year = new EngineConnection("jdbc:bd4://GESTORDENPAGO_2026_1", "DBA", "SQL"); Statement st = year.createStatement()) {
	    for (String account : new String[] { "57200009", "40000004", "41000005" })
		st.executeUpdate("INSERT INTO CUENTAS (CODIGO,NOMBRE,NIVEL) VALUES ('" + account + "','" + account + "',8)");
	    st.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF,CUENTA) VALUES ('B',9,'Caja del Sur','57200009')");
	    // The spaces are stored as typed; the debtor account in the XML carries the IBAN without
	    // them.
	    st.executeUpdate("INSERT INTO BANCOS (TIPO,CODIGO,IBAN,BIC) VALUES ('B',9,'ES91 2100 0418 4502 0005 1332','CAIXESBBXXX')");
	    st.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF,CUENTA) VALUES ('P',4,'Suministros','40000004')");
	    st.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF,CUENTA) VALUES ('A',5,'Alquileres','41000005')");
	    // The supplier has no BIC, so its creditor agent is written as NOTPROVIDED; the creditor's
	    // BIC goes out as stored.
	    st.executeUpdate("INSERT INTO PROVEEDORES (TIPO,CODIGO,MONEDA,CTAIBAN) VALUES ('P',4,1,'ES7620770024003102575766')");
	    st.executeUpdate("INSERT INTO ACREEDORES (TIPO,CODIGO,MONEDA,CTAIBAN,CTABIC) VALUES ('A',5,1,'ES6000491500051234567892','BSCHESMMXXX')");
	    // Two payments in situation '0', 80.25 and 50, making the 130.25 that both the list total
	    // and CtrlSum must show.
	    st.executeUpdate("INSERT INTO PAGOS (CODIGO,CONTIP,CONCOD,SITUACION,FECHAVEN,DOCUMENTO,FORMAPAGO,CAMBIO,IMPORTE) VALUES (1,'P',4,'0','2026-04-05','FP-7',1,1,80.25)");
	    st.executeUpdate("INSERT INTO PAGOS (CODIGO,CONTIP,CONCOD,SITUACION,FECHAVEN,DOCUMENTO,FORMAPAGO,CAMBIO,IMPORTE) VALUES (2,'A',5,'0','2026-04-06','R-2',1,1,50)");
	    // getConnection returns the year database, getTableDefinition returns null, handleError
	    // records its first argument, default methods run their own body, and any other method
	    // returns null.
	    InvocationHandler handler = (proxy, method, args) -> switch (method.getName()) {
		case "getConnection" -> year;
		case "getTableDefinition" -> null;
		case "handleError" -> errors.add(String.valueOf(args[0]));
		default -> method.isDefault() ? InvocationHandler.invokeDefault(proxy, method, args) : null;
	    };
	    AppContext2 context = (AppContext2) Proxy.newProxyInstance(AppContext2.class.getClassLoader(), new Class<?>[] { AppContext2.class }, handler);
	    PaymentOrdersWindow window = DesktopStartTest.onEdt(() -> (PaymentOrdersWindow) new ReleaseMenuCatalog()
		    .create("PRO_ORDENESPAGOREALIZAR", context, new AccountingParams(year)));
	    // The menu opens the list of the pending payments (modally); Aceptar takes them to the order's dialog.
	    EventQueue.invokeLater(window::open);
	    // open blocks on a modal list, which is why it was queued with invokeLater and is polled
	    // here.
	    waitFor(() -> window.orderList.dataPanel.isShowing());
	    assertEquals("130.25", String.valueOf(window.orderList.totalField.getObject()));
	    EventQueue.invokeLater(() -> window.orderList.dataPanel.runTask(window.orderList.dataPanel::accept));
	    // A one-element array lets the polling lambda hand the dialog it finds back out.
	    PaymentOrderPanel2[] order = new PaymentOrderPanel2[1];
	    waitFor(() -> {
		for (Window w : Window.getWindows()) if (w.isShowing() && w instanceof PaymentOrderPanel2 p) order[0] = p;
		return order[0] != null;
	    });
	    assertEquals(List.of(), errors);
	    EventQueue.invokeAndWait(() -> {
		// Dates are given as yyyymmdd numbers; the ORDENESPAGO check below reads them back as
		// 01-04-2026 and 10-04-2026.
		order[0].issueDate.setObject(new XDate(20260401));
		order[0].chargeDate.setObject(new XDate(20260410));
		order[0].bankField.setObject(9);
		order[0].calculate();
		order[0].dispose();
	    });
	    // Waits until an order link exists and no payment is still in situation '0'.
	    waitFor(() -> !CompanyCreationTest.rows(year, "SELECT ORDEN FROM PAGOSORDEN").isEmpty()
		    && CompanyCreationTest.rows(year, "SELECT CODIGO FROM PAGOS WHERE SITUACION='0'").isEmpty());
	    assertEquals(List.of(), errors);
	    assertEquals(List.of("1,01-04-2026,9,10-04-2026"), CompanyCreationTest.rows(year, "SELECT CODIGO,FECHA,BANCO,FCARGO FROM ORDENESPAGO"));
	    assertEquals(List.of("1,1", "1,2"), CompanyCreationTest.rows(year, "SELECT ORDEN,PAGO FROM PAGOSORDEN ORDER BY PAGO"));
	    // Each paid row ends in situation 2 with bank 9, the bank chosen in the dialog.
	    assertEquals(List.of("1,2,9", "2,2,9"), CompanyCreationTest.rows(year, "SELECT CODIGO,SITUACION,BANCO FROM PAGOS ORDER BY CODIGO"));
	    PaymentOrderDiskWindow disk = (PaymentOrderDiskWindow) new ReleaseMenuCatalog().create("PRO_ORDENESPAGODISCO", context,
		    new AccountingParams(year));
	    File file = dir.resolve("OrdenPago_1.xml").toFile();
	    PaymentOrderDiskExport export = new PaymentOrderDiskExport(disk, 1, file);
	    // The export runs in the background; the test waits until it has stopped and the file is
	    // there.
	    waitFor(() -> !export.isRunning() && file.exists());
	    String sepa = Files.readString(file.toPath());
	    assertTrue(sepa.contains("<NbOfTxs>2</NbOfTxs><CtrlSum>130.25</CtrlSum>"), sepa);
	    assertTrue(sepa.contains("<ReqdExctnDt>2026-04-10</ReqdExctnDt>"), sepa);
	    assertTrue(sepa.contains("<DbtrAcct><Id><IBAN>ES9121000418450200051332</IBAN>"), sepa);
	    // NOTPROVIDED sits right before the supplier's name, showing the missing BIC.
	    assertTrue(sepa.contains("<Othr><Id>NOTPROVIDED</Id></Othr></FinInstnId></CdtrAgt><Cdtr><Nm>Suministros</Nm></Cdtr>"
		    + "<CdtrAcct><Id><IBAN>ES7620770024003102575766</IBAN>"), sepa);
	    assertTrue(sepa.contains("<InstdAmt Ccy=\"EUR\">50.00</InstdAmt></Amt><CdtrAgt><FinInstnId><BIC>BSCHESMMXXX</BIC>"), sepa);

	    // "Realización de pagos a clientes" (PRO_PAGOSCLIREALIZAR) lists the pending payments to customers only.
	    st.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF) VALUES ('C',6,'Luis Gil')");
	    // A 12.50 customer payment beside a 99 supplier payment: a total of 12.50 shows that only
	    // the customer's payment is listed.
	    st.executeUpdate("INSERT INTO PAGOS (CODIGO,CONTIP,CONCOD,SITUACION,FECHAVEN,DOCUMENTO,FORMAPAGO,CAMBIO,IMPORTE) VALUES (3,'C',6,'0','2026-04-07','AB-1',1,1,12.5)");
	    st.executeUpdate("INSERT INTO PAGOS (CODIGO,CONTIP,CONCOD,SITUACION,FECHAVEN,DOCUMENTO,FORMAPAGO,CAMBIO,IMPORTE) VALUES (4,'P',4,'0','2026-04-08','FP-8',1,1,99)");
	    CustomerPaymentWindow customers = DesktopStartTest.onEdt(() -> (CustomerPaymentWindow) new ReleaseMenuCatalog()
		    .create("PRO_PAGOSCLIREALIZAR", context, new AccountingParams(year)));
	    EventQueue.invokeLater(customers::open);
	    waitFor(() -> customers.payments.dataPanel.isShowing());
	    assertEquals("12.50", String.valueOf(customers.payments.totalField.getObject()));
	    assertEquals(List.of(), errors);
	} finally {
	    EventQueue.invokeAndWait(() -> {
		for (Window w : Window.getWindows()) w.dispose();
	    });
	    // Closes the main database connection opened by mainDatabase.
	    CompanyCreationTest.main.close();
	}
    }

    /**
     * A boolean test that may throw, unlike a plain supplier.
     */
    private interface Condition {
	boolean holds() throws Exception;
    }

    /**
     * Checks the condition on the event thread up to 200 times, sleeping 50 ms in between (about
     * 10 seconds), and returns quietly on timeout so the assertion that follows reports the
     * failure.
     */
    private static void waitFor(Condition condition) throws Exception {
	for (int i = 0; i < 200; i++) {
	    boolean[] held = new boolean[1];
	    EventQueue.invokeAndWait(() -> {
		try {
		    held[0] = condition.holds();
		} catch (Exception e) {
		    // A checked exception cannot leave the Runnable, so it is wrapped and resurfaces from
		    // invokeAndWait.
		    throw new IllegalStateException(e);
		}
	    });
	    if (held[0]) return;
	    Thread.sleep(50);
	}
    }
}
