package app.sales;

import java.awt.FlowLayout;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import lib.util.XArray;

/** Definición de parámetros para clientes.
  */
public class CustomerSettings extends ParamsSection
{	// Componentes de la clase
	/**
	 * The tariff check is enabled only while the section's active check is selected, as set by the
	 * listener in the constructor.
	 */
	private CheckBox tariffOneCheck;
	private TypeFilter deliveryNoteSeries, departmentSeries, invoiceSeries;


	/** Crea la clase. */
	public CustomerSettings( AppContext2 ctx, ManagementParams settings)
	{	super( ctx, settings, "CLIENTES");

		// Especificación de albaranes
			tariffOneCheck = new CheckBox( "Según tarifa 1");
			deliveryNoteSeries = new TypeFilter(
				ctx, "Series de albaranes\n", 2,
				15, "Incluir", "Excluir");
			deliveryNoteSeries.setTable("VENSERIES");

		// Otras clasificaciones
			departmentSeries = new TypeFilter(
				ctx, "Departamentos\n", 2,
				15, "Incluir", "Excluir");
			departmentSeries.setTable("DEPARTAMENTOS");

		// Series de IVA
			invoiceSeries = new TypeFilter(
				ctx, "Series de facturas\n", 2,
				15, "Incluir", "Excluir");
			invoiceSeries.setTable("IVASREP");

		// Añade los detectores de evento
			optionCheck.addChangeListener( event ->
			{
				boolean enabled = optionCheck.isSelected();
				tariffOneCheck.setEnabled(enabled);
				// Clearing the check on deactivation keeps a disabled check from still storing and
				// filtering with a selected value.
				if (!enabled) tariffOneCheck.setSelected(false);
			});

		// Registra los componentes de datos
			StoredOptions nb = new StoredOptions( this, "INFVENCLI");
			// Each filter is stored under two keys. The _BIT key holds its include or exclude mode
			// and the plain key holds its list of codes.
			nb.register( "ALBSERIES_BIT", deliveryNoteSeries.getModeControl());
			nb.register( "ALBSERIES", deliveryNoteSeries.getListControl());
			nb.register( "DEPARTAMENTOS_BIT", departmentSeries.getModeControl());
			nb.register( "DEPARTAMENTOS", departmentSeries.getListControl());
			nb.register( "FACSERIES_BIT", invoiceSeries.getModeControl());
			nb.register( "FACSERIES", invoiceSeries.getListControl());
			nb.register( "PVENTA1", tariffOneCheck);
	} // constructor


	// Guarda los parámetros
	@Override
	protected void addParameters( XArray params, DataRow wh)
	{	params.add( deliveryNoteSeries.getMode());
		// Parameters are positional. For each filter the mode goes before its codes, in the same
		// sequence as the bindings, and the tariff flag goes last.
		params.add( deliveryNoteSeries.getSelection());
		params.add( departmentSeries.getMode());
		params.add( departmentSeries.getSelection());
		params.add( invoiceSeries.getMode());
		params.add( invoiceSeries.getSelection());
		params.add( tariffOneCheck.isSelected());
	} // addParams


	// Añade la pestaña de series y departamentos
	@Override
	protected void addTabs( TabbedPane master)
	{	// Prepara el panel general
			BoxPanel bp1 = new BoxPanel( false);
			bp1.add( deliveryNoteSeries, 1);
			bp1.add( departmentSeries, 1);
			bp1.add( invoiceSeries, 1);

		// Crea el componente final
			master.addTab( "Series y dptos.", bp1);
	} // addTabs


	// Limpia los datos de entrada
	@Override
	protected void refreshFilters()
	{	super.refreshFilters();
		deliveryNoteSeries.clear();
		departmentSeries.clear();
		invoiceSeries.clear();
	} // clearInput


	// Encola los filtros
	@Override
	protected void describeFilters( FilterList filters, DataRow wh)
	{	filters.addFilter( deliveryNoteSeries, "series de albarán");
		filters.addFilter( departmentSeries, "departamentos");
		filters.addFilter( invoiceSeries, "series de facturación");
		// The tariff line appears in the filter summary only while the check is selected.
		if (tariffOneCheck.isSelected())
			filters.addText( "Valoración de artículos", "según la tarifa 1");
	} // addFilters


	// Interface visual
	@Override
	protected JComponent createOptionsPanel()
	{	JPanel bp1 = new JPanel( new FlowLayout( 0, 0, 0));
		// FlowLayout(0, 0, 0) is centred with no gaps, so the blank label is the only space
		// between both checks.
		bp1.add( optionCheck);
		bp1.add( new JLabel(" "));
		bp1.add( tariffOneCheck);
		return bp1;
	} // createHeader
} // CustomerSettings
