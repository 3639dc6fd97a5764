/*
 * Keeps one bank reconciliation per bank and start date, and hosts the parent's entries page below
 * its header. The menu action depends on the record. On an empty record it imports a bank
 * statement, either Norma 43 lines or a CSV file with options from a shared dialog, through the
 * BANCO_CONCILIAR procedure and loads the row it returns. On a loaded record it asks for
 * confirmation and calls the same procedure to finish the reconciliation. Imports and finishing
 * run through runTask and end with refresh.
 */
package app.sales;

import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.math.BigDecimal;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.swing.JComponent;
import javax.swing.JLabel;

import lib.io.CsvFileInput;
import lib.io.TextFileInput;
import lib.util.ConstantValue;
import lib.util.XArray;
import lib.util.XDate;

class BankReconciliationPage extends BaseForm {

	final BankingModule parent;
	TextField bankCode;
	TextField bankName;
	TextField startDate;
	TextField endDate;
	private TextField startBalance;
	private TextField endBalance;

	// Constructor.............................................................

	BankReconciliationPage(BankingModule parent) {
		super(parent, "BANCONCIL", "Conciliaciones bancarias");
		this.parent = parent;
		bankCode = new LookupField(parent.session.getLevelLimit());
		bankName = new TextField(40);
		startDate = new DateField();
		endDate = new DateField();
		startBalance = new DecimalField(10, 2);
		endBalance = new DecimalField(10, 2);

		setAutoRefresh(true);

		// Mapeado de campos...................................................................................

		setDeleteEnabled(false);
		DataRow map = getRow();
		map.bind("BANCO", bankCode);
		map.bind("FECHAINI", startDate);
		map.bind("FECHAFIN", endDate);
		map.bind("SALDOINI", startBalance);
		map.bind("SALDOFIN", endBalance);
		// A reconciliation is identified by bank and start date. FECHAINI also gets its own index.
		setKeyColumns("BANCO,FECHAINI");
		addIndex("FECHAINI");

		// Resolución de campos de consulta...................................................

		ConstantValue bankType = new ConstantValue("B");
		DataRow where = new DataRow();
		where.bind("CODIGO", bankCode);
		where.bind("TIPO", bankType);
		// Requires a BANCOS row for the bank code.
		addLookup("CODIGO", where, "BANCOS");

		where = new DataRow();
		where.bind("TIPO", bankType);
		where.bind("CODIGO", bankCode);
		where.bind("NOMBREF", bankName);
		// Reads the bank's full name from CONTACTOS, matching type B and the bank code.
		addLookup("TIPO,CODIGO", where, "CONTACTOS", "Banco");

		// The same contact lookup is also joined from BANCO.
		addReverseColumnJoin("CODIGO", where, "BANCOS", "BANCO");

		// Protección de campos de introducción automática...................................

		setFieldEnabled(endDate, false);
		setFieldEnabled(startBalance, false);
		setFieldEnabled(endBalance, false);
	}

	// Construcción del panel principal........................................................................

	final void buildPanel() {

		FormPanel editPanel = new FormPanel();
		editPanel.setBorder(new PanelBorder());
		editPanel.addRow("Banco:", bankCode, bankName);
		editPanel.addRow("Fecha inicio:", startDate);
		editPanel.addRow("Fecha fin:", endDate, new JLabel(Icons.INFO));
		editPanel.addRow("Saldo inicio:", startBalance);
		editPanel.addRow("Saldo fin:", endBalance);
		parent.registerFields(new JComponent[]{startDate});

		getContentPanel().add(editPanel, "North");
		// The entries page's panel fills the rest of the form, below the header.
		getContentPanel().add(parent.entriesPage.buildPanel(), "Center");
	}

	@Override
	public void showMenu() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, SocketException {
		// An empty record can only import a statement. A loaded one can only be finished.
		if (isEmptyRecord()) importFile();
		else finishReconciliation();
	}

	private void importFile() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, SocketException {

		FileChooser dialog = new FileChooser();
		dialog.setTitle("Fichero - Norma 43 / CSV");
		if (!dialog.choose(getContext())) return;

		File file = dialog.getFile();
		// A .csv name in any case goes to the CSV path. Every other file is read as Norma 43.
		if (file.getName().toUpperCase().endsWith(".CSV")) importCsv(file);
		else importNorma43(file);
	}

	private void importNorma43(File file) throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, SocketException {

		runTask(() -> {
			XArray lines = readLines(file);
			// The procedure receives the raw statement lines as one array.
			try (PreparedStatement st = getConnection().prepareStatement("CALL BANCO_CONCILIAR ('INSERT',?)")) {
				st.setObject(1, lines);
				ResultSet rs = st.executeQuery();
				// Only the first row is loaded into both the working and original rows, so the
				// form shows the new reconciliation unchanged.
				rs.next();
				getRow().load(rs);
				getOriginalRow().load(rs);
				markChanged(false);
				refresh();
			}
		});
	}

	private XArray readLines(File file) throws IOException {
		try (TextFileInput input = new TextFileInput(file.getPath(), true)) {
			XArray l = new XArray();
			String line;
			while ((line = input.readLine()) != null && line.length() >= 2) l.add(line);
			return l;
		}
	}

	private void importCsv(File file) throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, SocketException {

		// The dialog is created once and kept by the parent, so it keeps the last options used.
		if (parent.importDialog == null) parent.importDialog = new ImportOptionsDialog(parent);
		parent.importDialog.open();
		if (!parent.importDialog.isAccepted()) return;

		// The options are read here, on the calling thread, before the task runs.
		Integer year = parent.importDialog.yearField.getNumber();
		XDate startDate = parent.importDialog.startDateField.getDate();
		XDate endDate = parent.importDialog.endDateField.getDate();
		BigDecimal balance = parent.importDialog.balanceField.getNumber();
		String delimiter = parent.importDialog.delimiterField.getString();
		String quote = parent.importDialog.quoteField.getString();
		String lineEnd = parent.importDialog.lineEndField.getString();
		String dateFormat = parent.importDialog.dateFormatField.getString();
		boolean frc = parent.importDialog.firstRowCheck.isSelected();

		runTask(() -> {
			XArray lines = readCsv(file, frc, delimiter, quote, lineEnd, dateFormat);
			// The parameter order is year, start date, end date, opening balance, then the lines.
			try (PreparedStatement st = getConnection().prepareStatement("CALL BANCO_CONCILIAR ('INSERT',?,?,?,?,?)")) {
				int col = 1;
				st.setObject(col++, year);
				st.setObject(col++, startDate);
				st.setObject(col++, endDate);
				st.setObject(col++, balance);
				st.setObject(col++, lines);
				ResultSet rs = st.executeQuery();
				rs.next();
				getRow().load(rs);
				getOriginalRow().load(rs);
				markChanged(false);
				refresh();
			}
		});
	}

	private XArray readCsv(File file, boolean frc, String delimiter, String quote, String lineEnd, String dateFormat) throws IOException, SQLException {

		// Delimiter, quote and line end must be one character each, because only the first
		// character is passed on.
		assert delimiter.length() == 1;
		assert quote.length() == 1;
		assert lineEnd.length() == 1;

		XArray lines = new XArray();

		try (CsvFileInput input = new CsvFileInput(file.getPath(), frc, delimiter.charAt(0), quote.charAt(0), lineEnd.charAt(0), dateFormat)) {

			// Moves to the first record before the loop. Each pass then reads one record and
			// advances.
			input.next();
			while (input.hasNext()) {
				XDate mdate = input.readDate();
				String concept = input.readString();
				// Amounts are read with two decimals.
				BigDecimal amount = input.readBigDecimal(2);
				addCsvRow(input, lines, mdate, concept, amount);
				input.next();
			}
		}
		return lines;
	}

	private void addCsvRow(CsvFileInput input, XArray lines, XDate mdate, String concept, BigDecimal amount) throws SQLException {

		// A row without a date or an amount is dropped without an error.
		if (mdate == null || amount == null) return;
		XArray line = new XArray();
		line.add(mdate);
		line.add(concept);
		line.add(amount);
		// Up to three optional columns follow, in order: an account, formatted to the movement
		// level, an integer and a text of at most 20 characters.
		if (input.hasMoreColumns()) {
			String account = input.readString();
			if (account != null) account = AccountBinder.format(parent.session.getMovementLevel(), account);
			line.add(account);
		}
		if (input.hasMoreColumns()) line.add(input.readInteger());
		if (input.hasMoreColumns()) line.add(input.readString(20));
		lines.add(line);
	}

	private void finishReconciliation() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, SocketException {

		// Nothing happens unless the user answers Sí.
		if (!Dialogs.confirm(getContext(), "Conciliaciones bancarias", "¿Desea realizar la conciliación de los apuntes pendientes?", "Sí", "No", Dialogs.QUESTION)) return;

		runTask(() -> {
			// Finishes the reconciliation identified by the shown bank and start date.
			try (PreparedStatement st = getConnection().prepareStatement("CALL BANCO_CONCILIAR ('FINALIZ',?,?)")) {
				st.setObject(1, bankCode.getObject());
				st.setObject(2, startDate.getObject());
				st.executeUpdate();
				refresh();
			}
		});
	}
}
