package app.sales;

import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * The creditor's card with tabs: its account (CONTACTOS.CUENTA), and VAT and payment method
 * (ACREEDORES) on the economic tab. Subclasses lay out the header and the tabs in buildLayout.
 */
public class ScreenPanel extends CreditorsView {

    protected final TextField codeEntry = codeField;
    protected final TextField fiscalNameField = nameField;
    protected final TextField accountField = new AccountCombo(window.accounting);
    protected final CheckBox ivaField = new CheckBox("IVA");
    protected final LookupField paymentFormField = new LookupField(3);
    protected final TextField paymentFormName = new TextField(30);
    /** The fields that the focus leaves for the VAT and after the trade name. */
    protected final JLabel beforeIvaField = new JLabel("IVA:"), afterTradeNameField = new JLabel();

    protected ScreenPanel(CreditorsList owner, boolean init) {
	super(owner, false);
	if (init) initFields();
    }

    /** Binds the card and its account. */
    protected void initFields() {
	initialize();
	getRow().bind("CUENTA", accountField);
    }

    @Override
    protected void bindExtraColumns(DataRow row) {
	super.bindExtraColumns(row);
	row.bind("IVA", ivaField);
	row.bind("FORMAPAGO", paymentFormField);
    }

    /** The VAT and the payment method, and the account where withAccount. */
    protected JComponent createEconomicTab(boolean withAccount) {
	FormPanel panel = new FormPanel();
	panel.setBorder(new PanelBorder());
	panel.addRow(beforeIvaField, ivaField);
	panel.addRow("Forma de pago:", paymentFormField);
	panel.append(paymentFormName);
	if (withAccount) panel.addRow("Cuenta:", accountField);
	return panel;
    }
}
