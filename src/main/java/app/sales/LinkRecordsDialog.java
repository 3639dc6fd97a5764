/*
 * Lets the user pick collection or payment records, from COBROS or PAGOS as the parent names, and
 * link them to the parent's VAT record. The grid is built once with a fixed filter and narrowed to
 * the parent's contact on each show or refresh. On calculate, the selected rows become an array of
 * key tuples, which the MULTI_INSERT procedure writes into the parent's link table.
 */
package app.sales;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;

import lib.util.XArray;
import lombok.SneakyThrows;

/**
 * Caja de diálogo para vincular cobros/pagos.
 */
@SuppressWarnings("serial")
class LinkRecordsDialog extends DataDialog {
	
	private CobrosTable linkGrid;

	final BaseEditForm parent;
	
	LinkRecordsDialog(BaseEditForm parent) {
		super(parent.getOwnerWindow(), parent.getTitle() + " - Vincular " + parent.paymentsName);
		this.parent = parent;
		setResizable(true);
		initComponents();
		getContentPane().add(linkGrid);
	}

	
	private void initComponents() {
		String col = null;
		int n;
		String state;
		// COBROS records are keyed by client, and status 1 is labelled Remesado. Any other table
		// name is treated as PAGOS, keyed by contact type and code, with status 1 labelled
		// Emitido; the assert checks this only when assertions are enabled.
		if (parent.paymentTable.equals("COBROS")) {
			col = "CLIENTE,FECHAVEN,CODIGO"; 
			n = 1;
			state = "Remesado";
		}
		else {
			assert parent.paymentTable.equals("PAGOS");
			col = "CONTIP,CONCOD,FECHAVEN,CODIGO";
			n = 2;
			state = "Emitido";
		}
		this.linkGrid = new CobrosTable(9, getConnection(), parent.paymentTable, "CODIGO", n, true);
		this.linkGrid.addColumn("FECHAVEN", "Vencimiento", col);
		this.linkGrid.addColumn("DOCUMENTO", "Documento", 20);
		this.linkGrid.addHiddenColumn("SITUACION");
		// Status codes 0, 1 and 2 map to labels, with the status 1 label chosen above; any other
		// code shows question marks.
		this.linkGrid.addComputedColumn("Situación", 9, (DataRow r) -> {
			switch (r.getChar("SITUACION")) {
			case '0':
				return "Pendiente";
			case '1':
				return state;
			case '2':
				return "Pagado";
			default:
				return "?????????";
			}
		});
		this.linkGrid.addColumn("FORMAPAGO", "", 2);
		this.linkGrid.addJoin("FORMAPAGO", "CODIGO", "FORMASPAGO");
		this.linkGrid.addColumn("FORMASPAGO.NOMBRE", "Forma de Pago", 22);
		this.linkGrid.addDecimalColumn("IMPORTE", "Importe", 9, 2);
		this.linkGrid.addJoin("CODIGO", parent.paymentColumn, parent.linkTable);
		this.linkGrid.addHiddenColumn(parent.linkTable + ".ANYO");
		// Payments also join creditors and suppliers to fetch the RECC flags that isEligible
		// reads.
		if (parent.paymentTable.equals("PAGOS")) {
			this.linkGrid.addJoin("CONCOD", "CODIGO", "ACREEDORES A");
			this.linkGrid.addHiddenColumn("A.RECC");
			this.linkGrid.addJoin("CONCOD", "CODIGO", "PROVEEDORES P");
			this.linkGrid.addHiddenColumn("P.RECC");
		}
		StringBuilder where = new StringBuilder();
		where.append("(SITUACION='0' OR SITUACION='1' OR SITUACION='2')");
		where.append(" AND " + parent.linkTable + ".ANYO=NULL");
		if (parent.paymentTable.equals("COBROS"))
			where.append(" AND GRUPO=NULL");
		this.linkGrid.setFilter(where.toString());
		this.linkGrid.build();
	}

	
	@Override
	public void onShow() {
		// The filter is rebuilt from the parent before the reload so the grid shows records for
		// the parent's current contact; refresh only resets the filter without reloading.
		updateFilter();
		this.linkGrid.reload();
		super.onShow();
	}
	

	@Override
	public void refresh() {
		updateFilter();
	}
	
	
	private void updateFilter() {
		DataRow r;
		if (parent.paymentTable.equals("COBROS")) {
			r = new DataRow("CLIENTE", "FECHAVEN", "CODIGO");
			r.set("CLIENTE", parent.contactField.getObject());
		}
		else {
			assert parent.paymentTable.equals("PAGOS");
			r = new DataRow("CONTIP", "CONCOD", "FECHAVEN", "CODIGO");
			r.set("CONTIP", parent.contactTypeField.getObject());
			r.set("CONCOD", parent.contactField.getObject());
		}
		r.copyFrom(parent.getRow());
		this.linkGrid.setFilter(r);
	}
	

	@SneakyThrows
	@Override
	public void onCalculate() {
		ArrayList<DataRow> rows = linkGrid.getSelectedRows();
		// An empty selection raises an SQLException, rethrown unchecked by SneakyThrows, and
		// nothing is inserted.
		if (rows.isEmpty()) {
			throw new SQLException("No ha seleccionado "
							+ parent.paymentsName + ".");
		}
		try (PreparedStatement ps = getConnection().prepareStatement("CALL MULTI_INSERT (?,?,?)")) {
			int i = 1;
			ps.setObject(i++, parent.linkTable);	
			ps.setObject(i++, buildKeyColumns());
			ps.setObject(i++, buildRows(rows));
			ps.executeUpdate();
		}
	}
	
	
	private String buildKeyColumns() {
		// The column order must match the tuples from buildRows; for example, a PAGO link column
		// gives PAGO,ANYO,SERIE,NUMERO,TRIBPDTENV.
		String s = parent.paymentColumn + ",ANYO,SERIE,NUMERO";
		if ("PAGO".equals(parent.paymentColumn))
			s += ",TRIBPDTENV";
		return s;
	}
	

	private XArray buildRows(ArrayList<DataRow> rows2) {
		boolean pago = "PAGO".equals(parent.paymentColumn);
		XArray rows = new XArray(rows2.size());
		Integer anyo = parent.vatRecord.yearField.getInteger();
		String serie = parent.vatRecord.seriesField.getString();
		Integer numero = parent.vatRecord.numberField.getInteger();
		for (DataRow lr : rows2) {
			// Each tuple holds the record code and the parent VAT record's year, series and
			// number, plus the eligibility flag when the link column is PAGO.
			XArray row = new XArray(pago ? 5 : 4);
			row.add(lr.getValue("CODIGO"));
			row.add(anyo);
			row.add(serie);
			row.add(numero);
			if (pago) 
				row.add(isEligible(lr));				
			rows.add(row);
		}
		return rows;
	}
	
	
	// devuelve un valor que indica si puede vincularse a la factura el cobro/pago seleccionado
	private boolean isEligible(DataRow lr) {
		// A record is eligible only when its status is not 2 and its creditor or supplier has RECC
		// set. Status 0 with A.RECC true gives true; status 2 gives false whatever the flags.
		boolean pcob = "2".equals(lr.getValue("SITUACION"));
		boolean cacr = lr.getBoolean("A.RECC");
		boolean cprv = lr.getBoolean("P.RECC");
		return !pcob ? cacr || cprv : false;
	}

}
