/*
 * Builds a warehouse's stock count sheet. Params binds each form field to a named value in the
 * report's params row. createPrintable reads those names back and passes them by position to
 * INF_ALM_RECUENTO, then prints the returned rows as a page.
 */
package app.sales;

import bd4.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.sql.Connection;

/**
 * The stock count sheet of a warehouse (INF_ALM_RECUENTO): the stock of each article, or of each
 * of its series, in the order chosen, to be counted.
 */
public class StockCountReport extends ReportJob {

    public StockCountReport(AppContext2 context) {
	super(context, "Recuento de almacén");
	new Params();
    }

    @Override
    public ReportSection2 createPrintable(Rectangle area, Connection connection, DataRow params) {
	// The ten placeholders are filled through one running index, so the order of the set calls
	// below decides which procedure argument each value reaches.
	SQLQuery rows = new SQLQuery(connection, "CALL INF_ALM_RECUENTO (?,?,?,?,?,?,?,?,?,?)");
	int i = 1;
	// Worked through: ARTINI, ARTFIN, FAMILIA and ALMACEN take arguments 1 to 4, VACIOS 5 and
	// SERIES 6, the first null 7, ORDEN 8, and the last two nulls 9 and 10.
	for (String name : new String[] { "ARTINI", "ARTFIN", "FAMILIA", "ALMACEN" }) rows.set(i++, params.getValue(name));
	rows.set(i++, params.getBoolean("VACIOS"));
	rows.set(i++, params.getBoolean("SERIES"));
	// Neither the series type nor the articles' classification restrict the count.
	rows.set(i++, null);
	rows.set(i++, params.getValue("ORDEN"));
	rows.set(i++, null);
	rows.set(i++, null);
	rows.run();
	return new QueryRowsPage(area, rows);
    }

    /** The warehouse, the articles and the order of the sheet. */
    class Params extends ReportFrame {

	Params() {
	    super(StockCountReport.this);
	    TextField warehouse = new LookupField(3), warehouseName = new TextField(30), family = new TextField(10),
		    familyName = new TextField(30), start = new TextField(15), end = new TextField(15);
	    CheckBox empty = new CheckBox("Incluir artículos sin stock"), series = new CheckBox("Detallar series");
	    ComboBox order = new ComboBox();
	    // The first string is the label shown and the second is the value bound to ORDEN and sent
	    // to the procedure, which is why the default below is CODIGO.
	    order.addOption("Código", "CODIGO");
	    order.addOption("Nombre", "NOMBRE");
	    order.addOption("Ubicación", "UBICACION");
	    DataRow params = getParams();
	    params.bind("ALMACEN", warehouse);
	    params.bind("FAMILIA", family);
	    params.bind("ARTINI", start);
	    params.bind("ARTFIN", end);
	    params.bind("VACIOS", empty);
	    params.bind("SERIES", series);
	    params.bind("ORDEN", order);
	    addLookup(warehouse, warehouseName, "ALMACENES", "Almacén");
	    addLookup(family, familyName, "FAMILIAS", "Familia");
	    // Only the warehouse is marked required; family and both ends of the article range may be
	    // left empty.
	    setRequired(warehouse, "Almacén");
	    setDefault(order, "CODIGO");
	    FormPanel form = new FormPanel();
	    form.addRow("Almacén:", warehouse, warehouseName);
	    form.addRow("Familia:", family, familyName);
	    form.addRow("Artículo inicio:", start);
	    form.append(" Fin:", end);
	    form.addRow("Ordenar por:", order);
	    form.addRow("", empty);
	    form.addRow("", series);
	    form.addGap(4);
	    form.addRow("Destino:", createOptions(false));
	    getContentPane().add(form);
	}
    }
}
