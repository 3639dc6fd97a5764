/*
 * Dialog where a payment against a customer's pending notes is entered and settled. The
 * constructor creates every widget before calling initPaymentMode, initBindings and buildLayout,
 * since all three use them. A procedure lookup keyed by the customer fills the pending amount.
 * Validators reject a delivered amount when nothing is pending or when it is above the pending
 * amount, and they require a card unless the payment is cash. accept calls NOTAS_COBRAR, collects
 * the returned ticket codes, then prints the receipt and the tickets on the event thread as the
 * checkboxes request. The tpv values it sends are read from the owning page.
 */
package app.sales;

import java.awt.EventQueue;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.TimeZone;

import javax.swing.event.ChangeListener;

import lib.util.IntList;

/**
 * Form to introduce the amount paid for a customer's pending notes.
 * On accept calls the procedure NOTAS_COBRAR and prints the receipt and the tickets it returns.
 */
class PendingNotesPaymentForm
		extends BaseDialog {

	/**
	 * Sales representative.
	 */
	private TextField
					vendedor,
					vendedorNombre;

	/**
	 * Customer with pending notes.
	 */
	TextField
			cliente,
			clienteNombre;

	private DecimalField
									pendiente,
									entregado;

	private CheckBox
									imprimirRecibo,
									imprimirTicket;

	/**
	 * Each option maps a label to a Boolean: true means cash, false means bank card.
	 */
	private ComboBox formaPago;

	private TextField
					tarjeta,
					tarjetaTitular,
					titular,
					autorizacion;

	/**
	 * The page that holds the tpv values, the accounting parameters and the print form.
	 */
	final PendingNotesPaymentPage owner;

	PendingNotesPaymentForm(PendingNotesPaymentPage p) {

		super(p);
		owner = p;
		this.vendedor = new LookupField(owner.accountingParams.getLevelLimit());
		this.vendedorNombre = new TextField(40);
		this.cliente = new LookupField(owner.accountingParams.getLevelLimit());
		this.clienteNombre = new TextField(40);
		this.pendiente = new DecimalField(9, 2);
		this.entregado = new DecimalField(9, 2);
		this.imprimirRecibo = new CheckBox("Imprimir recibo");
		this.imprimirTicket = new CheckBox("Imprimir ticket");
		this.formaPago = new ComboBox(false);
		this.tarjeta = new LookupField(owner.accountingParams.getLevelLimit());
		this.tarjetaTitular = new TextField(40);
		this.titular = new TextField(30);
		this.autorizacion = new TextField(10, true);
		setResizable(false);
		setPrintEnabled(true);
		setAutoClose(true);

		// The widgets must exist before these run; the layout is built last.
		initPaymentMode();
		initBindings();
		buildLayout();
	}

	private void initPaymentMode() {

		imprimirTicket.setSelected(true);
		formaPago.clear();
		formaPago.addOption("Efectivo", Boolean.valueOf(true));
		formaPago.addOption("Tarjeta bancaria", Boolean.valueOf(false));
		// Starts on card; the listener is added after this call, so this initial value does not
		// run it.
		formaPago.setObject(Boolean.valueOf(false));
		formaPago.addChangeListener((ChangeListener) e -> {
			// Unboxes the selected Boolean; cash disables the card, holder and authorisation
			// fields, and card enables them.
			boolean efectivo = (boolean) formaPago.getObject();
			tarjeta.setEnabled(!efectivo);
			titular.setEnabled(!efectivo);
			autorizacion.setEnabled(!efectivo);
		});
	}

	/**
	 * Bindings
	 */
	private void initBindings() {

		DataRow q = getParams();
		q.bind("CLIENTE", cliente);
		q.bind("VENDEDOR", vendedor);
		q.bind("ENTREGADO", entregado);

		Dictionaries.bind(this, vendedor, vendedorNombre, "REPRESENTANTES", "Vendedor");
		Dictionaries.bind(this, cliente, clienteNombre, "CLIENTES", "Cliente");
		addLookup(tarjeta, tarjetaTitular, "BANTARJETAS", "Tarjeta");

		DataRow qt = new DataRow();
		qt.bind("CLIENTE", cliente);
		qt.bind("PENDIENTE", pendiente);
		// Procedure NOTAS_PDTES, keyed by the customer, binds its PENDIENTE result to the
		// read-only pending field.
		addProcedure("CLIENTE", qt, "NOTAS_PDTES");

		keepValue(vendedor);
		setRequired(vendedor, "Vendedor");
		setRequired(cliente, "Cliente");
		keepValue(tarjeta);
		pendiente.setEnabled(false);
		// Fails when nothing is pending, fills in the whole pending amount when nothing was typed,
		// and fails when more than is pending is delivered. For example, with 50.00 pending, an
		// empty entry becomes 50.00, 60.00 is rejected and 20.00 passes.
		addValidator(entregado, () -> {
			try {
				BigDecimal entregadoQ = entregado.getDecimal();
				BigDecimal pendienteQ = pendiente.getDecimal();
				if(pendienteQ == null || pendienteQ.signum() == 0) {
					throw new SQLException("No hay importe pendiente.");
				}
				else if(entregadoQ == null) {
					entregado.setObject(pendienteQ); // shows as default
				}
				else if(entregadoQ.compareTo(pendienteQ) > 0) {
					throw new SQLException("El importe entregado no debe superar el pendiente.");
				}
			}
			catch(Throwable x) { throw sneakyThrow(x); }
		});
		addValidator(tarjeta, () -> {
			// A card is required only when the card option (false) is selected.
			if(!(boolean) formaPago.getObject() && tarjeta.getObject() == null) {
				throw new ValidationException("Tarjeta");
			}
		});
	}

	/**
	 * Build layout.
	 */
	private void buildLayout() {

		FormPanel f = new FormPanel();
		f.addRow("Vendedor:", vendedor, vendedorNombre);
		f.addRow("Cliente:", cliente, clienteNombre);
		f.addRow("Pendiente:", pendiente);
		f.append("  Importe entregado:");
		f.append(entregado);
		f.addGap(4);
		f.addRow("", imprimirRecibo);
		f.addRow("", imprimirTicket);
		f.addGap(4);
		f.addRow("Forma de pago:", formaPago);
		f.addRow("Tarjeta:", tarjeta, tarjetaTitular);
		f.addRow("Titular:", titular);
		f.addRow("Nº autorización:", autorizacion);
		getContentPane().add(f);
	}

	@Override
	public void reset() {

		vendedor.setObject(owner.idTurno);
		vendedorNombre.setObject(owner.fecha);
		cliente.setObject((Object) null);
		entregado.setObject((Object) null);
		imprimirRecibo.setSelected(true);
		// Reset selects cash and the receipt checkbox; the ticket checkbox keeps whatever state it
		// had.
		formaPago.setObject(Boolean.valueOf(true));
		titular.setObject((Object) null);
		autorizacion.setObject((Object) null);
		try { super.reset(); } catch(Throwable x) { throw sneakyThrow(x); }
		UiUtil.focusLater(2, cliente);
	}

	/**
	 * Calls NOTAS_COBRAR and prints the receipt and the returned tickets if requested.
	 */
	@Override
	public void accept() {

		try {
			IntList tickets = new IntList();
			// Twelve positional parameters: customer, owner.idTpv, owner.idCaja, day, time,
			// seller, delivered amount, three card values, the debug flag and the default time
			// zone ID.
			try(PreparedStatement cs = getConnection().prepareStatement("CALL NOTAS_COBRAR (?,?,?,?,?,?,?,?,?,?,?,?)")) {
				cs.setObject(1, cliente.getObject());
				cs.setObject(2, owner.idTpv);
				cs.setObject(3, owner.idCaja);
				cs.setObject(4, owner.fechaDia);
				cs.setObject(5, owner.hora);
				cs.setObject(6, vendedor.getObject());
				cs.setObject(7, entregado.getObject());
				// card data only when not paid in cash
				Object idTerminal = null;
				Object autorizado = null;
				Object btj_numero = null;
				// true means cash, so the three card values stay null unless card is selected.
				if(!((boolean) formaPago.getObject())) {
					idTerminal = tarjeta.getObject();
					autorizado = titular.getObject();
					btj_numero = autorizacion.getObject();
				}
				cs.setObject(8, idTerminal);
				cs.setObject(9, autorizado);
				cs.setObject(10, btj_numero);
				cs.setObject(11, Boolean.valueOf(AccountingParams.isDebugMode()));
				cs.setObject(12, TimeZone.getDefault().getID());
				ResultSet r = cs.executeQuery();
				// Each result row gives one ticket code; the cast expects the TICKET column to
				// hold an Integer.
				while(r.next())
					tickets.add((Integer) r.getObject("TICKET"));
			}
			// Printing is queued on the event dispatch thread only after the statement has closed
			// and the ticket list is complete.
			EventQueue.invokeLater(() -> {
				if(imprimirRecibo.isSelected())
					printNota();
				if(imprimirTicket.isSelected())
					printTickets(tickets);
			});
		}
		catch(Throwable x) { throw sneakyThrow(x); }
	}

	/**
	 * Prints the receipt of this payment on the printer.
	 */
	private void printNota() {

		DataRow reportParams = new DataRow("CLIENTE", "NOMBRE", "FECHA", "FORMATO");
		reportParams.set("CLIENTE", cliente.getObject());
		reportParams.set("NOMBRE", clienteNombre.getObject());
		reportParams.set("FECHA", owner.fechaDia);
		// FORMATO takes owner.idSesion, the same value used for the tickets; false sends the
		// receipt to the printer.
		reportParams.set("FORMATO", owner.idSesion);
		owner.printNotas(reportParams, false);
	}

	/**
	 * Print done tickets.
	 * @param tickets
	 */
	private void printTickets(IntList tickets) {

		try {
			ReportJob ticketsPrinter = getContext().getReport("TpvTickets");
			ticketsPrinter.setDestination("Impresora");
			// Runs the report once per ticket code, in the order returned; an error stops the
			// remaining tickets and is shown instead of thrown.
			for(Integer codigoTpvTicket : (Iterable<Integer>) tickets) {
				DataRow q = new DataRow("CODIGO", "FORMATO");
				q.set("CODIGO", codigoTpvTicket);
				q.set("FORMATO", owner.idSesion); // formato
				ticketsPrinter.execute(q);
			}
		}
		catch(Exception x) { showError(x); }
	}

	/**
	 * Opens the customer and date selector to print payments.
	 */
	@Override // BaseDialog
	public void print() {
		// Created on first use and kept on the owner, so later calls reopen the same dialog.
		if(owner.printForm == null)
			owner.printForm = new PendingNotesPrintForm(owner);
		owner.printForm.open();
	}

	/**
	 * Rethrows a checked exception without declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <X extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws X {
		// At call sites written as throw sneakyThrow(x), X is inferred as RuntimeException, so a
		// checked exception passes the compiler and is thrown as is.
		throw (X) thrown;
	}
}
