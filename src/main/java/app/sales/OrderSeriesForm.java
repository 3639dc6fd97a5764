/*
 * Edits order series records in table VENPEDSER. The constructor first binds the field instances
 * to columns and lookups through BaseForm, then places those same instances in a FormPanel. The
 * format and VAT series codes show their names through lookups on FORVENPED and IVASREP.
 */
package app.sales;

import javax.swing.JComponent;

public class OrderSeriesForm extends BaseFrame {

	private TextField codeField = new TextField(2);
	private TextField nameField = new TextField(30);
	private TextField formatField = new LookupField(2);
	private TextField formatNameField = new TextField(40);
	private TextField vatSeriesField = new TextField(2);
	private TextField vatSeriesNameField = new TextField(30);

	public OrderSeriesForm(AppContext2 context) {
		super(context);
		buildDefinition();
		buildLayout();
	}

	public static TableDefinition createGrid(AppContext2 context) {
		// Unlike the delivery series grid, no columns are added here; the numeric arguments go
		// straight to the TableDefinition constructor.
		return new TableDefinition(context, "Ventas - Series de pedidos", "VENPEDSER", -2, 30);
	}

	private void buildDefinition() {
		BaseForm form = new BaseForm(this, "VENPEDSER", "Ventas - Series de pedidos");
		DataRow row = form.getRow();
		row.bind("CODIGO", codeField);
		row.bind("NOMBRE", nameField);
		row.bind("FORMATO", formatField);
		row.bind("IVASERIE", vatSeriesField);
		form.setKeyColumns("CODIGO");
		// A secondary index over code and name, alongside the CODIGO key set just above.
		form.addIndex("CODIGO,NOMBRE");
		form.addLookup(formatField, formatNameField, "FORVENPED", "Formato");
		form.addLookup(vatSeriesField, vatSeriesNameField, "IVASREP", "Serie de IVA");
		form.setLabel(nameField, "Nombre");
	}

	private void buildLayout() {
		FormPanel panel = new FormPanel();
		panel.addRow("Código:", codeField);
		panel.addRow("Nombre:", nameField);
		panel.addRow("Formato:", formatField, formatNameField);
		panel.addRow("Serie de IVA:", vatSeriesField, vatSeriesNameField);
		panel.append(Icons.EXTENDED);
		// Only the VAT series field is marked, next to the EXTENDED icon appended just above.
		markComponents(new JComponent[]{vatSeriesField});
		getContentPane().add(panel);
	}
}
