package app.sales;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import bd4.jdbc.Procedure;
import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;
import lib.util.Errors;
import lib.util.MailSession;
import lib.util.SmtpMailer;
import lib.util.XArray;
import lib.util.XDate;

/**
 * IVA_347_MAIL: los envíos por e-mail a cada sujeto pasivo de sus operaciones del año declaradas en el 347
 * (Mail347SendTask). Con el año, el tipo (R clientes, por el IVA repercutido; S proveedores y acreedores, por
 * el soportado) y el efectivo (null sin él; F según la forma de pago de la factura; C según los cobros o pagos
 * en metálico), prepara el envío (IVA347MAIL) con los sujetos de más de 3.005,06 euros en el año o de más de
 * 6.000 en metálico (IVA347MAILSUJ) y les envía el mensaje; con el código de un envío, manda los mensajes
 * pendientes (sin el efectivo, que el envío no guarda). Da una fila de texto por mensaje; una llamada con null
 * da después el código del envío (CODIGO). Los mensajes salen con la configuración de e-mail de PARCYP.
 */
public class Vat347Mailer extends Procedure {

    private static final BigDecimal LIMIT = new BigDecimal("3005.06"), CASH_LIMIT = new BigDecimal("6000.00");
    private static final SQLRowType MESSAGE_TYPE = new SQLRowType(), CODE_TYPE = new SQLRowType();
    static {
	MESSAGE_TYPE.add("MENSAJE", Types.CHAR);
	CODE_TYPE.add("CODIGO", Types.INTEGER);
    }
    private final ArrayDeque<SQLRow> rows = new ArrayDeque<>();
    private Integer mailing;

    /** Lo declarado de un sujeto: su nombre, su contacto, lo de cada trimestre y lo cobrado o pagado en metálico. */
    private static class Subject {
	String name, type;
	Integer code;
	final BigDecimal[] quarters = { Amounts.ZERO, Amounts.ZERO, Amounts.ZERO, Amounts.ZERO };
	BigDecimal cash = Amounts.ZERO;

	BigDecimal total() {
	    return quarters[0].add(quarters[1]).add(quarters[2]).add(quarters[3]);
	}
    }

    @Override
    public SQLRowType getRowType(XArray v) {
	return v.get(0) == null ? CODE_TYPE : MESSAGE_TYPE;
    }

    @Override
    public void execute(XArray v) throws SQLException {
	rows.clear();
	XArray o = (XArray) v.get(0);
	if (o == null) {
	    SQLRow row = createRow(CODE_TYPE);
	    row.set(1, mailing);
	    rows.add(row);
	    return;
	}
	Integer year;
	String type, cash = null;
	Map<String, Subject> subjects;
	if (o.size() == 1) {
	    mailing = (Integer) o.get(0);
	    try (PreparedStatement st = prepare("SELECT ANYO,TIPOIVA FROM IVA347MAIL WHERE CODIGO=?")) {
		st.setObject(1, mailing);
		ResultSet rs = st.executeQuery();
		if (!rs.next()) throw new SQLException("No existe el envío " + mailing + ".");
		year = rs.getInt(1);
		type = rs.getString(2);
	    }
	    subjects = subjects(year, type, null);
	} else {
	    year = Integer.valueOf(String.valueOf(o.get(0)).trim());
	    type = (String) o.get(1);
	    cash = (String) o.get(2);
	    subjects = subjects(year, type, cash);
	    prepareMailing(year, type, subjects);
	}
	send(year, cash, subjects);
    }

    @Override
    public SQLRow nextRow() {
	return rows.poll();
    }

    /** Los sujetos del año y el tipo, por su NIF, con sus operaciones del libro de IVA (INF_IVA). */
    private Map<String, Subject> subjects(Integer year, String type, String cash) throws SQLException {
	String book = "S".equals(type) ? "IVASOP" : "IVAREP";
	Map<String, Subject> subjects = new TreeMap<>();
	Map<String, Subject> byContact = new HashMap<>();
	Map<Object, Boolean> cashMethods = new HashMap<>();
	VatBookQuery records = new VatBookQuery();
	try (PreparedStatement method = prepare("SELECT TIPO FROM FORMASPAGO WHERE CODIGO=?")) {
	    records.attach(this);
	    records.execute(XArray.valueOf(book, new XDate(year * 10000 + 101), new XDate(year * 10000 + 1231), "FECHAREG", null,
		    null, null));
	    for (SQLRow r; (r = records.nextRow()) != null;) {
		if (r.get("NUMERO") == null || r.getBoolean("IVANUL") || r.getString("DNICIF") == null) continue;
		Subject s = subjects.computeIfAbsent(r.getString("DNICIF").trim(), k -> new Subject());
		s.name = r.getString("NOMBRE");
		s.type = r.getString("CONTIP");
		s.code = r.getInteger("CONCOD");
		byContact.put(s.type + s.code, s);
		BigDecimal total = r.getBigDecimal("TOTAL");
		int quarter = (r.getDate("FECHA").getMes() - 1) / 3;
		s.quarters[quarter] = s.quarters[quarter].add(total);
		if ("F".equals(cash) && r.get("FORMAPAGO") != null && cashMethods.computeIfAbsent(r.get("FORMAPAGO"), m -> {
		    try {
			method.setObject(1, m);
			ResultSet rs = method.executeQuery();
			return rs.next() && rs.getInt(1) == 5;
		    } catch (SQLException e) {
			throw Errors.unchecked(e);
		    }
		})) s.cash = s.cash.add(total);
	    }
	} finally {
	    closeQuietly(records);
	}
	if ("C".equals(cash)) {
	    String sql = "S".equals(type) ? "SELECT CONTIP,CONCOD,IMPORTE,CAMBIO FROM PAGOS,FORMASPAGO F"
		    : "SELECT 'C',CLIENTE,IMPORTE,CAMBIO FROM COBROS,FORMASPAGO F";
	    try (PreparedStatement st = prepare(sql + " WHERE FORMAPAGO=F.CODIGO AND F.TIPO=5 AND SITUACION='1'"
		    + " AND FECHAPAG>=? AND FECHAPAG<=?")) {
		st.setObject(1, new XDate(year * 10000 + 101));
		st.setObject(2, new XDate(year * 10000 + 1231));
		ResultSet rs = st.executeQuery();
		while (rs.next()) {
		    Subject s = byContact.get(rs.getString(1) + rs.getInt(2));
		    BigDecimal rate = rs.getBigDecimal(4) == null ? BigDecimal.ONE : rs.getBigDecimal(4);
		    if (s != null) s.cash = s.cash.add(Amounts.round(rs.getBigDecimal(3).multiply(rate)));
		}
	    }
	}
	subjects.values().removeIf(s -> s.total().compareTo(LIMIT) <= 0 && s.cash.compareTo(CASH_LIMIT) <= 0);
	return subjects;
    }

    /** El envío y sus destinatarios, con el e-mail de su contacto, sin enviar. */
    private void prepareMailing(Integer year, String type, Map<String, Subject> subjects) throws SQLException {
	try (PreparedStatement insert = prepareInsert("IVA347MAIL", "FECHA", "ANYO", "TIPOIVA", "INDEX", "CODIGO");
	     PreparedStatement recipient = prepareInsert("IVA347MAILSUJ", "CODIGO", "DNICIF", "NOMBRE", "EMAIL", "ENVIADO");
	     PreparedStatement email = prepare("SELECT EMAIL FROM CONTACTOS WHERE TIPO=? AND CODIGO=?")) {
	    insert.setObject(1, new XDate());
	    insert.setObject(2, year);
	    insert.setObject(3, type);
	    mailing = insert.executeUpdate();
	    for (Map.Entry<String, Subject> s : subjects.entrySet()) {
		email.setObject(1, s.getValue().type);
		email.setObject(2, s.getValue().code);
		ResultSet rs = email.executeQuery();
		Object[] values = { mailing, s.getKey(), s.getValue().name, rs.next() ? rs.getString(1) : null, false };
		for (int i = 0; i < values.length; i++) recipient.setObject(i + 1, values[i]);
		recipient.executeUpdate();
	    }
	}
	commit();
    }

    /** Envía a cada destinatario pendiente del envío sus operaciones; cada envío hecho queda marcado. */
    private void send(Integer year, String cash, Map<String, Subject> subjects) throws SQLException {
	SmtpMailer mailer;
	try (PreparedStatement st = prepare("SELECT MAILSMTP,MAILPORT,MAILUSER,MAILPASS,MAILSECUR,MAILTRUST,MAILFROM,MAILBCC"
		+ " FROM PARCYP WHERE CODIGO=1")) {
	    ResultSet rs = st.executeQuery();
	    if (!rs.next()) throw new SQLException("No se ha podido leer la configuración.");
	    mailer = new SmtpMailer(rs.getString(1), (Integer) rs.getObject(2), rs.getString(3), rs.getBytes(4), rs.getString(5),
		    rs.getBoolean(6), rs.getString(7), rs.getString(8));
	    mailer.validate();
	} catch (IOException e) {
	    throw Errors.toSQLException(e);
	}
	DecimalFormatter amount = new DecimalFormatter(12, 2);
	amount.setDecimalComma(true);
	try (MailSession session = mailer.connect();
	     PreparedStatement pending = prepare("SELECT DNICIF,NOMBRE,EMAIL FROM IVA347MAILSUJ WHERE CODIGO=? AND ENVIADO=FALSE");
	     PreparedStatement sent = prepare("UPDATE IVA347MAILSUJ SET ENVIADO=TRUE WHERE CODIGO=? AND DNICIF=?")) {
	    pending.setObject(1, mailing);
	    ResultSet rs = pending.executeQuery();
	    while (rs.next()) {
		String nif = rs.getString(1).trim(), name = rs.getString(2), email = rs.getString(3);
		Subject s = subjects.get(nif);
		try {
		    if (email == null) throw new SQLException("No se ha definido el e-mail.");
		    if (s == null) throw new SQLException("No tiene operaciones que declarar.");
		    StringBuilder text = new StringBuilder("Operaciones con terceras personas (modelo 347) del año " + year
			    + "\n\nNIF: " + nif + "\nNombre: " + name + "\n");
		    for (int q = 0; q < 4; q++) text.append("\n").append(q + 1).append("º trimestre: ").append(amount.format(s.quarters[q]));
		    text.append("\nTotal anual: ").append(amount.format(s.total())).append("\n");
		    if (cash != null) text.append("Importe percibido en metálico: ").append(amount.format(s.cash)).append("\n");
		    session.send(email, "Modelo 347 del año " + year, text.toString());
		    sent.setObject(1, mailing);
		    sent.setObject(2, rs.getString(1));
		    sent.executeUpdate();
		    commit();
		    message("Enviado a " + name.trim() + " (" + email.trim() + ").");
		} catch (Exception e) {
		    message("No se ha enviado a " + name.trim() + ": " + Errors.describe(e));
		}
	    }
	} catch (IOException e) {
	    throw Errors.toSQLException(e);
	}
    }

    private void message(String text) {
	SQLRow row = createRow(MESSAGE_TYPE);
	row.set(1, text);
	rows.add(row);
    }
}
