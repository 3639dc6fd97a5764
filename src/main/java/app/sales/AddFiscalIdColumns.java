package app.sales;

import java.sql.SQLException;
import java.sql.Statement;

// Agrega las columnas de identificación fiscal en la tabla de IVA soportado

/**
 * Migration step to add fiscal identification columns.
 */

public class AddFiscalIdColumns extends MigrationStep
  {
  /**
   * Adds columns 5 to 8 of IVASOP. TIPONIF is NOT NULL with default 1, and the UPDATE then sets 1
   * on every existing row.
   */
  @Override
  public void migrate() throws SQLException
    {
    try (Statement st=createStatement())
      {
      // Agregar columnas
      st.executeUpdate("ALTER TABLE IVASOP (ADD 5 NOMBREF CHAR(40),ADD 6 CODPAIS CHAR(2),ADD 7 TIPONIF INTEGER NOT NULL DEFAULT 1,ADD 8 DNICIF  CHAR(15))");
      commentFiscalColumn (st,"NOMBREF","nombre fiscal");
      commentFiscalColumn (st,"CODPAIS","país");
      commentFiscalColumn (st,"TIPONIF","tipo NIF");
      commentFiscalColumn (st,"DNICIF","DNI o CIF");
      // Inicializar el tipo de NIF
      st.executeUpdate("UPDATE IVASOP SET TIPONIF=1");
      }
    }

  /**
   * Every comment carries the prefix 'Sujeto pasivo no registrado: ' followed by the label.
   */
  private void commentFiscalColumn (Statement st,String columnName,String label) throws SQLException
    {
    st.executeUpdate("COMMENT ON IVASOP."+columnName+" IS 'Sujeto pasivo no registrado: "+label+"'");
    }
  }
