/*
 * Edits the single PARWEB record that holds the web shop settings: header and logo, outgoing mail,
 * sales defaults, shipping and VAT, virtual POS data and long page texts. The constructor fills
 * the combo options, then setupFields binds each widget to a column and registers lookups,
 * defaults and required fields. buildTabs then lays everything out in four tabs. Searching is
 * disabled and the dialog is set to create the record when none exists. runTest passes the mail
 * settings shown on screen to a separate test form, and beforeSave stamps the modification time.
 */
package app.sales;

import java.awt.BorderLayout;
import java.awt.Color;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.sql.SQLException;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * Panel de datos de configuración de la web.
 */

class WebConfigPanel extends RecordDialog {

	final WebConfigFrame owner;

	/**
	 * Logo code; its lookup against LOGOTIPOS also fills logoName and logoImage through a separate
	 * row built in setupFields.
	 */
	private TextField logoCode = new LookupField(2);
	private TextField logoName = new TextField(40);
	private ImageField logoImage = new ImageField(0, 150);
	private TextField linkName = new TextField(20);
	private TextField title = new TextField(40);
	private TextField logoHeight = new LookupField(3);
	/**
	 * Both colours are stored in the row as RGB integers.
	 */
	private ColorField backgroundColor = new ColorField();
	private ColorField foregroundColor = new ColorField();

	private TextField mailFrom = new TextField(40, 120);
	private TextField mailBcc = new TextField(40, 120);
	private TextField smtpServer = new TextField(40, 80);
	private TextField smtpPort = new LookupField(5);
	private TextField mailUser = new TextField(40, 80);
	private PasswordField mailPassword = new PasswordField(40);
	private ComboBox mailSecurity = new ComboBox(false);
	private CheckBox verifyCertificate = new CheckBox("Verificar certificado");

	private TextField customerTypeField = new LookupField(3);
	private TextField customerTypeLabel = new TextField(30);
	private TextField orderSeries = new TextField(2);
	private TextField orderSeriesLabel = new TextField(30);
	private TextField warehouse = new LookupField(3);
	private TextField warehouseLabel = new TextField(40);
	private CheckBox pricesIncludeVat = new CheckBox("Precios con IVA incluido");
	private ComboBox purchaseConfirmation = new ComboBox(false);
	private CheckBox storeOpen = new CheckBox("Tienda abierta");
	private CheckBox allowSignup = new CheckBox("Permitir a los clientes darse de alta");
	private CheckBox showRetailPrices = new CheckBox("Mostrar precios de venta al público (no clientes)");
	private CheckBox cartWithoutUser = new CheckBox("Gestionar el carrito sin un usuario conectado");
	private CheckBox stockWarning = new CheckBox("Avisar si no hay stock (por defecto)");

	private TextField shippingPrice = new DecimalField(6, 2, false);
	private TextField minimumShipping = new DecimalField(6, 2, false);
	private TextField vatName = new TextField(5, true);

	private TextField tpvUrl = new TextField(40);
	private TextField tpvMerchantId = new TextField(9);
	private TextField tpvTerminal = new TextField(3);
	private PasswordField tpvKey = new PasswordField(40);

	private TextArea bankTransferTab = new TextArea();
	private TextArea mailSignature = new TextArea();
	private TextArea website = new TextArea(3, 3);
	private TextArea contact = new TextArea();
	private TextArea cookies = new TextArea();
	private TextArea conditions = new TextArea();
	private TextArea footer = new TextArea();

// Constructor
//------------------------------------------------------------------------------

WebConfigPanel(WebConfigFrame frame) {

	super(frame, "PARWEB", "Configuración de la web");
	owner = frame;
	setSearchEnabled(false);
	// Together with search disabled, this keeps the dialog on one configuration record.
	setCreateIfMissing(true);
	logoImage.setBorder(new EmptyBorder(6, 2, 2, 2));
	// The POS URL must keep its letter case, so upper-casing is turned off for this field only.
	tpvUrl.setUpperCase(false);

	// Combos.

	mailSecurity.addOption("Ninguna", null);
	// No security stores null, while TLS and SSL store T and S; setupFields later makes T the
	// default.
	mailSecurity.addOption("TLS", "T");
	mailSecurity.addOption("SSL", "S");

	// The empty first option lets the purchase confirmation stay unset; C and P are the stored
	// codes.
	purchaseConfirmation.addEmptyOption();
	purchaseConfirmation.addOption("Cobro inmediato", "C");
	purchaseConfirmation.addOption("Sólo realizar pedido", "P");

	setupFields();
	buildTabs();
}

private void setupFields() {

	DataRow row = getRow();
	// CODIGO is the key and LASTMOD holds the save timestamp; neither has an editing widget.
	row.addColumn("CODIGO");
	row.addColumn("LASTMOD");
	row.bind("NOMBRE", linkName);
	row.bind("TITULO", title);
	row.bind("WEB", website);
	row.bind("LOGOTIPO", logoCode);
	row.bind("LOGOALTO", logoHeight);
	row.bind("LOGOFONDO", backgroundColor);
	row.bind("LOGOCOLOR", foregroundColor);
	row.bind("MAILFROM", mailFrom);
	row.bind("MAILBCC", mailBcc);
	row.bind("MAILSMTP", smtpServer);
	row.bind("MAILPORT", smtpPort);
	row.bind("MAILSECUR", mailSecurity);
	row.bind("MAILTRUST", verifyCertificate);
	row.bind("MAILUSER", mailUser);
	row.bind("MAILPASS", mailPassword);
	row.bind("MAILFIRMA", mailSignature);
	row.bind("TIPOCLI", customerTypeField);
	row.bind("WEBIVAINCL", pricesIncludeVat);
	row.bind("WEBCOMPRA", purchaseConfirmation);
	row.bind("PEDSERIE", orderSeries);
	row.bind("ABIERTA", storeOpen);
	row.bind("SIGNUP", allowSignup);
	row.bind("VERPVP", showRetailPrices);
	row.bind("CARRITO", cartWithoutUser);
	row.bind("STOCK", stockWarning);
	row.bind("ALMACEN", warehouse);
	row.bind("PORTESIMP", shippingPrice);
	row.bind("PORTESMIN", minimumShipping);
	row.bind("IVANOMBRE", vatName);
	row.bind("TRANSBANC", bankTransferTab);
	row.bind("TPVURL", tpvUrl);
	row.bind("TPVFUC", tpvMerchantId);
	row.bind("TPVCLAVE", tpvKey);
	row.bind("TPVNUM", tpvTerminal);
	// TPVORDER has no widget either; a default below starts it at 0.
	row.addColumn("TPVORDER");
	row.bind("CONTACTO", contact);
	row.bind("CONDICIONES", conditions);
	row.bind("COOKIES", cookies);
	row.bind("PIE", footer);

	setKeyColumns("CODIGO");

	// A separate row maps the LOGOTIPOS columns CODIGO, NOMBRE and IMAGEN onto the logo code, name
	// and image widgets, so one lookup fills all three.
	DataRow logoRow = new DataRow();
	logoRow.bind("CODIGO", logoCode);
	logoRow.bind("NOMBRE", logoName);
	logoRow.bind("IMAGEN", logoImage);

	addLookup("CODIGO", logoRow, "LOGOTIPOS", "Logotipo");
	addLookup(warehouse, warehouseLabel, "ALMACENES", "Almacén");
	// The required fields here are the title, the header logo, the sender address and the SMTP
	// server; the order series is added at the end.
	setDefault(linkName, "TIENDA");
	setRequired(title, "Título de la web");
	setRequired(logoCode, "Logotipo cabecera");
	setDefault(logoHeight, 96);
	// Colours are saved as signed ints from getRGB: white is 0xFFFFFFFF, which is -1, and black is
	// 0xFF000000, which is -16777216.
	setDefault(backgroundColor, Color.white.getRGB());
	setDefault(foregroundColor, Color.black.getRGB());
	setRequired(mailFrom, "e-mail remitente");
	setRequired(smtpServer, "Servidor SMTP");

	// Mail security defaults to TLS with certificate checking, and every shop behaviour flag below
	// defaults to true.
	setDefault(mailSecurity, "T");
	setDefault(verifyCertificate, true);
	setDefault(vatName, "IVA");
	setDefault(storeOpen, true);
	setDefault(allowSignup, true);
	setDefault(showRetailPrices, true);
	setDefault(cartWithoutUser, true);
	setDefault(stockWarning, true);
	setDefault("TPVORDER", 0);

	addLookup(customerTypeField, customerTypeLabel, "CLIENTEST", "Tipo de cliente");
	// The default customer type is code 1.
	setDefault(customerTypeField, 1);

	// The same text is used as the lookup label and as the required-field message.
	String orderSeriesLabelText = "Serie de pedidos";
	addLookup(orderSeries, orderSeriesLabel, "VENPEDSER", orderSeriesLabelText);
	setRequired(orderSeries, orderSeriesLabelText);
}

/**
 * The long page texts get their own inner tab set, shown as the fourth top tab after the data,
 * mail and billing tabs.
 */
private void buildTabs() {

	TabbedPane contentTabs = new TabbedPane();
	contentTabs.addTab("Contacto", contact);
	contentTabs.addTab("Condiciones", conditions);
	contentTabs.addTab("Cookies", cookies);
	contentTabs.addTab("Pie páginas", footer);

	TabbedPane tabs = new TabbedPane();
	tabs.addTab("Datos", buildDataTab());
	tabs.addTab("e-mail", buildMailTab());
	tabs.addTab("Facturación", buildSalesTab());
	tabs.addTab("Textos", contentTabs);
	getContentPanel().add(tabs);
}

/**
 * Genera la pestaña general.
 */

private JComponent buildDataTab() {

	FormPanel form = new FormPanel();
	form.setBorder(new PanelBorder());

	form.addRow("Nombre del enlace:", linkName);
	form.addRow("Titulo de la web:", title);
	form.addRow("Logotipo cabecera:", logoCode, logoName);
	form.addRow("Altura '' :", logoHeight, "píxels");
	form.append("   Fondo:", backgroundColor);
	form.append("  Primer plano:", foregroundColor);

	JPanel panel = new JPanel(new BorderLayout());
	panel.add(form, BorderLayout.NORTH);
	// The logo image takes the space left below the form fields.
	panel.add(logoImage, BorderLayout.CENTER);

	JPanel panel2 = new JPanel(new BorderLayout());
	panel2.add(new JLabel(" Página web:"), BorderLayout.NORTH);
	panel2.add(website, BorderLayout.CENTER);

	// The split holds the logo panel and the web page text; a resize weight of 1 gives extra space
	// to the first panel.
	SplitPane split = new SplitPane(true, panel, panel2);
	split.setResizeWeight(1f);
	return split;
}

/**
 * Genera la pestaña del e-mail.
 */

private JComponent buildMailTab() {

	FormPanel form = new FormPanel();
	form.setBorder(new PanelBorder());
	// Only the sender address and the SMTP server in this tab are required; the copy address,
	// port, user and password may stay empty.
	form.addRow("e-mail remitente:", mailFrom);
	form.addRow("e-mail CCO:", mailBcc);
	form.addGap(8);

	form.addRow("Servidor SMTP:", smtpServer);
	form.addRow("Puerto:", smtpPort);
	form.append("(en blanco equivale al predeterminado)");

	form.addRow("Seguridad:", mailSecurity, " ");
	form.append(verifyCertificate);

	form.addGap(8);
	form.addRow("Usuario:", mailUser);
	form.addRow("Clave:", mailPassword);

	JPanel panel = new JPanel(new BorderLayout());
	panel.add(new JLabel(" Firma en los mensajes:"), BorderLayout.NORTH);
	panel.add(mailSignature, BorderLayout.CENTER);

	JPanel panel2 = new JPanel(new BorderLayout());
	panel2.add(form, BorderLayout.NORTH);
	panel2.add(panel, BorderLayout.CENTER);
	return panel2;
}

/**
 * Genera la pestaña de facturación.
 */

private JComponent buildSalesTab() {

	// Pestaña principal.

	FormPanel clientDefaults = new FormPanel();
	// Defaults for new customers: whether they may sign up, their customer type, VAT-included
	// prices and the purchase confirmation mode.
	clientDefaults.setBorder(new PanelBorder("Datos por defecto para nuevos clientes"));
	clientDefaults.addRow("", allowSignup);
	clientDefaults.addGap(4);

	clientDefaults.addRow("Tipo de cliente:", customerTypeField, customerTypeLabel);
	clientDefaults.addGap(4);
	clientDefaults.addRow("", pricesIncludeVat);
	clientDefaults.addRow("Confirmación de compra:", purchaseConfirmation);

	FormPanel sales = new FormPanel();
	sales.setBorder(new PanelBorder());
	sales.addRow("Serie de pedidos:", orderSeries, orderSeriesLabel);
	sales.addRow("Almacén:", warehouse, warehouseLabel);
	sales.addGap(4);

	sales.addRow("", storeOpen);
	sales.addRow("", showRetailPrices);
	sales.addRow("", cartWithoutUser);
	sales.addRow("", stockWarning);
	sales.addGap(4);

	// Per their labels, both the shipping price and the free-shipping minimum are amounts with VAT
	// included.
	sales.addRow("Portes:", shippingPrice, "(IVA incluido)");
	sales.addRow("Importe mínimo '' :", minimumShipping);
	sales.append("(IVA incluido para portes gratuitos)");
	sales.addRow("Denominación IVA:", vatName);

	JPanel salesPanel = new JPanel(new BorderLayout());
	salesPanel.add(clientDefaults, BorderLayout.NORTH);
	salesPanel.add(sales, BorderLayout.CENTER);

	// Pestaña TPV virtual.

	FormPanel tpv = new FormPanel();
	tpv.setBorder(new PanelBorder());
	// Virtual POS settings: shop URL, merchant ID (FUC), encryption key and terminal number;
	// TPVORDER is not shown in the form.
	tpv.addRow("URL de la tienda:", tpvUrl);
	tpv.addRow("ID del comercio:", tpvMerchantId, "(FUC)");
	tpv.addRow("Clave de encriptación:", tpvKey);
	tpv.addRow("Nº de terminal:", tpvTerminal);

	TabbedPane salesTabs = new TabbedPane();
	salesTabs.addTab("Datos", salesPanel);
	salesTabs.addTab("Transferencia bancaria", bankTransferTab);
	salesTabs.addTab("TPV virtual", tpv);
	return salesTabs;
}

/**
 * Solicita la prueba del e-mail con la configuración que hay en pantalla.
 */

@Override
public void runTest() {

	// Binds only the mail columns to a fresh row over the same widgets, so the test form receives
	// the values on screen even when they have not been saved.
	DataRow row = new DataRow();
	row.bind("MAILFROM", mailFrom);
	row.bind("MAILBCC", mailBcc);
	row.bind("MAILSMTP", smtpServer);
	row.bind("MAILPORT", smtpPort);
	row.bind("MAILSECUR", mailSecurity);
	row.bind("MAILTRUST", verifyCertificate);
	row.bind("MAILUSER", mailUser);
	row.bind("MAILPASS", mailPassword);
	getContext().openForm("MailTest", row);
}

/**
 * Actualiza la fecha de la última modificación en el campo LASTMOD.
 */

@Override
public void beforeSave() throws EOFException, FileNotFoundException, InterruptedIOException, SocketException, SQLException {

	// LASTMOD is set to the current epoch milliseconds before the base save steps run, so each
	// save through this hook refreshes it.
	getRow().set("LASTMOD", System.currentTimeMillis());
	super.beforeSave();
}
}
