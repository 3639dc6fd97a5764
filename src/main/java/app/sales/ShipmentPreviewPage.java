package app.sales;

import java.awt.Rectangle;
import java.sql.Connection;

import bd4.jdbc.SQLQuery;
import lib.util.XDate;

/**
 * Pages of the preview of the parts of the contracts (ShipmentPreviewReport): the parts that
 * CONTRATOS_PARTES would make up to today, one line each, made by none.
 */
class ShipmentPreviewPage extends ReportSection2
{
  private static final String[] KEYS = { "CONTRATO", "LINEA", "FECHA", "CLIENTE", "TIPO", "DEPARTAMENTO", "OPERARIO", "DESCRIP" };
  private final SQLQuery query;
  private final TableBuilder table;

  ShipmentPreviewPage(ShipmentPreviewReport owner, Rectangle area, Connection conn, DataRow params)
  {
    super(area);
    query = new SQLQuery(conn, "CALL CONTRATOS_PARTES (?,?)");
    query.set(1, new XDate());
    query.set(2, Boolean.TRUE);
    query.run();
    table = new TableBuilder(getArea(), FontStyle.NORMAL);
    table.addColumn("CONTRATO", "Contrato", new IntColumnFormat(8));
    table.addGap();
    table.addColumn("LINEA", "Línea", new IntColumnFormat(5));
    table.addGap();
    table.addColumn("FECHA", "Fecha", new DateFormatter());
    table.addGap();
    table.addColumn("CLIENTE", "Cliente", new IntColumnFormat(8));
    table.addGap();
    table.addColumn("TIPO", "T", new TextFormat(2));
    table.addGap();
    table.addColumn("DEPARTAMENTO", "Dpto.", new TextFormat(5));
    table.addGap();
    table.addColumn("OPERARIO", "Operario", new IntColumnFormat(8));
    table.addGap();
    table.addColumn("DESCRIP", "Descripción", -1);
  }

  @Override
  public ReportPage getPage(int page)
  {
    if (!query.hasNext()) return null;
    ReportPage p = newPage();
    TableBuilder lines = new TableBuilder(table);
    p.add(lines);
    while (query.hasNext() && lines.remainingLines() >= 1)
    {
      for (String key : KEYS)
        lines.setValue(key, query.get(key));
      lines.newLine();
      query.next();
    }
    return p;
  }
}
