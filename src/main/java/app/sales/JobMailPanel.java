/*
 * Builds the job e-mail form by chaining lookups through shared ValueHolders. The job key finds
 * the client in TRABAJOS, the client code finds its type and billing e-mail in CLIENTES, and type
 * plus code find the contact e-mail in CONTACTOS. The format code finds the format's name, job
 * text and mail text in FORTRABAJOS. refreshSubject fills the owner's two address fields and the
 * subject, and it runs on each refresh.
 */
package app.sales;

import lib.util.FieldValue;
import lib.util.ValueHolder;
import lib.util.ValueSource;

class JobMailPanel extends EmailForm {

    final JobMailForm owner;
    private TextField format = new LookupField(2);
    private TextField name = new TextField(40);
    private ValueHolder email = new ValueHolder();
    private ValueHolder facturaEmail = new ValueHolder();
    private ValueHolder trabajo = new RefreshOnChangeListener(this);

    JobMailPanel(JobMailForm parent) {
        super(parent);
        this.owner = parent;

        var anyo = new ValueHolder();
        var departamento = new ValueHolder();
        var numero = new ValueHolder();
        var cliente = new ValueHolder();
        var tipp = new ValueHolder();
        
        // Only the job key and the format live in the panel's own row, which the form's createMap
        // reads.
        DataRow data = getDataRow();
        data.bind("ANYO", anyo);
        data.bind("DEPARTAMENTO", departamento);
        data.bind("NUMERO", numero);
        data.bind("FORMATO", format);

        data = new DataRow();
        data.bind("ANYO", anyo);
        data.bind("DEPARTAMENTO", departamento);
        data.bind("NUMERO", numero);
        data.bind("CLIENTE", cliente);
        addLookup("ANYO,DEPARTAMENTO,NUMERO", data, "TRABAJOS");

        data = new DataRow();
        data.bind("CODIGO", cliente);
        data.bind("TIPO", tipp);
        data.bind("FACMAIL", facturaEmail);
        addLookup("CODIGO", data, "CLIENTES");

        data = new DataRow();
        data.bind("TIPO", tipp);
        data.bind("CODIGO", cliente);

        data.bind("EMAIL", email);
        addLookup("TIPO,CODIGO", data, "CONTACTOS");

        data = new DataRow();
        data.bind("CODIGO", format);
        data.bind("NOMBRE", name);
        data.bind("TRABAJO", new FieldValue(trabajo));
        data.bind("MAILTEXT", new FieldValue(this.mailText));
        addLookup("CODIGO", data, "FORTRABAJOS", "Formato");

        setDefaultValue(format, 1);
        register((ValueSource) format);
    }

    @Override
    protected void buildForm(FormPanel form) {
        form.addRow("Formato:", format, name);
    }

    @Override
    public void refresh() {
        refreshSubject();
        super.refresh();
    }

    final void refreshSubject() {
        // The client address comes only from CONTACTOS, with no fallback.
        String em = (String) email.getObject();
        owner.setFieldValue(0, em);
        em = (String) facturaEmail.getObject();
        owner.setFieldValue(1, em);
        em = (String) trabajo.getObject();

        DataRow data = getDataRow();
        Integer anyo = data.getInteger("ANYO");
        String departamento = data.getString("DEPARTAMENTO");
        Integer numero = data.getInteger("NUMERO");
        // The subject is set only when all four parts exist; for example job text Trabajo with
        // year 24, department D and number 7 gives Trabajo: 24-D.7.
        if (em != null && anyo != null && departamento != null && numero != null) {
            this.subject.setObject(em + ": " + anyo + "-" + departamento + "." + numero);
        } else {
            this.subject.setObject(null);
        }
    }
}
