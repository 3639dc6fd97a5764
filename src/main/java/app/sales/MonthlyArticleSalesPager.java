package app.sales;

import bd4.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;

import lib.util.XDate;

/** Genera un listado de salida para pantalla o impresora.
  */
class MonthlyArticleSalesPager extends ReportSection2
{	// Variables y constantes de la clase
	private SQLQuery query;
	private TableBuilder table;
	private ArrayList headerRow;
	private FilterList descriptionLines = new FilterList();
	private boolean cliDetail, unitsDetail, salesDetail, averageDetail;
	/**
	 * Marks that the grand total is already printed, so later pages do not repeat it.
	 */
	private boolean backTotal;
	/**
	 * Lines one article needs: one for its name plus one per selected detail. Example: units and
	 * average price give 3.
	 */
	private int columns = 1;
	private Integer codCliente;
	private String nomCliente;
	/**
	 * Accumulators for periods 0..13, indexed like the column suffixes: 0 is the previous year,
	 * 1..12 the months and 13 the chosen year. With customer detail they restart for each
	 * customer; otherwise they hold the grand total.
	 */
	private BigDecimal unidades[] = new BigDecimal[14];
	private BigDecimal importes[] = new BigDecimal[14];

	// Referencias
	final MonthlyArticleSalesReport report;


	/** Crea la clase. */
	MonthlyArticleSalesPager( MonthlyArticleSalesReport report,
		java.awt.Rectangle bounds, Connection cn, DataRow wh)
	{	// Llama al constructor de la clase
			super( bounds);
			this.report = report;

		// Inicialización de variables
			Arrays.fill( unidades, Amounts.ZERO);
			Arrays.fill( importes, Amounts.ZERO);
			cliDetail = wh.getBoolean( "CLIENTES");
			unitsDetail = wh.getBoolean( "UNIDADES");
			salesDetail = wh.getBoolean( "IMPORTE");
			averageDetail = wh.getBoolean( "PRECIO");

		// Prepara la cabecera
			if (unitsDetail) columns++;
			if (salesDetail) columns++;
			if (averageDetail) columns++;
			buildHeader( wh);

		// Carga los datos iniciales
			loadDescriptions( wh);
			query = report.runCustomerQuery( cn, wh);
	} // constructor


	/** Genera la cabecera de la tabla. */
	private void buildHeader( DataRow wh)
	{	// Prepara las variables necesarias
			TextFormat dc = new TextFormat( "Precio Medio:");
			DecimalFormatter mf = new DecimalFormatter( 7);
			DecimalFormatter tf = new DecimalFormatter( 8);

		// Prepara la estructura con los encabezados
			table = new TableBuilder( getArea(), FontStyle.BODY);
			table.addGap( -1);
			table.addColumn( "TITULO", FontStyle.LABEL, dc, Alignment.RIGHT);
			for (int i=1; i<=12; i++)
			{	table.addGap( 4);
				// Months are numbered 1..12 here, while XDate.getMes takes 0..11.
				table.addColumn( "MES" + i, XDate.getMes( i-1), mf);
			} // for
			table.addGap();
			table.addColumn( "MES13", wh.getValue( "ANYO").toString(), tf);
			table.addGap();
			// Column order is MES1..MES12, MES13, MES0, so writeCells("MES1", "MES0") spans the
			// row from the first column to the last.
			table.addColumn( "MES0", Integer.toString( wh.getInt("ANYO") - 1), tf);
			table.addGap( -1);
			headerRow = table.getColumns();
			table.endGroup();

		// Prepara la cabecera del cliente, si la hubiere
			if (cliDetail)
			{	table.addGap( table.getColumnBounds( "MES1").x);
				table.addColumn( "CLIENTE", FontStyle.GROUP);
				table.endGroup();
			} // if

		// Prepara la cabecera del artículo
			table.addGap( table.getColumnBounds( "MES1").x);
			table.addColumn( "ARTICULO", FontStyle.SUBGROUP);
			table.endGroup();
			table.addGap( table.getColumnBounds( "TITULO").x);
			table.addColumn( "TEXTO", FontStyle.NOTE);
			table.endGroup();
	} // buildHeader


	/** Crea las líneas de descripción.
	  */
	private void loadDescriptions( DataRow wh)
	{	// Añade los componentes principales
			descriptionLines.addCode( "Cliente", wh.getValue( "CLIENTE"), wh.getValue( "CLI_NOM"));
			descriptionLines.addCode( "Artículo", wh.getValue( "ARTICULO"), wh.getValue( "ART_NOM"));
			descriptionLines.addCode( "Familia", wh.getValue( "FAMILIA"), wh.getValue( "FAM_NOM"));

		// Añade los parámetros
			if (wh.getBoolean( "IMPBRUTOS")) descriptionLines.addText( "", "Importes brutos");
			descriptionLines.addFilter( report.cliTypeFilter, "clientes");
			descriptionLines.addFilter( report.artTypeFilter, "artículos");
			descriptionLines.close();
	} // loadDescriptions


	/** Genera el encabezado para el siguiente cliente. */
	private void writeClientHeader( TableBuilder table)
	{	// Escribe y calcula los encabezados comunes
			while (! descriptionLines.isEmpty())
				{ table.setValue( "TEXTO", descriptionLines.nextLine()); table.newLine(); }

		// Escribe el encabezado del cliente, si se diferencian grupos de clientes
			if (cliDetail)
			{	if (codCliente == null && query.hasNext())
				{	codCliente = query.getInteger( "CLIENTE");
					nomCliente = query.getString( "NOMBRE");
					Arrays.fill( unidades, Amounts.ZERO);
					Arrays.fill( importes, Amounts.ZERO);
				} // if
				table.setValue( "CLIENTE", codCliente + " : " + nomCliente);
				table.newLine();
			}  // if

		// Genera la cabecera de la tabla
			table.printHeaders( headerRow);
	} // writeClientHeader


	/** Escribe una línea de totales. */
	private void writeTotalRow( TableBuilder table, String titulo, BigDecimal importes[])
	{	table.setValue( "TITULO", titulo);
		// The parameter shadows the field, so the same method prints either units or amounts.
		for (int i=0; i<importes.length; i++)
			table.setValue( "MES" + i, importes[i]);
		table.newLine( "MES1", "MES0");
	} // writeTotalRow


	/** Escribe el resumen por cliente o el total general. */
	private void writeTotals( TableBuilder table)
	{	// Sal si los totales del cliente ya se escribieron
			// codCliente is null once a customer's totals are printed, so a second call for that
			// customer writes nothing.
			if (cliDetail && codCliente == null) return;

		// Escribe el encabezado
			if (cliDetail)
			{	codCliente = null;
				table.setValue( "ARTICULO", "Total Cliente");
			} // if
			else
			{	if (backTotal) return;
				table.setValue( "ARTICULO", "Total General");
			} // if else
			table.newLine();

		// Escribe los totales
			if (unitsDetail) writeTotalRow( table, "Unidades:", unidades);
			if (salesDetail) writeTotalRow( table, "Importe:", importes);

		// Calcula el precio medio
			if (averageDetail)
			{	table.setValue( "TITULO", "Precio Medio:");
				int escala = report.settings.getQuantityScaleV();
				for (int i=0; i<unidades.length; i++)
					table.setValue( "MES" + i, report.safeDivide( importes[i], unidades[i], escala));
				table.newLine( "MES1", "MES0");
			} // if
	} // writeTotals


	/** Escribe una línea del resumen de movimientos. */
	private void writeSummaryRow( TableBuilder table, String titulo,
		String prefix, BigDecimal importes[])
	{	BigDecimal acumulado;
		table.setValue( "TITULO", titulo);
		for (int i=0; i<14; i++)
		{	acumulado = query.getBigDecimal( prefix + i);
			table.setValue( "MES" + i, acumulado);
			// Besides printing, each detail line adds into the accumulators passed in, which feed
			// writeTotals.
			importes[i] = importes[i].add( acumulado);
		} // for
		table.newLine( "MES1", "MES0");
	} // writeSummaryRow


	/** Escribe el detalle por artículo. */
	private void writeDetailRow( TableBuilder table)
	{	// Escribe las cantidades mensuales
			table.setValue( "ARTICULO", query.get( "ARTICULO") + " : " + query.get( "DESCRIP"));
			table.newLine();
		if (unitsDetail) writeSummaryRow( table, "Unidades:", "UNI", unidades);
		if (salesDetail) writeSummaryRow( table, "Importe:", "IMP", importes);

		// Calcula el precio medio
			if (averageDetail)
			{	table.setValue( "TITULO", "Precio Medio:");
				// Detail lines use the row's ESCALAV scale, while totals use the price scale from
				// the settings.
				int escala = query.getInt( "ESCALAV");
				for (int i=0; i<unidades.length; i++)
				{	BigDecimal imp = query.getBigDecimal( "IMP" + i);
					BigDecimal uni = query.getBigDecimal( "UNI" + i);
					table.setValue( "MES" + i, report.safeDivide( imp, uni, escala));
				} // for
				table.newLine( "MES1", "MES0");
			} // if
	} // writeDetailRow


	/** Escribe una página de datos. */
	@Override
	public ReportPage getPage(int pageNum)
	{	// Inicia la página
			ReportPage rp = newPage();

		// Crea la tabla
			TableBuilder table = new TableBuilder( this.table);
			// Each page works on a copy of the template table built in buildHeader.
			writeClientHeader( table);
			// Free lines after the header, compared at the end to tell whether the page received
			// anything.
			int rows = table.remainingLines();
			rp.add( table);
		
		// Escribe los datos
			while (query.hasNext() && table.remainingLines() >= columns)
			{	// Finaliza el cliente si lo hay
					// A change of customer closes the current one and ends the page, so each
					// customer begins on a new page.
					if (cliDetail && ! codCliente.equals( query.get( "CLIENTE")))
					{	writeTotals( table);
						break;
					} // if

				// Escribe los datos habituales
					writeDetailRow( table);
				query.next();
			} // while

		// Finaliza el informe
			if (! query.hasNext() && table.remainingLines() >= columns)
			{	writeTotals( table);
				backTotal = true;
			} // if
			// Returns null when nothing was written below the header, as on the call after the
			// grand total is printed.
			return rows <= table.remainingLines()? null: rp;
	} // createPage
} // MonthlyArticleSalesPager
