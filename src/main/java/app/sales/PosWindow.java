/*
 * Runs a point-of-sale window that moves through three modes held in `mode`: CAJA picks a
 * register, VENDEDOR picks seller and client, and LINEAS enters ticket lines. In each mode
 * `prepareSave` does the database work: stored procedures for opening the register, creating the
 * register session, and inserting or updating lines. `saveState` then either moves on to the next
 * mode or pushes the edited line into the ticket table. `ticketRow` is the edit buffer bound to
 * the line fields and also carries the open ticket number. The shared `params` list is cleared and
 * refilled for every TPV_REGISTRAR call. Register settings read by TPV_CAJA (printers, card bank,
 * series, pricing flags, scale, customer display, family buttons) steer the later steps.
 */
package app.sales;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.beans.PropertyVetoException;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.math.BigDecimal;
import java.net.SocketException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.function.Function;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.ScrollPaneConstants;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeListener;

import lib.util.ObjectUtil;
import lib.util.ConstantValue;
import lib.util.ValueSource;
import lib.util.ValueHolder;
import lib.util.XArray;

/**
 * Internal frame that the constructor stores in `owner.frame`. The family button panels and
 * `applyOrder` reach its fields and methods through that reference, which is why several members
 * are package-private.
 */
class PosWindow extends BaseDialog {

	/**
	 * `warehouse` and `cashRegister` are bound together as the ALMACEN,NUMERO key of the CAJASPV
	 * lookup. `total` is display-only, because `initBindings` disables it; it is written from the
	 * TOTAL column of each stored-procedure result.
	 */
	TextField warehouse = new LookupField(3);
	TextField cashRegister = new LookupField(2);
	DecimalField total = new DecimalField(8, 2);

	TextField seller;
	TextField sellerName;
	TextField client;
	TextField clientName;

	/**
	 * Filled three ways: by the client lookups, by `openCashRegister` from the register's default
	 * client, and by `applyOrder` from a served order. The client validator reads `clientBlocked`.
	 */
	ValueHolder clientNotes;
	ValueHolder clientAlbaran;
	ValueHolder clientCopiesAlbaran;
	ValueHolder clientCopiesInvoice;
	ValueHolder clientBlocked;

	/**
	 * Read from TPV_CAJA. A null `salesSerie` disables the albarán option in `chooseSaleType`, and
	 * a null `orderSerie` keeps the orders button disabled.
	 */
	String salesSerie;
	String salesSerieName;
	private String orderSerie;
	boolean xSerieEnabled;
	private Integer fixedVat;

	/**
	 * When `tariffClient` is true, or when the chosen client differs from `savedClient`, article
	 * prices are asked for the client and `registerSale` sends a true flag in the same position.
	 */
	private boolean tariffClient;
	boolean saveCb;
	private boolean cashCollect;
	boolean recalculate;
	boolean directPrint;
	boolean openDrawerOnSale;
	/**
	 * Computed as NUMCOPIAS + 1, so an SQL NULL (read as 0 by `getInt`) gives 1 and a stored 2
	 * gives 3.
	 */
	int copies;

	/**
	 * A null `cardBank` disables the direct card ticket option in `chooseSaleType`.
	 */
	Integer cardBank;
	String cardBankName;

	/**
	 * `reset` copies `savedSeller` and `savedSellerName` back into the seller fields whenever no
	 * ticket is open. `savedClient` is the register's default client from TPV_CAJA; it is the
	 * reference that decides whether client pricing applies.
	 */
	private Object savedSeller;
	private Object savedSellerName;
	private Object savedClient;

	/**
	 * Set from a served order in `applyOrder` and cleared by `closeTicket`.
	 */
	String internalNotes;

	private LookupField lineNumber;
	private LookupField lineBoxes;
	DecimalField lineUnits;
	/**
	 * Feeds `lineUnits`. It is connected only by a read-only TPV_CAJA call and disconnected at the
	 * start of `initState`.
	 */
	private ScaleClient scale;

	TextField article;
	private ValueHolder articleName;
	private ValueHolder articleNumbering;
	private ValueHolder articleAvailable;
	private ValueHolder boxSize;
	private TextField lineDescription;
	private ArticleSearch serialSearch;
	private DecimalField linePrice;
	private DecimalField lineDiscount;
	private CheckBox invisibleCheck;

	Integer forTicket;
	Integer forSalesNote;
	/**
	 * `openDrawer` does nothing while `ticketPrinter` is null.
	 */
	String ticketPrinter;
	String albaranPrinter;

	/**
	 * `ticketTable` lists the TICKETSLIN rows of the open ticket. A null TICKET in `ticketRow`
	 * means no ticket has been started yet. `ticketRowDraft` receives the lines added from family
	 * buttons, so the edit fields stay cleared while those lines are stored.
	 */
	CobrosTable ticketTable;
	DataRow ticketRow;
	private DataRow ticketRowDraft;

	/**
	 * Reused for every stored-procedure argument list and cleared before each fill, so only one
	 * such call can be built at a time.
	 */
	private XArray params = new XArray();
	/**
	 * True once TPV_CAJA reports the register session, or after `openSellerSession` creates it;
	 * while it is true, TPV_CAJASPVH is not called again.
	 */
	private boolean exists;
	/**
	 * True while the fields describe a new line to append. False while they edit the selected
	 * table row. `saveState`, `deleteSale` and `prepareSave` branch on it.
	 */
	boolean lineMode;
	/**
	 * Written by `confirmDeleteLine` and read afterwards by `deleteTicketLine` and `deleteSale`.
	 */
	private boolean deleteWhole;
	/**
	 * Taken from the CANONES column of the last TPV_REGISTRAR result. When it is true, the table
	 * is reloaded rather than having a single row added or updated.
	 */
	private boolean canones;
	/**
	 * Article code last loaded into the fields. While the typed code matches it, `validateArticle`
	 * skips reloading, and `registerSale` sends the edited line details.
	 */
	private String lastArticle;

	SaleFocus mode = SaleFocus.CAJA;

	private PopupMenu actionMenu;
	private PopupMenu optionDialog;

	/**
	 * Created on first use and reused afterwards.
	 */
	private SaleTicketDialog cardDialog;
	private SaleNoteDialog notesDialog;
	private CashMovementBinder parkedDialog;
	private CashMovementDialog closedCashDialog;
	private CashCountDialog cashDialog;

	private ToolButton2 parkedButton;
	private ToolButton2 ordersButton;
	private ToolButton2 finishButton;
	private ToolButton2 ticketsButton;
	/**
	 * Sits directly in the content pane when no family buttons exist, and inside `familyTop` of
	 * the split pane when they do.
	 */
	JPanel mainPanel;

	/**
	 * Created on the first non-null family list. `familyScroll` stays null until then, which
	 * `setFamilyEnabled` checks before touching the panels.
	 */
	private JPanel familyTop;
	private JPanel familyEast;
	private ScrollArea familyScroll;
	private ScrollArea familyViewport;
	private SplitPane splitPane;
	private boolean tactile;
	private NumericKeypad tactilePanel;

	/**
	 * Built from ARTANCHURA and ARTALTURA. `resizeWindow` compares the old divider position with
	 * its height.
	 */
	Dimension articleSize;
	/**
	 * One ButtonPanel per family, kept in the same order as the tab options, so a tab index
	 * selects its panel.
	 */
	private ArrayList families = new ArrayList();

	final PosScreen owner;

	/**
	 * The fields are created first because the init methods bind them. `owner.frame` is set before
	 * `initState`, because the register load can reach `resizeWindow` and `storeTicket`, which go
	 * through `owner.frame`. `initTicketTable` must run before `initState`, since `reset` reads
	 * `ticketRow`.
	 */
	PosWindow(final PosScreen owner) {
		super(owner);
		this.owner = owner;

		// The widths of the seller and client code fields come from the session's level limit.
		seller = new LookupField(owner.session.getLevelLimit());
		sellerName = new TextField(40);
		client = new LookupField(owner.session.getLevelLimit());
		clientName = new TextField(40);
		clientNotes = new ValueHolder();
		clientAlbaran = new ValueHolder();
		clientCopiesAlbaran = new ValueHolder();
		clientCopiesInvoice = new ValueHolder();
		clientBlocked = new ValueHolder();
		lineNumber = new LookupField(5);
		lineBoxes = new LookupField(5, false);
		lineUnits = new BarcodeField(owner);
		scale = new ScaleClient(lineUnits);
		article = new TextField(15, true);
		articleName = new ValueHolder();
		articleNumbering = new ValueHolder();
		articleAvailable = new ValueHolder();
		boxSize = new ValueHolder();
		lineDescription = new ArticleField(45, article);
		serialSearch = new ArticleSearch();
		linePrice = new DecimalField(7, 2, false);
		lineDiscount = new DecimalField(4, 2, false);
		invisibleCheck = new CheckBox("Invisible");

		owner.frame = this;
		setFrameIcon(Icons.POINT_OF_SALE);
		setResizable(true);
		setInsertAllowed(true);
		setDeleteAllowed(true);
		// When a fixed register is given through `owner.clientId`, `initState` opens it at once,
		// the window cannot be iconified, and `onOpen` maximizes it.
		if (owner.clientId != null) {
			setIconifiable(false);
		}

		initButtons();
		initBindings();
		initTicketTable();
		initLayout();
		initState();
		owner.refresh();
	}

	/**
	 * All four buttons start disabled and not focusable, so clicking them does not pull focus out
	 * of the entry fields. `setActionsEnabled` and `disableActions` switch them later.
	 */
	private void initButtons() {
		parkedButton = new ToolButton2("Aparcados", Icons.TICKETS, false);
		parkedButton.setFocusable(false);
		parkedButton.setEnabled(false);
		parkedButton.addActionListener(x -> openParkedTickets());
		ordersButton = new ToolButton2(" Pedidos", Icons.ORDERS, false);
		ordersButton.setFocusable(false);
		ordersButton.setEnabled(false);
		// `serveOrders` throws checked exceptions, so the listener catches them and shows them in
		// a dialog.
		ordersButton.addActionListener(x -> {
			try {
				serveOrders();
			} catch (Exception e) {
				showError(e);
			}
		});
		ticketsButton = new ToolButton2("Tickets", Icons.TICKETS, false);
		ticketsButton.setFocusable(false);
		ticketsButton.setEnabled(false);
		ticketsButton.addActionListener(x -> openTickets());
		finishButton = new ToolButton2("Finalizar", Icons.FINISH, false);
		finishButton.setFocusable(false);
		finishButton.setEnabled(false);
		finishButton.addActionListener(x -> finishSale());
		invisibleCheck.setFocusable(false);
	}

	/**
	 * The CAJASPV lookup is keyed by both register fields. The article lookup fills `articleName`
	 * from ARTICULOS. The line validators tie units and boxes together.
	 */
	private void initBindings() {
		total.setEnabled(false);
		total.setObject((Object) Amounts.ZERO);

		DataRow keys = new DataRow();
		keys.bind("ALMACEN", warehouse);
		keys.bind("NUMERO", cashRegister);
		addLookup("ALMACEN,NUMERO", keys, "CAJASPV");
		setLabel(warehouse, "Caja");
		setLabel(cashRegister, "Caja");

		// The sale date comes from the owner and cannot be edited here.
		owner.saleDate.setEnabled(false);

		initSeller();
		initClient();

		DataRow keys2 = new DataRow();
		keys2.bind("CODIGO", article);
		keys2.bind("NOMBRE", articleName);
		addLookup("CODIGO", keys2, "ARTICULOS");
		article.setHandlesEnter(false);
		// The validator returns true without any loading when its argument is false; otherwise the
		// result of `validateArticle` decides.
		article.setValidator((Function<Boolean, Boolean>) x -> (!x || validateArticle()));
		// A description is required only in line mode and only when no article code was typed,
		// which means a free-text line.
		addValidator(lineDescription, () -> {
			if (mode == SaleFocus.LINEAS && article.getObject() == null && lineDescription.getObject() == null) {
				throw new ValidationException("Descripción");
			}
		});
		addValidator(lineUnits, this::refreshBoxes);
		// A change to boxes first recomputes units from the box count, then recomputes boxes from
		// those units.
		addValidator(lineBoxes, () -> { recalcUnits(); refreshBoxes(); });

		// `serialSearch` receives `lineMode` through a lambda, so it reads the current value each
		// time rather than a copy.
		ValueSource lineModeCond = () -> lineMode;
		serialSearch.bind(this, article, articleNumbering, articleAvailable, lineModeCond, warehouse, false, lineUnits, lineBoxes, linePrice);

		setDefault(lineUnits, Amounts.ZERO);
		setDefault(lineBoxes, Integer.valueOf(0));
		setDefault(linePrice, Amounts.ZERO);
		setDefault(lineDiscount, Amounts.ZERO);
	}

	/**
	 * The seller must be filled in only while `mode` is VENDEDOR; in other modes an empty seller
	 * passes.
	 */
	private void initSeller() {
		Dictionaries.bind(this, seller, sellerName, "REPRESENTANTES", "Vendedor");
		addValidator(seller, () -> {
			if (mode == SaleFocus.VENDEDOR && seller.getObject() == null) {
				throw new ValidationException("Vendedor");
			}
		});
	}

	/**
	 * The first lookup fills the client's flags from CLIENTES. The second reads name and notes
	 * from CONTACTOS with TIPO held at "C". The same row is also registered as a CLIENTES lookup
	 * by CODIGO.
	 */
	private void initClient() {
		ConstantValue clientCond = new ConstantValue("C");
		DataRow clientKeys = new DataRow();
		clientKeys.bind("CODIGO", client);
		clientKeys.bind("ALBVALOR", clientAlbaran);
		clientKeys.bind("NCOPIASA", clientCopiesAlbaran);
		clientKeys.bind("NCOPIASF", clientCopiesInvoice);
		clientKeys.bind("BLOQUEADO", clientBlocked);
		addLookup("CODIGO", clientKeys, "CLIENTES", "Cliente");
		clientKeys = new DataRow();
		clientKeys.bind("TIPO", clientCond);
		clientKeys.bind("CODIGO", client);
		clientKeys.bind("NOMBREF", clientName);
		clientKeys.bind("OBSERV", clientNotes);
		addLookup("TIPO,CODIGO", clientKeys, "CONTACTOS", "Cliente");
		addLookup("CODIGO", clientKeys, "CLIENTES");
		// Checked only in VENDEDOR mode. A client with an empty BLOQUEADO value is rejected as a
		// missing Cliente, and a blocked one raises an SQLException. `openCashRegister` sets the
		// flag to false for the default client so that client passes.
		addValidator(client, () -> {
			if (mode != SaleFocus.VENDEDOR) {
				return;
			}
			Boolean blocked = (Boolean) clientBlocked.getObject();
			if (blocked == null) {
				throw new ValidationException("Cliente");
			}
			if (blocked) {
				throw new SQLException("Cliente bloqueado.");
			}
		});
	}

	/**
	 * Builds the TICKETSLIN table keyed by TICKET,LINEA, joined to ARTICULOS as A and to ARTSERTIP
	 * as S. It then creates the two rows bound to, or filled beside, the line fields.
	 */
	private void initTicketTable() {
		ticketTable = new CobrosTable(9, getConnection(), "TICKETSLIN", "TICKET,LINEA", 1, false);
		ticketTable.setVisibleRows(4);
		ticketTable.addColumn("LINEA", " Línea ", 4, "TICKET,LINEA");
		ticketTable.addColumn("ARTICULO", "Artículo", 15);
		ticketTable.addJoin("ARTICULO", "CODIGO", "ARTICULOS A");
		ticketTable.addHiddenColumn("TICKET");
		ticketTable.addHiddenColumn("NOMBRE");
		ticketTable.addHiddenColumn("ARTSERIE");
		ticketTable.addHiddenColumn("A.NOMBRE");
		ticketTable.addHiddenColumn("A.UNICAJA");
		ticketTable.addJoin("A.SERTIP", "CODIGO", "ARTSERTIP S");
		ticketTable.addHiddenColumn("S.NUMERACION");
		ticketTable.addHiddenColumn("S.VENTADISP");
		// An article's own name wins; free-text lines, which have no article, show their stored
		// NOMBRE.
		ticketTable.addComputedColumn("Descripción", 27, (Function<DataRow, Object>) x -> {
			Object articleDescription = x.getValue("A.NOMBRE");
			return (articleDescription == null ? x.getValue("NOMBRE") : articleDescription);
		});
		ticketTable.addHiddenColumn("CANON");
		ticketTable.addHiddenColumn("INVISIBLE");
		// Shows "i" for invisible lines and otherwise the line's CANON value.
		ticketTable.addComputedColumn("T", 1, (Function<DataRow, Object>) x -> x.getBoolean("INVISIBLE") ? "i" : x.getString("CANON"));
		ArticleCodeField.addUnitsColumn(ticketTable, "UNIDADES", " Unidades ", 5, owner.management);
		ticketTable.addHiddenColumn("CAJAS");
		ticketTable.addHiddenColumn("PRECIOINI");
		ticketTable.addHiddenColumn("DESCUENTO");
		ticketTable.addDecimalColumn("PRECIOFIN", "Neto", 7, 2);
		// Line total is UNIDADES × PRECIOFIN; for example 3 × 2.50 gives 7.50.
		ticketTable.addComputedColumn("Total", 8, 2, (Function<DataRow, Object>) x -> x.getDecimal("UNIDADES").multiply(x.getDecimal("PRECIOFIN")));
		// Selecting a row copies it into `ticketRow`, so the bound fields show that line. Setting
		// `lastArticle` stops `validateArticle` from reloading its article and overwriting the
		// stored price. Description is editable only for free-text lines. The window then switches
		// to edit mode.
		ticketTable.onRowSelected(() -> {
			DataRow lineRow = ticketTable.getCurrentRow();
			ticketRow.copyFrom(lineRow);
			String aut = lineRow.getString("ARTICULO");
			String name = lineRow.getString("A.NOMBRE");
			lastArticle = aut;
			articleName.setObject(name);
			lineDescription.setEnabled(aut == null);
			lineDescription.setObject(aut == null ? lineRow.getValue("NOMBRE") : name);
			serialSearch.setEnabled(articleNumbering.getObject() != null);
			serialSearch.setValue(lineRow.getString("ARTICULO"));
			refreshBoxes();
			setLineMode(false);
		});
		ticketTable.onRowActivated(() -> UiUtil.requestFocus(lineUnits));
		ticketTable.build();

		// The rows are created only after `build`, so they carry the table's columns. The bindings
		// make `ticketRow` and the edit fields share values.
		ticketRow = ticketTable.createRow();
		ticketRowDraft = ticketTable.createRow();
		ticketRow.bind("LINEA", lineNumber);
		ticketRow.bind("ARTICULO", article);
		ticketRow.bind("UNIDADES", lineUnits);
		ticketRow.bind("CAJAS", lineBoxes);
		ticketRow.bind("NOMBRE", lineDescription);
		ticketRow.bind("A.NOMBRE", articleName);
		ticketRow.bind("S.NUMERACION", articleNumbering);
		ticketRow.bind("S.VENTADISP", articleAvailable);
		ticketRow.bind("ARTSERIE", serialSearch);
		ticketRow.bind("PRECIOINI", linePrice);
		ticketRow.bind("DESCUENTO", lineDiscount);
		ticketRow.bind("A.UNICAJA", boxSize);
		ticketRow.bind("INVISIBLE", invisibleCheck);
	}

	private void initLayout() {
		mainPanel = new JPanel(new BorderLayout());
		mainPanel.add(buildTopPanel(), BorderLayout.NORTH);
		mainPanel.add(ticketTable, BorderLayout.CENTER);
		mainPanel.add(buildBottomPanel(), BorderLayout.SOUTH);
		getContentPane().add(mainPanel);
	}

	/**
	 * The register fields and the seller/client fields each end with an Enter icon, and the last
	 * field of each row is registered as a submit field.
	 */
	private JComponent buildTopPanel() {
		JLabel totalLabel = new JLabel("   Total:");
		totalLabel.setFont(UiUtil.LARGE_FONT);

		FormPanel form = new FormPanel();
		form.addRow("Caja:", warehouse, cashRegister);
		form.append(Icons.ENTER);
		form.addRow("  Fecha:", owner.saleDate);
		form.append(totalLabel);
		form.append(total);
		form.addIndent(2);
		form.addRow("Vendedor:", seller, sellerName);
		form.addRow("Cliente:", client, clientName);
		form.append(Icons.ENTER);
		form.append(" ");
		setSubmitFields(cashRegister);
		setSubmitFields(client);

		JPanel panel = new JPanel(new BorderLayout());
		panel.setBorder(new PanelBorder());
		panel.add(form, BorderLayout.CENTER);
		panel.add(buildActionPanel(), BorderLayout.EAST);
		return panel;
	}

	private JPanel buildActionPanel() {
		// Spacing is wider when the UI uses wide spacing: 4/4, against 2/0 otherwise.
		int hgap = (UiUtil.isWideSpacing() ? 4 : 2);
		int vgap = (UiUtil.isWideSpacing() ? 4 : 0);
		JPanel panel = new JPanel(new GridLayout(2, 2, hgap, vgap));
		panel.add(parkedButton);
		panel.add(ticketsButton);
		panel.add(ordersButton);
		panel.add(finishButton);
		return panel;
	}

	// Called from the family button panels, hence not private.
	void setActionsEnabled(boolean enabled) {
		parkedButton.setEnabled(!enabled);
		ordersButton.setEnabled(!enabled && orderSerie != null);
		ticketsButton.setEnabled(!enabled);
		finishButton.setEnabled(enabled);
	}

	private void disableActions() {
		parkedButton.setEnabled(false);
		ordersButton.setEnabled(false);
		ticketsButton.setEnabled(false);
		finishButton.setEnabled(false);
	}

	/**
	 * The Enter icon and the submit fields depend on `canChangeSaleTerms`. When price and discount
	 * cannot be edited, the row's submit fields are boxes, serial, description and article.
	 * Otherwise only the discount field is a submit field.
	 */
	private JComponent buildBottomPanel() {
		FormPanel form = new FormPanel();
		form.setBorder(new PanelBorder());
		form.append("Línea:");
		form.append("   ");
		form.append("Unidades: ");
		form.append("   ");
		form.append("Artículo:");
		form.append("   ");
		form.append("Descripción:");
		form.newRow();
		form.append(lineNumber);
		form.addGap();
		form.append(lineUnits);
		form.addGap();
		form.append(article);
		form.addGap();
		form.append(lineDescription);
		form.addIndent(2);
		// Links the article, description, serial, boxes and price fields. A second group without
		// `article` covers the free-text case.
		UiUtil.linkFields(article, lineDescription, serialSearch, lineBoxes, linePrice);
		UiUtil.linkFields(lineDescription, serialSearch, lineBoxes, linePrice);
		form.append(invisibleCheck);
		form.addRow("Serie:", 3, FormPanel.LABEL);
		form.append(serialSearch);
		form.addGap();
		form.append("Cajas:");
		form.append(lineBoxes);
		if (!owner.canChangeSaleTerms()) {
			form.append(Icons.ENTER);
			setSubmitFields(lineBoxes, serialSearch, lineDescription, article);
		}
		form.append("  Precio:");
		form.append(linePrice);
		form.append("  Dto:");
		form.append(lineDiscount);
		form.append("%");
		if (owner.canChangeSaleTerms()) {
			form.append(Icons.ENTER);
			setSubmitFields(lineDiscount);
		}
		return form;
	}

	/**
	 * With a fixed register, it loads that register read-only and goes straight to seller
	 * selection, showing any failure. Otherwise it returns to CAJA and clears register, seller and
	 * client state, disabling everything except the register fields.
	 */
	final void initState() {
		scale.disconnect();
		if (owner.clientId != null) {
			try {
				warehouse.setObject(owner.clientId);
				cashRegister.setObject(owner.seriesId);
				executeCash(true);
				enterSellerMode();
			} catch (AssertionError | Exception e) {
				showError(e);
			}
		} else {
			mode = SaleFocus.CAJA;
			warehouse.setEnabled(true);
			cashRegister.setEnabled(true);
			total.setObject((Object) Amounts.ZERO);
			// The saved seller values are nulled before `reset`, so the restore inside `reset`
			// writes empty values instead of the previous seller.
			savedSeller = (savedSellerName = null);
			seller.setObject((Object) null);
			sellerName.setObject((Object) null);
			client.setObject((Object) null);
			clientName.setObject((Object) null);
			reset();

			for (JComponent component : new JComponent[] { seller, client, ticketTable, lineNumber, article, lineDescription, lineBoxes, lineUnits, serialSearch, linePrice, lineDiscount, invisibleCheck }) {
				component.setEnabled(false);
			}
			disableActions();
			// The customer display, when there is one, is hidden while no register is open.
			if (owner.display != null) {
				owner.display.setVisible(false);
			}
			setFamilyEnabled(false);
		}
	}

	/**
	 * `reset` runs while `mode` is already VENDEDOR, so it focuses the seller field, or the client
	 * field when a seller is kept.
	 */
	private void enterSellerMode() {
		mode = SaleFocus.VENDEDOR;
		seller.setEnabled(true);
		client.setEnabled(true);
		total.setObject((Object) Amounts.ZERO);
		reset();

		for (JComponent component : new JComponent[] { warehouse, cashRegister, ticketTable, lineNumber, article, lineDescription, lineBoxes, lineUnits, serialSearch, linePrice, lineDiscount, invisibleCheck }) {
			component.setEnabled(false);
		}
		disableActions();
		setFamilyEnabled(false);
	}

	/**
	 * Clearing TICKET makes the first registered line start a new ticket. Price and discount are
	 * enabled only when sale terms may be changed; otherwise they are left as they are.
	 */
	final void enterLineMode() {
		mode = SaleFocus.LINEAS;
		total.setObject((Object) Amounts.ZERO);
		ticketRow.set("TICKET", (Object) null);

		for (JComponent component : new JComponent[] { ticketTable, lineNumber, article, serialSearch, lineDescription, lineUnits, lineBoxes, invisibleCheck }) {
			component.setEnabled(true);
		}
		if (owner.canChangeSaleTerms()) {
			linePrice.setEnabled(true);
			lineDiscount.setEnabled(true);
		}
		reset();

		for (JComponent component : new JComponent[] { warehouse, cashRegister, owner.saleDate, seller, client }) {
			component.setEnabled(false);
		}
		// With `false`, the ticket, parked and order buttons become usable and Finalizar stays
		// disabled.
		setActionsEnabled(false);
		setFamilyEnabled(true);
	}

	/**
	 * Does nothing until a family grid has been built.
	 */
	private void setFamilyEnabled(boolean enabled) {
		if (familyScroll != null) {
			setPanelEnabled(familyScroll, enabled);
			setPanelEnabled(familyViewport, enabled);
		}
	}

	/**
	 * Casts the scroll area's viewport view to JPanel and switches each of its direct children.
	 */
	private void setPanelEnabled(ScrollArea scroll, boolean enabled) {
		for (Component component : ((JPanel) scroll.getViewport().getView()).getComponents()) {
			component.setEnabled(enabled);
		}
	}

	/**
	 * After the base save, CAJA moves to seller mode and VENDEDOR to line mode. In LINEAS the
	 * stored line goes into the table: a new line is added and an edited one updated, and a full
	 * reload happens when canones were applied or the add/update returns false. A new line then
	 * clears the fields for the next one; an edit returns focus to the table.
	 */
	@Override
	public void saveState() throws IOException, SQLException {
		super.saveState();
		if (mode == SaleFocus.CAJA) {
			enterSellerMode();
		} else if (mode == SaleFocus.VENDEDOR) {
			enterLineMode();
		} else {
			assert (mode == SaleFocus.LINEAS);
			if (canones || (lineMode ? !ticketTable.addRow(ticketRow) : !ticketTable.updateRow(ticketRow))) {
				ticketTable.reload(ticketRow);
			}
			if (lineMode) {
				reset();
			} else {
				ticketTable.requestTableFocus();
			}
			owner.refreshDisplay();
		}
	}

	/**
	 * Three cases. For the whole ticket, the table and ticket number are cleared. For the last
	 * line in new-line mode, the table is reloaded and the ticket number is dropped once no rows
	 * remain. For a selected line, the window stays in edit mode if rows remain and otherwise
	 * starts over. Each emptied ticket re-reads the register with a non-read-only TPV_CAJA call.
	 */
	@Override
	public void deleteSale() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, SocketException {
		super.deleteSale();
		if (deleteWhole) {
			ticketTable.clear();
			ticketRow.set("TICKET", (Object) null);
			executeCash(false);
			reset();
		} else if (lineMode) {
			ticketTable.reload(ticketRow);
			if (!ticketTable.hasRows()) {
				ticketRow.set("TICKET", (Object) null);
			}
			executeCash(false);
			reset();
		} else {
			ticketTable.reload(ticketRow);
			if (ticketTable.hasRows()) {
				setLineMode(false);
				ticketTable.requestTableFocus();
			} else {
				ticketTable.clearSelection();
				ticketRow.set("TICKET", (Object) null);
				executeCash(false);
				reset();
			}
		}
		owner.refreshDisplay();
	}

	/**
	 * CAJA loads the register read-only, which also connects scale, display and families. VENDEDOR
	 * remembers the seller for later resets, then makes sure the register session exists. LINEAS
	 * inserts a line, passing nulls so `registerSale` reads the fields, or updates the selected
	 * one.
	 */
	@Override
	public void prepareSave() throws SQLException {
		if (mode == SaleFocus.CAJA) {
			openCashRegister(true);
		} else if (mode == SaleFocus.VENDEDOR) {
			savedSeller = seller.getObject();
			savedSellerName = sellerName.getObject();
			openSellerSession();
		} else {
			assert (mode == SaleFocus.LINEAS);
			if (lineMode) {
				registerSale((Integer) null, (BigDecimal) null, (String) null);
			} else {
				updateTicketLine();
			}
		}
	}

	/**
	 * TPV_CAJA takes warehouse, register, date and the read-only flag and returns one row of
	 * register settings. Only read-only calls (from `prepareSave` and a fixed-register
	 * `initState`) connect the scale, show the display and load families. The calls through
	 * `executeCash(false)` only refresh flags, client and series.
	 */
	private void openCashRegister(boolean readOnly) throws SQLException {
		owner.refresh();
		try (bd4.jdbc.ConnectionGuard result = new bd4.jdbc.ConnectionGuard(getConnection())) {
			try (PreparedStatement ps = getConnection().prepareStatement("CALL TPV_CAJA (?,?,?,?)")) {
				int index = 1;
				ps.setObject(index++, warehouse.getObject());
				ps.setObject(index++, cashRegister.getObject());
				ps.setObject(index++, owner.saleDate.getObject());
				ps.setObject(index++, Boolean.valueOf(readOnly));

				ResultSet rs = ps.executeQuery();
				rs.next();
				exists = rs.getBoolean("EXISTE");
				salesSerie = rs.getString("VENSERIE");
				salesSerieName = rs.getString("VS.NOMBRE");
				xSerieEnabled = rs.getBoolean("XVENSERIE");
				orderSerie = rs.getString("PEDSERIE");

				// ARQUEAR turns the sale date into the alert colour.
				updateDateColor(rs.getBoolean("ARQUEAR"));
				parkedButton.setForeground(parkedColor(rs));
				ordersButton.setForeground(ordersColor(rs));
				ticketsButton.setForeground(ticketsColor(rs));

				savedClient = rs.getObject("CLIENTE");
				client.setObject(savedClient);
				clientName.setObject(rs.getObject("C.NOMBRE"));
				clientAlbaran.setObject(rs.getObject("C.ALBVALOR"));
				clientCopiesAlbaran.setObject(rs.getObject("C.NCOPIASA"));
				clientCopiesInvoice.setObject(rs.getObject("C.NCOPIASF"));
				clientNotes.setObject(rs.getObject("C.OBSERV"));
				// The default client comes from the procedure rather than the client lookup, so
				// the blocked flag is set to false for the client validator to accept it.
				clientBlocked.setObject(false);
				tariffClient = rs.getBoolean("TARIFACLI");
				fixedVat = (Integer) rs.getObject("IVAFIJO");
				saveCb = rs.getBoolean("CBGUARDAR");
				cashCollect = rs.getBoolean("CAJASCOB");
				recalculate = rs.getBoolean("RECALCULAR");
				directPrint = rs.getBoolean("PRNDIRECTO");
				openDrawerOnSale = rs.getBoolean("ABRIRCAJON");
				copies = rs.getInt("NUMCOPIAS") + 1;
				// `getObject` with a cast keeps SQL NULL as null, where `getInt` would give 0.
				cardBank = (Integer) rs.getObject("BANTARJETA");
				cardBankName = rs.getString("BT.NOMBRE");
				forTicket = (Integer) rs.getObject("FORTICKET");
				ticketPrinter = rs.getString("FT.IMPRESORA");
				forSalesNote = (Integer) rs.getObject("FORVENALB");
				albaranPrinter = rs.getString("FA.IMPRESORA");

				if (readOnly) {
					scale.connect(rs.getString("BALANZADIR"), rs.getInt("BALANZAPTO"));
					if (rs.getBoolean("VISOR")) {
						showCustomerDisplay(rs);
					}
					loadTactileSettings(rs);
				}
			}
		}
	}

	/**
	 * The date field is disabled, so the disabled text colour is what shows. It uses the alert
	 * colour when `archiving` is true and the look-and-feel inactive colour otherwise, and a
	 * repaint applies the change.
	 */
	private void updateDateColor(boolean archiving) {
		owner.saleDate.setDisabledTextColor(archiving ? UiUtil.ALERT_COLOR : (Color) UIManager.get("TextField.inactiveForeground"));
		owner.saleDate.repaint();
	}

	/**
	 * Blue when APARCADOS is true, black otherwise.
	 */
	private Color parkedColor(ResultSet rs) throws SQLException {
		return (rs.getBoolean("APARCADOS") ? Color.blue : Color.black);
	}

	private Color ordersColor(ResultSet rs) throws SQLException {
		return (rs.getBoolean("PEDIDOS") ? Color.blue : Color.black);
	}

	/**
	 * TRIBERROR takes precedence; TRIBPDTES chooses between blue and black only when there is no
	 * error.
	 */
	private Color ticketsColor(ResultSet rs) throws SQLException {
		if (rs.getBoolean("TRIBERROR")) {
			return UiUtil.ALERT_COLOR;
		}
		return (rs.getBoolean("TRIBPDTES") ? Color.blue : Color.black);
	}

	/**
	 * The geometry is read before `invokeLater`, because the ResultSet is closed once
	 * `openCashRegister` leaves its try blocks.
	 */
	private void showCustomerDisplay(ResultSet rs) throws SQLException {
		int vx = rs.getInt("VISORX");
		int vy = rs.getInt("VISORY");
		int vw = rs.getInt("VISORW");
		int vh = rs.getInt("VISORH");
		EventQueue.invokeLater(() -> owner.showAt(vx, vy, vw, vh));
	}

	/**
	 * FAMILIAS is read from the result immediately for the same reason, then applied later on the
	 * event thread.
	 */
	private void loadTactileSettings(ResultSet rs) throws SQLException {
		tactile = rs.getBoolean("TACTILNUM");
		articleSize = new Dimension(rs.getInt("ARTANCHURA"), rs.getInt("ARTALTURA"));
		XArray families = (XArray) rs.getObject("FAMILIAS");
		EventQueue.invokeLater(() -> setFamilies(families));
	}

	/**
	 * A null list removes the family UI and shows only `mainPanel`, clearing the content pane
	 * first when the owner is active. A non-null list builds the split pane once and reuses it:
	 * `mainPanel` and `familyEast` sit in the top part and the button viewport below.
	 */
	private void setFamilies(XArray families) {
		if (families == null) {
			if (owner.isActive()) {
				getContentPane().removeAll();
				if (familyTop != null) {
					familyTop.removeAll();
				}
			}
			getContentPane().add(mainPanel);
			resizeWindow();
			return;
		}

		if (familyTop == null) {
			familyTop = new JPanel(new BorderLayout());
			familyEast = new JPanel(new BorderLayout());
			familyViewport = new ScrollArea(null);
			familyViewport.setBorder(new PanelBorder());
			familyViewport.setPreferredSize(new Dimension(50, 50));
			familyViewport.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
			splitPane = new SplitPane(true, familyTop, familyViewport);
		}
		getContentPane().removeAll();
		familyTop.removeAll();
		familyTop.add(mainPanel);
		familyTop.add(familyEast, BorderLayout.EAST);
		getContentPane().add(splitPane);
		showFamilyGrid(families);
	}

	/**
	 * The numeric keypad is created once and added only in tactile mode. The tabs and the scroll
	 * area are rebuilt on every call. Selecting index 0 shows the first family, and the buttons
	 * stay disabled until `enterLineMode`.
	 */
	private void showFamilyGrid(XArray families) {
		if (tactile && tactilePanel == null) {
			tactilePanel = new NumericKeypad();
			tactilePanel.setBorder(new PanelBorder());
		}
		ComboBox tabs = buildFamilyTabs(families);
		familyScroll = new ScrollHeaderPane(this, tabs, tabs);
		familyScroll.setBorder(new PanelBorder());
		familyScroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		familyEast.removeAll();
		familyEast.add(familyScroll);
		if (tactile) {
			familyEast.add(tactilePanel, BorderLayout.SOUTH);
		}
		tabs.setSelectedIndex(0);
		setFamilyEnabled(false);
	}

	/**
	 * Element 0 of each family is its tab label, and the whole family goes to its ButtonPanel.
	 * `this.families` is replaced so tab indexes match the new panels. Changing tab swaps the
	 * viewport content and resizes the window.
	 */
	private ComboBox buildFamilyTabs(XArray families) {
		ComboBox tabs = new ComboBox(true);

		tabs.clear();
		tabs.setBorder(new EmptyBorder(5, 5, 5, 5));
		tabs.setToggleMode(true);
		this.families = new ArrayList();
		for (int index = 0; index < families.size(); ++index) {
			XArray family = (XArray) families.get(index);
			tabs.addOption((String) family.get(0));
			this.families.add(new ButtonPanel(owner, family));
		}
		tabs.addChangeListener((ChangeListener) e -> {
			JPanel panel = (JPanel) this.families.get(tabs.getSelectedIndex());
			familyViewport.setViewportView(panel);
			resizeWindow();
		});
		return tabs;
	}

	/**
	 * The divider position is captured before `pack`. When not maximized, the packed size becomes
	 * the minimum, but the window never shrinks: 800×600 before and 700×650 packed gives 800×650.
	 * A divider above the article height (40 against 60, say) is reset to 70 %; otherwise it is
	 * restored.
	 */
	private void resizeWindow() {
		int pos = (splitPane == null ? 0 : splitPane.getDividerLocation());
		if (!owner.frame.isMaximum()) {
			Dimension oldSize = getSize();
			pack();
			Dimension newSize = getSize();
			setMinimumSize(newSize);
			setSize(Math.max(oldSize.width, newSize.width), Math.max(oldSize.height, newSize.height));
		}
		if (splitPane != null) {
			UiUtil.runLater(2, () -> {
				if (pos < owner.frame.articleSize.height) {
					splitPane.setDividerLocation(0.7);
				} else {
					splitPane.setDividerLocation(pos);
				}
			});
		}
	}

	/**
	 * Calls TPV_CAJASPVH at most once per opened register, guarded and then set by `exists`.
	 */
	private void openSellerSession() throws SQLException {
		if (exists) {
			return;
		}
		try (bd4.jdbc.ConnectionGuard result = new bd4.jdbc.ConnectionGuard(getConnection())) {
			try (PreparedStatement ps = getConnection().prepareStatement("CALL TPV_CAJASPVH (?,?,?)")) {
				int index = 1;
				ps.setObject(index++, warehouse.getObject());
				ps.setObject(index++, cashRegister.getObject());
				ps.setObject(index++, owner.saleDate.getObject());
				ps.executeUpdate();
				exists = true;
			}
		}
	}

	// Called from the family button panels, hence not private.
	void storeTicket(BigDecimal units, String articleCode) {
		Integer lineNum = (Integer) owner.frame.lineNumber.getObject();
		try {
			reset();
			runTask(() -> registerSale(lineNum, units, articleCode));
			if (canones || !ticketTable.addRow(owner.frame.ticketRowDraft)) {
				ticketTable.reload(owner.frame.ticketRowDraft);
			}
			owner.refreshDisplay();
		} catch (AssertionError | Exception e) {
			lineNumber.setObject((Object) lineNum);
			lineUnits.setObject((Object) units);
			article.setObject(articleCode);
			Toolkit.getDefaultToolkit().beep();
			showError(e);
		}
	}

	/**
	 * Before a new ticket, the owner is refreshed. Parameters are positional: ticket, warehouse,
	 * register, "A", date, time, seller, client, total, client-pricing flag, then line number,
	 * units and article. A family-button call passes its own values, and the result goes to
	 * `ticketRowDraft` instead of `ticketRow`.
	 */
	private void registerSale(Integer lineNum, BigDecimal units, String articleCode) throws SQLException {
		if (ticketRow.isNull("TICKET")) {
			owner.refresh();
		}
		params.clear();
		params.add(ticketRow.getValue("TICKET"));
		params.add(warehouse.getObject());
		params.add(cashRegister.getObject());
		params.add("A");
		params.add(owner.saleDate.getObject());
		params.add(owner.saleTime);
		params.add(seller.getObject());
		params.add(client.getObject());
		params.add(total.getObject());
		// Same test as in `loadArticle`: client pricing applies with a tariff client or a client
		// other than the register default.
		params.add(Boolean.valueOf(tariffClient || !savedClient.equals(client.getObject())));
		if (articleCode != null) {
			params.add(lineNum);
			params.add(units);
			params.add(articleCode);
		} else {
			String aut = article.getString();
			params.add(lineNumber.getObject());
			params.add(lineUnits.getObject());
			params.add(aut);
			// Line details only go along for free-text lines or an unchanged article
			if (aut == null || ObjectUtil.equal(aut, lastArticle)) {
				params.add(lineDescription.getObject());
				params.add(serialSearch.getObject());
				params.add(lineBoxes.getObject());
				params.add(linePrice.getObject());
				params.add(lineDiscount.getObject());
				params.add(invisibleCheck.getObject());
			}
		}

		Connection conn = getConnection();
		try (bd4.jdbc.ConnectionGuard result = new bd4.jdbc.ConnectionGuard(conn)) {
			try (PreparedStatement ps = conn.prepareStatement("CALL TPV_REGISTRAR (?,?)")) {
				ps.setObject(1, "INSERT");
				ps.setObject(2, params);
				readRegisterResult((articleCode == null ? ticketRow : ticketRowDraft), ps.executeQuery());
			}
		}
	}

	/**
	 * When `ticketRow` still equals the selected row, nothing is sent. The call carries the row's
	 * original LINEA and the number now in the field. It sends no sale time and no pricing flag,
	 * unlike the insert call.
	 */
	private void updateTicketLine() throws SQLException {
		DataRow row = ticketTable.getCurrentRow();
		if (ticketRow.equals(row)) {
			return;
		}
		params.clear();
		params.add(ticketRow.getValue("TICKET"));
		params.add(warehouse.getObject());
		params.add(cashRegister.getObject());
		params.add("A");
		params.add(owner.saleDate.getObject());
		params.add(seller.getObject());
		params.add(client.getObject());
		params.add(total.getObject());
		params.add(row.getValue("LINEA"));
		params.add(lineNumber.getObject());
		params.add(article.getObject());
		params.add(lineDescription.getObject());
		params.add(serialSearch.getObject());
		params.add(lineUnits.getObject());
		params.add(lineBoxes.getObject());
		params.add(linePrice.getObject());
		params.add(lineDiscount.getObject());
		params.add(invisibleCheck.getObject());

		Connection conn = getConnection();
		try (bd4.jdbc.ConnectionGuard result = new bd4.jdbc.ConnectionGuard(conn)) {
			try (PreparedStatement ps = conn.prepareStatement("CALL TPV_REGISTRAR (?,?)")) {
				ps.setObject(1, "UPDATE");
				ps.setObject(2, params);
				readRegisterResult(ticketRow, ps.executeQuery());
			}
		}
	}

	/**
	 * Reads a single result row, updating `total` and `canones`. It then copies twelve line
	 * columns into `result`, which is either `ticketRow` or the draft row.
	 */
	private void readRegisterResult(DataRow result, ResultSet rs) throws SQLException {
		rs.next();
		total.setObject((Object) rs.getBigDecimal("TOTAL"));
		canones = rs.getBoolean("CANONES");
		// The edited row keeps the ticket number even when another row receives the result
		if (ticketRow != result) {
			ticketRow.set("TICKET", rs.getObject("TICKET"));
		}
		for (String column : new String[] { "TICKET",  "LINEA", "ARTICULO", "ARTSERIE", "A.NOMBRE", "A.UNICAJA", "S.NUMERACION", "NOMBRE", "UNIDADES", "PRECIOINI", "PRECIOFIN", "DESCUENTO" }) {
			result.set(column, rs.getObject(column));
		}
	}

	/**
	 * Returns false on an empty table, and `deleteWhole` is cleared on every call. In new-line
	 * mode only the last line can be deleted. Otherwise the user chooses line, whole ticket or
	 * cancel; a dismissed dialog (null) or Cancelar returns false, and only "Ticket completo" sets
	 * `deleteWhole`.
	 */
	@Override
	public boolean confirmDeleteLine() {
		if (!ticketTable.hasRows()) {
			return false;
		}
		deleteWhole = false;
		if (lineMode) {
			return Dialogs.confirm(this, "Punto de venta", "¿Desea borrar la última línea?", "Sí", "No", Dialogs.QUESTION);
		}
		String lineLabel = "Línea actual";
		String wholeLabel = "Ticket completo";
		String cancelLabel = "Cancelar";
		String[] options = { lineLabel, wholeLabel, cancelLabel };
		String choice = Dialogs.choose(this, getTitle(), "¿Qué desea borrar?", options, Dialogs.QUESTION);
		deleteWhole = wholeLabel.equals(choice);
		return choice != null && !cancelLabel.equals(choice);
	}

	/**
	 * Deleting the whole ticket sends only its number. Deleting one line also sends the header
	 * values and the line in `ticketRow`. The returned LINEA and TOTAL refresh the line number
	 * field and the total.
	 */
	@Override
	public void deleteTicketLine() throws SQLException {
		params.clear();
		params.add(ticketRow.getValue("TICKET"));
		if (!deleteWhole) {
			params.add(warehouse.getObject());
			params.add(cashRegister.getObject());
			params.add("A");
			params.add(owner.saleDate.getObject());
			params.add(seller.getObject());
			params.add(client.getObject());
			params.add(total.getObject());
			params.add(ticketRow.getValue("LINEA"));
		}

		Connection conn = getConnection();
		try (bd4.jdbc.ConnectionGuard result = new bd4.jdbc.ConnectionGuard(conn)) {
			try (PreparedStatement ps = conn.prepareStatement("CALL TPV_REGISTRAR (?,?)")) {
				ps.setObject(1, "DELETE");
				ps.setObject(2, params);
				ResultSet rs = ps.executeQuery();
				rs.next();
				lineNumber.setObject(rs.getObject("LINEA"));
				total.setObject((Object) rs.getBigDecimal("TOTAL"));
			}
		}
	}

	/**
	 * An unchanged code just moves focus on, keeping any edited price. A new code is loaded inside
	 * `runTask`; a failure shows the error and returns false. The code is read again afterwards
	 * because `loadArticle` replaces it with the stored CODIGO. An empty code turns the line into
	 * free text and disables boxes and serial.
	 */
	final boolean validateArticle() {
		String aut = article.getString();
		if (ObjectUtil.equal(aut, lastArticle)) {
			article.transferFocus();
			return true;
		}
		if (aut != null) {
			try {
				runTask(() -> loadArticle(article.getString()));
			} catch (AssertionError | Exception e) {
				showError(e);
				return false;
			}
		}
		aut = article.getString();
		lineDescription.setEnabled(aut == null);
		serialSearch.setValue((Object) null);
		if (aut == null) {
			lineBoxes.setEnabled(false);
			serialSearch.setEnabled(false);
			articleNumbering.setObject(null);
		} else {
			lineDescription.setObject(articleName.getObject());
			serialSearch.setEnabled((articleNumbering.getObject() == null ? false : true));
			BigDecimal units = lineUnits.getDecimal();
			// Empty or zero units become 1 once an article is chosen.
			if (units == null || units.signum() == 0) {
				lineUnits.setObject((Object) Amounts.ONE);
			}
		}
		refreshBoxes();
		lastArticle = aut;
		article.transferFocus();
		return true;
	}

	/**
	 * CBARTICULO gets the code, 'TPV', and either the pair ("C", client) or two nulls. An empty
	 * result raises an SQLException naming the code. With default pricing, or when PREFIJOSPV is
	 * set, PVENTAIVA is used as is and the discount is left alone. Otherwise PRECIO is raised by
	 * the VAT rate to 2 decimals and the returned discount is taken.
	 */
	private void loadArticle(String articleCode) throws SQLException {
		try (PreparedStatement ps = getConnection().prepareStatement("CALL CBARTICULO (?,'TPV',?,?)")) {
			int index = 1;
			ps.setObject(index++, articleCode);
			if (tariffClient || !savedClient.equals(client.getObject())) {
				ps.setObject(index++, "C");
				ps.setObject(index++, client.getObject());
			} else {
				ps.setObject(index++, (Object) null);
				ps.setObject(index++, (Object) null);
			}
			ResultSet rs = ps.executeQuery();
			if (!rs.next()) {
				throw new SQLException("No se ha encontrado el artículo '" + articleCode + "'.");
			}
			String code = rs.getString("CODIGO");
			article.setObject(code);
			articleName.setObject(rs.getObject("NOMBRE"));
			articleNumbering.setObject(rs.getObject("NUMERACION"));
			articleAvailable.setObject(rs.getObject("VENTADISP"));
			boxSize.setObject(rs.getBigDecimal("UNICAJA"));
			if (!tariffClient && savedClient.equals(client.getObject()) || rs.getBoolean("PREFIJOSPV")) {
				linePrice.setObject(rs.getObject("PVENTAIVA"));
			} else {
				BigDecimal unitPrice = rs.getBigDecimal("PRECIO");
				Integer vatType = (Integer) rs.getObject("TIPOIVA");
				if (vatType != null) {
					// `fixedVat` replaces the article's VAT type only when the article has one;
					// without a type, PRECIO is used unchanged.
					if (fixedVat != null) {
						vatType = fixedVat;
					}
					unitPrice = AmountMath.applyVatRate(unitPrice, owner.session.getIvaParams().getIvaType(vatType.intValue()).getRate(), 2);
				}
				linePrice.setObject((Object) unitPrice);
				lineDiscount.setObject(rs.getObject("DESCUENTO"));
			}
		}
	}

	/**
	 * True when an article code and a box size are both present, whatever the size.
	 */
	private boolean hasArticleAndPrice() {
		String aut = article.getString();
		BigDecimal price = (BigDecimal) boxSize.getObject();
		return aut != null && price != null;
	}

	/**
	 * Like `hasArticleAndPrice`, but it also needs a box size above zero, so `recalcUnits` never
	 * multiplies by zero or a negative size.
	 */
	private boolean hasPositiveUnits() {
		String aut = article.getString();
		BigDecimal price = (BigDecimal) boxSize.getObject();
		return aut != null && price != null && price.signum() > 0;
	}

	/**
	 * Passes units, box size and the current box count to BoxCalculator and returns its count.
	 */
	private int computeBoxes() {
		return BoxCalculator.computeBoxes(lineUnits.getDecimal(), (BigDecimal) boxSize.getObject(), (Integer) lineBoxes.getObject());
	}

	/**
	 * Boxes are editable and recomputed only for an article with a box size; free-text lines and
	 * articles without a size show 0, disabled.
	 */
	private void refreshBoxes() {
		if (hasArticleAndPrice()) {
			lineBoxes.setEnabled(true);
			lineBoxes.setObject((Object) Integer.valueOf(computeBoxes()));
		} else {
			lineBoxes.setEnabled(false);
			lineBoxes.setObject((Object) Integer.valueOf(0));
		}
	}

	/**
	 * An empty box count is normalised to 0. When the entered count differs from the computed one
	 * and is not 0, units become boxes × box size: 3 boxes of 12 give 36 units. Zero boxes leave
	 * units untouched.
	 */
	private void recalcUnits() {
		if (hasPositiveUnits()) {
			int units = computeBoxes();
			Integer boxes = (Integer) lineBoxes.getObject();
			if (boxes == null) {
				lineBoxes.setObject((Object) (boxes = Integer.valueOf(0)));
			}
			if (units != boxes.intValue() && boxes.intValue() != 0) {
				BigDecimal uni = (BigDecimal) boxSize.getObject();
				BigDecimal magnitude = BigDecimal.valueOf(boxes.intValue());
				lineUnits.setObject((Object) magnitude.multiply(uni));
			}
		}
	}

	/**
	 * Clearing `lastArticle` forces the next article to load. The seller is restored only between
	 * tickets, so the seller chosen for an open ticket stays. In LINEAS the fields get ready for a
	 * new line, with focus on units; in the other modes focus goes to the register, the seller, or
	 * the client once a seller is set.
	 */
	@Override
	public void reset() {
		lastArticle = null;
		if (ticketRow.isNull("TICKET")) {
			seller.setObject(savedSeller);
			sellerName.setObject(savedSellerName);
		}
		ValueSource[] fields = new ValueSource[] { lineNumber, article, articleName, articleNumbering, lineDescription, serialSearch };
		for (ValueSource field : fields) {
			field.setObject(null);
		}
		lineBoxes.setObject((Object) Integer.valueOf(0));
		lineUnits.setObject((Object) Amounts.ZERO);
		linePrice.setObject((Object) Amounts.ZERO);
		lineDiscount.setObject((Object) Amounts.ZERO);
		invisibleCheck.setSelected(false);
		if (mode == SaleFocus.LINEAS) {
			setLineMode(true);
			ticketTable.clearSelection();
			lineDescription.setEnabled(true);
			serialSearch.setEnabled(false);
			lineBoxes.setEnabled(false);
			UiUtil.focusLater(2, lineUnits);
		} else {
			setLineMode(false);
			if (mode == SaleFocus.CAJA) {
				UiUtil.requestFocus(warehouse);
			} else {
				assert (mode == SaleFocus.VENDEDOR);
				UiUtil.requestFocus((seller.getObject() == null ? seller : client));
			}
		}
	}

	/**
	 * New-line mode adds "++" to the title and shows "Nuevo registro" in the status bar; edit mode
	 * clears both.
	 */
	final void setLineMode(boolean lines) {
		lineMode = lines;
		setTitle(lines ? "Punto de venta   ++" : "Punto de venta");
		getStatusBar().messageLabel.setText(lines ? "Nuevo registro" : "");
	}

	@Override
	public boolean allowsNewSale() {
		return true;
	}

	/**
	 * Only available in LINEAS, with the menu built once. Items are enabled when the owner's input
	 * is not enabled, and "Recalcular cánones" works the other way. "Mantenimiento de clientes"
	 * and "Abrir cajón portamonedas" are never disabled. The first three items are chosen by the
	 * keys T, A and N, the rest by their labels.
	 */
	@Override
	public void showMenu() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, SocketException {
		if (mode != SaleFocus.LINEAS) {
			return;
		}
		if (actionMenu == null) {
			actionMenu = new PopupMenu(getContext(), "Punto de venta");
			actionMenu.addItem("Consultar tickets", "T");
			actionMenu.addItem("Consultar tickets aparcados", "A");
			actionMenu.addItem("Consultar notas pendientes", "N");
			actionMenu.addItem("Cobro de notas pendientes");
			actionMenu.addItem("Cobros y pagos varios");
			actionMenu.addItem("Cobros de facturas");
			actionMenu.addItem("Servicio de pedidos");
			actionMenu.addItem("Mantenimiento de clientes");
			actionMenu.addItem("Recalcular cánones");
			actionMenu.addItem("Abrir cajón portamonedas");
			actionMenu.addItem("Arqueo de caja");
		}
		boolean enabled = !owner.isInputEnabled();
		actionMenu.setItemEnabled("T", enabled);
		actionMenu.setItemEnabled("A", enabled);
		actionMenu.setItemEnabled("N", enabled);
		actionMenu.setItemEnabled("Cobro de notas pendientes", enabled);
		actionMenu.setItemEnabled("Cobros y pagos varios", enabled);
		actionMenu.setItemEnabled("Cobros de facturas", enabled && cashCollect);
		actionMenu.setItemEnabled("Servicio de pedidos", enabled);
		actionMenu.setItemEnabled("Recalcular cánones", !enabled);
		actionMenu.setItemEnabled("Arqueo de caja", enabled);
		actionMenu.setLargeButtons(owner.isActive());
		menuAction(actionMenu.choose());
	}

	/**
	 * A null action means the menu was dismissed.
	 */
	private void menuAction(Object action) throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, SocketException {
		if ("T".equals(action)) {
			openTickets();
		} else if ("A".equals(action)) {
			openParkedTickets();
		} else if ("N".equals(action)) {
			openPendingNotes();
		} else if ("Cobro de notas pendientes".equals(action)) {
			getContext().openForm("NotasCobrar", null);
		} else if ("Cobros y pagos varios".equals(action)) {
			openCashCollections();
		} else if ("Cobros de facturas".equals(action)) {
			getContext().openForm("CAJASCOB", null);
		} else if ("Servicio de pedidos".equals(action)) {
			serveOrders();
		} else if ("Mantenimiento de clientes".equals(action)) {
			openClients();
		} else if ("Recalcular cánones".equals(action)) {
			recalculateCanones();
		} else if ("Abrir cajón portamonedas".equals(action)) {
			openDrawer();
		} else if ("Arqueo de caja".equals(action)) {
			openCashCount();
		} else {
			assert (action == null);
		}
	}

	/**
	 * Shows TicketsAparcados filtered to type A, PENDIENTE false, this date, warehouse and
	 * register. An accepted selection opens it in UnTicket.
	 */
	private void openParkedTickets() {
		DataRow filters = new DataRow("PENDIENTE", "TIPO", "FECHA", "ALMACEN", "CAJA", "NUMERO", "CODIGO");
		filters.set("PENDIENTE", Boolean.valueOf(false));
		filters.set("TIPO", "A");
		filters.set("FECHA", owner.saleDate.getObject());
		filters.set("ALMACEN", warehouse.getObject());
		filters.set("CAJA", cashRegister.getObject());

		AppContext2 context = getContext();
		TableDefinition table = context.getTableDefinition("TicketsAparcados");
		table.showFiltered("FECHA", filters, true);
		DataRow key = table.getSelectedRow();
		if (table.isAccepted() && key != null) {
			context.openForm("UnTicket", key);
		}
	}

	/**
	 * Shows TicketsDiaTipo for type T on this date and register, starting from NUMERO set to
	 * `Integer.MAX_VALUE`.
	 */
	private void openTickets() {
		DataRow filters = new DataRow("FECHA", "ALMACEN", "CAJA", "TIPO", "NUMERO", "CODIGO");
		filters.set("FECHA", owner.saleDate.getObject());
		filters.set("ALMACEN", warehouse.getObject());
		filters.set("CAJA", cashRegister.getObject());
		filters.set("TIPO", "T");
		filters.set("NUMERO", Integer.valueOf(Integer.MAX_VALUE));

		AppContext2 context = getContext();
		TableDefinition table = context.getTableDefinition("TicketsDiaTipo");
		table.showFiltered("NUMERO", filters, true);
		DataRow key = table.getSelectedRow();
		if (table.isAccepted() && key != null) {
			context.openForm("UnTicket", key);
		}
	}

	/**
	 * The selected key is copied over the filter row, so UnTicket receives the filter values
	 * together with the key columns.
	 */
	private void openPendingNotes() {
		DataRow filters = new DataRow("PENDIENTE", "TIPO", "ALMACEN", "FECHA", "CAJA", "NUMERO", "CODIGO");
		filters.set("PENDIENTE", Boolean.valueOf(true));
		filters.set("TIPO", "N");
		filters.set("ALMACEN", warehouse.getObject());
		filters.set("FECHA", owner.saleDate.getObject());
		filters.set("CAJA", cashRegister.getObject());

		AppContext2 context = getContext();
		TableDefinition table = context.getTableDefinition("NotasPdtes");
		table.showFiltered("FECHA", filters, true);
		DataRow key = table.getSelectedRow();
		if (table.isAccepted() && key != null) {
			filters.copyFrom(key);
			context.openForm("UnTicket", filters);
		}
	}

	private void openCashCollections() {
		if (closedCashDialog == null) {
			closedCashDialog = new CashMovementDialog(owner);
		}
		closedCashDialog.onOpen();
	}

	/**
	 * Lists the unserved orders of `orderSerie`. The chosen one is served inside `runTask`.
	 */
	private void serveOrders() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, SocketException {
		DataRow filters = new DataRow("SERIE", "SERVIDO", "FPEDIDO", "NUMERO");
		filters.set("SERIE", orderSerie);
		filters.set("SERVIDO", Boolean.valueOf(false));

		TableDefinition table = getContext().getTableDefinition("VenPedidosPdtesSerie");
		table.showFiltered("FPEDIDO", filters, true);
		DataRow key = table.getSelectedRow();
		if (table.isAccepted() && key != null) {
			runTask(() -> serveOrder(key));
		}
	}

	/**
	 * Runs inside `runTask`, so every UI change is posted with `invokeLater`, using values read
	 * before the ResultSet closes. A non-null ERROR shows the reason and stops. Because of the
	 * parameter order, OBSERV ends up in `clientNotes` and TOBSERV in `internalNotes`.
	 */
	private void serveOrder(DataRow key) throws SQLException {
		owner.refresh();
		try (bd4.jdbc.ConnectionGuard result = new bd4.jdbc.ConnectionGuard(getConnection())) {
			try (PreparedStatement ps = getConnection().prepareStatement("CALL TPV_SERVIR_PEDIDO (?,?,?,?,?,?,?,?)")) {
				System.out.println("Sirviendo pedido...");
				int index = 1;
				ps.setObject(index++, warehouse.getObject());
				ps.setObject(index++, cashRegister.getObject());
				ps.setObject(index++, owner.getDate());
				ps.setObject(index++, owner.getTime());
				ps.setObject(index++, seller.getObject());
				ps.setObject(index++, key.getValue("ANYO"));
				ps.setObject(index++, key.getValue("SERIE"));
				ps.setObject(index++, key.getValue("NUMERO"));

				ResultSet rs = ps.executeQuery();
				rs.next();
				String error = rs.getString("ERROR");
				if (error != null) {
					EventQueue.invokeLater(() -> showServeError(key, error));
					return;
				}
				Integer clientCode = (Integer) rs.getObject("CLIENTE");
				String clientLabel = rs.getString("NOMBRE");
				Boolean blocked = (Boolean) rs.getObject("BLOQUEADO");
				Boolean albaranValue = (Boolean) rs.getObject("ALBVALOR");
				Integer copiesAlbaran = (Integer) rs.getObject("NCOPIASA");
				Integer copiesInvoice = (Integer) rs.getObject("NCOPIASF");
				String internalNote = rs.getString("OBSERV");
				Integer ticketNumber = (Integer) rs.getObject("TICKET");
				BigDecimal orderTotal = rs.getBigDecimal("TOTAL");
				String orderNotes = rs.getString("TOBSERV");
				EventQueue.invokeLater(() -> applyOrder(clientCode, clientLabel, blocked, albaranValue, copiesAlbaran, copiesInvoice, internalNote, ticketNumber, orderTotal, orderNotes));
			}
		}
	}

	/**
	 * `enterLineMode` runs first because it clears the total and the ticket number; setting them
	 * afterwards makes the served order the open ticket.
	 */
	private void applyOrder(Integer clientCode, String clientLabel, Boolean blocked, Boolean albaranValue, Integer copiesAlbaran, Integer copiesInvoice, String notes, Integer ticketNumber, BigDecimal orderTotal, String internalNote) {
		owner.frame.enterLineMode();
		owner.frame.client.setObject(clientCode);
		owner.frame.clientName.setObject(clientLabel);
		owner.frame.clientBlocked.setObject(blocked);
		owner.frame.clientAlbaran.setObject(albaranValue);
		owner.frame.clientCopiesAlbaran.setObject(copiesAlbaran);
		owner.frame.clientCopiesInvoice.setObject(copiesInvoice);
		owner.frame.clientNotes.setObject(notes);
		owner.frame.total.setObject((Object) orderTotal);
		owner.frame.ticketRow.set("TICKET", ticketNumber);
		owner.frame.internalNotes = internalNote;
		owner.refreshSaleState();
	}

	/**
	 * Builds the order key as year.serie.number for the message, then opens that order in
	 * VENPEDIDOS.
	 */
	private void showServeError(DataRow key, String error) {
		Integer year = key.getInteger("ANYO");
		String serie = key.getString("SERIE");
		Integer number = key.getInteger("NUMERO");
		Dialogs.showMessage(getContext(), "Error sirviendo pedido", "No se ha podido servir el pedido " + year + "." + serie + "." + number + " debido al siguiente motivo:\n" + error + "\n\nEl motivo se ha registrado en las observaciones internas del pedido.", "Aceptar", Dialogs.ERROR);
		DataRow orderKey = new DataRow("ANYO", "SERIE", "NUMERO");
		orderKey.set("ANYO", year);
		orderKey.set("SERIE", serie);
		orderKey.set("NUMERO", number);
		getContext().openForm("VENPEDIDOS", orderKey);
	}

	private void openClients() {
		DataRow key = new DataRow("CODIGO");
		key.set("CODIGO", client.getObject());
		getContext().openForm("CLIENTES", key);
	}

	/**
	 * After confirmation, sends the ticket header with action CANONES and takes the new total. It
	 * then reloads all rows rather than a single one.
	 */
	private void recalculateCanones() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, SocketException {
		if (!Dialogs.confirm(this, getTitle(), "¿Desea recalcular los cánones del ticket?", "Sí", "No", Dialogs.QUESTION)) {
			return;
		}
		runTask(() -> {
			try (PreparedStatement ps = getConnection().prepareStatement("CALL TPV_REGISTRAR (?,?)")) {
				params.clear();
				params.add(ticketRow.getValue("TICKET"));
				params.add(warehouse.getObject());
				params.add(cashRegister.getObject());
				params.add("A");
				params.add(owner.saleDate.getObject());
				params.add(seller.getObject());
				params.add(client.getObject());
				params.add(total.getObject());
				ps.setObject(1, "CANONES");
				ps.setObject(2, params);
				ResultSet rs = ps.executeQuery();
				rs.next();
				total.setObject((Object) rs.getBigDecimal("TOTAL"));
			}
		});
		ticketTable.reloadAll();
		owner.refreshDisplay();
	}

	/**
	 * Runs on the event thread and only when a ticket printer is configured.
	 */
	final void openDrawer() {
		if (ticketPrinter != null) {
			EventQueue.invokeLater(() -> {
				Printing.preparePrinter(this, ticketPrinter);
				Printing.openDrawer(ticketPrinter);
			});
		}
	}

	/**
	 * Created once, with the session level limit. An accepted count clears the alert colour on the
	 * sale date.
	 */
	private void openCashCount() {
		if (cashDialog == null) {
			int register = owner.session.getLevelLimit();
			cashDialog = new CashCountDialog(owner, register, "Punto de venta");
		}
		cashDialog.onOpen();
		if (cashDialog.isAccepted()) {
			updateDateColor(false);
		}
	}

	/**
	 * Built once. The card option needs `cardBank` and the albarán option needs `salesSerie`. Cash
	 * and card print directly after `resetFields`, and mixed payment opens the dialog. Note and
	 * albarán each open their own dialog. Parking returns true with no dialog, and a dismissed
	 * choice (null) returns false. A true result closes the ticket.
	 */
	private boolean chooseSaleType() {
		String ticketCash = "Ticket directo - efectivo";
		String ticketCard = "Ticket directo - tarjeta";
		String ticketMixed = "Ticket - efectivo / tarjeta";
		String note = "Nota";
		String albaran = "Albarán";
		String park = "Aparcar venta";

		if (optionDialog == null) {
			optionDialog = new CheckoutDialog(owner, "venta");
			optionDialog.addItem(ticketCash);
			optionDialog.addItem(ticketCard);
			optionDialog.addItem(ticketMixed);
			optionDialog.addItem(note);
			optionDialog.addItem(albaran);
			optionDialog.addItem(park);
		}
		optionDialog.setLargeButtons(owner.isActive());
		optionDialog.setItemEnabled(ticketCard, cardBank != null);
		optionDialog.setItemEnabled(albaran, salesSerie != null);

		Object option = optionDialog.choose();
		if (ticketCash.equals(option) || ticketCard.equals(option) || ticketMixed.equals(option)) {
			if (cardDialog == null) {
				cardDialog = new SaleTicketDialog(owner);
			}
			cardDialog.resetFields(ticketCard.equals(option));
			if (ticketCash.equals(option) || ticketCard.equals(option)) {
				cardDialog.printTicket();
			} else {
				if (!ticketMixed.equals(option)) {
					throw new AssertionError();
				}
				cardDialog.onOpen();
			}
			return cardDialog.isAccepted();
		}
		if (note.equals(option)) {
			if (notesDialog == null) {
				notesDialog = new SaleNoteDialog(owner);
			}
			notesDialog.onOpen();
			return notesDialog.isAccepted();
		}
		if (albaran.equals(option)) {
			if (parkedDialog == null) {
				parkedDialog = new CashMovementBinder(owner);
			}
			parkedDialog.onOpen();
			return parkedDialog.isAccepted();
		}
		assert (option == null || park.equals(option));
		return (option != null);
	}

	/**
	 * Runs the TPV_CAJA call through `runTask` and shows any failure, so the caller goes on even
	 * when the refresh fails.
	 */
	private void executeCash(final boolean readOnly) {
		try {
			runTask(() -> openCashRegister(readOnly));
		} catch (AssertionError | Exception e) {
			showError(e);
		}
	}

	/**
	 * Refreshes the register, returns to seller selection and empties the table.
	 */
	private void cancelSale() {
		executeCash(false);
		enterSellerMode();
		ticketTable.clear();
	}

	/**
	 * With rows and a chosen sale type, the ticket is closed. With rows, no selection and no type
	 * chosen, edit mode starts on the last row. Every other case cancels, including an empty
	 * table, where `chooseSaleType` is never called.
	 */
	private void finishSale() {
		if (ticketTable.hasRows() && chooseSaleType()) {
			closeTicket();
		} else if (!ticketTable.hasSelection() && ticketTable.hasRows()) {
			setLineMode(false);
			ticketTable.selectLastRow();
		} else {
			cancelSale();
		}
	}

	/**
	 * The refresh writes `savedClient` back into `client`, which the assertion then checks.
	 * `reset` and the owner refreshes then prepare the next ticket.
	 */
	private void closeTicket() {
		ticketTable.clear();
		total.setObject((Object) Amounts.ZERO);
		ticketRow.set("TICKET", (Object) null);
		internalNotes = null;
		executeCash(false);
		assert (savedClient.equals(client.getObject()));
		reset();
		owner.refreshDisplay();
		owner.refresh();
	}

	/**
	 * In LINEAS, closing acts as Finalizar and keeps the window open. In VENDEDOR, a free register
	 * returns to CAJA and a fixed one stays, and the window stays open either way. In CAJA, with
	 * VeriFactu or TicketBAI, any pending tickets need confirmation, and an error is shown but
	 * closing is allowed; without either, only a free register may close.
	 */
	@Override
	public boolean canClose() {
		if (mode == SaleFocus.LINEAS) {
			finishSale();
			return false;
		}
		if (mode == SaleFocus.VENDEDOR) {
			if (owner.clientId == null) {
				initState();
			}
			return false;
		}
		assert (mode == SaleFocus.CAJA);
		String storedProc;
		String tributoName;
		if (owner.session.getIvaParams().isVeriFactu()) {
			storedProc = "VRFT_RUN";
			tributoName = "VERI*FACTU";
		} else {
			if (!owner.session.getIvaParams().isTicketBai()) {
				return (owner.clientId == null);
			}
			storedProc = "TBAI_TPVRUN";
			tributoName = "TicketBAI";
		}
		try {
			int pending = countPending(storedProc);
			return ((pending == 0) || Dialogs.confirm(this, "Punto de venta", "Hay " + pending + " tickets pendientes de enviar a " + tributoName + ".\n¿Desea cerrar el TPV de todas formas?", "Sí", "No", Dialogs.WARNING));
		} catch (Exception e) {
			showError(e);
			return true;
		}
	}

	/**
	 * The one-element array lets the `runTask` lambda hand back the PENDIENTE count.
	 */
	private int countPending(String storedProc) throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, SocketException {
		int[] holder = new int[1];
		runTask(() -> {
			try (PreparedStatement ps = getConnection().prepareStatement("CALL " + storedProc)) {
				ResultSet rs = ps.executeQuery();
				rs.next();
				holder[0] = rs.getInt("PENDIENTE");
			}
		});
		return holder[0];
	}

	/**
	 * Each mode has its own first field: units, seller or warehouse.
	 */
	@Override
	public JComponent focusTarget() {
		if (mode == SaleFocus.LINEAS) {
			return lineUnits;
		}
		if (mode == SaleFocus.VENDEDOR) {
			return seller;
		}
		if (mode == SaleFocus.CAJA) {
			return warehouse;
		}
		throw new AssertionError();
	}

	/**
	 * Errors from the base open are shown instead of thrown. A fixed register is maximized later
	 * on the event thread.
	 */
	@Override
	public void onOpen() {
		try {
			super.onOpen();
		} catch (Exception e) {
			showError(e);
		}
		if (owner.clientId != null) {
			EventQueue.invokeLater(() -> {
				try {
					setMaximum(true);
				} catch (PropertyVetoException e) {
					showError(e);
				}
			});
		}
	}
}
