/*
 * Reads a payment order and its payments from the database, then writes them to a file as a credit
 * transfer order. Execution has two steps: read fills the order header and the payment rows,
 * stopping once the task is no longer running, and write streams the XML only if the task is still
 * running after that. Both steps share the order and payments fields, so write must follow a
 * complete read. A missing order, or an order without payments, fails with an SQLException before
 * any file is created.
 */
package app.sales;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import lib.util.XDate;

/**
 * Writes the file of a payment order (PaymentOrderDiskWindow): its payments as a SEPA credit
 * transfer order (pain.001.001.03) from the order's bank, executed on the order's charge date (its
 * date when it has none), to the account of each supplier or creditor.
 */
class PaymentOrderDiskExport extends TaskBase {

    final PaymentOrderDiskWindow owner;
    private final Integer code;
    private final File file;

    /** Date, charge date, and the bank's IBAN and BIC. */
    private Object[] order;
    /** Each payment with its supplier's or creditor's name and account. */
    private final List<Object[]> payments = new ArrayList<>();

    /**
     * The column order here fixes the indexes used on order: 0 date, 1 charge date, 2 IBAN, 3 BIC.
     */
    private static final String[] ORDER = {"O.FECHA", "O.FCARGO", "B.IBAN", "B.BIC"};
    /**
     * Indexes into each payment row: 0 code, 1 document, 2 amount, 3 exchange, 4 name, 5-6
     * supplier IBAN and BIC, 7-8 creditor IBAN and BIC, 9 contact type.
     */
    private static final String[] PAYMENT = {"P.CODIGO", "P.DOCUMENTO", "P.IMPORTE", "P.CAMBIO", "X.NOMBREF",
	    "PR.CTAIBAN", "PR.CTABIC", "A.CTAIBAN", "A.CTABIC", "P.CONTIP"};

    PaymentOrderDiskExport(PaymentOrderDiskWindow owner, Integer code, File file) {
	super(owner);
	this.owner = owner;
	this.code = code;
	this.file = file;
    }

    @Override
    public void execute() throws Exception {
	read();
	if (!isRunning()) return;
	write();
	showProgress("Orden de pago " + code + " grabada en " + file.getPath());
    }

    private void read() throws SQLException {
	try (PreparedStatement st = getConnection().prepareStatement("SELECT " + String.join(",", ORDER)
		+ " FROM ORDENESPAGO O,BANCOS B WHERE O.CODIGO=? AND O.BANCO=B.CODIGO")) {
	    st.setObject(1, code);
	    ResultSet rs = st.executeQuery();
	    if (!rs.next()) throw new SQLException("No existe la orden de pago " + code + ".");
	    order = row(rs, ORDER.length);
	}
	// The *= joins are outer joins, so a payment whose contact is only a supplier or only a
	// creditor still comes back, with the other account columns null.
	try (PreparedStatement st = getConnection().prepareStatement("SELECT " + String.join(",", PAYMENT)
		+ " FROM PAGOSORDEN R,PAGOS P,CONTACTOS X,PROVEEDORES PR,ACREEDORES A WHERE R.ORDEN=? AND R.PAGO=P.CODIGO"
		+ " AND P.CONTIP=X.TIPO AND P.CONCOD=X.CODIGO AND P.CONTIP*=PR.TIPO AND P.CONCOD*=PR.CODIGO"
		+ " AND P.CONTIP*=A.TIPO AND P.CONCOD*=A.CODIGO ORDER BY P.CODIGO")) {
	    st.setObject(1, code);
	    ResultSet rs = st.executeQuery();
	    while (rs.next() && isRunning()) payments.add(row(rs, PAYMENT.length));
	}
	if (payments.isEmpty()) throw new SQLException("La orden de pago " + code + " no tiene pagos.");
    }

    private static Object[] row(ResultSet rs, int n) throws SQLException {
	Object[] values = new Object[n];
	for (int i = 0; i < n; i++) values[i] = rs.getObject(i + 1);
	return values;
    }

    /** The amount of a payment in the accounting currency, rounded to cents. */
    private static BigDecimal amount(Object[] payment) {
	// A missing exchange rate counts as 1; for example 120.50 at 1.1 gives 132.550, written as
	// 132.55, and a third decimal of 5 rounds up.
	BigDecimal exchange = payment[3] == null ? BigDecimal.ONE : (BigDecimal) payment[3];
	return ((BigDecimal) payment[2]).multiply(exchange).setScale(2, RoundingMode.HALF_UP);
    }

    private static String text(Object value) {
	return value == null ? "" : value.toString().trim();
    }

    private void write() throws IOException {
	// The totals are summed from the rounded amounts so that they equal the sum of the amounts
	// written for each transaction.
	BigDecimal total = Amounts.ZERO;
	for (Object[] p : payments) total = total.add(amount(p));
	String company = owner.company.getName();
	try (XmlWriter x = XmlWriter.createTransferFile(file)) {
	    x.openTag("CstmrCdtTrfInitn");
	    // openGroupHeader leaves GrpHdr and its InitgPty open; they are closed next, inner tag
	    // first.
	    x.openGroupHeader("ORDENPAGO-" + code, payments.size(), total, company);
	    x.closeTag("InitgPty");
	    x.closeTag("GrpHdr");
	    x.openTag("PmtInf");
	    x.writeElement("PmtInfId", "ORDENPAGO-" + code);
	    x.writeElement("PmtMtd", "TRF");
	    x.writeTotals(payments.size(), total);
	    x.openTag("PmtTpInf");
	    x.openTag("SvcLvl");
	    x.writeElement("Cd", "SEPA");
	    x.closeTag("SvcLvl");
	    x.closeTag("PmtTpInf");
	    x.writeElement("ReqdExctnDt", XDate.get(order[1] == null ? order[0] : order[1]).getYMD());
	    x.openTag("Dbtr");
	    x.writeElement("Nm", company);
	    x.closeTag("Dbtr");
	    x.writeAccount("DbtrAcct", text(order[2]));
	    x.writeAgent("DbtrAgt", text(order[3]));
	    x.writeElement("ChrgBr", "SLEV");
	    for (Object[] p : payments) {
		// Contact type P selects the supplier's account and BIC; any other type takes the
		// creditor's.
		boolean supplier = "P".equals(text(p[9]));
		x.openTag("CdtTrfTxInf");
		x.openTag("PmtId");
		x.writeElement("EndToEndId", "PAGO-" + p[0]);
		x.closeTag("PmtId");
		x.openTag("Amt");
		x.writeElement("InstdAmt Ccy=\"EUR\"", amount(p).toPlainString());
		x.closeTag("Amt");
		x.writeAgent("CdtrAgt", text(supplier ? p[6] : p[8]));
		x.openTag("Cdtr");
		x.writeElement("Nm", text(p[4]));
		x.closeTag("Cdtr");
		x.writeAccount("CdtrAcct", text(supplier ? p[5] : p[7]));
		x.openTag("RmtInf");
		x.writeElement("Ustrd", text(p[1]));
		x.closeTag("RmtInf");
		x.closeTag("CdtTrfTxInf");
	    }
	    x.closeTag("PmtInf");
	    x.closeTag("CstmrCdtTrfInitn");
	}
    }
}
