/*
 * Opens a resizable window for company groups. It creates the company listing and group panels
 * with this frame as their owner, then builds the listing's content once both exist.
 */
package app.sales;

public class VatReportOptions extends BaseFrame
{
	GroupCompanyListing generalPanel;
	GroupCompaniesPanel groupPanel;
  
	public VatReportOptions(AppContext2 ctx)
	{
		super(ctx);
		setResizable(true);

		// PANEL DE EMPRESAS

		generalPanel = new GroupCompanyListing(this);
		
		// PANEL DE GRUPOS
		
		groupPanel = new GroupCompaniesPanel(this);
		
		generalPanel.buildContent();
	}


	public static TableDefinition createWindowInfo(AppContext2 context)
	{
		return new TableDefinition(context,"Grupos de empresas","GEMPRESAS", 4, 30);
	}


}
