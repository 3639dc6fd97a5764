package app.sales;

import javax.swing.JComponent;

public class OrderSeriesForm extends BaseFrame {

	private TextField codeField = new TextField(2);
	private TextField nameField = new TextField(30);
	private TextField formatField = new LookupField(2);
	private TextField formatNameField = new TextField(40);
	private TextField vatSeriesField = new TextField(2);
	private TextField vatSeriesNameField = new TextField(30);

	public OrderSeriesForm(MainApplication context) {
		super(context);
		buildDefinition();
		buildLayout();
	}

	public static TableDefinition createGrid(MainApplication context) {
		TableDefinition grid = new TableDefinition(context, "Ventas - Series de pedidos", "VENPEDSER", -2, 30);
		return grid;
	}

	private void buildDefinition() {
		BaseForm form = new BaseForm(this, "VENPEDSER", "Ventas - Series de pedidos");
		DataRow row = form.getRow();
		row.put("CODIGO", codeField);
		row.put("NOMBRE", nameField);
		row.put("FORMATO", formatField);
		row.put("IVASERIE", vatSeriesField);
		// CODIGO is the only key field, so each series code identifies one row.
		form.setKey("CODIGO");
		form.setOrder("CODIGO,NOMBRE");
		form.addLookup(formatField, formatNameField, "FORVENPED", "Formato");
		form.addLookup(vatSeriesField, vatSeriesNameField, "IVASREP", "Serie de IVA");
		form.setFieldLabel(nameField, "Nombre");
	}

	private void buildLayout() {
		FormPanel panel = new FormPanel();
		panel.addRow("Código:", codeField);
		panel.addRow("Nombre:", nameField);
		panel.addPairRow("Formato:", formatField, formatNameField);
		panel.addPairRow("Serie de IVA:", vatSeriesField, vatSeriesNameField);
		panel.addIcon(Icons.EXTENDED);
		// Only the VAT series field is marked as an extended feature here. The format lookup stays
		// available in every case.
		markExtended(new JComponent[]{vatSeriesField});
		getContentPane().add(panel);
	}
}
