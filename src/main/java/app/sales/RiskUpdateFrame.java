package app.sales;

/**
 * Actualización de riesgos con las entidades bancarias.
 */
public class RiskUpdateFrame extends ImportWindow {

    AccountingParams connection;

    public RiskUpdateFrame(AppContext2 context, AccountingParams connection) {
        super(context, "Actualización de riesgos");

        // This must be set before the form is built, because the form's constructor reads
        // connection.
        this.connection = connection;
        new RiskBankForm(this);
    }

}
