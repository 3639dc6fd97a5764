package app.sales;

import bd4.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import lib.util.XMap;
import lombok.SneakyThrows;

/**
 * Base of the record reports (the cards of customers, representatives, creditors): its window asks
 * for the range of codes (INICIO, FIN) and shows the controls that the sections of the subclass bind;
 * the report's procedure (setReportId: GEST_INF_FICHAS_ and the records' table) gets those values as
 * one XMap and gives a row a record, each followed by its detail rows. A record is printed as lines
 * (addRow): the title of a section (SECCION), or label and value cells (Dat1 to Dat4 for the contact
 * data, then the columns of the subclass); a detail row that the subclass does not read is printed as
 * a line of its values.
 */
public class ReportBase extends ReportJob {

    protected final AccountingParams session;
    protected final ManagementParams managementParams;
    /** The records carry their shipping and transport addresses (the columns E... and T...). */
    private final boolean addresses;
    private String reportId;
    private DataRow fields;
    /** The value column of each label column. */
    private final Map<String, String> pairs = new HashMap<>();
    /** Columns that hold printed values only, which the procedure does not get as filters. */
    private final Set<String> hidden = new HashSet<>();

    @SneakyThrows(SQLException.class)
    public ReportBase(AppContext2 owner, AccountingParams session, boolean addresses) {
	super(owner, "Fichas");
	this.session = session;
	this.managementParams = new ManagementParams(owner.getConnection());
	this.addresses = addresses;
    }

    /** The procedure that gives the records, GEST_INF_FICHAS_ and the name of their table. */
    protected void setReportId(String id) {
	reportId = id;
	setTitle("Fichas de " + id.substring("GEST_INF_FICHAS_".length()).toLowerCase());
    }

    /** Makes the window: the range of codes, the controls of the sections and the destination. */
    protected void build() {
	ReportFrame window = new ReportFrame(this);
	fields = window.getParams();
	LookupField from = new LookupField(8), to = new LookupField(8);
	fields.bind("INICIO", from);
	fields.bind("FIN", to);
	defineFields(fields);
	defineManagementSection(fields);
	defineCommissionSection(fields);
	FormPanel panel = new FormPanel();
	panel.setBorder(new PanelBorder());
	panel.addRow("Código inicio:", from);
	panel.append("  Fin:");
	panel.append(to);
	for (int i = 1; i <= fields.size(); i++)
	    if (fields.getField(i) instanceof CheckBox check) panel.addRow("", check);
	panel.addRow("Destino:", createOptions(false));
	window.getContentPane().add(panel);
    }

    /** The print of a card (its code, CODIGO): the window opens on the range of that card alone. */
    @Override
    public void execute(DataRow card) throws java.io.EOFException, java.io.FileNotFoundException, java.io.InterruptedIOException,
	    java.net.SocketException, SQLException {
	fields.set("INICIO", card.getValue("CODIGO"));
	fields.set("FIN", card.getValue("CODIGO"));
	execute();
    }

    /** The columns of the printed lines: the section title, two label and value pairs and a detail row's text. */
    protected void defineFields(DataRow fields) {
	for (String name : new String[] { "SECCION", "Dat1", "Dat2", "Dat3", "Dat4", "DETALLE" }) {
	    fields.addColumn(name);
	    hideField(name);
	}
	pairFields("Dat1", "Dat2");
	pairFields("Dat3", "Dat4");
    }

    /** The controls of the management data that the subclass prints. */
    protected void defineManagementSection(DataRow fields) {
    }

    /** The controls of the commissions that the subclass prints. */
    protected void defineCommissionSection(DataRow fields) {
    }

    /** The label column is printed only where its value column has a value. */
    protected void pairFields(String label, String value) {
	pairs.put(label, value);
    }

    protected void hideField(String name) {
	hidden.add(name);
    }

    /** The layout of the printed lines; the subclass adds its own after these. */
    protected void defineColumns(TableBuilder table) {
	table.addColumn("SECCION", FontStyle.HEADING, -1);
	table.endGroup();
	TextFormat label = new TextFormat("Nombre comercial:X");
	table.addColumn("Dat1", FontStyle.CODE, label, Alignment.RIGHT);
	table.addGap();
	table.addColumn("Dat2", FontStyle.BOLD, -1);
	table.addGap();
	table.addColumn("Dat3", FontStyle.CODE, label, Alignment.RIGHT);
	table.addGap();
	table.addColumn("Dat4", FontStyle.BOLD, -1);
	table.endGroup();
	table.addColumn("DETALLE", FontStyle.NORMAL, -1);
	table.endGroup();
    }

    /** The lines of a record: its title and contact data, then (with addresses) its addresses. */
    protected void fillSections(DataRow fields, SQLQuery query, LinkedList report) {
	addRow(report).set("SECCION", query.get("CODIGO") + "  " + readString(query, "NOMBREF"));
	String[][] lines = { { "Nombre fiscal:", "NOMBREF", "NIF:", "DNICIF" }, { "Nombre comercial:", "NOMBREC", "Contacto:", "CONTACTO" },
		{ "Domicilio:", "DOMICILIO", "Teléfono:", "TELEFONO1" }, { "", "DOMICILIO2", "Teléfono 2:", "TELEFONO2" },
		{ "Población:", "CPOSTAL", "Fax:", "FAX" }, { "Provincia:", "PROVINCIA", "e-mail:", "EMAIL" }, { "País:", "PAIS", "Web:", "WEB" } };
	for (String[] line : lines) {
	    DataRow row = addRow(report);
	    row.set("Dat1", line[0]);
	    row.set("Dat2", line[1].equals("CPOSTAL") ? join(readString(query, "CPOSTAL"), readString(query, "POBLACION")) : readString(query, line[1]));
	    row.set("Dat3", line[2]);
	    row.set("Dat4", readString(query, line[3]));
	}
	for (String prefix : addresses ? new String[] { "E", "T" } : new String[0]) {
	    addRow(report).set("SECCION", prefix.equals("E") ? "Dirección de envío" : "Transporte");
	    for (String[] line : new String[][] { { "Nombre fiscal:", "NOMBREF" }, { "Nombre comercial:", "NOMBREC" }, { "Domicilio:", "DOMICILIO" },
		    { "", "DOMICILIO2" }, { "Población:", "POBLACION" }, { "Provincia:", "PROVINCIA" }, { "País:", "PAIS" } }) {
		DataRow row = addRow(report);
		row.set("Dat1", line[0]);
		row.set("Dat2", line[1].equals("POBLACION") ? join(readString(query, prefix + "CPOSTAL"), readString(query, prefix + "POBLACION"))
			: readString(query, prefix + line[1]));
	    }
	}
    }

    private static String join(String a, String b) {
	return a == null ? b : b == null ? a : a + " " + b;
    }

    /** The lines of the record on which the query stands, after a blank line between records. */
    protected void fillRows(DataRow fields, SQLQuery query, LinkedList report) throws SQLException {
	if (!report.isEmpty()) addRow(report);
	fillSections(fields, query, report);
    }

    /** A new printed line at the end of the report. */
    protected DataRow addRow(LinkedList report) {
	DataRow row = fields.createRow();
	report.add(row);
	return row;
    }

    /** The text of a column of the query, trimmed, followed by the name (the column with _NOM) that the procedure gives with a code; null when it has none. */
    protected String readString(SQLQuery query, String column) {
	Object value = query.get(column);
	String name = null;
	for (int i = 1; i <= query.getColumnCount(); i++)
	    if (query.getColumnName(i).equals(column + "_NOM") && query.get(i) != null) name = query.get(i).toString().trim();
	String text = value == null || value.toString().isBlank() ? null : value.toString().trim();
	return text == null || name == null ? text : text + " " + name;
    }

    /**
     * A detail row that the subclass does not read (a sale, a collection...) as one line of its values,
     * under the title of its kind (the prefix of its columns, VENTAS_...) when it is the first of it.
     */
    private String addDetail(SQLQuery query, String section, LinkedList report) {
	StringBuilder text = new StringBuilder();
	String kind = null;
	for (int i = 1; i <= query.getColumnCount(); i++) {
	    Object value = query.get(i);
	    if (value == null || value.toString().isBlank() || query.getColumnName(i).indexOf('_') < 0) continue;
	    kind = query.getColumnName(i).substring(0, query.getColumnName(i).indexOf('_'));
	    text.append(text.length() == 0 ? "" : "   ").append(value instanceof BigDecimal d ? d.stripTrailingZeros().toPlainString() : value.toString().trim());
	}
	if (kind == null) return section;
	if (!kind.equals(section)) addRow(report).set("SECCION", kind.charAt(0) + kind.substring(1).toLowerCase());
	addRow(report).set("DETALLE", text.toString());
	return kind;
    }

    @Override
    public ReportSection2 createPrintable(Rectangle area, Connection connection, DataRow params) throws SQLException {
	XMap filters = params.toMap();
	filters.keySet().removeAll(hidden);
	LinkedList<DataRow> report = new LinkedList<>();
	try (SQLQuery query = new SQLQuery(connection, "CALL " + reportId + " (?)")) {
	    query.set(1, filters);
	    query.run();
	    String section = null;
	    for (; query.hasNext(); query.next())
		if (query.get("CODIGO") != null) {
		    fillRows(params, query, report);
		    section = null;
		} else section = addDetail(query, section, report);
	}
	TableBuilder table = new TableBuilder(area, FontStyle.NORMAL);
	defineColumns(table);
	return new ReportSection2(area) {
	    @Override
	    public ReportPage getPage(int pageNumber) {
		if (report.isEmpty()) return null;
		ReportPage page = newPage();
		TableBuilder lines = new TableBuilder(table);
		page.add(lines);
		while (!report.isEmpty() && lines.remainingLines() > 0) {
		    DataRow row = report.poll();
		    for (int i = 1; i <= row.size(); i++) {
			String name = row.getColumnName(i);
			boolean alone = pairs.containsKey(name) && row.isNull(pairs.get(name));
			if (!row.isNull(name) && !alone && lines.hasColumn(name)) lines.setValue(name, row.getValue(name));
		    }
		    lines.newLine();
		}
		return page;
	    }
	};
    }
}
