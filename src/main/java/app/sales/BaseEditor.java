package app.sales;

import java.awt.BorderLayout;
import java.math.BigDecimal;

import javax.swing.JComponent;
import javax.swing.JPanel;

import lib.util.ConstantValue;
import lib.util.ValueSource;

/**
 * The card editor of a contact (a row of CONTACTOS, whose TIPO is the first letter of the card's own
 * table, such as "B" for BANCOS): its key, account, names, address and notes, laid out by the
 * subclass in a header and tabs. The subclass binds the columns of its own table in initFields and
 * keeps them as a sub record of the contact (setKeyLookup).
 */
public class BaseEditor extends BaseForm {

    protected final ValueSource typeField;
    protected TextField accountField;
    protected TextField codeField;
    protected final TextField shortName = new TextField(40), name = new TextField(40), taxId = new TaxIdField();
    protected final TextField address = new TextField(40), postalCode = new TextField(8, true), city = new TextField(40),
	    province = new TextField(40), phone = new TextField(20), email = new TextField(40);
    /** The panel of the general data, where a subclass may add fields of its own. */
    protected final FormPanel mainPanel = new FormPanel();
    protected final TabbedPane tabs = new TabbedPane();
    protected final TextArea notesPanel = new TextArea();
    /** The table of the card besides CONTACTOS. */
    protected final String cardTable;

    public BaseEditor(Object owner, String cardTable, String title) {
	super(owner, "CONTACTOS", title);
	this.cardTable = cardTable;
	typeField = new ConstantValue(cardTable.substring(0, 1));
    }

    /** Binds the contact's columns; a subclass binds those of its own table after calling it. */
    protected void initFields() {
	DataRow row = getRow();
	row.bind("TIPO", typeField);
	row.bind("CODIGO", codeField);
	row.bind("CUENTA", accountField);
	row.bind("NOMBREF", shortName);
	row.bind("NOMBREC", name);
	row.bind("DNICIF", taxId);
	row.bind("DOMICILIO", address);
	row.bind("CPOSTAL", postalCode);
	row.bind("POBLACION", city);
	row.bind("PROVINCIA", province);
	row.bind("TELEFONO1", phone);
	row.bind("EMAIL", email);
	row.bind("OBSERV", notesPanel);
	setKeyColumns("TIPO,CODIGO");
	addIndex("TIPO,CODIGO");
	setRequired(accountField, "Cuenta");
	setRequired(shortName, "Nombre fiscal");
    }

    /** Hook: the subclass lays out the card in getContentPanel(). */
    protected void buildLayout() {
	JPanel p = new JPanel(new BorderLayout());
	p.add(buildHeader(), BorderLayout.NORTH);
	tabs.addTab("General", buildGeneralTab());
	tabs.addTab("Observaciones", notesPanel);
	p.add(tabs, BorderLayout.CENTER);
	getContentPanel().add(p);
    }

    /** The account must be one of the accounts of the company. */
    public void addAccountLookup(ValueSource account, String caption) {
	addLookup(account, null, "CUENTAS", caption);
    }

    /** A field shown with the value when the record read leaves it empty. */
    public void setEmptyValue(ValueSource field, BigDecimal value) {
	addRowListener(() -> {
	    if (field.getObject() == null) field.setObject(value);
	});
    }

    /** The code and account of the contact with its fiscal name. */
    protected JComponent buildHeader() {
	FormPanel header = new FormPanel();
	header.setBorder(new PanelBorder());
	header.addRow("Código:", codeField);
	header.append("  Cuenta:", accountField);
	header.addRow("Nombre fiscal:", shortName);
	return header;
    }

    /** The names, tax id, address and contact data of the contact, with the fields of mainPanel below. */
    protected JComponent buildGeneralTab() {
	FormPanel general = new FormPanel();
	general.setBorder(new PanelBorder());
	general.addRow("Nombre comercial:", name);
	general.addRow("NIF:", taxId);
	general.addRow("Domicilio:", address);
	general.addRow("Código postal:", postalCode);
	general.append("  Población:", city);
	general.addRow("Provincia:", province);
	general.addRow("Teléfono:", phone);
	general.append("  E-mail:", email);
	BoxPanel box = new BoxPanel(true);
	box.add(general);
	box.add(mainPanel, 1);
	return box;
    }

    /** The documents kept for the contact: LinesController's Documentos tab on it (DOCCONTACTOS by TIPO, CODIGO). */
    protected JComponent buildDocumentsTab() {
	return new LinesController(this, this).createPanel();
    }
}
