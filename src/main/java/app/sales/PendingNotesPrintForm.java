/*
 * Dialog that prints the payments of pending notes for a chosen customer and date, on screen. open
 * prefills the customer from the payment form and the date from the owner's fechaDia before
 * showing the dialog. calculate then passes these values, with owner.idSesion as FORMATO, to the
 * owner's TpvNotasCobrar report.
 */
package app.sales;

/**
 * Dialog to select customer and date to print payments by.
 */
class PendingNotesPrintForm
		extends DataDialog {

	/**
	 * Customer with pending notes.
	 */
	private TextField
					cliente,
					nombre;

	private DateField fecha;

	final PendingNotesPaymentPage owner;

	PendingNotesPrintForm(PendingNotesPaymentPage p) {
	
		super(p.getContext(), "Imprimir cobros de notas");
		owner = p;
		cliente = new LookupField(owner.accountingParams.getLevelLimit());
		nombre = new TextField(40);
		fecha = new DateField();

		Dictionaries.bind(this, cliente, nombre, "CLIENTES", "Cliente");

		FormPanel f = new FormPanel();
		f.setBorder(new PanelBorder());
		f.addRow("Cliente:", cliente, nombre);
		f.addRow("Fecha:", fecha);
		getContentPane().add(f);
	}

	@Override // DataDialog
	public void open() {
	
		cliente.setObject(owner.paymentForm.cliente.getObject());
		nombre.setObject(owner.paymentForm.clienteNombre.getObject());
		fecha.setObject((Object) owner.fechaDia);
		super.open();
	}

	@Override // DataDialog
	public void calculate() {
	
		DataRow reportParams = new DataRow("CLIENTE", "NOMBRE", "FECHA", "FORMATO");
		reportParams.set("CLIENTE", cliente.getObject());
		reportParams.set("NOMBRE", nombre.getObject());
		reportParams.set("FECHA", fecha.getDate());
		reportParams.set("FORMATO", owner.idSesion); // formato
		// true sends the report to the screen, unlike the receipt printed after accepting a
		// payment.
		owner.printNotas(reportParams, true);
	}
}
