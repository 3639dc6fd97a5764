package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.Connection;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import bd4.jdbc.XDriver;
import lib.util.XDate;

/**
 * The fractioning of a quote (PRO_PRESUPFRACCIONAR, opened from the quote's menu on its key): the
 * lines chosen in LineFractionDialog, whole or a percent of them (PercentDialog), go through
 * NewSaleDialog and PRESUPUESTOS_FRACCIONAR to a new quote of the customer or to one given; the
 * quote keeps what is not moved.
 */
class LineFractionTest {

    private static Connection year;

    @BeforeAll
    static void companyYear() throws Exception {
	year = CompanyCreationTest.year("GESTFRACPRE");
	// As ProcedureRegistry2 registers it.
	XDriver.addProcedure("PRESUPUESTOS_FRACCIONAR", BudgetSplitter.class);
	for (String sql : new String[] { "INSERT INTO IVASREP (CODIGO,NOMBRE,IVAPOR1) VALUES ('Z9','GENERAL',21)",
		"INSERT INTO PRESUPSERIES (CODIGO,IVASERIE) VALUES ('A','Z9')",
		"INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF) VALUES ('C',7,'OBRAS DEL NORTE SL')",
		"INSERT INTO CLIENTES (CODIGO,TIPO,MONEDA,IVA,REQUIV) VALUES (7,'C',1,TRUE,FALSE)",
		"INSERT INTO ARTICULOS (CODIGO,NOMBRE,FAMILIA,MEDIDA) VALUES ('TOR10','TORNILLO 10 MM','F1','UD')" })
	    CompanyCreationTest.execute(year, sql);
	for (int number : new int[] { 4, 8, 9 })
	    CompanyCreationTest.insert(year, "INSERT INTO PRESUPUESTOS (ANYO,SERIE,FECHA,NUMERO,CLIENTE,DTOCOM,DTOESP,DTOPPAG,PORTES,"
		    + "EMBALAJES,TOTALMOB,RETBASE,RETPOR,RETIMP,MONEDA) VALUES (2026,'A',?,?,7,0,0,0,0,0,0,0,0,0,1)", 20260310, number);
	for (int number : new int[] { 4, 8 })
	    for (Object[] line : new Object[][] { { 1, 10 }, { 2, 3 } })
		CompanyCreationTest.execute(year, "INSERT INTO PRESUPLIN (ANYO,SERIE,NUMERO,LINEA,ARTICULO,UNIDADES,CAJAS,PRECIO,DESCUENTO,"
			+ "TIPOIVA,INVISIBLE) VALUES (2026,'A',?,?,'TOR10',?,0,0.25,0,1,FALSE)", number, line[0], line[1]);
	year.commit();
    }

    @AfterAll
    static void close() throws Exception {
	year.close();
	CompanyCreationTest.main.close();
    }

    /** The process of the menu on the quote of the number, as the quote's menu hands on its key. */
    private static DocumentEditor open(int number) throws Exception {
	assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
	AppContext2 plain = CompanyCreationTest.context(year, true);
	// The dialogs write what they do to the program's log.
	AppContext2 context = (AppContext2) Proxy.newProxyInstance(AppContext2.class.getClassLoader(),
		new Class<?>[] { AppContext2.class }, (proxy, method, args) -> method.getName().equals("getLogStream")
			|| method.getName().equals("getErrorStream") ? System.out : method.invoke(plain, args));
	DocumentEditor editor = (DocumentEditor) new ReleaseMenuCatalog().create("PRO_PRESUPFRACCIONAR", context,
		new ManagementParams(year));
	DataRow key = new DataRow();
	key.set("1", 2026);
	key.set("2", "A");
	key.set("3", number);
	editor.load(key);
	assertEquals(7, editor.controls.client.getObject());
	assertEquals(2, editor.controls.lineTable.getRowCount());
	return editor;
    }

    /** Runs the step, which opens the modal dialog, and answers the dialog as the operator does. */
    private static <D extends DataDialog> void answer(D dialog, Consumer<D> fill, Callback step) throws Exception {
	CompletableFuture<Void> answer = CompletableFuture.runAsync(() -> {
	    try {
		for (int i = 0; !dialog.isShowing(); i++) {
		    if (i == 200) throw new IllegalStateException(dialog.getTitle() + " no se ha abierto");
		    Thread.sleep(50);
		}
		EventQueue.invokeAndWait(() -> {
		    try {
			fill.accept(dialog);
			dialog.pressAccept();
		    } finally {
			// A refused answer leaves the dialog open: it is closed so that the test fails instead of waiting.
			if (dialog.isShowing()) dialog.closeDialog();
		    }
		});
	    } catch (Exception e) {
		throw new IllegalStateException(e);
	    }
	});
	step.run();
	answer.join();
    }

    private interface Callback {
	void run() throws Exception;
    }

    private static List<String> lines(String where) throws Exception {
	return CompanyCreationTest.rows(year, "SELECT P.NUMERO,P.CLIENTE,ARTICULO,UNIDADES FROM PRESUPLIN L,PRESUPUESTOS P"
		+ " WHERE L.ANYO=P.ANYO AND L.SERIE=P.SERIE AND L.NUMERO=P.NUMERO AND " + where);
    }

    @Test
    void theChosenLinesGoToANewQuoteOfTheCustomer() throws Exception {
	DocumentEditor editor = open(4);
	// Aceptar on a chosen line keeps the whole line as its fraction; on none, it asks for the quote that takes them.
	for (int line : new int[] { 1, 2 }) {
	    DataRow key = new DataRow();
	    key.set("LINEA", line);
	    editor.controls.lineTable.select(key);
	    editor.controls.accept();
	}
	answer(editor.lineControls, d -> {
	    d.year.setObject(2026);
	    d.date.setObject(new XDate(20260320));
	}, editor.controls::accept);
	assertEquals(List.of(), lines("P.NUMERO=4"));
	// Both lines, in their order, in the new quote.
	assertEquals(List.of("1,TOR10,10.000", "2,TOR10,3.000"), CompanyCreationTest.rows(year,
		"SELECT LINEA,ARTICULO,UNIDADES FROM PRESUPLIN L,PRESUPUESTOS P WHERE L.ANYO=P.ANYO AND L.SERIE=P.SERIE"
			+ " AND L.NUMERO=P.NUMERO AND P.NUMERO>9 AND P.CLIENTE=7 ORDER BY LINEA"));
    }

    @Test
    void aPercentOfTheChosenLineGoesToTheQuoteGiven() throws Exception {
	DocumentEditor editor = open(8);
	DataRow first = new DataRow();
	first.set("LINEA", 1);
	editor.controls.lineTable.select(first);
	// As the menu's "Aplicar Porcentaje" on the line chosen: 40% of its 10 units.
	PercentDialog percent = new PercentDialog(editor, editor.getContext());
	answer(percent, d -> ((DecimalField) find(d.getContentPane(), DecimalField.class)).setObject(new BigDecimal(40)), percent::open);
	// Cancelar leaves the line in edition for the list; Aceptar then asks for the quote that takes the fractions.
	editor.controls.canClose();
	answer(editor.lineControls, d -> {
	    d.newCheckbox.setSelected(false);
	    d.year.setObject(2026);
	    d.number.setObject(9);
	}, editor.controls::accept);
	assertEquals(List.of("8,7,TOR10,6.000", "8,7,TOR10,3.000"), lines("P.NUMERO=8"));
	assertEquals(List.of("9,7,TOR10,4.000"), lines("P.NUMERO=9"));
    }

    private static Component find(Container container, Class<?> type) {
	for (Component c : container.getComponents()) {
	    if (type.isInstance(c)) return c;
	    if (c instanceof Container inner && find(inner, type) != null) return find(inner, type);
	}
	return null;
    }
}
