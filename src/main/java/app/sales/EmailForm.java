package app.sales;

import java.awt.BorderLayout;
import java.awt.EventQueue;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JToolBar;

import lib.util.ValueSource;
import lib.util.XMap;

/**
 * The form of a FormDialog that mails a report: the dialog's recipients (one check box each), the
 * subject and the text of the mail, and the options of the subclass (laid out by buildForm). The
 * parameters of the process are columns of its record (getDataRow); the lookups bound to them fill
 * the recipients, the subject and the text when the form is refreshed. Enviar mails the report of
 * the dialog to each recipient checked.
 */
public class EmailForm extends BaseDialog2 {

    protected final FormDialog owner;
    private final BaseForm fields;
    protected final TextField subject = new TextField(60);
    protected final TextArea mailText = new TextArea(8, 60);
    /** Whether the report is signed; a subclass sets it and locks it (setLocked). */
    protected final CheckBox optionsField = new CheckBox("Firmar el documento");

    public EmailForm(FormDialog owner) {
	super(owner.getContext(), owner.getTitle(), true);
	this.owner = owner;
	fields = new BaseForm(owner.getContext(), null, owner.getTitle());
	optionsField.setEnabled(false);
    }

    public AppContext2 getContext() {
	return owner.getContext();
    }

    /** The values of the form by column: the parameters of the process and the options. */
    public DataRow getDataRow() {
	return fields.getRow();
    }

    /** The key columns of the row name a row of the table; its other columns are read from it. */
    public void addLookup(String keys, DataRow row, String table) {
	fields.addLookup(keys, row, table, null);
    }

    public void addLookup(String keys, DataRow row, String table, String caption) {
	fields.addLookup(keys, row, table, caption);
    }

    /** An option of the user: it keeps its value from one mailing to the next. */
    public void register(ValueSource field) {
	fields.keepValue(field);
    }

    /** Gives the field the value and leaves it so: the user cannot change it. */
    public void setLocked(CheckBox field, Boolean value) {
	field.setSelected(value);
	field.setEnabled(false);
    }

    /** Hook: the subclass adds the rows of its options. */
    protected void buildForm(FormPanel form) {
    }

    /** Lays out the recipients, the subject, the options of the subclass and the text. */
    void build() {
	FormPanel form = new FormPanel();
	for (int i = 0; i < owner.labels.size(); i++) form.addRow(owner.labels.get(i) + ":", owner.fields.get(i));
	form.addRow("Asunto:", subject);
	buildForm(form);
	form.addRow("", optionsField);
	JToolBar toolBar = new JToolBar();
	toolBar.setFloatable(false);
	JButton send = new JButton("Enviar", Icons.MAIL), cancel = new JButton("Cancelar", Icons.CLEAR);
	send.addActionListener(e -> runTask(() -> {
	    send();
	    closeDialog();
	}));
	cancel.addActionListener(e -> onClose());
	toolBar.add(send);
	toolBar.add(cancel);
	setToolBar(toolBar);
	installHeader(toolBar);
	JPanel center = new JPanel(new BorderLayout());
	center.add(form, BorderLayout.NORTH);
	center.add(mailText, BorderLayout.CENTER);
	getContentPane().add(toolBar, BorderLayout.NORTH);
	getContentPane().add(center, BorderLayout.CENTER);
    }

    /** A parameter of the process, e.g. the year, series and number of the document. */
    void setParameter(String name, Object value) {
	getDataRow().set(name, value);
    }

    /** Hook: the lookups read the rows of the parameters again; a subclass updates its subject first. */
    public void refresh() {
	fields.refreshLookups();
    }

    /** Hook: the field the user starts on. */
    public void focusFirst() {
	EventQueue.invokeLater(subject::requestFocusInWindow);
    }

    /** Shows the form and waits; then the values that are not the user's options are cleared. */
    void display() {
	focusFirst();
	open();
	fields.clear();
    }

    /** Mails the report of the dialog, with the parameters of its map, to each recipient checked. */
    void send() throws Exception {
	XMap map = owner.createMap();
	ReportTemplate template = owner.buildPanel(map);
	int sent = 0;
	try (ReportMailer mailer = new ReportMailer()) {
	    mailer.setConnection(owner.getConnection());
	    for (Object f : owner.fields)
		if (f instanceof CheckBox c && c.isEnabled() && c.isSelected()) {
		    mailer.sendReport(template, map, null, null, optionsField.isSelected(), c.getText(),
			    subject.getString(), (String) mailText.getObject());
		    sent++;
		}
	}
	if (sent == 0) throw new ValidationException("Destinatario");
    }
}
