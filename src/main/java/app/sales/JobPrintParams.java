/*
 * Builds the print-options window for a job. The session state holds the job key plus the format
 * and copy count. A lookup on FORTRABAJOS fills in the format name, the printer destination and
 * the copies. applyParams loads a job key and opens the window.
 */
package app.sales;

import lib.util.ValueSource;
import lib.util.ValueHolder;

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
		// The printer destination is set as the default before the form and its destination
		// controls are built.
		owner.setDestination("Impresora");
		initComponents();
		applyDependencies();
	}

	private void initComponents()
	{
		DataRow prm = getSessionState();
		// These three key columns have no field on the form; only applyParams fills them.
		prm.addColumn("ANYO");
		prm.addColumn("DEPARTAMENTO");
		prm.addColumn("NUMERO");
		prm.bind("FORMATO", formatoField);
		prm.bind("NUMCOPIAS", copiasField);
		DataRow map = new DataRow();
		map.bind("CODIGO", formatoField);
		map.bind("NOMBRE", nombreField);
		map.bind("IMPRESORA", owner.createDestinationAccessor());
		map.bind("NUMCOPIAS", new ValueHolder(copiasField));
		showQuestion("CODIGO", map, "FORTRABAJOS", "Formato");
		// A copy count of 0 does not pass the check in JobPrintDefinition.execute, so a positive
		// count must come from the user or from the format lookup.
		setDefaultValue(formatoField, 1);
		setDefaultValue(copiasField, 0);
		registerObject((ValueSource)formatoField);
		registerObject((ValueSource)copiasField);
	}

	private void applyDependencies()
	{
		FormPanel form = new FormPanel();
		form.setBorder(new PanelBorder());
		form.addRow("Nº copias:", copiasField);
		form.addRow("Formato:", formatoField, nombreField);
		form.addRow("Destino:", owner.getDestinationOptions());
		getContentPane().add(form);
	}

	void applyParams(DataRow params)
	{
		// Overwrites only the job key in the session state; format and copies keep whatever values
		// they already had.
		getSessionState().set("ANYO", params.getValue("ANYO"));
		getSessionState().set("DEPARTAMENTO", params.getValue("DEPARTAMENTO"));
		getSessionState().set("NUMERO", params.getValue("NUMERO"));
		super.open();
	}
}
