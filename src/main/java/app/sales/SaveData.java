package app.sales;

import bd4.jdbc.EngineConnection;

import java.sql.SQLException;

import lib.util.XArray;

/**
 * SAVEDATA: starts a backup of the server's databases now (a manual run of the backup set up in
 * backup.txt); the copy goes on in its own thread. Only an administrator starts it.
 */
public class SaveData extends bd4.jdbc.Procedure {
  @Override
  public void execute(XArray values) throws SQLException {
    ((EngineConnection) getConnection()).checkAdmin();
    BackupJob.startNow(() -> { }, () -> { });
  }
}
