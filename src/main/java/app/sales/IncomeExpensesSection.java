/*
 * Builds note section 10 on income and expenses. It has three subsections, each stored on the
 * shared report and each followed by a form with current and previous-year columns. Revenue and
 * supplies each end in a total row bound to their components, once per year column. Social charges
 * has a single row and no total binding.
 */
package app.sales;

/** "10. Ingresos y gastos" section with its three sub-forms. */
class IncomeExpensesSection extends NoteSection
{

   /**
    * Shared report that owns every amount field and section field used here.
    */
   final NotesReport report;

   IncomeExpensesSection (NotesReport report)
   {
      // Runs the base setup with the report and title before any subsection or form is added.
      super (report, "10. Ingresos y gastos");
      this.report = report;

   // -------------------------------------------------------------------------
   //  Cifra de negocios
   // -------------------------------------------------------------------------
   report.revenueSection = addSubsection ("CifraNegocios", "10.1. Cifra de negocios",
         "la distribución del importe neto de la cifra de negocios "
         + "correspondiente al ejercicio\u00a0actual y al anterior distribuida "
         + "por categorías de actividades es la siguiente.");

   FormPanel revenueForm = newForm();
   addTitle (revenueForm, "Cifra de negocios");
   addRow (revenueForm, "Ventas de mercaderías:", 
         report.salesCurrent, report.salesPrev);
   addRow (revenueForm, "Prestación de servicios:",
         report.servicesCurrent, report.servicesPrev);
   addRow (revenueForm, "Total:", report.revenueTotal, report.revenueTotalPrev);
   // The total comes first in the array, then sales and services; the second call does the same
   // for the previous-year fields.
   report.bindTotal (new DecimalField[] { 
         report.revenueTotal, report.salesCurrent, report.servicesCurrent } );
   report.bindTotal (new DecimalField[] {
         report.revenueTotalPrev, report.salesPrev, report.servicesPrev } );
   addForm (revenueForm);

   // -------------------------------------------------------------------------
   //  Aprovisionamientos
   // -------------------------------------------------------------------------
   report.supplySection = addSubsection ("Aprovisionamientos", "10.2. Aprovisionamientos",
         "El desglose de las partidas de aprovisionamiento, distinguiendo entre "
            + "compras y variación de existencias, es el siguiente.");

   // Supplies form with four component rows and a total row, bound after the form is added.
   FormPanel supplyForm = newForm();
   addTitle (supplyForm, "Aprovisionamientos");
   addRow (supplyForm, "Compras de mercaderías:", 
         report.purchasesGoods, report.purchasesGoodsPrev);
   addRow (supplyForm, "Compras de otros aprovisionamientos:", 
         report.purchasesOther, report.purchasesOtherPrev);
   addRow (supplyForm, "Variación de existencias:", 
         report.stockChange, report.stockChangePrev);
   addRow (supplyForm, "Trabajos realizados por otras empresas:",
         report.subcontracted, report.subcontractedPrev);
   addRow (supplyForm, "Total:", report.supplyTotal, report.supplyTotalPrev);
   addForm (supplyForm);
   
   // Binds the supplies total to its four components, in the same order as the form rows.
   report.bindTotal (new DecimalField[] {
         report.supplyTotal, report.purchasesGoods, report.purchasesOther,
         report.stockChange, report.subcontracted } );
   report.bindTotal (new DecimalField[] {
         report.supplyTotalPrev, report.purchasesGoodsPrev,
         report.purchasesOtherPrev, report.stockChangePrev, 
         report.subcontractedPrev } );

   // -------------------------------------------------------------------------
   //  Cargas sociales
   // -------------------------------------------------------------------------
   report.socialChargesSection = addSubsection ("CargasSociales", "10.3. Cargas sociales",
         "El saldo de la cuenta \"cargas sociales\" presenta la siguiente "
            + "composición.");

   // Single-row form with no total, so no bindTotal call follows it.
   FormPanel socialChargesForm = newForm();
   addTitle (socialChargesForm, "Cargas sociales");
   addRow (socialChargesForm, "Seguridad social a cargo de la empresa:",
         report.socialSecurity, report.socialSecurityPrev);
   addForm (socialChargesForm);
   }

}  // class
