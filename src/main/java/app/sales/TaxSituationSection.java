/*
 * Builds note 9 of the report, tax situation. Subsection 9.1 lays out the reconciliation from
 * accounting result to tax payable, including two base × rate brackets. Subsection 9.2 lays out
 * balances with public administrations, with current and previous columns. Besides laying out
 * fields, the constructor registers cross-checks and computations with the report, so the report
 * recalculates and checks the figures. In each array passed to addCrossCheck or addComputation,
 * the first field is the row whose label names the result, followed by the fields it comes from.
 * The created sections are stored in report fields so other code can reach them.
 */
package app.sales;

import java.awt.Insets;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.function.Supplier;

import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

/**
 * Nota de la memoria: situacion fiscal.
 */
class TaxSituationSection extends NoteSection {

    final NotesReport report;


    TaxSituationSection(NotesReport report) {
        super(report, "9. Situaci\u00f3n fiscal");
        this.report = report;
        // es 9.1
        report.taxProfitSection = addSubsection(
                "ImpuestoBeneficios",
                "9.1. Impuestos sobre beneficios",
                "La conciliaci\u00f3n del importe neto de ingresos y gastos del"
                + " ejercicio, con la base imponible del impuesto sobre"
                + " beneficios, se resume en la siguiente tabla.");
        {
            // Rows appear in the order they are added, matching the reconciliation from accounting
            // result down to tax payable.
            final FormPanel formPanel = createPanel();
            addRow(formPanel,
                    "Resultado contable antes de impuestos:", report.accountingResult);
            addRow(formPanel,
                    "(+/-) Diferencias permanentes:", report.permanentDifferences);
            addRow(formPanel,
                    "(+/-) Diferencias temporarias:", report.temporaryDifferences);
            addRow(formPanel,
                    "(+/-) Otros ajustes:", report.otherAdjustments);
            addRow(formPanel,
                    "Base imponible (resultado fiscal):", report.taxableResult);
            addRow(formPanel,
                    "Compensaci\u00f3n bases imponibles negativas periodos"
                    + " anteriores:", report.priorLossOffset);
            addSpacing(formPanel, 2);
            addRow(formPanel,
                    "Base imponible (total):", report.totalTaxableBase);
            // Each bracket takes one form line: base, rate and quota side by side.
            addRateRow(formPanel,
                    report.firstBase, report.firstRate, report.firstQuota);
            addRateRow(formPanel,
                    report.secondBase, report.secondRate, report.secondQuota);
            addRow(formPanel,
                    "Cuota \u00edntegra:", report.grossQuota);
            addSpacing(formPanel, 2);
            addRow(formPanel,
                    "Deducciones/bonificaciones:", report.deductions);
            addRow(formPanel,
                    "Cuota l\u00edquida:", report.netQuota);
            addRow(formPanel,
                    "Retenciones y pagos a cuenta:", report.withholdings);
            addRow(formPanel,
                    "Cuota a ingresar/devolver:", report.amountDue);
            addSeparator(formPanel);
            // The taxable result is checked against the accounting result and the three adjustment
            // rows.
            report.addCrossCheck(new DecimalField[]{report.taxableResult, report.accountingResult,
                    report.permanentDifferences, report.temporaryDifferences, report.otherAdjustments});
            // The total taxable base is checked against the taxable result and the offset of prior
            // negative bases.
            report.addCrossCheck(new DecimalField[]{report.totalTaxableBase,
                        report.taxableResult, report.priorLossOffset});
            // Each bracket's quota is computed from its base and rate through computeProduct.
            addComputedField(report.firstBase, report.firstRate, report.firstQuota);
            addComputedField(report.secondBase, report.secondRate, report.secondQuota);
            // The gross quota comes from computeQuota and is registered with the two bracket
            // quotas as inputs.
            report.addComputation(this::computeQuota,
                    new DecimalField[]{report.grossQuota, report.firstQuota, report.secondQuota});
            // Net quota is checked against gross quota and deductions, and the amount due against
            // net quota and withholdings.
            report.addCrossCheck(new DecimalField[]{report.netQuota, report.grossQuota, report.deductions});
            report.addCrossCheck(new DecimalField[]{report.amountDue, report.netQuota, report.withholdings});
        }
        // The additional-information section is both stored in the report and added directly to
        // this note, not as a numbered subsection.
        addSection(report.taxProfitInfoSection = report.createSection(
                "ImpuestoBeneficiosInfo",
                "Informaci\u00f3n adicional sobrel el impuestos sobre beneficios",
                "No existen cr\u00e9ditos fiscales.\n\n"
                + "No existen incentivos fiscales.\n\n"
                + "No se han realizado provisiones para el impuesto sobre"
                + " beneficios.\n\n"
                + "No se han dado contingencias legales que afectan al"
                + " impuesto sobre beneficios por cambio de gravamen.\n\n"
                + "La sociedad no ha acogido una renta a la deducci\u00f3n por"
                + " reinversi\u00f3n de beneficios.\n\n"
                + "La sociedad se acoge a los incentivos fiscales otorgados a"
                + " las empresas de reducida dimensi\u00f3n.\n\n"
                + "La sociedad no tiene activos o pasivos por diferencias"
                + " temporarias no registradas en el balance.\n\n"
                + "No se dan las circunstancias oportunas para activar en el"
                + " balance los activos o pasivos por diferencias"
                + " temporarias."));
        // es 9.2
        report.otherTaxesSection = addSubsection("OtrosTributos",
                "9.2. Otros tributos",
                "La composici\u00f3n de los saldos corrientes con las"
                + " Administraciones P\u00fablicas es la siguiente.");
        {
            final FormPanel formPanel = createPanel();
            addTitle(formPanel, "");
            // Every row here takes two fields, current period first, then previous.
            addRow(formPanel,
                    "Hacienda P\u00fablica deudora por IVA:",
                    report.vatReceivableCurrent, report.vatReceivablePrevious);
            addRow(formPanel,
                    "Hacienda P\u00fablica deudora por subvenciones concedidas:",
                    report.subsidiesReceivableCurrent, report.subsidiesReceivablePrevious);
            addRow(formPanel,
                    "Hacienda P\u00fablica deudora por devoluci\u00f3n de impuestos:",
                    report.refundsReceivableCurrent, report.refundsReceivablePrevious);
            addRow(formPanel,
                    "Hacienda P\u00fablica acreedora por IVA:",
                    report.vatPayableCurrent, report.vatPayablePrevious);
            addRow(formPanel,
                    "Hacienda P\u00fablica acreedora por retenciones:",
                    report.withholdingsPayableCurrent, report.withholdingsPayablePrevious);
            addRow(formPanel,
                    "Hacienda P\u00fablica acreedora por impuesto de sociedades:",
                    report.corporateTaxPayableCurrent, report.corporateTaxPayablePrevious);
            addRow(formPanel,
                    "Hacienda P\u00fablica acreedora por subvenciones a reintegrar:",
                    report.subsidiesPayableCurrent, report.subsidiesPayablePrevious);
            addRow(formPanel, "TOTAL:",
                    report.totalCurrent, report.totalPrevious);
            addSeparator(formPanel);
            // Each column's total is checked against all seven balance rows, three receivable and
            // four payable.
            report.addCrossCheck(new DecimalField[]{report.totalCurrent,
                    report.vatReceivableCurrent,
                    report.subsidiesReceivableCurrent,
                    report.refundsReceivableCurrent,
                    report.vatPayableCurrent,
                    report.withholdingsPayableCurrent,
                    report.corporateTaxPayableCurrent,
                    report.subsidiesPayableCurrent});
            report.addCrossCheck(new DecimalField[]{report.totalPrevious,
                    report.vatReceivablePrevious,
                    report.subsidiesReceivablePrevious,
                    report.refundsReceivablePrevious,
                    report.vatPayablePrevious,
                    report.withholdingsPayablePrevious,
                    report.corporateTaxPayablePrevious,
                    report.subsidiesPayablePrevious});
        }
    }


    /**
     * Adds only a 1-pixel empty bottom border, spacing the bracket sub-panel from the next row.
     */
    private FormPanel createBorderedPanel() {
        final FormPanel panel = new FormPanel();
        panel.setBorder(new EmptyBorder(0, 0, 1, 0));
        return panel;
    }


    /**
     * Nests base and rate in a sub-panel ending with the " Cuota: " label. The quota field follows
     * it in the main form, and newRow closes the line.
     */
    private void addRateRow(
            FormPanel formPanel,
            DecimalField baseField,
            DecimalField rateField,
            DecimalField quotaField) {
        final FormPanel panel = createBorderedPanel();
        addFieldRow(panel, "Base:", baseField);
        addFieldRow(panel, " %:", rateField);
        panel.append(" Cuota: ");
        addPanel(formPanel, panel);
        addField(formPanel, quotaField);
        formPanel.newRow();
    }


    private void addFieldRow(
            FormPanel panel,
            String key,
            DecimalField field) {
        final Insets insets = UiUtil.BORDER_SAMPLE.getBorderInsets();
        final int top = insets.top;
        final int left = insets.left + 1;
        final int bottom = insets.bottom;
        final int right = insets.right + 1;
        field.setBorder(
                new CompoundBorder(
                        new MatteBorder(0, 1, 0, 1, UiUtil.LINE_COLOR),
                        new EmptyBorder(top + 1, left - 1, bottom - 1, right - 1)));
        panel.addRow(key, field);
    }


    private void addComputedField(
            DecimalField baseField,
            DecimalField factorField,
            DecimalField totalField) {
        // The cast picks the Supplier form of addComputation. The target field comes first, then
        // the two operands.
        report.addComputation((Supplier<BigDecimal>) () -> computeProduct(baseField, factorField),
                new DecimalField[]{totalField, baseField, factorField});
    }


    private BigDecimal computeProduct(
            DecimalField op1Field,
            DecimalField op2Field) {
        // Treats the second operand as a percentage: base 25000 at 25 gives 25000 × 25 / 100 =
        // 6250.00. Rounding is to two decimals, half up, so 10.05 at 15 gives 1.5075, which
        // becomes 1.51.
        final BigDecimal result = report.valueOf(op1Field).multiply(
                report.valueOf(op2Field)).divide(
                        Amounts.HUNDRED, 2, RoundingMode.HALF_UP);
        // A zero result is returned as null, so the quota field is left empty rather than showing
        // 0.00.
        return result.signum() == 0 ? null : result;
    }


    /**
     * Returns the sum of the two bracket quotas, which becomes the gross quota in every case.
     */
    private BigDecimal computeQuota() {
        final BigDecimal baseSum = report.valueOf(report.totalTaxableBase).subtract(
                report.valueOf(report.firstBase)).subtract(
                        report.valueOf(report.secondBase));
        final BigDecimal quotaSum = report.valueOf(report.firstQuota).add(
                report.valueOf(report.secondQuota));
        // "IBCuotaIntegra" gets the quota sum only when the two bracket bases add up exactly to
        // the total base; otherwise it gets zero. For example, total 50000 with bases 30000 and
        // 20000 leaves 0 and stores the sum, while bases 30000 and 15000 leave 5000 and store
        // zero.
        report.setValue("IBCuotaIntegra",
                baseSum.signum() == 0 ? quotaSum : Amounts.ZERO);
        return quotaSum;
    }
}
