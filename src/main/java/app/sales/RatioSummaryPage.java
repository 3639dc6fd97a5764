/*
 * Computes every chosen ratio up front in the constructor, and afterwards only pages through the
 * results. For each code it reads the ratio and binds each epigraph name from RATIOSEPI to an
 * amount. The amounts come from a per-balance cache that balance fills. It then evaluates the
 * formula with Formula, a small recursive-descent parser over BigDecimal. getPage prints the
 * stored rows in order, and next carries its place across calls.
 */
package app.sales;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The pages of the ratios' summary (RatioSummaryReport): each ratio chosen in its dialog, with its name, its
 * formula (RATIOS) and its value between the dates. The formula names the epigraphs of the year's balances
 * (RATIOSEPI), each worth its amount of those dates (INF_BALANCE); one of the prior year (ANTERIOR) is worth
 * nothing, that year being another database. A ratio that divides by zero has no value.
 */
class RatioSummaryPage extends ReportSection2 {

    private final TableBuilder table;
    /**
     * Each entry holds the code, name, formula and value, in the order of the table's columns.
     */
    private final List<Object[]> ratios = new ArrayList<>();
    private int next;

    RatioSummaryPage(RatioSummaryReport report, Rectangle area, Connection connection, DataRow params) throws SQLException {
	super(area);
	table = new TableBuilder(getArea(), FontStyle.NORMAL);
	table.addColumn("CODIGO", "Ratio", new IntColumnFormat(4));
	table.addGap();
	table.addColumn("NOMBRE", "Nombre", new TextFormat("X".repeat(40)));
	table.addGap();
	table.addColumn("FORMULA", "Fórmula", new TextFormat("X".repeat(30)));
	table.addGap();
	table.addColumn("VALOR", "Valor", new DecimalFormatter(12, 2));
	table.endGroup();
	// Cache shared by all ratios. Key balance|group|epigraph holds a SALDO, and key balance| marks
	// a balance already run, so INF_BALANCE runs once per balance.
	Map<String, BigDecimal> amounts = new HashMap<>();
	try (PreparedStatement ratio = connection.prepareStatement("SELECT CODIGO,NOMBRE,FORMULA FROM RATIOS WHERE CODIGO=?");
		PreparedStatement uses = connection.prepareStatement("SELECT CODIGO,BALANCE,GRUPO,EPIGRAFE,ANTERIOR FROM RATIOSEPI WHERE RATIO=?")) {
	    for (Object code : report.dialog3.collectRatioCodes()) {
		// A code given as text is trimmed and turned into an Integer. A code with no RATIOS row is
		// skipped.
		ratio.setObject(1, code instanceof String s ? Integer.valueOf(s.trim()) : code);
		ResultSet r = ratio.executeQuery();
		if (!r.next()) continue;
		Map<String, BigDecimal> names = new HashMap<>();
		uses.setObject(1, r.getObject(1));
		ResultSet u = uses.executeQuery();
		while (u.next()) {
		    if (!amounts.containsKey(u.getInt(2) + "|")) balance(connection, u.getInt(2), params, amounts);
		    BigDecimal amount = amounts.get(u.getInt(2) + "|" + u.getString(3).trim() + "|" + u.getString(4).trim());
		    // A prior-year use, or an epigraph the balance did not return, counts as zero. A name
		    // repeated in RATIOSEPI keeps its last amount.
		    names.put(u.getString(1).trim(), u.getBoolean(5) || amount == null ? Amounts.ZERO : amount);
		}
		BigDecimal value;
		try {
		    value = new Formula(r.getString(3), names).value();
		} catch (ArithmeticException e) {
		    value = null;
		}
		ratios.add(new Object[] { r.getObject(1), r.getString(2), r.getString(3), value });
	    }
	}
    }

    /** The amounts of a balance's epigraphs between the dates, by balance, group and epigraph. */
    private static void balance(Connection connection, int balance, DataRow params, Map<String, BigDecimal> amounts)
	    throws SQLException {
	amounts.put(balance + "|", null);
	try (PreparedStatement call = connection.prepareStatement("CALL INF_BALANCE (?,?,?,?,?,?,?,?)")) {
	    Object[] values = { balance, null, params.getValue("FECHAINI"), params.getValue("FECHAFIN"), null, false, false, false };
	    for (int i = 0; i < values.length; i++) call.setObject(i + 1, values[i]);
	    ResultSet rows = call.executeQuery();
	    // Groups are numbered by counting G rows. For example, rows G, E A, G, E C of balance 6
	    // give the keys 6|1|A and 6|2|C, matching RATIOSEPI's GRUPO and EPIGRAFE.
	    int group = 0;
	    while (rows.next())
		if ("G".equals(rows.getString("TIPO"))) group++;
		else if ("E".equals(rows.getString("TIPO")))
		    amounts.put(balance + "|" + group + "|" + rows.getString("CODIGO").trim(), rows.getBigDecimal("SALDO"));
	}
    }

    @Override
    public ReportPage getPage(int page) {
	// Returns null once every stored row has been printed, which ends the report. An empty list
	// gives no page at all.
	if (next >= ratios.size()) return null;
	ReportPage p = newPage();
	TableBuilder lines = new TableBuilder(table);
	p.add(lines);
	while (next < ratios.size() && lines.remainingLines() >= 1) {
	    Object[] ratio = ratios.get(next++);
	    for (int i = 0; i < 4; i++) lines.setValue(new String[] { "CODIGO", "NOMBRE", "FORMULA", "VALOR" }[i], ratio[i]);
	    lines.newLine();
	}
	return p;
    }

    /** A ratio's formula: numbers and names joined by + - * / and parentheses. */
    private static final class Formula {
	private final String text;
	private final Map<String, BigDecimal> names;
	private int at;

	Formula(String text, Map<String, BigDecimal> names) {
	    this.text = text.replace(" ", "");
	    this.names = names;
	}

	BigDecimal value() {
	    BigDecimal value = sum();
	    // Text left after the outermost sum, such as a stray closing parenthesis, makes the
	    // formula invalid.
	    if (at < text.length()) throw new IllegalArgumentException("Fórmula incorrecta: " + text);
	    return value;
	}

	/**
	 * sum handles + and -, product handles * and /, and factor handles signs, parentheses and
	 * tokens. So * and / bind tighter, and each level is left-associative. For example, ac/pc with
	 * ac 300 and pc 200 gives 1.500000.
	 */
	private BigDecimal sum() {
	    BigDecimal value = product();
	    while (at < text.length() && (text.charAt(at) == '+' || text.charAt(at) == '-'))
		value = text.charAt(at++) == '+' ? value.add(product()) : value.subtract(product());
	    return value;
	}

	private BigDecimal product() {
	    BigDecimal value = factor();
	    while (at < text.length() && (text.charAt(at) == '*' || text.charAt(at) == '/'))
		value = text.charAt(at++) == '*' ? value.multiply(factor()) : value.divide(factor(), 6, RoundingMode.HALF_UP);
	    return value;
	}

	private BigDecimal factor() {
	    // A leading minus negates the next factor, so -(a) and --2 both parse.
	    if (at < text.length() && text.charAt(at) == '-') {
		at++;
		return factor().negate();
	    }
	    if (at < text.length() && text.charAt(at) == '(') {
		at++;
		BigDecimal value = sum();
		if (at >= text.length() || text.charAt(at++) != ')') throw new IllegalArgumentException("Fórmula incorrecta: " + text);
		return value;
	    }
	    int start = at;
	    while (at < text.length() && (Character.isLetterOrDigit(text.charAt(at)) || text.charAt(at) == '.' || text.charAt(at) == '_'))
		at++;
	    String token = text.substring(start, at);
	    if (token.isEmpty()) throw new IllegalArgumentException("Fórmula incorrecta: " + text);
	    // A token starting with a digit is a literal such as 1.5. Any other token is looked up in
	    // the ratio's names.
	    if (Character.isDigit(token.charAt(0))) return new BigDecimal(token);
	    BigDecimal value = names.get(token);
	    if (value == null) throw new IllegalArgumentException("La fórmula " + text + " usa '" + token + "', que el ratio no define.");
	    return value;
	}
    }
}
