package app.sales;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Read-only delivery notes (VENALBARANES) of the customer shown in linesTab, on the consumption tab.
 */
class TotalsTab extends FormBase {

	final ContractWindow contract;

	TotalsTab(ContractWindow parent) {
		super(parent, "VENALBARANES", "Albaranes");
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
		table.addDecimalColumn("TOTALBARAN", "Total", 9, 2);
	}

	/** The list of the tab, as its window shows it. */
	JComponent buildListPanel() {
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(getTable(), BorderLayout.CENTER);
		return panel;
	}
}
