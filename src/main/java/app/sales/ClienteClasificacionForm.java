/*
 * Backs a grid-plus-form editor over OPERCLITIPOS rows, keyed by CLIENTE and TIPO, with TIPO
 * entered through a TIPOSCLI lookup. The constructor reads the owner Modulo's clientesForm as
 * master, so that form must already be set. buildPanel places the grid above the edit row.
 */
package app.sales;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

class ClienteClasificacionForm extends FormBase {
	final Modulo parent;

	private TextField tipo = new TextField(10);
	private TextField nombre = new TextField(39);

	ClienteClasificacionForm(Modulo owner) {
		super(owner, "OPERCLITIPOS", "Clasificaci\u00f3n");
		this.parent = owner;
		initFields();
	}

	private void initFields() {
		DataRow r = getRow();
		// CLIENTE gets a row column but no visible field, yet it is part of the key set two lines
		// below.
		r.addColumn("CLIENTE");
		r.bind("TIPO", tipo);
		setKeyColumns("CLIENTE,TIPO");
		setMaster(this.parent.clientesForm, "CODIGO");
		addLookup(tipo, nombre, "TIPOSCLI", "Tipos");
		CobrosTable table = getTable();
		table.addColumn("TIPO", "Tipo", 10, "CLIENTE,TIPO");
		table.addColumn(columnOf(nombre), "Nombre", 40);
	}

	final JComponent buildPanel() {
		FormPanel panelGroup = new FormPanel();
		panelGroup.setBorder(new PanelBorder());
		panelGroup.addRow("Tipo:", tipo, new JLabel(Icons.ENTER));
		// Of the two fields, only tipo is registered with the owner, next to the ENTER icon.
		parent.registerFields(new JComponent[] { tipo });
		panelGroup.addRow("Nombre:", nombre);

		JPanel panelMain = new JPanel(new BorderLayout());
		panelMain.add(getTable(), BorderLayout.CENTER);
		panelMain.add(panelGroup, BorderLayout.SOUTH);
		return panelMain;
	}

}
