package app.sales;

import java.awt.Rectangle;
import java.sql.Connection;

import bd4.jdbc.SQLQuery;

/**
 * Printed pages of the sales by representative (SalesByRepReport): the rows of its detail query,
 * with the columns of the export (SalesByRepRows). With a detail (DETALLAR: ARTICULOS or FAMILIAS)
 * each representative's row heads the articles or families sold under it.
 */
class SalesByRepPage extends QueryTablePage {
    private final String detailType;

    SalesByRepPage(SalesByRepReport owner, Rectangle area, Connection c, DataRow params) {
	super(area, owner.runDetailQuery(c, params), FontStyle.COMPACT, "CODIGO", "NOMBRE", "CAJAS", "UNIDADES", "IMPORTE",
		"PRECIO", "PORCENT");
	detailType = params.getString("DETALLAR");
	table.addColumn("CODIGO", detailType == null ? "Representante"
		: "ARTICULOS".equals(detailType) ? "Artículo" : "Familia", 20);
	table.addGap();
	table.addColumn("NOMBRE", "Nombre", -1);
	if ("ARTICULOS".equals(detailType)) {
	    table.addGap();
	    table.addColumn("CAJAS", "Cajas", new DecimalFormatter(10, 0));
	}
	for (String[] column : new String[][] { { "UNIDADES", "Unidades" }, { "IMPORTE", "Importe" },
		{ "PRECIO", "Precio medio" }, { "PORCENT", "% Ventas" } }) {
	    table.addGap();
	    table.addColumn(column[0], column[1], new DecimalFormatter(12, 2));
	}
	table.endGroup();
    }

    @Override
    void setLine(TableBuilder lines, SQLQuery rows) {
	if (detailType != null && rows.get("REPRESENTANTE") != null) {
	    // The representative's row heads its detail rows.
	    Object name = rows.get("NOMBRE");
	    lines.setValue("CODIGO", name == null ? null : rows.get("REPRESENTANTE"));
	    lines.setValue("NOMBRE", name == null ? "Sin representante" : name);
	} else super.setLine(lines, rows);
    }
}
