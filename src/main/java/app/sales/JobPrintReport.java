/*
 * Prints a single job through the INF_TRABAJOSPRN procedure, called with year, department, number
 * and format. The management parameters and their VAT settings come from the constructor. If none
 * were given, they are loaded from the connection the first time render runs.
 */
package app.sales;

import bd4.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.BitSet;

import lib.util.SmtpMailer;
import lib.util.XMap;

public class JobPrintReport extends ReportTemplate
{
	ManagementParams source;
	VatConfig dataSource;
	PageBuilder pageBuilder;
	ArrayList rows = new ArrayList();
	BitSet selected = new BitSet();
	SmtpMailer context;

	public JobPrintReport()
	{
		this(null);
	}

	public JobPrintReport(ManagementParams source)
	{
		resetPageMargins();
		if (source != null)
		{
			this.source = source;
			dataSource = this.source.getGeneralParams().getIvaParams();
		}
	}

	@Override
	public ReportSection2 render(Rectangle workSpace, XMap params) throws SQLException
	{
		// Covers the no-argument constructor: the parameters are loaded here because getConnection
		// supplies a connection at render time.
		if (source == null)
		{
			source = new ManagementParams(getConnection());
			dataSource = source.getGeneralParams().getIvaParams();
		}
		return new PageReport(this,workSpace,params);
	}

	@Override
	public ReportSection2 createSheet(Rectangle workSpace, XMap params)
	{
		return new PrintLinePageBuilder(this,workSpace);
	}

	protected SQLQuery buildQuery(XMap params)
	{
		SQLQuery query = createQuery("CALL INF_TRABAJOSPRN (?,?,?,?)");
		// The binding order must match the procedure's four placeholders: year, department,
		// number, format.
		int i= 1;
		query.set(i++, params.get("ANYO"));
		query.set(i++, params.get("DEPARTAMENTO"));
		query.set(i++, params.get("NUMERO"));
		query.set(i++, params.get("FORMATO"));
		query.run();
		return query;
	}

	@Override
	public SmtpMailer createMailer()
	{
		return context;
	}

}
