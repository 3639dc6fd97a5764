package app.sales;

/**
 * Window whose only content is the dialog that changes the maximum entry date, created in the
 * constructor.
 */
public class MaxDateChange extends ImportWindow
  {
  final AccountingParams params;

  public MaxDateChange(AppContext2 ac, AccountingParams ap)
    {
    super(ac,"Cambio de fecha máxima");
    params=ap;
    new MaxDateChangeDialog(this);
    }
  }
