/*
 * Parameter window for the material breakdown report. It binds the article, family, raw-material,
 * level and flag controls to the report's parameter row by column name, and lays them out in two
 * tabs; the second tab is the report's shared type filter. The constructor fills the level combo
 * and hooks its listener, then binds the columns, then builds the layout. The layout reads
 * report.createOptions and report.typeFilter, so the report must create its filter before it
 * constructs this window.
 */
package app.sales;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.net.SocketException;

import javax.swing.event.ChangeEvent;

class MaterialBreakdownParams extends ReportFrame {

	private TextField articleCode = new TextField (15), articleName =
			new TextField (45),
		familyCode = new TextField (10), familyName =
			new TextField (30),
		rawCode = new TextField (15), rawName =
			new TextField (45);
	private ComboBox levelSelector = new ComboBox (false);
	private CheckBox valueFlag = new CheckBox ("Valorar listado"),
		separatePagesFlag = new CheckBox ("Separar páginas");

	final MaterialBreakdownReport report;

	MaterialBreakdownParams (MaterialBreakdownReport report)
	{
		super (report);
		this.report = report;
		setResizable (true);
		// Rellenar el combo de niveles
		levelSelector.clear ();
		levelSelector.addOption ("Primero", "P");
		levelSelector.addOption ("Multinivel", "M");
		levelSelector.addOption ("Último", "U");
		// Multilevel output ("M") cannot be valued, so choosing it disables the valuation box and
		// clears it. Choosing any other level only re-enables the box; it does not tick it again.
		levelSelector.addChangeListener ((ChangeEvent event)
			-> {
			boolean b = "M".equals (levelSelector.getObject ());
			valueFlag.setEnabled (!b);
			if (b) valueFlag.setSelected (false);
		});
		// Vincular variables a columnas
		registerColumns ();
		// Crear paneles y añadir formulario a la ventana
		buildLayout ();
	}

	private void registerColumns ()
	{
		// Registrar las columnas del formulario
		DataRow row = getParams();
		row.bind ("ARTICULO", articleCode);
		row.bind ("ARTICULO_NOM", articleName);
		row.bind ("FAMILIA", familyCode);
		row.bind ("FAMILIA_NOM", familyName);
		row.bind ("MATPRIMA", rawCode);
		row.bind ("MATPRIMA_NOM", rawName);
		row.bind ("NIVEL", levelSelector);
		row.bind ("VALORAR", valueFlag);
		row.bind ("SEPARAR", separatePagesFlag);
		addLookup (articleCode, articleName, "ARTICULOS", "Artículo");
		addLookup (familyCode, familyName, "FAMILIAS", "Familia");
		addLookup (rawCode, rawName, "ARTICULOS", "Materia prima");
		// Valuation starts ticked. The level listener clears it if Multinivel is chosen.
		setDefault (valueFlag, true);
	}

	private void buildLayout ()
	{
		FormPanel panel = new FormPanel ();
		panel.setBorder (new PanelBorder ());
		panel.addRow ("Artículo:", articleCode, articleName);
		panel.addRow ("Familia:", familyCode, familyName);
		panel.addGap (4);
		panel.addRow ("Materia prima:", rawCode, rawName);
		panel.addGap (4);
		panel.addRow ("Nivel:", levelSelector);
		panel.addGap (4);
		panel.addRow ("", valueFlag);
		panel.addRow ("", separatePagesFlag);
		panel.addGap (4);
		panel.addRow ("Destino:", report.createOptions (true));
		TabbedPane tabs = new TabbedPane ();
		tabs.addTab ("Datos", panel);
		tabs.addTab ("Clasificación", report.typeFilter);
		getContentPane ().add (tabs);
	}

	@Override
	public void refresh ()
		throws ValidationException, EOFException, FileNotFoundException,
			InterruptedIOException, SocketException
	{
		// The type filter is not bound to the parameter row, so it is refreshed on its own after
		// the inherited refresh.
		super.refresh ();
		report.typeFilter.refresh ();
	}
}
