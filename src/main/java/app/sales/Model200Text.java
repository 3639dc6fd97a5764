package app.sales;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import bd4.jdbc.Procedure;
import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;
import lib.util.XArray;
import lib.util.XDate;

/**
 * MODELO_200 (balance type, company, from, to), the text of the corporate tax form's XML file that
 * Model200XmlExport writes after its declaration (TEXTO): the balance sheet and the profit and loss of
 * the year's layouts (balances 6 and 7), their epigraphs with the figures of INF_BALANCE between the dates
 * given; the abbreviated type (1) gives the epigraphs of the first level, PYMES (3) every one.
 */
public class Model200Text extends Procedure {

    private static final SQLRowType TEXT = new SQLRowType();
    static {
	TEXT.add("TEXTO", Types.CHAR);
    }
    private SQLRow result;

    public Model200Text() {
	setRowType(TEXT);
    }

    @Override
    public void execute(XArray args) throws SQLException {
	boolean abbreviated = Integer.valueOf(1).equals(args.get(0));
	XDate from = XDate.get(args.get(2)), to = XDate.get(args.get(3));
	StringBuilder xml = new StringBuilder("<Modelo200 empresa=\"").append(args.get(1)).append("\" tipo=\"")
		.append(abbreviated ? "Abreviado" : "PYMES").append("\" desde=\"").append(from.getYMD()).append("\" hasta=\"")
		.append(to.getYMD()).append("\">");
	try (PreparedStatement names = prepare("SELECT NOMBRE FROM BALANCES WHERE CODIGO=?");
	     MonthlyBalanceQuery figures = new MonthlyBalanceQuery()) {
	    figures.attach(this);
	    for (int balance = 6; balance <= 7; balance++) {
		names.setObject(1, balance);
		ResultSet name = names.executeQuery();
		xml.append("<Balance codigo=\"").append(balance).append("\" nombre=\"").append(escape(name.next() ? name.getString(1) : ""))
			.append("\">");
		figures.select(balance, null, from, to, null, false, false, false, false);
		boolean group = false;
		for (SQLRow rs = figures.next(); rs != null; rs = figures.next()) {
		    String code = rs.getString("CODIGO");
		    if ("G".equals(rs.getString("TIPO"))) {
			xml.append(group ? "</Grupo>" : "").append("<Grupo nombre=\"").append(escape(rs.getString("NOMBRE"))).append("\">");
			group = true;
		    } else if (!abbreviated || code.indexOf('.') < 0) {
			BigDecimal amount = rs.getBigDecimal("SALDO");
			xml.append("<Epigrafe codigo=\"").append(escape(code)).append("\" nombre=\"").append(escape(rs.getString("NOMBRE")))
				.append("\" importe=\"").append(amount.setScale(2).toPlainString()).append("\"/>");
		    }
		}
		xml.append(group ? "</Grupo>" : "").append("</Balance>");
	    }
	}
	result = createRow(TEXT);
	result.set("TEXTO", xml.append("</Modelo200>").toString());
    }

    private static String escape(String text) {
	return text == null ? "" : text.trim().replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }

    @Override
    public SQLRow nextRow() {
	SQLRow row = result;
	result = null;
	return row;
    }
}
