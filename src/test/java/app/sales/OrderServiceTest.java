package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.math.BigDecimal;
import java.sql.Connection;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import bd4.jdbc.XDriver;
import lib.util.Callback;
import lib.util.XDate;

/**
 * The order service window (menu PRO_VENPEDIDOSSERVIR) serves the selected lines of a sales order
 * into a delivery note through VENPEDIDOS_SERVIR: the note takes a line linked to the order line,
 * and the order line counts the units as served; its units typed down to those served, the line and its order are
 * served, and raised again they are pending again; a return line retyped stays pending, and a purchase order line's new
 * price, answered Sí, reaches its uninvoiced notes. An order typed in its window (articles chosen in their search
 * list) and served whole leaves the pending orders, and its note is invoiced with the lines' VAT; the notes of a
 * representative's customers carry its commission, the customer's line's where there is one, into the sales
 * commissions report.
 */
@org.junit.jupiter.api.TestMethodOrder(org.junit.jupiter.api.MethodOrderer.MethodName.class)
class OrderServiceTest {

    private static Connection year;

    @BeforeAll
    static void companyYear() throws Exception {
	year = CompanyCreationTest.year("GESTSERVPED");
	// As ProcedureRegistry2 registers it.
	XDriver.addProcedure("VENPEDIDOS_SERVIR", OrderDeliveryBuilder.class);
	for (String sql : new String[] { "INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF) VALUES ('C',7,'OBRAS DEL NORTE SL')",
		"INSERT INTO CLIENTES (CODIGO,TIPO,MONEDA,NCOPIASA,PDTSERV,PDTFACT,PAGOSPDT,BLOQUEADO) VALUES (7,'C',1,1,0,0,0,FALSE)",
		"INSERT INTO ARTICULOS (CODIGO,NOMBRE,TIPOIVA,COSTEBRUTO,COSTEFIJO) VALUES ('TORNILLO','Tornillo 10 mm',1,1.20,0.10)",
		"INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF) VALUES ('P',7,'SUMINISTROS NORTE SL')",
		"INSERT INTO PROVEEDORES (CODIGO,TIPO,MONEDA,IVA,FORMAPAGO,DTOCOM,DTOESP,DTOPPAG,PDTSERV,PDTFACT,PAGOSPDT) VALUES (7,'P',1,TRUE,1,0,0,0,0,0,0)",
		"INSERT INTO VENPEDIDOS (ANYO,SERIE,NUMERO,CLIENTE,SERVIDO,CAMBIO,TOTPEDIDO,TOTPENDIENTE,TOTSERVIDO,TOTANULADO) VALUES (2026,'P',1,7,FALSE,1,20,20,0,0)",
		"INSERT INTO VENPEDLIN (ANYO,SERIE,NUMERO,LINEA,ARTICULO,UNIDADES,UNISERVIDO,UNIANULADO,PRECIO,DESCUENTO,SERVIDO) VALUES (2026,'P',1,1,'TORNILLO',10,0,0,2,0,FALSE)" })
	    CompanyCreationTest.execute(year, sql);
	year.commit();
    }

    @AfterAll
    static void close() throws Exception {
	year.close();
	CompanyCreationTest.main.close();
    }

    @Test
    void anOrderLineServedIntoADeliveryNoteCountsItsUnitsAsServed() throws Exception {
	assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
	OrderServiceWindow window = new OrderServiceWindow(CompanyCreationTest.context(year, true), new ManagementParams(year));
	window.lines.yearField.setObject(2026);
	window.lines.seriesField.setObject("P");
	window.lines.numberField.setObject(1);
	window.serveForm.newDocumentCheckBox.setSelected(true);
	window.serveForm.yearField.setObject(2026);
	window.serveForm.seriesField.setObject("V");
	window.serveForm.numberField.setObject(1);
	window.serveForm.dateField.setObject(new XDate(20260410));
	window.serveForm.warehouseField.setObject(1);
	// The line as the window's grid loads it; the window proposes its pending units, 6 of 10 are served.
	DataRow line = new DataRow("LINEA", "ARTICULO", "ARTSERIE", "UNIDADES", "UNISERVIDO", "UNIANULADO", "PRECIO", "DESCUENTO",
		"DTO1", "DTO2", "DTO3", "OBSERV", "ARTICULOS.UNICAJA", "#ARTSERIE", "#UNISERVIDO", "#CAJSERVIDO", "#ANULARRESTO");
	for (Object[] value : new Object[][] { { "LINEA", 1 }, { "ARTICULO", "TORNILLO" }, { "UNIDADES", BigDecimal.TEN },
		{ "UNISERVIDO", BigDecimal.ZERO }, { "UNIANULADO", BigDecimal.ZERO }, { "PRECIO", new BigDecimal(2) }, { "DESCUENTO", BigDecimal.ZERO } })
	    line.set((String) value[0], value[1]);
	window.lines.computeServed(line);
	line.set("#UNISERVIDO", new BigDecimal(6));
	window.serveLines(year, new java.util.ArrayList<>(List.of(line)));
	assertEquals(1, window.lastNumber);
	assertEquals(List.of("TORNILLO,6.000,P,1,1,12.00"), CompanyCreationTest.rows(year,
		"SELECT ARTICULO,UNIDADES,PEDSERIE,PEDNUMERO,PEDLINEA,B.TOTALBARAN FROM VENALBLIN,VENALBARANES B"
			+ " WHERE ANYO=B.ANYO AND SERIE=B.SERIE AND NUMERO=B.NUMERO AND B.SERIE='V'"));
	assertEquals(List.of("6.000,false"), CompanyCreationTest.rows(year, "SELECT UNISERVIDO,SERVIDO FROM VENPEDLIN"));
	// Its units typed down to the 6 served in the orders window (FRM_VENPEDIDOS) and saved: nothing is left pending, the
	// line is served, and so is its order, read on a second connection.
	XDriver.addProcedure("FRM_PEDIDOS", OrderLineManager.class);
	XDriver.addProcedure("FRM_PEDIDOS_LIN", LineEditor.class);
	OrderContext orders = (OrderContext) new ReleaseMenuCatalog().create("FRM_VENPEDIDOS", QuoteWindowTest.context(year), new ManagementParams(year));
	orders.orderForm.load(2026, "P", 1);
	SalesOrderLines lines = orders.linesForm;
	lines.load(2026, "P", 1, 1);
	DesktopStartTest.type(lines.units, new BigDecimal(6));
	lines.save();
	try (Connection other = new bd4.jdbc.EngineConnection("jdbc:bd4://GESTSERVPED_2026_1", "DBA", "SQL")) {
	    assertEquals(List.of("true,true,0.00"), CompanyCreationTest.rows(other,
		    "SELECT L.SERVIDO,P.SERVIDO,P.TOTPENDIENTE FROM VENPEDIDOS P,VENPEDLIN L WHERE P.SERIE='P' AND P.NUMERO=1 AND L.ANYO=P.ANYO AND L.SERIE=P.SERIE AND L.NUMERO=P.NUMERO"));
	}
	// Its units typed 10 again and saved: 4 are pending again, in the line and its order; the service window serves them.
	lines.load(2026, "P", 1, 1);
	DesktopStartTest.type(lines.units, BigDecimal.TEN);
	lines.save();
	String servedQuery = "SELECT L.SERVIDO,P.SERVIDO,P.TOTPENDIENTE,L.UNISERVIDO FROM VENPEDIDOS P,VENPEDLIN L WHERE P.SERIE='P' AND P.NUMERO=1"
		+ " AND L.ANYO=P.ANYO AND L.SERIE=P.SERIE AND L.NUMERO=P.NUMERO";
	try (Connection other = new bd4.jdbc.EngineConnection("jdbc:bd4://GESTSERVPED_2026_1", "DBA", "SQL")) {
	    assertEquals(List.of("false,false,8.00,6.000"), CompanyCreationTest.rows(other, servedQuery));
	    served(year, 1, 7, 20260411);
	    assertEquals(List.of("true,true,0.00,10.000"), CompanyCreationTest.rows(other, servedQuery));
	}
    }
    /** Runs a step of the window as its button does, keeping its error. */
    private static void run(Callback step, Throwable[] failed) {
	try {
	    step.run();
	} catch (Throwable e) {
	    failed[0] = e;
	}
    }

    @Test
    void anOrderMadeInItsWindowIsServedFromTheServiceWindow() throws Exception {
	assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
	// As ProcedureRegistry2 registers them.
	XDriver.addProcedure("FRM_PEDIDOS", OrderLineManager.class);
	XDriver.addProcedure("FRM_PEDIDOS_LIN", LineEditor.class);
	// An order of customer 7 with a line of 3 screws at 2, typed in the orders window (FRM_VENPEDIDOS).
	OrderContext orders = (OrderContext) new ReleaseMenuCatalog().create("FRM_VENPEDIDOS", QuoteWindowTest.context(year), new ManagementParams(year));
	SalesOrderHeader header = orders.orderForm;
	header.newRecord();
	header.year.setObject(2026);
	header.series.setObject("P");
	header.department.setObject(7);
	header.refreshLookups();
	header.save();
	SalesOrderLines lines = orders.linesForm;
	lines.newRecord();
	lines.article.setObject("TORNILLO");
	lines.refreshLookups();
	lines.units.setObject(new BigDecimal("3"));
	lines.price.setObject(new BigDecimal("2"));
	lines.save();
	Object number = header.number.getObject();
	Object note = served(year, number, 7, 20260410);
	// The note takes the order's line, whose 3 units are served.
	assertEquals(List.of("TORNILLO,3.000,P,1"), CompanyCreationTest.rows(year, "SELECT ARTICULO,UNIDADES,PEDSERIE,PEDLINEA FROM VENALBLIN"
		+ " WHERE ANYO=2026 AND SERIE='V' AND NUMERO=" + note + " AND PEDNUMERO=" + number));
	assertEquals(List.of("3.000,true"), CompanyCreationTest.rows(year, "SELECT UNISERVIDO,SERVIDO FROM VENPEDLIN WHERE SERIE='P' AND NUMERO=" + number));
    }
    /**
     * The order of the customer served whole on the year from the service window of the menu (PRO_VENPEDIDOSSERVIR), in the desktop:
     * its pending lines, all chosen, go into a new note V of the date; the note's number.
     */
    static Object served(Connection year, Object number, int customer, int date) throws Exception {
	OrderServiceWindow window = (OrderServiceWindow) new ReleaseMenuCatalog().create("PRO_VENPEDIDOSSERVIR", CompanyCreationTest.context(year, true), new ManagementParams(year));
	javax.swing.JFrame main = new javax.swing.JFrame();
	Throwable[] failed = new Throwable[1];
	try {
	    SwingUtilities.invokeAndWait(() -> {
		javax.swing.JDesktopPane desktop = new javax.swing.JDesktopPane();
		main.setContentPane(desktop);
		main.setSize(900, 700);
		main.setVisible(true);
		window.lines.pack();
		desktop.add(window.lines);
		window.lines.setVisible(true);
		window.lines.customerField.setObject(customer);
		window.lines.yearField.setObject(2026);
		window.lines.seriesField.setObject("P");
		window.lines.numberField.setObject(number);
		window.lines.numberField.requestFocusInWindow();
	    });
	    for (int i = 0; i < 50 && !window.lines.numberField.isFocusOwner(); i++) Thread.sleep(100);
	    // Aceptar in the order fields loads its pending lines; the auxiliary button chooses them all ("S\u00ed").
	    SwingUtilities.invokeAndWait(() -> run(window.lines::accept, failed));
	    SwingUtilities.invokeLater(() -> run(window.lines::secondaryAction, failed));
	    JOptionPane question = DesktopStartTest.find(JOptionPane.class);
	    SwingUtilities.invokeAndWait(() -> question.setValue("S\u00ed"));
	    // Aceptar on the chosen lines opens the note's window: a new note V of the date.
	    SwingUtilities.invokeLater(() -> run(window.lines::accept, failed));
	    DeliveryTransferForm note = DesktopStartTest.find(DeliveryTransferForm.class);
	    SwingUtilities.invokeAndWait(() -> {
		note.newDocumentCheckBox.setSelected(true);
		note.yearField.setObject(2026);
		note.seriesField.setObject("V");
		note.dateField.setObject(new XDate(date));
		((NavigationToolBar) note.getToolBarComponent()).newButton.doClick();
	    });
	    for (int i = 0; i < 100 && window.lastNumber == null && failed[0] == null; i++) Thread.sleep(100);
	} finally {
	    SwingUtilities.invokeAndWait(main::dispose);
	}
	if (failed[0] != null) throw new AssertionError(failed[0]);
	return window.lastNumber;
    }

    private static RepCommissionDialog representative;

    /**
     * Typed once in their windows: representative 3 at 5 %, with a line of 4 % for customer 21; its customers 21 and 22;
     * the articles TOR at 21 % VAT and CLA at 10 %.
     */
    private static void typedRecords() throws Exception {
	if (representative != null) return;
	representative = RepCommissionDialogTest.typed(year, 3, "ANA RUIZ", "5");
	CustomerCardTest.typed(year, 21, "CONSTRUCCIONES ALBA SL", 3);
	CustomerCardTest.typed(year, 22, "REFORMAS BETA SL", 3);
	RepCommissionDialogTest.typedLine(representative, 21, "4");
	ArticleStockForm articles = (ArticleStockForm) new ReleaseMenuCatalog().create("FRM_ARTICULOS", CompanyCreationTest.context(year, true), new ManagementParams(year));
	articles.prepareForms();
	for (Object[] article : new Object[][] { { "TOR", "Tornillo", 1 }, { "CLA", "Clavos", 2 } }) {
	    articles.stockBlock.newRecord();
	    for (Object[] value : new Object[][] { { "CODIGO", article[0] }, { "NOMBRE", article[1] }, { "TIPOIVA", article[2] },
		    { "PVENTA1", BigDecimal.TEN }, { "COSTEBRUTO", new BigDecimal(6) } })
		articles.stockBlock.getRow().set((String) value[0], value[1]);
	    articles.stockBlock.save();
	}
    }

    /** The article chosen with F3 in the search list of the field, as the code of an order line is entered. */
    static void chooseArticle(TextField field, String code) throws Exception {
	SwingUtilities.invokeLater(() -> field.getActionMap().get("search").actionPerformed(new java.awt.event.ActionEvent(field, 0, "search")));
	LineArticleSearch list = DesktopStartTest.find(LineArticleSearch.class);
	DesktopStartTest.onEdt(() -> {
	    for (int i = 0; i < list.grid.getRowCount(); i++) if (code.equals(String.valueOf(list.grid.getValueAt(i, 0)).trim())) list.grid.setRowSelectionInterval(i, i);
	    List<javax.swing.JButton> buttons = new java.util.ArrayList<>();
	    DesktopStartTest.collect(SwingUtilities.getWindowAncestor(list), javax.swing.JButton.class, buttons);
	    for (javax.swing.JButton b : buttons) if (b.getText().equals("Aceptar")) b.doClick();
	    return null;
	});
	for (int i = 0; i < 100 && !code.equals(field.getObject()); i++) Thread.sleep(50);
	// The row chosen is in the field: what the key's action does after it (the field's change actions) ends first.
	java.awt.EventQueue.invokeAndWait(() -> { });
    }

    /** An order P of the customer typed in the orders window (FRM_VENPEDIDOS), with a line of TOR for each units and price; its number. */
    private static Object typedOrder(int customer, String... unitsAndPrices) throws Exception {
	OrderContext orders = (OrderContext) new ReleaseMenuCatalog().create("FRM_VENPEDIDOS", QuoteWindowTest.context(year), new ManagementParams(year));
	SalesOrderHeader header = orders.orderForm;
	header.newRecord();
	header.year.setObject(2026);
	header.series.setObject("P");
	DesktopStartTest.type(header.department, customer);
	header.save();
	for (int i = 0; i < unitsAndPrices.length; i += 2) {
	    orders.linesForm.newRecord();
	    chooseArticle(orders.linesForm.article, "TOR");
	    orders.linesForm.units.setObject(new BigDecimal(unitsAndPrices[i]));
	    orders.linesForm.price.setObject(new BigDecimal(unitsAndPrices[i + 1]));
	    orders.linesForm.save();
	}
	return header.number.getObject();
    }

    @Test
    void anOrderOfTwoLinesServedIntoANoteIsInvoicedWithItsVatAndLeavesThePendingOrders() throws Exception {
	assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
	DatabaseServer.registerProcedures();
	typedRecords();
	// Two lines of TOR, their article chosen in the search list: they take its name and VAT type.
	Object number = typedOrder(21, "2", "10", "1", "12");
	assertEquals(List.of("1,Tornillo,1", "2,Tornillo,1"), CompanyCreationTest.rows(year, "SELECT LINEA,NOMBRE,TIPOIVA FROM VENPEDLIN WHERE SERIE='P' AND NUMERO=" + number));
	Object note = served(year, number, 21, 20260310);
	// Every line served: the order is, and the pending orders of the listing (INF_VENPEDLISTADO) leave it.
	assertEquals(List.of("true,0.00"), CompanyCreationTest.rows(year, "SELECT SERVIDO,TOTPENDIENTE FROM VENPEDIDOS WHERE SERIE='P' AND NUMERO=" + number));
	ReportJob listing = (ReportJob) new ReleaseMenuCatalog().create("INF_VENPEDLISTADO", CompanyCreationTest.context(year, true), new ManagementParams(year));
	DataRow params = listing.getFrame().getParams();
	for (Boolean pending : new Boolean[] { Boolean.TRUE, Boolean.FALSE }) {
	    params.set("PENDIENTES", pending);
	    String text = String.join("\n", CompanyCreationTest.pdfPages(listing, params, year, java.io.File.createTempFile("pedidos", ".pdf")));
	    assertEquals(!pending, text.contains("CONSTRUCCIONES ALBA SL"), text);
	}
	// The note, of the customer's representative at the rate of its line, is invoiced by the automatic invoicing
	// (PRO_VENFACTURASAUTO) with its VAT: 32.00 and 21 %, collected in one term. It is in its customer's currency, that its print names.
	assertEquals(List.of("3,4.00,32.00,1"), CompanyCreationTest.rows(year, "SELECT REPRESENTANTE,COMISION,TOTALBARAN,MONEDA FROM VENALBARANES WHERE SERIE='V' AND NUMERO=" + note));
	AutoBillingDialog billing = (AutoBillingDialog) new ReleaseMenuCatalog().create("PRO_VENFACTURASAUTO", TreasuryJobsTest.context(year), new ManagementParams(year));
	billing.panel.client.setObject(21);
	billing.panel.endDate.setObject(new XDate(20260331));
	billing.panel.invoiceDate.setObject(new XDate(20260331));
	billing.panel.signed.setObject(Boolean.FALSE);
	billing.panel.registerPayments.setObject(Boolean.TRUE);
	TaskBase[] task = new TaskBase[1];
	java.awt.EventQueue.invokeAndWait(() -> task[0] = new AutoInvoiceTask(billing));
	for (int i = 0; i < 200 && task[0].isRunning(); i++) Thread.sleep(50);
	Object invoice = CompanyCreationTest.rows(year, "SELECT FACNUMERO FROM VENALBARANES WHERE SERIE='V' AND NUMERO=" + note).get(0);
	assertEquals(List.of("32.00,6.72"), CompanyCreationTest.rows(year, "SELECT IVABIM1,IVAIMP1 FROM IVAREP WHERE SERIE='V' AND NUMERO=" + invoice));
	assertEquals(List.of("38.72"), CompanyCreationTest.rows(year, "SELECT IMPORTE FROM COBROS WHERE DOCUMENTO='V." + invoice + "'"));
    }

    @Test
    void theCommissionsReportGivesEachInvoiceTheRateOfItsCustomerElseTheRepresentatives() throws Exception {
	assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
	DatabaseServer.registerProcedures();
	typedRecords();
	// An order of customer 22, which has no line of its own, takes the representative's rate.
	Object order = typedOrder(22, "1", "10");
	assertEquals(List.of("3,5.00"), CompanyCreationTest.rows(year, "SELECT REPRESENTANTE,COMISION FROM VENPEDIDOS WHERE SERIE='P' AND NUMERO=" + order));
	// A note of each customer typed in the notes window (FRM_VENALBARANES), of 30.00, invoiced from its menu.
	SalesDeliveryNotesWindow notes = (SalesDeliveryNotesWindow) new ReleaseMenuCatalog().create("FRM_VENALBARANES", CustomerCardTest.context(year), new ManagementParams(year));
	List<String> expected = new java.util.ArrayList<>(), invoices = new java.util.ArrayList<>();
	for (int customer = 21; customer <= 22; customer++) {
	    notes.header.newRecord();
	    notes.header.year.setObject(2026);
	    notes.header.series.setObject("V");
	    DesktopStartTest.type(notes.header.customer, customer);
	    notes.header.issueDate.setObject(new XDate(20260320));
	    notes.header.paymentForm.setObject(1);
	    notes.header.save();
	    notes.lines.newRecord();
	    // The article's code typed in the line takes its price (PVENTA1), as the search list gives it.
	    DesktopStartTest.type(notes.lines.articleCode, "TOR");
	    notes.lines.unitsField.setObject(new BigDecimal(3));
	    notes.lines.taxHandler.setObject(1);
	    notes.lines.save();
	    notes.header.invoice();
	    invoices.add(CompanyCreationTest.rows(year, "SELECT FACNUMERO FROM VENALBARANES WHERE SERIE='V' AND NUMERO=" + notes.header.number.getObject()).get(0));
	}
	// Sales commissions (INF_COMISIONESVENTAS): customer 21 at its line's 4 %, customer 22 at the representative's 5 %.
	List<String> rows = new java.util.ArrayList<>();
	for (String row : CompanyCreationTest.rows(year, "CALL INF_COMISIONES_VENTAS")) {
	    String[] column = row.split(",");
	    if (invoices.contains(column[3])) rows.add(column[0] + "," + column[5] + "," + column[7] + "," + column[8] + "," + column[9]);
	}
	assertEquals(List.of("3 : ANA RUIZ,21,30.00,4.00,1.20", "3 : ANA RUIZ,22,30.00,5.00,1.50"), rows);
    }

    /**
     * In the program, customer 7's return line (TORNILLO -2 at 2.00) typed in FRM_VENPEDIDOS, its price typed 2,5 and then its
     * units -3, each saved: nothing of it is served, so it stays pending and the service window serves it, read on a second
     * connection once the program's connection is closed.
     */
    @Test
    void theReturnLineRetypedStaysPendingAndIsServed() throws Exception {
	assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
	EmpresaMenu program = DesktopStartTest.started("GESTSERVPED");
	Object number;
	try {
	    OrderContext orders = DesktopStartTest.open(program, "FRM_VENPEDIDOS", OrderContext.class);
	    number = DesktopStartTest.onEdt(() -> {
		orders.orderForm.newRecord();
		orders.orderForm.year.setObject(2026);
		orders.orderForm.series.setObject("P");
		DesktopStartTest.type(orders.orderForm.department, 7);
		orders.orderForm.save();
		SalesOrderLines lines = orders.linesForm;
		lines.newRecord();
		DesktopStartTest.type(lines.article, "TORNILLO");
		lines.units.setObject(new BigDecimal(-2));
		lines.price.setObject(new BigDecimal(2));
		lines.save();
		for (Object[] typed : new Object[][] { { lines.price, new BigDecimal("2.5") }, { lines.units, new BigDecimal(-3) } }) {
		    lines.load(2026, "P", orders.orderForm.number.getObject(), 1);
		    DesktopStartTest.type((TextField) typed[0], typed[1]);
		    lines.save();
		}
		return orders.orderForm.number.getObject();
	    });
	} finally {
	    DesktopStartTest.close(program);
	}
	String query = "SELECT L.UNIDADES,L.PRECIO,L.SERVIDO,P.SERVIDO FROM VENPEDIDOS P,VENPEDLIN L WHERE P.SERIE='P' AND P.NUMERO=" + number
		+ " AND L.ANYO=P.ANYO AND L.SERIE=P.SERIE AND L.NUMERO=P.NUMERO";
	try (Connection other = new bd4.jdbc.EngineConnection("jdbc:bd4://GESTSERVPED_2026_1", "DBA", "SQL")) {
	    assertEquals(List.of("-3.000,2.5000,false,false"), CompanyCreationTest.rows(other, query));
	    Object note = served(year, number, 7, 20260412);
	    assertEquals(List.of("-3.000"), CompanyCreationTest.rows(other, "SELECT UNIDADES FROM VENALBLIN WHERE SERIE='V' AND NUMERO=" + note));
	    assertEquals(List.of("-3.000,2.5000,true,true"), CompanyCreationTest.rows(other, query));
	}
    }

    /**
     * In the program, supplier 7's order (TORNILLO 6 at 2.00) typed in FRM_COMPEDIDOS and received from its Menú ("Recibir el
     * pedido") into note A1; its line's price typed 2,5 and saved, answered Sí to updating the uninvoiced notes: the note's line
     * takes 2.50, the note's total and what the supplier has to invoice 15.00, read on a second connection once the program's
     * connection is closed.
     */
    @Test
    void thePurchaseLinesNewPriceReachesItsUninvoicedNote() throws Exception {
	assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
	EmpresaMenu program = DesktopStartTest.started("GESTSERVPED");
	Throwable[] failed = new Throwable[1];
	try {
	    PurchaseOrderWindow orders = DesktopStartTest.open(program, "FRM_COMPEDIDOS", PurchaseOrderWindow.class);
	    PurchaseOrderLines lines = orders.purchaseLines;
	    DesktopStartTest.onEdt(() -> {
		orders.purchaseHeader.newRecord();
		orders.purchaseHeader.year.setObject(2026);
		orders.purchaseHeader.series.setObject("P");
		DesktopStartTest.type(orders.purchaseHeader.department, 7);
		orders.purchaseHeader.save();
		lines.newRecord();
		DesktopStartTest.type(lines.article, "TORNILLO");
		lines.warehouse.setObject(1);
		lines.units.setObject(new BigDecimal(6));
		lines.price.setObject(new BigDecimal(2));
		lines.save();
		return null;
	    });
	    DesktopStartTest.chooseFromMenu(orders.purchaseHeader::showMenu, "Recibir el pedido");
	    PurchaseOrderReceiveDialog receive = DesktopStartTest.find(PurchaseOrderReceiveDialog.class);
	    SwingUtilities.invokeAndWait(() -> {
		receive.date.setObject(new XDate(20260415));
		receive.number.setObject("A1");
		receive.pressAccept();
	    });
	    SwingUtilities.invokeLater(() -> run(() -> {
		lines.load(2026, "P", orders.purchaseHeader.number.getObject(), 1);
		DesktopStartTest.type(lines.price, new BigDecimal("2.5"));
		lines.save();
	    }, failed));
	    JOptionPane question = DesktopStartTest.find(JOptionPane.class);
	    SwingUtilities.invokeAndWait(() -> question.setValue("S\u00ed"));
	    SwingUtilities.invokeAndWait(() -> { });
	} finally {
	    DesktopStartTest.close(program);
	}
	if (failed[0] != null) throw new AssertionError(failed[0]);
	try (Connection other = new bd4.jdbc.EngineConnection("jdbc:bd4://GESTSERVPED_2026_1", "DBA", "SQL")) {
	    assertEquals(List.of("A1,6.000,2.5000,15.00,15.00"), CompanyCreationTest.rows(other, "SELECT B.NUMERO,L.UNIDADES,L.PRECIO,B.TOTALBARAN,P.PDTFACT"
		    + " FROM COMALBLIN L,COMALBARANES B,PROVEEDORES P WHERE B.PROVEEDOR=L.PROVEEDOR AND B.FECHA=L.FECHA AND B.NUMERO=L.NUMERO AND P.CODIGO=B.PROVEEDOR"));
	}
    }

    @Test
    void theVatOfANoteTypedWithArticlesOfTwoVatTypesIsEachArticles() throws Exception {
	assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
	DatabaseServer.registerProcedures();
	typedRecords();
	// A note of customer 22 typed in its window, a line of each article typed by its code, invoiced from its menu.
	SalesDeliveryNotesWindow notes = (SalesDeliveryNotesWindow) new ReleaseMenuCatalog().create("FRM_VENALBARANES", CustomerCardTest.context(year), new ManagementParams(year));
	notes.header.newRecord();
	notes.header.year.setObject(2026);
	notes.header.series.setObject("V");
	DesktopStartTest.type(notes.header.customer, 22);
	notes.header.issueDate.setObject(new XDate(20260325));
	notes.header.save();
	for (String article : new String[] { "TOR", "CLA" }) {
	    notes.lines.newRecord();
	    DesktopStartTest.type(notes.lines.articleCode, article);
	    notes.lines.unitsField.setObject(BigDecimal.ONE);
	    notes.lines.price.setObject(new BigDecimal(6));
	    notes.lines.save();
	}
	notes.header.invoice();
	Object invoice = CompanyCreationTest.rows(year, "SELECT FACNUMERO FROM VENALBARANES WHERE SERIE='V' AND NUMERO=" + notes.header.number.getObject()).get(0);
	assertEquals(List.of("6.00,1.26,6.00,0.60"), CompanyCreationTest.rows(year, "SELECT IVABIM1,IVAIMP1,IVABIM2,IVAIMP2 FROM IVAREP WHERE SERIE='V' AND NUMERO=" + invoice));
    }
}
