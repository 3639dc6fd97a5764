/*
 * Re-issues a purchase order as a new one that holds only what is still pending, then removes the
 * old order. execute runs saveOrderHeader, copyPendingLines and deleteOrder in that order. The
 * header insert fills pediHelper's buffer row, whose key the copied lines and the final result
 * both read, and deleteOrder may move that key back to the old one. pediHelper and linHelper are
 * shared by all the steps and are opened on their tables by prepareHelpers on every call.
 */
package app.sales;

import bd4.jdbc.Procedure;

import java.util.Iterator;

import lib.util.XArray;
import lib.util.XDate;

public class PurchaseOrderSave
	extends Procedure
{
	private java.sql.PreparedStatement albaranesQuery;
	private java.sql.PreparedStatement pendienteQuery;
	private java.sql.PreparedStatement pedidoDelete;
	private java.sql.PreparedStatement onChangeYear;
	private FiscalYearResolver añoPedidoCommand;
	private ArticleLookup articulos;
	private ExchangeRates cambios;
	private OrderLineManager pediHelper;
	private LineEditor linHelper;

	/**
	 * True only between a successful execute and the next nextRow call.
	 */
	private boolean resultReady;
	private final bd4.jdbc.SQLRow resultRow = createRow(rowType);

	private static final bd4.jdbc.SQLRowType rowType = new bd4.jdbc.SQLRowType();
	static
	{
		rowType.add("ANYO", java.sql.Types.INTEGER);
		rowType.add("SERIE", java.sql.Types.CHAR);
		rowType.add("NUMERO", java.sql.Types.INTEGER);
	}

	public PurchaseOrderSave()
	{
	}

	@Override
	public void execute(XArray mensaje)
		throws java.sql.SQLException
	{
		Iterator it = mensaje.iterator();

		Integer anyo = (Integer)it.next();
		String serie = (String)it.next();
		Integer numero = (Integer)it.next();
		Integer proveedor = (Integer)it.next();
		XDate fechaPedido = XDate.get(it.next());
		assert !it.hasNext();

		prepareHelpers();
		boolean plantillaPrecios = saveOrderHeader(anyo, serie, numero, proveedor, fechaPedido);
		copyPendingLines(anyo, serie, numero, plantillaPrecios);
		deleteOrder(anyo, serie, numero);

		// Read from the buffer row after deleteOrder, so this is the old key when the year did not
		// change and the old order was deleted, and the new order's own key otherwise.
		resultRow.set("ANYO", pediHelper.getBufferRow());
		resultRow.set("SERIE", pediHelper.getBufferRow());
		resultRow.set("NUMERO", pediHelper.getBufferRow());
		resultReady = true;
	}

	private void prepareHelpers()
		throws java.sql.SQLException
	{
		if (pediHelper == null)
		{
			pediHelper = new OrderLineManager();
			pediHelper.attach(this);
		}
		if (linHelper == null)
		{
			linHelper = new LineEditor();
			linHelper.attach(this);
		}
		pediHelper.loadHeaders("COMPEDIDOS");
		linHelper.open("COMPEDLIN");
	}

	private boolean saveOrderHeader(Integer anyo, String serie, Integer numero, Integer proveedor, XDate fechaPedido)
		throws java.sql.SQLException
	{
		// The old order's row is the template for the new header: the year comes from the order
		// date, the series stays the same, NUMERO is cleared and all four totals are zeroed.
		pediHelper.find(anyo, serie, numero);
		bd4.jdbc.SQLRow row = pediHelper.getRow();
		boolean mismaFecha = fechaPedido.equals(row.get("FPEDIDO"));

		row.set("ANYO", yearOf(fechaPedido));
		row.set("SERIE", serie);
		row.setNull("NUMERO");

		row.set("FPEDIDO", fechaPedido);
		row.set("TOTPEDIDO", Amounts.ZERO);
		row.set("TOTPENDIENTE", Amounts.ZERO);
		row.set("TOTSERVIDO", Amounts.ZERO);
		row.set("TOTANULADO", Amounts.ZERO);

		if (albaranesQuery == null)
			albaranesQuery = prepare("SELECT MONEDA,FORMAPAGO,DTOCOM,DTOESP,DTOPPAG,TPORTES FROM PROVEEDORES WHERE CODIGO=?");
		albaranesQuery.setObject(1, proveedor);
		java.sql.ResultSet rs = albaranesQuery.executeQuery();
		rs.next();
		// The exchange rate is fetched again only when the date changed; the same date keeps the
		// old rate.
		if (!mismaFecha)
			row.set("CAMBIO", exchangeRate((Integer)rs.getObject("MONEDA"), fechaPedido));

		// With the same supplier, payment terms and discounts stay as in the old order and true
		// tells copyPendingLines to keep line prices; a new supplier gets these fields from
		// PROVEEDORES, and the method returns false.
		if (proveedor.equals(row.get("PROVEEDOR")))
		{
			pediHelper.insert();
			return true;
		}

		row.set("PROVEEDOR", proveedor);
		row.set("FORMAPAGO", rs);
		row.set("DTOCOM", rs);
		row.set("DTOESP", rs);
		row.set("DTOPPAG", rs);
		row.set("TPORTES", rs);
		pediHelper.insert();
		return false;
	}

	private java.math.BigDecimal exchangeRate(Integer moneda, XDate fecha)
		throws java.sql.SQLException
	{
		if (cambios == null)
		{
			cambios = new ExchangeRates();
			cambios.attach(this);
		}
		return cambios.getRate(moneda, fecha);
	}

	private void copyPendingLines(Integer anyo, String serie, Integer numero, boolean mismoProveedor)
		throws java.sql.SQLException
	{
		if (pendienteQuery == null)
			pendienteQuery = prepare("SELECT EXCLUSIVE * FROM COMPEDLIN WHERE CANON=NULL ORDER BY ANYO,SERIE,NUMERO,SERVIDO,LINEA INDEX ANYO=?,SERIE=?,NUMERO=?,SERVIDO=FALSE");
		int p = 1;
		pendienteQuery.setObject(p++, anyo);
		pendienteQuery.setObject(p++, serie);
		pendienteQuery.setObject(p++, numero);
		java.sql.ResultSet rs = pendienteQuery.executeQuery();
		boolean hayLineas = false;

		java.util.LinkedList<Integer> nuevaLinea = new java.util.LinkedList<Integer>();
		while (rs.next())
		{
			String articulo = rs.getString("ARTICULO");
			java.math.BigDecimal unidades = rs.getBigDecimal("UNIDADES");
			java.math.BigDecimal unidadesServidas = rs.getBigDecimal("UNISERVIDO");
			java.math.BigDecimal unidadesAnuladas = rs.getBigDecimal("UNIANULADO");

			// Pending = ordered − (served + cancelled); e.g. 10 ordered, 3 served and 2 cancelled
			// leave 5 to copy, while a result of 0 or less skips the line.
			java.math.BigDecimal unidadesPendientes = unidades.subtract(unidadesServidas.add(unidadesAnuladas));
			if (unidadesPendientes.signum() > 0)
			{
				linHelper.getRow().set(rs);
				bd4.jdbc.SQLRow row = linHelper.getBufferRow();
				row.set(rs);

				// A partly handled line is cut down in the old order to what was handled (10 − 5 =
				// 5) through splitRow; an untouched line is instead noted for deletion from the
				// old order.
				if (unidadesServidas.signum() != 0 || unidadesAnuladas.signum() != 0)
				{
					row.set("UNIDADES", unidades.subtract(unidadesPendientes));
					linHelper.splitRow();
				}
				else
				{
					// addFirst makes the deletions below run in the reverse of reading order.
					nuevaLinea.addFirst((Integer)rs.getObject("LINEA"));
				}

				// The copy takes the new order's key from the header buffer and a null LINEA, with
				// all pending units and nothing served or cancelled.
				row.set("ANYO", pediHelper.getBufferRow());
				row.set("SERIE", pediHelper.getBufferRow());
				row.set("NUMERO", pediHelper.getBufferRow());
				row.setNull("LINEA");

				row.set("SERVIDO", false);
				row.set("UNIDADES", unidadesPendientes);
				row.set("UNISERVIDO", Amounts.ZERO);
				row.set("UNIANULADO", Amounts.ZERO);

				// When the supplier changed, article lines are repriced for the new supplier and
				// exchange rate.
				if (!mismoProveedor && articulo != null)
				{
					bd4.jdbc.SQLRow precios = getPrecioArticulo(articulo);
					row.set("PRECIO", precios);
					row.set("DESCUENTO", precios);
					row.set("DTO1", precios);
					row.set("DTO2", precios);
					row.set("DTO3", precios);
					row.set("NETO", precios);
				}

				linHelper.commitRow();
				hayLineas = true;
			}
		}
		// Runs after the scan ends; each untouched line is removed from the old order and the
		// totals are recomputed.
		for (Integer linea : nuevaLinea)
		{
			linHelper.find(anyo, serie, numero, linea);
			linHelper.delete();
			linHelper.updateTotals();
		}

		// An order with nothing pending aborts the call after the scan.
		if (!hayLineas)
			throw new java.sql.SQLException("No hay nada pendiente de servir.");
	}

	private Integer yearOf(XDate fechaPedido)
		throws java.sql.SQLException
	{
		if (añoPedidoCommand == null)
		{
			añoPedidoCommand = new FiscalYearResolver();
			añoPedidoCommand.attach(this);
		}
		return añoPedidoCommand.yearOf(fechaPedido);
	}

	private bd4.jdbc.SQLRow getPrecioArticulo(String articulo)
		throws java.sql.SQLException
	{
		if (articulos == null)
		{
			articulos = new ArticleLookup();
			articulos.attach(this);
		}
		// The supplier and rate come from the new header in the buffer row, which saveOrderHeader
		// filled.
		Integer proveedor = pediHelper.getBufferRow().getInteger("PROVEEDOR");
		java.math.BigDecimal cambio = pediHelper.getBufferRow().getBigDecimal("CAMBIO");
		return articulos.find(articulo, "P", proveedor, cambio);
	}

	private void deleteOrder(Integer anyo, String serie, Integer numero)
		throws java.sql.SQLException
	{
		if (pedidoDelete == null)
			pedidoDelete = prepare("DELETE FROM COMPEDIDOS WHERE ANYO=? AND SERIE=? AND NUMERO=?");
		int p = 1;
		pedidoDelete.setObject(p++, anyo);
		pedidoDelete.setObject(p++, serie);
		pedidoDelete.setObject(p++, numero);
		try
		{
			pedidoDelete.executeUpdate();
		}
		catch (java.sql.SQLException ex)
		{
			// if the old order cannot be deleted, the new one keeps its own key
			return;
		}
		// within the same year the new order takes over the old order's key
		if (anyo.equals(pediHelper.getBufferRow().get("ANYO")))
		{
			if (onChangeYear == null)
				onChangeYear = prepare("UPDATE CASCADE COMPEDIDOS SET ANYO=?,SERIE=?,NUMERO=? WHERE ANYO=? AND SERIE=? AND NUMERO=?");
			p = 1;
			// SET gets the old key and WHERE gets the new order's key, so the cascade moves the
			// new order and its lines onto the old number; no matching row is an error.
			onChangeYear.setObject(p++, anyo);
			onChangeYear.setObject(p++, serie);
			onChangeYear.setObject(p++, numero);
			onChangeYear.setObject(p++, pediHelper.getBufferRow().get("ANYO"));
			onChangeYear.setObject(p++, pediHelper.getBufferRow().get("SERIE"));
			onChangeYear.setObject(p++, pediHelper.getBufferRow().get("NUMERO"));
			if (onChangeYear.executeUpdate() == 0)
				throw new java.sql.SQLException();
			// The buffer row is updated to match, so the result row reports the key the order now
			// has.
			pediHelper.getBufferRow().set("ANYO", anyo);
			pediHelper.getBufferRow().set("SERIE", serie);
			pediHelper.getBufferRow().set("NUMERO", numero);
		}
	}

	@Override
	public bd4.jdbc.SQLRow nextRow()
	{
		// Hands the result row out once per successful execute; later calls return null.
		boolean v = resultReady;
		resultReady = false;
		return v ? resultRow : null;
	}

	@Override
	public void close()
	{
		closeQuietly(albaranesQuery);
		albaranesQuery = null;
		closeQuietly(pendienteQuery);
		pendienteQuery = null;
		closeQuietly(pedidoDelete);
		pedidoDelete = null;
		closeQuietly(onChangeYear);
		onChangeYear = null;
		closeQuietly(añoPedidoCommand);
		closeQuietly(articulos);
		closeQuietly(cambios);
		closeQuietly(pediHelper);
		closeQuietly(linHelper);
	}
}
