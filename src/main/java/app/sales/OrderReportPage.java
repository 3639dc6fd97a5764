package app.sales;

import bd4.jdbc.SQLQuery;
import lib.util.ObjectUtil;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.LinkedList;

// Página del listado de trabajos, agrupado por clientes o por departamentos.
class OrderReportPage extends ReportSection2 {

  // *** Atributos ***

final  CanonReportBuilder builder;

  // Consulta de selección.
  private SQLQuery query;
  // Formato de columnas.
  private TableBuilder layout;

  // Resumen de selección (consulta efectuada).
  private FilterList selection;

  // Columnas y objetos creados para visualización de líneas.
  private ArrayList columns;
  /**
   * Stays null unless DETMATMOB is set. defineColumns checks it for null before adding the
   * breakdown headers.
   */
  private ArrayList detailColumns;

  // Campo por el que se ordena el listado de grupos (CLIENTE/DEPARTAMENTO).
  private String orderField;
  // Valores del grupo actual.
  private Object currentGroup;
  /**
   * Set together with currentGroup and used only in the group heading text.
   */
  private Object currentGroupName;

  // Calcular el beneficio sobre ventas.
  private boolean includeBenefit;
  // Mostrar el detalle material/m.o.
  private boolean showDetailMaterialLabor;

  // Acumulados parciales del grupo actual.
  private BigDecimal groupMaterialCost = Amounts.ZERO;
  // Acumulados totales del listado.
  private BigDecimal totalMaterialCost = Amounts.ZERO;
  // Acumulados parciales del grupo actual.
  private BigDecimal groupMaterialSale = Amounts.ZERO;
  // Acumulados totales del listado.
  private BigDecimal totalMaterialSale = Amounts.ZERO;
  // Acumulados parciales del grupo actual.
  private BigDecimal groupLaborCost = Amounts.ZERO;
  // Acumulados totales del listado.
  private BigDecimal totalLaborCost = Amounts.ZERO;
  // Acumulados parciales del grupo actual.
  private BigDecimal groupLaborSale = Amounts.ZERO;
  // Acumulados totales del listado.
  private BigDecimal totalLaborSale = Amounts.ZERO;
  // Acumulados parciales del grupo actual.
  private BigDecimal groupExpenses = Amounts.ZERO;
  // Acumulados totales del listado.
  private BigDecimal totalExpenses = Amounts.ZERO;
  // Acumulados parciales del grupo actual.
  private BigDecimal groupImporte = Amounts.ZERO;
  // Acumulados totales del listado.
  private BigDecimal totalImporte = Amounts.ZERO;
  // Acumulados parciales del grupo actual.
  private BigDecimal groupProfit = Amounts.ZERO;
  // Acumulados totales del listado.
  private BigDecimal totalProfit = Amounts.ZERO;
  // Líneas de observaciones pendientes de imprimir.
  private LinkedList pendingNotes = new LinkedList();

  // *** Métodos ***

  // Constructor.
  OrderReportPage(CanonReportBuilder builder, Rectangle page, Connection context,
      DataRow settings) {
    // Crea la sección.
    super(page);
    // Informe propietario.
    this.builder = builder;

    // Must be CLIENTE or DEPARTAMENTO, because flushGroupTotals throws AssertionError on any other
    // value.
    this.orderField = settings.getString("ORDEN");
    this.includeBenefit = settings.getBoolean("BENEFVENT");
    // Also decides in buildPage whether rows other than job rows can appear, and how group totals
    // are summed.
    this.showDetailMaterialLabor = settings.getBoolean("DETMATMOB");

    // Datos de selección a mostrar al final del todo.
    addSelectionSummary(settings);
    // Define columnas del listado con cabeceras.
    defineColumns(settings);

    // Crea la consulta.
    query = CanonReportBuilder.buildQuery(builder, context, settings);
  }

  // Crea el resumen de selección según las opciones seleccionadas.
  private void addSelectionSummary(DataRow settings) {
    // Si no hay selección salir.
    if (!settings.getBoolean("SELECCION"))
      return;
    // Crea lista para almacenar los datos de selección.
    selection = new FilterList();
    // El resto de campos de opciones de selección.
    selection.add("Cliente", settings.getValue("CLIENTE"), settings.getValue("C.NOMBRE"));
    selection.add("Proyecto", settings.getValue("PROYECTO"), settings.getValue("P.NOMBRE"));
    selection.add("Departamento", settings.getValue("DEPARTAMENTO"), settings.getValue("D.NOMBRE"));
    selection.add("Responsable", settings.getValue("RESPONSABLE"), settings.getValue("RS.NOMBRE"));
    selection.add("Representante", settings.getValue("REPRESENTANTE"),
        settings.getValue("RP.NOMBRE"));
    // The notice is listed only when it has a year. Its number, if present, follows a hyphen, so
    // year Y and number 15 give "Y-15".
    if (!settings.isNull("AVIANYO")) {
      StringBuilder value = new StringBuilder();
      // Añade el año del aviso.
      value.append(settings.getValue("AVIANYO"));
      // Si hay número, añadirlo.
      if (!settings.isNull("AVINUMERO"))
        value.append("-" + settings.getValue("AVINUMERO"));
      selection.add("Aviso", value);
    }
    // Motivo de anulación y rangos de fechas.
    selection.add("Motivo anulación", settings.getValue("MOTIVANUL"), settings.getValue("M.NOMBRE"));
    selection.addRange("Fecha trabajo", settings.getValue("FECHAINI"), settings.getValue("FECHAFIN"));
    selection.addRange("Fecha finalización", settings.getValue("FECHAFININI"), settings.getValue("FECHAFINFIN"));
    selection.addRange("Fecha factura", settings.getValue("FACFECHAINI"), settings.getValue("FACFECHAFIN"));

    // Combina las diferentes opciones de situación de trabajos seleccionadas.
    StringBuilder value = new StringBuilder();
    // Each chosen state appends its text plus ", ", and the last two characters are cut off
    // afterwards. So "facturados, anulados, " becomes "facturados, anulados". If no state is
    // chosen, no line is added.
    if (settings.getBoolean("SITNOFAC"))
      value.append("no facturados, ");
    if (settings.getBoolean("SITFAC"))
      value.append("facturados, ");
    if (settings.getBoolean("SITANUL"))
      value.append("anulados, ");
    // Quita la última separación ", ".
    if (value.length() > 0)
      selection.add("", "Trabajos " + value.substring(0, value.length() - 2));

    // Añade el criterio de importes.
    if (settings.getBoolean("IMPBRUTOS"))
      selection.add("", "Calcular importes brutos");
    // Mostrar beneficio sobre ventas.
    if (builder.costMode && settings.getBoolean("BENEFVENT"))
      selection.add("", "Beneficio sobre ventas");
    // Clientes a incluir.
    selection.add(builder.labelPrefix, "clientes");

    // Fin de creación de lista.
    selection.finish();
  }

  // Define las columnas del listado.
  private void defineColumns(DataRow settings) {
    // Estilos de letra para líneas normales y cabeceras.
    FontStyle columnFont = FontStyle.NORMAL;
    FontStyle headerFont = FontStyle.NORMAL;
    // En el listado de costes, letra reducida.
    if (builder.costMode) {
      // Si mostrar detalle material/mano de obra, formato más reducido.
      columnFont = settings.getBoolean("DETMATMOB") ? FontStyle.SMALL : FontStyle.COMPACT;
      // Cost listings always use the compact header font. Rows drop to the small font only when
      // the material/labour breakdown is shown.
      headerFont = FontStyle.COMPACT;
    }

    // Crea el objeto formateador de columnas y grupos.
    TableBuilder layout = (this.layout = new TableBuilder(getBounds(), headerFont));
    // Formato de fechas.
    DateFormatter dateFormat = new DateFormatter(false);
    // Formato para importes.
    DecimalFormatter amountFormat = new DecimalFormatter(10, 2);

    // Formato para líneas de datos de los trabajos.
    // Añadir columna del año del trabajo.
    layout.add("ANYO", columnFont, "Año", new IntColumnFormat(4));
    // Fixed gap of 4 between year and department, the same gap as before the job number.
    layout.add(4);
    // Añadir columna del departamento.
    layout.add("DEPARTAMENTO", columnFont, "D.", "WW");
    // Espacios para separar departamento y número de trabajo.
    layout.add(4);
    // Columna del número de trabajo dentro del departamento/año.
    layout.add("NUMERO", columnFont, "Nº", new IntColumnFormat(6));
    // El resto de columnas se separan del número de trabajo.
    layout.endGroup();
    // Columnas variables según la ordenación del listado.
    if (settings.getValue("ORDEN").equals("CLIENTE")) {
      // Ordenado por clientes. Columna para el nombre del departamento.
      layout.add("D.NOMBRE", columnFont, "Departamento");
    } else {
      // Checked only with assertions enabled. Otherwise every order other than CLIENTE takes this
      // branch.
      assert settings.getValue("ORDEN").equals("DEPARTAMENTO");
      // Ordenado por departamentos. Columna para el código del cliente.
      layout.add("CLIENTE", columnFont, "", new IntColumnFormat(builder.company.getLevelLimit()));
      layout.add(4);
      // Columna para el nombre del cliente.
      layout.add("C.NOMBREF", columnFont, "Cliente");
    }
    layout.endGroup();
    // Columna para la fecha de trabajo.
    layout.add("FECHA", columnFont, "Trabajo", dateFormat);
    layout.endGroup();
    // Columna para la fecha de finalización de los trabajos.
    layout.add("FECHAFIN", columnFont, "Finaliz.", dateFormat);
    layout.endGroup();
    // Columna para la fecha de la factura.
    layout.add("FACFECHA", columnFont, "Factura", dateFormat);

    // Si hay que visualizar importes de coste y beneficio.
    if (builder.costMode) {
      // Columnas para coste/venta material, coste/venta mano de obra.
      layout.endGroup();
      // Each cost/sale pair must stay adjacent and in this order, because its outer edges are used
      // below to span the Material and Mano de Obra headings.
      layout.add("MATCOSTE", columnFont, "Coste", amountFormat);
      layout.add(4);
      layout.add("MATVENTA", columnFont, "Venta", amountFormat);
      layout.endGroup();
      layout.add("MOBCOSTE", columnFont, "Coste", amountFormat);
      layout.add(4);
      layout.add("MOBVENTA", columnFont, "Venta", amountFormat);
      // Columna para el campo gastos.
      layout.endGroup();
      layout.add("GASTOS", columnFont, "Gastos", amountFormat);
    } else {

      // Columnas para material, mano de obra y total.
      layout.endGroup();
      // Without cost mode, the MATCOSTE, MOBCOSTE, GASTOS, BENEFICIO and PORCENT columns are not
      // defined here, so the totals code fills them only under costMode.
      layout.add("MATVENTA", columnFont, "Material", amountFormat);
      layout.add(4);
      layout.add("MOBVENTA", columnFont, "Mano obra", amountFormat);
      layout.endGroup();
      layout.add("IMPORTE", columnFont, "Total", amountFormat);
    }
    layout.endGroup();
    // Columna para total factura.
    layout.add("IMPORTEFAC", columnFont, "Factura", amountFormat);
    // Si hay que visualizar los beneficios.
    if (builder.costMode) {
      layout.endGroup();
      // Profit uses 10 digits with 2 decimals, and the percentage uses 6 with 2.
      layout.add("BENEFICIO", columnFont, "Beneficio", new DecimalFormatter(10, 2));
      layout.endGroup();
      layout.add("PORCENT", columnFont, "%", new DecimalFormatter(6, 2));
    }

    // Columnas creadas.
    columns = layout.getColumns();
    // Línea con los campos almacenados.
    layout.endBlock();

    // - Añade las cabeceras agrupadas y la línea de totales.
    // Campo centrado para las cabeceras de fecha: trabajo, finaliz. y factura.
    Rectangle column1 = layout.getColumnBounds("FECHA");
    Rectangle column2 = layout.getColumnBounds("FACFECHA");
    // The width runs from FECHA's left edge to FACFECHA's right edge, covering all three dates.
    // For example, FECHA at x=100 and FACFECHA at x=200 with width 40 give a width of 140. TOTAL
    // then spans from 0 to that same right edge, so its right-aligned label ends just before the
    // amount columns.
    layout.add("FECHAS", column1.x, column2.x + column2.width - column1.x, Alignment.CENTER);

    // Campo alineado a la derecha para el texto de los totales.
    layout.add("TOTAL", 0, column2.x + column2.width, Alignment.RIGHT);
    // Si hay que visualizar los importes de coste y su beneficio, campos centrados
    // para material y mano de obra.
    if (builder.costMode) {
      // Campo centrado para las cabeceras de material.
      column1 = layout.getColumnBounds("MATCOSTE");
      column2 = layout.getColumnBounds("MATVENTA");
      // Same span rule as the dates, from MATCOSTE's left edge to MATVENTA's right edge.
      layout.add("MATERIAL", column1.x, column2.x + column2.width - column1.x, Alignment.CENTER);
      // Campo centrado para las cabeceras de mano de obra.
      column1 = layout.getColumnBounds("MOBCOSTE");
      column2 = layout.getColumnBounds("MOBVENTA");
      layout.add("MANOOBRA", column1.x, column2.x + column2.width - column1.x, Alignment.CENTER);
    }

    // Línea de encabezado del grupo (cliente/departamento).
    layout.add("ORDEN", FontStyle.HEADING);
    // Closes the block of job and grouped-header fields, so the group heading gets a block of its
    // own.
    layout.endBlock();
    // Posición de la columna número.
    column1 = layout.getColumnBounds("NUMERO");
    // Sangría hasta el final de la columna número.
    layout.add(column1.x + column1.width);
    // column1 holds the NUMERO bounds here and is reused by the breakdown block below. This keeps
    // notes and detail lines at the same indent, so it must not be reassigned in between.
    layout.endGroup();
    // Líneas de observaciones.
    layout.add("OBSERV", FontStyle.TEXT);
    layout.endBlock();
    // Líneas de texto para el resumen de selección.
    layout.add("TEXTO", FontStyle.TEXT);
    layout.endBlock();

    // Formato para líneas de detalle.
    // Si hay que desglosar material/mano de obra.
    if (settings.getBoolean("DETMATMOB")) {
      // Si hay que desglosar material/mano de obra, nueva estructura.
      layout.add(column1.x + column1.width);
      layout.endGroup();
      layout.add("ARTICULO", FontStyle.CODE, "Código", new TextFormat(15));
      layout.endGroup();
      layout.add("NOMBRE", "Concepto");
      layout.endGroup();
      // Columnas creadas.
      detailColumns = layout.getColumns();
      // Importes de detalle situados bajo las columnas de importes.
      layout.add(0, layout.getColumnBounds("MATCOSTE").x);
      // Each detail amount copies the x and width of the job column with the same name. The "L."
      // prefix keeps the names distinct, and the job columns must already be defined.
      addDetailColumn(layout, "MATCOSTE", amountFormat);
      addDetailColumn(layout, "MATVENTA", amountFormat);
      addDetailColumn(layout, "MOBCOSTE", amountFormat);
      addDetailColumn(layout, "MOBVENTA", amountFormat);
      addDetailColumn(layout, "BENEFICIO", amountFormat);
      addDetailColumn(layout, "PORCENT", amountFormat);
      // Si es formato desglosado incluir el código del operario.
      column1 = layout.getColumnBounds("ARTICULO");
      // The operator code takes ARTICULO's position, right-aligned, so labour lines show it where
      // material lines show the article.
      layout.add("OPERARIO", FontStyle.LABEL, column1.x, column1.width, Alignment.RIGHT);
    }

    // Textos de las cabeceras agrupadas.
    layout.add("FECHAS", (Object) "Fechas");
    layout.setHeader("FECHAS", "FECHAS");
    if (builder.costMode) {
      layout.add("MATERIAL", (Object) "Material");
      layout.setHeader("MATERIAL", "MATERIAL");
      layout.add("MANOOBRA", (Object) "Mano de Obra");
      layout.setHeader("MANOOBRA", "MANOOBRA");
    }
    // Cabecera "Importe" sobre la columna de factura.
    layout.setTitle("IMPORTEFAC", "Importe");
    // Ends the grouped-heading line so the column titles start on the next one.
    layout.newLine();
    // Almacena las cabeceras de columna.
    layout.add(columns);
    // Si hay que desglosar materiales/m.obra.
    if (detailColumns != null) {
      layout.add(detailColumns);
    }
  }

  // Añade una columna de importes de las líneas de detalle.
  private void addDetailColumn(TableBuilder layout, String name, DecimalFormatter format) {
    // The named job column must already exist, because its bounds are copied.
    Rectangle bounds = layout.getColumnBounds(name);
    layout.add("L." + name, FontStyle.COMPACT, bounds.x, bounds.width, Alignment.RIGHT);
    layout.setFormat("L." + name, format);
  }

  // Imprime el total del grupo actual y el encabezado del siguiente (cliente/departamento).
  private void flushGroupTotals(TableBuilder layout, int labelLines) {
    // Si no cabe el total del grupo, terminar la página.
    if (layout.freeLines() < 3) {
      // With fewer than 3 free lines the page ends without printing anything. currentGroup and the
      // group accumulators are left as they are, so the next call, on a new page, prints these
      // same totals.
      layout.flushPage();
      return;
    }
    // Indica si separar el nuevo grupo con una línea en blanco.
    boolean separateLine =
        currentGroup != null && layout.freeLines() != labelLines;

    // Si hay un grupo activo imprimir sus totales.
    if (currentGroup != null) {
      // Coste total: material, mano de obra y gastos.
      BigDecimal totalCost =
          groupMaterialCost.add(groupLaborCost).add(groupExpenses);
      // separateLine was taken before the totals use up lines. It is true only when there was a
      // previous group and the page is not empty.
      BigDecimal percent = AmountMath.computeMarginPercent(includeBenefit, totalCost, groupImporte);

      // Añade los totales del grupo (clientes o departamentos).
      layout.newLine();
      // The label shows the group code, for example "Total 12:".
      layout.add("TOTAL", (Object) ("Total " + currentGroup + ":"));
      // Imprime los importes totales.
      layout.add("MATVENTA", groupMaterialSale);
      layout.add("MOBVENTA", groupLaborSale);
      layout.add("IMPORTEFAC", groupImporte);
      // Si hay que visualizar los importes de coste y su beneficio.
      if (builder.costMode) {
        // Importes de coste.
        layout.add("MATCOSTE", groupMaterialCost);
        layout.add("MOBCOSTE", groupLaborCost);
        layout.add("GASTOS", groupExpenses);
        // Importe total de beneficio.
        layout.add("BENEFICIO", groupProfit);
        // Incluye el porcentaje acumulado.
        layout.add("PORCENT", percent);
      }
      // Sumar líneas del grupo.
      if (showDetailMaterialLabor) {
        // Si hay que desglosar material/mano de obra, en una línea aparte.
        layout.newLine();
        layout.sumRangeWide("ANYO", "PORCENT");
      } else {
        // En el listado de costes sumar desde coste material a % beneficio.
        if (builder.costMode)
          layout.sumRange("MATCOSTE", "PORCENT");
        // Si listado sólo de importes sumar desde venta material hasta importe factura.
        else
          layout.sumRange("MATVENTA", "IMPORTEFAC");
      }

      // Inicializa acumulados parciales.
      currentGroup = null;
      // Clearing currentGroup makes the next row always count as a group change, even if it has
      // the same code.
      groupMaterialCost = groupMaterialSale = Amounts.ZERO;
      groupLaborCost = groupLaborSale = Amounts.ZERO;
      groupProfit = groupImporte = groupExpenses = Amounts.ZERO;
    }

    // Si no hay más datos terminar la función.
    if (!query.hasNext())
      return;
    // Si no hay suficientes líneas libres (inicio nuevo grupo, 4 líneas) terminar la página.
    if (layout.freeLines() < 4) {
      // A new heading needs 4 lines: an optional blank line, the heading, and two blank lines.
      // Returning here leaves currentGroup null, so the heading is printed on the next page.
      layout.flushPage();
      return;
    }

    // Obtiene los datos del siguiente grupo.
    currentGroup = query.get(orderField);
    // The query is still on the first row of the new group, and it is advanced only after that row
    // is printed.
    if (orderField.equals("CLIENTE"))
      currentGroupName = query.get("C.NOMBREF");
    else if (orderField.equals("DEPARTAMENTO"))
      currentGroupName = query.get("D.NOMBRE");
    else
      throw new AssertionError();

    // Antes de empezar nuevo grupo, dejar una línea de separación.
    if (separateLine)
      layout.newLine();

    // Nuevo grupo. Encabezado.
    if (orderField.equals("CLIENTE"))
      layout.setGroupLabel("ORDEN", "Cliente  ");
    else if (orderField.equals("DEPARTAMENTO"))
      layout.setGroupLabel("ORDEN", "Departamento  ");
    else
      throw new AssertionError();
    // The heading text is the code and the name, for example "12  :  Name".
    layout.add("ORDEN", (Object) (currentGroup + "  :  " + currentGroupName));
    // Incluir una línea en blanco.
    layout.newLine();
    layout.newLine();
  }

  // Imprime los datos totales del listado.
  private void flushGeneralTotals(TableBuilder layout) {
    // Si ya se han impreso los totales generales.
    if (totalMaterialCost == null)
      return;

    // Si no hay al menos dos líneas libres, terminar la página.
    if (layout.freeLines() < 2) {
      // Returns without setting totalMaterialCost to null, so the general totals are tried again
      // on the next page.
      layout.flushPage();
      return;
    }

    // Coste total: material, mano de obra y gastos.
    BigDecimal totalCost =
        totalMaterialCost.add(totalLaborCost).add(totalExpenses);
    // Uses the whole-listing amounts, with the same percentage rule as the group totals.
    BigDecimal percent = AmountMath.computeMarginPercent(includeBenefit, totalCost, totalImporte);

    // Añade las líneas de resumen.
    layout.newLine();
    layout.add("TOTAL", (Object) "Total General:");
    // Imprime los importes totales.
    layout.add("MATVENTA", totalMaterialSale);
    layout.add("MOBVENTA", totalLaborSale);
    layout.add("IMPORTEFAC", totalImporte);
    // Si hay que visualizar los importes de coste y su beneficio.
    if (builder.costMode) {
      // Importes de coste.
      layout.add("MATCOSTE", totalMaterialCost);
      layout.add("MOBCOSTE", totalLaborCost);
      layout.add("GASTOS", totalExpenses);
      // Importe total de beneficio.
      layout.add("BENEFICIO", totalProfit);
      // Incluye el porcentaje acumulado.
      layout.add("PORCENT", percent);
      // Sumar todas las columnas de importes.
      layout.sumRange("MATCOSTE", "PORCENT");
    }
    // Si listado sólo de importes sumar desde venta material hasta importe factura.
    else
      layout.sumRange("MATVENTA", "IMPORTEFAC");

    // Marca el total general como impreso.
    totalMaterialCost = null;
  }

  // Incluye los datos del registro actual sobre los acumulados parciales y totales.
  private void accumulateTotals() {
    // Importes de la línea actual de la consulta.
    BigDecimal currMatCost = query.getBigDecimal("MATCOSTE");
    // Called only for job rows, so breakdown lines never enter the totals.
    BigDecimal currMatSale = query.getBigDecimal("MATVENTA");
    BigDecimal currMobCost = query.getBigDecimal("MOBCOSTE");
    BigDecimal currMobSale = query.getBigDecimal("MOBVENTA");
    BigDecimal currExpenses = query.getBigDecimal("GASTOS");
    BigDecimal currAmount = query.getBigDecimal("IMPORTEFAC");
    BigDecimal currProfit = query.getBigDecimal("BENEFICIO");

    // Acumuladores parciales y totales.
    groupMaterialCost = groupMaterialCost.add(currMatCost);
    // totalMaterialCost becomes null only once the query has no rows left, and this method runs
    // only for a remaining row.
    totalMaterialCost = totalMaterialCost.add(currMatCost);
    groupMaterialSale = groupMaterialSale.add(currMatSale);
    totalMaterialSale = totalMaterialSale.add(currMatSale);
    groupLaborCost = groupLaborCost.add(currMobCost);
    totalLaborCost = totalLaborCost.add(currMobCost);
    groupLaborSale = groupLaborSale.add(currMobSale);
    totalLaborSale = totalLaborSale.add(currMobSale);
    groupExpenses = groupExpenses.add(currExpenses);
    totalExpenses = totalExpenses.add(currExpenses);
    groupImporte = groupImporte.add(currAmount);
    totalImporte = totalImporte.add(currAmount);
    groupProfit = groupProfit.add(currProfit);
    totalProfit = totalProfit.add(currProfit);
  }

  // Añade el texto indicativo de la selección usada al final del listado.
  private void addNotes(TableBuilder layout) {
    // Prints only as many summary lines as fit. The rest stay in selection, and buildPage calls
    // this again on later pages once the query is exhausted.
    if (selection != null) {
      while (layout.freeLines() > 0 && !selection.isEmpty()) {
        layout.add("TEXTO", (Object) selection.nextLine());
        layout.newLine();
      }
    }
  }

  // Construye la siguiente página del listado.
  @Override
  public ReportPage getPage(int repeat) {
    // Página a devolver.
    ReportPage page = newPage();
    // Objeto constructor de grupos de columnas.
    TableBuilder layout = new TableBuilder(this.layout);
    // Líneas libres al principio (para comprobar si no queda página vacía).
    int minimumLines = layout.freeLines();
    // Incluir la nueva página.
    page.setTable(layout);
    // Tipo de la última línea impresa.
    String lineType = null;
    // Sin desglose de material/mano de obra, todas las líneas son de trabajos.
    if (!showDetailMaterialLabor)
      lineType = "TRABAJOS";

    // Objeto actual.
    Object currSection;

    // Mientras queden datos y líneas libres.
    while ((!pendingNotes.isEmpty() || query.hasNext()) && layout.freeLines() > 0) {
      // Si quedan observaciones de un trabajo de la página anterior, imprimirlas.
      if (!pendingNotes.isEmpty()) {
        // Añadir observaciones pendientes.
        while (!pendingNotes.isEmpty()) {
          // Notes that don't fit stay in pendingNotes and are printed first on the next page.
          if (layout.freeLines() < 1)
            break;
          currSection = pendingNotes.removeFirst();
          layout.add("OBSERV", currSection);
          if (!pendingNotes.isEmpty())
            layout.newLine();
        }
        // Actualiza el tipo de línea.
        lineType = "OBSERV";
        // Nueva línea para separar las observaciones del resto de texto.
        layout.newLine();
      } else if (query.get("ANYO") != null) {
        // Obtiene el grupo del registro actual.
        currSection = query.get(orderField);
        // Si no existen grupos, o ha cambiado el grupo.
        if (!ObjectUtil.equal(currentGroup, currSection)) {
          // Imprime el total del grupo anterior y el encabezado del nuevo.
          flushGroupTotals(layout, minimumLines);
        } else if (!"TRABAJOS".equals(lineType))
          layout.newLine();
        // Si no quedan líneas libres, terminar la página.
        if (layout.freeLines() < 1)
          break;
        // Actualiza el tipo de línea.
        lineType = "TRABAJOS";

        // Acumular datos del registro de la consulta.
        accumulateTotals();
        // Datos principales del trabajo.
        ReportJob.fillQueryParams(query, columns, layout);
        // Observaciones del trabajo.
        pendingNotes = layout.wrapText("OBSERV", query.getString("OBSERV"));

        // Avanza al siguiente registro.
        query.next();
      } else if (query.get("OPERARIO") != null) {
        // Separar con una línea en blanco si antes no había líneas de detalle.
        if (!"TRABAMAT".equals(lineType) && !"TRABAMOB".equals(lineType))
          layout.newLine();
        // Si no quedan líneas libres, terminar la página.
        if (layout.freeLines() < 1)
          break;
        // Actualiza el tipo de línea.
        lineType = "TRABAMOB";

        // Código del operario.
        layout.add("OPERARIO", query.get("OPERARIO"));
        // Concepto.
        layout.add("NOMBRE", query.get("NOMBRE"));
        // Importes del operario.
        layout.add("L.MOBCOSTE", query.get("MOBCOSTE"));
        // Labour lines fill only the labour amounts. Material lines below fill the material ones.
        layout.add("L.MOBVENTA", query.get("MOBVENTA"));
        layout.add("L.BENEFICIO", query.get("BENEFICIO"));
        layout.add("L.PORCENT", query.get("PORCENT"));
        // Sumar los importes del operario.
        layout.sumRange("OPERARIO", "PORCENT");

        // Avanza al siguiente registro.
        query.next();
      } else {
        // Separar con una línea en blanco si antes no había líneas de detalle.
        if (!"TRABAMAT".equals(lineType) && !"TRABAMOB".equals(lineType))
          layout.newLine();
        // Si no quedan líneas libres, terminar la página.
        if (layout.freeLines() < 1)
          break;
        // Actualiza el tipo de línea.
        lineType = "TRABAMAT";

        // Código del artículo.
        layout.add("ARTICULO", query.get("ARTICULO"));
        // Concepto.
        layout.add("NOMBRE", query.get("NOMBRE"));
        // Importes del material.
        layout.add("L.MATCOSTE", query.get("MATCOSTE"));
        layout.add("L.MATVENTA", query.get("MATVENTA"));
        layout.add("L.BENEFICIO", query.get("BENEFICIO"));
        layout.add("L.PORCENT", query.get("PORCENT"));
        // Sumar los importes del material.
        layout.sumRange("ARTICULO", "PORCENT");

        // Avanza al siguiente registro.
        query.next();
      }
    }

    // Si se alcanzó el fin de datos, imprimir los totales.
    if (!query.hasNext()) {
      // Total del último grupo.
      flushGroupTotals(layout, minimumLines);
      // Total general.
      flushGeneralTotals(layout);
      // Incluir notas de selección.
      addNotes(layout);
    }
    // Si se ha impreso algo, devolver la página actual.
    if (layout.freeLines() < minimumLines)
      return page;
    // En otro caso devolver nada.
    return null;
  }
}
