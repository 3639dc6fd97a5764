package app.sales;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import lib.util.XDate;

/**
 * The ratios' summary (INF_RESUMENRATIOS) of a year made by the program, on two entries typed in the journal:
 * the liquidity and cash ratios chosen in its dialog, each the value of its formula over the balance's epigraphs.
 */
class RatioSummaryTest {

    @Test
    void theChosenRatiosAreWorkedOutFromTheBalance() throws Exception {
	Connection year = OfficialBalancesTest.twoEntries("GESTRESRATIOS", "41000001", "40");
	RatioSummaryReport report = (RatioSummaryReport) new DebugMenuCatalog().create("INF_RESUMENRATIOS",
		CompanyCreationTest.context(year, true), new AccountingParams(year));
	List<DataTable2> tables = new ArrayList<>();
	DesktopStartTest.collect(report.dialog3.getContentPane(), DataTable2.class, tables);
	DataTable2 ratios = tables.get(0);
	ratios.refresh();
	ratios.groups.get(0).set("CODIGO", 1);
	ratios.groups.get(1).set("CODIGO", 2);
	DataRow params = report.getFrame().getParams();
	params.set("FECHAINI", new XDate(20260101));
	params.set("FECHAFIN", new XDate(20261231));
	String text = CompanyCreationTest.pdfPages(report, params, year, Files.createTempFile("ratios", ".pdf").toFile()).get(0);
	// Current assets (the bank's 100) and cash over current liabilities (the creditor's 40).
	assertTrue(text.contains("1 ac/pc Liquidez 2,50") && text.contains("2 ef/pc Tesorería 2,50"), text);
	CompanyCreationTest.main.close();
    }
}
