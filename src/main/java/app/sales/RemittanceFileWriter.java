package app.sales;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import lib.util.XDate;

/**
 * Writes the file of a remittance (RemittanceFileExport): its collections as a SEPA direct debit
 * order (pain.008.001.02, one payment block for each collection date), or, for a file named .c58
 * (a remittance at the discount through a bank with a suffix), as the bank's fixed-width records of
 * the Spanish banking norm 58: header of the presenter and of the ordering party, one record and its
 * address record for each collection, and the totals.
 */
class RemittanceFileWriter extends TaskBase {

    final RemittanceFileExport owner;
    private final Integer code;
    private final File file;

    /** The remittance and its bank. */
    private Object[] remittance;
    /** The collections, each with its client's account and address. */
    private final List<Object[]> effects = new ArrayList<>();

    private static final String[] REMITTANCE = {"R.FECHA", "R.TIPO", "B.IBAN", "B.BIC", "B.REMIDACR", "B.REMNORMA",
	    "B.REMSUFIJO", "B.ENTIDAD", "B.SUCURSAL", "B.DCONTROL", "B.NCUENTA"};
    private static final String[] EFFECT = {"C.CODIGO", "R.FECHAVEN", "C.DOCUMENTO", "C.IMPORTE", "C.CAMBIO",
	    "X.NOMBREF", "X.DOMICILIO", "X.POBLACION", "X.CPOSTAL", "A.IBAN", "A.BIC", "A.IDMANDATO", "A.FECHAFIRMA",
	    "A.ENTIDAD", "A.SUCURSAL", "A.DCONTROL", "A.CUENTA", "C.FECHADOC"};

    RemittanceFileWriter(RemittanceFileExport owner, Integer code, File file) {
	super(owner);
	this.owner = owner;
	this.code = code;
	this.file = file;
    }

    @Override
    public void execute() throws IOException, SQLException, XMLStreamException {
	read();
	if (!isRunning()) return;
	try (OutputStream out = Files.newOutputStream(file.toPath())) {
	    if (file.getName().toLowerCase().endsWith(".c58")) writeNorm58(out);
	    else writeSepa(out);
	}
	showProgress("Remesa " + code + " grabada en " + file.getPath());
    }

    private void read() throws SQLException {
	try (PreparedStatement st = getConnection().prepareStatement("SELECT " + String.join(",", REMITTANCE)
		+ " FROM REMESAS R,BANCOS B WHERE R.CODIGO=? AND R.BANCO=B.CODIGO")) {
	    st.setObject(1, code);
	    ResultSet rs = st.executeQuery();
	    if (!rs.next()) throw new SQLException("No existe la remesa " + code + ".");
	    remittance = row(rs, REMITTANCE.length);
	}
	try (PreparedStatement st = getConnection().prepareStatement("SELECT " + String.join(",", EFFECT)
		+ " FROM COBROSREM R,COBROS C,CLIENTES L,CONTACTOS X,CLICUBAN A WHERE R.REMESA=? AND R.COBRO=C.CODIGO"
		+ " AND C.CLIENTE=L.CODIGO AND L.TIPO=X.TIPO AND L.CODIGO=X.CODIGO"
		+ " AND L.CODIGO*=A.CLIENTE AND L.CUEBAN*=A.CODIGO ORDER BY R.FECHAVEN,C.CODIGO")) {
	    st.setObject(1, code);
	    ResultSet rs = st.executeQuery();
	    while (rs.next() && isRunning()) effects.add(row(rs, EFFECT.length));
	}
	if (effects.isEmpty()) throw new SQLException("La remesa " + code + " no tiene efectos.");
    }

    private static Object[] row(ResultSet rs, int n) throws SQLException {
	Object[] values = new Object[n];
	for (int i = 0; i < n; i++) values[i] = rs.getObject(i + 1);
	return values;
    }

    /** The amount of a collection in the accounting currency, rounded to cents. */
    private static BigDecimal amount(Object[] effect) {
	BigDecimal exchange = effect[4] == null ? BigDecimal.ONE : (BigDecimal) effect[4];
	return ((BigDecimal) effect[3]).multiply(exchange).setScale(2, RoundingMode.HALF_UP);
    }

    private static String text(Object value) {
	return value == null ? "" : value.toString().trim();
    }

    private static String isoDate(Object date) {
	return XDate.get(date).getYMD();
    }

    private static BigDecimal total(List<Object[]> list) {
	BigDecimal sum = Amounts.ZERO;
	for (Object[] e : list) sum = sum.add(amount(e));
	return sum;
    }

    // ---- SEPA direct debit

    private void writeSepa(OutputStream out) throws XMLStreamException {
	Map<String, List<Object[]>> byDate = new TreeMap<>();
	for (Object[] e : effects) byDate.computeIfAbsent(isoDate(e[1]), d -> new ArrayList<>()).add(e);
	String scheme = switch (text(remittance[5])) {
	    case "1" -> "COR1";
	    case "2" -> "B2B";
	    default -> "CORE";
	};
	String creditorId = text(remittance[4]);
	XMLStreamWriter x = XMLOutputFactory.newFactory().createXMLStreamWriter(out, "UTF-8");
	x.writeStartDocument("UTF-8", "1.0");
	x.writeStartElement("Document");
	x.writeDefaultNamespace("urn:iso:std:iso:20022:tech:xsd:pain.008.001.02");
	x.writeStartElement("CstmrDrctDbtInitn");
	x.writeStartElement("GrpHdr");
	element(x, "MsgId", "REMESA-" + code);
	element(x, "CreDtTm", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")));
	element(x, "NbOfTxs", String.valueOf(effects.size()));
	element(x, "CtrlSum", total(effects).toPlainString());
	x.writeStartElement("InitgPty");
	element(x, "Nm", owner.connection.getName());
	x.writeStartElement("Id");
	x.writeStartElement("OrgId");
	x.writeStartElement("Othr");
	element(x, "Id", creditorId);
	x.writeEndElement();
	x.writeEndElement();
	x.writeEndElement();
	x.writeEndElement();
	x.writeEndElement();
	int block = 0;
	for (Map.Entry<String, List<Object[]>> date : byDate.entrySet()) {
	    x.writeStartElement("PmtInf");
	    element(x, "PmtInfId", "REMESA-" + code + "-" + ++block);
	    element(x, "PmtMtd", "DD");
	    element(x, "NbOfTxs", String.valueOf(date.getValue().size()));
	    element(x, "CtrlSum", total(date.getValue()).toPlainString());
	    x.writeStartElement("PmtTpInf");
	    x.writeStartElement("SvcLvl");
	    element(x, "Cd", "SEPA");
	    x.writeEndElement();
	    x.writeStartElement("LclInstrm");
	    element(x, "Cd", scheme);
	    x.writeEndElement();
	    element(x, "SeqTp", "RCUR");
	    x.writeEndElement();
	    element(x, "ReqdColltnDt", date.getKey());
	    x.writeStartElement("Cdtr");
	    element(x, "Nm", owner.connection.getName());
	    x.writeEndElement();
	    account(x, "CdtrAcct", remittance[2]);
	    agent(x, "CdtrAgt", remittance[3]);
	    element(x, "ChrgBr", "SLEV");
	    x.writeStartElement("CdtrSchmeId");
	    x.writeStartElement("Id");
	    x.writeStartElement("PrvtId");
	    x.writeStartElement("Othr");
	    element(x, "Id", creditorId);
	    x.writeStartElement("SchmeNm");
	    element(x, "Prtry", "SEPA");
	    x.writeEndElement();
	    x.writeEndElement();
	    x.writeEndElement();
	    x.writeEndElement();
	    x.writeEndElement();
	    for (Object[] e : date.getValue()) {
		x.writeStartElement("DrctDbtTxInf");
		x.writeStartElement("PmtId");
		element(x, "EndToEndId", "COBRO-" + e[0]);
		x.writeEndElement();
		x.writeStartElement("InstdAmt");
		x.writeAttribute("Ccy", "EUR");
		x.writeCharacters(amount(e).toPlainString());
		x.writeEndElement();
		x.writeStartElement("DrctDbtTx");
		x.writeStartElement("MndtRltdInf");
		element(x, "MndtId", text(e[11]));
		element(x, "DtOfSgntr", e[12] == null ? isoDate(e[17]) : isoDate(e[12]));
		x.writeEndElement();
		x.writeEndElement();
		agent(x, "DbtrAgt", e[10]);
		x.writeStartElement("Dbtr");
		element(x, "Nm", text(e[5]));
		x.writeEndElement();
		account(x, "DbtrAcct", e[9]);
		x.writeStartElement("RmtInf");
		element(x, "Ustrd", text(e[2]));
		x.writeEndElement();
		x.writeEndElement();
	    }
	    x.writeEndElement();
	}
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

    // ---- Norm 58

    private void writeNorm58(OutputStream out) {
	PrintWriter w = new PrintWriter(new java.io.OutputStreamWriter(out, StandardCharsets.ISO_8859_1));
	String party = field(owner.connection.getTaxId(), 9) + field(text(remittance[6]), 3);
	String today = ddmmyy(new XDate());
	String bankAccount = digits(remittance[7], 4) + digits(remittance[8], 4) + digits(remittance[9], 2)
		+ digits(remittance[10], 10);
	String name = field(owner.connection.getName(), 40);
	record(w, "5170" + party + today + blank(6) + name + blank(20) + bankAccount.substring(0, 8));
	record(w, "5370" + party + today + blank(6) + name + bankAccount + blank(8) + "06");
	for (Object[] e : effects) {
	    String reference = number(e[0], 12);
	    String account = digits(e[13], 4) + digits(e[14], 4) + digits(e[15], 2) + digits(e[16], 10);
	    record(w, "5670" + party + reference + field(text(e[5]), 40) + account
		    + number(amount(e).movePointRight(2).setScale(0, RoundingMode.HALF_UP), 10) + blank(16)
		    + field(text(e[2]), 40) + ddmmyy(e[1]));
	    record(w, "5676" + party + reference + field(text(e[6]), 40) + field(text(e[7]), 35)
		    + field(text(e[8]), 5));
	}
	String count = number(effects.size(), 10), sum = number(total(effects).movePointRight(2).setScale(0), 10);
	record(w, "5870" + party + blank(72) + sum + blank(6) + count + number(effects.size() * 2 + 2, 10));
	record(w, "5970" + party + blank(52) + "0001" + blank(16) + sum + blank(6) + count
		+ number(effects.size() * 2 + 4, 10));
	w.flush();
    }

    /** A record of the norm: 162 characters and the line end. */
    private static void record(PrintWriter w, String text) {
	w.print(field(text, 162));
	w.print("\r\n");
    }

    /** The text, cut or filled with blanks to the length. */
    private static String field(String text, int length) {
	String t = text == null ? "" : text.trim();
	return t.length() >= length ? t.substring(0, length) : t + blank(length - t.length());
    }

    private static String blank(int length) {
	return " ".repeat(length);
    }

    /** A number right-aligned with zeros, as its last digits when longer. */
    private static String number(Object value, int length) {
	String t = value == null ? "" : value.toString().trim();
	t = "0".repeat(Math.max(0, length - t.length())) + t;
	return t.substring(t.length() - length);
    }

    private static String digits(Object value, int length) {
	return number(text(value), length);
    }

    private static String ddmmyy(Object date) {
	return XDate.get(date).getDDMMYY();
    }
}
