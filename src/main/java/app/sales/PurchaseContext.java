package app.sales;

import java.io.File;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Map;

import lib.util.ValueHolder;
import lib.util.XDate;

/**
 * The reception of a supplier's delivery notes into a purchase invoice (COMFACTURAS_RECIBIR), opened
 * from the purchase invoices window: the company and purchase settings, the supplier's header and the
 * invoice data that the reception form (PurchaseInvoiceForm) starts with.
 */
class PurchaseContext {

	final AccountingParams company;
	final ManagementParams module;
	final String procedureName = "COMFACTURAS_RECIBIR";
	final InvoiceData data = new InvoiceData();

	/** The supplier's header and the invoice's own data; those not given stay null. */
	static class InvoiceData {
		final ValueHolder supplierCode = new ValueHolder(), supplierName = new ValueHolder(), supplierNotes = new ValueHolder(),
				counterpart = new ValueHolder(), withholdingType = new ValueHolder();
		XDate invoiceDate;
		String invoiceNumber, vatSeries;
		Map dueDates;
		File attachment;
		BigDecimal supplies, commercialDiscount, financeExpenses, withholdingBase, withholdingRate, withholdingAmount;
	}

	PurchaseContext(AccountingParams company, ManagementParams module) {
		this.company = company;
		this.module = module;
	}

	/**
	 * Reads the supplier and its delivery notes not yet invoiced into a reception form, by date and
	 * number; the form is returned to be opened.
	 */
	PurchaseInvoiceForm receive(AppContext2 app, Integer supplier) throws Exception {
		ArrayList rows = new ArrayList();
		try (PreparedStatement s = app.getConnection().prepareStatement("SELECT P.CONTRAP,P.TIPORET,X.NOMBREF,X.OBSERV FROM PROVEEDORES P,CONTACTOS X WHERE P.CODIGO=? AND X.TIPO=P.TIPO AND X.CODIGO=P.CODIGO")) {
			s.setObject(1, supplier);
			ResultSet rs = s.executeQuery();
			if (!rs.next())
				throw new SQLException("No existe el proveedor: " + supplier);
			data.supplierCode.setObject(supplier);
			data.supplierName.setObject(rs.getObject("X.NOMBREF"));
			data.supplierNotes.setObject(rs.getObject("X.OBSERV"));
			data.counterpart.setObject(rs.getObject("P.CONTRAP"));
			data.withholdingType.setObject(rs.getObject("P.TIPORET"));
		}
		try (PreparedStatement s = app.getConnection().prepareStatement("SELECT FECHA,NUMERO,FORMAPAGO,DTOCOM,DTOESP,DTOPPAG,PORTES,EMBALAJES,TOTALBARAN FROM COMALBARANES WHERE PROVEEDOR=? AND FACFECHA IS NULL ORDER BY FECHA,NUMERO")) {
			s.setObject(1, supplier);
			ResultSet rs = s.executeQuery();
			while (rs.next()) {
				DataRow row = new DataRow("FECHA", "NUMERO", "FORMAPAGO", "DTOCOM", "DTOESP", "DTOPPAG", "PORTES", "EMBALAJES", "TOTALBARAN");
				row.load(rs);
				rows.add(row);
			}
		}
		app.getConnection().commit();
		PurchaseInvoiceForm form = new PurchaseInvoiceForm(this, app);
		form.loadDeliveryNotes(rows);
		return form;
	}
}
