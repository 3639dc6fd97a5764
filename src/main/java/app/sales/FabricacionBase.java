/*
 * Frame for manufacturing records. It owns a FabricacionForm, the two line windows shown as the
 * finished-article and raw-material tabs, and a LinesController, and it supplies two list
 * definitions over FABRICACION. When init is true, construction stores the params and runs
 * initialize, which creates the forms and then builds the header form's layout. A subclass can
 * pass init false and override the create methods to supply its own forms.
 */
package app.sales;

import java.util.function.Function;

public class FabricacionBase extends BaseFrame {

	AccountingParams empresa;
	protected ManagementParams params;
	protected FabricacionForm fabricacionForm;
	protected FinishingEntryWindow desgloseForm;
	protected FinishingExitWindow consumoForm;
	LinesController helper;

	public  FabricacionBase(AppContext2 context, ManagementParams params) {
		this(context, params, true);
	}

	/**
	 * With init false nothing is created, so the caller must call initialize itself before the
	 * frame is used.
	 */
	public FabricacionBase(AppContext2 context, ManagementParams params, boolean init) {
		super(context);
		setResizable(true);
		this.empresa = params.getGeneralParams();
		this.params = params;
		if (init) initialize();
	}

	protected void initialize()
	{
		createForms();
		fabricacionForm.buildLayout();
	}

	protected void createForms()
	{
		// Order matters: LinesController receives fabricacionForm, and buildLayout later reads
		// desgloseForm, consumoForm and helper through parent, so all four must exist before
		// initialize calls buildLayout.
		fabricacionForm = createFabricacionForm();
		desgloseForm = createDesgloseForm();
		consumoForm = createConsumoForm();
		helper = new LinesController(this, fabricacionForm);
	}

	public static TableDefinition createList(AppContext2 context) {
		TableDefinition table = new TableDefinition(context, "Fabricaci\u00f3n", "FABRICACION", "ANYO,SERIE,NUMERO");
		table.addColumn("ANYO", "A\u00f1o", 4, "ANYO,SERIE,NUMERO");
		table.addColumn("SERIE", "S", 2, "ANYO,SERIE,NUMERO");
		table.addColumn("NUMERO", " N\u00famero ", 6, "ANYO,SERIE,NUMERO");
		table.addColumn("FECHA", "Fecha", "FECHA,ANYO,SERIE,NUMERO");
		table.addHiddenColumn("SITUACION");
		// "0" shows Estudio, "1" En curso and "2" Finalizada; any other value, null included,
		// shows "?".
		table.addComputedColumn("Situaci\u00f3n", 10, (Function<DataRow, Object>) r -> {
			String s = r.getString("SITUACION");
			if ("0".equals(s)) return "Estudio";
			if ("1".equals(s)) return "En curso";
			if ("2".equals(s)) return "Finalizada";
			return "?";
		});
		table.addColumn("FECHAFIN", "Fecha fin.");
		table.addLink("SERIE", "CODIGO", context.getTableDefinition("FABSERIES"));
		return table;
	}

	public static TableDefinition createPorSituacion(AppContext2 context)
	{
		return new FabricacionesPorSituacion(context);
	}

	protected FabricacionForm createFabricacionForm()
	{
		return new FabricacionForm(this, true);
	}

	protected FinishingEntryWindow createDesgloseForm()
	{
		return new FinishingEntryWindow(this, true);
	}

	protected FinishingExitWindow createConsumoForm()
	{
		return new FinishingExitWindow(this, true);
	}

}
