package app.sales;

import java.awt.BorderLayout;

import javax.swing.JComponent;

/**
 * Listing window for group companies.
 */
class GroupCompanyListing extends BaseForm {
    private TextField codeField = new LookupField(4);
    private TextField nameField = new TextField(30);
    final VatReportOptions owner;

    GroupCompanyListing (VatReportOptions owner) {
        super (owner, "GEMPRESAS", "Grupos de empresas");
        this.owner = owner;
        bindFields();
    }

    /** Binds the fields to the record columns. */
    private void bindFields() {
        DataRow paramRow = getRecord();
        paramRow.bind("CODIGO", codeField);
        paramRow.bind("NOMBRE", nameField);
        // CODIGO is the record key. The list shows code and name.
        setKeyColumn("CODIGO");
        setListColumns("CODIGO,NOMBRE");
    }
    
    /** Builds the form layout. */
    final void buildContent() {
        FormPanel formPanel = new FormPanel();
        formPanel.setBorder(new PanelBorder());
        formPanel.addInline("Código:", codeField);
        formPanel.addInline("  Nombre:", nameField);
        formPanel.addIcon(Icons.GROUP);
        
        // Only the name field is registered for focus, not the code field.
        owner.setFocusComponents(new JComponent[] {nameField});
        getBody().add(formPanel, BorderLayout.NORTH);
        getBody().add(owner.groupPanel.getView(), BorderLayout.CENTER);
	}
}
