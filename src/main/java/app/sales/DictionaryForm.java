package app.sales;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

import lib.util.ConstantValue;
import lib.util.ValueSource;

/**
 * The card of a contact of one kind: its CONTACTOS row (TIPO, the first letter of the kind's table,
 * and CODIGO) with the names, address and notes. Subclasses add the row of the kind's own table
 * (REPRESENTANTES for the representatives) as a sub record, and lay out the tabs.
 */
public class DictionaryForm extends BaseForm {

    protected final ValueSource typeField;
    /** The code field; a subclass may replace it before initData runs. */
    protected TextField codeField = new LookupField(6);
    protected final TextField nameField = new TextField(40);
    protected final TextField tradeNameField = new TextField(40);
    protected final TextField taxIdField = new TextField(20);
    protected final TextField addressField = new TextField(40);
    protected final TextField postalCodeField = new TextField(8, true);
    protected final TextField cityField = new TextField(40);
    protected final TextField provinceField = new TextField(40);
    protected final TextField phoneField = new TextField(20);
    protected final TextField emailField = new TextField(40);
    protected final TextArea notesArea = new TextArea();
    /** The dates the contact came and left (FALTA, today for a new card; FBAJA): the listings hide those out of them. */
    protected final DateField startDate = new DateField(), endDate = new DateField();
    protected final TabbedPane tabs = new TabbedPane();

    public DictionaryForm(Object owner, String table, String title) {
	super(owner, "CONTACTOS", title);
	typeField = new ConstantValue(table.substring(0, 1));
    }

    /** Binds the CONTACTOS columns of the card to its fields. */
    protected void initData() {
	DataRow row = getRow();
	row.bind("TIPO", typeField);
	row.bind("CODIGO", codeField);
	row.bind("NOMBREF", nameField);
	row.bind("NOMBREC", tradeNameField);
	row.bind("DNICIF", taxIdField);
	row.bind("DOMICILIO", addressField);
	row.bind("CPOSTAL", postalCodeField);
	row.bind("POBLACION", cityField);
	row.bind("PROVINCIA", provinceField);
	row.bind("TELEFONO1", phoneField);
	row.bind("EMAIL", emailField);
	row.bind("OBSERV", notesArea);
	row.bind("FALTA", startDate);
	row.bind("FBAJA", endDate);
	setDefault(startDate, lib.util.XDate.CURRENT);
	setKeyColumns("TIPO,CODIGO");
	setRequired(nameField, "Nombre fiscal");
    }

    /** Lays out the header and the tabs; subclasses lay out their own. */
    protected void layoutComponents() {
	tabs.addTab("General", createGeneralPanel());
	tabs.addTab("Observaciones", notesArea);
	getContentPanel().add(createHeaderPanel(), BorderLayout.NORTH);
	getContentPanel().add(tabs, BorderLayout.CENTER);
    }

    /** Lays out a contact's card: the header above the tabs General, Econ\u00f3mico, Otros and Observ. */
    protected void layoutCard(JComponent general, JComponent economic, JComponent other) {
	tabs.addTab("General", general);
	tabs.addTab("Econ\u00f3mico", economic);
	tabs.addTab("Otros", other);
	tabs.addTab("Observ.", notesArea);
	JPanel panel = new JPanel(new BorderLayout());
	panel.add(buildHeaderPanel(), BorderLayout.NORTH);
	panel.add(tabs, BorderLayout.CENTER);
	getContentPanel().add(panel);
    }

    /** The header of the card that layoutCard shows. */
    protected JComponent buildHeaderPanel() {
	return createHeaderPanel();
    }

    protected JComponent createHeaderPanel() {
	FormPanel panel = new FormPanel();
	panel.setBorder(new PanelBorder());
	panel.addRow("C\u00f3digo:", codeField);
	panel.addRow("Nombre fiscal:", nameField);
	panel.addRow("Nombre comercial:", tradeNameField);
	return panel;
    }

    protected JComponent createGeneralPanel() {
	FormPanel panel = new FormPanel();
	panel.setBorder(new PanelBorder());
	panel.addRow("NIF:", taxIdField);
	panel.addRow("Domicilio:", addressField);
	panel.addRow("C\u00f3digo postal:", postalCodeField);
	panel.addRow("Poblaci\u00f3n:", cityField);
	panel.addRow("Provincia:", provinceField);
	panel.addRow("Tel\u00e9fono:", phoneField);
	panel.addRow("e-mail:", emailField);
	panel.addRow("Fecha de alta:", startDate, "  Baja:");
	panel.append(endDate);
	return panel;
    }

    /** The documents attached to the card: LinesController's Documentos tab on the contact (DOCCONTACTOS by TIPO, CODIGO). */
    protected JComponent createDocumentsPanel() {
	return new LinesController(this, this).createPanel();
    }

    /** Whether the card's changes are saved as its window closes: true without changes, else the user's answer. */
    public boolean checkChanges() {
	return isReadOnly() || !isModified()
	    || Dialogs.confirm(getFrame(), getTitle(), "\u00bfDesea guardar los cambios?", "S\u00ed", "No", Dialogs.QUESTION);
    }

    /** True while the window closes: the card is then stored only with changes, those that its own save sets (a web password) counted. */
    boolean closing;

    @Override
    public void save() throws ValidationException, java.io.EOFException, java.io.FileNotFoundException, java.io.InterruptedIOException,
	    java.net.SocketException, java.sql.SQLException {
	if (!closing || isModified()) super.save();
    }

    /** The card's own action; none by default. */
    public void runAction() {
    }
}
