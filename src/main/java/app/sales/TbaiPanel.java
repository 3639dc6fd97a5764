package app.sales;

import java.awt.BorderLayout;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.swing.JPanel;

/**
 * The TicketBAI tab of a document (a ticket, an invoice): the record of its submission in the
 * given table (TBAITPV, TBAIFAC, TBAINUL), read by the key of the document's form whenever the form
 * shows another record: the TicketBAI identifier, unless told otherwise, the XML sent and the
 * answer received. Nothing in it can be edited.
 */
class TbaiPanel extends JPanel {

    private final BaseForm owner;
    private final String table;
    private final boolean identifier;
    private final TextField tbai = new TextField(40);
    private final TextArea sent = new TextArea(), answer = new TextArea();

    TbaiPanel(BaseForm owner, String table) {
	this(owner, table, true);
    }

    TbaiPanel(BaseForm owner, String table, boolean identifier) {
	super(new BorderLayout());
	this.owner = owner;
	this.table = table;
	this.identifier = identifier;
	tbai.setEditable(false);
	sent.setEnabled(false);
	answer.setEnabled(false);
	FormPanel p = new FormPanel();
	if (identifier) p.addRow("Identificador:", tbai);
	TabbedPane xml = new TabbedPane();
	xml.addTab("Enviado", sent);
	xml.addTab("Respuesta", answer);
	add(p, BorderLayout.NORTH);
	add(xml, BorderLayout.CENTER);
	owner.onRecordChanged(this::read);
    }

    /** Reads the submission of the record the form shows; a new record, or one not sent, shows nothing. */
    private void read() throws Exception {
	tbai.setObject(null);
	sent.setObject(null);
	answer.setObject(null);
	Object[] key = owner.getOriginalKey();
	if (key == null || owner.getConnection() == null) return;
	String[] names = owner.getKeyColumns();
	StringBuilder sql = new StringBuilder("SELECT XMLENV,XMLRES").append(identifier ? ",TBAI" : "").append(" FROM ").append(table);
	for (int i = 0; i < names.length; i++) sql.append(i == 0 ? " WHERE " : " AND ").append(names[i]).append("=?");
	try (PreparedStatement ps = owner.getConnection().prepareStatement(sql.toString())) {
	    for (int i = 0; i < key.length; i++) ps.setObject(i + 1, key[i]);
	    try (ResultSet rs = ps.executeQuery()) {
		if (!rs.next()) return;
		sent.setObject(rs.getString(1));
		answer.setObject(rs.getString(2));
		if (identifier) tbai.setObject(rs.getString(3));
	    }
	}
    }
}
