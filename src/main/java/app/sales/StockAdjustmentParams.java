/*
 * Parameter window for the stock-adjustment listing. It binds the article range, family,
 * warehouse, date range, adjustment type and two flags to the report's parameter row, and adds
 * name lookups for the coded fields. The controls are spread over a data tab and the report's
 * type-filter tab. The valuation box is placed on the form only when the report's permission check
 * passes, but it is bound either way.
 */
package app.sales;

import java.awt.BorderLayout;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.net.SocketException;

import javax.swing.JPanel;

class StockAdjustmentParams extends ReportFrame {

	private TextField startArticle = new TextField (15), startArticleName =
			new TextField (45),
		endArticle = new TextField (15), endArticleName =
			new TextField (45),
		familyCode = new TextField (10), familyName =
			new TextField (30),
		warehouseCode = new LookupField (3), warehouseName =
			new TextField (40),
		adjustmentType = new LookupField (2), adjustmentTypeName =
			new TextField (30);

	private DateField startDate = new DateField (), endDate = new DateField ();
	private CheckBox includeNotes = new CheckBox ("Incluir observaciones"),
		valueAtCost = new CheckBox ("Valorar a precio de coste");

	final StockAdjustmentReport report;

	StockAdjustmentParams (StockAdjustmentReport report)
	{
		super (report);
		this.report = report;
		setResizable (true);
		// Vincular variables a columnas
		registerColumns ();
		// Crear paneles y añadir formulario a la ventana
		buildLayout ();
	}

	private void registerColumns ()
	{
		// Registrar las columnas del formulario
		DataRow row = getParams();
		row.bind ("ARTINI", startArticle);
		row.bind ("ARTFIN", endArticle);
		row.bind ("FAMILIA", familyCode);
		// The printed page reads F.NOMBRE and M.NOMBRE back for its filter summary, so these
		// column names must match there.
		row.bind ("F.NOMBRE", familyName);
		row.bind ("ALMACEN", warehouseCode);
		row.bind ("M.NOMBRE", warehouseName);
		// buildQuery and the page both test FECHAINI and FECHAFIN for null to decide whether to
		// filter by date.
		row.bind ("FECHAINI", startDate);
		row.bind ("FECHAFIN", endDate);
		row.bind ("TIPO", adjustmentType);
		row.bind ("OBSERV", includeNotes);
		row.bind ("VALORAR", valueAtCost);

		addLookup (startArticle, startArticleName, "ARTICULOS", "Artículo inicio");
		addLookup (endArticle, endArticleName, "ARTICULOS", "Artículo fin");
		addLookup (warehouseCode, warehouseName, "ALMACENES", "Almacén");
		addLookup (familyCode, familyName, "FAMILIAS", "Familia");
		addLookup (adjustmentType, adjustmentTypeName, "AJUSTIPOS", "Tipo de ajuste");
		// Observations are included unless the user clears the box.
		setDefault (includeNotes, true);
	}

	private void buildLayout ()
	{
		FormPanel articlePanel = new FormPanel ();
		articlePanel.setBorder (new PanelBorder ("Artículos"));
		articlePanel.addRow ("Inicio:", startArticle, startArticleName);
		articlePanel.addRow ("Fin:", endArticle, endArticleName);
		FormPanel filterPanel = new FormPanel ();
		filterPanel.setBorder (new PanelBorder ());
		filterPanel.addRow ("Familia:", familyCode, familyName);
		filterPanel.addRow ("Almacén:", warehouseCode, warehouseName);
		filterPanel.addRow ("Fecha inicio:", startDate);
		filterPanel.append ("  Fin:");
		filterPanel.addRow (endDate);
		filterPanel.addRow ("Tipo de ajuste:", adjustmentType, adjustmentTypeName);
		filterPanel.addRow ("", includeNotes);
		// Only users with the valuation permission see this option.
		if (report.isValorarEnabled ()) filterPanel.addRow ("", valueAtCost);
		JPanel mainPanel = new JPanel (new BorderLayout ());
		mainPanel.add (articlePanel, BorderLayout.NORTH);
		mainPanel.add (filterPanel, BorderLayout.CENTER);
		// The output panel supplied by the report sits below the filters.
		mainPanel.add (report.createPanel (true), BorderLayout.SOUTH);
		TabbedPane tabs = new TabbedPane ();
		tabs.addTab ("Datos", mainPanel);
		tabs.addTab ("Clasificación", report.typeFilter);
		getContentPane ().add (tabs);
	}

	@Override
	public void refresh ()
		throws ValidationException, EOFException, FileNotFoundException,
			InterruptedIOException, SocketException
	{
		// The type-filter tab is not part of the bound row and needs its own refresh.
		super.refresh ();
		report.typeFilter.refresh ();
	}
}
