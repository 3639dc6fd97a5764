package app.sales;

public class YearClosing extends ImportWindow
  {
  // Necesitamos guardar estos dos parámetros para poder usarlos
  // luego en YearClosingDialog y YearClosingTask.
  AccountingParams exercise;
  String procedureName;
  
	/**
	 * The dialog is created last because its constructor reads parent.exercise.
	 */
	public YearClosing(AppContext2 ac, AccountingParams exercise, String procedureName)
		{	
		super(ac,"Cierre del ejercicio");
		this.exercise=exercise;
		this.procedureName=procedureName;
		new YearClosingDialog(this);
		}
  }
