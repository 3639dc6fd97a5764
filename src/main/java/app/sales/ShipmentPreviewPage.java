package app.sales;

import java.awt.Rectangle;
import java.sql.Connection;

import bd4.jdbc.SQLQuery;
import lib.util.XDate;

/**
 * Pages of the preview of the parts of the contracts (ShipmentPreviewReport): the parts that
 * CONTRATOS_PARTES would make up to today, one line each, made by none.
 */
class ShipmentPreviewPage extends QueryTablePage
{
  private static final String[] KEYS = { "CONTRATO", "LINEA", "FECHA", "CLIENTE", "TIPO", "DEPARTAMENTO", "OPERARIO", "DESCRIP" };

  ShipmentPreviewPage(ShipmentPreviewReport owner, Rectangle area, Connection conn, DataRow params)
  {
    SQLQuery query = new SQLQuery(conn, "CALL CONTRATOS_PARTES (?,?)");
    query.set(1, new XDate());
    query.set(2, Boolean.TRUE);
    query.run();
    super(area, query, FontStyle.NORMAL, KEYS);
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
}
