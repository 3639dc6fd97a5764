package app.sales;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;

/**
 * Tarea del proceso de copia de seguridad de la base de datos. Utiliza la clase DbBackupWriter para escribir el archivo.
 */

class BackupTask extends TaskBase
{	final BackupDialog owner;
	private DbBackupWriter database;
	private File file;
	
	BackupTask(BackupDialog x, File f)
	{	super(x);
		owner=x;
		file=f;
	}
	
	@Override public void execute() throws SQLException
	{	try
		{	database=new DbBackupWriter(getConnection(), file);
			database.write();
		}
		catch (IOException ex)
		{	throw lib.util.Errors.unchecked(ex);
		}
	}
	
	/**
	 * Cancels a backup that is still being written. database stays null if execute never created
	 * the writer.
	 */
	@Override public void close()
	{	if (database!=null) database.cancel();
		super.close();
	}
}
