package app.sales;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import bd4.jdbc.Procedure;
import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;
import lib.util.XArray;

/**
 * INF_COMFACPRN (PROVEEDOR, FECHA, NUMERO, FORMATO), as PurchaseOfferReport prints a purchase
 * invoice: a first row with the invoice (COMFACTURAS: its discount percentages as XDTOCOM, XDTOESP
 * and XDTOPPAG, its gross BRUTO and the discount amounts DTOCOM, DTOESP and DTOPPAG, negative), its
 * supplier's contact and currency symbol (MONEDA), its VAT record (IVASOP: the five VAT slots, the
 * exempt base, charges, supplies, withholding, rectification and payment method) and the print
 * format (FORCOMFAC as F.*, its logo L.IMAGEN and letterhead M.*), amounts never null; then one row
 * for each line (COMALBLIN) of the delivery notes invoiced in it, with its net price, amount and
 * VAT rate.
 */
public class ReportPurchaseInvoicesPrint extends Procedure
{
    private static final String[] CONTACT = { "NOMBREF", "NOMBREC", "DNICIF", "DOMICILIO", "DOMICILIO2", "CPOSTAL", "POBLACION",
                                              "PROVINCIA", "PAIS", "TELEFONO1>TELEFONO", "EMAIL" };
    private static final String AMOUNTS = "XDTOCOM,DTOCOM,XDTOESP,DTOESP,XDTOPPAG,DTOPPAG,PORTES,EMBALAJES,PGASFIN,GASTOSF,SUPLIDOS,"
        + "RETBASE,RETPOR,RETIMP,BASEEX,BRUTO";
    private static final String F_BITS = "XDNICIF,XRECTIF,XARTICULO,XARTSERIE,XCAJAS,XUNIDADES,XMEDIDA,XPRECIO,XDESCUENTO,XIVAPOR,"
        + "XDTOCOM,XDTOESP,XDTOPPAG,XFPOBSERV,XTITULO,PAUTADO,AHORRAR,COMADECIMAL,DUPLEX";
    private static final String F_CHARS = "FACTURA,FECHA,DNICIF,PAGINA,RECTIFD,RECTIFM,ARTICULO,ARTSERIE,CONCEPTO,CAJAS,UNIDADES,MEDIDA,"
        + "PRECIO,DESCUENTO,IMPORTE,IVAPOR,SUBTOTAL,BRUTO,DTOCOM,DTOESP,DTOPPAG,GASTOSF,PORTES,SUPLIDOS,EMBALAJES,BASE,"
        + "IVAIMP,RECPOR,RECIMP,RETBASE,RETPOR,RETIMP,TOTALBRUTO,TOTALNETO,TOTAL,TITULO,COPIA,LENGUAJE,FFECHA,FONTOBSERV,OBSERV,PIE1,PIE2";
    private static final SQLRowType rowType = new SQLRowType();
    static
    {
        rowType.add("PROVEEDOR", Types.INTEGER);
        rowType.add("FECHA", Types.DATE);
        for (String column : ("NUMERO,NOMBREF,NOMBREC,DNICIF,DOMICILIO,DOMICILIO2,CPOSTAL,POBLACION,PROVINCIA,PAIS,TELEFONO,EMAIL,"
                              + "MONEDA,RECTIFD,RECTIFM,FORMAPAGO,FPOBSERV,OBSERV,ARTICULO,ARTSERIE,NOMBRE,MEDIDA,M.MEMBRETN,M.MEMBRETR").split(","))
            rowType.add(column, Types.CHAR);
        for (String column : (AMOUNTS + ",UNIDADES,UNICAJA,PRECIO,DESCUENTO,DTO1,DTO2,DTO3,NETO,IMPORTE,IVAPOR").split(","))
            rowType.add(column, Types.DECIMAL);
        rowType.add("CAJAS", Types.INTEGER);
        for (int i = 1; i <= 5; i++)
            for (String column : new String[] { "IVABIM", "IVAPOR", "IVAIMP", "RECPOR", "RECIMP" })
                rowType.add(column + i, Types.DECIMAL);
        rowType.add("VENCIMIENTO", Types.DATE);
        rowType.add("L.IMAGEN", Types.LONGVARBINARY);
        for (String column : F_BITS.split(","))
            rowType.add("F." + column, Types.BIT);
        for (String column : F_CHARS.split(","))
            rowType.add("F." + column, Types.CHAR);
        for (String column : "PAGMARSUP,PAGMARIZQ,PAGMARINF,PAGMARDER,LOGOTIPO,MEMBRETE".split(","))
            rowType.add("F." + column, Types.INTEGER);
    }

    private Iterator<SQLRow> result;

    @Override
    public void execute(XArray parameters) throws SQLException
    {
        XArray key = (XArray) parameters.get(0);
        setRowType(rowType);
        List<SQLRow> rows = new ArrayList<>();
        SQLRow header = newRow();
        if (copy(header, "SELECT * FROM COMFACTURAS WHERE PROVEEDOR=? AND FECHA=? AND NUMERO=?", "",
                 "PROVEEDOR,FECHA,NUMERO,DTOCOM>XDTOCOM,DTOESP>XDTOESP,DTOPPAG>XDTOPPAG,PORTES,EMBALAJES,PGASFIN,OBSERV",
                 key.get(0), key.get(1), key.get(2))) {
            addInvoiceValues(header, key);
            rows.add(header);
            try (PreparedStatement lines = prepare("SELECT L.ARTICULO,L.ARTSERIE,L.NOMBRE,L.UNIDADES,A.MEDIDA,A.UNICAJA,L.CAJAS,L.PRECIO,"
                     + "L.DESCUENTO,L.DTO1,L.DTO2,L.DTO3,I.PORCENT FROM COMALBARANES,COMALBLIN L,ARTICULOS A,IVATIPOS I"
                     + " WHERE PROVEEDOR=L.PROVEEDOR AND FECHA=L.FECHA AND NUMERO=L.NUMERO AND L.ARTICULO*=A.CODIGO AND L.TIPOIVA*=I.CODIGO"
                     + " ORDER BY PROVEEDOR,FACFECHA,FACNUMERO INDEX PROVEEDOR=?,FACFECHA=?,FACNUMERO=?")) {
                for (int i = 0; i < 3; i++)
                    lines.setObject(i + 1, key.get(i));
                try (ResultSet rs = lines.executeQuery()) {
                    while (rs.next()) {
                        SQLRow row = newRow();
                        row.set(rs);
                        BigDecimal units = row.getBigDecimal("UNIDADES"), price = row.getBigDecimal("PRECIO"), discount = row.getBigDecimal("DESCUENTO");
                        BigDecimal net = price == null ? null : price.subtract(ReportListing.percent(price, discount == null ? Amounts.ZERO : discount));
                        row.set("NETO", net);
                        row.set("IMPORTE", net == null || units == null ? null : Amounts.round(units.multiply(net)));
                        row.set("IVAPOR", rs, "I.PORCENT");
                        rows.add(row);
                    }
                }
            }
        }
        result = rows.iterator();
    }

    /**
     * Adds to the invoice's row its gross and discount amounts (the sums of its exempt and five VAT slots), its supplier's
     * contact and currency, its VAT record with the payment method, and the print format with its logo and letterhead.
     */
    private void addInvoiceValues(SQLRow row, XArray key) throws SQLException
    {
        try (PreparedStatement st = prepare("SELECT * FROM COMFACTURAS WHERE PROVEEDOR=? AND FECHA=? AND NUMERO=?")) {
            for (int i = 0; i < 3; i++)
                st.setObject(i + 1, key.get(i));
            try (ResultSet rs = st.executeQuery()) {
                rs.next();
                String[][] sums = { { "BRUTO", "BRUTO" }, { "DTOCOM", "IDCOM" }, { "DTOESP", "IDESP" }, { "DTOPPAG", "IDPPAG" } };
                for (String[] sum : sums) {
                    BigDecimal total = Amounts.ZERO;
                    for (String slot : new String[] { "X", "1", "2", "3", "4", "5" }) {
                        BigDecimal amount = rs.getBigDecimal(sum[1] + slot);
                        if (amount != null)
                            total = total.add(amount);
                    }
                    row.set(sum[0], sum[0].equals("BRUTO") ? total : total.negate());
                }
                copy(row, "SELECT * FROM CONTACTOS WHERE TIPO='P' AND CODIGO=?", "", String.join(",", CONTACT), row.get("PROVEEDOR"));
                Object currency = value("SELECT MONEDA FROM PROVEEDORES WHERE CODIGO=?", row.get("PROVEEDOR"));
                copy(row, "SELECT * FROM MONEDAS WHERE CODIGO=?", "", "SIMBOLO>MONEDA", currency);
                StringBuilder vat = new StringBuilder("BASEEX,GASTOSF,SUPLIDOS,BASERET>RETBASE,PORRET>RETPOR,IMPRET>RETIMP,RECTIFD,RECTIFM");
                for (int i = 1; i <= 5; i++)
                    vat.append(",IVABIM" + i + ",IVAPOR" + i + ",IVAIMP" + i + ",RECPOR" + i + ",RECIMP" + i);
                Object[] record = { rs.getObject("IVAANYO"), rs.getObject("IVASERIE"), rs.getObject("IVANUMERO") };
                copy(row, "SELECT * FROM IVASOP WHERE ANYO=? AND SERIE=? AND NUMERO=?", "", vat.toString(), record);
                Object payment = value("SELECT FORMAPAGO FROM IVASOP WHERE ANYO=? AND SERIE=? AND NUMERO=?", record);
                copy(row, "SELECT * FROM FORMASPAGO WHERE CODIGO=?", "", "NOMBRE>FORMAPAGO,OBSERV>FPOBSERV", payment);
            }
        }
        for (String column : AMOUNTS.split(","))
            if (row.get(column) == null)
                row.set(column, Amounts.ZERO);
        for (int i = 1; i <= 5; i++)
            for (String column : new String[] { "IVABIM", "IVAPOR", "IVAIMP", "RECPOR", "RECIMP" })
                if (row.get(column + i) == null)
                    row.set(column + i, Amounts.ZERO);
        copy(row, "SELECT * FROM FORCOMFAC WHERE CODIGO=?", "F.", null, key.get(3));
        copy(row, "SELECT * FROM LOGOTIPOS WHERE CODIGO=?", "L.", "IMAGEN", row.get("F.LOGOTIPO"));
        copy(row, "SELECT * FROM MEMBRETES WHERE CODIGO=?", "M.", "MEMBRETN,MEMBRETR", row.get("F.MEMBRETE"));
    }

    /**
     * Copies columns of the first row the query finds: those named in columns (a source name, or source&gt;target), or
     * with columns null every one the row type holds; targets without '&gt;' take the prefix. Nothing when a key is null.
     * Returns whether a row was found.
     */
    private boolean copy(SQLRow row, String sql, String prefix, String columns, Object... keys) throws SQLException
    {
        for (Object key : keys)
            if (key == null)
                return false;
        try (PreparedStatement st = prepare(sql)) {
            for (int i = 0; i < keys.length; i++)
                st.setObject(i + 1, keys[i]);
            try (ResultSet rs = st.executeQuery()) {
                if (!rs.next())
                    return false;
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    String label = rs.getMetaData().getColumnLabel(i), target = prefix + label;
                    if (columns != null) {
                        target = null;
                        for (String pair : columns.split(","))
                            if (pair.split(">")[0].equals(label))
                                target = pair.contains(">") ? pair.split(">")[1] : prefix + label;
                    }
                    if (target != null && rowType.contains(target))
                        row.set(target, rs.getObject(i));
                }
                return true;
            }
        }
    }

    /** The first column of the first row the query finds, or null (also when a key is null). */
    private Object value(String sql, Object... keys) throws SQLException
    {
        for (Object key : keys)
            if (key == null)
                return null;
        try (PreparedStatement st = prepare(sql)) {
            for (int i = 0; i < keys.length; i++)
                st.setObject(i + 1, keys[i]);
            try (ResultSet rs = st.executeQuery()) {
                return rs.next() ? rs.getObject(1) : null;
            }
        }
    }

    @Override
    public SQLRow nextRow()
    {
        return result.hasNext() ? result.next() : null;
    }
}
