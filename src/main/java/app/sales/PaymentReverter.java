/*
 * Reverts a paid payment to pending. execute loads the payment with its group and group journal
 * data, refuses it if it appears in PAGOSTAL (a cheque or promissory note) or in a payment order,
 * requires situation '2', sets it to '0' with no payment date and adds its amount back to the
 * contact's pending amount through the ledger. When the payment belongs to a group with a journal
 * entry, it is removed from the group and that entry is rebuilt from the remaining payments.
 * Statements are prepared on each call and closed by close, which execute calls at start and end.
 */
package app.sales;

import bd4.jdbc.Procedure;
import bd4.jdbc.SQLRow;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import lib.util.XArray;
import lib.util.XDate;

public class PaymentReverter extends Procedure
{

private PreparedStatement updatePaymentStatement;
private PreparedStatement selectPaymentStatement;
private PreparedStatement deleteGroupStatement;
private PreparedStatement checkTalonStatement;
private PreparedStatement checkOrderStatement;
private PreparedStatement selectGroupStatement;
private PreparedStatement selectLinesStatement;
private PreparedStatement deleteEntryStatement;
private AccountingLedger ledger;
private JournalLine entryWriter;



@Override
public void execute(XArray parameters) throws SQLException
{
	Integer paymentNumber;

	// Closing first releases statements left from an earlier call, since each step below prepares
	// its statement again without checking for an old one.
	close();

	assert parameters.size()==1;
	// The single parameter is the payment code, cast to Integer.
	paymentNumber=(Integer)parameters.get(0);

	if(ledger==null) {
		ledger=new AccountingLedger();
		ledger.attach(this);
	}

	/* Pick up payment record. */
	{
		ResultSet payment;

		// loadPayment leaves the cursor on the payment row, which the next three steps read; the
		// situation is checked before the update, and the group is rebuilt only after the
		// payment's link is removed.
		payment=loadPayment(paymentNumber);
		markPaymentPending(paymentNumber,payment);
		updateLedger(payment);
		updateGroup(paymentNumber,payment);
	}
	close();

} // execute



/* loadPayment sees that the payment is suitable. */
private ResultSet loadPayment(Integer paymentNumber) throws SQLException
{
	ResultSet payment;

	// The *= outer joins keep the payment when it has no group, group row or journal entry,
	// leaving the G. and A. columns null.
	selectPaymentStatement=prepare("SELECT EXCLUSIVE SITUACION,CONTIP,CONCOD,CAMBIO,IMPORTE,G.ASIENTO,P.GRUPO,G.CONCEP,G.CONTRAP,A.FECHA FROM PAGOS,PAGOSG P,GPAGOS G,ASIENTOS A WHERE CODIGO=? AND CODIGO*=P.PAGO AND P.GRUPO*=G.CODIGO AND G.ASIENTO*=A.CODIGO");
	selectPaymentStatement.setObject(1,paymentNumber);
	payment=selectPaymentStatement.executeQuery();
	if(payment.next()==false) {
		throw new SQLException("No se ha podido modificar el pago.");
	}
	// Both checks run only after the row is found, so an unknown payment fails with the generic
	// message first.
	checkNoCheque(paymentNumber);
	checkNoOrder(paymentNumber);
	return payment;
} // loadPayment



private void markPaymentPending(Integer paymentNumber,ResultSet payment)
	throws SQLException
{
	// Only situation '2' may be reverted; any other value throws before anything is updated.
	if(payment.getObject("SITUACION").equals("2")==false) {
		throw new SQLException("No se ha podido modificar el pago.");
	}
	updatePaymentStatement=prepare("UPDATE PAGOS SET SITUACION='0',"+
			"FECHAPAG=NULL WHERE CODIGO=?");
	updatePaymentStatement.setObject(1,paymentNumber);
	if(updatePaymentStatement.executeUpdate()==0) {
		throw new SQLException("No se ha podido modificar el pago.");
	}
} // markPaymentPending



private void checkNoCheque(Integer paymentNumber) throws SQLException
{
	ResultSet talon;

	// Any PAGOSTAL row for the payment blocks the reversion, and the message names the first one
	// as TIPO.BANCO.SERIE.NUMERO.
	checkTalonStatement=prepare("SELECT TIPO,BANCO,SERIE,NUMERO"+
			" FROM PAGOSTAL WHERE PAGO=?");
	checkTalonStatement.setObject(1,paymentNumber);
	talon=checkTalonStatement.executeQuery();
	if(talon.next()!=false) {
		throw new SQLException("No se ha podido modificar el pago.\n"+
				"Pertenece a un cheque o pagaré: "+
				talon.getObject("TIPO")+"."+
				talon.getObject("BANCO")+"."+
				talon.getObject("SERIE")+"."+
				talon.getObject("NUMERO"));
	}
} // checkNoCheque



private void checkNoOrder(Integer paymentNumber) throws SQLException
{
	ResultSet order;

	checkOrderStatement=prepare("SELECT ORDEN FROM PAGOSORDEN WHERE PAGO=?");
	checkOrderStatement.setObject(1,paymentNumber);
	order=checkOrderStatement.executeQuery();
	// A payment linked to a payment order is refused, and the message names the order.
	if(order.next()!=false) {
		throw new SQLException("No se ha podido modificar el pago.\n"+
			"Pertenece a la orden de pago "+order.getObject("ORDEN")+".");
	}
} // checkNoOrder



/**
 * Passes the payment's own rate and its positive amount, unlike PaymentOrderProcessor, which
 * passes Amounts.ONE and the negated amount.
 */
private void updateLedger(ResultSet payment) throws SQLException
{
	/* Update the ledger. */
	ledger.updatePendingAmount(payment.getString("CONTIP"),
		(Integer)payment.getObject("CONCOD"),payment.getBigDecimal("CAMBIO"),
		payment.getBigDecimal("IMPORTE"));
} // updateLedger



private void updateGroup(Integer paymentNumber,ResultSet payment)
	throws SQLException
{
	Integer asientoGroup;
	Integer group;
	Integer counter;
	String contrapartida;
	XDate fecha;

	/* Erase group entry if belonging to a group. */
	asientoGroup=(Integer)payment.getObject("G.ASIENTO");
	// A null entry code means the payment has no group or its group has no journal entry; the
	// group is then left as it is.
	if(asientoGroup==null) {
		return;
	}

	group=(Integer)payment.getObject("P.GRUPO");
	counter=(Integer)payment.getObject("G.CONCEP");
	contrapartida=payment.getString("G.CONTRAP");
	fecha=(XDate)payment.getObject("A.FECHA");
	// The link is removed first so the rebuild reads only the payments still in the group.
	deleteGroupLink(paymentNumber);
	updateGroupEntry(group,asientoGroup,counter,contrapartida,fecha);
} // updateGroup



private void deleteGroupLink(Integer paymentNumber)
	throws SQLException
{
	/* Delete payment from group. */
	deleteGroupStatement=prepare("DELETE FROM PAGOSG WHERE PAGO=?");
	deleteGroupStatement.setObject(1,paymentNumber);
	if(deleteGroupStatement.executeUpdate()==0) {
		throw new SQLException("No se ha podido modificar el pago.");
	}
} // deleteGroupLink



private void updateGroupEntry(
	Integer group,Integer asientoGroup,Integer counter,
	String contrapartida,XDate fecha
	) throws SQLException
{
	int line;

	deleteJournalLines(asientoGroup);
	selectGroupStatement=prepare("SELECT PAGO,P.IMPORTE,P.CAMBIO,P.DOCUMENTO,C.CUENTA"+
		" FROM PAGOSG,PAGOS P,CONTACTOS C"+
		" WHERE PAGO=P.CODIGO AND P.CONTIP=C.TIPO AND P.CONCOD=C.CODIGO"+
		" ORDER BY GRUPO INDEX GRUPO=?");
	selectGroupStatement.setObject(1,group);
	{
		ResultSet others;
		BigDecimal total;

		others=selectGroupStatement.executeQuery();
		line=1;
		total=Amounts.ZERO;
		while(others.next()!=false) {
			Integer pago;
			String documento;
			String cuenta;
			BigDecimal valor;

			pago=(Integer)others.getObject("PAGO");
			documento=others.getString("P.DOCUMENTO");
			cuenta=others.getString("C.CUENTA");
			// Each value is rate times amount rounded to 2 decimals half-up, e.g. rate 1.5 and
			// amount 10.005 give 15.0075, stored as 15.01; the rounded values are what the total
			// adds up.
			valor=others.getBigDecimal("P.CAMBIO").multiply(
				others.getBigDecimal("P.IMPORTE")).
				setScale(2,RoundingMode.HALF_UP);
			total=total.add(valor);

			// line takes the return value of writePaymentLines; the check below treats line still
			// at 1 as an entry with no payment lines.
			line=ledger.writePaymentLines(
				pago,asientoGroup,line,
				fecha,cuenta,counter,documento,
				contrapartida,valor,null);
		}
		// With payment lines written, a closing line for the total goes at the next line number
		// with the group counterpart as account and esDebit false; otherwise the entry's ASIENTOS
		// row is deleted, and no row to delete throws.
		if(line>1) {
			writeEntryLine(asientoGroup,line,
				fecha,contrapartida,counter,null,null,
				false,total);
		}
		else {
			deleteEntryStatement=prepare("DELETE FROM ASIENTOS WHERE CODIGO=?");
			deleteEntryStatement.setObject(1,asientoGroup);
			if(deleteEntryStatement.executeUpdate()==0) {
				throw new SQLException("No se ha podido modificar el pago.");
			}
		}
	}
} // updateGroupEntry



private void deleteJournalLines(Integer asiento) throws SQLException
{
	/* Passes every line of the journal entry to entryWriter. */

	if(entryWriter==null) {
		entryWriter=new JournalLine();
		entryWriter.attach(this);
	}
	entryWriter.defineTable();
	{
		SQLRow entryLine;
		ResultSet lines;

		// The buffer row is fetched once and overwritten by each APUNTES row in line order, so
		// renumberLines sees one line at a time.
		entryLine=entryWriter.getBufferRow();
		selectLinesStatement=prepare("SELECT EXCLUSIVE * FROM APUNTES"+
			" ORDER BY ASIENTO,LINEA INDEX ASIENTO=?");
		selectLinesStatement.setObject(1,asiento);
		lines=selectLinesStatement.executeQuery();
		while(lines.next()!=false) {
			entryLine.set(lines);
			entryWriter.renumberLines(false);
		}
	}
} // deleteJournalLines



private void writeEntryLine(Integer asiento,int linea,
	XDate fecha,String cuenta,Integer concep,String documento,
	String contrapartida,
	boolean esDebit,BigDecimal valor) throws SQLException
{
		SQLRow apunte;

		// A zero total writes no line.
		if(valor.signum()==0) {
			return;
		} // if
		if(this.entryWriter==null) {
			this.entryWriter = new JournalLine();
			this.entryWriter.attach(this);
		}
		this.entryWriter.defineTable();
		// The writer's row is filled with entry code, line, date, account, concept, document,
		// counterpart, side and value before updateImputation is called.
		apunte=this.entryWriter.getRow();

		apunte.set("ASIENTO",asiento);
		apunte.set("LINEA",linea);
		apunte.set("FECHA",fecha);
		apunte.set("CUENTA",cuenta);
		apunte.set("CONCEP",concep);
		apunte.set("DOCUM",documento);
		apunte.set("CONTRAP",contrapartida);
		apunte.set("ESDEBE",esDebit);
		apunte.set("VALOR",valor);
		this.entryWriter.updateImputation();
} // writeEntryLine



@Override
public void close()
{
	// Statements are closed and nulled so prepare starts fresh; ledger and entryWriter are closed
	// but kept for reuse.
	closeQuietly(updatePaymentStatement);
	updatePaymentStatement=null;
	closeQuietly(selectPaymentStatement);
	selectPaymentStatement=null;
	closeQuietly(deleteGroupStatement);
	deleteGroupStatement=null;
	closeQuietly(checkTalonStatement);
	checkTalonStatement=null;
	closeQuietly(checkOrderStatement);
	checkOrderStatement=null;
	closeQuietly(selectGroupStatement);
	selectGroupStatement=null;
	closeQuietly(selectLinesStatement);
	selectLinesStatement=null;
	closeQuietly(deleteEntryStatement);
	deleteEntryStatement=null;
	closeQuietly(ledger);
	closeQuietly(entryWriter);
} // close



} // PaymentReverter
