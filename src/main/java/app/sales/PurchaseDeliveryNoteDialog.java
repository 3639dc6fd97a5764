/*
 * Dialog for the delivery note of a purchase order reception, showing the supplier and total
 * received as read-only values and asking for the note date and number. It registers itself on the
 * owner, binds date and number into the session state, and ties a stored procedure to them
 * together with the supplier. Each open resets the fields from the owner's header before showing
 * the dialog.
 */
package app.sales;

import lib.util.XDate;

class PurchaseDeliveryNoteDialog extends DataDialog
{
	final PurchaseOwner owner;
	TextField supplier;
	private TextField supplierName;
	TextField date;
	TextField number;
	private TextField totalReceived;
	CheckBox newNoteOption;

	PurchaseDeliveryNoteDialog(PurchaseOwner owner, AppContext2 context) {
		super(context, "Compras - Recepci\u00f3n de pedidos - Albar\u00e1n");
		this.owner = owner;

		supplier = new LookupField(owner.context.getLookupSource());
		supplierName = new TextField(40);

		date = new DateField();
		number = new TextField(15, true);
		totalReceived = new DecimalField(9, 2);
		newNoteOption = new CheckBox("Nuevo albar\u00e1n");

		// The owner keeps a reference to this dialog as soon as it is built.
		owner.deliveryNoteDialog = this;
		supplier.setEnabled(false);
		supplierName.setEnabled(false);
		totalReceived.setEnabled(false);

		newNoteOption.setSelected(true);

		DataRow d = getSessionState();
		d.bind("FECHA", date);
		d.bind("NUMERO", number);

		// A second row binds an empty invoice date, the supplier, the date and the number for the
		// stored procedure, registered for the FECHA and NUMERO columns.
		d = new DataRow();
		d.bind("FACFECHA", new lib.util.ValueHolder(null));
		d.bind("PROVEEDOR", supplier);
		d.bind("FECHA", date);
		d.bind("NUMERO", number);
		addStoredProcedure("FECHA,NUMERO", d, "ComAlbaranesPdtesProveedor");

		setValue(date, XDate.CURRENT);
		setText(number, "N\u00famero de albar\u00e1n");

		FormPanel p = new FormPanel();
		p.setBorder(new PanelBorder());
		p.addRow("Proveedor:", supplier, supplierName);
		p.addRow("Total recibido:", totalReceived);
		p.addGap(8);
		p.addRow("", newNoteOption);
		p.addRow("Fecha de albar\u00e1n:", date);
		p.addRow("N\u00ba de albar\u00e1n:", number);

		getContentPane().add(p);
		// The dialog starts out accepted.
		setAccepted(true);
	}

	/**
	 * Each opening selects a new note, sets today's date and clears the number, so values from a
	 * previous note do not carry over; the focus goes to the date before the dialog opens.
	 */
	@Override public void open() {
		newNoteOption.setSelected(true);

		date.setObject(new XDate());
		number.setObject(null);
		supplier.setObject(owner.header.supplier.getObject());
		supplierName.setObject(owner.header.supplierName.getObject());
		totalReceived.setObject(owner.header.total.getObject());

		UiUtil.requestFocus(date);
		super.open();
	}

}
