/*
 * Builds a creditor detail panel: a header with code, type, fiscal name and trade name sits above
 * tabs for general, economic, documents, follow-up and notes. When constructed with build true,
 * initFields sets up two lookups. The type lookup on ACREEDOREST binds its CODIGO, IVA and
 * FORMAPAGO columns to the type, IVA and payment form fields, and the payment form lookup uses
 * FORMASPAGO. The type defaults to 1 and is kept. bindExtraColumns stores that same type field in
 * column TIPOG, and the header shows the account only in debug mode.
 */
package app.sales;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Detail panel with various settings for the creditor.
 */
public class CreditorTabbedEditor extends ScreenPanel {

    // -- Fields --
    private TextField codeField = new LookupField(3);
    final SalesScreen owner;

	// -- Constructor --
    protected CreditorTabbedEditor(SalesScreen owner, boolean build) {
		super(owner, false);
        this.owner = owner;

        // initFields runs only after owner is assigned; with build false it is not called here at
        // all.
        if (build)
            initFields();
	}

	// -- Methods --

    @Override
    protected void initFields() {
        super.initFields();
		DataRow linkFields = new DataRow();

		linkFields.bind("CODIGO", this.codeField);
		linkFields.bind("IVA", ivaField);
		linkFields.bind("FORMAPAGO", paymentFormField);
		// One lookup row covers three bindings, so CODIGO, IVA and FORMAPAGO of the chosen
		// ACREEDOREST row map to the type, IVA and payment form fields together.
		addLookup("CODIGO", linkFields, "ACREEDOREST", "Tipo");
		addLookup(paymentFormField, this.paymentFormName, "FORMASPAGO", "Forma de pago");
		setDefault(this.codeField, Integer.valueOf(1));
        keepValue(this.codeField);
	}

	@Override
	protected void configure() {
	}

	@Override
    protected void bindExtraColumns(DataRow dataBlock) {
        super.bindExtraColumns(dataBlock);
        dataBlock.bind("TIPOG", this.codeField);
	}

    @Override
	protected JComponent createHeaderPanel() {
		FormPanel panel = new FormPanel();

        panel.setBorder(new PanelBorder());
        panel.addRow("Código:", codeEntry, "  Tipo:");
        UiUtil.linkFields(codeEntry, fiscalNameField);
        panel.append(codeField);

        // The account appears only when the field exists and debug mode is on; otherwise the first
        // header row ends at the type field.
        if (accountField != null && AccountingParams.isDebugMode()) {
            panel.append("  Cuenta:");
            panel.append(accountField);
		}

        panel.addRow("Nombre fiscal:", this.fiscalNameField);

        panel.addRow("''  Comercial:", this.tradeNameField);
        UiUtil.linkFields(tradeNameField, afterTradeNameField);
		return panel;
	}

    @Override
    protected void buildLayout() {
        UiUtil.linkFields(beforeIvaField, ivaField);
        tabs.addTab("General", createGeneralPanel());
        tabs.addTab("Económico", createEconomicTab(true));
        tabs.addTab("Otros", createDocumentsPanel());
        // The follow-up tab is built by the owner screen's followUp, not by this panel.
        tabs.addTab("Seguim.", owner.followUp.createStandardPanel());
        tabs.addTab("Observ.", notesArea);

		JPanel panel = new JPanel(new BorderLayout());

		panel.add(createHeaderPanel(), "North");
		panel.add(tabs, "Center");
		getContentPanel().add(panel);
	}
}
