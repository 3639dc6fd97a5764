/*
 * Cancels a payment order in one call: it deletes the order's journal entry, returns each of the
 * order's payments to situation '0' with no payment date, adds each payment's amount back to its
 * contact's pending amount, then removes the order's payment links and the order row itself.
 * Statements are prepared lazily on first use and kept in fields across calls, as are the
 * JournalEntry and PendingAmountUpdater helpers attached to this procedure; close releases them.
 * The order row must exist, since findAsiento throws before anything changes if it does not.
 */
package app.sales;

import bd4.jdbc.Procedure;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import lib.util.XArray;

public class PaymentOrderCanceller extends Procedure
{

private PreparedStatement findAsientoStatement;
private PreparedStatement deleteOrderStatement;
private PreparedStatement selectPaymentsStatement;
private PreparedStatement deleteOrderLinksStatement;
private PreparedStatement updatePaymentStatement;
private JournalEntry journalDeleter;
private PendingAmountUpdater balanceUpdater;



@Override
public void execute(XArray parameters) throws SQLException
{
	Integer orderNumber;

	// The single parameter is the payment order code, cast to Integer.
	assert parameters.size()==1;
	orderNumber=(Integer)parameters.get(0);

	// The journal entry goes first, while the order row that points to it still exists; if the
	// order were deleted first, findAsiento would throw.
	deleteJournal(orderNumber);
	{
		ResultSet lines;

		lines=queryPayments(orderNumber);
		// Each row is one payment linked to the order; the payment is reset and then its amount is
		// put back on its contact.
		while(lines.next()!=false) {

			markPending(lines);
			reverseBalance(lines);
		} // while
	}
	// Links are removed before the order row; deleting zero links is not an error, unlike
	// deleteOrder, which throws when no order row matches.
	deleteOrderLines(orderNumber);
	deleteOrder(orderNumber);
} // execute



private Integer findAsiento(Integer orderNumber) throws SQLException
{
	if(findAsientoStatement==null) {
		// A missing order throws, while an order whose ASIENTO is null returns null.
		findAsientoStatement=prepare("SELECT EXCLUSIVE ASIENTO FROM ORDENESPAGO WHERE CODIGO=?");
	}
	findAsientoStatement.setObject(1,orderNumber);
	{
		ResultSet order;

		order=findAsientoStatement.executeQuery();
		if(order.next()==false) {
			throw new SQLException("No se ha encontrado la orden de pago.");
		}
		return (Integer)order.getObject("ASIENTO");
	}
} // findAsiento



private void deleteJournal(Integer orderNumber) throws SQLException
{
	Integer asiento;

	asiento=findAsiento(orderNumber);
	// An order with no journal entry skips the deletion.
	if(asiento!=null) {

		if(journalDeleter==null) {
			journalDeleter=new JournalEntry();
			journalDeleter.attach(this);
		}
		// defineTable is called on every use, not only on creation, before the key is set and the
		// row deleted.
		journalDeleter.defineTable();
		journalDeleter.setKeyValues(new Object[]{asiento});
		journalDeleter.delete();
	}
} // deleteJournal



private ResultSet queryPayments(Integer orderNumber) throws SQLException
{
	if(selectPaymentsStatement==null) {
		// Joins each PAGOSORDEN link to its PAGOS row for the given order code, read in the order
		// ORDEN, CONTIP, CONCOD, FECHAVEN, PAGO.
		selectPaymentsStatement=prepare("SELECT EXCLUSIVE PAGO,CONTIP,CONCOD,P.CAMBIO,P.IMPORTE FROM PAGOSORDEN,PAGOS P WHERE PAGO=P.CODIGO ORDER BY ORDEN,CONTIP,CONCOD,FECHAVEN,PAGO INDEX ORDEN=?");
	}
	selectPaymentsStatement.setObject(1,orderNumber);
	return selectPaymentsStatement.executeQuery();
} // queryPayments



private void markPending(ResultSet lines) throws SQLException
{
	if(updatePaymentStatement==null) {
		updatePaymentStatement=prepare("UPDATE PAGOS SET SITUACION='0',FECHAPAG=NULL WHERE CODIGO=?");
	}
	updatePaymentStatement.setObject(1,lines.getObject("PAGO"));
	// No PAGOS row matching the linked payment code throws.
	if(updatePaymentStatement.executeUpdate()==0) {
		throw new SQLException();
	}
} // markPending



private void reverseBalance(ResultSet lines) throws SQLException
{
	String contip;
	Integer concod;
	BigDecimal cambio;
	BigDecimal importe;

	if(balanceUpdater==null) {
		balanceUpdater=new PendingAmountUpdater();
		balanceUpdater.attach(this);
	}
	contip=lines.getString("CONTIP");
	concod=(Integer)lines.getObject("CONCOD");
	cambio=lines.getBigDecimal("P.CAMBIO");
	importe=lines.getBigDecimal("P.IMPORTE");
	// Only a rate equal in value to Amounts.ONE is accepted; compareTo ignores scale, and any
	// other rate throws before the pending amount changes.
	if(cambio.compareTo(Amounts.ONE)!=0) {
		throw new SQLException("El cambio debería ser 1.");
	}
	// The positive amount is added, the opposite sign of what
	// PaymentOrderProcessor.postPaymentLedger passes when it places a payment on an order.
	balanceUpdater.addPendingAmount(contip,concod,cambio,importe);
} // reverseBalance



private void deleteOrderLines(Integer orderNumber) throws SQLException
{
	if(deleteOrderLinksStatement==null) {
		deleteOrderLinksStatement=prepare("DELETE FROM PAGOSORDEN WHERE ORDEN=?");
	}
	deleteOrderLinksStatement.setObject(1,orderNumber);
	deleteOrderLinksStatement.executeUpdate();
} // deleteOrderLines



private void deleteOrder(Integer orderNumber) throws SQLException
{
	if(deleteOrderStatement==null) {
		deleteOrderStatement=prepare("DELETE FROM ORDENESPAGO WHERE CODIGO=?");
	}
	deleteOrderStatement.setObject(1,orderNumber);
	if(deleteOrderStatement.executeUpdate()==0) {
		throw new SQLException();
	}
} // deleteOrder



@Override
public void close()
{
	// Statements are closed and nulled so the next execute prepares them again; the two helper
	// procedures are closed but kept, so later calls reuse the same attached objects.
	closeQuietly(findAsientoStatement);
	findAsientoStatement=null;
	closeQuietly(deleteOrderStatement);
	deleteOrderStatement=null;
	closeQuietly(selectPaymentsStatement);
	selectPaymentsStatement=null;
	closeQuietly(deleteOrderLinksStatement);
	deleteOrderLinksStatement=null;
	closeQuietly(updatePaymentStatement);
	updatePaymentStatement=null;
	closeQuietly(journalDeleter);
	closeQuietly(balanceUpdater);
} // close



} // PaymentOrderCanceller
