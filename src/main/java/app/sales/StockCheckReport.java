package app.sales;

import bd4.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.sql.Connection;

import lib.util.XArray;

/**
 * The articles whose stock in a warehouse is not the sum of the stock of their series there
 * (INF_ALM_COMPROBACION), of a warehouse and an article when given.
 */
public class StockCheckReport extends ReportJob {

    public StockCheckReport(AppContext2 context) {
	super(context, "Comprobación de stock de series");
	new Params();
    }

    @Override
    public ReportSection2 createPrintable(Rectangle area, Connection connection, DataRow params) {
	XArray criteria = new XArray();
	criteria.add(params.getValue("ALMACEN"));
	criteria.add(params.getValue("ARTICULO"));
	SQLQuery rows = new SQLQuery(connection, "CALL INF_ALM_COMPROBACION (?)");
	rows.set(1, criteria);
	rows.run();
	return new QueryRowsPage(area, rows);
    }

    /** The warehouse and the article checked. */
    class Params extends ReportFrame {

	Params() {
	    super(StockCheckReport.this);
	    TextField warehouse = new LookupField(3), warehouseName = new TextField(30), article = new TextField(15),
		    articleName = new TextField(30);
	    DataRow params = getParams();
	    params.bind("ALMACEN", warehouse);
	    params.bind("ARTICULO", article);
	    addLookup(warehouse, warehouseName, "ALMACENES", "Almacén");
	    addLookup(article, articleName, "ARTICULOS", "Artículo");
	    FormPanel form = new FormPanel();
	    form.addRow("Almacén:", warehouse, warehouseName);
	    form.addRow("Artículo:", article, articleName);
	    form.addGap(4);
	    form.addRow("Destino:", createOptions(false));
	    getContentPane().add(form);
	}
    }
}
