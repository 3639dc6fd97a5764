package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The jobs window (menu FRM_TRABAJOS) on a company year: a job is saved, then a labour line and a
 * material line, each through its procedure, which give the job its totals back as stored; a labour line
 * needs its worker; a line deleted through the window's Borrar leaves the job the totals of the lines left.
 */
class JobWindowTest {

    /** The jobs window of the menu on the year, with a job of customer 7 saved through its header; worker 3 and department T1 are the year's. */
    private static PreInvoiceDialogs savedJob(Connection year) throws Exception {
	ProcedureRegistry2.registerProcedures();
	try (Statement st = year.createStatement()) {
	    st.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF) VALUES ('C',7,'OBRAS DEL NORTE SL')");
	    st.executeUpdate("INSERT INTO CLIENTES (CODIGO,TIPO,MONEDA) VALUES (7,'C',1)");
	    st.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF) VALUES ('O',3,'JUAN PEREZ')");
	    st.executeUpdate("INSERT INTO OPERARIOS (TIPO,CODIGO,CATEGORIA,ACTIVO,COSTEHORA,COSTEHORAF) VALUES ('O',3,1,TRUE,18,25)");
	    st.executeUpdate("INSERT INTO CATEGORIAS (CODIGO,NOMBRE,PVENTA,PVENTAFEST) VALUES (1,'OFICIAL',30,45)");
	    st.executeUpdate("INSERT INTO DEPARTAMENTOS (CODIGO,NOMBRE) VALUES ('T1','TALLER')");
	}
	year.commit();
	PreInvoiceDialogs window = (PreInvoiceDialogs) new ReleaseMenuCatalog().create("FRM_TRABAJOS",
		CompanyCreationTest.context(year, true), new ManagementParams(year));
	JobHeaderForm job = window.job;
	job.newRecord();
	job.getRow().set("DEPARTAMENTO", "T1");
	job.getRow().set("CLIENTE", 7);
	job.save();
	return window;
    }

    /** A new line typed in the form, its columns given with their values, and saved. */
    private static void savedLine(BaseForm lines, Object... values) throws Exception {
	lines.newRecord();
	for (int i = 0; i < values.length; i += 2) lines.getRow().set((String) values[i], values[i + 1]);
	lines.save();
    }

    @Test
    void savedLinesGiveTheJobItsTotals() throws Exception {
	Connection year = CompanyCreationTest.year("GESTTRAB");
	PreInvoiceDialogs window = savedJob(year);
	JobHeaderForm job = window.job;
	window.labor.newRecord();
	// A line with no worker is refused by the window, not by the line's procedure ("No hay fila actual").
	assertEquals("Operario", assertThrows(ValidationException.class, window.labor::save).getMessage());
	window.labor.getRow().set("OPERARIO", 3);
	window.labor.getRow().set("HORAS", new BigDecimal("2"));
	window.labor.getRow().set("PRECIO", new BigDecimal("30"));
	window.labor.getRow().set("TIPOIVA", 1);
	window.labor.save();

	window.materials.newRecord();
	window.materials.getRow().set("NOMBRE", "Tubo de cobre");
	window.materials.getRow().set("UNIDADES", new BigDecimal("3"));
	window.materials.getRow().set("PRECIO", new BigDecimal("10"));
	window.materials.getRow().set("TIPOIVA", 1);
	window.materials.save();

	assertEquals(List.of("T1,1,3,2.00"), CompanyCreationTest.rows(year, "SELECT DEPARTAMENTO,LINEA,OPERARIO,HORAS FROM TRABAMOB"));
	assertEquals(List.of("1,Tubo de cobre,1,7"), CompanyCreationTest.rows(year, "SELECT LINEA,NOMBRE,ALMACEN,CLIENTE FROM TRABAMAT"));
	assertEquals(List.of("1,60.00,30.00"), CompanyCreationTest.rows(year, "SELECT SITUACION,TOTALMOB,TOTALMAT FROM TRABAJOS"));
	// The window shows the totals that the lines' procedures gave back.
	assertEquals(0, new BigDecimal("60").compareTo(job.laborTotal.getDecimal()));
	assertEquals(0, new BigDecimal("30").compareTo(job.materialsTotal.getDecimal()));
	// They are the job as stored, no change of the user's: its Menú opens.
	assertFalse(job.isModified());
	// The grids list the lines with what their computed columns read.
	DataRow labour = window.labor.getTable().getRow(0);
	assertEquals(List.of("JUAN PEREZ", "30.00"), List.of(labour.getValue("CONTACTOS.NOMBREF"), labour.getValue("PRECIO").toString()));
	assertEquals("Tubo de cobre", window.materials.getTable().getRow(0).getValue("NOMBRE"));
	year.close();
    }

    /**
     * A finished job counts in its customer's PDTFACT at its rate: its Cliente changed moves that to the new customer, its
     * Cambio changed moves it by the difference, and the job deleted through Borrar deletes its lines and takes it off.
     */
    @Test
    void aFinishedJobsCustomerRateAndDeletionMoveItsPendingToInvoice() throws Exception {
	assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
	Connection year = CompanyCreationTest.year("GESTTRABPDT");
	PreInvoiceDialogs window = savedJob(year);
	try (Statement st = year.createStatement()) {
	    st.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF) VALUES ('C',8,'REFORMAS DEL SUR SL')");
	    st.executeUpdate("INSERT INTO CLIENTES (CODIGO,TIPO,MONEDA) VALUES (8,'C',1)");
	}
	savedLine(window.materials, "NOMBRE", "Tubo de cobre", "UNIDADES", new BigDecimal("2"), "PRECIO", new BigDecimal("10"), "TIPOIVA", 1);
	String pending = "SELECT CODIGO,PDTFACT FROM CLIENTES WHERE CODIGO>=7 ORDER BY CODIGO";
	for (Object[] change : new Object[][] { { "SITUACION", "2", "7,20.00", "8,0.00" }, { "CLIENTE", 8, "7,0.00", "8,20.00" },
		{ "CAMBIO", new BigDecimal("2"), "7,0.00", "8,40.00" } }) {
	    window.job.getRow().set((String) change[0], change[1]);
	    window.job.save();
	    assertEquals(List.of(change[2], change[3]), CompanyCreationTest.rows(year, pending), (String) change[0]);
	}
	QuoteWindowTest.deletedThroughBorrar(window, window.job);
	assertEquals(List.of("7,0.00", "8,0.00"), CompanyCreationTest.rows(year, pending));
	assertEquals(List.of(), CompanyCreationTest.rows(year, "SELECT NUMERO FROM TRABAMAT"));
	assertEquals(List.of(), CompanyCreationTest.rows(year, "SELECT NUMERO FROM TRABAJOS"));
	year.close();
    }

    @Test
    void aDeletedLineLeavesTheJobItsTotalsAsStored() throws Exception {
	assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
	Connection year = CompanyCreationTest.year("GESTTRABBOR");
	PreInvoiceDialogs window = savedJob(year);
	// Materials with no article: their boxes (CAJAS) are left empty, as the window leaves them.
	savedLine(window.materials, "NOMBRE", "Tubo de cobre", "UNIDADES", BigDecimal.ONE, "PRECIO", new BigDecimal("10"), "TIPOIVA", 1);
	savedLine(window.materials, "NOMBRE", "Codo", "UNIDADES", BigDecimal.ONE, "PRECIO", new BigDecimal("2.70"), "TIPOIVA", 1);
	savedLine(window.labor, "OPERARIO", 3, "HORAS", new BigDecimal("4"), "PRECIO", new BigDecimal("30"), "TIPOIVA", 1);
	savedLine(window.labor, "OPERARIO", 3, "HORAS", new BigDecimal("1.5"), "PRECIO", new BigDecimal("30"), "TIPOIVA", 1);
	// The last line of each tab deleted through the window's Borrar.
	QuoteWindowTest.deletedThroughBorrar(window, window.materials);
	QuoteWindowTest.deletedThroughBorrar(window, window.labor);
	assertEquals(0, new BigDecimal("10").compareTo(window.job.materialsTotal.getDecimal()));
	assertEquals(0, new BigDecimal("120").compareTo(window.job.laborTotal.getDecimal()));
	// A header field changed and saved afterwards keeps the totals of the lines that are left.
	window.job.getRow().set("REFERENCIA", "OBRA NORTE");
	window.job.save();
	assertEquals(List.of("10.00,120.00"), CompanyCreationTest.rows(year, "SELECT TOTALMAT,TOTALMOB FROM TRABAJOS"));
	year.close();
    }

    /** A new labour line is priced for the worker it starts with, the one last typed, as for one typed. */
    @Test
    void aNewLabourLineIsPricedForTheWorkerItStartsWith() throws Exception {
	Connection year = CompanyCreationTest.year("GESTTRABOPE");
	PreInvoiceDialogs window = savedJob(year);
	// One price on any day the test runs, holiday or not.
	try (Statement st = year.createStatement()) {
	    st.executeUpdate("UPDATE CATEGORIAS SET PVENTAFEST=30 WHERE CODIGO=1");
	}
	TextField operator = (TextField) window.labor.getRow().getField("OPERARIO");
	try {
	    window.labor.newRecord();
	    DesktopStartTest.type(operator, 3);
	    window.labor.getRow().set("HORAS", BigDecimal.ONE);
	    window.labor.save();
	    window.job.newRecord();
	    window.job.getRow().set("DEPARTAMENTO", "T1");
	    window.job.getRow().set("CLIENTE", 7);
	    window.job.save();
	    savedLine(window.labor, "HORAS", BigDecimal.ONE);
	    assertEquals(List.of("30.00", "30.00"), CompanyCreationTest.rows(year, "SELECT PRECIO FROM TRABAMOB"));
	} finally {
	    // The remembered worker cleared as the user clears it, so that other tests' new lines start with none.
	    DesktopStartTest.type(operator, null);
	}
	year.close();
    }
}
