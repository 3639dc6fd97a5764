/*
 * The options dialog for the sales cleanup. It offers the base dialog's year selector, an optional
 * client and nine check boxes for the kinds of sales records to purge. Invoices and served orders
 * are on by default. Its fields are package-private because SalesCleanupJob reads them when
 * binding the procedure. The POS option is tied to the client field: it is disabled and cleared
 * while a client is entered.
 */
package app.sales;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.net.SocketException;

class SalesCleanupOptionsPanel extends PriorYearPurgeDialog {
  LookupField clientSelector;
  TextField clientCode;
  CheckBox invoicesCheck, pendingDeliveriesCheck, servedOrdersCheck, pendingOrdersCheck, pendingJobsCheck;
  CheckBox noticesCheck, quotesCheck, contractsCheck, posCheck;
  private TextField clientName;
  final SalesCleanupJob job;

  SalesCleanupOptionsPanel(SalesCleanupJob job) {
    super(job);
    this.job = job;
    // The selector comes from the base dialog's buildYearColumns, and layoutFields passes it to
    // createYearPanel to obtain the form.
    this.clientSelector = buildYearColumns();
    // The client code width comes from the context's level limit.
    this.clientCode = new LookupField(job.context.getLevelLimit());
    this.clientName = new TextField(40);
    this.invoicesCheck = new CheckBox("Facturas, albaranes y trabajos");
    this.pendingDeliveriesCheck = new CheckBox("Albaranes pendientes");
    this.servedOrdersCheck = new CheckBox("Pedidos servidos");
    this.pendingOrdersCheck = new CheckBox("Pedidos pendientes");
    this.pendingJobsCheck = new CheckBox("Trabajos pendientes y anulados");
    this.noticesCheck = new CheckBox("Avisos");
    this.quotesCheck = new CheckBox("Presupuestos");
    this.contractsCheck = new CheckBox("Contratos");
    this.posCheck = new CheckBox("TPV");

    initBindings();
    layoutFields();
  }

  private void initBindings() {
    Dictionaries.bind(this, clientCode, clientName, "CLIENTES", "Cliente");
    setDefault(invoicesCheck, true);
    setDefault(pendingDeliveriesCheck, false);
    setDefault(servedOrdersCheck, true);
    setDefault(pendingOrdersCheck, false);
    setDefault(pendingJobsCheck, false);
    setDefault(noticesCheck, false);
    setDefault(quotesCheck, false);
    setDefault(contractsCheck, false);
    setDefault(posCheck, false);

    // The POS option only applies when no client is selected.
    onChange(clientCode, ()-> {
      // Clearing the check as well as disabling it ensures the procedure receives false for POS
      // whenever a client is given.
      Object selected = clientCode.getObject();
      posCheck.setEnabled(selected == null);
      if (selected != null) {
        posCheck.setSelected(false);
      }
    });
  }

  private void layoutFields() {
    FormPanel form = createYearPanel(clientSelector);
    form.addRow("Cliente:", clientCode, clientName);
    form.addGap(4);
    form.addRow("", invoicesCheck);
    form.addRow("", pendingDeliveriesCheck);
    form.addRow("", servedOrdersCheck);
    form.addRow("", pendingOrdersCheck);
    form.addRow("", pendingJobsCheck);
    form.addRow("", noticesCheck);
    form.addRow("", quotesCheck);
    form.addRow("", contractsCheck);
    form.addRow("", posCheck);
  }

  @Override
  public void onOpen() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, SocketException {
    super.onOpen();
    // POS is enabled again on every open, after the base dialog's own open handling, whatever the
    // client field holds.
    posCheck.setEnabled(true);
  }

}
