package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import lib.util.XDate;

/**
 * The official balances (INF_BALANCESOFICIALES) of a year made by the program, on two entries typed in
 * the journal: the profit and loss of the year printed with its accounts of level 3 (INF_BALANCE), and
 * the same by month to a spreadsheet (INF_BALANCE_MENSUAL).
 */
class OfficialBalancesTest {

    @Test
    void theProfitAndLossSumsTheEntriesByEpigraphAndMonth() throws Exception {
	Connection year = twoEntries("GESTBALANCES", "57200001", "30");
	OfficialBalancesReport report = (OfficialBalancesReport) new DebugMenuCatalog().create("INF_BALANCESOFICIALES",
		CompanyCreationTest.context(year, true), new AccountingParams(year));
	DataRow params = report.getFrame().getParams();
	params.set("BALANCE", 7);
	params.set("FECHAINI", new XDate(20260101));
	params.set("FECHAFIN", new XDate(20261231));
	params.set("DESGLOSE", 3);
	params.set("ANTERIORES", null);
	params.set("TITULO", "Cuenta de resultados");
	params.set("FECHAINF", new XDate(20261231));
	params.set("PAGINI", 1);
	params.set("MARGENIZQ", 0);
	JobRunner runner = report.createRunner(params);
	ReportTemplate document = report.createDocument();
	ReportSection2 sheet = document.createSheet(runner.getPageArea(), year, params);
	List<String> pages = CompanyCreationTest.pdfPages(runner, runner.collectPages(sheet, document.render(sheet.getBounds(), year, params)),
		Files.createTempFile("balance", ".pdf").toFile());
	// Each group on its page; the fee of March is an operating expense, the sale an income, each under its
	// account of level 3.
	assertTrue(pages.get(0).contains("7 30,00 7. Otros gastos de explotación") && pages.get(0).contains("626 30,00"), pages.get(0));
	assertTrue(pages.get(1).contains("1 100,00 1. Importe neto de la cifra de negocios")
		&& pages.get(1).contains("700 100,00 Ventas de mercaderías"), pages.get(1));
	params.set("MENSUAL", true);
	params.set("EJERCICIO", 2026);
	File file = Files.createTempFile("balance", ".xlsx").toFile();
	try (lib.io.XlsxFileOutput out = new lib.io.XlsxFileOutput(file)) {
	    RowReader rows = report.createDocument().renderToFile(out, year, params);
	    while (rows.nextRow())
		;
	}
	try (org.dhatim.fastexcel.reader.ReadableWorkbook book = new org.dhatim.fastexcel.reader.ReadableWorkbook(file)) {
	    List<String> lines = book.getFirstSheet().read().stream().map(r -> {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < r.getCellCount(); i++) b.append(r.getCellText(i)).append('|');
		return b.toString();
	    }).toList();
	    assertTrue(lines.contains("7||7. Otros gastos de explotación|0|0|30.00|0|0|0|0|0|0|0|0|0|"), String.join("\n", lines));
	    assertTrue(lines.contains("|700|Ventas de mercaderías|100.00|0|0|0|0|0|0|0|0|0|0|0|"), String.join("\n", lines));
	}
	// The form 200 of the year, abbreviated: the first-level epigraphs of both balances.
	Model200Window window = (Model200Window) new DebugMenuCatalog().create("PRO_MODELO200", CompanyCreationTest.context(year, true),
		new AccountingParams(year));
	File xml = new File(file.getParentFile(), file.getName() + ".xml");
	new Model200XmlExport(window, 1, xml);
	String text = "";
	for (int i = 0; i < 200 && !text.endsWith("</Modelo200>"); i++) {
	    Thread.sleep(50);
	    if (xml.exists()) text = Files.readString(xml.toPath(), java.nio.charset.StandardCharsets.ISO_8859_1);
	}
	// The bank's 70.00 left is the current assets; the year's result of 70.00 the equity.
	assertTrue(text.contains("<Grupo nombre=\"ACTIVO\"><Epigrafe codigo=\"A\" nombre=\"A) ACTIVO NO CORRIENTE\" importe=\"0.00\"/>"
		+ "<Epigrafe codigo=\"B\" nombre=\"B) ACTIVO CORRIENTE\" importe=\"70.00\"/></Grupo>")
		&& text.contains("<Epigrafe codigo=\"A\" nombre=\"A) PATRIMONIO NETO\" importe=\"70.00\"/>") && !text.contains("A.I"), text);
	// The year's books in one PDF made by the server (PRO_INFORMESPDF, INFORMESPDF): the sums and balances of each
	// quarter and both balances, with the options' titles, written to the file chosen.
	ReportForm books = (ReportForm) new DebugMenuCatalog().create("PRO_INFORMESPDF", CompanyCreationTest.context(year, true),
		new AccountingParams(year));
	books.options.reset();
	// As ProcedureRegistry registers it.
	bd4.jdbc.XDriver.addProcedure("INFORMESPDF", PdfReportQuery.class);
	File pdf = Files.createTempFile("cuentas", ".pdf").toFile();
	TaskBase[] task = new TaskBase[1];
	java.awt.EventQueue.invokeAndWait(() -> task[0] = new PdfReportTask(books, pdf, null, null, true));
	for (int i = 0; i < 400 && task[0].isRunning(); i++) Thread.sleep(50);
	PdfReader reader = new PdfReader(pdf.getPath());
	StringBuilder book = new StringBuilder();
	for (int page = 1; page <= reader.getNumberOfPages(); page++) book.append(new PdfTextExtractor(reader).getTextFromPage(page)).append("\f");
	reader.close();
	// Four quarters of sums and balances (both entries fall in the first), then the balance sheet and the profit and loss.
	String[] bookPages = book.toString().split("\f");
	assertEquals(8, bookPages.length);
	for (int page = 0; page < 4; page++)
	    assertTrue(bookPages[page].contains("Balance de sumas y saldos") && bookPages[page].contains("30,00 57200001 70,00 0,00 100,00 Banco"), bookPages[page]);
	assertTrue(bookPages[4].contains("Balance de situación") && bookPages[4].contains("B.VI 70,00 VI. Efectivo"), bookPages[4]);
	assertTrue(bookPages[6].contains("Cuenta de pérdidas y ganancias"), bookPages[6]);
	CompanyCreationTest.main.close();
    }

    /**
     * A year made by the program with two entries typed in its journal: sales of 100 to the bank on 15 January,
     * and on 10 March commissions of the given amount credited to the given account.
     */
    static Connection twoEntries(String database, String creditAccount, String amount) throws Exception {
	ProcedureRegistry2.registerProcedures();
	Connection year = CompanyCreationTest.year(database);
	year.setAutoCommit(false);
	AccountAssigner accounts = new AccountAssigner();
	accounts.setConnection(year);
	for (String[] a : new String[][] { { "57200001", "Banco" }, { "70000001", "Ventas" }, { "62600001", "Comisiones" },
		{ "41000001", "Acreedor" } })
	    accounts.assign(a[0], a[1]);
	year.commit();
	JournalWindow journal = new JournalWindow(CompanyCreationTest.context(year, true), new AccountingParams(year));
	journal.prepareForms();
	journal.entryPanel.getRow().set("FECHA", new XDate(20260115));
	journal.entryPanel.save();
	JournalWindowTest.line(journal, "57200001", true, "100");
	JournalWindowTest.line(journal, "70000001", false, "100");
	journal.entryPanel.newRecord();
	journal.entryPanel.getRow().set("FECHA", new XDate(20260310));
	journal.entryPanel.save();
	JournalWindowTest.line(journal, "62600001", true, amount);
	JournalWindowTest.line(journal, creditAccount, false, amount);
	return year;
    }
}
