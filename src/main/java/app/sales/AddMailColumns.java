/*
 * Sets the MAILSMTP and MAILUSER columns of PARIVA and PARPERSONAL to CHAR(80), one ALTER TABLE
 * per table, with neither made NOT NULL since both calls pass false.
 */
package app.sales;

import java.sql.SQLException;
import java.sql.Statement;

// Modifica las columnas de correo electrónico

/**
 * Migration step to alter e-mail columns.
 */

public class AddMailColumns extends MigrationStep
  {
  @Override
  public void migrate() throws SQLException
    {
    try (Statement st=createStatement())
      {
      alterMailColumns (st,"PARIVA",false);
      alterMailColumns (st,"PARPERSONAL",false);
      }
    }

  protected void alterMailColumns (Statement st,String tableName,boolean notNull) throws SQLException
    {
    StringBuilder sb=new StringBuilder();
    sb.append("ALTER TABLE ").append(tableName).append(" (");
    // Only MAILSMTP can take NOT NULL; MAILUSER closes the column list and is always altered
    // without it.
    sb.append("ALTER MAILSMTP CHAR(80)").append(notNull? " NOT NULL,": ",");
    sb.append("ALTER MAILUSER CHAR(80))");
    st.executeUpdate(sb.toString());
    }
  }
