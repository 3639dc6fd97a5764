/*
 * Creates a company with a first year and opens each settings window from a menu catalog on that
 * year's connection. Each test edits the row held by the window's current form, saves it and reads
 * the table back. The second test assigns the two accounts the windows refer to before opening
 * them. Both tests close the shared main connection at the end.
 */
package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.Test;

import bd4.jdbc.EngineConnection;

/** The settings windows: sales (FRM_PARVENTAS, on the one PARVENTAS row that the new year has) the collections
 * (FRM_PARCYP), the supported VAT series (FRM_IVASSOP) and the depreciation settings (FRM_PARAMORTIZ) save what is typed. */
class SettingsWindowsTest {

    @Test
    void theSalesSettingsRowIsEditedInPlace() throws Exception {
	CompanyCreationTest.mainDatabase("GESTPARVEN");
	CompanyCreationTest.create(1);
	// The year's database is reached by a name built from the company database name.
	try (Connection year = new EngineConnection("jdbc:bd4://GESTPARVEN_2026_1", "DBA", "SQL"); Statement st = year.createStatement()) {
	    SalesSettingsWindow frame = (SalesSettingsWindow) new ReleaseMenuCatalog().create("FRM_PARVENTAS",
		    TreasuryJobsTest.context(year), new AccountingParams(year));
	    frame.prepareForms();
	    BaseForm form = frame.currentForm();
	    DataRow row = form.getRow();
	    // The window opens on the single existing row, code 1, rather than on a new one.
	    assertEquals(1, row.getInt("CODIGO"));
	    row.set("CTOSFACTXT", "Periodo facturado");
	    form.save();
	    // Only the typed text changes, and VENSERIE keeps its stored V.
	    assertEquals(List.of("1,V,Periodo facturado"), CompanyCreationTest.rows(year, "SELECT CODIGO,VENSERIE,CTOSFACTXT FROM PARVENTAS"));
	}
	CompanyCreationTest.main.close();
    }

    @Test
    void theCollectionSettingsASupportedVatSeriesAndTheDepreciationSettingsAreSavedFromTheirWindows() throws Exception {
	CompanyCreationTest.mainDatabase("GESTPARCYP");
	CompanyCreationTest.create(1);
	try (Connection year = new EngineConnection("jdbc:bd4://GESTPARCYP_2026_1", "DBA", "SQL")) {
	    AccountAssigner accounts = new AccountAssigner();
	    accounts.setConnection(year);
	    // 57000001 is later typed as the cash account and 40000001 as the series' counter account.
	    accounts.assign("40000001", "Proveedores");
	    accounts.assign("57000001", "Caja");
	    // Committed before any window opens on the same connection.
	    year.commit();
	    ReleaseMenuCatalog catalog = new ReleaseMenuCatalog();
	    AccountingParams params = new AccountingParams(year);
	    // The collections' settings on the new year's PARCYP row.
	    BaseFrame settings = (BaseFrame) catalog.create("FRM_PARCYP", TreasuryJobsTest.context(year), params);
	    settings.prepareForms();
	    DataRow cash = settings.currentForm().getRow();
	    cash.set("CDIARIO", 1);
	    cash.set("CCONCAJ", 27);
	    cash.set("CCONBAN", 29);
	    cash.set("CUENTACAJA", "57000001");
	    settings.currentForm().save();
	    assertEquals(List.of("1,1,27,29,57000001"), CompanyCreationTest.rows(year, "SELECT CODIGO,CDIARIO,CCONCAJ,CCONBAN,CUENTACAJA FROM PARCYP"));
	    VatModuleFrame series = (VatModuleFrame) catalog.create("FRM_IVASSOP", TreasuryJobsTest.context(year), params);
	    series.prepareForms();
	    DataRow row = series.currentForm().getRow();
	    // Beside the new year's purchase series "C".
	    row.set("CODIGO", "S");
	    row.set("NOMBRE", "Servicios");
	    row.set("CONTRAP", "40000001");
	    series.currentForm().save();
	    assertEquals(List.of("S,Servicios,40000001"), CompanyCreationTest.rows(year, "SELECT CODIGO,NOMBRE,CONTRAP FROM IVASSOP WHERE CODIGO='S'"));
	    // The depreciation settings: the new year's row takes its entries' concept.
	    BaseFrame depreciation = (BaseFrame) new DebugMenuCatalog().create("FRM_PARAMORTIZ", TreasuryJobsTest.context(year), params);
	    depreciation.prepareForms();
	    depreciation.currentForm().getRow().set("CONCEPTO", 27);
	    depreciation.currentForm().save();
	    // DIARIO is not set here, yet it reads back as 1 along with the typed concept 27.
	    assertEquals(List.of("1,1,27"), CompanyCreationTest.rows(year, "SELECT CODIGO,DIARIO,CONCEPTO FROM PARAMOR"));
	}
	CompanyCreationTest.main.close();
    }
}
