/*
 * Builds the options window of the collections listing, binding every filter field to a key of the
 * shared params row that the listing reads. Client, agent and payment-method codes each come with
 * a name field filled by a dictionary lookup, dates come as start and end pairs, and situations
 * and payment types come as check boxes. The selection form sits above the owner's panel on the
 * first tab, and the owner's client-type filter forms the second tab. Refreshing reloads the
 * params and then that filter, so both tabs show the same state.
 */
package app.sales;

import java.awt.BorderLayout;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.net.SocketException;

import javax.swing.JPanel;

/**
 * Options of the collections listing (GestionTypeFormatter): the filters that its query and the
 * summary of PaymentListing read, the order, the totals by group and the observations, and the
 * client classification of its type filter.
 */
class PaymentListingOptions extends ReportFrame {

    /**
     * Pairs of params key and check-box caption, read two at a time by the loop below, so the
     * array length must stay even.
     */
    private static final String[] SITUATIONS = { "PENDIENTE", "Pendiente", "IMPAGADO", "Impagado", "REMESADO",
	    "Remesado", "PAGADO", "Pagado" };
    /**
     * Captions only: the check box for entry i is bound to key FPAGTn with n = i + 1, so Giro is
     * FPAGT1 and Contado FPAGT5, and reordering changes which key each caption sets.
     */
    private static final String[] PAYMENT_TYPES = { "Giro", "Recibo", "Reposición", "Pagaré", "Contado" };
    final GestionTypeFormatter owner;

    PaymentListingOptions(GestionTypeFormatter owner) {
	super(owner);
	this.owner = owner;
	DataRow params = getParams();
	FormPanel selection = new FormPanel();
	selection.setBorder(new PanelBorder());
	// Each code field is paired with a 40-column name field, which Dictionaries.bind below links
	// to its table.
	TextField client = new LookupField(owner.context.getLevelLimit()), clientName = new TextField(40);
	TextField agent = new LookupField(owner.context.getLevelLimit()), agentName = new TextField(40);
	TextField method = new LookupField(2), methodName = new TextField(40);
	params.bind("CLIENTE", client);
	params.bind("CLIENTE_NOM", clientName);
	params.bind("REPRESENTANTE", agent);
	params.bind("REPRESENTANTE_NOM", agentName);
	params.bind("FORMAPAGO", method);
	params.bind("FORMAPAGO_NOM", methodName);
	Dictionaries.bind(this, client, clientName, "CLIENTES", "Cliente");
	Dictionaries.bind(this, agent, agentName, "REPRESENTANTES", "Representante");
	Dictionaries.bind(this, method, methodName, "FORMASPAGO", "Forma de pago");
	selection.addRow("Cliente:", client, clientName);
	selection.addRow("Representante:", agent, agentName);
	addRange(selection, "Vencimiento", "FVENINI", "FVENFIN");
	addRange(selection, "Fecha documento", "FDOCINI", "FDOCFIN");
	addRange(selection, "Fecha pago", "FPAGINI", "FPAGFIN");
	addRange(selection, "Fecha reg. IVA", "FIVAINI", "FIVAFIN");
	DecimalField from = new DecimalField(12, 2), to = new DecimalField(12, 2);
	params.bind("IMPORTEINI", from);
	params.bind("IMPORTEFIN", to);
	selection.addRow("Importe desde:", from);
	selection.append(" Hasta:", to);
	selection.addRow("Situación:");
	for (int i = 0; i < SITUATIONS.length; i += 2)
	    selection.append(check(SITUATIONS[i], SITUATIONS[i + 1]));
	selection.addRow("Forma de pago:", method, methodName);
	selection.addRow("Tipos:");
	for (int i = 0; i < PAYMENT_TYPES.length; i++)
	    selection.append(check("FPAGT" + (i + 1), PAYMENT_TYPES[i]));
	// The value stored under GESTIPO is the second argument of each option, so choosing Banco sets
	// B.
	ComboBox type = new ComboBox(true);
	type.addOption("Caja", "#");
	type.addOption("Banco", "B");
	type.addOption("Cobrador", "R");
	type.addOption("Reembolso", "A");
	TextField manager = new LookupField(owner.context.getLevelLimit()), managerName = new TextField(40);
	params.bind("GESTIPO", type);
	params.bind("GESCODIGO", manager);
	params.bind("GESNOMBRE", managerName);
	selection.addRow("Tipo de gestión:", type);
	selection.addRow("Gestión:", manager, managerName);
	ComboBox order = new ComboBox(false);
	order.addOption("Cliente", "C");
	order.addOption("Fecha", "F");
	params.bind("ORDENACION", order);
	setDefault(order, "C");
	selection.addRow("Ordenación:", order);
	selection.addRow(check("TOTALIZAR", "Totalizar"), check("OBSERV", "Observaciones"),
		check("SELECCION", "Imprimir selección"));
	JPanel panel = new JPanel(new BorderLayout());
	panel.add(selection, BorderLayout.NORTH);
	panel.add(owner.createPanel(true), BorderLayout.SOUTH);
	TabbedPane tabs = new TabbedPane();
	tabs.add("Selección", panel);
	tabs.add("Clasificación de clientes", owner.typeFilter);
	getContentPane().add(tabs);
    }

    private CheckBox check(String key, String caption) {
	CheckBox box = new CheckBox(caption);
	getParams().bind(key, box);
	return box;
    }

    private void addRange(FormPanel form, String caption, String start, String end) {
	TextField from = new DateField(), to = new DateField();
	getParams().bind(start, from);
	getParams().bind(end, to);
	form.addRow(caption + ":", from);
	form.append(" Fin:", to);
    }

    /**
     * The params come first so the type filter refreshes after them; a validation or I/O failure
     * from the base refresh propagates and skips the filter.
     */
    @Override
    public void refresh() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException,
	    SocketException {
	super.refresh();
	owner.typeFilter.refresh();
    }
}
