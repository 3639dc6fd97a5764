package app.sales;

import bd4.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.sql.Connection;

import lib.util.XArray;

/**
 * The series with stock that expire by a date (INF_CADUCIDADES), of an article, a family and a
 * warehouse when given.
 */
public class ExpiryReport extends ReportJob {

    public ExpiryReport(AppContext2 context) {
	super(context, "Listado de caducidades");
	new Params();
    }

    @Override
    public ReportSection2 createPrintable(Rectangle area, Connection connection, DataRow params) {
	// The first call gathers the series from the filters; the second one lists them.
	XArray filters = new XArray();
	for (String name : new String[] { "FECHA", "ARTICULO", "FAMILIA", "ALMACEN" }) filters.add(params.getValue(name));
	SQLQuery rows = new SQLQuery(connection, "CALL INF_CADUCIDADES (?)");
	rows.set(1, filters);
	rows.execute();
	rows.set(1, new XArray());
	rows.run();
	return new QueryRowsPage(area, rows);
    }

    /** The date and the filters of the listing. */
    class Params extends ReportFrame {

	Params() {
	    super(ExpiryReport.this);
	    TextField date = new DateField(), article = new TextField(15), articleName = new TextField(30),
		    family = new TextField(10), familyName = new TextField(30), warehouse = new LookupField(3),
		    warehouseName = new TextField(30);
	    DataRow params = getParams();
	    params.bind("FECHA", date);
	    params.bind("ARTICULO", article);
	    params.bind("FAMILIA", family);
	    params.bind("ALMACEN", warehouse);
	    addLookup(article, articleName, "ARTICULOS", "Artículo");
	    addLookup(family, familyName, "FAMILIAS", "Familia");
	    addLookup(warehouse, warehouseName, "ALMACENES", "Almacén");
	    setRequired(date, "Caducidad hasta");
	    FormPanel form = new FormPanel();
	    form.addRow("Caducidad hasta:", date);
	    form.addRow("Artículo:", article, articleName);
	    form.addRow("Familia:", family, familyName);
	    form.addRow("Almacén:", warehouse, warehouseName);
	    form.addGap(4);
	    form.addRow("Destino:", createOptions(false));
	    getContentPane().add(form);
	}
    }
}
