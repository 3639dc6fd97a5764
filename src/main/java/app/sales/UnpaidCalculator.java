package app.sales;

import bd4.jdbc.SQLQuery;

/**
 * How a pending collection (COBROS) stands when it came back unpaid: a collection with IMPAGADO
 * set is "Impagado", or "Gastos impagado" when it charges the expenses of the unpaid bill
 * (IMPAGASTO); a collection that is not unpaid gives null, as the collections report shows them.
 */
public final class UnpaidCalculator {

    private UnpaidCalculator() {
    }

    /** The unpaid state of the query's current row, which selects IMPAGADO and IMPAGASTO. */
    public static String describe(SQLQuery collection) {
	if (collection.get("IMPAGADO") == null)
	    return null;
	return collection.getBoolean("IMPAGASTO") ? "Gastos impagado" : "Impagado";
    }
}
