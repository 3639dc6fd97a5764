package app.sales;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GridLayout;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.EmptyBorder;

import lib.util.ValueHolder;
import lib.util.ValueSource;
import lib.util.XArray;
import lib.util.XDate;
import lib.util.XTime;

/**
 * Cabecera de comandas
 **/

class OrderForm extends BaseForm {
	/* control para el almacén */
	LookupField warehouse = new LookupField(3);
	/* control para el número de caja */
	LookupField number = new LookupField(2);
	/* control para la fecha */
	DateField date = new DateField();
	/** hora */
	XTime time;
	/* control para el número de zona */
	LookupField zone = new LookupField(2);
	/* control para el nombre de zona */
	ValueSource zoneName = new ValueHolder();
	/* control para el código de cliente de zona */
	private ValueSource clientCode = new ValueHolder();
	/* control para el nombre de cliente de zona */
	private ValueSource clientName = new ValueHolder();
	/* control para el código de mesa */
	TextField table = new LookupField(4);
	/* control para el código de camarero */
	TextField waiter;
	/* control para el nombre del camarero */
	TextField waiterName;
	/* control para el código de cliente */
	TextField customer;
	/* control para el nombre de cliente */
	TextField customerName;
	/* control para el total */
	DecimalField total;
	/** valor previo para el almacén */
	Integer prevWarehouse;
	/** valor previo para el número de caja */
	Integer prevNumber;
	/** cliente por defecto */
	Integer defaultClient;
	/* tipo de IVA fijo */
	Integer fixedVat;
	/** nombre de impresora de cajón */
	String cashPrinter;
	/** nombre del cliente por defecto */
	private String defaultClientName;
	/** indica si se aplican tarifas por cliente */
	boolean tariffClient;
	/** indica si se deben recalcular las líneas */
	boolean recalculate;
	/** indica impresión directa */
	boolean directPrint;
	/** formato de impresión de tiquets */
	Integer ticketForm;
	/** formato de impresión de facturas */
	Integer invoiceForm;
	/** impresora de tiquets */
	String ticketPrinter;
	/** impresora de facturas */
	String invoicePrinter;
	/** serie de tiquets/facturas de venta */
	String series;
	/** nombre de la serie de ventas */
	String seriesName;
	/** usar serie x en ventas */
	boolean xSeries;
	/** código de banco por defecto para cobros con tarjeta */
	Integer cardBank;
	/** nombre de banco por defecto para cobros con tarjeta */
	String cardBankName;

	/** instancia de la ventana principal */
	final ComandaWindow owner;

	/**
	 * Constructor
	 * @param owner Ventana principal
	 **/

	OrderForm(ComandaWindow owner) {
		// The header reads and writes table COMANDAS; its lines are keyed by warehouse and zone
		// plus the table code.
		super(owner, "COMANDAS", "Comandas");
		this.owner = owner;

		waiter = new LookupField(owner.params.getGeneralIntValue());
		waiterName = new TextField(40);
		customer = new LookupField(owner.params.getGeneralIntValue());
		customerName = new TextField(40);
		total = new DecimalField(6, 2);

		DataRow detail = new DataRow();
		detail.addColumn("ALMACEN");
		detail.addColumn("ZONA");
		detail.bind("MESA", new LookupField(4));
		addDetail("COMANDAS", detail);

		setupBindings();
		owner.initButtons();
	}

	/**
	 * Configura la lógica de vinculación y validación
	 **/

	private void setupBindings() {
		DataRow fieldMap = getRow();
		fieldMap.bind("ALMACEN", warehouse);
		fieldMap.bind("ZONA", zone);
		fieldMap.bind("MESA", table);
		fieldMap.bind("CAMARERO", waiter);
		fieldMap.bind("CLIENTE", customer);
		fieldMap.bind("TOTAL", total);

		// Warehouse, zone and table together identify one order, so one table in a zone holds at
		// most one open order.
		setKeyColumns("ALMACEN,ZONA,MESA");

		DataRow caja = new DataRow();
		caja.bind("ALMACEN", warehouse);
		caja.bind("NUMERO", number);
		// The cash register is looked up by warehouse and number in CAJASPV.
		addLookup("ALMACEN,NUMERO", caja, "CAJASPV");

		DataRow zona = new DataRow();
		zona.bind("ALMACEN", warehouse);
		zona.bind("NUMERO", zone);
		zona.bind("NOMBRE", zoneName);
		zona.bind("CLIENTE", clientCode);
		addLookup("ALMACEN,NUMERO", zona, "COMANZONAS", "Zona");
		Dictionaries.bind(this, clientCode, clientName, "CLIENTES");
		// The zone code alone also resolves against COMANZONAS. The warehouse comes from the field
		// above.
		addLookup("NUMERO", zona, "COMANZONAS", "ZONA");
		addIndex("MESA");

		Dictionaries.bind(this, waiter, waiterName, "REPRESENTANTES", "Camarero");
		Dictionaries.bind(this, customer, customerName, "CLIENTES", "Cliente");

		setLabel(warehouse, "Caja");
		setLabel(number, "Caja");
		setLabel(waiter, "Camarero");
		setRequired(waiter);
		// A new order takes the zone's client if the zone has one, otherwise the default client of
		// the cash session. The name field is filled in step so code and name always match.
		setDefault(customer, (ValueSource) () -> {
			if (clientCode.getObject() != null) {
				customerName.setObject(clientName.getObject());
				return clientCode.getObject();
			}
			customerName.setObject(defaultClientName);
			return defaultClient;
		});
		// When the flag is false, the value is accepted without a reload. Otherwise the value is
		// rejected if loading the cash data fails, so focus cannot leave with a register that did
		// not load.
		number.setValidator(b -> !b || refreshSafely());
		// A plain change reloads only when the pair differs from the last one or no date is loaded
		// yet.
		onChange(number, () -> refresh(false));

		setFieldEnabled(date, false);
		setFieldEnabled(total, false);
		setDefault(total, Amounts.ZERO);

		// With remembered values, warehouse and number are preset and locked. Otherwise the user
		// picks the register.
		if (owner.number == null) { // selección manual del número de caja
			setFieldEnabled(number, true);
		} else {
			setFieldEnabled(warehouse, false);
			setFieldEnabled(number, false);
			warehouse.setObject(owner.number);		// se recuerdan los valores de cabecera
			number.setObject(owner.extraId);
		}
		// Leaving the table field on an existing order that is not being edited opens the line
		// form. The validator never blocks.
		table.setValidator(this::openIfNeeded);
	}

	/**
	 * Abre la edición de líneas al seleccionar un número de mesa
	 * @return true
	 **/

	private boolean openIfNeeded(boolean b) {
		if (b && !isNewRecord() && !isModified()) {
			// Deferred so the line form opens after the current focus change completes.
			UiUtil.runLater(2, () -> owner.setCurrentScreen(owner.line));
		}
		return true;
	}

	/**
	 * Obtiene el componente que recibe el foco inicial
	 * @return campo que le corresponde el foco
	 **/

	@Override
	public JComponent getInitialFocus() {
		// Focus goes to the first missing key part: register, then zone, then table.
		if (warehouse.getObject() == null || number.getObject() == null) {
			return warehouse;
		}
		if (zone.getObject() == null) {
			return zone;
		}
		return table;
	}

	/**
	 * Construye la ventana del formulario
	 * @return el panel creado
	 **/

	private JComponent buildLayout() {
		FormPanel formPanel = new FormPanel();
		formPanel.addRow("Caja:", warehouse, number);
		formPanel.addRow(date);
		formPanel.append(Icons.SEPARATOR);
		formPanel.addRow("  Zona:", zone);
		formPanel.addRow("  Mesa:", table);
		formPanel.append(Icons.SEPARATOR);
		formPanel.setColumns(2);
		formPanel.addRow("Camarero:", waiter, waiterName);
		formPanel.addRow("Cliente:", customer, customerName);
		formPanel.append(Icons.END);
		formPanel.append("  ");
		owner.registerFields(new JComponent[]{customer});

		JLabel label = new JLabel("Total:");
		label.setFont(UiUtil.LABEL_FONT);
		FormPanel totalPanel = new FormPanel();
		totalPanel.addRow(label);
		totalPanel.addRow(total);

		JPanel buttonPanel = new JPanel(new GridLayout(1, 2, 4, 0));
		buttonPanel.add(owner.printButton);
		buttonPanel.add(owner.finishButton);
		JPanel p2 = new JPanel(new BorderLayout());
		p2.add(buttonPanel, "South");

		JPanel p1 = new JPanel(new BorderLayout());
		p1.add(totalPanel, "North");
		p1.add(p2, "South");
		JPanel topPanel = new JPanel(new BorderLayout());
		topPanel.setBorder(new PanelBorder());
		topPanel.add(formPanel, "Center");
		topPanel.add(p1, "East");

		return topPanel;
	}

	/**
	 * Monta el panel principal del formulario
	 **/

	final void showScreen() {
		JComponent topPanel = buildLayout();
		JComponent bottomPanel = owner.line.buildPanel();
		JPanel mainPanel = new JPanel(new BorderLayout());
		mainPanel.add(topPanel, "North");
		mainPanel.add(bottomPanel, "Center");

		owner.mainPanel = mainPanel;
		getContentPanel().add(mainPanel);
	}

	/**
	 * Carga los datos de la apertura de caja
	 * @return true si se cargaron los datos o false en caso de error
	 **/

	final boolean refreshSafely() {
		try {
			// Always reloads here, even if warehouse and number are unchanged.
			runSql(() -> refresh(true));
		} catch (Exception | AssertionError e) {
			handleError(e);
			return false;
		}
		return true;
	}

	/**
	 * Carga los datos de la apertura de caja
	 * @param forceLoad Fuerza la recarga de datos
	 **/

	private void refresh(boolean forceLoad) {
		Integer warehouse = this.warehouse.getInteger();
		Integer number = this.number.getInteger();
		if (warehouse != null && number != null) {
			// Reloads only for a new pair or a missing date, unless forced, to avoid repeated
			// database calls while typing.
			if (forceLoad || date.getObject() == null || !warehouse.equals(prevWarehouse) || !number.equals(prevNumber)) {
				loadCashState(warehouse, number);
			}
		}
		// Stored even when null, so a later complete pair is always seen as a change.
		prevWarehouse = warehouse;
		prevNumber = number;

		// Printing and finishing need a complete register key.
		boolean b = warehouse != null && number != null;
		owner.printButton.setEnabled(b);
		owner.finishButton.setEnabled(b);
	}

	/**
	 * Carga los datos de la apertura de caja
	 **/

	private void loadCashState(Integer warehouse, Integer number) {
		try {
			// The cash session must be ready before the register is queried.
			owner.refresh();
			XDate date = this.date.getDate();
			Connection c = getConnection();
			// Registering the opening and reading the configuration share one transaction; commit
			// is reached only if every step, including the family load, succeeds.
			try (bd4.jdbc.Transaction t = new bd4.jdbc.Transaction(c)) {
				try (PreparedStatement st1 = c.prepareStatement("CALL TPV_CAJA (?,?,?,TRUE)");
							PreparedStatement st2 = c.prepareStatement("CALL TPV_CAJASPVH (?,?,?)")) {
					int i = 1;
					st1.setObject(i++, warehouse);
					st1.setObject(i++, number);
					st1.setObject(i++, date);
					ResultSet rs = st1.executeQuery();
					// The result of next() is not checked; TPV_CAJA is expected to always return
					// one row.
					rs.next();

					boolean exists = rs.getBoolean("EXISTE");
					owner.setTotalTextColor(rs.getBoolean("ARQUEAR"));

					// getObject keeps NULL apart from 0 for these optional codes. getBoolean turns
					// NULL into false.
					ticketForm = (Integer)rs.getObject("FORTICKET");
					ticketPrinter = rs.getString("FT.IMPRESORA");
					invoiceForm = (Integer)rs.getObject("FORVENALB");
					invoicePrinter = rs.getString("FA.IMPRESORA");
					cashPrinter = rs.getString("FT.IMPRECAJON");
					defaultClient = (Integer)rs.getObject("CLIENTE");
					defaultClientName = rs.getString("C.NOMBRE");
					fixedVat = (Integer)rs.getObject("IVAFIJO");
					tariffClient = rs.getBoolean("TARIFACLI");
					recalculate = rs.getBoolean("RECALCULAR");
					directPrint = rs.getBoolean("PRNDIRECTO");
					series = rs.getString("VENSERIE");
					seriesName = rs.getString("VS.NOMBRE");
					xSeries = rs.getBoolean("XVENSERIE");
					cardBank = (Integer)rs.getObject("BANTARJETA");
					cardBankName = rs.getString("BT.NOMBRE");

					// The first load of a register on a date with no opening records it through
					// TPV_CAJASPVH.
					if (!exists) {
						i = 1;
						st2.setObject(i++, warehouse);
						st2.setObject(i++, number);
						st2.setObject(i++, date);
						st2.executeUpdate();
					}
					owner.scaleClient.connect(rs.getString("BALANZADIR"), rs.getInt("BALANZAPTO"));

					// The customer display is shown or hidden on every load, so a register without
					// one hides a window left by another.
					if (rs.getBoolean("VISOR")) {
						showVisor(rs);
					} else if (owner.customerDisplay != null) {
						owner.customerDisplay.setVisible(false);
					}
					loadFamilies(rs);
					t.commit();
				}
			}
		} catch (Throwable e) {
			// Checked exceptions pass through unchanged; refreshSafely catches and shows them.
			throw sneakyThrow(e);
		}
	}

	/**
	 * Muestra la ventana del visor
	 * @param rs Los datos de la apertura de caja
	 **/

	private void showVisor(ResultSet rs) throws SQLException {
		// Values are read now because the ResultSet closes with its statement. Only the window
		// work is deferred to the event thread.
		int x = rs.getInt("VISORX");
		int y = rs.getInt("VISORY");
		int width = rs.getInt("VISORW");
		int height = rs.getInt("VISORH");
		EventQueue.invokeLater(() -> owner.showAt(x, y, width, height));
	}

	/**
	 * Carga las familias para el TPV táctil
	 * @param rs Los datos de la apertura de caja
	 **/

	private void loadFamilies(ResultSet rs) throws SQLException {
		owner.tactile = rs.getBoolean("TACTILNUM");
		// The article size is set before the family panels are built, since their layout divides
		// by it.
		owner.articleSize = new Dimension(rs.getInt("ARTANCHURA"), rs.getInt("ARTALTURA"));
		XArray families = (XArray)rs.getObject("FAMILIAS");
		EventQueue.invokeLater(() -> buildFamilyTabs(families));
	}

	/**
	 * Construye los paneles de familias para el TPV táctil
	 * @param families Las familias de productos
	 **/

	private void buildFamilyTabs(XArray families) {
		// A register with no families gets the plain layout; any split view from an earlier load
		// is removed.
		if (families == null) {
			if (owner.hasFamilyTabs()) {
				getContentPanel().removeAll();
				owner.leftPanel.removeAll();
			}
			getContentPanel().add(owner.mainPanel);
			resizeWindow();
			return;
		}
		// The split view and its panels are created once and reused on later loads.
		if (owner.leftPanel == null) {
			owner.leftPanel = new JPanel(new BorderLayout());
			owner.rightPanel = new JPanel(new BorderLayout());
			owner.rightScrollPane = new ScrollArea(null);
			owner.rightScrollPane.setBorder(new PanelBorder());
			owner.rightScrollPane.setPreferredSize(new Dimension(50, 50));
			owner.rightScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
			owner.splitPane = new SplitPane(true, owner.leftPanel, owner.rightScrollPane);
		}
		// Containers are emptied first so repeated loads do not stack copies of the panels.
		getContentPanel().removeAll();
		owner.leftPanel.removeAll();
		owner.leftPanel.add(owner.mainPanel);
		owner.leftPanel.add(owner.rightPanel, "East");
		getContentPanel().add(owner.splitPane);
		fillTabs(families);
	}

	/**
	 * Rellena los paneles
	 * @param families Las familias de productos
	 **/

	private void fillTabs(XArray families) {
		// The keypad is created only once, the first time a touch register is loaded.
		if (owner.tactile && owner.keypad == null) {
			owner.keypad = new NumericKeypad();
			owner.keypad.setBorder(new PanelBorder());
		}
		ComboBox tabsPanel = createFamilyTabs(families);
		owner.leftScrollPane = new ScrollArea(tabsPanel);
		owner.leftScrollPane.setBorder(new PanelBorder());
		owner.leftScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		owner.rightPanel.removeAll();
		owner.rightPanel.add(owner.leftScrollPane);
		if (owner.tactile) {
			owner.rightPanel.add(owner.keypad, "South");
		}
		tabsPanel.setSelectedIndex(0);
		// Product buttons stay disabled until a line is saved.
		owner.setPanelsEnabled(false);
	}

	/**
	 * Crea el control de pestañas de familias
	 * @param families Las familias de productos
	 * @return El control de pestañas creado
	 **/

	private ComboBox createFamilyTabs(XArray families) {
		ComboBox tabsPanel = new ComboBox(true);
		tabsPanel.clear();
		tabsPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		tabsPanel.setToggleMode(true);
		owner.familyPanels = new ArrayList<>();
		// Tab order and familyPanels order match; the change listener picks the panel by tab
		// index.
		for (int i = 0; i < families.size(); i++) {
			XArray family = (XArray)families.get(i);
			tabsPanel.addOption((String)family.get(0));
			owner.familyPanels.add(new FamilyPanel(owner, family));
		}
		tabsPanel.addChangeListener(e -> {
			JPanel panel = (JPanel)owner.familyPanels.get(tabsPanel.getSelectedIndex());
			owner.rightScrollPane.setViewportView(panel);
			resizeWindow();
		});
		return tabsPanel;
	}

	/**
	 * Redimensiona la ventana principal al tamaño mínimo necesario
	 **/

	private void resizeWindow() {
		// The divider is read before pack, which can move it.
		int divPos = owner.splitPane == null ? 0 : owner.splitPane.getDividerLocation();
		if (!owner.isMaximum()) {
			Dimension d1 = owner.getSize();
			owner.pack();
			Dimension d2 = owner.getSize();
			owner.setMinimumSize(d2);
			// pack gives the minimum needed size; the window never ends smaller than it was
			// before.
			owner.setSize(Math.max(d1.width, d2.width), Math.max(d1.height, d2.height));
		}
		if (owner.splitPane != null) {
			UiUtil.runLater(2, () -> {
				// A divider above one article row hides the product area, so it is reset to 70% of
				// the split.
				if (divPos < owner.articleSize.height) {
					owner.splitPane.setDividerLocation(0.7);
				} else {
					owner.splitPane.setDividerLocation(divPos);
				}
			});
		}
	}

	@Override
	public void save() throws ValidationException, EOFException, FileNotFoundException,
				InterruptedIOException, SocketException, SQLException {
		super.save();
		owner.setPanelsEnabled(false);
	}

	@Override
	public void insertRecord() throws EOFException, FileNotFoundException, InterruptedIOException, SocketException, SQLException {
		super.insertRecord();
		owner.repaintLater();
	}

	@Override
	public void afterLoad() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, SocketException {
		super.afterLoad();
		owner.repaintLater();
	}

	public void cancelEdit() {
		owner.repaintLater();
	}

	/* relanza la excepción sin declararla */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// T is inferred as an unchecked type at the call site, so checked exceptions compile
		// without a throws clause. The return type lets callers write throw.
		throw (T)thrown;
	}
}
