package app.sales;

import lib.util.Bindable;
import lib.util.FieldBinding;

class JobPrintParams extends ReportWindow
{
	private TextField formatoField = new LookupField(2);
	private TextField nombreField = new TextField(40);
	private TextField copiasField = new LookupField(2);
	final JobPrintDefinition owner;

	JobPrintParams(JobPrintDefinition owner)
	{
		super(owner);
		this.owner = owner;
		// The destination defaults to the printer.
		owner.setDestination("Impresora");
		initComponents();
		applyDependencies();
	}

	private void initComponents()
	{
		DataRow prm = getParams();
		// These keys identify the job. applyParams fills them from the caller's row before the
		// window opens.
		prm.addKey("ANYO");
		prm.addKey("DEPARTAMENTO");
		prm.addKey("NUMERO");
		prm.put("FORMATO", formatoField);
		prm.put("NUMCOPIAS", copiasField);
		DataRow map = new DataRow();
		map.put("CODIGO", formatoField);
		map.put("NOMBRE", nombreField);
		// Choosing a format also fills the printer field and the copies field from that format
		// row.
		map.put("IMPRESORA", owner.getPrinterField());
		map.put("NUMCOPIAS", new FieldBinding(copiasField));
		addTableLookup("CODIGO", map, "FORTRABAJOS", "Formato");
		setDefault(formatoField, 1);
		// Copies default to 0, which execute treats as missing, so a real count must come from the
		// format lookup or the user.
		setDefault(copiasField, 0);
		register((Bindable)formatoField);
		register((Bindable)copiasField);
	}

	private void applyDependencies()
	{
		FormPanel form = new FormPanel();
		form.setBorder(new PanelBorder());
		form.addField("Nº copias:", copiasField);
		form.addRow("Formato:", formatoField, nombreField);
		form.addField("Destino:", owner.getDestinationChooser());
		getContentPane().add(form);
	}

	/**
	 * Copies the job identity into this window's parameters and then opens the window.
	 */
	void applyParams(DataRow params)
	{
		getParams().put("ANYO", params.getValue("ANYO"));
		getParams().put("DEPARTAMENTO", params.getValue("DEPARTAMENTO"));
		getParams().put("NUMERO", params.getValue("NUMERO"));
		super.open();
	}
}
