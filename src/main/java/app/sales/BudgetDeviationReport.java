/*
 * Defines a landscape report job that creates its parameter form when constructed and supplies
 * three collaborators: a page layout for printing, a row writer for streamed output, and a
 * stored-procedure call for the query. createQuery packs five form values, in a fixed order, into
 * one array that is bound to the procedure's single placeholder. The layout and row writer receive
 * this job, the connection and, for printing, the page rectangle and parameters.
 */
package app.sales;

import bd4.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.io.IOException;
import java.sql.Connection;

import lib.util.XArray;

public class BudgetDeviationReport extends ReportJob {

    public BudgetDeviationReport(AppContext2 n) {

        super(n,"Desviaciones presupuestarias");
        // Landscape orientation; createPrintable passes the page rectangle on to the layout
        // unchanged.
        setPortrait(false);
        // The form is created only for its side effects. The reference is discarded, so any link
        // back to this job comes from the form's own constructor receiving this.
        new BudgetDeviationParams(this);
    }


    @Override
    public ReportSection2 createPrintable(Rectangle pageFormat,
                                              Connection connection,
                                              DataRow params) {

        return new BudgetDeviationLayout(this,pageFormat,connection,params);
    }


    @Override
    public RowReader createStreamWriter(lib.io.OutputChannel outputStream,
                                               Connection connection,
                                               DataRow params)
                                                   throws IOException {

        return new BudgetDeviationRows(this,outputStream,connection);
    }


    @Override
    public SQLQuery createQuery(Connection connection,
                                 DataRow params) {

        // The order of these adds is the order in which the procedure receives the values, so
        // reordering them would shift each value into a different argument.
        XArray parameters =
            new XArray();
        parameters.add(params.getString("PRESANYO"));
        parameters.add(params.getString("PRESSERIE"));
        parameters.add(params.getString("PRESNUMERO"));
        parameters.add(params.getString("PROYECTO"));
        parameters.add(params.getString("ORDEN"));

        SQLQuery query =
            new SQLQuery(connection,
                "CALL INF_PRESUP_DESVIACIONES (?)");
        query.set(1,parameters);

        return query;
    }


    SQLQuery runQuery(Connection connection) {

        SQLQuery query =
            new SQLQuery(connection,
                "CALL INF_PRESUP_DESVIACIONES (?)");
        query.set(1,null);
        query.run();

        return query;
    }

}
