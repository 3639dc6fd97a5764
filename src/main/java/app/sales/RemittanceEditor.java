/*
 * Edits the header of a remittance in REMESAS, keyed by CODIGO, and hosts the effects grid in its
 * layout. Records cannot be inserted here; the dates, bank and totals are shown read-only, and
 * deletion goes through a stored procedure. A row listener derives the display-only values (type
 * label, grand total and accounting entry) from the loaded row. The effect count comes from a
 * query join on COBROSREM. buildLayout embeds the effects table, so it has to run after the
 * RemittanceForm has created effectsForm.
 */
package app.sales;

import java.math.BigDecimal;
import java.sql.PreparedStatement;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

import lib.util.ValueSource;
import lib.util.ValueHolder;

/** Editor para la cabecera de la remesa.
*/
class RemittanceEditor extends BaseForm {

	private TextField number;
	/**
	 * Package-visible because DueDateDialog checks new due dates against this remittance date.
	 */
	DateField date;
	private TextField bank;
	private TextField bankName;
	/**
	 * Holds the TIPO code; it is never shown directly, and the row listener turns it into
	 * typeLabel text.
	 */
	private ValueHolder type;	// TIPO: 'C','D','G'
	private TextField typeLabel; // Etiqueta del tipo de operación de remesa
	private LookupField effectCount; // Nº de efectos
	private DecimalField totalCollect;
	private DecimalField totalUnpaid;
	private DecimalField totalCharges;
	private DecimalField total;
	private TextField accountingEntry; // ASIENTO

	final RemittanceForm remittanceForm;

	RemittanceEditor(RemittanceForm form) {
		super(form, "REMESAS", "Remesas");
		this.remittanceForm = form;

		number = new LookupField(6);
		date = new DateField();
		bank = new LookupField(remittanceForm.context.getLevelLimit());
		bankName = new TextField(40);
		type = new ValueHolder();
		typeLabel = new TextField(16);
		effectCount = new LookupField(6);
		totalCollect = new DecimalField(9, 2);
		totalUnpaid = new DecimalField(9, 2);
		totalCharges = new DecimalField(9, 2);
		total = new DecimalField(9, 2);
		accountingEntry = new TextField(6);

		setInsertEnabled(false);
		setMenuEnabled(true);
		setDeleteEnabled(true);

		// The label, total and entry text are recomputed from the current row values every time
		// the listener fires.
		addRowListener(() -> {
			Object tp = type.getObject();
			if (tp == null) {
				typeLabel.setText("");
			}
			else if (tp.equals("C")) {
				typeLabel.setText("Al Cobro");
			}
			else if (tp.equals("D")) {
				typeLabel.setText("Al Descuento");
			}
			else if (tp.equals("G")) {
				typeLabel.setText("Gestión de cobro");
			}
			else {
				// An unknown type code is shown as question marks, not left blank.
				typeLabel.setText("????????????");
			}
			BigDecimal tc = totalCollect.getDecimal();
			BigDecimal tpag = totalUnpaid.getDecimal();
			BigDecimal ttc = totalCharges.getDecimal();
			// The total is shown only when all three parts are present, e.g. 1000.00 + 250.00 +
			// 30.00 = 1280.00; if any of them is null, the field is cleared.
			if (tc != null && ttc != null && tpag != null) {
				total.setObject(tc.add(tpag).add(ttc));
			}
			else {
				total.setObject((Object) null);
			}

			// Muestra el código del asiento solo si ya se ha definido
			Object n = getRow().getValue("ASIENTO");
			// With no entry yet, "?" marks a remittance flagged CONTABLE and blank marks one that
			// is not; an existing entry number is shown right-aligned.
			if (n == null) {
				accountingEntry.setHorizontalAlignment(SwingConstants.LEFT);
				if (getRow().getBoolean("CONTABLE")) {
					accountingEntry.setText("?");
				}
				else {
					accountingEntry.setText("");
				}
			}
			else {
				accountingEntry.setHorizontalAlignment(SwingConstants.RIGHT);
				accountingEntry.setText(n.toString());
			}
		});
		bindFields();
	}

	/** Relacionar los campos con las columnas de la tabla de remesas.
	*/
	private void bindFields() {
		DataRow r = getRow();
		r.bind("CODIGO", number);
		r.bind("FECHA", date);
		r.bind("BANCO", bank);
		r.bind("TIPO", type);
		r.bind("TOTALC", totalCollect);
		r.bind("TOTPAG", totalUnpaid);
		r.bind("TOTIMP", totalCharges);
		// These are read only by the row listener and have no field bound to them.
		r.addColumn("ASIENTO");
		r.addColumn("CONTABLE");

		setKeyColumns("CODIGO");
		addIndex("CODIGO");
		Dictionaries.bind(this, bank, bankName, "BANCOS");

		// These columns become read-only, so the remittance number, registered with the form, is
		// the only header field left editable.
		registerField("FECHA");
		registerField("BANCO");
		registerField("TOTALC");
		registerField("TOTPAG");
		registerField("TOTIMP");
		registerField("CONTABLE");

		DataRow r2 = new DataRow();
		r2.bind("CODIGO", number);
		r2.bind("COUNT", effectCount);
		// Passes CODIGO as the query parameter and shows the resulting COUNT as the number of
		// effects.
		addQueryJoin("CODIGO", r2, "QUERY('COUNT INTEGER','SELECT COUNT FROM COBROSREM WHERE REMESA=?')", true);

		setFieldEnabled(typeLabel, false);
		setFieldEnabled(total, false);
		setFieldEnabled(accountingEntry, false);

		remittanceForm.registerFields(new JComponent[]{number});
	}

	/** Deshabilita la edición del campo y lo registra por su nombre.
	@param name El nombre del campo.
	*/
	private void registerField(String name) {
		// Only a component can be disabled; any other value source is bound again under the same
		// name without change.
		ValueSource fld = getRow().getField(name);
		if (fld instanceof JComponent) {
			setFieldEnabled((JComponent) fld, false);
		}
		getRow().bind(name, fld);
	}

	/** Construye el panel izquierdo.
	*/
	final void buildLayout() {
		FormPanel header = new FormPanel();
		header.setBorder(new PanelBorder());
		header.addRow("Número:", number);
		header.newRow();
		header.addRow("Fecha:", date);
		header.newRow();
		header.addRow("Banco:", bank, bankName);
		// The accounting entry field is added to the layout only in debug mode.
		if (AccountingParams.isDebugMode()) {
			header.newRow();
			header.addRow("Asiento:", accountingEntry);
		}

		FormPanel info = new FormPanel();
		info.setBorder(new PanelBorder());
		info.addRow("Tipo:", typeLabel);
		info.addRow("Efectos:", effectCount);

		JLabel totalLabel = new JLabel("Total  remesa:");
		totalLabel.setFont(UiUtil.TITLE_FONT);
		FormPanel totals = new FormPanel();
		totals.setBorder(new PanelBorder());
		totals.append("Total al cobro:");
		totals.append("  ");
		totals.append("Pagado:");
		totals.append("  ");
		totals.append("Impagado:");
		totals.append("  ");
		totals.append(totalLabel);
		totals.newRow();
		totals.append(totalCollect);
		totals.newRow();
		totals.append(totalUnpaid);
		totals.newRow();
		totals.append(totalCharges);
		totals.newRow();
		totals.append(total);

		BoxPanel bottom = new BoxPanel(false);
		bottom.add(info);
		bottom.add(totals, 1);

		BoxPanel box = new BoxPanel(true);
		box.add(header);
		box.add(bottom);
		box.add(remittanceForm.effectsForm.getTable(), 1);

		getContentPanel().add(box);
	}

	@Override
	public void deleteRecord() {
		// Deletion is passed to REMESAS_DELETE with the remittance number, and any failure is
		// rethrown unchecked.
		try (PreparedStatement st = getConnection().prepareStatement("CALL REMESAS_DELETE (?)") ) {
			st.setObject(1, number.getObject());
			st.executeUpdate();
		}
		catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	@Override
	public void showMenu() {
		// Does nothing when no remittance is loaded; print() uses the same guard.
		if (number.getObject() != null) {
			getContext().openForm("RemesasDisco", getRow());
		}
	}

	@Override
	public void print() {
		// Printing uses the same guard as showMenu and passes the current header row to the
		// report.
		if (number.getObject() != null) {
			getContext().printReport("RemesaBanco", getRow());
		}
	}

	// Relanza la excepción sin declararla.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// Same undeclared rethrow helper as in the other forms, used by deleteRecord.
		throw (T) thrown;
	}
}
