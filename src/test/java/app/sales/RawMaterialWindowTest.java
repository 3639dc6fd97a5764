/*
 * Makes a company year, registers the procedures and inserts three articles plus one breakdown
 * line (one board per table) by SQL before opening FRM_ARTICDESGL. Loading the table into the top
 * panel shows its name and a cost of 30, the board's cost, even though the table's own COSTEBRUTO
 * is 0. Adding four legs through the bottom panel's newRecord, set and save stores a second
 * breakdown line and raises the shown cost.
 */
package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The raw-materials window (menu FRM_ARTICDESGL) on a company year: a raw material added to an
 * article is stored in its breakdown, and the article's cost becomes that of its raw materials.
 */
class RawMaterialWindowTest {

    @Test
    void addedRawMaterialGivesTheArticleItsCost() throws Exception {
	Connection year = CompanyCreationTest.year("GESTMATP");
	ProcedureRegistry2.registerProcedures();
	try (Statement st = year.createStatement()) {
	    st.executeUpdate("INSERT INTO ARTICULOS (CODIGO,NOMBRE,TIPOIVA,COSTEBRUTO,COSTEFIJO,ESCALAC) VALUES ('MESA','MESA DE PINO',1,0,0,2)");
	    st.executeUpdate("INSERT INTO ARTICULOS (CODIGO,NOMBRE,TIPOIVA,COSTEBRUTO,COSTEFIJO,ESCALAC) VALUES ('PATA','PATA DE PINO',1,2.50,0,2)");
	    st.executeUpdate("INSERT INTO ARTICULOS (CODIGO,NOMBRE,TIPOIVA,COSTEBRUTO,COSTEFIJO,ESCALAC) VALUES ('TABLERO','TABLERO 120X80',1,30,0,2)");
	    st.executeUpdate("INSERT INTO ARTICDESGL (ARTICULO,MATPRIMA,UNIDADES) VALUES ('MESA','TABLERO',1)");
	}
	year.commit();
	RawMaterialWindow window = (RawMaterialWindow) new ReleaseMenuCatalog().create("FRM_ARTICDESGL",
		CompanyCreationTest.context(year, true), new ManagementParams(year));
	window.topPanel.load("MESA");
	assertEquals("MESA DE PINO", window.articleName.getObject());
	// compareTo ignores scale, so 30 and 30.00 both pass, where equals would fail on the scale.
	assertEquals(0, new BigDecimal("30").compareTo((BigDecimal) window.costField.getObject()));

	// After the save the cost is 1 × 30 for the board plus 4 × 2.50 for the legs, giving 40.
	window.bottomPanel.newRecord();
	window.bottomPanel.getRow().set("MATPRIMA", "PATA");
	window.bottomPanel.getRow().set("UNIDADES", new BigDecimal("4"));
	window.bottomPanel.save();
	// UNIDADES comes back with three decimals ("4.000"), and the ORDER BY puts PATA before TABLERO
	// whatever the insert order.
	assertEquals(List.of("MESA,PATA,4.000", "MESA,TABLERO,1.000"),
		CompanyCreationTest.rows(year, "SELECT ARTICULO,MATPRIMA,UNIDADES FROM ARTICDESGL ORDER BY ARTICULO,MATPRIMA"));
	// One board and four legs.
	assertEquals(0, new BigDecimal("40").compareTo((BigDecimal) window.costField.getObject()));
	year.close();
    }
}
