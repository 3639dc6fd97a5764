package app.sales;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Read-only sales invoices (VENFACTURAS) of the customer shown in linesTab.
 */
class NoticesListTab extends FormBase {

	final ContractWindow contract;

	NoticesListTab(ContractWindow parent) {
		super(parent, "VENFACTURAS", "Facturas");
		contract = parent;

		setDeleteEnabled(false);
		setInsertEnabled(false);
		setEditable(false);

		DataRow data = getRow();
		data.addColumn("CLIENTE");
		data.addColumn("ANYO");
		data.addColumn("SERIE");
		data.addColumn("NUMERO");
		setKeyColumns("CLIENTE,ANYO,SERIE,NUMERO");
		setMaster(contract.linesTab, "CODIGO");

		CobrosTable table = createTable(6);
		table.addColumn("ANYO", "Año", 4, "CLIENTE,ANYO DESC,SERIE,NUMERO DESC");
		table.addColumn("SERIE", "S", 2);
		table.addColumn("NUMERO", "Nº", 6);
		table.addColumn("FECHA", "Fecha", "CLIENTE,FECHA DESC");
	}

	/** The list of the tab, as its window shows it. */
	JComponent buildListPanel() {
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(getTable(), BorderLayout.CENTER);
		return panel;
	}
}
