package app.sales;

import java.awt.EventQueue;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import lib.io.CsvFileInput;
import lib.util.Errors;
import lib.util.XArray;

/**
 * Imports the invoices of a CSV file into the VAT book: each line is one invoice, whose columns
 * IMPORTAR_IVA (InvoiceVatRecord) reads by position (series, number, date, time, contact type and
 * code, document date, document; the five base, rate and amount lines with their surcharges; exempt
 * base, prompt payment, expenses and withholding base, rate and amount; simplified, assets,
 * breakdown, rectified invoices, series rectified and observations). "Sólo comprobar" rolls each
 * invoice back and asks whether to go on after an error.
 */
class IvaImportTask extends TaskBase {
    private final CsvFileInput csvInput;
    private final boolean onlyCheck;

    final VatImportWindow owner;

    IvaImportTask(VatImportWindow owner, String path) throws IOException {
	super(owner);
	this.owner = owner;
	VatImportPanel options = owner.optionsPanel;
	onlyCheck = options.onlyCheck.isSelected();
	csvInput = new CsvFileInput(path, options.dosConvertCheck.isSelected(), options.separatorField.getString().charAt(0),
		options.quoteField.getString().charAt(0), options.decimalField.getString().charAt(0),
		options.dateFormatField.getString());
    }

    @Override
    public void execute() throws IOException, InterruptedException, InvocationTargetException, SQLException {
	try (CsvFileInput input = csvInput;
		PreparedStatement statement = getConnection().prepareStatement("CALL IMPORTAR_IVA (?,?)")) {
	    for (input.next(); isRunning() && input.hasNext(); input.next()) {
		XArray values = readInvoice();
		try {
		    statement.setObject(1, Boolean.valueOf(input.getComaDecimal()));
		    statement.setObject(2, values);
		    statement.executeQuery().close();
		    if (onlyCheck) getConnection().rollback();
		    else getConnection().commit();
		    showProgress("Realizado hasta:  " + values.get(0) + "." + values.get(1));
		} catch (SQLException ex) {
		    getConnection().rollback();
		    if (!onlyCheck) throw ex;
		    String message = Errors.describe(ex);
		    EventQueue.invokeAndWait(() -> {
			if (!Dialogs.confirm(this, "Error", message + "\n\n\u00bf Desea continuar ?", "Si", "No", Dialogs.QUESTION))
			    cancel();
		    });
		}
	    }
	}
    }

    /** The 50 values of the invoice of the current line, typed in the order the procedure reads them. */
    private XArray readInvoice() throws IOException {
	XArray values = new XArray();
	values.add(csvInput.readString());
	values.add(csvInput.readInteger());
	values.add(csvInput.readDate());
	values.add(csvInput.readTime());
	values.add(csvInput.readString());
	values.add(csvInput.readInteger());
	values.add(csvInput.readDate());
	values.add(csvInput.readString());
	for (int i = 0; i < 36; i++) values.add(csvInput.readBigDecimal(2));
	values.add(csvInput.readBoolean());
	values.add(csvInput.readBoolean());
	for (int i = 0; i < 4; i++) values.add(csvInput.readString());
	csvInput.assertNoMoreColumns();
	return values;
    }
}
