package app.sales;

public class DeliverySeriesForm2 extends BaseFrame {

	public DeliverySeriesForm2(MainApplication context) {
		super(context);
		// The form layout is built by SalesSeriesForm for this frame.
		new SalesSeriesForm(this).layoutForm();
	}

	public static TableDefinition createGrid(MainApplication context) {
		TableDefinition grid = new TableDefinition(context, "Ventas - Series de albaranes", "VENSERIES", "CODIGO");
		grid.addShortColumn("CODIGO", " S ", 2, "CODIGO");
		grid.addNameColumn("NOMBRE", "Nombre", 30, "NOMBRE,CODIGO");
		return grid;
	}
}
