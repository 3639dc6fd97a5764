package app.sales;

import java.awt.BorderLayout;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.sql.SQLException;

import javax.swing.JPanel;

import lib.util.ConstantValue;
import lib.util.DefaultedValue;
import lib.util.ValueHolder;
import lib.util.XDate;

/**
 * The header of a purchase offer (COMOFERTAS, by ANYO and NUMERO; FRM_COMOFERTAS saves it): the
 * supplier, the date, the situation (pending, accepted or rejected), the exchange rate and the
 * total that the lines give. Whether the supplier pays VAT decides the lines' tax. It lays out the
 * window: its fields over the tabs of the lines and the documents.
 */
class PurchaseOfferPanel extends BaseForm {

    final PurchaseOfferWindow owner;
    final LookupField year = new LookupField(4);
    final LookupField number = new LookupField(6);
    final TextField supplier;
    final TextField supplierName = new TextField(40);
    private final DateField date = new DateField();
    private final ComboBox status = new ComboBox(false);
    private final ValueHolder rate = new ValueHolder();
    final DecimalField total = new DecimalField(9, 2);
    final ValueHolder taxEnabled = new ValueHolder();
    private final TextArea notes = new TextArea(2, 2);

    PurchaseOfferPanel(PurchaseOfferWindow owner) {
	super(owner, "COMOFERTAS", "Ofertas de compra");
	this.owner = owner;
	supplier = new LookupField(owner.params.getGeneralParams().getLevelLimit());
	setProcedure("FRM_COMOFERTAS");
	setMenuEnabled(true);
	status.addOption("Pendiente", "0");
	status.addOption("Aceptada", "1");
	status.addOption("Rechazada", "2");

	DataRow row = getRow();
	row.bind("ANYO", year);
	row.bind("NUMERO", number);
	row.bind("PROVEEDOR", supplier);
	row.bind("FECHA", date);
	row.bind("SITUACION", status);
	row.bind("CAMBIO", rate);
	row.bind("TOTAL", total);
	row.bind("OBSERV", notes);
	setKeyColumns("ANYO,NUMERO");
	addSearchColumn("FECHA", "Fecha");

	Dictionaries.bind(this, supplier, supplierName, "PROVEEDORES", "Proveedor");
	setRequired(supplier, "Proveedor");
	DataRow contact = new DataRow();
	contact.bind("TIPO", new ConstantValue("P"));
	contact.bind("CODIGO", supplier);
	contact.bind("IVA", taxEnabled);
	// As a purchase order, the offer takes the supplier's discounts, none where it has none.
	for (String discount : new String[] { "DTOCOM", "DTOESP", "DTOPPAG" }) {
	    ValueHolder value = new ValueHolder();
	    row.bind(discount, value);
	    contact.bind(discount, new DefaultedValue(value, Amounts.ZERO));
	}
	addLookup("TIPO,CODIGO", contact, "PROVEEDORES");
	setDefault(year, owner.params.getGeneralParams().getDaysSinceOpeningTo(new XDate()));
	setDefault(date, XDate.CURRENT);
	setDefault(status, "0");
	setDefault(rate, Amounts.ONE);
	setDefault(total, Amounts.ZERO);
	setFieldEnabled(total, false);
    }

    /**
     * The menu of a stored offer: its lines chosen make a purchase order (GenerateOrderDialog), or it
     * is mailed to its supplier (PRO_MAILCOMOFERTAS).
     */
    @Override
    public void showMenu() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException,
	    SocketException, SQLException {
	if (isNewRecord() || isModified()) return;
	if (owner.menu == null) {
	    owner.menu = new PopupMenu(owner, "Ofertas de compra - Menú");
	    owner.menu.addItem("Generar pedido");
	    owner.menu.addItem("Enviar la oferta por e-mail");
	}
	Object choice = owner.menu.choose();
	if (choice == null) return;
	if (choice.equals("Enviar la oferta por e-mail")) {
	    getContext().openForm("MailComOfertas", getKey());
	    return;
	}
	if (owner.generateOrderDialog == null) owner.generateOrderDialog = new GenerateOrderDialog(owner);
	owner.generateOrderDialog.open();
	// The procedure marks the offer accepted, with the order made from it.
	if (owner.generateOrderDialog.isAccepted()) refresh();
    }

    /** The window: the offer's fields over the tabs of its lines and documents. */
    void layoutComponents() {
	FormPanel fields = new FormPanel();
	fields.setBorder(new PanelBorder());
	fields.addRow("Año:", year);
	fields.append(" Nº:", number);
	fields.append("  Fecha:", date);
	fields.append("  Situación:", status);
	fields.addRow("Proveedor:", supplier, supplierName);
	fields.addRow("Total:", total);
	TabbedPane tabs = new TabbedPane();
	tabs.addTab("Líneas", owner.offerTab.buildContentPane());
	tabs.addTab("Observaciones", notes);
	tabs.addTab("Documentos", owner.offerList.createPanel());
	JPanel panel = new JPanel(new BorderLayout());
	panel.add(fields, BorderLayout.NORTH);
	panel.add(tabs, BorderLayout.CENTER);
	getContentPanel().add(panel);
    }
}
