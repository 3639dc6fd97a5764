package app.sales;

import javax.swing.JLabel;

import lib.util.ValueHolder;

/**
 * Header form of a sales delivery note: the note's key, customer, dates and totals, with the print
 * options (valued, copies and format) and the values that the lines and the transport dialog read.
 */
public class DeliveryNoteForm3 extends DeliveryNoteHeaderForm {
	/** Whether the note prints with its prices, its number of copies, its series' format and the format used without one. */
	protected ValueHolder valued, copies, format, defaultFormat;
	protected ValueHolder seriesName, taxSeriesField, warehouseField, invoiceField, riskField, exemptField,
			discountRulesField, packagesField, weightField;
	protected JLabel volumeLabel;

	public DeliveryNoteForm3(SalesDeliveryNotesWindow window, boolean attachments) {
		super(window, "Ventas - Albaranes", 0, attachments);
		this.valued = new ValueHolder();
		this.copies = new ValueHolder();
		this.format = new ValueHolder();
		this.defaultFormat = new ValueHolder();
		this.seriesName = new ValueHolder();
		this.taxSeriesField = new ValueHolder();
		this.warehouseField = new ValueHolder();
		this.invoiceField = new ValueHolder();
		this.riskField = new ValueHolder();
		this.exemptField = new ValueHolder();
		this.discountRulesField = new ValueHolder();
		this.packagesField = new ValueHolder();
		this.weightField = new ValueHolder();
		this.volumeLabel = new JLabel();
	}

	/**
	 * Binds the fields to the columns of the note, and the customer's and the series' print options
	 * to their lookups, and builds the form.
	 */
	protected void initialize() {
		setKeyColumns("ANYO,SERIE,NUMERO");
		DataRow row = getRow();
		row.bind("ANYO", this.year);
		row.bind("SERIE", this.series);
		row.bind("NUMERO", this.number);
		row.bind("CLIENTE", this.customer);
		row.bind("FECHA", this.issueDate);
		row.bind("FACANYO", this.invoiceField);
		row.bind("BULTOS", this.packagesField);
		row.bind("PESO", this.weightField);

		DataRow customerRow = new DataRow();
		customerRow.bind("CODIGO", this.customer);
		customerRow.bind("ALBVALOR", this.valued);
		customerRow.bind("NCOPIASA", this.copies);
		addLookup("CODIGO", customerRow, "CLIENTES", owner.partyLabel);

		DataRow seriesRow = new DataRow();
		seriesRow.bind("CODIGO", this.series);
		seriesRow.bind("NOMBRE", this.seriesName);
		seriesRow.bind("IVASERIE", this.taxSeriesField);
		seriesRow.bind("ALMACEN", this.warehouseField);
		seriesRow.bind("FORMATO", this.format);
		addLookup("CODIGO", seriesRow, "VENSERIES", "Serie");
		buildForm();
	}
}
