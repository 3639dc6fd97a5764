package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The supplier references window (menu FRM_TARIFASPRO) on a company year: a supplier's price saved
 * for the article read in the article tab is stored in TARIFASPRO under the article and supplier,
 * and the supplier's tariffs report prints it.
 */
class SupplierReferenceWindowTest {

    @TempDir
    Path dir;

    @Test
    void priceSavedForTheArticleShown() throws Exception {
	Connection year = CompanyCreationTest.year("GESTTARPRO");
	try (Statement st = year.createStatement()) {
	    st.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF) VALUES ('P',7,'SUMINISTROS NORTE SL')");
	    st.executeUpdate("INSERT INTO PROVEEDORES (CODIGO,TIPO,MONEDA,IVA) VALUES (7,'P',1,FALSE)");
	    st.executeUpdate("INSERT INTO ARTICULOS (CODIGO,NOMBRE,TIPOIVA,COSTEBRUTO) VALUES ('TOR10','TORNILLO 10 MM',1,3)");
	}
	year.commit();
	SupplierReferenceWindow window = (SupplierReferenceWindow) new ReleaseMenuCatalog().create("FRM_TARIFASPRO",
		CompanyCreationTest.context(year, true), new ManagementParams(year));
	window.articleTab.load("TOR10");
	SupplierPricePanel prices = window.priceTab;
	prices.newRecord();
	prices.getRow().set("PROVEEDOR", 7);
	prices.getRow().set("PRECIO", new BigDecimal("2"));
	prices.getRow().set("REFERENCIA", "TN-10");
	prices.save();
	assertEquals(List.of("7,TOR10,TN-10,2.0000"),
		CompanyCreationTest.rows(year, "SELECT PROVEEDOR,ARTICULO,REFERENCIA,PRECIO FROM TARIFASPRO"));
	// The supplier's tariffs report (INF_PROTARIFAS, the Menú of the suppliers' card) prints the reference.
	SupplierPriceListReport report = (SupplierPriceListReport) new ReleaseMenuCatalog().create("INF_PROTARIFAS",
		CompanyCreationTest.context(year, true), new AccountingParams(year));
	DataRow params = report.getFrame().getParams();
	params.set("PROVEEDOR", 7);
	String text = CompanyCreationTest.pdfPages(report, params, year, dir.resolve("tarifas.pdf").toFile()).get(0);
	assertTrue(text.contains("TN-10") && text.contains("TORNILLO 10 MM"), text);
	year.close();
    }
}
