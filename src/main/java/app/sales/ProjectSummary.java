/*
 * Builds the report rows for one project, in this order: an optional header row with date,
 * customer and notes, an optional row for each expense-sheet entry, then a single summary row. The
 * summary row holds purchase, sales, quote, contract and job totals and, when costs are requested,
 * sales, costs, profit and margin. execute resets everything through close, reads the parameters
 * and opens the header and expense queries. nextRow hands out the rows in the order above, reusing
 * one shared resultRow, and returns null once the summary has gone out. expenseTotal is a running
 * sum fed by the expense sheet and by job expenses, and it becomes COSTES_GAS only after loadJobs
 * has run.
 */
package app.sales;

import bd4.jdbc.SQLQuery;
import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Iterator;

import lib.util.XArray;

/**
 * Resumen de importes, costes y beneficio de un proyecto.
 */
public class ProjectSummary extends bd4.jdbc.Procedure {

  /**
   * Header query. It stays null when execute gets a single parameter, so nextRow then skips the
   * header row.
   */
  private SQLQuery projectQuery;
  private SQLQuery expenseQuery;
  /**
   * Each statement from here down is prepared by its own loader, at most once per execute, since
   * the loader asserts it is still null. All of them are closed and nulled only in close.
   */
  private PreparedStatement purchaseDeliveryStmt;
  private PreparedStatement purchaseOrderStmt;
  private PreparedStatement salesDeliveryStmt;
  private PreparedStatement salesLineStmt;
  private PreparedStatement salesOrderStmt;
  private PreparedStatement quoteStmt;
  private PreparedStatement contractStmt;
  private PreparedStatement jobStmt;
  private PreparedStatement jobMaterialStmt;
  private PreparedStatement jobLaborStmt;

  private Integer projectCode;
  private boolean includeNotes;
  private boolean withDetails;
  private boolean withCosts;
  /**
   * Running total of expense-sheet amounts plus job expenses (Q.GASTOS). close resets it to zero,
   * and addExpenseTotal copies it into COSTES_GAS.
   */
  private BigDecimal expenseTotal;
  /**
   * True from execute until the summary row is returned. While false, nextRow returns null.
   */
  private boolean opened;

  /**
   * One row instance is returned by every nextRow call, so a caller holding a previous row sees it
   * overwritten by the next call.
   */
  private final SQLRow resultRow = createRow(rowType);
  private static final SQLRowType rowType = new SQLRowType();
  static {
    rowType.add("PROYECTO", Types.INTEGER);
    rowType.add("FECHA", Types.DATE);
    rowType.add("CLIENTE", Types.CHAR);
    rowType.add("OBSERV", Types.CHAR);
    rowType.add("G_FECHA", Types.DATE);
    rowType.add("G_CONCEPTO", Types.CHAR);
    rowType.add("G_IMPORTE", Types.DECIMAL);
    rowType.add("COMALBARANES", Types.DECIMAL);
    rowType.add("COMPEDIDOS", Types.DECIMAL);
    rowType.add("COMPED_SERV", Types.DECIMAL);
    rowType.add("COMPED_ANUL", Types.DECIMAL);
    rowType.add("COMPED_PDTE", Types.DECIMAL);
    rowType.add("VENALBARANES", Types.DECIMAL);
    rowType.add("VENPEDIDOS", Types.DECIMAL);
    rowType.add("VENPED_SERV", Types.DECIMAL);
    rowType.add("VENPED_ANUL", Types.DECIMAL);
    rowType.add("VENPED_PDTE", Types.DECIMAL);
    rowType.add("PRESUP_ACEP", Types.DECIMAL);
    rowType.add("PRESUP_ESTU", Types.DECIMAL);
    rowType.add("PRESUP_PRES", Types.DECIMAL);
    rowType.add("PRESUP_ANUL", Types.DECIMAL);
    rowType.add("CONTRATOS", Types.DECIMAL);
    rowType.add("TRABAJOS", Types.DECIMAL);
    rowType.add("TRABAMAT", Types.DECIMAL);
    rowType.add("TRABAMOB", Types.DECIMAL);
    rowType.add("TRABAGAS", Types.DECIMAL);
    // Every VENTAS_* and COSTES_* column is only ever grown with add, and computeMargins sums
    // them. They rely on starting from the Amounts.ZERO given here rather than being null.
    rowType.add("VENTAS_MAT", Types.DECIMAL, Amounts.ZERO);
    rowType.add("VENTAS_MOB", Types.DECIMAL, Amounts.ZERO);
    rowType.add("VENTAS_OTR", Types.DECIMAL, Amounts.ZERO);
    rowType.add("COSTES_MAT", Types.DECIMAL, Amounts.ZERO);
    rowType.add("COSTES_MOB", Types.DECIMAL, Amounts.ZERO);
    rowType.add("COSTES_GAS", Types.DECIMAL, Amounts.ZERO);
    rowType.add("VENTAS", Types.DECIMAL, Amounts.ZERO);
    rowType.add("COSTES", Types.DECIMAL, Amounts.ZERO);
    rowType.add("BENEFICIO", Types.DECIMAL);
    rowType.add("PORCENT", Types.DECIMAL);
  }

  public ProjectSummary() {}

  @Override
  public void execute(XArray params) {
    // Closes anything left from a previous run and zeroes expenseTotal. Without this, the loaders'
    // null assertions would fail on a second execute.
    close();
    // Single-parameter form: no header query, no expense detail, and costs and profit are always
    // computed.
    if (params.size() == 1) {
      projectCode = (Integer) params.get(0);   // Codigo (proyecto a calcular)
      withDetails = false;
      includeNotes = false;
      withCosts = true;
    } else {
      // Four-parameter form, in this fixed order: project code, include notes, show expense
      // detail, show profit.
      Iterator it = params.iterator();
      projectCode = (Integer) it.next();       // Codigo (proyecto a calcular)
      includeNotes = (Boolean) it.next();      // Incluir observaciones
      withDetails = (Boolean) it.next();       // Mostrar detalle de la hoja de gastos
      withCosts = (Boolean) it.next();         // Mostrar beneficio
      assert !it.hasNext();
      openProjectQuery();
    }
    // Opened in both forms, because the summary needs the expense total even when no detail rows
    // are shown.
    openExpenseQuery();
    opened = true;
  }

  private void openProjectQuery() {
    StringBuilder buf = new StringBuilder();
    buf.append("SELECT FECHA,CLIENTE,C.NOMBREF");
    if (includeNotes)
      buf.append(",OBSERV");
    buf.append(" FROM PROYECTOS,CONTACTOS C");
    buf.append(" WHERE CODIGO=" + projectCode);
    buf.append(" AND 'C'*=C.TIPO AND CLIENTE*=C.CODIGO");  // Solo clientes
    projectQuery = createQuery(buf.toString());
    projectQuery.run();
  }

  /**
   * Fills the header columns for the project and advances the query, so each header record is
   * returned only once.
   */
  private SQLRow readProjectRow() {
    resultRow.set("PROYECTO", projectCode);
    resultRow.set("FECHA", projectQuery);
    Object custCode = projectQuery.get("CLIENTE");
    if (custCode != null)
      resultRow.set("CLIENTE", custCode + "  :  " + projectQuery.get("C.NOMBREF"));
    if (includeNotes)
      resultRow.set("OBSERV", projectQuery);
    projectQuery.next();
    return resultRow;
  }

  private void openExpenseQuery() {
    StringBuilder buf = new StringBuilder();
    buf.append("SELECT IMPORTE");
    // FECHA, NOMBRE and OBSERV are read only by readExpenseRow, which nextRow calls only when
    // withDetails is set.
    if (withDetails)
      buf.append(",FECHA,NOMBRE,OBSERV");
    buf.append(" FROM PROYECGAS");
    buf.append(" ORDER BY PROYECTO,FECHA,LINEA");
    buf.append(" INDEX PROYECTO=" + projectCode);
    expenseQuery = createQuery(buf.toString());
    expenseQuery.run();
  }

  private SQLRow readExpenseRow() {
    // The concept is NOMBRE, followed by a newline and OBSERV when OBSERV is present.
    String concept = expenseQuery.getString("NOMBRE");
    { String text = expenseQuery.getString("OBSERV");
      if (text != null)
        concept += '\n' + text;
    }

    resultRow.set("G_FECHA", expenseQuery, "FECHA");
    resultRow.set("G_CONCEPTO", concept);
    resultRow.set("G_IMPORTE", expenseQuery, "IMPORTE");
    // Adds the amount to the running total and moves to the next entry, so the next nextRow call
    // sees the following expense.
    accumulateExpense();
    return resultRow;
  }

  /**
   * Shared by the detail path and the drain path, so the total is the same whether or not expense
   * rows are shown.
   */
  private void accumulateExpense() {
    expenseTotal = expenseTotal.add(expenseQuery.getBigDecimal("IMPORTE"));
    expenseQuery.next();
  }

  /**
   * Used when detail is off: it consumes every remaining expense entry only to add it to
   * expenseTotal.
   */
  private void drainExpenses() {
    while (expenseQuery.hasNext())
      accumulateExpense();
  }

  private void loadPurchaseDeliveries() throws SQLException {
    assert purchaseDeliveryStmt == null;
    purchaseDeliveryStmt = prepare(
      "SELECT SUM(TOTALBARAN)"
        + " FROM COMALBARANES"
        + " ORDER BY PROYECTO,PROVEEDOR,FECHA,NUMERO"
        + " INDEX PROYECTO=" + projectCode
    );

    ResultSet bd = purchaseDeliveryStmt.executeQuery();
    // The aggregate query yields one row. next positions on it before its value is read.
    bd.next();
    resultRow.set("COMALBARANES", bd.getBigDecimal("TOTALBARAN"));
  }

  private void loadPurchaseOrders() throws SQLException {
    assert purchaseOrderStmt == null;
    purchaseOrderStmt = prepare(
      "SELECT SUM(TOTPEDIDO),SUM(TOTPENDIENTE),SUM(TOTSERVIDO),SUM(TOTANULADO)"
        + " FROM COMPEDIDOS"
        + " ORDER BY PROYECTO,ANYO,SERIE,NUMERO"
        + " INDEX PROYECTO=" + projectCode
    );

    ResultSet bd = purchaseOrderStmt.executeQuery();
    bd.next();
    resultRow.set("COMPEDIDOS", bd, "TOTPEDIDO");
    resultRow.set("COMPED_SERV", bd, "TOTSERVIDO");
    resultRow.set("COMPED_ANUL", bd, "TOTANULADO");
    resultRow.set("COMPED_PDTE", bd, "TOTPENDIENTE");
  }

  private void loadSalesDeliveries() throws SQLException {
    assert salesDeliveryStmt == null && salesLineStmt == null;
    salesDeliveryStmt = prepare(
      "SELECT ANYO,SERIE,NUMERO,TOTALBARAN,CAMBIO,DTOCOM,DTOESP,DTOPPAG"
        + " FROM VENALBARANES"
        + " ORDER BY PROYECTO,ANYO,SERIE,NUMERO"
        + " INDEX PROYECTO=" + projectCode
    );
    // The per-line cost query is prepared only when costs are wanted. Its three parameters are
    // bound for each delivery by addMaterialMargin.
    if (withCosts)
      salesLineStmt = prepare(
        "SELECT UNIDADES,PCOSTE"
          + " FROM VENALBLIN"
          + " WHERE TIPOLIN<>'V' AND PCOSTE<>NULL"
          + " ORDER BY ANYO,SERIE,NUMERO,LINEA"
          + " INDEX ANYO=?,SERIE=?,NUMERO=?"
      );

    BigDecimal bdTotal = Amounts.ZERO;
    ResultSet bd = salesDeliveryStmt.executeQuery();
    // Adds each delivery's TOTALBARAN to the total. With costs on, the same amount counts as
    // material sales (importe null) against that delivery's line costs.
    while (bd.next()) {
      bdTotal = bdTotal.add(bd.getBigDecimal("TOTALBARAN"));
      if (withCosts) {
        BigDecimal totalDelivery = bd.getBigDecimal("TOTALBARAN");
        addMaterialMargin(resultRow, salesLineStmt, bd, totalDelivery, null);
      }
    }

    resultRow.set("VENALBARANES", bdTotal);
  }

  private void loadSalesOrders() throws SQLException {
    assert salesOrderStmt == null;
    salesOrderStmt = prepare(
      "SELECT SUM(TOTPEDIDO),SUM(TOTPENDIENTE),SUM(TOTSERVIDO),SUM(TOTANULADO)"
        + " FROM VENPEDIDOS"
        + " ORDER BY PROYECTO,ANYO,SERIE,NUMERO"
        + " INDEX PROYECTO=" + projectCode
    );

    ResultSet bd = salesOrderStmt.executeQuery();
    bd.next();
    resultRow.set("VENPEDIDOS", bd, "TOTPEDIDO");
    resultRow.set("VENPED_SERV", bd, "TOTSERVIDO");
    resultRow.set("VENPED_ANUL", bd, "TOTANULADO");
    resultRow.set("VENPED_PDTE", bd, "TOTPENDIENTE");
  }

  private void loadQuotes() throws SQLException {
    assert quoteStmt == null;
    quoteStmt = prepare(
      "SELECT SITUACION,TOTAL"
        + " FROM PRESUPUESTOS"
        + " ORDER BY PROYECTO,ANYO,SERIE,NUMERO"
        + " INDEX PROYECTO=" + projectCode
    );

    ResultSet bd = quoteStmt.executeQuery();
    // The four quote totals start at zero, so a project with no quotes reports zeros.
    resultRow.set("PRESUP_ESTU", Amounts.ZERO);
    resultRow.set("PRESUP_PRES", Amounts.ZERO);
    resultRow.set("PRESUP_ACEP", Amounts.ZERO);
    resultRow.set("PRESUP_ANUL", Amounts.ZERO);
    while (bd.next()) {
      char state = bd.getString("SITUACION").charAt(0);
      BigDecimal amount = bd.getBigDecimal("TOTAL");
      // A match adds the amount and continues the loop. Only a SITUACION starting with something
      // other than 0 to 3 reaches the throw, which aborts the summary.
      switch (state) {
        case '0': resultRow.add("PRESUP_ESTU", amount); continue;
        case '1': resultRow.add("PRESUP_PRES", amount); continue;
        case '2': resultRow.add("PRESUP_ACEP", amount); continue;
        case '3': resultRow.add("PRESUP_ANUL", amount); continue;
      }
      throw new SQLException("Situación errónea: " + state);
    }
  }

  private void loadContracts() throws SQLException {
    assert contractStmt == null;
    contractStmt = prepare(
      "SELECT SUM(C.TOTAL)"
        + " FROM CONTRATOS,CONTRATOS_CALCULAR(CODIGO) C"
        + " ORDER BY PROYECTO,CODIGO"
        + " INDEX PROYECTO=" + projectCode
    );

    ResultSet bd = contractStmt.executeQuery();
    bd.next();
    resultRow.set("CONTRATOS", bd, "C.TOTAL");
  }

  private void loadJobs() throws SQLException {
    assert jobStmt == null;
    // Argumentos de QUERY(): nombre y tipo de la columna, consulta y columnas enlazadas
    String expenseQueryName = "'" + "GASTOS DECIMAL" + "','"
      + "SELECT SUM(IMPORTE) FROM TRABAGAS ORDER BY ANYO,DEPARTAMENTO,NUMERO,LINEA"
      + " INDEX ANYO=?,DEPARTAMENTO=?,NUMERO=?"
      + "',"
      + "ANYO,DEPARTAMENTO,NUMERO";

    jobStmt = prepare(
      "SELECT ANYO,DEPARTAMENTO,NUMERO,IMPORTEFAC,TOTALMAT,TOTALMOB,PREFACMAT,PREFACMOB,Q.GASTOS"
        + ",CAMBIO,DTOCOM,DTOESP,DTOPPAG"
        + " FROM TRABAJOS,QUERY(" + expenseQueryName + ") Q"
        + " ORDER BY PROYECTO,ANYO,DEPARTAMENTO,NUMERO"
        + " INDEX PROYECTO=" + projectCode
    );
    // Material and labour line queries are prepared only when costs are computed. They are bound
    // for each job through the first three job columns.
    if (withCosts) {
      jobMaterialStmt = prepare(
        "SELECT UNIDADES,PCOSTE"
          + " FROM TRABAMAT"
          + " WHERE PCOSTE<>NULL"
          + " ORDER BY ANYO,DEPARTAMENTO,NUMERO,LINEA"
          + " INDEX ANYO=?,DEPARTAMENTO=?,NUMERO=?"
      );
      jobLaborStmt = prepare(
        "SELECT HORAS,PCOSTE"
          + " FROM TRABAMOB"
          + " WHERE PCOSTE<>NULL"
          + " ORDER BY ANYO,DEPARTAMENTO,NUMERO"
          + " INDEX ANYO=?,DEPARTAMENTO=?,NUMERO=?"
      );
    }

    ResultSet bd = jobStmt.executeQuery();
    // These job totals start at zero and are built up row by row below.
    resultRow.set("TRABAJOS", Amounts.ZERO);
    resultRow.set("TRABAMAT", Amounts.ZERO);
    resultRow.set("TRABAMOB", Amounts.ZERO);
    resultRow.set("TRABAGAS", Amounts.ZERO);
    while (bd.next()) {
      BigDecimal importeFac = bd.getBigDecimal("IMPORTEFAC");
      BigDecimal preFacMat = bd.getBigDecimal("PREFACMAT");
      BigDecimal preFacMob = bd.getBigDecimal("PREFACMOB");
      BigDecimal totalGas = bd.getBigDecimal("Q.GASTOS");
      // A job with no TRABAGAS lines gets a null sum and counts as zero expense.
      if (totalGas == null)
        totalGas = Amounts.ZERO;
      if (preFacMat == null)
        preFacMat = bd.getBigDecimal("TOTALMAT");
      if (preFacMob == null)
        preFacMob = bd.getBigDecimal("TOTALMOB");

      // The invoiced amount wins when present. Otherwise the pre-invoice material and labour
      // figures are used, each falling back to its total. For example, PREFACMAT null, TOTALMAT
      // 40, PREFACMOB 25 and IMPORTEFAC null give TRABAJOS += 65.
      resultRow.add("TRABAJOS", (importeFac != null) ? importeFac : preFacMat.add(preFacMob));
      resultRow.add("TRABAMAT", preFacMat);
      resultRow.add("TRABAMOB", preFacMob);
      resultRow.add("TRABAGAS", totalGas);
      // Job expenses are added to the same running total as the expense sheet, so COSTES_GAS
      // includes both.
      expenseTotal = expenseTotal.add(totalGas);
      if (withCosts) {
        addMaterialMargin(resultRow, jobMaterialStmt, bd, preFacMat, importeFac);
        addLaborMargin(resultRow, jobLaborStmt, bd, preFacMob, importeFac);
      }
    }
  }

  /**
   * Adds one document's discounted sales and its material cost. Sales go to VENTAS_OTR when
   * importe is given and to VENTAS_MAT otherwise.
   */
  protected static void addMaterialMargin(SQLRow resultRow, PreparedStatement lineStmt, ResultSet rowBd, BigDecimal base, BigDecimal importe) throws SQLException {
    BigDecimal curRate  = rowBd.getBigDecimal("CAMBIO");
    BigDecimal dtoCom   = rowBd.getBigDecimal("DTOCOM");
    BigDecimal discount = rowBd.getBigDecimal("DTOESP");
    BigDecimal dtoPPago = rowBd.getBigDecimal("DTOPPAG");

    // Binds the line query's three key parameters from the first three columns of the document
    // row, so any caller's SELECT must list those key columns first.
    for (int i = 1; i <= 3; i++)
      lineStmt.setObject(i, rowBd.getObject(i));
    ResultSet lineBd = lineStmt.executeQuery();

    BigDecimal mCosts = Amounts.ZERO;
    while (lineBd.next()) {
      BigDecimal items = lineBd.getBigDecimal("UNIDADES");
      mCosts = mCosts.add(lineBd.getBigDecimal("PCOSTE").multiply(items));

    }

    if (importe != null)
      resultRow.add("VENTAS_OTR", AmountMath.applyThreeDiscounts(importe.multiply(curRate).setScale(4, RoundingMode.HALF_UP), dtoCom, discount, dtoPPago));
    else
      resultRow.add("VENTAS_MAT", AmountMath.applyThreeDiscounts(base.multiply(curRate).setScale(4, RoundingMode.HALF_UP), dtoCom, discount, dtoPPago));
    // Line costs are summed unrounded and rounded once, HALF_UP, to 2 decimals. For example, 2.345
    // × 3 = 7.035 becomes 7.04.
    resultRow.add("COSTES_MAT", mCosts.setScale(2, RoundingMode.HALF_UP));
  }

  protected static void addLaborMargin(SQLRow resultRow, PreparedStatement lineStmt, ResultSet rowBd, BigDecimal base, BigDecimal importe) throws SQLException {
    BigDecimal curRate  = rowBd.getBigDecimal("CAMBIO");
    BigDecimal dtoCom   = rowBd.getBigDecimal("DTOCOM");
    BigDecimal discount = rowBd.getBigDecimal("DTOESP");
    BigDecimal dtoPPago = rowBd.getBigDecimal("DTOPPAG");

    for (int i = 1; i <= 3; i++)
      lineStmt.setObject(i, rowBd.getObject(i));
    ResultSet lineBd = lineStmt.executeQuery();

    BigDecimal lCosts = Amounts.ZERO;
    while (lineBd.next()) {
      lCosts = lCosts.add(lineBd.getBigDecimal("PCOSTE").multiply(lineBd.getBigDecimal("HORAS")));
    }

    // When importe is given, addMaterialMargin has already counted the whole invoiced amount in
    // VENTAS_OTR, so labour sales are skipped and only labour cost is added.
    if (importe == null)
      resultRow.add("VENTAS_MOB", AmountMath.applyThreeDiscounts(base.multiply(curRate).setScale(4, RoundingMode.HALF_UP), dtoCom, discount, dtoPPago));
    resultRow.add("COSTES_MOB", lCosts.setScale(2, RoundingMode.HALF_UP));
  }

  /**
   * Must run after loadJobs, because loadJobs still adds job expenses to expenseTotal.
   */
  private void addExpenseTotal() {
    resultRow.set("COSTES_GAS", expenseTotal);
    computeMargins(resultRow);
  }

  /**
   * Profit is total sales minus total costs. For example, sales of 1000 and costs of 750 give
   * BENEFICIO 250. PORCENT comes from AmountMath using the same two sums.
   */
  protected static void computeMargins(SQLRow resultRow) {
    BigDecimal sales = resultRow.getBigDecimal("VENTAS_MAT").add(resultRow.getBigDecimal("VENTAS_MOB")).add(resultRow.getBigDecimal("VENTAS_OTR"));
    BigDecimal costs = resultRow.getBigDecimal("COSTES_MAT").add(resultRow.getBigDecimal("COSTES_MOB")).add(resultRow.getBigDecimal("COSTES_GAS"));
    resultRow.set("VENTAS", sales);
    resultRow.set("COSTES", costs);
    resultRow.set("BENEFICIO", sales.subtract(costs));
    resultRow.set("PORCENT", AmountMath.computeMarginPercent(true, costs, sales));
  }

  @Override
  public SQLRow nextRow() throws SQLException {
    if (!opened)
      return null;
    // Clears the shared row before each output, so the summary row does not carry header or
    // expense-detail values.
    resultRow.setDefaults();

    if (projectQuery != null && projectQuery.hasNext())
      return readProjectRow();
    // With detail on, each call returns one expense row. Once the entries run out, or when detail
    // is off, control falls through to the summary.
    if (expenseQuery != null && expenseQuery.hasNext()) {
      if (withDetails)
        return readExpenseRow();
      drainExpenses();
    }
    { loadPurchaseDeliveries();
      loadPurchaseOrders();
      loadSalesDeliveries();
      loadSalesOrders();
      loadQuotes();
      loadContracts();
      loadJobs();
      // Without costs, COSTES_GAS, BENEFICIO and PORCENT are never filled, even though
      // expenseTotal was accumulated.
      if (withCosts)
        addExpenseTotal();
      // Marks the run finished, so the following nextRow returns null.
      opened = false;
      return resultRow;
    }
  }

  @Override
  public void close() {
    // Releases every query and statement, nulls the fields, and zeroes the total. execute relies
    // on this to start each run clean.
    opened = false;

    expenseTotal = Amounts.ZERO;
    closeQuietly(projectQuery);
    projectQuery = null;
    closeQuietly(expenseQuery);
    expenseQuery = null;
    closeQuietly(purchaseDeliveryStmt);
    purchaseDeliveryStmt = null;
    closeQuietly(purchaseOrderStmt);
    purchaseOrderStmt = null;
    closeQuietly(salesDeliveryStmt);
    salesDeliveryStmt = null;
    closeQuietly(salesLineStmt);
    salesLineStmt = null;
    closeQuietly(salesOrderStmt);
    salesOrderStmt = null;
    closeQuietly(quoteStmt);
    quoteStmt = null;
    closeQuietly(contractStmt);
    contractStmt = null;
    closeQuietly(jobStmt);
    jobStmt = null;
    closeQuietly(jobMaterialStmt);
    jobMaterialStmt = null;
    closeQuietly(jobLaborStmt);
    jobLaborStmt = null;
  }

}
