package app.sales;

import java.util.function.Function;

import javax.swing.JComponent;

import lib.util.ValueField;

/**
 * Read-only list of materials consumed by jobs, filtered to the current project through the job's
 * PROYECTO.
 */
class ProjectConsumptionPanel extends FormBase {
  private TextField jobYear = new LookupField(4);
  private TextField jobDepartment = new TextField(2);
  private TextField jobNumber = new LookupField(6);
  private ValueField articleCode = new ValueField();
  private ValueField articleName = new ValueField();
  private ValueField articleScale = new ValueField();
  private TextField description = new TextField(45);
  private TextField articleSeries = new TextField(15);
  private TextField price = new DecimalField(10, 4, false);
  private TextField discount = new DecimalField(4, 2, false);
  private TextArea notes = new TextArea();
  final ProjectForm owner;

  ProjectConsumptionPanel(ProjectForm owner) {
    this.owner = owner;
    super(owner, "TRABAMAT", "Consumo - Trabajos");
    setAddEnabled(false);
    setEditEnabled(false);
    setDeleteEnabled(false);
    setCopyEnabled(false);
    setSearchEnabled(true);
    setupFields();
  }

  private void setupFields() {
    DataRow row = getRow();
    row.addColumn("CLIENTE");
    row.addColumn("FECHA");
    row.addColumn("ANYO", jobYear);
    row.addColumn("DEPARTAMENTO", jobDepartment);
    row.addColumn("NUMERO", jobNumber);
    row.addColumn("LINEA");
    row.addColumn("ARTICULO", articleCode);
    row.addColumn("NOMBRE", description);
    row.addColumn("ARTSERIE", articleSeries);
    row.addColumn("PRECIO", price);
    row.addColumn("DESCUENTO", discount);
    row.addColumn("OBSERV", notes);
    setKeys("CLIENTE,FECHA,ANYO,DEPARTAMENTO,NUMERO,LINEA");
    // The link is made on the customer. Narrowing to the project happens in refreshFilter.
    linkTo(owner.generalPanel, "CLIENTE");
    DataRow lookup = new DataRow();
    lookup.addColumn("CODIGO", articleCode);
    lookup.addColumn("NOMBRE", articleName);
    lookup.addColumn("ESCALAV", articleScale);
    // The ARTICULOS lookup fills articleName and articleScale from the article code.
    bindLookup("CODIGO", lookup, "ARTICULOS");
    buildColumns();
  }

  private void buildColumns() {
    CobrosTable table = getTable();
    // Sorting is descending on every key field, so the newest consumption comes first.
    table.addDateColumn("FECHA", "Fecha", "CLIENTE DESC,FECHA DESC,ANYO DESC,DEPARTAMENTO DESC,NUMERO DESC,LINEA DESC");
    table.addDateColumn("ARTICULO", "Artículo", 15,
             "CLIENTE DESC,ARTICULO DESC,FECHA DESC,ANYO DESC,DEPARTAMENTO DESC,NUMERO DESC,LINEA DESC");
    // These are the keys under which the lookup values appear in each table row.
    String nameField = fieldKey(articleName);
    String scaleField = fieldKey(articleScale);
    // Article name from the catalogue, falling back to the line's own description
    table.addTextColumn("Descripción", 25,
                        (Function<DataRow, Object>) row -> {
                          Object name = row.getValue(nameField);
                          return name == null ? row.getValue("NOMBRE") : name;
                        });
    ArticleCodeField.addUnitsColumn(table, "UNIDADES", " Unidades ", 6, owner.settings);
    table.hideColumn("DESCUENTO");
    // Net is computed per row from PRECIO, the catalogue ESCALAV and DESCUENTO. DESCUENTO is
    // hidden but still read here.
    table.addComputedColumn("Neto", 6,
                      (Function<DataRow, Object>) row -> owner.roundAmount(row.getBigDecimal("PRECIO"),
                         row.getInt(scaleField),
                         row.getBigDecimal("DESCUENTO")));
    // The alias T is what refreshFilter uses to match the job's PROYECTO.
    table.join("ANYO,DEPARTAMENTO,NUMERO", "ANYO,DEPARTAMENTO,NUMERO", "TRABAJOS T");
  }

  @Override
    protected void refreshFilter() {
    Object projectCode = owner.generalPanel.codeField.getObject();
    // Setting the filter before the inherited refresh means that refresh already uses it.
    getTable().setFilter("T.PROYECTO=" + sqlLiteral(projectCode));
    super.refreshFilter();
  }

  private static String sqlLiteral(Object value) {
    // Numbers are used unquoted, e.g. 42 gives T.PROYECTO=42. Null gives T.PROYECTO=null, which in
    // SQL matches no row.
    if (value == null || value instanceof Number)
      return String.valueOf(value);
    // Quotes are doubled, e.g. O'B becomes 'O''B'.
    return "'" + value.toString().replace("'", "''") + "'";
  }

  @Override
    public void onSelectionChanged() {
    // With an article code set, the catalogue name replaces the line's description. Without one,
    // the description is left alone.
    if (articleCode.getObject() != null)
      description.setValue(articleName.getObject());
  }

  final JComponent buildPanel() {
    FormPanel form = new FormPanel();
    form.setBorder(new PanelBorder());
    form.addRowWithField("Trabajo:", jobYear, jobDepartment);
    form.addField(jobNumber);
    form.addFullWidthRow("Descripción:", description);
    form.setColumnCount(2);
    form.addFullWidthRow("Serie:", articleSeries);
    form.addLabel("  Precio:");
    form.addField(price);
    form.addLabel("  Descuento:");
    form.addField(discount);
    form.addLabel("%");
    TabbedPane tabs = new TabbedPane();
    tabs.addTab(" Datos ", form);
    tabs.addTab("Observaciones", notes);
    SplitPane split = new SplitPane(true, getTable(), tabs);
    split.setResizeWeight(1.0);
    return split;
  }

  @Override
    public void linkToParent() {
    // The parent job is reloaded by year, department and number.
    DataRow row = new DataRow("ANYO", "DEPARTAMENTO", "NUMERO");
    row.copyFrom(getRow());
    getDatabase().load("TRABAJOS", row);
  }
}
