package app.sales;

/**
 * The inquiry of a kind of contact (CONTACTOS) whose own table (PROVEEDORES, ACREEDORES) names it:
 * the contact's form (a ContactForm, whose save opens the contact's card) and the lists of its VAT
 * records, payments, classification, follow-up and documents. Each kind's subclass names its table,
 * makes its form and the lists that the form shows, then builds the window on the form.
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

    /** Makes the lists of the contact that the form shows, then lays the form out. */
    protected void build(ContactForm contact) {
	mainForm = contact;
	vatForm = new CustomerListTab(this, contact, "TIPO,CODIGO", "IVASOP", "IVA", "CONTIP,CONCOD,ANYO,SERIE,NUMERO");
	vatForm.getTable().addColumn("FECHAREG", "Fecha", "CONTIP,CONCOD,FECHAREG DESC");
	vatForm.getTable().addColumn("SERIE", "S", 2);
	vatForm.getTable().addColumn("NUMERO", "Nº", 6);
	vatForm.getTable().addColumn("DOCUMENTO", "Documento", 20);
	pendingPaymentsForm = paymentsList("Pagos pendientes");
	pendingPaymentsForm.getTable().setFilter("SITUACION='0'");
	paymentsForm = paymentsList("Pagos");
	classificationForm = new ClassificationForm(this);
	trackingForm = new FollowUpPanel(this, contact, params.getGeneralParams());
	documentsForm = new LinesController(this, contact);
	contact.buildForm();
	contact.buildLayout();
    }

    private FormBase paymentsList(String title) {
	FormBase list = new CustomerListTab(this, mainForm, "TIPO,CODIGO", "PAGOS", title, "CONTIP,CONCOD,CODIGO");
	list.getTable().addColumn("FECHAVEN", "Vencimiento", "CONTIP,CONCOD,FECHAVEN DESC");
	list.getTable().addColumn("DOCUMENTO", "Documento", 20);
	list.getTable().addDecimalColumn("IMPORTE", "Importe", 9, 2);
	return list;
    }
}
