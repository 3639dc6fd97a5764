/*
 * Builds one batch request for the database procedure INFORMESPDF and saves the PDF it produces to
 * a file. The constructor copies the form's option values into fields, while session dates and
 * year are read only when execute runs. execute packs the template, password, signing flag and
 * context name, followed by one entry per report, each a report name plus a parameter map. It
 * relays every returned row as progress text, then calls the procedure again with an empty list to
 * fetch the file. saveBlob streams that file to disk and checks it against the announced size.
 */
package app.sales;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import lib.io.FileUtils;
import lib.util.Codec;
import lib.util.XArray;
import lib.util.XDate;
import lib.util.XMap;

class PdfReportTask extends TaskBase {
	
	/**
	 * Destination of the fetched PDF, deleted again when the download comes out short.
	 */
	private File file;
	
	/**
	 * When set, an inventory report is placed first among the report entries.
	 */
	private boolean consolidated;
	private String inventoryTitle;
	
	private String sumsTitle;
	
	private String balanceTitle;
	/**
	 * Sent as BALANCE for the first balance report.
	 */
	private Integer balanceId;
	
	private String secondBalanceTitle;
	private Integer secondBalanceId;
	
	/**
	 * Sent as NIVEL for the sums-and-balances reports and as DESGLOSE for both balance reports.
	 */
	private Integer level;
	/**
	 * Sent as FECHAINF in every report's parameters.
	 */
	private XDate reportDate;
	
	private byte[] template;
	/**
	 * Password as bytes, or null when none was given.
	 */
	private byte[] password;
	private boolean signed;

	final ReportForm form;
	
	PdfReportTask(ReportForm form, File f, byte[] template, char[] password, boolean signed) {
		super(form);
		this.form = form;
		
		file = f;
		
		this.template = template;
		// A null password stays null rather than being converted, so the request carries null in
		// that slot.
		this.password = password == null ? null : Codec.toBytes(password);
		this.signed = signed;
		
		consolidated = form.options.consolidatedBox.isSelected();
		
		inventoryTitle = form.options.inventoryTitleField.getString();
		sumsTitle = form.options.sumsTitleField.getString();
		
		balanceId = form.options.balanceIdBox.getInteger();
		balanceTitle = form.options.balanceTitleField.getString();
		
		secondBalanceId = form.options.secondBalanceIdBox.getInteger();
		secondBalanceTitle = form.options.secondBalanceTitleField.getString();
		
		level = form.options.levelBox.getInteger();
		
		reportDate = form.options.reportDateField.getDate();
	}
	
	@Override
	public void execute() throws java.io.IOException, java.sql.SQLException {
		// The same prepared statement serves both calls, the batch run and the file fetch.
		try (PreparedStatement statement = getConnection().prepareStatement("CALL INFORMESPDF (?)")) {
			XArray array = new XArray();
			array.add(template);
			array.add(password);
			array.add(signed);
			array.add(this.form.getContext().getName());
			// The report entries follow the four header values added above.
			if (consolidated) {
				XArray report = new XArray();
				array.add(report);
				report.add("INFORME_INVENTARIO_CONTABLE");
				XMap params = new XMap();
				report.add(params);
				params.put("TITULO", inventoryTitle);
				params.put("FECHAINF", reportDate);
				params.put("PAGINI", 1);
				params.put("MARGENIZQ", 0);
			}
			// Each monthCount is passed to session.getDate as FECHAFIN, so the batch always holds
			// four sums-and-balances reports, for 3, 6, 9 and 12.
			for (int monthCount : new int[] {3, 6, 9, 12}) {
				XArray report = new XArray();
				array.add(report);
				report.add("INFORME_BALANCE_SUMAS_Y_SALDOS");
				XMap params = new XMap();
				report.add(params);
				params.put("NIVEL", level);
				params.put("NIVMOV", form.session.getMovementLevel());
				params.put("FECHAFIN", form.session.getDate(monthCount));
				params.put("CONSOLIDAR", false);
				params.put("TITULO", sumsTitle);
				params.put("FECHAINF", reportDate);
				params.put("PAGINI", 1);
				params.put("MARGENIZQ", 0);
			}
			XArray balance = new XArray();
			array.add(balance);
			balance.add("INFORME_BALANCE");
			XMap balanceParams = new XMap();
			balance.add(balanceParams);
			balanceParams.put("BALANCE", balanceId);
			// Both balance reports span getDate(0) to getDate(12) and send the getDate(12) value
			// again as FECHA12.
			balanceParams.put("FECHAINI", form.session.getDate(0));
			balanceParams.put("FECHAFIN", form.session.getDate(12));
			balanceParams.put("DESGLOSE", level);
			balanceParams.put("AMORTIZ", false);
			balanceParams.put("CONSOLIDAR", false);
			balanceParams.put("ANTERIORES", 1);
			balanceParams.put("TITULO", balanceTitle);
			balanceParams.put("FECHAINF", reportDate);
			balanceParams.put("PAGINI", 1);
			balanceParams.put("MARGENIZQ", 0);
			balanceParams.put("EJERCICIO", form.session.getYear());
			balanceParams.put("FECHA12", form.session.getDate(12));
			// Uses the same parameters as the first balance report except for its identifier and
			// title.
			XArray secondBalance = new XArray();
			array.add(secondBalance);
			secondBalance.add("INFORME_BALANCE");
			XMap secondBalanceParams = new XMap();
			secondBalance.add(secondBalanceParams);
			secondBalanceParams.put("BALANCE", secondBalanceId);
			secondBalanceParams.put("FECHAINI", form.session.getDate(0));
			secondBalanceParams.put("FECHAFIN", form.session.getDate(12));
			secondBalanceParams.put("DESGLOSE", level);
			secondBalanceParams.put("AMORTIZ", false);
			secondBalanceParams.put("CONSOLIDAR", false);
			secondBalanceParams.put("ANTERIORES", 1);
			secondBalanceParams.put("TITULO", secondBalanceTitle);
			secondBalanceParams.put("FECHAINF", reportDate);
			secondBalanceParams.put("PAGINI", 1);
			secondBalanceParams.put("MARGENIZQ", 0);
			secondBalanceParams.put("EJERCICIO", form.session.getYear());
			secondBalanceParams.put("FECHA12", form.session.getDate(12));
			statement.setObject(1, array);
			ResultSet result = statement.executeQuery();
			// Each row from the batch call carries a progress message in its first column.
			while (result.next()) {
				showProgress(result.getString(1));
			}
			// A call with an empty list returns the generated file
			statement.setObject(1, new XArray());
			ResultSet fileResult = statement.executeQuery();
			// Only the first row is read; its FILESIZE and FILEBLOB columns hold the file.
			fileResult.next();
			saveBlob(fileResult);
		}
	}
	
	private void saveBlob(ResultSet result) throws java.io.IOException, java.sql.SQLException {
		// Expected size in bytes, compared with the bytes actually written once streaming ends.
		int fileLength = result.getInt("FILESIZE");
		int total = 0;
		try {
			try (InputStream input = result.getBinaryStream("FILEBLOB")) {
				try (OutputStream output = new FileOutputStream(file)) {
					// Copies in 8 KB chunks and shows whole kilobytes, e.g. after 20000 bytes it
					// shows 19K.
					byte[] buffer = new byte[8192];
					int length;
					while ((length = input.read(buffer)) != -1) {
						output.write(buffer, 0, length);
						total += length;
						showProgress("Obteniendo..." + (total / 1024) + "K");
					}
				}
			}
		}
		finally {
			// Runs even when reading or writing throws, so a short file is removed before the
			// exception propagates.
			if (fileLength != total) FileUtils.deleteRecursively(file);
		}
		// Reached only when streaming finished without error, so a size mismatch is reported here
		// after the file was already deleted.
		if (fileLength != total) throw new java.sql.SQLException("No se ha obtenido el fichero completamente.");
	}
	
}
