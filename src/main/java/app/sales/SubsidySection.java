/*
 * Note 11 of the report. It creates one default section stating that no subsidies, donations or
 * bequests were received, keeps it in report.subsidiesSection, and adds it to this note.
 */
package app.sales;

/**
 * Nota de la memoria: informacion sobre subvenciones,
 * donaciones y legados.
 */
class SubsidySection extends NoteSection {

    final NotesReport report;


    SubsidySection(NotesReport report) {
        super(report, "11. Subvenciones, donaciones y legados");
        this.report = report;
        report.subsidiesSection = report.createSection(
                "Subvenciones",
                "Subvenciones, donaciones y legados",
                "Durante el ejercicio actual no se han recibido subvenciones, "
                + "donaciones ni legados.");
        addSection(report.subsidiesSection);
    }
}
