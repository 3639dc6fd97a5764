/*
 * Imports article breakdown rows from a CSV file in one transaction, sending batches of up to 100
 * rows to IMPORTAR_ARTICDESGL. DOS character conversion is always off here. The commit happens
 * only when the task is still running after the last batch.
 */
package app.sales;

import java.io.File;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import bd4.jdbc.Transaction;
import lib.io.CsvFileInput;
import lib.util.XArray;

class ArticleBreakdownImportTask extends TaskBase
{
	final ArticleBreakdownImportAction owner;
	private final CsvFileInput csvInput;

	ArticleBreakdownImportTask(ArticleBreakdownImportAction owner, File file) throws IOException
	{
		super(owner);
		this.owner = owner;

		char fieldSeparator = owner.dialog.fieldSeparator.getString().charAt(0);
		char textSeparator = owner.dialog.textSeparator.getString().charAt(0);
		char decimalSeparator = owner.dialog.decimalComma.getString().charAt(0);
		csvInput = new CsvFileInput(file, false, fieldSeparator, textSeparator, decimalSeparator, "dd/MM/yyyy");
	}

	@Override public void execute() throws IOException, SQLException
	{
		try (CsvFileInput csvInput = this.csvInput)
		{
			try (Transaction trn = new Transaction(getConnection())) {
				csvInput.next();
				importBreakdowns();
				if (isRunning()) {
					trn.commit();
				}
			}
		}
	}

	/**
	 * The inner loop fills at most 100 rows; the outer loop ends when the file ends or the task
	 * stops, so 130 rows give calls of 100 and 30.
	 */
	private void importBreakdowns() throws IOException, SQLException
	{
		int batchSize = 100;
		int n = 0;
		XArray array = new XArray(batchSize);
		XArray row;

		try (PreparedStatement s = getConnection().prepareStatement("CALL IMPORTAR_ARTICDESGL (?)"))
		{
			while (isRunning() && csvInput.hasNext())
			{
				array.clear();
				while (array.size() < batchSize && csvInput.hasNext()) {
					row = readBreakdownRow();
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
	 * Each row has four columns: two text columns read with limit 15, an integer and a decimal; a
	 * fifth column makes assertNoMoreColumns throw.
	 */
	private XArray readBreakdownRow() throws IOException
	{
		XArray a = new XArray();
		a.add(csvInput.readString(15));
		a.add(csvInput.readString(15));
		a.add(csvInput.readInteger());
		a.add(csvInput.readBigDecimal());
		csvInput.assertNoMoreColumns();
		return a;
	}

}
