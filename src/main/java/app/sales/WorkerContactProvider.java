package app.sales;

import java.awt.Rectangle;
import java.sql.Connection;

import bd4.jdbc.SQLQuery;

/**
 * Listing of the possible clients of each operator (OPERCLIENTES): their names, addresses and
 * phones under a heading per operator, as WorkerContactSheet prints them; optionally with their
 * notes, and each operator on a page of its own.
 */
public class WorkerContactProvider extends ReportJob {

    /** Company parameters; the width of the codes comes from it. */
    final AccountingParams module;

    public WorkerContactProvider(AppContext2 context, AccountingParams module) {
	super(context, "Posibles clientes por operario");
	this.module = module;
	new Params(this);
    }

    @Override
    public ReportSection2 createPrintable(Rectangle area, Connection con, DataRow params) {
	return new WorkerContactSheet(this, area, con, params);
    }

    @Override
    public ReportSection2 createDefaultPage(Rectangle area, Connection con, DataRow params) {
	return new DefaultPage(area, getOwnerName(), getTitle());
    }

    /** The clients of the operators between the codes given (each bound, when given), by operator and code. */
    SQLQuery buildQuery(Connection con, DataRow params) {
	Integer from = params.getInteger("OPEINI"), to = params.getInteger("OPEFIN");
	StringBuilder sql = new StringBuilder("SELECT OPERARIO,X.NOMBREF,CODIGO,NOMBREF,NOMBREC,DOMICILIO,DOMICILIO2,CPOSTAL,POBLACION,"
		+ "TELEFONO,FAX,OBSERV FROM OPERCLIENTES,CONTACTOS X WHERE 'O'=X.TIPO AND OPERARIO=X.CODIGO");
	if (from != null) sql.append(" AND OPERARIO>=?");
	if (to != null) sql.append(" AND OPERARIO<=?");
	sql.append(" ORDER BY OPERARIO,CODIGO");
	SQLQuery query = new SQLQuery(con, sql.toString());
	int n = 1;
	if (from != null) query.set(n++, from);
	if (to != null) query.set(n++, to);
	query.run();
	return query;
    }

    /** The options of the listing: the operators, the notes and a page per operator. */
    static class Params extends ReportFrame {

	Params(WorkerContactProvider report) {
	    super(report);
	    TextField from = new LookupField(report.module.getLevelLimit()), fromName = new TextField(40);
	    TextField to = new LookupField(report.module.getLevelLimit()), toName = new TextField(40);
	    CheckBox notes = new CheckBox("Incluir observaciones"), separate = new CheckBox("Cada operario en una página");
	    DataRow row = getParams();
	    row.bind("OPEINI", from);
	    row.bind("OPEFIN", to);
	    row.bind("OBSERV", notes);
	    row.bind("SEPARAR", separate);
	    addLookup(from, fromName, "OPERARIOS", "Operario");
	    addLookup(to, toName, "OPERARIOS", "Operario");
	    FormPanel panel = new FormPanel();
	    panel.setBorder(new PanelBorder());
	    panel.addRow("Desde operario:", from, fromName);
	    panel.addRow("Hasta operario:", to, toName);
	    panel.addGap(4);
	    panel.addRow("", notes);
	    panel.addRow("", separate);
	    panel.addGap(4);
	    panel.addRow("Destino:", report.createOptions(false));
	    getContentPane().add(panel);
	}
    }
}
