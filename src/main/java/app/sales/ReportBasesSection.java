/*
 * Builds note section 2 of a notes report: the bases for preparing the annual accounts. It adds
 * eight text-only subsections in numbered order, 2.1 to 2.8, and stores each on the shared report
 * so it can be reached later. There are no forms or amount fields here. Only the comparison text
 * is computed, from the year of the report context's owner at construction time.
 */
package app.sales;

/** "2. Bases de presentación de las cuentas anuales" with all its subsections. */
class ReportBasesSection extends NoteSection
{

   /**
    * Shared report that receives one section field for each subsection.
    */
   final NotesReport report;

   ReportBasesSection (NotesReport report)
   {
      // Base setup with the report and title, needed before addSubsection is called.
      super (report, "2. Bases de presentación de las cuentas anuales");
      this.report = report;

   // -------------------------------------------------------------------------
   //  Imagen fiel
   // -------------------------------------------------------------------------
   report.fairImageSection = addSubsection (
         "ImagenFiel", "2.1. Imagen fiel",
         "a) Las cuentas anuales reflejan la imagen fiel del patrimonio, de la "
            + "situación financiera y de los resultados de la empresa y se "
            + "presentan de acuerdo con la legislación mercantil vigente y con "
            + "las normas establecidas en el Plan General de Contabilidad."
            + "\n\n"
            + "b) No existen razones excepcionales por las que la empresa haya "
            + "incumplido alguna disposición legal en manera contable para "
            + "mostrar la imagen fiel."
            + "\n\n"
            + "c) No es necesario incluir informaciones complementarias en la "
            + "memoria, puesto que la aplicación de las disposiciones legales, "
            + "es suficiente para mostrar la imagen fiel.");

   // -------------------------------------------------------------------------
   //  Principios contables no obligatorios
   // -------------------------------------------------------------------------
   report.principlesSection = addSubsection ("PrincipiosContablesNoObligatorios",
         "2.2. Principios contables no obligatorios aplicados",
         "Durante el ejercicio social sólo se han aplicado aquellos principios "
            + "contables que son obligatorios según el Código de Comercio y "
            + "el Plan General de Contabilidad, esto es, empresa en "
            + "funcionamiento, devengo, uniformidad, prudencia, no compensación "
            + "e importancia relativa.");

   // -------------------------------------------------------------------------
   //  Aspectos críticos de la valoración y estimación
   // -------------------------------------------------------------------------
   report.criticalSection = addSubsection ("AspectosCriticosValoracion",
         "2.3. Aspectos críticos de la valoración y estimación de la "
         + "incertidumbre",
         "a) No existen cambios en ninguna estimación contable que sean "
         + "significativos y que afecten al ejercicio actual o a ejercicios "
         + "futuros.\n\n"
         + "b) La dirección de la empresa no es consciente de incertidumbres "
         + "que puedan aportar dudas sobre la posibilidad de que la empresa "
         + "siga funcionando normalmente.");

   // -------------------------------------------------------------------------
   //  Comparación de la información
   // -------------------------------------------------------------------------
   report.comparisonSection = addSubsection ("ComparacionInformacion",
         "2.4. Comparación de la información",
         "a) La información contenida en esta memória está referida al ejercicio "
            + report.context .owner.getYear()
            + " y se presenta a efectos comparativos con la "
            + "información del ejercicio previo "
            + (report.context .owner.getYear() - 1)
            + ".\n\n"
            + "No se ha efectuado ninguna modificación de la estructura del "
            + "balance, de la cuenta de pérdidas y ganancias y del estado de "
            + "cambios en el patrimonio neto respecto al ejercicio anterior."
            + "\n\n"
            + "b) No existen causas que impidan la comparación de las cuentas "
            + "anuales del ejercicio con las del precedente, ni que puedan "
            + "afectar a ejercicios futuros.\n\n"
            + "c) Los importes del ejercicio precedente no han necesitado "
            + "ninguna adaptación para ser comparables con los del ejercicio "
            + "actual.");

   // -------------------------------------------------------------------------
   //  Elementos recogidos en varias partidas
   // -------------------------------------------------------------------------
   report.itemsSection = addSubsection ("ElementosRecogidosVariasPartidas",
         "2.5. Elementos recogidos en varias partidas",
         "Todos los elementos patrimoniales están recogidos en una única "
            + "partida del balance.");

   // -------------------------------------------------------------------------
   //  Cambios en criterios contables
   // -------------------------------------------------------------------------
   report.changesSection = addSubsection ("CambiosCriteriosContables",
         "2.6. Cambios en criterios contables",
         "En el ejercicio no se han efectuado ajustes por cambios en criterios "
            + "contables");

   // -------------------------------------------------------------------------
   //  Corrección de errores
   // -------------------------------------------------------------------------
   report.errorsSection = addSubsection ("CorreccionErrores",
         "2.7. Corrección de errores",
         "En el ejercicio, no se han efectuado ajustes por corrección de "
            + "errores.");

   // -------------------------------------------------------------------------
   //  Empresa en funcionamiento
   // -------------------------------------------------------------------------
   report.goingConcernSection = addSubsection ("EmpresaFuncionamiento",
         "2.8. Empresa en funcionamiento",
         "No existe ninguna incertidumbre respecto al funcionamiento normal "
            + "de la empresa, ni que indique que pueda plantearse un proceso "
            + "de quiebra del principio de empresa en funcionamiento.");
   }

} // class
