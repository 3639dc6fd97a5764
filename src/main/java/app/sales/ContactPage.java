package app.sales;

import java.awt.Rectangle;
import java.sql.Connection;

import bd4.jdbc.SQLQuery;

/**
 * Printed pages of the contact listing (ContactListing): one line for each contact of its query,
 * with its code, names, address, tax id and phone.
 */
class ContactPage extends ReportSection2
{
  private static final String[] KEYS = { "CODIGO", "NOMBREF", "DOMICILIO", "CPOSTAL", "POBLACION", "PROVINCIA", "DNICIF", "TELEFONO1" };
  private final SQLQuery query;
  private final TableBuilder table;

  ContactPage(ContactListing owner, Rectangle area, Connection conn, DataRow params)
  {
    super(area);
    query = owner.buildQuery(conn, params);
    table = new TableBuilder(getArea(), FontStyle.SMALL);
    table.addColumn("CODIGO", "Código", new IntColumnFormat(8));
    table.addGap();
    table.addColumn("NOMBREF", "Nombre fiscal", new TextFormat(35));
    table.addGap();
    table.addColumn("DOMICILIO", "Domicilio", new TextFormat(30));
    table.addGap();
    table.addColumn("CPOSTAL", "C.P.", new TextFormat(6));
    table.addGap();
    table.addColumn("POBLACION", "Población", new TextFormat(20));
    table.addGap();
    table.addColumn("PROVINCIA", "Provincia", new TextFormat(15));
    table.addGap();
    table.addColumn("DNICIF", "DNI/CIF", new TextFormat(12));
    table.addGap();
    table.addColumn("TELEFONO1", "Teléfono", -1);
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
