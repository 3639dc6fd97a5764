/*
 * Creates main database GESTTESOR and company 1, then opens the 2026 year with autocommit off and
 * commits one seed. The seed holds four collections of invoices V/1 to V/3, two old receipts, a
 * cheque and a promissory note, bank 9, customer 7 with a SEPA mandate, and discount remittance 1
 * holding collections 1 and 3. Every test drives a window or process through a dynamic proxy of
 * AppContext2, whose showStatus messages go into the static status list. The remittance listing
 * and dishonour tests roll back what they add. The receipts and cheques tests leave their changes
 * in place, so the other tests' checks rely on remittances, collections and receipt 9 that those
 * two never touch.
 */
package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.nio.file.Files;
import java.nio.file.Path;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import bd4.jdbc.EngineConnection;
import bd4.jdbc.XDriver;
import lib.util.XDate;

/** The treasury processes on a company year, run from their windows: the receipts' generation
 * (RECIBOS_GENERAR), the file of a remittance, the listings of the remittances and of the discounted receipts and the charge of
 * the cheques and promissory notes that are due. */
class TreasuryJobsTest {

    /**
     * Autocommit is off on this connection so tests can roll back their own inserts.
     */
    private static Connection year;
    /**
     * Filled by the proxy's showStatus for the whole class and never cleared, so only the last
     * entry is read.
     */
    private static final List<String> status = new ArrayList<>();

    @TempDir
    Path dir;

    @BeforeAll
    static void companyYear() throws Exception {
	CompanyCreationTest.mainDatabase("GESTTESOR");
	CompanyCreationTest.create(1);
	// As ProcedureRegistry2 registers it.
	XDriver.addProcedure("RECIBOS_GENERAR", ReceiptsGeneration.class);
	// Connects straight to the year database that create(1) produced for 2026.
	year = new EngineConnection("jdbc:bd4://GESTTESOR_2026_1", "DBA", "SQL");
	// Nothing is visible to other connections until the commit at the end of the setup.
	year.setAutoCommit(false);
	// Invoice V/1 has two collections, V/2 one, V/3 one; the old receipt of V/1 is replaced, that of V/3 stays.
	String[][] collections = {{"1", "F-1", "20260305", "100.00", "1"}, {"2", "F-1", "20260405", "50.50", "1"},
		{"3", "F-2", "20260310", "20.00", "2"}, {"4", "F-3", "20260315", "30.00", "3"}};
	// Each row holds the collection code, document, due date as yyyymmdd, amount and invoice
	// number.
	for (String[] c : collections) {
	    execute("INSERT INTO COBROS (CODIGO,CLIENTE,DOCUMENTO,FECHADOC,FECHAVEN,IMPORTE) VALUES (?,7,?,?,?,?)",
		    Integer.valueOf(c[0]), c[1], new XDate(20260201), new XDate(Integer.parseInt(c[2])), new java.math.BigDecimal(c[3]));
	    // Links the collection to invoice 2026/V/n, which is how generation finds the collections
	    // of an invoice range.
	    execute("INSERT INTO COBROSIVA (ANYO,SERIE,NUMERO,COBRO) VALUES (2026,'V',?,?)", Integer.valueOf(c[4]), Integer.valueOf(c[0]));
	}
	for (int n = 1; n <= 3; n++) execute("INSERT INTO IVAREP (ANYO,SERIE,NUMERO) VALUES (2026,'V',?)", n);
	// Receipt 5 covers both collections of V/1 in one amount (100.00 + 50.50 = 150.50).
	execute("INSERT INTO RECIBOS (CODIGO,DOCUMENTO,CLIENTE,IMPORTE,ANYO,SERIE,NUMERO) VALUES (5,'F-1',7,150.50,2026,'V',1)");
	// V/3 lies outside the range 1 to 2 used by the generation test, so receipt 9 is the first row
	// it expects.
	execute("INSERT INTO RECIBOS (CODIGO,DOCUMENTO,CLIENTE,FECHAVEN,IMPORTE,ANYO,SERIE,NUMERO) VALUES (9,'F-3',7,?,30,2026,'V',3)", new XDate(20260315));
	// Cheque 1 is due on 1 March and note 2 on 1 April, both uncharged, so a charge date of 15
	// March takes only the cheque.
	execute("INSERT INTO TALONARIO (TIPO,BANCO,SERIE,NUMERO,FECHAVEN,IMPORTE,FCARGO) VALUES ('C',1,'A',1,?,10,FALSE)", new XDate(20260301));
	execute("INSERT INTO TALONARIO (TIPO,BANCO,SERIE,NUMERO,FECHAVEN,IMPORTE,FCARGO) VALUES ('P',1,'A',2,?,20,FALSE)", new XDate(20260401));
	// Collections 1 and 3 went at the discount to bank 9 in remittance 1.
	execute("INSERT INTO BANCOS (TIPO,CODIGO,IBAN,BIC,REMNORMA,REMSUFIJO,REMIDACR,ENTIDAD,SUCURSAL,DCONTROL,NCUENTA)"
		+ " VALUES ('B',9,'ES9121000418450200051332','CAIXESBBXXX','0','001','ES45000B12345678','2100','0418','45','0200051332')");
	execute("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF) VALUES ('B',9,'CAJA DEL SUR')");
	execute("INSERT INTO MONEDAS (CODIGO,NOMBRE,SIMBOLO) VALUES (2,'euros','EUR')");
	execute("INSERT INTO CLIENTES (TIPO,CODIGO,CUEBAN,MONEDA) VALUES ('C',7,1,2)");
	execute("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF,DOMICILIO,POBLACION,CPOSTAL) VALUES ('C',7,'TALLERES SUR','C/ MAYOR 1','SEVILLA','41001')");
	// Mandate M-7, signed on 10 January 2025, and the four domestic account parts make up the
	// debtor data of both remittance files.
	execute("INSERT INTO CLICUBAN (CLIENTE,CODIGO,IBAN,IDMANDATO,FECHAFIRMA,ENTIDAD,SUCURSAL,DCONTROL,CUENTA,NOMBRE,POBLACION)"
		+ " VALUES (7,1,'ES7620770024003102575766','M-7',?,'2077','0024','00','3102575766','BANCO DEL NORTE','BILBAO')",
		new XDate(20250110));
	execute("UPDATE FORMASPAGO SET NOMBRE='RECIBO' WHERE CODIGO=1");
	// Every collection starts in situation '0' at rate 1 with payment form 1.
	execute("UPDATE COBROS SET FORMAPAGO=1,CAMBIO=1,SITUACION='0'");
	// Only collections 1 and 3 are put in situation '3' and managed by bank 9, which is what the
	// discounted receipts listing and remittance 1 show.
	execute("UPDATE COBROS SET SITUACION='3',GESTIPO='B',GESCODIGO=9 WHERE CODIGO=1");
	execute("UPDATE COBROS SET SITUACION='3',GESTIPO='B',GESCODIGO=9 WHERE CODIGO=3");
	// Type 'D' prints as "Al descuento", which the listing test's filter on 'C' must leave out.
	execute("INSERT INTO REMESAS (CODIGO,FECHA,BANCO,TIPO) VALUES (1,?,9,'D')", new XDate(20260301));
	// Two effects, 100.00 due 5 March and 20.00 due 10 March, give the two payment blocks and the
	// 120.00 totals checked later.
	execute("INSERT INTO COBROSREM (REMESA,COBRO,FECHAVEN) VALUES (1,1,?)", new XDate(20260305));
	execute("INSERT INTO COBROSREM (REMESA,COBRO,FECHAVEN) VALUES (1,3,?)", new XDate(20260310));
	year.commit();
    }

    /**
     * Binds the values in order as positional parameters 1..n and runs one update.
     */
    private static void execute(String sql, Object... values) throws Exception {
	try (PreparedStatement ps = year.prepareStatement(sql)) {
	    for (int i = 0; i < values.length; i++) ps.setObject(i + 1, values[i]);
	    ps.executeUpdate();
	}
    }

    @AfterAll
    static void close() throws Exception {
	year.close();
	CompanyCreationTest.main.close();
    }

    /** The main window of the program on the connection, as the processes reach it. */
    static AppContext2 context(Connection connection) {
	// Only the named methods are answered. Errors passed to handleError are rethrown so they fail
	// the test. Interface default methods run their own code, and every other method returns null.
	InvocationHandler handler = (proxy, method, args) -> switch (method.getName()) {
	    case "getConnection" -> connection;
	    case "showStatus" -> status.add((String) args[0]);
	    case "getLogStream" -> System.out;
	    case "hasModule" -> Boolean.FALSE;
	    case "handleError" -> throw (Throwable) args[0];
	    default -> method.isDefault() ? InvocationHandler.invokeDefault(proxy, method, args) : null;
	};
	return (AppContext2) Proxy.newProxyInstance(AppContext2.class.getClassLoader(), new Class<?>[] {AppContext2.class}, handler);
    }

    @Test
    void receiptsAreMadeAnewForEachCollectionOfTheInvoicesInTheRange() throws Exception {
	SalesSession session = new SalesSession(context(year), new AccountingParams(year));
	// The dialog is reset first so the values set next are not overwritten by its defaults.
	session.dialog.reset();
	DataRow params = session.dialog.getParams();
	params.set("ANYO", 2026);
	params.set("SERIE", "V");
	params.set("NUMINI", 1);
	params.set("NUMFIN", 2);
	session.dialog.fields.validate();
	session.dialog.acceptAll();
	// Receipt 5 of V/1 is gone and receipt 9 of V/3 stays. Codes 10 to 12 are new, one for each
	// collection of V/1 and V/2, in collection order, each with that collection's own date and
	// amount.
	assertEquals(List.of("9,F-3,3,15-03-2026,30.00", "10,F-1,1,05-03-2026,100.00", "11,F-1,1,05-04-2026,50.50",
		"12,F-2,2,10-03-2026,20.00"),
		CompanyCreationTest.rows(year, "SELECT CODIGO,DOCUMENTO,NUMERO,FECHAVEN,IMPORTE FROM RECIBOS ORDER BY CODIGO"));
    }

    @Test
    void aRemittanceIsWrittenAsSepaDirectDebitsAndAsNorm58Records() throws Exception {
	RemittanceFileExport export = new RemittanceFileExport(context(year), new AccountingParams(year));
	File xml = dir.resolve("Remesa_1.xml").toFile(), c58 = dir.resolve("Remesa_1.c58").toFile();
	// The same remittance is written to each file. The checks below show that the .xml file
	// receives SEPA XML and the .c58 file fixed-width records.
	for (File file : new File[] {xml, c58}) {
	    RemittanceFileWriter writer = new RemittanceFileWriter(export, 1, file);
	    // Polls at most 200 times 50 ms, about 10 seconds, while the writer still runs or has not
	    // yet created the file.
	    for (int i = 0; i < 200 && (writer.isRunning() || !file.exists()); i++) Thread.sleep(50);
	}
	String sepa = Files.readString(xml.toPath());
	// One payment block for each collection date, with the creditor's identifier and the debtor's mandate.
	assertEquals(2, sepa.split("<PmtInf>").length - 1);
	assertTrue(sepa.contains("<NbOfTxs>2</NbOfTxs><CtrlSum>120.00</CtrlSum>"), sepa);
	assertTrue(sepa.contains("<ReqdColltnDt>2026-03-05</ReqdColltnDt>"), sepa);
	assertTrue(sepa.contains("<Id>ES45000B12345678</Id><SchmeNm>"), sepa);
	assertTrue(sepa.contains("<MndtId>M-7</MndtId><DtOfSgntr>2025-01-10</DtOfSgntr>"), sepa);
	assertTrue(sepa.contains("<DbtrAcct><Id><IBAN>ES7620770024003102575766</IBAN>"), sepa);
	List<String> records = Files.readAllLines(c58.toPath(), java.nio.charset.StandardCharsets.ISO_8859_1);
	// Two leading records, one 5670/5676 pair for each of the two effects, then two closing
	// records.
	assertEquals(List.of("5170", "5370", "5670", "5676", "5670", "5676", "5870", "5970"),
		records.stream().map(r -> r.substring(0, 4)).toList());
	for (String r : records) assertEquals(162, r.length());
	// The effect of 100.00 on account 2077 0024 00 3102575766, due on 5 March 2026.
	assertEquals("207700240031025757660000010000", records.get(2).substring(68, 98));
	// The due date is written as ddMMyy.
	assertEquals("050326", records.get(2).substring(154, 160));
	// The closing record holds the total 12000 cents, that is 100.00 + 20.00.
	assertEquals("0000012000", records.get(6).substring(88, 98));
    }

    @Test
    void theReceiptsListingPrintsTheDiscountedReceiptsWithTheirTotals() throws Exception {
	ReceiptsListing report = new ReceiptsListing(context(year), new AccountingParams(year));
	DataRow params = report.getFrame().getParams();
	// F-3 and the 50.50 collection of F-1 stay in situation '0', so only 100,00 + 20,00 = 120,00
	// is listed.
	params.set("FECHAFIN", new XDate(20260331));
	String text = CompanyCreationTest.pdfPages(report, params, year, dir.resolve("recibos.pdf").toFile()).get(0);
	assertTrue(text.contains("TALLERES SUR") && text.contains("CAJA DEL SUR") && text.contains("F-1") && text.contains("F-2"), text);
	assertTrue(text.contains("Total general:") && text.contains("120,00"), text);
	assertTrue(!text.contains("F-3"), text);
    }

    @Test
    void theRemittanceListingPrintsEachRemittanceOfTheBankWithItsKindAndTotal() throws Exception {
	// The expected 130,50 equals TOTALC + TOTPAG + TOTIMP (100 + 20.50 + 10).
	execute("INSERT INTO REMESAS (CODIGO,FECHA,BANCO,TIPO,TOTALC,TOTPAG,TOTIMP) VALUES (2,?,9,'C',100,20.5,10)", new XDate(20260310));
	RemittanceReport report = (RemittanceReport) new ReleaseMenuCatalog().create("INF_REMESASLISTADO", context(year), new AccountingParams(year));
	DataRow params = report.getFrame().getParams();
	params.set("BANCO", 9);
	params.set("TIPO", "C");
	String text = CompanyCreationTest.pdfPages(report, params, year, dir.resolve("remesas.pdf").toFile()).get(0);
	// Rolls back before the assertions, so remittance 2 is gone even when one of them fails.
	year.rollback();
	assertTrue(text.contains("CAJA DEL SUR") && text.contains("Al cobro") && text.contains("130,50"), text);
	assertTrue(!text.contains("Al descuento"), text);
    }

    @Test
    void aRemittanceIsPrintedForTheBankWithItsEffectsAndTotal() throws Exception {
	// The pattern gives null when the catalog entry is not a ReportJob.
	ReportJob report = new ReleaseMenuCatalog().create("INF_REMESABANCO", context(year), new AccountingParams(year)) instanceof ReportJob r ? r : null;
	DataRow params = new DataRow("CODIGO");
	params.set("CODIGO", 1);
	String text = CompanyCreationTest.pdfPages(report, params, year, dir.resolve("remesa.pdf").toFile()).get(0);
	assertTrue(text.contains("Remesa nº 1 de 01/03/2026") && text.contains("CAJA DEL SUR") && text.contains("Al descuento"), text);
	assertTrue(text.contains("F-1") && text.contains("F-2") && text.contains("TALLERES SUR") && text.contains("120,00"), text);
    }

    @Test
    void aReceiptIsPrintedInItsCopiesOnTheReceiptForm() throws Exception {
	// DOCUMENTO F-3 selects only receipt 9, and COPIAS 2 prints it twice on the first page, so the
	// customer name appears twice.
	ReceiptReportState report = new ReceiptReportState(context(year), new AccountingParams(year));
	DataRow params = report.getFrame().getParams();
	params.set("DOCUMENTO", "F-3");
	params.set("COPIAS", 2);
	String text = CompanyCreationTest.pdfPages(report, params, year, dir.resolve("recibo.pdf").toFile()).get(0);
	assertEquals(1, report.printedCount);
	assertEquals(List.of(9), report.helper);
	assertEquals(2, text.split("TALLERES SUR").length - 1, text);
	// EUR comes from currency 2 of customer 7, and "treinta euros" is 30,00 written out in words.
	assertTrue(text.contains("30,00 EUR") && text.contains("treinta euros") && text.contains("15/03/2026"), text);
	assertTrue(text.contains("BANCO DEL NORTE") && text.contains("ES7620770024003102575766"), text);
    }

    @Test
    void chequesDueByTheDateAreCharged() throws Exception {
	ChequesFrame frame = new ChequesFrame(context(year), new AccountingParams(year));
	frame.dialog.reset();
	// As of 15 March, cheque 1 (due 1 March) is charged and note 2 (due 1 April) is not.
	frame.dialog.getParams().set("FECHA", new XDate(20260315));
	frame.dialog.fields.validate();
	frame.dialog.acceptAll();
	assertEquals(List.of("1,true", "2,false"), CompanyCreationTest.rows(year, "SELECT NUMERO,FCARGO FROM TALONARIO ORDER BY NUMERO"));
	// The count in the message matches the single charged document.
	assertEquals("Se han cargado 1 cheques y pagarés.", status.get(status.size() - 1));
    }

    @Test
    void aDishonouredEffectInAnotherCurrencyChargesItsCustomerTheExpensesAtRateOne() throws Exception {
	// As ProcedureRegistry2 registers it.
	XDriver.addProcedure("REMESAS_EF_IMPREC", BillDishonor.class);
	List<String> pending;
	try {
	    // Collection 6 of customer 7, 40.00 at a rate of 2, went at the collection to bank 9 in remittance 3.
	    execute("INSERT INTO COBROS (CODIGO,CLIENTE,DOCUMENTO,FECHADOC,FECHAVEN,FORMAPAGO,CAMBIO,IMPORTE,SITUACION) VALUES (6,7,'F-4',?,?,1,2,40,'2')",
		    new XDate(20260201), new XDate(20260320));
	    execute("INSERT INTO REMESAS (CODIGO,FECHA,BANCO,TIPO) VALUES (3,?,9,'C')", new XDate(20260301));
	    execute("INSERT INTO COBROSREM (REMESA,COBRO,FECHAVEN) VALUES (3,6,?)", new XDate(20260320));
	    // Pending payments start at zero, so the value read back is this charge alone.
	    execute("UPDATE CLIENTES SET PAGOSPDT=0 WHERE CODIGO=7");
	    // Unpaid, with 10.00 of commission and 2.00 of mail that the customer bears: their charge is in the accounting currency.
	    execute("CALL REMESAS_EF_IMPREC (?,?,?,?,?,?)", 6, new java.math.BigDecimal("10.00"), new java.math.BigDecimal("2.00"), null, true,
		    new XDate(20260321));
	    // Read inside the try because the rollback in finally removes the charge.
	    pending = CompanyCreationTest.rows(year, "SELECT PAGOSPDT FROM CLIENTES WHERE CODIGO=7");
	} finally {
	    // Undoes collection 6, remittance 3 and the customer's balance, whether or not the call
	    // succeeded.
	    year.rollback();
	}
	// 10.00 + 2.00 = 12.00 unchanged; applying collection 6's rate of 2 would have given another
	// amount.
	assertEquals(List.of("12.00"), pending);
    }
}
