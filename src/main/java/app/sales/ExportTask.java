/*
 * Runs a FormDialog export as a background task. It opens a TaskWriter, gives it the task's
 * connection, builds the report from the owner's map, and passes the data bytes, key bytes,
 * compression flag and the form's options, name and type.
 */
package app.sales;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.sql.SQLException;

import lib.util.XMap;

/**
 * Tarea que genera el resultado de un FormDialog mediante un ReportMailer que se puede cancelar.
 */

class ExportTask extends TaskBase
{	final FormDialog owner;
	private byte[] dataBytes, keyBytes;
	private boolean compress;
	
	ExportTask(FormDialog x, byte[] vData, byte[] vKey, boolean c)
	{	super(x);
		owner=x;
		dataBytes=vData;
		keyBytes=vKey;
		compress=c;
	}
	
	@Override public void execute() throws EOFException, FileNotFoundException, InterruptedIOException, SocketException, SQLException
	{	try (ReportMailer rm=createWriter())
		{	rm.setConnection(getConnection());
			XMap map=owner.createMap();
			rm.export(owner.buildPanel(map), map, dataBytes, keyBytes, compress,
				owner.form.getOptions(), owner.form.nameField.getText(), owner.form.typeField.getValue());
		}
	}

	/**
	 * The TaskWriter shows progress through this task and throws once the task is no longer
	 * running, which ends the export.
	 */
	private ReportMailer createWriter()
	{	return new TaskWriter(this);
	}
}
