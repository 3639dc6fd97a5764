/*
 * Builds the criteria window for printing delivery notes and the follow-up that marks them as
 * printed. Each widget is bound to a parameter column, so the values reach the report by name:
 * series and format are resolved through lookups, and the number range through searches on
 * VENALBARANES. The number range is enabled only while both year and series have a value. The
 * owner's pending-key set links the two halves: closing the window with keys still pending asks
 * whether to mark those notes as printed. Yes runs a stored-procedure update in a transaction and
 * then empties the set.
 */
package app.sales;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.util.function.Function;

import bd4.jdbc.Transaction;
import lombok.SneakyThrows;

class PendingPrintDialog extends ReportFrame {

	/**
	 * The client and date fields are created in the constructor rather than here, because the
	 * client field's width comes from the owner's print options.
	 */
	private TextField yearField = new LookupField(4), serieField = new TextField(2), serieNameField = new TextField(30),
			numberFromField = new LookupField(6), numberToField = new LookupField(6), clientField, clientNameField,
			dateFromField, dateToField;
	private CheckBox pendingOnlyBox, excludeInvoicedBox;
	private ComboBox copiesCombo, destinationField;

	final PendingPrintReport owner;

	PendingPrintDialog(PendingPrintReport sc) {
		super(sc);
		owner = sc;
		// The width of the client code comes from the general integer value of the print options.
		clientField = new LookupField(owner.printOptions.getGeneralIntValue());
		clientNameField = new TextField(40);
		dateFromField = new DateField();
		dateToField = new DateField();
		pendingOnlyBox = new CheckBox("Sólo pendientes de imprimir");
		excludeInvoicedBox = new CheckBox("No imprimir albaranes facturados");
		copiesCombo = new ComboBox(false);
		// The destination selector belongs to the owner report, so the choice made here is the one
		// the report uses.
		destinationField = owner.getDestinationOptions();
		setPrintMode(true);

		sc.setDestination("Impresora");
		// The first option carries an explicit null value; the other two are added by label only.
		copiesCombo.addOption("Todo", null);
		copiesCombo.addOption("Originales");
		copiesCombo.addOption("Copias");

		// Fields are bound and validated first, and only then are they placed on the form.
		registerFields();
		buildLayout();
	}

	private void registerFields() {
		DataRow cr = getParams();
		cr.bind("ALBPRN", pendingOnlyBox);
		cr.bind("PDTFACT", excludeInvoicedBox);
		cr.bind("ANYO", yearField);
		cr.bind("SERIE", serieField);
		cr.bind("NUMINI", numberFromField);
		cr.bind("NUMFIN", numberToField);
		cr.bind("CLIENTE", clientField);
		cr.bind("FECHAINI", dateFromField);
		cr.bind("FECHAFIN", dateToField);
		cr.bind("OBTENER", copiesCombo);

		// The holder chains the two lookups below. The series lookup writes its FORMATO column
		// into the holder, and the format lookup reads the holder as its CODIGO and writes
		// IMPRESORA into the owner's destination accessor.
		lib.util.ValueHolder format = new lib.util.ValueHolder();

		DataRow srefs = new DataRow();
		srefs.bind("CODIGO", serieField);
		srefs.bind("NOMBRE", serieNameField);
		srefs.bind("FORMATO", format);
		addLookup("CODIGO", srefs, "VENSERIES", "Serie");

		DataRow frefs = new DataRow();
		frefs.bind("CODIGO", format);
		frefs.bind("IMPRESORA", owner.createDestinationAccessor());
		addLookup("CODIGO", frefs, "FORVENALB");

		DataRow nrefs = new DataRow();
		nrefs.bind("ANYO", yearField);
		nrefs.bind("SERIE", serieField);
		nrefs.bind("NUMERO", numberFromField);
		addSearch("NUMERO", nrefs, "VENALBARANES");
		// A new row is needed because the second search shares year and series but must fill the
		// end number instead of the start number.
		nrefs = new DataRow();
		nrefs.bind("ANYO", yearField);
		nrefs.bind("SERIE", serieField);
		nrefs.bind("NUMERO", numberToField);
		addSearch("NUMERO", nrefs, "VENALBARANES");

		// The year is required only when printing is not limited to pending notes.
		addValidator(yearField, () -> {
			if (!pendingOnlyBox.isSelected() && yearField.getObject() == null)
				throw new ValidationException("Año");
		});

		// A series without a year is rejected; a year without a series passes.
		addValidator(serieField, () -> {
			if (yearField.getObject() == null && serieField.getObject() != null)
				throw new ValidationException("Para indicar una serie es necesario introducir el año.");
		});

		Dictionaries.bind(this, clientField, clientNameField, "CLIENTES", "Cliente");
		setDefault(pendingOnlyBox, Boolean.valueOf(true));
		// Ticking the box clears the year and the number range. Unticking it fills an empty year
		// from the general parameters, so the year validator has a value to check.
		pendingOnlyBox.addItemListener(event -> {
			if (pendingOnlyBox.isSelected()) {
				yearField.setObject((Object) null);
				numberFromField.setObject((Object) null);
				numberToField.setObject((Object) null);
			} else if (yearField.getObject() == null)
				yearField.setObject(owner.printOptions.getGeneralParams().getYear());
		});
	}

	private void buildLayout() {
		bindSerieDependency(yearField);
		bindSerieDependency(serieField);
		// Both number fields start disabled and are enabled only by the validators from
		// bindSerieDependency, once year and series are both set.
		numberFromField.setEnabled(false);
		numberToField.setEnabled(false);
		serieField.setHandlesEnter(false);

		FormPanel fp = new FormPanel();
		fp.addRow("", pendingOnlyBox);
		fp.addRow("", excludeInvoicedBox);
		fp.addRow("Año:", yearField);
		fp.addRow("Serie:", serieField, serieNameField);
		fp.addRow("Número inicio:", numberFromField);
		fp.addRow("  Fin:");
		fp.addRow(numberToField);
		fp.addRow("Cliente:", clientField, clientNameField);
		fp.addRow("Fecha inicio:", dateFromField);
		fp.addRow("  Fin:");
		fp.addRow(dateToField);
		fp.addRow("Obtener:", copiesCombo);
		fp.addRow("Destino:", destinationField);

		getContentPane().add(fp);
	}

	/**
	 * SneakyThrows lets the checked SQL exceptions escape without being declared. If executeUpdate
	 * throws, the commit and clearPending are skipped, so the keys stay pending and canClose keeps
	 * refusing.
	 */
	@SneakyThrows
	private void markAsPrinted() {
		System.out.println("Actualizando...");
		try (Transaction tn = new Transaction(getConnection())) {
			try (PreparedStatement ps = getConnection()
					.prepareStatement("CALL MULTI_UPDATE ('VENALBARANES','IMPRIMIR=FALSE','ANYO,SERIE,NUMERO',?)")) {
				// The single placeholder receives the whole key array from pendingParams, one
				// (year, series, number) row per printed note, matching the key-column list in the
				// call text.
				ps.setObject(1, owner.pendingParams());
				ps.executeUpdate();
				tn.commit();
				owner.clearPending();
			}
		}
	}

	@Override
	public void execute() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, SocketException {
		// The number fields are disabled again after each run; they come back only when the year
		// or series validator runs again.
		super.execute();
		numberFromField.setEnabled(false);
		numberToField.setEnabled(false);
	}

	public void confirmPrinted() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, SocketException {
		// With nothing pending there is nothing to confirm, so only an information message is
		// shown.
		if (!owner.hasPending()) {
			Dialogs.showMessage(this, getTitle(), "No se han impreso albaranes pendientes de imprimir.", "Aceptar",
					Dialogs.INFORMATION);
			return;
		}

		// Only these two labels are acted on; any other return leaves the pending keys untouched.
		final String YES = "Sí", NO = "No";
		final String[] options = { YES, NO, "Cancelar" };
		String option = Dialogs.choose(this, getTitle(),
				"¿Desea que los albaranes impresos ya no estén pendientes de imprimir?", options,
				Dialogs.QUESTION);

		// Yes updates the notes, No drops the keys without updating, Cancel keeps them so canClose still
		// refuses to leave.
		if (YES.equals(option))
			process(this::markAsPrinted);
		else if (NO.equals(option))
			owner.clearPending();
	}

	@Override
	public boolean canClose() {
		// When keys are pending, the window asks the confirmation question and then reads the set
		// again. It may close only if the answer emptied the set.
		boolean leave = !owner.hasPending();
		if (!leave) {
			try {
				confirmPrinted();
			} catch (AssertionError | Exception ex) {
				showError(ex);
			}
			leave = !owner.hasPending();
		}
		return leave;
	}

	/**
	 * The validator always accepts the value. It recomputes whether the number range is usable,
	 * clears the range when it is not, and, when the flag is true and the field is the series,
	 * moves focus to the start number or to the client. For example, a year with an empty series
	 * disables and clears both numbers.
	 */
	private void bindSerieDependency(TextField field) {
		field.setValidator((Function<Boolean, Boolean>) flag -> {
			boolean enable = yearField.getObject() != null && serieField.getObject() != null;
			numberFromField.setEnabled(enable);
			numberToField.setEnabled(enable);

			if (enable) {
				if (flag && field == serieField)
					UiUtil.requestFocus(numberFromField);
			} else {
				numberFromField.setObject((Object) null);
				numberToField.setObject((Object) null);
				if (flag && field == serieField)
					UiUtil.requestFocus(clientField);
			}
			return true;
		});
	}

}
