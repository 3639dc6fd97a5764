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
 * (ALBVALOR, NCOPIASA). {@link #notes} is what a subclass changes.
 */
public class ReportSalesDeliveryNotesPrint extends Procedure
{
    private static final String[] CONTACT = { "NOMBREF", "NOMBREC", "DNICIF", "DOMICILIO", "DOMICILIO2", "CPOSTAL", "POBLACION",
                                              "PROVINCIA", "PAIS", "TELEFONO" };
    private static final String HEADER = "ANYO,SERIE,NUMERO,FECHA,CLIENTE,REFERENCIA,DTOCOM,DTOESP,DTOPPAG,PORTES,EMBALAJES,BULTOS,"
        + "PESO,VOLUMEN,REPRESENTANTE,ENOMBREF,ENOMBREC,EDOMICILIO,EDOMICILIO2,ECPOSTAL,EPOBLACION,EPROVINCIA,EPAIS,OBSERV";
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
            sql.append(",X.").append(column);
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

    /** The notes to print: ANYO, SERIE, NUMERO, ALBVALOR, NUMCOPIAS and FORMATO of each. */
    protected List<Object[]> notes(XArray options) throws SQLException
    {
        List<Object[]> notes = new ArrayList<>();
        if (options.size() == 6)
            notes.add(options.toArray());
        else if (options.size() == 9) {
            StringBuilder sql = new StringBuilder("SELECT ANYO,SERIE,NUMERO,C.ALBVALOR,C.NCOPIASA FROM VENALBARANES,CLIENTES C WHERE CLIENTE=C.CODIGO");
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
                        notes.add(new Object[] { rs.getObject(1), rs.getObject(2), rs.getObject(3), rs.getObject(4), rs.getObject(5), null });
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
