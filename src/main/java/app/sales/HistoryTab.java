package app.sales;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Read-only POS tickets (TICKETS) of the customer shown in linesTab.
 */
class HistoryTab extends FormBase {

	final ContractWindow contract;

	HistoryTab(ContractWindow parent) {
		super(parent, "TICKETS", "Tickets");
		contract = parent;

		setDeleteEnabled(false);
		setInsertEnabled(false);
		setEditable(false);

		DataRow data = getRow();
		data.addColumn("CLIENTE");
		data.addColumn("CODIGO");
		setKeyColumns("CLIENTE,CODIGO");
		setMaster(contract.linesTab, "CODIGO");

		CobrosTable table = createTable(6);
		table.addColumn("CODIGO", "Nº", 8, "CLIENTE,CODIGO DESC");
		table.addColumn("FECHA", "Fecha", "CLIENTE,FECHA DESC");
	}

	/** The list of the tab, as its window shows it. */
	JComponent buildListPanel() {
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(getTable(), BorderLayout.CENTER);
		return panel;
	}
}
