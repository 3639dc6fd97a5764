package app.sales;

import bd4.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.sql.Connection;
import java.util.ArrayList;

/**
 * Report page section for project profitability. All pages share one query and the running totals
 * in these fields, so each page continues where the previous one stopped.
 */
class ProjectProfitPage extends ReportSection2 {

	private SQLQuery query;
	private TableBuilder table;
	private ArrayList columns;
	private FilterList criteria;
	/**
	 * Running totals, null until the first row is summed. salesMaterials also marks whether the
	 * totals are still to be printed.
	 */
	private BigDecimal salesMaterials;
	private BigDecimal salesLabor;
	private BigDecimal salesOther;
	private BigDecimal salesTotal;	
	private BigDecimal costsMaterials;
	private BigDecimal costsLabor;
	private BigDecimal costsOther;
	private BigDecimal costsTotal;	
	ProjectProfitabilityReport owner;

	ProjectProfitPage(ProjectProfitabilityReport owner, Rectangle bounds,
					  Connection c, DataRow params) {
		super(bounds);
		this.owner = owner;
		addFilters(params);
		buildTable();
		query = owner.buildQuery(c, params);
	}

	private void addFilters(DataRow params) {
		criteria = new FilterList();
		criteria.addPair("Cliente", params.getString("CLIENTE"), params.getString("NOMBRE"));
		criteria.addRange("Fecha de proyecto", params.getString("FECHAINI"), params.getString("FECHAFIN"));
		criteria.addRange("Fecha de ventas/trabajos", params.getString("VENTAINI"), params.getString("VENTAFIN"));
	}

	private void buildTable() {

		DecimalFormatter r = new DecimalFormatter(10, 2);

		table = new TableBuilder(getBounds(), FontStyle.L);
		table.addColumn("PROYECTO", "Código", new IntColumnFormat(6));
		table.addSpacer();
		table.addColumn("NOMBRE", "Nombre");
		
		table.addSpacer();
		table.addColumn("VENTAS_MAT", "Ventas", r);
		table.addSpacer();
		table.addColumn("COSTES_MAT", "Costes", r);
		
		table.addSpacer();
		table.addColumn("VENTAS_MOB", "Ventas", r);
		table.addSpacer();
		table.addColumn("COSTES_MOB", "Costes", r);
		
		table.addSpacer();
		table.addColumn("VENTAS_OTR", "Ventas", r);
		table.addSpacer();
		table.addColumn("COSTES_GAS", "Costes", r);
		
		table.addSpacer();
		table.addColumn("VENTAS", "Ventas", r);
		table.addSpacer();
		table.addColumn("COSTES", "Costes", r);
		
		table.addSpacer();
		table.addColumn("BENEFICIO", "Beneficio", r);
		table.addSpacer();
		table.addColumn("PORCENT", "%", new DecimalFormatter(6, 2));

		columns = table.getColumns();

		// Fixes the column positions that the group headers below read.
		table.finishHeader();

		Rectangle v = table.getCellBounds("VENTAS_MAT");
		Rectangle c = table.getCellBounds("COSTES_MAT");
		// A group spans from the left edge of its Ventas cell to the right edge of its Costes
		// cell: v.x 100, c.x 180 and c.width 60 give a width of 140.
		table.addGroup("MAT", v.x, c.x + c.width - v.x, Alignment.CENTER);

		v = table.getCellBounds("VENTAS_MOB");
		c = table.getCellBounds("COSTES_MOB");
		table.addGroup("MOB", v.x, c.x + c.width - v.x, Alignment.CENTER);
	
		v = table.getCellBounds("VENTAS_OTR");
		c = table.getCellBounds("COSTES_GAS");
		table.addGroup("OTR", v.x, c.x + c.width - v.x, Alignment.CENTER);		
		
		v = table.getCellBounds("VENTAS");
		c = table.getCellBounds("COSTES");
		table.addGroup("TOT", v.x, c.x + c.width - v.x, Alignment.CENTER);

		Rectangle n = table.getCellBounds("NOMBRE");
		table.addGroup("TOTAL", n.x, n.width, Alignment.RIGHT);
		
		table.addTextRow("TEXTO", FontStyle.R);

		table.finishHeader();
	}

	/**
	 * criteria keeps its position across pages, so unprinted filter lines continue on the next
	 * page. The blank row follows only if some lines were printed.
	 */
	private void fillRows(TableBuilder table) {
		boolean empty = true;
		while (table.remainingRows() > 0 && !criteria.isExhausted()) {
			table.setValue("TEXTO", criteria.nextLine());
			table.newRow();
			empty = false;
		}
		if (!empty) {
			table.newRow();
		}
		table.writeLabel("MAT","Materiales");
		table.writeLabel("MOB","Mano de obra");
		table.writeLabel("OTR","Otros / gastos");
		table.writeLabel("TOT","Totales");
		table.newRow();
		table.writeCell("MAT","MAT");
		table.writeCell("MOB","MOB");
		table.writeCell("OTR","OTR");
		table.writeCell("TOT","TOT");
		table.addColumns(columns);
	}

	private void addTotals(TableBuilder table) {
		// Totals print once, after the last row, and only if some row was summed and two rows
		// remain. Otherwise the next page prints them.
		if (query.hasNext() || salesMaterials == null || table.remainingRows() < 2) {
			return;
		}
		table.newRow();
		table.writeLabel("TOTAL", "Total:");
		table.setValue("VENTAS_MAT", salesMaterials);		
		table.setValue("COSTES_MAT", costsMaterials);		
		table.setValue("VENTAS_MOB", salesLabor);
		table.setValue("COSTES_MOB", costsLabor);		
		table.setValue("VENTAS_OTR", salesOther);
		table.setValue("COSTES_GAS", costsOther);		
		table.setValue("VENTAS", salesTotal);				
		table.setValue("COSTES", costsTotal);
		table.setValue("BENEFICIO", salesTotal.subtract(costsTotal));
		table.setValue("PORCENT", AmountMath.computeMarginPercent(true, costsTotal, salesTotal));
		table.mergeCells("VENTAS_MAT", "PORCENT");
		// Stops later pages from repeating the totals.
		salesMaterials = null;
	}
	
	private BigDecimal sumColumn (BigDecimal acum, String colname) {
		BigDecimal val = query.getBigDecimal(colname);
		// The first value seeds the total rather than being added to zero.
		return acum == null ? val : acum.add(val);
	}

	@Override
	public ReportPage getPage(int n) {
		ReportPage page = newPage();
		TableBuilder table = new TableBuilder(this.table);
		fillRows(table);
		// Taken after the header rows, so only data and totals decide whether the page is kept.
		int left = table.remainingRows();
		page.addTable(table);
		while (query.hasNext() && table.remainingRows() > 0) {
			ReportJob.fillQueryParams(query, columns, table);
			salesMaterials = sumColumn(salesMaterials, "VENTAS_MAT");
			costsMaterials = sumColumn(costsMaterials, "COSTES_MAT");
			salesLabor = sumColumn(salesLabor, "VENTAS_MOB");
			costsLabor = sumColumn(costsLabor, "COSTES_MOB");
			salesOther = sumColumn(salesOther, "VENTAS_OTR");
			costsOther = sumColumn(costsOther, "COSTES_GAS");		
			salesTotal = sumColumn(salesTotal, "VENTAS");
			costsTotal = sumColumn(costsTotal, "COSTES");
			query.next();
		}
		addTotals(table);
		// A page with no rows added means the report is finished.
		return table.remainingRows() < left ? page : null;
	}
}
