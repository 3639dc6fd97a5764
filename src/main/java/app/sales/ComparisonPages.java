/*
 * Prints a balance comparison report one page at a time. The constructor lays out a column
 * template once, builds the owner's balance query and hands it back to the owner. Each getPage
 * call copies the template and fills it from the query's current row onward. Rows without a code
 * name a group, and rows whose code has no dot use the "B" heading columns. One or two
 * previous-year balance columns appear when the parameters allow. The query position, the current
 * group name and the two previous-year flags are the state shared between pages.
 */
package app.sales;

import bd4.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

import lib.util.XDate;
import lib.util.XMap;

class ComparisonPages extends ReportSection2 {
	
	private SQLQuery query;
	private TableBuilder grid;
	private String group;
	private boolean showPrevYear1, showPrevYear2;	// ejercicios anteriores
	
	final BalanceReport owner;

	ComparisonPages(BalanceReport owner, Rectangle area, XMap params)
		throws SQLException
	{
		super(area);
		this.owner = owner;
		fillSheet(params);
		query = owner.buildBalanceQuery(params);
		owner.setQuery(query);
	}
	
	private void fillSheet(XMap params) throws SQLException {
		int ejercicio = owner.resolveFiscalYear(params);
		XDate fromDate = params.getDate("FECHAINI");
		XDate toDate = params.getDate("FECHAFIN");
		
		String accountTitle = imputationTitle(params);
		DecimalFormatter valueFormat = new DecimalFormatter(11, 2);

		grid = new TableBuilder(getArea(), FontStyle.LIST);
		grid.addColumn("GRUPO", FontStyle.GROUP, -1, Alignment.CENTER);
		grid.endGroup();
		
		// campo para el código, con el tamaño suficiente
		// en función del desglose del epígrafe
		StringBuilder buf = new StringBuilder();
		// Sample text for the code column: eight spaces plus one zero per breakdown level and one
		// more. DESGLOSE 3 gives eight spaces and four zeros, and without DESGLOSE only the spaces
		// remain.
		buf.append("        ");
		if (params.get("DESGLOSE") != null) {
			int nivel = params.getInteger("DESGLOSE").intValue();
			for (int i = 0; i <= nivel; i++)
				buf.append('0');
		}
		grid.addColumn("CODIGO", "Epígrafe  ", buf.toString());
		grid.addGap();
		grid.addColumn("NOMBRE", "Título");
		
		grid.addGap();
		grid.addColumn("SALDO", "Ejercicio " + ejercicio, valueFormat);
		
		boolean consolidado = params.getBoolean("CONSOLIDAR");
		
		Integer maxPrevYears = params.getInteger("ANTERIORES");
		
		// The second previous year needs ANTERIORES to be exactly 2. For fiscal year 2010, not
		// consolidated, ANTERIORES 2 shows both columns and ANTERIORES 3 shows only SALDO1. A
		// consolidated run shows neither.
		showPrevYear1 = (ejercicio >= 2009 && !consolidado && maxPrevYears != null && maxPrevYears.intValue() >= 1);
		showPrevYear2 = (ejercicio >= 2010 && !consolidado && maxPrevYears != null && maxPrevYears.intValue() == 2);
		
		if (showPrevYear1) {
			grid.addGap();
			grid.addColumn("SALDO1", "Ejercicio " + (ejercicio - 1), valueFormat);
		}
		
		if (showPrevYear2) {
			grid.addGap();
			grid.addColumn("SALDO2", "Ejercicio " + (ejercicio - 2), valueFormat);
		}
		
		
		// The header columns are captured here, before the "B" and text columns are added, and
		// they are printed at the end of the sheet.
		ArrayList header = grid.getColumns();
		grid.endGroup();
		
		// columnas "B", con otro estilo, para los epígrafes sin punto
		String zeroPrefix = "B";
		grid.addColumn(zeroPrefix + "CODIGO", FontStyle.HEADING_CODE);
		// Each "B" column reuses the bounds of its plain counterpart, so both row styles line up
		// in the same place.
		grid.setSpan(grid.getColumnBounds("CODIGO"));
		grid.addColumn(zeroPrefix + "NOMBRE", FontStyle.HEADING);
		grid.setSpan(grid.getColumnBounds("NOMBRE"));
		
		Rectangle area;
		area = grid.getColumnBounds("SALDO");
		grid.addColumn(zeroPrefix + "SALDO", FontStyle.HEADING, area.x, area.width, Alignment.RIGHT);
		grid.setFormat(zeroPrefix + "SALDO", valueFormat);
		
		if (showPrevYear1) {
			area = grid.getColumnBounds("SALDO1");
			grid.addColumn(zeroPrefix + "SALDO1", FontStyle.HEADING, area.x, area.width, Alignment.RIGHT);
			grid.setFormat(zeroPrefix + "SALDO1", valueFormat);
		}
		
		if (showPrevYear2) {
			area = grid.getColumnBounds("SALDO2");
			grid.addColumn(zeroPrefix + "SALDO2", FontStyle.HEADING, area.x, area.width, Alignment.RIGHT);
			grid.setFormat(zeroPrefix + "SALDO2", valueFormat);
		}
		
		grid.addColumn("TEXTO", FontStyle.NORMAL);
		grid.endGroup();
		grid.setValue("TEXTO", "Ejercicio " + ejercicio + ":  desde  " + fromDate.getDMY() + "  hasta  " + toDate.getDMY());
		
		if (consolidado)
			grid.setValue("TEXTO", "  -  consolidado");
		
		if (accountTitle != null)
			grid.setValue("TEXTO", "  -  imputación " + accountTitle);
		
		grid.newLine();
		grid.newLine();

		grid.printHeaders(header);
	}
	
	/**
	 * Returns null when IMPUTACION is null, which leaves the header text without the imputation
	 * note. Otherwise it joins the code and I.NOMBRE with a colon.
	 */
	private String imputationTitle(XMap row) {
		String value = row.getString("IMPUTACION");
		if (value != null) {
			value += ":  " + row.getString("I.NOMBRE");
		}
		return value;
	}
		
	/**
	 * Builds the title indent: 24 spaces for type 'X' rows, otherwise eight per dot in the code.
	 * So "4.3.1" gets 16 spaces and "43" none.
	 */
	private String indent(char tipo, String codigo) {
		StringBuilder buf = new StringBuilder();
		if (tipo == 'X') {
			for (int i = 0; i < 3; i++)
				buf.append("        ");
		}
		else {
			int n = codigo.length();
			for (int i = 0; i < n; i++) {
				if (codigo.charAt(i) == '.') {
					buf.append("        ");
				}
			}
		}
		return buf.toString();
	}		
					
	@Override
	public ReportPage getPage(int nPage) throws SQLException {
		// una fila sin código lleva el nombre del grupo
		if (query.hasNext() && query.get("CODIGO") == null) {
			group = (String) query.get("NOMBRE");
			query.next();
		}
			
		boolean hecho = false;
		
		ReportPage page = newPage();
			
		TableBuilder table = new TableBuilder(grid);
		page.add(table);
		
		table.newLine();
		
		if (group != null) {
			table.setValue("GRUPO", group);
			table.newLine();
			table.newLine();
		}
		
		// At least three free lines are needed to start a row. A row whose wrapped title needs
		// more lines than remain is left for the next page, and the query does not advance.
		while (table.remainingLines() > 2 && query.hasNext()) {
			// A group row ends the page, so the new group heading starts on a fresh page.
			if (query.get("CODIGO") == null)
				break;
			
			char tipo = query.getChar("TIPO");
			String zeroPrefix = "";
			
			String codigo = (String) query.get("CODIGO");
			if (tipo != 'X' && codigo.indexOf('.') == -1) {
				zeroPrefix = "B";
			}
			
			LinkedList wrapped = table.splitLines(zeroPrefix + "NOMBRE", indent(tipo, codigo), query.getString("NOMBRE"));
			
			if (table.remainingLines() < wrapped.size())
				break;
			
			if (tipo == 'X')
				table.setValue(zeroPrefix + "CODIGO", "        ");
		
			table.setValue(zeroPrefix + "CODIGO", codigo);
			for (Iterator i = wrapped.iterator(); i.hasNext(); ) {
				table.setValue(zeroPrefix + "NOMBRE", i.next());
			}
				
			table.setValue(zeroPrefix + "SALDO", query.get("SALDO"));
			if (showPrevYear1)
				table.setValue(zeroPrefix + "SALDO1", query.get("SALDO1"));
			if (showPrevYear2)
				table.setValue(zeroPrefix + "SALDO2", query.get("SALDO2"));
			
			table.newLine();
			hecho = true;
			query.next();
		}
		
		// Null when no data row was placed, for instance once the query is exhausted.
		return hecho ? page : null;
	}

}
