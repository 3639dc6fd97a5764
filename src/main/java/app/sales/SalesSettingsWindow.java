package app.sales;

public class SalesSettingsWindow extends BaseFrame {



AccountingParams settings;



public SalesSettingsWindow(AppContext2 ctx, AccountingParams params) {

super(ctx);

// Assigned before the form is built, because its AccountCombo fields read parent.settings.
settings = params;

// business logic

new SalesSettingsForm(this);

}



}
