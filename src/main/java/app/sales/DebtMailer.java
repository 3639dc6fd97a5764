/*
 * Queues debt-reminder e-mails as a batch and later sends them. A queueing call reads the filter
 * arguments and inserts a COBROSMAIL row. It then runs a filtered query over COBROS joined with
 * clients, contacts and payment forms, and writes one COBROSMAILSUJ row per client and one
 * COBROSMAILVTO row per debt. A sending call with a single batch code walks that batch's unsent
 * recipients, builds an HTML table of each client's debts from a cached letter format, mails it,
 * and records ENVIADO and ERROR per client. Statements and queries are fields shared between these
 * steps; each run releases earlier ones through close first.
 */
package app.sales;

import bd4.jdbc.SQLQuery;
import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;
import bd4.jdbc.Procedure;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;

import lib.util.Errors;
import lib.util.MailSession;
import lib.util.SmtpMailer;
import lib.util.XArray;
import lib.util.XDate;

public class DebtMailer extends Procedure
{
	/**
	 * These stay open until close; updateStatement and formatStatement are prepared on first use
	 * and reused for every recipient of a send.
	 */
	private PreparedStatement batchStatement, recipientStatement, invoiceStatement,
		updateStatement, formatStatement;
	private SQLQuery debtQuery, recipientQuery, invoiceQuery;
	/**
	 * Maps a format code to its escaped, html-wrapped row; close clears it, so each run rereads
	 * formats from the database.
	 */
	private HashMap formatCache = new HashMap();
	/**
	 * Holds the value returned by executing the batch insert and is written into every recipient
	 * and debt row of the run.
	 */
	private Integer batchId;
	private SmtpMailer mailConfig;
	/**
	 * batchCreated lets nextRow return the result row once; includeFacMail records whether
	 * CLIENTES has FACMAIL, which changes the select list and the e-mail fallback.
	 */
	private boolean batchCreated, includeFacMail;
	private final SQLRow resultRow = new SQLRow(batchRowType);
	private static final SQLRowType batchRowType = new SQLRowType();
	/**
	 * Column order here is the order loadFormat reads by index; CHAR columns get HTML-escaped, the
	 * COMADECIMAL flag does not.
	 */
	private static final SQLRowType formatRowType = new SQLRowType();
	static
	{
		batchRowType.add("CODIGO", Types.INTEGER);
		formatRowType.add("TOTAL", Types.CHAR);
		formatRowType.add("ASUNTO", Types.CHAR);
		formatRowType.add("TEXTO", Types.CHAR);
		formatRowType.add("DOCUMENTO", Types.CHAR);
		formatRowType.add("FECHAVEN", Types.CHAR);
		formatRowType.add("FECHADOC", Types.CHAR);
		formatRowType.add("IMPORTE", Types.CHAR);
		formatRowType.add("LENGUAJE", Types.CHAR);
		formatRowType.add("FFECHAEF", Types.CHAR);
		formatRowType.add("COMADECIMAL", Types.BIT);
	}

	@Override
	public SQLRowType getRowType (XArray v)
	{
		// A null first argument selects the one-column CODIGO type used for the batch result.
		return v.get(0) == null ? batchRowType : prepareRowType;
	}

	@Override
	public void execute (XArray v) throws SQLException
	{
		assert v.size() == 1;
		// The single argument is itself an array: one element is a batch code to send, any other
		// size is the queueing filter list.
		XArray o = (XArray)v.get(0);
		if (isExecuting())
		{
			if (o.size() == 1)
				sendBatch((Integer)o.get(0)); // lote
			else
				queueMails(o); // cobros
		}
		else
		{
			assert o == null;
			// On the result call, the code of the batch made by the earlier queueing run is
			// published; nextRow returns nothing until this flag is set.
			resultRow.set("CODIGO", batchId);
			batchCreated = true; // save the result!
		}
	}

	private void queueMails (XArray o) throws SQLException
	{
		int i = 0;
		// Arguments are read by position in a fixed order of 20 values, and the assert below
		// checks that none are left over.
		Integer formato = (Integer)o.get(i++), cli = (Integer)o.get(i++);
		XDate fvDesde = XDate.get(o.get(i++)), fvHasta = XDate.get(o.get(i++));
		XDate ffDesde = XDate.get(o.get(i++)), ffHasta = XDate.get(o.get(i++));
		boolean chkPendi = (Boolean)o.get(i++), chkImpagado = (Boolean)o.get(i++);
		boolean chkCobros = (Boolean)o.get(i++);
		Boolean chkRecibido = (Boolean)o.get(i++);
		Integer formaPago = (Integer)o.get(i++);
		boolean chkTipo[] = new boolean[5];
		for (int j = 0; j < 5; j++)
			chkTipo[j] = (Boolean)o.get(i++);
		String gestipo = (String)o.get(i++);
		Integer gescodigo = (Integer)o.get(i++);
		boolean bTipos = (Boolean)o.get(i++);
		XArray vTipos = (XArray)o.get(i++);
		assert o.size() == i;
		// Drops statements, queries and cached formats from any earlier run before new ones are
		// prepared.
		close();
		
		// Must run before openDebtQuery, because the flag decides whether the client mail columns
		// are selected.
		loadMailFlags();
		insertMailBatch(formato);
		openDebtQuery(cli, fvDesde, fvHasta, ffDesde, ffHasta, chkPendi, chkImpagado,
			chkCobros, chkRecibido, formaPago, chkTipo,
			gestipo, gescodigo, bTipos, vTipos);
		queueRecipients();
	}

	private void loadMailFlags () throws SQLException
	{
		includeFacMail = hasColumn("CLIENTES", "FACMAIL");
	}

	private void insertMailBatch (Integer formato) throws SQLException
	{
		// Only two parameters are bound: today's date and the format code.
		batchStatement = prepareInsert("COBROSMAIL", "FECHA", "FORMATO", "INDEX", "CODIGO");
		batchStatement.setObject(1, new XDate());
		batchStatement.setObject(2, formato);
		batchId = batchStatement.executeUpdate();
	}

	private void openDebtQuery (Integer cliCodigo, XDate fvDesde, XDate fvHasta,
		XDate ffDesde, XDate ffHasta, boolean chkPendi, boolean chkImpagado, boolean chkCobros,
		Boolean chkRecibido, Integer formaPago,	boolean chkTipo[],
		String gestipo,	Integer gescodigo, boolean bTipos, XArray vTipos)
	{
		StringBuilder q = new StringBuilder();
		q.append("SELECT CODIGO,CLIENTE,X.EMAIL");
		if (includeFacMail)
			q.append(",C.FACMAIL,C.COBROMAIL");
		q.append(" FROM COBROS,CLIENTES C,CONTACTOS X,FORMASPAGO F");
		// When a type list is given, TIPOS_COMPROBAR is added to the FROM list and its name is
		// then used as a WHERE condition; its parameters are bound after createQuery.
		if (vTipos != null)
			q.append(",TIPOS_COMPROBAR ('CLITIPOS','CLIENTE',CLIENTE,?,?)"); // índices 1 y 2
		q.append(" WHERE CLIENTE=C.CODIGO");
		q.append(" AND C.TIPO=X.TIPO AND CLIENTE=X.CODIGO");
		q.append(" AND FORMAPAGO=F.CODIGO");
		q.append(" AND GRUPO=NULL AND SITUACION<>'2'");
		if (vTipos != null)
			q.append(" AND TIPOS_COMPROBAR");
		// Dates are written into the text in their string form inside quotes; these document-date
		// bounds are inclusive.
		if (ffDesde != null)
			q.append(" AND FECHADOC>='" + ffDesde + "'");
		if (ffHasta != null)
			q.append(" AND FECHADOC<='" + ffHasta + "'");
		// A null received flag applies no filter; true or false keeps only received or not
		// received debts.
		if (chkRecibido != null)
			q.append(chkRecibido.booleanValue() ? " AND RECIBIDO" : " AND NOT RECIBIDO");
		
		appendSituationFilter(q, chkPendi, chkImpagado, chkCobros);
		appendPaymentFilter(q, formaPago, chkTipo);
		appendGestorFilter(q, gestipo, gescodigo);
		q.append(" ORDER BY CLIENTE,FECHAVEN,CODIGO");
		
		// Client and due-date bounds go into a trailing INDEX clause; each part starts with a
		// comma and the first comma is cut off, so cli 7 with a start date gives " INDEX
		// CLIENTE=7,FECHAVEN>'...'". The due-date bounds are strict.
		StringBuilder iq = new StringBuilder();
		String and = ",";
		if (cliCodigo != null)
			iq.append(and + "CLIENTE=" + cliCodigo);
		if (fvDesde != null)
			iq.append(and + "FECHAVEN>'" + fvDesde + "'");
		if (fvHasta != null)
			iq.append(and + "FECHAVEN<'" + fvHasta + "'");
		if (iq.length() > 0)
			q.append(" INDEX " + iq.substring(and.length()));
		
		debtQuery = createQuery(q.toString());
		if (vTipos != null)
		{
			debtQuery.set(1, bTipos);
			debtQuery.set(2, vTipos);
		}
		debtQuery.run();
	}

	/**
	 * Checked options are joined with OR; with none checked, situations 2 and 3 are excluded.
	 * Pending plus collected gives " AND (SITUACION='0' AND IMPAGADO=NULL OR SITUACION='1')".
	 */
	private void appendSituationFilter (StringBuilder q, boolean chkPendi, boolean chkImpagado, boolean chkCobros)
	{
		ArrayList v = new ArrayList();
		if (chkPendi)
			v.add("SITUACION='0' AND IMPAGADO=NULL");
		if (chkImpagado)
			v.add("SITUACION='0' AND IMPAGADO<>NULL");
		if (chkCobros)
			v.add("SITUACION='1'");
		if (v.isEmpty())
			q.append(" AND SITUACION<>'2' AND SITUACION<>'3'");
		else
		{
			q.append(" AND (" + v.get(0));
			for (int i = 1; i < v.size(); i++)
				q.append(" OR " + v.get(i));
			q.append(")");
		}
	}

	/**
	 * A specific payment form overrides the type flags; flag index 0..4 maps to F.TIPO 1..5, so
	 * flags true,false,true,false,false give " AND (F.TIPO=1 OR F.TIPO=3)". No checked flag adds
	 * no filter.
	 */
	private void appendPaymentFilter (StringBuilder q, Integer formaPago, boolean chkTipo[])
	{
		if (formaPago != null)
			q.append(" AND FORMAPAGO=" + formaPago);
		else
		{
			ArrayList v = new ArrayList();
			for (int i = 0; i < 5; i++)
				if (chkTipo[i])
					v.add(Integer.valueOf(i + 1));
			if (!v.isEmpty())
			{
				q.append(" AND (F.TIPO=" + v.get(0));
				for (int i = 1; i < v.size(); i++)
					q.append(" OR F.TIPO=" + v.get(i));
				q.append(")");
			}
		}
	}

	/**
	 * Applies only when a manager type is given, with quotes doubled; "#" selects rows whose
	 * GESTIPO is null, and a code without a type is ignored.
	 */
	private void appendGestorFilter (StringBuilder q, String gestipo, Integer gescodigo)
	{
		if (gestipo != null)
		{
			String s = "'" + gestipo.replace("'", "''") + "'";
			if (s.equals("'#'")) // incluir sin gestores
				s = "NULL";
			q.append(" AND GESTIPO=" + s);
			if (gescodigo != null)
				q.append(" AND GESCODIGO=" + gescodigo);
		}
	}

	/**
	 * Relies on the ORDER BY CLIENTE so each client's debts are consecutive; a recipient row is
	 * written whenever CLIENTE changes, so debts of clients 4, 4 and 9 give two recipient rows and
	 * three debt rows.
	 */
	private void queueRecipients () throws SQLException
	{
		recipientStatement = prepareInsert("COBROSMAILSUJ", "CODIGO", "CLIENTE", "EMAIL", "ENVIADO");
		invoiceStatement = prepareInsert("COBROSMAILVTO", "CODIGO", "CLIENTE", "COBRO");
		Integer cliente = null;
		while (debtQuery.hasNext())
		{
			if (!sameValue(cliente, debtQuery.get("CLIENTE")))
			{
				int i = 1;
				cliente = debtQuery.getInteger("CLIENTE");
				recipientStatement.setObject(i++, batchId);
				recipientStatement.setObject(i++, cliente);
				recipientStatement.setObject(i++, getRecipientEmail());
				// ENVIADO starts false so sendBatch's INDEX ENVIADO=FALSE picks the recipient up.
				recipientStatement.setObject(i++, false);
				recipientStatement.executeUpdate();
			}
			int i = 1;
			invoiceStatement.setObject(i++, batchId);
			invoiceStatement.setObject(i++, cliente);
			invoiceStatement.setObject(i++, debtQuery.get("CODIGO"));
			invoiceStatement.executeUpdate();
			debtQuery.next();
		}
	}

	/**
	 * Prefers COBROMAIL, then FACMAIL, then the contact's EMAIL; the result can be null, which
	 * sendMessage stores as an error.
	 */
	private String getRecipientEmail ()
	{
		String email = null;
		if (includeFacMail)
		{
			email = debtQuery.getString("C.COBROMAIL");
			if (email == null)
				email = debtQuery.getString("C.FACMAIL");
		}
		if (email == null)
			email = debtQuery.getString("X.EMAIL");
		return email;
	}

	private MailSession createMailer () throws SQLException
	{
		// Reads the SMTP settings from PARCYP row 1 and opens a session that sendBatch closes; an
		// IOException is rethrown as SQLException.
		try (Statement st = createStatement())
		{
			ResultSet rs = st.executeQuery("SELECT MAILFROM,MAILBCC,MAILSMTP,MAILPORT,"
				+ "MAILSECUR,MAILTRUST,MAILUSER,MAILPASS FROM PARCYP WHERE CODIGO=1");
			rs.next();
			mailConfig = new SmtpMailer(rs.getString("MAILSMTP"), (Integer)rs.getObject("MAILPORT"),
				rs.getString("MAILUSER"), rs.getBytes("MAILPASS"),
				rs.getString("MAILSECUR"), rs.getBoolean("MAILTRUST"),
				rs.getString("MAILFROM"), rs.getString("MAILBCC"));
			mailConfig.validate();
			return mailConfig.connect();
		}
		catch (IOException e)
		{
			throw Errors.toSQLException(e);
		}
	}

	/**
	 * Debts are queried again for each unsent recipient; a recipient with no debt rows is skipped
	 * and stays unsent, and the progress counter counts only messages tried.
	 */
	private void sendBatch (Integer lote) throws SQLException
	{
		close();
		recipientQuery = createQuery("SELECT CLIENTE,EMAIL,L.FORMATO,C.FORCOBROSCARTA,M.SIMBOLO"
			+ " FROM COBROSMAILSUJ,COBROSMAIL L,CLIENTES C,MONEDAS M"
			+ " WHERE CODIGO=L.CODIGO AND CLIENTE=C.CODIGO AND C.MONEDA=M.CODIGO"
			+ " ORDER BY CODIGO,ENVIADO,CLIENTE INDEX CODIGO=?,ENVIADO=FALSE");
		invoiceQuery = createQuery("SELECT C.FECHAVEN,C.DOCUMENTO,C.FECHADOC,C.IMPORTE"
			+ " FROM COBROSMAILVTO,COBROS C WHERE COBRO=C.CODIGO ORDER BY CODIGO,CLIENTE,COBRO"
			+ " INDEX CODIGO=?,CLIENTE=?");
		recipientQuery.set(1, lote);
		invoiceQuery.set(1, lote);
		int n = 1;
		try (MailSession mailer = createMailer())
		{
			recipientQuery.run();
			while (recipientQuery.hasNext())
			{
				// Parameter 1 stays the batch code; only the client changes per recipient.
				invoiceQuery.set(2, recipientQuery.get("CLIENTE"));
				invoiceQuery.run();
				if (invoiceQuery.hasNext())
				{
					showProgress("Enviando e-mail", n++);
					sendMessage(mailer, lote);
				}
				recipientQuery.next();
			}
		}
	}

	/**
	 * Consumes the rest of invoiceQuery: a header row of format labels, one row per debt, and a
	 * total row only when there is more than one debt.
	 */
	private void sendMessage (MailSession mailer, Integer lote) throws SQLException
	{
		String email = recipientQuery.getString("EMAIL");
		String sDivisa = lib.io.Html.escape(recipientQuery.getString("M.SIMBOLO"));
		SQLRow formato = loadFormat();
		DecimalFormatter imf = new DecimalFormatter(9, 2);
		imf.setDecimalComma(formato.getBoolean("COMADECIMAL"));
		DateFormatter fef = new DateFormatter(formato.getString("FFECHAEF"), formato.getString("LENGUAJE"));
		String border = "border-width: 0px 0px 1px 0px;", sbs = "border-style: solid;",
			sbd = "border-style: dotted;";
		String tds = "<td style='" + border + sbs + "'>", ths = "<td align=right style='" + border + sbs + "'>",
			tdd = "<td style='" + border + sbd + "'>", thd = "<td align=right style='" + border + sbd + "'>";
		StringBuilder msg = new StringBuilder();
		msg.append("<table border=0 cellspacing=0 cellpadding=8>\n");
		msg.append("<tr>").append(tds)
			.append(formato.getString("FECHAVEN")).append("</td>")
			.append(tds)
			.append(formato.getString("DOCUMENTO")).append("</td>")
			.append(tds)
			.append(formato.getString("FECHADOC")).append("</td>")
			.append(ths)
			.append(formato.getString("IMPORTE")).append("</td></tr>");
		BigDecimal total = Amounts.ZERO;
		int n = 0;
		while (invoiceQuery.hasNext())
		{
			BigDecimal importe = invoiceQuery.getBigDecimal("C.IMPORTE");
			total = total.add(importe);
			n++;
			msg.append("<tr>").append(tdd)
				.append(fef.format(invoiceQuery.getDate("C.FECHAVEN"))).append("</td>")
				.append(tdd)
				.append(lib.io.Html.escape(invoiceQuery.getString("C.DOCUMENTO"))).append("</td>")
				.append(tdd)
				.append(fef.format(invoiceQuery.getDate("C.FECHADOC"))).append("</td>")
				.append(thd)
				.append(imf.format(importe)).append("&nbsp;").append(sDivisa).append("</td></tr>\n");
			invoiceQuery.next();
		}
		if (n > 1)
			msg.append("<tr><td align=right colspan=3>")
				.append(formato.getString("TOTAL")).append(':')
				.append("</td>")
				.append(thd)
				.append(imf.format(total)).append("&nbsp;").append(sDivisa).append("</td></tr>\n");
		msg.append("</table>\n");
		// loadFormat guarantees TEXTO holds the %s mark that receives the table.
		String html = String.format(formato.getString("TEXTO"), msg.toString());
		try
		{
			// Each recipient is recorded in its own transaction; any failure, including a missing
			// e-mail, is caught and stored as ERROR with ENVIADO false, so the loop goes on to the
			// next client.
			transaction(true); // begin
			if (email == null)
				throw new SQLException("No se ha definido el e-mail.");
			mailer.send(email, formato.getString("ASUNTO"), html);
			updateStatus(lote, true, null);
		}
		catch (Exception e)
		{
			updateStatus(lote, false, Errors.describe(e));
		}
		finally
		{
			transaction(false); // end
		}
	}

	/**
	 * Finds the row by batch and the current recipient's CLIENTE; updating no row is reported as
	 * an error.
	 */
	private void updateStatus (Integer lote, boolean bEnviado, String error) throws SQLException
	{
		if (updateStatement == null)
			updateStatement = prepare("UPDATE COBROSMAILSUJ"
				+ " SET ENVIADO=?,ERROR=? WHERE CODIGO=? AND CLIENTE=?");
		int i = 1;
		updateStatement.setObject(i++, bEnviado);
		updateStatement.setObject(i++, error);
		updateStatement.setObject(i++, lote);
		updateStatement.setObject(i++, recipientQuery.get("CLIENTE"));
		if (updateStatement.executeUpdate() == 0)
			throw new SQLException("No se ha podido actualizar el cliente.");
	}

	/**
	 * A client's own letter format overrides the one assigned to the batch; results are cached per
	 * format code.
	 */
	private SQLRow loadFormat () throws SQLException
	{
		Integer codigo = recipientQuery.getInteger("C.FORCOBROSCARTA");
		if (codigo == null)
			codigo = recipientQuery.getInteger("L.FORMATO"); // asignado al lote
		SQLRow formato = (SQLRow)formatCache.get(codigo);
		if (formato != null)
			return formato;
		if (formatStatement == null)
			formatStatement = prepare("SELECT " + formatRowType.enumColumns()
				+ " FROM FORCOBROSCARTA WHERE CODIGO=?");
		formatStatement.setObject(1, codigo);
		ResultSet rs = formatStatement.executeQuery();
		if (!rs.next())
			throw new SQLException("No existe el formato: " + codigo);
		formato = new SQLRow(formatRowType);
		int n = formatRowType.getColumnCount();
		for (int i = 1; i <= n; i++)
		{
			Object v = rs.getObject(i);
			// Format texts are escaped as plain text before being placed into the HTML.
			if (formatRowType.getType(i) == Types.CHAR)
				v = lib.io.Html.escape((String)v);
			formato.set(i, v);
		}
		// Checked after escaping, and before the text is wrapped in html tags and cached.
		if (!formato.getString("TEXTO").contains("%s"))
			throw new SQLException("El texto del mensaje debe contener la marca '%s'"
				+ " donde se insertarán los datos de los cobros.");
		formato.set("TEXTO", "<html>" + formato.get("TEXTO") + "</html>");
		formatCache.put(codigo, formato);
		return formato;
	}

	@Override
	public SQLRow nextRow ()
	{
		// Returns the result row once per published batch and null afterwards, so a caller reading
		// until null gets exactly one row.
		if (!batchCreated)
			return null;
		batchCreated = false;
		return resultRow;
	}

	@Override
	public void close ()
	{
		// Each resource is closed and set to null so updateStatus and loadFormat prepare fresh
		// statements on the next send.
		formatCache.clear();
		closeQuietly(batchStatement);
		batchStatement = null;
		closeQuietly(recipientStatement);
		recipientStatement = null;
		closeQuietly(invoiceStatement);
		invoiceStatement = null;
		closeQuietly(recipientQuery);
		recipientQuery = null;
		closeQuietly(updateStatement);
		updateStatement = null;
		closeQuietly(invoiceQuery);
		invoiceQuery = null;
		closeQuietly(formatStatement);
		formatStatement = null;
		closeQuietly(debtQuery);
		debtQuery = null;
	}
}
