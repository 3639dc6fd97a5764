package app.sales;

/** The creditors' inquiry ("AcreedoresConsulta", opened from the creditors' window on a creditor). */
public class CreditorInquiry extends ContactWindow {

    public CreditorInquiry(AppContext2 context, ManagementParams params) {
	super(context, params, "ACREEDORES");
	build(new ContactForm(this));
    }
}
