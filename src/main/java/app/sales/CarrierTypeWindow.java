/*
 * Builds a single-form window to maintain the TPORTES table: a code field and a name field, keyed
 * and indexed by code, searchable by name, with inserts allowed.
 */
package app.sales;

import javax.swing.JComponent;

public class CarrierTypeWindow extends BaseFrame {

    public CarrierTypeWindow(AppContext2 session) {
    super(session);
    BaseForm form = new BaseForm(this, "TPORTES",
		"Tipos de portes");
	form.setInsertEnabled(true);
	LookupField code = new LookupField(2);
	TextField name = new TextField(30);
	DataRow t = form.getRow();
	t.bind("CODIGO", code);
	t.bind("NOMBRE", name);
	form.setKeyColumns("CODIGO");
	form.addIndex("CODIGO,NOMBRE");
	form.addSearchColumn("NOMBRE", "Nombre");
	FormPanel panel = new FormPanel();
	panel.addRow("Código:", code);
	panel.addRow("Nombre:", name, Icons.FIELD_MARK);
	registerFields(new JComponent [] {name} );
	getContentPane().add(panel);
    }

    /**
     * Returns the table definition with the same title and table name as the form, and the same 2
     * and 30 that size the code and name fields.
     */
    public static TableDefinition createWindow(AppContext2 session) {
	return new TableDefinition(session, "Tipos de portes",
		"TPORTES", 2, 30);
    }
}
