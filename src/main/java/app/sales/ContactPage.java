package app.sales;

import java.awt.Rectangle;
import java.sql.Connection;

/**
 * Printed pages of the contact listing (ContactListing): one line for each contact of its query,
 * with its code, names, address, tax id and phone.
 */
class ContactPage extends QueryTablePage
{
  private static final String[] KEYS = { "CODIGO", "NOMBREF", "DOMICILIO", "CPOSTAL", "POBLACION", "PROVINCIA", "DNICIF", "TELEFONO1" };

  ContactPage(ContactListing owner, Rectangle area, Connection conn, DataRow params)
  {
    super(area, owner.buildQuery(conn, params), FontStyle.SMALL, KEYS);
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
}
