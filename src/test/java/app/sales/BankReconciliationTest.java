/*
 * Drives the bank reconciliation on company years made by the program through three paths. The
 * first imports a Norma 43 file through the window's menu. It matches the collection to a journal
 * entry, gives the fee line an account, and finishes the reconciliation, which posts the fee. The
 * second calls the finishing procedure directly on rows inserted by hand to see the line's
 * imputation carried into the posting. The third imports a CSV file through the desktop menu with
 * the import dialog. The dialog tests need a display, and they wait for the file chooser, the
 * question and the options dialog.
 */
package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import bd4.jdbc.EngineConnection;
import lib.util.XDate;

/**
 * The bank reconciliation (FRM_BANCONCIL) on a year made by the program: a Norma 43 statement of two
 * movements is imported; the one that the journal holds takes its entry, the other, given its account,
 * gets its entry when the reconciliation is finished; a CSV statement is imported with the import dialog's presets.
 */
class BankReconciliationTest {

    /**
     * Holds the statement files each test writes.
     */
    @TempDir
    Path dir;

    @Test
    void aStatementIsImportedMatchedAndItsPendingLinePosted() throws Exception {
	// The file chooser and question dialogs need a real display.
	assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
	ProcedureRegistry2.registerProcedures();
	Connection year = CompanyCreationTest.year("GESTBANCONCIL");
	// The account and bank changes are committed together at the commit below.
	year.setAutoCommit(false);
	AccountAssigner accounts = new AccountAssigner();
	accounts.setConnection(year);
	accounts.assign("57200001", "Banco uno");
	accounts.assign("43000001", "Cliente uno");
	accounts.assign("62600001", "Servicios bancarios");
	// Bank 1 gets its ledger account and its entity, branch and account number.
	CompanyCreationTest.execute(year, "UPDATE CONTACTOS SET CUENTA='57200001' WHERE TIPO='B' AND CODIGO=1");
	CompanyCreationTest.execute(year, "UPDATE BANCOS SET ENTIDAD='2100',SUCURSAL='0418',NCUENTA='0200051332' WHERE CODIGO=1");
	year.commit();
	// The customer's collection of 15 January, posted by hand.
	JournalWindow journal = new JournalWindow(CompanyCreationTest.context(year, true), new AccountingParams(year));
	journal.prepareForms();
	// The entry header is saved with its date before its lines are added.
	journal.entryPanel.getRow().set("FECHA", new XDate(20260115));
	journal.entryPanel.save();
	// 121 on the bank account and 121 on the customer's, on opposite sides, forming entry 1.
	JournalWindowTest.line(journal, "57200001", true, "121");
	JournalWindowTest.line(journal, "43000001", false, "121");
	// The bank paid in the collection and charged its fee.
	File statement = dir.resolve("extracto.n43").toFile();
	Files.write(statement.toPath(), List.of(
		"112100041802000513322601012601312000000001000009783BANCO UNO",
		"22    0418260115260115020002000000000121000000000001COBRO CLIENTE",
		"22    0418260120260120040011000000000005000000000002",
		"2301COMISION MANTENIMIENTO",
		"3321000418020005133200001000000000005000000100000000012100200000000111600978"));
	BankingModule window = (BankingModule) new DebugMenuCatalog().create("FRM_BANCONCIL", CompanyCreationTest.context(year, true),
		new AccountingParams(year));
	window.prepareForms();
	// invokeLater is used because the menu opens a modal chooser that would block a waiting call;
	// find then looks up the chooser once it appears.
	EventQueue.invokeLater(() -> window.master.runTask(window.master::showMenu));
	JFileChooser chooser = DesktopStartTest.find(JFileChooser.class);
	EventQueue.invokeAndWait(() -> {
	    chooser.setSelectedFile(statement);
	    chooser.approveSelection();
	});
	// Waits up to about 10 seconds for the import to write the statement header.
	for (int i = 0; i < 200 && CompanyCreationTest.rows(year, "SELECT BANCO FROM BANCONCIL").isEmpty(); i++) Thread.sleep(50);
	// The closing balance is the opening 1000.00 plus the 121 paid in, less the 5 charged:
	// 1116.00.
	assertEquals(List.of("1,01-01-2026,31-01-2026,1000.00,1116.00"),
		CompanyCreationTest.rows(year, "SELECT BANCO,FECHAINI,FECHAFIN,SALDOINI,SALDOFIN FROM BANCONCIL"));
	// Listing the lines matches the paid-in collection with its entry.
	DesktopStartTest.onEdt(() -> {
	    window.entriesPage.getTable().reload();
	    window.entriesPage.load(1, new XDate(20260101), 2);
	    window.entriesPage.getRow().set("CUENTA", "62600001");
	    window.entriesPage.save();
	    return null;
	});
	assertEquals(List.of("1,false,121.00,1,null", "2,true,5.00,null,62600001"),
		CompanyCreationTest.rows(year, "SELECT LINEA,ESDEBE,VALOR,ASIENTO,CUENTA FROM BANCONCILIN"));
	// The menu now asks a question; answering Sí and closing its window finishes the
	// reconciliation.
	EventQueue.invokeLater(() -> window.master.runTask(window.master::showMenu));
	JOptionPane question = DesktopStartTest.find(JOptionPane.class);
	EventQueue.invokeAndWait(() -> {
	    question.setValue("S\u00ed");
	    SwingUtilities.getWindowAncestor(question).dispose();
	});
	for (int i = 0; i < 200 && CompanyCreationTest.rows(year, "SELECT ASIENTO FROM BANCONCILIN WHERE LINEA=2 AND ASIENTO<>NULL").isEmpty(); i++)
	    Thread.sleep(50);
	// Entry 2 charges 5 to the services account and credits 5 to the bank.
	assertEquals(List.of("2,62600001,true,5.00", "2,57200001,false,5.00"),
		CompanyCreationTest.rows(year, "SELECT ASIENTO,CUENTA,ESDEBE,VALOR FROM APUNTES WHERE ASIENTO=2"));
	CompanyCreationTest.main.close();
    }

    @Test
    void aPendingLineIsPostedWithTheImputationChosenForIt() throws Exception {
	// Runs without a display: the header and its pending line are inserted directly, then the
	// finish is called as the procedure.
	ProcedureRegistry2.registerProcedures();
	Connection year = CompanyCreationTest.year("GESTBANIMPU");
	AccountAssigner accounts = new AccountAssigner();
	accounts.setConnection(year);
	accounts.assign("57200001", "Banco uno");
	accounts.assign("62600001", "Servicios bancarios");
	CompanyCreationTest.execute(year, "UPDATE CONTACTOS SET CUENTA='57200001' WHERE TIPO='B' AND CODIGO=1");
	CompanyCreationTest.execute(year, "INSERT INTO IMPUTACIONES (CODIGO,NOMBRE) VALUES ('T1','Tienda')");
	// A period from 0 to -5, the single 5 charge of its line.
	CompanyCreationTest.execute(year, "INSERT INTO BANCONCIL (BANCO,FECHAINI,FECHAFIN,SALDOINI,SALDOFIN) VALUES (1,'2026-01-01','2026-01-31',0,-5)");
	CompanyCreationTest.execute(year, "INSERT INTO BANCONCILIN (BANCO,FECHAINI,LINEA,FECHA,CUENTA,ESDEBE,VALOR,IMPUTACION,REPASO)"
		+ " VALUES (1,'2026-01-01',1,'2026-01-20','62600001',TRUE,5,'T1',FALSE)");
	CompanyCreationTest.execute(year, "CALL BANCO_CONCILIAR ('FINALIZ',1,'2026-01-01')");
	// The charge line keeps the imputation T1 of the reconciliation line, while the bank's
	// counterpart line has none.
	assertEquals(List.of("62600001,T1", "57200001,null"), CompanyCreationTest.rows(year, "SELECT CUENTA,IMPUTACION FROM APUNTES ORDER BY LINEA"));
	CompanyCreationTest.main.close();
    }

    @Test
    void aCsvStatementIsImportedWithTheDialogsPresets() throws Exception {
	assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
	// A whole desktop is started on a new company, so the window is opened through its own menu.
	MenuWindowsTest.companyWithFirstYear("GESTBANCSV");
	EmpresaMenu menu = DesktopStartTest.started("GESTBANCSV");
	File statement = dir.resolve("extracto_mayo.csv").toFile();
	// Semicolon-separated with a header, dates as day/month/year, amounts with a decimal comma and
	// thousands dot, and a quoted concept that holds a semicolon.
	Files.write(statement.toPath(), List.of("fecha;concepto;importe", "04/05/2026;Transferencia recibida;1.250,00",
		"12/05/2026;\"Recibo luz; mayo\";-80,35", "29/05/2026;Comision;-12,50"));
	// A second connection sees what the desktop's import writes.
	try (Connection other = new EngineConnection("jdbc:bd4://" + menu.getDatabase(), "DBA", "SQL")) {
	    CompanyCreationTest.execute(other, "UPDATE CONTACTOS SET CUENTA=? WHERE TIPO='B' AND CODIGO=1", "57200001");
	    // The Men\u00fa of FRM_BANCONCIL: the file chosen, then its dialog with the bank and period typed, the format as preset.
	    BankingModule window = DesktopStartTest.open(menu, "FRM_BANCONCIL", BankingModule.class);
	    EventQueue.invokeLater(() -> window.master.runTask(window.master::showMenu));
	    JFileChooser chooser = DesktopStartTest.find(JFileChooser.class);
	    EventQueue.invokeAndWait(() -> {
		chooser.setSelectedFile(statement);
		chooser.approveSelection();
	    });
	    ImportOptionsDialog options = DesktopStartTest.find(ImportOptionsDialog.class);
	    EventQueue.invokeAndWait(() -> {
		// Bank 1 and the month of May are typed; the format is left as the dialog presets it.
		DesktopStartTest.type(options.yearField, 1);
		DesktopStartTest.type(options.startDateField, new XDate(20260501));
		DesktopStartTest.type(options.endDateField, new XDate(20260531));
		options.pressAccept();
	    });
	    // The import's rows are read uncommitted: wait for the statement's header with its closing balance.
	    List<String> imported = List.of("1,01-05-2026,31-05-2026,0.00,1157.15");
	    String header = "SELECT BANCO,FECHAINI,FECHAFIN,SALDOINI,SALDOFIN FROM BANCONCIL";
	    for (int i = 0; i < 200 && !CompanyCreationTest.rows(other, header).equals(imported); i++) Thread.sleep(50);
	    assertEquals(imported, CompanyCreationTest.rows(other, header));
	    // Negative amounts become debit lines with positive values, the positive one a credit, and
	    // the quoted concept keeps its semicolon.
	    assertEquals(List.of("1,04-05-2026,false,1250.00,Transferencia recibida", "2,12-05-2026,true,80.35,Recibo luz; mayo",
		    "3,29-05-2026,true,12.50,Comision"), CompanyCreationTest.rows(other, "SELECT LINEA,FECHA,ESDEBE,VALOR,OBSERV FROM BANCONCILIN ORDER BY LINEA"));
	} finally {
	    // Whether the test passes or fails, every window is disposed and the desktop's connection
	    // is closed.
	    EventQueue.invokeAndWait(() -> {
		for (java.awt.Window w : java.awt.Window.getWindows()) w.dispose();
	    });
	    if (menu.getConnection() != null) menu.getConnection().close();
	}
    }
}
