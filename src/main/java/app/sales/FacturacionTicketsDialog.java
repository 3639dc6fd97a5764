package app.sales;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import lib.util.XArray;
import lib.util.XDate;
import lib.util.XTime;

/**
 * Second step of the ticket invoicing (TpvTicketsWindow): the customer and the date of the invoice
 * of the tickets selected in the TicketsPanel, which TPV_CANJEAR exchanges for it.
 */
class FacturacionTicketsDialog extends BaseDialog {

    final TpvTicketsWindow ventana;
    final TextField cliente;
    final TextField nombre = new TextField(40);
    final DateField fecha = new DateField();

    FacturacionTicketsDialog(TpvTicketsWindow ventana, AppContext2 context) {
	super(new ImportWindow(context, "TPV - Facturación de tickets - Factura"));
	this.ventana = ventana;
	cliente = new LookupField(ventana.sesion.getLevelLimit());
	addLookup(cliente, nombre, "CLIENTES", "Cliente");
	setRequired(cliente, "Cliente");
	setRequired(fecha, "Fecha");
	setDefault(fecha, XDate.CURRENT);
	nombre.setEnabled(false);
	FormPanel p = new FormPanel();
	p.setBorder(new PanelBorder());
	p.addRow("Cliente:", cliente, nombre);
	p.addRow("Fecha:", fecha);
	getContentPane().add(p);
    }

    /** Opens on the customer of the filter and today's date. */
    @Override
    public void open() {
	setDefault(cliente, ventana.panel.selectorCliente.getObject());
	super.open();
    }

    /** Exchanges the selected tickets, each with its total to check, for one invoice of the customer. */
    @Override
    public void accept() throws SQLException {
	XArray tickets = new XArray();
	for (DataRow r : ventana.panel.tablaActiva.getSelectedRows()) {
	    XArray t = new XArray();
	    t.add(r.getInteger("CODIGO"));
	    t.add(r.getDecimal("TOTAL"));
	    tickets.add(t);
	}
	String factura;
	try (PreparedStatement ps = getConnection().prepareStatement("CALL TPV_CANJEAR (?,?,?,?,?)")) {
	    ps.setObject(1, cliente.getObject());
	    ps.setObject(2, fecha.getObject());
	    ps.setObject(3, new XTime());
	    ps.setObject(4, ventana.sesion.isDocEntries());
	    ps.setObject(5, tickets);
	    try (ResultSet rs = ps.executeQuery()) {
		if (!rs.next()) throw new SQLException("No se ha generado la factura.");
		factura = rs.getString("SERIE") + "/" + rs.getInt("NUMERO");
	    }
	} catch (SQLException e) {
	    // Nothing of a failed exchange stays: the tickets keep pending.
	    getConnection().rollback();
	    throw e;
	}
	commit();
	closeDialog();
	getContext().showStatus("Factura " + factura + " generada.");
	ventana.panel.canClose();
    }
}
