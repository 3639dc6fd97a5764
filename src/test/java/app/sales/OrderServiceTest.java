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

import bd4.jdbc.XDriver;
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
		"INSERT INTO CLIENTES (CODIGO,TIPO,MONEDA,NCOPIASA,PDTSERV,PDTFACT,PAGOSPDT) VALUES (7,'C',1,1,0,0,0)",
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
}
