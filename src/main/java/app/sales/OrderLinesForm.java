/*
 * Customer card variant for order lines. It passes false to the base constructor and, when
 * removeHeader is true, runs createParts and initEditor itself. createParts adds the delivery
 * series form and follow-up panel after the base parts, and createEditor supplies the lines table.
 * formCode is the value AssignRateDialog sends to its procedure.
 */
package app.sales;

public class OrderLinesForm extends CustomerCard {
  ManagementParams order;
  CustomerForm linesTable;
  DeliverySeriesForm deliverySeriesForm;
  FollowUpPanel buttons;

  public OrderLinesForm(AppContext2 context, ManagementParams order) {
    this(context, order, true);
  }

  public OrderLinesForm(AppContext2 context, ManagementParams order, boolean removeHeader) {
    super(context, order.getGeneralParams(), false);
    this.order = order;
    if (removeHeader) {
      createParts();
      initEditor();
    }
  }

  @Override
  protected void createParts() {
    // Base parts come first; the delivery series form and follow-up panel then read linesTable and
    // accounting from this object.
    super.createParts();
    deliverySeriesForm = new DeliverySeriesForm(this);
    buttons = new FollowUpPanel(this, linesTable, accounting);
  }

  protected CustomerForm createLinesTable() {
    return new CustomerForm(this, true);
  }

  protected String formCode() {
    return "FRM_PEDIDOS_LIN";
  }

  @Override
  protected CustomerEditor createEditor() {
    return createLinesTable();
  }
}
