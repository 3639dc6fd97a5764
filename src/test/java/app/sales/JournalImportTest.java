/*
 * Runs the journal-entry CSV import in two ways and checks what it stores. The first test builds
 * the ledger tables, two accounts under a parent account and a semicolon-separated file of two
 * balanced entries on a fresh database. It creates the import task on the event thread and polls
 * until the task stops, then reads the entries and lines back. The second test drives the running
 * program through the menu and a file chooser. It imports a good file and then one naming an
 * unknown account, checks the refusal message, starts the program again and expects only the good
 * entry to remain.
 */
package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import bd4.jdbc.EngineConnection;
import bd4.jdbc.XDriver;

/**
 * The import of journal entries from a CSV file (PRO_IMPORTARASIENTOS) as its window's task runs it: a good
 * file's entries are kept after a refused file and a restart.
 */
class JournalImportTest {

    @Test
    void eachEntryOfTheFileIsPostedWithItsLines() throws Exception {
	// As ProcedureRegistry2 registers it.
	XDriver.addProcedure("IMPORTAR_ASIENTOS", JournalImporter.class);
	// The tables are created on this connection, and the connection and statement close together
	// when the block ends.
	try (Connection c = new EngineConnection(TestServer.url("IMPASIENTOS"), "DBA", "SQL"); Statement st = c.createStatement()) {
	    // Reuses the posting test's schema: period parameters, accounts with per-period sums,
	    // entry headers and entry lines.
	    JournalPostingTest.createLedger(st);
	    // The import locks these two as well.
	    st.executeUpdate("CREATE TABLE ACUMDIA (FECHA DATE NOT NULL, PRIMARY KEY (FECHA))");
	    st.executeUpdate("CREATE TABLE IMPUTACIONES (CODIGO CHAR(4) NOT NULL, NOMBRE CHAR(30), PRIMARY KEY (CODIGO))");
	    AccountAssigner accounts = new AccountAssigner();
	    accounts.setConnection(c);
	    // The parent row goes in before the assign calls so the sub-account can be linked to it as
	    // its upper account, as the posting test checks through CACUM.
	    st.executeUpdate("INSERT INTO CUENTAS (CODIGO, NOMBRE, NIVEL) VALUES ('4300', 'Clientes', 4)");
	    accounts.assign("43000001", "Cliente uno");
	    accounts.assign("70000001", "Ventas");
	    accounts.close();
	    // Amounts use a decimal comma and D or H sets the side, so the file holds two entries of
	    // two balanced lines: 121,00 and 10,50.
	    File csv = File.createTempFile("asientos", ".csv");
	    // The first line names the columns; the import starts on the second, as every CSV import does.
	    Files.writeString(csv.toPath(), "ASIENTO;FECHA;CUENTA;DH;IMPORTE\n1;15/02/2024;43000001;D;121,00\n1;15/02/2024;70000001;H;121,00\n"
		    + "2;20/02/2024;70000001;D;10,50\n2;20/02/2024;43000001;H;10,50\n");

	    // The cast holds only because the catalog maps this procedure code to a JournalImport
	    // window.
	    JournalImport window = (JournalImport) new DebugMenuCatalog().create("PRO_IMPORTARASIENTOS", TreasuryJobsTest.context(c));
	    window.columnHelper.reset();
	    // A one-element array lets the lambda that runs on the event thread hand the task back to
	    // this thread.
	    DocumentImportTask[] task = new DocumentImportTask[1];
	    // invokeAndWait blocks until the task exists; the constructor's checked exception is
	    // wrapped because a Runnable cannot throw it.
	    EventQueue.invokeAndWait(() -> {
		try {
		    task[0] = new DocumentImportTask(window, csv.getPath());
		} catch (Exception e) {
		    throw new IllegalStateException(e);
		}
	    });
	    // At most 250 polls of 20 ms, about five seconds; the assertions run even if the task is
	    // still busy then.
	    for (int i = 0; i < 250 && task[0].isRunning(); i++) Thread.sleep(20);

	    // Entries come back in code order with equal sides: 121.00 for the first and 10.50 for the
	    // second.
	    assertEquals(List.of("15-02-2024,121.00,121.00", "20-02-2024,10.50,10.50"),
		    CompanyCreationTest.rows(c, "SELECT FECHA,DEBE,HABER FROM ASIENTOS ORDER BY CODIGO"));
	    // Lines keep the file's order within each entry and are numbered from 1; ESDEBE is true
	    // for the D rows.
	    assertEquals(List.of("1,43000001,true", "2,70000001,false", "1,70000001,true", "2,43000001,false"),
		    CompanyCreationTest.rows(c, "SELECT LINEA,CUENTA,ESDEBE FROM APUNTES ORDER BY ASIENTO,LINEA"));
	}
    }

    @Test
    void aGoodImportIsKeptAfterAFailedOneAndARestart() throws Exception {
	assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
	// Only the year's files are needed; the started program opens the year itself.
	CompanyCreationTest.year("GESTIMPGUARDA").close();
	File good = File.createTempFile("asientos", ".csv"), bad = File.createTempFile("asientos", ".csv");
	Files.writeString(good.toPath(), "ASIENTO;FECHA;CUENTA;DH;IMPORTE\n1;15/02/2026;57000000;D;121,00\n1;15/02/2026;70000000;H;121,00\n");
	// The bad file's debit line names an account that does not exist; the message below must quote
	// it.
	Files.writeString(bad.toPath(), "ASIENTO;FECHA;CUENTA;DH;IMPORTE\n1;16/02/2026;9990000001;D;5,00\n1;16/02/2026;57000000;H;5,00\n");
	EmpresaMenu program = DesktopStartTest.started("GESTIMPGUARDA");
	try {
	    for (File file : new File[] { good, bad }) {
		DocumentImportDialog dialog = DesktopStartTest.open(program, "PRO_IMPORTARASIENTOS", DocumentImportDialog.class);
		// invokeLater, because runTask opens a modal chooser and would hold the caller until the
		// chooser closes.
		EventQueue.invokeLater(() -> dialog.runTask(dialog::acceptAll));
		JFileChooser chooser = DesktopStartTest.find(JFileChooser.class);
		EventQueue.invokeAndWait(() -> {
		    chooser.setSelectedFile(file);
		    chooser.approveSelection();
		});
		// The task's window says when it has ended.
		for (int i = 0; i < 200 && DesktopStartTest.onEdt(() -> {
		    List<JLabel> labels = new ArrayList<>();
		    DesktopStartTest.collect(program.getContentPane(), JLabel.class, labels);
		    return labels.stream().noneMatch(l -> l.getText().startsWith("Finalizado"));
		}); i++) Thread.sleep(50);
	    }
	    // The refused file's error, shown once what it left is undone.
	    JOptionPane refused = DesktopStartTest.find(JOptionPane.class);
	    assertTrue(String.valueOf(refused.getMessage()).contains("'9990000001'"), String.valueOf(refused.getMessage()));
	    // The message window is closed so that closing the program is not held up by it.
	    EventQueue.invokeAndWait(() -> SwingUtilities.getWindowAncestor(refused).dispose());
	} finally {
	    DesktopStartTest.close(program);
	}
	// A second start on the same year sees only what the first one kept.
	EmpresaMenu again = DesktopStartTest.started("GESTIMPGUARDA");
	try {
	    // Only entry 1 from the good file remains; the refused file left no entry behind.
	    assertEquals(List.of("1,15-02-2026,121.00,121.00"), CompanyCreationTest.rows(again.getConnection(), "SELECT CODIGO,FECHA,DEBE,HABER FROM ASIENTOS"));
	} finally {
	    DesktopStartTest.close(again);
	}
    }
}
