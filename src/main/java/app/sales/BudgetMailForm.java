/*
 * Configures the budget e-mail dialog with two address fields, a quote report as its template and
 * a BudgetMailPanel as its form, and builds the report parameters from the panel's bound values.
 */
package app.sales;

import lib.util.XMap;

public class BudgetMailForm extends FormDialog {

    private BudgetMailPanel budgetPanel;

    public BudgetMailForm(AppContext2 parent) {
        super(parent, "Presupuestos - Envío de e-mail");
        addField("Cliente");
        addField("Facturación");
    }

    @Override
    protected ReportTemplate createPanel() {
        return new QuoteCardsReport();
    }

    @Override
    protected EmailForm createForm() {
        // The panel is kept so that createMap can read its data row, which needs createForm to
        // have run first.
        budgetPanel = new BudgetMailPanel(this);
        return budgetPanel;
    }

    @Override
    protected XMap createMap() {
        XMap map = new XMap();
        DataRow data = budgetPanel.getDataRow();
        map.put("ANYO", data.getValue("ANYO"));
        map.put("SERIE", data.getValue("SERIE"));
        map.put("NUMERO", data.getValue("NUMERO"));
        map.put("FORMATO", data.getValue("FORMATO"));
        map.put("VALORAR", data.getValue("VALORAR"));
        map.put("NUMCOPIAS", 0);
        return map;
    }
}
