package app.sales;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.swing.JLabel;

import lib.util.ValueHolder;

/**
 * Header form of a sales delivery note: the note's key, customer, dates and totals, with the print
 * options (valued, copies and format) and the values that the lines and the transport dialog read.
 */
public class SalesDeliveryNoteHeader extends DeliveryNoteHeaderForm {
	/** Whether the note prints with its prices, its number of copies, its series' format and the format used without one. */
	protected ValueHolder valued, copies, format, defaultFormat;
	protected ValueHolder seriesName, taxSeriesCode, taxSeriesField, warehouseField, invoiceField, riskField, exemptField,
			discountRulesField, packagesField, weightField, currency, exchangeRate;
	protected JLabel volumeLabel;
	TextField customerName = new TextField(40);

	public SalesDeliveryNoteHeader(SalesDeliveryNotesWindow window, boolean attachments) {
		super(window, "Ventas - Albaranes", 0, attachments);
		this.valued = new ValueHolder();
		this.copies = new ValueHolder();
		this.format = new ValueHolder();
		this.defaultFormat = new ValueHolder();
		this.seriesName = new ValueHolder();
		this.taxSeriesCode = new ValueHolder();
		this.taxSeriesField = new ValueHolder();
		this.warehouseField = new ValueHolder();
		this.invoiceField = new ValueHolder();
		this.riskField = new ValueHolder();
		this.exemptField = new ValueHolder();
		this.discountRulesField = new ValueHolder();
		this.packagesField = new ValueHolder();
		this.weightField = new ValueHolder();
		this.currency = new ValueHolder();
		this.exchangeRate = new ValueHolder();
		this.volumeLabel = new JLabel();
		// New notes are numbered and written by the header procedure, as the orders' by FRM_PEDIDOS.
		setProcedure("FRM_VENALBARANES");
		setMenuEnabled(true);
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
		row.bind("FORMAPAGO", this.paymentForm);
		row.bind("MONEDA", this.currency);
		row.bind("CAMBIO", this.exchangeRate);
		row.bind("FACANYO", this.invoiceField);
		row.bind("BULTOS", this.packagesField);
		row.bind("PESO", this.weightField);
		row.bind("PROYECTO", this.projectCode);

		DataRow customerRow = new DataRow();
		customerRow.bind("CODIGO", this.customer);
		customerRow.bind("ALBVALOR", this.valued);
		customerRow.bind("NCOPIASA", this.copies);
		customerRow.bind("MONEDA", this.currency);
		// The lines take their article's VAT type where the customer pays VAT (IVA), none where not or where the VAT series is exempt.
		customerRow.bind("IVA", this.discountRulesField);
		// A new note takes its customer's payment method, as the orders and quotes do; a customer without one leaves
		// what was typed, and a stored note shows its own.
		customerRow.bind("FORMAPAGO", new lib.util.FieldValue(this.paymentForm) {
			@Override
			public void setObject(Object value) {
				if (isNewRecord()) super.setObject(value);
			}
		});
		addLookup("CODIGO", customerRow, "CLIENTES", owner.partyLabel);
		DataRow nameRow = new DataRow();
		nameRow.bind("TIPO", new lib.util.ConstantValue(owner.prefix));
		nameRow.bind("CODIGO", this.customer);
		nameRow.bind("NOMBREF", this.customerName);
		addLink("TIPO,CODIGO", nameRow, "CONTACTOS");

		DataRow seriesRow = new DataRow();
		seriesRow.bind("CODIGO", this.series);
		seriesRow.bind("NOMBRE", this.seriesName);
		seriesRow.bind("IVASERIE", this.taxSeriesCode);
		seriesRow.bind("ALMACEN", this.warehouseField);
		seriesRow.bind("FORMATO", this.format);
		addLookup("CODIGO", seriesRow, "VENSERIES", "Serie");
		// The lines check their quantities against the invoice type of the series' VAT series.
		DataRow taxSeriesRow = new DataRow();
		taxSeriesRow.bind("CODIGO", this.taxSeriesCode);
		taxSeriesRow.bind("TIPOFAC", this.taxSeriesField);
		taxSeriesRow.bind("EXENTO", this.exemptField);
		addLookup("CODIGO", taxSeriesRow, "IVASREP");
		// The customer's representative, with the commission of its line for the customer (REPCOMISIONES), else its own,
		// as the orders take them; the sales commissions report reads them from the note.
		ValueHolder representative = new ValueHolder(), commission = new ValueHolder();
		row.bind("REPRESENTANTE", representative);
		row.bind("COMISION", commission);
		DataRow representativeRow = new DataRow();
		representativeRow.bind("CODIGO", this.customer);
		representativeRow.bind("REPRESENTANTE", representative);
		addLink("CODIGO", representativeRow, "CLIENTES");
		DataRow rateRow = new DataRow();
		rateRow.bind("CODIGO", representative);
		rateRow.bind("COMISION", new lib.util.DefaultedValue(commission, Amounts.ZERO));
		addLookup("CODIGO", rateRow, "REPRESENTANTES", "Representante");
		DataRow customerRateRow = new DataRow();
		customerRateRow.bind("CLIENTE", this.customer);
		customerRateRow.bind("REPRESENTANTE", representative);
		customerRateRow.bind("COMISION", new lib.util.DefaultedValue(commission));
		addLink("CLIENTE,REPRESENTANTE", customerRateRow, "REPCOMISIONES");
		buildForm();
		// The lines' procedure (FRM_VENALBLIN) takes whether it checks the customer's risk as the
		// context of its commands.
		((SalesDeliveryNotesWindow) owner).lines.setDetailData(Boolean.TRUE);
	}

	/** The note's key, customer, date, payment method, project and total, above its lines. */
	javax.swing.JComponent createPanel() {
		FormPanel panel = new FormPanel();
		panel.setBorder(new PanelBorder());
		FormPanel key = new FormPanel(FormPanel.HORIZONTAL);
		key.append(this.year, " S:", this.series, " Nº:", this.number);
		panel.addRow("Año:", key);
		panel.addRow("Cliente:", this.customer, this.customerName);
		panel.addRow("Fecha:", this.issueDate);
		panel.addRow("Forma de pago:", this.paymentForm);
		panel.addRow("Proyecto:", this.projectCode, this.projectName);
		panel.addRow("Total:", this.totalAmount);
		return panel;
	}

	/**
	 * A new note, or one whose customer brings another currency, takes the exchange rate of its
	 * customer's currency on its date (CAMBIOS); the company's own currency, code 1, has rate 1.
	 */
	@Override
	public void store() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException,
			SocketException {
		if (isNewRecord() || !java.util.Objects.equals(this.currency.getObject(), getOriginalRow().getValue("MONEDA")))
			this.exchangeRate.setObject(exchangeRate(this, this.currency.getObject(), this.issueDate.getObject()));
		super.store();
	}

	/** The rate of the currency on the date (CAMBIOS); the company's own currency, code 1, has rate 1. */
	static Object exchangeRate(BaseForm form, Object currency, Object date) throws ValidationException {
		if (currency == null || Integer.valueOf(1).equals(currency))
			return Amounts.ONE;
		try (PreparedStatement ps = form.getConnection().prepareStatement(
				"SELECT CAMBIO FROM CAMBIOS WHERE MONEDA=? AND FECHA<=? ORDER BY FECHA DESC")) {
			ps.setObject(1, currency);
			ps.setObject(2, date);
			try (ResultSet rs = ps.executeQuery()) {
				if (!rs.next()) throw new ValidationException("Cambio");
				return rs.getBigDecimal(1);
			}
		} catch (SQLException e) {
			throw new ValidationException(e.getMessage());
		}
	}

	/** Opens the window's tariff-assign form on this note; it is created on first use. */
	void assignTariff() {
		SalesDeliveryNotesWindow window = (SalesDeliveryNotesWindow) owner;
		if (window.signatureDialog == null) {
			window.signatureDialog = new SignatureForm(window.getContext(), this, window.source, "Ventas - Albaranes - Asignar tarifa");
			window.signatureDialog.linesModel = "FRM_VENALBLIN";
		}
		window.signatureDialog.reset();
		window.signatureDialog.open();
	}

	private PopupMenu menu;
	private static final String INVOICE = "Facturar el albarán";
	private static final String SIGN = "Firmar el albarán";

	/** The note's menu; its commands work on the note as stored. */
	@Override
	public void showMenu() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException,
			SocketException, SQLException {
		if (isNewRecord() || isModified()) return;
		if (menu == null) {
			menu = new PopupMenu(getContext(), getTitle() + " - Menú");
			menu.addItem(INVOICE);
			menu.addItem(SIGN);
		}
		Object choice = menu.choose();
		if (INVOICE.equals(choice)) invoice();
		else if (SIGN.equals(choice)) sign(new DocumentSignature(getContext()));
	}

	/**
	 * Takes the customer's handwritten signature of the note shown (the signature windows) and keeps
	 * it in its FIRMA (GUARDAR_FIRMA_MANUAL), which the note's print shows; one accepted empty cancels it.
	 */
	void sign(DocumentSignature signature) throws ValidationException, EOFException, FileNotFoundException,
			InterruptedIOException, SocketException, SQLException {
		signature.open();
		if (!signature.isSigned()) return;
		lib.util.XMap key = new lib.util.XMap();
		key.put("ANYO", this.year.getObject());
		key.put("SERIE", this.series.getObject());
		key.put("NUMERO", this.number.getObject());
		key.put("FIRMA", signature.getSignatureData());
		try (PreparedStatement ps = getConnection().prepareStatement("CALL GUARDAR_FIRMA_MANUAL (?,?)")) {
			ps.setObject(1, "VENALBARANES");
			ps.setObject(2, key);
			ps.executeUpdate();
		}
		load(this.year.getObject(), this.series.getObject(), this.number.getObject());
	}

	/**
	 * Invoices the note shown on its own date (VENALBARANES_FACTURAR), registering its accounting and
	 * collections as the VAT settings say, and shows it with the invoice's key.
	 */
	void invoice() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException,
			SocketException, SQLException {
		try (PreparedStatement ps = getConnection().prepareStatement("CALL VENALBARANES_FACTURAR (?,?,?,?)")) {
			ps.setObject(1, lib.util.XArray.valueOf(this.year.getObject(), this.series.getObject(), this.number.getObject()));
			ps.setObject(2, this.issueDate.getObject());
			ps.setObject(3, new lib.util.XTime());
			ps.setObject(4, Boolean.TRUE);
			ps.executeQuery().close();
		}
		load(this.year.getObject(), this.series.getObject(), this.number.getObject());
	}
}
