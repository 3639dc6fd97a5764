/*
 * Opens a frame laid out by SalesSeriesForm and defines the VENSERIES grid, keyed on CODIGO, with
 * a code column and a name column.
 */
package app.sales;

public class DeliverySeriesForm2 extends BaseFrame {

	public DeliverySeriesForm2(AppContext2 context) {
		super(context);
		new SalesSeriesForm(this).layoutForm();
	}

	public static TableDefinition createGrid(AppContext2 context) {
		TableDefinition grid = new TableDefinition(context, "Ventas - Series de albaranes", "VENSERIES", "CODIGO");
		grid.addColumn("CODIGO", " S ", 2, "CODIGO");
		grid.addColumn("NOMBRE", "Nombre", 30, "NOMBRE,CODIGO");
		return grid;
	}
}
