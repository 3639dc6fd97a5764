/*
 * Adds a non-null FECHA date to PROYECTOS and fills it for each project. Ten prepared queries, one
 * per table that refers to a project, are built once and reused for every project code, with
 * findEarliestDate carrying the smallest date through them. Each result is written back with its
 * own UPDATE, and the queries are closed in a finally block.
 */
package app.sales;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import lib.util.XDate;

public class ProjectDateMigration extends MigrationStep {

  @Override
  public void migrate() throws SQLException {
    try (Statement s = createStatement()) {
      s.executeUpdate("ALTER TABLE PROYECTOS (ADD 2 FECHA DATE NOT NULL)");
      setProjectDates(s);
    }
  }

  // Each project gets the earliest date found in its related documents, or today if none
  private void setProjectDates(Statement s) throws SQLException {
    PreparedStatement[] ps = new PreparedStatement[] {
      buildDateSelect("AVISOS", "FECHA"),
      buildDateSelect("COMALBARANES", "FECHA"),
      buildDateSelect("COMPEDIDOS", "FPEDIDO"),
      buildDateSelect("CONTRATOS", "FECHAINI"),
      buildDateSelect("PRESUPUESTOS", "FECHA"),
      buildDateSelect("PROYECGAS", "FECHA"),
      buildDateSelect("PROYECSEGUI", "FECHA"),
      buildDateSelect("TRABAJOS", "FECHA"),
      buildDateSelect("VENALBARANES", "FECHA"),
      buildDateSelect("VENPEDIDOS", "FPEDIDO")
    };
    try (PreparedStatement t = prepareStatement("UPDATE PROYECTOS SET FECHA=? WHERE CODIGO=?")) {
      ResultSet r = s.executeQuery("SELECT CODIGO FROM PROYECTOS ORDER BY CODIGO");
      while (r.next()) {
        Integer code = (Integer)r.getObject("CODIGO");
        XDate earliest = null;
        for (PreparedStatement p : ps)
          earliest = findEarliestDate(p, code, earliest);
        if (earliest == null)
          earliest = new XDate();
        t.setObject(1, earliest);
        t.setObject(2, code);
        // Zero rows updated means a code just read from PROYECTOS was not found, which is treated
        // as impossible.
        if (t.executeUpdate() == 0)
          throw new AssertionError();
      }
    } finally {
      for (PreparedStatement p : ps)
        p.close();
    }
  }

  private PreparedStatement buildDateSelect(String tableName, String columnName) {
    return prepareStatement("SELECT " + columnName + " FROM " + tableName + " ORDER BY PROYECTO " +
      "INDEX PROYECTO=?");
  }

  private XDate findEarliestDate(PreparedStatement p, Integer projectCode, XDate earliest)
      throws SQLException {
    p.setObject(1, projectCode);
    ResultSet rr = p.executeQuery();
    while (rr.next()) {
      XDate date = (XDate)rr.getObject(1);
      // compareTo above zero means the running value is later than this row's date, so the row's
      // date replaces it; a null running value takes the first date found.
      if (earliest == null || earliest.compareTo(date) > 0)
        earliest = date;
    }
    return earliest;
  }

}
