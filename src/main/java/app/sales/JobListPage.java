/*
 * Lays out the printed job list as a table over the rows that owner.queryJobs returns for the
 * params, reading the columns named in KEYS. The three amount columns are added only when
 * owner.hasSalesValuation() is true; without it the table ends at the reference.
 */
package app.sales;

import java.awt.Rectangle;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * Printed pages of the job list (JobListReport): one line for each job of INF_TRABAJOS, with its
 * amounts only where the user may value the sales reports.
 */
class JobListPage extends QueryTablePage
{
  /**
   * Every column read from the query, including the amounts even when they are not printed.
   */
  private static final String[] KEYS = { "ANYO", "DEPARTAMENTO", "NUMERO", "FECHA", "FECHAFIN", "SITUACION",
    "CLIENTE", "NOMBRE", "REFERENCIA", "TOTALMAT", "TOTALMOB", "IMPORTEFAC" };

  JobListPage(JobListReport owner, Rectangle area, Connection c, DataRow params) throws SQLException
  {
    super(area, owner.queryJobs(c, params), FontStyle.SMALL, KEYS);
    table.addColumn("ANYO", "Año", new IntColumnFormat(4));
    table.addGap();
    table.addColumn("DEPARTAMENTO", "D", new TextFormat(2));
    table.addGap();
    table.addColumn("NUMERO", "Nº", new IntColumnFormat(6));
    table.addGap();
    table.addColumn("FECHA", "Fecha", new DateFormatter());
    table.addGap();
    table.addColumn("FECHAFIN", "Fecha fin", new DateFormatter());
    table.addGap();
    table.addColumn("SITUACION", "Sit.", new TextFormat(4));
    table.addGap();
    table.addColumn("CLIENTE", "Cliente", new IntColumnFormat(8));
    table.addGap();
    table.addColumn("NOMBRE", "Nombre", new TextFormat(30));
    table.addGap();
    // REFERENCIA takes -1 instead of a format, and it is the last column whenever the amounts are
    // left out.
    table.addColumn("REFERENCIA", "Referencia", -1);
    if (owner.hasSalesValuation())
    {
      table.addGap();
      table.addColumn("TOTALMAT", "Materiales", new DecimalFormatter(10, 2));
      table.addGap();
      table.addColumn("TOTALMOB", "Mano de obra", new DecimalFormatter(10, 2));
      table.addGap();
      table.addColumn("IMPORTEFAC", "Facturado", new DecimalFormatter(10, 2));
    }
  }
}
