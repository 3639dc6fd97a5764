/*
 * Hosts a purchase invoice. It creates the invoice panel, then the delivery-note tab that uses
 * that panel as master, then a documents controller linked through the IVASOP keys. Only after
 * that does it ask the panel to lay itself out, because the layout reads the tab and the
 * controller. Static helpers build the invoice list with its computed total, name invoice files
 * and create the styled decimal fields the panel uses.
 */
package app.sales;

import java.math.BigDecimal;

import javax.swing.border.EmptyBorder;

import lib.util.XDate;

public class PurchaseInvoiceWindow extends BaseFrame
{
	AccountingParams accountingParams;
	PurchaseInvoicePanel panel;
	DeliveryNoteTab deliveryNoteTab;
	LinesController documents;

	public PurchaseInvoiceWindow(AppContext2 conn, AccountingParams session) {
		super(conn);
		
		setResizable(true);

		setMaximizable(true);

		accountingParams = session;
		this.panel = new PurchaseInvoicePanel(this);
		this.deliveryNoteTab = new DeliveryNoteTab(this);

		// Documents hang off the VAT record: the panel's IVAANYO, IVASERIE and IVANUMERO are
		// matched to ANYO, SERIE and NUMERO of IVASOP.
		documents = new LinesController(this, panel, "IVASOP", "IVAANYO,IVASERIE,IVANUMERO","ANYO,SERIE,NUMERO");
		documents.setActionBar(new ActionBar(conn));

		panel.buildLayout();
	}
	
	/**
	 * True when the VAT parameters report isRequiv as false. Both the panel and the invoice list
	 * use it to decide whether RECBIM amounts count toward the total.
	 */
	static boolean isEditable(AccountingParams session) {
		return session.getIvaParams().isRequiv() == false;
	}

	public static TableDefinition buildInvoiceList(AppContext2 conn, AccountingParams session) {
		final boolean isEditable = isEditable(session);

		String orderby = "PROVEEDOR,FECHA,NUMERO";
		TableDefinition table = new TableDefinition(conn, "Compras - Facturas", "COMFACTURAS", orderby);

		table.addColumn("PROVEEDOR", "", session.getLevelLimit(), orderby);
		table.addJoin("PROVEEDOR", "CODIGO", "PROVEEDORES P");
		table.addJoin("P.TIPO,PROVEEDOR", "TIPO,CODIGO", "CONTACTOS X");
		table.addColumn("X.NOMBREF", "Proveedor", 25);
		table.addColumn("FECHA", "Fecha", "FECHA,PROVEEDOR,NUMERO");
		table.addColumn("NUMERO", "Número", 20, orderby);

		String id = "IVAANYO,IVASERIE,IVANUMERO";
		
		table.addColumn("IVAANYO", "Año", 4, id);
		table.addColumn("IVASERIE", "S", 2, id);
		table.addColumn("IVANUMERO", "Nº IVA", 6, id);
		table.addJoin("IVAANYO,IVASERIE,IVANUMERO", "ANYO,SERIE,NUMERO", "IVASOP I");

		// These hidden columns only feed the computed total below, and RECBIM is fetched only when
		// it will be added.
		table.addHiddenColumn("I.BASEEX");
		table.addHiddenColumn("I.GASTOSF");

		for (int i = 1; i <= 5; i++) {
			table.addHiddenColumn("I.IVABIM" + i);
			table.addHiddenColumn("I.IVAIMP" + i);
			table.addHiddenColumn("I.RECIMP" + i);
			if (isEditable) table.addHiddenColumn("I.RECBIM" + i);
		}

		// Gives the same sum as the panel's invoice total: exempt base plus finance expenses, plus
		// base, VAT and surcharge for each rate, and RECBIM when isEditable holds.
		table.addComputedColumn("Total factura", 8, 2, row -> {
			BigDecimal t = row.getDecimal("I.BASEEX")
				.add(row.getDecimal("I.GASTOSF"));

			for (int i = 1; i <= 5; i++) {
				t = t.add(row.getDecimal("I.IVABIM" + i))
					.add(row.getDecimal("I.IVAIMP" + i))
					.add(row.getDecimal("I.RECIMP" + i));

				if (isEditable) {
					t = t.add(row.getDecimal("I.RECBIM" + i));
				}
			}

			return t;
		});

		table.addJoin("P.MONEDA", "CODIGO", "MONEDAS M");
		table.addColumn("M.SIMBOLO", "", 3);

		table.addHiddenColumn("P.TIPO");
		table.addLink("P.TIPO,PROVEEDOR,X.NOMBREF", "TIPO,CODIGO,NOMBREF", conn.getTableDefinition("PROVEEDORES"));

		return table;
	}
	
	void updatePrices(Integer s, XDate d, String n) {
		PriceUpdateAction action = (PriceUpdateAction) getContext().getAction("ComPreciosActualizar");
		// Passes no fixed total, only the panel's miscExpenses value bound to GASTOSMC.
		action.updatePrices("FACTURA", s, d, n, null, (BigDecimal) this.panel.miscExpenses.getObject());
	}

	public void updatePricesWithOptions(Integer s, XDate d, String n, BigDecimal tot, boolean newCosts,
							   boolean newDiscounts, boolean newPrices) {
		PriceUpdateAction action = (PriceUpdateAction) getContext().getAction("ComPreciosActualizar");
		// Unlike updatePrices, the caller supplies the total and picks which of costs, discounts
		// and prices to refresh.
		action.updatePricesFixed("FACTURA", s, d, n, tot, newCosts, newDiscounts, newPrices);
	}

	/**
	 * Receives the supplier's delivery notes not yet invoiced into an invoice (COMFACTURAS_RECIBIR)
	 * through the reception form, which posts the invoice, its VAT record and its prices.
	 */
	void receiveDeliveryNotes(Integer supplier) {
		try {
			// Any failure while building or opening the reception form goes to the context's error
			// handler instead of propagating.
			new PurchaseContext(accountingParams, new ManagementParams(getContext())).receive(getContext(), supplier).open();
		} catch (Exception e) {
			getContext().handleError(e);
		}
	}

	@Override
	public void print() {
		PurchaseInvoicePanel panel = this.panel;
		// Only a saved, unmodified invoice is printed; otherwise the call does nothing.
		if (panel.isNewRecord() || panel.isModified()) return;

		getContext().printReport("ComFacPrn", panel.getRow());
	}
	
	public static String invoiceFileName(DataRow row) {
		// A missing row or a supplier of 0 falls back to the fixed name documento.
		if (row == null || row.getInt("PROVEEDOR") == 0) return "documento";

		Integer s = row.getInteger("PROVEEDOR");
		XDate d = row.getDate("FECHA");
		// Dots become dashes. A number that then begins with the invoice year and a dash loses its
		// first five characters, so a number written as year.15 ends as 15.
		String n = row.getString("NUMERO").replace('.', '-');
		
		if (n.startsWith(d.getAnyo() + "-")) {
			n = n.substring(5);  // quitar el prefijo del año
		}

		return "Factura_" + s + "_" + d + "_" + n;
	}

	protected static DecimalField createField(int m, int d) {
		return createFieldWithOption(m, d, true);
	}

	/**
	 * allow goes straight to the DecimalField constructor, and createField always sets it to true.
	 * Every field gets the same padding and the shared field font.
	 */
	protected static DecimalField createFieldWithOption(int m, int d, boolean allow) {
		DecimalField f = new DecimalField(m, d, allow);
		f.setBorder(new EmptyBorder(2, 1, 2, 1));
		f.setFont(UiUtil.FIELD_FONT);
		return f;
	}
}
