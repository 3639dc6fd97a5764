package app.sales;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Read-only list of one table's rows under the customer shown in the contract window's linesTab: the
 * base of its list tabs, which add the columns of their grid.
 */
class CustomerListTab extends FormBase {

	CustomerListTab(ContractWindow parent, String table, String title, String keyColumns) {
		super(parent, table, title);

		setDeleteEnabled(false);
		setInsertEnabled(false);
		setEditable(false);

		DataRow data = getRow();
		for (String column : keyColumns.split(","))
			data.addColumn(column);
		setKeyColumns(keyColumns);
		setMaster(parent.linesTab, "CODIGO");
		createTable(6);
	}

	/** The list of the tab, as its window shows it. */
	JComponent buildListPanel() {
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(getTable(), BorderLayout.CENTER);
		return panel;
	}
}
