package app.sales;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import lib.util.XDate;

/**
 * Two delivery notes of a supplier, one entered in their window (FRM_COMALBARANES), one made by receiving an order, received into one
 * invoice from the purchase invoices window (FRM_COMFACTURAS, its menu on a new invoice with the
 * supplier typed): the reception form (PurchaseInvoiceForm over COMFACTURAS_RECIBIR) on the new
 * year's purchase VAT series writes the invoice, its VAT record (IVASOP) and marks the notes; the
 * purchases' purge of the year for that supplier then takes the notes, the invoice and its VAT record with its lines, and the order served.
 * On a year of its own, an invoice is received with its due dates confirmed.
 */
class PurchaseInvoiceReceptionTest {

	private static Connection year;

	@BeforeAll
	static void companyYear() throws Exception {
		year = CompanyCreationTest.year("GESTCOMREC");
		ProcedureRegistry.registerAll();
		ProcedureRegistry2.registerProcedures();
		try (Statement st = year.createStatement()) {
			st.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF) VALUES ('P',7,'SUMINISTROS NORTE SL')");
			st.executeUpdate("INSERT INTO PROVEEDORES (CODIGO,TIPO,MONEDA,IVA,FORMAPAGO,DTOCOM,DTOESP,DTOPPAG,PDTSERV,PDTFACT,PAGOSPDT) VALUES (7,'P',1,TRUE,1,0,0,0,0,0,0)");
			st.executeUpdate("INSERT INTO ARTICULOS (CODIGO,NOMBRE,TIPOIVA) VALUES ('TOR10','TORNILLO 10 MM',1)");
			st.executeUpdate("INSERT INTO ARTICULOS (CODIGO,NOMBRE,TIPOIVA) VALUES ('TUE08','TUERCA 8 MM',1)");
		}
	}

	@AfterAll
	static void close() throws Exception {
		year.close();
		CompanyCreationTest.main.close();
	}

	/** A note of supplier 7 with one line, typed in the delivery notes window. */
	private static void note(PurchaseDeliveryNotesWindow notes, int date, String number, String article, String units, String price) throws Exception {
		PurchaseDeliveryNoteHeader header = notes.header;
		header.newRecord();
		header.customer.setObject(7);
		header.issueDate.setObject(new XDate(date));
		header.noteNumber.setObject(number);
		header.refreshLookups();
		header.save();
		PurchaseDeliveryLines lines = notes.lines;
		lines.newRecord();
		lines.articleCode.setObject(article);
		lines.warehouse.setObject(1);
		lines.unitsField.setObject(new BigDecimal(units));
		lines.price.setObject(new BigDecimal(price));
		lines.save();
	}

	@Test
	void twoDeliveryNotesAreReceivedIntoAnInvoiceWithItsVatRecord() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
		AppContext2 plain = QuoteWindowTest.context(year);
		PurchaseInvoiceWindow[] open = new PurchaseInvoiceWindow[1];
		// The menu's context: the purchase invoices window is running, the price update is its process.
		AppContext2 context = (AppContext2) java.lang.reflect.Proxy.newProxyInstance(AppContext2.class.getClassLoader(), new Class<?>[] { AppContext2.class },
				(proxy, method, args) -> switch (method.getName()) {
					case "getWindow" -> "COMFACTURAS".equals(args[0]) ? open[0] : null;
					case "getAction" -> new PriceUpdateAction((AppContext2) proxy, new ManagementParams(year));
					case "getLogStream" -> System.out;
					case "handleError" -> throw (Throwable) args[0];
					default -> method.invoke(plain, args);
				});
		PurchaseDeliveryNotesWindow notes = (PurchaseDeliveryNotesWindow) new ReleaseMenuCatalog().create("FRM_COMALBARANES", context, new ManagementParams(year));
		note(notes, 20260305, "A-1", "TOR10", "100", "2");
		// The second note is made by receiving an order typed in its window (FRM_COMPEDIDOS).
		PurchaseOrderWindow orders = (PurchaseOrderWindow) new ReleaseMenuCatalog().create("FRM_COMPEDIDOS", context, new ManagementParams(year));
		orders.prepareForms();
		orders.purchaseHeader.newRecord();
		orders.purchaseHeader.series.setObject("P");
		DesktopStartTest.type(orders.purchaseHeader.department, 7);
		orders.purchaseHeader.save();
		orders.purchaseLines.newRecord();
		DesktopStartTest.type(orders.purchaseLines.article, "TUE08");
		orders.purchaseLines.warehouse.setObject(1);
		orders.purchaseLines.units.setObject(new BigDecimal("50"));
		orders.purchaseLines.price.setObject(BigDecimal.ONE);
		orders.purchaseLines.save();
		PurchaseOrderReceiveDialog receive = new PurchaseOrderReceiveDialog(orders.purchaseHeader);
		receive.date.setObject(new XDate(20260312));
		receive.number.setObject("A-2");
		receive.onCalculate();
		assertEquals(List.of("100.000", "50.000"), CompanyCreationTest.rows(year, "SELECT STOCKUNI FROM ARTICALM WHERE ALMACEN=1 ORDER BY ARTICULO"));

		open[0] = (PurchaseInvoiceWindow) new ReleaseMenuCatalog().create("FRM_COMFACTURAS", context, new AccountingParams(year));
		// "Menú" on a new invoice with only its supplier typed opens the reception form, modal, on the supplier's notes.
		PurchaseInvoicePanel invoice = open[0].panel;
		invoice.newRecord();
		invoice.getRow().set("PROVEEDOR", 7);
		Throwable[] failed = new Throwable[1];
		Thread menu = new Thread(() -> {
			try {
				invoice.showMenu();
			} catch (Throwable e) {
				failed[0] = e;
			}
		});
		menu.start();
		PurchaseInvoiceForm form = null;
		for (int i = 0; i < 200 && form == null; i++) {
			Thread.sleep(50);
			for (java.awt.Window w : java.awt.Window.getWindows())
				if (w instanceof PurchaseInvoiceForm f && f.isShowing()) form = f;
		}
		assertNotNull(form, "the reception form is shown");
		PurchaseInvoiceForm shown = form;
		EventQueue.invokeAndWait(() -> {
			shown.invoiceNumber.setObject("F-100");
			shown.invoiceDate.setObject(new XDate(20260315));
			shown.pressAccept();
			shown.onClose();
		});
		menu.join(10000);
		assertNull(failed[0]);
		// The user accepts the message of the VAT record's number that the date gave.
		javax.swing.JOptionPane told = DesktopStartTest.find(javax.swing.JOptionPane.class);
		assertTrue(String.valueOf(told.getMessage()).contains("2026-C.1"));
		EventQueue.invokeAndWait(() -> told.setValue("Aceptar"));
		assertEquals(List.of("7,F-100,2026,C,1"), CompanyCreationTest.rows(year, "SELECT PROVEEDOR,NUMERO,IVAANYO,IVASERIE,IVANUMERO FROM COMFACTURAS"));
		assertEquals(List.of("250.00,21.00,52.50,1.000000,false"), CompanyCreationTest.rows(year,
				"SELECT IVABIM1,IVAPOR1,IVAIMP1,CAMBIO,TRIBPDTENV FROM IVASOP WHERE ANYO=2026 AND SERIE='C' AND NUMERO=1 AND FECHAOPE=FECHAREG"));
		assertEquals(List.of("A-1,F-100", "A-2,F-100"), CompanyCreationTest.rows(year, "SELECT NUMERO,FACNUMERO FROM COMALBARANES ORDER BY NUMERO"));
		assertEquals(List.of("100.000", "50.000"), CompanyCreationTest.rows(year, "SELECT STOCKUNI FROM ARTICALM WHERE ALMACEN=1 ORDER BY ARTICULO"));

		// Mailed to the supplier from the Menú of the invoice window opened in the program: the mail window gets the invoice's key.
		try (lib.util.SmtpSink sink = new lib.util.SmtpSink(); Statement st = year.createStatement()) {
			st.executeUpdate("UPDATE PARCOMPRAS SET MAILSMTP='localhost',MAILPORT=" + sink.port()
					+ ",MAILFROM='compras@example.com',MAILSECUR=NULL,MAILTRUST=FALSE WHERE CODIGO=1");
			st.executeUpdate("UPDATE CONTACTOS SET EMAIL='pedidos@example.com' WHERE TIPO='P' AND CODIGO=7");
			EmpresaMenu program = DesktopStartTest.started("GESTCOMREC");
			try {
				PurchaseInvoiceWindow invoices = DesktopStartTest.open(program, "FRM_COMFACTURAS", PurchaseInvoiceWindow.class);
				DesktopStartTest.onEdt(() -> invoices.panel.load(7, new XDate(20260315), "F-100"));
				String session = InvoiceDocumentJobsTest.sendFromMenu(sink, invoices.panel, "Enviar la factura por e-mail");
				assertTrue(session != null && session.contains("RCPT TO:<pedidos@example.com>") && session.contains(".pdf"), session);
			} finally {
				DesktopStartTest.close(program);
			}
		}

		// The purchases' purge (PRO_DEPURARCOMPRAS) of the year for the supplier typed, with the options its window starts
		// with: the invoiced notes go with the invoice and its VAT record.
		PurchaseDebugWindow purge = (PurchaseDebugWindow) new ReleaseMenuCatalog().create("PRO_DEPURARCOMPRAS", context, new AccountingParams(year));
		((PurchaseDebugOptions) purge.dialog).headerField.setObject(2026);
		DesktopStartTest.type(((PurchaseDebugOptions) purge.dialog).supplierField, 7);
		assertEquals(List.of("Depurando albaranes: 2", "Depurando facturas: 1", "Depurando pedidos servidos: 1"), SalesCleanupJobTest.messages(purge, year));
		assertEquals(List.of(), CompanyCreationTest.rows(year, "SELECT NUMERO FROM COMALBARANES"));
		assertEquals(List.of(), CompanyCreationTest.rows(year, "SELECT LINEA FROM COMALBLIN"));
		assertEquals(List.of(), CompanyCreationTest.rows(year, "SELECT NUMERO FROM COMFACTURAS"));
		assertEquals(List.of(), CompanyCreationTest.rows(year, "SELECT NUMERO FROM IVASOP"));
		assertEquals(List.of(), CompanyCreationTest.rows(year, "SELECT NUMERO FROM IVADSOP"));
	}

	/**
	 * With "Registrar pagos" and "Confirmar vencimientos" ticked, Aceptar shows the due dates on the
	 * "Vtos." tab; one changed there, Aceptar again posts the invoice with its payment on that date.
	 * The invoice deleted in its window (Borrar) takes its VAT record's lines and leaves its note pending again: the next
	 * one posts on the freed number with that note and a new one, and nothing stays pending.
	 */
	@Test
	void theDueDatesConfirmedAreThoseOfThePostedInvoice() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
		String data = System.getProperty("security.data");
		MenuWindowsTest.companyWithFirstYear("GESTCOMVTO");
		EmpresaMenu program = DesktopStartTest.started("GESTCOMVTO");
		try (Connection check = new bd4.jdbc.EngineConnection("jdbc:bd4://GESTCOMVTO_2026_1", "DBA", "SQL")) {
			DesktopStartTest.saved(DesktopStartTest.open(program, "FRM_PROVEEDORES", SupplierForm.class).detailPanel, 7, "Suministros Norte");
			PurchaseDeliveryNotesWindow notes = DesktopStartTest.open(program, "FRM_COMALBARANES", PurchaseDeliveryNotesWindow.class);
			DesktopStartTest.onEdt(() -> {
				note(notes, 20260205, "A-1", "1", "10", "2");
				return null;
			});
			PurchaseInvoiceWindow window = DesktopStartTest.open(program, "FRM_COMFACTURAS", PurchaseInvoiceWindow.class);
			PurchaseInvoicePanel invoice = window.panel;
			DesktopStartTest.onEdt(() -> {
				invoice.newRecord();
				invoice.getRow().set("PROVEEDOR", 7);
				return null;
			});
			EventQueue.invokeLater(invoice::showMenu);
			PurchaseInvoiceForm form = DesktopStartTest.find(PurchaseInvoiceForm.class);
			List<DataTable2> dues = new java.util.ArrayList<>();
			List<CheckBox> boxes = new java.util.ArrayList<>();
			EventQueue.invokeAndWait(() -> {
				DesktopStartTest.type(form.invoiceNumber, "F-1");
				DesktopStartTest.type(form.invoiceDate, new XDate(20260210));
				DesktopStartTest.collect(form.getContentPane(), CheckBox.class, boxes);
				for (CheckBox box : boxes)
					if (box.getText().equals("Registrar pagos") || box.getText().equals("Confirmar vencimientos")) box.doClick();
				form.pressAccept();
				DesktopStartTest.collect(form.getContentPane(), DataTable2.class, dues);
			});
			// The user accepts the message of the VAT record's number that the date gave.
			javax.swing.JOptionPane told = DesktopStartTest.find(javax.swing.JOptionPane.class);
			EventQueue.invokeAndWait(() -> told.setValue("Aceptar"));
			assertEquals("10-02-2026", DesktopStartTest.onEdt(() -> String.valueOf(dues.get(0).getValueAt(0, "FECHA"))));
			EventQueue.invokeAndWait(() -> {
				DesktopStartTest.type((javax.swing.text.JTextComponent) dues.get(0).cellAt(0, 0).getComponent(), new XDate(20260320));
				form.pressAccept();
			});
			assertEquals(List.of("7,C.1 F-1,20-03-2026,24.20"), CompanyCreationTest.rows(check, "SELECT CONCOD,DOCUMENTO,FECHAVEN,IMPORTE FROM PAGOS"));

			EventQueue.invokeAndWait(form::onClose);
			DesktopStartTest.onEdt(() -> invoice.load(7, new XDate(20260210), "F-1"));
			QuoteWindowTest.deletedThroughBorrar(window, invoice);
			DesktopStartTest.onEdt(() -> {
				note(notes, 20260215, "A-2", "1", "5", "2");
				invoice.newRecord();
				invoice.getRow().set("PROVEEDOR", 7);
				return null;
			});
			EventQueue.invokeLater(invoice::showMenu);
			PurchaseInvoiceForm next = DesktopStartTest.find(PurchaseInvoiceForm.class);
			EventQueue.invokeAndWait(() -> {
				DesktopStartTest.type(next.invoiceNumber, "F-2");
				DesktopStartTest.type(next.invoiceDate, new XDate(20260216));
			});
			EventQueue.invokeLater(next::pressAccept);
			javax.swing.JOptionPane number = DesktopStartTest.find(javax.swing.JOptionPane.class);
			assertTrue(String.valueOf(number.getMessage()).contains("2026-C.1"), String.valueOf(number.getMessage()));
			EventQueue.invokeAndWait(() -> number.setValue("Aceptar"));
			assertEquals(List.of("F-2,1"), CompanyCreationTest.rows(check, "SELECT NUMERO,IVANUMERO FROM COMFACTURAS"));
			assertEquals(List.of("A-1,F-2", "A-2,F-2"), CompanyCreationTest.rows(check, "SELECT NUMERO,FACNUMERO FROM COMALBARANES ORDER BY NUMERO"));
			assertEquals(List.of("0.00"), CompanyCreationTest.rows(check, "SELECT PDTFACT FROM PROVEEDORES WHERE CODIGO=7"));
			assertEquals(List.of("1,1,30.00"), CompanyCreationTest.rows(check, "SELECT NUMERO,CODIGO,IMPORTE FROM IVADSOP"));
		} finally {
			EventQueue.invokeAndWait(() -> {
				for (java.awt.Window w : java.awt.Window.getWindows()) w.dispose();
			});
			program.getConnection().close();
			System.setProperty("security.data", data);
		}
	}
}
