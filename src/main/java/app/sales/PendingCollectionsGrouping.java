/*
 * Opens a window for grouping pending collections and keeps the exercise parameters in a field;
 * each prepare call refreshes the dialog's totals.
 */
package app.sales;

public class PendingCollectionsGrouping extends ImportWindow
  {
  AccountingParams exercise;
  CustomerCollectionsDialog grouping;
  
  public PendingCollectionsGrouping(AppContext2 ac, AccountingParams exercise)
    {
    super(ac,"Agrupación de cobros pendientes");
    this.exercise=exercise;
    grouping=new CustomerCollectionsDialog(this);
    }
  
  @Override
  public void prepare()
    {
    grouping.refreshTotals();
    }
  }
