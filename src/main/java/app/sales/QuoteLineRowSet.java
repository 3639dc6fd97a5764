/*
 * Fills a newly created database with the starting rows of the sales, purchase and point-of-sale
 * setup by overriding the hooks of AuxiliaryDataCopier. Every override that seeds rows or builds a
 * defaults map first calls the parent's version and then adds to it. Rows go in three ways:
 * literal INSERT statements, a column-to-value LinkedHashMap handed to insertRow, or a
 * comma-separated column list with values in matching positions handed to insertForm. The rows are
 * tied together by shared codes: warehouse 1, sales series "V", VAT register "T", print format 1
 * and accounting concepts 27 to 31. seedCatalog ends by updating parameter row 1 of PARCOMPRAS and
 * PARVENTAS, so those rows from seedInitialData must already exist, or an SQLException is thrown.
 */
package app.sales;

import app.sales.Amounts;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedHashMap;

/**
 * Has no fields, so every seed method works only through the connection or statement it is given
 * and the helpers it calls.
 */
public class QuoteLineRowSet extends AuxiliaryDataCopier {

	/**
	 * Obtiene la ruta del archivo de secuencia
	 * @return La ruta al archivo de secuencia
	 */
	@Override
	protected String getSequenceFilePath() {
		// A fixed absolute path, returned unchanged on every call whatever connection or data is
		// being seeded.
		return "/apl/gest/prog/secuencia.txt";
	}

	/**
	 * Builds a new DefaultInstaller on each call rather than keeping one, so each caller gets its
	 * own instance.
	 */
	@Override
	protected DatabaseInstaller createMenuCatalog() {
		return new DefaultInstaller();
	}
	
/**
 * Prepara los registros iniciales del sistema
 * @param connection Conexión con el gestor de datos
 * @throws SQLException
 */
	@Override
	protected void seedInitialData(Connection connection) throws SQLException {
		// The parent's initial rows go in first, so everything below is added after them on the
		// same connection.
		super.seedInitialData(connection);
		reportProgress("Parámetros de gestión...");
		// One plain Statement serves every fixed insert in this block, and try-with-resources
		// closes it before the prepared statements below are opened. Each parameter table gets a
		// single row with CODIGO 1, the code that updateConfirmationFlags looks for.
		try (Statement statement = connection.createStatement()) {
			// Warehouse 1 is inserted first. PARCOMPRAS and PARVENTAS below, and VENSERIES and
			// CAJASPV in seedCatalog, all name ALMACEN 1.
			insertWarehouse(statement);
			statement.executeUpdate("INSERT INTO AJUSTIPOS (CODIGO,NOMBRE) VALUES "
					+ "(1,'Actualización de Stocks')");
			// The scales ESCALAC 4 and ESCALAV 2 set here are repeated on family "1" and article
			// "1". The article's sale price 12.00 is given with exactly two decimals to match
			// ESCALAV 2.
			statement.executeUpdate("INSERT INTO PARGEST "
					+ "(CODIGO,TIPOIVA,ESCALAC,ESCALAV,ESCALAU,MEDIDAW,BUSCODART) "
					+ "VALUES (1,1,4,2,0,3,FALSE)");
			// DESCONFIRM starts TRUE here, but updateConfirmationFlags rewrites it on this same
			// row. Once both have run, the row holds DESCONFIRM FALSE and FACSERIE 'C'.
			statement.executeUpdate("INSERT INTO PARCOMPRAS "
					+ "(CODIGO,ALMACEN,APCOSTES,APVENTAS,APCONFIRM,VENCONFIRM,DESCONFIRM,"
					+ "IVAPORTES,IVAEMBAL,MAILTRUST,MAILPASS) "
					+ "VALUES (1,1,TRUE,TRUE,TRUE,TRUE,TRUE,1,1,TRUE,NULL)");
			// VENSERIE is not given here. updateConfirmationFlags fills it with 'V', the code of
			// the sales series that seedSalesSeries inserts.
			statement.executeUpdate("INSERT INTO PARVENTAS "
					+ "(CODIGO,ALMACEN,VENCONFIRM,IVAPORTES,IVAEMBAL,COMISPPAG,CTOSFACTXT,"
					+ "MAILSECUR,MAILTRUST,MENUWEB) "
					+ "VALUES (1,1,TRUE,1,1,FALSE,'Periodo de facturación','T',TRUE,FALSE)");
			// Each column holds a CONCONT code inserted at the end of this method: CONEFECTIVO 27,
			// CONTARJETA 28, CONVARIOS 29, CONCIERRE 30 and CONBONO 31.
			statement.executeUpdate("INSERT INTO PARTPV "
					+ "(CODIGO,CONEFECTIVO,CONBONO,CONTARJETA,CONVARIOS,CONCIERRE) VALUES "
					+ "(1,27,31,28,29,30)");
			statement.executeUpdate("INSERT INTO PARTRAB (CODIGO,SABADOFEST) VALUES (1,true)");
			// The CLIENTEST row 1 uses FORMAPAGO 1 and TARIFA 1, with DTOCOM, DTOESP, DTOPPAG and
			// PGASFIN all at 0. The PROVEEDOREST and ACREEDOREST rows below also use code 1 and
			// FORMAPAGO 1.
			statement.executeUpdate("INSERT INTO CLIENTEST "
					+ "(CODIGO,NOMBRE,IVA,REQUIV,FORMAPAGO,TARIFA,ALBVALOR,ALBAGRUP,ALBDESGL,"
					+ "FARTDESGL,FARTAGRUP,DTOCOM,DTOESP,DTOPPAG,PGASFIN) VALUES "
					+ "(1,'Cliente por Defecto',TRUE,FALSE,1,1,TRUE,TRUE,TRUE,"
					+ "TRUE,FALSE,0,0,0,0)");
			statement.executeUpdate("INSERT INTO PROVEEDOREST "
					+ "(CODIGO,NOMBRE,IVA,FORMAPAGO,DTOCOM,DTOESP,DTOPPAG,PGASFIN) "
					+ "VALUES (1,'Proveedor por Defecto',TRUE,1,0,0,0,0)");
			statement.executeUpdate("INSERT INTO ACREEDOREST "
					+ "(CODIGO,NOMBRE,IVA,FORMAPAGO) VALUES (1,'Acreedor por Defecto',TRUE,1)");
		}
		
		// The prepared statement is reused for every row, and insertValues receives a code and a
		// name for each one.
		try (PreparedStatement preparedStatement = connection.prepareStatement(
				"INSERT INTO TPORTES (CODIGO,NOMBRE) VALUES (?,?)")) {
			String[] tPortes = new String[] {"Pagados","Debidos","Cargados en Factura"};
			for (int i = 0; i < tPortes.length; i++) {
				// Codes are 1-based: i+1 gives 'Pagados' code 1, 'Debidos' code 2 and 'Cargados en
				// Factura' code 3.
				insertValues(preparedStatement, i+1, tPortes[i]);
			}
		}
		// The accounting concepts that PARTPV names for the till's cash, card, sundry, closing and voucher entries.
		try (PreparedStatement preparedStatement = connection.prepareStatement(
				"INSERT INTO CONCONT (CODIGO,NOMBRE) VALUES (?,?)")) {
			String[] concepts = new String[] {"Cobro en efectivo","Cobro con tarjeta","Cobros varios","Cierre de caja","Cobro con bono"};
			for (int i = 0; i < concepts.length; i++) {
				// Codes come from 27+i, so the array order fixes the mapping to PARTPV. Index 0
				// 'Cobro en efectivo' becomes 27 (CONEFECTIVO) and index 4 'Cobro con bono'
				// becomes 31 (CONBONO). Reordering the array would make PARTPV point at the wrong
				// concepts.
				insertValues(preparedStatement, 27+i, concepts[i]);
			}
		}
	}

	/**
	 * Inserts warehouse 1. It is protected and can be overridden, but the other rows of this class
	 * keep referring to ALMACEN 1 whatever an override inserts.
	 */
	protected void insertWarehouse(Statement statement) throws SQLException {
		statement.executeUpdate("INSERT INTO ALMACENES (CODIGO,NOMBRE) "
						+ "VALUES (1,'Almacén Principal')");
	}

	/**
	 * Adds the catalogue rows after the parent's, in an order where each code is inserted before
	 * the rows that name it. Series "V" comes before the till that uses it, family "1" before
	 * article "1", and card bank 1 before the till within seedCashRegisters.
	 */
	@Override
	protected void seedCatalog(Connection con) throws SQLException {
		super.seedCatalog(con);
		seedOrderSeries(con);
		seedSalesSeries(con);
		seedFamilies(con);
		seedArticles(con);
		seedCashRegisters(con);
		// Runs last. By then seedSalesSeries has inserted series 'V', which this step writes into
		// PARVENTAS.VENSERIE.
		updateConfirmationFlags(con);
	}

	@Override
	protected void seedPrintForms(Connection connection) throws SQLException {
		// Parent forms come first, then format 1 of the delivery note, invoice, ticket and
		// remaining document forms. seedCashRegisters points the till at code 1 for FORVENFAC,
		// FORVENALB and FORTICKET.
		super.seedPrintForms(connection);
		seedDeliveryNoteForm(connection);
		seedInvoiceForm(connection);
		seedTicketForm(connection);
		seedDocumentForms(connection);
	}

	/**
	 * Format 1 of the other printed documents: transfer notes, purchase offers, orders and invoices, quotes, sales orders, the
	 * invoices of the VAT records, article and package labels, and the cheques and promissory notes of the banks.
	 */
	private void seedDocumentForms(Connection con) throws SQLException {
		// Each insertForm call matches its column list to the values by position, so a column
		// added to a list needs its value added at the same place. The six margin and letterhead
		// columns are appended last, which is why most calls end with 15, 10, 15, 10, 1, 1:
		// PAGMARSUP 15, PAGMARIZQ 10, PAGMARINF 15, PAGMARDER 10, LOGOTIPO 1 and MEMBRETE 1.
		String margins = "PAGMARSUP,PAGMARIZQ,PAGMARINF,PAGMARDER,LOGOTIPO,MEMBRETE";
		// Traced by position: 'Formato' fills NOMBRE, the run of six false values fills PAUTADO
		// through XMEDIDA, 'TRASPASO' fills TITULO, and false fills DUPLEX just before the margin
		// values.
		insertForm(con, "FORTRASPASOS", "CODIGO,NOMBRE,ALBARAN,FECHA,ALMSAL,ALMENT,PAGINA,ARTICULO,ARTSERIE,CADUCIDAD,CONCEPTO,GRUPO,"
				+ "CAJAS,UNIDADES,MEDIDA,ENTREGADO,RECIBIDO,FIRMA,PAUTADO,XARTSERIE,XCADUCIDAD,XGRUPO,XCAJAS,XMEDIDA,TITULO,XTITULO,"
				+ "COPIA,FFECHA,COMADECIMAL,COLORORG,COLORCOP,DUPLEX," + margins, 1, "Formato", "Albarán", "Fecha", "Salida",
				"Entrada", "Página", "Código", "Nº serie", "Caducidad", "Concepto", "Grupo", "Cajas", "Unidades", "Medida",
				"Entregado", "Recibido", "Firma", false, false, false, false, false, false, "TRASPASO", true, "COPIA",
				"dd/MM/yyyy", true, true, true, false, 15, 10, 15, 10, 1, 1);
		// Ten true values fill XARTICULO through XDTOPPAG. The true, false, false that follow go
		// to XTITULO, PAUTADO and AHORRAR.
		insertForm(con, "FORCOMOFER", "CODIGO,NOMBRE,PROVEEDOR,OFERTA,FECHA,PAGINA,LINEA,SUREFERENCIA,CONCEPTO,ARTICULO,CAJAS,"
				+ "UNIDADES,MEDIDA,PRECIO,DESCUENTO,IMPORTE,IVAPOR,SUMAYSIGUE,TOTAL,TOTOFERTA,CONTACTO,REFERENCIA,TPORTES,FORMAPAGO,"
				+ "DTOCOM,DTOESP,DTOPPAG,FIRMA,XARTICULO,XUNIDADES,XPRECIO,XDESCUENTO,XIMPORTE,XREFERENCIA,XFORMAPAGO,XDTOCOM,"
				+ "XDTOESP,XDTOPPAG,TITULO,XTITULO,PAUTADO,AHORRAR,COPIA,FFECHA,COMADECIMAL,COLORORG,COLORCOP,DUPLEX," + margins,
				1, "Formato", "Proveedor", "Oferta", "Fecha", "Página", "Línea", "Su ref.", "Concepto", "Código", "Cajas",
				"Unidades", "Medida", "Precio", "% Dto", "Importe", "% IVA", "Suma y sigue", "Total", "Total oferta",
				"Contacto", "Referencia", "Portes", "Forma de pago", "Descuento comercial", "Descuento especial",
				"Descuento por pronto pago", "Firma", true, true, true, true, true, true, true, true, true, true,
				"OFERTA", true, false, false, "COPIA", "dd/MM/yyyy", true, true, true, false, 15, 10, 15, 10, 1, 1);
		insertForm(con, "FORCOMFAC", "CODIGO,NOMBRE,FACTURA,FECHA,DNICIF,PAGINA,ARTICULO,CONCEPTO,UNIDADES,PRECIO,DESCUENTO,"
				+ "IMPORTE,IVAPOR,SUMAYSIGUE,SUBTOTAL,BRUTO,DTOCOM,DTOESP,DTOPPAG,BASE,IVAIMP,RECPOR,RECIMP,TOTAL,XDNICIF,XARTICULO,"
				+ "XUNIDADES,XPRECIO,XDESCUENTO,XIVAPOR,XDTOCOM,XDTOESP,XDTOPPAG,TITULO,XTITULO,PAUTADO,AHORRAR,COPIA,FFECHA,"
				+ "COMADECIMAL,DUPLEX," + margins, 1, "Formato", "Factura", "Fecha", "DNI o CIF", "Página", "Código",
				"Concepto", "Unidades", "Precio", "% Dto", "Importe", "% IVA", "Suma y sigue", "Subtotal", "Bruto",
				"Descuento comercial", "Descuento especial", "Descuento por pronto pago", "Base imponible", "Cuota IVA",
				"% Rec", "Cuota recargo", "Total factura", true, true, true, true, true, true, true, true, true, "FACTURA",
				true, false, false, "COPIA", "dd/MM/yyyy", true, false, 15, 10, 15, 10, 1, 1);
		// DIRFISCAL takes the boolean true that comes right after 'Formato'. The extra IMAGENFONDO
		// column takes the 1 just before the margin values, and FFECHA and FFECHAVTO both get
		// dd/MM/yyyy.
		insertForm(con, "FORPRESUP", "CODIGO,NOMBRE,DIRFISCAL,DOCUMENTO,FECHA,DNICIF,PAGINA,ARTICULO,CONCEPTO,UNIDADES,PRECIO,"
				+ "DESCUENTO,IMPORTE,SUMAYSIGUE,BRUTO,DTOCOM,DTOESP,DTOPPAG,FORMAPAGO,BASE,IVAPOR,IVAIMP,RECPOR,RECIMP,TOTAL,ACEPTADO,"
				+ "XDNICIF,XARTICULO,XUNIDADES,XPRECIO,XDESCUENTO,XIMPORTE,XIVAPOR,XFORMAPAGO,TITULO,XTITULO,PAUTADO,AHORRAR,COPIA,"
				+ "FFECHA,FFECHAVTO,COMADECIMAL,COLORORG,COLORCOP,DUPLEX,IMAGENFONDO," + margins, 1, "Formato", true,
				"Presupuesto", "Fecha", "DNI o CIF", "Página", "Código", "Concepto", "Unidades", "Precio", "% Dto", "Importe",
				"Suma y sigue", "Bruto", "Descuento comercial", "Descuento especial", "Descuento por pronto pago",
				"Forma de pago", "Base imponible", "% IVA", "Cuota IVA", "% Rec", "Cuota recargo", "Total", "Aceptado",
				true, true, true, true, true, true, true, true, "PRESUPUESTO", true, false, false, "COPIA", "dd/MM/yyyy",
				"dd/MM/yyyy", true, true, true, false, 1, 15, 10, 15, 10, 1, 1);
		// A short list with no margins: 'Nº proveedor' fills PROVEEDOR, XREFERENCIA and XPROYECTO
		// are true, XPROVEEDOR is false and NUMCOPIAS is 1.
		insertForm(con, "FORTRABAJOS", "CODIGO,NOMBRE,TRABAJO,PROVEEDOR,XREFERENCIA,XPROYECTO,XPROVEEDOR,NUMCOPIAS", 1, "Formato",
				"Trabajo", "Nº proveedor", true, true, false, 1);
		// TOTAL is labelled 'Suma', and IVAINCL takes the false placed between 'Total pedido' and
		// 'Referencia'. Thirteen true values then fill XFECHAS through XDTOPPAG.
		insertForm(con, "FORVENPED", "CODIGO,NOMBRE,CLIENTE,PEDIDO,FECHAP,FECHAS,DNICIF,PAGINA,SUREFERENCIA,CONCEPTO,ARTICULO,"
				+ "UNIDADES,PRECIO,DESCUENTO,IMPORTE,IVAPOR,SUMAYSIGUE,TOTAL,TOTPEDIDO,IVAINCL,REFERENCIA,FORMAPAGO,DTOCOM,DTOESP,"
				+ "DTOPPAG,FIRMA,XFECHAS,XDNICIF,XARTICULO,XUNIDADES,XPRECIO,XDESCUENTO,XIMPORTE,XIVAPOR,XREFERENCIA,XFORMAPAGO,"
				+ "XDTOCOM,XDTOESP,XDTOPPAG,TITULO,XTITULO,PAUTADO,AHORRAR,COPIA,FFECHAP,FFECHAS,COMADECIMAL,COLORORG,COLORCOP,"
				+ "DUPLEX," + margins, 1, "Formato", "Cód", "Pedido", "Fecha", "Fecha de servicio", "DNI o CIF", "Página",
				"Su referencia", "Concepto", "Código", "Unidades", "Precio", "% Dto", "Importe", "% IVA", "Suma y sigue",
				"Suma", "Total pedido", false, "Referencia", "Forma de pago", "Descuento comercial", "Descuento especial",
				"Descuento por pronto pago", "Firma", true, true, true, true, true, true, true, true, true, true, true,
				true, true, "PEDIDO", true, false, false, "COPIA", "dd/MM/yyyy", "dd/MM/yyyy", true, true, true, false,
				15, 10, 15, 10, 1, 1);
		// LOGOFIRMA gets the number 1 placed right after the 'Firma' label, ahead of the ten true
		// values for XARTICULO through XDTOPPAG.
		insertForm(con, "FORCOMPED", "CODIGO,NOMBRE,PROVEEDOR,PEDIDO,FECHAP,FECHAS,PAGINA,LINEA,SUREFERENCIA,CONCEPTO,ARTICULO,"
				+ "UNIDADES,PRECIO,DESCUENTO,IMPORTE,IVAPOR,SUMAYSIGUE,TOTAL,TOTPEDIDO,DIRENVIO,CONTACTO,REFERENCIA,TPORTES,FORMAPAGO,"
				+ "DTOCOM,DTOESP,DTOPPAG,FIRMA,LOGOFIRMA,XARTICULO,XUNIDADES,XPRECIO,XDESCUENTO,XIMPORTE,XREFERENCIA,XFORMAPAGO,"
				+ "XDTOCOM,XDTOESP,XDTOPPAG,TITULO,XTITULO,PAUTADO,AHORRAR,COPIA,FFECHAP,FFECHAS,COMADECIMAL,COLORORG,COLORCOP,"
				+ "DUPLEX," + margins, 1, "Formato", "Proveedor", "Pedido", "Fecha", "Servicio", "Página", "Línea", "Su ref.",
				"Concepto", "Código", "Unidades", "Precio", "% Dto", "Importe", "% IVA", "Suma y sigue", "Suma", "Total pedido",
				"Enviar a", "Contacto", "Referencia", "Portes", "Forma de pago", "Descuento comercial", "Descuento especial",
				"Descuento por pronto pago", "Firma", 1, true, true, true, true, true, true, true, true, true, true, "PEDIDO",
				true, false, false, "COPIA", "dd/MM/yyyy", "dd/MM/yyyy", true, true, true, false, 15, 10, 15, 10, 1, 1);
		// Dates use dd-MM-yyyy with hyphens, unlike the dd/MM/yyyy of the forms above, and
		// XFECHAOPE is false.
		insertForm(con, "FORIVAREP", "CODIGO,NOMBRE,TITULO,FECHAOPE,COPIA,SUPLIDOS,XFECHAOPE,FFECHAOPE", 1, "Formato",
				"FACTURA", "Fecha operación", "COPIA", "Suplidos", false, "dd-MM-yyyy");
		// Label sheet: PAGANCHURA 210 by PAGALTURA 297, margins 10, 5, 10, 5 (top, left, bottom,
		// right), and a grid of 8 rows by 3 columns with no separation between cells.
		insertForm(con, "FORARTICETIQ", "CODIGO,NOMBRE,PAGANCHURA,PAGALTURA,PAGMARSUP,PAGMARIZQ,PAGMARINF,PAGMARDER,PAGFILAS,"
				+ "PAGCOLUMNAS,PAGSEPHTAL,PAGSEPVERT,XNOMBRE,XCODIGO,XCBCODIGO,XSERIE,XCBSERIE,XPRECIO,XCADUCIDAD,CADUCIDAD,XOBSERV,"
				+ "COMADECIMAL,FFECHACAD", 1, "Formato", 210, 297, 10, 5, 10, 5, 8, 3, 0, 0, true, true, false, false, false,
				true, false, "Caducidad", false, true, "dd-MM-yyyy");
		// Same page size, margins of 10 on every side, and a grid of 4 rows by 2 columns separated
		// by 5 in each direction.
		insertForm(con, "FORATBULTOS", "CODIGO,NOMBRE,PAGANCHURA,PAGALTURA,PAGMARSUP,PAGMARIZQ,PAGMARINF,PAGMARDER,PAGFILAS,"
				+ "PAGCOLUMNAS,PAGSEPHTAL,PAGSEPVERT", 1, "Formato", 210, 297, 10, 10, 10, 10, 4, 2, 5, 5);
		// Only the code and name are given; no other column receives a value.
		insertForm(con, "FORTALONARIO", "CODIGO,NOMBRE", 1, "Formato");
	}
	
	@Override
	protected void seedVatReport(Connection connection) throws SQLException {
		super.seedVatReport(connection);
		// Parent VAT registers go in first, then register 'T', the code that CAJASPV.IVASTIC names
		// for till tickets.
		insertRow(connection, "IVASREP", buildVatReportColumns());
	}

	@Override
	protected LinkedHashMap getFormatDefaults() {
		// Adds FORMATO 1 to the map the parent returns and hands back that same map. Callers get
		// the parent's entries plus this one, and a FORMATO key the parent already set is
		// replaced.
		LinkedHashMap mapped = super.getFormatDefaults();
		mapped.put("FORMATO", 1);
		return mapped;
	}

	/**
	 * Builds the column map for VAT register 'T' in insertion order. CONTRAP is read from
	 * getDefaultCounterpart() each time the map is built.
	 */
	private LinkedHashMap buildVatReportColumns() {
		final var vatReportColumns = new LinkedHashMap<String, Object>();
		vatReportColumns.put("CODIGO", "T");
		vatReportColumns.put("NOMBRE", "Tickets");
		vatReportColumns.put("CONTRAP", getDefaultCounterpart());
		vatReportColumns.put("TIPOFAC", "T");
		vatReportColumns.put("TIPOREG", "V");
		vatReportColumns.put("TIPOPER", "N");
		vatReportColumns.put("ISP", false);
		vatReportColumns.put("NSRLOC", false);
		vatReportColumns.put("REBU", false);
		vatReportColumns.put("EXENTO", false);
		vatReportColumns.put("EXENCION", "E6");
		vatReportColumns.put("SERVICIOS", false);
		vatReportColumns.put("ALMESPANYA", true);
		vatReportColumns.put("REQUIV", false);
		vatReportColumns.put("SIITERCEROS", false);
		vatReportColumns.put("TRIBSIFEX", false);
		return vatReportColumns;
	}

	@Override
	protected LinkedHashMap getCustomerDefaults() {
		// Starts from the parent's map. A put on a key the parent already set replaces its value
		// but keeps its place, because LinkedHashMap keeps first-insertion order.
		final var customerDefaults = super.getCustomerDefaults();
		customerDefaults.put("TIPOG", 1);
		customerDefaults.put("TARIFA", 1);
		// The till sells to this customer: it needs the accounting currency (MONEDAS 1) and VAT.
		customerDefaults.put("MONEDA", 1);
		customerDefaults.put("IVA", true);
		customerDefaults.put("ALBVALOR", true);
		customerDefaults.put("ALBAGRUP", true);
		customerDefaults.put("ALBDESGL", true);
		customerDefaults.put("FARTDESGL", true);
		customerDefaults.put("FARTAGRUP", false);
		customerDefaults.put("FACAUTO", true);
		customerDefaults.put("DTOCOM", Amounts.ZERO);
		customerDefaults.put("DTOESP", Amounts.ZERO);
		customerDefaults.put("DTOPPAG", Amounts.ZERO);
		customerDefaults.put("PGASFIN", Amounts.ZERO);
		customerDefaults.put("ENOMBREF",
				"Ventas contado");
		// Copies the current ENOMBREF value, so both names become 'Ventas contado'. This line must
		// stay after the ENOMBREF put; otherwise TNOMBREF gets whatever the parent stored under
		// ENOMBREF, or null if it stored nothing.
		customerDefaults.put("TNOMBREF", customerDefaults.get("ENOMBREF"));
		customerDefaults.put("NCOPIASA", 1);
		customerDefaults.put("NCOPIASF", 1);
		customerDefaults.put("IMPORTEMINF", Amounts.ZERO);
		customerDefaults.put("IMPORTEMING", Amounts.ZERO);
		customerDefaults.put("PDTSERV", Amounts.ZERO);
		customerDefaults.put("PDTFACT", Amounts.ZERO);
		customerDefaults.put("PAGOSPDT", Amounts.ZERO);
		customerDefaults.put("BLOQUEADO", false);
		customerDefaults.put("TRADESGL", true);
		customerDefaults.put("MATDESGL", true);
		customerDefaults.put("WEBIVAINCL", false);
		// 'P' is a char literal, so the map holds a Character rather than a String, as with FETIQT
		// 'U' in the family and article rows.
		customerDefaults.put("WEBCOMPRA", 'P');
		return customerDefaults;
	}

	@Override
	protected LinkedHashMap getSupplierDefaults() {
		// Same pattern as the customer defaults: the parent map plus TIPOG 1, with the discount,
		// financial-cost and pending amounts set to Amounts.ZERO.
		final var supplierDefaults = super.getSupplierDefaults();
		supplierDefaults.put("TIPOG", 1);
		supplierDefaults.put("DTOCOM", Amounts.ZERO);
		supplierDefaults.put("DTOESP", Amounts.ZERO);
		supplierDefaults.put("DTOPPAG", Amounts.ZERO);
		supplierDefaults.put("PGASFIN", Amounts.ZERO);
		supplierDefaults.put("PDTSERV", Amounts.ZERO);
		supplierDefaults.put("PDTFACT", Amounts.ZERO);
		supplierDefaults.put("PAGOSPDT", Amounts.ZERO);
		return supplierDefaults;
	}

	@Override
	protected LinkedHashMap getGroupDefaults() {
		// Only TIPOG 1 is added, the same value put on the customer and supplier defaults.
		final var groupDefaults = super.getGroupDefaults();
		groupDefaults.put("TIPOG", 1);
		return groupDefaults;
	}

	@Override
	protected LinkedHashMap getCreditorDefaults() {
		// Adds both commission amounts as Amounts.ZERO and MAILTRUST false on top of the parent's
		// creditor map.
		final var creditorDefaults = super.getCreditorDefaults();
		creditorDefaults.put("COMISION", Amounts.ZERO);
		creditorDefaults.put("COMISIONJ", Amounts.ZERO);
		creditorDefaults.put("MAILTRUST", false);
		return creditorDefaults;
	}

	private void seedDeliveryNoteForm(Connection con) throws SQLException {
		// A fresh map is built on each call and inserted once as FORVENALB format 1. Captions are
		// Spanish strings, and the X/Y booleans sit alongside them in the same row.
		final var deliveryNoteForm = new LinkedHashMap<String, Object>();
		deliveryNoteForm.put("CODIGO", 1);
		deliveryNoteForm.put("NOMBRE", "Formato");
		deliveryNoteForm.put("TIPO", "N");
		deliveryNoteForm.put("CLIENTE", "Cód");
		deliveryNoteForm.put("ALBARAN", "Nº albarán");
		deliveryNoteForm.put("FECHA", "Fecha de albarán");
		deliveryNoteForm.put("PROVEEDOR", "Nº proveedor");
		deliveryNoteForm.put("DNICIF", "DNI o CIF");
		deliveryNoteForm.put("TELEFONO", "Teléfono");
		deliveryNoteForm.put("PAGINA", "Página");
		deliveryNoteForm.put("DIRFISCAL", "Dirección fiscal");
		deliveryNoteForm.put("ARTICULO", "Código");
		deliveryNoteForm.put("ARTSERIE", "Nº Serie");
		deliveryNoteForm.put("CADUCIDAD", "Caducidad");
		deliveryNoteForm.put("CBARRAS", "Código barras");
		deliveryNoteForm.put("UBICACION", "Ubicación");
		deliveryNoteForm.put("CONCEPTO", "Concepto");
		deliveryNoteForm.put("SUREFERENCIA", "Su referencia");
		deliveryNoteForm.put("GRUPO", "Grupo");
		deliveryNoteForm.put("CAJAS", "Cajas");
		deliveryNoteForm.put("UNICAJA", "Uds/Caj");
		deliveryNoteForm.put("UNIDADES", "Unidades");
		deliveryNoteForm.put("PRECIO", "Precio");
		deliveryNoteForm.put("DESCUENTO", "% Dto");
		deliveryNoteForm.put("NETO", "Neto");
		deliveryNoteForm.put("IMPORTE", "Importe");
		deliveryNoteForm.put("PEDIDOS", "Pedido");
		deliveryNoteForm.put("PEDIDOSPOS", "L");
		deliveryNoteForm.put("PEDIDOSDES", "A");
		deliveryNoteForm.put("SUMAYSIGUE", "Suma y sigue");
		deliveryNoteForm.put("IVAINCL", false);
		deliveryNoteForm.put("SUMA", "Suma");
		deliveryNoteForm.put("DTOCOM", "Descuento comercial");
		deliveryNoteForm.put("DTOESP", "Descuento especial");
		deliveryNoteForm.put("DTOPPAG", "Descuento por pronto pago");
		deliveryNoteForm.put("PORTES", "Portes");
		deliveryNoteForm.put("EMBALAJES", "Embalajes");
		deliveryNoteForm.put("TOBSERV", false);
		deliveryNoteForm.put("FORMAPAGO", "Forma de pago");
		deliveryNoteForm.put("REFERENCIA", "Referencia");
		deliveryNoteForm.put("REPRESENTANTE", "Representante");
		deliveryNoteForm.put("RUTA", "Ruta");
		deliveryNoteForm.put("AGENCIA", "Agencia");
		deliveryNoteForm.put("TPORTES", "Tipo de portes");
		deliveryNoteForm.put("BULTOS", "Bultos");
		deliveryNoteForm.put("PESO", "Kilos");
		deliveryNoteForm.put("VOLUMEN", "Volumen");
		deliveryNoteForm.put("BASE", "Base imponible");
		deliveryNoteForm.put("IVAPOR", "% IVA");
		deliveryNoteForm.put("IVAIMP", "Importe IVA");
		deliveryNoteForm.put("RECPOR", "% Rec");
		deliveryNoteForm.put("RECIMP", "Importe Rec");
		deliveryNoteForm.put("TOTALB", "Total albarán");
		deliveryNoteForm.put("RECIBIDO", "Recibí fecha");
		deliveryNoteForm.put("FIRMA", "Firma y/o sello");
		deliveryNoteForm.put("PAUTADO", true);
		deliveryNoteForm.put("AHORRAR", false);
		deliveryNoteForm.put("XPROVEEDOR", false);
		deliveryNoteForm.put("XDNICIF", true);
		deliveryNoteForm.put("XTELEFONO", false);
		deliveryNoteForm.put("XDIRFISCAL", false);
		deliveryNoteForm.put("XARTICULO", true);
		deliveryNoteForm.put("XARTSERIE", true);
		deliveryNoteForm.put("YARTSERIE", false);
		deliveryNoteForm.put("XCADUCIDAD", false);
		deliveryNoteForm.put("XCBARRAS", false);
		deliveryNoteForm.put("XUBICACION", false);
		deliveryNoteForm.put("XSUREFERENCIA", false);
		deliveryNoteForm.put("YSUREFERENCIA", true);
		deliveryNoteForm.put("XGRUPO", false);
		deliveryNoteForm.put("XTOTGRUPO", false);
		deliveryNoteForm.put("XCAJAS", false);
		deliveryNoteForm.put("XTOTCAJAS", false);
		deliveryNoteForm.put("XUNICAJA", false);
		deliveryNoteForm.put("XUNIDADES", true);
		deliveryNoteForm.put("XTOTUNIDADES", false);
		deliveryNoteForm.put("XMEDIDA", false);
		deliveryNoteForm.put("XPRECIO", true);
		deliveryNoteForm.put("XDESCUENTO", true);
		deliveryNoteForm.put("XNETO", false);
		deliveryNoteForm.put("XIMPORTE", true);
		deliveryNoteForm.put("XIVAPOR", false);
		deliveryNoteForm.put("XFORMAPAGO", true);
		deliveryNoteForm.put("XFPOBSERV", true);
		deliveryNoteForm.put("XREFERENCIA", true);
		deliveryNoteForm.put("XPROYECTO", true);
		deliveryNoteForm.put("XREPRESENTANTE", true);
		deliveryNoteForm.put("XRUTA", true);
		deliveryNoteForm.put("XAGENCIA", true);
		deliveryNoteForm.put("XTPORTES", true);
		deliveryNoteForm.put("XBULTOS", true);
		deliveryNoteForm.put("XPESO", true);
		deliveryNoteForm.put("XVOLUMEN", true);
		deliveryNoteForm.put("TITULO", "ALBARÁN");
		deliveryNoteForm.put("XTITULO", true);
		deliveryNoteForm.put("LOGOTIPO", 1);
		deliveryNoteForm.put("MEMBRETE", 1);
		deliveryNoteForm.put("COPIA", "COPIA");
		deliveryNoteForm.put("LENGUAJE", "es");
		// In Java date patterns, four or more M letters print the full month name, and quoted text
		// such as 'de' is printed literally. FFECHACAD below uses the short dd-MM-yyyy form
		// instead.
		deliveryNoteForm.put("FFECHA", "d 'de' MMMMMMMMMM 'de' yyyy");
		deliveryNoteForm.put("FFECHACAD", "dd-MM-yyyy");
		deliveryNoteForm.put("COMADECIMAL", true);
		deliveryNoteForm.put("FONTOBSERV", "1");
		deliveryNoteForm.put("PAGMARSUP", 15);
		deliveryNoteForm.put("PAGMARIZQ", 10);
		deliveryNoteForm.put("PAGMARINF", 15);
		deliveryNoteForm.put("PAGMARDER", 10);
		deliveryNoteForm.put("COLORORG", true);
		deliveryNoteForm.put("COLORCOP", true);
		deliveryNoteForm.put("DUPLEX", false);
		// This is code 1, the FORVENALB format that CAJASPV names through its FORVENALB column.
		insertRow(con, "FORVENALB", deliveryNoteForm);
	}

	private void seedInvoiceForm(Connection con) throws SQLException {
		// Built the same way as the delivery note, as one ordered map inserted as FORVENFAC format
		// 1.
		final var invoiceForm = new LinkedHashMap<String, Object>();
		invoiceForm.put("CODIGO", 1);
		invoiceForm.put("NOMBRE", "Formato");
		invoiceForm.put("FACTURA", "Nº factura");
		invoiceForm.put("FECHA", "Fecha factura");
		invoiceForm.put("FECHAOPE", "Fecha operacion");
		invoiceForm.put("PROVEEDOR", "Nº proveedor");
		invoiceForm.put("DNICIF", "DNI o CIF");
		invoiceForm.put("PAGINA", "Página");
		invoiceForm.put("RECTIFD", "Facturas rectificadas");
		invoiceForm.put("RECTIFM", "Motivo de la rectificación");
		invoiceForm.put("ARTICULO", "Código");
		invoiceForm.put("ARTSERIE", "Nº serie");
		invoiceForm.put("CADUCIDAD", "Caducidad");
		invoiceForm.put("CONCEPTO", "Concepto");
		invoiceForm.put("SUREFERENCIA", "Su referencia");
		invoiceForm.put("GRUPO", "Grupo");
		invoiceForm.put("CAJAS", "Cajas");
		invoiceForm.put("UNICAJA", "Uds/Caj");
		invoiceForm.put("UNIDADES", "Unidades");
		invoiceForm.put("PRECIO", "Precio");
		invoiceForm.put("DESCUENTO", "% Dto");
		invoiceForm.put("NETO", "Neto");
		invoiceForm.put("IMPORTE", "Importe");
		invoiceForm.put("ORDENALB", "N");
		invoiceForm.put("ALBARAN", "Albarán nº");
		invoiceForm.put("ALBARANREF", "Referencia");
		invoiceForm.put("PEDIDOS", "Pedido");
		invoiceForm.put("TRABAJO", "Trabajo nº");
		invoiceForm.put("TRABAJOFFIN", true);
		invoiceForm.put("TRABAJOREF", "Referencia");
		invoiceForm.put("TRABAJOMAT", "Material");
		invoiceForm.put("TRABAJOMOB", "Mano de obra");
		invoiceForm.put("TRABAJOTOT", "Total");
		invoiceForm.put("VENCIMIENTO", "Vencimiento");
		invoiceForm.put("SUMAYSIGUE", "Suma y sigue");
		invoiceForm.put("VENSEGURO", "Operación asegurada en");
		invoiceForm.put("SUMA", "Suma");
		invoiceForm.put("DTOCOM", "Descuento comercial");
		invoiceForm.put("DTOESP", "Descuento especial");
		invoiceForm.put("DTOPPAG", "Descuento por pronto pago");
		invoiceForm.put("GASTOSF", "Gastos financieros");
		invoiceForm.put("SUPLIDOS", "Suplidos");
		invoiceForm.put("ENVASES", "Total envases");
		invoiceForm.put("PORTES", "Portes");
		invoiceForm.put("EMBALAJES", "Embalajes");
		invoiceForm.put("FORMAPAGO", "Forma de pago");
		invoiceForm.put("DFPAGO", "Días fijos de pago");
		invoiceForm.put("BANCO", "Domiciliación bancaria");
		invoiceForm.put("REPRESENTANTE", "Representante");
		invoiceForm.put("ATRANSPORTE", "Agencia transporte");
		invoiceForm.put("BULTOS", "Bultos");
		invoiceForm.put("BASE", "Base imponible");
		invoiceForm.put("IVAPOR", "% IVA");
		invoiceForm.put("IVAIMP", "Importe IVA");
		invoiceForm.put("RECPOR", "% Rec");
		invoiceForm.put("RECIMP", "Importe Rec");
		invoiceForm.put("TOTALF", "Total factura");
		invoiceForm.put("RETBASE", "Base retención");
		invoiceForm.put("RETPOR", "% Ret");
		invoiceForm.put("RETIMP", "Importe Ret");
		invoiceForm.put("TOTPAG", "Total a pagar");
		// RESGUARDO is false, but RESALTURA 40, RESMARGEN 10 and RESMEMBRETE 1 are stored anyway,
		// so switching RESGUARDO on needs no other change here.
		invoiceForm.put("RESGUARDO", false);
		invoiceForm.put("RESALTURA", 40);
		invoiceForm.put("RESMARGEN", 10);
		invoiceForm.put("TELEFONO", "Teléfono");
		invoiceForm.put("CLIENTE", "Cód. cliente");
		invoiceForm.put("COMISION", "% Comisión");
		invoiceForm.put("XFECHAOPE", false);
		invoiceForm.put("XPROVEEDOR", false);
		invoiceForm.put("XDNICIF", true);
		invoiceForm.put("XRECTIF", true);
		invoiceForm.put("XARTICULO", true);
		invoiceForm.put("XARTSERIE", true);
		invoiceForm.put("YARTSERIE", false);
		invoiceForm.put("XCADUCIDAD", false);
		invoiceForm.put("XSUREFERENCIA", false);
		invoiceForm.put("YSUREFERENCIA", true);
		invoiceForm.put("XGRUPO", false);
		invoiceForm.put("XTOTGRUPO", false);
		invoiceForm.put("XCAJAS", false);
		invoiceForm.put("XTOTCAJAS", false);
		invoiceForm.put("XUNICAJA", false);
		invoiceForm.put("XUNIDADES", true);
		invoiceForm.put("XTOTUNIDADES", false);
		invoiceForm.put("XMEDIDA", false);
		invoiceForm.put("XPRECIO", true);
		invoiceForm.put("XDESCUENTO", true);
		invoiceForm.put("XNETO", false);
		invoiceForm.put("XIVAPOR", true);
		invoiceForm.put("XALBARAN", true);
		invoiceForm.put("XALBARANREF", false);
		invoiceForm.put("XALBARANPRO", false);
		invoiceForm.put("XALBARANOBS", false);
		invoiceForm.put("XTRABAJO", true);
		invoiceForm.put("XTRABAJOREF", false);
		invoiceForm.put("XTRABAJOPRO", false);
		invoiceForm.put("XVENCIMIENTO", true);
		invoiceForm.put("XVENSEGURO", true);
		invoiceForm.put("XENVASES", false);
		invoiceForm.put("XFORMAPAGO", true);
		invoiceForm.put("XDFPAGO", true);
		invoiceForm.put("XBANCO", true);
		invoiceForm.put("XREPRESENTANTE", false);
		invoiceForm.put("XATRANSPORTE", false);
		invoiceForm.put("XBULTOS", false);
		invoiceForm.put("XTELEFONO", false);
		invoiceForm.put("XCLIENTE", false);
		invoiceForm.put("XCOMISION", false);
		invoiceForm.put("VRFTQR", "QR tributario");
		invoiceForm.put("TITULO", "FACTURA");
		invoiceForm.put("XTITULO", true);
		invoiceForm.put("LOGOTIPO", 1);
		invoiceForm.put("MEMBRETE", 1);
		invoiceForm.put("RESMEMBRETE", 1);
		invoiceForm.put("PAUTADO", true);
		invoiceForm.put("AHORRAR", false);
		invoiceForm.put("COPIA", "COPIA");
		invoiceForm.put("LENGUAJE", "es");
		invoiceForm.put("FFECHA", "d 'de' MMMMMMMMMM 'de' yyyy");
		invoiceForm.put("FFECHAOPE", "dd-MM-yyyy");
		invoiceForm.put("FFECHALB", "dd-MM-yyyy");
		invoiceForm.put("FFECHACAD", "dd-MM-yyyy");
		invoiceForm.put("FFECHAVTO", "dd-MM-yyyy");
		invoiceForm.put("COMADECIMAL", true);
		invoiceForm.put("PAGMARSUP", 15);
		invoiceForm.put("PAGMARIZQ", 10);
		invoiceForm.put("PAGMARINF", 15);
		invoiceForm.put("PAGMARDER", 10);
		invoiceForm.put("COLORORG", true);
		invoiceForm.put("COLORCOP", true);
		invoiceForm.put("DUPLEX", false);
		// This is code 1, the invoice format that CAJASPV.FORVENFAC names.
		insertRow(con, "FORVENFAC", invoiceForm);
	}

	private void seedTicketForm(Connection con) throws SQLException {
		// Ticket format 1: a narrow page with short captions, several of them ending in the euro
		// sign.
		final var ticketForm = new LinkedHashMap<String, Object>();
		ticketForm.put("CODIGO", 1);
		ticketForm.put("NOMBRE", "Formato");
		ticketForm.put("TICKET", "Factura simplificada");
		ticketForm.put("NOTA", "NOTA");
		ticketForm.put("CLIENTE", "Cliente");
		ticketForm.put("TELEFONO", "Teléfono");
		ticketForm.put("OBSERV", "Observaciones");
		ticketForm.put("ARTSERIE", "S/N");
		ticketForm.put("PRECIO", "Precio");
		ticketForm.put("DESCUENTO", "%Dto");
		ticketForm.put("VENDEDOR", "Le atendió");
		ticketForm.put("MESA", "Mesa");
		ticketForm.put("TOTAL", "Total €");
		ticketForm.put("ACUENTA", "Entrega a cuenta");
		ticketForm.put("PENDIENTE", "Pendiente €");
		ticketForm.put("EFECTIVO", "** Pago efectivo **");
		ticketForm.put("ENTREGADO", "Entregado €");
		ticketForm.put("BONO", "Bono €");
		ticketForm.put("DEVUELTO", "Devuelto €");
		ticketForm.put("TARJETA", "** Pago tarjeta bancaria **");
		ticketForm.put("TITULAR", "Titular");
		ticketForm.put("NUMAUTORIZ", "Nº autorización");
		ticketForm.put("IVAPOR", "Tipo IVA");
		ticketForm.put("IVABIM", "Base imponible");
		ticketForm.put("IVAIMP", "Importe");
		ticketForm.put("XCAJA", false);
		ticketForm.put("XCLIENTE", false);
		ticketForm.put("XPRECIO", true);
		ticketForm.put("XVENDEDOR", true);
		ticketForm.put("XMESA", true);
		ticketForm.put("XIVAPOR", true);
		ticketForm.put("VRFTQR", "QR tributario");
		ticketForm.put("MEMBRETE", 1);
		ticketForm.put("FFECHA", "dd-MM-yyyy");
		ticketForm.put("COMADECIMAL", true);
		// The page is 72 wide by 200 high, with every margin 0 except PAGMARDER 2.
		ticketForm.put("PAGANCHURA", 72);
		ticketForm.put("PAGALTURA", 200);
		ticketForm.put("PAGMARSUP", 0);
		ticketForm.put("PAGMARIZQ", 0);
		ticketForm.put("PAGMARINF", 0);
		ticketForm.put("PAGMARDER", 2);
		ticketForm.put("XARTICULO", false);
		ticketForm.put("XARTSERIE", false);
		ticketForm.put("XDESCUENTO", false);
		// This is code 1, which CAJASPV.FORTICKET names.
		insertRow(con, "FORTICKETS", ticketForm);
	}

	private void seedOrderSeries(Connection con) throws SQLException {
		final var orderSeries = new LinkedHashMap<String, Object>();
		orderSeries.put("CODIGO", "P");
		orderSeries.put("NOMBRE", "Pedidos");
		// The same map is inserted into COMPEDSER and VENPEDSER, so both tables get a row with code "P";
		// the sales one prints with order format 1.
		insertRow(con, "COMPEDSER", orderSeries);
		// The put comes after the COMPEDSER insert, so only VENPEDSER gets FORMATO. Moving it
		// above the first insertRow would hand FORMATO to the purchase series insert as well.
		orderSeries.put("FORMATO", 1);
		insertRow(con, "VENPEDSER", orderSeries);
	}

	private void seedSalesSeries(Connection con) throws SQLException {
		// Sales series 'V': IVASERIE points at register 'V', ALMACEN at warehouse 1 and FORMATO at
		// 1. The till's VENSERIE and PARVENTAS.VENSERIE both name this code.
		final var VENSERIE = new LinkedHashMap<String, Object>();
		VENSERIE.put("CODIGO", "V");
		VENSERIE.put("NOMBRE", "Ventas");
		VENSERIE.put("IVASERIE", "V");
		VENSERIE.put("ALMACEN", 1);
		VENSERIE.put("FORMATO", 1);
		VENSERIE.put("NOFACTURAR", false);
		VENSERIE.put("CONTADO", false);
		insertRow(con, "VENSERIES", VENSERIE);
	}

	private void seedFamilies(Connection con) throws SQLException {
		// Family '1' uses a String code, the same value that ARTICULOS.FAMILIA sets in
		// seedArticles. Its TIPOIVA 1 and scales 4 and 2 repeat the PARGEST row.
		final var FAMILIAS = new LinkedHashMap<String, Object>();
		FAMILIAS.put("CODIGO", "1");
		FAMILIAS.put("NOMBRE", "Familia");
		FAMILIAS.put("TIPOIVA", 1);
		FAMILIAS.put("COSTEMANUAL", false);
		FAMILIAS.put("ESCALAC", 4);
		FAMILIAS.put("ESCALAV", 2);
		FAMILIAS.put("MARGENV", false);
		FAMILIAS.put("DESCUENTO1", Amounts.ZERO);
		FAMILIAS.put("DESCUENTO2", Amounts.ZERO);
		FAMILIAS.put("DESCUENTO3", Amounts.ZERO);
		FAMILIAS.put("DESCUENTO4", Amounts.ZERO);
		FAMILIAS.put("DESCUENTO5", Amounts.ZERO);
		FAMILIAS.put("FETIQN", 0);
		FAMILIAS.put("FETIQD", 0);
		FAMILIAS.put("FETIQT", 'U');
		FAMILIAS.put("REQUIV", true);
		FAMILIAS.put("PSTOCKN", true);
		insertRow(con, "FAMILIAS", FAMILIAS);
	}

	private void seedArticles(Connection con) throws SQLException {
		final var ARTICULOS = new LinkedHashMap<String, Object>();
		ARTICULOS.put("CODIGO", "1");
		ARTICULOS.put("NOMBRE", "Artículo");
		ARTICULOS.put("FAMILIA", "1");
		ARTICULOS.put("TIPOIVA", 1);
		// The prices are stored as given, not computed here. PVENTA1 12.00 is COSTEBRUTO 10 raised
		// by MARGEN1 20 percent, and PVENTAIVA 13.92 is 12.00 times 1.16. Changing the cost or
		// margin here leaves both prices as they are. valueOf(10) has scale 0, while "12.00" keeps
		// scale 2.
		ARTICULOS.put("COSTEBRUTO", BigDecimal.valueOf(10));
		ARTICULOS.put("COSTEFIJO", Amounts.ZERO);
		ARTICULOS.put("COSTEMANUAL", false);
		ARTICULOS.put("ESCALAC", 4);
		ARTICULOS.put("ESCALAV", 2);
		ARTICULOS.put("MARGENV", false);
		ARTICULOS.put("MARGEN1", new BigDecimal("20"));
		ARTICULOS.put("PVENTA1", new BigDecimal("12.00"));
		ARTICULOS.put("PVENTAIVA", new BigDecimal("13.92"));
		ARTICULOS.put("PVENTA2", Amounts.ZERO);
		ARTICULOS.put("PVENTA3", Amounts.ZERO);
		ARTICULOS.put("PVENTA4", Amounts.ZERO);
		ARTICULOS.put("PVENTA5", Amounts.ZERO);
		ARTICULOS.put("FETIQN", 1);
		ARTICULOS.put("FETIQD", 1);
		ARTICULOS.put("FETIQT", 'U');
		ARTICULOS.put("PESO",Amounts.ZERO);
		ARTICULOS.put("VOLUMEN", Amounts.ZERO);
		ARTICULOS.put("REQUIV", true);
		ARTICULOS.put("ENVASES", false);
		ARTICULOS.put("PSTOCKN", true);
		ARTICULOS.put("PDTRECUNI", Amounts.ZERO);
		ARTICULOS.put("PDTSERUNI", Amounts.ZERO);
		ARTICULOS.put("WSTOCK", true);
		insertRow(con, "ARTICULOS", ARTICULOS);
	}
	
	private void seedCashRegisters(Connection con) throws SQLException {
		// The card bank of the till's card sales ("Ticket directo - tarjeta"), whose account the close posts them to.
		final var card = new LinkedHashMap<String, Object>();
		card.put("CODIGO", 1);
		card.put("NOMBRE", "Tarjeta");
		card.put("CUENTA", account("572", 1));
		card.put("COMISPOR", Amounts.ZERO);
		card.put("COMISFIX", Amounts.ZERO);
		card.put("AGRUPAR", false);
		insertRow(con, "BANTARJETAS", card);
		// Till 1 in warehouse 1. IVASTIC 'T' is the register seedVatReport adds, VENSERIE 'V' is
		// the series from seedSalesSeries, CLIENTE is 1, and BANTARJETA 1 is the card bank
		// inserted just above.
		final var cajasPV = new LinkedHashMap<String, Object>();
		cajasPV.put("ALMACEN", 1);
		cajasPV.put("NUMERO", 1);
		cajasPV.put("NOMBRE", "Caja");
		cajasPV.put("IVASTIC", "T");
		cajasPV.put("IVASFAC", "V");
		cajasPV.put("FORVENFAC", 1);
		cajasPV.put("VENSERIE", "V");
		cajasPV.put("XVENSERIE", false);
		cajasPV.put("FORTICKET", 1);
		cajasPV.put("FORROLLO", 1);
		cajasPV.put("FORVENALB", 1);
		cajasPV.put("CLIENTE", 1);
		cajasPV.put("TARIFACLI", false);
		cajasPV.put("CBGUARDAR", false);
		cajasPV.put("CAJASCOB", false);
		cajasPV.put("RECALCULAR", false);
		cajasPV.put("PRNDIRECTO", true);
		cajasPV.put("ABRIRCAJON", true);
		cajasPV.put("NUMCOPIAS", 0);
		cajasPV.put("RECUPERFIN", true);
		cajasPV.put("VISOR", false);
		cajasPV.put("VISORX", 0);
		cajasPV.put("VISORY", 0);
		// VISOR is false, yet a position of 0,0 and a size of 800 by 600 are still stored for it.
		cajasPV.put("VISORW", 800);
		cajasPV.put("VISORH", 600);
		cajasPV.put("TACTILNUM", true);
		cajasPV.put("BANTARJETA", 1);
		// The account of the cash differences that the close ("Arqueo de caja") posts, even with none.
		cajasPV.put("CUDFCAJA", account("659", 0));
		// The account of its miscellaneous collections and payments whose customer or supplier has none ("Cobros y pagos varios").
		cajasPV.put("CUENTACPV", account("555", 0));
		// Inserted last in seedCashRegisters, after the card bank row that its BANTARJETA names.
		insertRow(con, "CAJASPV", cajasPV);
	}
	
	/**
	 * Sets values on parameter row 1 of PARCOMPRAS and PARVENTAS. An update count of 0, meaning
	 * the row was not found, becomes an SQLException with no message, which propagates out of
	 * seedCatalog.
	 */
	private void updateConfirmationFlags(Connection con) throws SQLException {
		try (Statement st = con.createStatement()) {
			// Los registros de parámetros deben existir ya
			if (0 == st.executeUpdate("UPDATE PARCOMPRAS "
					+ "SET DESCONFIRM=FALSE,FACSERIE='C' WHERE CODIGO=1"))
				throw new SQLException();
			// Same rule for PARVENTAS. This runs only after the PARCOMPRAS update succeeds, so a
			// missing PARCOMPRAS row is reported before PARVENTAS is touched.
			if (0 == st.executeUpdate("UPDATE PARVENTAS "
					+ "SET VENSERIE='V' WHERE CODIGO=1"))
				throw new SQLException();
		}
	}
}
