/*
 * Opens the company (EMPRESAS) module with an editor loaded unfiltered and then built, plus a
 * fiscal-year list. The table definition uses widths 4 and 40, matching the code and name fields.
 */
package app.sales;

public class CompanyModule extends BaseFrame {
  TextField companyCode = new LookupField(4), companyName = new TextField(40);
  CompanyEditor editor = new CompanyEditor(this);
  FiscalYearList grid = new FiscalYearList(this);

  public CompanyModule(AppContext2 dc) {
    super(dc);
    editor.applyFilter((RecordFilter) null);
    editor.buildPanel();
  }

  public static TableDefinition createCompanyDef(AppContext2 dc) {
    return new TableDefinition(dc, "Empresas", "EMPRESAS", 4, 40);
  }
}
