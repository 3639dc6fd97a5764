/*
 * Records the collection of a customer's pending payments and emails an HTML receipt listing them.
 * execute first builds the receipt; when a mail is to go out, it checks each payment against
 * COBROS as it does so. Next it either delegates the collection to an EntryWriter (cash through
 * the agent, bank through the payment office) or marks the payments as received by the agent. Only
 * then does it send the mail. Building and sending are linked through the receiptSmtp, receiptTo
 * and receiptText fields, so nothing is sent if a payment check or the collection step throws.
 */
package app.sales;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import bd4.jdbc.Procedure;
import lib.util.SmtpMailer;
import lib.util.XArray;
import lib.util.XDate;

/**
 * Procedimiento almacenado para generar un mensaje de correo electrónico
 * informando de que se han recibido ciertos cobros.
 */
public class PaymentReceiptSender extends Procedure {
    /**
     * Each statement is prepared on first use and reused across executes until close nulls it.
     */
    private PreparedStatement representativeQuery, customerQuery,
	paymentQuery, updatePaymentQuery;
    private EntryWriter receiptMailer;
    private SmtpMailer receiptSmtp;
    /**
     * receiptTo and receiptText are read only while receiptSmtp is non-null.
     */
    private String receiptTo, receiptText;

    public PaymentReceiptSender () {}

    @Override
    public void execute (XArray parameters) throws SQLException {
	int i = 0;
	// There are ten positional arguments: agent, customer, payment type, date, payment office,
	// recipient email, clear flag, bank account, CCC and the payment list. Each payment is an
	// array of id, customer and amount.
	Integer agent = parameters.getInteger(i++);
	Integer customer = parameters.getInteger(i++);
	String paymentType = parameters.getString(i++);
	XDate date = parameters.getDate(i++);
	Integer paymentOffice = parameters.getInteger(i++);
	String toEmail = parameters.getString(i++);
	boolean clear = parameters.getBoolean(i++);
	Integer bankAccount = parameters.getInteger(i++);
	String ccc = parameters.getString(i++);
	XArray payments = parameters.getArray(i++);
	assert i == parameters.size();
	// Resetting receiptSmtp on every call ensures a message stored by an earlier call is not sent
	// again.
	receiptSmtp = null;
	sendReceipt(agent, customer, toEmail, payments);
	// EFECTIVO delegates with method R and the agent as office, and BANCO with method B and the
	// payment office. Any other value takes the last branch, which updates COBROS directly.
	if ("EFECTIVO".equals(paymentType))
	    delegateCollection("R", agent, clear, bankAccount, ccc,
			       payments);
	else if ("BANCO".equals(paymentType))
	    delegateCollection("B", paymentOffice, clear, bankAccount, ccc,
			       payments);
	else {
	    assert "TALONARIO".equals(paymentType);
	    markCollected(agent, date, payments);
	}
	// The mail goes out last, after the database work has succeeded. A send failure is rethrown as
	// an unchecked exception.
	if (receiptSmtp != null) {
	    try {
		receiptSmtp.send(receiptTo, "Cobros realizados", receiptText);
	    } catch (IOException e) {
		throw lib.util.Errors.unchecked(e);
	    }
	}
    }

    private void sendReceipt (Integer agent, Integer customer, String toEmail,
			      XArray payments) throws SQLException {
	// Both lookups throw if the agent or the customer is missing, before any text is built.
	ResultSet rep = queryRepresentative(agent),
	    cust = queryCustomer(customer);
	String currency = lib.io.Html.escape(cust.getString("M.SIMBOLO"));
	SmtpMailer mailer = createMailer(rep);
	DecimalFormatter df = new DecimalFormatter(9, 2);
	StringBuilder text = new StringBuilder();
	text.append("<html>");
	appendStyles(text);
	text.append("<body>");
	// Without a customer address, the receipt goes to the agent's contact email instead, with a
	// warning line at the top.
	if (toEmail != null) text.append("<p>Estimado cliente,");
	else {
	    text.append("<p><b>El cliente no tiene e-mail.</b>");
	    toEmail = rep.getString("C.EMAIL");
	}
	// Returning here leaves receiptSmtp null, so execute sends nothing, and this method does not
	// look up the payments in COBROS.
	if (toEmail == null || !mailer.isConfigured()) return;
	text.append("<br>[ ");
	text.append(customer);
	text.append(" : ");
	text.append(lib.io.Html.escape(cust.getString("C.NOMBREF")));
	text.append(" ]");
	text.append("<p>Le informamos de que hemos realizado el cobro ");
	text.append("de los siguientes efectos:<br>&nbsp;");
	text.append("<table class='cobros'><tr>");
	text.append("<th class='fechaven'>Vencimiento</th>");
	text.append("<th class='documento'>Documento</th>");
	text.append("<th class='importe'>Importe</th>");
	BigDecimal total = Amounts.ZERO;
	// Each payment is read again and validated, and total adds up the stored IMPORTE values. For
	// example, 100.00 and 25.50 give 125.50.
	for (XArray payment: (Iterable<XArray>) payments) {
	    ResultSet set = queryPayment(customer, payment);
	    BigDecimal due = set.getBigDecimal("IMPORTE");
	    total = total.add(due);
	    text.append("</tr><tr>");
	    text.append("<td class='fechaven'>");
	    text.append(((XDate) set.getObject("FECHAVEN")).getDMY());
	    text.append("</td><td class='documento'>");
	    text.append(lib.io.Html.escape(set.getString("DOCUMENTO")));
	    text.append("</td><td class='importe'>");
	    text.append(df.format(due)).append(' ').append(currency);
	    text.append("</td>");
	}
	text.append("</tr><tr>");
	text.append("<td class='total' colspan='2'>Total:</td>");
	text.append("</td><td class='importe'>");
	text.append("<b>").append(df.format(total));
	text.append("</b> ").append(currency).append("</td>");
	text.append("</tr></table>");
	text.append("<p>");
	text.append(lib.io.Html.escape(rep.getString("MAILFIRMA")));
	text.append("</body></html>");
	// The message is only stored here; execute sends it once the collection has succeeded.
	receiptSmtp = mailer;
	receiptTo = toEmail;
	receiptText = text.toString();
    }

    private ResultSet queryRepresentative (Integer agent)
	throws SQLException {
	// The representative's mail settings and their contact C.EMAIL come back in one row. C.EMAIL
	// is passed to the mailer and also serves as the fallback recipient.
	if (representativeQuery == null)
	    representativeQuery = prepare("SELECT MAILBCC,MAILSMTP,"+
				       "MAILPORT,MAILSECUR,MAILTRUST,"+
				       "MAILUSER,MAILPASS,MAILFIRMA,C.EMAIL "+
				       "FROM REPRESENTANTES,CONTACTOS C "+
				       "WHERE CODIGO=? AND 'R'=C.TIPO "+
				       "AND CODIGO=C.CODIGO");
	representativeQuery.setObject(1, agent);
	ResultSet result = representativeQuery.executeQuery();
	// The ResultSet is returned already on its row, so callers read columns without calling next.
	if (!result.next()) throw new SQLException("No se ha encontrado el "+
						   "representante.");
	return result;
    }

    private ResultSet queryCustomer (Integer customer) throws SQLException {
	if (customerQuery == null)
	    customerQuery = prepare("SELECT C.NOMBREF,M.SIMBOLO FROM CLIENTES,"+
				 "CONTACTOS C,MONEDAS M WHERE CODIGO=? AND "+
				 "'C'=C.TIPO AND CODIGO=C.CODIGO AND "+
				 "MONEDA=M.CODIGO");
	customerQuery.setObject(1, customer);
	ResultSet result = customerQuery.executeQuery();
	if (!result.next())
	    throw new SQLException("No se ha encontrado el cliente.");
	return result;
    }

    /**
     * Builds the mailer from the representative's row. sendReceipt checks isConfigured before the
     * mailer is used.
     */
    private SmtpMailer createMailer (ResultSet params) throws SQLException {
	return new SmtpMailer(params.getString("MAILSMTP"),
			      (Integer) params.getObject("MAILPORT"),
			      params.getString("MAILUSER"),
			      params.getBytes("MAILPASS"),
			      params.getString("MAILSECUR"),
			      params.getBoolean("MAILTRUST"),
			      params.getString("C.EMAIL"),
			      params.getString("MAILBCC"));
    }

    private void appendStyles (StringBuilder text) {
	text.append("<head><style>");
	text.append("table.cobros, th.fechaven, th.documento, th.importe, ");
	text.append("td.fechaven, td.documento, td.importe, td.total {");
	text.append("padding: 4px 8px 4px 8px; ");
	text.append("border: 1px solid lightgray;");
	text.append("border-collapse: collapse; }");
	text.append("th.fechaven, th.documento, th.importe {");
	text.append("padding: 4px 8px 4px 8px; background-color: #f5f5f5; }");
	text.append("th.importe, td.importe, td.total { text-align: right; }");
	text.append("</style></head>");
    }

    private ResultSet queryPayment (Integer customer, XArray payment)
	throws SQLException {
	// Only pending payments, those with SITUACION='0', are found, so a payment already collected
	// is reported as not found.
	if (paymentQuery == null)
	    paymentQuery = prepare("SELECT EXCLUSIVE CLIENTE,FECHAVEN,DOCUMENTO,"+
				"IMPORTE FROM COBROS WHERE SITUACION='0' "+
				"ORDER BY CODIGO INDEX CODIGO=?");
	int i = 0;
	// The payment array must hold exactly id, client and amount, in that order.
	Integer paymentId = (Integer) payment.get(i++),
	    paymentClient = (Integer) payment.get(i++);
	BigDecimal amount = (BigDecimal) payment.get(i++);
	assert i == payment.size();
	// The client in the request must match the customer before the database is queried.
	if (!sameValue(customer, paymentClient))
	    throw new SQLException("El cobro es de otro cliente.");
	paymentQuery.setObject(1, paymentId);
	ResultSet result = paymentQuery.executeQuery();
	if (!result.next()) throw new SQLException("No se ha encontrado "+
						   "el cobro.");
	// Client and amount must still match the stored row, so a payment changed since the caller
	// read it is rejected. For example, a request for 50.00 against a stored 45.00 throws.
	if (sameValue(customer, result.getObject("CLIENTE")) &&
	    sameValue(amount, result.getObject("IMPORTE"))) return result;
	else throw new SQLException("El cobro ha sido modificado.");
    }

    private void delegateCollection (String method, Integer office,
				     boolean clear, Integer bankAccount,
				     String toBankAccount, XArray payments)
	throws SQLException {
	if (receiptMailer == null) {
	    receiptMailer = new EntryWriter();
	    receiptMailer.attach(this);
	}
	// The collection date is the current date. The date argument is used only by markCollected.
	receiptMailer.writeCollections(method, office, new XDate(), clear,
			bankAccount, toBankAccount, payments);
    }

    private void markCollected (Integer agent, XDate date, XArray payments)
	throws SQLException {
	// Each payment is marked as handled by the agent (GESTIPO R), its due date becomes the given
	// date, and RECIBIDO is set.
	if (updatePaymentQuery == null)
	    updatePaymentQuery = prepare("UPDATE COBROS SET GESTIPO='R',GESCODIGO=?,"+
				      "FECHAVEN=?,RECIBIDO=TRUE "+
				      "WHERE CODIGO=?");
	for (XArray payment: (Iterable<XArray>) payments) {
	    // Only element 0, the payment code, is read in this branch.
	    Integer paymentCode = (Integer) payment.get(0);
	    int i = 1;
	    updatePaymentQuery.setObject(i++, agent);
	    updatePaymentQuery.setObject(i++, date);
	    updatePaymentQuery.setObject(i++, paymentCode);
	    // Zero affected rows means no COBROS row has that code, and the whole call fails.
	    if (updatePaymentQuery.executeUpdate() == 0)
		throw new SQLException("No se ha actualizado el cobro.");
	}
    }

    @Override
    public void close () {
	closeQuietly(representativeQuery);
	representativeQuery = null;
	closeQuietly(customerQuery);
	customerQuery = null;
	closeQuietly(paymentQuery);
	paymentQuery = null;
	closeQuietly(updatePaymentQuery);
	updatePaymentQuery = null;
	// receiptMailer is closed, but its field is not cleared, unlike the statements.
	closeQuietly(receiptMailer);
    }
}
