package app.sales;

import bd4.jdbc.SQLQuery;

import java.io.IOException;
import java.sql.Connection;

import lib.io.OutputChannel;

/** The account listing written to a file: a row of code and name for each account read. */
class AccountListingReader extends RowReader {
    private final SQLQuery rows;

    AccountListingReader(AccountListingReport report, OutputChannel out, Connection connection, DataRow parameters)
            throws IOException {
        super(out);
        rows = report.buildQuery(connection, parameters);
        addCell("Código");
        addCell("Nombre");
        endRow();
    }

    @Override
    public boolean nextRow() throws IOException {
        if (!rows.hasNext()) return false;
        addCell(rows.get("CODIGO"));
        addCell(rows.get("NOMBRE"));
        endRow();
        rows.next();
        return true;
    }
}
