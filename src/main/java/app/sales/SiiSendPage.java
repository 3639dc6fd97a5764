/*
 * Dialog page that sends VAT records and RECC payments to SII. Each tab pairs a series field with
 * a table and works in two steps, chosen by whether that field is enabled. The first accept loads
 * the TRIBPDTENV rows for the series and locks the field. The second accept asks for confirmation
 * and starts a SiiSendTask, while confirm and reset unlock the field and empty the table. The
 * owner's sending flag, set here and cleared by the task, stops a second send from starting while
 * one runs. Under TicketBai the IVA repercutido tab is left out, and tab indices are shifted so
 * the other methods keep the same case numbers.
 */
package app.sales;

import java.awt.BorderLayout;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.function.Function;

import javax.swing.JComponent;
import javax.swing.JPanel;

import lib.util.XArray;

class SiiSendPage extends BaseDialog {
private CheckBox firstSend;
private ComboBox commType;
private TextField repSerie;
private TextField repNumero;
private TextField sopSerie;
private TextField sopNumero;
private TextField pagoSerie;
private TextField pagoNumero;
private TabbedPane	tabs;
final SiiSendFrame owner;

SiiSendPage(SiiSendFrame p) {
	super(p);
	this.owner = p;

	firstSend = new CheckBox("Primer envío");
	commType = new ComboBox(false);
	repSerie = new TextField(2);
	repNumero = new TextField(30);
	sopSerie = new TextField(2);
	sopNumero = new TextField(30);
	pagoSerie = new TextField(2);
	pagoNumero = new TextField(30);
	tabs = new TabbedPane();

	setResizable(true);
	setMaximizable(true);
	bindSeries();
	createTables();
	layoutComponents();
}

private void bindSeries() {
	DataRow row = getParams();
	row.bind("IVASREP", repSerie);
	row.bind("IVASSOP", sopSerie);
	addLookup(repSerie, repNumero, "IVASREP", "Serie de IVA repercutido");
	addLookup(sopSerie, sopNumero, "IVASSOP", "Serie de IVA soportado");
	// pagoSerie uses the same IVASSOP lookup as sopSerie but is not bound to the params row.
	addLookup(pagoSerie, pagoNumero, "IVASSOP", "Serie de IVA soportado");
}

private void createTables() {
	owner.repTable = createTable("IVAREP");
	owner.sopTable = createTable("IVASOP");
	owner.pagoTable = createPagosTable();
}

private CobrosTable createTable(String vatTable) {
	String name = "ANYO,SERIE,NUMERO";
	String group = "TRIBPDTENV,SERIE,FECHAREG,ANYO,NUMERO";
	CobrosTable table = new CobrosTable(9, getConnection(), vatTable, name, 1, true);
	table.addColumn("ANYO", "Año", 4, group);
	table.addColumn("SERIE", "S", 2, group);
	table.addColumn("NUMERO", "Nº", 6);
	table.addColumn("FECHAREG", "Fecha", group);

	// Only IVASOP tables get the contact-type column, and any table name other than IVAREP or
	// IVASOP ends in an AssertionError below.
	if (vatTable.equals("IVASOP"))
		table.addColumn("CONTIP", "T", 1);
	table.addColumn("CONCOD", "Cód.", owner.context.getLevelLimit());
	table.addJoin("CONTIP,CONCOD", "TIPO,CODIGO", "CONTACTOS X");

	if (vatTable.equals("IVAREP"))
		table.addColumn("X.NOMBREF", "Cliente", 30);
	else if (vatTable.equals("IVASOP"))
		table.addColumn("X.NOMBREF", "Sujeto pasivo", 30);
	else
		throw new AssertionError();

	boolean potentialVat = vatTable.equals("IVASOP") && !owner.context.getIvaParams().isFullyDeductible();
	VatRecordForm.addVatColumns(table, potentialVat);

	table.build();
	return table;
}

private CobrosTable createPagosTable() {
	CobrosTable table = new CobrosTable(9, getConnection(), "PAGOSIVA", "PAGO", 1, true);
	String group = "TRIBPDTENV,ANYO,SERIE,NUMERO,PAGO";
	table.addColumn("ANYO", "Año", 4, group);
	table.addColumn("SERIE", "S", 2, group);
	table.addColumn("NUMERO", "Nº", 6, group);
	table.addJoin("PAGO", "CODIGO", "PAGOS P");
	table.addColumn("P.FECHAPAG", " Fecha pago ");

	table.addColumn("P.CONTIP", "T", 1);
	table.addColumn("P.CONCOD", "Cód.", owner.context.getLevelLimit());
	table.addJoin("P.CONTIP,P.CONCOD", "TIPO,CODIGO", "CONTACTOS X");
	table.addColumn("X.NOMBREF", "Sujeto pasivo", 25);

	// These hidden columns are fetched only so that the computed Importe can read them.
	table.addHiddenColumn("P.CAMBIO");
	table.addHiddenColumn("P.IMPORTE");
	// Importe is P.IMPORTE times P.CAMBIO rounded half up to two decimals, so 10.25 × 1.1 = 11.275
	// gives 11.28.
	table.addComputedColumn("Importe", 9, 2, (Function<DataRow, Object>) row ->  {
		BigDecimal cambio = row.getDecimal("P.CAMBIO");
		return row.getDecimal("P.IMPORTE").multiply(cambio).setScale(2, RoundingMode.HALF_UP);
	});

	table.build();
	return table;
}

private void layoutComponents() {
	commType.clear();
	// The option value, A0 or A1, is what accept passes to SiiSendTask as the communication type.
	commType.addOption("Alta de facturas/registro", "A0");
	commType.addOption("Modificación (errores registrales)", "A1");

	FormPanel hp = new FormPanel();
	hp.setBorder(new PanelBorder());
	hp.addRow(firstSend);
	hp.append("   Tipo de comunicación:", commType);
	getContentPane().add(hp, "North");

	// Under TicketBai this tab is not added, and currentTabIndex makes up for the shift.
	if (!owner.context.getIvaParams().isTicketBai())
		tabs.addTab("IVA repercutido", createTab("repercutido", repSerie, repNumero, owner.repTable));

	tabs.addTab("IVA soportado", createTab("soportado", sopSerie, sopNumero, owner.sopTable));
	tabs.addTab("Pagos RECC", createTab("soportado", pagoSerie, pagoNumero, owner.pagoTable));
	getContentPane().add(tabs, "Center");
}

private JComponent createTab(String str, TextField serie, TextField numero, CobrosTable table) {
	FormPanel hp = new FormPanel();
	hp.setBorder(new PanelBorder());
	hp.append("Serie de IVA " + str + ":", serie, numero);
	hp.append(Icons.RUN);
	registerFields(new JComponent[] {serie});

	JPanel p = new JPanel(new BorderLayout());
	p.add(hp, "North");
	p.add(table, "Center");
	// Activating a row opens it for editing through editRecord.
	table.onRowActivated(this::editRecord);
	return p;
}

@Override
public boolean confirm() {
	switch (currentTabIndex()) {
	case 0:
		return validateSerie(repSerie, owner.repTable);
	case 1:
		return validateSerie(sopSerie, owner.sopTable);
	case 2:
		return validateSerie(pagoSerie, owner.pagoTable);
	default:
		throw new AssertionError();
	}
}

/**
 * Returns true while the series field is still editable. Once a load has locked the field, it
 * unlocks it, empties the table, focuses the field and returns false.
 */
private boolean validateSerie(TextField serie, CobrosTable table) {
	if (serie.isEnabled()) {
		return true;
	}
	serie.setEnabled(true);
	table.clear();
	UiUtil.requestFocus(serie);
	return false;
}

@Override
public void accept() throws SQLException {
	switch (currentTabIndex()) {
	case 0:
		sendSeries(repSerie, owner.repTable);
		break;
	case 1:
		sendSeries(sopSerie, owner.sopTable);
		break;
	case 2:
		sendPagos();
		break;
	default:
		throw new AssertionError();
	}
}

/**
 * Throws before any confirmation is shown when the context has no signer.
 */
private void checkCertificate() throws SQLException {
	if (getContext().getSigner() == null) {
		throw new SQLException("No se pueden realizar envíos SII sin certificado digital.");
	}
}

private void sendSeries(TextField serie, CobrosTable table) throws SQLException {
	// First step: load the flagged rows for the series and lock the field, so the next accept
	// sends them.
	if (serie.isEnabled()) {
		markSeriesForSend(serie, table);
		serie.setEnabled(false);
		return;
	}
	// While a send is already running, this accept does nothing.
	if (owner.sending)
		return;
	checkCertificate();

	String tableName = table.getTableName();
	String serieCode = serie.getString();
	int count = table.getSelectedRows().size();
	StringBuilder sb = new StringBuilder();
	sb.append("¿Desea enviar los registros de IVA");
	// Only the rep and sop tables come here, because the pago table goes through sendPagos.
	if (owner.repTable == table)
		sb.append(" repercutido ");
	else if (owner.sopTable == table)
		sb.append(" soportado ");
	else
		throw new AssertionError();

	// With 3 rows selected the text reads "...repercutido seleccionados (3)?", and with none
	// selected and series A it reads "...repercutido pendientes de la serie 'A'?".
	sb.append(count > 0 ? "seleccionados (" + count + ")" : "pendientes");

	if (count == 0 && serieCode != null)
		sb.append(" de la serie '" + serieCode + "'");

	sb.append('?');

	if (Dialogs.confirm(this, "Proceso de envíos SII", sb.toString(), "Sí", "No", Dialogs.QUESTION)) {
		// Set before the task is created; SiiSendTask clears it when the task ends.
		owner.sending = true;
		boolean first = firstSend.isSelected();
		String commTypeVal = (String)commType.getObject();
		SiiSendTask tvp = new SiiSendTask(owner, first, commTypeVal, tableName, serieCode, collectSerieKeys(table));
	}
}

private XArray collectSerieKeys(CobrosTable table) {
	ArrayList rows = table.getSelectedRows();
	XArray keyArr = null;
	if (!rows.isEmpty()) {
		keyArr = new XArray(rows.size());
		for (Object obj : rows) {
			DataRow row = (DataRow)obj;
			// A row with ANYO 10, SERIE B and NUMERO 42 gives "10-B.42".
			keyArr.add(row.getValue("ANYO") + "-" + row.getValue("SERIE") + "." + row.getValue("NUMERO"));
		}
	}
	// Null when no row is selected, which matches the "pendientes" wording in the prompt.
	return keyArr;
}

private void markSeriesForSend(TextField serie, CobrosTable table) {
	String serieCode = serie.getString();
	// The key prefix TRIBPDTENV=true plus the series limits the reload to flagged rows of that
	// series; a null series is set as it is.
	DataRow row = new DataRow("TRIBPDTENV", "SERIE");
	row.set("TRIBPDTENV", Boolean.valueOf(true));
	row.set("SERIE", serieCode);
	table.setKeyPrefix(row);
	table.reload();
}

private void sendPagos() throws SQLException {
String serieCode = pagoSerie.getString();
if (pagoSerie.isEnabled())
	{
	// Only payments that have a payment date are shown, and quotes in the series are doubled, so
	// O'B becomes 'O''B' in the condition.
	String condition = "P.FECHAPAG<>NULL";
	if (serieCode != null)
		condition += (" AND SERIE='" + serieCode.replace("'", "''") + "'");

	// Only TRIBPDTENV is set in the prefix, because the series is applied through the filter
	// instead.
	DataRow row = new DataRow("TRIBPDTENV", "ANYO", "SERIE", "NUMERO", "PAGO");
	row.set("TRIBPDTENV", Boolean.valueOf(true));
	owner.pagoTable.setFilter(condition);
	owner.pagoTable.setKeyPrefix(row);
	owner.pagoTable.reload();
	pagoSerie.setEnabled(false);
	}
	else
	{
	if (owner.sending)
		return;
	checkCertificate();

	int count = owner.pagoTable.getSelectedRows().size();
	StringBuilder sb = new StringBuilder();
	sb.append("¿Desea enviar los pagos ");
	sb.append(count > 0 ? "seleccionados (" + count + ")" : "pendientes");
	sb.append('?');

	if (Dialogs.confirm(this, "Proceso de envíos SII", sb.toString(), "Sí", "No", Dialogs.QUESTION))
		{
		owner.sending = true;
		boolean first = firstSend.isSelected();
		String commTypeVal = (String)commType.getObject();
		// Payments are sent under the table name PAGOSIVA with the PAGO codes of the selected
		// rows, or with null keys when no row is selected.
		SiiSendTask tvp = new SiiSendTask(owner, first, commTypeVal, "PAGOSIVA", serieCode, collectPagoKeys());
		}
	}
}

private XArray collectPagoKeys() {
	ArrayList rows = owner.pagoTable.getSelectedRows();
	XArray keyArr = null;
	if (!rows.isEmpty()) {
		keyArr = new XArray(rows.size());
		for (Object obj : rows) {
			DataRow row = (DataRow)obj;
			keyArr.add(row.getValue("PAGO"));
		}
	}
	return keyArr;
}

@Override
public void reset() {
	owner.repTable.clear();
	owner.sopTable.clear();

	repSerie.setEnabled(true);
	sopSerie.setEnabled(true);
	owner.pagoTable.clear();
	pagoSerie.setEnabled(true);

	switch (currentTabIndex()) {
	case 0:
		UiUtil.requestFocus(repSerie);
		break;
	case 1:
		UiUtil.requestFocus(sopSerie);
		break;
	case 2:
		UiUtil.requestFocus(pagoSerie);
		break;
	default:
		throw new AssertionError();
	}
}

public void editRecord() {
	switch (currentTabIndex()) {
	case 0:
		saveTable(owner.repTable, "IVAREP");
		break;
	case 1:
		saveTable(owner.sopTable, "IVASOP");
		break;
	case 2:
		// The payments tab also opens the IVASOP form, using the payment row.
		saveTable(owner.pagoTable, "IVASOP");
		break;
	default:
		throw new AssertionError();
	}
}

private void saveTable(CobrosTable table, String vatTable) {
	DataRow row = table.getCurrentRow();
	if (row != null)
		getContext().openForm(vatTable, row);
}

private int currentTabIndex() {
	int index = tabs.getSelectedIndex();
	// Under TicketBai the first visible tab is IVA soportado, so index 0 maps to 1 and index 1
	// maps to 2, which keeps the case numbers of the other methods.
	return owner.context.getIvaParams().isTicketBai() ? index + 1 : index;
}

}
