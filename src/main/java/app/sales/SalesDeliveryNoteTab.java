/*
 * Lists, read-only, the COMALBARANES rows shown as a detail of the owner's invoices panel, linked
 * on supplier, date and number. It shows each delivery note's date, number and total. linkToParent
 * opens the selected delivery note.
 */
package app.sales;

class SalesDeliveryNoteTab extends FormBase {
  final SalesForm owner;

  SalesDeliveryNoteTab(SalesForm owner) {
    this.owner = owner;
    super(owner, "COMALBARANES", "Albaranes");
    setInsertEnabled(false);
    setEditable(false);
    setDeleteEnabled(false);
    setCopyEnabled(false);
    setSearchEnabled(true);
    setupFields();
  }

  private void setupFields() {
    DataRow row = getRow();
    row.addColumn("PROVEEDOR");
    row.addColumn("FACFECHA");
    row.addColumn("FACNUMERO");
    row.addColumn("FECHA");
    row.addColumn("NUMERO");
    setKeyColumns("PROVEEDOR,FACFECHA,FACNUMERO,FECHA,NUMERO");
    // Only PROVEEDOR, FECHA and NUMERO link to the master; FACFECHA and FACNUMERO are part of the
    // row key but are not used in the link.
    setMaster(owner.invoicesPanel, "PROVEEDOR,FECHA,NUMERO");
    buildColumns();
  }

  private void buildColumns() {
    String keys = "PROVEEDOR,FACFECHA,FACNUMERO,FECHA,NUMERO";
    CobrosTable table = getTable();
    table.addColumn("FECHA", "Fecha", keys);
    table.addColumn("NUMERO", "Albarán", 15, keys);
    table.addDecimalColumn("TOTALBARAN", "Total", 9, 2);
  }

  @Override
    public void linkToParent() {
    // Three of the five key columns are copied, so the delivery-note form opens by supplier, date
    // and number alone.
    DataRow row = new DataRow("PROVEEDOR", "FECHA", "NUMERO");
    row.copyFrom(getRow());
    getContext().openForm("COMALBARANES", row);
  }
}
