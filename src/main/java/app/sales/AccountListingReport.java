/*
 * Defines the account listing job. It opens its parameter dialog and creates either a printable
 * section or a row reader for the chosen output. It also builds the query on CUENTAS that turns
 * the DESDE, HASTA, NIVEL and ALFABETICO parameters into a WHERE, ORDER BY and INDEX clause.
 */
package app.sales;

import bd4.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.io.IOException;
import java.sql.Connection;
import java.util.ArrayList;

import lib.io.OutputChannel;

/**
 * Representa un trabajo de informe que imprime el listado de cuentas.
 */
public class AccountListingReport extends ReportJob {

    /**
     * Tamaño de los campos de código de cuenta del diálogo.
     */
    int levelLength;

    public AccountListingReport(AppContext2 context, AccountingParams params) {
        super(context, "Listado de cuentas");
        // Without accounting parameters the dialog's code fields default to four characters.
        levelLength = params == null ? 4 : params.getLevelLimit();

		// The dialog reads levelLength in its constructor, so the field has to be set before this
		// line.
		new AccountListingDialog(this);
    }

    public AccountListingReport(AppContext2 context) {
        this(context, null);
    }

    @Override
    public ReportSection2 createPrintable(Rectangle pageArea, Connection connection,
                                         DataRow parameters) {
        return new AccountListingSection(this, pageArea, connection, parameters);
    }

    @Override
    public RowReader createStreamWriter(OutputChannel streamFactory, Connection connection,
                                             DataRow parameters) throws IOException {
        return new AccountListingReader(this, streamFactory, connection, parameters);
    }

    SQLQuery buildQuery(Connection connection, DataRow parameters) {
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT CODIGO,NOMBRE FROM CUENTAS");

        ArrayList<String> order = new ArrayList<>();
        ArrayList<String> index = new ArrayList<>();

        boolean hasRange = !parameters.isNull("DESDE") || !parameters.isNull("HASTA");

        // Los datos se ordenan primero por nivel, luego por nombre y por
        // último por código.
        if (!parameters.isNull("NIVEL")) {
            // parseInt throws NumberFormatException if the trimmed level text is not a number.
            int level = Integer.parseInt(parameters.getString("NIVEL").trim());
            if (parameters.getBoolean("ALFABETICO") && hasRange) {
                // With alphabetical order and a range, the level becomes a plain WHERE filter and
                // the index holds only the code bounds. Otherwise NIVEL leads the order and its
                // value goes into the index.
                sql.append(" WHERE NIVEL=" + level);
            } else {
                order.add("NIVEL");
                index.add("NIVEL=" + level);
            }
        }

        if (parameters.getBoolean("ALFABETICO")) {
            order.add("NOMBRE");
        }

        // CODIGO is always the last sort key, so the order list is never empty and the ORDER BY
        // clause is always appended.
        order.add("CODIGO");

        // Primera subcuenta y última subcuenta, si las han especificado.
        if (hasRange) {
            if (!parameters.isNull("DESDE")) {
                // Both bounds are strict comparisons, and each value is quoted by quoteLiteral
                // before it is added.
                index.add("CODIGO>" + quoteLiteral(parameters.getString("DESDE")));
            }
            if (!parameters.isNull("HASTA")) {
                index.add("CODIGO<" + quoteLiteral(parameters.getString("HASTA")));
            }
        }

        if (order.size() > 0) {
            sql.append(" ORDER BY " + lib.util.TextUtil.join(order));
            if (index.size() > 0) {
                sql.append(" INDEX " + lib.util.TextUtil.join(index));
            }
        }

        // Obtiene la consulta y la ejecuta
        SQLQuery query = new SQLQuery(connection, sql.toString());
        // The query is run here, so callers receive a query that has already executed.
        query.run();
        return query;
    }

    private static String quoteLiteral(String value) {
        // Doubles embedded single quotes, so the value a'b becomes 'a''b'.
        return "'" + value.replace("'", "''") + "'";
    }
}
