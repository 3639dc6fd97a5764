package app.sales;

import java.awt.BorderLayout;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.math.BigDecimal;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.swing.JComponent;

/**
 * Form over TICKETS. With isTicket the type is chosen among T, F and N, and type 'A' rows are
 * filtered out. Otherwise the type is not shown in the toolbar, and a read-only pending amount is
 * shown for notes.
 */
public class TicketDocument extends BaseForm {
    protected TextField year = new LookupField(4),
            warehouse = new LookupField(3),
            cashRegister = new LookupField(2),
            number = new LookupField(6),
            date = new DateField(),
            time = new TimeField(),
	    customer, customerName;
    protected lib.util.ValueHolder customerBlocked;
    protected lib.util.ValueHolder albaranValue;
    protected lib.util.ValueHolder copiesAlbaran;
    protected lib.util.ValueHolder copiesInvoice;
    protected lib.util.ValueHolder customerNotes;
    protected TextField salesperson, salespersonName;

    protected TextField cardPayment;
    protected TextField cardAmount;
    protected TextField cardHolder;
    protected TextField authorizationNumber;

    protected DecimalField cashReceived,
            voucher, total;

    protected TextField vatSeries;
    protected TextField vatNumber;
    protected lib.util.ValueHolder forTicket;
    protected lib.util.ValueHolder ticketPrinter;
    protected lib.util.ValueHolder forInvoice;
    protected lib.util.ValueHolder invoicePrinter;
    protected lib.util.ValueHolder noteTicket;
    private TextField noteYear;
    private TextField noteWarehouse;
    private TextField noteRegister;
    private TextField noteNumber;
    private TextField tableZone;
    private TextField table;
    /**
     * Stays a plain holder unless isTicket replaces it with a chooser. That is why buildLayout
     * adds it to the toolbar only when it is a JComponent.
     */
    lib.util.ValueSource type = new lib.util.ValueHolder();
    private TextArea observations;
    /**
     * Stays null in ticket mode; buildLayout adds the pending field only when it is set.
     */
    protected TextField pending = null;
    TabbedPane tabs;
    final PosDocumentWindow owner;

    TicketDocument(PosDocumentWindow owner, boolean isTicket) {
	super(owner, "TICKETS", "Documentos TPV");
	this.owner = owner;
	customer = new LookupField(owner.session.getCodeDigits());
	customerName = new TextField(40);
	customerBlocked = new lib.util.ValueHolder();
	albaranValue = new lib.util.ValueHolder();
	copiesAlbaran = new lib.util.ValueHolder();
	copiesInvoice = new lib.util.ValueHolder();
	customerNotes = new lib.util.ValueHolder();
	salesperson = new LookupField(owner.session.getCodeDigits());
	salespersonName = new TextField(40);
	cardPayment = new LookupField(6);
	cardAmount = new TextField(40);
	cardHolder = new TextField(30);
	authorizationNumber = new TextField(10);
	cashReceived = new DecimalField(8, 2);
	voucher = new DecimalField(8, 2);
	total = new DecimalField(8, 2);
	vatSeries = new TextField(2);
	vatNumber = new LookupField(6);
	forTicket = new lib.util.ValueHolder();
	ticketPrinter = new lib.util.ValueHolder();
	forInvoice = new lib.util.ValueHolder();
	invoicePrinter = new lib.util.ValueHolder();
	noteTicket = new lib.util.ValueHolder();
	noteYear = new LookupField(4);
	noteWarehouse = new LookupField(3);
	noteRegister = new LookupField(2);
	noteNumber = new LookupField(6);
	tableZone = new LookupField(2);
	table = new LookupField(4);
	observations = new TextArea();
	tabs = new TabbedPane();
	setInsertable(false);
	setEditable(false);
	if (isTicket) {
	    CampoSituacion f =
		    new CampoSituacion(false);
	    f.addOption("Ticket", "T");
	    f.addOption("Factura", "F");
	    f.addOption("Nota", "N");
	    type = f;
	}
	else {
	    pending = new DecimalField(8, 2);
	    pending.setEnabled(false);
	    // Pending is TOTAL minus ENTREGADO, only for type N with both values present, e.g. 50.00 -
	    // 20.00 = 30.00; otherwise it is cleared. Tab index 2 is "Entregas a cuenta" by the order
	    // in buildLayout, and it is enabled only for notes.
	    addRefreshListener(() -> {
		BigDecimal pendiente = null;
		boolean isNote =
			"N".equals(type.getObject());
		if (isNote) {
		    DataRow r = dataRow();
		    BigDecimal total = r.getDecimal("TOTAL");
		    BigDecimal paid =
			    r.getDecimal("ENTREGADO");
		    if (total != null && paid != null)
			pendiente = total.subtract(paid);
		}
		pending.setValue(pendiente);
		tabs.setEnabledAt(2, isNote);
	    });
	}
	// Must run after type has its final value, because TIPO is bound to whatever type holds here.
	setupFields(isTicket);
    }

    /**
     * Set up the document fields to be used in the form.
     * 
     * @param isTicket true to let the document type be chosen and hide the
     *            documents of type 'A'
     */
    private void setupFields(boolean isTicket) {
	DataRow r = dataRow();
	r.addColumn("CODIGO");
	r.addColumn("ANYO", year);
	r.addColumn("ALMACEN", warehouse);
	r.addColumn("CAJA", cashRegister);
	r.addColumn("TIPO", type);
	r.addColumn("NUMERO", number);
	r.addColumn("FECHA", date);
	r.addColumn("HORA", time);
	r.addColumn("VENDEDOR", salesperson);
	r.addColumn("CLIENTE", customer);
	r.addColumn("TOTAL", total);
	r.addColumn("ENTREGADO", cashReceived);
	r.addColumn("BONO", voucher);
	r.addColumn("BANTARJETA", cardPayment);
	r.addColumn("BANTITULAR", cardHolder);
	r.addColumn("BANAUTORIZ", authorizationNumber);
	r.addColumn("ACTNOTA", noteTicket);
	r.addColumn("IVASERIE", vatSeries);
	r.addColumn("IVANUMERO", vatNumber);
	r.addColumn("ZONA", tableZone);
	r.addColumn("MESA", table);
	r.addColumn("OBSERV", observations);
	setKey("CODIGO");
	if (isTicket) {
	    setSort("ANYO,TIPO,NUMERO,FECHA");
	    // Type 'A' documents never appear in ticket mode.
	    setFilter("TIPO<>'A'");
	}
	else {
	    bindField(warehouse, false);
	    bindField(cashRegister, false);
	    bindField(number, false);
	    bindField(date, false);
	}
	DataRow cashSettings = new DataRow();
	cashSettings.addColumn("ALMACEN", warehouse);
	// The register lookup in CAJASPV is keyed by warehouse and register and supplies the ticket
	// and invoice format codes.
	cashSettings.addColumn("NUMERO", cashRegister);
	cashSettings.addColumn("FORTICKET", forTicket);
	cashSettings.addColumn("FORVENFAC", forInvoice);
	addLookup("ALMACEN,NUMERO", cashSettings, "CAJASPV",
            "ALMACEN,CAJA", "Caja");
	// FORTICKETS is looked up twice, once per format code, so the ticket and invoice printers
	// resolve independently.
	DataRow printSettings = new DataRow();
	printSettings.addColumn("CODIGO", forTicket);
	printSettings.addColumn("IMPRESORA", ticketPrinter);
	addLookup("CODIGO", printSettings, "FORTICKETS");
	printSettings = new DataRow();
	printSettings.addColumn("CODIGO", forInvoice);
	printSettings.addColumn("IMPRESORA", invoicePrinter);
	addLookup("CODIGO", printSettings, "FORTICKETS");
	// Both customer lookups use the constant type "C", so CONTACTOS is matched only on customer
	// contacts.
	lib.util.ConstantValue customerType = new lib.util.ConstantValue("C");
	DataRow c = new DataRow();
	c.addColumn("CODIGO", customer);
	c.addColumn("TIPO", customerType);
	c.addColumn("BLOQUEADO", customerBlocked);
	c.addColumn("ALBVALOR", albaranValue);
	c.addColumn("NCOPIASA", copiesAlbaran);
	c.addColumn("NCOPIASF", copiesInvoice);
	addLookup("CODIGO", c, "CLIENTES");
	c = new DataRow();
	c.addColumn("TIPO", customerType);
	c.addColumn("CODIGO", customer);
	c.addColumn("NOMBREF", customerName);
	c.addColumn("OBSERV", customerNotes);
	addLookup("TIPO,CODIGO", c, "CONTACTOS");
	addDetailLookup("CODIGO", c, "CLIENTES", "CLIENTE");
	LookupBinder.bind(this, salesperson, salespersonName,
                "REPRESENTANTES");
	c = new DataRow();
	c.addColumn("CODIGO", noteTicket);
	c.addColumn("ANYO", noteYear);
	c.addColumn("ALMACEN", noteWarehouse);
	c.addColumn("CAJA", noteRegister);
	c.addColumn("NUMERO", noteNumber);
	addLookup("CODIGO", c, "TICKETS");
	addLookup(cardPayment, cardAmount, "BANTARJETAS");
	bindField(time, false);
	bindField(total, false);
	bindField(salesperson, false);
	bindField(vatSeries, false);
	bindField(vatNumber, false);
	bindField(cashReceived, false);
	bindField(voucher, false);
	bindField(cardPayment, false);
	bindField(cardHolder, false);
	bindField(authorizationNumber, false);
	// Without a card, holder and authorization are cleared. If cash plus voucher is below the
	// total, a card is required, e.g. 20 + 5 < 30. Otherwise all card fields are cleared and a
	// chosen card is rejected as a cash payment. Nothing is checked when neither cash nor voucher
	// is entered.
	addChangeListener(cardPayment, () -> {
	    try {
		BigDecimal delivered = cashReceived.getValue();
		BigDecimal vouchers = voucher.getValue();
		BigDecimal total = this.total.getValue();
		boolean cardPaid = cardPayment.getObject() != null;
		if (!cardPaid) {
		    cardHolder.setValue(null);
		    authorizationNumber.setValue(null);
		}
		if (delivered == null && vouchers == null)
		    return;
		BigDecimal sum = Defaults.ZERO;
		if (delivered != null)
		    sum = sum.add(delivered);
		if (vouchers != null)
		    sum = sum.add(vouchers);
		if (sum.compareTo(total) < 0) {
		    if (!cardPaid)
			throw new ValidationException("Tarjeta");
		}
		else {
		    cardPayment.setValue(null);
		    cardAmount.setValue(null);
		    cardHolder.setValue(null);
		    authorizationNumber.setValue(null);
		    if (cardPaid)
			throw new SQLException("El pago es en efectivo.");
		}
	    }
	    catch (Exception e) {
		// The listener cannot declare checked exceptions, so they are rethrown unchanged.
		throw rethrow(e);
	    }
	});
    }

    /**
     * The update procedure runs only when one of the compared columns changed. ZONA, FECHA, HORA
     * and TOTAL are passed to it but never trigger it. afterSave runs in every case.
     */
    @Override
    public void beforeSave() throws ValidationException, EOFException,
            FileNotFoundException, InterruptedIOException, SocketException {
	DataRow r = dataRow();
	DataRow original = originalRow();
	if (!lib.util.ObjectUtil.equal(r.get("CLIENTE"), original.get("CLIENTE")) ||
		!lib.util.ObjectUtil.equal(r.get("ENTREGADO"), original.get("ENTREGADO")) ||
		!lib.util.ObjectUtil.equal(r.get("BONO"), original.get("BONO")) ||
		!lib.util.ObjectUtil.equal(r.get("BANTARJETA"), original.get("BANTARJETA")) ||
		!lib.util.ObjectUtil.equal(r.get("BANTITULAR"), original.get("BANTITULAR")) ||
		!lib.util.ObjectUtil.equal(r.get("BANAUTORIZ"), original.get("BANAUTORIZ")) ||
		!lib.util.ObjectUtil.equal(r.get("MESA"), original.get("MESA")) ||
		!lib.util.ObjectUtil.equal(r.get("OBSERV"), original.get("OBSERV")))
	    runAfterCheck(this::callUpdateProcedure);
	afterSave();
    }

    /**
     * Activa o desactiva los campos de pago según el tipo de documento.
     */
    @Override
    public void refreshState() {
	// Payment fields are bound as active only for type T.
	boolean isTicket = "T".equals(type.getObject());
	bindField(cashReceived, isTicket);
	bindField(voucher, isTicket);
	bindField(cardPayment, isTicket);
	bindField(cardHolder, isTicket);
	bindField(authorizationNumber, isTicket);
    }

    /**
     * The thirteen columns must stay in the procedure's parameter order and match the thirteen
     * placeholders. The statement is closed by try-with-resources.
     */
    private void callUpdateProcedure() {
	try (PreparedStatement statement = connection()
		.prepareStatement("CALL TPV_UPDATE (?,?,?,?,?,?,?,?,?,?,?,?,?)")) {
	    int parameter = 1;
	    for (String column : new String[] { "CODIGO", "FECHA",
		    "HORA", "TOTAL", "CLIENTE",
		    "ENTREGADO", "BONO",
		    "BANTARJETA", "BANTITULAR",
		    "BANAUTORIZ", "ZONA",
                    "MESA", "OBSERV" })
		statement.setObject(parameter++, dataRow().get(column));
	    statement.executeUpdate();
	}
	catch (SQLException e) {
	    // Rethrown unchecked so it can be called as a method reference with no throws clause.
	    throw rethrow(e);
	}
    }

    final void buildLayout() {
	FormPanel toolbar = new FormPanel();
	toolbar.setBorder(new PanelBorder());
	toolbar.addLabeled("Año:", year);
	toolbar.add("  Caja:");
	toolbar.add(warehouse);
	toolbar.add(cashRegister);
	if (type instanceof JComponent) {
	    toolbar.add("  Tipo:");
	    toolbar.add((JComponent) type);
	}
	toolbar.add("  Número:");
	toolbar.add(number);
	toolbar.add("  Total:");
	toolbar.add(total);
	if (pending != null) {
	    toolbar.add("  Pendiente:");
	    toolbar.add(pending);
	}
	toolbar.addBreak(2);
	toolbar.add("Cliente:", customer, customerName);
	toolbar.add("  Fecha:");
	toolbar.add(date);
	toolbar.add("  Hora:");
	toolbar.add(time);
	FormPanel datosPanel = new FormPanel();
	datosPanel.setBorder(new PanelBorder());
	datosPanel.add("Vendedor:", salesperson, salespersonName);
	datosPanel.add("Registro IVA:", vatSeries, vatNumber);
	datosPanel.addBreak(4);
	datosPanel.addLabeled("Entregado:", cashReceived);
	datosPanel.add("  Bono:", voucher);
	datosPanel.addBreak(4);
	datosPanel.add("Tarjeta bancaria:", cardPayment, cardAmount);
	datosPanel.addLabeled("Titular:", cardHolder);
	datosPanel.addLabeled("Nº autorización:", authorizationNumber);
	datosPanel.addBreak(4);
	datosPanel.add("A cuenta de nota:", noteYear, noteWarehouse);
	datosPanel.add(noteRegister);
	datosPanel.add(noteNumber);
	datosPanel.addBreak(4);
	datosPanel.add("Mesa:", tableZone, table);
	datosPanel.add("(comanda)");
	tabs.addTab("Datos", datosPanel);
	tabs.addTab("Líneas", owner.fieldsPanel.createPanel());
	// Keep this as the third tab: the refresh listener enables index 2 by position.
	tabs.addTab("Entregas a cuenta", owner.deliveryPanel.createPanel());
	tabs.addTab("Observaciones", observations);
	// Added last, so the indexes of the earlier tabs do not move.
	if (owner.session.getSettings().isTicketBai())
	    tabs.addTab("TicketBAI", new TbaiPanel(this, "TBAITPV"));
	contentPane().add(toolbar, BorderLayout.NORTH);
	contentPane().add(tabs, BorderLayout.CENTER);
    }

    /**
     * Rethrows a checked exception without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
	// The cast is erased, so the original exception is thrown as is. The method never returns; its
	// return type only lets callers write throw rethrow(e).
	throw (T) thrown;
    }
}
