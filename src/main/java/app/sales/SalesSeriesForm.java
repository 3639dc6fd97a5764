/*
 * Maintenance form for series records in VENSERIES, keyed by CODIGO. It binds code, name, VAT
 * series, warehouse, format and two flags to the form row, and fills in names through lookups. It
 * also checks that the chosen VAT series has an accepted invoice type. layoutForm arranges the
 * controls and hands the cash-only box to the parent form.
 */
package app.sales;

import java.sql.SQLException;

import javax.swing.JComponent;

import lib.util.ValueHolder;
import lib.util.ValueSource;

class SalesSeriesForm extends BaseForm {

	private TextField code = new TextField (2), name = new TextField (30),
		vatSeries = new TextField (2), vatSeriesName = new TextField (30);
	private ValueSource invoiceType = new ValueHolder ();
	private TextField warehouse = new LookupField (3), warehouseName = new TextField (40),
		format = new LookupField (2), formatName = new TextField (40);
	private CheckBox noInvoiceCheck = new CheckBox ("No facturar"),
		cashOnlyCheck = new CheckBox ("Venta al contado sin descuentos");

	final DeliverySeriesForm2 parent;

	SalesSeriesForm (DeliverySeriesForm2 jf)
	{
		super (jf, "VENSERIES", "Ventas - Series de albaranes");
		parent = jf;

		// Registrar las columnas del formulario
		DataRow row = getRow ();
		row.bind ("CODIGO", code);
		row.bind ("NOMBRE", name);
		row.bind ("IVASERIE", vatSeries);
		row.bind ("ALMACEN", warehouse);
		row.bind ("FORMATO", format);
		row.bind ("NOFACTURAR", noInvoiceCheck);
		row.bind ("CONTADO", cashOnlyCheck);

		// Configurar la tabla sobre la que se buscarán los registros para el formulario
		setKeyColumns("CODIGO");
		addIndex("CODIGO,NOMBRE");

		// The VAT-series lookup fills a separate row, so its TIPOFAC value lands in invoiceType.
		// invoiceType is not placed on the form, but the validator below reads it.
		DataRow keyRow = new DataRow ();
		keyRow.bind ("CODIGO", vatSeries);
		keyRow.bind ("NOMBRE", vatSeriesName);
		keyRow.bind ("TIPOFAC", invoiceType);
		addLookup("CODIGO", keyRow, "IVASREP", "Serie de IVA");
		addLookup (warehouse, warehouseName, "ALMACENES", "Almacén");
		addLookup (format, formatName, "FORVENALB", "Formato");

		// Añadir la lista de controles para validación
		setRequired (name, "Nombre");
		setRequired (vatSeries, "Serie de IVA");

		// Añadir los valores por defecto para los controles
		setDefault(format, 1, "Formato");

		// Añadir reglas de validación adicionales
		addValidator(vatSeries, () -> {
			String object = (String) invoiceType.getObject ();
			if (!"N".equals (object) && !"T".equals (object) &&
				!"R".equals (object) && !"D".equals (object)) throw new SQLException
					("La serie de IVA debe ser de tipo 'normal', 'ticket', " +
					 "'rectificativa' o 'diferida'.");
		});
	}

	final void layoutForm ()
	{
		FormPanel panel = new FormPanel ();

		panel.addRow ("Código:", code);
		panel.append (" Nombre:");
		panel.addRow (name);
		panel.addRow ("Serie de IVA:", vatSeries, vatSeriesName);
		panel.addRow ("Almacén:", warehouse, warehouseName);
		panel.addRow ("Formato:", format, formatName);
		panel.addRow ("", noInvoiceCheck);
		panel.append ("  ");
		panel.addRow (cashOnlyCheck);
		panel.append ("");
		panel.addRow (Icons.SPACER);
		// Only the cash-only box is registered with the parent form.
		parent.registerFields(new JComponent[] {cashOnlyCheck});
		getContentPanel ().add (panel);
	}
}
