/*
 * Browse-only query over the CAJASPVH table of point-of-sale register closings, each identified by
 * warehouse, register number and date. The constructor binds key and VAT fields to the form row,
 * and configure wires lookups and fills the amounts and document ranges through CAJASPVH_SELECT.
 * buildLayout places these fields and embeds panels built by the other tabs of the owning
 * RegistersQueryWindow. After each load, afterLoad derives total cash and the cash difference from
 * the loaded amounts. openRelated offers a popup that drills into tickets, invoices or notes of
 * the shown register day, and print sends that day's key to a report.
 */
package app.sales;

import java.awt.BorderLayout;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.net.SocketException;

import javax.swing.JPanel;

class CashQueryForm extends BaseForm {
  TextField warehouse;
  private TextField warehouseName;
  TextField registerNumber;
  private TextField registerName;
  TextField date;
  private TextField vatYear;
  private TextField vatSeries;
  private TextField vatNumber;
  private DecimalField initialChange;
  private DecimalField finalChange;
  private DecimalField withdrawnAmount;
  private DecimalField cashCollections;
  private DecimalField cashPayments;
  private DecimalField totalCash;
  private DecimalField cardCollections;
  private DecimalField voucherCollections;
  private DecimalField difference;
  private TextField ticketCount;
  private TextField ticketStart;
  private TextField ticketEnd;
  private TextField ticketTotal;
  private TextField invoiceCount;
  private TextField invoiceStart;
  private TextField invoiceEnd;
  private TextField invoiceTotal;
  private TextField creditNoteCount;
  private TextField creditNoteTotal;
  private TextField deliveryNoteCount;
  private TextField deliveryNoteTotal;
  /**
   * Created on the first openRelated that has a full key, then reused for later calls.
   */
  private PopupMenu queryMenu;

  /**
   * Owning window; its receiptsTab, collectionsTab, deliveryNotesTab and invoicesTab supply tabs
   * in buildLayout, and its registersTab gates print.
   */
  final RegistersQueryWindow context;

  CashQueryForm(RegistersQueryWindow context) {
    super(context, "CAJASPVH", "Consulta de cajas");
    this.context = context;
    warehouse = new LookupField(3);
    warehouseName = new TextField(40);
    registerNumber = new LookupField(2);
    registerName = new TextField(30);
    date = new DateField();
    vatYear = new LookupField(4);
    vatSeries = new TextField(2);
    vatNumber = new LookupField(6);
    initialChange = new DecimalField(7, 2);
    finalChange = new DecimalField(7, 2);
    withdrawnAmount = new DecimalField(7, 2);
    cashCollections = new DecimalField(7, 2);
    cashPayments = new DecimalField(7, 2);
    totalCash = new DecimalField(7, 2);
    cardCollections = new DecimalField(7, 2);
    voucherCollections = new DecimalField(7, 2);
    difference = new DecimalField(7, 2);
    ticketCount = new LookupField(4);
    ticketStart = new LookupField(6);
    ticketEnd = new LookupField(6);
    ticketTotal = new DecimalField(7, 2);
    invoiceCount = new LookupField(4);
    invoiceStart = new LookupField(6);
    invoiceEnd = new LookupField(6);
    invoiceTotal = new DecimalField(7, 2);
    creditNoteCount = new LookupField(4);
    creditNoteTotal = new DecimalField(7, 2);
    deliveryNoteCount = new LookupField(4);
    deliveryNoteTotal = new DecimalField(7, 2);

    // Inserting is turned off, so the form only shows existing closings. Related and print actions
    // are enabled, and records are listed in descending order.
    setInsertEnabled(false);
    setRelatedEnabled(true);
    setPrintEnabled(true);
    setDescending(true);
    addFilterColumns(getRow());
    configure();
  }

  /**
   * Binds the three key columns and the three VAT columns to the given row. configure later
   * disables the VAT fields, so they only display loaded values.
   */
  private void addFilterColumns(DataRow cols) {
    cols.bind("ALMACEN", warehouse);
    cols.bind("NUMERO", registerNumber);
    cols.bind("FECHA", date);
    cols.bind("IVAANYO", vatYear);
    cols.bind("IVASERIE", vatSeries);
    cols.bind("IVANUMERO", vatNumber);
  }

  private void configure() {
    // A closing is identified by the composite key ALMACEN, NUMERO, FECHA, and searches run on
    // FECHA.
    setKeyColumns("ALMACEN,NUMERO,FECHA");
    setSearchFields("FECHA");
    addSearchLookup(warehouse, warehouseName, "ALMACENES", "Almacén");

    // The register lookup needs both parts of its key, ALMACEN and NUMERO, to find a CAJASPV row,
    // and it fills registerName from NOMBRE.
    DataRow refs = new DataRow();
    refs.bind("ALMACEN", warehouse);
    refs.bind("NUMERO", registerNumber);
    refs.bind("NOMBRE", registerName);

    addLookup("ALMACEN,NUMERO", refs, "CAJASPV", "Caja");
    addSearchList("ALMACEN,NUMERO", refs, "CAJASPV", "ALMACEN,NUMERO");

    // These amounts, counts and first/last document numbers are filled through CAJASPVH_SELECT for
    // the current ALMACEN, NUMERO, FECHA key.
    DataRow cols = new DataRow();
    cols.bind("ALMACEN", warehouse);
    cols.bind("NUMERO", registerNumber);
    cols.bind("FECHA", date);
    cols.bind("COBROSEFECTIVO", cashCollections);
    cols.bind("COBROSTARJETA", cardCollections);
    cols.bind("COBROSBONO", voucherCollections);
    cols.bind("PAGOSEFECTIVO", cashPayments);
    cols.bind("TICKETNUM", ticketCount);
    cols.bind("TICKETINI", ticketStart);
    cols.bind("TICKETFIN", ticketEnd);
    cols.bind("TICKETTOT", ticketTotal);
    cols.bind("FACTURANUM", invoiceCount);
    cols.bind("FACTURAINI", invoiceStart);
    cols.bind("FACTURAFIN", invoiceEnd);
    cols.bind("FACTURATOT", invoiceTotal);
    cols.bind("NOTANUM", creditNoteCount);
    cols.bind("NOTATOT", creditNoteTotal);
    cols.bind("ALBNUM", deliveryNoteCount);
    cols.bind("ALBTOT", deliveryNoteTotal);
    cols.bind("CAMBIOINI", initialChange);
    cols.bind("CAMBIOFIN", finalChange);
    cols.bind("RETIRADO", withdrawnAmount);
    addSelect("ALMACEN,NUMERO,FECHA", cols, "CAJASPVH_SELECT", true);

    setFieldEnabled(vatYear, false);
    setFieldEnabled(vatSeries, false);
    setFieldEnabled(vatNumber, false);
    // totalCash and difference have no column. They are disabled and default to null, so they stay
    // empty until afterLoad computes them.
    initField(totalCash);
    initField(difference);
  }

  private void initField(TextField field) {
    setFieldEnabled(field, false);
    setDefault((lib.util.ValueSource) field, (Object) null);
  }

  /**
   * Places the filters above a tab set. The first tab puts the cash amounts on the west, the card,
   * voucher and closing amounts in the centre, and the ticket, invoice and note/delivery-note
   * panels beneath them.
   */
  final void buildLayout() {
    FormPanel filters = new FormPanel();
    filters.setBorder(new PanelBorder());
    filters.append("Almacén:", warehouse, warehouseName);
    filters.append("Caja:", registerNumber, registerName);
    filters.addRow("Fecha:", date);
    filters.append("  IVA:", vatYear);
    filters.append(vatSeries);
    filters.append(vatNumber);

    FormPanel cashPanel = new FormPanel();
    cashPanel.setBorder(new PanelBorder());
    cashPanel.addRow(" Cambio inicial:", initialChange);
    cashPanel.addRow(" Cobros en efectivo:", cashCollections);
    cashPanel.addRow(" Pagos en efectivo:", cashPayments);
    cashPanel.addRow(" Total en efectivo:", totalCash);

    FormPanel cardPanel = new FormPanel();
    cardPanel.setBorder(new PanelBorder());
    cardPanel.addRow(" Cobros con tarjeta bancaria:", cardCollections);
    cardPanel.addRow(" Cobros con bono:", voucherCollections);
    cardPanel.addRow(" Importe retirado:", withdrawnAmount);
    cardPanel.addRow(" Cambio final:", finalChange);
    cardPanel.addRow(" Diferencias de caja:", difference);

    FormPanel ticketsPanel = new FormPanel();
    ticketsPanel.setBorder(new PanelBorder());
    ticketsPanel.addRow(" Tickets:", ticketCount);
    ticketsPanel.addRow("Inicio:", ticketStart);
    ticketsPanel.addRow("Fin:", ticketEnd);
    ticketsPanel.addRow("Total:", ticketTotal);

    FormPanel invoicesPanel = new FormPanel();
    invoicesPanel.setBorder(new PanelBorder());
    invoicesPanel.addRow(" Facturas:", invoiceCount);
    invoicesPanel.addRow("Inicio:", invoiceStart);
    invoicesPanel.addRow("Fin:", invoiceEnd);
    invoicesPanel.addRow("Total:", invoiceTotal);

    FormPanel creditPanel = new FormPanel();
    creditPanel.setBorder(new PanelBorder());
    creditPanel.addRow("Notas:", creditNoteCount);
    creditPanel.addRow("''  Total:", creditNoteTotal);
    creditPanel.addRow(" Albaranes:", deliveryNoteCount);
    creditPanel.addRow("''  Total:", deliveryNoteTotal);

    BoxPanel rightsPanel = new BoxPanel(false);
    rightsPanel.add(ticketsPanel);
    rightsPanel.add(invoicesPanel);
    rightsPanel.add(creditPanel, 1);

    JPanel amountsPanel = new JPanel(new BorderLayout());
    amountsPanel.add(cashPanel, BorderLayout.WEST);
    amountsPanel.add(cardPanel, BorderLayout.CENTER);

    JPanel dataPanel = new JPanel(new BorderLayout());
    dataPanel.add(amountsPanel, BorderLayout.NORTH);
    dataPanel.add(rightsPanel, BorderLayout.CENTER);

    TabbedPane tabs = new TabbedPane();
    tabs.addTab("Datos", dataPanel);
    // Each call dereferences a tab of the context, so those tabs must already exist when
    // buildLayout runs, or it throws NullPointerException.
    tabs.addTab("Cobros y pagos varios", context.receiptsTab.buildPanel());
    tabs.addTab("Cobros facturas", context.collectionsTab.buildPanel());
    tabs.addTab("Albaranes", context.deliveryNotesTab.buildPanel());
    tabs.addTab("Arqueos", context.invoicesTab.buildPanel());

    getContentPanel().add(filters, BorderLayout.NORTH);
    getContentPanel().add(tabs, BorderLayout.CENTER);
  }

  /**
   * Total cash is initial change plus cash collections minus cash payments, and difference is
   * final change plus withdrawn minus that total. For example: 100.00 + 250.00 - 30.00 = 320.00,
   * then 90.00 + 230.00 - 320.00 = 0.00.
   */
  @Override
  public void afterLoad() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, SocketException {
    super.afterLoad();
    totalCash.setObject((Object) initialChange.getDecimal().add(cashCollections.getDecimal()).subtract(cashPayments.getDecimal()));
    // This line reads totalCash, so it must follow the line that sets totalCash.
    difference.setObject((Object) finalChange.getDecimal().add(withdrawnAmount.getDecimal()).subtract(totalCash.getDecimal()));
  }

  @Override
  public void openRelated() {
    // Drill-down needs all three key parts; if any is empty, nothing opens.
    if (warehouse.getObject() == null || registerNumber.getObject() == null || date.getObject() == null) {
      return;
    }
    if (queryMenu == null) {
      String separator = "            ";
      queryMenu = new PopupMenu(getContext(), "Consulta de cajas");
      queryMenu.addItem("Consultar tickets", "T");
      queryMenu.addItem("Consultar facturas" + separator, "F");
      queryMenu.addItem("Consultar notas", "N");
    }
    String option = (String)queryMenu.choose();
    // Any other result from choose leads to nothing, so only the three menu codes reach
    // showDetails.
    if ("T".equals(option) || "F".equals(option) || "N".equals(option)) {
      showDetails(option);
    }
  }

  /**
   * The key row carries the register day and the chosen type. The register number goes under the
   * name CAJA, and CODIGO is left unset. A NUMERO search over TicketsDiaTipo lets the user pick
   * one document, and only an accepted, non-null selection opens the TICKETS form.
   */
  private void showDetails(String type) {
    DataRow keys = new DataRow("FECHA", "ALMACEN", "CAJA", "TIPO", "CODIGO");
    keys.set("FECHA", date.getObject());
    keys.set("ALMACEN", warehouse.getObject());
    keys.set("CAJA", registerNumber.getObject());
    keys.set("TIPO", type);

    TableDefinition table = getContext().getTableDefinition("TicketsDiaTipo");
    table.search("NUMERO", keys, true);
    DataRow selected = table.getSelectedRow();
    if (table.isAccepted() && selected != null) {
      // Merges the picked row into the key row, so TICKETS receives both the register day and the
      // chosen document's columns.
      keys.putAll(selected);
      getContext().openForm("TICKETS", keys);
    }
  }

  @Override
  public void print() {
    // Printing depends on registersTab having a record, not on this form's own state; the report
    // is filtered by warehouse, register (as CAJA) and date.
    if (!context.registersTab.isEmptyRecord()) {
      DataRow filter = new DataRow("ALMACEN", "CAJA", "FECHA", "HORA");
      filter.set("ALMACEN", warehouse.getObject());
      filter.set("CAJA", registerNumber.getObject());
      filter.set("FECHA", date.getObject());
      getContext().printReport("CajaTPV", filter);
    }
  }
}
