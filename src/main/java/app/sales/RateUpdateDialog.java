/*
 * Dialog that asks for a price increment percentage, defaulting to zero, and a date, which
 * ArticleRates passes to the rate update. Both fields are bound into the dialog's session state
 * row as INCREMENTO and FECHA.
 */
package app.sales;

class RateUpdateDialog extends DataDialog {
    DecimalField increment = new DecimalField(5,2);
    DateField date = new DateField();
    final ArticleRates parent;

    RateUpdateDialog(ArticleRates rates) {
        super(rates.getContext(), "Actualización de tarifas");
        this.parent = rates;
        FormPanel form = new FormPanel();
        form.setBorder(new PanelBorder());
        form.addRow("Incremento de precios:", this.increment,"%");
        form.addRow("Fecha:", this.date);
        this.getContentPane().add(form);
        setDefaultValue(this.increment, Amounts.ZERO);
        DataRow row = getSessionState();
        row.bind("INCREMENTO", this.increment);
        row.bind("FECHA", this.date);
    }
    
}
