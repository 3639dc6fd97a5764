package app.sales;

import java.awt.Rectangle;
import java.sql.Connection;

import bd4.jdbc.SQLQuery;

/**
 * Printed pages of the canon listing (CanonListReport): the rows of its buildQuery, with the columns
 * and order of the export (CanonRowSource), canon first when ORDEN is CANON.
 */
class CanonListPage extends QueryTablePage {
    private static final String[] FLAGS = { "MATPRIMA", "COMPRA", "VENTA", "NACIONAL", "INVISIBLE", "VALVENTA" };
    private static final String[] FLAG_HEADERS = { "M.prima", "Compra", "Venta", "Nacional", "Invisible", "Val.venta" };

    CanonListPage(CanonListReport owner, Rectangle area, Connection connection, DataRow params) {
	super(area, owner.buildQuery(connection, params), FontStyle.COMPACT, "CANON", "C.NOMBRE", "ARTICULO", "A.NOMBRE",
		"FACTOR");
	boolean canonFirst = "CANON".equals(params.getString("ORDEN"));
	addPair(canonFirst ? "CANON" : "ARTICULO", canonFirst ? "Canon" : "Artículo",
		canonFirst ? "C.NOMBRE" : "A.NOMBRE");
	addPair(canonFirst ? "ARTICULO" : "CANON", canonFirst ? "Artículo" : "Canon",
		canonFirst ? "A.NOMBRE" : "C.NOMBRE");
	table.addColumn("TIPO", "Tipo", "Acumulado");
	table.addGap();
	table.addColumn("FACTOR", "Factor", new DecimalFormatter(10, 4));
	for (int i = 0; i < FLAGS.length; i++) {
	    table.addGap();
	    table.addColumn(FLAGS[i], FLAG_HEADERS[i], "Invisible");
	}
	table.endGroup();
    }

    private void addPair(String code, String header, String name) {
	table.addColumn(code, header, 20);
	table.addGap();
	table.addColumn(name, "Nombre", -1);
	table.addGap();
    }

    @Override
    void setLine(TableBuilder lines, SQLQuery query) {
	super.setLine(lines, query);
	lines.setValue("TIPO", typeName(query.getString("TIPO")));
	for (String flag : FLAGS)
	    lines.setValue(flag, query.getBoolean(flag) ? "Sí" : "");
    }

    /** The name of the kind of canon, as the export writes it. */
    private static String typeName(String type) {
	return switch (type) {
	case "%" -> "% precio";
	case "U" -> "Unitario";
	case "A" -> "Acumulado";
	default -> "?";
	};
    }
}
