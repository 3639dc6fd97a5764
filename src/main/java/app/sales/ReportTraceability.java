package app.sales;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import bd4.jdbc.Procedure;
import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;
import lib.util.XArray;
import lib.util.XDate;

/**
 * INF_TRAZABILIDAD (criteria), as TraceReport calls it: every stock movement of an article and
 * series, by date: purchases (TIPO C), sales and tickets (V), job materials (M), adjustments (A)
 * and transfers (T, a row out of one warehouse and a row into the other), with the units in
 * (ALMENT) or out (ALMSAL). The criteria are (ARTICULO, ARTSERIE), each ignored when null; an
 * empty array uses those of the connection's last call. {@link #load} reads the movements for
 * the warehouse movements report too.
 */
public class ReportTraceability extends Procedure
{
    /** One stock movement; units are positive into the warehouse and negative out of it. */
    record Movement(String type, String article, String serie, XDate date, Object warehouse, Object subject, Object document,
                    BigDecimal boxes, BigDecimal units) {}

    /**
     * The sources of the movements: TIPO, sign of the units, contact type of the subject, date and
     * warehouse columns, and a SELECT of article, series, date, warehouse, subject, document, boxes
     * and units.
     */
    private static final String[][] SOURCES = {
        { "C", "1", "P", "FECHA", "ALMACEN", "SELECT ARTICULO,ARTSERIE,FECHA,ALMACEN,PROVEEDOR,NUMERO,CAJAS,UNIDADES FROM COMALBLIN WHERE ARTICULO<>NULL" },
        { "V", "-1", "C", "B.FECHA", "ALMACEN", "SELECT ARTICULO,ARTSERIE,B.FECHA,ALMACEN,B.CLIENTE,NUMERO,CAJAS,UNIDADES FROM VENALBLIN,VENALBARANES B"
            + " WHERE ANYO=B.ANYO AND SERIE=B.SERIE AND NUMERO=B.NUMERO AND ARTICULO<>NULL" },
        { "V", "-1", "C", "FECHA", "ALMACEN", "SELECT ARTICULO,ARTSERIE,FECHA,ALMACEN,CLIENTE,TICKET,CAJAS,UNIDADES FROM TICKETSLIN WHERE ARTICULO<>NULL" },
        { "M", "-1", "C", "B.FECHA", "ALMACEN", "SELECT ARTICULO,ARTSERIE,B.FECHA,ALMACEN,B.CLIENTE,NUMERO,CAJAS,UNIDADES FROM TRABAMAT,TRABAJOS B"
            + " WHERE ANYO=B.ANYO AND DEPARTAMENTO=B.DEPARTAMENTO AND NUMERO=B.NUMERO AND ARTICULO<>NULL" },
        { "A", "1", null, "FECHA", "ALMACEN", "SELECT ARTICULO,ARTSERIE,FECHA,ALMACEN,TIPO,LINEA,CAJAS,UNIDADES FROM AJUSLIN WHERE ARTICULO<>NULL" },
        { "T", "-1", null, "T.FECHA", "T.ALMSAL", "SELECT ARTICULO,ARTSERIE,T.FECHA,T.ALMSAL,T.ALMENT,NUMERO,CAJAS,UNIDADES FROM TRASPLIN,TRASPASOS T"
            + " WHERE ANYO=T.ANYO AND NUMERO=T.NUMERO" },
        { "T", "1", null, "T.FECHA", "T.ALMENT", "SELECT ARTICULO,ARTSERIE,T.FECHA,T.ALMENT,T.ALMSAL,NUMERO,CAJAS,UNIDADES FROM TRASPLIN,TRASPASOS T"
            + " WHERE ANYO=T.ANYO AND NUMERO=T.NUMERO" },
    };

    private static final SQLRowType rowType = new SQLRowType();
    static
    {
        for (String column : new String[] { "ARTICULO", "DESCRIP", "ARTSERIE", "NOMBRE", "DOCUMENTO", "TIPO" })
            rowType.add(column, Types.CHAR);
        rowType.add("FECHA", Types.DATE);
        rowType.add("ALMACEN", Types.INTEGER);
        rowType.add("SUJETO", Types.INTEGER);
        rowType.add("ALMENT", Types.DECIMAL);
        rowType.add("ALMSAL", Types.DECIMAL);
    }

    private Iterator<Movement> result;
    private final Map<String, Object> names = new HashMap<>();

    @Override
    public void execute(XArray parameters) throws SQLException
    {
        XArray criteria = (XArray) parameters.get(0);
        if (!criteria.isEmpty())
            setAttribute("INF_TRAZABILIDAD", criteria);
        else
            criteria = (XArray) getAttribute("INF_TRAZABILIDAD");
        Object article = ReportListing.criterion(criteria, 0), serie = ReportListing.criterion(criteria, 1);
        result = load(this, article, article, serie, null, null).iterator();
        setRowType(rowType);
    }

    /**
     * The movements of the articles from first to last (each null for no limit), of the series,
     * warehouse and types (codes of SOURCES; null for all) given, by article, date and type.
     */
    static List<Movement> load(Procedure procedure, Object first, Object last, Object serie, Object warehouse, String types)
        throws SQLException
    {
        List<Movement> movements = new ArrayList<>();
        for (String[] source : SOURCES) {
            if (types != null && types.indexOf(source[0]) < 0)
                continue;
            StringBuilder sql = new StringBuilder(source[5]);
            List<Object> values = new ArrayList<>();
            Object[][] filters = { { "ARTICULO>=?", first }, { "ARTICULO<=?", last }, { "ARTSERIE=?", serie }, { source[4] + "=?", warehouse } };
            for (Object[] filter : filters)
                if (filter[1] != null) {
                    sql.append(" AND ").append(filter[0]);
                    values.add(filter[1]);
                }
            try (PreparedStatement st = procedure.prepare(sql.toString())) {
                for (int i = 0; i < values.size(); i++)
                    st.setObject(i + 1, values.get(i));
                try (ResultSet rs = st.executeQuery()) {
                    BigDecimal sign = new BigDecimal(source[1]);
                    while (rs.next())
                        movements.add(new Movement(source[0], rs.getString(1), rs.getString(2), XDate.get(rs.getObject(3)), rs.getObject(4),
                            rs.getObject(5), rs.getObject(6), rs.getBigDecimal(7) == null ? null : rs.getBigDecimal(7).multiply(sign),
                            rs.getBigDecimal(8) == null ? null : rs.getBigDecimal(8).multiply(sign)));
                }
            }
        }
        movements.sort(Comparator.comparing(Movement::article).thenComparing(Movement::date, Comparator.nullsFirst(Comparator.naturalOrder()))
            .thenComparing(Movement::type));
        return movements;
    }

    /** The name of the movement's subject: the contact of its source's type, or null. */
    Object subjectName(Movement movement) throws SQLException
    {
        String type = null;
        for (String[] source : SOURCES)
            if (source[0].equals(movement.type()))
                type = source[2];
        if (type == null || movement.subject() == null)
            return null;
        String key = type + movement.subject();
        if (!names.containsKey(key))
            try (PreparedStatement st = prepare("SELECT NOMBREF FROM CONTACTOS WHERE TIPO=? AND CODIGO=?")) {
                st.setObject(1, type);
                st.setObject(2, movement.subject());
                try (ResultSet rs = st.executeQuery()) {
                    names.put(key, rs.next() ? rs.getObject(1) : null);
                }
            }
        return names.get(key);
    }

    /** The article's name (NOMBRE), or null. */
    Object articleName(String article) throws SQLException
    {
        return article(article)[0];
    }

    /** The article's name and family; nulls when there is no such article. */
    Object[] article(String article) throws SQLException
    {
        if (!names.containsKey("ARTICULO " + article))
            try (PreparedStatement st = prepare("SELECT NOMBRE,FAMILIA FROM ARTICULOS WHERE CODIGO=?")) {
                st.setObject(1, article);
                try (ResultSet rs = st.executeQuery()) {
                    names.put("ARTICULO " + article, rs.next() ? new Object[] { rs.getObject(1), rs.getObject(2) } : new Object[2]);
                }
            }
        return (Object[]) names.get("ARTICULO " + article);
    }

    @Override
    public SQLRow nextRow() throws SQLException
    {
        if (!result.hasNext())
            return null;
        Movement movement = result.next();
        SQLRow row = newRow();
        row.set("ARTICULO", movement.article());
        row.set("DESCRIP", articleName(movement.article()));
        row.set("ARTSERIE", movement.serie());
        row.set("FECHA", movement.date());
        row.set("ALMACEN", movement.warehouse());
        row.set("SUJETO", movement.subject());
        row.set("NOMBRE", subjectName(movement));
        row.set("DOCUMENTO", movement.document() == null ? null : movement.document().toString());
        row.set("TIPO", movement.type());
        if (movement.units() != null)
            row.set(movement.units().signum() < 0 ? "ALMSAL" : "ALMENT", movement.units().abs());
        return row;
    }
}
