/*
 * Builds the listing of transfer lines. The constructor creates the Params form, which binds its
 * fields to the report's parameter row under FECHAINI, FECHAFIN, ALMSAL, ALMENT and ARTICULO.
 * createPrintable reads those five values in that order into one list and passes it as the single
 * argument of the INF_TRASPASOS call. It then runs the call and pages the rows it returns. Each
 * warehouse field and the article field is a lookup, paired with a field that shows the name it
 * finds.
 */
package app.sales;

import bd4.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.sql.Connection;

import lib.util.XArray;

/**
 * The lines of the transfers between warehouses (INF_TRASPASOS) of a period, from and to the
 * warehouses and of the article given.
 */
public class TransferListReport extends ReportJob {

    public TransferListReport(AppContext2 context) {
	super(context, "Listado de traspasos");
	// The form is built here and its reference is dropped; it receives this report when it is
	// constructed.
	new Params();
    }

    @Override
    public ReportSection2 createPrintable(Rectangle area, Connection connection, DataRow params) {
	XArray criteria = new XArray();
	// The order of the names is the position of each value in the list that the procedure
	// receives.
	for (String name : new String[] { "FECHAINI", "FECHAFIN", "ALMSAL", "ALMENT", "ARTICULO" }) criteria.add(params.getValue(name));
	SQLQuery rows = new SQLQuery(connection, "CALL INF_TRASPASOS (?)");
	rows.set(1, criteria);
	rows.run();
	return new QueryRowsPage(area, rows);
    }

    /** The period, the warehouses and the article of the listing. */
    class Params extends ReportFrame {

	Params() {
	    super(TransferListReport.this);
	    TextField start = new DateField(), end = new DateField(), from = new LookupField(3), fromName = new TextField(30),
		    to = new LookupField(3), toName = new TextField(30), article = new TextField(15), articleName = new TextField(30);
	    DataRow params = getParams();
	    params.bind("FECHAINI", start);
	    params.bind("FECHAFIN", end);
	    params.bind("ALMSAL", from);
	    params.bind("ALMENT", to);
	    params.bind("ARTICULO", article);
	    addLookup(from, fromName, "ALMACENES", "Almacén de salida");
	    addLookup(to, toName, "ALMACENES", "Almacén de entrada");
	    addLookup(article, articleName, "ARTICULOS", "Artículo");
	    FormPanel form = new FormPanel();
	    form.addRow("Fecha inicio:", start);
	    form.append(" Fin:", end);
	    form.addRow("Almacén de salida:", from, fromName);
	    form.addRow("Almacén de entrada:", to, toName);
	    form.addRow("Artículo:", article, articleName);
	    form.addGap(4);
	    form.addRow("Destino:", createOptions(false));
	    getContentPane().add(form);
	}
    }
}
