package app.sales;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.sql.SQLException;

import lib.util.ValueHolder;

/**
 * The lines of a purchase order (COMPEDLIN) in the purchase orders window: the order line form with
 * what a purchase line adds, the warehouse the units enter, the net price flag and the supplier's
 * reference of the article (TARIFASPRO). The line procedure (FRM_PEDIDOS_LIN) is told the table
 * by the third place of the answers.
 */
class PurchaseOrderLines extends OrderLineFormBase {

	PurchaseOrderLines(OrderContext context) {
		super(context);
		warehouse = new LookupField(3);
		netPrice = new CheckBox("Neto");
		reference = new TextField(20);
		supplierReference = new ValueHolder();
		supplierNet = new ValueHolder();
		supplierMinOrder = new ValueHolder();
		answers.add(lineType());
		setDetailData(answers);
		setup();
	}

	@Override
	protected void addColumns(DataRow row) {
		super.addColumns(row);
		row.bind("SUREFERENCIA", reference);
	}

	@Override
	public void save() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, SocketException, SQLException {
		answers.set(2, lineType());
		super.save();
	}

	@Override
	public void delete() throws EOFException, FileNotFoundException, InterruptedIOException, SocketException, SQLException {
		answers.set(2, lineType());
		super.delete();
	}

	private PopupMenu menu;

	/** The lines' Menú: a new line's article entered by sizes and colours, as the sales orders' lines (SalesOrderLines) offer it. */
	@Override
	public void showMenu() throws EOFException, FileNotFoundException, InterruptedIOException, SocketException, SQLException {
		if (menu == null) {
			menu = new PopupMenu(getContext(), context.getTitle() + " - Men\u00fa");
			menu.addItem("Introducir tallas y colores");
		}
		menu.setItemEnabled("Introducir tallas y colores", isNewRecord() && article.getObject() != null && serviceType.getObject() != null);
		if ("Introducir tallas y colores".equals(menu.choose()))
			insertSizeColors();
	}
}
