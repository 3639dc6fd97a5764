/*
 * Imports an accounting exercise into the current database. It first opens the accounting
 * database, which sits next to the current one under the given name, using the owner window's
 * credentials. It reads the NIVMOV, FECHA0 and FECHA13 parameters there and upgrades that
 * database. Then it calls the IMPORTAR_CONT procedure on the current connection and reports each
 * returned row as a message.
 */
package app.sales;

import java.sql.Connection;
import java.sql.SQLException;

import lib.util.XDate;

class ContabilidadImportTask extends TaskBase {

  /**
   * Holds the value of the dialog's company field; the casts in the constructor throw
   * ClassCastException if the values are not an Integer and a String.
   */
  private Integer codigoEjercicio;
  private String nombreBd;
  final ContabilidadImportDialog dialog;

  ContabilidadImportTask(ContabilidadImportDialog dialog, Object codigoEjercicio, Object nombreBd) {
    super(dialog.parent);
    this.dialog = dialog;
    this.codigoEjercicio = (Integer) codigoEjercicio;
    this.nombreBd = (String) nombreBd;
  }

  @Override public void execute() throws SQLException {
    Integer nivMov;
    XDate fecha0, fecha13;
    var pwd = dialog.getOwnerWindow().getCredentials().getPassword();
    // Read the accounting parameters and bring the accounting database up to date before importing
    try (var cn2 = openConnection(nombreBd)) {
      try (var st = cn2.createStatement()) {
        var rs = st.executeQuery("SELECT NIVMOV,FECHA0,FECHA13 FROM PARCONT WHERE CODIGO=1");
        rs.next();
        nivMov = (Integer) rs.getObject("NIVMOV");
        fecha0 = (XDate) rs.getObject("FECHA0");
        fecha13 = (XDate) rs.getObject("FECHA13");
      }
      // The parameters are read before the upgrade runs, and the accounting connection is closed
      // before the procedure call.
      new VersionedUpgrade(dialog.getOwnerWindow()).upgrade(cn2, pwd);
    }
    try (var pr = getConnection().prepareStatement("CALL IMPORTAR_CONT (?,?,?,?,?)")) {
      var i = 1;
      pr.setObject(i++, codigoEjercicio);
      pr.setObject(i++, nivMov);
      pr.setObject(i++, fecha0);
      pr.setObject(i++, fecha13);
      pr.setObject(i++, nombreBd);
      var rs = pr.executeQuery();
      // Once isRunning() turns false, any remaining result rows are left unread.
      while (isRunning() && rs.next())
        addMessage(rs.getString(1));
    }
  }

  private Connection openConnection(String nombreBd) throws SQLException {
    System.out.println("Conectando con " + nombreBd + " ...");
    var url = getConnection().getMetaData().getURL();
    // Same location as the current database, with the accounting database name
    var bdPath = url.substring(0, url.lastIndexOf('/') + 1) + nombreBd;
    var ai = dialog.getOwnerWindow().getCredentials();
    var cn = bd4.jdbc.Connector.connect(bdPath, ai.getUser(), ai.getPassword());
    cn.setAutoCommit(false);
    return cn;
  }

}
