/*
 * Defines the order date-lag report for either purchases or sales, chosen by the kind string
 * passed at construction. The kind fixes the title, the series and party tables, and the party
 * label, which the form, the page layout and the row writer all read from this object. Both the
 * print output and the stream output get their rows through runQuery, which calls the same stored
 * procedure as createQuery with the kind as its first value.
 */
package app.sales;

import bd4.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.io.IOException;
import java.sql.Connection;

import lib.util.XArray;

public class OrderDateLagReport extends ReportJob {

    ManagementParams host;

    private final String kind;

    final String seriesTable,
                       partyTable,
                       partyLabel;

    public OrderDateLagReport(AppContext2 n,
                               ManagementParams host,
                               String kind) {

        super(n,titleFor(kind));
        this.host = host;
        this.kind = kind;
        // Only 'Compras' and 'Ventas' are accepted. Any other kind, including null, throws
        // AssertionError before the form is created.
        if("Compras".equals(this.kind)) {
            this.seriesTable = "COMPEDSER";
            this.partyTable = "PROVEEDORES";
            this.partyLabel = "Proveedor";
        }
        else if("Ventas".equals(this.kind)) {
            this.seriesTable = "VENPEDSER";
            this.partyTable = "CLIENTES";
            this.partyLabel = "Cliente";
        }
        else throw new java.lang.AssertionError();
        // Created last because the form's constructor reads host, partyTable, seriesTable and
        // partyLabel, so all of them must already be set.
        new OrderDateLagParams(this);
    }


    /**
     * Static because it runs inside the super call, before any field can be assigned; for that
     * reason it repeats the kind check itself.
     */
    private static String titleFor(String kind) {
        if("Compras".equals(kind))
            return "Compras - Desfase de fecha " +
                   "en recepción de pedidos";
        else if("Ventas".equals(kind))
            return "Ventas - Desfase de fecha " +
                   "en servicio de pedidos";
        else throw new java.lang.AssertionError();
    }


    @Override
    public SQLQuery createQuery(Connection connection,
                                 DataRow params) {

        XArray parameters =
            new XArray();
        // The kind goes first, followed by the values at parameter positions 1 to 7. All of them
        // are packed into the procedure's single placeholder.
        parameters.add(this.kind);
        for(int i = 1;i <= 7;i++)
            parameters.add(params.getValue(i));

        SQLQuery query =
            new SQLQuery(connection,
                "CALL INF_PEDIDOS_DESFASE_FECHA (?)");
        query.set(1,parameters);

        return query;
    }


    SQLQuery runQuery(Connection connection) {

        XArray parameters =
            new XArray();
        // Only the kind is placed in the array here.
        parameters.add(this.kind);

        SQLQuery query =
            new SQLQuery(connection,
                "CALL INF_PEDIDOS_DESFASE_FECHA (?)");
        query.set(1,parameters);
        query.run();

        return query;
    }


    @Override
    public ReportSection2 createPrintable(Rectangle pageFormat,
                                              Connection connection,
                                              DataRow params) {

        return new OrderDateLagLayout(this, pageFormat,
                                          connection, params);
    }


    @Override
    public RowReader createStreamWriter(lib.io.OutputChannel outputStream,
                                               Connection connection,
                                               DataRow params)
                                                   throws IOException {

        return new OrderDateLagRows(this, outputStream,
                                               connection);
    }

}
