package app.sales;

import bd4.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Listado de cobros (INF_COBROSLISTADO): one row per collection of COBROS that meets the options of
 * PaymentListingOptions, printed by PaymentListing. It also gives the kind of manager that
 * collects a receipt (GESTIPO), as the listings print it.
 */
public class GestionTypeFormatter extends ReportJob {

    final AccountingParams context;
    final TypeFilter typeFilter;

    public GestionTypeFormatter(AppContext2 owner, AccountingParams context) {
	super(owner, "Listado de cobros");
	this.context = context;
	typeFilter = new TypeFilter(owner);
	typeFilter.setTypeCount(7);
	typeFilter.setTable("TIPOSCLI");
	// The options window registers itself as this job's window.
	new PaymentListingOptions(this);
    }

    @Override
    public ReportSection2 createPrintable(Rectangle area, Connection conn, DataRow params) throws SQLException {
	return new PaymentListing(this, area, conn, params);
    }

    /** The collections of the options, by client or by due date (ORDENACION "F"). */
    static SQLQuery buildQuery(GestionTypeFormatter owner, Connection conn, DataRow params) {
	StringBuilder sql = new StringBuilder("SELECT CODIGO,SITUACION,IMPAGADO,CLIENTE,C.NOMBREF,C.DNICIF,"
		+ "FECHAVEN,DOCUMENTO,FECHADOC,FECHAPAG,F.NOMBRE,GESTIPO,TG.NOMBREF,R.CODIGO,R.TIPO,CAMBIO,IMPORTE,OBSERV"
		+ " FROM COBROS,CLIENTES L,CONTACTOS C,FORMASPAGO F,CONTACTOS TG,COBROSREM CR,REMESAS R");
	ArrayList<Object> values = new ArrayList<>();
	boolean vatDates = params.getValue("FIVAINI") != null || params.getValue("FIVAFIN") != null;
	if (vatDates) sql.append(",COBROSIVA I,IVAREP V");
	if (owner.typeFilter.getSelection() != null) {
	    sql.append(",TIPOS_COMPROBAR ('CLITIPOS','CLIENTE',CLIENTE,?,?)");
	    values.add(owner.typeFilter.getMode());
	    values.add(owner.typeFilter.getSelection());
	}
	sql.append(" WHERE CLIENTE=L.CODIGO AND L.TIPO=C.TIPO AND L.CODIGO=C.CODIGO AND FORMAPAGO*=F.CODIGO"
		+ " AND GESTIPO*=TG.TIPO AND GESCODIGO*=TG.CODIGO AND CODIGO*=CR.COBRO AND CR.REMESA=R.CODIGO");
	if (vatDates) sql.append(" AND CODIGO=I.COBRO AND I.ANYO=V.ANYO AND I.SERIE=V.SERIE AND I.NUMERO=V.NUMERO");
	if (owner.typeFilter.getSelection() != null) sql.append(" AND TIPOS_COMPROBAR");
	where(sql, values, "CLIENTE=?", params.getValue("CLIENTE"));
	where(sql, values, "L.REPRESENTANTE=?", params.getValue("REPRESENTANTE"));
	where(sql, values, "FECHAVEN>=?", params.getValue("FVENINI"));
	where(sql, values, "FECHAVEN<=?", params.getValue("FVENFIN"));
	where(sql, values, "FECHADOC>=?", params.getValue("FDOCINI"));
	where(sql, values, "FECHADOC<=?", params.getValue("FDOCFIN"));
	where(sql, values, "FECHAPAG>=?", params.getValue("FPAGINI"));
	where(sql, values, "FECHAPAG<=?", params.getValue("FPAGFIN"));
	where(sql, values, "V.FECHAREG>=?", params.getValue("FIVAINI"));
	where(sql, values, "V.FECHAREG<=?", params.getValue("FIVAFIN"));
	where(sql, values, "IMPORTE>=?", params.getValue("IMPORTEINI"));
	where(sql, values, "IMPORTE<=?", params.getValue("IMPORTEFIN"));
	// With no situation checked every collection is listed.
	ArrayList<String> any = new ArrayList<>();
	if (params.getBoolean("PENDIENTE")) any.add("SITUACION='0' AND IMPAGADO=NULL");
	if (params.getBoolean("IMPAGADO")) any.add("SITUACION='0' AND IMPAGADO<>NULL");
	if (params.getBoolean("REMESADO")) any.add("SITUACION='1'");
	if (params.getBoolean("PAGADO")) any.add("SITUACION='2'");
	if (!any.isEmpty()) sql.append(" AND (").append(String.join(" OR ", any)).append(")");
	// A payment method leaves out the kinds of payment method (FORMASPAGO.TIPO 1 to 5).
	if (!params.isNull("FORMAPAGO")) where(sql, values, "FORMAPAGO=?", params.getValue("FORMAPAGO"));
	else {
	    any.clear();
	    for (int i = 1; i <= 5; i++)
		if (params.getBoolean("FPAGT" + i)) any.add("F.TIPO=" + i);
	    if (!any.isEmpty()) sql.append(" AND (").append(String.join(" OR ", any)).append(")");
	}
	// "#" is the cash desk: the collections with no manager.
	Object type = params.getValue("GESTIPO");
	if ("#".equals(type)) sql.append(" AND GESTIPO=NULL");
	else where(sql, values, "GESTIPO=?", type);
	where(sql, values, "GESCODIGO=?", params.getValue("GESCODIGO"));
	sql.append("F".equals(params.getString("ORDENACION")) ? " ORDER BY FECHAVEN,CLIENTE,CODIGO" : " ORDER BY CLIENTE,FECHAVEN,CODIGO");
	SQLQuery query = new SQLQuery(conn, sql.toString());
	int n = 1;
	for (Object value : values) query.set(n++, value);
	query.run();
	return query;
    }

    private static void where(StringBuilder sql, ArrayList<Object> values, String condition, Object value) {
	if (value != null) {
	    sql.append(" AND ").append(condition);
	    values.add(value);
	}
    }

    /** The amount in the company's currency, rounded to cents as it is printed and added. */
    static BigDecimal readAmount(SQLQuery query) {
	return query.getBigDecimal("IMPORTE").multiply(query.getBigDecimal("CAMBIO")).setScale(2, RoundingMode.HALF_UP);
    }

    /**
     * The situation of the collection: pending ('0'), unpaid (pending again after a return, with
     * IMPAGADO), remitted ('1'), paid ('2') or returned ('3'); a short column takes three letters.
     */
    static String formatSituation(GestionTypeFormatter owner, SQLQuery query, boolean abbreviated) {
	String text = switch (query.getString("SITUACION")) {
	    case "0" -> query.get("IMPAGADO") == null ? "Pendiente" : "Impagado";
	    case "1" -> "Remesado";
	    case "2" -> "Pagado";
	    case "3" -> "Devuelto";
	    default -> "?????????";
	};
	return abbreviated ? text.substring(0, 3) : text;
    }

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
