package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.math.BigDecimal;
import java.sql.Connection;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * "Actualizar precios de coste" of the purchases menu (PRO_COMPRECIOSACTUALIZAR): its dialog asks the
 * options, then each article takes the cost of its last purchase line with the financial expenses,
 * and its sale price from its margin (PRECIOS_CALCULAR).
 */
class PriceUpdateActionTest {

    @Test
    void eachArticleTakesTheCostOfItsLastPurchase() throws Exception {
	assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
	DatabaseServer.registerProcedures();
	try (Connection year = CompanyCreationTest.year("GESTPRECIOS")) {
	    CompanyCreationTest.execute(year, "INSERT INTO ARTICULOS (CODIGO,NOMBRE,COSTEBRUTO,MARGEN1) VALUES ('TOR','Tornillo',1,50)");
	    for (String note : new String[] { "20260110,'A1'", "20260210,'A2'" })
		CompanyCreationTest.insert(year, "INSERT INTO COMALBARANES (PROVEEDOR,FECHA,NUMERO,CAMBIO) VALUES (1,?," + note.substring(9) + ",1)",
			Integer.parseInt(note.substring(0, 8)));
	    // The later line: 1.40 less 10%.
	    CompanyCreationTest.insert(year, "INSERT INTO COMALBLIN (PROVEEDOR,FECHA,NUMERO,LINEA,ARTICULO,PRECIO,DESCUENTO) VALUES (1,?,'A2',1,'TOR',1.40,10)", 20260210);
	    CompanyCreationTest.insert(year, "INSERT INTO COMALBLIN (PROVEEDOR,FECHA,NUMERO,LINEA,ARTICULO,PRECIO,DESCUENTO) VALUES (1,?,'A1',1,'TOR',1.20,0)", 20260110);
	    // An article typed in the articles window, bought at 2: it has no margin, so its sale price stays.
	    ArticleStockForm articles = new ArticleStockForm(CompanyCreationTest.context(year, true), new ManagementParams(year));
	    articles.prepareForms();
	    articles.stockBlock.newRecord();
	    articles.stockBlock.getRow().set("CODIGO", "BOM");
	    articles.stockBlock.getRow().set("NOMBRE", "Bombilla");
	    articles.stockBlock.getRow().set("PVENTA1", new BigDecimal(3));
	    articles.stockBlock.save();
	    CompanyCreationTest.insert(year, "INSERT INTO COMALBLIN (PROVEEDOR,FECHA,NUMERO,LINEA,ARTICULO,PRECIO,DESCUENTO) VALUES (1,?,'A2',2,'BOM',2,0)", 20260210);
	    ImportWindow action = (ImportWindow) new ReleaseMenuCatalog().create("PRO_COMPRECIOSACTUALIZAR", CompanyCreationTest.context(year, true),
		    new ManagementParams(year));
	    EventQueue.invokeLater(action::open);
	    PriceUpdateDialog dialog = DesktopStartTest.find(PriceUpdateDialog.class);
	    EventQueue.invokeAndWait(() -> {
		dialog.financialExpenses.setObject(new BigDecimal(2));
		dialog.updateSalePricesCheck.setSelected(true);
		dialog.confirmPriceChangesCheck.setSelected(false);
		// What its Aceptar does once the values are checked.
		dialog.setAccepted(true);
		dialog.closeDialog();
	    });
	    // 1.26 and 2% make 1.2852; the margin of 50% gives the sale price.
	    for (int i = 0; i < 100 && CompanyCreationTest.rows(year, "SELECT COSTEBRUTO FROM ARTICULOS WHERE CODIGO='TOR'").equals(List.of("1.00")); i++)
		Thread.sleep(50);
	    assertEquals(List.of("1.29,1.93"), CompanyCreationTest.rows(year, "SELECT COSTEBRUTO,PVENTA1 FROM ARTICULOS WHERE CODIGO='TOR'"));
	    assertEquals(List.of("2.04,3.00"), CompanyCreationTest.rows(year, "SELECT COSTEBRUTO,PVENTA1 FROM ARTICULOS WHERE CODIGO='BOM'"));
	    EventQueue.invokeAndWait(() -> {
		for (Window w : Window.getWindows()) w.dispose();
	    });
	}
	CompanyCreationTest.main.close();
    }
}
