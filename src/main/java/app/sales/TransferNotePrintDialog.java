/*
 * Asks for the number of copies, the format and the destination of one transfer note. ANYO and
 * NUMERO live only in the session state and are set by restoreParams, which also opens the dialog.
 * Calculating starts a runner on a row built from that state.
 */
package app.sales;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.net.SocketException;

class TransferNotePrintDialog extends DataDialog {

	private TextField copiesField = new LookupField(2), formatField = new LookupField(2), formatNameField = new TextField(40);

	final TransferNoteReport owner;

	TransferNotePrintDialog(TransferNoteReport job) {
		super(job.getOwner(), "Albaranes de traspaso - Imprimir");
		owner = job;
		// The destination defaults to the printer.
		owner.setDestination("Impresora");
		initComponents();
		applyDependencies();
	}

	private void initComponents() {
		DataRow cr = getSessionState();
		// These columns have no widgets; only restoreParams fills them.
		cr.addColumn("ANYO");
		cr.addColumn("NUMERO");
		cr.bind("NUMCOPIAS", copiesField);
		cr.bind("FORMATO", formatField);

		showPair(formatField, formatNameField, "FORTRASPASOS", "Formato");

		// Copies default to 0 and the format to 1.
		setDefaultValue(copiesField, Integer.valueOf(0));
		setDefaultValue(formatField, Integer.valueOf(1));

		registerField("ANYO");
		registerField("NUMERO");
		registerObject((lib.util.ValueSource) copiesField);
		registerObject((lib.util.ValueSource) formatField);
	}

	private void applyDependencies() {
		FormPanel panel = new FormPanel();
		panel.setBorder(new PanelBorder());
		panel.addRow("Nº copias:", copiesField);
		panel.addRow("Formato:", formatField, formatNameField);
		panel.addRow("Destino:", owner.getDestinationOptions());

		getContentPane().add(panel);
	}

	/**
	 * Format and copies are taken from the arguments only when greater than 0. For example,
	 * FORMATO 0 keeps the current format, which defaults to 1.
	 */
	void restoreParams(DataRow args) {
		getSessionState().set("ANYO", args.getValue("ANYO"));
		getSessionState().set("NUMERO", args.getValue("NUMERO"));
		if (args.getInt("FORMATO") > 0)
			getSessionState().set("FORMATO", args.getValue("FORMATO"));
		if (args.getInt("NUMCOPIAS") > 0)
			copiesField.setObject(args.getValue("NUMCOPIAS"));
		open();
	}

	@Override
	public void onCalculate() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, SocketException {
		// The runner gets a new row built from the session state, and its start launches the
		// print.
		owner.createRunner(new DataRow(getSessionState())).start();
	}

}
