/*
 * Editable follow-up log for a contract. Each entry is keyed by contract and line, sits under the
 * contract panel as master, and records a date, an operator, a concept type and free observations.
 * The fields are bound to the row, and the operator and concept codes resolve their names through
 * lookups. buildPanel places the list above an entry form, with the observations filling the
 * remaining space.
 */
package app.sales;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

import lib.util.XDate;

class ContractFollowUpTab extends FormBase {

	private TextField date = new DateField();
	private TextField operator;
	private TextField operatorName;
	private TextField segmentType;
	private TextField segmentName;
	private TextArea observation;

	final ContractForm contract;

	ContractFollowUpTab(ContractForm parent) {
		super(parent, "CTOSSEGUI", "Seguimiento");
		contract = parent;
		// The operator code width follows the session's level limit, the same value used for the
		// operator table column.
		operator = new LookupField(contract.session.getLevelLimit());
		operatorName = new TextField(40);
		segmentType = new LookupField(3);
		segmentName = new TextField(28);
		observation = new TextArea(2, 2);

		addFilterFields();
		addColumns();
	}

	private void addFilterFields() {
		DataRow data = getRow();
		data.addColumn("CONTRATO");
		data.addColumn("LINEA");
		data.bind("OPERARIO", operator);
		data.bind("FECHA", date);
		data.bind("SEGTIPO", segmentType);
		data.bind("OBSERV", observation);
		setKeyColumns("CONTRATO,LINEA");
		setMaster(contract.contractPanel);
		// New entries default to the current date.
		setDefault(date, XDate.CURRENT);
		setLabel(operator, "Operario");

		Dictionaries.bind(this, operator, operatorName, "OPERARIOS", "Operario");
		addLookup(segmentType, segmentName, "SEGTIPOS", "Concepto");
	}

	private void addColumns() {
		CobrosTable table = getTable();
		table.addColumn("FECHA", "Fecha", "CONTRATO DESC,FECHA DESC,LINEA DESC");
		table.addColumn("OPERARIO", " Operario ", contract.session.getLevelLimit());
		table.addColumn("SEGTIPO", " C. ", 3);
		// OBSERV is fetched as a hidden column and shown through a computed column 40 wide.
		table.addHiddenColumn("OBSERV");
		table.addComputedColumn("Observaciones", 40, row -> row.getValue("OBSERV"));
	}

	final JComponent buildPanel() {
		FormPanel panel = new FormPanel();
		panel.setBorder(new PanelBorder());
		panel.addRow("Fecha:", date);
		panel.addRow("Operario:", operator, operatorName);
		panel.addRow("Concepto:", segmentType, segmentName);

		JPanel bottom = new JPanel(new BorderLayout());
		bottom.add(panel, BorderLayout.NORTH);
		bottom.add(observation, BorderLayout.CENTER);

		SplitPane pane = new SplitPane(true, getTable(), bottom);
		// Resize weight 1 hands all extra space to the table rather than to the entry form.
		pane.setResizeWeight(1);
		return pane;
	}

}
