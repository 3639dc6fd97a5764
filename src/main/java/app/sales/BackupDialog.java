package app.sales;

import java.sql.SQLException;

/**
 * Diálogo de copia de seguridad. Obtiene el nombre de la base de datos y abre la ventana para elegir el archivo destino.
 */

@SuppressWarnings("serial")
public class BackupDialog extends ImportWindow
{
	String dbName;
	
	public BackupDialog(AppContext2 ac, boolean backup)
	{	super(ac, "Guardar copia de seguridad");
		try
		{	dbName=ac.getConnection().getMetaData().getURL();
			// Keeps the text after the last slash of the connection URL. If there is no slash, the
			// whole URL is kept.
			dbName=dbName.substring(dbName.lastIndexOf('/') + 1);
		}
		catch (SQLException ex)
		{	throw new RuntimeException(ex.toString());
		}
		new BackupSaveDialog(this);
	}
}
