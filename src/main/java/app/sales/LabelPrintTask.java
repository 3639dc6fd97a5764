/*
 * A label dialog that prints through the base dialog or, when the format defines both a CSV file
 * and a command, writes the label rows to that CSV and runs the command. Each printed or exported
 * code is collected on the module. canClose and askClearPending then let the user remove those
 * codes from ARTICETIQ with MULTI_DELETE, just forget them, or cancel. Checked exceptions inside
 * lambdas are rethrown unchecked through sneakyThrow.
 */
package app.sales;

import bd4.jdbc.SQLQuery;
import bd4.jdbc.Transaction;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import lib.io.CsvFileOutput;
import lib.util.Processes;

/**
 * Label printer dialog with CSV output and pending-print tracking.
 * Supports exporting labels to CSV and running an external command.
 */
class LabelPrintTask extends LabelPrinterDialog
{
    final ArticleLabelModule owner;

    LabelPrintTask(ArticleLabelModule owner)
	{
        super(owner);
        this.owner = owner;
        // Turns on the pending check that leads to canClose asking about printed labels.
        setPendingCheck(true);
        initLayout();
	}

    /**
     * Removes the printed article codes from the label queue.
     */
    private void deletePrinted()
    {
        try
        {
            System.out.println("Actualizando...");
            try (Transaction tn = new Transaction(getConnection()))
            {
    		    try (PreparedStatement stm =
    				    getConnection().prepareStatement("CALL MULTI_DELETE ('ARTICETIQ','CODIGO',?)"))
    		    {
    			    // The whole pending array goes in as a single parameter, so one call deletes
    			    // every code.
    			    stm.setObject(1, owner.pendingCodesArray());
    			    stm.executeUpdate();
    			    tn.commit();
    			    // Pending codes are cleared only after the commit succeeds; if the delete
    			    // fails they stay pending and the dialog stays open.
    			    owner.clearPending();
    		    }
            }
        }
        catch (Throwable ex) { throw sneakyThrow(ex); }
    }

	public void askClearPending() throws ValidationException, EOFException,
    	FileNotFoundException, InterruptedIOException, SocketException
	{
		if (!owner.hasPending())
		{
			Dialogs.showMessage(this, getTitle(), "No se han impreso etiquetas pendientes de imprimir.", "Aceptar", Dialogs.MESSAGE);
			return;
		}
		
		String yes = "Sí";
		String no = "No";
		String cancel = "Cancelar";
		String[] a = { yes, no, cancel };

		String q = "¿Desea que las etiquetas impresas ya no estén pendientes de imprimir?";

		// Answering "Cancelar" or closing the question leaves the pending codes unchanged, so
		// canClose keeps the dialog open.
		String s = Dialogs.choose(this, getTitle(), q, a, Dialogs.QUESTION);
		
		if (yes.equals(s))
		    process(this::deletePrinted);
		else if (no.equals(s))
		    owner.clearPending();
	}

    /**
     * The dialog closes only when nothing is pending after the user has been asked. Errors are
     * handled first, then the set is checked again.
     */
    public @Override boolean canClose()
    {
    	boolean b = owner.hasPending();
    	if (b)
    	{
        	try
        	{
        		askClearPending();
        	}
        	catch (AssertionError | Exception ex)
        	{
        		handleError(ex);
            }      
        	b = owner.hasPending();
    	}
    	return !b;
    }

    public @Override void execute() throws ValidationException, EOFException,
      	FileNotFoundException, InterruptedIOException, SocketException
	{
        String path = (String)owner.csvFile.getObject();
        String command = (String)owner.csvCommand.getObject();
        // The CSV path runs only when both the file and the command are set.
        if (path == null || command == null)
            super.execute();
        else
        	runWithCsv(path, command);
    }

    private void runWithCsv(String path, String command)
       throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, SocketException
    {
    	process(() ->
    	{
    		try
    		{
    			try (CsvFileOutput out = new CsvFileOutput(path))
    			{
                    // The file is closed before the command runs, so the command sees it complete.
                    writeLabels(out);
    			}
        		runCommand(command);
    		}
    		catch (Throwable ex) { throw sneakyThrow(ex); }
    	});
    }

    @lombok.SneakyThrows
    private void writeLabels(CsvFileOutput out)
    {
		System.out.println("Generando etiquetas...");
		// Uses the same procedure as the renderer but writes each row once, skipping column 1. A
		// header row of column names comes first, and every written code becomes pending.
		try (SQLQuery q = new SQLQuery(getConnection(), "CALL INF_ARTICETIQ (?,?)"))
		{
			// The parameters are the selected warehouse and the FORMATO value of the session.
			q.set(1, owner.warehouseSelector.getObject());
			q.set(2, getSessionState().getValue("FORMATO"));
			q.run();
			int m = q.getColumnCount();
			for (int i = 2; i <= m; i++)
			{
				out.addCell(q.getColumnName(i));
			}
			out.endRow();
			while (q.hasNext())
			{
				for (int i = 2; i <= m; i++)
				{
					out.addCell(q.get(i));
				}
				out.endRow();
				owner.addPendingCode(q.get("CODIGO"));
				q.next();
			}
		}
    }
    
    private void runCommand(String command)
	{
    	try
    	{
			// Standard error is read on its own thread while standard output is copied to
			// System.out, so neither pipe fills and stalls the process.
			Process p = Processes.exec(command);
			InputStream err = p.getErrorStream();
			StringBuilder sb = new StringBuilder();
			// The one-element array lets the reader thread hand back a read failure.
			IOException[] errFail = new IOException[1];
			Thread errReader = new Thread(() ->
			{
				try
				{
					int e;
					while ((e = err.read()) != -1)
						sb.append((char)e);
				}
				catch (IOException ex) { errFail[0] = ex; }
			});
			errReader.start();
			InputStream in = p.getInputStream();
			int c;
			while ((c = in.read()) != -1)
				System.out.write(c);
			// Joining before waitFor makes sure all error text has been collected.
			errReader.join();
			if (errFail[0] != null)
				throw errFail[0];
			p.waitFor();
			// Any text on standard error counts as failure and is thrown as an SQLException with
			// that text.
			if (sb.length() > 0)
				throw new SQLException(sb.toString());
    	}	    	
		catch (Throwable ex) { throw sneakyThrow(ex); }
	}

    /**
     * Rethrows any throwable without declaring it in the throws clause.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable>
        RuntimeException sneakyThrow(final Throwable ex) throws T { throw (T)ex; }
}
