/*
 * Defines the job print report. When the parameters lack a positive format or copy count, execute
 * hands the job key to the parameter window and opens it. Otherwise it passes the parameters to
 * the base report job, which builds a JobPrintReport over the shared management parameters. The
 * output is named after the job's year, department and number.
 */
package app.sales;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.sql.SQLException;

/**
 * Listado/impresion de trabajos.
 */
public class JobPrintDefinition extends ReportJob
{
	protected ManagementParams source;
	private JobPrintParams settings;
	private static String title2 = "Trabajos - Imprimir";
	static String prefixC = "C.",prefixF = "F.",prefixL = "L.",prefixM = "M.";

	public JobPrintDefinition(AppContext2 context, ManagementParams source)
	{
		this(context, source, true);
	}

	public JobPrintDefinition(AppContext2 context, ManagementParams source, boolean formats)
	{
		super(context,title2);
		this.source = source;
		// The parameter window is created only when formats is true; the two-argument constructor
		// passes true.
		if (formats)
			settings = new JobPrintParams(this);
	}

	@Override
	public void execute(DataRow prm) throws EOFException, FileNotFoundException, InterruptedIOException, SocketException, SQLException
	{
		// Without a format or a number of copies, ask the user for them
		if (prm.getInt("FORMATO") <= 0 || prm.getInt("NUMCOPIAS") <= 0)
		{
			// Only the job key columns are copied into the window before it opens; the window's
			// own fields supply the format and copies.
			settings.applyParams(prm);
			return;
		}
		assert !prm.isNull("FORMATO");
		assert !prm.isNull("NUMCOPIAS");
		super.execute(prm);
	}

	@Override
	public ReportTemplate createDocument()
	{
		return new JobPrintReport(source);
	}

	@Override
	public String getDocumentName(DataRow params)
	{
		Integer y = params.getInteger("ANYO");
		String d = params.getString("DEPARTAMENTO");
		Integer n = params.getInteger("NUMERO");
		// Null parts come out as "null" through string concatenation; e.g. ANYO 5, DEPARTAMENTO
		// "A" and NUMERO 12 give "Trabajo_5-A-12".
		return "Trabajo_"+y+"-"+d+"-"+n;
	}

}
