package app.sales;

import bd4.jdbc.Procedure;
import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.GregorianCalendar;
import java.util.Iterator;

import lib.util.XArray;
import lib.util.XDate;

/**
 * Reads one amortization card as the amortization procedures use it: the card (AMORTIZ), its
 * current data (the AMORDAT row of the latest FECHAINI), its type (AMORTIP: name and accounts) and
 * the name of its method (AMORMET), with the figures derived from them:
 * <ul>
 * <li>BASE, the amortizable base: COSTEINI less RESIDUAL;</li>
 * <li>PENDIENTE, what is left to amortize: BASE plus ACUMIMP (amortized before the current data)
 * less ACUMULADA;</li>
 * <li>COEFX, the yearly linear percentage: COEF, or 100 / VIDAUTIL when only the life is given;</li>
 * <li>FECHAPFIN, the planned end: see {@link #amortizationEndDate(XDate, BigDecimal)}.</li>
 * </ul>
 * Called as a procedure with (type, code), or with {@link #load(Integer, Integer)}; the row is then
 * read with {@link #nextRow()}.
 */
public class AssetLoader extends Procedure {

    private static final SQLRowType ROW_TYPE = new SQLRowType();
    private final SQLRow row = createRow(ROW_TYPE);
    private PreparedStatement cardStatement;
    private PreparedStatement dataStatement;
    private PreparedStatement typeStatement;
    private PreparedStatement methodStatement;
    private boolean loaded;

    static {
	ROW_TYPE.add("TIPO", Types.INTEGER);
	ROW_TYPE.add("CODIGO", Types.INTEGER);
	ROW_TYPE.add("NOMBRE", Types.CHAR);
	ROW_TYPE.add("FECHAADQ", Types.DATE);
	ROW_TYPE.add("FECHAFIN", Types.DATE);
	ROW_TYPE.add("FECHABAJ", Types.DATE);
	ROW_TYPE.add("MOTIVOBAJ", Types.CHAR);
	ROW_TYPE.add("ACUMULADA", Types.DECIMAL);
	ROW_TYPE.add("FECHAINI", Types.DATE);
	ROW_TYPE.add("METODO", Types.INTEGER);
	ROW_TYPE.add("COSTEINI", Types.DECIMAL);
	ROW_TYPE.add("RESIDUAL", Types.DECIMAL);
	ROW_TYPE.add("ACUMIMP", Types.DECIMAL);
	ROW_TYPE.add("COEF", Types.DECIMAL);
	ROW_TYPE.add("VIDAUTIL", Types.DECIMAL);
	ROW_TYPE.add("PORCENT", Types.DECIMAL);
	ROW_TYPE.add("FACTOR", Types.DECIMAL);
	ROW_TYPE.add("T_NOMBRE", Types.CHAR);
	ROW_TYPE.add("CUAMACU", Types.CHAR);
	ROW_TYPE.add("CUDOTAC", Types.CHAR);
	ROW_TYPE.add("M_NOMBRE", Types.CHAR);
	ROW_TYPE.add("BASE", Types.DECIMAL);
	ROW_TYPE.add("PENDIENTE", Types.DECIMAL);
	ROW_TYPE.add("COEFX", Types.DECIMAL);
	ROW_TYPE.add("FECHAPFIN", Types.DATE);
    }

    /** (type, code): loads that card. */
    @Override
    public void execute(XArray args) throws SQLException {
	Iterator<Object> it = args.iterator();
	Integer type = (Integer) it.next();
	Integer code = (Integer) it.next();
	load(type, code);
    }

    /** Reads the card of that type and code; it fails when the card or its data are missing. */
    public void load(Integer type, Integer code) throws SQLException {
	loaded = false;
	if (cardStatement == null) {
	    cardStatement = prepare("SELECT NOMBRE,FECHAADQ,FECHAFIN,FECHABAJ,MOTIVOBAJ,ACUMULADA FROM AMORTIZ"
		    + " WHERE TIPO=? AND CODIGO=?");
	    // The current data are the first of the card's rows backwards, those of the latest start.
	    dataStatement = prepare("SELECT FECHAINI,METODO,COSTEINI,RESIDUAL,ACUMIMP,COEF,VIDAUTIL,PORCENT,FACTOR"
		    + " FROM AMORDAT ORDER BY TIPO DESC,CODIGO DESC,FECHAINI DESC INDEX TIPO=?,CODIGO=?");
	    dataStatement.setFetchSize(1);
	    typeStatement = prepare("SELECT NOMBRE,CUAMACU,CUDOTAC FROM AMORTIP WHERE CODIGO=?");
	    methodStatement = prepare("SELECT NOMBRE FROM AMORMET WHERE CODIGO=?");
	}
	row.setNulls();
	row.set("TIPO", type);
	row.set("CODIGO", code);
	cardStatement.setObject(1, type);
	cardStatement.setObject(2, code);
	try (ResultSet rs = cardStatement.executeQuery()) {
	    if (!rs.next())
		throw new SQLException("No existe la ficha de amortización " + type + " : " + code + ".");
	    for (String column : new String[] {"NOMBRE", "FECHAADQ", "FECHAFIN", "FECHABAJ", "MOTIVOBAJ", "ACUMULADA"})
		row.set(column, rs);
	}
	dataStatement.setObject(1, type);
	dataStatement.setObject(2, code);
	try (ResultSet rs = dataStatement.executeQuery()) {
	    if (!rs.next())
		throw new SQLException("La ficha de amortización " + type + " : " + code + " no tiene datos.");
	    for (String column : new String[] {"FECHAINI", "METODO", "COSTEINI", "RESIDUAL", "ACUMIMP", "COEF", "VIDAUTIL",
		    "PORCENT", "FACTOR"})
		row.set(column, rs);
	}
	typeStatement.setObject(1, type);
	try (ResultSet rs = typeStatement.executeQuery()) {
	    if (rs.next()) {
		row.set("T_NOMBRE", rs, "NOMBRE");
		row.set("CUAMACU", rs);
		row.set("CUDOTAC", rs);
	    }
	}
	methodStatement.setObject(1, row.get("METODO"));
	try (ResultSet rs = methodStatement.executeQuery()) {
	    if (rs.next())
		row.set("M_NOMBRE", rs, "NOMBRE");
	}
	BigDecimal base = amount("COSTEINI").subtract(amount("RESIDUAL"));
	row.set("BASE", base);
	row.set("PENDIENTE", base.add(amount("ACUMIMP")).subtract(amount("ACUMULADA")));
	BigDecimal coefficient = row.getBigDecimal("COEF");
	BigDecimal life = row.getBigDecimal("VIDAUTIL");
	if ((coefficient == null || coefficient.signum() == 0) && life != null && life.signum() > 0)
	    coefficient = Amounts.HUNDRED.divide(life, 2, RoundingMode.HALF_UP);
	row.set("COEFX", coefficient);
	row.set("FECHAPFIN", amortizationEndDate(row.getDate("FECHAINI"), coefficient));
	loaded = true;
    }

    /** The loaded card, once; null until the next load. */
    @Override
    public SQLRow nextRow() {
	if (!loaded)
	    return null;
	loaded = false;
	return row;
    }

    /**
     * The last day of an amortization that starts on start at a yearly percentage: 100 / percentage
     * years later, the part of a year counted in days of 365, less one day. With no percentage it
     * never ends within reach: the last day of the year 9999.
     */
    public static XDate amortizationEndDate(XDate start, BigDecimal percentage) {
	if (start == null)
	    return null;
	if (percentage == null || percentage.signum() <= 0)
	    return new XDate(99991231);
	BigDecimal years = Amounts.HUNDRED.divide(percentage, 6, RoundingMode.HALF_UP);
	int whole = years.intValue();
	int days = years.subtract(BigDecimal.valueOf(whole)).multiply(BigDecimal.valueOf(365)).setScale(0, RoundingMode.HALF_UP)
		.intValue();
	GregorianCalendar calendar = new GregorianCalendar();
	calendar.setTime(start);
	calendar.add(GregorianCalendar.YEAR, whole);
	calendar.add(GregorianCalendar.DATE, days - 1);
	return new XDate(calendar);
    }

    private BigDecimal amount(String column) {
	BigDecimal value = row.getBigDecimal(column);
	return value == null ? BigDecimal.ZERO : value;
    }

    @Override
    public void close() {
	closeQuietly(cardStatement);
	cardStatement = null;
	closeQuietly(dataStatement);
	dataStatement = null;
	closeQuietly(typeStatement);
	typeStatement = null;
	closeQuietly(methodStatement);
	methodStatement = null;
    }
}
