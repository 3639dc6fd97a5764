package app.sales;

/**
 * The quote window's "Duplicar el presupuesto": a new quote in study of the same customer and
 * conditions with the quote's lines chosen, in the series (PRESUPSERIES) and on the date given; the
 * window then shows it.
 */
class DuplicateBudgetForm extends BudgetDocumentDialog {

    DuplicateBudgetForm(BudgetForm2 app) {
        super(app, "Duplicar", "DUPLICAR", "PRESUPSERIES", "Serie");
        buildContent();
    }

    @Override
    public void open() {
        series.setObject(app.mainPanel.series.getObject());
        seriesName.setObject(app.mainPanel.seriesName.getObject());
        super.open();
    }

    @Override
    void showDocument(DataRow key) {
        app.mainPanel.loadRecord(key);
    }
}
