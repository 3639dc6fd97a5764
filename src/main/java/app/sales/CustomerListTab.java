package app.sales;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Read-only list of one table's rows under the customer shown in the contract window's linesTab (or
 * under the record of another master form): the base of its list tabs, which add the columns of their
 * grid.
 */
class CustomerListTab extends FormBase {

	CustomerListTab(ContractWindow parent, String table, String title, String keyColumns) {
		this(parent, parent.linesTab, "CODIGO", table, title, keyColumns);
	}

	/** The rows whose first key columns hold the master's columns (comma separated). */
	CustomerListTab(BaseFrame parent, BaseForm master, String masterColumns, String table, String title, String keyColumns) {
		super(parent, table, title);

		setDeleteEnabled(false);
		setInsertEnabled(false);
		setEditable(false);

		DataRow data = getRow();
		for (String column : keyColumns.split(","))
			data.addColumn(column);
		setKeyColumns(keyColumns);
		setMaster(master, masterColumns);
		createTable(6);
	}

	/** The list of the tab, as its window shows it. */
	JComponent buildListPanel() {
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(getTable(), BorderLayout.CENTER);
		return panel;
	}
}
