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
 * and the order line counts the units as served.
 */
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
		"INSERT INTO VENPEDIDOS (ANYO,SERIE,NUMERO,CLIENTE,SERVIDO,CAMBIO) VALUES (2026,'P',1,7,FALSE,1)",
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
	OrderForm2 header = orders.orderForm;
	header.newRecord();
	header.year.setObject(2026);
	header.series.setObject("P");
	header.department.setObject(7);
	header.refreshLookups();
	header.save();
	OrderLineForm3 lines = orders.linesForm;
	lines.newRecord();
	lines.article.setObject("TORNILLO");
	lines.refreshLookups();
	lines.units.setObject(new BigDecimal("3"));
	lines.price.setObject(new BigDecimal("2"));
	lines.save();
	Object number = header.number.getObject();
	// The service window of the menu, in the desktop: the order's pending lines, all chosen, served into a new note.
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
		window.lines.customerField.setObject(7);
		window.lines.yearField.setObject(2026);
		window.lines.seriesField.setObject("P");
		window.lines.numberField.setObject(number);
		window.lines.numberField.requestFocusInWindow();
	    });
	    for (int i = 0; i < 50 && !window.lines.numberField.isFocusOwner(); i++) Thread.sleep(100);
	    // Aceptar in the order fields loads its pending lines; the auxiliary button chooses them all ("Sí").
	    SwingUtilities.invokeAndWait(() -> run(window.lines::accept, failed));
	    SwingUtilities.invokeLater(() -> run(window.lines::secondaryAction, failed));
	    JOptionPane question = DesktopStartTest.find(JOptionPane.class);
	    SwingUtilities.invokeAndWait(() -> question.setValue("S\u00ed"));
	    // Aceptar on the chosen lines opens the note's window: a new note V of 10 April.
	    SwingUtilities.invokeLater(() -> run(window.lines::accept, failed));
	    DeliveryTransferForm note = DesktopStartTest.find(DeliveryTransferForm.class);
	    SwingUtilities.invokeAndWait(() -> {
		note.newDocumentCheckBox.setSelected(true);
		note.yearField.setObject(2026);
		note.seriesField.setObject("V");
		note.dateField.setObject(new XDate(20260410));
		((NavigationToolBar) note.getToolBarComponent()).newButton.doClick();
	    });
	    for (int i = 0; i < 100 && window.lastNumber == null && failed[0] == null; i++) Thread.sleep(100);
	} finally {
	    SwingUtilities.invokeAndWait(main::dispose);
	}
	if (failed[0] != null) throw new AssertionError(failed[0]);
	// The note takes the order's line, whose 3 units are served.
	assertEquals(List.of("TORNILLO,3.000,P,1"), CompanyCreationTest.rows(year, "SELECT ARTICULO,UNIDADES,PEDSERIE,PEDLINEA FROM VENALBLIN"
		+ " WHERE ANYO=2026 AND SERIE='V' AND NUMERO=" + window.lastNumber + " AND PEDNUMERO=" + number));
	assertEquals(List.of("3.000,true"), CompanyCreationTest.rows(year, "SELECT UNISERVIDO,SERVIDO FROM VENPEDLIN WHERE SERIE='P' AND NUMERO=" + number));
    }
}
