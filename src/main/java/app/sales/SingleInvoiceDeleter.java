/*
 * Deletes one sales invoice and reverses its effects. After an update keyed on the invoice, it
 * posts the amount of each linked delivery note and job back to the client's balance and clears
 * their invoice link. It then removes the invoice row and finally its VAT record. SQL statements
 * and helper objects are created on first use and kept in fields for later calls, and close
 * releases them. The invoice update, each job unlink and the delete throw SQLException when they
 * match no row, which stops the sequence.
 */
package app.sales;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;

import bd4.jdbc.Procedure;
import lib.util.XArray;

public class SingleInvoiceDeleter extends Procedure {

	private PreparedStatement albaranesQuery;
	private PreparedStatement unlinkAlbaranesStatement;
	private PreparedStatement jobsQuery;
	private PreparedStatement unlinkJobStatement;
	private PreparedStatement updateInvoiceStatement;
	private PreparedStatement deleteInvoiceStatement;
	private AccountBalanceUpdater balanceUpdater;
	private VatRecord vatRecord;
	private JobArchive jobArchive;

	@Override
	public void execute(XArray invoiceIndex) throws SQLException {
		// The key must hold exactly year, series and number in that order; the casts fail on any
		// other types.
		Iterator iterator = invoiceIndex.iterator();
		Integer year = (Integer) iterator.next();
		String series = (String) iterator.next();
		Integer number = (Integer) iterator.next();
		assert !iterator.hasNext();
		updateInvoice(year, series, number);
		// This must run before unlinkAlbaranes, because it finds the delivery notes by the invoice
		// columns that the unlink clears.
		processAlbaranes(year, series, number);
		unlinkAlbaranes(year, series, number);
		// Jobs are posted and unlinked row by row inside processJobs, so no separate unlink step
		// follows it.
		processJobs(year, series, number);
		deleteInvoiceRecord(year, series, number);
		archiveVat(year, series, number);
	}

	private void updateInvoice(Integer year, String series, Integer number) throws SQLException {
		if (updateInvoiceStatement == null) {
			updateInvoiceStatement = prepare("UPDATE VENFACTURAS WHERE ANYO=? AND SERIE=? AND NUMERO=?");
		}
		int idx = 1;
		updateInvoiceStatement.setObject(idx++, year);
		updateInvoiceStatement.setObject(idx++, series);
		updateInvoiceStatement.setObject(idx++, number);
		// A zero count means no invoice matched the key, so deletion stops before any balance is
		// posted.
		if (updateInvoiceStatement.executeUpdate() == 0) {
			throw new SQLException();
		}
	}

	private void processAlbaranes(Integer year, String series, Integer number) throws SQLException {
		if (albaranesQuery == null) {
			albaranesQuery = prepare("SELECT CLIENTE,CAMBIO,TOTALBARAN FROM VENALBARANES ORDER BY FACANYO,FACSERIE,FACNUMERO INDEX FACANYO=?,FACSERIE=?,FACNUMERO=?");
		}
		int idx = 1;
		albaranesQuery.setObject(idx++, year);
		albaranesQuery.setObject(idx++, series);
		albaranesQuery.setObject(idx++, number);
		ResultSet rs = albaranesQuery.executeQuery();
		// Every delivery note linked to the invoice posts its TOTALBARAN under its own client and
		// exchange rate.
		while (rs.next()) {
			postClientDebt((Integer) rs.getObject("CLIENTE"), rs.getBigDecimal("CAMBIO"), rs.getBigDecimal("TOTALBARAN"));
		}
	}

	private void unlinkAlbaranes(Integer year, String series, Integer number) throws SQLException {
		if (unlinkAlbaranesStatement == null) {
			unlinkAlbaranesStatement = prepare("UPDATE VENALBARANES SET FACANYO=NULL,FACSERIE=NULL,FACNUMERO=NULL WHERE FACANYO=? AND FACSERIE=? AND FACNUMERO=?");
		}
		int idx = 1;
		unlinkAlbaranesStatement.setObject(idx++, year);
		unlinkAlbaranesStatement.setObject(idx++, series);
		unlinkAlbaranesStatement.setObject(idx++, number);
		// The update count is not checked here, so an invoice with no delivery notes passes this
		// step.
		unlinkAlbaranesStatement.executeUpdate();
	}

	private void processJobs(Integer year, String series, Integer number) throws SQLException {
		if (jobsQuery == null) {
			jobsQuery = prepare("SELECT ANYO,DEPARTAMENTO,NUMERO,CLIENTE,CAMBIO,IMPORTEFAC,PREFACTURA,PREFACMAT,PREFACMOB FROM TRABAJOS ORDER BY FACANYO,FACSERIE,FACNUMERO,ANYO,DEPARTAMENTO,NUMERO INDEX FACANYO=?,FACSERIE=?,FACNUMERO=?");
		}
		jobsQuery.setObject(1, year);
		jobsQuery.setObject(2, series);
		jobsQuery.setObject(3, number);
		ResultSet rs = jobsQuery.executeQuery();
		while (rs.next()) {
			// IMPORTEFAC takes precedence; the materials-plus-labour sum is used only when it is
			// null.
			BigDecimal totalaBorrar = rs.getBigDecimal("IMPORTEFAC");
			if (totalaBorrar == null) {
				// no invoiced amount: fall back to pre-invoiced materials plus labour
				totalaBorrar = rs.getBigDecimal("PREFACMAT").add(rs.getBigDecimal("PREFACMOB"));
			}
			unlinkJob((Integer) rs.getObject("ANYO"), rs.getString("DEPARTAMENTO"), (Integer) rs.getObject("NUMERO"), (Integer) rs.getObject("CLIENTE"), rs.getString("PREFACTURA"), rs.getBigDecimal("CAMBIO"), totalaBorrar);
		}
	}

	private void unlinkJob(Integer year, String department, Integer jobNo, Integer clientNo, String prefacType, BigDecimal exchange, BigDecimal invoiceTotal) throws SQLException {
		if (unlinkJobStatement == null) {
			unlinkJobStatement = prepare("UPDATE TRABAJOS SET FACANYO=NULL,FACSERIE=NULL,FACNUMERO=NULL WHERE ANYO=? AND DEPARTAMENTO=? AND NUMERO=?");
		}
		unlinkJobStatement.setObject(1, year);
		unlinkJobStatement.setObject(2, department);
		unlinkJobStatement.setObject(3, jobNo);
		// A zero count means the job just read could not be updated by its own key.
		if (unlinkJobStatement.executeUpdate() == 0) {
			throw new SQLException();
		}
		// Jobs whose PREFACTURA is "A" are also passed to the job archive before their amount is
		// posted.
		if (prefacType.equals("A")) {
			if (jobArchive == null) {
				jobArchive = new JobArchive();
				jobArchive.attach(this);
			}
			jobArchive.process(year, department, jobNo);
		}
		postClientDebt(clientNo, exchange, invoiceTotal);
	}

	private void postClientDebt(Integer clientNo, BigDecimal exchange, BigDecimal total) throws SQLException {
		if (balanceUpdater == null) {
			balanceUpdater = new AccountBalanceUpdater();
			balanceUpdater.attach(this);
		}
		// Every posting, whether from a delivery note or a job, goes to the same balance column,
		// with the row's exchange rate and amount passed through unchanged.
		balanceUpdater.updateBalance("C", clientNo, "PDTFACT", exchange, total);
	}

	private void deleteInvoiceRecord(Integer year, String series, Integer number) throws SQLException {
		if (deleteInvoiceStatement == null) {
			deleteInvoiceStatement = prepare("DELETE FROM VENFACTURAS WHERE ANYO=? AND SERIE=? AND NUMERO=?");
		}
		deleteInvoiceStatement.setObject(1, year);
		deleteInvoiceStatement.setObject(2, series);
		deleteInvoiceStatement.setObject(3, number);
		if (deleteInvoiceStatement.executeUpdate() == 0) {
			throw new SQLException();
		}
	}

	private void archiveVat(Integer year, String series, Integer number) throws SQLException {
		if (vatRecord == null) {
			vatRecord = new VatRecord();
			vatRecord.attach(this);
		}
		// The record is located by the invoice key and removed only after the invoice row itself
		// has been deleted.
		vatRecord.prepareRecord("IVAREP");
		vatRecord.find(year, series, number);
		vatRecord.delete();
	}

	@Override
	public void close() {
		// Statement fields are set to null after closing, so a later execute prepares them afresh.
		// The three helper objects are closed but keep their references.
		closeQuietly(albaranesQuery);
		albaranesQuery = null;
		closeQuietly(unlinkAlbaranesStatement);
		unlinkAlbaranesStatement = null;
		closeQuietly(jobsQuery);
		jobsQuery = null;
		closeQuietly(unlinkJobStatement);
		unlinkJobStatement = null;
		closeQuietly(updateInvoiceStatement);
		updateInvoiceStatement = null;
		closeQuietly(deleteInvoiceStatement);
		deleteInvoiceStatement = null;
		closeQuietly(vatRecord);
		closeQuietly(balanceUpdater);
		closeQuietly(jobArchive);
	}
}
