package app.sales;

import javax.swing.JComponent;
import javax.swing.JLabel;

import lib.util.Callback;

/**
 * The card of a supplier: its CONTACTOS row of type 'P' with the PROVEEDORES row as a sub record.
 * Subclasses bind further PROVEEDORES columns in registerColumns and lay out the tabs in buildTabs.
 */
public class BaseDetailPanel extends DictionaryForm {

    protected BaseDetailForm form;
    protected final TextField accountField;
    protected final CheckBox taxTypeField = new CheckBox("IVA");
    protected final LookupField paymentMethodField = new LookupField(3);
    protected final TextField paymentMethodDescField = new TextField(30);
    protected final DecimalField pendingPaymentsField = new DecimalField(9, 2);
    protected final TextArea notesField = notesArea;
    /** The fields that the focus leaves for the tax type, the carriage type and the management tab. */
    protected final JLabel taxPrecedingField = new JLabel("IVA:"), portesPrecedingField = new JLabel(),
	    portesAltPrecedingField = new JLabel(), managementPrecedingField = new JLabel(), tradeNameNextField = new JLabel();

    protected BaseDetailPanel(BaseDetailForm form, boolean initialize) {
	super(form, "PROVEEDORES", "Proveedores");
	this.form = form;
	accountField = new AccountCombo(form.accounting);
	if (initialize) initFields();
    }

    /** Binds the card: the CONTACTOS fields and the PROVEEDORES row. */
    protected void initFields() {
	initData();
	getRow().bind("CUENTA", accountField);
	setSearchEnabled(true);
	setSearchFields("CODIGO,NOMBREF,NOMBREC,DNICIF", "PROVEEDORES");
	DataRow row = new DataRow();
	registerColumns(row);
	addSubRecord("CODIGO", row, "PROVEEDORES");
    }

    /** Binds the PROVEEDORES columns of the card to its fields. */
    protected void registerColumns(DataRow row) {
	row.bind("TIPO", typeField);
	row.bind("CODIGO", codeField);
	row.bind("IVA", taxTypeField);
	row.bind("FORMAPAGO", paymentMethodField);
	row.bind("PAGOSPDT", pendingPaymentsField);
    }

    /** The key columns of the row name a row of the table whose other columns a new card takes. */
    protected void setDefaultsLookup(String keys, DataRow row, String table, String caption) {
	addLookup(keys, row, table, caption);
    }

    protected void setLookup(TextField code, TextField name, String table, String caption) {
	addLookup(code, name, table, caption);
    }

    public void setRequired(Object field) {
	setRequired(field, "Tipo");
    }

    protected void setInitialValue(Object field, Object value) {
	setDefault(field, value);
    }

    protected void setEnabled(Object field, boolean enabled) {
	setFieldEnabled(field, enabled);
    }

    /** Runs with each card read or started. */
    protected void addUpdateHandler(Callback handler) {
	onRecordChanged(handler);
    }

    /** The code of the card shown, as the other programs take it. */
    protected DataRow getCurrentKey() {
	DataRow key = new DataRow("CODIGO");
	key.set("CODIGO", codeField.getObject());
	return key;
    }

    /** Whether the card has changes not saved. */
    protected boolean isEditing() {
	return isModified();
    }

    /** Hook run before the tabs are laid out; none by default. */
    protected void buildLayout() {
    }

    /** Lays out the card: the hook, then the header and the tabs. */
    @Override
    protected void layoutComponents() {
	buildLayout();
	buildTabs();
    }

    protected void buildTabs() {
	layoutCard(buildGeneralPanel(), buildEconomicPanel(false), buildOtherPanel());
    }

    protected JComponent buildGeneralPanel() {
	return createGeneralPanel();
    }

    protected JComponent buildEconomicPanel(boolean withAccount) {
	FormPanel panel = new FormPanel();
	panel.setBorder(new PanelBorder());
	panel.addRow(taxPrecedingField, taxTypeField);
	panel.addRow("Forma de pago:", paymentMethodField);
	panel.append(paymentMethodDescField);
	if (withAccount) panel.addRow("Cuenta:", accountField);
	return panel;
    }

    protected JComponent buildOtherPanel() {
	return createDocumentsPanel();
    }
}
