/*
 * Builds a VAT summary report from the detail lines passed to addDetail, sorting each amount into
 * per-rate maps for output VAT, deductible VAT and additional information. addDetail first fixes
 * the sign, the correction status and any prorated amounts. It then hands the line to
 * addRegimeEntry or addDetailEntry, which pick the target maps. finish turns the maps into section
 * rows and header totals, then emits the general-regime result and a final result that includes
 * deferred import VAT. close empties every map and, outside spreadsheet mode, preloads the VAT and
 * equivalence-surcharge rates that addRegimeEntry then insists on.
 */
package app.sales;

import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import lib.util.XArray;
import lib.util.XDate;

/**
 * Resumen IVA.
 */
public class VatReport extends IvaBookBase {


  /**
   * Accumulators keyed by rate, each holding one SQLRow per rate, as loadParams and
   * addSectionTotal use them. The two LinkedHashMaps keep insertion order and match keys with
   * BigDecimal.equals, so 0, 0.0 and 0.00 are separate keys. The TreeMaps order by rate and match
   * with compareTo, so those scales share one entry.
   */
  private Map
    outputGeneralRegime = new LinkedHashMap(),
    outputIntraEuAcquisitions = new TreeMap(),
    outputReverseCharge = new TreeMap(),
    outputAdjustments = new TreeMap(),
    outputEquivalence = new LinkedHashMap(),
    outputEquivalenceAdjustments = new TreeMap(),
    inputCurrent = new TreeMap(),
    inputCapitalGoods = new TreeMap(),
    inputImportCurrent = new TreeMap(),
    inputImportCapitalGoods = new TreeMap(),
    inputIntraEuCurrent = new TreeMap(),
    inputIntraEuCapitalGoods = new TreeMap(),
    inputCorrections = new TreeMap(),
    inputAgriculture = new TreeMap(),
    deliveriesIntraEu = new TreeMap(),
    exports = new TreeMap(),
    nonSubjectLocalization = new TreeMap(),
    reverseChargeSubject = new TreeMap(),
    nonSubjectOneStop = new TreeMap(),
    cashBasisAcquisitions = new TreeMap(),
    importVatDeferred = new TreeMap(),
    exemptDomestic = new TreeMap(),
    exemptIntraEu = new TreeMap(),
    exemptImports = new TreeMap();


  /**
   * Column layout shared by the rows this report builds in createHeaderRow, addSectionTotal and
   * finish.
   */
  private static final SQLRowType rowType = new SQLRowType();
  static {
    rowType.add("TIPO", 1);
    rowType.add("TOTAL", 1);
    rowType.add("BASE", 3);
    rowType.add("PORCENT", 3);
    rowType.add("IMPORTE", 3);
  }

  public VatReport() { setRowType(rowType); }

  /** A run without totals is the one exported to a spreadsheet: no rates preloaded, a title row per group. */
  private boolean excelMode;
  /** Whether the equivalence surcharge paid is deductible: not when the company is under that regime (PARIVA.REQUIV). */
  private boolean equivalenceDeductible;

  @Override
  protected void generate(XDate from, XDate till, boolean withTotals) throws SQLException {
    // Set before delegating so that rows built during the run see the current mode; spreadsheet
    // mode is the inverse of withTotals.
    excelMode = !withTotals;
    super.generate(from, till, withTotals);
  }

  @Override
  protected void loadQueries(XDate from, XDate till) throws SQLException {
    // Refreshed on each query load from the inherited requiv flag; addDetailEntry reads it.
    equivalenceDeductible = !requiv;
    super.loadQueries(from, till);
  }

  @Override
  public void execute(XArray params) throws SQLException {
    // params must hold three values in order: start date, end date and a Boolean that is passed on
    // as withTotals, so true gives the totals run and false gives spreadsheet mode. A null third
    // value fails on unboxing.
    Iterator it = params.iterator();
    XDate
      startDate = XDate.get(it.next()),
      finalDate = XDate.get(it.next());
    boolean before2015 = (Boolean) it.next();
    assert !it.hasNext();
    generate(startDate, finalDate, before2015);
  }

  @Override
  protected void addDetail(boolean regime, String extType, String invType,
    String export, boolean prorrataUsed, boolean inverseCharge,
    boolean nonSubject, boolean oneStop, boolean usePercentage,
    boolean vatRefund, boolean cashBasisReq, BigDecimal percent,
    BigDecimal base, BigDecimal type, BigDecimal quota,
    boolean equivalenceRe) throws SQLException {

    // R and X both mark corrections, but only X flips the sign of base and quota, so a base of
    // 100.00 becomes -100.00.
    boolean isCorrection = "R".equals(extType) || "X".equals(extType);
    if ("X".equals(extType)) {
      base = base.negate();
      quota = quota.negate();
    }

    if (isCorrection && (inverseCharge ||
        (regime && prorrataUsed) || (regime && !"N".equals(export)) ||
        (!regime && !"N".equals(export) && !"I".equals(export))))
      isCorrection = false;

    // The rate is truncated, not rounded, to two decimals, so 21.009 becomes 21.00 before
    // computeRate.
    BigDecimal percType = computeRate(type.setScale(2, RoundingMode.DOWN));
    // A percent other than one (compared by value, so 1.00 counts as one) prorates the line: base
    // is scaled and rounded half-up, then quota is recomputed from the scaled base instead of
    // being scaled itself. Example: base 200.00, percent 0.5 and a percType of 21 give base 100.00
    // and quota 21.00.
    if (percent.compareTo(Amounts.ONE) != 0) {
      base = base.multiply(percent).setScale(2, RoundingMode.HALF_UP);
      quota = base.multiply(percType).divide(Amounts.HUNDRED, 2, RoundingMode.HALF_UP);
    }

    // In spreadsheet mode all-zero lines are dropped before routing; both entry methods repeat
    // this check for the totals run.
    if (excelMode && base.signum() == 0 && quota.signum() == 0) return;

    if (regime)
      addRegimeEntry(export, inverseCharge, nonSubject, oneStop, base,
        percType, quota, equivalenceRe, isCorrection);
    else
      addDetailEntry(extType, invType, export, inverseCharge, vatRefund,
        cashBasisReq, base, percType, quota, equivalenceRe, isCorrection);
  }


  /**
   * Routes a regime line to the output-VAT maps or to the additional-information maps; corrections
   * go to the adjustment maps before the export code is looked at.
   */
  private void addRegimeEntry(String export, boolean inverseCharge,
    boolean nonSubject, boolean oneStop, BigDecimal base, BigDecimal percType,
    BigDecimal quota, boolean equivalenceRe, boolean isCorrection)
    throws SQLException {

    if (base.signum() == 0 && quota.signum() == 0) return;

    if (isCorrection)
      accumulate(equivalenceRe? outputEquivalenceAdjustments : outputAdjustments,
        base, percType, quota);
    else if (export.equals("N")) { // Operaciones no exentas...
      if (nonSubject) // No sujetas, localización
        accumulate(oneStop? nonSubjectOneStop : nonSubjectLocalization,
          base, percType, quota);
      else if (inverseCharge) // ISD
        accumulate(reverseChargeSubject, base, percType, quota);
      else if (equivalenceRe) { // Recargo de equivalencia
        // Outside spreadsheet mode only rates preloaded by loadParams are accepted, matched with
        // equals, so the scale of percType must match a preloaded key; an unknown rate aborts the
        // run with an SQLException.
        if (!excelMode && !outputEquivalence.containsKey(percType))
          throw new SQLException("Tipo de recargo de equiv. no permitido: "+percType);
        accumulate(outputEquivalence, base, percType, quota);
      } else { // Régimen general
        if (!excelMode && !outputGeneralRegime.containsKey(percType))
          throw new SQLException("Tipo de IVA no permitido: "+percType);
        accumulate(outputGeneralRegime, base, percType, quota);
      }
    } else if (export.equals("X")) // Exportaciones
      accumulate(exports, base, percType, quota);
    else {
      // With assertions disabled, any export code other than N or X lands here.
      assert export.equals("I"); // Entregas a países UE
      accumulate(deliveriesIntraEu, base, percType, quota);
    }
  }


  /**
   * Routes a non-regime line to the deductible maps and, for self-assessed cases, to an output map
   * as well; the first matching rule wins and returns early.
   */
  private void addDetailEntry(String extType, String invType, String export,
    boolean inverseCharge, boolean vatRefund, boolean cashBasisReq,
    BigDecimal base, BigDecimal percType, BigDecimal quota,
    boolean equivalenceRe, boolean isCorrection) {


    if (base.signum() == 0 && quota.signum() == 0) return;

    boolean
      delayVat = extType.equals("D"), // retrasar IVA
      capitalGoods = invType.equals("B");
    boolean zeroPercType = percType.signum() == 0;

    // When the surcharge is not deductible, surcharge lines feed only outputIntraEuAcquisitions,
    // and only the intra-EU ones; all others are dropped.
    if (!equivalenceDeductible && equivalenceRe) {
      if (export.equals("I")) // Adquisiciones intracomunitarias
        accumulate(outputIntraEuAcquisitions, base, percType, quota);
      return;
    }


    // Cash-basis lines are checked before correction and export routing, so they land only in
    // cashBasisAcquisitions whatever their other flags.
    if (cashBasisReq) { // Régimen especial criterio de caja
      accumulate(cashBasisAcquisitions, base, percType, quota);
      return;
    }


    if (isCorrection) {
      if (zeroPercType)
        accumulate(exemptDomestic, base, percType, quota);
      else {
        accumulate(inputCorrections, base, percType, quota);
        // A C-type intra-EU correction is posted to outputAdjustments in addition to being
        // deducted as a correction.
        if ("C".equals(invType) && "I".equals(export) && !inverseCharge)
          accumulate(outputAdjustments, base, percType, quota);
      }
    } else if (export.equals("N")) { // Operaciones interiores
      // Domestic inverse charge is posted to both sides with the same amounts, so it adds equally
      // to the output and deductible totals and cancels in finish's taxResult.
      if (inverseCharge) { // ISD
        accumulate(outputReverseCharge, base, percType, quota);
        accumulate(capitalGoods? inputCapitalGoods : inputCurrent,
          base, percType, quota);
      } else if (zeroPercType) // Tipo cero
        accumulate(exemptDomestic, base, percType, quota);
      else if (capitalGoods) // Bienes de inversión
        accumulate(inputCapitalGoods, base, percType, quota);
      else if (vatRefund) // Regímenes especiales agricultura, ganadería y pesca
        accumulate(inputAgriculture, base, percType, quota);
      else // Corrientes
        accumulate(inputCurrent, base, percType, quota);
    } else if (export.equals("X")) { // Importaciones
      if (inverseCharge) { // ISD
        accumulate(outputReverseCharge, base, percType, quota);
        accumulate(capitalGoods? inputImportCapitalGoods : inputImportCurrent,
          base, percType, quota);
        // Zero-rate lines reach this check only in the inverse-charge branch. A D extension type
        // also records the quota as deferred import VAT, which finish adds to the final result.
        if (delayVat && !zeroPercType)
          accumulate(importVatDeferred, base, percType, quota);
      } else if (zeroPercType) // Tipo cero
        accumulate(exemptImports, base, percType, quota);
      else {// Corrientes y bienes de inversión
        accumulate(capitalGoods? inputImportCapitalGoods : inputImportCurrent,
          base, percType, quota);
        if (delayVat && !zeroPercType)
          accumulate(importVatDeferred, base, percType, quota);
      }
    } else {
      assert export.equals("I"); // Adquisiciones intracomunitarias
      if (inverseCharge) { // ISD
        accumulate(outputIntraEuAcquisitions, base, percType, quota);
        // Intra-EU inverse-charge lines always go to the current-goods map, even when invType is
        // B.
        accumulate(inputIntraEuCurrent, base, percType, quota);
      } else if (zeroPercType) // Tipo cero
        accumulate(exemptIntraEu, base, percType, quota);
      else {// Corrientes y bienes de inversión
        accumulate(outputIntraEuAcquisitions, base, percType, quota);
        accumulate(capitalGoods? inputIntraEuCapitalGoods : inputIntraEuCurrent,
          base, percType, quota);
      }
    }
  }


  @Override
  protected Map summarize(String extType, String invType, BigDecimal percType) {
    // Picks the deductible map for a line with the same correction and zero-rate rules as the
    // domestic path of addDetailEntry, ignoring the export and inverse-charge flags.
    boolean isCorrection = "R".equals(extType) || "X".equals(extType);
    if (isCorrection)
      return inputCorrections;
    else if (percType.signum() == 0)
      return exemptDomestic;
    else
      return invType.equals("B")? inputCapitalGoods : inputCurrent;
  }


  @Override
  protected void finish() {
    // Main summary
    SQLRow r0 = createHeaderRow("IVA DEVENGADO");
    // Each output section is given r0, whose IMPORTE is read below for taxResult once all sections
    // have been added.
    addSection(r0, outputGeneralRegime, "Régimen general");
    addSection(r0, outputIntraEuAcquisitions, "Adquisiciones intracomunitarias de bienes y servicios");
    addSection(r0, outputReverseCharge, "Otras operaciones con inversión del sujeto pasivo");
    addSection(r0, outputAdjustments, "Modificación bases y cuotas");
    addSection(r0, outputEquivalence, "Recargo de equivalencia");
    addSection(r0, outputEquivalenceAdjustments, "Modificación bases y cuotas del recargo de equivalencia");
    addRow(r0);
    SQLRow r1 = createHeaderRow("IVA DEDUCIBLE");
    addSection(r1, inputCurrent, "Operaciones interiores corrientes");
    addSection(r1, inputCapitalGoods, "Operaciones interiores con bienes de inversión");
    addSection(r1, inputImportCurrent, "Importaciones de bienes corrientes");
    addSection(r1, inputImportCapitalGoods, "Importaciones de bienes de inversión");
    addSection(r1, inputIntraEuCurrent, "Adquisiciones intracomunitarias de bienes y servicios corrientes");
    addSection(r1, inputIntraEuCapitalGoods, "Adquisiciones intracomunitarias de bienes de inversión");
    addSection(r1, inputCorrections, "Rectificación de deducciones");
    addSection(r1, inputAgriculture, "Régimen especial de agricultura, ganadería y pesca");
    // The deductible total row shows no base, only the amount.
    r1.setNull("BASE");
    addRow(r1);
    // General-regime result is output minus deductible amount, e.g. 2100.00 - 840.00 = 1260.00.
    BigDecimal taxResult = r0.getBigDecimal("IMPORTE").subtract(r1.getBigDecimal("IMPORTE"));

    addTotalRow("RESULTADO RÉGIMEN GENERAL", taxResult);

    // Información adicional
    createHeaderRow("INFORMACIÓN ADICIONAL");
    // The header row returned just above is discarded, so it only adds a title row in spreadsheet
    // mode. Each addSectionTotal call sums one map into a single row.
    addSectionTotal(deliveriesIntraEu, "Entregas intracomunitarias de bienes y servicios");
    addSectionTotal(exports, "Exportaciones y operaciones asimiladas");
    addSectionTotal(nonSubjectLocalization, "Operaciones no sujetas por reglas de localización");
    addSectionTotal(reverseChargeSubject, "Operaciones sujetas con inversión del sujeto pasivo");
    addSectionTotal(nonSubjectOneStop, "Op. no suj. p. reglas de localización acogidas a r. e. ventanilla única");

    addSectionTotal(cashBasisAcquisitions, "Importe de las adquisiciones sujetas al R.E. Criterio de Caja");
    // Its summed amount is kept because the final result adds it.
    BigDecimal importVat = addSectionTotal(importVatDeferred, "IVA a la importación liquidado por la aduana pdte. de ingreso");

    addSectionTotal(exemptDomestic, "Adquisiciones interiores exentas");
    addSectionTotal(exemptIntraEu, "Adquisiciones intracomunitarias exentas");
    addSectionTotal(exemptImports, "Importaciones exentas");
    // Empty separator row.
    addRow(new SQLRow(rowType));
    // Final result adds deferred import VAT to taxResult, e.g. 1260.00 + 300.00 = 1560.00.
    addTotalRow("RESULTADO", taxResult.add(importVat));
  }

  /**
   * Emits a labelled total row that carries only an amount; in spreadsheet mode createHeaderRow
   * adds the title row before it.
   */
  private void addTotalRow(String group, BigDecimal total) {
    SQLRow row = createHeaderRow(group);
    row.setNull("BASE");
    row.set("IMPORTE", total);
    addRow(row);
  }


  // Crea la fila de total del grupo (base e importe a cero, sin añadirla);
  // en modo Excel añade antes una fila con el título de grupo.
  private SQLRow createHeaderRow(String groupDesc) {
    if (excelMode) { // Excel: primero una fila con el título de grupo
      SQLRow r0 = new SQLRow(rowType);
      r0.set("TIPO", groupDesc);
      addRow(r0);
    }
    SQLRow r = new SQLRow(rowType);
    // Label has two spaces after Total, e.g. "Total  IVA DEVENGADO:".
    r.set("TOTAL", "Total  "+groupDesc+":");
    r.set("BASE", Amounts.ZERO);
    r.set("IMPORTE", Amounts.ZERO);
    return r;
  }


  /**
   * Sums BASE and IMPORTE over every row in the map into one row labelled in TIPO and returns the
   * summed amount. The row is added even for an empty map, showing zeros. Every map value must be
   * an SQLRow.
   */
  private BigDecimal addSectionTotal(Map entries, String groupDesc) {
    SQLRow r = new SQLRow(rowType);
    r.set("TIPO", groupDesc);
    r.set("BASE", Amounts.ZERO);
    r.set("IMPORTE", Amounts.ZERO);
    for (Iterator it = entries.values().iterator(); it.hasNext(); ) {
      SQLRow detail = (SQLRow) it.next();
      r.add("BASE", detail.getBigDecimal("BASE"));
      r.add("IMPORTE", detail.getBigDecimal("IMPORTE"));
    }
    r.set("TIPO", groupDesc);
    addRow(r);
    return r.getBigDecimal("IMPORTE");
  }


  // Precarga los tipos permitidos de IVA y de recargo de equivalencia
  private void loadParams() {
    // Spreadsheet runs preload nothing, so addRegimeEntry accepts any rate and only the rates
    // actually seen appear.
    if (excelMode) return;

    // Each later row is built from the previous one with only PORCENT reset, so all start with
    // zero BASE and IMPORTE. The insertion order here is the order in which the LinkedHashMaps
    // iterate.
    SQLRow r0 = newRow();
    r0.set("BASE", Amounts.ZERO);
    r0.set("IMPORTE", Amounts.ZERO);
    BigDecimal p0 = Amounts.ZERO;
    r0.set("PORCENT", p0);
    outputGeneralRegime.put(p0, r0);
    // 0, 0.0 and 0.00 are separate keys because LinkedHashMap matches BigDecimal with equals,
    // which compares scale.
    SQLRow r1 = new SQLRow(r0); // Tipo 0, pero también consideramos 0.0 y 0.00
    BigDecimal p1 = new BigDecimal("0.0");
    r1.set("PORCENT", p1);
    outputGeneralRegime.put(p1, r1);
    SQLRow r2 = new SQLRow(r1); // Tipo 4
    BigDecimal p2 = new BigDecimal("4");
    r2.set("PORCENT", p2);
    outputGeneralRegime.put(p2, r2);
    SQLRow r2b = new SQLRow(r2); // Tipo 0.00, pero también consideramos 0.0 y 0
    BigDecimal p2b = new BigDecimal("0.00");
    r2b.set("PORCENT", p2b);
    outputGeneralRegime.put(p2b, r2b);
    SQLRow r3 = new SQLRow(r2b); // Tipo 10
    BigDecimal p3 = new BigDecimal("10");
    r3.set("PORCENT", p3);
    outputGeneralRegime.put(p3, r3);
    SQLRow r4 = new SQLRow(r3); // Tipo 21
    BigDecimal p4 = new BigDecimal("21");
    r4.set("PORCENT", p4);
    outputGeneralRegime.put(p4, r4);

    SQLRow r5 = new SQLRow(r4); // R.E. Recargo de equivalencia: 1.75, 0.5, 0, 1.4, 5.2
    BigDecimal p5 = new BigDecimal("1.75");
    r5.set("PORCENT", p5);
    outputEquivalence.put(p5, r5);
    SQLRow r6 = new SQLRow(r5);
    BigDecimal p6 = new BigDecimal("0.5");
    r6.set("PORCENT", p6);
    outputEquivalence.put(p6, r6);
    SQLRow r7a = new SQLRow(r6);
    BigDecimal p7a = Amounts.ZERO;
    r7a.set("PORCENT", p7a);
    outputEquivalence.put(p7a, r7a);
    SQLRow r7b = new SQLRow(r7a);
    BigDecimal p7b = new BigDecimal("1.4");
    r7b.set("PORCENT", p7b);
    outputEquivalence.put(p7b, r7b);
    SQLRow r7 = new SQLRow(r7b);
    BigDecimal p7 = new BigDecimal("5.2");
    r7.set("PORCENT", p7);
    outputEquivalence.put(p7, r7);
  }


  @Override
  public void close() {
    // All accumulators are cleared before super.close and loadParams, so the preloaded rate rows
    // survive into the next run. loadParams uses the excelMode left by the last generate call.
    Map[] entries = new Map[] {
      outputGeneralRegime, outputIntraEuAcquisitions, outputReverseCharge,
      outputAdjustments, outputEquivalence, outputEquivalenceAdjustments,
      inputCurrent, inputCapitalGoods, inputImportCurrent, inputImportCapitalGoods,
      inputIntraEuCurrent, inputIntraEuCapitalGoods, inputCorrections, inputAgriculture,
      deliveriesIntraEu, exports, nonSubjectLocalization, reverseChargeSubject,
      nonSubjectOneStop, cashBasisAcquisitions, importVatDeferred,
      exemptDomestic, exemptIntraEu, exemptImports
    };
    for (int i = 0; i < entries.length; i++)
      entries[i].clear();
    super.close();

    loadParams();
  }


}
