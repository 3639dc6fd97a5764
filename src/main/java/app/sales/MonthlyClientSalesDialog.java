package app.sales;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.net.SocketException;

/** Define un cuadro de diálogo con opciones de definición del informe.
  */
class MonthlyClientSalesDialog extends ReportFrame
{	// Componentes de la clase
	private TextField year = new LookupField( 4);
	private TextField client, clientName;
	private CheckBox ivaDialog;

	// Referencias
	final MonthlyClientSalesReport report;


	/** Crea una nueva instancia de la clase. */
	MonthlyClientSalesDialog( MonthlyClientSalesReport base)
	{	super( base);
		report = base;
		// The customer field width comes from the report settings, which must be set before this
		// dialog is built.
		client = new LookupField( base.settings.getLevelLimit());
		clientName = new TextField( 40);
		ivaDialog = new CheckBox( "Calcular importes brutos");
		setResizable( true);
		registerFields();
		buildLayout();
	} // constructor


	/** Registra los componentes del formulario. */
	private void registerFields()
	{	// Registra los campos de entrada
			DataRow wh = getParams();
			// createQuery reads ANYO, CLIENTE and IMPBRUTOS, and the writer reads ANYO for its
			// year headers.
			wh.bind( "ANYO", year);
			wh.bind( "CLIENTE", client);
			wh.bind( "IMPBRUTOS", ivaDialog);

		// Registra los componentes auxiliares
			wh.bind( "CLI_NOM", clientName);

		// Instala los valores predeterminados
			setDefault( year, report.settings.getDaysSinceOpening());
			Dictionaries.bind( this, client, clientName, "CLIENTES", "Cliente");
	} // registerFields


	/** Añade los componentes del formulario. */
	private void buildLayout()
	{	// Prepara el cuadro de selección de datos
			FormPanel bp1 = new FormPanel();
			bp1.setBorder( new PanelBorder());
			bp1.addRow( "Año:", year);
			bp1.addRow( "Cliente:", client,
				clientName);
			bp1.addGap( 2);
			bp1.addRow( "", ivaDialog);
			bp1.addGap( 2);
			bp1.addRow( "Destino:", report.createOptions( true));

		// Instala todo en un panel con pestañas
			TabbedPane master = new TabbedPane();
			master.addTab( "Datos", bp1);
			// The type filter belongs to the report and is only shown here as a tab.
			master.addTab( "Clasificación de clientes", report.cliTypeFilter);
			getContentPane().add( master);
	} // buildLayout


	/** Permite la regeneración del análisis. */
	@Override
	public void reset()
		throws ValidationException,
			EOFException, FileNotFoundException,
			InterruptedIOException, SocketException
	{	super.reset();
		// The filter is not part of the data row, so it is cleared here after the base reset.
		report.cliTypeFilter.clear();
	} // restart
} // MonthlyClientSalesDialog
