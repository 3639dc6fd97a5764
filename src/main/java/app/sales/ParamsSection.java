package app.sales;

import lib.util.XArray;

/**
 * Informe por registro de una tabla (CLIENTES...) de un procedimiento del servidor
 * (INF_VENTAS_CLIENTES, ClientSalesLines sobre RecordListing): lo que cada registro consumió de cada
 * artículo. La ventana es la de StoredProcedureReport con el registro (CLIENTE, y su nombre en
 * S.NOMBRE); el procedimiento recibe los valores en el orden de RecordListing y después los que
 * añade el informe (addParameters).
 */
public class ParamsSection extends StoredProcedureReport {

  private final String table, column;

  public ParamsSection(AppContext2 context, ManagementParams settings, String table) {
    super(context, settings, "ventas", "INF_VENTAS_" + table);
    this.table = table;
    column = table.substring(0, table.length() - 1);
    setTitle("Consumo de artículos por " + column.toLowerCase());
  }

  @Override
  void addFields(ReportFrame window, FormPanel data) {
    TextField code = new LookupField(6), name = new TextField(40);
    window.getParams().bind(column, code);
    window.getParams().bind("S.NOMBRE", name);
    String caption = column.charAt(0) + column.substring(1).toLowerCase();
    window.addLookup(code, name, table, caption);
    data.addRow(caption + ":", code, name);
  }

  /** Un solo artículo (el inicial, si no hay otro final) o todos; ni proyecto ni tipos de artículo. */
  @Override
  XArray arguments(DataRow row) {
    Object from = row.getValue("ARTINI"), to = row.getValue("ARTFIN");
    XArray args = new XArray();
    args.add(row.getValue("FECHAINI"));
    args.add(row.getValue("FECHAFIN"));
    args.add(row.getValue("ALMACEN"));
    args.add(to == null || to.equals(from) ? from : null);
    args.add(Boolean.FALSE);
    args.add(row.getValue("FAMILIA"));
    args.add(null);
    for (String name : new String[] { "SITUACION", "FACFECHAINI", "FACFECHAFIN" })
      args.add(row.getValue(name));
    args.add(null);
    args.add(null);
    for (String name : new String[] { "ALBARANES", "TICKETS", "TRABAJOS", column })
      args.add(row.getValue(name));
    addParameters(args, row);
    return args;
  }
}
