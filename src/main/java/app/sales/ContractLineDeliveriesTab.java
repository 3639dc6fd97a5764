/*
 * Read-only list of the delivery lines billed for one contract line. It follows the lines tab as
 * master and is keyed by contract, line and period start. Each row shows the billed period and its
 * delivery line, joined through VENALBLIN for date, units, price and discount, and the amount is
 * computed from those.
 */
package app.sales;

import java.math.BigDecimal;

class ContractLineDeliveriesTab extends FormBase {

	final ContractForm contract;

	ContractLineDeliveriesTab(ContractForm parent) {
		super(parent, "CTOSLINALB", "Albaranes");
		contract = parent;

		setInsertEnabled(false);
		setEditable(false);
		setPrintEnabled(false);

		addFilterFields();
		addColumns();
	}

	private void addFilterFields() {
		DataRow data = getRow();
		data.addColumn("CONTRATO");
		data.addColumn("LINEA");
		data.addColumn("FECHAINI");
		setKeyColumns("CONTRATO,LINEA,FECHAINI");
		setMaster(contract.lines);
	}

	private void addColumns() {
		CobrosTable table = getTable();
		table.addColumn("FECHAINI", "F. inicio", "CONTRATO DESC,LINEA DESC,FECHAINI DESC");
		table.addColumn("FECHAFIN", "F. fin");
		table.addColumn("ALBANYO", "Año", 4);
		table.addColumn("ALBSERIE", "S", 2);
		table.addColumn("ALBNUMERO", "Nº", 6);
		table.addJoin("ALBANYO,ALBSERIE,ALBNUMERO,ALBLINEA", "ANYO,SERIE,NUMERO,LINEA", "VENALBLIN A");
		table.addColumn("A.FECHA", "Fecha");
		table.addHiddenColumn("A.UNIDADES");
		table.addHiddenColumn("A.PRECIO");
		table.addHiddenColumn("A.DESCUENTO");
		// The amount comes from units, price and discount via AmountMath.applyDiscount, so the
		// three hidden columns above must stay loaded.
		table.addComputedColumn("Importe", 9, 2, row -> {
			BigDecimal units = row.getDecimal("A.UNIDADES");
			BigDecimal price = row.getDecimal("A.PRECIO");
			BigDecimal discount = row.getDecimal("A.DESCUENTO");
			return AmountMath.applyDiscount(units, price, discount);
		});
	}

}
