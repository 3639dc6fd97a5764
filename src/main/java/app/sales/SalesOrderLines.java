/*
 * Order line form: it adds read-only modification date and time columns stamped on save, refuses
 * new lines while the customer is blocked, and refuses deletion of served lines. It also adds
 * delivery-note and transfer tabs from the shared OrderContext. A popup menu, built once,
 * dispatches by label text: clone the line, list the line's delivery notes, enter sizes and
 * colours, assign a tariff through the header's cancelRemainder, "Recalcular los cánones", or show
 * recent sales.
 */
package app.sales;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.sql.SQLException;
import java.util.function.Function;

import lib.util.XDate;
import lib.util.XTime;

public class SalesOrderLines extends OrderLineFormBase {

	private DateField dateModified = new DateField();
	private TimeField timeModified = new TimeField();
	private PopupMenu menu;
	private TableDefinition linesGrid; // Albaranes
	/**
	 * Created on first use by showSales and reused afterwards.
	 */
	private SalesReport salesStats;
	
	/**
	 * Shared with the header; gives access to orderForm, linesForm, customerForm, the units format
	 * and the title.
	 */
	final OrderContext context2;

	/**
	 * Passing setup as false skips setup(), leaving that call to the caller.
	 */
	protected SalesOrderLines(OrderContext ctx, boolean setup) {
		super(ctx);
		context2 = ctx;
		if (setup)
			setup();
	}

	@Override
	protected void addColumns(DataRow dataRow) {
		super.addColumns(dataRow);
		dataRow.bind("FECHAMOD", dateModified);
		dataRow.bind("HORAMOD", timeModified);
	}

	/**
	 * The modification stamps are display-only; only beforeSave sets them.
	 */
	@Override
	protected void buildBindings() {
		super.buildBindings();
		setFieldEnabled(dateModified, false);
		setFieldEnabled(timeModified, false);
	}

	@Override
	protected FormPanel buildOtherPanel() {
		FormPanel otherPanel = super.buildOtherPanel();
		otherPanel.addRow("Fecha modificación:", dateModified);
		otherPanel.append(" Hora:");
		otherPanel.addRow(timeModified);
		return otherPanel;
	}

	@Override
	protected void addExtraTabs(TabbedPane tabbedPane) {
		tabbedPane.addTab("Albaranes", context2.deliveryNotes.getTabPanel());
		tabbedPane.addTab("Traspasos", context2.transfers.getTabPanel());
	}

	/**
	 * Stamps only new or modified lines, using one millisecond reading for both date and time so
	 * the two agree. This runs before super.beforeSave so the stamps are included in the save.
	 */
	@Override
	public void beforeSave() throws EOFException, FileNotFoundException, InterruptedIOException, SocketException, SQLException {
		if (isNewRecord() || isModified()) {
			long now = System.currentTimeMillis();
			dateModified.setObject((Object) new XDate(now));
			timeModified.setObject((Object) new XTime(now));
		}
		super.beforeSave();
	}

	/**
	 * Only new lines are refused while the header's blockedFlag is TRUE; edits to existing lines
	 * still go through.
	 */
	@Override
	public void save() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, SocketException {
		try {
			if (isNewRecord() && ((Boolean) context2.orderForm.blockedFlag.getObject()).booleanValue())
				throw new SQLException("El " + context2.partyLabel + " está bloqueado");
			super.save();
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	/**
	 * A line whose SERVIDO column is true can't be deleted.
	 */
	@Override
	public void validateDelete() throws EOFException, FileNotFoundException, InterruptedIOException, SocketException, SQLException {
		if (getRow().getBoolean("SERVIDO"))
			throw new SQLException("No se permite borrar líneas servidas.");
		super.validateDelete();
	}

	/**
	 * Builds the menu once and refreshes the enabled states on every call. A chosen value matching
	 * no label falls through onMenuAction with no action.
	 */
	@Override
	public void showMenu() throws EOFException, FileNotFoundException, InterruptedIOException, SocketException, SQLException {
		if (menu == null) {
			menu = new PopupMenu(getContext(), context2.getTitle() + " - Menú");
			fillMenu(menu);
		}
		menu.setItemEnabled("Clonar línea de pedido", !isEmptyRecord() && !isNewRecord());
		menu.setItemEnabled("Consultar albaranes de la línea de pedido", !isEmptyRecord() && !isNewRecord());
		// Sizes and colours are offered only for a new line that has both an article and a service
		// type.
		menu.setItemEnabled("Introducir tallas y colores", isNewRecord() && article.getObject() != null && serviceType.getObject() != null);
		menu.setItemEnabled("Consultar últimas ventas", article.getObject() != null);
		String itemLabel = (String) menu.choose();
		onMenuAction(itemLabel);
	}

	protected void fillMenu(PopupMenu menu) {
		menu.addItem("Clonar línea de pedido");
		menu.addItem("Consultar albaranes de la línea de pedido");
		menu.addItem("Introducir tallas y colores");
		menu.addItem("Asignar tarifa al pedido");
		menu.addItem("Recalcular los cánones del pedido");
		menu.addItem("Consultar últimas ventas");
	}

	/**
	 * "Consultar albaranes de la línea de pedido" runs updateVatType, which lists the
	 * delivery-note lines.
	 */
	protected void onMenuAction(String itemLabel) throws EOFException, FileNotFoundException, InterruptedIOException, SocketException, SQLException {
		if ("Clonar línea de pedido".equals(itemLabel))
			duplicate();
		else if ("Consultar albaranes de la línea de pedido".equals(itemLabel))
			updateVatType();
		else if ("Introducir tallas y colores".equals(itemLabel))
			insertSizeColors();
		else if ("Asignar tarifa al pedido".equals(itemLabel))
			context2.orderForm.cancelRemainder();
		else if ("Recalcular los cánones del pedido".equals(itemLabel))
			applyCanones();
		else if ("Consultar últimas ventas".equals(itemLabel))
			showSales();
	}

	/**
	 * Builds the grid once: VENALBLIN lines joined to VENALBARANES as A. The grid is filtered by
	 * this order's year, series and number plus the current line number. If the user accepts a
	 * selected row, VENALBARANES opens with that row's ANYO, SERIE and NUMERO.
	 */
	private void updateVatType() {
		if (linesGrid == null) {
			linesGrid = new TableDefinition(getContext(), "Albaranes de la línea de pedido", "VENALBLIN", 
					"ANYO,SERIE,NUMERO", 3);
			String columnGroup = "PEDANYO,PEDSERIE,PEDNUMERO,PEDLINEA," +
					"ANYO,SERIE,NUMERO,LINEA";
			linesGrid.addColumn("ANYO", " Año ", 4, columnGroup);
			linesGrid.addColumn("SERIE", "S", 2, columnGroup);
			linesGrid.addColumn("NUMERO", "Nº", 6, columnGroup);
			linesGrid.addColumn("LINEA", " Línea ", 4, columnGroup);
			linesGrid.addColumn("ARTICULO", "Artículo", 15);
			linesGrid.addColumn("ARTSERIE", " Serie artículo ", 15);
			ArticleCodeField.addUnitsColumn(linesGrid, "UNIDADES", " Unidades ", 6, context2.unitsFormat);
			linesGrid.addJoin("ANYO,SERIE,NUMERO", "ANYO,SERIE,NUMERO", "VENALBARANES A");
			linesGrid.addHiddenColumn("A.FACANYO");
			// A.FACANYO is loaded but hidden, so the computed " Facturado " column shows true when
			// the delivery note has an invoice year.
			linesGrid.addComputedColumn(" Facturado ", (Function<DataRow, Object>) record -> !record.isNull("A.FACANYO"));
		}
		// The condition row lists all eight columns, but only the four order-key columns are set.
		DataRow condition = new DataRow("PEDANYO", "PEDSERIE", "PEDNUMERO", "PEDLINEA",
				"ANYO", "SERIE", "NUMERO", "LINEA");
		condition.set("PEDANYO", context2.orderForm.year.getObject());
		condition.set("PEDSERIE", context2.orderForm.series.getObject());
		condition.set("PEDNUMERO", context2.orderForm.number.getObject());
		condition.set("PEDLINEA", context2.linesForm.lineNo.getObject());
		linesGrid.showFiltered("ANYO", condition, true);
		DataRow record = linesGrid.getSelectedRow();
		if (linesGrid.isAccepted() && record != null) {
			DataRow keyData = new DataRow("ANYO", "SERIE", "NUMERO");
			keyData.copyFrom(record);
			getContext().openForm("VENALBARANES", keyData);
		}
	}

	/**
	 * Passes the customer code cast to Integer, plus article, price and the three discounts, to
	 * the report.
	 */
	private void showSales() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, SocketException {
		if (salesStats == null)
			salesStats = new SalesReport(getContext(), context2.unitsFormat, true);
		Object subcustomerCode = context2.customerForm.customerCode.getObject();
		salesStats.open((Integer) subcustomerCode, article, price, discount1, discount2, discount3);
	}

	/** Relanza la excepción indicada sin necesidad de declararla. */
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// Same rethrow idiom as in SalesOrderHeader: checked exceptions escape save and similar
		// methods without being declared.
		throw (T) thrown;
	}
}
