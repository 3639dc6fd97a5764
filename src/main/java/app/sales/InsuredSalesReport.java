/*
 * Defines the insured-sales report job. It owns the accounting parameters and the
 * client-classification filter that the dialog, page and row writer all share. It creates its
 * dialog and supplies a printed page or a row stream. Both outputs get their data from buildQuery.
 */
package app.sales;

import bd4.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.io.IOException;
import java.sql.Connection;

import lib.io.OutputChannel;

/** Informe de ventas aseguradas
*/

@SuppressWarnings("serial")
public class InsuredSalesReport extends ReportJob {


    AccountingParams sourceOptions;
    TypeFilter clientClassification;

    public InsuredSalesReport(AppContext2 n, AccountingParams sourceOptions) {
        super(n, "Informe de ventas aseguradas");
        this.sourceOptions = sourceOptions;
        clientClassification = new TypeFilter(n);
        clientClassification.setTypeCount(5);
        clientClassification.setTable("TIPOSCLI");
        // The dialog reads sourceOptions and clientClassification from this object, so it is
        // created only after both are set.
        new InsuredSalesDialog(this);
    }

    @Override
    public ReportSection2 createPrintable(Rectangle rectangle,
      Connection connection, DataRow row) {
        return new InsuredSalesPage(this, rectangle, connection, row);
    }

    @Override
    public RowReader createStreamWriter(OutputChannel writer,
      Connection connection, DataRow row) throws IOException {
        return new InsuredSalesRows(this, writer, connection, row);
    }

    /**
     * Each caller gets its own query, already run. The seven arguments are, in order: date range,
     * insurer, client, detail flag, then the classification mode and selection.
     */
    SQLQuery buildQuery(Connection connection, DataRow row) {
        SQLQuery query = new SQLQuery
          (connection, "CALL INF_VENTAS_ASEGURADAS (?,?,?,?,?,?,?)");
        int index = 1;
        query.set(index++, row.getValue("FECHAINI"));
        query.set(index++, row.getValue("FECHAFIN"));
        query.set(index++, row.getValue("SEGUROCOD"));
        query.set(index++, row.getValue("CLIENTE"));
        query.set(index++, row.getValue("DETALLAR"));
        query.set(index++, clientClassification.getMode());
        query.set(index++, clientClassification.getSelection());
        query.run();
        return query;
    }
}
