/*
 * Builds the "company activity" paragraph of the notes report from the report's company fields and
 * stores it as this section's text. The constructor registers the section with the report under
 * "TextoActividad" and then builds the text once. The text reflects the field values at that
 * moment and is rebuilt only when buildActivityText runs again.
 */
package app.sales;

/**
 * Texto de la actividad de la empresa.
 */
class ActivityText extends NoteTextSection {

    final NotesReport report;


    ActivityText(NotesReport report) {
        super(report, "Actividad de la empresa");
        // Must be assigned before buildActivityText runs on the next lines, because that method
        // reads every value through this field.
        this.report = report;
        report.registerSection("TextoActividad", this);
        buildActivityText();
    }


    @Override
    public void buildActivityText() {
        final StringBuilder sb = new StringBuilder();
        sb.append("La presente memoria ha sido efectuada por la empresa ");
        sb.append(report.companyName.getText());
        sb.append(" con NIF ");
        sb.append(report.taxId.getText());
        sb.append(", con domicilio en ");
        sb.append(report.address.getText());
        sb.append(", municipio de ");
        sb.append(report.municipality.getText());
        sb.append(", provincia de ");
        sb.append(report.province.getText());
        sb.append(".\n\n");
        // Missing register data, CNAE code or main activity are written as uppercase placeholders,
        // so the paragraph is always complete and the gaps are easy to spot.
        sb.append(report.commercialRegister.getObject() == null ? "REGISTRO MERCANTIL" : report.commercialRegister.getObject());
        sb.append("\n\n");
        sb.append("La empresa est\u00e1 dada de alta en CNAE n\u00ba ");
        sb.append(report.cnaeCode.getText() == null ?
                "XXXX" : report.cnaeCode.getText());
        sb.append(".\n");
        sb.append("Siendo su actividad principal: ");
        sb.append(report.mainActivity.getText() == null ?
                "ACTIVIDAD PRINCIPAL" : report.mainActivity.getText());
        sb.append("\n\n");
        sb.append("La sociedad no dispone de ning\u00fan otro centro ");
        sb.append("de trabajo que el identificado anteriormente.");
        setText(sb.toString());
    }
}
