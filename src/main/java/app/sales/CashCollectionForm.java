/*
 * Dialog that takes a customer, lists that customer's receipts, takes cash or card details and
 * collects the chosen receipts through CAJASCOB_REALIZAR. The warehouse, register, date and time
 * it sends are read from the owning page when the call is made. Typing a customer reloads the
 * list, the payment choice turns the card fields on or off, and accept runs the procedure in a
 * transaction and then closes the dialog.
 */
package app.sales;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.event.ChangeListener;

import bd4.jdbc.Transaction;
import lib.util.XArray;

/**
 * The customer, the pending receipts chosen from the list (all of them when none is chosen) and the
 * payment of a collection at the till.
 */
class CashCollectionForm extends BaseDialog {

	/**
	 * Supplies the level limit for the lookup fields and the till values sent by accept.
	 */
	final CashCollectionPage owner;
	final TextField cliente, clienteNombre, tarjeta, tarjetaNombre, titular, autorizacion;
	final ComboBox formaPago = new ComboBox(false);
	final CobrosTable recibos;

	CashCollectionForm(CashCollectionPage page) {
		super(page);
		owner = page;
		cliente = new LookupField(owner.accountingParams.getLevelLimit());
		clienteNombre = new TextField(40);
		tarjeta = new LookupField(owner.accountingParams.getLevelLimit());
		tarjetaNombre = new TextField(40);
		titular = new TextField(30);
		autorizacion = new TextField(10, true);
		// Receipts of COBROS keyed by CODIGO, which accept sends to the procedure.
		recibos = new CobrosTable(7, page.getConnection(), "COBROS", "CODIGO", 0, true);
		recibos.addColumn("DOCUMENTO", "Documento", 20);
		recibos.addColumn("FECHAVEN", "Vencimiento", 10);
		recibos.addDecimalColumn("IMPORTE", "Importe", 9, 2);
		recibos.setFilter("SITUACION='0'");
		Dictionaries.bind(this, cliente, clienteNombre, "CLIENTES", "Cliente");
		addLookup(tarjeta, tarjetaNombre, "BANTARJETAS", "Tarjeta");
		setRequired(cliente, "Cliente");
		// Each change of customer filters and reloads the receipt list.
		onChange(cliente, this::listReceipts);
		formaPago.addOption("Efectivo", Boolean.TRUE);
		formaPago.addOption("Tarjeta bancaria", Boolean.FALSE);
		// Boolean.TRUE means cash and Boolean.FALSE means card, so cash disables the card, holder
		// and authorization fields.
		formaPago.addChangeListener((ChangeListener) e -> {
			boolean efectivo = Boolean.TRUE.equals(formaPago.getObject());
			tarjeta.setEnabled(!efectivo);
			titular.setEnabled(!efectivo);
			autorizacion.setEnabled(!efectivo);
		});
		// A card is required only when card payment is chosen, so cash passes without one.
		addValidator(tarjeta, () -> {
			if (Boolean.FALSE.equals(formaPago.getObject()) && tarjeta.getObject() == null) throw new ValidationException("Tarjeta");
		});
		FormPanel f = new FormPanel();
		f.addRow("Cliente:", cliente, clienteNombre);
		f.addRow("Forma de pago:", formaPago);
		f.addRow("Tarjeta:", tarjeta, tarjetaNombre);
		f.addRow("Titular:", titular);
		f.addRow("Nº autorización:", autorizacion);
		JPanel panel = new JPanel(new java.awt.BorderLayout());
		panel.add(f, "North");
		panel.add(recibos, "Center");
		getContentPane().add(panel);
	}

	/** The pending receipts of the customer typed. */
	final void listReceipts() {
		// A filter row that holds only the customer typed.
		DataRow customer = new DataRow("CLIENTE");
		customer.set("CLIENTE", cliente.getObject());
		recibos.setFilter(customer);
		recibos.reload();
	}

	@Override
	public void reset() throws ValidationException, java.io.EOFException, java.io.FileNotFoundException,
			java.io.InterruptedIOException, java.net.SocketException {
		super.reset();
		// Each reset goes back to cash and leaves the receipt list empty until a customer is
		// typed.
		formaPago.setObject(Boolean.TRUE);
		recibos.clear();
	}

	/** Calls CAJASCOB_REALIZAR with the till, the card (for a card payment) and the receipts. */
	@Override
	public void accept() throws IOException, SQLException {
		List<DataRow> chosen = recibos.getSelectedRows();
		// With nothing selected, every listed receipt is collected.
		if (chosen.isEmpty()) for (int i = 0; i < recibos.getRowCount(); i++) chosen.add(recibos.getRow(i));
		// Stops before the call when the list is empty too.
		if (chosen.isEmpty()) throw new SQLException("El cliente no tiene recibos pendientes.");
		XArray cobros = new XArray();
		for (DataRow row : chosen) cobros.add(XArray.valueOf(row.getValue("CODIGO")));
		boolean efectivo = Boolean.TRUE.equals(formaPago.getObject());
		// Nine values in the order of the placeholders. For cash the card, holder and
		// authorization go as null whatever the fields hold, and the eighth value is always TRUE.
		Object[] values = { owner.warehouse, owner.register, owner.date, owner.time, efectivo ? null : tarjeta.getObject(),
				efectivo ? null : titular.getObject(), efectivo ? null : autorizacion.getObject(), Boolean.TRUE, cobros };
		try (Transaction tx = new Transaction(getConnection());
				PreparedStatement ps = getConnection().prepareStatement("CALL CAJASCOB_REALIZAR (?,?,?,?,?,?,?,?,?)")) {
			for (int i = 0; i < values.length; i++) ps.setObject(i + 1, values[i]);
			ps.executeUpdate();
			// Commits only after executeUpdate returns, and both the statement and the transaction
			// are closed by the try.
			tx.commit();
		}
		// Reached only on success, so a failed call leaves the dialog open with its data.
		closeDialog();
	}
}
