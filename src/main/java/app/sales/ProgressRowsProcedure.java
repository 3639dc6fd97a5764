package app.sales;

import java.util.ArrayDeque;

import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;
import lib.util.XArray;

/**
 * A server procedure whose result is the progress it shows: one MESSAGE row for each text given to
 * showProgress while it ran, which the task that calls it lists (e.g. InvoiceArchiveTask).
 */
public abstract class ProgressRowsProcedure extends bd4.jdbc.Procedure
{
	private static final SQLRowType messageType = new SQLRowType();
	static { messageType.add("MESSAGE", java.sql.Types.CHAR); }
	private final ArrayDeque<String> messages = new ArrayDeque<>();

	@Override
	public SQLRowType getRowType(XArray parameters)
	{
		messages.clear();
		return messageType;
	}

	@Override
	protected void onProgress(String text, boolean done)
	{
		messages.add(text);
	}

	@Override
	public SQLRow nextRow()
	{
		if (messages.isEmpty()) return null;
		SQLRow row = createRow(messageType);
		row.set("MESSAGE", messages.poll());
		return row;
	}
}
