/*
 * Builds the options window for the VAT invoice registry. It fills the registry and ordering
 * choices, lays out the form, and binds each field to a key in the frame's parameter row. Changing
 * the registry type rewrites the title. Changing the ordering refreshes the label with text the
 * owning dialog derives from the current parameters.
 */
package app.sales;

import java.awt.BorderLayout;

import javax.swing.event.ChangeListener;

import lib.util.XDate;

class RegistryOptionsPanel extends ReportFrame
{	private TextField title = new TextField(55);
	private DateField reportDate = new DateField();
	
	private LookupField pageStart = new LookupField(5); // Página de inicio (normalmente 1)
	private LookupField leftMargin = new LookupField(3);
	
	private DateField startDate = new DateField();
	private DateField endDate = new DateField();
	
	private Label registryLabel = new Label("(registro)");

	private ComboBox registryType			   = new ComboBox(false);
	private ComboBox orderType = new ComboBox(false);         // FECHAREG o FECHAOPE (fecha de operación)
	final VatReportDialog2 owner;

	RegistryOptionsPanel(VatReportDialog2 owner)
	{
		super(owner);
		this.owner = owner;
		registryType.clear();
		registryType.addOption("Facturas expedidas");
		registryType.addOption("Facturas recibidas");
		// Rewrites the title from the chosen option, e.g. "Facturas recibidas" gives "Registro de
		// facturas recibidas"; this replaces any title typed by the user.
		registryType.addChangeListener((ChangeListener)event ->
		   {
			String type = (String)registryType.getObject();
			title.setObject("Registro de "+type.toLowerCase());
		   });
		orderType.clear();
		orderType.addOption("Fecha de registro","FECHAREG");
		orderType.addOption("Fecha de operación","FECHAOPE");
		orderType.addChangeListener((ChangeListener)event ->
		   {
			registryLabel.setText(owner.getRegistryInfo(getParams())); 
		   });
		buildPanels();
		loadParams();
	}

	/**
	 * Construye dos paneles etiquetados con las
	 * diferentes opciones que ofrece el programa.
	 */
	private void buildPanels()
	{	FormPanel upPanel = new FormPanel();
		upPanel.setBorder(new PanelBorder());
		upPanel.addRow("Registro:", registryType);
		upPanel.addGap(4);
		upPanel.addRow("Fecha inicio:", startDate);
		upPanel.addRow(" Fin:", endDate);
		upPanel.addRow(registryLabel);
		upPanel.addGap(4);
		upPanel.addRow("Ordenación:", orderType);
		
		FormPanel downPanel = new FormPanel();
		downPanel.setBorder(new PanelBorder("Opciones de página"));
		downPanel.addRow("Título:",title);
		downPanel.addRow("Fecha:",reportDate,"  Página inicio:");
		downPanel.addRow(pageStart);
		downPanel.addRow("Margen:", leftMargin,"milímetros a la izquierda");
		
		getContentPane().add(upPanel,BorderLayout.NORTH);
		getContentPane().add(downPanel,BorderLayout.CENTER);
		// The bottom section comes from the owning dialog's createPanel.
		getContentPane().add(owner.createPanel(true),BorderLayout.SOUTH);
	}

	private void loadParams()
	{	DataRow params = getParams();

		// The bound keys are the ones the report code reads back, for example FECHAINI and
		// FECHAFIN for the VAT book's date range.
		params.bind("FECHAINI", startDate);
		params.bind("FECHAFIN", endDate);
		params.bind("ORDEN", orderType);

		params.bind("REGISTRO", registryType);
		params.bind("TITULO", title);
		params.bind("FECHAINF", reportDate);
		params.bind("PAGINI", pageStart);
		params.bind("MARGENIZQ", leftMargin);

		// título inicial según el primer tipo de registro
		setDefault(title,"Registro de " + "Facturas expedidas".toLowerCase());
		setLabel(title,"Título");
		
		setDefault(reportDate,XDate.CURRENT);
		setDefault(pageStart, 1);
		// The left margin defaults to the company's getCounter value.
		setDefault(leftMargin,owner.company.getCounter());

		setInitialFocus(title);
		// The date range is initialised last, once every field is bound.
		VatReport2.initDateRange(this,startDate,endDate);
	}
}
