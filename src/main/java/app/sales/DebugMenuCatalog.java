/*
 * Maps program codes to class names for the accounting windows, processes and reports, on top of
 * the entries the release catalog sets up. Each code carries the prefix of its kind, FRM_, PRO_ or
 * INF_, the same codes the menu tree and the permission profiles use.
 */
package app.sales;

/**
 * The catalog of a program that keeps the accounts itself (AccountingParams.isDebugMode): the
 * release programs and those of the accounting.
 */
public class DebugMenuCatalog extends ReleaseMenuCatalog {

    /**
     * The superclass constructor runs before this body, so these pairs are added after the release
     * entries.
     */
    public DebugMenuCatalog() {
	add("FRM_CUENTAS", "AccountModule");
	add("FRM_DEPARTAMENTOS", "DepartamentosWindow");
	add("FRM_ASIENTOS", "JournalWindow");
	add("FRM_APUNTESCUENTAS", "AccountMovements");
	add("PRO_IMPORTARASIENTOS", "JournalImport");
	add("PRO_RENUMERARASIENTOS", "SeatRenumberFrame");
	add("PRO_BLOQUEOASIENTOS", "EntryLockWindow");
	add("PRO_NIVELMOVIMIENTO", "MovementLevelChange");
	add("PRO_FECHAMAXIMA", "MaxDateChange");
	add("PRO_EXPORTARDOCASIENTOS", "AsientosDocExport");
	add("INF_CTALISTADO", "AccountListingReport");
	add("INF_DIARIO", "DiaryListingReport");
	add("INF_SUMASSALDOS", "SumsAndBalancesReport");
	add("INF_BALANCECOMPROBACION", "TrialBalanceReport");
	// The class names are plain strings, not class references, so the compiler does not check them
	// against existing classes.
	add("FRM_AMORTIZ", "AmortCardsFrame");
	add("FRM_AMORTIP", "AmortTypesFrame");
	add("FRM_RATIOS", "RatiosFrame");
	add("INF_RESUMENRATIOS", "RatioSummaryReport");
	add("PRO_MODELO200", "Model200Window");
	add("FRM_PARCONT", "AccountingParametersForm");
	add("PRO_CAMBIOCUENTAS", "AccountChangeParent");
	add("PRO_IMPORTARCUENTAS", "AccountImportWindow");
	add("PRO_IMPORTARINVENTARIO", "InventoryImportWindow");
	add("PRO_IMPORTARAMORTIZ", "ImportOptionsPanel");
	add("INF_EXTRACTO", "AccountStatementReport");
	add("INF_SUMASIMPUTACION", "ImputationSumsReport");
	add("INF_DESCUADRES", "DescuadresListReport");
	add("INF_LIBRODIARIO", "LedgerContext");
	add("INF_BALANCESOFICIALES", "OfficialBalancesReport");
	add("PRO_INFORMESPDF", "ReportForm");
	add("INF_MEMORIAPYMES", "PymesMemoryReport");
	add("INF_MEMORIAABREVIADA", "AbbreviatedMemoryReport");
	add("FRM_INVENTARIO", "InventoryWindow");
	add("FRM_PARAMORTIZ", "DepreciationConfigForm");
	add("PRO_AMORTIZREALIZAR", "AmortizationRunWindow");
	// The bank reconciliation entry comes last, followed by the entry its menu asks for.
	add("FRM_BANCONCIL", "BankingModule");
	// The entries of an amount, asked by the bank reconciliation's menu.
	add("INF_SELECCIONAPUNTES", "LedgerReportBuilder");
    }
}
