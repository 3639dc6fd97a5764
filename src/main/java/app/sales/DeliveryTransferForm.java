/*
 * Edits the shipping document made from an order in the order service: a delivery note on the
 * first tab, bound to VENALBARANES, or a stock transfer on the second, bound to TRASPASOS. The
 * record columns are bound to BoundField wrappers rather than to the visible fields. While "Nuevo
 * documento" is checked, a looked-up record therefore does not overwrite what the user typed, and
 * reads return the defaults. The constructor registers the dialog as owner.serveForm, wires the
 * listener and data rows, lays out the panels and marks the dialog accepted. Each reset pulls
 * customer, total and warehouse from owner.lines and starts a new document, and the validators act
 * only on the tab that is selected.
 */
package app.sales;

import java.awt.BorderLayout;
import java.awt.event.ItemEvent;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.swing.JPanel;

import lib.util.ConstantValue;
import lib.util.ObjectUtil;
import lib.util.ValueHolder;
import lib.util.XDate;

/**
 * Módulo de ventas - Servicio de pedidos - Albarán / Traspaso
 */
public class DeliveryTransferForm extends DataDialog {

	protected TextField customerField;
	protected TextField customerNameField;
	protected DecimalField totalShippedField;
	protected LookupField yearField;
	protected TextField seriesField;
	protected TextField seriesNameField;
	/**
	 * Holds the ALMACEN of the chosen series through serieRow; it is never added to a panel here.
	 */
	protected ValueHolder warehouseField;
	protected LookupField numberField;
	protected DateField dateField;
	protected LookupField carrierField;
	protected TextField carrierNameField;
	protected LookupField bultosField;
	protected DecimalField kilosField;
	protected TextField volumeField;
	protected LookupField transferYearField;
	protected LookupField transferNumberField;
	protected DateField transferDateField;
	protected LookupField sourceWarehouseField;
	protected TextField sourceWarehouseNameField;
	protected LookupField destWarehouseField;
	protected TextField destWarehouseNameField;
	/**
	 * Read directly by BoundField, so its state decides whether bound record values reach the
	 * visible fields and whether reads fall back to defaults.
	 */
	protected CheckBox newDocumentCheckBox;
	/**
	 * Each wraps the visible field it is built on, and the albarán and traspaso rows bind these
	 * instead of the fields. Defaults are null for date, carrier, volume, transfer date and
	 * destination, 0 for bultos, Amounts.ZERO for kilos, and owner.lines.warehouseField for the
	 * source warehouse, which resolveValue reads on each call when it is a ValueSource.
	 */
	private final BoundField dateBinding, carrierBinding, bultosBinding, kilosBinding, volumeBinding,
			transferDateBinding, sourceWarehouseBinding, destWarehouseBinding;
	final OrderServiceWindow owner;
	/**
	 * Tab 0 is the albarán and tab 1 the traspaso, following the addTab order in clickAccept; the
	 * validators in applyDependencies compare against these indices.
	 */
	TabbedPane tabs;

	/**
	 * Crea una nueva instancia de <code>DeliveryTransferForm</code>.
	 */
	DeliveryTransferForm(OrderServiceWindow owner, AppContext2 context) {
		super(context, "Ventas - Servicio de pedidos - Albarán / Traspaso");
		this.owner = owner;
		customerField = new LookupField(owner.settings.getLevelLimit());
		customerNameField = new TextField(40);
		totalShippedField = new DecimalField(9, 2);
		yearField = new LookupField(4, false);
		seriesField = new TextField(2);
		seriesNameField = new TextField(30);
		warehouseField = new ValueHolder();
		numberField = new LookupField(6, false);
		dateField = new DateField();
		carrierField = new LookupField(owner.settings.getLevelLimit());
		carrierNameField = new TextField(40);
		bultosField = new LookupField(4, false);
		kilosField = new DecimalField(9, 3, false);
		volumeField = new TextField(15);
		transferYearField = new LookupField(4, false);
		transferNumberField = new LookupField(6, false);
		transferDateField = new DateField();
		sourceWarehouseField = new LookupField(3);
		sourceWarehouseNameField = new TextField(40);
		destWarehouseField = new LookupField(3);
		destWarehouseNameField = new TextField(40);
		newDocumentCheckBox = new CheckBox("Nuevo documento");
		// The bindings are created after the fields they wrap and before applyDependencies, which
		// binds them into the data rows.
		dateBinding = new BoundField(this, dateField, null);
		carrierBinding = new BoundField(this, carrierField, null);
		bultosBinding = new BoundField(this, bultosField, 0);
		kilosBinding = new BoundField(this, kilosField, Amounts.ZERO);
		volumeBinding = new BoundField(this, volumeField, null);
		transferDateBinding = new BoundField(this, transferDateField, null);
		sourceWarehouseBinding = new BoundField(this, sourceWarehouseField, owner.lines.warehouseField);
		destWarehouseBinding = new BoundField(this, destWarehouseField, null);
		tabs = new TabbedPane();
		// Set before any wiring, so the owner can reach this dialog from this point on.
		owner.serveForm = this;
		// Order matters: the listener and data rows use the fields and bindings built above, and
		// clickAccept adds to tabs the two pages whose index the validators query.
		initComponents();
		applyDependencies();
		clickAccept();
		setAccepted(true);
	}

	/** Configura el estado inicial de los componentes */
	private void initComponents() {
		customerField.setEnabled(false);
		customerNameField.setEnabled(false);
		totalShippedField.setEnabled(false);
		// When checked, the number fields are disabled and the dates and destination warehouse
		// enabled; when unchecked it is the reverse, so an existing document is chosen by number.
		// Errors go to handleError because an ItemListener cannot throw checked exceptions.
		newDocumentCheckBox.addItemListener((ItemEvent event) -> {
			try {
				boolean selected = newDocumentCheckBox.isSelected();
				numberField.setEnabled(!selected);
				dateField.setEnabled(selected);
				transferNumberField.setEnabled(!selected);
				transferDateField.setEnabled(selected);
				destWarehouseField.setEnabled(selected);
				refresh();
			} catch (Exception e) {
				handleError(e);
			}
		});
	}

	/** Control de datos mediante <code>DataRow</code>s dependientes */
	private void applyDependencies() {
		DataRow clientRow = new DataRow();
		// FACANYO gets a ConstantValue of null rather than a field.
		clientRow.bind("FACANYO", new ConstantValue(null));
		clientRow.bind("CLIENTE", customerField);
		clientRow.bind("ANYO", yearField);
		clientRow.bind("SERIE", seriesField);
		clientRow.bind("NUMERO", numberField);
		showWarning("ANYO,NUMERO", clientRow, "VenAlbaranesPdtesCliente");
		DataRow serieRow = new DataRow();
		serieRow.bind("CODIGO", seriesField);
		serieRow.bind("NOMBRE", seriesNameField);
		// ALMACEN fills warehouseField, which has no widget of its own.
		serieRow.bind("ALMACEN", warehouseField);
		showQuestion("CODIGO", serieRow, "VENSERIES", "Serie");
		CarrierLinker.link(this, carrierField, carrierNameField, "Agencia de transporte");
		DataRow albaranRow = new DataRow();
		albaranRow.bind("ANYO", yearField);
		albaranRow.bind("SERIE", seriesField);
		albaranRow.bind("NUMERO", numberField);
		// From here the columns go through the bindings, so with the checkbox checked a looked-up
		// record is kept in the binding but not copied into the visible fields.
		albaranRow.bind("FECHA", dateBinding);
		albaranRow.bind("ATRANSPORTE", carrierBinding);
		albaranRow.bind("BULTOS", bultosBinding);
		albaranRow.bind("PESO", kilosBinding);
		albaranRow.bind("VOLUMEN", volumeBinding);
		showDialog("ANYO,SERIE,NUMERO", albaranRow, "VENALBARANES");
		// The albarán year, and later the traspaso year, start from
		// owner.settings.getDaysSinceOpeningTo for the current XDate.
		setFieldValue(yearField, Integer.valueOf(owner.settings.getDaysSinceOpeningTo(new XDate())));
		setFieldValue(seriesField, owner.order.getSalesParams().getSeries());
		// The number is required only on tab 0 for an existing document. For example, tab 0 with
		// the checkbox unchecked and no number raises ValidationException("Número de albarán"),
		// while a new document passes.
		bindRecord(numberField, () -> {
			if (tabs.getSelectedIndex() == 0 && !newDocumentCheckBox.isSelected() && numberField.getObject() == null) {
				throw new ValidationException("Número de albarán");
			}
		});
		setFieldValue(dateField, dateBinding);
		setFieldValue(carrierField, carrierBinding);
		setFieldValue(bultosField, bultosBinding);
		setFieldValue(kilosField, kilosBinding);
		setFieldValue(volumeField, volumeBinding);
		// The series is required on tab 0 whether or not the document is new.
		bindRecord(seriesField, () -> {
			if (tabs.getSelectedIndex() == 0 && seriesField.getObject() == null) {
				throw new ValidationException("Serie de albarán");
			}
		});
		owner.settings.bindYearValidator(this, yearField, dateField, newDocumentCheckBox, "Fecha de albarán");
		DataRow traspasoRow = new DataRow();
		traspasoRow.bind("ANYO", transferYearField);
		traspasoRow.bind("NUMERO", transferNumberField);
		traspasoRow.bind("FECHA", transferDateBinding);
		traspasoRow.bind("ALMSAL", sourceWarehouseBinding);
		traspasoRow.bind("ALMENT", destWarehouseBinding);
		addLinkedAction("ANYO,NUMERO", traspasoRow, "TRASPASOS");
		showPair(sourceWarehouseField, sourceWarehouseNameField, "ALMACENES", "Almacén de salida");
		showPair(destWarehouseField, destWarehouseNameField, "ALMACENES", "Almacén de entrada");
		setFieldValue(transferYearField, Integer.valueOf(owner.settings.getDaysSinceOpeningTo(new XDate())));
		setFieldValue(transferDateField, transferDateBinding);
		// The source warehouse cannot be edited: it takes the order lines' warehouse, and the
		// transfer validator compares against that same value.
		sourceWarehouseField.setEnabled(false);
		setFieldValue(sourceWarehouseField, owner.lines.warehouseField);
		setFieldValue(destWarehouseField, destWarehouseBinding);
		// Runs only on tab 1. For an existing transfer the number is required and the loaded
		// ALMSAL must equal the order lines' warehouse: with lines warehouse 2 and a transfer
		// leaving from 5 it fails with "El almacén de salida del traspaso seleccionado no es 2.".
		// A new transfer skips both checks.
		bindRecord(transferNumberField, () -> {
			try {
				if (tabs.getSelectedIndex() != 1) {
					return;
				}
				if (!newDocumentCheckBox.isSelected()) {
					if (transferNumberField.getObject() == null) {
						throw new ValidationException("Número de traspaso");
					}
					Integer object = (Integer) owner.lines.warehouseField.getObject();
					if (!ObjectUtil.equal(sourceWarehouseField.getObject(), object)) {
						throw new SQLException("El almacén de salida del traspaso seleccionado no es " + object + ".");
					}
				}
			} catch (Throwable thrown) {
				// rethrow passes any Throwable, including the checked SQLException, out of the
				// lambda unwrapped.
				throw rethrow(thrown);
			}
		});
		// Applies to new and existing transfers on tab 1: the destination is required and must
		// differ from the source, so source 3 with destination 3 fails with an SQLException.
		bindRecord(destWarehouseField, () -> {
			try {
				if (tabs.getSelectedIndex() != 1) {
					return;
				}
				if (destWarehouseField.getObject() == null) {
					throw new ValidationException("Almacén de entrada");
				}
				if (ObjectUtil.equal(sourceWarehouseField.getObject(), destWarehouseField.getObject())) {
					throw new SQLException("Los almacenes de entrada y salida deben ser distintos.");
				}
			} catch (Throwable thrown) {
				throw rethrow(thrown);
			}
		});
		owner.settings.bindYearValidator(this, transferYearField, transferDateField, newDocumentCheckBox,
				"Fecha de traspaso");
	}

	/**
	 * En un documento nuevo pone la fecha actual en el albarán y el traspaso
	 */
	@Override
	public void restoreValues() {
		// The parent restores first; the dates are then overwritten with today, so restored dates
		// do not survive on a new document.
		super.restoreValues();
		if (newDocumentCheckBox.isSelected()) {
			dateField.setObject(new XDate());
			transferDateField.setObject(new XDate());
		}
	}

	/**
	 * Diálogo principal
	 */
	private void clickAccept() {
		// Builds the layout only: a header with customer, total served and the checkbox sits above
		// the tabbed pane.
		FormPanel headerPanel = new FormPanel();
		headerPanel.setBorder(new PanelBorder());
		headerPanel.addRow("Cliente:", customerField, customerNameField);
		headerPanel.addRow("Total servido:", totalShippedField);
		headerPanel.append("    ");
		headerPanel.append(newDocumentCheckBox);
		FormPanel albaranPanel = new FormPanel();
		albaranPanel.setBorder(new PanelBorder());
		albaranPanel.addRow("Año:", yearField);
		albaranPanel.newRow();
		albaranPanel.addRow("Serie:", seriesField, seriesNameField);
		albaranPanel.newRow();
		albaranPanel.addRow("Número:", numberField);
		albaranPanel.newRow();
		albaranPanel.addRow("Fecha:", dateField);
		FormPanel transportPanel = new FormPanel();
		transportPanel.setBorder(new PanelBorder());
		transportPanel.addRow("A. transporte:", carrierField, carrierNameField);
		transportPanel.addRow("Bultos:", bultosField);
		transportPanel.append(" Kilos:");
		transportPanel.append(kilosField);
		transportPanel.append(" Volumen:");
		transportPanel.append(volumeField);
		JPanel albaranTab = new JPanel(new BorderLayout());
		albaranTab.add(albaranPanel, "North");
		albaranTab.add(transportPanel, "Center");
		FormPanel traspasoPanel = new FormPanel();
		traspasoPanel.setBorder(new PanelBorder());
		traspasoPanel.addRow("Año:", transferYearField);
		traspasoPanel.addRow(" Número:", transferNumberField);
		traspasoPanel.addRow(" Fecha:", transferDateField);
		traspasoPanel.addGap(4);
		traspasoPanel.addRow("Almacén de salida:", sourceWarehouseField, sourceWarehouseNameField);
		traspasoPanel.addRow("Almacén de entrada:", destWarehouseField, destWarehouseNameField);
		// This order sets the indices 0 and 1 that the validators check.
		tabs.addTab(" Albarán ", albaranTab);
		tabs.addTab(" Traspaso ", traspasoPanel);
		JPanel mainPanel = new JPanel(new BorderLayout());
		mainPanel.add(headerPanel, "North");
		mainPanel.add(tabs, "Center");
		getContentPane().add(mainPanel);
	}

	/*
	 * Carga valores por defecto dependientes de otros campos
	 */
	@Override
	public void reset() {
		// The header shows owner.lines as it is at the moment of each reset.
		customerField.setObject(owner.lines.customerField.getObject());
		customerNameField.setObject(owner.lines.customerNameField.getObject());
		totalShippedField.setObject(owner.lines.totalField.getObject());
		sourceWarehouseField.setObject(owner.lines.warehouseField.getObject());
		try {
			// Runs before the checkbox is set, so the visible carrier fields are filled here only
			// if it was already checked; the binding default is updated either way.
			loadCarrierFromClient(owner.lines.customerField.getObject());
			newDocumentCheckBox.setSelected(true);
			// Numbers are cleared so no earlier document stays selected.
			numberField.setObject((Object) null);
			transferNumberField.setObject((Object) null);
			super.reset();
		} catch (Exception e) {
			handleError(e);
		}
	}

	/**
	 * Carga la agencia de transporte asignada al cliente
	 */
	private void loadCarrierFromClient(Object clientCode) throws ValidationException, EOFException,
			FileNotFoundException, InterruptedIOException, SocketException {
		// Looks up the customer's carrier and the NOMBREF of its contact by joining CLIENTES
		// through ATRANSPORTES and ACREEDORES to CONTACTOS. If no row matches, nothing changes and
		// carrierBinding keeps its previous default.
		process(() -> {
			try (PreparedStatement statement = getConnection().prepareStatement(
					"SELECT ATRANSPORTE,C.NOMBREF FROM CLIENTES,ATRANSPORTES T,ACREEDORES A,CONTACTOS C "
							+ "WHERE CODIGO=? AND ATRANSPORTE=T.CODIGO AND T.CODIGO=A.CODIGO AND A.TIPO=C.TIPO AND A.CODIGO=C.CODIGO")) {
				statement.setObject(1, clientCode);
				ResultSet result = statement.executeQuery();
				if (result.next()) {
					// Set even for an existing document, so when that document has no carrier,
					// BoundField supplies this one.
					carrierBinding.defaultValue = result.getObject("ATRANSPORTE");
					if (newDocumentCheckBox.isSelected()) {
						carrierField.setObject(result.getObject("ATRANSPORTE"));
						carrierNameField.setObject(result.getObject("C.NOMBREF"));
					}
				}
			} catch (Throwable thrown) {
				throw rethrow(thrown);
			}
		});
	}

	/** Relanza una excepción comprobada sin tener que declararla */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast to T is unchecked and erased, so the original Throwable is thrown as it is, and
		// callers need not declare it. The RuntimeException return type only lets callers write
		// throw rethrow(...); the method never returns normally.
		throw (T) thrown;
	}
}
