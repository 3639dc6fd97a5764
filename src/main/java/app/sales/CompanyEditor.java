package app.sales;

import java.awt.BorderLayout;

/**
 * The company record of the companies window (EMPRESAS: code and name), with the list of its
 * years below.
 */
class CompanyEditor extends BaseForm {

    final CompanyModule owner;

    CompanyEditor(CompanyModule owner) {
	super(owner, "EMPRESAS", "Empresas");
	this.owner = owner;
	DataRow row = getRow();
	row.bind("CODIGO", owner.companyCode);
	row.bind("NOMBRE", owner.companyName);
	setKeyColumns("CODIGO");
	addSearchColumn("CODIGO", "Código");
	addSearchColumn("NOMBRE", "Nombre");
	setRequired(owner.companyName, "Nombre");
    }

    /** The fields of the company above the list of its years. */
    void buildPanel() {
	FormPanel panel = new FormPanel();
	panel.setBorder(new PanelBorder());
	panel.addRow("Empresa:", owner.companyCode, owner.companyName);
	getContentPanel().add(panel, BorderLayout.NORTH);
	getContentPanel().add(owner.grid.getTable(), BorderLayout.CENTER);
	owner.registerFields(owner.companyCode, owner.companyName);
    }
}
