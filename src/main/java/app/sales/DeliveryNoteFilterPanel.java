/*
 * Builds the input dialog for the sales delivery-note listing. The constructor creates the fields
 * and fills the selectors' options. registerParams then binds each field to a key in the frame's
 * params and pairs code fields with name lookups, and buildLayout places everything in two tabs.
 * The second tab shows the listing's typeSelector, which runQuery reads directly rather than
 * through params. execute lets the base class run first and then saves that selector's settings.
 */
package app.sales;

import java.awt.BorderLayout;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.net.SocketException;

import javax.swing.JPanel;

/**
 * Entrada de parámetros para el listado de albaranes de ventas.
 */

class DeliveryNoteFilterPanel extends ReportFrame {

	/**
	 * Series and date fields need no owner data, so they are created at declaration; the date
	 * fields are held through the TextField type.
	 */
	private TextField	seriesCode		= new TextField  (2),
						seriesName		= new TextField (30),
						dateFrom = new DateField (),
						dateTo = new DateField ();

	private TextField	clientCode,
						clientName;

	private TextField 	agentCode,
						agentName;

	private TextField	routeCode,
						routeName;

	private TextField	paymentCode,
						paymentName;
	
	private TextField   projectCode,
						projectName;

	private TextField   carrierCode,
						carrierName;
	
	private ComboBox    statusSelector,
						signedSelector,
						orderSelector,
						billableSelector,
						tpvSelector;
	
	private CheckBox    breakdownCheck,
						invisibleCheck,
						articleSeriesCheck,
						detailCheck,
						riskCheck;

	private final DeliveryNoteListing owner;


	DeliveryNoteFilterPanel (DeliveryNoteListing owner) {

		super (owner);

		this.owner = owner;
		// Client, agent and carrier codes take their width from the owner's context, so these
		// fields are created here rather than at declaration; route and payment codes are 2 wide
		// and project codes 6.
		this.clientCode = new LookupField (owner.context.getGeneralIntValue ());
		this.clientName = new TextField (40);
		this.agentCode = new LookupField (owner.context.getGeneralIntValue ());
		this.agentName = new TextField (40);
		this.routeCode = new LookupField (2);
		this.routeName = new TextField (30);
		this.paymentCode = new LookupField (2);
		this.paymentName = new TextField (30);
		this.projectCode = new LookupField (6);
		this.projectName = new TextField (40);
		this.carrierCode = new LookupField (owner.context.getGeneralIntValue ());
		this.carrierName = new TextField (40);
		this.statusSelector = new ComboBox ("Situación");
		this.signedSelector = new ComboBox ("Firmados");
		this.orderSelector = new ComboBox ("Ordenación");
		this.billableSelector = new ComboBox ("Facturables");
		this.tpvSelector = new ComboBox ("TPV");
		this.breakdownCheck = new CheckBox ("Desglosar líneas");
		this.invisibleCheck = new CheckBox ("Incluir líneas invisibles");
		this.articleSeriesCheck = new CheckBox ("Incluir series de artículos");
		this.detailCheck = new CheckBox ("Listado detallado");
		this.riskCheck = new CheckBox ("Incluir riesgo de clientes"); 

		setResizable (true);
		
		// Each option pairs a label with a value, and the first option of every selector here
		// carries true, the value later given to setDefault for status, order and billable.
		statusSelector.addOption ("Pendientes", true);
		statusSelector.addOption ("Facturados", false);
		signedSelector.addOption ("Sí", true);
		signedSelector.addOption ("No", false);
		orderSelector.addOption ("Nº albarán", true);
		orderSelector.addOption ("Fecha", false);
		orderSelector.removeEmptyOption ();
		billableSelector.addOption ("Sí", true);
		billableSelector.addOption ("No", false);
		tpvSelector.addOption ("Sí", true);
		tpvSelector.addOption ("No", false);

		// registerParams runs before buildLayout, and both use every field and option, which is
		// why all the assignments above come first.
		registerParams ();
		buildLayout ();

	} // DeliveryNoteFilterPanel (owner)



	private void registerParams () {

		// Each bind ties a field to a key of this DataRow; the keys ending in _NOM and R.NOMBRE go
		// to the name fields, while the code, date, selector and check keys are the ones runQuery
		// and SalesDeliveryNoteRows read.
		DataRow params = getParams ();
		
		// These keys must stay in step with the names read by DeliveryNoteListing.runQuery and
		// SalesDeliveryNoteRows, such as SERIE, DESGLOSAR, ARTSERIE and DETALLAR.
		params.bind ("SERIE", seriesCode);
		params.bind ("SERIE_NOM", seriesName);
		params.bind ("FECHAINI", dateFrom);
		params.bind ("FECHAFIN", dateTo);
		params.bind ("CLIENTE", clientCode);
		params.bind ("CLIENTE_NOM", clientName);
		params.bind ("REPRESENTANTE", agentCode);
		params.bind ("R.NOMBRE", agentName);
		params.bind ("RUTA", routeCode);
		params.bind ("RUTA_NOM", routeName);
		params.bind ("FORMAPAGO", paymentCode);
		params.bind ("FORMAPAGO_NOM", paymentName);
		params.bind ("PROYECTO", projectCode);
		params.bind ("PROYECTO_NOM", projectName);
		params.bind ("ATRANSPORTE", carrierCode);
		params.bind ("ATRANSPORTE_NOM", carrierName);
		params.bind ("PENDIENTES", statusSelector);
		params.bind ("FIRMADOS", signedSelector);
		params.bind ("ORDENALB", orderSelector);
		params.bind ("FACTURABLES", billableSelector);
		params.bind ("TPV", tpvSelector);
		// Check keys are read with getBoolean in runQuery and SalesDeliveryNoteRows, while the
		// selector keys above are read with getValue.
		params.bind ("DESGLOSAR", breakdownCheck);
		params.bind ("INVISIBLE", invisibleCheck);
		// ARTSERIE is not sent to the procedure; SalesDeliveryNoteRows reads it to add a series
		// column to each line.
		params.bind ("ARTSERIE", articleSeriesCheck);
		params.bind ("DETALLAR", detailCheck);
		params.bind ("RIESGODISP", riskCheck);
		
		// enlazadores
		addLookup(seriesCode, seriesName, "VENSERIES", "Serie");
		addLookup(routeCode, routeName, "CLIRUTAS", "Ruta");
		addLookup(projectCode, projectName, "PROYECTOS", "Proyecto");
		addLookup(paymentCode, paymentName, "FORMASPAGO", "Forma de pago");

		// Clients and agents go through Dictionaries.bind and carriers through CarrierLinker
		// instead of addLookup.
		Dictionaries.bind(this, clientCode, clientName, "CLIENTES", "Cliente");
		Dictionaries.bind(this, agentCode, agentName, "REPRESENTANTES", "Representante");
        Dictionaries.bind(this, agentCode, agentName, "REPRESENTANTES", "Representante");
		CarrierLinker.link (this, carrierCode, carrierName, "Agencia de transporte");
		
		// The defaults select Pendientes, Nº albarán and Sí for billable, and tick the line
		// breakdown.
		setDefault (statusSelector, true);
		setDefault (orderSelector, true);
		setDefault (billableSelector, true);
		setDefault (breakdownCheck, true);
	
	} // register



	private void buildLayout () {

		FormPanel filterLayout = new FormPanel();
		filterLayout.setBorder (new PanelBorder ());
		filterLayout.addRow ("Serie:", seriesCode, seriesName);
		filterLayout.addRow ("Fecha inicio:", dateFrom);
		// The end-date label is appended after the start-date row, and dateTo then gets its own
		// addRow call.
		filterLayout.append (" Fin:");
		filterLayout.addRow (dateTo);
		filterLayout.addRow ("Cliente:", clientCode, clientName);
		filterLayout.addRow ("Representante:", agentCode, agentName);
		filterLayout.addRow ("Ruta:", routeCode, routeName);
		filterLayout.addRow ("Forma de pago:", paymentCode, paymentName);
		filterLayout.addRow ("Proyecto:", projectCode, projectName);
		filterLayout.addRow ("Agencia:", carrierCode, carrierName);
		
		FormPanel checkLayout = new FormPanel();
		checkLayout.setBorder (new PanelBorder ());
		checkLayout.addRow (breakdownCheck);
		checkLayout.addRow (invisibleCheck);
		checkLayout.addRow (articleSeriesCheck);
		checkLayout.addRow (detailCheck);
	    checkLayout.addRow (riskCheck);

		BoxPanel comboLayout = new BoxPanel (false);
		comboLayout.add (statusSelector);
		comboLayout.add (signedSelector);
		comboLayout.add (orderSelector);
		comboLayout.add (billableSelector);
		comboLayout.add (tpvSelector);
		comboLayout.add (checkLayout, 1);
		
		JPanel cta = new JPanel (new BorderLayout ());
		cta.add (filterLayout, BorderLayout.NORTH);
		cta.add (comboLayout, BorderLayout.CENTER);
		cta.add (owner.createPanel (true), BorderLayout.SOUTH);
		
		TabbedPane deck = new TabbedPane ();
		deck.add ("Selección", cta);
		// The same typeSelector object is read by runQuery for the last two procedure arguments,
		// so choices made in this tab reach the query.
		deck.add ("Clasificación de clientes", owner.typeSelector);
		
		getContentPane ().add (deck);

	} // buildLayout



	@Override
	public void execute () throws ValidationException, EOFException,
		FileNotFoundException, InterruptedIOException, SocketException {

		// super.execute runs first. If it throws, apply is skipped, so the type selection is
		// applied only after the other params are accepted.
		super.execute ();
		owner.typeSelector.saveSettings ();
		
	} // confirm


	
} // class DeliveryNoteFilterPanel
