package app.sales;

import java.awt.Rectangle;
import java.sql.Connection;

import bd4.jdbc.SQLQuery;

/**
 * Printed pages of the sales by representative (SalesByRepReport): the rows of its detail query,
 * with the columns of the export (SalesByRepRows). With a detail (DETALLAR: ARTICULOS or FAMILIAS)
 * each representative's row heads the articles or families sold under it.
 */
class SalesByRepPage extends ReportSection2 {
    private final SQLQuery rows;
    private final String detailType;
    private final TableBuilder table;

    SalesByRepPage(SalesByRepReport owner, Rectangle area, Connection c, DataRow params) {
	super(area);
	detailType = params.getString("DETALLAR");
	rows = owner.runDetailQuery(c, params);
	table = new TableBuilder(getArea(), FontStyle.COMPACT);
	table.addColumn("CODIGO", detailType == null ? "Representante"
		: "ARTICULOS".equals(detailType) ? "Artículo" : "Familia", 20);
	table.addGap();
	table.addColumn("NOMBRE", "Nombre", -1);
	if ("ARTICULOS".equals(detailType)) {
	    table.addGap();
	    table.addColumn("CAJAS", "Cajas", new DecimalFormatter(10, 0));
	}
	for (String[] c2 : new String[][] { { "UNIDADES", "Unidades" }, { "IMPORTE", "Importe" },
		{ "PRECIO", "Precio medio" }, { "PORCENT", "% Ventas" } }) {
	    table.addGap();
	    table.addColumn(c2[0], c2[1], new DecimalFormatter(12, 2));
	}
	table.endGroup();
    }

    @Override
    public ReportPage getPage(int page) {
	if (!rows.hasNext()) return null;
	ReportPage p = newPage();
	TableBuilder lines = new TableBuilder(table);
	p.add(lines);
	while (rows.hasNext() && lines.remainingLines() >= 1) {
	    if (detailType != null && rows.get("REPRESENTANTE") != null) {
		// The representative's row heads its detail rows.
		Object name = rows.get("NOMBRE");
		lines.setValue("CODIGO", name == null ? null : rows.get("REPRESENTANTE"));
		lines.setValue("NOMBRE", name == null ? "Sin representante" : name);
		lines.newLine();
		rows.next();
		continue;
	    }
	    for (String key : new String[] { "CODIGO", "NOMBRE", "CAJAS", "UNIDADES", "IMPORTE", "PRECIO", "PORCENT" })
		lines.setIfPresent(key, rows.get(key));
	    lines.newLine();
	    rows.next();
	}
	return p;
    }
}
