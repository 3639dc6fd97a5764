package app.sales;

import java.sql.SQLException;

import lombok.SneakyThrows;

/**
 * ReportMailer que pasa los mensajes a ExportTask y detiene el proceso si la tarea se ha cancelado.
 */

class TaskWriter extends ReportMailer
{	final ExportTask task;

	TaskWriter(ExportTask x)
	{	super();
		task=x;
	}
	
	@SneakyThrows
	@Override protected void write(String s, boolean progress)
	{	if (task.isRunning())
		{	task.showProgress(s);
		}
		else
		{	throw new SQLException("Se ha cancelado el proceso.");
		}
	}
}
