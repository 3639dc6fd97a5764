/*
 * Imports adjustment rows from a CSV file inside one transaction, sending them to the
 * IMPORTAR_AJUSTES procedure in batches of up to 100 rows. The constructor opens the reader with
 * separators and the DOS option taken from the owner's settings. execute moves to the first
 * record, runs the batch loop, and commits only while the task is still running.
 */
package app.sales;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import bd4.jdbc.Transaction;
import lib.io.CsvFileInput;
import lib.util.XArray;

class AdjustmentsImportTask extends TaskBase
{
	final WarehouseSettingsImportJob owner;
	private final CsvFileInput csvInput;

	AdjustmentsImportTask(WarehouseSettingsImportJob owner, String path) throws IOException
	{
		super(owner);
		this.owner = owner;

		boolean convertDos = owner.settings.convertDosCheck.isSelected();
		// charAt(0) takes the first character of each field, so an empty field throws
		// StringIndexOutOfBoundsException before the file is opened.
		char fieldSeparator = owner.settings.fieldSeparator.getString().charAt(0);
		char textSeparator = owner.settings.textSeparator.getString().charAt(0);
		char decimalSeparator = owner.settings.decimalComma.getString().charAt(0);
		csvInput = new CsvFileInput(path, convertDos, fieldSeparator, textSeparator, decimalSeparator, "dd/MM/yyyy");
	}

	@Override public void execute() throws IOException, SQLException
	{
		try (CsvFileInput csvInput = this.csvInput)
		{
			try (Transaction trn = new Transaction(getConnection())) {
				// Moves to the first record before the loop tests hasNext; each row read is then
				// followed by another next call.
				csvInput.next();
				importAdjustments();
				if (isRunning()) {
					trn.commit();
				}
			}
		}
	}

	private void importAdjustments() throws IOException, SQLException
	{
		int batchSize = 100;
		int n = 0;
		XArray array = new XArray(batchSize);
		XArray row;

		try (PreparedStatement s = getConnection().prepareStatement("CALL IMPORTAR_AJUSTES (?)"))
		{
			// Example: 250 rows give three calls of 100, 100 and 50 rows, with progress showing
			// 100, 200 and 250.
			while (isRunning() && csvInput.hasNext())
			{
				array.clear();
				while (array.size() < batchSize && csvInput.hasNext()) {
					row = readAdjustmentRow();
					array.add(row);
					csvInput.next();
				}
				n += array.size();
				showProgress("Importando:  " +n);
				s.setObject(1, array);
				s.executeUpdate();
			}
		}
	}

	/**
	 * Builds one row of seven columns in file order, plus an eighth text column when one is
	 * present; any further column makes assertNoMoreColumns throw.
	 */
	private XArray readAdjustmentRow() throws IOException
	{
		XArray a = new XArray();
		a.add(csvInput.readInteger());
		a.add(csvInput.readDate());
		a.add(csvInput.readString(15));
		a.add(csvInput.readString(15));
		a.add(csvInput.readInteger());
		a.add(csvInput.readInteger());
		a.add(csvInput.readBigDecimal());
		// the last column is optional
		if (csvInput.hasMoreColumns()) {
			a.add(csvInput.readString());
		}
		csvInput.assertNoMoreColumns();
		return a;
	}

}
