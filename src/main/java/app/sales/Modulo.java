package app.sales;

/**
 * "Posibles clientes por operario": the potential clients that each operator follows
 * (OPERCLIENTES), with their follow-up, classification and documents.
 */
public class Modulo extends BaseFrame {
    /** Company parameters; the operator and client code lengths come from it. */
    final AccountingParams empresa;
    final ClientesOperarioForm clientesForm;
    final ClienteSeguimientoForm seguimientoForm;
    final ClienteClasificacionForm clasificacionForm;
    final LinesController documentos;

    public Modulo(AppContext2 context, AccountingParams empresa) {
	super(context);
	setResizable(true);
	this.empresa = empresa;
	// The client form comes first: the others follow its record.
	clientesForm = new ClientesOperarioForm(this);
	seguimientoForm = new ClienteSeguimientoForm(this);
	clasificacionForm = new ClienteClasificacionForm(this);
	documentos = new LinesController(this, clientesForm);
	// Laid out last, as it places the panels of the other forms.
	clientesForm.buildPanel();
    }

    /** The Menú command of a possible client: "Pasar a clientes" makes it a customer (OPERCLIENTES_MENU 'CLIENTES'). */
    static void process(ClientesOperarioForm form) {
	if (form.isNewRecord()) return;
	String option = "Pasar a clientes";
	PopupMenu menu = new PopupMenu(form.getFrame(), form.getTitle() + " - Menú");
	menu.addItem(option);
	if (!option.equals(menu.choose())) return;
	Object code = form.getKey()[0];
	form.runTask(() -> {
	    try (java.sql.PreparedStatement ps = form.getConnection().prepareStatement("CALL OPERCLIENTES_MENU (?,?)")) {
		ps.setObject(1, "CLIENTES");
		ps.setObject(2, code);
		ps.executeUpdate();
	    }
	});
    }
}
