/*
 * Prints one section of the VAT book, page by page, from a single query whose rows are of three
 * kinds: series headers (SERIE set), invoice records (NUMERO set) and rate summaries (BIM set).
 * The constructor reads the date range and heading text, lays out a table template once, and opens
 * the query. Each getPage call copies that template, prints the series heading, prints as many
 * records and summaries as fit, and advances the query past them. Running totals live in fields,
 * so they carry across pages within a series and are reset only when a new series header is read.
 */
package app.sales;

import bd4.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.sql.Connection;
import java.util.ArrayList;

import lib.util.XDate;

class VatBookPage extends ReportSection2
{	
	private SQLQuery query;
	private TableBuilder report;
	private XDate startDate;  
	private XDate endDate; 
	private ArrayList columnNames; // nombres de las columnas de 'report' 
	private String serie; // serie a listar, leída de la consulta

	private String description; 
	private String headerInfo; 
	
	/**
	 * True for received invoices when the company's IVA parameters report no isRequiv; the second
	 * amount block is then headed "IVA no deducible" instead of "Recargo de equivalencia".
	 */
	private boolean ivaNotDeductible;

	/**
	 * Running sums for the current series. They persist between getPage calls so a later page can
	 * print them as "Suma anterior", and loadHeader sets them to zero.
	 */
	private BigDecimal baseTotal;
	private BigDecimal surchargeBase;
	private BigDecimal vatTotal;
	private BigDecimal surchargeTotal;
	private BigDecimal grandTotal;
	final VatReport2 book;

	VatBookPage(VatReport2 book, Rectangle rectangle, Connection conn, DataRow params)
	{
		super(rectangle);
		this.book = book;
		startDate = params.getDate("FECHAINI");
		endDate = params.getDate("FECHAFIN");
		headerInfo = book.buildHeader(params);
		ivaNotDeductible = book.reportType.equals("IVASOP") && ! book.company.getIvaParams().isRequiv();
		buildLayout();
		query = book.createQuery2(conn,params);
	}


	/** Configura la tabla para su uso posterior -mediante buildPage()- por cada página.  */
	private void buildLayout()
    {
		DecimalFormatter fam10,fam09,fam08,fam02;

		boolean sop = book.reportType.equals("IVASOP");
		FontStyle fontTit = sop ? FontStyle.PURCHASES_TABLE : FontStyle.SALES_TABLE;
		FontStyle fontChars = sop ? FontStyle.PURCHASES_ID : FontStyle.SALES_ID; 

		DateFormatter fda08 = new DateFormatter(false);

		fam10 = new DecimalFormatter(12,2);
		fam09 = new DecimalFormatter(9,2);
		fam08 = new DecimalFormatter(8,2);
		fam02 = new DecimalFormatter(2,-1);
		
		report = new TableBuilder(getArea(),fontTit);
		Rectangle rect;

		TableBuilder tab = report;

		// The first group is the detail row, with one column per record field; purchase books add
		// the document date, subject type and document columns.
		tab.addColumn("NUMERO", new IntColumnFormat(6));
		tab.addGap();
		tab.addColumn("FECHAREG", fda08);
		tab.addGap();
		tab.addColumn("FECHAOPE","Operación", fda08);
		tab.addGap();
		if (sop)
		{  tab.addColumn("FECHADOC", fda08);
		   tab.addGap();
		   tab.addColumn("CONTIP", new TextFormat("W"));
		}

		tab.addColumn("CONCOD", new IntColumnFormat(book.company.getLevelLimit()));
		tab.addGap();
		tab.addColumn("NOMBRE");

		tab.addGap();
		tab.addColumn("DNICIF", fontChars, new TextFormat(20));
		tab.addGap();
		if (sop)
		{  tab.addColumn("DOCUMENTO", fontChars, new TextFormat(20));
		   tab.addGap();
		}
		tab.addColumn("IVABIM", fam09);
		tab.addGap();
		tab.addColumn("IVAPOR", fam02);
		tab.addGap();
		tab.addColumn("IVAIMP", fam08);
		tab.addGap();
		tab.addColumn("RECBIM", fam09);
		tab.addGap();
		tab.addColumn("RECPOR",fam02);
		tab.addGap();
		tab.addColumn("RECIMP",fam08);
		tab.addGap();
		tab.addColumn("TOTAL",fam09);
		// These names are captured before the other groups are added, so fillQueryParams fills
		// only the detail columns plus REFERENCIA, which is appended below.
		columnNames = tab.getColumns();

		tab.endGroup();
		// The reference line starts under NOMBRE, indented by two gaps, and the TEXTO heading
		// spans from the left edge up to the IVABIM column.
		rect = tab.getColumnBounds("NOMBRE");
		tab.moveTo(rect.x);
		tab.addGap();
		tab.addGap();
		tab.addColumn("REFERENCIA");
		tab.addGap();
		tab.setSpan(0, tab.getColumnBounds("IVABIM").x);
		columnNames.add("REFERENCIA");
		tab.addColumn("TEXTO", FontStyle.HEADER, -1);

		tab.endGroup();
		tab.addColumn("TIPOFAC", FontStyle.TITLE, -1, Alignment.RIGHT);

		tab.endGroup();
		// Heading columns reuse the bounds of detail columns: TTOTAL over TOTAL, IVA across IVABIM
		// to IVAIMP, RECARGO across RECBIM to RECIMP, and SUMA over the last text column before
		// the amounts.
		rect = tab.getColumnBounds("TOTAL");
		tab.addColumn("TTOTAL", rect.x, rect.width, Alignment.CENTER);

		rect = tab.getColumnBounds("IVABIM", "IVAIMP");
		tab.addColumn("IVA", rect.x, rect.width, Alignment.CENTER);
		
		rect = tab.getColumnBounds("RECBIM", "RECIMP");
		tab.addColumn("RECARGO", rect.x, rect.width, Alignment.CENTER);

		rect = tab.getColumnBounds(sop ? "DOCUMENTO" : "DNICIF"); 
		tab.addColumn("SUMA", rect.x, rect.width, Alignment.RIGHT);
		
		tab.endGroup();
		
		tab.addColumn("IVANUL", -1, Alignment.RIGHT);
		
		tab.endGroup();
		tab.moveTo(-1);
			
		// The last group holds the rate summary line that getPage prints after a series total.
		tab.addColumn("RESUMEN_BIM", fam10);
		tab.addGap();
		tab.addColumn("RESUMEN_AL", new TextFormat("al"));
		tab.addGap();
		tab.addColumn("RESUMEN_POR", fam02);
		tab.addGap();
		tab.addColumn("RESUMEN_NOM", new TextFormat(" % de Recargo de equivalencia "));
		tab.addGap();
		tab.addColumn("RESUMEN_IMP", fam10);

		tab.moveTo(-1);
		tab.endGroup();
	}
	
	
	private BigDecimal readAmount(String colName)
	{
		// A null amount counts as zero, because BigDecimal.add would throw on null.
		BigDecimal amount = query.getBigDecimal(colName);
		return amount == null ? Amounts.ZERO : amount;
	}
	
	
	/**
	 * Actualiza el campo 'description' y pone las variables con valor 0 dado que empieza una serie.
	 */
	private void loadHeader()
	{
		// Datos contenidos en cabecera
		String tipofac = query.getString("TIPOFAC"),
		 	 tiporeg = query.getString("TIPOREG"),
		 	 tipoper = query.getString("TIPOPER");
		 Boolean rebu = (Boolean)query.get("REBU"), // bienes usados
	 	     isp = (Boolean)query.get("ISP"); // inversión del sujeto pasivo
		 String inmue = query.getString("INMUEBLE"); // arrend / transm. de inmueb.
		 Boolean soportar = (Boolean)query.get("DUA");
		
		serie = query.getString("SERIE");  
		query.next(); // pasa al primer registro una vez leídos los datos de cabecera

		StringBuilder sb = new StringBuilder();
		// The description is built from the register, operation and invoice types. For example,
		// TIPOREG "C" and TIPOPER "X" with DUA false in an IVASOP book give "Facturas recibidas de
		// importación sin DUA". An unknown register type, or an unknown operation type in an
		// IVAREP book, throws AssertionError.
		if (tiporeg.equals("V")) sb.append("Facturas expedidas");
		else if (tiporeg.equals("C")) sb.append("Facturas recibidas");
		else if (tiporeg.equals("B")) sb.append("Bienes de inversión");
		else if (tiporeg.equals("I")) sb.append("Determinadas operaciones intracomunitarias");
		else throw new AssertionError(tiporeg);
		
		// REBU is used only in IVAREP books and ISP only in IVASOP books.
		if (book.reportType.equals("IVAREP"))
		{	if (tipoper.equals("N")) sb.append(" nacionales");
			else if (tipoper.equals("X")) sb.append(" de exportación");
			else if (tipoper.equals("I")) sb.append(" de entregas intracomunitarias");
			else throw new AssertionError(tipoper);
			if (rebu) 
				sb.append(" - Régimen especial de bienes usados");
		}
		else
		{	assert book.reportType.equals("IVASOP");
			if (tipoper.equals("N")) sb.append(" nacionales");
			else if (tipoper.equals("X"))
			{	sb.append(" de importación");
				if (! soportar) sb.append(" sin DUA");
			}
			else if (tipoper.equals("I"))
			{	assert tipoper.equals("I");
				sb.append(" de adquisiciones intracomunitarias");
			}
			if (isp) sb.append(" - Inversión del sujeto pasivo");
		}
		
		if ("A".equals(inmue)) sb.append(" - Arrendamiento de inmuebles");
		else if ("T".equals(inmue)) sb.append(" - Transmisión de inmuebles");
		

		// TIPOFAC "N" adds nothing; each other known code appends its own suffix.
		if (tipofac.equals("R")) sb.append(" - Rectificativas");
		else if (tipofac.equals("X")) sb.append(" - Rectificadas");
		else if (tipofac.equals("D")) sb.append(" - Diferidas");
		else if (tipofac.equals("T")) sb.append(" - Tickets"); 
		else assert tipofac.equals("N");
		
		description = sb.toString();
		baseTotal = Amounts.ZERO;
		vatTotal = Amounts.ZERO;
		grandTotal = Amounts.ZERO;
		surchargeTotal = Amounts.ZERO;
		surchargeBase = Amounts.ZERO; 
	}


	/** 
	 * Se ejecuta por cada página. 
	 */
	@Override
	public ReportPage getPage(int corr)
	{
		// Returns null when the query is already exhausted or when nothing was printed on the
		// page.
		ReportPage page = newPage();
		boolean existsIndivRecords = false,  // True si al menos marca un registro (no cabecera)
			   continuesSerie = false; // la serie continúa desde la página anterior

		boolean sop = book.reportType.equals("IVASOP");
		// Each page gets its own copy of the template built in buildLayout.
		TableBuilder tab = new TableBuilder(report);
		page.add(tab);

		// The current row decides how the page starts. A record (NUMERO set) means the series
		// continues with its carried totals. A series header loads a new description with zeroed
		// totals and moves past the header.
		if (! query.hasNext()) return null; // En caso de que no haya registros.... 

		// la página continúa una serie ya empezada o empieza una nueva
		if (query.get("NUMERO") != null) 
			continuesSerie = true;
		else if (query.get("SERIE") != null) 
			loadHeader();

		// The heading is printed on every page, continued ones included, from the series and
		// description kept in fields.
		tab.setValue("TEXTO", "Serie  " + serie);
		tab.newLine();
		
		tab.appendText("TEXTO", "Desde  " + startDate.getDMY()+"  ");
		tab.appendText("TEXTO", "Hasta  " + endDate.getDMY()+"  " + headerInfo);
		tab.setValue("TIPOFAC", description); 
		tab.newLine();
		tab.newLine();
		tab.underline("NUMERO","TOTAL");
		tab.setValue("IVA", "IVA");
		if (ivaNotDeductible)
			tab.setValue("RECARGO", "IVA no deducible" ); 
		else
			tab.setValue("RECARGO", "Recargo de equivalencia" );
			
		tab.underline("IVA","IVA");
		tab.underline("RECARGO","RECARGO");
		
		tab.appendText("NUMERO","\nNº");
		if (sop)
		{  tab.appendText("FECHAREG","\nRegistro");
		   tab.appendText("FECHAOPE","\nOperación");
		   tab.appendText("FECHADOC","\nFactura");
		   tab.appendText("CONTIP","\nT");
		}
		else
		{  tab.appendText("FECHAREG","\nFecha");
		   tab.appendText("FECHAOPE","\nOperación");
		}
		tab.appendText("CONCOD","\nCód.");
		tab.appendText("NOMBRE","\nSujeto pasivo");
		tab.appendText("DNICIF","\nNIF");
		if (sop)
			tab.appendText("DOCUMENTO","\nDocumento");
		tab.appendText("IVABIM","\nB.imponible");
		tab.appendText("IVAPOR","\n%");
		tab.appendText("IVAIMP","\nImporte");
		tab.appendText("RECBIM","\nB.imponible");
		tab.appendText("RECPOR","\n%");
		tab.appendText("RECIMP","\nImporte");
		tab.appendText("TTOTAL","Total\nfactura");
		tab.underline("NUMERO","TOTAL");

		// A continued series first repeats the totals carried from the previous page.
		if (continuesSerie)
		{	tab.setValue("SUMA", "Suma anterior:");
			tab.setValue("IVABIM", baseTotal);
			tab.setValue("IVAIMP", vatTotal);
			tab.setValue("RECBIM", surchargeBase);
			tab.setValue("RECIMP", surchargeTotal);
			tab.setValue("TOTAL", grandTotal);
			tab.newLine();
			tab.newLine();
		}
		

		// imprime los registros individuales, números y total, 
		// mientras hay registros que no sean de resumen ni de una nueva serie y quede espacio
		while (query.hasNext() && query.get("SERIE") == null && query.get("BIM") == null)
		{	// descarta quedarse sin suficiente espacio para la línea actual más dos de totales y la línea resumen
			// RESTO comes from the current row; with RESTO 2, for example, the record is printed
			// only if at least 5 lines remain.
			if (tab.remainingLines() < query.getInt("RESTO") + 3)  break;
			
			// Totals are added before the row is filled, so the closing sum already includes this
			// record.
			baseTotal = baseTotal.add(readAmount("IVABIM"));
			vatTotal = vatTotal.add(readAmount("IVAIMP"));
			surchargeBase = surchargeBase.add(readAmount("RECBIM"));
			surchargeTotal = surchargeTotal.add(readAmount("RECIMP"));
			grandTotal = grandTotal.add(readAmount("TOTAL"));

			// si se cumple, este campo "IVANUL" contendrá 'Registro anulado'
			if (query.getBoolean("IVANUL"))
				tab.setValue("IVANUL","Registro anulado");
			
			ReportJob.fillQueryParams(query, columnNames, tab); // este lee columnNames  y query
			existsIndivRecords = true; // existe al menos un registro no de cabecera
			query.next();
		}

		if (existsIndivRecords)
		{
			tab.newLine();
			boolean lastPage = true;
			// The series ends here when the query is exhausted or the next row is not a record,
			// and then prints "Total:"; otherwise it continues on the next page under "Suma y
			// sigue:".
			if (! query.hasNext() || query.get("NUMERO") == null)
			{	tab.underline("NUMERO","TOTAL");
				tab.setValue("SUMA", "Total:");
			}	
			else
			{	lastPage = false;
				tab.setValue("SUMA", "Suma y sigue:");
			}	
			tab.setValue("IVABIM", baseTotal);
			tab.setValue("IVAIMP", vatTotal);
			tab.setValue("RECBIM", surchargeBase);
			tab.setValue("RECIMP", surchargeTotal);
			tab.setValue("TOTAL", grandTotal);
			if (lastPage)
				tab.underline("NUMERO","TOTAL");
		}


		// lista los registros de resumen si queda espacio en esta página

		if (query.hasNext() && query.get("BIM") != null) 
		{
			// Summaries start only if more than RESTO + 2 lines remain (RESTO 1 needs at least 4).
			// Otherwise they all move to the next page, whose heading repeats the current series.
			if (tab.remainingLines() > query.getInt("RESTO") + 2)
			{	tab.newLine();
				tab.newLine(); // deja una línea en blanco
				while (query.hasNext() && query.get("BIM") != null)
				{	// descarta quedarse sin suficiente espacio para la línea actual y la línea resumen
					// Each further summary needs more than RESTO lines left.
					if (tab.remainingLines() <= query.getInt("RESTO")) break;

					tab.setValue("RESUMEN_BIM", query.get("BIM"));
					tab.setValue("RESUMEN_AL", "al");
					tab.setValue("RESUMEN_POR", query.get("POR"));
					tab.setValue("RESUMEN_NOM", query.get("NOMBRE"));
					tab.setValue("RESUMEN_IMP", query.get("IMP"));
					tab.underline("RESUMEN_BIM", "RESUMEN_IMP");
					tab.newLine();

					// Summary lines count as printed content, so a page holding only summaries is
					// still returned.
					existsIndivRecords = true;
					query.next();
				}
			}
		}


		return existsIndivRecords ? page : null; // hay líneas impresas en la página?
	}

}
