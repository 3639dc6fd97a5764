package app.sales;

import bd4.jdbc.EngineConnection;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;

import lib.util.XArray;

/**
 * RECOVER (baseDeDatos, ficheroBD4): restores that database of the server from a copy, as the
 * restore tool does; a file name without folder is taken from the backup folder. Only an
 * administrator restores.
 */
public class RecoverProcedure extends bd4.jdbc.Procedure {
  @Override
  public void execute(XArray values) throws SQLException {
    ((EngineConnection) getConnection()).checkAdmin();
    String database = ((String) values.get(0)).toUpperCase();
    File file = new File((String) values.get(1));
    if (!file.isAbsolute()) file = new File(AppPaths.baseDir() + "backup", file.getPath());
    try {
      new DatabaseRestorer("jdbc:bd4://" + database, null, file).restore();
    } catch (IOException e) {
      throw new SQLException(e.getMessage(), e);
    }
  }
}
