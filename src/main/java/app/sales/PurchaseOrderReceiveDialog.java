package app.sales;

import java.awt.EventQueue;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import lib.util.XDate;

/**
 * The reception of the purchase order shown (COMPEDIDOS_RECIBIR): the date and number of the
 * supplier's delivery note that brings what the order has pending; each line enters its own
 * warehouse. The note made opens in the purchase delivery notes window.
 */
class PurchaseOrderReceiveDialog extends DataDialog {

	final PurchaseOrderHeader header;
	DateField date = new DateField();
	TextField number = new TextField(15, true);

	PurchaseOrderReceiveDialog(PurchaseOrderHeader header) {
		super(header.getContext(), "Compras - Recepción de pedidos - Albarán");
		this.header = header;
		setDefaultValue(date, XDate.CURRENT);
		setRequired(date, "Fecha de albarán");
		setRequired(number, "Nº de albarán");
		FormPanel panel = new FormPanel();
		panel.setBorder(new PanelBorder());
		panel.addRow("Fecha de albarán:", date);
		panel.addRow("Nº de albarán:", number);
		getContentPane().add(panel);
	}

	@Override
	public void onCalculate() throws EOFException, FileNotFoundException, InterruptedIOException, SocketException, SQLException {
		DataRow key = new DataRow("PROVEEDOR", "FECHA", "NUMERO");
		try (PreparedStatement ps = getConnection().prepareStatement("CALL COMPEDIDOS_RECIBIR (?,?,?,?,?)")) {
			ps.setObject(1, header.year.getObject());
			ps.setObject(2, header.series.getObject());
			ps.setObject(3, header.number.getObject());
			ps.setObject(4, date.getObject());
			ps.setObject(5, number.getObject());
			try (ResultSet rs = ps.executeQuery()) {
				rs.next();
				for (String column : new String[] { "PROVEEDOR", "FECHA", "NUMERO" })
					key.set(column, rs.getObject(column));
			}
		}
		// The order shows its lines served; the note opens once the dialog is closed.
		header.refresh();
		EventQueue.invokeLater(() -> getAppContext().openForm("COMALBARANES", key));
	}
}
