/*
 * Drops several PARIVA columns and adds two NOT NULL columns for VAT disbursement accounts, each a
 * foreign key into CUENTAS, then fills both with a suspense account code that is created in
 * CUENTAS when missing. It also adds a SUPLIDOS column set to 0 in IVAREP and IVASOP, and one set
 * to the text 'Suplidos' in FORIVAREP.
 */
package app.sales;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

// Agrega las columnas de suplidos

/**
 * Migration step to add disbursement (suplidos) columns.
 */

public class AddSuppliedVatColumns extends MigrationStep
  {
  @Override
  public void migrate() throws SQLException
    {
    try (Statement st=createStatement())
      {
      alterVatParameters (st);
      addDecimalSuppliedColumn (st,"IVAREP",45);
      addDecimalSuppliedColumn (st,"IVASOP",43);
      addCharSuppliedColumn (st,"FORIVAREP",17);
      }
    }

  private void alterVatParameters (Statement st) throws SQLException
    {
    // Quitar columnas y agregar las nuevas
    st.executeUpdate("ALTER TABLE PARIVA (DROP TRIBCONFIG,DROP VRFTNUMINS,DROP VRFTFECHAFIN,DROP SIIAUTO,DROP SIIDIAS,DROP TBAIALTA,DROP TBAIBAJA,DROP TBAIQR,DROP TBAIEPILROE,ADD 18 IVAREPSPL CHAR(10) NOT NULL,ADD 19 IVASOPSPL CHAR(10) NOT NULL,ADD FOREIGN KEY (IVAREPSPL) REFERENCES CUENTAS,ADD FOREIGN KEY (IVASOPSPL) REFERENCES CUENTAS)");
    st.executeUpdate("COMMENT ON PARIVA.IVAREPSPL IS 'Suplidos de IVA repercutido'");
    st.executeUpdate("COMMENT ON PARIVA.IVASOPSPL IS 'Suplidos de IVA soportado'");
    // The account is ensured before the UPDATE below because both new columns reference CUENTAS,
    // so a code missing there would break the foreign key.
    String suspenseAccoutCode=ensureSuspenseAccount (st);
    // Cuentas de suplidos de IVA
    st.executeUpdate("UPDATE PARIVA SET IVAREPSPL='"+suspenseAccoutCode+"',IVASOPSPL='"+suspenseAccoutCode+"'");
    }

  private String ensureSuspenseAccount (Statement st) throws SQLException
    {
    // The code length comes from NIVMOV of PARCONT row 1; for example, a length of 8 pads "555" to
    // "55500000".
    ResultSet rs=st.executeQuery("SELECT NIVMOV FROM PARCONT WHERE CODIGO=1");
    rs.next();
    int length=rs.getInt(1);
    StringBuilder sb=new StringBuilder("555");
    while (sb.length()<length) sb.append('0');
    String suspenseAccountCode=sb.toString();
    final String accountName="Partidas pendientes de aplicación";
    try (PreparedStatement select=prepareStatement("SELECT NIVEL FROM CUENTAS WHERE CODIGO=?"); PreparedStatement insert=prepareAccountInsert())
      {
      select.setObject (1,suspenseAccountCode);
      if (select.executeQuery().next()) return suspenseAccountCode;
      // Account 5550 is created first when missing, at level 4 under 555, so
      // findAccumulatorAccount always has a four-digit fallback.
      select.setObject (1,"5550");
      if (!select.executeQuery().next())
        {
        int nParam=1;
        insert.setObject (nParam++,"5550");
        insert.setObject (nParam++,accountName);
        insert.setObject (nParam++,4);
        insert.setObject (nParam++,"555");
        insert.executeUpdate();
        }
      int nParam=1;
      insert.setObject (nParam++,suspenseAccountCode);
      insert.setObject (nParam++,accountName);
      insert.setObject (nParam++,length);
      insert.setObject (nParam++,findAccumulatorAccount (select,suspenseAccountCode));
      insert.executeUpdate();
      }
    return suspenseAccountCode;
    }

  /**
   * Binds code, name, level and accumulator as the four parameters and zeroes every other balance
   * column, including the fourteen DEBEk and HABERk pairs for k from 0 to 13.
   */
  private PreparedStatement prepareAccountInsert()
    {
    StringBuilder sb=new StringBuilder();
    sb.append("INSERT INTO CUENTAS (CODIGO,NOMBRE,NIVEL,CACUM");
    sb.append(",DEBEANT,HABERANT,DEBEANT2,HABERANT2,RDEBE,RHABER");
    for (int k=0; k<14; k++) sb.append(",DEBE"+k+",HABER"+k);
    sb.append(") VALUES (?,?,?,?,0,0,0,0,0,0");
    for (int k=0; k<14; k++) sb.append(",0,0");
    sb.append(')');
    return prepareStatement(sb.toString());
    }

  /**
   * Drops one trailing character at a time and returns the first prefix found in CUENTAS; for
   * "55500000" it tries "5550000", "555000" and "55500", then returns "5550" without a lookup. It
   * throws only when the code passed has four or fewer characters.
   */
  private String findAccumulatorAccount (PreparedStatement select,String accountCode) throws SQLException
    {
    String s=accountCode;
    while (true)
      {
      if (s.length()<=4)
        throw new SQLException("No se ha encontrado una cuenta acumuladora para "+accountCode);
      s=s.substring(0,s.length()-1);
      if (s.length()==4) return s;
      select.setObject (1,s);
      if (select.executeQuery().next()) return s;
      }
    }

  /**
   * Existing rows get 0 right after the NOT NULL column is added.
   */
  private void addDecimalSuppliedColumn (Statement st,String tableName, int column) throws SQLException
    {
    st.executeUpdate("ALTER TABLE "+tableName+" (ADD "+column+" SUPLIDOS DECIMAL(2) NOT NULL)");
    st.executeUpdate("UPDATE "+tableName+" SET SUPLIDOS=0");
    }

  public static void addCharSuppliedColumn (Statement st,String tableName, int column) throws SQLException
    {
    st.executeUpdate("ALTER TABLE "+tableName+" (ADD "+column+" SUPLIDOS CHAR(30) NOT NULL)");
    st.executeUpdate("UPDATE "+tableName+" SET SUPLIDOS='Suplidos'");
    }
  }
