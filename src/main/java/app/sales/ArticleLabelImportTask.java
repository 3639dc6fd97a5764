/*
 * Imports article labels from CSV into ARTICETIQ through the MULTI_INSERT procedure, in batches of
 * up to 100 rows inside one transaction. Before reading, it locks ARTICULOS and ARTICETIQ in
 * exclusive mode within that transaction, and it commits only if the task is still running.
 */
package app.sales;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import bd4.jdbc.Transaction;
import lib.io.CsvFileInput;
import lib.util.XArray;

class ArticleLabelImportTask extends TaskBase
{
	final ArticleLabelImportAction owner;
	private final CsvFileInput csvInput;

	ArticleLabelImportTask(ArticleLabelImportAction owner, String path) throws IOException
	{
		super(owner);
		this.owner = owner;

		boolean convertDos = owner.dialog.convertDosCheck.isSelected();
		char fieldSeparator = owner.dialog.fieldSeparator.getString().charAt(0);
		char textSeparator = owner.dialog.textSeparator.getString().charAt(0);
		// The decimal mark is fixed at ',' because a label row holds no decimal column.
		csvInput = new CsvFileInput(path, convertDos, fieldSeparator, textSeparator, ',', "dd/MM/yyyy");
	}

	@Override public void execute() throws IOException, SQLException
	{
		try (CsvFileInput csvInput = this.csvInput)
		{
			try (Transaction trn = new Transaction(getConnection())) {
				try (Statement s = getConnection().createStatement())
				{
					// Both locks are taken inside the transaction before any batch, so the two
					// tables stay held for the whole import.
					s.executeUpdate("LOCK TABLE ARTICULOS IN EXCLUSIVE MODE");
					s.executeUpdate("LOCK TABLE ARTICETIQ IN EXCLUSIVE MODE");
					csvInput.next();
					importLabels();

					if (isRunning()) {
						trn.commit();
					}
				}
			}
		}
	}

	private void importLabels() throws IOException, SQLException
	{
		int batchSize = 100;
		int n = 0;
		XArray array = new XArray(batchSize);
		XArray row;

		// The whole batch goes as one array parameter; for example 230 labels mean calls with 100,
		// 100 and 30 rows.
		try (PreparedStatement s = getConnection().prepareStatement("CALL MULTI_INSERT ('ARTICETIQ','ALMACEN,ARTICULO,SERIE,NUMERO,INDEX,CODIGO',?)"))
		{
			while (isRunning() && csvInput.hasNext())
			{
				array.clear();
				while (array.size() < batchSize && csvInput.hasNext()) {
					row = readLabelRow();
					array.add(row);
					csvInput.next();
				}
				n += array.size();
				showProgress("Importando:  " + n);
				s.setObject(1, array);
				s.executeUpdate();
			}
		}
	}

	/**
	 * A label row has four columns in order: an integer, two text columns read with limit 15, and
	 * an integer; an extra column makes assertNoMoreColumns throw.
	 */
	private XArray readLabelRow() throws IOException
	{
		XArray a = new XArray();
		a.add(csvInput.readInteger());
		a.add(csvInput.readString(15));
		a.add(csvInput.readString(15));
		a.add(csvInput.readInteger());
		csvInput.assertNoMoreColumns();
		return a;
	}

}
