/*
 * Detail editor for the OPERCLITIPOS table, which holds the classification types of one client of
 * the parent PotentialClientForm. Rows are keyed by CLIENTE and TIPO and linked to the parent's
 * edit form by CODIGO. The type code is looked up in TIPOSCLI for its name, and buildPanel stacks
 * the row table above the detail fields.
 */
package app.sales;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

class ClientTypeEditor extends DetailForm {

private TextField tipoC, nombreC;

final PotentialClientForm parentForm;

ClientTypeEditor(PotentialClientForm form) {
	
super(form, "OPERCLITIPOS", "Clasificación");

parentForm = form;

setStandalone(false);

// formBase reads parentForm, so the field is assigned before this call.
formBase();

}

private void formBase() {

DataRow ficha = getDataRow();

//campos tabla

ficha.addColumn("CLIENTE");

ficha.bind("TIPO", tipoC = new TextField(10));

//clave primaria

setPrimaryKey("CLIENTE,TIPO");

//relaciones

linkParent(parentForm.editForm, "CODIGO");

addLookup(tipoC, nombreC = new TextField(39), "TIPOSCLI","Tipos");

CobrosTable tipos = getTable();

tipos.addColumn("TIPO", "Tipo", 10, "CLIENTE,TIPO");

tipos.addColumn(columnOf(nombreC), "Nombre", 40);

}

final JComponent buildPanel() {

FormPanel detail = new FormPanel();

detail.setBorder(new PanelBorder());

detail.addRow("Tipo:", tipoC, new JLabel(Icons.MARK));

parentForm.markComponents(new JComponent[] { tipoC });

detail.addRow("Nombre:", nombreC);

JPanel main = new JPanel(new BorderLayout());

main.add(getTable(), "Center");

main.add(detail, "South");

return main;

}

}
