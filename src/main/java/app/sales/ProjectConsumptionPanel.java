/*
 * Lists, read-only, the material consumption lines from TRABAMAT for jobs belonging to the
 * selected project. Lines are keyed by customer, date, job and line number. The master link uses
 * only CLIENTE, and refreshFilter then narrows the list to jobs whose project equals the current
 * code. Article name and price scale are looked up from ARTICULOS into value holders, which feed
 * the description and net columns and afterLoad. linkToParent opens the job a line belongs to.
 */
package app.sales;

import java.util.function.Function;

import javax.swing.JComponent;

import lib.util.ValueHolder;
import lib.util.ValueSource;

class ProjectConsumptionPanel extends FormBase {
  private TextField jobYear = new LookupField(4);
  private TextField jobDepartment = new TextField(2);
  private TextField jobNumber = new LookupField(6);
  private ValueSource articleCode = new ValueHolder();
  private ValueSource articleName = new ValueHolder();
  private ValueSource articleScale = new ValueHolder();
  private TextField description = new TextField(45);
  private TextField articleSeries = new TextField(15);
  private TextField price = new DecimalField(10, 4, false);
  private TextField discount = new DecimalField(4, 2, false);
  private TextArea notes = new TextArea();
  final ProjectForm owner;

  ProjectConsumptionPanel(ProjectForm owner) {
    this.owner = owner;
    super(owner, "TRABAMAT", "Consumo - Trabajos");
    // Only searching stays enabled; insert, edit, delete and copy are all turned off.
    setInsertEnabled(false);
    setEditable(false);
    setDeleteEnabled(false);
    setCopyEnabled(false);
    setSearchEnabled(true);
    setupFields();
  }

  private void setupFields() {
    DataRow row = getRow();
    row.addColumn("CLIENTE");
    row.addColumn("FECHA");
    row.bind("ANYO", jobYear);
    row.bind("DEPARTAMENTO", jobDepartment);
    row.bind("NUMERO", jobNumber);
    row.addColumn("LINEA");
    row.bind("ARTICULO", articleCode);
    row.bind("NOMBRE", description);
    row.bind("ARTSERIE", articleSeries);
    row.bind("PRECIO", price);
    row.bind("DESCUENTO", discount);
    row.bind("OBSERV", notes);
    setKeyColumns("CLIENTE,FECHA,ANYO,DEPARTAMENTO,NUMERO,LINEA");
    // Linking to the master on CLIENTE alone would show every job of that customer, so the
    // narrowing to one project is left to refreshFilter.
    setMaster(owner.generalPanel, "CLIENTE");
    DataRow lookup = new DataRow();
    // articleCode is shared with the ARTICULO binding, so the catalogue lookup is keyed by the
    // line's own article code.
    lookup.bind("CODIGO", articleCode);
    lookup.bind("NOMBRE", articleName);
    lookup.bind("ESCALAV", articleScale);
    addLookup("CODIGO", lookup, "ARTICULOS");
    buildColumns();
  }

  private void buildColumns() {
    CobrosTable table = getTable();
    table.addColumn("FECHA", "Fecha", "CLIENTE DESC,FECHA DESC,ANYO DESC,DEPARTAMENTO DESC,NUMERO DESC,LINEA DESC");
    table.addColumn("ARTICULO", "Artículo", 15,
             "CLIENTE DESC,ARTICULO DESC,FECHA DESC,ANYO DESC,DEPARTAMENTO DESC,NUMERO DESC,LINEA DESC");
    // The column names assigned to the looked-up holders are resolved once here and captured by
    // the computed columns below.
    String nameField = columnOf(articleName);
    String scaleField = columnOf(articleScale);
    // Article name from the catalogue, falling back to the line's own description
    table.addComputedColumn("Descripción", 25,
                        (Function<DataRow, Object>) row -> {
                          Object name = row.getValue(nameField);
                          // When the article has no catalogue name, for example a null NOMBRE from
                          // ARTICULOS, the line's own NOMBRE is shown instead.
                          return name == null ? row.getValue("NOMBRE") : name;
                        });
    ArticleCodeField.addUnitsColumn(table, "UNIDADES", " Unidades ", 6, owner.data);
    // DESCUENTO is loaded but hidden so that the Neto column can read it.
    table.addHiddenColumn("DESCUENTO");
    table.addComputedColumn("Neto", 6,
                      (Function<DataRow, Object>) row -> owner.roundAmount(row.getDecimal("PRECIO"),
                         row.getInt(scaleField),
                         row.getDecimal("DESCUENTO")));
    // The TRABAJOS join is aliased T, and refreshFilter depends on that alias in T.PROYECTO.
    table.addJoin("ANYO,DEPARTAMENTO,NUMERO", "ANYO,DEPARTAMENTO,NUMERO", "TRABAJOS T");
  }

  @Override
    protected void refreshFilter() {
    Object projectCode = owner.generalPanel.codeField.getObject();
    // The filter is set before super.refreshFilter so that the reload applies it.
    getTable().setFilter("T.PROYECTO=" + sqlLiteral(projectCode));
    super.refreshFilter();
  }

  /**
   * Numbers and null are written unquoted, with null becoming the text null. Other values are
   * quoted with embedded single quotes doubled, so O'Neil becomes 'O''Neil'.
   */
  private static String sqlLiteral(Object value) {
    if (value == null || value instanceof Number)
      return String.valueOf(value);
    return "'" + value.toString().replace("'", "''") + "'";
  }

  @Override
    public void afterLoad() {
    // For lines with an article, the edit field shows the catalogue name in place of the stored
    // NOMBRE. Lines without an article keep their own text.
    if (articleCode.getObject() != null)
      description.setObject(articleName.getObject());
  }

  final JComponent buildPanel() {
    FormPanel form = new FormPanel();
    form.setBorder(new PanelBorder());
    form.addRow("Trabajo:", jobYear, jobDepartment);
    form.addRow(jobNumber);
    form.addRow("Descripción:", description);
    form.setColumns(2);
    form.addRow("Serie:", articleSeries);
    form.append("  Precio:");
    form.addRow(price);
    form.append("  Descuento:");
    form.addRow(discount);
    form.append("%");
    TabbedPane tabs = new TabbedPane();
    tabs.addTab(" Datos ", form);
    tabs.addTab("Observaciones", notes);
    SplitPane split = new SplitPane(true, getTable(), tabs);
    split.setResizeWeight(1.0);
    return split;
  }

  @Override
    public void linkToParent() {
    // Only the three job key columns are copied, so the TRABAJOS form opens on the job rather than
    // on the consumption line.
    DataRow row = new DataRow("ANYO", "DEPARTAMENTO", "NUMERO");
    row.copyFrom(getRow());
    getContext().openForm("TRABAJOS", row);
  }
}
