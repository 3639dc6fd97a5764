package app.sales;

import java.awt.Rectangle;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.math.BigDecimal;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedList;

import lib.util.XMap;
import lombok.SneakyThrows;

/**
 * The receipt of a customer's payment of pending notes at the till (INF_TPVNOTASCOBRAR, "TpvNotasCobrar"): the
 * "Imprimir recibo" of the payment (PendingNotesPaymentForm) and "Imprimir cobros de notas" (PendingNotesPrintForm)
 * give the customer (CLIENTE, NOMBRE), the date (FECHA) and the till's ticket format (FORMATO, FORTICKETS). On that
 * format, as the tickets print: the letterhead, the date, the customer, each of the customer's notes of that date or
 * before that has been paid into, with what was handed over on it, and what is handed over and pending in all.
 */
public class NotesReceiptForm extends TicketPrintForm {

    public NotesReceiptForm(AppContext2 owner, ManagementParams app) {
	super(owner, app, "Cobro de notas");
    }

    @Override
    public ReportTemplate createDocument(DataRow filters)
	    throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, SocketException {
	XMap params = filters.toMap();
	return new TicketPrintLayout(app, params, loadTicketData(getOwner(), params)) {
	    @Override
	    @SneakyThrows(SQLException.class)
	    public ReportSection2 render(Rectangle bounds, XMap values) {
		return new Receipt(this, bounds, values);
	    }
	};
    }

    /** The lines of the receipt (column and value, null for a blank line), laid out on the ticket format's columns. */
    static class Receipt extends ReportSection2 {

	private final TicketPrintLayout parent;
	private final LinkedList<Object[]> lines = new LinkedList<>();

	Receipt(TicketPrintLayout parent, Rectangle bounds, XMap values) throws SQLException {
	    super(bounds);
	    this.parent = parent;
	    DataRow data = parent.data;
	    for (String letterhead : new String[] { data.getString("M.MEMBRETN"), data.getString("M.MEMBRETR") })
		if (letterhead != null) for (Object text : parent.layout.splitLines("MEMBRETE", letterhead)) add("MEMBRETE", text);
	    lines.add(null);
	    add("TEXTO", parent.dateFormat.format(values.get("FECHA")));
	    add("NEGRITA", data.getString("CLIENTE"));
	    add("TEXTO", values.get("CLIENTE") + (values.get("NOMBRE") == null ? "" : "  " + values.get("NOMBRE")));
	    lines.add(null);
	    BigDecimal handed = Amounts.ZERO, pending = Amounts.ZERO;
	    try (PreparedStatement notes = parent.prepare("SELECT ALMACEN,CAJA,NUMERO,FECHA,TOTAL,ENTREGADO FROM TICKETS"
		    + " WHERE TIPO='N' AND CLIENTE=? AND FECHA<=? AND ENTREGADO>0 ORDER BY FECHA,CODIGO")) {
		notes.setObject(1, values.get("CLIENTE"));
		notes.setObject(2, values.get("FECHA"));
		ResultSet rs = notes.executeQuery();
		while (rs.next()) {
		    lines.add(new Object[] { "CONCEPTO", data.getString("NOTA") + " " + rs.getObject("ALMACEN") + "." + rs.getObject("CAJA")
			    + "." + rs.getObject("NUMERO") + "  " + parent.dateFormat.format(rs.getObject("FECHA")),
			    parent.valued ? "VALOR" : null, rs.getBigDecimal("ENTREGADO") });
		    handed = handed.add(rs.getBigDecimal("ENTREGADO"));
		    pending = pending.add(rs.getBigDecimal("TOTAL").subtract(rs.getBigDecimal("ENTREGADO")));
		}
	    }
	    lines.add(null);
	    total(data.getString("ENTREGADO"), handed);
	    total(data.getString("PENDIENTE"), pending);
	}

	private void add(String column, Object value) {
	    lines.add(new Object[] { column, value, null, null });
	}

	/** A total of the valued format: its label and amount; a format without prices prints it as text. */
	private void total(String label, BigDecimal amount) {
	    if (parent.valued) lines.add(new Object[] { "TITULO", label + ":", "TOTAL", amount });
	    else add("TEXTO", label + ": " + amount);
	}

	@Override
	public ReportPage getPage(int n) {
	    if (lines.isEmpty()) return null;
	    ReportPage page = newPage();
	    TableBuilder chart = new TableBuilder(parent.layout);
	    page.add(chart);
	    for (; chart.remainingLines() > 0 && !lines.isEmpty(); chart.newLine()) {
		Object[] line = lines.removeFirst();
		if (line == null) continue;
		chart.setValue((String) line[0], line[1]);
		if (line[2] != null) chart.setValue((String) line[2], line[3]);
	    }
	    return page;
	}
    }
}
