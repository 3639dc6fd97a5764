/*
 * Reads one remittance, with its bank and collections, and writes it to the chosen file as SEPA
 * XML or as norm 58 records, picked by the file's extension. execute runs read first, which fills
 * remittance and effects, and both writers then read those arrays by position, so the indexes they
 * use must match the order of REMITTANCE and EFFECT. A remittance with no collections fails before
 * any file is written.
 */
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
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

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

    /**
     * Indexes used later: 2 IBAN, 3 BIC, 4 creditor id, 5 norm (picks the SEPA scheme), 6 suffix,
     * 7 to 10 the account's parts for norm 58.
     */
    private static final String[] REMITTANCE = {"R.FECHA", "R.TIPO", "B.IBAN", "B.BIC", "B.REMIDACR", "B.REMNORMA",
	    "B.REMSUFIJO", "B.ENTIDAD", "B.SUCURSAL", "B.DCONTROL", "B.NCUENTA"};
    /**
     * Indexes used later: 0 code, 1 due date, 2 document (remittance text), 3 amount, 4 exchange,
     * 5 name, 6 to 8 address, 9 and 10 IBAN and BIC, 11 and 12 mandate and signature date, 13 to
     * 16 account parts, 17 document date.
     */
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
    public void execute() throws IOException, SQLException {
	read();
	// A task stopped while the collections were being read ends here, so no partial file is
	// written.
	if (!isRunning()) return;
	// The check ignores case, so "R.C58" also gives norm 58; any other name gives SEPA, whose
	// writer opens the file itself.
	if (!file.getName().toLowerCase().endsWith(".c58")) writeSepa();
	else try (OutputStream out = Files.newOutputStream(file.toPath())) {
	    writeNorm58(out);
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
	// A null exchange counts as 1. For example 50 at exchange 1.2 gives 60.00, and 100.005 at 1
	// rounds HALF_UP to 100.01.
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
	// Totals add the already rounded amounts, so a header total always equals the sum of the
	// amounts written below it.
	BigDecimal sum = Amounts.ZERO;
	for (Object[] e : list) sum = sum.add(amount(e));
	return sum;
    }

    // ---- SEPA direct debit

    private void writeSepa() throws IOException {
	// One PmtInf block per distinct due date, in the map's key order, numbered 1, 2, … through
	// block.
	Map<String, List<Object[]>> byDate = new TreeMap<>();
	for (Object[] e : effects) byDate.computeIfAbsent(isoDate(e[1]), d -> new ArrayList<>()).add(e);
	// Norm "1" gives COR1 and "2" gives B2B; anything else, including null (text gives ""), gives
	// CORE.
	String scheme = switch (text(remittance[5])) {
	    case "1" -> "COR1";
	    case "2" -> "B2B";
	    default -> "CORE";
	};
	String creditorId = text(remittance[4]);
	try (XmlWriter x = XmlWriter.createDirectDebitFile(file)) {
	    x.openTag("CstmrDrctDbtInitn");
	    x.openGroupHeader("REMESA-" + code, effects.size(), total(effects), owner.connection.getName());
	    x.openTag("Id");
	    x.openTag("OrgId");
	    x.openTag("Othr");
	    x.writeElement("Id", creditorId);
	    x.closeTag("Othr");
	    x.closeTag("OrgId");
	    x.closeTag("Id");
	    x.closeTag("InitgPty");
	    x.closeTag("GrpHdr");
	    int block = 0;
	    for (Map.Entry<String, List<Object[]>> date : byDate.entrySet()) {
		x.openTag("PmtInf");
		x.writeElement("PmtInfId", "REMESA-" + code + "-" + ++block);
		x.writeElement("PmtMtd", "DD");
		x.writeTotals(date.getValue().size(), total(date.getValue()));
		x.openTag("PmtTpInf");
		x.openTag("SvcLvl");
		x.writeElement("Cd", "SEPA");
		x.closeTag("SvcLvl");
		x.openTag("LclInstrm");
		x.writeElement("Cd", scheme);
		x.closeTag("LclInstrm");
		x.writeElement("SeqTp", "RCUR");
		x.closeTag("PmtTpInf");
		x.writeElement("ReqdColltnDt", date.getKey());
		x.openTag("Cdtr");
		x.writeElement("Nm", owner.connection.getName());
		x.closeTag("Cdtr");
		x.writeAccount("CdtrAcct", text(remittance[2]));
		x.writeAgent("CdtrAgt", text(remittance[3]));
		x.writeElement("ChrgBr", "SLEV");
		x.openTag("CdtrSchmeId");
		x.openTag("Id");
		x.openTag("PrvtId");
		x.openTag("Othr");
		x.writeElement("Id", creditorId);
		x.openTag("SchmeNm");
		x.writeElement("Prtry", "SEPA");
		x.closeTag("SchmeNm");
		x.closeTag("Othr");
		x.closeTag("PrvtId");
		x.closeTag("Id");
		x.closeTag("CdtrSchmeId");
		for (Object[] e : date.getValue()) {
		    x.openTag("DrctDbtTxInf");
		    x.openTag("PmtId");
		    x.writeElement("EndToEndId", "COBRO-" + e[0]);
		    x.closeTag("PmtId");
		    x.writeElement("InstdAmt Ccy=\"EUR\"", amount(e).toPlainString());
		    x.openTag("DrctDbtTx");
		    x.openTag("MndtRltdInf");
		    x.writeElement("MndtId", text(e[11]));
		    // Without a mandate signature date, the document date C.FECHADOC is written instead.
		    x.writeElement("DtOfSgntr", e[12] == null ? isoDate(e[17]) : isoDate(e[12]));
		    x.closeTag("MndtRltdInf");
		    x.closeTag("DrctDbtTx");
		    x.writeAgent("DbtrAgt", text(e[10]));
		    x.openTag("Dbtr");
		    x.writeElement("Nm", text(e[5]));
		    x.closeTag("Dbtr");
		    x.writeAccount("DbtrAcct", text(e[9]));
		    x.openTag("RmtInf");
		    x.writeElement("Ustrd", text(e[2]));
		    x.closeTag("RmtInf");
		    x.closeTag("DrctDbtTxInf");
		}
		x.closeTag("PmtInf");
	    }
	    x.closeTag("CstmrDrctDbtInitn");
	}
    }

    // ---- Norm 58

    private void writeNorm58(OutputStream out) {
	// ISO-8859-1 writes one byte per character, which keeps each record at 162 bytes. The writer
	// is only flushed, since execute closes the stream.
	PrintWriter w = new PrintWriter(new java.io.OutputStreamWriter(out, StandardCharsets.ISO_8859_1));
	// Tax id cut or padded to 9 plus the bank suffix to 3; this prefix follows the code in every
	// record.
	String party = field(owner.connection.getTaxId(), 9) + field(text(remittance[6]), 3);
	String today = ddmmyy(new XDate());
	// The 20-digit account: entity 4, branch 4, control 2, number 10, each zero-padded. The 5170
	// record keeps only the first 8, entity and branch.
	String bankAccount = digits(remittance[7], 4) + digits(remittance[8], 4) + digits(remittance[9], 2)
		+ digits(remittance[10], 10);
	String name = field(owner.connection.getName(), 40);
	record(w, "5170" + party + today + blank(6) + name + blank(20) + bankAccount.substring(0, 8));
	record(w, "5370" + party + today + blank(6) + name + bankAccount + blank(8) + "06");
	for (Object[] e : effects) {
	    String reference = number(e[0], 12);
	    String account = digits(e[13], 4) + digits(e[14], 4) + digits(e[15], 2) + digits(e[16], 10);
	    // The amount goes in cents: 60.00 becomes 6000 and is written as "0000006000".
	    record(w, "5670" + party + reference + field(text(e[5]), 40) + account
		    + number(amount(e).movePointRight(2).setScale(0, RoundingMode.HALF_UP), 10) + blank(16)
		    + field(text(e[2]), 40) + ddmmyy(e[1]));
	    record(w, "5676" + party + reference + field(text(e[6]), 40) + field(text(e[7]), 35)
		    + field(text(e[8]), 5));
	}
	// Each amount has scale 2, so after movePointRight(2) the sum has scale 0 and setScale(0)
	// needs no rounding.
	String count = number(effects.size(), 10), sum = number(total(effects).movePointRight(2).setScale(0), 10);
	// With 3 collections this writes 8, and the 5970 record writes 10, the number of records in
	// the whole file: two headers, six collection records and the two totals.
	record(w, "5870" + party + blank(72) + sum + blank(6) + count + number(effects.size() * 2 + 2, 10));
	record(w, "5970" + party + blank(52) + "0001" + blank(16) + sum + blank(6) + count
		+ number(effects.size() * 2 + 4, 10));
	w.flush();
    }

    /** A record of the norm: 162 characters and the line end. */
    private static void record(PrintWriter w, String text) {
	// Every record is padded or cut to 162 characters and ends with CR LF, whatever the platform.
	w.print(field(text, 162));
	w.print("\r\n");
    }

    /** The text, cut or filled with blanks to the length. */
    private static String field(String text, int length) {
	String t = text == null ? "" : text.trim();
	// For example field("ABC", 5) gives "ABC  " and field("ABCDEF", 5) gives "ABCDE"; null gives
	// only blanks.
	return t.length() >= length ? t.substring(0, length) : t + blank(length - t.length());
    }

    private static String blank(int length) {
	return " ".repeat(length);
    }

    /** A number right-aligned with zeros, as its last digits when longer. */
    private static String number(Object value, int length) {
	String t = value == null ? "" : value.toString().trim();
	// For example number(7, 4) gives "0007" and number(12345, 3) keeps the last digits, "345";
	// null gives all zeros.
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
