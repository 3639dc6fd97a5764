/*
 * Adds shipping (ECONTACTO) and transport (TCONTACTO) contact columns to CLIENTES, VENPEDIDOS and
 * VENALBARANES, and a shipping contact column to COMPEDIDOS, then fills the customer columns. The
 * fill step joins each type 'C' contact row to the customer with the same code and copies the
 * contact name only where the customer's E- or T-prefixed address fields equal the contact's own.
 * All steps share one Statement, and the columns are added before the query that reads them.
 */
package app.sales;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import lib.util.ObjectUtil;

public class ContactFieldsMigration extends MigrationStep {

  @Override
  public void migrate() throws SQLException {
    try (Statement s = createStatement()) {
      addContactColumns(s, "CLIENTES", 60, 70);
      addContactColumns(s, "VENPEDIDOS", 43, 53);
      addContactColumns(s, "VENALBARANES", 47, 57);
      addOrderContactColumn(s);
      copyContactsToCustomers(s);
    }
  }

  /**
   * contactNum goes before ECONTACTO and transportNum before TCONTACTO, the reverse of their order
   * in the ALTER text.
   */
  private void addContactColumns(Statement s, String tableName,
      int contactNum, int transportNum) throws SQLException {
    s.executeUpdate("ALTER TABLE " + tableName + " (ADD " + transportNum + " " +
      "TCONTACTO CHAR(40),ADD " + contactNum + " ECONTACTO CHAR(40))");
    s.executeUpdate("COMMENT ON " + tableName + ".ECONTACTO IS 'Contacto envío'");
    s.executeUpdate("COMMENT ON " + tableName + ".TCONTACTO IS 'Contacto transporte'");
  }

  private void addOrderContactColumn(Statement s) throws SQLException {
    s.executeUpdate("ALTER TABLE COMPEDIDOS (ADD 33 ECONTACTO CHAR(40))");
    s.executeUpdate("COMMENT ON COMPEDIDOS.ECONTACTO IS 'Contacto envío'");
  }

  private void copyContactsToCustomers(Statement s) throws SQLException {
    String[] names = new String[] { "NOMBREF", "NOMBREC", "DOMICILIO", "DOMICILIO2",
      "CPOSTAL", "POBLACION", "PROVINCIA", "PAIS", "TELEFONO", "EMAIL", "CONTACTO" };
    StringBuilder sb = new StringBuilder();
    sb.append("SELECT CODIGO");
    for (String name : names) {
      // The unqualified column for the phone is TELEFONO1 while the prefixed ones keep TELEFONO,
      // so for TELEFONO the loop appends ",TELEFONO1,C.ETELEFONO,C.TTELEFONO".
      String columnName = name.equals("TELEFONO") ? "TELEFONO1" : name;
      sb.append("," + columnName + ",C.E" + name + ",C.T" + name);
    }
    sb.append(" FROM CONTACTOS,CLIENTES C");
    sb.append(" WHERE 'C'=TIPO AND CODIGO=C.CODIGO");
    sb.append(" ORDER BY TIPO,CODIGO INDEX TIPO='C'");
    ResultSet r = s.executeQuery(sb.toString());
    try (PreparedStatement t = prepareStatement("UPDATE CLIENTES SET ECONTACTO=?,TCONTACTO=? " +
        "WHERE CODIGO=?")) {
      while (r.next()) {
        Integer code = (Integer)r.getObject("CODIGO");
        String contact = null;
        String transportContact = null;
        if (contactFieldsMatch(r, names, "C.E"))
          contact = r.getString("CONTACTO");
        if (contactFieldsMatch(r, names, "C.T"))
          transportContact = contact;
        // Customers whose fields match neither prefixed copy are skipped, so no UPDATE is issued
        // for them.
        if (contact == null && transportContact == null)
          continue;
        int i = 1;
        t.setObject(i++, contact);
        t.setObject(i++, transportContact);
        t.setObject(i++, code);
        // An update that touches no row means the customer code just read was not found, and the
        // migration aborts with an SQLException.
        if (t.executeUpdate() == 0)
          throw new SQLException();
      }
    }
  }

  /**
   * CONTACTO is skipped because it is the value being copied. Equality, including nulls, follows
   * ObjectUtil.equal.
   */
  private boolean contactFieldsMatch(ResultSet r, String[] names, String name) throws SQLException {
    for (String columnName : names) {
      if (!columnName.equals("CONTACTO")) {
        String name1 = columnName.equals("TELEFONO") ? "TELEFONO1" : columnName;
        Object value1 = r.getObject(name1);
        Object value2 = r.getObject(name + columnName);
        if (!ObjectUtil.equal(value1, value2))
          return false;
      }
    }
    return true;
  }

}
