/*
 * Lists, read-only, the COMPEDIDOS orders under the owner's general panel, linked through CODIGO.
 * It shows date, series, number, reference, service date and time, total and a served flag, newest
 * first. linkToParent opens the selected order by year, series and number.
 */
package app.sales;

class SalesOrderTab extends FormBase {
  final SalesForm owner;

  SalesOrderTab(SalesForm owner) {
    this.owner = owner;
    super(owner, "COMPEDIDOS", "Ventas - Pedidos");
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
    row.addColumn("FPEDIDO");
    row.addColumn("ANYO");
    row.addColumn("SERIE");
    row.addColumn("NUMERO");
    setKeyColumns("PROVEEDOR,FPEDIDO,ANYO,SERIE,NUMERO");
    // Only CODIGO is given as the link column, while the row's own key has five columns.
    setMaster(owner.generalPanel, "CODIGO");
    buildColumns();
  }

  private void buildColumns() {
    CobrosTable table = getTable();
    // All sort columns are descending, so the most recent orders come first.
    table.addColumn("FPEDIDO", "Fecha", "PROVEEDOR DESC,FPEDIDO DESC,ANYO DESC,SERIE DESC,NUMERO DESC");
    table.addHiddenColumn("ANYO");
    table.addColumn("SERIE", "S", 2);
    table.addColumn("NUMERO", "Nº", 6);
    table.addColumn("REFERENCIA", "Referencia", 30);
    table.addColumn("FSERVICIO", "F. servicio");
    table.addColumn("HSERVICIO", "Hora");
    table.addDecimalColumn("TOTPEDIDO", "Total", 9, 2);
    table.addColumn("SERVIDO", "S");
  }

  @Override
    public void linkToParent() {
    // Only year, series and number are copied, so the order form opens without the supplier or
    // order-date key columns.
    DataRow row = new DataRow("ANYO", "SERIE", "NUMERO");
    row.copyFrom(getRow());
    getContext().openForm("COMPEDIDOS", row);
  }
}
