/*
 * Writes the VAT registry as spreadsheet rows through RowReader's addCell and endRow calls. The
 * constructor opens the query and writes one header row. Each nextRow call writes the query's
 * current record and then advances the query. For the "IVASOP" tax type, extra date, subject-type
 * and receipt columns appear in the header and in every data row.
 */
package app.sales;

import bd4.jdbc.SQLQuery;

import java.io.IOException;
import java.sql.Connection;

import lib.io.OutputChannel;

class ExportSheetWriter extends RowReader
{	private SQLQuery query;
	 
	/**
	 * receiptType keeps its value between calls, so a record whose FECHA is null repeats the
	 * receipt label of the last record that had a FECHA.
	 */
	private String taxType,receiptType;
	final VatReportDialog2 owner;
	
	ExportSheetWriter(VatReportDialog2 owner, OutputChannel out, Connection conn, DataRow params)
		throws IOException
	{
		super(out);
		this.owner = owner;
		query = VatReportDialog2.buildQuery(owner,conn,params,false);
		
		taxType = VatReportDialog2.readType(owner,params);

		boolean sop = taxType.equals("IVASOP");
		// For "IVASOP", when the company's IVA parameters report no isRequiv, the second tax block
		// is headed "IVA no deducible"; otherwise it is "recargo", as in "Base imponible recargo".
		String surchargeName = sop && ! owner.company.getIvaParams().isRequiv()
			 ? "IVA no deducible" : "recargo";

		addCell("Número");
		if (sop)
		{	addCell("Fecha registro");
			addCell("Fecha operación");
			addCell("Fecha factura");
			addCell("Tipo sujeto");
			addCell("Sujeto");
			addCell("Nombre sujeto");
		}
		else
		{	addCell("Fecha");
			addCell("Fecha operación");
			addCell("Cliente");
			addCell("Nombre cliente");
		}
		addCell("Documento");
		addCell("NIF");
		addCell("Archivo");

		addCell("Base imponible IVA");
		addCell("% IVA");
		addCell("Importe IVA");
		addCell("Base imponible " + surchargeName);
		addCell("% " + surchargeName);
		addCell("Importe " + surchargeName);
		addCell("Total"); 
		if (sop)
			addCell("RECC"); // recibo pago / factura
		endRow();
	}
	
	
	@Override
	public boolean nextRow() throws IOException
	{
		// Returning false ends the export; the current row is written first and next() is called
		// only at the end.
		if (! query.hasNext()) return false;
		
		boolean sop = taxType.equals("IVASOP");

		addCell(query.get("NUMERO"));
		addCell(query.get("FECHA"));
		addCell(query.get("FECHAOPE"));
		if (sop)
		{	addCell(query.get("FECHADOC"));
			addCell(query.get("CONTIP"));
		}
		addCell(query.get("CONCOD"));
		addCell(query.get("NOMBRE"));
		String docNo = query.getString("DOCUMENTO");
		// Falls back to IDFACTURA when the record has no DOCUMENTO.
		addCell(docNo != null ? docNo : query.get("IDFACTURA"));
		addCell(InvoiceFormatter.format(query));
		
		addCell(padInvoiceNumber(query.getString("CODIGO")));
		addCell(query.get("IVABIM"));
		addCell(query.get("IVAPOR"));
		addCell(query.get("IVAIMP"));
		addCell(query.get("RECBIM"));
		addCell(query.get("RECPOR"));
		addCell(query.get("RECIMP"));
        if (query.getBoolean("IVANUL"))
        	addCell("Registro anulado");
        else
		  addCell(query.get("TOTAL")); 
        if (sop)
        {	if (query.get("FECHA") != null)
        	{	String recibo = query.getString("RECC");
        		// RECC may only be null, "P" or "F"; any other value throws AssertionError.
        		if (recibo == null)
        			receiptType = null;
        		else if ("P".equals(recibo))
        			 receiptType = "Pago";
        		else if ("F".equals(recibo))
        			 receiptType = "Factura";
        		else throw new AssertionError();
        	}
        	addCell(receiptType);
        }		
		endRow();
		query.next();
		return true;
	}

	/**
	 * Pads the numeric part after the last dot to six digits by adding 1000000 and dropping the
	 * first digit: "A.42" gives 1000042, then "A.000042". Null, a code without a dot, or a
	 * non-numeric suffix is returned unchanged.
	 */
	private String padInvoiceNumber(String code)
	{
		if (code == null) return code;
		int dotPos = code.lastIndexOf(".");
		if (dotPos == -1) return code;
		String prefix = code.substring(0,dotPos), suffix = code.substring(dotPos+1);
		Integer digits;
		try 
		{	digits = Integer.parseInt(suffix) + 1000000;
		}
		catch (NumberFormatException ex)
		{	return code;
		}
		return prefix + "." + digits.toString().substring(1);
	}
}
