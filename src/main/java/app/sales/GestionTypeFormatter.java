package app.sales;

import bd4.jdbc.SQLQuery;

/**
 * The kind of manager that collects a receipt (GESTIPO of COBROS), as the listings print it: the
 * cash desk when there is none, a bank (B), a collector (R) or a cash on delivery (A); a short
 * column takes its first three letters.
 */
public class GestionTypeFormatter {

    public static String format(SQLQuery query, boolean abbreviated) {
	Object type = query.get("GESTIPO");
	String text = type == null ? "Caja" : switch (type.toString().trim()) {
	    case "B" -> "Banco";
	    case "R" -> "Cobrador";
	    case "A" -> "Reembolso";
	    default -> "?????????";
	};
	return abbreviated ? text.substring(0, 3) : text;
    }
}
