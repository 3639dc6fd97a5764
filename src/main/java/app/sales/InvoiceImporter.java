/*
 * Imports a batch of sales invoices into the VAT register for one series. execute stores the
 * series settings, locks every table and reads the series' offset account, the account length, the
 * client account prefix and the withholding rate. Each invoice is then checked, mapped into an
 * IVAREP record and written through VatRecord. Clients are found by tax id or created on the fly
 * with a contact, a client row and an account. Prepared statements and helper procedures are
 * created lazily on first use, kept across invoices, and released by close.
 */
package app.sales;

import bd4.jdbc.Procedure;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

import lib.util.XArray;
import lib.util.XDate;
import lib.util.XMap;
import lib.util.XTime;

public class InvoiceImporter extends Procedure
{
	/**
	 * Settings below are read from the execute arguments and loadSeries, and stay fixed for the
	 * whole batch.
	 */
	private String serie;
	private String contraAccount;
	private String accountImputation;
	private String clientPrefix;
	private Integer defaultClientId;
	private boolean generaAsiento;
	private boolean regularizada;
	private boolean extendedClientColumns;
	private BigDecimal retencionPct;
	/**
	 * Total length of a client account code, used to zero-pad generated accounts.
	 */
	private int accountDigits;

	private PreparedStatement findClientStatement;
	private PreparedStatement insertContactStatement;
	private PreparedStatement updateAccountStatement;
	private PreparedStatement insertClientStatement;

	private AccountAssigner accountAssigner;
	private FiscalYearResolver fiscalYearResolver;
	private VatRecord ivaRepWriter;

	@Override
	public void execute (XArray args) throws SQLException
	{
		int index = 0;

		// Arguments in order: series code, default client for invoices without a tax id,
		// generate-entry flag, regularized flag, and the array of invoice rows.
		serie = args.getString (index++);
		defaultClientId = args.getInteger (index++);
		generaAsiento = args.getBoolean (index++);
		regularizada = args.getBoolean (index++);
		XArray invoices = args.getArray (index++);

		assert index == args.size();

		// loadSeries must run before any invoice, because importInvoice and the client inserts
		// depend on the fields it sets.
		loadSeries();
		for (Object invoice: invoices)
			importInvoice ((XArray) invoice);
	}

	private void loadSeries() throws SQLException
	{
		try (Statement statement = getConnection().createStatement())
		{
			showProgress ("Bloqueando tablas...");
			// Every table is locked exclusively before the series settings are read, and the lock
			// covers all the invoices imported afterwards.
			statement.executeUpdate ("LOCK TABLE * IN EXCLUSIVE MODE");

			try (PreparedStatement query = getConnection().prepareStatement ("SELECT CONTRAP,C.IMPUTACION,P.NIVMOV,P.GCLIENTES,I.PORRET FROM IVASREP,CUENTAS C,PARCONT P,PARIVA I WHERE CODIGO=? AND CONTRAP*=C.CODIGO AND 1=P.CODIGO AND 1=I.CODIGO"))
			{
				query.setObject (1, serie);

				ResultSet rs = query.executeQuery();
				// A missing series row or an undefined offset account stops the whole import
				// before anything is written.
				if (!rs.next())
					throw new SQLException ("No existe la serie: " + serie);

				contraAccount = rs.getString ("CONTRAP");
				accountImputation = rs.getString ("C.IMPUTACION");
				accountDigits = (Integer) rs.getObject ("P.NIVMOV");
				clientPrefix = rs.getString ("P.GCLIENTES");
				retencionPct = rs.getBigDecimal ("I.PORRET");

				if (contraAccount == null)
					throw new SQLException ("No se ha definido la contrapartida en la serie '" + serie + "'.");
			}

			// Decides which column set insertClientRow uses. It is set before the first client
			// insert, whose prepared statement keeps that column list from then on.
			extendedClientColumns = hasTable ("VENFACTURAS");
		}
	}

	private void importInvoice (XArray args) throws SQLException
	{
		if (ivaRepWriter == null)
		{
			ivaRepWriter = new VatRecord();
			ivaRepWriter.attach (this);
		}

		int index = 0;

		// Each invoice row holds number, issue date, operation date (optional), tax id, client
		// name, net amount and total, then five groups of base, VAT %, VAT amount, surcharge % and
		// surcharge amount.
		Integer number = args.getInteger (index++);
		XDate issueDate = args.getDate (index++);
		XDate operationDate = args.getDate (index++);
		String documento = args.getString (index++);
		String clientName = args.getString (index++);

		showProgress ("Importando factura", number);

		BigDecimal neto = args.getBigDecimal (index++);
		BigDecimal total = args.getBigDecimal (index++);
		BigDecimal baseRet = neto;
		BigDecimal sumTotal = Amounts.ZERO;
		// Withholding is the net amount times the series rate divided by 100, rounded half up to
		// two decimals. For example, 1000.00 at 15 gives 150.00.
		BigDecimal retencion = baseRet.multiply (retencionPct).divide (Amounts.HUNDRED, 2, RoundingMode.HALF_UP);
		BigDecimal baseNoIva = Amounts.ZERO;

		boolean hasIva = false;
		boolean hasRec = false;
		XMap data = new XMap();

		data.put ("ANYO", fiscalYearOf (issueDate));
		data.put ("SERIE", serie);
		data.put ("NUMERO", number);
		data.put ("CONTIP", "C");

		int tipo = 1;
		// Tax groups with VAT are packed into slots 1 upward in input order. If only groups 2 and
		// 4 carry VAT, they become slots 1 and 2, and the bases of groups 1, 3 and 5 add up to
		// BASEEX.
		for (int n = 0; n < 5; n++)
		{
			BigDecimal base = args.getBigDecimal (index++);
			BigDecimal porIva = args.getBigDecimal (index++);
			BigDecimal iva = args.getBigDecimal (index++);
			BigDecimal porRec = args.getBigDecimal (index++);
			BigDecimal recargo = args.getBigDecimal (index++);

			// Every group counts toward the check total, including exempt ones.
			sumTotal = sumTotal.add (base).add (iva).add (recargo);

			// Sin cuota de IVA la base cuenta como exenta
			if (iva.signum() == 0)
			{
				baseNoIva = baseNoIva.add (base);
				continue;
			}

			hasIva = true;
			data.put ("IVABIM" + tipo, base);
			data.put ("IVAPOR" + tipo, porIva);
			data.put ("IVAIMP" + tipo, iva);
			// A group without a surcharge still writes zeros to its surcharge fields, so every
			// used slot has all six fields.
			if (recargo.signum() == 0)
			{
				data.put ("RECBIM" + tipo, Amounts.ZERO);
				data.put ("RECPOR" + tipo, Amounts.ZERO);
				data.put ("RECIMP" + tipo, Amounts.ZERO);
			}
			else
			{
				hasRec = true;
				data.put ("RECBIM" + tipo, base);
				data.put ("RECPOR" + tipo, porRec);
				data.put ("RECIMP" + tipo, recargo);
			}

			tipo++;
		}

		// The sum of all bases, VAT and surcharges must equal the declared total exactly,
		// otherwise the invoice is rejected with the difference. compareTo ignores scale, so 100.0
		// and 100.00 match.
		if (sumTotal.compareTo (total) != 0)
			throw new SQLException ("El total no cuadra en la factura " + number + ": " + sumTotal.subtract (total));

		// Unused slots from tipo through 5 are zero-filled, so the record always carries all five
		// groups.
		for (int n = tipo; n <= 5; n++)
		{
			data.put ("IVABIM" + n, Amounts.ZERO);
			data.put ("IVAPOR" + n, Amounts.ZERO);
			data.put ("IVAIMP" + n, Amounts.ZERO);
			data.put ("RECBIM" + n, Amounts.ZERO);
			data.put ("RECPOR" + n, Amounts.ZERO);
			data.put ("RECIMP" + n, Amounts.ZERO);
		}

		// The client is resolved only after the tax loop, because a new client's VAT and surcharge
		// flags come from that loop.
		data.put ("CONCOD", resolveClient (clientName, documento, hasIva, hasRec));
		data.put ("FECHAREG", issueDate);
		data.put ("HORAREG", new XTime (0));
		data.put ("FECHADOC", issueDate);
		// A missing operation date falls back to the issue date.
		data.put ("FECHAOPE", operationDate == null ? issueDate : operationDate);
		data.put ("CAMBIO", Amounts.ONE);
		data.put ("FORMAPAGO", 1);
		data.put ("BASEEX", baseNoIva);
		data.put ("PRONPAGO", Amounts.ZERO);
		data.put ("GASTOSF", Amounts.ZERO);
		data.put ("SUPLIDOS", Amounts.ZERO);
		data.put ("BASERET", baseRet);
		data.put ("PORRET", retencionPct);
		data.put ("IMPRET", retencion);

		// The amount of the single tax line is the exempt base plus the payment-discount amount
		// (always zero here) plus the five taxed bases. VAT, surcharge and withholding are not
		// included.
		BigDecimal sumaMediosPago = data.getBigDecimal ("BASEEX").add (data.getBigDecimal ("PRONPAGO"));
		for (tipo = 1; tipo <= 5; tipo++)
			sumaMediosPago = sumaMediosPago.add (data.getBigDecimal ("IVABIM" + tipo));

		XArray args_ = new XArray();
		args_.add (generaAsiento);
		args_.add (regularizada);
		args_.add (false);
		args_.add (buildTaxLines (sumaMediosPago));

		// The VatRecord call receives the action, the table, the record map and the options array
		// built just above.
		XArray args2 = new XArray();
		args2.add ("INSERT");
		args2.add ("IVAREP");
		args2.add (data);
		args2.add (args_);

		ivaRepWriter.execute (args2);
	}

	/**
	 * Resolves the fiscal year of a date through a FiscalYearResolver that is created once and
	 * then reused.
	 */
	private Integer fiscalYearOf (XDate date) throws SQLException
	{
		if (fiscalYearResolver == null)
		{
			fiscalYearResolver = new FiscalYearResolver();
			fiscalYearResolver.attach (this);
		}

		return fiscalYearResolver.yearOf (date);
	}

	/**
	 * Without a tax id the invoice goes to the default client. Otherwise an existing client with
	 * that id is reused. If none exists, the contact is created first, because its number keys
	 * both the client row and the account.
	 */
	private Integer resolveClient (String clientName, String clientId, boolean hasIva, boolean hasRec) throws SQLException
	{
		if (clientId == null)
			return defaultClientId;

		Integer clientNumber = findClient (clientId);
		if (clientNumber == null)
		{
			clientNumber = insertContact (clientName, clientId);
			insertClientRow (clientNumber, clientName, clientId, hasIva, hasRec);
			assignAccount (clientNumber, clientName);
		}

		return clientNumber;
	}

	private Integer findClient (String clientId) throws SQLException
	{
		// Looks up a client contact by tax id and returns the first CODIGO in index order, or null
		// when none matches.
		if (findClientStatement == null)
			findClientStatement = prepare ("SELECT CODIGO FROM CONTACTOS ORDER BY TIPO,DNICIF,CODIGO INDEX TIPO='C',DNICIF=?");

		findClientStatement.setObject (1, clientId);

		ResultSet rs = findClientStatement.executeQuery();

		return rs.next() ? (Integer) rs.getObject (1) : null;
	}

	private Integer insertContact (String clientName, String clientId) throws SQLException
	{
		if (insertContactStatement == null)
		{
			insertContactStatement = prepareInsert ("CONTACTOS", "TIPO","NOMBREF","DNICIF","CODPAIS","TIPONIF","FALTA",
				"INDEX", "TIPO","CODIGO");
		}

		int index = 1;

		insertContactStatement.setObject (index++, "C");
		insertContactStatement.setObject (index++, clientName);
		insertContactStatement.setObject (index++, clientId);
		insertContactStatement.setObject (index++, "ES");
		insertContactStatement.setObject (index++, 1);
		insertContactStatement.setObject (index++, new XDate());

		// The value returned by executeUpdate is taken as the new contact's number by
		// resolveClient.
		return insertContactStatement.executeUpdate();
	}

	private void insertClientRow (Integer clientNumber, String clientName, String clientId,
		boolean hasIva, boolean hasRec) throws SQLException
	{
		if (insertClientStatement == null)
		{
			ArrayList<String> columns = new ArrayList<String>();

			columns.add ("CODIGO");

			columns.add ("TIPO");
			columns.add ("PARTICULAR");
			columns.add ("IVA");
			columns.add ("REQUIV");
			columns.add ("MONEDA");
			columns.add ("FORMAPAGO");
			columns.add ("PAGOSPDT");
			columns.add ("REPASIGCOBROS");

			columns.add ("FACETIPO");

			if (extendedClientColumns)
			{
				columns.add ("TIPOG");
				columns.add ("TARIFA");
				columns.add ("ALBVALOR");
				columns.add ("ALBAGRUP");
				columns.add ("ALBDESGL");
				columns.add ("FARTDESGL");
				columns.add ("FARTAGRUP");
				columns.add ("FACAUTO");

				columns.add ("DTOCOM");
				columns.add ("DTOESP");
				columns.add ("DTOPPAG");
				columns.add ("PGASFIN");

				columns.add ("ENOMBREF");
				columns.add ("TNOMBREF");

				columns.add ("NCOPIASA");
				columns.add ("NCOPIASF");
				columns.add ("IMPORTEMINF");
				columns.add ("IMPORTEMING");

				columns.add ("PDTSERV");
				columns.add ("PDTFACT");
				columns.add ("BLOQUEADO");

				columns.add ("TRADESGL");
				columns.add ("MATDESGL");
				columns.add ("WEBIVAINCL");
				columns.add ("WEBCOMPRA");
			}

			// The statement is built only once. Its column list, and therefore the number of bound
			// values, is fixed by extendedClientColumns at that moment.
			insertClientStatement = prepareInsert ("CLIENTES", columns.toArray (new String[0]));
		}

		// Tax ids of natural persons get type F and all others get J. The value is stored in
		// FACETIPO.
		String tipoNIF = TaxIdUtil.isNaturalPerson (clientId) ? "F" : "J";

		// Values must be bound in exactly the order of the column list above. Adding or moving a
		// column requires the same change in both places.
		int index = 1;

		insertClientStatement.setObject (index++, clientNumber);

		insertClientStatement.setObject (index++, "C");
		insertClientStatement.setObject (index++, false); // particular
		insertClientStatement.setObject (index++, hasIva);
		insertClientStatement.setObject (index++, hasRec);
		insertClientStatement.setObject (index++, 1);
		insertClientStatement.setObject (index++, 1);
		insertClientStatement.setObject (index++, Amounts.ZERO);
		insertClientStatement.setObject (index++, false); // repasigcobros

		insertClientStatement.setObject (index++, tipoNIF);

		if (extendedClientColumns)
		{
			insertClientStatement.setObject (index++, 1); // tipog
			insertClientStatement.setObject (index++, 1); // tarifa
			insertClientStatement.setObject (index++, true); // albvalor
			insertClientStatement.setObject (index++, true); // albagrup
			insertClientStatement.setObject (index++, true); // albdesgl
			insertClientStatement.setObject (index++, true); // fartdesgl
			insertClientStatement.setObject (index++, false); // fartagrup
			insertClientStatement.setObject (index++, true); // facauto

			insertClientStatement.setObject (index++, Amounts.ZERO); // dtocom
			insertClientStatement.setObject (index++, Amounts.ZERO); // dtoesp
			insertClientStatement.setObject (index++, Amounts.ZERO); // dtoppag
			insertClientStatement.setObject (index++, Amounts.ZERO); // pgasfin

			insertClientStatement.setObject (index++, clientName); // enombref
			insertClientStatement.setObject (index++, clientName); // tnombref

			insertClientStatement.setObject (index++, 0); // ncopiasa
			insertClientStatement.setObject (index++, 0); // ncopiasf

			insertClientStatement.setObject (index++, Amounts.ZERO); // importeminf
			insertClientStatement.setObject (index++, Amounts.ZERO); // importeming
			insertClientStatement.setObject (index++, Amounts.ZERO); // pdtserv
			insertClientStatement.setObject (index++, Amounts.ZERO); // pdtfact
			insertClientStatement.setObject (index++, false); // bloqueado
			insertClientStatement.setObject (index++, true); // tradesgl
			insertClientStatement.setObject (index++, true); // matdesgl
			insertClientStatement.setObject (index++, false); // webivaincl
			insertClientStatement.setObject (index++, "C"); // webcompra
		}

		insertClientStatement.executeUpdate();
	}

	private void assignAccount (Integer clientNumber, String clientName) throws SQLException
	{
		// The account is created with the client's name before it is stored on the contact row.
		String account = buildAccountCode (clientNumber);

		if (accountAssigner == null)
		{
			accountAssigner = new AccountAssigner();
			accountAssigner.attach (this);
		}

		accountAssigner.assign (account, clientName);

		if (updateAccountStatement == null)
			updateAccountStatement = prepare ("UPDATE CONTACTOS SET CUENTA=? WHERE TIPO='C' AND CODIGO=?");

		updateAccountStatement.setObject (1, account);
		updateAccountStatement.setObject (2, clientNumber);

		// The update must hit the contact that was just created. If no row changes, an
		// SQLException is thrown.
		if (updateAccountStatement.executeUpdate() == 0)
			throw new SQLException();
	}

	private String buildAccountCode (Integer clientNumber)
	{
		// Zeros are inserted right after the prefix until the code reaches accountDigits. For
		// example, prefix 430, client 7 and length 8 give 43000007. A longer code is left
		// unchanged.
		StringBuilder buff = new StringBuilder (accountDigits);

		buff.append (clientPrefix);
		buff.append (clientNumber);
		while (buff.length() < accountDigits)
			buff.insert (clientPrefix.length(), '0');

		return buff.toString();
	}

	private XArray buildTaxLines (BigDecimal amount)
	{
		// Without a generated entry there are no tax lines and null is passed on. Otherwise there
		// is one line: offset account, its imputation and the amount.
		if (!generaAsiento)
			return null;

		XArray args = new XArray (1);

		XArray arg = new XArray (3);

		arg.add (contraAccount);
		arg.add (accountImputation);
		arg.add (amount);

		args.add (arg);

		return args;
	}

	@Override
	public void close()
	{
		// Statement fields are cleared after closing, so a later use prepares them again.
		closeQuietly (findClientStatement);
		findClientStatement = null;

		closeQuietly (insertContactStatement);
		insertContactStatement = null;

		closeQuietly (updateAccountStatement);
		updateAccountStatement = null;

		closeQuietly (insertClientStatement);
		insertClientStatement = null;

		closeQuietly (accountAssigner);

		closeQuietly (fiscalYearResolver);

		closeQuietly (ivaRepWriter);
	}
}
