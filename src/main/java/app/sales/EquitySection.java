/*
 * Builds note section 8 on equity of a notes report. It adds four text subsections and stores each
 * one in a field of the shared report. A form then gets one row per equity item, with current and
 * previous figures. Finally each total field is bound to its component fields, once for the
 * current year and once for the previous one.
 */
package app.sales;

/** "8. Fondos propios" section. */
class EquitySection extends NoteSection
{

   /**
    * Shared report whose section and amount fields this constructor fills in or reads.
    */
   final NotesReport report;


   EquitySection (NotesReport report)
   {
      // The base constructor must run with the report and title before addSubsection and the form
      // helpers are used.
      super (report, "8. Fondos propios");
      this.report = report;

   // -------------------------------------------------------------------------
   //  Importe del capital autorizado
   // -------------------------------------------------------------------------
   report.authorizedCapitalSection = addSubsection (
         "CapitalAutorizado",
         "8.1. Importe del capital autorizado por la junta de accionistas",
         "No existen otros instrumentos de patrimonio distintos del capital de "
            + "la sociedad.\n\nNo existen circunstancias específicas que "
            + "restrinjan la disponibilidad de las reservas.");

   // -------------------------------------------------------------------------
   //  Acciones propias
   // -------------------------------------------------------------------------
   report.ownSharesSection = addSubsection ("AccionesPropias", "8.2. Acciones propias",
         "No existen acciones propias.");

   // -------------------------------------------------------------------------
   //  Reserva de revalorización
   // -------------------------------------------------------------------------
   report.revaluationSection = addSubsection (
         "ReservaRevalorizacion", "8.3. Reserva de revalorización",
         "No se ha realizado ningún movimiento de la reserva de revalorización "
            + "durante el ejercicio.");

   // -------------------------------------------------------------------------
   //  Movimiento en las cuentas de fondos propios
   // -------------------------------------------------------------------------
   report.movementSection = addSubsection ("MovimientoFondosPropios",
         "8.4. Movimiento en las cuentas de fondos propios",
         "El movimiento habido en las cuentas de fondos propios durante "
            + "el ejercicio ha sido el siguiente:");

   // Every addRow pairs the current-year field with its previous-year field, so each line shows
   // two columns.
   FormPanel equityForm = newForm();
   addTitle (equityForm, "Fondos propios");
   addRow (equityForm, "Capital:", report.capital, report.capitalPrev);
   addRow (equityForm, "Prima de emisión:",
         report.issuePremium, report.issuePremiumPrev);
   addRow (equityForm, "Reservas:", report.reserves, report.reservesPrev);
   addRow (equityForm, "Acciones y participaciones en patrimonio propias:", 
         report.ownShares, report.ownSharesPrev);
   addRow (equityForm, "Resultados de ejercicios anteriores:", 
         report.prevResults, report.prevResultsPrev);
   // The previous-year field for this row is named prevShareholderContrib rather than following
   // the ...Prev pattern of the other rows.
   addRow (equityForm, "Otras aportaciones de socios:", 
         report.shareholderContrib, report.prevShareholderContrib);
   addRow (equityForm, "Resultado del ejercicio:", 
         report.yearResult, report.yearResultPrev);   
   addRow (equityForm, "Dividendo a cuenta:", 
         report.interimDividend, report.interimDividendPrev);
   addRow (equityForm, "TOTAL:", report.fundsTotal, report.fundsTotalPrev);  
   // The form is added only after all its rows, so it appears fully built below subsection 8.4.
   addForm (equityForm); 

   // Each bindTotal array lists the total field first, followed by the eight component fields in
   // the same order as the form rows.
   report.bindTotal (new DecimalField[] {
         report.fundsTotal,
         report.capital, report.issuePremium, report.reserves, 
         report.ownShares, report.prevResults, report.shareholderContrib,
         report.yearResult, report.interimDividend} );
   // Same binding for the previous-year column, using the matching ...Prev fields in the same
   // positions.
   report.bindTotal (new DecimalField[] {
         report.fundsTotalPrev,
         report.capitalPrev, report.issuePremiumPrev, report.reservesPrev, 
         report.ownSharesPrev, report.prevResultsPrev, 
         report.prevShareholderContrib,
         report.yearResultPrev, report.interimDividendPrev } );
   }

} // class
