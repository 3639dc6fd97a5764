/*
 * Builds an invoice record from a ticket in TICKETS, turns it into a signed document and stores it
 * in TBAITPV keyed by the ticket code. buildInvoice reads the ticket header with its customer,
 * register and tax data, then its lines. From these it derives type codes, exempt amounts, the
 * per-rate breakdown and the previous signed document of the same store, register and type.
 * fetchResponse later submits a stored envelope and saves the resulting TBAI value. Statements are
 * prepared on first use and released in close.
 */
package app.sales;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import lib.util.XDate;
import lib.util.XTime;

public class TicketInvoiceSender extends TableRecord
{
	private PreparedStatement ticketStmt;
	private PreparedStatement lineStmt;
	private PreparedStatement pendingStmt;
	private PreparedStatement rowStmt;
	
	public TicketInvoiceSender()
	{
		// The base record works on table TBAITPV with key column CODIGO.
		super("TBAITPV","CODIGO");
	}
	
	public void send(Integer ticketId) throws SQLException
	{
		send(ticketId,true);
	}
	
	public void send(Integer ticketId, boolean commit) throws SQLException
	{
		InvoiceRecord invoice = buildInvoice(ticketId);
		SignedInvoiceDoc signedDoc = createDocument(invoice);
		// Storing happens before any commit, so a send with commit false leaves the row in the
		// open transaction.
		storeSigned(signedDoc,ticketId);
		
		if (commit)
			commit();
		
		// The queue is told of every send, with its commit flag, after any commit.
		TbaiQueueProcessor.markSent(sessionId(),ticketId,commit);
	}
	
	private InvoiceRecord buildInvoice(Integer ticketId) throws SQLException
	{
		InvoiceRecord rec = new InvoiceRecord();
		boolean invoice;
		
		if (ticketStmt == null)
		{
			StringBuilder sb = new StringBuilder();
			sb.append("SELECT ANYO,ALMACEN,CAJA,TIPO,NUMERO,");
			sb.append("FECHA,HORA,TOTAL,CLIENTE,");
			sb.append("C.NOMBREF,C.CPOSTAL,C.DOMICILIO,C.DOMICILIO2,");
			sb.append("C.CODPAIS,C.DNICIF,C.TIPONIF");
			
			// Five tax rate columns from the register's history row, matched to the ticket date
			// through FECHA.
			for (int i = 1; i <= 5; i++)
				sb.append(",H.IVAPOR"+i);
			
			sb.append(",J.IVASFAC,S.REQUIV,S.NOMBRE,IF.NOMBRE ");
			sb.append("FROM TICKETS,CONTACTOS C,CAJASPVH H,");
			sb.append("CAJASPV J,IVASREP S,IVASREP IF ");
			sb.append("WHERE CODIGO=? AND 'C'=C.TIPO AND CLIENTE=C.CODIGO ");
			sb.append("AND ALMACEN=H.ALMACEN AND CAJA=H.NUMERO ");
			sb.append("AND FECHA=H.FECHA ");
			sb.append("AND ALMACEN=J.ALMACEN AND CAJA=J.NUMERO ");
			sb.append("AND J.IVASTIC=S.CODIGO AND J.IVASFAC=IF.CODIGO ");
			ticketStmt = prepare(sb.toString());
		}
		
		ticketStmt.setObject(1,ticketId);
		ResultSet rset = ticketStmt.executeQuery();
		rset.next();
		
		// Type T is a simplified ticket and F an invoice; any other type raises AssertionError.
		switch (rset.getString("TIPO"))
		{
		case "T":
			invoice = false;
			// With ALMACEN 3, CAJA 2 and ANYO 1 the id becomes "1-3.2" after the year prefix
			// below.
			rec.invoiceId = rset.getObject("ALMACEN")+"."+rset.getObject("CAJA");
			rec.clientName = rset.getString("S.NOMBRE");
			break;
		case "F":
			invoice = true;
			// For invoices the series comes from the register's IVASFAC code followed by a dot.
			rec.invoiceId = rset.getString("J.IVASFAC")+'.';
			rec.clientName = rset.getString("IF.NOMBRE");
			break;
		default:
			throw new AssertionError();
		}
		
		rec.invoiceId = rset.getObject("ANYO")+"-"+rec.invoiceId;
		rec.invoiceNumber = rset.getObject("NUMERO").toString();
		rec.issueDate = (XDate)rset.getObject("FECHA");
		rec.issueTime = (XTime)rset.getObject("HORA");
		
		for (int i = 1; i <= 5; i++)
			rec.setTaxRate(i,rset.getBigDecimal("H.IVAPOR"+i));
		
		rec.client = readCustomer(rset);
		// Invoices start at zero and have their total built up by buildExemptTaxes and
		// buildTaxBreakdown; tickets take the stored TOTAL.
		rec.totalAmount = invoice ? Amounts.ZERO : rset.getBigDecimal("TOTAL");
		rec.isSimplified = true;
		rec.isNotSubject = true;
		// Lines must be read before the next three calls, and exemptions must be built before the
		// breakdown, which checks whether any exist.
		rec.taxLines = readLines(ticketId,rec,invoice);
		rec.operationTypes = buildTypeCodes(rset);
		rec.exemptions = buildExemptTaxes(rec,invoice);
		rec.taxRegimes = buildTaxBreakdown(rec,invoice);
		rec.previousSignedInvoice = readPreviousInvoice(rset);
		return rec;
	}
	
	private ClientInfo readCustomer(ResultSet rset) throws SQLException
	{
		Integer clientId = (Integer)rset.getObject("CLIENTE");
		String taxId = rset.getString("C.DNICIF");
		
		// Without a tax id the record has no customer, and postal code and address are not
		// checked.
		if (taxId == null)
			return null;
		
		ClientInfo client = new ClientInfo();
		client.name = rset.getString("C.NOMBREF");
		client.postalCode = rset.getString("C.CPOSTAL");
		client.address = rset.getString("C.DOMICILIO");
		
		if (client.postalCode == null)
			throw new SQLException("Cliente sin código postal: "+clientId);
		
		if (client.address == null)
			throw new SQLException("Cliente sin domicilio: "+clientId);
		
		String address2 = rset.getString("C.DOMICILIO2");
		
		if (address2 != null)
			client.address += ' '+address2;
		
		client.countryCode = rset.getString("C.CODPAIS");
		client.taxId = taxId;
		
		// TIPONIF 1, 3, 4 and 5 map to two-digit codes; any other value, including 2, gives "06".
		switch (rset.getInt("C.TIPONIF"))
		{
		case 1:
			client.taxIdType = "02";
			break;
		case 3:
			client.taxIdType = "03";
			break;
		case 4:
			client.taxIdType = "04";
			break;
		case 5:
			client.taxIdType = "05";
			break;
		default:
			client.taxIdType = "06";
			break;
		}
		
		return client;
	}
	
	private List<TaxBreakdownLine> readLines(Integer ticketId, InvoiceRecord rec, boolean invoice) throws SQLException
	{
		if (lineStmt == null)
			lineStmt = prepare(
				"SELECT NOMBRE,A.NOMBRE,UNIDADES,PRECIO,PRECIOFIN,TIPOIVA "+
				"FROM TICKETSLIN,ARTICULOS A "+
				"WHERE ARTICULO=A.CODIGO AND NOT INVISIBLE "+
				"ORDER BY TICKET,LINEA INDEX TICKET=?");
		
		List<TaxBreakdownLine> vatLines = new ArrayList<>();
		lineStmt.setObject(1,ticketId);
		ResultSet rset = lineStmt.executeQuery();
		
		while (rset.next())
		{
			TaxBreakdownLine line = new TaxBreakdownLine();
			// The article name is preferred; lines without one fall back to their own NOMBRE.
			line.description = rset.getString("A.NOMBRE");
			
			if (line.description == null)
				line.description = rset.getString("NOMBRE");
			
			// exchangeRate receives the unit count, and baseAmount the unit price.
			line.exchangeRate = rset.getBigDecimal("UNIDADES");
			line.baseAmount = rset.getBigDecimal("PRECIO");
			line.taxRate = rec.getTaxRate((Integer)rset.getObject("TIPOIVA"));
			
			if (invoice)
			{
				// Invoice lines store the gross amount computed from the net price: 2 units at
				// 10.00 with rate 21 give 2 × 10.00 × 121 / 100 = 24.20.
				line.taxAmount = line.exchangeRate.multiply(line.baseAmount)
					.multiply(Amounts.HUNDRED.add(line.taxRate))
					.divide(Amounts.HUNDRED,2,RoundingMode.HALF_UP);
			}
			else
			{
				// Ticket lines take the final price as stored: 3 × 1.335 = 4.005, rounded half up
				// to 4.01.
				line.taxAmount = line.exchangeRate
					.multiply(rset.getBigDecimal("PRECIOFIN"))
					.setScale(2,RoundingMode.HALF_UP);
			}
			
			vatLines.add(line);
		}
		
		return vatLines;
	}
	
	private List<String> buildTypeCodes(ResultSet rset) throws SQLException
	{
		List<String> res = new ArrayList<>();
		
		// isSpecialType decides between the two codes "51" and "01".
		if (isSpecialType(rset))
		{
			res.add("51");
		}
		else
		{
			res.add("01");
		}
		
		return res;
	}
	
	private List<TaxExemption> buildExemptTaxes(InvoiceRecord rec,boolean invoice)
	{
		BigDecimal totalAmount = Amounts.ZERO;
		
		for (TaxBreakdownLine line : rec.taxLines)
		{
			// Only zero-rate lines count; for those the line amount equals the net amount in both
			// modes.
			switch (line.taxRate.signum())
			{
			case 0:
				totalAmount = totalAmount.add(line.taxAmount);
				break;
			}
		}
		
		// Zero-rate lines of 5.00 and 2.50 give one E6 exemption with base 7.50; a zero sum gives
		// an empty list.
		if (totalAmount.signum() == 0)
			return Collections.emptyList();
		
		if (invoice)
			rec.totalAmount = rec.totalAmount.add(totalAmount);
		
		List<TaxExemption> res = new ArrayList<TaxExemption>();
		TaxExemption ex = new TaxExemption();
		ex.baseAmount = totalAmount;
		ex.exemptionCode = "E6";
		res.add(ex);
		return res;
	}
	
	private List<TaxRegimeGroup> buildTaxBreakdown(InvoiceRecord rec,boolean invoice)
	{
		// TreeMap compares BigDecimal keys with compareTo, so rates such as 21 and 21.00 share an
		// entry and details come out in ascending rate order.
		Map<BigDecimal,BigDecimal> summary = new TreeMap<>();
		
		for (TaxBreakdownLine line : rec.taxLines)
		{
			switch (line.taxRate.signum())
			{
			case 0:
				break;
			default:
				BigDecimal old = summary.get(line.taxRate);
				BigDecimal lineAmount = line.taxAmount;
				
				// Invoices sum net amounts rounded to cents, while tickets sum the gross line
				// amounts.
				if (invoice)
					lineAmount = line.exchangeRate.multiply(line.baseAmount).setScale(2,RoundingMode.HALF_UP);
				
				summary.put(line.taxRate,old == null ? lineAmount : old.add(lineAmount));
				break;
			}
		}
		
		// When every line is exempt, no S1 group is produced.
		if (summary.isEmpty() && !rec.exemptions.isEmpty())
			return Collections.emptyList();
		
		List<TaxRegimeGroup> res = new ArrayList<>();
		TaxRegimeGroup group = new TaxRegimeGroup();
		group.regimeCode = "S1";
		group.details = new ArrayList<>();
		res.add(group);
		
		for (Map.Entry<BigDecimal,BigDecimal> entry : summary.entrySet())
		{
			BigDecimal taxRate = entry.getKey();
			BigDecimal taxAmount = entry.getValue();
			BigDecimal baseAmount = taxAmount;
			BigDecimal includedTax;
			
			if (invoice)
			{
				// Invoice: net 10.00 at 21 gives tax 2.10 and gross 12.10, which is added to the
				// total.
				includedTax = baseAmount.multiply(taxRate).divide(Amounts.HUNDRED,2,RoundingMode.HALF_UP);
				taxAmount = baseAmount.add(includedTax);
			}
			else
			{
				// Ticket: gross 12.10 at 21 gives base 1210 / 121 = 10.00 and included tax 2.10.
				baseAmount = Amounts.HUNDRED.multiply(taxAmount).divide(Amounts.HUNDRED.add(taxRate),2,RoundingMode.HALF_UP);
				includedTax = taxAmount.subtract(baseAmount);
			}
			
			if (invoice)
				rec.totalAmount = rec.totalAmount.add(taxAmount);
			
			TaxRateDetail det = new TaxRateDetail();
			det.taxRate = taxRate;
			det.baseAmount = baseAmount;
			det.taxAmount = includedTax;
			group.details.add(det);
		}
		
		// Without taxed lines, a zero detail with tax type 1 is added.
		if (summary.isEmpty())
		{
			TaxRateDetail det = new TaxRateDetail();
			det.taxRate = rec.getTaxRate(1);
			det.baseAmount = Amounts.ZERO;
			det.taxAmount = Amounts.ZERO;
			group.details.add(det);
		}
		
		return res;
	}
	
	private InvoiceXmlRecord readPreviousInvoice(ResultSet rset) throws SQLException
	{
		if (pendingStmt == null)
		{
			pendingStmt = prepare(
				"SELECT ANYO,NUMERO,FECHA,T.XMLENV FROM TICKETS,TBAITPV T "+
				"WHERE CODIGO=T.CODIGO AND ALMACEN=? AND CAJA=? AND TIPO=? AND T.TBAI<>NULL "+
				"ORDER BY ANYO DESC,ALMACEN DESC,CAJA DESC,TIPO DESC,NUMERO DESC "+
				"INDEX ANYO>?,ALMACEN>?,CAJA>?,TIPO>?,NUMERO>?");
			// Only the first row is read, so one row per fetch is enough.
			pendingStmt.setFetchSize(1);
		}
		
		Integer almacenId = (Integer)rset.getObject("ALMACEN");
		Integer numero = (Integer)rset.getObject("CAJA");
		String type = rset.getString("TIPO");
		// Store, register and type fill the WHERE filter; the same three, with the current year
		// and the number minus one, form the index start key.
		int i = 1;
		
		pendingStmt.setObject(i++,almacenId);
		pendingStmt.setObject(i++,numero);
		pendingStmt.setObject(i++,type);
		pendingStmt.setObject(i++,rset.getObject("ANYO"));
		pendingStmt.setObject(i++,almacenId);
		pendingStmt.setObject(i++,numero);
		pendingStmt.setObject(i++,type);
		pendingStmt.setObject(i++,rset.getInt("NUMERO")-1);
		ResultSet pset = pendingStmt.executeQuery();
		
		// Without an earlier signed ticket in this sequence there is no previous record.
		if (!pset.next())
			return null;
		
		InvoiceXmlRecord rec = new InvoiceXmlRecord();
		
		switch (type)
		{
		case "T":
			rec.invoiceId = almacenId+"."+numero;
			break;
		case "F":
			// As in buildInvoice, the id comes from the current ticket's register code, not from
			// the previous row.
			rec.invoiceId = rset.getString("J.IVASFAC")+'.';
			break;
		default:
			throw new AssertionError();
		}
		
		rec.invoiceId = pset.getObject("ANYO")+"-"+rec.invoiceId;
		rec.invoiceNumber = pset.getObject("NUMERO").toString();
		rec.issueDate = (XDate)pset.getObject("FECHA");
		rec.xmlContent = decodeXml(pset.getBytes("T.XMLENV"));
		// A document whose XML decodes to null is treated as absent.
		return rec.xmlContent == null ? null : rec;
	}
	
	protected void storeSigned(SignedInvoiceDoc doc,Integer codigo) throws SQLException
	{
		byte[] xmlEnv = toXml(doc);
		byte[] xmlRes = buildEnvelope(xmlEnv);
		// The key stays null here; fetchResponse stores the one returned by submission.
		byte[] tbaiKey = null;
		String tbai = tbaiIdentifier(xmlEnv);
		
		// Updates the existing row and inserts one only when no row matched.
		if (updateRow(tbai,xmlRes,tbaiKey,codigo) == 0)
			insertRow(tbai,xmlRes,tbaiKey,codigo);
	}
	
	protected String fetchResponse(Integer codigo) throws SQLException
	{
		ResultSet rset = queryRow(codigo);
		String tbai = rset.getString("TBAI");
		
		// A row that already has both a TBAI value and a response is returned without submitting
		// again.
		if (tbai != null && rset.getBytes("XMLRES") != null)
			return tbai;
		
		byte[] xmlEnv = rset.getBytes("XMLENV");
		// The stored envelope is parsed and submitted, and resolveTbai combines the returned key
		// with any stored TBAI.
		byte[] tbaiKey = submit(parseEnvelope(xmlEnv),true);
		tbai = resolveTbai(tbai,tbaiKey);
		
		if (updateRow(tbai,xmlEnv,tbaiKey,codigo) == 0)
			throw new SQLException("No se ha podido guardar la respuesta en TBAITPV.");
		
		return tbai;
	}
	
	private ResultSet queryRow(Integer codigo) throws SQLException
	{
		if (rowStmt == null)
		{
			StringBuilder sb = new StringBuilder();
			sb.append("SELECT EXCLUSIVE TBAI,XMLENV,XMLRES ");
			sb.append("FROM TBAITPV WHERE CODIGO=?");
			rowStmt = prepare(sb.toString());
		}
		
		rowStmt.setObject(1,codigo);
		ResultSet rset = rowStmt.executeQuery();
		
		// A missing row is an error rather than a null result.
		if (!rset.next())
			throw new SQLException("No se ha encontrado la fila en TBAITPV.");
		
		return rset;
	}
	
	@Override
	public void close()
	{
		// Base resources are released first, then this class's four statements, each nulled so it
		// is prepared again on next use.
		super.close();
		closeQuietly(ticketStmt);
		ticketStmt = null;
		closeQuietly(lineStmt);
		lineStmt = null;
		closeQuietly(pendingStmt);
		pendingStmt = null;
		closeQuietly(rowStmt);
		rowStmt = null;
	}
}
