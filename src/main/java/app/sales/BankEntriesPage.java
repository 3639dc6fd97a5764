/*
 * Edits the bank movement lines of the reconciliation selected in the parent module's master form.
 * Lines are keyed by bank, start date and line number. The page resolves the account, concept,
 * allocation and bank through lookups, and shows each line's value as Debit or Credit depending on
 * its debit flag. Insert is off and date, debit and credit are locked, so only the remaining
 * fields are edited here. A popup menu runs an amount-based selection report or opens the entry
 * linked to the line.
 */
package app.sales;

import java.awt.EventQueue;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.border.EmptyBorder;

import lib.util.ConstantValue;
import lib.util.ValueSource;
import lib.util.Errors;
import lib.util.ValueHolder;

class BankEntriesPage extends FormBase {

	final BankingModule parent;
	private TextField debit;
	private TextField credit;
	private TextField date;
	private TextField account;
	private TextField accountName;
	private TextField concept;
	private TextField conceptAccount;
	private TextField document;
	private TextField accountCode;
	private TextField accountList;
	private CheckBox reviewMark;
	private TextArea observations;
	private BooleanSelector debitCheck;
	/**
	 * A virtual VALOR field. It writes the value into debit or credit according to debitCheck, and
	 * reads it back from the same side.
	 */
	private ConditionalField amount;
	private ValueSource entryId;
	/**
	 * Set while a table reload is queued, so that rows rendered in the meantime do not queue
	 * another one.
	 */
	private AtomicBoolean busy;
	private PopupMenu menu;


	// ƒconstructor...........................................................

	BankEntriesPage(BankingModule parent) {
		super(parent, "BANCONCILIN", "Apuntes");
		this.parent = parent;
		debit = new DecimalField(10, 2);
		credit = new DecimalField(10, 2);
		date = new DateField();
		account = new AccountCombo(parent.session);
		accountName = new TextField(40);
		concept = new LookupField(3);
		conceptAccount = new TextField(15);
		document = new TextField(20);
		accountCode = new TextField(4);
		accountList = new TextField(30);
		reviewMark = new CheckBox("Marca de repaso");
		observations = new TextArea(3, 3);
		debitCheck = new BooleanSelector();
		amount = new ConditionalField(debitCheck, debit, credit);
		entryId = new ValueHolder();
		busy = new AtomicBoolean();
		setAutoRefresh(true);
		// Lines can be edited but not added from this page.
		setInsertEnabled(false);
		initBindings();
		initTable();
	}


	// ƒinitBindings..........................................................
	/** Mapeado de campos y resolución de la información que se puede obtener
	 * a partir de ellos.
	 */

	private void initBindings() {

		// Mapeado de campos.......................................................................................

		DataRow map = getRow();
		// BANCO, FECHAINI and LINEA have no field. They are filled through the master link set
		// below.
		map.addColumn("BANCO");
		map.addColumn("FECHAINI");
		map.addColumn("LINEA");
		map.bind("FECHA", date);
		map.bind("CUENTA", account);
		map.bind("CONCEP", concept);
		map.bind("DOCUM", document);
		map.bind("ESDEBE", debitCheck);
		map.bind("VALOR", amount);
		map.bind("IMPUTACION", accountCode);
		map.bind("REPASO", reviewMark);
		map.bind("ASIENTO", entryId);
		map.bind("OBSERV", observations);
		setKeyColumns("BANCO,FECHAINI,LINEA");
		// Links the lines to the reconciliation selected in the parent module.
		setMaster(parent.master);

		// Resolución de campos ......................................................................................

		addLookup(concept, conceptAccount, "CONCONT", "Concepto");
		AccountBinder.bind(this, account, accountName, accountCode, "Cuenta");
		addLookup(accountCode, accountList, "IMPUTACIONES", "Imputación");

		// The contact type B marks bank contacts, so both lookups below only match banks.
		ConstantValue bankType = new ConstantValue("B");
		ValueSource bankCode = getRow().getField("BANCO");
		ValueHolder bankAccountName = new ValueHolder();
		DataRow where = new DataRow();
		where.bind("CODIGO", bankCode);
		where.bind("TIPO", bankType);
		// Requires a BANCOS row for the line's bank code.
		addLookup("CODIGO", where, "BANCOS");
		where = new DataRow();
		where.bind("TIPO", bankType);
		where.bind("CODIGO", bankCode);
		where.bind("CUENTA", bankAccountName);
		// Requires the bank contact and reads its CUENTA into a holder that nothing else here
		// uses.
		addLookup("TIPO,CODIGO", where, "CONTACTOS", "Banco");

		// Protección de campos de asignación automática.................................................

		setFieldEnabled(date, false);
		setFieldEnabled(debit, false);
		setFieldEnabled(credit, false);
	}


	// ƒinitTable........................................................................
	/** Configuración de la tabla de apuntes bancarios. */

	private void initTable() {

		CobrosTable table = createTable(7);
		// The first five columns stay fixed when the table scrolls sideways.
		table.setFixedColumns(5);
		table.addColumn("FECHA", "Fecha", "BANCO,FECHAINI,FECHA,LINEA");
		table.addColumn("ASIENTO", "Asiento", 6);
		table.addSeparator(UiUtil.SEPARATOR);
		table.addColumn("CUENTA", "Cuenta", parent.session.getMovementLevel());
		table.addColumn("CONCEP", "", 3);
		table.addColumn(columnOf(conceptAccount), "Concepto", 11);
		table.addColumn("DOCUM", "Documento", 20);
		table.addHiddenColumn("ESDEBE");
		table.addHiddenColumn("VALOR");
		// Debe and Haber split VALOR by ESDEBE. For example, ESDEBE true with VALOR 150.00 shows
		// 150.00 under Debe and nothing under Haber.
		table.addComputedColumn("Debe", 8, 2, (Function<DataRow, Object>) r -> r.getBoolean("ESDEBE") ? r.getValue("VALOR") : null);
		table.addComputedColumn("Haber", 8, 2, (Function<DataRow, Object>) r -> r.getBoolean("ESDEBE") ? null : r.getValue("VALOR"));
		table.addColumn("IMPUTACION", "Impu.", 4);
		// Joins the line's own row in BANCO_CONCILIAR by bank, start date and line, to read its
		// ASIENTO.
		table.addJoin("BANCO_CONCILIAR (BANCO,FECHAINI,LINEA) B");
		table.addHiddenColumn("B.ASIENTO");
		// Shows the review mark. When the joined ASIENTO is true, it also asks for a table reload
		// after rendering.
		table.addComputedColumn("R", (Function<DataRow, Object>) r -> {
			if (r.getBoolean("B.ASIENTO")) scheduleRefresh();
			return r.getValue("REPASO");
		});
	}

	private void scheduleRefresh() {
		// compareAndSet lets only one refresh be queued at a time, however many rows ask for it
		// while rendering. The flag is cleared once refreshView finishes, even if it fails.
		if (busy.compareAndSet(false, true)) EventQueue.invokeLater(() -> {
			try {
				// Reloads the table of the parent's entries page, not a table held by this object.
				parent.entriesPage.getTable().reload();
			} catch (Exception e) {
				// The checked failure is rethrown unchecked, and the finally block below still
				// clears the flag.
				throw Errors.unchecked(e);
			} finally {
				busy.set(false);
			}
		});
	}


	// ƒbuildPanel............................................................

	final JComponent buildPanel() {

		FormPanel topPanel = new FormPanel();
		topPanel.setBorder(new EmptyBorder(0, 2, 0, 2));
		topPanel.addRow("Fecha:", date);
		topPanel.addRow("Cuenta:", account, accountName);
		topPanel.addRow("Debe:", debit);
		topPanel.addRow("Haber:", credit);

		FormPanel bottomPanel = new FormPanel();
		bottomPanel.setBorder(new EmptyBorder(0, 2, 2, 2));
		bottomPanel.addRow("Concepto:", concept, conceptAccount);
		bottomPanel.addRow("Documento:", document);
		bottomPanel.addRow("Imputación:", accountCode, accountList);
		bottomPanel.addRow("", reviewMark, new JLabel(Icons.INFO));
		parent.registerFields(new JComponent[]{reviewMark});

		BoxPanel boxPanel = new BoxPanel(true);
		boxPanel.add(topPanel);
		boxPanel.add(bottomPanel);
		boxPanel.add(observations, 1);

		SplitPane sp = new SplitPane(true, getTable(), boxPanel);
		sp.setResizeWeight(1.0);
		return sp;
	}


	// ƒexecute...............................................................

	@Override
	public void showMenu() throws EOFException, FileNotFoundException, InterruptedIOException, SocketException, SQLException {

		// The menu is built once, on first use, and then reused.
		if (menu == null) {
			menu = new PopupMenu(getContext(), "Conciliaciones bancarias - Menú");
			menu.addItem("Selección de apuntes por importe");
			menu.addItem("Consultar asiento");
		}

		// Consulting the entry is offered only when the line has an ASIENTO.
		menu.setItemEnabled("Consultar asiento", entryId.getObject() != null);
		String option = (String) menu.choose();
		// A null choice means the menu was closed without picking an option.
		if (option == null) return;

		switch (option) {

		case "Selección de apuntes por importe":
			// The value comes from debit or credit according to the debit flag, and is null when
			// the flag is unset.
			Object value = amount.getObject();
			ReportJob job = getContext().getReport("SeleccionApuntes");
			DataRow params = job.getFrame().getParams();
			// The same value is used for both ends, so the report selects entries of exactly this
			// amount.
			params.set("IMPORTEINI", value);
			params.set("IMPORTEFIN", value);
			job.execute();
			break;

		case "Consultar asiento":
			// The entry id is bound rather than copied into the parameters.
			params = new DataRow();
			params.bind("CODIGO", entryId);
			getContext().openForm("ASIENTOS", params);
			break;

		// Any other label would be an option this menu never adds.
		default: throw new AssertionError();
		}
	}


	// ƒisAlwaysEditable......................................................
	/** @return {@code true}
	 */

	@Override
	public boolean isEditable() {
		// The page stays editable whatever the form's general state.
		return true;
	}
}
