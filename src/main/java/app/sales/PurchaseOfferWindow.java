/*
 * Hosts a purchase offer. It builds the offer panel, the line editor and a lines controller on the
 * panel, then lays the panel out. A static builder defines the offer list, where a computed column
 * shows the situation code as text. The instance prints saved offers, checks a permission and
 * applies a discount to amounts.
 */
package app.sales;

import java.math.BigDecimal;

public class PurchaseOfferWindow extends BaseFrame
{
	ManagementParams params;
	PurchaseOfferPanel offerPanel;
	OfferLineEditor offerTab;
	LinesController offerList;
	GenerateOrderDialog generateOrderDialog;
	PopupMenu menu;
	CopyLinesDialog extraTab;

	public PurchaseOfferWindow(AppContext2 conn, ManagementParams session) {
		super(conn);
		
		setResizable(true);

		setMaximizable(true);

		params = session;
		offerPanel = new PurchaseOfferPanel(this);
		offerTab = new OfferLineEditor(this);
		offerList = new LinesController(this, offerPanel);
		
		offerPanel.layoutComponents();
	}
	
	public static TableDefinition buildOfferList(AppContext2 conn, AccountingParams session) {
		TableDefinition table = new TableDefinition(conn, "Ofertas de compra", "COMOFERTAS", "ANYO,NUMERO");

		table.addColumn("ANYO", "Año", 4, "ANYO,NUMERO");
		table.addColumn("NUMERO", " Número ", 6, "ANYO,NUMERO");

		table.addColumn("PROVEEDOR", "", session.getLevelLimit(), "PROVEEDOR,FECHA,ANYO,NUMERO");
		table.addJoin("PROVEEDOR", "CODIGO", "PROVEEDORES P");
		table.addJoin("P.TIPO,PROVEEDOR", "TIPO,CODIGO", "CONTACTOS X");
		table.addColumn("X.NOMBREF", "Proveedor", 30);

		table.addColumn("FECHA", "Fecha");
		table.addDecimalColumn("TOTAL", "Total oferta", 9, 2);

		table.addJoin("P.MONEDA", "CODIGO", "MONEDAS M");
		table.addColumn("M.SIMBOLO", "", 3);

		table.addHiddenColumn("SITUACION");
		table.addComputedColumn("Situación", 9, row -> {
			// String.valueOf turns a null SITUACION into the text null, which falls through to ?,
			// so the switch never receives null.
			switch (String.valueOf(row.getString("SITUACION"))) {
				case "0": return "Pendiente";
				case "1": return "Aceptada";
				case "2": return "Rechazada";
				default:  return "?";
			}
		});

		table.addHiddenColumn("P.TIPO");
		table.addLink("P.TIPO,PROVEEDOR,X.NOMBREF", "TIPO,CODIGO,NOMBREF", conn.getTableDefinition("PROVEEDORES"));

		return table;
	}
	
	final boolean canChangeConditions() {
		// Checks the CAMBIAR_CONDICIONES_COMPRAS permission through the context.
		return getContext().hasPermission("CAMBIAR_CONDICIONES_COMPRAS");
	}

	@Override
	public void print() {
		// Only a saved offer without pending changes is printed.
		if (offerPanel.isNewRecord() || offerPanel.isModified()) return;
		
		getContext().printReport("ComOfertasFichas", offerPanel.getRow());
	}
	
	BigDecimal roundAmount(BigDecimal importe, Integer decimalesPU, BigDecimal dto) {
		// With no amount or no discount, the amount comes back unchanged, null included.
		if (importe == null || dto == null) return importe;
		
		// si no se indican decimales, usar los de los parámetros
		decimalesPU = decimalesPU == null ? params.getQuantityScaleC() : decimalesPU;
		importe = AmountMath.applyDiscounts(importe, decimalesPU.intValue(), new BigDecimal[] { dto });
		return importe;
	}
}
