package app.sales;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import bd4.jdbc.Procedure;
import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;
import lib.util.XArray;

/**
 * INF_COMFACPRN (PROVEEDOR, FECHA, NUMERO, FORMATO), as PurchaseOfferReport prints a purchase
 * invoice: a first row with the invoice (COMFACTURAS), its supplier's contact and the five VAT
 * slots of its VAT record (IVASOP), then one row for each line (COMALBLIN) of the delivery notes
 * invoiced in it, with its net price, amount and VAT rate.
 */
public class ReportPurchaseInvoicesPrint extends Procedure
{
    private static final String[] CONTACT = { "NOMBREF", "NOMBREC", "DNICIF", "DOMICILIO", "DOMICILIO2", "CPOSTAL", "POBLACION",
                                              "PROVINCIA", "PAIS", "TELEFONO", "EMAIL" };
    private static final SQLRowType rowType = new SQLRowType();
    static
    {
        rowType.add("PROVEEDOR", Types.INTEGER);
        rowType.add("FECHA", Types.DATE);
        rowType.add("NUMERO", Types.CHAR);
        for (String column : CONTACT)
            rowType.add(column, Types.CHAR);
        for (String column : new String[] { "OBSERV", "ARTICULO", "ARTSERIE", "NOMBRE", "MEDIDA" })
            rowType.add(column, Types.CHAR);
        for (String column : new String[] { "DTOCOM", "DTOESP", "DTOPPAG", "PORTES", "EMBALAJES", "PGASFIN", "UNIDADES", "UNICAJA",
                                            "CAJAS", "PRECIO", "DESCUENTO", "NETO", "IMPORTE", "IVAPOR" })
            rowType.add(column, Types.DECIMAL);
        for (int i = 1; i <= 5; i++)
            for (String column : new String[] { "IVABIM", "IVAPOR", "IVAIMP", "RECPOR", "RECIMP" })
                rowType.add(column + i, Types.DECIMAL);
        rowType.add("VENCIMIENTO", Types.DATE);
    }

    private PreparedStatement invoice, lines;
    private ResultSet rows;
    private XArray key;

    @Override
    public void execute(XArray parameters) throws SQLException
    {
        close();
        key = (XArray) parameters.get(0);
        StringBuilder sql = new StringBuilder("SELECT PROVEEDOR,FECHA,NUMERO,DTOCOM,DTOESP,DTOPPAG,PORTES,EMBALAJES,PGASFIN,OBSERV");
        for (String column : CONTACT)
            sql.append(",X.").append(column);
        for (int i = 1; i <= 5; i++)
            sql.append(",I.IVABIM" + i + ",I.IVAPOR" + i + ",I.IVAIMP" + i + ",I.RECPOR" + i + ",I.RECIMP" + i);
        invoice = prepare(sql.append(" FROM COMFACTURAS,CONTACTOS X,IVASOP I WHERE PROVEEDOR=? AND FECHA=? AND NUMERO=?")
            .append(" AND 'P'=X.TIPO AND PROVEEDOR=X.CODIGO AND IVAANYO*=I.ANYO AND IVASERIE*=I.SERIE AND IVANUMERO*=I.NUMERO").toString());
        for (int i = 0; i < 3; i++)
            invoice.setObject(i + 1, key.get(i));
        rows = invoice.executeQuery();
        setRowType(rowType);
    }

    @Override
    public SQLRow nextRow() throws SQLException
    {
        if (rows == null || !rows.next())
            return null;
        SQLRow row = newRow();
        row.set(rows);
        if (lines == null) {
            lines = prepare("SELECT L.ARTICULO,L.ARTSERIE,L.NOMBRE,L.UNIDADES,A.MEDIDA,A.UNICAJA,L.CAJAS,L.PRECIO,L.DESCUENTO,I.PORCENT"
                + " FROM COMALBARANES,COMALBLIN L,ARTICULOS A,IVATIPOS I WHERE PROVEEDOR=L.PROVEEDOR AND FECHA=L.FECHA AND NUMERO=L.NUMERO"
                + " AND L.ARTICULO*=A.CODIGO AND L.TIPOIVA*=I.CODIGO ORDER BY PROVEEDOR,FACFECHA,FACNUMERO INDEX PROVEEDOR=?,FACFECHA=?,FACNUMERO=?");
            for (int i = 0; i < 3; i++)
                lines.setObject(i + 1, key.get(i));
            rows = lines.executeQuery();
        } else {
            BigDecimal units = rows.getBigDecimal("L.UNIDADES"), price = rows.getBigDecimal("L.PRECIO"), discount = rows.getBigDecimal("L.DESCUENTO");
            BigDecimal net = price == null ? null : price.subtract(ReportListing.percent(price, discount == null ? Amounts.ZERO : discount));
            row.set("NETO", net);
            row.set("IMPORTE", net == null || units == null ? null : Amounts.round(units.multiply(net)));
            row.set("IVAPOR", rows.getObject("I.PORCENT"));
        }
        return row;
    }

    @Override
    public void close()
    {
        closeQuietly(invoice);
        closeQuietly(lines);
        invoice = lines = null;
    }
}
