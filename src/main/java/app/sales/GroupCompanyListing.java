/*
 * Maintains group company records through BaseForm over GEMPRESAS. bindFields maps the code and
 * name fields to CODIGO and NOMBRE, with CODIGO as the key and both columns searchable.
 * buildContent places the form above the view of the owner's group panel.
 */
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
        DataRow paramRow = getRow();
        paramRow.bind("CODIGO", codeField);
        paramRow.bind("NOMBRE", nameField);
        setKeyColumns("CODIGO");
        setSearchFields("CODIGO,NOMBRE");
    }
    
    /** Builds the form layout. */
    final void buildContent() {
        FormPanel formPanel = new FormPanel();
        formPanel.setBorder(new PanelBorder());
        formPanel.append("Código:", codeField);
        formPanel.append("  Nombre:", nameField);
        formPanel.append(Icons.GROUP);
        
        // The name field is handed to the owner through registerFields before the form is added.
        owner.registerFields(new JComponent[] {nameField});
        getContentPanel().add(formPanel, BorderLayout.NORTH);
        getContentPanel().add(owner.groupPanel.getView(), BorderLayout.CENTER);
	}
}
