/*
 * Backs a follow-up editor over OPERCLISEG rows keyed by OPERARIO, CLIENTE and LINEA, with
 * clientesForm of the owner Modulo as master through OPERARIO and CODIGO. The constructor binds
 * fields before building the grid. buildPanel then puts the grid and a date/concept/observation
 * panel into a split pane.
 */
package app.sales;

import java.awt.BorderLayout;
import java.util.function.Function;

import javax.swing.JComponent;
import javax.swing.JPanel;

import lib.util.XDate;

class ClienteSeguimientoForm extends FormBase {
	final Modulo parent;

	private TextField fecha = new DateField();
	private TextField segTipo = new TextField(3);
	private TextField concepto = new TextField(21);
	private TextArea observ = new TextArea(2, 2);

	ClienteSeguimientoForm(Modulo owner) {
		super(owner, "OPERCLISEG", "Seguimiento");
		this.parent = owner;
		initFields();
		initGrid();
	}

	private void initFields() {
		DataRow r = getRow();
		// These three key columns are added without any bound field; only SEGTIPO, FECHA and
		// OBSERV are edited on screen.
		r.addColumn("OPERARIO");
		r.addColumn("CLIENTE");
		r.addColumn("LINEA");
		r.bind("SEGTIPO", segTipo);
		r.bind("FECHA", fecha);
		r.bind("OBSERV", observ);
		setKeyColumns("OPERARIO,CLIENTE,LINEA");
		setMaster(this.parent.clientesForm, "OPERARIO,CODIGO");
		addLookup(segTipo, concepto, "SEGTIPOS", "Concepto");
		setDefault(fecha, XDate.CURRENT);
	}

	private void initGrid() {
		CobrosTable table = createTable(7);
		table.setVisibleRows(4);
		// Every sort column is DESC, so the latest FECHA is listed first, and LINEA orders entries
		// with the same date.
		table.addColumn("FECHA", "Fecha", "OPERARIO DESC,CLIENTE DESC,FECHA DESC,LINEA DESC");
		table.addColumn("SEGTIPO", " C. ", 3);
		// OBSERV is kept as a hidden column so the computed Descripción column can read it back
		// from each row and show it in a 15-wide column.
		table.addHiddenColumn("OBSERV");
		table.addComputedColumn("Descripci\u00f3n", 15, (Function<DataRow, Object>) r -> r.getValue("OBSERV"));
	}

	final JComponent buildPanel() {
		FormPanel mainPanel = new FormPanel();
		mainPanel.setBorder(new PanelBorder());
		mainPanel.addRow("Fecha:", fecha);
		mainPanel.append("  Concepto:");
		mainPanel.append(segTipo);
		mainPanel.append(concepto);

		JPanel panel = new JPanel(new BorderLayout());
		panel.add(mainPanel, BorderLayout.NORTH);
		// The observation area is placed CENTER in a BorderLayout, so it takes all the height left
		// below the fixed row of date and concept fields.
		panel.add(observ, BorderLayout.CENTER);

		SplitPane splitPane = new SplitPane(true, getTable(), panel);
		splitPane.setResizeWeight(1);
		return splitPane;
	}

}
