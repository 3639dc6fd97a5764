package app.sales;

import java.sql.SQLException;
import java.sql.Types;

import bd4.jdbc.SQLRowType;
import lib.util.XArray;

/**
 * INF_COMFACTURAS (FECHAINI, FECHAFIN, PROVEEDOR, DESGLOSAR, ORDEN, type codes, type mode), as
 * PurchaseInvoiceList calls it: the purchase invoices received (COMFACTURAS) with the supplier's
 * name and their VAT record (IVAANYO, IVASERIE, IVANUMERO), by supplier and date, or by date
 * when ORDEN is "FECHA". Null criteria are ignored.
 */
public class ReportPurchaseInvoices extends ReportListing
{
    private static final SQLRowType rowType = new SQLRowType();
    static
    {
        rowType.add("PROVEEDOR", Types.INTEGER);
        rowType.add("NOMBREF", Types.CHAR);
        rowType.add("FECHA", Types.DATE);
        rowType.add("NUMERO", Types.CHAR);
        rowType.add("IVAANYO", Types.INTEGER);
        rowType.add("IVASERIE", Types.CHAR);
        rowType.add("IVANUMERO", Types.INTEGER);
        rowType.add("OBSERV", Types.CHAR);
    }

    @Override
    public void execute(XArray parameters) throws SQLException
    {
        StringBuilder sql = new StringBuilder("SELECT PROVEEDOR,X.NOMBREF,FECHA,NUMERO,IVAANYO,IVASERIE,IVANUMERO,OBSERV"
            + " FROM COMFACTURAS,CONTACTOS X WHERE 'P'=X.TIPO AND PROVEEDOR=X.CODIGO");
        where(sql, "FECHA>=?", parameters.get(0));
        where(sql, "FECHA<=?", parameters.get(1));
        where(sql, "PROVEEDOR=?", parameters.get(2));
        open(rowType, sql.append("FECHA".equals(parameters.get(4)) ? " ORDER BY FECHA,PROVEEDOR,NUMERO" : " ORDER BY PROVEEDOR,FECHA,NUMERO"));
    }
}
