/*
 * Describes the delivery-note print document fed by the INF_VENALBPRN query. It holds the header
 * and line column sets and hands rendering to DeliveryNoteReport. Sheets are served by
 * PrintLinePages from the pages list. The protected hooks have empty or default bodies for
 * subclasses to override.
 */
package app.sales;

import bd4.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import lib.util.SmtpMailer;
import lib.util.XMap;

public class PrintLineReport extends ReportTemplate {

	ManagementParams printOptions;
	final Set pendingSet; // shared with PendingPrintReport

	protected DataRow headerFields = new DataRow(
			"ANYO", "SERIE", "NUMERO", "FECHA",
			"PROVEEDOR", "CLIENTE", "DNICIF", "TELEFONO",
			"FORMAPAGO", "FPOBSERV", "REFERENCIA", "IVA", "REQUIV", "ALBVALOR",
			"DTOCOM", "DTOESP", "DTOPPAG", "MONEDA",
			"TPORTES", "PORTES", "EMBALAJES", "BULTOS", "PESO", "VOLUMEN", "AGENCIA", "REPRESENTANTE", "RUTA",
			"ENOMBREF", "ENOMBREC", "EDOMICILIO", "EDOMICILIO2", "ECPOSTAL", "EPOBLACION", "EPROVINCIA", "EPAIS",
			"NOMBREF", "NOMBREC", "DOMICILIO", "DOMICILIO2", "CPOSTAL", "POBLACION", "PROVINCIA", "PAIS", "OBSERV", "FIRMA", "FACMAIL",
			"FORMATO");
	/**
	 * The line row is built from this list; the constructor adds five more columns to the row, not
	 * to the list.
	 */
	ArrayList lineFieldNames = new ArrayList(Arrays.asList(new String[] {
			"ARTICULO", "NOMBRE", "ARTSERIE",
			"UBICACION", "SUREFERENCIA",
			"UNIDADES", "MEDIDA",
			"GRUPO", "UNICAJA", "CAJAS", "PRECIO",
			"DESCUENTO", "DTO1", "DTO2", "DTO3", "TIPOIVA", "PEDNUMERO" }));
	DataRow lineParams = new DataRow(lineFieldNames);

	HashMap groupCounts = new HashMap(),
			totalsByField = new HashMap();
	/**
	 * Holds PageEntry objects that PrintLinePages reads with a 1-based page index.
	 */
	ArrayList pages = new ArrayList();

	SmtpMailer reportModel;

	public PrintLineReport() {
		// Without arguments, both the print options and the pending set are null.
		this(null, null);
	}

	protected PrintLineReport(ManagementParams printOptions, Set pendingSet) {
		resetPageMargins();
		this.printOptions = printOptions;
		this.pendingSet = pendingSet;
		// Adds ten header columns, interleaved as IVAPOR1, RECPOR1, up to IVAPOR5, RECPOR5.
		for (int i = 1; i <= 5; ++i) {
			headerFields.addColumn("IVAPOR" + i);
			headerFields.addColumn("RECPOR" + i);
		}

		lineParams.addColumn("DIRFISCAL");
		lineParams.addColumn("TITULO");
		lineParams.addColumn("NETO");
		lineParams.addColumn("IMPORTE");
		lineParams.addColumn("IVAPOR");

	}

	/**
	 * Subclasses can return another query name.
	 */
	protected String queryName() {
		return "INF_VENALBPRN";
	}

	/**
	 * The hooks below do nothing by default.
	 */
	protected void onHeader(DataRow headerFields) {
	}

	@Override
	public ReportSection2 render(Rectangle target, XMap source) throws SQLException {
		return new DeliveryNoteReport(this, target, source);
	}

	@Override
	public ReportSection2 createSheet(Rectangle target, XMap source) {
		return new PrintLinePages(this, target);
	}

	protected PageFormat createTable(Rectangle area, SQLQuery q, boolean b) {
		return new PageFormat(this, area, q, b);
	}

	/**
	 * Adds the name only if the table really has that column, so the set never holds absent
	 * columns.
	 */
	protected void addVisibleColumn(HashSet set, TableBuilder tb, String name) {
		if (tb.hasColumn(name))
			set.add(name);
	}

	protected void collectColumns(HashSet set, TableBuilder tb, DataRow headerFields) {
	}

	protected void onRow(TableBuilder tb, DataRow headerFields) {
	}

	protected void onLine(TableBuilder tb, DataRow headerFields ) {
	}

	/**
	 * Subtotals are off unless a subclass returns true.
	 */
	protected boolean hasSubtotals() {
		return false;
	}

	/**
	 * Only columns switched on in pfo get a running total: GRUPO and CAJAS start at 0, UNIDADES at
	 * Amounts.ZERO.
	 */
	protected Map buildTotalsMap(PageFormat pfo) {
		HashMap map = new HashMap();
		if (pfo.totalGroups)
			map.put("GRUPO", 0);
		if (pfo.totalBoxes)
			map.put("CAJAS", 0);
		if (pfo.totalUnits)
			map.put("UNIDADES", Amounts.ZERO);
		return map;
	}

	@Override
	public SmtpMailer createMailer() {
		// Returns the field as it stands, with no mailer created here.
		return reportModel;
	}

}
