/*
 * Opens a titled window and places the movement-level dialog inside it.
 */
package app.sales;

public class MovementLevelChange extends ImportWindow
  {
  public MovementLevelChange(AppContext2 ac, AccountingParams ap)
    { 
    super(ac,"Cambio de nivel de movimiento");
    new MovementLevelDialog(this,ap);
    } 
  }
