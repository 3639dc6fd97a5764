/*
 * Imports article photos listed in a CSV file, each row giving an article code and a local path or
 * URL. The constructor opens the reader and moves to the first record. execute handles one row at
 * a time: it reads and encodes the image, tries an UPDATE and falls back to an INSERT, committing
 * each photo in its own transaction so earlier photos stay saved if a later one fails.
 */
package app.sales;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import bd4.jdbc.Transaction;
import lib.io.CsvFileInput;
import lib.io.FileInput;
import lib.io.Urls;
import lib.util.ImageCompressor;

class PhotoImportTask extends TaskBase
{
	final PhotoImportAction owner;
	private CsvFileInput csvInput;

	PhotoImportTask(PhotoImportAction owner, String path) throws IOException
	{
		super(owner);
		this.owner = owner;

		char fieldSeparator = owner.dialog.fieldSeparator.getString().charAt(0);
		char textSeparator = owner.dialog.textSeparator.getString().charAt(0);
		char decimalSeparator = owner.dialog.decimalComma.getString().charAt(0);
		csvInput = new CsvFileInput(path, false, fieldSeparator, textSeparator, decimalSeparator, "dd/MM/yyyy");
		// The reader is not yet held by a try-with-resources here, so it is closed explicitly when
		// the first next fails; otherwise execute closes it.
		try {
			csvInput.next();
		} catch (IOException e) {
			csvInput.close();
			throw e;
		}
	}

	@Override public void execute() throws IOException, SQLException
	{
		Connection cn = getConnection();
		try (CsvFileInput csvInput = this.csvInput)
		{
			try (PreparedStatement sU = cn.prepareStatement("UPDATE ARTFOTOS SET FOTO=? WHERE ARTICULO=?"))
			{
				try (PreparedStatement sI = cn.prepareStatement("INSERT INTO ARTFOTOS (FOTO,ARTICULO) VALUES (?,?)"))
				{
					int n = 1;
					while (isRunning() && csvInput.hasNext())
					{
						showProgress("Importando:  " + n++);

						String item, path;
						item = csvInput.readString(15);
						path = csvInput.readString();
						csvInput.assertNoMoreColumns();

						// The image is read and encoded before the transaction opens, so no
						// transaction is started for a photo whose file cannot be read.
						byte[] content = readFileBytes(path);
						try (Transaction trn = new Transaction(cn)) {
							// insert the photo when no existing row was updated
							int r = writePhoto(sU, item, content);
							if (r == 0) {
								writePhoto(sI, item, content);
							}

							trn.commit();
						}
						csvInput.next();
					}
				}
			}
		}
	}

	/**
	 * Both statements take the photo first and the article second, so one helper fills either; it
	 * returns the update count, 0 when no row matched.
	 */
	private int writePhoto(PreparedStatement s, String item, byte[] content) throws SQLException
	{
		s.setObject(1, content);
		s.setObject(2, item);
		return s.executeUpdate();
	}

	private byte[] readFileBytes(String path) throws IOException
	{
		try (InputStream is = openSource(path))
		{
			return ImageCompressor.encodeImage(is);
		}
	}

	/**
	 * Text with a letter scheme and "://" is opened as a URL stream and wrapped in a FileInput;
	 * any other text is treated as a file path.
	 */
	private InputStream openSource(String path) throws IOException
	{
		if (isUrl(path)) {
			URL url = Urls.toUrl(path);
			InputStream is = url.openStream();
			return new FileInput(is);
		}
		else {
			return new FileInput(path);
		}
	}

	// true when the text starts with a scheme made of letters followed by "://"
	private boolean isUrl(String s)
	{
		int i = 0, n = s.length();
		while (i < n && Character.isLetter(s.charAt(i))) {
			++i;
		}
		return (i > 0 && i + 2 < n && s.charAt(i) == ':'
					&& s.charAt(i+1) == '/' && s.charAt(i+2) == '/');
	}

}
