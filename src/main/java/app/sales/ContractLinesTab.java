/*
 * Edits contract lines, keyed by contract and line number under the contract panel. Each line
 * holds an article or a free description, with units, price, periodicity, discount and dates.
 * Article search and lookup fill in the name, price and discount, and a select loads the
 * billed-until date. Validators check the line's dates against the contract's dates. Each loaded
 * row also pushes contract totals and state into the contract panel.
 */
package app.sales;

import java.awt.BorderLayout;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.math.BigDecimal;
import java.net.SocketException;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.swing.JComponent;
import javax.swing.JPanel;

import lib.util.ValueSource;
import lib.util.ObjectUtil;
import lib.util.ValueHolder;
import lib.util.XDate;

class ContractLinesTab extends FormBase {

	private TextField lineNumber = new LookupField(4);
	private TextField articleCode = new TextField(15);
	private TextField description = new ArticleField(45, articleCode);
	private DecimalField units;
	private DecimalField price;
	private ComboBox annual;
	private DecimalField discount;
	private DateField startDate;
	private DateField endDate;
	/**
	 * Not bound to the row but filled by the CONTRATOS_FACHASTA select; afterLoad, the end-date
	 * check and the Facturado column read it.
	 */
	private DateField billedUntil;
	/**
	 * Article code whose name was last copied into the description, or null; it is compared with
	 * the current code so the description is rewritten only when the article actually changes.
	 */
	private ValueHolder articleName;
	/**
	 * Receives the article name from both the search and the ARTICULOS lookup, and feeds the
	 * Descripción column.
	 */
	private ValueHolder articleNameLookup;
	private ValueHolder priceFrom;
	private TextArea notes;
	private TextArea internalNotes;

	final ContractForm contract;

	ContractLinesTab(ContractForm parent) {
		super(parent, "CTOSLIN", "Líneas");
		contract = parent;

		units = new ArticleCodeField(6, contract.data);
		price = new DecimalField(6, false);
		annual = new ComboBox();
		discount = new DecimalField(4, 2, false);
		startDate = new DateField();
		endDate = new DateField();
		billedUntil = new DateField();
		articleName = new ValueHolder();
		articleNameLookup = new ValueHolder();
		priceFrom = new ValueHolder();
		notes = new TextArea();
		internalNotes = new TextArea();

		setProcedure("FRM_CTOSLIN");

		// The periodicity combo stores Boolean values in ANUAL: false for monthly, true for
		// annual.
		annual.addOption("Mensual", Boolean.FALSE);
		annual.addOption("Anual", Boolean.TRUE);

		// Order matters: the row columns must exist before initEditors reads CONTRATO, and
		// initColumns runs last because it asks columnOf for holders registered by the lookups and
		// the select in initEditors.
		bindFields(getRow());
		initEditors();
		initEvents();
		initColumns();
	}

	protected void bindFields(DataRow data) {
		data.addColumn("CONTRATO");
		data.bind("ARTICULO", articleCode);
		data.bind("LINEA", lineNumber);
		data.bind("NOMBRE", description);
		data.bind("UNIDADES", units);
		data.bind("PRECIO", price);
		data.bind("ANUAL", annual);
		data.bind("DESCUENTO", discount);
		data.bind("FECHAINI", startDate);
		data.bind("FECHABAJ", endDate);
		data.bind("OBSERV", notes);
		data.bind("OBSINT", internalNotes);
	}

	protected void initEditors() {
		setKeyColumns("CONTRATO,LINEA");
		setMaster(contract.contractPanel);

		{
			// Choosing an article in the search also copies its price and discount into the line,
			// because those fields are bound in this link row.
			DataRow link = new DataRow();
			link.bind("CODIGO", articleCode);
			link.bind("NOMBRE", articleNameLookup);
			link.bind("PRECIO", price);
			link.bind("DESCUENTO", discount);
			priceFrom.setObject(null);
			setSearch(articleCode, new LineArticleSearch(this, link, "C", contract.contractPanel.client, priceFrom));
		}

		{
			// The lookup by code binds only the code and the name, so it refreshes the article
			// name without touching price or discount.
			DataRow link = new DataRow();
			link.bind("CODIGO", articleCode);
			link.bind("NOMBRE", articleNameLookup);
			addLookup("CODIGO", link, "ARTICULOS", "Artículo");
		}

		{
			DataRow link = new DataRow();
			// The select key is this row's CONTRATO field plus the line number, and the selected
			// FACHASTA lands in billedUntil.
			link.set("CODIGO", getRow().getField("CONTRATO"));
			link.bind("LINEA", lineNumber);
			link.bind("FACHASTA", billedUntil);
			addSelect("CODIGO,LINEA", link, "CONTRATOS_FACHASTA", true);
		}

		setDefault(units, Amounts.ZERO, "Unidades");
		setDefault(price, Amounts.ZERO, "Precio");
		setDefault(annual, Boolean.FALSE);
		setDefault(discount, Amounts.ZERO);
		setDefault((ValueSource) articleName, (Object) null);

		if (!contract.canChangeSalesTerms()) {
			setFieldEnabled(price, false);
			setFieldEnabled(annual, false);
			setFieldEnabled(discount, false);
		}
	}

	protected void initEvents() {
		// A line needs either an article code or a free description.
		addValidator(description, new Validator() {
			public void validate() throws ValidationException {
				if (articleCode.getObject() == null && description.getObject() == null) {
					throw new ValidationException("Descripción");
				}
			}
		});

		// Zero units are rejected only for article lines; a free-text line may carry zero units.
		addValidator(units, new Validator() {
			public void validate() throws SQLException {
				if (units.getDecimal().signum() == 0 && articleCode.getObject() != null) {
					throw new SQLException("El número de unidades debe ser distinto de cero.");
				}
			}
		});

		// Registered in this order: clearing the code empties articleName, so onPriceChanged then
		// sees null equal to null and leaves the description alone, while a new code differs from
		// articleName and triggers updateDescription.
		onChange(articleCode, this::onArticleChanged);
		onChange(articleCode, this::onPriceChanged);

		articleCode.setHandlesEnter(false);
		// When run with active true, this moves focus to the description for a free-text line and
		// past it for an article line; it returns true in every case.
		articleCode.setValidator(active -> {
			if (active) {
				if (articleCode.getObject() == null) {
					UiUtil.requestFocus(description);
				} else {
					description.transferFocus();
				}
			}
			return true;
		});

		// An empty start date takes the contract's start date, and an earlier one is rejected, for
		// example 01/02 against a contract starting 01/03.
		addValidator(startDate, new Validator() {
			public void validate() throws SQLException {
				XDate fini1 = (XDate) startDate.getObject();
				XDate fini2 = (XDate) contract.contractPanel.startDate.getObject();
				if (fini1 == null) {
					startDate.setObject((Object) fini2);
				} else {
					if (fini1.compareTo(fini2) < 0) {
						throw new SQLException("La fecha de inicio no puede ser menor que la fecha de inicio del contrato: "+fini2.getDMY());
					}
				}
			}
		});

		contract.addDateValidator(this, startDate);

		// If the contract has an end date, an empty line end date inherits it and a later one
		// fails. The end date must be strictly after the start and not before billed-until: start
		// 01/03 with end 01/03 fails, as does end 30/04 when billed until 31/05.
		addValidator(endDate, new Validator() {
			public void validate() throws SQLException {
				XDate fini1 = (XDate) startDate.getObject();
				XDate fbaj1 = (XDate) endDate.getObject();
				XDate fhas1 = (XDate) billedUntil.getObject();
				XDate fbaj2 = (XDate) contract.contractPanel.endDate.getObject();
				if (fbaj2 != null) {
					if (fbaj1 == null) {
						fbaj1 = fbaj2;
						endDate.setObject((Object) fbaj1);
					} else {
						if (fbaj1.compareTo(fbaj2) > 0) {
							throw new SQLException("La fecha de baja no puede ser mayor que la fecha de baja del contrato: "+fbaj2.getDMY());
						}
					}
				}
				if (fbaj1 != null) {
					if (fbaj1.compareTo(fini1) <= 0) {
						throw new SQLException("La fecha de baja debe ser mayor que la fecha de inicio: "+fini1.getDMY());
					}
					if (fhas1 != null) {
						if (fbaj1.compareTo(fhas1) < 0) {
							throw new SQLException("La fecha de baja no puede ser menor que la fecha de facturado hasta: "+fhas1.getDMY());
						}
					}
				}
			}
		});
	}

	protected void initColumns() {
		CobrosTable table = createTable(9);
		table.addColumn("LINEA", " Línea ", 4, "CONTRATO,LINEA");
		table.addColumn("ARTICULO", "Artículo", 15, "CONTRATO,ARTICULO,LINEA");
		String alias = columnOf(articleNameLookup);
		// Shows the looked-up article name, falling back to the stored NOMBRE for free-text lines.
		table.addComputedColumn("Descripción", 25, row -> {
			Object name = row.getValue(alias);
			return name == null ? row.getValue("NOMBRE") : name;
		});
		ArticleCodeField.addUnitsColumn(table, "UNIDADES", " Unidades ", 6, contract.data);
		table.addColumn("FECHABAJ", "Baja");
		table.addColumn(columnOf(billedUntil), "Facturado");
	}

	/**
	 * The description is editable only for free-text lines; clearing the code also forgets
	 * articleName, so a later article rewrites the description.
	 */
	protected void onArticleChanged() {
		Object code = articleCode.getObject();
		setFieldEnabled(description, code == null);
		if (code == null) {
			articleName.setObject(null);
		}
	}

	protected void onPriceChanged() {
		if (!ObjectUtil.equal(articleCode.getObject(), articleName.getObject())) {
			updateDescription();
		}
	}

	// Copies the article name into the description and remembers the article it came from.
	private void updateDescription() {
		Object code = articleCode.getObject();
		if (code != null) {
			Object name = articleNameLookup.getObject();
			if (name != null) {
				description.setObject(name);
			} else {
				// With no name from the lookup, articleName is reset to null so that a later
				// change tries again.
				code = null;
			}
		}
		articleName.setObject(code);
	}

	@Override
	public void newRecord() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, SocketException {
		// afterLoad disables the start date on billed lines, so a new record turns it back on.
		super.newRecord();
		startDate.setEnabled(true);
	}

	final JComponent buildPanel() {
		TabbedPane tabs1 = new TabbedPane();
		tabs1.addTab("Albaranes", contract.representativesPanel.getTable());
		TabbedPane tabs2 = new TabbedPane();
		tabs2.addTab("Precios anteriores", contract.extraPanel.getTable());

		JPanel panel = new JPanel(new BorderLayout());
		panel.add(tabs1, BorderLayout.CENTER);
		panel.add(tabs2, BorderLayout.EAST);

		TabbedPane tabs = new TabbedPane();
		tabs.addTab("Datos", buildForm());
		tabs.addTab("Observaciones", notes);
		tabs.addTab("Observ. internas", internalNotes);
		tabs.addTab("Facturación", panel);
		setFieldEnabled(tabs, true);

		SplitPane splitPane = new SplitPane(true, getTable(), tabs);
		splitPane.setResizeWeight(1);
		return splitPane;
	}

	protected FormPanel buildForm() {
		FormPanel form = new FormPanel();
		form.setBorder(new PanelBorder());
		form.setColumns(2);
		form.append("Artículo:");
		form.append("Descripción:");
		form.addSeparator();
		form.addRow("Línea:", lineNumber);
		form.append("");
		form.addRow(articleCode);
		form.append("");
		form.addRow(description);
		form.addGap(2);
		form.addRow("Unidades:", units, 4);
		form.addRow(" Precio:", price);
		form.append(annual);
		form.addRow(" Descuento:", discount);
		form.append("%");
		form.addGap(2);
		form.addRow("Inicio:", startDate, 4);
		form.addRow(" Fecha baja:", endDate);
		form.append(Icons.SEPARATOR);
		form.addRow(" Facturado hasta:", billedUntil);

		contract.registerFields(new JComponent[] { endDate });

		return form;
	}

	@Override
	protected void loadRow(ResultSet rset, String login) throws EOFException, FileNotFoundException, InterruptedIOException, SocketException, SQLException {
		// The result set also carries the contract's TOTAL, FINALIZADO and FACHASTA, which go into
		// the contract panel; FINALIZADO is written to its original row as well, and getBoolean
		// gives false for SQL NULL.
		super.loadRow(rset, login);
		BigDecimal importe = rset.getBigDecimal("TOTAL");
		Boolean finalizado = (Boolean) rset.getBoolean("FINALIZADO");
		XDate fachasta = (XDate) rset.getObject("FACHASTA");
		contract.contractPanel.annualTotal.setObject(importe);
		contract.contractPanel.finalized.setObject(finalizado);
		contract.contractPanel.getOriginalRow().set("FINALIZADO", finalizado);
		contract.contractPanel.billedUntil.setObject((Object) fachasta);
	}

	@Override
	public void afterLoad() {
		// Sets articleName from the loaded code and enables the description only when there is no
		// article; a line already billed has its start date locked.
		updateDescription();
		setFieldEnabled(description, articleCode.getObject() == null);
		if (billedUntil.getObject() != null) {
			startDate.setEnabled(false);
		}
	}

	@Override
	public void beforeSave() throws SQLException, EOFException, FileNotFoundException, InterruptedIOException, SocketException {
		markChanged(true);
		super.beforeSave();
	}

}
