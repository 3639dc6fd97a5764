package app.sales;

import javax.swing.JComponent;

/**
 * The companies of the group of companies shown in the groups' window (VatReportOptions): the lines of
 * GEMPRESASEMP, each a company (EMPRESAS) of the group.
 */
class GroupCompaniesPanel extends FormBase {

    final VatReportOptions owner;
    private final TextField company = new LookupField(4);
    private final TextField companyName = new TextField(40);

    GroupCompaniesPanel(VatReportOptions owner) {
	this.owner = owner;
	super(owner, "GEMPRESASEMP", "Empresas del grupo");
	DataRow row = getRow();
	row.addColumn("GRUPO");
	row.bind("EMPRESA", company);
	setKeyColumns("GRUPO,EMPRESA");
	setMaster(owner.generalPanel);
	addLookup(company, companyName, "EMPRESAS", "Empresa");
	setRequired(company, "Empresa");
	setFieldEnabled(companyName, false);
	CobrosTable table = createTable(9);
	table.addColumn("EMPRESA", "Empresa", 4, "GRUPO,EMPRESA");
	table.addJoin("EMPRESA", "CODIGO", "EMPRESAS E");
	table.addColumn("E.NOMBRE", "Nombre", 40);
    }

    /** The companies above the fields of the one edited. */
    JComponent getView() {
	FormPanel form = new FormPanel();
	form.setBorder(new PanelBorder());
	form.addRow("Empresa:", company, companyName);
	SplitPane split = new SplitPane(true, getTable(), form);
	split.setResizeWeight(1.0);
	return split;
    }
}
