/*
 * Shows point-of-sale documents from the TICKETS table, keyed by CODIGO, with inserts disabled and
 * the form set non-editable. The isTicket flag picks between two variants: a type combo with type
 * 'A' rows filtered out, or a fixed type with a computed pending amount and locked warehouse,
 * register, number and date. Lookups fill register, printer, customer, contact and linked-note
 * values from other tables. When any of eight columns differs from the original row, validate
 * calls the TPV_UPDATE procedure with thirteen row values, and buildLayout arranges a toolbar and
 * tabs that embed panels from the owner window.
 */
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
     * Stays a plain holder unless isTicket replaces it with a combo; buildLayout shows it only
     * when it is a JComponent.
     */
    lib.util.ValueSource type = new lib.util.ValueHolder();
    private TextArea observations;
    /**
     * Left null in the ticket variant; buildLayout uses that null check to decide whether to show
     * the pending amount.
     */
    protected TextField pending = null;
    TabbedPane tabs;
    final PosDocumentWindow owner;

    TicketDocument(PosDocumentWindow owner, boolean isTicket) {
	super(owner, "TICKETS", "Documentos TPV");
	this.owner = owner;
	// Customer and salesperson code widths come from the session's level limit, so these fields
	// are created here, where owner is available, rather than at declaration.
	customer = new LookupField(owner.session.getLevelLimit());
	customerName = new TextField(40);
	customerBlocked = new lib.util.ValueHolder();
	albaranValue = new lib.util.ValueHolder();
	copiesAlbaran = new lib.util.ValueHolder();
	copiesInvoice = new lib.util.ValueHolder();
	customerNotes = new lib.util.ValueHolder();
	salesperson = new LookupField(owner.session.getLevelLimit());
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
	setInsertEnabled(false);
	setEditable(false);
	if (isTicket) {
	    ComboBox f =
		    new ComboBox(false);
	    // The combo stores T, F or N in TIPO; refreshState and the record-change listener compare
	    // against these same codes.
	    f.addOption("Ticket", "T");
	    f.addOption("Factura", "F");
	    f.addOption("Nota", "N");
	    type = f;
	}
	else {
	    pending = new DecimalField(8, 2);
	    pending.setEnabled(false);
	    // On each record change, pending becomes TOTAL minus ENTREGADO only for notes, e.g. 50.00
	    // total with 20.00 delivered shows 30.00; for other types, or when either amount is null,
	    // it is cleared.
	    onRecordChanged(() -> {
		BigDecimal pendiente = null;
		boolean isNote =
			"N".equals(type.getObject());
		if (isNote) {
		    DataRow r = getRow();
		    BigDecimal total = r.getDecimal("TOTAL");
		    BigDecimal paid =
			    r.getDecimal("ENTREGADO");
		    if (total != null && paid != null)
			pendiente = total.subtract(paid);
		}
		pending.setObject(pendiente);
		// Index 2 is the third tab added by buildLayout, the deliveries-on-account tab, so it is
		// enabled only for notes.
		tabs.setEnabledAt(2, isNote);
	    });
	}
	setupFields(isTicket);
    }

    /**
     * Set up the document fields to be used in the form.
     * 
     * @param isTicket true to let the document type be chosen and hide the
     *            documents of type 'A'
     */
    private void setupFields(boolean isTicket) {
	DataRow r = getRow();
	// CODIGO is the key column but has no field of its own.
	r.addColumn("CODIGO");
	r.bind("ANYO", year);
	r.bind("ALMACEN", warehouse);
	r.bind("CAJA", cashRegister);
	r.bind("TIPO", type);
	r.bind("NUMERO", number);
	r.bind("FECHA", date);
	r.bind("HORA", time);
	r.bind("VENDEDOR", salesperson);
	r.bind("CLIENTE", customer);
	r.bind("TOTAL", total);
	r.bind("ENTREGADO", cashReceived);
	r.bind("BONO", voucher);
	r.bind("BANTARJETA", cardPayment);
	r.bind("BANTITULAR", cardHolder);
	r.bind("BANAUTORIZ", authorizationNumber);
	r.bind("ACTNOTA", noteTicket);
	r.bind("IVASERIE", vatSeries);
	r.bind("IVANUMERO", vatNumber);
	r.bind("ZONA", tableZone);
	r.bind("MESA", table);
	r.bind("OBSERV", observations);
	setKeyColumns("CODIGO");
	// The ticket variant indexes by year, type, number and date and hides rows whose TIPO is 'A'.
	if (isTicket) {
	    addIndex("ANYO,TIPO,NUMERO,FECHA");
	    applyFilter(new RecordFilter("TIPO<>'A'"));
	}
	else {
	    // The non-ticket variant locks the fields that identify the document.
	    setFieldEnabled(warehouse, false);
	    setFieldEnabled(cashRegister, false);
	    setFieldEnabled(number, false);
	    setFieldEnabled(date, false);
	}
	// Looking up the register by warehouse and register number fills the ticket and invoice format
	// codes, which the next two FORTICKETS lookups turn into their printers.
	DataRow cashSettings = new DataRow();
	cashSettings.bind("ALMACEN", warehouse);
	cashSettings.bind("NUMERO", cashRegister);
	cashSettings.bind("FORTICKET", forTicket);
	cashSettings.bind("FORVENFAC", forInvoice);
	addLookup("ALMACEN,NUMERO", cashSettings, "CAJASPV",
            "ALMACEN,CAJA", "Caja");
	DataRow printSettings = new DataRow();
	printSettings.bind("CODIGO", forTicket);
	printSettings.bind("IMPRESORA", ticketPrinter);
	addLookup("CODIGO", printSettings, "FORTICKETS");
	printSettings = new DataRow();
	printSettings.bind("CODIGO", forInvoice);
	printSettings.bind("IMPRESORA", invoicePrinter);
	addLookup("CODIGO", printSettings, "FORTICKETS");
	// Both customer lookups bind TIPO to the constant 'C', so a code only matches entries of that
	// type.
	lib.util.ConstantValue customerType = new lib.util.ConstantValue("C");
	DataRow c = new DataRow();
	c.bind("CODIGO", customer);
	c.bind("TIPO", customerType);
	c.bind("BLOQUEADO", customerBlocked);
	c.bind("ALBVALOR", albaranValue);
	c.bind("NCOPIASA", copiesAlbaran);
	c.bind("NCOPIASF", copiesInvoice);
	addLookup("CODIGO", c, "CLIENTES");
	c = new DataRow();
	c.bind("TIPO", customerType);
	c.bind("CODIGO", customer);
	c.bind("NOMBREF", customerName);
	c.bind("OBSERV", customerNotes);
	addLookup("TIPO,CODIGO", c, "CONTACTOS");
	addSearch("CODIGO", c, "CLIENTES");
	Dictionaries.bind(this, salesperson, salespersonName,
                "REPRESENTANTES");
	// The ACTNOTA value is looked up in TICKETS to display the referenced note's year, warehouse,
	// register and number.
	c = new DataRow();
	c.bind("CODIGO", noteTicket);
	c.bind("ANYO", noteYear);
	c.bind("ALMACEN", noteWarehouse);
	c.bind("CAJA", noteRegister);
	c.bind("NUMERO", noteNumber);
	addLookup("CODIGO", c, "TICKETS");
	addLookup(cardPayment, cardAmount, "BANTARJETAS");
	// These start disabled; refreshState re-enables the cash, voucher and card fields when the
	// type is 'T'.
	setFieldEnabled(time, false);
	setFieldEnabled(total, false);
	setFieldEnabled(salesperson, false);
	setFieldEnabled(vatSeries, false);
	setFieldEnabled(vatNumber, false);
	setFieldEnabled(cashReceived, false);
	setFieldEnabled(voucher, false);
	setFieldEnabled(cardPayment, false);
	setFieldEnabled(cardHolder, false);
	setFieldEnabled(authorizationNumber, false);
	// When the card changes, removing it clears holder and authorization. If cash plus voucher is
	// below the total a card is required, otherwise all card fields are cleared and a chosen card
	// is rejected. Example: total 30.00, cash 20.00, no voucher gives 20.00 < 30.00, so no card
	// raises a ValidationException; cash 30.00 with a card clears it and throws an SQLException.
	// Nothing is checked when both cash and voucher are null.
	onChange(cardPayment, () -> {
	    try {
		BigDecimal delivered = cashReceived.getDecimal();
		BigDecimal vouchers = voucher.getDecimal();
		BigDecimal total = this.total.getDecimal();
		boolean cardPaid = cardPayment.getObject() != null;
		if (!cardPaid) {
		    cardHolder.setObject(null);
		    authorizationNumber.setObject(null);
		}
		if (delivered == null && vouchers == null)
		    return;
		BigDecimal sum = Amounts.ZERO;
		if (delivered != null)
		    sum = sum.add(delivered);
		if (vouchers != null)
		    sum = sum.add(vouchers);
		if (sum.compareTo(total) < 0) {
		    if (!cardPaid)
			throw new ValidationException("Tarjeta");
		}
		else {
		    cardPayment.setObject(null);
		    cardAmount.setObject(null);
		    cardHolder.setObject(null);
		    authorizationNumber.setObject(null);
		    if (cardPaid)
			throw new SQLException("El pago es en efectivo.");
		}
	    }
	    catch (Exception e) {
		// The lambda cannot declare checked exceptions, so they are rethrown unchanged through
		// rethrow.
		throw rethrow(e);
	    }
	});
    }

    @Override
    public void validate() throws ValidationException, EOFException,
            FileNotFoundException, InterruptedIOException, SocketException {
	// The procedure runs only when at least one of these eight columns differs from the original
	// row; afterSave runs in either case.
	DataRow r = getRow();
	DataRow original = getOriginalRow();
	if (!lib.util.ObjectUtil.equal(r.getValue("CLIENTE"), original.getValue("CLIENTE")) ||
		!lib.util.ObjectUtil.equal(r.getValue("ENTREGADO"), original.getValue("ENTREGADO")) ||
		!lib.util.ObjectUtil.equal(r.getValue("BONO"), original.getValue("BONO")) ||
		!lib.util.ObjectUtil.equal(r.getValue("BANTARJETA"), original.getValue("BANTARJETA")) ||
		!lib.util.ObjectUtil.equal(r.getValue("BANTITULAR"), original.getValue("BANTITULAR")) ||
		!lib.util.ObjectUtil.equal(r.getValue("BANAUTORIZ"), original.getValue("BANAUTORIZ")) ||
		!lib.util.ObjectUtil.equal(r.getValue("MESA"), original.getValue("MESA")) ||
		!lib.util.ObjectUtil.equal(r.getValue("OBSERV"), original.getValue("OBSERV")))
	    runSql(this::callUpdateProcedure);
	afterSave();
    }

    /**
     * Activa o desactiva los campos de pago según el tipo de documento.
     */
    @Override
    public void refreshState() {
	// Payment fields are enabled only for tickets ('T'); any other type, or a null type, disables
	// them.
	boolean isTicket = "T".equals(type.getObject());
	setFieldEnabled(cashReceived, isTicket);
	setFieldEnabled(voucher, isTicket);
	setFieldEnabled(cardPayment, isTicket);
	setFieldEnabled(cardHolder, isTicket);
	setFieldEnabled(authorizationNumber, isTicket);
    }

    private void callUpdateProcedure() {
	try (PreparedStatement statement = getConnection()
		.prepareStatement("CALL TPV_UPDATE (?,?,?,?,?,?,?,?,?,?,?,?,?)")) {
	    // Parameters are bound from 1 to 13 in array order to match the thirteen placeholders, so
	    // reordering either side changes which column the procedure receives in each position.
	    int parameter = 1;
	    for (String column : new String[] { "CODIGO", "FECHA",
		    "HORA", "TOTAL", "CLIENTE",
		    "ENTREGADO", "BONO",
		    "BANTARJETA", "BANTITULAR",
		    "BANAUTORIZ", "ZONA",
                    "MESA", "OBSERV" })
		statement.setObject(parameter++, getRow().getValue(column));
	    statement.executeUpdate();
	}
	catch (SQLException e) {
	    throw rethrow(e);
	}
    }

    /**
     * Needs owner.fieldsPanel and owner.deliveryPanel to exist, since it embeds their panels; the
     * order of addTab calls fixes the index 2 used by the record-change listener.
     */
    final void buildLayout() {
	FormPanel toolbar = new FormPanel();
	toolbar.setBorder(new PanelBorder());
	toolbar.addRow("Año:", year);
	toolbar.addRow("  Caja:");
	toolbar.addRow(warehouse);
	toolbar.addRow(cashRegister);
	// The type is shown only in the ticket variant, where it is a combo; the plain holder is not a
	// component.
	if (type instanceof JComponent) {
	    toolbar.addRow("  Tipo:");
	    toolbar.addRow((JComponent) type);
	}
	toolbar.addRow("  Número:");
	toolbar.addRow(number);
	toolbar.addRow("  Total:");
	toolbar.addRow(total);
	if (pending != null) {
	    toolbar.addRow("  Pendiente:");
	    toolbar.addRow(pending);
	}
	toolbar.addGap(2);
	toolbar.addRow("Cliente:", customer, customerName);
	toolbar.addRow("  Fecha:");
	toolbar.addRow(date);
	toolbar.addRow("  Hora:");
	toolbar.addRow(time);
	FormPanel datosPanel = new FormPanel();
	datosPanel.setBorder(new PanelBorder());
	datosPanel.addRow("Vendedor:", salesperson, salespersonName);
	datosPanel.addRow("Registro IVA:", vatSeries, vatNumber);
	datosPanel.addGap(4);
	datosPanel.addRow("Entregado:", cashReceived);
	datosPanel.addRow("  Bono:", voucher);
	datosPanel.addGap(4);
	datosPanel.addRow("Tarjeta bancaria:", cardPayment, cardAmount);
	datosPanel.addRow("Titular:", cardHolder);
	datosPanel.addRow("Nº autorización:", authorizationNumber);
	datosPanel.addGap(4);
	datosPanel.addRow("A cuenta de nota:", noteYear, noteWarehouse);
	datosPanel.addRow(noteRegister);
	datosPanel.addRow(noteNumber);
	datosPanel.addGap(4);
	datosPanel.addRow("Mesa:", tableZone, table);
	datosPanel.addRow("(comanda)");
	tabs.addTab("Datos", datosPanel);
	tabs.addTab("Líneas", owner.fieldsPanel.createPanel());
	tabs.addTab("Entregas a cuenta", owner.deliveryPanel.createPanel());
	tabs.addTab("Observaciones", observations);
	// The TicketBAI tab is added only when the session's VAT parameters enable it, and comes after
	// the four fixed tabs so their indexes stay the same.
	if (owner.session.getIvaParams().isTicketBai())
	    tabs.addTab("TicketBAI", new TbaiPanel(this, "TBAITPV"));
	getContentPanel().add(toolbar, BorderLayout.NORTH);
	getContentPanel().add(tabs, BorderLayout.CENTER);
    }

    /**
     * Rethrows a checked exception without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
	// The cast to T is erased at run time, so the original checked exception propagates without
	// wrapping; the RuntimeException return type only lets callers write throw rethrow(e).
	throw (T) thrown;
    }
}
