/*
 * A job whose panel finishes selected manufacturing orders by calling the procedure named here.
 */
package app.sales;

public class ManufacturingFinishJob extends ImportWindow {

  public ManufacturingFinishJob(AppContext2 appContext) {
    super(appContext, "Finalización de fabricaciones");
    new ManufacturingFinishPanel(this);
  }

  protected String procedureName() {
    return "FABRICACION_FINALIZAR";
  }

}
