package app.sales;

import java.sql.SQLException;
import java.sql.Statement;

// Agrega una clave única a las remesas y la columna de VERI*FACTU y TicketBAI

/**
 * Migration step to add a unique key on remittances and the VERI*FACTU and TicketBAI column.
 */

public class AddTicketBaiColumns extends MigrationStep
  {
  @Override
  public void migrate() throws SQLException
    {
    try (Statement st=createStatement())
      {
      addRemesaUniqueKey (st);
      addTicketBaiColumn (st);
      }
    }

  private void addRemesaUniqueKey (Statement st) throws SQLException
    {
    // Fails if REMESAS already holds duplicate (FECHA,CODIGO) pairs.
    st.executeUpdate("ALTER TABLE REMESAS (ADD UNIQUE (FECHA,CODIGO))");
    }

  private void addTicketBaiColumn (Statement st) throws SQLException
    {
    // The NOT NULL BIT column has no default, so every existing row is set to FALSE right after it
    // is added.
    st.executeUpdate("ALTER TABLE IVASREP (ADD 14 TRIBSIFEX BIT NOT NULL)");
    st.executeUpdate("COMMENT ON IVASREP.TRIBSIFEX IS 'VERI*FACTU y TicketBAI: facturas emitidas por otro SIF independiente'");
    st.executeUpdate("UPDATE IVASREP SET TRIBSIFEX=FALSE");
    }
  }
