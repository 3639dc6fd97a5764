package app.sales;

import bd4.jdbc.Procedure;
import bd4.jdbc.SQLQuery;

import java.math.BigDecimal;
import java.math.RoundingMode;

import lib.util.XDate;

/**
 * The cash-basis VAT (criterio de caja) of the VAT books: the payments of the received invoices
 * (PAGOS linked to their IVASOP invoice by PAGOSIVA) made in a period. Each payment brings into
 * the books the share of its invoice's bases and quotas that it pays.
 */
class IvaCalculator implements AutoCloseable {

    private Procedure owner;
    private SQLQuery query;
    private XDate till;

    /** The procedure whose connection reads the payments. */
    void attach(Procedure owner) {
	this.owner = owner;
    }

    /** Gets ready for the payments up to the date given. */
    void load(XDate till) {
	this.till = till;
	if (query != null) return;
	StringBuilder sb = new StringBuilder("SELECT CODIGO,FECHAPAG,IMPORTE,S.TIPOFAC,S.TIPOREG,I.CAMBIO,I.BASEEX,I.GASTOSF");
	for (int i = 1; i <= 5; i++)
	    sb.append(",I.IVABIM" + i + ",I.IVAPOR" + i + ",I.IVAIMP" + i + ",I.RECBIM" + i + ",I.RECIMP" + i);
	sb.append(" FROM PAGOS,PAGOSIVA X,IVASOP I,IVASSOP S");
	sb.append(" WHERE CODIGO=X.PAGO AND X.ANYO=I.ANYO AND X.SERIE=I.SERIE AND X.NUMERO=I.NUMERO AND I.SERIE=S.CODIGO");
	sb.append(" AND FECHAPAG>? AND FECHAPAG<? ORDER BY FECHAPAG,CODIGO");
	query = owner.createQuery(sb.toString());
    }

    /** The payments dated strictly between the two dates (the end no later than the one loaded). */
    SQLQuery entries(XDate from, XDate till) {
	query.set(1, from);
	query.set(2, this.till.compareTo(till) < 0 ? this.till : till);
	query.run();
	return query;
    }

    /** The total of the invoice of the current payment, which its amount pays a part of. */
    BigDecimal share(SQLQuery entry) {
	BigDecimal total = entry.getBigDecimal("I.BASEEX").add(entry.getBigDecimal("I.GASTOSF"));
	for (int i = 1; i <= 5; i++)
	    total = total.add(entry.getBigDecimal("I.IVABIM" + i)).add(entry.getBigDecimal("I.IVAIMP" + i))
		    .add(entry.getBigDecimal("I.RECIMP" + i));
	return total;
    }

    /** The part of the amount of the invoice that the payment brings: amount × paid / total. */
    BigDecimal apportion(BigDecimal paid, BigDecimal total, BigDecimal amount) {
	return amount.multiply(paid).divide(total, 2, RoundingMode.HALF_UP);
    }

    @Override
    public void close() {
	if (query != null) query.close();
	query = null;
    }
}
