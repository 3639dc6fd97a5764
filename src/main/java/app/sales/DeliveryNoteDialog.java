/*
 * Finishes a sale as a delivery note. The user picks a seller, a series and a client, and lookups
 * pull in the client's blocked flag, copy counts and notes, the series format, and that format's
 * printer. On save a blocked client is refused; otherwise the subclass's prepareInsert statement
 * creates the note and returns its ANYO and NUMERO. The two check boxes decide whether those keys
 * open the VENALBARANES form, queue a print of the VenAlbPrn report, or both.
 */
package app.sales;

import java.awt.EventQueue;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import lib.util.ValueSource;
import lib.util.ConstantValue;
import lib.util.ValueHolder;
import lombok.SneakyThrows;

public abstract class DeliveryNoteDialog extends DialogWindow {
	private DisplayHost sale;
	protected TextField sellerCode, sellerName,
		seriesCode, seriesName;
	/**
	 * Hidden values that only lookups fill and that save reads; none of them is shown on screen.
	 */
	protected ValueHolder
		blocked, format, printer,
		deliveryValue, copies, copiesForm;
	protected TextField clientCode, clientName;
	protected TextArea clientNotes;
	protected CheckBox recalcButton;
	private CheckBox showButton, printButton;
	private TabbedPane tabs;

/*
**		--- constructor ---
*/

	public DeliveryNoteDialog(DisplayHost owner) {
		super(owner.getWindow(), "Finalizar venta - Albar\u00e1n");
		sale = owner;
		sellerName = new TextField(40);
		seriesCode = new TextField(2);
		seriesName = new TextField(30);
		format = new ValueHolder();
		printer = new ValueHolder();
		clientName = new TextField(40);
		blocked = new ValueHolder();
		deliveryValue = new ValueHolder();
		copies = new ValueHolder();
		copiesForm = new ValueHolder();
		clientNotes = new TextArea();
		recalcButton = new CheckBox("Recalcular precios");
		showButton = new CheckBox("Mostrar albar\u00e1n");
		printButton = new CheckBox("Imprimir albar\u00e1n");
		tabs = new TabbedPane();
		setResizable(true);
/*
**		Related parameters:
*/
		initSelectors();
/*
**		Databindings and default values:
*/
		buildBindings();
/*
**		Layout:
*/
		buildLayout();
	}

	/**
	 * Creates the two lookup fields sized by the sale's level limit; this has to run before
	 * buildBindings, which binds and registers these fields.
	 */
	private void initSelectors() {
		sellerCode = new LookupField(sale.getSale().getLevelLimit());
		clientCode = new LookupField(sale.getSale().getLevelLimit());
	}

	private void buildBindings() {
		Dictionaries.bind(this, sellerCode, sellerName, "REPRESENTANTES", "Vendedor");
/*
**		Client data:
*/
		ConstantValue type = new ConstantValue("C");
		// The constant "C" is bound as TIPO in both client rows, so both client lookups are keyed
		// with that fixed TIPO.
		DataRow values = new DataRow();
		values.bind("CODIGO", clientCode);
		values.bind("TIPO", type);
		values.bind("BLOQUEADO", blocked);
		values.bind("ALBVALOR", deliveryValue);
		values.bind("NCOPIASA", copies);
		values.bind("NCOPIASF", copiesForm);
		// Looking up the client code fills the blocked flag, the delivery value and both copy
		// counts from CLIENTES.
		addLookup("CODIGO", values, "CLIENTES", "Cliente");
		// A second row fills the name and notes from CONTACTOS by TIPO and CODIGO, and the same
		// row is also registered against CLIENTES by CODIGO.
		values = new DataRow();
		values.bind("TIPO", type);
		values.bind("CODIGO", clientCode);
		values.bind("NOMBREF", clientName);
		values.bind("OBSERV", clientNotes);
		addLookup("TIPO,CODIGO", values, "CONTACTOS");
		addLookup("CODIGO", values, "CLIENTES");
/*
**			Sales series:
*/
		values = new DataRow();
		values.bind("CODIGO", seriesCode);
		values.bind("NOMBRE", seriesName);
		// The series lookup stores its FORMATO in format, which the next lookup uses as its key to
		// fetch the printer, chaining series to format to printer.
		values.bind("FORMATO", format);
		addLookup("CODIGO", values, "VENSERIES", "Serie");
/*
**			Print format:
*/
		values = new DataRow();
		values.bind("CODIGO", format);
		values.bind("IMPRESORA", printer);
		addLookup("CODIGO", values, "FORVENALB");
		addField((ValueSource) sellerCode);
		addField((ValueSource) clientCode);
		addField((ValueSource) seriesCode);
/*
**		Default values:
*/
		setRequired(sellerCode, "Vendedor");
		setRequired(seriesCode, "Serie");
		setRequired(clientCode, "Cliente");
	}

	private void buildLayout() {
/*
**		Document data:
*/
		FormPanel form = new FormPanel();
		form.setBorder(new PanelBorder());
		form.addRow("Vendedor:", sellerCode, sellerName);
		form.addRow("Serie:", seriesCode, seriesName);
		form.addRow("Cliente:", clientCode, clientName);
/*
**		Options:
*/
		form.addGap(4);
		form.addRow("", recalcButton);
		form.addRow("", showButton);
		form.addRow("", printButton);
		tabs.addTab(" Datos ", form);
		tabs.addTab("Observaciones cliente", clientNotes);
		contentPanel.add(tabs);
		getContentPane().add(contentPanel);
	}

	@Override
	public void onOpen() {
		// Both options are switched back on, and the first tab is shown, every time the dialog
		// opens.
		showButton.setSelected(true);
		printButton.setSelected(true);
		tabs.setSelectedIndex(0);
		UiUtil.focusLater(2, sellerCode);
		setActive(sale.isActive());
		super.onOpen();
	}

/*
**		--- save ---
*/

	@Override
	@SneakyThrows
	public void save() {
		// The blocked flag comes from the client lookup; a blocked client aborts the save with an
		// SQLException before any statement is prepared.
		if ((Boolean) blocked.getObject()) {
			throw new SQLException("El cliente est\u00e1 bloqueado.");
		}
		// The subclass builds the statement, and only the first row of its result is read, for
		// ANYO and NUMERO.
		try (PreparedStatement statement = prepareInsert((Integer) sellerCode.getObject(),
					(String) seriesCode.getObject(), (Integer) clientCode.getObject(),
					((Boolean) recalcButton.getObject()).booleanValue())) {
			ResultSet result = statement.executeQuery();
			result.next();
			// Year and number come from the result, the series from the field, and the value,
			// copies and format from the client and series lookups.
			DataRow values = new DataRow("ANYO", "SERIE", "NUMERO", "ALBVALOR", "NUMCOPIAS", "FORMATO");
			values.set("ANYO", result.getObject("ANYO"));
			values.set("SERIE", seriesCode.getString());
			values.set("NUMERO", result.getObject("NUMERO"));
			values.set("ALBVALOR", deliveryValue.getObject());
			values.set("NUMCOPIAS", copies.getObject());
			values.set("FORMATO", format.getObject());
			if (showButton.isSelected()) {
				getContext().openForm("VENALBARANES", values);
			}
			if (!printButton.isSelected())
				return;
			// Printing is queued on the event thread, so it runs after save returns, using the
			// values captured by the lambda.
			EventQueue.invokeLater(() -> {
				ReportJob job = getContext().getReport("VenAlbPrn");
				try {
					// The job prints straight to the printer found through the format lookup,
					// without a preview; preview and keep-open are set back to true after the run.
					job.setDestination("Impresora");
					job.setMode((String) printer.getObject());
					job.setShowPreview(false);
					job.setKeepOpen(false);
					job.execute(values);
					job.setShowPreview(true);
					job.setKeepOpen(true);
				} catch (Exception e) {
					handleError(e);
				}
			});
		}
	}

	/**
	 * Subclasses create the insert statement from the chosen seller, series and client and from
	 * the recalculate-prices option.
	 */
	protected abstract PreparedStatement prepareInsert(Integer sellerCode, String seriesCode,
		Integer clientCode, boolean recalcPrices) throws SQLException;

}
