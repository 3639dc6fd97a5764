/*
 * Builds the editing form for the tills of CAJASPV. Each field is bound to its column, and the
 * window sets the key, the required fields and the lookups before it lays out the panels. The four
 * account fields and the twelve series, customer, format and device lookups come from parallel
 * arrays and a table of rows, so one loop sets each group up. createTillsList gives the list of
 * tills, keyed by warehouse and number, that the windows search.
 */
package app.sales;

import javax.swing.JComponent;

import lib.util.ValueSource;

/**
 * The tills of the warehouses (FRM_CAJASPV): the settings of each till that the point of sale (PRO_TPV,
 * through TPV_CAJA) reads when it opens: its VAT series of tickets and invoices, sales and orders' series,
 * print formats, customer, card bank, prices, printing, drawer, customer display, touch screen and scale, and
 * the accounts that its close posts to. The windows look the tills up in its list (CAJASPV).
 */
public class CashRegisterWindow extends BaseFrame {

    public CashRegisterWindow(AppContext2 context, AccountingParams params) {
	super(context);
	BaseForm form = new BaseForm(this, "CAJASPV", "Cajas");
	// Lets the form create new tills as well as edit the ones already there.
	form.setInsertEnabled(true);
	LookupField warehouse = new LookupField(3), number = new LookupField(3), customer = new LookupField(params.getLevelLimit()),
		fixedVat = new LookupField(2), cardBank = new LookupField(3), ticketFormat = new LookupField(3), rollFormat = new LookupField(3),
		noteFormat = new LookupField(3), invoiceFormat = new LookupField(3), copies = new LookupField(2), touch = new LookupField(3),
		displayX = new LookupField(4), displayY = new LookupField(4), displayW = new LookupField(4), displayH = new LookupField(4),
		scalePort = new LookupField(5);
	TextField warehouseName = new TextField(30), name = new TextField(40), ticketSeries = new TextField(2, true), ticketSeriesName = new TextField(30),
		invoiceSeries = new TextField(2, true), invoiceSeriesName = new TextField(30), salesSeries = new TextField(2, true),
		salesSeriesName = new TextField(30), orderSeries = new TextField(2, true), orderSeriesName = new TextField(30),
		customerName = new TextField(30), fixedVatName = new TextField(30), cardBankName = new TextField(30), ticketFormatName = new TextField(30),
		rollFormatName = new TextField(30), noteFormatName = new TextField(30), invoiceFormatName = new TextField(30),
		touchName = new TextField(30), scaleAddress = new TextField(40);
	CheckBox otherSeries = new CheckBox("Cambiar la serie al finalizar"), customerTariff = new CheckBox("Precios de la tarifa del cliente"),
		keepBarcode = new CheckBox("Guardar la línea al leer el código de barras"), collections = new CheckBox("Cobros de facturas"),
		recalculate = new CheckBox("Recalcular"), directPrint = new CheckBox("Impresión directa"),
		openDrawer = new CheckBox("Abrir cajón portamonedas"), recover = new CheckBox("Recuperar tickets finalizados"),
		display = new CheckBox("Activo"), touchKeypad = new CheckBox("Teclado numérico táctil");
	// The four arrays line up by index: accounts[i] and accountNames[i] belong to column
	// accountColumns[i] with caption accountCaptions[i]. accounts.length sets how far the loops
	// below go, so all four must keep the same length.
	TextField[] accounts = new TextField[4], accountNames = new TextField[4];
	String[] accountColumns = { "CUENTACAJA", "CUDFCAJA", "CUENTACPV", "CUENTABONO" },
		accountCaptions = { "Cuenta de caja", "Cuenta de diferencias", "Cuenta de cobros y pagos varios", "Cuenta de bonos" };
	// Every bind below links one CAJASPV column to the field that edits it.
	DataRow row = form.getRow();
	row.bind("ALMACEN", warehouse);
	row.bind("NUMERO", number);
	row.bind("NOMBRE", name);
	row.bind("IVASTIC", ticketSeries);
	row.bind("IVASFAC", invoiceSeries);
	row.bind("VENSERIE", salesSeries);
	// The check boxes bind the flag columns, such as changing the series at the end, customer
	// prices, collections and the drawer.
	row.bind("XVENSERIE", otherSeries);
	row.bind("PEDSERIE", orderSeries);
	row.bind("FORTICKET", ticketFormat);
	row.bind("FORROLLO", rollFormat);
	row.bind("FORVENALB", noteFormat);
	row.bind("FORVENFAC", invoiceFormat);
	row.bind("NUMCOPIAS", copies);
	row.bind("CLIENTE", customer);
	row.bind("TARIFACLI", customerTariff);
	row.bind("IVAFIJO", fixedVat);
	row.bind("BANTARJETA", cardBank);
	row.bind("CBGUARDAR", keepBarcode);
	row.bind("CAJASCOB", collections);
	row.bind("RECALCULAR", recalculate);
	row.bind("PRNDIRECTO", directPrint);
	row.bind("ABRIRCAJON", openDrawer);
	row.bind("RECUPERFIN", recover);
	// VISOR turns the customer display on, and the next four columns hold its X, Y, width and
	// height.
	row.bind("VISOR", display);
	row.bind("VISORX", displayX);
	row.bind("VISORY", displayY);
	row.bind("VISORW", displayW);
	row.bind("VISORH", displayH);
	row.bind("TACTIL", touch);
	row.bind("TACTILNUM", touchKeypad);
	row.bind("BALANZADIR", scaleAddress);
	row.bind("BALANZAPTO", scalePort);
	// Each account gets its own combo and name field, bound to its column and given its caption.
	for (int i = 0; i < accounts.length; i++) {
	    // The array is typed TextField but holds account combos.
	    accounts[i] = new AccountCombo(params);
	    accountNames[i] = new TextField(30);
	    row.bind(accountColumns[i], accounts[i]);
	    AccountBinder.bind(form, accounts[i], accountNames[i], accountCaptions[i]);
	}
	// A till left without its number takes the next one of its warehouse.
	form.setNumberedKey("ALMACEN,NUMERO");
	// The same key columns serve as an index.
	form.addIndex("ALMACEN,NUMERO");
	form.addSearchColumn("NOMBRE", "Nombre");
	// Only the warehouse and the name are required here; the number is not, because the numbered
	// key fills it.
	form.setRequired(warehouse, "Almacén");
	form.setRequired(name, "Nombre");
	form.addLookup(warehouse, warehouseName, "ALMACENES", "Almacén");
	// The till opens (TPV_CAJA) on its ticket series, sales series, customer and formats: each one is needed.
	Object[][] lookups = { { ticketSeries, ticketSeriesName, "IVASREP", "Serie de IVA de tickets", true },
		{ invoiceSeries, invoiceSeriesName, "IVASREP", "Serie de IVA de facturas", false },
		{ salesSeries, salesSeriesName, "VENSERIES", "Serie de albaranes", true },
		{ orderSeries, orderSeriesName, "VENPEDSER", "Serie de pedidos", false },
		{ customer, customerName, "CLIENTES", "Cliente", true },
		{ fixedVat, fixedVatName, "IVATIPOS", "Tipo de IVA fijo", false },
		{ cardBank, cardBankName, "BANTARJETAS", "Banco de tarjetas", false },
		{ ticketFormat, ticketFormatName, "FORTICKETS", "Formato de ticket", true },
		{ rollFormat, rollFormatName, "FORTICKETS", "Formato de rollo", false },
		{ noteFormat, noteFormatName, "FORVENALB", "Formato de albarán", true },
		{ invoiceFormat, invoiceFormatName, "FORVENFAC", "Formato de factura", true },
		{ touch, touchName, "PVTACTIL", "Pantalla táctil", false } };
	// Each row holds the field, its name field, the table looked up, the caption and the required
	// flag. The casts depend on that order, so a value of the wrong type fails when the window is
	// built.
	for (Object[] l : lookups) {
	    form.addLookup((ValueSource) l[0], (ValueSource) l[1], (String) l[2], (String) l[3]);
	    // A row flagged true is also made required under the same caption. For example, the ticket
	    // series is required while the order series, being false, may stay empty.
	    if ((Boolean) l[4]) form.setRequired(l[0], (String) l[3]);
	}

	// The five panels group the fields as till, sale, printing, devices and accounting.
	FormPanel till = new FormPanel();
	till.setBorder(new PanelBorder());
	till.addRow("Almacén:", warehouse, warehouseName);
	till.addRow("Caja:", number);
	till.addRow("Nombre:", name, 2);
	FormPanel sale = new FormPanel();
	sale.setBorder(new PanelBorder("Venta"));
	sale.addRow("Serie de IVA de tickets:", ticketSeries, ticketSeriesName);
	sale.addRow("Serie de IVA de facturas:", invoiceSeries, invoiceSeriesName);
	// Puts the series check box on the same row as the sales series it changes.
	sale.addRow("Serie de albaranes:", salesSeries, salesSeriesName, otherSeries);
	sale.addRow("Serie de pedidos:", orderSeries, orderSeriesName);
	sale.addRow("Cliente:", customer, customerName, customerTariff);
	sale.addRow("Tipo de IVA fijo:", fixedVat, fixedVatName);
	sale.addRow("Banco de tarjetas:", cardBank, cardBankName);
	sale.addRow("", collections, 2, recover);
	sale.addRow("", keepBarcode, 2, recalculate);
	FormPanel printing = new FormPanel();
	printing.setBorder(new PanelBorder("Impresión"));
	printing.addRow("Formato de ticket:", ticketFormat, ticketFormatName);
	printing.addRow("Formato de rollo:", rollFormat, rollFormatName);
	printing.addRow("Formato de albarán:", noteFormat, noteFormatName);
	printing.addRow("Formato de factura:", invoiceFormat, invoiceFormatName);
	printing.addRow("Nº de copias:", copies, directPrint, openDrawer);
	// Two horizontal strips that each fit in one row of the devices panel.
	FormPanel displayBounds = new FormPanel(FormPanel.HORIZONTAL), scale = new FormPanel(FormPanel.HORIZONTAL);
	displayBounds.append(display, "  X:", displayX, "  Y:", displayY, "  Ancho:", displayW, "  Alto:", displayH);
	scale.append(scaleAddress, "  Puerto:", scalePort);
	FormPanel devices = new FormPanel();
	devices.setBorder(new PanelBorder("Dispositivos"));
	devices.addRow("Pantalla táctil:", touch, touchName, touchKeypad);
	devices.addRow("Visor:", displayBounds, 3);
	devices.addRow("Balanza:", scale, 3);
	FormPanel accounting = new FormPanel();
	accounting.setBorder(new PanelBorder("Contabilidad"));
	// Adds a row per account in the same index order as the columns.
	for (int i = 0; i < accounts.length; i++) accounting.addRow(accountCaptions[i] + ":", accounts[i], accountNames[i]);
	BoxPanel panel = new BoxPanel(true);
	// Adds the panels in the order listed.
	for (JComponent p : new JComponent[] { till, sale, printing, devices, accounting }) panel.add(p);
	getContentPane().add(panel);
    }

    /** The tills of the warehouses (CAJASPV); the warehouse is the linked key. */
    public static TableDefinition createTillsList(AppContext2 context) {
	// The same two-column key serves the definition and marks both key columns.
	String key = "ALMACEN,NUMERO";
	TableDefinition desc = new TableDefinition(context, "Cajas", "CAJASPV", key, 1);
	// Passing the key links the warehouse and number columns.
	desc.addColumn("ALMACEN", " Alm. ", 3, key);
	desc.addColumn("NUMERO", " Caj. ", 3, key);
	desc.addColumn("NOMBRE", "Nombre", 40);
	return desc;
    }
}
