package app.sales;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.util.function.Function;

import lib.util.ValueHolder;

/**
 * The lines of a purchase delivery note (COMALBLIN), saved through FRM_COMALBLIN, which puts their
 * units into the stock of their warehouse: the article at the supplier's price and reference
 * (TARIFASPRO), units, price, discounts, the net price flag and the order line it came from.
 */
class PurchaseDeliveryLines extends AbstractLinesForm {

	final PurchaseDeliveryNotesWindow window;

	PurchaseDeliveryLines(PurchaseDeliveryNotesWindow owner) {
		super(owner);
		window = owner;
		setProcedure("FRM_COMALBLIN");
		providerRef = owner.header.customer::getObject;
		reference = new ValueHolder();
		netPrice = new ValueHolder();
		extraField = new CheckBox("Neto");
		secondaryField = new TextField(20);
		buildLineForm();
	}

	@Override
	protected void bindLineFields(DataRow row) {
		row.addColumn("PROVEEDOR");
		row.addColumn("FECHA");
		row.addColumn("NUMERO");
		row.bind("LINEA", lineRef);
		row.bind("ARTICULO", articleCode);
		row.bind("NOMBRE", description);
		row.bind("ALMACEN", warehouse);
		row.bind("ARTSERIE", pricing);
		row.bind("UNIDADES", unitsField);
		row.bind("CAJAS", cajasField);
		row.bind("PRECIO", price);
		row.bind("DESCUENTO", discountTotal);
		row.bind("DTO1", discount1);
		row.bind("DTO2", discount2);
		row.bind("DTO3", discount3);
		row.bind("NETO", extraField);
		row.bind("TIPOIVA", taxHandler);
		row.bind("PEDANYO", orderRef);
		row.bind("PEDSERIE", typeCode2);
		row.bind("PEDNUMERO", cashCount);
		row.bind("PEDLINEA", stockField);
		row.bind("OBSERV", notesField);
	}

	@Override
	protected void buildFields() {
		setKeyColumns("PROVEEDOR,FECHA,NUMERO,LINEA");
		setMaster(owner.headerForm);
		super.buildFields();
	}

	@Override
	protected void initExtras() {
		CobrosTable grid = createTable(7);
		grid.addColumn("LINEA", " Línea ", 4, "PROVEEDOR,FECHA,NUMERO,LINEA");
		grid.addColumn("ARTICULO", "Artículo", 15);
		grid.addColumn("NOMBRE", "Descripción", 30);
		ArticleCodeField.addUnitsColumn(grid, "UNIDADES", " Unidades ", 6, owner.source);
		// The columns that the total and the order mark read.
		grid.addHiddenColumn("PRECIO");
		grid.addHiddenColumn("DESCUENTO");
		grid.addHiddenColumn("PEDANYO");
		grid.addComputedColumn("Total", 9, 2, (Function<DataRow, Object>) row -> AmountMath.applyDiscount(
				row.getDecimal("UNIDADES"), row.getDecimal("PRECIO"), row.getDecimal("DESCUENTO")));
		grid.addComputedColumn("P", (Function<DataRow, Object>) row -> !row.isNull("PEDANYO"));
	}

	@Override
	protected void addExtraLineFields(FormPanel panel) {
		panel.append(" Alm:");
		panel.addRow(warehouse);
		panel.append(" Ref.proveedor:");
		panel.addRow(secondaryField);
		panel.addRow("Pedido:", orderRef, typeCode2);
		panel.addRow(cashCount);
		panel.addRow(stockField);
	}

	/** The note's total, as the line procedure gives it back, is shown on the header. */
	@Override
	protected void loadRow(ResultSet rs, String action) throws EOFException, FileNotFoundException, InterruptedIOException, SocketException, SQLException {
		super.loadRow(rs, action);
		owner.headerForm.getTotals().set("TOTALBARAN", rs.getBigDecimal("TOTALBARAN"));
	}
}
