/*
 * Builds the sales commission listing from invoiced delivery notes. execute registers the grouping
 * and runs one query that joins each note to its invoice, its client's contact and its
 * representative's contact. fill then copies each result row into rowType and works out the
 * commission from the note's total and the rate. The parameters are not read, and the rows come
 * ordered by representative and invoice, which puts each invoice's notes next to each other.
 */
package app.sales;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;
import lib.util.XArray;

/**
 * INF_COMISIONES_VENTAS, as SalesCommissionReport calls it (no arguments): one row for each
 * representative, invoice and commission rate, with the invoiced delivery notes' amount as the
 * base and the commission it earns. REPRESENTANTE comes as "code : name".
 */
public class ReportCommissionSales extends ReportListing
{
    private static final SQLRowType rowType = new SQLRowType();
    static
    {
        rowType.add("REPRESENTANTE", Types.CHAR);
        rowType.add("ANYO", Types.INTEGER);
        rowType.add("SERIE", Types.CHAR);
        rowType.add("NUMERO", Types.INTEGER);
        rowType.add("FECHA", Types.DATE);
        rowType.add("CLIENTE", Types.INTEGER);
        rowType.add("NOMBRE", Types.CHAR);
        rowType.add("BASE", Types.DECIMAL);
        rowType.add("PORCENT", Types.DECIMAL);
        rowType.add("COMISION", Types.DECIMAL);
    }

    @Override
    public void execute(XArray parameters) throws SQLException
    {
        // The keys are the representative, the three invoice columns and COMISION, so notes of one
        // invoice with different rates stay apart; BASE and COMISION are the columns named after
        // them.
        group(new String[] { "REPRESENTANTE", "FACANYO", "FACSERIE", "FACNUMERO", "COMISION" }, "BASE", "COMISION");
        // Only notes with a representative and an invoice year are read; the representative's name
        // comes from the CONTACTOS row of type 'R' with the representative's code.
        open(rowType, "SELECT REPRESENTANTE,R.NOMBREF,FACANYO,FACSERIE,FACNUMERO,F.FECHA,CLIENTE,X.NOMBREF,TOTALBARAN,COMISION"
            + " FROM VENALBARANES,VENFACTURAS F,CLIENTES C,CONTACTOS X,CONTACTOS R"
            + " WHERE REPRESENTANTE<>NULL AND FACANYO<>NULL AND FACANYO=F.ANYO AND FACSERIE=F.SERIE AND FACNUMERO=F.NUMERO"
            + " AND CLIENTE=C.CODIGO AND C.TIPO=X.TIPO AND C.CODIGO=X.CODIGO AND 'R'=R.TIPO AND REPRESENTANTE=R.CODIGO"
            + " ORDER BY REPRESENTANTE,FACANYO,FACSERIE,FACNUMERO");
    }

    @Override
    protected boolean fill(SQLRow row, ResultSet rs) throws SQLException
    {
        // The code and name are joined into one text, so code 12 gives "12 : " followed by the
        // name.
        row.set("REPRESENTANTE", rs.getInt("REPRESENTANTE") + " : " + rs.getString("R.NOMBREF"));
        row.set("ANYO", rs.getObject("FACANYO"));
        row.set("SERIE", rs.getObject("FACSERIE"));
        row.set("NUMERO", rs.getObject("FACNUMERO"));
        row.set("FECHA", rs.getObject("F.FECHA"));
        row.set("NOMBRE", rs.getObject("X.NOMBREF"));
        row.set("BASE", rs.getBigDecimal("TOTALBARAN"));
        row.set("PORCENT", rs.getBigDecimal("COMISION"));
        // PORCENT keeps the rate as read, while COMISION is worked out from TOTALBARAN and that
        // rate.
        row.set("COMISION", percent(rs.getBigDecimal("TOTALBARAN"), rs.getBigDecimal("COMISION")));
        return true;
    }
}
