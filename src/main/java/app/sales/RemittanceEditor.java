package app.sales;

import java.math.BigDecimal;
import java.sql.PreparedStatement;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

import lib.util.ValueField;
import lib.util.ValueHolder;

/** Editor para la cabecera de la remesa.
*/
class RemittanceEditor extends BaseForm {

	private TextField number;
	DateField date;
	private TextField bank;
	private TextField bankName;
	/**
	 * Drives typeLabel in the recalculation below; any other code shows "????????????".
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

		// Remittances cannot be inserted from this editor.
		setInsertEnabled(false);
		setActionEnabled(true);
		setDeleteEnabled(true);

		addRecalculation(() -> {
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
				typeLabel.setText("????????????");
			}
			// totalUnpaid holds TOTPAG and totalCharges holds TOTIMP; the layout labels them
			// 'Pagado' and 'Impagado'.
			BigDecimal tc = totalCollect.getValue();
			BigDecimal tpag = totalUnpaid.getValue();
			BigDecimal ttc = totalCharges.getValue();
			// The total is shown only when all three parts are present, for example 300.00 +
			// 120.00 + 80.00 = 500.00. Otherwise it is cleared.
			if (tc != null && ttc != null && tpag != null) {
				total.setValue(tc.add(tpag).add(ttc));
			}
			else {
				total.setValue((Object) null);
			}

			// Muestra el código del asiento solo si ya se ha definido
			Object n = getDataRow().getValue("ASIENTO");
			if (n == null) {
				accountingEntry.setHorizontalAlignment(SwingConstants.LEFT);
				if (getDataRow().getBoolean("CONTABLE")) {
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
		DataRow r = getDataRow();
		r.addColumn("CODIGO", number);
		r.addColumn("FECHA", date);
		r.addColumn("BANCO", bank);
		r.addColumn("TIPO", type);
		r.addColumn("TOTALC", totalCollect);
		r.addColumn("TOTPAG", totalUnpaid);
		r.addColumn("TOTIMP", totalCharges);
		// ASIENTO and CONTABLE have no field of their own and are read from the data row in the
		// recalculation.
		r.addColumn("ASIENTO");
		r.addColumn("CONTABLE");

		setKey("CODIGO");
		setSort("CODIGO");
		Dictionaries.bind(this, bank, bankName, "BANCOS");

		// Registered fields become read-only, so the date, bank and totals cannot be edited here.
		registerField("FECHA");
		registerField("BANCO");
		registerField("TOTALC");
		registerField("TOTPAG");
		registerField("TOTIMP");
		registerField("CONTABLE");

		DataRow r2 = new DataRow();
		r2.addColumn("CODIGO", number);
		r2.addColumn("COUNT", effectCount);
		addQuery("CODIGO", r2, "QUERY('COUNT INTEGER','SELECT COUNT FROM COBROSREM WHERE REMESA=?')", true);

		setEditable(typeLabel, false);
		setEditable(total, false);
		setEditable(accountingEntry, false);

		remittanceForm.installEnterKey(new JComponent[]{number});
	}

	/** Deshabilita la edición del campo y lo registra por su nombre.
	@param name El nombre del campo.
	*/
	private void registerField(String name) {
		ValueField fld = getDataRow().getField(name);
		// Only component fields can be made non-editable, but every field is registered by name.
		if (fld instanceof JComponent) {
			setEditable((JComponent) fld, false);
		}
		getFields().put(name, fld);
	}

	/** Construye el panel izquierdo.
	*/
	final void buildLayout() {
		GroupPanel header = new GroupPanel();
		header.setBorder(new PanelBorder());
		header.addField("Número:", number);
		header.endRow();
		header.addField("Fecha:", date);
		header.endRow();
		header.addFieldPair("Banco:", bank, bankName);
		// The accounting entry row is shown only in debug mode.
		if (AccountingParams.isDebugMode()) {
			header.endRow();
			header.addField("Asiento:", accountingEntry);
		}

		GroupPanel info = new GroupPanel();
		info.setBorder(new PanelBorder());
		info.addField("Tipo:", typeLabel);
		info.addField("Efectos:", effectCount);

		JLabel totalLabel = new JLabel("Total  remesa:");
		totalLabel.setFont(UiUtil.TITLE_FONT);
		FormPanel totals = new FormPanel();
		totals.setBorder(new PanelBorder());
		totals.addCell("Total al cobro:");
		totals.addCell("  ");
		totals.addCell("Pagado:");
		totals.addCell("  ");
		totals.addCell("Impagado:");
		totals.addCell("  ");
		totals.addCell(totalLabel);
		totals.addCell();
		totals.addCell(totalCollect);
		totals.endRow();
		totals.addCell(totalUnpaid);
		totals.endRow();
		totals.addCell(totalCharges);
		totals.endRow();
		totals.addCell(total);

		BoxPanel bottom = new BoxPanel(false);
		bottom.add(info);
		bottom.add(totals, 1);

		BoxPanel box = new BoxPanel(true);
		box.add(header);
		box.add(bottom);
		// Requires effectsForm to exist, so RemittanceForm calls this only after building both
		// forms.
		box.add(remittanceForm.effectsForm.getTableView(), 1);

		getContentArea().add(box);
	}

	@Override
	public void onDelete() {
		// Deletion is done entirely by the procedure, keyed by remittance number.
		try (PreparedStatement st = getConnection().prepareStatement("CALL REMESAS_DELETE (?)") ) {
			st.setObject(1, number.getObject());
			st.executeUpdate();
		}
		catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	@Override
	public void onAction() {
		// Does nothing when no remittance is loaded; onPrint() uses the same guard.
		if (number.getObject() != null) {
			getAppContext().runReport("RemesasDisco", getDataRow());
		}
	}

	@Override
	public void onPrint() {
		if (number.getObject() != null) {
			getAppContext().printReport("RemesaBanco", getDataRow());
		}
	}

	// Relanza la excepción sin declararla.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The unchecked cast lets checked exceptions escape the overridden methods without being
		// declared.
		throw (T) thrown;
	}
}
