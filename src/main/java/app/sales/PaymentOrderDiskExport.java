package app.sales;

import java.io.File;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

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

    private static final String[] ORDER = {"O.FECHA", "O.FCARGO", "B.IBAN", "B.BIC"};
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
	try (OutputStream out = Files.newOutputStream(file.toPath())) {
	    write(out);
	}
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
	BigDecimal exchange = payment[3] == null ? BigDecimal.ONE : (BigDecimal) payment[3];
	return ((BigDecimal) payment[2]).multiply(exchange).setScale(2, RoundingMode.HALF_UP);
    }

    private static String text(Object value) {
	return value == null ? "" : value.toString().trim();
    }

    private void write(OutputStream out) throws XMLStreamException {
	BigDecimal total = Amounts.ZERO;
	for (Object[] p : payments) total = total.add(amount(p));
	String company = owner.company.getName();
	XMLStreamWriter x = XMLOutputFactory.newFactory().createXMLStreamWriter(out, "UTF-8");
	x.writeStartDocument("UTF-8", "1.0");
	x.writeStartElement("Document");
	x.writeDefaultNamespace("urn:iso:std:iso:20022:tech:xsd:pain.001.001.03");
	x.writeStartElement("CstmrCdtTrfInitn");
	x.writeStartElement("GrpHdr");
	element(x, "MsgId", "ORDENPAGO-" + code);
	element(x, "CreDtTm", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")));
	element(x, "NbOfTxs", String.valueOf(payments.size()));
	element(x, "CtrlSum", total.toPlainString());
	x.writeStartElement("InitgPty");
	element(x, "Nm", company);
	x.writeEndElement();
	x.writeEndElement();
	x.writeStartElement("PmtInf");
	element(x, "PmtInfId", "ORDENPAGO-" + code);
	element(x, "PmtMtd", "TRF");
	element(x, "NbOfTxs", String.valueOf(payments.size()));
	element(x, "CtrlSum", total.toPlainString());
	x.writeStartElement("PmtTpInf");
	x.writeStartElement("SvcLvl");
	element(x, "Cd", "SEPA");
	x.writeEndElement();
	x.writeEndElement();
	element(x, "ReqdExctnDt", XDate.get(order[1] == null ? order[0] : order[1]).getYMD());
	x.writeStartElement("Dbtr");
	element(x, "Nm", company);
	x.writeEndElement();
	account(x, "DbtrAcct", order[2]);
	agent(x, "DbtrAgt", order[3]);
	element(x, "ChrgBr", "SLEV");
	for (Object[] p : payments) {
	    boolean supplier = "P".equals(text(p[9]));
	    x.writeStartElement("CdtTrfTxInf");
	    x.writeStartElement("PmtId");
	    element(x, "EndToEndId", "PAGO-" + p[0]);
	    x.writeEndElement();
	    x.writeStartElement("Amt");
	    x.writeStartElement("InstdAmt");
	    x.writeAttribute("Ccy", "EUR");
	    x.writeCharacters(amount(p).toPlainString());
	    x.writeEndElement();
	    x.writeEndElement();
	    agent(x, "CdtrAgt", supplier ? p[6] : p[8]);
	    x.writeStartElement("Cdtr");
	    element(x, "Nm", text(p[4]));
	    x.writeEndElement();
	    account(x, "CdtrAcct", supplier ? p[5] : p[7]);
	    x.writeStartElement("RmtInf");
	    element(x, "Ustrd", text(p[1]));
	    x.writeEndElement();
	    x.writeEndElement();
	}
	x.writeEndElement();
	x.writeEndElement();
	x.writeEndElement();
	x.writeEndDocument();
	x.close();
    }

    private static void element(XMLStreamWriter x, String name, String value) throws XMLStreamException {
	x.writeStartElement(name);
	x.writeCharacters(value);
	x.writeEndElement();
    }

    private static void account(XMLStreamWriter x, String name, Object iban) throws XMLStreamException {
	x.writeStartElement(name);
	x.writeStartElement("Id");
	element(x, "IBAN", text(iban).replace(" ", ""));
	x.writeEndElement();
	x.writeEndElement();
    }

    /** The bank by its BIC; without one, the norm's NOTPROVIDED. */
    private static void agent(XMLStreamWriter x, String name, Object bic) throws XMLStreamException {
	x.writeStartElement(name);
	x.writeStartElement("FinInstnId");
	if (text(bic).isEmpty()) {
	    x.writeStartElement("Othr");
	    element(x, "Id", "NOTPROVIDED");
	    x.writeEndElement();
	} else element(x, "BIC", text(bic));
	x.writeEndElement();
	x.writeEndElement();
    }
}
