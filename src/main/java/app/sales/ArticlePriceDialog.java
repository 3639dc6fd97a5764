/*
 * Builds the parameter dialog for the per-client article price listing, a two-tab window whose
 * client, family and option fields are bound to named report parameters, with lookups tied to the
 * client and family codes. The constructor creates every widget before buildForm lays them out and
 * bindParameters binds them, so both helpers rely on those fields already being set. Running the
 * dialog defers to the base class and then stores the report's article class filter settings.
 */
package app.sales;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.net.SocketException;

import lib.util.ConstantValue;
import lib.util.ValueHolder;

class ArticlePriceDialog extends ReportFrame {

    private TextField clientCode, clientName,
		      familyCode, familyName;

    private CheckBox ivaCheck, barcodeCheck;

    CheckBox specialRatesCheck;

    private CheckBox alphabeticCheck;

    private ValueHolder clientListener;

    final ArticlePriceReport report;

    ArticlePriceDialog(ArticlePriceReport report) {
	super(report);
	this.report = report;
	// Reads report.appContext, so the report must assign it before building this dialog, as
	// ArticlePriceReport's constructor does.
	clientCode = new LookupField(this.report.appContext.getLevelLimit());
	clientName = new TextField(40);
	familyCode = new TextField(10);
	familyName = new TextField(30);
	ivaCheck = new CheckBox("IVA incluido");
	barcodeCheck = new CheckBox("Incluir código de barras");
	specialRatesCheck = new CheckBox("Incluir sólo tarifas especiales");
	alphabeticCheck = new CheckBox("Listado alfabético");
	// Receives TARIFACLI from the client lookup and ticks specialRatesCheck whenever that value is
	// non-null.
	clientListener = new ClientChangeListener(this);
	setResizable(true);
	buildForm();
	bindParameters();
    }

    private void buildForm() {
	FormPanel form = new FormPanel();
	form.setBorder(new PanelBorder());
	form.addRow("Cliente:", clientCode, clientName);
	form.addRow("", ivaCheck);
	form.addRow("", barcodeCheck);
	form.addRow("", specialRatesCheck);
	form.addGap(2);
	form.addRow("Familia:", familyCode, familyName);
	form.addRow("", alphabeticCheck);
	form.addGap(2);
	form.addRow("Destino:", report.createPanel(true));

	TabbedPane tabs = new TabbedPane();
	tabs.addTab("Datos", form);
	tabs.addTab("Clasificación de artículos", report.articleClassFilter);
	getContentPane().add(tabs);
    }

    private void bindParameters() {
	DataRow params = getParams();
	params.bind("CLIENTE", clientCode);
	params.bind("CLIENTE_NOM", clientName);
	params.bind("IVAINCL", ivaCheck);
	params.bind("CBARRAS", barcodeCheck);
	params.bind("TARIFAS", specialRatesCheck);
	params.bind("FAMILIA", familyCode);
	params.bind("FAMILIA_NOM", familyName);
	params.bind("ALFABETICO", alphabeticCheck);

	// One constant "C" value feeds the TIPO key of both client lookups.
	ConstantValue clientType = new ConstantValue("C");
	DataRow lookupParams = new DataRow();
	lookupParams.bind("CODIGO", clientCode);
	lookupParams.bind("TIPO", clientType);
	lookupParams.bind("TARIFACLI", clientListener);
	addLookup("CODIGO", lookupParams, "CLIENTES", "Cliente");
	DataRow fillParams = new DataRow();
	fillParams.bind("TIPO", clientType);
	fillParams.bind("CODIGO", clientCode);
	fillParams.bind("NOMBREF", clientName);
	addLookup("TIPO,CODIGO", fillParams, "CONTACTOS");
	addSearch("CODIGO", fillParams, "CLIENTES");
	addLookup(familyCode, familyName, "FAMILIAS", "Familia");
	setRequired(clientCode, "Cliente");
	setDefault(alphabeticCheck, true);
	setDefault(barcodeCheck, false);
    }

    @Override
    public void execute()
	    throws ValidationException,
		EOFException, FileNotFoundException,
		InterruptedIOException, SocketException {
	super.execute();
	// Reached only when super.execute returns normally; if it throws, the filter settings are not
	// saved.
	report.articleClassFilter.saveSettings();
    }
}
