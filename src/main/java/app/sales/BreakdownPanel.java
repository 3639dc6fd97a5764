package app.sales;

import java.awt.BorderLayout;
import java.math.BigDecimal;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JPanel;

import lib.util.ValueSource;
import lib.util.XArray;

/**
 * The breakdown of a purchase invoice's bases by account and imputation (CUENTA, NOMBRE,
 * IMPUTACION, I.NOMBRE, IMPORTE), shown for confirmation before the invoice is posted with its
 * accounting entry; new lines take the dialog's counterpart and imputation.
 */
class BreakdownPanel {

	private final DataTable2 table;
	private final DecimalField total = new DecimalField(12, 2);
	private final JPanel panel = new JPanel(new BorderLayout());
	private final ValueSource counterpart, imputation;

	BreakdownPanel(AppContext2 context, AccountingParams company, ValueSource counterpart, ValueSource imputation) {
		this.counterpart = counterpart;
		this.imputation = imputation;
		table = new DataTable2(context);
		table.addColumn("CUENTA", "Cuenta", company.getLevelLimit());
		table.addColumn("NOMBRE", "Nombre", 30);
		table.addColumn("IMPUTACION", "Imp.", 4);
		table.addColumn("I.NOMBRE", "Imputaci\u00f3n", 20);
		table.addDecimalColumn("IMPORTE", "Importe", 12, 2);
		table.finishColumns();
		total.setEnabled(false);
		panel.add(table, BorderLayout.CENTER);
		panel.add(total, BorderLayout.SOUTH);
	}

	void clear() {
		table.clear();
		total.setObject(null);
	}

	/** A line with the table's columns, on the dialog's counterpart and imputation. */
	DataRow newRow() {
		DataRow row = table.newRow();
		row.set("CUENTA", counterpart.getObject());
		row.set("IMPUTACION", imputation.getObject());
		return row;
	}

	void setRows(ArrayList rows) {
		table.setRows(rows);
	}

	void setTotal(BigDecimal sum) {
		total.setObject(sum);
	}

	/** The lines as the invoice's record takes them (CUENTA, IMPUTACION, IMPORTE); null without an accounting entry. */
	XArray getRows(boolean withEntry) {
		if (!withEntry)
			return null;
		XArray rows = new XArray();
		for (int i = 0; i < table.getRowCount(); i++) {
			XArray line = new XArray(3);
			line.add(table.getValueAt(i, "CUENTA"));
			line.add(table.getValueAt(i, "IMPUTACION"));
			line.add(table.getValueAt(i, "IMPORTE"));
			rows.add(line);
		}
		return rows;
	}

	JComponent getTable() {
		return table;
	}

	JComponent getPanel() {
		return panel;
	}
}
