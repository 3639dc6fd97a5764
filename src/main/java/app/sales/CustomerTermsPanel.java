/*
 * Adds a customer's commercial terms to the contact form: three discount percentages, a
 * carriage-charge code with its note, pending amounts and credit-risk figures. fillFinanceRecord
 * binds most of these fields to row columns, and buildPendingPanel and addBillingExtras place them
 * on layouts that the superclass builds. addExtraTabs adds invoice, consumption and purchase tabs
 * taken from the owning SalesForm. Available risk is derived from current risk and the other
 * totals, and that link is made only once the form build has finished.
 */
package app.sales;

import javax.swing.JComponent;

class CustomerTermsPanel extends ContactForm {
  private DecimalField commercialDiscount = new DecimalField(4, 2, false);
  private DecimalField specialDiscount = new DecimalField(4, 2, false);
  private DecimalField promptPaymentDiscount =
    new DecimalField(4, 2, false);
  private TextField carriageCharges = new LookupField(2);
  private TextField carriageNote = new TextField(30);
  private DecimalField pendingServiceAmount = new DecimalField(9, 2);
  private DecimalField pendingInvoiceAmount = new DecimalField(9, 2);
  private DecimalField creditLimit = new DecimalField(9, 2);
  private DecimalField currentRisk = new DecimalField(9, 2);
  /**
   * This must stay declared after currentRisk, because field initializers run in textual order;
   * above it, the constructor would receive null.
   */
  private DerivedAmountField availableRisk = new DerivedAmountField(
      currentRisk);
  final SalesForm owner;

  CustomerTermsPanel(SalesForm owner) {
    // Assigned before super, so any overridden method that the superclass constructor calls
    // already sees owner.
    this.owner = owner;
    super(owner);
  }

  @Override
    protected void buildForm() {
    super.buildForm();
    JComponent[] components = {commercialDiscount, specialDiscount, promptPaymentDiscount, pendingServiceAmount,
                               pendingInvoiceAmount, creditLimit, currentRisk, availableRisk};
    // All eight amount and percentage fields are disabled for input, so their values can come only
    // from bound columns or from derived totals.
    for (JComponent component : components)
      setFieldEnabled(component, false);
    addLookup(carriageCharges, carriageNote, "TPORTES", "Portes");
    // The totals are bound through runAfterBuild rather than inline, so the binding runs only
    // after the rest of the form has been built.
    runAfterBuild(() -> {
                    availableRisk.bindTotals(creditLimit, pendingPayments, pendingServiceAmount,
                                             pendingInvoiceAmount);
                  });
  }

  @Override
    protected void fillFinanceRecord(DataRow row) {
    // The superclass columns are bound first. currentRisk and availableRisk get no column here, so
    // they are left out of the record.
    super.fillFinanceRecord(row);
    row.bind("DTOCOM", commercialDiscount);
    row.bind("DTOESP", specialDiscount);
    row.bind("DTOPPAG", promptPaymentDiscount);
    row.bind("TPORTES", carriageCharges);
    row.bind("PDTSERV", pendingServiceAmount);
    row.bind("PDTFACT", pendingInvoiceAmount);
    row.bind("RLIMITE", creditLimit);
  }

  @Override
    protected FormPanel buildPendingPanel() {
    // The currency symbol from the owner's general parameters becomes the unit label of every
    // amount row below.
    String currency = owner.params.getGeneralParams()
                          .getCurrencySymbol();
    FormPanel form = super.buildPendingPanel();
    form.addRow("Pdte. de servir:", pendingServiceAmount, currency);
    form.addRow("Pdte. de facturar:", pendingInvoiceAmount, currency);
    form.setColumns(6);
    form.addRow("Riesgo actual:", currentRisk, currency);
    form.addRow("Riesgo límite:", creditLimit, currency);
    form.addRow("Riesgo disponible:", availableRisk,
            currency);
    return form;
  }

  @Override
    protected void addBillingExtras(FormPanel form) {
    form.addRow("Descuento comercial:", commercialDiscount, "%");
    form.addRow("Descuento especial:", specialDiscount, "%");
    form.addRow("Descuento por pronto pago:",
                        promptPaymentDiscount, "%");
    form.setColumns(6);
    form.addRow("Portes:", carriageCharges, carriageNote);
  }

  @Override
    protected void addExtraTabs(TabbedPane tabbedPane) {
    // The purchase-side delivery-note and order tables are grouped in a nested pane under
    // "Compras". The invoice and consumption list panels are added directly as top-level tabs.
    TabbedPane sales = new TabbedPane();
    sales.addTab("Albaranes", owner.deliveryNoteTab.getTable());
    sales.addTab("Pedidos", owner.orderTab.getTable());
    tabbedPane.addTab("Facturas", owner.invoicesPanel.buildListPanel());
    tabbedPane.addTab("Consumo", owner.consumptionPanel.buildListPanel());
    tabbedPane.addTab("Compras", sales);
  }
}
