/*
 * Edits journal entries as a header form (EntryForm) over the ASIENTOS row and a master-detail
 * line form (LineForm) over APUNTES, keyed by ASIENTO and LINEA and tied to the header through
 * CODIGO. Both forms read the accounting parameters for defaults, account code length and the
 * document-numbering switch. Saving a line fills its date from the header and, if the line is new,
 * its next line number. Loading a line copies the entry totals returned with it into the header's
 * read-only debit and credit fields. createTable defines the entries list and needs no window
 * instance.
 */
package app.sales;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

import lib.util.ValueHolder;

/**
 * The journal (ASIENTOS): an entry's header and its lines (APUNTES), stored through the entry and
 * line procedures FRM_ASIENTOS and FRM_APUNTES, which check the dates and keep the sums of the entry
 * and of the accounts.
 */
public class JournalWindow extends BaseFrame {

    /**
     * Assigned before either form is created, because both forms' field initializers and
     * constructors read it for the movement level, the clamped date and document numbering.
     */
    final AccountingParams params;
    final EntryForm entryPanel;
    final LineForm linesPanel;

    public JournalWindow(AppContext2 context, AccountingParams params) {
	super(context);
	setResizable(true);
	this.params = params;
	// The entry form must exist before LineForm is built, since LineForm's constructor registers
	// entryPanel as its master.
	entryPanel = new EntryForm();
	linesPanel = new LineForm();
	// Must come after linesPanel is assigned: buildForm embeds linesPanel.buildEditor() and would
	// fail on a null linesPanel.
	entryPanel.buildForm();
    }

    public static TableDefinition createTable(AppContext2 context) {
	TableDefinition table = new TableDefinition(context, "Asientos", "ASIENTOS", "CODIGO");
	table.addColumn("CODIGO", "Asiento", 6, "CODIGO");
	table.addColumn("FECHA", "Fecha", 10, "FECHA,CODIGO");
	table.addDecimalColumn("DEBE", "Debe", 12, 2);
	table.addDecimalColumn("HABER", "Haber", 12, 2);
	return table;
    }

    /** The entry's header: its number, date, document number and the totals of its lines. */
    final class EntryForm extends BaseForm {

	final TextField code = new LookupField(6);
	final DateField date = new DateField();
	final TextField docYear = new TextField(4), docNumber = new TextField(6);
	/**
	 * Document year, number and both totals are made read-only below; the totals are refreshed
	 * from each loaded line by LineForm.loadRow.
	 */
	final DecimalField debit = new DecimalField(12, 2), credit = new DecimalField(12, 2);

	EntryForm() {
	    super(JournalWindow.this, "ASIENTOS", "Asientos");
	    setProcedure("FRM_ASIENTOS");
	    // The entries are numbered by year and document when the accounting parameters say so.
	    setDetailData((lib.util.ValueSource) params::isDocEntries);
	    DataRow row = getRow();
	    row.bind("CODIGO", code);
	    row.bind("FECHA", date);
	    row.bind("DOCANYO", docYear);
	    row.bind("DOCNUMERO", docNumber);
	    row.bind("DEBE", debit);
	    row.bind("HABER", credit);
	    // DIARIO travels with the row but has no field on screen.
	    row.addColumn("DIARIO");
	    setKeyColumns("CODIGO");
	    addSearchColumn("CODIGO");
	    addSearchColumn("FECHA");
	    setRequired(date, "Fecha");
	    keepValue(date);
	    setFieldEditable(docYear, false);
	    setFieldEditable(docNumber, false);
	    setFieldEditable(debit, false);
	    setFieldEditable(credit, false);
	    setDefault(date, params.getClampedToday());
	}

	void buildForm() {
	    FormPanel panel = new FormPanel();
	    panel.setBorder(new PanelBorder());
	    panel.addRow("Asiento:", code);
	    panel.append("  Fecha:");
	    panel.append(date);
	    panel.append("  Documento:");
	    panel.append(docYear);
	    panel.append(docNumber);
	    panel.addRow("Debe:", debit);
	    panel.append("  Haber:");
	    panel.append(credit);
	    JPanel content = new JPanel(new BorderLayout());
	    content.add(panel, "North");
	    content.add(linesPanel.buildEditor(), "Center");
	    getContentPanel().add(content);
	}
    }

    /** A line of the entry: account, side and amount, concept, document, counterpart and notes. */
    final class LineForm extends FormBase {

	final TextField account = new AccountCodeField(params.getMovementLevel()), accountName = new TextField(40);
	final TextField counterpart = new AccountCodeField(params.getMovementLevel()), counterpartName = new TextField(40);
	final TextField concept = new LookupField(4), conceptName = new TextField(30);
	final ComboBox side = new ComboBox(false);
	final DecimalField amount = new DecimalField(12, 2, true);
	final TextField document = new TextField(20), notes = new TextField(40);

	LineForm() {
	    super(JournalWindow.this, "APUNTES", "Apuntes");
	    setProcedure("FRM_APUNTES");
	    // No context: a negative amount is stored positive on the other side, and no mirror line is made.
	    setDetailData(new ValueHolder());
	    // The side maps onto the boolean ESDEBE, true for Debe and false for Haber, with Debe as
	    // the default set below.
	    side.addOption("Debe", true);
	    side.addOption("Haber", false);
	    DataRow row = getRow();
	    row.addColumn("ASIENTO");
	    row.addColumn("LINEA");
	    row.addColumn("FECHA");
	    row.bind("CUENTA", account);
	    row.bind("ESDEBE", side);
	    row.bind("VALOR", amount);
	    row.bind("CONCEP", concept);
	    row.bind("DOCUM", document);
	    row.bind("CONTRAP", counterpart);
	    row.bind("OBSERV", notes);
	    setKeyColumns("ASIENTO,LINEA");
	    // Ties the lines to the entry form through its CODIGO column.
	    setMaster(entryPanel, "CODIGO");
	    AccountBinder.bind(this, account, accountName, "Cuenta");
	    AccountBinder.bind(this, counterpart, counterpartName, "Contrapartida");
	    addLookup(concept, conceptName, "CONCONT", "Concepto");
	    setRequired(account, "Cuenta");
	    setRequired(amount, "Importe");
	    setDefault(side, true);
	    keepValue(concept);
	    keepValue(document);
	    CobrosTable grid = createTable(7);
	    grid.addColumn("LINEA", "Ap.", 4);
	    grid.addColumn("CUENTA", "Cuenta", params.getMovementLevel());
	    grid.addColumn(columnOf(accountName), "Nombre", 30);
	    // Each line shows its VALOR in exactly one of the two computed columns, chosen by ESDEBE:
	    // a line with ESDEBE false and VALOR 150.00 is blank under Debe and shows 150.00 under
	    // Haber.
	    grid.addComputedColumn("Debe", 12, 2, r -> r.getBoolean("ESDEBE") ? r.getValue("VALOR") : null);
	    grid.addComputedColumn("Haber", 12, 2, r -> r.getBoolean("ESDEBE") ? null : r.getValue("VALOR"));
	    grid.addColumn("DOCUM", "Documento", 12);
	}

	/** The line takes the date of its entry and, when new, the next number of its lines. */
	@Override
	public void beforeSave() throws java.sql.SQLException {
	    // Copied on every save, new or edited, so a line always carries the date shown in its
	    // entry's header.
	    getRow().set("FECHA", entryPanel.date.getObject());
	    // Only a new line without a number gets one; an edited or already numbered line keeps its
	    // LINEA.
	    if (!isNewRecord() || getRow().getValue("LINEA") != null) return;
	    // Reads the entry's lines from the highest LINEA down, so the first row holds the current
	    // maximum.
	    try (java.sql.PreparedStatement last = getConnection().prepareStatement("SELECT LINEA FROM APUNTES ORDER BY ASIENTO DESC,LINEA DESC INDEX ASIENTO=?")) {
		last.setObject(1, getRow().getValue("ASIENTO"));
		try (java.sql.ResultSet rs = last.executeQuery()) {
		    getRow().set("LINEA", rs.next() ? rs.getInt(1) + 1 : 1);
		}
	    }
	}

	/** The entry's totals follow each line stored. */
	@Override
	protected void loadRow(java.sql.ResultSet result, String command) throws java.io.EOFException, java.io.FileNotFoundException, java.io.InterruptedIOException, java.net.SocketException, java.sql.SQLException {
	    super.loadRow(result, command);
	    // DEBETOT and HABERTOT must be columns of the loaded result; they overwrite the header
	    // totals so the read-only fields follow the stored lines.
	    entryPanel.debit.setObject(result.getObject("DEBETOT"));
	    entryPanel.credit.setObject(result.getObject("HABERTOT"));
	}

	JComponent buildEditor() {
	    FormPanel panel = new FormPanel();
	    panel.setBorder(new PanelBorder());
	    panel.addRow("Cuenta:", account, accountName);
	    panel.addRow("", side);
	    panel.append(amount);
	    panel.addRow("Concepto:", concept, conceptName);
	    panel.addRow("Documento:", document);
	    panel.addRow("Contrapartida:", counterpart, counterpartName);
	    panel.addRow("Observaciones:", notes);
	    SplitPane split = new SplitPane(true, getTable(), panel);
	    split.setResizeWeight(1);
	    return split;
	}
    }
}
