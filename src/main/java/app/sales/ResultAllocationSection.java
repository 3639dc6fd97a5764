/*
 * Builds note section 3 on the allocation of results. It adds a text section, then one form
 * holding two tables: the bases for distribution and their application, both with current and
 * previous-year columns. Each table ends in a total row bound to its components for both years. A
 * second text section covers limits on dividends. Both text sections are made with
 * report.createSection and added with addSection, and each result is stored on the report in the
 * same expression.
 */
package app.sales;

/** "3. Aplicación de resultados" section. */
class ResultAllocationSection extends NoteSection
{

   /**
    * Shared report that holds the section fields and all amount fields of this section.
    */
   final NotesReport report;

   ResultAllocationSection (NotesReport report)
   {
      // Base setup, needed before addSection and the form helpers are called.
      super (report, "3. Aplicación de resultados");
      this.report = report;

   // -------------------------------------------------------------------------
   //  Bases de reparto / aplicación de resultados
   // -------------------------------------------------------------------------
   addSection (report.applicationSection = report.createSection (
         "AplicacionResultados", "Aplicación de resultados",
         "La propuesta de aplicación del resultado del ejercicio formulada por "
            + "los administradores de la sociedad y que se someterá a la "
            + "aprobación de la junta general de accionistas es la siguiente, "
            + "según los criterios contables aplicados en relación con las "
            + "diferentes partidas."));

   // One form holds both tables, so they appear together after the allocation text.
   FormPanel applicationForm = newForm();
   addTitle (applicationForm, "Bases de reparto");   
   addRow (applicationForm, "Saldo de la cuenta de pérdidas y ganancias:", 
         report.basesProfitLoss, report.basesProfitLossPrev);
   addRow (applicationForm, "Remanente:", 
         report.basesRemainder, report.basesRemainderPrev);
   addRow (applicationForm, "Reservas voluntarias:", 
         report.basesVoluntary, report.basesVoluntaryPrev);
   addRow (applicationForm, "Otras reservas de libre disposición:", 
         report.basesOtherReserves, report.basesOtherReservesPrev); 
   addRow (applicationForm, "TOTAL:", 
         report.basesTotal, report.basesTotalPrev);   
   // The bases total comes first, then its four components in row order; the next call binds the
   // previous-year fields the same way.
   report.bindTotal (new DecimalField[] {
         report.basesTotal, report.basesProfitLoss, report.basesRemainder,
         report.basesVoluntary, report.basesOtherReserves} );
   report.bindTotal (new DecimalField[] {
         report.basesTotalPrev, report.basesProfitLossPrev,
         report.basesRemainderPrev, report.basesVoluntaryPrev,
         report.basesOtherReservesPrev} );   
   // Adds three units of space between the bases table and the application table in the same form.
   addSpacing (applicationForm, 3);

   addTitle (applicationForm, "Aplicación");   
   addRow (applicationForm, "A reserva legal:", 
         report.appLegal, report.appLegalPrev);
   addRow (applicationForm, "A reservas especiales:", 
         report.appSpecial, report.appSpecialPrev);
   addRow (applicationForm, "A reservas voluntarias:", 
         report.appVoluntary, report.appVoluntaryPrev);
   addRow (applicationForm, "A dividendos:", 
         report.appDividends, report.appDividendsPrev);
   addRow (applicationForm, "A remanente y otros:", 
         report.appRemainder, report.appRemainderPrev); 
   addRow (applicationForm, "A compensación de pérdidas de años anteriores:", 
         report.appLossOffset, report.appLossOffsetPrev);   
   addRow (applicationForm, "TOTAL:", 
         report.appTotal, report.appTotalPrev);  
   // The application total comes first, followed by its six components in row order; the
   // previous-year column is bound next.
   report.bindTotal (new DecimalField[] {
         report.appTotal, report.appLegal, report.appSpecial, 
         report.appVoluntary, report.appDividends,  report.appRemainder, 
         report.appLossOffset} );
   report.bindTotal (new DecimalField[] {
         report.appTotalPrev, report.appLegalPrev, report.appSpecialPrev, 
         report.appVoluntaryPrev, report.appDividendsPrev,  
         report.appRemainderPrev, report.appLossOffsetPrev} );
   // The form is added only after both tables and their bindings are complete.
   addForm (applicationForm);

   // -------------------------------------------------------------------------
   //  Limitaciones a la distribución de dividendos
   // -------------------------------------------------------------------------
   addSection (report.dividendLimitsSection = report.createSection (
         "LimitacionesDividendos",
         "Limitaciones a la distribución de dividendos",
         "No existen limitaciones a la distribución de dividendos.\n\n"
            + "No existen dividendos a cuenta entregados en el ejercicio."));
   }

} // class
