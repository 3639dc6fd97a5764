/*
 * Builds a supplier purchase order report from the database and hands it out one page at a time.
 * The constructor runs a fixed sequence: it loads the order header, then the layout template, then
 * the order lines. It pre-formats every body row into the rows buffer, inserting page padding and
 * carry-forward total lines as it goes. It then computes the page count. After that, getPage
 * renders pages on demand by walking rows and footerRows with the rowIndex and footerIndex
 * cursors. The phase and pageCount fields track the page within the current copy and which copy is
 * being printed. getPage returns null once all rows and all extra copies have been emitted.
 */
package app.sales;

import bd4.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;

import lib.util.TextUtil;
import lib.util.XArray;
import lib.util.XDate;
import lib.util.XMap;

/**
 * Informe de pedidos a proveedor.
 */
class PurchaseOrderReport extends ReportSection2 {
	/** Código del proveedor. */
	private Integer providerId;
	/** Fecha del pedido. */
	private XDate orderDate;
	/** Fecha de servicio del pedido. */
	private XDate serviceDate;
	/** Total de unidades; null si no se muestra. */
	private BigDecimal unitsTotal;
	/** Base imponible por tipo de IVA. */
	private BigDecimal[] vatBases = new BigDecimal[6];
	/** Número del pedido con la forma anyo-serie.numero. */
	private String orderTitle;
	/** Símbolo de la moneda. */
	private String currencySymbol;
	/** Nombre fiscal de la dirección de envío. */
	private String supplierName;
	/** Nombre comercial de la dirección de envío. */
	private String supplierTradeName;
	/** Domicilio de envío, línea 1. */
	private String supplierAddress;
	/** Domicilio de envío, línea 2. */
	private String supplierAddress2;
	/** Código postal de envío. */
	private String supplierPostalCode;
	/** Población de envío. */
	private String supplierCity;
	/** Provincia de envío. */
	private String supplierProvince;
	/** País de envío. */
	private String supplierCountry;
	/** Nombre fiscal del contacto del proveedor. */
	private String contactName;
	/** Nombre comercial del contacto del proveedor. */
	private String contactTradeName;
	/** Dirección de contacto 1. */
	private String contactAddress;
	/** Dirección de contacto 2. */
	private String contactAddress2;
	/** Código postal de contacto. */
	private String contactPostalCode;
	/** Ciudad de contacto. */
	private String contactCity;
	/** Provincia de contacto. */
	private String contactProvince;
	/** País de contacto. */
	private String contactCountry;
	/** Teléfono de contacto. */
	private String contactPhone;
	/** Fax de contacto. */
	private String contactFax;
	/** Observaciones del pedido. */
	private String observations;
	/** Buffer de líneas ya formateadas, pendientes de emitir. */
	private XArray rows = new XArray();
	/** Líneas del texto de pie, pendientes de emitir. */
	private XArray footerRows = new XArray();
	/** Banda activa de la página en curso. */
	private TableBuilder currentBand;
	/** Número de copias pedidas. */
	private int copies;
	/** Número de copias adicionales empezadas. */
	private int pageCount;
	/** Índice de fila por la que va el listado principal. */
	private int rowIndex;
	/** Índice por el que va el texto de pie. */
	private int footerIndex;
	/** Página dentro de la copia en curso. */
	private int phase;
	/** Número total de páginas de cada copia. */
	private int totalPages;
	/** Indica si se deben mostrar precios e importes. */
	private boolean showPrices;
	/**
	 * Shared state between this report and its two ReportSection layouts: VAT flags and rates,
	 * header field values, the row factory and page-number holders that are written here during
	 * paging.
	 */
	final OrderReportContext context;

	/**
	 * Construye un informe de pedido a proveedor.
	 *
	 * @param ctx       estado del informe
	 * @param bounds    rectángulo de la página
	 * @param arguments parámetros de ejecución
	 * @throws SQLException si falla la carga de datos
	 */
	PurchaseOrderReport(OrderReportContext ctx, Rectangle bounds, XMap arguments) throws SQLException {
		super(bounds);
		this.context = ctx;
		// vatBases slot 0 collects amounts that carry no VAT and slots 1 to 5 collect one VAT type
		// each; they must start at zero because accumulateLine and addDiscount only ever add to or
		// subtract from them.
		Arrays.fill(vatBases, Amounts.ZERO);

		// The management parameters are created only when the context does not already hold them,
		// so a context reused across reports keeps the same instance.
		if (context.managementParams == null)
			context.managementParams = new ManagementParams(context.getConnection());
		context.applySurcharge = context.managementParams.getGeneralParams().getIvaParams().isRequiv();

		Integer year = arguments.getInteger("ANYO");
		String series = arguments.getString("SERIE");
		Integer number = arguments.getInteger("NUMERO");
		// The header must be loaded before the lines: loadLines and the paint methods read
		// providerId, the VAT rates and applyVat stored here.
		loadOrderHeader(year, series, number);

		Integer templateId = arguments.getInteger("FORMATO");
		// The layout must exist before showPrices and unitsTotal are decided, because both look at
		// context.firstSection.linesTemplate.
		loadOrderPages(bounds, templateId);

		// Prices are shown only when the VALORAR argument asks for them and the line layout has a
		// PRECIO or IMPORTE column to put them in.
		showPrices = arguments.getBoolean("VALORAR")
				&& (context.firstSection.linesTemplate.hasField("PRECIO") || context.firstSection.linesTemplate.hasField("IMPORTE"));

		// copies counts copies beyond the first print: with copies = 2, hasPendingCopies lets
		// pageCount go 0 → 1 → 2, so the rows are laid out three times.
		copies = arguments.getInteger("NUMCOPIAS");
		// A non-null unitsTotal doubles as the flag that a units total is printed; it is only
		// non-null when the layout has a UNIDADES column.
		unitsTotal = context.firstSection.linesTemplate.hasField("UNIDADES") ? Amounts.ZERO : null;

		// loadLines relies on showPrices and unitsTotal being set, and initPaging needs the
		// finished rows buffer, hence this order.
		loadLines(year, series, number);
		initPaging();
	}

	/**
	 * Reads the print template chosen by FORMATO and builds the first-page and following-page
	 * layouts from the same result row; the flag passed to ReportSection selects which of the two
	 * is built.
	 */
	private void loadOrderPages(Rectangle bounds, Integer templateId) throws SQLException {
		StringBuilder query = new StringBuilder();
		query.append("SELECT ").append("PROVEEDOR,PEDIDO,FECHAP,FECHAS,TELEFONO,FAX,PAGINA,")
				.append("LINEA,SUREFERENCIA,CONCEPTO,ARTICULO,ARTSERIE,FSERVICIO,CAJAS,UNIDADES,")
				.append("MEDIDA,PRECIO,DESCUENTO,IMPORTE,IVAPOR,SUMAYSIGUE,TOTAL,TOTPEDIDO,IVAINCL,")
				.append("DIRENVIO,CONTACTO,REFERENCIA,TPORTES,FORMAPAGO,DTOCOM,DTOESP,DTOPPAG,FIRMA,F.IMAGEN,")
				.append("CONFORME,XCONFORME,XFECHAS,XTELEFONO,XFAX,XSUREFERENCIA,YSUREFERENCIA,XARTICULO,")
				.append("XARTSERIE,YARTSERIE,XCAJAS,XUNIDADES,XMEDIDA,XPRECIO,XDESCUENTO,XIMPORTE,XIVAPOR,")
				.append("XCONTACTO,XLINEA,XREFERENCIA,XFSERVICIO,XTPORTES,XFORMAPAGO,XDTOCOM,XDTOESP,XDTOPPAG,")
				.append("TITULO,XTITULO,PAUTADO,AHORRAR,COPIA,ARTIDIOMA,LENGUAJE,FFECHAP,FFECHAS,COMADECIMAL,")
				.append("FONTOBSERV,OBSERV,PIE1,PIE2,PAGMARSUP,PAGMARIZQ,PAGMARINF,PAGMARDER,COLORORG,COLORCOP,")
				.append("DUPLEX,L.IMAGEN,M.MEMBRETN,M.MEMBRETR FROM FORCOMPED,LOGOTIPOS L,MEMBRETES M,LOGOTIPOS F ")
				.append("WHERE CODIGO=? AND LOGOTIPO=L.CODIGO AND MEMBRETE=M.CODIGO AND LOGOFIRMA=F.CODIGO");
		// try-with-resources closes the statement; the ResultSet is read inside that block, so the
		// sections must take what they need from it before it closes.
		try (PreparedStatement stmt = context.prepare(query.toString())) {
			stmt.setObject(1, templateId);
			ResultSet res = stmt.executeQuery();
			res.next();
			// Formato de la primera página y de las siguientes.
			context.firstSection = new ReportSection(context, bounds, res, true);
			context.nextSection = new ReportSection(context, bounds, res, false);
		}
	}

	/**
	 * Fetches the single order identified by year, series and number, joined with its series VAT
	 * rates, supplier, contact, carrier, payment method, currency and project.
	 */
	private void loadOrderHeader(Integer year, String series, Integer number) throws SQLException {
		StringBuilder query = new StringBuilder();
		query.append("SELECT ").append("FPEDIDO,FSERVICIO,REFERENCIA,Y.NOMBRE,OBSERV,")
				.append("DTOCOM,DTOESP,DTOPPAG,PROVEEDOR,")
				.append("ENOMBREF,ENOMBREC,EDOMICILIO,EDOMICILIO2,")
				.append("ECPOSTAL,EPOBLACION,EPROVINCIA,EPAIS,")
				.append("C.NOMBREF,C.NOMBREC,C.DOMICILIO,C.DOMICILIO2,")
				.append("C.CPOSTAL,C.POBLACION,C.PROVINCIA,C.PAIS,")
				.append("C.TELEFONO1,C.FAX,C.CONTACTO,").append("TPORTES.NOMBRE,F.NOMBRE,M.SIMBOLO,P.IVA");
		// Appends I.IVAPOR1 to I.IVAPOR5, the per-series VAT rates that later fill
		// context.vatRates[1..5].
		for (int i = 1; i <= 5; i++)
			query.append(",I.IVAPOR").append(i);
		query.append(" FROM COMPEDIDOS,COMPEDSER S,IVASSOP I,")
				.append("PROVEEDORES P,CONTACTOS C,TPORTES,")
				.append("FORMASPAGO F,MONEDAS M,PROYECTOS Y ")
				.append("WHERE ANYO=? AND SERIE=? AND NUMERO=? ")
				.append("AND SERIE=S.CODIGO AND S.IVASERIE=I.CODIGO ")
				.append("AND PROVEEDOR=P.CODIGO ")
				.append("AND P.TIPO=C.TIPO AND P.CODIGO=C.CODIGO ")
				.append("AND TPORTES=TPORTES.CODIGO AND FORMAPAGO=F.CODIGO ")
				.append("AND P.MONEDA=M.CODIGO AND PROYECTO=Y.CODIGO");
		try (PreparedStatement stmt = context.prepare(query.toString())) {
			int col = 1;
			stmt.setObject(col++, year);
			stmt.setObject(col++, series);
			stmt.setObject(col++, number);
			ResultSet res = stmt.executeQuery();
			// An order that does not exist aborts construction with an SQLException rather than
			// building an empty report.
			if (!res.next())
				throw new SQLException("No se ha encontrado el pedido.");

			// Display number as year-series.number, e.g. year 24, series A, number 15 gives
			// "24-A.15".
			orderTitle = year + "-" + series + "." + number;
			currencySymbol = res.getString("M.SIMBOLO");
			orderDate = (XDate) res.getDate("FPEDIDO");
			serviceDate = (XDate) res.getDate("FSERVICIO");
			supplierName = res.getString("ENOMBREF");
			supplierTradeName = res.getString("ENOMBREC");
			supplierAddress = res.getString("EDOMICILIO");
			supplierAddress2 = res.getString("EDOMICILIO2");
			supplierPostalCode = res.getString("ECPOSTAL");
			supplierCity = res.getString("EPOBLACION");
			supplierProvince = res.getString("EPROVINCIA");
			supplierCountry = res.getString("EPAIS");
			providerId = (Integer) res.getObject("PROVEEDOR");
			// When the supplier is not subject to VAT, accumulateLine puts every amount into slot
			// 0, which paintTotals never taxes.
			context.applyVat = res.getBoolean("P.IVA");
			// Slot 0 of context.vatRates is left untouched; a null rate here makes vatRateOf and
			// paintTotals fall back to the configured rate of that VAT type.
			for (int i = 1; i <= 5; i++)
				context.vatRates[i] = res.getBigDecimal("I.IVAPOR" + i);

			contactName = res.getString("C.NOMBREF");
			contactTradeName = res.getString("C.NOMBREC");
			contactAddress = res.getString("C.DOMICILIO");
			contactAddress2 = res.getString("C.DOMICILIO2");
			contactPostalCode = res.getString("C.CPOSTAL");
			contactCity = res.getString("C.POBLACION");
			contactProvince = res.getString("C.PROVINCIA");
			contactCountry = res.getString("C.PAIS");
			contactPhone = res.getString("C.TELEFONO1");
			contactFax = res.getString("C.FAX");

			observations = res.getString("OBSERV");

			// These header values are printed later by paintExtras into whichever fields the
			// template lists; the three discount percentages are also read back by addDiscount.
			context.headerValues.set("CONTACTO", res.getString("C.CONTACTO"));
			context.headerValues.set("REFERENCIA", buildReference(res));
			context.headerValues.set("TPORTES", res.getString("TPORTES.NOMBRE"));
			context.headerValues.set("FORMAPAGO", res.getString("F.NOMBRE"));
			context.headerValues.set("DTOCOM", res.getBigDecimal("DTOCOM"));
			context.headerValues.set("DTOESP", res.getBigDecimal("DTOESP"));
			context.headerValues.set("DTOPPAG", res.getBigDecimal("DTOPPAG"));
		}
	}

	/**
	 * Joins the order reference and the project name with " - ", or returns whichever one is
	 * non-null; both null gives null.
	 */
	private String buildReference(ResultSet res) throws SQLException {
		String refA = res.getString("REFERENCIA");
		String refB = res.getString("Y.NOMBRE");
		if (refA == null)
			return refB;
		if (refB == null)
			return refA;
		return refA + " - " + refB;
	}

	/**
	 * Hands a block of text to ReportJob.addLines together with both line layouts, the NOMBRE
	 * column and the rows buffer.
	 */
	private void addSectionTitle(String title) {
		ReportJob.addLines(context.firstSection.linesTemplate, context.nextSection.linesTemplate, "NOMBRE", rows, title, true);
	}

	/**
	 * Null text adds nothing; otherwise the formatted pieces from the first-page layout are queued
	 * in footerRows.
	 */
	private void addNotes(String text) {
		if (text != null)
			footerRows.addAll(ReportJob.getFormats(context.firstSection.linesTemplate, text));
	}

	/**
	 * Appends the shipping address as plain strings: a blank row, the address title, then each
	 * non-null field in order. Nothing is added when every field is null, so no empty title
	 * appears.
	 */
	private void addSupplierAddress(XArray target) {
		if (supplierName == null && supplierTradeName == null && supplierAddress == null
				&& supplierAddress2 == null && supplierPostalCode == null && supplierCity == null
				&& supplierProvince == null && supplierCountry == null)
			return;
		// The empty string becomes a blank separator row, and the title string is recognised by
		// paintItems, which prints it in bold.
		target.add("");
		target.add(context.firstSection.addressTitle);
		String s;
		if ((s = supplierName) != null)
			target.add(s);
		if ((s = supplierTradeName) != null)
			target.add(s);
		if ((s = supplierAddress) != null)
			target.add(s);
		if ((s = supplierAddress2) != null)
			target.add(s);
		if ((s = supplierPostalCode) != null)
			target.add(s);
		if ((s = supplierCity) != null)
			target.add(s);
		if ((s = supplierProvince) != null)
			target.add(s);
		if ((s = supplierCountry) != null)
			target.add(s);
	}

	/**
	 * Turns the current cursor row into a DataRow for one order line; the NOMBRE text may hold
	 * several lines, which loadLines later splits across rows.
	 */
	private DataRow buildLine(SQLQuery query) {
		DataRow line = context.rowFactory.createRow();

		StringBuilder description = buildDescription(query);

		// When a discount label is configured and the formatted discount does not fit the
		// DESCUENTO column, the full discount is moved into the description and the column only
		// shows "...".
		String discountText = DiscountCalculator.formatDiscount(query, context.firstSection.numberFormat);
		if (context.firstSection.discountLabel != null && discountText != null
				&& !context.firstSection.linesTemplate.fits("DESCUENTO", discountText)) {
			description.append("\n" + context.firstSection.discountLabel + ":  " + discountText);
			discountText = "...";
		}

		line.set("LINEA", query.get("LINEA"));
		line.set("SUREFERENCIA", query.get("R.REFERENCIA"));
		line.set("ARTICULO", query.get("ARTICULO"));
		line.set("NOMBRE", description.toString());
		line.set("FSERVICIO", query.get("FSERVICIO"));
		// The serial number is only shown when the serial type is marked for printing;
		// buildDescription applies the same T.IMPRIMIR check.
		if (query.getBoolean("T.IMPRIMIR"))
			line.set("ARTSERIE", query.get("ARTSERIE"));

		BigDecimal qty = query.getBigDecimal("UNIDADES");
		BigDecimal unitBox = query.getBigDecimal("A.UNICAJA");
		BigDecimal price = query.getBigDecimal("PRECIO");
		BigDecimal discountRate = query.getBigDecimal("DESCUENTO");

		// The box count is derived from the quantity and the article's units per box.
		line.set("CAJAS", BoxCalculator.computeBoxes(qty, unitBox, null));
		line.set("UNIDADES", qty);
		line.set("MEDIDA", query.get("A.MEDIDA"));
		line.set("DESCUENTO", discountText);
		line.set("TIPOIVA", query.get("TIPOIVA"));
		// PRECIO and IMPORTE stay unset when prices are hidden. IMPORTE is the quantity times the
		// price with the line discount applied, and accumulateLine reads it back.
		if (showPrices) {
			line.set("PRECIO", price);
			line.set("IMPORTE", AmountMath.applyDiscount(qty, price, discountRate));
		}
		// Extra columns requested by the context are copied from the same cursor row; they match
		// the columns that context.extraColumns() added to the query.
		context.fillExtraColumns(line, query);

		return line;
	}

	/**
	 * Lines without an article use their own NOMBRE text. Article lines prefer the description in
	 * the template's language, then the article description, then the article name. Notes, the
	 * supplier reference and the serial number are appended after it.
	 */
	private StringBuilder buildDescription(SQLQuery query) {
		Object itemId = query.get("ARTICULO");
		Object notes = query.get("OBSERV");
		StringBuilder description = new StringBuilder();

		if (itemId == null) {
			description.append(query.get("NOMBRE"));
		} else {
			// I.DESCRIP comes from an outer join on the language, so it is null when no
			// translation exists and the code falls through to A.DESCRIP.
			Object value = query.get("I.DESCRIP");
			if (value == null)
				value = query.get("A.DESCRIP");
			description.append(value == null ? query.get("A.NOMBRE") : value);
		}
		if (notes != null)
			description.append(" ").append(notes);

		// The reference and serial lines are added only when their labels are configured, each on
		// its own line of the text.
		if (context.firstSection.referenceLabel != null && query.get("R.REFERENCIA") != null)
			description.append("\n" + context.firstSection.referenceLabel + ": ").append(query.get("R.REFERENCIA"));
		if (context.firstSection.seriesLabel != null && query.getBoolean("T.IMPRIMIR"))
			description.append("\n" + context.firstSection.seriesLabel + ": ").append(query.get("ARTSERIE"));

		return description;
	}

	/**
	 * Adds the line to the running totals. When VAT applies the amount goes to the slot named by
	 * TIPOIVA, otherwise to slot 0; for example, with VAT and type 2, an amount of 50 is added to
	 * vatBases[2].
	 */
	private void accumulateLine(DataRow line) {
		if (unitsTotal != null)
			unitsTotal = unitsTotal.add(line.getDecimal("UNIDADES"));
		if (showPrices) {
			int taxOffset = (context.applyVat ? line.getInt("TIPOIVA") : 0);
			BigDecimal linePrice = line.getDecimal("IMPORTE");
			vatBases[taxOffset] = vatBases[taxOffset].add(linePrice);
		}
	}

	/**
	 * Treated by padRows as the number of rows still free before the band breaks, measured against
	 * the first-page and following-page line layouts.
	 */
	private int rowCount() {
		return ReportJob.countPagesBetween(context.firstSection.linesTemplate, context.nextSection.linesTemplate, rows);
	}

	/**
	 * Rellena con filas nulas hasta la última fila disponible de la banda y,
	 * si hay totales, añade la línea de suma y sigue.
	 */
	private void padRows() {
		// Must match the showTotals test in loadLines, which reserves room for the carry-forward
		// line this method writes.
		boolean showTotals = unitsTotal != null
				|| (showPrices && context.firstSection.linesTemplate.hasField("IMPORTE"));
		int totalLines = rowCount();
		// Starting at 1 keeps the last free row for the carry-forward line; with 5 free rows and
		// totals shown, 4 nulls and one total row are added.
		for (int i = (showTotals ? 1 : 0); i < totalLines; i++)
			rows.add(null);
		// The carry-forward total is the vatBases sum at this moment, so it covers only the lines
		// already accumulated.
		if (showTotals)
			rows.add(buildTotalLine(context.firstSection.carryLabel));
	}

	/**
	 * Reads the order lines in line order and lays each out as one DataRow followed by its extra
	 * description rows. It pads to a new band whenever the free rows drop to the threshold.
	 * Finally it appends observations, footer notes and the closing footer.
	 */
	private void loadLines(Integer year, String series, Integer number) {
		boolean showTotals = unitsTotal != null || (showPrices && context.firstSection.linesTemplate.hasField("IMPORTE"));
		// With totals, a line is placed only while more than 2 rows remain free, which leaves room
		// for the carry-forward row; without totals, padding starts only when no rows remain.
		int threshold = (showTotals ? 2 : 0);

		StringBuilder query = new StringBuilder();
		query.append("SELECT ");
		query.append("LINEA,ARTICULO,NOMBRE,ARTSERIE,T.IMPRIMIR,OBSERV,FSERVICIO,");
		query.append("UNIDADES,PRECIO,DESCUENTO,DTO1,DTO2,DTO3,A.UNICAJA,A.MEDIDA,");
		query.append("A.NOMBRE,A.DESCRIP,I.DESCRIP,R.REFERENCIA,TIPOIVA");
		query.append(context.extraColumns());
		query.append(" FROM COMPEDLIN,ARTICULOS A,ARTSERIES S,ARTSERTIP T,ARTIDIOMAS I,");
		query.append("COMPEDIDOS P,TARIFASPRO R ");
		query.append("WHERE ARTICULO=A.CODIGO AND ARTICULO*=S.ARTICULO AND ");
		query.append("ARTSERIE*=S.SERIE AND S.TIPO=T.CODIGO AND ");
		query.append("ARTICULO*=I.ARTICULO AND ?*=I.IDIOMA AND ");
		query.append("ANYO=P.ANYO AND SERIE=P.SERIE AND NUMERO=P.NUMERO AND ");
		query.append("ARTICULO*=R.ARTICULO AND P.PROVEEDOR*=R.PROVEEDOR ");
		query.append("AND NOT INVISIBLE ORDER BY ANYO,SERIE,NUMERO,LINEA ");
		query.append("INDEX ANYO=?,SERIE=?,NUMERO=?");

		// The placeholders are bound in textual order: the language parameter in the WHERE clause
		// comes before the three INDEX values.
		try (SQLQuery lineCursor = context.createQuery(query.toString())) {
			int index = 1;
			lineCursor.set(index++, context.firstSection.itemLanguage);
			lineCursor.set(index++, year);
			lineCursor.set(index++, series);
			lineCursor.set(index++, number);
			lineCursor.run();

			// hasNext is tested before each read and next() is called after the row is used, so
			// buildLine always reads the current row.
			while (lineCursor.hasNext()) {
				DataRow line = buildLine(lineCursor);
				// Splits the description into the pieces that fit the NOMBRE column width.
				LinkedList<String> descParts = context.firstSection.linesTemplate.splitLines("NOMBRE",
						line.getString("NOMBRE"));

				// Línea en blanco tras el bloque de filas del artículo.
				if (!context.firstSection.saveSpace && descParts.size() > 1)
					descParts.add(null);

				// Tracks whether blank description pieces may be printed; it turns false after a
				// page break so blank pieces are not placed at the top of the new page.
				boolean descriptionHasFirstBreakpoint = true;
				// Padding happens before accumulateLine, so the carry-forward row on the old page
				// excludes this line. Padding inside the inner loop happens after it, so a line
				// whose description spills over is already counted.
				if (rowCount() <= threshold)
					padRows();

				accumulateLine(line);
				// The DataRow keeps only the first description piece; the remaining pieces go into
				// rows as plain strings.
				line.set("NOMBRE", descParts.removeFirst());
				rows.add(line);

				while (!descParts.isEmpty()) {
					// After padding, the loop re-checks the free rows before taking the next
					// piece, so a piece is never consumed by the padding step.
					if (rowCount() <= threshold) {
						padRows();
						descriptionHasFirstBreakpoint = false;
						continue;
					}
					String part = descParts.removeFirst();
					// A null or empty piece is dropped when it would be the first thing after a
					// page break. The null spacer added earlier is such a piece, and when kept it
					// becomes a blank row.
					if (descriptionHasFirstBreakpoint
							|| (part != null && part.length() > 0)) {
						rows.add(part);
						descriptionHasFirstBreakpoint = true;
					}
				}

				lineCursor.next();
			}
		}

		// The order observations are added after all lines, before the footer notes and the totals
		// footer.
		addSectionTitle(observations);
		addNotes(context.firstSection.footerText);
		buildRows(showTotals);
	}

	/**
	 * Builds the closing block: shipping address, grand total and discount lines, then lets
	 * ReportJob lay out rows, this block and footerRows.
	 */
	private void buildRows(boolean showTotals) {
		XArray footer = new XArray();
		addSupplierAddress(footer);

		// The total line is built before the discounts run, so it shows the sum before discounts.
		if (showTotals)
			footer.add(buildTotalLine(context.firstSection.totalLabel));

		// Each discount reduces vatBases in place, so the second and third discounts apply to what
		// is left. For a base of 100 in slot 1, a 10 % discount takes 10.00, leaving 90, and a
		// following 5 % takes 4.50.
		if (showPrices) {
			addDiscount(footer, context.firstSection.commercialDiscountLabel, "DTOCOM");
			addDiscount(footer, context.firstSection.specialDiscountLabel, "DTOESP");
			addDiscount(footer, context.firstSection.earlyPaymentDiscountLabel, "DTOPPAG");
		}

		ReportJob.layoutRows(context.firstSection.linesTemplate, context.nextSection.linesTemplate, rows, footer,
				footerRows, context.firstSection.footerLayout);
	}

	/**
	 * Applies one order-level discount percentage to every VAT slot, rounding each portion to 2
	 * decimals HALF_UP, and adds a negative amount line when the layout can show it.
	 */
	private void addDiscount(XArray target, String label, String field) {
		BigDecimal percent = context.headerValues.getDecimal(field);
		// A missing label or a zero percentage skips the discount completely, leaving vatBases
		// unchanged.
		if (label == null || percent.signum() == 0)
			return;

		BigDecimal rebate = Amounts.ZERO;
		for (int i = 0; i < vatBases.length; i++) {
			BigDecimal portion = vatBases[i].multiply(percent).divide(
					Amounts.HUNDRED, 2, RoundingMode.HALF_UP);
			vatBases[i] = vatBases[i].subtract(portion);
			rebate = rebate.add(portion);
		}

		// The bases are reduced even when no IMPORTE column exists to show the discount line, so
		// paintTotals still reflects the discount.
		if (context.firstSection.linesTemplate.hasField("IMPORTE")) {
			DataRow line = context.rowFactory.createRow();
			target.add(line);
			line.set("TITULO", label + "  " + context.firstSection.percentFormat.format(percent)
					+ " %:");
			line.set("IMPORTE", rebate.negate());
		}
	}

	/**
	 * Sums all VAT slots into a titled row; the non-null TITULO is what makes paintItems print it
	 * as a total row.
	 */
	private DataRow buildTotalLine(String label) {
		BigDecimal sum = Amounts.ZERO;
		for (BigDecimal base : vatBases)
			sum = sum.add(base);
		DataRow row = context.rowFactory.createRow();
		row.set("TITULO", label + ":");
		// unitsTotal is null when the units total is not shown, so the UNIDADES cell stays empty.
		row.set("UNIDADES", unitsTotal);
		row.set("IMPORTE", sum);
		return row;
	}

	private void initPaging() {
		totalPages = ReportJob.countRowPages(context.firstSection.linesTemplate, context.nextSection.linesTemplate, rows,
				footerRows, context.firstSection.footerLayout);
		// Phase 0 means no page has started yet; the first advancePage call moves it to 1, which
		// selects the first-page layout.
		phase = 0;
	}

	/**
	 * The report is finished when neither rows of the current copy nor further copies remain.
	 */
	private boolean isFinished() {
		return !hasContent();
	}

	private boolean hasContent() {
		return hasPendingRows() || hasPendingCopies();
	}

	/**
	 * Rows are pending while either buffer still has unprinted entries, or while
	 * ReportJob.hasSpace reports no room in the current band for the footer layout, which forces
	 * another page.
	 */
	private boolean hasPendingRows() {
		return rowIndex < rows.size() || footerIndex < footerRows.size()
				|| !ReportJob.hasSpace(currentBand, context.firstSection.footerLayout);
	}

	/**
	 * pageCount is 0 while the first print is running and counts the extra copies started since.
	 */
	private boolean hasPendingCopies() {
		return pageCount < copies;
	}

	/**
	 * Either moves to the next page of the same copy or, when the current copy is done, rewinds
	 * both cursors and starts a new copy on its first page.
	 */
	private void advancePage(int pageNumber) {
		if (hasPendingRows()) {
			phase++;
		} else if (hasPendingCopies()) {
			footerIndex = 0;
			rowIndex = 0;
			phase = 1;
			pageCount++;
		} else {
			// Unreachable from getPage, which returns early when there is neither pending content
			// nor a pending copy.
			throw new AssertionError();
		}
		// Integer.MAX_VALUE marks the value as unset, so only the first page of the first extra
		// copy is recorded.
		if (pageCount > 0 && context.firstCopyPageNumber == Integer.MAX_VALUE)
			context.firstCopyPageNumber = pageNumber;
	}

	/**
	 * Writes the contact block into the address table and places the supplier code right-aligned
	 * at the bottom of the same area; only the first page of each copy gets it.
	 */
	private void paintHeader(ReportPage page) {
		TableBuilder tb = context.firstSection.addressTemplate.createTable();
		String s;
		if ((s = contactName) != null)
			tb.setValue("TEXTO", (Object) s);
		if ((s = contactTradeName) != null)
			tb.setValue("TEXTO", (Object) s);
		if ((s = contactAddress) != null)
			tb.setValue("TEXTO", (Object) s);
		if ((s = contactAddress2) != null)
			tb.setValue("TEXTO", (Object) s);
		// Postal code and city share one line separated by two spaces; if only one is present it
		// appears alone.
		if (contactPostalCode != null || contactCity != null) {
			StringBuilder sb = new StringBuilder();
			if (contactPostalCode != null)
				sb.append(contactPostalCode + "  ");
			if (contactCity != null)
				sb.append(contactCity);
			tb.setValue("TEXTO", (Object) sb.toString());
		}
		if ((s = contactProvince) != null)
			tb.setValue("TEXTO", (Object) s);
		if ((s = contactCountry) != null)
			tb.setValue("TEXTO", (Object) s);

		TextCell code = new TextCell(tb.getTableBounds());
		code.setAlignment(Alignment.RIGHT, VerticalAlignment.BOTTOM);
		code.setText((Object) ("Cód: " + providerId + " "));

		page.add(tb);
		page.add(code);
	}

	private void paintInfo(ReportPage page) {
		TableBuilder tb = currentSection().infoTemplate.createTable();
		tb.setValue("PEDIDO", (Object) orderTitle);
		tb.setValue("FECHAP", orderDate);
		// The page number restarts at 1 for each copy because advancePage resets phase, e.g. "2  /
		// 3".
		tb.setValue("PAGINA", (Object) (phase + "  /  " + totalPages));
		tb.setIfPresent("FECHAS", serviceDate);
		tb.setIfPresent("TELEFONO", (Object) contactPhone);
		tb.setIfPresent("FAX", (Object) contactFax);
		page.add(tb);
	}

	/**
	 * Creates a fresh band on every page; currentBand is kept so hasPendingRows and advanceFooter
	 * can query it afterwards.
	 */
	private void paintBody(ReportPage page) {
		currentBand = currentSection().linesTemplate.createTable();
		page.add(currentBand);
		paintItems();
		advanceFooter();
	}

	private void paintItems() {
		// Both extra columns reuse the NOMBRE column's position and width: titles are
		// right-aligned in that space and the bold address title is left-aligned.
		Rectangle body = currentBand.getColumnBounds("NOMBRE");
		currentBand.addColumn("TITULO", FontStyle.TITLE, body.x, body.width,
				Alignment.RIGHT);
		currentBand.addColumn("NEGRITA", FontStyle.BOLD, body.x, body.width,
				Alignment.LEFT);
		// Stops either when rows run out or when the band is full; rowIndex remembers where the
		// next page resumes.
		while (rowIndex < rows.size() && currentBand.remainingLines() > 0) {
			Object value = rows.get(rowIndex++);
			if (value instanceof DataRow) {
				DataRow line = (DataRow) value;
				// A row with a title is a carry-forward, total or discount row. Its values are
				// written, then each numeric column that exists gets an underline.
				if (!line.isNull("TITULO")) {
					currentBand.setValue("TITULO", line.getValue("TITULO"));
					currentBand.setIfPresent("UNIDADES", line.getValue("UNIDADES"));
					currentBand.setIfPresent("IMPORTE", line.getValue("IMPORTE"));
					currentBand.newLine();
					for (String f : new String[] { "ARTICULO", "ARTSERIE",
							"FSERVICIO", "CAJAS", "UNIDADES", "MEDIDA",
							"PRECIO", "DESCUENTO", "IMPORTE" }) {
						if (currentBand.hasColumn(f))
							currentBand.underline(f, f);
					}
					continue;
				}
				currentBand.setIfPresent("LINEA", line.getValue("LINEA"));
				currentBand.setIfPresent("SUREFERENCIA", line.getValue("SUREFERENCIA"));
				currentBand.setIfPresent("ARTICULO", line.getValue("ARTICULO"));
				currentBand.setValue("NOMBRE", line.getValue("NOMBRE"));
				currentBand.setIfPresent("ARTSERIE", line.getValue("ARTSERIE"));
				currentBand.setIfPresent("FSERVICIO", line.getValue("FSERVICIO"));
				// A zero or missing quantity prints the line as text only; a zero price also hides
				// price, discount and amount even if prices are on.
				BigDecimal qty = line.getDecimal("UNIDADES");
				if (qty != null && qty.signum() != 0) {
					currentBand.setIfPresent("CAJAS", line.getValue("CAJAS"));
					currentBand.setIfPresent("UNIDADES", qty);
					currentBand.setIfPresent("MEDIDA", line.getValue("MEDIDA"));
					BigDecimal cost = line.getDecimal("PRECIO");
					if (cost != null && cost.signum() != 0) {
						currentBand.setIfPresent("PRECIO", cost);
						currentBand.setIfPresent("DESCUENTO",
								line.getValue("DESCUENTO"));
						currentBand.setIfPresent("IMPORTE", line.getValue("IMPORTE"));
					}
					paintVat(line);
				}
				currentBand.newLine();
				continue;
			}
			// Non-DataRow entries are strings or null. Null, used for padding and spacing, prints
			// as an empty NOMBRE row, and any string equal to the address title goes to the bold
			// column.
			String s = (String) value;
			String field = context.firstSection.addressTitle.equals(s) ? "NEGRITA"
					: "NOMBRE";
			currentBand.setValue(field, (Object) s);
			currentBand.newLine();
		}
	}

	/**
	 * Prints the line's VAT percentage, or "rate + surcharge" when equivalence surcharge applies,
	 * only if the layout has an IVAPOR column, VAT applies and the line has a VAT type.
	 */
	private void paintVat(DataRow line) {
		if (!currentBand.hasColumn("IVAPOR") || !context.applyVat || line.isNull("TIPOIVA"))
			return;

		if (!context.applySurcharge) {
			currentBand.setValue("IVAPOR", vatRateOf(line));
			return;
		}

		StringBuilder s = new StringBuilder();
		s.append(TextUtil.formatNumber(vatRateOf(line),
				context.firstSection.numberFormat));
		String x = TextUtil.formatNumber(vatEquivalentOf(line),
				context.firstSection.numberFormat);
		// The separator is chosen from the two number lengths alone; for example, 5 + 5 characters
		// exceeds 9, giving "+" without spaces.
		s.append(s.length() + x.length() > 9 ? "+" : " + ");
		s.append(x);
		currentBand.setValue("IVAPOR", (Object) s.toString());
	}

	/**
	 * Prefers the series rate loaded with the header and falls back to the configured rate of the
	 * same VAT type when the series leaves it null.
	 */
	private BigDecimal vatRateOf(DataRow line) {
		int tax = line.getInt("TIPOIVA");
		BigDecimal rate = context.vatRates[tax];
		if (rate == null)
			rate = context.managementParams.getGeneralParams().getIvaParams().getIvaType(tax).getRate();
		return rate;
	}

	/**
	 * The surcharge always comes from the configured VAT type; the series defines no surcharge
	 * rates.
	 */
	private BigDecimal vatEquivalentOf(DataRow line) {
		return context.managementParams.getGeneralParams().getIvaParams().getIvaType(line.getInt("TIPOIVA")).getSurcharge();
	}

	/**
	 * ReportJob.printRows returns the new position in footerRows after the band has been filled,
	 * and the next page continues from there.
	 */
	private void advanceFooter() {
		footerIndex = ReportJob.printRows(currentBand, rows, rowIndex,
				footerRows, footerIndex);
	}

	/**
	 * Runs on the last page of each copy. The bases it sums were already reduced by the discounts
	 * applied in buildRows during construction.
	 */
	private void paintTotals(ReportPage page) {
		if (!showPrices)
			return;

		// Without the VAT branch, the total is just the sum of the discounted bases.
		BigDecimal total = Amounts.ZERO;
		for (BigDecimal base : vatBases)
			total = total.add(base);

		// VAT comes from the series rates, or the configured ones when missing, and surcharge from
		// the configured rates for types 1 to 5, each rounded to 2
		// decimals per base. Slot 0 is never taxed. For example, a base of 100 at 21 % adds 21.00.
		if (context.firstSection.totalWithVat) {
			VatConfig vl = context.managementParams.getGeneralParams().getIvaParams();
			for (int i = 1; i < vatBases.length; i++) {
				TaxRate vi = vl.getIvaType(i);
				BigDecimal pct = context.vatRates[i] != null ? context.vatRates[i] : vi.getRate();
				total = total.add(vatBases[i].multiply(pct).divide(
						Amounts.HUNDRED, 2, RoundingMode.HALF_UP));
				if (context.applySurcharge) {
					BigDecimal eq = vi.getSurcharge();
					total = total.add(vatBases[i].multiply(eq).divide(
							Amounts.HUNDRED, 2, RoundingMode.HALF_UP));
				}
			}
		}

		// The amount is followed by two spaces and the currency symbol of the supplier's currency.
		TextCell cell = context.firstSection.totalTemplate.createCell();
		cell.setText((Object) (context.firstSection.amountFormat.format(total) + "  "
				+ currencySymbol));
		page.add(cell);
	}

	/**
	 * Fills each field that the template's field list names with the matching header value; fields
	 * with no value or a null value stay empty.
	 */
	private void paintExtras(ReportPage page) {
		FieldList fl = context.firstSection.fieldsTemplate.createList();
		page.add(fl);
		Iterator<String> it = fl.fieldNames();
		while (it.hasNext()) {
			String field = it.next();
			Object value = context.headerValues.getValue(field);
			if (value != null)
				fl.set(field, value);
		}
	}

	/**
	 * Records which page number is blank and returns the layout's blank page.
	 */
	private ReportPage paintBlankPage(int pageNumber) {
		context.blankPageNumber.set(pageNumber);
		return context.firstSection.blankPage;
	}

	/**
	 * Only the first page of each copy uses the first-page layout; every later page, and the state
	 * before the first page, uses the following-page layout.
	 */
	private ReportSection currentSection() {
		return (phase == 1 ? context.firstSection : context.nextSection);
	}

	@Override
	public ReportPage getPage(int pageNumber) {
		// Null signals that there are no more pages.
		if (isFinished())
			return null;

		// Between copies, an even page number gets the blank page instead, so a new copy begins
		// only on an odd-numbered page; pageNumber is not advanced here.
		if (!hasPendingRows() && context.firstSection.blankPage != null
				&& pageNumber % 2 == 0) {
			return paintBlankPage(pageNumber);
		}

		// Advancing happens before the section is chosen, because currentSection depends on the
		// updated phase.
		advancePage(pageNumber);
		ReportPage page = currentSection().newPage();
		// The contact header is printed only on the first page of each copy, and the header page
		// number is recorded there.
		if (phase == 1) {
			context.headerPageNumber.set(pageNumber);
			paintHeader(page);
		}
		paintInfo(page);
		paintBody(page);
		// Once the body and footer rows are exhausted, this page is the copy's last and receives
		// the closing part, the totals and the extra fields.
		if (!hasPendingRows()) {
			page.add(context.firstSection.closingPart);
			paintTotals(page);
			paintExtras(page);
		}
		// pageCount above zero means the page belongs to an extra copy, so the copy label is
		// printed into the band's footer layout.
		if (pageCount > 0 && pageNumber >= pageCount)
			ReportJob.printFooter(currentBand, context.firstSection.footerLayout,
				context.firstSection.copyLabel);

		return page;
	}

}
