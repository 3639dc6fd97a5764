package app.sales;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.sql.SQLException;

/** Define un cuadro de diálogo para pedir los parámetros del informe.
  */
class MonthlyArticleSalesDialog extends ReportFrame
{	// Componentes de la clase
	/**
	 * The year field and the fields below are registered under the keys that the query, the writer
	 * and the pager read.
	 */
	private TextField year = new LookupField( 4);
	private TextField client, clientName;
	private TextField articulo, artName;
	private TextField familia, famName;
	private CheckBox cliDetDialog, ivaDialog;
	private CheckBox unitsDialog, salesDialog, averageDialog;

	// Referencias
	final MonthlyArticleSalesReport report;


	/** Crea una nueva instancia de la clase. */
	MonthlyArticleSalesDialog( MonthlyArticleSalesReport base)
	{	super( base);
		report = base;
		// Settings must already be set on the report, because the customer field width comes from
		// them.
		client = new LookupField( base.settings.getGeneralIntValue());
		clientName = new TextField( 40);
		articulo = new TextField( 15);
		artName = new TextField( 45);
		familia = new TextField( 10);
		famName = new TextField( 30);
		cliDetDialog = new CheckBox( "Detallar clientes");
		ivaDialog = new CheckBox( "Calcular importes brutos");
		unitsDialog = new CheckBox( "Unidades");
		salesDialog = new CheckBox( "Importe");
		averageDialog = new CheckBox( "Precio medio");
		setResizable( true);
		registerFields();
		buildLayout();
	} // constructor


	/** Registra los componentes del formulario. */
	private void registerFields()
	{	// Registra los campos de entrada
			DataRow wh = getParams();
			wh.bind( "ANYO", year);
			wh.bind( "CLIENTE", client);
			wh.bind( "ARTICULO", articulo);
			wh.bind( "FAMILIA", familia);
			// CLIENTES turns on grouping by customer. UNIDADES, IMPORTE and PRECIO choose which
			// lines or columns are printed for each period.
			wh.bind( "CLIENTES", cliDetDialog);
			wh.bind( "IMPBRUTOS", ivaDialog);
			wh.bind( "UNIDADES", unitsDialog);
			wh.bind( "IMPORTE", salesDialog);
			wh.bind( "PRECIO", averageDialog);

		// Registra los componentes auxiliares
			wh.bind( "CLI_NOM", clientName);
			wh.bind( "ART_NOM", artName);
			wh.bind( "FAM_NOM", famName);

		// Instala los valores predeterminados
			setDefault( year, report.settings.getGeneralParams().getDaysSinceOpening());
			Dictionaries.bind( this, client, clientName, "CLIENTES", "Cliente");
			addLookup( articulo, artName, "ARTICULOS", "Artículo");
			addLookup( familia, famName, "FAMILIAS", "Familia");
			// Units start checked so the default form passes accept, which refuses to run with no
			// units, amount or average price selected. The refusal is reported as an SQLException
			// carrying the message.
			setDefault( unitsDialog, true);
	} // registerFields


	/** Valida los datos antes de regenerar el informe. */
	@Override
	public void checkSelection() throws EOFException, FileNotFoundException,
		InterruptedIOException, SocketException, SQLException
	{	if (unitsDialog.isSelected() || salesDialog.isSelected()
			|| averageDialog.isSelected())
				super.checkSelection();
		else
			throw new SQLException(
				"Es necesario detallar al menos una de las opciones.");
	} // accept


	/** Añade los componentes del formulario. */
	private void buildLayout()
	{	// Prepara el cuadro de selección de datos
			FormPanel bp1 = new FormPanel();
			bp1.setBorder( new PanelBorder());
			bp1.addRow( "Año:", year);
			bp1.addRow( "Cliente:", client,
				clientName);
			bp1.addRow( "Artículo:", articulo,
				artName);
			bp1.addRow( "Familia:", familia,
				famName);
			bp1.addGap( 2);
			bp1.addRow( "", cliDetDialog);
			bp1.addRow( "", ivaDialog);
			bp1.addGap( 2);
			bp1.addRow( "Detallar:", unitsDialog, salesDialog);
			bp1.append( averageDialog);
			bp1.addGap( 2);
			bp1.addRow( "Destino:", report.createOptions( true));

		// Instala todo en un panel de pestañas
			TabbedPane master = new TabbedPane();
			master.addTab( "Datos", bp1);
			// The filter components belong to the report and are only shown here as tabs, so their
			// state is kept outside the data row.
			master.addTab( "Clasificación de clientes", report.cliTypeFilter);
			master.addTab( "Clasificación de artículos", report.artTypeFilter);
			getContentPane().add( master);
	} // buildLayout


	/** Permite la regeneración del análisis. */
	@Override
	public void reset()
		throws ValidationException,
			EOFException, FileNotFoundException,
			InterruptedIOException, SocketException
	{	super.reset();
		// The type filters are not part of the data row, so they are cleared here after the base
		// reset.
		report.cliTypeFilter.clear();
		report.artTypeFilter.clear();
	} // restart
} // MonthlyArticleSalesDialog
