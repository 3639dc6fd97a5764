/*
 * Counts sales delivery notes and sums their packages for each day, filtered by optional carrier
 * and date criteria. execute runs one date-sorted query and keeps its statement and cursor open;
 * each nextRow call consumes the run of rows that share the current date, and close releases the
 * statement.
 */
package app.sales;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import bd4.jdbc.Procedure;
import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;
import lib.util.XArray;

/**
 * INF_VENALBENVIOS_FECHA (criteria), as ShipmentDateReport calls it: one row a day with the number
 * of delivery notes (ALBARANES) and their packages (BULTOS), from VENALBARANES. The criteria are
 * (ATRANSPORTE, FECHAINI, FECHAFIN), each ignored when null; null criteria take every note.
 */
public class ReportSalesShipmentsDate extends Procedure
{
    private static final SQLRowType rowType = new SQLRowType();
    static
    {
        rowType.add("FECHA", Types.DATE);
        rowType.add("ALBARANES", Types.INTEGER);
        rowType.add("BULTOS", Types.INTEGER);
    }

    private PreparedStatement statement;
    private ResultSet notes;
    private boolean more;

    @Override
    public void execute(XArray parameters) throws SQLException
    {
        XArray criteria = (XArray) parameters.get(0);
        String[] conditions = { "ATRANSPORTE=?", "FECHA>=?", "FECHA<=?" };
        StringBuilder sql = new StringBuilder("SELECT FECHA,BULTOS FROM VENALBARANES");
        XArray values = new XArray();
        for (int i = 0; criteria != null && i < conditions.length; i++)
            if (criteria.get(i) != null) {
                // The first criterion present opens the WHERE clause, and values keeps the bind
                // order.
                sql.append(values.isEmpty() ? " WHERE " : " AND ").append(conditions[i]);
                values.add(criteria.get(i));
            }
        closeQuietly(statement);
        statement = prepare(sql.append(" ORDER BY FECHA").toString());
        for (int i = 0; i < values.size(); i++)
            statement.setObject(i + 1, values.get(i));
        notes = statement.executeQuery();
        // more says whether the cursor rests on an unread row; an empty result leaves it false, so
        // nextRow returns null at once.
        more = notes.next();
        setRowType(rowType);
    }

    /** Sums the notes of the next date. */
    @Override
    public SQLRow nextRow() throws SQLException
    {
        if (!more)
            return null;
        SQLRow row = newRow();
        Object date = notes.getObject(1);
        int count = 0, packages = 0;
        // Sorting by date makes each day's rows consecutive: rows D1, D1, D2 with 2, 3 and 1
        // packages give D1 with 2 notes and 5 packages, then D2 with 1 note and 1 package.
        while (more && sameValue(date, notes.getObject(1))) {
            count++;
            packages += notes.getInt(2);
            more = notes.next();
        }
        row.set("FECHA", date);
        row.set("ALBARANES", count);
        row.set("BULTOS", packages);
        return row;
    }

    @Override
    public void close()
    {
        closeQuietly(statement);
        statement = null;
    }
}
