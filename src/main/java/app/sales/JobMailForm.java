/*
 * Configures the job e-mail dialog with two address fields, a job print report as its template and
 * a JobMailPanel as its form. Its parameter map holds the job key, the format and a copy count of
 * zero, taken from the panel's row.
 */
package app.sales;

import lib.util.XMap;

public class JobMailForm extends FormDialog {
    private JobMailPanel jobPanel;

    public JobMailForm(AppContext2 parent) {
        super(parent, "Trabajos - Envío de e-mail");
        addField("Cliente");
        addField("Facturación");
    }

    @Override
    protected ReportTemplate createPanel() {
        return new JobPrintReport();
    }

    @Override
    protected EmailForm createForm() {
        jobPanel = new JobMailPanel(this);
        return jobPanel;
    }

    @Override
    protected XMap createMap() {
        XMap map = new XMap();
        DataRow data = jobPanel.getDataRow();
        map.put("ANYO", data.getValue("ANYO"));
        map.put("DEPARTAMENTO", data.getValue("DEPARTAMENTO"));
        map.put("NUMERO", data.getValue("NUMERO"));
        map.put("FORMATO", data.getValue("FORMATO"));
        map.put("NUMCOPIAS", 0);
        return map;
    }

}
