/*
 * Deletes a purchase invoice identified by supplier, date and number. Before the delete, its
 * amounts are taken back out of the supplier's pending-invoice balance; after it, the invoice's
 * input-VAT record is removed. execute reads the invoice's VAT key and then runs updateLedger,
 * deleteInvoice and rebuildVat in that order. The VAT key has to be read before the delete removes
 * the row that holds it. Statements and helpers are created on first use and reused until close.
 */
package app.sales;

import java.util.Iterator;

import bd4.jdbc.Procedure;
import lib.util.XArray;
import lib.util.XDate;

public class PurchaseInvoiceDelete
	extends Procedure
{
	private java.sql.PreparedStatement albaranesQuery;
	private java.sql.PreparedStatement lineasQuery;
	private java.sql.PreparedStatement facturaQuery;
	private java.sql.PreparedStatement facturaDelete;
	private AccountBalanceUpdater accountPosting;
	private VatRecord ivaSopAutomatico;

	public PurchaseInvoiceDelete()
	{
	}

	@Override
	public void execute(XArray mensaje)
		throws java.sql.SQLException
	{
		Iterator it = mensaje.iterator();

		Integer proveedor = (Integer)it.next();
		XDate fecha = (XDate)it.next();
		String numero = (String)it.next();
		assert !it.hasNext();

		// The exclusive select reads the VAT year, series and number that rebuildVat needs after
		// the invoice row is gone.
		if (facturaQuery == null)
			facturaQuery = prepare("SELECT EXCLUSIVE IVAANYO,IVASERIE,IVANUMERO FROM COMFACTURAS WHERE PROVEEDOR=? AND FECHA=? AND NUMERO=?");
		facturaQuery.setObject(1, proveedor);
		facturaQuery.setObject(2, fecha);
		facturaQuery.setObject(3, numero);
		java.sql.ResultSet frs = facturaQuery.executeQuery();
		frs.next();
		Integer añoIvaContable = (Integer)frs.getObject("IVAANYO");
		String serieIva = frs.getString("IVASERIE");
		Integer numeroIva = (Integer)frs.getObject("IVANUMERO");

		updateLedger(proveedor, fecha, numero);
		deleteInvoice(proveedor, fecha, numero);
		rebuildVat(añoIvaContable, serieIva, numeroIva);
	}

	private void updateLedger(Integer proveedor, XDate fecha, String numero)
		throws java.sql.SQLException
	{
		if (albaranesQuery == null)
			albaranesQuery = prepare("SELECT FECHA,NUMERO,CAMBIO FROM COMALBARANES ORDER BY PROVEEDOR,FACFECHA,FACNUMERO INDEX PROVEEDOR=?,FACFECHA=?,FACNUMERO=?");
		if (lineasQuery == null)
			lineasQuery = prepare("SELECT UNIDADES,PRECIO,DESCUENTO FROM COMALBLIN ORDER BY PROVEEDOR,FECHA,NUMERO INDEX PROVEEDOR=?,FECHA=?,NUMERO=?");
		// The supplier parameter is bound once because it is the same for every delivery note;
		// only the date and number change from note to note.
		lineasQuery.setObject(1, proveedor);
		if (accountPosting == null)
		{
			accountPosting = new AccountBalanceUpdater();
			accountPosting.attach(this);
		}

		albaranesQuery.setObject(1, proveedor);
		albaranesQuery.setObject(2, fecha);
		albaranesQuery.setObject(3, numero);
		java.sql.ResultSet rs = albaranesQuery.executeQuery();
		// For each delivery note billed on this invoice, the discounted line amounts are summed
		// and posted to the supplier's PDTFACT balance with that note's exchange rate.
		while (rs.next())
		{
			java.math.BigDecimal cambio = rs.getBigDecimal("CAMBIO");
			java.math.BigDecimal importe = Amounts.ZERO;

			lineasQuery.setObject(2, rs.getObject("FECHA"));
			lineasQuery.setObject(3, rs.getObject("NUMERO"));
			java.sql.ResultSet lineas = lineasQuery.executeQuery();
			while (lineas.next())
				importe = importe.add(aplicarDescuento(lineas.getBigDecimal("UNIDADES"), lineas.getBigDecimal("PRECIO"), lineas.getBigDecimal("DESCUENTO")));

			accountPosting.updateBalance("P", proveedor, "PDTFACT", cambio, importe);
		}
	}

	private void deleteInvoice(Integer proveedor, XDate fecha, String numero)
		throws java.sql.SQLException
	{
		if (facturaDelete == null)
			facturaDelete = prepare("DELETE FROM COMFACTURAS WHERE PROVEEDOR=? AND FECHA=? AND NUMERO=?");
		facturaDelete.setObject(1, proveedor);
		facturaDelete.setObject(2, fecha);
		facturaDelete.setObject(3, numero);
		// Zero deleted rows is an error, which stops the call before the VAT record is touched.
		if (facturaDelete.executeUpdate() == 0)
			throw new java.sql.SQLException();
	}

	private void rebuildVat(Integer añoIvaContable, String serieIva, Integer numeroIva)
		throws java.sql.SQLException
	{
		if (ivaSopAutomatico == null)
		{
			ivaSopAutomatico = new VatRecord();
			ivaSopAutomatico.attach(this);
		}
		// Finds the IVASOP record by the invoice's VAT key and deletes it.
		ivaSopAutomatico.prepareRecord("IVASOP");
		ivaSopAutomatico.find(añoIvaContable, serieIva, numeroIva);
		ivaSopAutomatico.delete();
	}

	/**
	 * Amount after discount, rounded to 2 decimals half-up: with Amounts.HUNDRED as 100, 3 units
	 * at 12.50 with a 10 discount give 3 × 12.50 × 90 / 100 = 33.75, and 2 units at 1.333 with a 5
	 * discount give 2.5327, rounded to 2.53.
	 */
	private java.math.BigDecimal aplicarDescuento(java.math.BigDecimal unidades, java.math.BigDecimal precio, java.math.BigDecimal descuento)
	{
		return unidades.multiply(precio).multiply(Amounts.HUNDRED.subtract(descuento)).divide(Amounts.HUNDRED, 2, java.math.RoundingMode.HALF_UP);
	}

	@Override
	public void close()
	{
		closeQuietly(albaranesQuery);
		albaranesQuery = null;
		closeQuietly(lineasQuery);
		lineasQuery = null;
		closeQuietly(facturaQuery);
		facturaQuery = null;
		closeQuietly(facturaDelete);
		facturaDelete = null;
		closeQuietly(ivaSopAutomatico);
		closeQuietly(accountPosting);
	}
}
