package app.sales;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;
import lib.util.XArray;
import lib.util.XDate;

/**
 * INF_ALM_MOVIMIENTOS (ARTINI, ARTFIN, FAMILIA, ALMACEN, FECHAINI, FECHAFIN, ARTSERIE, DETALLAR,
 * COMPRAS, VENTAS, AJUSTES, FABENT, FABSAL, TRASPASOS, ..., type codes, type mode), as
 * MovementListReport calls it: the stock movements ({@link ReportTraceability#load}) of the
 * articles, of the types ticked. Detailed, a row with the article (ARTICULO, NOMBRE) comes before
 * a row for each of its movements in the dates (NOMBRE is then the subject's); else one row for
 * each article with the stock before FECHAINI, the boxes and units of each type in the dates and
 * the stock at FECHAFIN. Job materials count as sales; the type codes keep the articles of one of
 * those types (ARTTIPOS) when the mode is true, else leave them out; null criteria are ignored.
 */
public class ReportWarehouseMovements extends ReportTraceability
{
    /** The movement types of the report, in the order of their flags, and their TIPO codes. */
    private static final String[] TYPES = { "COMPRAS", "VENTAS", "AJUSTES", "FABENT", "FABSAL", "TRASPASOS" };
    private static final String[] CODES = { "C", "VM", "A", "", "", "T" };

    private static final SQLRowType rowType = new SQLRowType();
    static
    {
        for (String column : new String[] { "ARTICULO", "NOMBRE", "ARTSERIE", "DOCUMENTO", "TIPO" })
            rowType.add(column, Types.CHAR);
        rowType.add("FECHA", Types.DATE);
        rowType.add("ALMACEN", Types.INTEGER);
        rowType.add("SUJETO", Types.INTEGER);
        for (String column : new String[] { "CAJAS", "UNIDADES", "STKINIC", "STKINIU", "STOCKCAJ", "STOCKUNI" })
            rowType.add(column, Types.DECIMAL);
        for (String type : TYPES) {
            rowType.add(type + "C", Types.DECIMAL);
            rowType.add(type + "U", Types.DECIMAL);
        }
    }

    private Iterator<SQLRow> result;

    @Override
    public void execute(XArray parameters) throws SQLException
    {
        StringBuilder types = new StringBuilder();
        for (int i = 0; i < TYPES.length; i++)
            if (Boolean.TRUE.equals(parameters.get(8 + i)))
                types.append(CODES[i]);
        XDate from = XDate.get(parameters.get(4)), to = XDate.get(parameters.get(5));
        boolean detailed = Boolean.TRUE.equals(parameters.get(7));
        String codes = (String) parameters.get(parameters.size() - 2);
        boolean include = Boolean.TRUE.equals(parameters.get(parameters.size() - 1));
        ExistenceChecker classes = new ExistenceChecker();
        classes.attach(this);
        setRowType(rowType);
        List<SQLRow> rows = new ArrayList<>();
        SQLRow article = null;
        try {
        for (Movement movement : load(this, parameters.get(0), parameters.get(1), parameters.get(6), parameters.get(3), types.toString())) {
            Object[] data = article(movement.article());
            if (parameters.get(2) != null && !sameValue(parameters.get(2), data[1])
                || !ReportListing.typesPass(classes, "ARTTIPOS", "ARTICULO", movement.article(), include, codes))
                continue;
            boolean before = from != null && movement.date() != null && movement.date().compareTo(from) < 0;
            boolean after = to != null && movement.date() != null && movement.date().compareTo(to) > 0;
            if (after || detailed && before)
                continue;
            if (article == null || !article.get("ARTICULO").equals(movement.article())) {
                rows.add(article = newRow());
                article.set("ARTICULO", movement.article());
                article.set("NOMBRE", data[0]);
            }
            String type = TYPES[0];
            for (int i = 0; i < CODES.length; i++)
                if (!CODES[i].isEmpty() && CODES[i].contains(movement.type()))
                    type = TYPES[i];
            if (detailed) {
                SQLRow row = newRow();
                row.set("FECHA", movement.date());
                row.set("ARTSERIE", movement.serie());
                row.set("ALMACEN", movement.warehouse());
                row.set("SUJETO", movement.subject());
                row.set("NOMBRE", subjectName(movement));
                row.set("DOCUMENTO", movement.document() == null ? null : movement.document().toString());
                row.set("TIPO", type);
                row.set("CAJAS", movement.boxes());
                row.set("UNIDADES", movement.units());
                rows.add(row);
                continue;
            }
            article.add(before ? "STKINIC" : type + "C", movement.boxes());
            article.add(before ? "STKINIU" : type + "U", movement.units());
            article.add("STOCKCAJ", movement.boxes());
            article.add("STOCKUNI", movement.units());
        }
        } finally {
            classes.close();
        }
        result = rows.iterator();
    }

    @Override
    public SQLRow nextRow()
    {
        return result.hasNext() ? result.next() : null;
    }
}
