/*
 * Schema migration step in three stages run in order on one statement. It copies each transfer's
 * budget reference into its observations text and drops the budget columns. It then adds order
 * line reference and observation columns to TRASPLIN, and finally modification date and time to
 * VENPEDLIN. The copy must finish before the ALTER, because that ALTER removes the columns it
 * reads.
 */
package app.sales;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Pasa la referencia al presupuesto de TRASPASOS a sus observaciones
 * y elimina los campos PRESANYO, PRESSERIE y PRESNUMERO. Añade a
 * TRASPLIN la referencia a una línea de VENPEDLIN y a VENPEDLIN la
 * fecha y hora de modificación.
 */
public class TraspasosBudgetUpgrade extends MigrationStep {

  @Override
  public void migrate() throws SQLException {
    try (Statement statement = createStatement()) {
      moveBudgetReferenceToObservations(statement);
      addTrasplinPedidoColumns(statement);
      addVenPedLinModDates(statement);
    }
  }

  private void moveBudgetReferenceToObservations(Statement statement)
      throws SQLException {
    // The update is prepared once and rebound for each transfer row.
    try (PreparedStatement ps = prepareStatement("UPDATE TRASPASOS " +
        "SET OBSERV=? WHERE ANYO=? AND NUMERO=?")) {
      // Only rows matching PRESANYO>0 through the INDEX clause are read.
      ResultSet rs = statement.executeQuery(
        "SELECT ANYO,NUMERO,PRESANYO,PRESSERIE,PRESNUMERO,OBSERV " +
          "FROM TRASPASOS ORDER BY PRESANYO,PRESSERIE,PRESNUMERO " +
          "INDEX PRESANYO>0");

      while (rs.next()) {
        Integer year = (Integer)(rs.getObject("ANYO"));
        Integer number = (Integer)(rs.getObject("NUMERO"));
        Integer presupuestoAnyo = (Integer)(rs.getObject("PRESANYO"));
        String presupuestoSerie = rs.getString("PRESSERIE");
        Integer presupuestoNumero = (Integer)(rs.getObject("PRESNUMERO"));
        String observaciones = rs.getString("OBSERV");
        StringBuilder sb = new StringBuilder();

        // Existing observations are kept and the reference goes on a new line: 'Urgente' with
        // budget 2023, series A, number 15 becomes 'Urgente', a newline, then 'Presupuesto:
        // 2023-A.15'.
        if (observaciones != null) {
          sb.append(observaciones).append('\n');
        }

        sb.append("Presupuesto: ");
        sb.append(presupuestoAnyo).append('-');
        sb.append(presupuestoSerie).append('.');
        sb.append(presupuestoNumero);

        int p = 1;
        ps.setObject(p++, sb.toString());
        ps.setObject(p++, year);
        ps.setObject(p++, number);

        // A row that updates nothing stops the migration with an AssertionError.
        if (ps.executeUpdate() == 0) {
          throw new AssertionError();
        }
      }
    }

    String flexible = "FOREIGN KEY (PRESANYO,PRESSERIE,PRESNUMERO) REFERENCES PRESUPUESTOS";
    // The foreign key and unique constraint on the budget columns are dropped in the same ALTER as
    // the columns themselves.
    statement.executeUpdate("ALTER TABLE TRASPASOS (DROP " + flexible +
      ",DROP UNIQUE (PRESANYO,PRESSERIE,PRESNUMERO,ANYO,NUMERO),DROP PRESANYO," +
      "DROP PRESSERIE,DROP PRESNUMERO)");
  }

  private void addTrasplinPedidoColumns(Statement statement) throws SQLException {
    // The new order line reference is nullable, is set to null when its VENPEDLIN line is deleted,
    // and together with the transfer line key must be unique.
    statement.executeUpdate("ALTER TABLE TRASPLIN (ADD 10 PEDANYO   INTEGER," +
      "ADD 11 PEDSERIE  CHAR(2),ADD 12 PEDNUMERO INTEGER,ADD 13 PEDLINEA  INTEGER," +
      "ADD 14 OBSERV    LONG CHAR,ADD FOREIGN KEY (PEDANYO,PEDSERIE,PEDNUMERO,PEDLINEA) " +
      "REFERENCES VENPEDLIN ON DELETE SET NULL,ADD UNIQUE (PEDANYO,PEDSERIE,PEDNUMERO," +
      "PEDLINEA,ANYO,NUMERO,LINEA))");
  }

  private void addVenPedLinModDates(Statement statement) throws SQLException {
    statement.executeUpdate("ALTER TABLE VENPEDLIN (ADD 20 FECHAMOD DATE," +
      "ADD 21 HORAMOD  TIME)");
  }

}
