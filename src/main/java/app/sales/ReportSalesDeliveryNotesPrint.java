package app.sales;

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
 * INF_VENALBPRN (parameters), as DeliveryNoteReport prints sales delivery notes: for each note a
 * row with its header (VENALBARANES, the client's contact, ALBVALOR, NUMCOPIAS, FORMATO and
 * PENDIENTE, not invoiced yet), then a row for each of its lines (VENALBLIN), which have no ANYO.
 * The parameters are one note (ANYO, SERIE, NUMERO, ALBVALOR, NUMCOPIAS, FORMATO) or a selection
 * (ALBPRN, the notes marked to print; PDTFACT, those not invoiced; ANYO, SERIE, NUMINI, NUMFIN,
 * CLIENTE, FECHAINI, FECHAFIN, each ignored when null), valued and copied as the client's notes
 * (ALBVALOR, NCOPIASA) and printed with the client's format, else the series' (FORVENALB, FORMATO). {@link #notes} is what a subclass changes.
 */
public class ReportSalesDeliveryNotesPrint extends Procedure
{
    private static final String[] CONTACT = { "NOMBREF", "NOMBREC", "DNICIF", "DOMICILIO", "DOMICILIO2", "CPOSTAL", "POBLACION",
                                              "PROVINCIA", "PAIS", "TELEFONO" };
    private static final String HEADER = "ANYO,SERIE,NUMERO,FECHA,CLIENTE,REFERENCIA,DTOCOM,DTOESP,DTOPPAG,PORTES,EMBALAJES,BULTOS,"
        + "PESO,VOLUMEN,REPRESENTANTE,ENOMBREF,ENOMBREC,EDOMICILIO,EDOMICILIO2,ECPOSTAL,EPOBLACION,EPROVINCIA,EPAIS,OBSERV";
    /** Header values beyond the note's own (its client, payment, currency), the lines' extras, and the representative's mail. */
    private static final String EXTRA_CHARS = "PROVEEDOR,FORMAPAGO,FPOBSERV,MONEDA,TPORTES,AGENCIA,RUTA,FIRMA,FACMAIL,UBICACION,SUREFERENCIA,GRUPO,"
        + "R.EMAIL,R.MAILBCC,R.MAILSMTP,R.MAILSECUR,R.MAILUSER,M.MEMBRETN,M.MEMBRETR";
    /** The columns of the note's print format (FORVENALB) that the print reads, as F.*. */
    private static final String F_BITS = "XIMPORTE,IVAINCL,XFPOBSERV,AHORRAR,DUPLEX,COMADECIMAL,XTELEFONO,XREFERENCIA,XRUTA,XAGENCIA,XTPORTES,"
        + "XBULTOS,XPESO,XVOLUMEN,XGRUPO,XTOTGRUPO,XCAJAS,XTOTCAJAS,XUNIDADES,XTOTUNIDADES,XDIRFISCAL,XDESCUENTO,XTITULO,XPROVEEDOR,"
        + "XDNICIF,PAUTADO,XARTICULO,XARTSERIE,YARTSERIE,XUBICACION,XSUREFERENCIA,YSUREFERENCIA,XUNICAJA,XMEDIDA,XPRECIO,XNETO,"
        + "XIVAPOR,XREPRESENTANTE,XFORMAPAGO";
    private static final String F_CHARS = "TIPO,ALBARAN,FECHA,CLIENTE,PAGINA,TELEFONO,REFERENCIA,RUTA,AGENCIA,TPORTES,BULTOS,PESO,VOLUMEN,"
        + "DIRFISCAL,DESCUENTO,PEDIDOS,PEDIDOSPOS,SUMAYSIGUE,SUMA,DTOCOM,DTOESP,DTOPPAG,PORTES,EMBALAJES,BASE,IVAIMP,RECIMP,TOTALB,"
        + "OBSERV,COPIA,MAILTEXT,FONTOBSERV,FFECHA,LENGUAJE,TITULO,PROVEEDOR,DNICIF,CONCEPTO,ARTICULO,ARTSERIE,UBICACION,"
        + "SUREFERENCIA,GRUPO,CAJAS,UNICAJA,UNIDADES,MEDIDA,PRECIO,NETO,IMPORTE,IVAPOR,RECPOR,RECIBIDO,FIRMA,REPRESENTANTE,FORMAPAGO";
    private static final SQLRowType rowType = new SQLRowType();
    static
    {
        String chars = "SERIE,REFERENCIA,ENOMBREF,ENOMBREC,EDOMICILIO,EDOMICILIO2,ECPOSTAL,EPOBLACION,EPROVINCIA,EPAIS,OBSERV,"
            + String.join(",", CONTACT) + ",ARTICULO,NOMBRE,ARTSERIE,PEDNUMERO,MEDIDA";
        String numbers = "DTOCOM,DTOESP,DTOPPAG,PORTES,EMBALAJES,PESO,VOLUMEN,UNIDADES,PRECIO,DESCUENTO,UNICAJA";
        for (String column : (HEADER + ",FACANYO,ALBVALOR,NUMCOPIAS,FORMATO,PENDIENTE," + String.join(",", CONTACT)
                              + ",ARTICULO,NOMBRE,ARTSERIE,UNIDADES,CAJAS,PRECIO,DESCUENTO,TIPOIVA,PEDNUMERO,MEDIDA,UNICAJA,ESCALAV").split(","))
            rowType.add(column, ("," + chars + ",").contains("," + column + ",") ? Types.CHAR
                : ("," + numbers + ",").contains("," + column + ",") ? Types.DECIMAL
                : column.equals("FECHA") ? Types.DATE : column.equals("ALBVALOR") || column.equals("PENDIENTE") ? Types.BIT : Types.INTEGER);
        for (String column : EXTRA_CHARS.split(","))
            rowType.add(column, Types.CHAR);
        for (int i = 1; i <= 5; i++) {
            rowType.add("IVAPOR" + i, Types.DECIMAL);
            rowType.add("RECPOR" + i, Types.DECIMAL);
        }
        for (String column : "DTO1,DTO2,DTO3".split(","))
            rowType.add(column, Types.DECIMAL);
        rowType.add("IVA", Types.BIT);
        rowType.add("REQUIV", Types.BIT);
        rowType.add("R.MAILPORT", Types.INTEGER);
        rowType.add("R.MAILTRUST", Types.BIT);
        rowType.add("R.MAILPASS", Types.VARBINARY);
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
        XArray options = (XArray) parameters.get(0);
        setRowType(rowType);
        List<SQLRow> rows = new ArrayList<>();
        StringBuilder sql = new StringBuilder("SELECT " + HEADER + ",FACANYO");
        for (String column : CONTACT)
            sql.append(",X.").append(column.equals("TELEFONO") ? "TELEFONO1" : column);
        sql.append(" FROM VENALBARANES,CLIENTES C,CONTACTOS X WHERE ANYO=? AND SERIE=? AND NUMERO=? AND CLIENTE=C.CODIGO")
            .append(" AND C.TIPO=X.TIPO AND C.CODIGO=X.CODIGO");
        try (PreparedStatement header = prepare(sql.toString());
             PreparedStatement lines = prepare("SELECT ARTICULO,NOMBRE,ARTSERIE,UNIDADES,CAJAS,PRECIO,DESCUENTO,TIPOIVA,PEDNUMERO,"
                 + "A.MEDIDA,A.UNICAJA,A.ESCALAV FROM VENALBLIN,ARTICULOS A WHERE ARTICULO*=A.CODIGO ORDER BY ANYO,SERIE,NUMERO,LINEA"
                 + " INDEX ANYO=?,SERIE=?,NUMERO=?")) {
            for (Object[] note : notes(options))
                for (PreparedStatement st : new PreparedStatement[] { header, lines }) {
                    for (int i = 0; i < 3; i++)
                        st.setObject(i + 1, note[i]);
                    try (ResultSet rs = st.executeQuery()) {
                        while (rs.next()) {
                            SQLRow row = newRow();
                            row.set(rs);
                            if (st == header) {
                                row.set("TELEFONO", rs, "X.TELEFONO1");
                                addPrintValues(row, note);
                                row.set("ALBVALOR", note[3]);
                                row.set("NUMCOPIAS", note[4]);
                                row.set("FORMATO", note[5]);
                                row.set("PENDIENTE", rs.getObject("FACANYO") == null);
                            }
                            rows.add(row);
                        }
                    }
                }
        }
        result = rows.iterator();
    }

    /**
     * Adds to a note's header row what the print reads besides the note: the note's other columns, the client's VAT,
     * surcharge, invoice mail and our supplier number there, the payment method's name and notes, the currency symbol,
     * the print format (F.*) with its logo and letterhead, and the mail settings of the note's representative.
     */
    private void addPrintValues(SQLRow row, Object[] note) throws SQLException
    {
        copy(row, "SELECT * FROM VENALBARANES WHERE ANYO=? AND SERIE=? AND NUMERO=?", "", null, note[0], note[1], note[2]);
        Object payment = row.get("FORMAPAGO"), currency = row.get("MONEDA"), agent = row.get("REPRESENTANTE");
        row.set("FORMAPAGO", (Object) null);
        row.set("MONEDA", (Object) null);
        copy(row, "SELECT * FROM CLIENTES WHERE CODIGO=?", "", "IVA,REQUIV,FACMAIL,PROVEEDOR", row.get("CLIENTE"));
        copy(row, "SELECT * FROM FORMASPAGO WHERE CODIGO=?", "", "NOMBRE>FORMAPAGO,OBSERV>FPOBSERV", payment);
        copy(row, "SELECT * FROM MONEDAS WHERE CODIGO=?", "", "SIMBOLO>MONEDA", currency);
        copy(row, "SELECT * FROM FORVENALB WHERE CODIGO=?", "F.", null, note[5]);
        copy(row, "SELECT * FROM LOGOTIPOS WHERE CODIGO=?", "L.", "IMAGEN", row.get("F.LOGOTIPO"));
        copy(row, "SELECT * FROM MEMBRETES WHERE CODIGO=?", "M.", "MEMBRETN,MEMBRETR", row.get("F.MEMBRETE"));
        copy(row, "SELECT * FROM REPRESENTANTES WHERE CODIGO=?", "R.", "MAILBCC,MAILSMTP,MAILPORT,MAILSECUR,MAILTRUST,MAILUSER,MAILPASS", agent);
        copy(row, "SELECT * FROM CONTACTOS WHERE TIPO='R' AND CODIGO=?", "R.", "EMAIL", agent);
    }

    /**
     * Copies columns of the first row the query finds: those named in columns (a source name, or source&gt;target), or
     * with columns null every one the row type holds; targets without '&gt;' take the prefix. Nothing when a key is null.
     */
    private void copy(SQLRow row, String sql, String prefix, String columns, Object... keys) throws SQLException
    {
        for (Object key : keys)
            if (key == null)
                return;
        try (PreparedStatement st = prepare(sql)) {
            for (int i = 0; i < keys.length; i++)
                st.setObject(i + 1, keys[i]);
            try (ResultSet rs = st.executeQuery()) {
                if (rs.next())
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
            }
        }
    }

    /** The notes to print: ANYO, SERIE, NUMERO, ALBVALOR, NUMCOPIAS and FORMATO of each. */
    protected List<Object[]> notes(XArray options) throws SQLException
    {
        List<Object[]> notes = new ArrayList<>();
        if (options.size() == 6)
            notes.add(options.toArray());
        else if (options.size() == 9) {
            StringBuilder sql = new StringBuilder("SELECT ANYO,SERIE,NUMERO,C.ALBVALOR,C.NCOPIASA,C.FORVENALB,S.FORMATO FROM VENALBARANES,CLIENTES C,VENSERIES S"
                + " WHERE CLIENTE=C.CODIGO AND SERIE=S.CODIGO");
            if (Boolean.TRUE.equals(options.get(0)))
                sql.append(" AND IMPRIMIR=TRUE");
            if (Boolean.TRUE.equals(options.get(1)))
                sql.append(" AND FACANYO=NULL");
            String[] conditions = { " AND ANYO=?", " AND SERIE=?", " AND NUMERO>=?", " AND NUMERO<=?", " AND CLIENTE=?", " AND FECHA>=?",
                                    " AND FECHA<=?" };
            List<Object> values = new ArrayList<>();
            for (int i = 0; i < conditions.length; i++)
                if (options.get(i + 2) != null) {
                    sql.append(conditions[i]);
                    values.add(options.get(i + 2));
                }
            try (PreparedStatement st = prepare(sql.append(" ORDER BY ANYO,SERIE,NUMERO").toString())) {
                for (int i = 0; i < values.size(); i++)
                    st.setObject(i + 1, values.get(i));
                try (ResultSet rs = st.executeQuery()) {
                    while (rs.next())
                        // The client's format, else that of the note's series.
                        notes.add(new Object[] { rs.getObject(1), rs.getObject(2), rs.getObject(3), rs.getObject(4), rs.getObject(5),
                                                 rs.getObject(6) != null ? rs.getObject(6) : rs.getObject(7) });
                }
            }
        }
        return notes;
    }

    @Override
    public SQLRow nextRow()
    {
        return result.hasNext() ? result.next() : null;
    }
}
