package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The special tariffs' window (FRM_TARIFAS): a tariff is saved in the accounting currency, and a price of the
 * tariff is saved under it on the prices page, starting from the article's sale price; a price typed over it stays. */
class SpecialTariffWindowTest {

    @Test
    void aTariffAndOneOfItsPricesAreSaved() throws Exception {
	try (Connection year = CompanyCreationTest.year("GESTTARIFAS"); Statement st = year.createStatement()) {
	    st.executeUpdate("INSERT INTO ARTICULOS (CODIGO,NOMBRE,PVENTA1) VALUES ('TOR','Tornillo',10)");
	    SpecialTariffWindow window = (SpecialTariffWindow) new ReleaseMenuCatalog().create("FRM_TARIFAS",
		    TreasuryJobsTest.context(year), new AccountingParams(year));
	    window.tariffPanel.newRecord();
	    window.tariffPanel.getRow().set("CODIGO", "ESP");
	    window.tariffPanel.getRow().set("NOMBRE", "Especial");
	    window.tariffPanel.save();
	    window.pricesPanel.newRecord();
	    window.pricesPanel.getRow().set("ARTICULO", "TOR");
	    window.pricesPanel.refreshLookups(); // leaving the article's field
	    window.pricesPanel.save();
	    assertEquals(List.of("ESP,Especial,1"), TestServer.rows(year, "SELECT CODIGO,NOMBRE,MONEDA FROM TARIFAS"));
	    assertEquals(List.of("ESP,TOR,10"), TestServer.rows(year, "SELECT TARIFA,ARTICULO,PRECIO FROM TARIFASPRE"));
	    // A price typed over the article's is the one saved, with its decimals.
	    window.pricesPanel.getRow().set("PRECIO", new java.math.BigDecimal("12.25"));
	    window.pricesPanel.save();
	    assertEquals(List.of("ESP,TOR,12.25"), TestServer.rows(year, "SELECT TARIFA,ARTICULO,PRECIO FROM TARIFASPRE"));
	}
    }
}
