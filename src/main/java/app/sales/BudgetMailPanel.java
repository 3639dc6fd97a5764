/*
 * Builds the budget e-mail form by chaining lookups through shared ValueHolders. The budget key
 * finds the client and an e-mail in PRESUPUESTOS, the client code finds its type and billing
 * e-mail in CLIENTES, and type plus code find a contact e-mail in CONTACTOS. The format code finds
 * the format's name, document text and mail text in FORPRESUP. refreshSubject copies the addresses
 * into the owner's two fields and builds the subject line; it runs on each refresh and whenever
 * documento is set.
 */
package app.sales;

import lib.util.FieldValue;
import lib.util.ValueHolder;
import lib.util.ValueSource;

class BudgetMailPanel extends EmailForm {

    final BudgetMailForm owner;
    private TextField format = new LookupField(2);
    private TextField name = new TextField(40);
    private CheckBox valorarButton = new CheckBox("Valorar presupuesto");
    private ValueHolder email = new ValueHolder();
    private ValueHolder contactEmail = new ValueHolder();
    private ValueHolder facturaEmail = new ValueHolder();
    private ValueHolder documento = new BudgetRefreshField(this);

    BudgetMailPanel(BudgetMailForm parent) {
        super(parent);
        this.owner = parent;

        var anyo = new ValueHolder();
        var serie = new ValueHolder();
        var numero = new ValueHolder();
        var cliente = new ValueHolder();
        var tipp = new ValueHolder();
        
        // The panel's own row holds the budget key, the valorar flag and the format, which are the
        // values the form's createMap reads.
        DataRow data = getDataRow();
        data.bind("ANYO", anyo);
        data.bind("SERIE", serie);
        data.bind("NUMERO", numero);
        data.bind("VALORAR", valorarButton);
        data.bind("FORMATO", format);

        data = new DataRow();
        data.bind("ANYO", anyo);
        data.bind("SERIE", serie);
        data.bind("NUMERO", numero);
        data.bind("CLIENTE", cliente);
        data.bind("EMAIL", email);
        addLookup("ANYO,SERIE,NUMERO", data, "PRESUPUESTOS");

        data = new DataRow();
        data.bind("CODIGO", cliente);
        data.bind("TIPO", tipp);
        data.bind("FACMAIL", facturaEmail);
        addLookup("CODIGO", data, "CLIENTES");

        data = new DataRow();
        data.bind("TIPO", tipp);
        data.bind("CODIGO", cliente);

        data.bind("EMAIL", contactEmail);
        addLookup("TIPO,CODIGO", data, "CONTACTOS");

        data = new DataRow();
        data.bind("CODIGO", format);
        data.bind("NOMBRE", name);
        data.bind("DOCUMENTO", new FieldValue(documento));
        data.bind("MAILTEXT", new FieldValue(this.mailText));
        addLookup("CODIGO", data, "FORPRESUP", "Formato");

        setDefaultValue(format, 1);
        register((ValueSource) format);
        setDefaultValue(valorarButton, Boolean.TRUE);
        register((ValueSource) valorarButton);
    }

    @Override
    protected void buildForm(FormPanel form) {
        form.append("", valorarButton);
        form.addRow("Formato:", format, name);
    }

    @Override
    public void refresh() {
        refreshSubject();
        super.refresh();
    }

    final void refreshSubject() {
        String em = (String) email.getObject();
        // Falls back to the contact's e-mail when the budget has none.
        if (em == null) {
            em = (String) contactEmail.getObject();
        }
        owner.setFieldValue(0, em);
        em = (String) facturaEmail.getObject();
        owner.setFieldValue(1, em);
        em = (String) documento.getObject();

        DataRow data = getDataRow();
        Integer anyo = data.getInteger("ANYO");
        String serie = data.getString("SERIE");
        Integer numero = data.getInteger("NUMERO");
        String subject;

        // All four parts must be present or the subject is cleared; for example document text
        // Presupuesto with year 24, series A and number 15 gives Presupuesto: 24-A.15.
        if (em != null && anyo != null && serie != null && numero != null) {
            subject = em + ": " + anyo + "-" + serie + "." + numero;
        } else {
            subject = null;
        }
        this.subject.setObject(subject);
    }
}
