/*
 * Builds a payment order through a row-by-row protocol: execute stores the parameters, and each
 * nextRow call returns the one-column resultRow. With a String parameter, a single nextRow returns
 * only the sum of IMPORTE over payments matching that SQL condition. Otherwise the first nextRow
 * may open a numbered journal entry, inserts the ORDENESPAGO row and returns its code; later calls
 * take pending payments, mark each paid, post it to the ledger and link it to the order, returning
 * the running total about every second until none remain. close resets state, so the following
 * nextRow returns null.
 */
package app.sales;

import bd4.jdbc.Procedure;
import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;

import lib.util.XArray;
import lib.util.XDate;

public class PaymentOrderProcessor extends Procedure
{

private PreparedStatement selectPaymentsStatement;
private PreparedStatement updatePaymentStatement;
private PreparedStatement insertOrderStatement;
private PreparedStatement insertOrderLineStatement;
private AccountingLedger ledger;
private XDate orderDate;
	/* Payment date, also the date of the journal entries. */
private XDate paymentDate;
private Integer bankCode;
private Integer accountCode;
private String contType;
	/* Payments to order: an XArray of payment codes, or an SQL condition. */
private Object filter;
	/* Create numbered entries in book. */
private boolean numbered;
	/* filter is an SQL condition; only the total is computed. */
private boolean filterIsQuery;
/**
 * Walks the XArray of payment codes; created on the first fetch and cleared by close.
 */
private Iterator paymentIterator;
/**
 * Cursor over payments selected by an SQL condition; it stays open between nextRow calls so
 * fetching resumes where it stopped.
 */
private ResultSet paymentResults;
	/* Result row: the total, the order code or the running total. */
private final SQLRow resultRow=createRow(totalRowType);
/**
 * Sum of the amounts placed so far; null means the order row is not inserted yet, which nextRow
 * uses to choose its first step.
 */
private BigDecimal runningTotal;
private Integer orderNumber;
	/* Line number within the journal entry. Only for numbered entries. */
private Integer lineNumber;
	/* Code of the inserted order. */
private Integer orderId;
/**
 * Set by execute and cleared by close; nextRow returns null while it is false.
 */
private boolean started;
private static final SQLRowType totalRowType=new SQLRowType();
private static final SQLRowType orderRowType=new SQLRowType();



static
	{
		// The numbers are java.sql.Types codes: 1 CHAR, 4 INTEGER, 91 DATE, 3 DECIMAL.
		totalRowType.add("TOTAL",1/*String*/);
		orderRowType.add("CODIGO",4/*Integer*/);
		orderRowType.add("FECHAVEN",91/*XDate*/);
		orderRowType.add("IMPORTE",3/*BigDecimal*/);
		orderRowType.add("DOCUMENTO",1/*String*/);
		orderRowType.add("CONTIP",1/*String*/);
		orderRowType.add("CONCOD",4/*Integer*/);
		orderRowType.add("CUENTA",1/*String*/);
	} // static



@Override
public void execute(XArray parameters)
{
	Iterator it;
	Object param;

	it=parameters.iterator();
	param=it.next();
	// A String first parameter selects total-only mode; the other form takes seven parameters in
	// the order order date, payment date, bank, numbered flag, account code, contact type, filter.
	filterIsQuery=param instanceof String;
	if(filterIsQuery) {
		filter=(String)param;
	}
	else {
		orderDate=(XDate)param;
		paymentDate=(XDate)it.next();
		bankCode=(Integer)it.next();
		numbered=(Boolean)it.next();
		accountCode=(Integer)it.next();
		contType=(String)it.next();
		// Kept as Object, either an XArray of payment codes or a String condition, told apart with
		// instanceof in nextPaymentRow.
		filter=it.next();
		filterIsQuery=false;
	}
	assert !it.hasNext();

	// Closing drops statements and cursors from an earlier run; started is set after it because
	// close clears it.
	close();

	started=true;

	// The ledger is created and attached once and then kept; close only closes it.
	if(ledger==null) {
		ledger=new AccountingLedger();
		ledger.attach(this);
	}
} // open



private void assignOrderNumber() throws SQLException
{
	// Without numbering the order has no journal entry, and ASIENTO is stored as null.
	if(!numbered) {
		orderNumber=null;
		lineNumber=null;
		return;
	}

	// A numbered order gets a new journal entry dated paymentDate, with lines counted from 1.
	orderNumber=ledger.newEntry(paymentDate);
	lineNumber=1;
} // assignOrderNumber



/* insertPaymentOrder creates a new order. */
private void insertPaymentOrder() throws SQLException
{
	int i=1;
	insertOrderStatement=prepareInsert("ORDENESPAGO","FECHA","BANCO","ASIENTO","FCARGO","INDEX","CODIGO");
	// The order row takes the order date, bank, journal entry code (null when unnumbered) and
	// payment date.
	insertOrderStatement.setObject(i++,orderDate);
	insertOrderStatement.setObject(i++,bankCode);
	insertOrderStatement.setObject(i++,orderNumber);
	insertOrderStatement.setObject(i++,paymentDate);
	orderId=insertOrderStatement.executeUpdate();
} // insertPaymentOrder



	/* nextPaymentRow returns the next payment for the payment order, or null if not found. */
private SQLRow nextPaymentRow() throws SQLException
{
	ResultSet resultSet;

	resultSet=null;

	// With a code list, each code is looked up in turn; a code that returns no row, either unknown
	// or not in situation '0', is skipped by the do-while, which stops at the first code with a
	// row or when the list runs out.
	if(filter instanceof XArray) {
		do {

			if(paymentIterator==null) {
				paymentIterator=((XArray)filter).iterator();
				selectPaymentsStatement=prepare("SELECT EXCLUSIVE CODIGO,CONTIP,CONCOD,FECHAVEN,DOCUMENTO,C.CUENTA,CAMBIO,IMPORTE FROM PAGOS,CONTACTOS C WHERE CONTIP=C.TIPO AND CONCOD=C.CODIGO AND SITUACION='0' ORDER BY CODIGO INDEX CODIGO=?");
			} // if
			if(!paymentIterator.hasNext()) {
				resultSet=null;
				break;
			}
			selectPaymentsStatement.setObject(1,paymentIterator.next());
			resultSet=selectPaymentsStatement.executeQuery();
		} while(resultSet.next()==false);
	} // if
	else {
		// With a condition, the query runs once and later calls advance the same cursor; the
		// condition text is appended to the SQL as given.
		if(paymentResults==null) {
			selectPaymentsStatement=prepare("SELECT EXCLUSIVE CODIGO,CONTIP,CONCOD,FECHAVEN,DOCUMENTO,C.CUENTA,CAMBIO,IMPORTE FROM PAGOS,CONTACTOS C,FORMASPAGO F,PROVEEDORES P,ACREEDORES A WHERE CONTIP=C.TIPO AND CONCOD=C.CODIGO AND FORMAPAGO=F.CODIGO AND CONTIP*=P.TIPO AND CONCOD*=P.CODIGO AND CONTIP*=A.TIPO AND CONCOD*=A.CODIGO AND "+filter);
			paymentResults=selectPaymentsStatement.executeQuery();
		}
		if(paymentResults.next()!=false) {
			resultSet=paymentResults;
		}
	}

	if(resultSet==null) {
		return null;
	}
	// Any payment whose rate differs in value from Amounts.ONE stops the run, which is why CAMBIO
	// is not copied into the row.
	if(Amounts.ONE.compareTo(resultSet.getBigDecimal("CAMBIO"))!=0) {
		throw new SQLException("El cambio debería ser 1.");
	}
	{
		SQLRow row;
		// CUENTA is read from column C.CUENTA, the contact's account from the CONTACTOS join.
		row=new SQLRow(orderRowType);
		row.set("CODIGO",resultSet);
		row.set("CONTIP",resultSet);
		row.set("CONCOD",resultSet);
		row.set("FECHAVEN",resultSet);
		row.set("DOCUMENTO",resultSet);
		row.set("CUENTA",resultSet,"C.CUENTA");
		row.set("IMPORTE",resultSet);
		return row;
	}
} // nextPaymentRow



private void markPaymentSent(SQLRow row) throws SQLException
{
	// Payment date and bank are bound once when the statement is prepared and stay bound for later
	// executions; only the payment code changes per row.
	if(updatePaymentStatement==null) {
		updatePaymentStatement=prepare("UPDATE PAGOS SET SITUACION='2',FECHAPAG=?,BANCO=? WHERE CODIGO=?");
		updatePaymentStatement.setObject(1,paymentDate);
		updatePaymentStatement.setObject(2,bankCode);
	}
	updatePaymentStatement.setObject(3,row.get("CODIGO"));
	if(updatePaymentStatement.executeUpdate()==0) {
		throw new SQLException("No se ha podido realizar la orden de pago.");
	}
} // markPaymentSent



private void postPaymentLedger(SQLRow row) throws SQLException
{
	// The contact's pending amount drops by the payment amount: the amount is negated and the rate
	// passed as Amounts.ONE, matching the rate check in nextPaymentRow.
	ledger.updatePendingAmount(row.getString("CONTIP"),row.getInteger("CONCOD"),Amounts.ONE,row.getBigDecimal("IMPORTE").negate());
} // postPaymentLedger



private void insertOrderLine(SQLRow row) throws SQLException
{
	if(insertOrderLineStatement==null) {
		insertOrderLineStatement=prepareInsert("PAGOSORDEN","ORDEN","PAGO","FECHAVEN","CONTIP","CONCOD");
	}
	{
		int i=1;
		// Each link uses orderId from insertPaymentOrder, so the order must be inserted before any
		// line.
		insertOrderLineStatement.setObject(i++,orderId);
		insertOrderLineStatement.setObject(i++,row.get("CODIGO"));
		insertOrderLineStatement.setObject(i++,row.get("FECHAVEN"));
		insertOrderLineStatement.setObject(i++,row.get("CONTIP"));
		insertOrderLineStatement.setObject(i++,row.get("CONCOD"));
	}
	if(insertOrderLineStatement.executeUpdate()==0) {
		throw new SQLException("No se ha podido realizar la orden de pago.");
	}
} // insertOrderLine



private void postOrderLedger(SQLRow row) throws SQLException
{
	// Only numbered orders get journal lines; unnumbered ones have no entry to write to.
	if(numbered) {
		String accountNumber;
		String document;
		BigDecimal amount;

		accountNumber=row.getString("CUENTA");
		document=row.getString("DOCUMENTO");
		amount=row.getBigDecimal("IMPORTE");

		// The return value becomes the line number of the contra line written just after, and
		// lineNumber is then advanced past it, so lines stay consecutive across payments.
		lineNumber=ledger.writePaymentLines(
			row.getInteger("CODIGO"),orderNumber,lineNumber,
			paymentDate,accountNumber,accountCode,document,
			contType,amount,null
			);
		ledger.writeLine(orderNumber,lineNumber++,
			paymentDate,contType,accountCode,document,
			accountNumber,false,amount,null);
	}
} // postOrderLedger



private void sumSelectedTotal() throws SQLException
{
	BigDecimal total;

	// Same joins and condition as the selection query but reading only IMPORTE, summed from
	// Amounts.ZERO.
	selectPaymentsStatement=prepare("SELECT IMPORTE FROM PAGOS,FORMASPAGO F,PROVEEDORES P,ACREEDORES A WHERE FORMAPAGO=F.CODIGO AND CONTIP*=P.TIPO AND CONCOD*=P.CODIGO AND CONTIP*=A.TIPO AND CONCOD*=A.CODIGO AND "+filter);
	{
		ResultSet payments;

		payments=selectPaymentsStatement.executeQuery();
		total=Amounts.ZERO;
		while(payments.next()!=false) {
			total=total.add(payments.getBigDecimal("IMPORTE"));
		}
	}
	// Stored as text because TOTAL is a String column.
	resultRow.set(1,total.toString());
} // sumSelectedTotal



@Override
public SQLRow nextRow() throws SQLException
{
	// Before execute, or after a run has closed itself, no row is returned, which ends the
	// caller's loop.
	if(!started) {
		return null;
	}
	// Total mode finishes in one call and closes, so the next call returns null.
	if(filterIsQuery) {
		sumSelectedTotal();
		close();
		return resultRow;
	}

	// The first call after execute only creates the order and returns its code; a non-null
	// runningTotal marks that step done.
	if(runningTotal==null) {
		assignOrderNumber();
		insertPaymentOrder();

		runningTotal=Amounts.ZERO;
		resultRow.set(1,orderId.toString());
		return resultRow;
	} // if


	long start;
	SQLRow row;

	start=System.currentTimeMillis();
	// Each payment is marked paid, taken off its contact's pending amount, linked to the order and
	// journalled, in that order, before being totalled.
	while((row=nextPaymentRow())!=null) {
		markPaymentSent(row);
		postPaymentLedger(row);
		insertOrderLine(row);
		postOrderLedger(row);

		runningTotal=runningTotal.add(row.getBigDecimal("IMPORTE"));
		// After more than 1000 ms the partial total is returned without closing, so the next call
		// resumes from the same iterator or cursor; e.g. payments of 300, 200 and 500 handled
		// within that time return a total of 1000 and work continues on the next call.
		if(System.currentTimeMillis()-start>1000) {
			resultRow.set(1,runningTotal.toString());
			return resultRow;
		}
	}
	// With no payment left, the final total is returned and close clears started, so the following
	// call returns null.
	resultRow.set(1,runningTotal.toString());
	close();
	return resultRow;
} // nextRow



@Override
public void close()
{
	// Clearing runningTotal makes the next run insert a new order, and clearing the iterator and
	// cursor makes it fetch from the start; the ledger is closed but kept for reuse.
	started=false;
	runningTotal=null;
	closeQuietly(selectPaymentsStatement);
	selectPaymentsStatement=null;
	closeQuietly(updatePaymentStatement);
	updatePaymentStatement=null;
	closeQuietly(insertOrderStatement);
	insertOrderStatement=null;
	closeQuietly(insertOrderLineStatement);
	insertOrderLineStatement=null;
	closeQuietly(ledger);
	paymentIterator=null;
	paymentResults=null;
} // close



} // PaymentOrderProcessor
