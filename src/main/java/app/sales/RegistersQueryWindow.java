package app.sales;

/**
 * Query of the closed cash registers: the register days (registersTab) and, for the one shown, its
 * miscellaneous receipts and payments, invoice collections, delivery notes and reconciliations.
 */
public class RegistersQueryWindow extends BaseFrame {
  final AccountingParams settings;
  final CashQueryForm registersTab;
  final MiscCashPanel receiptsTab;
  final RegisterDocumentsTab collectionsTab;
  final RegisterDocumentsTab deliveryNotesTab;
  final CashReconciliationForm invoicesTab;

  public RegistersQueryWindow(AppContext2 context, AccountingParams settings) {
    super(context);
    this.settings = settings;
    // The register days come first: every tab links to them as its master.
    registersTab = new CashQueryForm(this);
    receiptsTab = new MiscCashPanel(this);
    collectionsTab = new RegisterDocumentsTab(this, "CAJASCOB", "Cobros facturas", "COBRO", "Cobro");
    deliveryNotesTab = new RegisterDocumentsTab(this, "CAJASALB", "Albaranes", "ALBNUMERO", "Albarán");
    invoicesTab = new CashReconciliationForm(this);
    // The header lays out the tabs, so it is built once all of them exist.
    registersTab.buildLayout();
  }
}
