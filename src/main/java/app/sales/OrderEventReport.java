package app.sales;

import bd4.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.sql.Connection;

import lib.util.XArray;

/**
 * Listado de eventos de pedidos: las líneas pendientes de los pedidos de venta (o de compra) por
 * la fecha y la hora en que se han de servir (INF_PEDLIN_FSERVICIO), en las páginas de
 * OrderEventPages.
 */
public class OrderEventReport extends ReportJob {

    final ManagementParams owner;
    final boolean purchase;
    final FontStyle subjectStyle = FontStyle.NORMAL;
    final TypeFilter articleLabel;
    private DataRow params;

    /** El listado de los pedidos de venta (INF_VENPEDEVENTOS). */
    public OrderEventReport(AppContext2 context, ManagementParams owner) {
	this(context, owner, false);
    }

    OrderEventReport(AppContext2 context, ManagementParams owner, boolean purchase) {
	super(context, (purchase ? "Compras" : "Ventas") + " - Eventos de pedidos");
	this.owner = owner;
	this.purchase = purchase;
	articleLabel = new TypeFilter(context);
	articleLabel.setTable("TIPOSART");
	new OrderEventParams(this);
    }

    @Override
    public ReportSection2 createPrintable(Rectangle paper, Connection connection, DataRow params) {
	this.params = params;
	return new OrderEventPages(this, paper, connection, params);
    }

    /** Las líneas del listado, con los criterios del formulario que se imprime. */
    SQLQuery buildQuery(Connection connection) {
	XArray criteria = new XArray();
	criteria.add(purchase ? "Compras" : "Ventas");
	for (String name : new String[] { "FECHAINI", "FECHAFIN", "ARTICULO", "SUJETO", "ALMACEN" })
	    criteria.add(params.getValue(name));
	criteria.add(articleLabel.getMode());
	criteria.add(articleLabel.getCodes());
	SQLQuery query = new SQLQuery(connection, "CALL INF_PEDLIN_FSERVICIO (?)");
	query.set(1, criteria);
	query.run();
	return query;
    }
}
