package app.sales;

/**
 * The card of a kind of contact (CONTACTOS) whose own table (CLIENTES, PROVEEDORES, ACREEDORES...)
 * names it: the contact's form (ContactForm) and the forms of its VAT records, payments,
 * classification, follow-up and documents, which the subclass of each kind creates.
 */
public abstract class ContactWindow extends BaseFrame {

    /** The table of the kind of contact; its first letter is the TIPO of the contacts. */
    final String table;
    final ManagementParams params;
    protected BaseForm mainForm;
    protected FormBase vatForm, paymentsForm, pendingPaymentsForm;
    protected ClassificationForm classificationForm;
    protected FollowUpPanel trackingForm;
    protected LinesController documentsForm;

    protected ContactWindow(AppContext2 context, ManagementParams params, String table) {
	super(context);
	setResizable(true);
	this.params = params;
	this.table = table;
    }
}
