/*
 * Edits the lines of a delivery note, for either purchases or sales, as a detail form over the
 * owner's line table. A subclass supplies bindLineFields, initExtras and addExtraLineFields, and
 * buildLineForm runs binding, field set-up, events and extras in that order. Typing an article
 * code drives a search that fills the line. onRowChanged then reads the looked-up values, picks
 * the VAT type from the header's flag and recomputes the line amount. The form reads its
 * DeliveryNoteForm owner's headerForm for tariffs, VAT values and the discount-rules flag, so that
 * header form must exist before buildFields runs.
 */
package app.sales;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.math.BigDecimal;
import java.net.SocketException;
import java.sql.SQLException;

import javax.swing.JComponent;

public abstract class AbstractLinesForm extends FormBase {
	protected TextField lineRef = new LookupField(4);
	protected TextField articleCode = new TextField(15, true);
	protected TextField description = new ArticleField(45, articleCode);
	protected TextField warehouse = new LookupField(3);
	protected ArticleSearch pricing = new ArticleSearch();
	/**
	 * The tax handler is given unitPriceFor, which maps a VAT type number to a value from the
	 * header or, failing that, to the rate in the accounting params.
	 */
	protected TaxTypeBase taxHandler = new TaxTypeBase(this::unitPriceFor);
	protected TextField secondaryField;
	/** The article search list, which a code typed (or read by a scanner) also fills the line from. */
	private LineArticleSearch articleSearch;

	protected TextField orderRef = new LookupField(4);
	protected TextField typeCode2 = new TextField(2);
	protected TextField cashCount = new LookupField(6);
	protected TextField stockField = new LookupField(4);

	protected DecimalField unitsField;
	protected LookupField cajasField;
	protected GridBinder lineCalculator;
	protected DecimalField price, lineAmount;
	protected DecimalField discount1, discount2, discount3;
	protected lib.util.ValueSource discountTotal;
	protected CheckBox extraField;

	protected lib.util.ValueSource providerRef;
	/**
	 * These holders are filled by lookups rather than typed. buildFields binds reference and
	 * netPrice only when reference is not null. pedidoRef keeps the article code that readValues
	 * last accepted.
	 */
	protected lib.util.ValueHolder reference, netPrice, pedidoRef, unitPrice, taxType,
			quantityScaleC, quantityScaleV, unitsPerBox, seriesType,
			stockUnits, stockMin;
	protected ComboBox netField;
	protected TextArea notesField;

	/**
	 * The owning frame fixes the direction, the table names and whether price conditions may be
	 * changed.
	 */
	final DeliveryNoteForm owner;

	protected abstract void bindLineFields(DataRow row);

	protected abstract void initExtras();

	protected AbstractLinesForm(DeliveryNoteForm owner) {
		// Rows are kept in the owner's line table: COMALBLIN for purchases and VENALBLIN for
		// sales.
		super(owner, owner.lineTable, "Líneas");
		this.owner = owner;

		this.unitsField = new ArticleCodeField(6, owner.source);
		this.cajasField = new LookupField(6);
		this.price = new DecimalField(6, false);
		this.lineAmount = new DecimalField(6);

		this.discount1 = new DecimalField(4, 2, false);
		this.discount2 = new DecimalField(4, 2, false);
		this.discount3 = new DecimalField(4, 2, false);
		// discountTotal is derived from the three discount fields. recalculateLine applies it as
		// the one combined percentage.
		this.discountTotal = new DiscountCalculator(this.discount1, this.discount2, this.discount3);

		this.pedidoRef = new lib.util.ValueHolder();
		this.unitPrice = new lib.util.ValueHolder();
		this.taxType = new lib.util.ValueHolder();
		this.quantityScaleC = new lib.util.ValueHolder();
		this.quantityScaleV = new lib.util.ValueHolder();
		this.unitsPerBox = new lib.util.ValueHolder();
		this.seriesType = new lib.util.ValueHolder();
		this.stockUnits = new lib.util.ValueHolder();
		this.stockMin = new lib.util.ValueHolder();

		this.notesField = new TextArea();

		setDetailMode(true);
	}

	protected void buildLineForm() {
		// bindLineFields runs first so the row's columns exist before buildFields checks getRow()
		// for COMISION. initExtras runs last, once every field and listener is in place.
		bindLineFields(getRow());
		buildFields();
		buildEvents();
		initExtras();
	}

	protected void buildFields() {
		lib.util.ValueHolder numeracion = new lib.util.ValueHolder();
		lib.util.ValueHolder ventaDisp = new lib.util.ValueHolder();

		// These are the defaults the article search copies onto the line when a code is found.
		// Each column is bound to the field or holder it fills.
		DataRow immuDefaults = new DataRow();
		immuDefaults.bind("CODIGO", this.articleCode);
		immuDefaults.bind("NOMBRE", this.description);
		immuDefaults.bind("TIPOIVA", this.taxType);
		immuDefaults.bind("ESCALAC", this.quantityScaleC);
		immuDefaults.bind("ESCALAV", this.quantityScaleV);
		immuDefaults.bind("UNICAJA", this.unitsPerBox);
		immuDefaults.bind("PRECIO", this.price);
		immuDefaults.bind("DESCUENTO", this.discountTotal);
		immuDefaults.bind("DTO1", this.discount1);
		immuDefaults.bind("DTO2", this.discount2);
		immuDefaults.bind("DTO3", this.discount3);
		immuDefaults.bind("SERTIP", this.seriesType);
		immuDefaults.bind("NUMERACION", numeracion);
		immuDefaults.bind("VENTADISP", ventaDisp);
		immuDefaults.bind("STOCKUNI", this.stockUnits);
		immuDefaults.bind("STOCKMIN", this.stockMin);
		// The supplier reference and net price are copied only when a subclass has set reference.
		if (this.reference != null) {
			immuDefaults.bind("REFERENCIA", this.reference);
			immuDefaults.bind("NETO", this.netPrice);
		}
		// Commission values are carried only when the line row has a COMISION column. They are set
		// once from the current row, not bound.
		if (getRow().count("COMISION") > 0) {
			immuDefaults.set("COMISION", getRow().getValue("COMISION"));
			immuDefaults.set("COMISIONJ", getRow().getValue("COMISIONJ"));
		}
		addArticleFields(immuDefaults);

		DataRow headerRow = owner.headerForm.getRow();
		// Each of these header columns is optional: when the header row lacks TARIFA, DESCUENTO or
		// TARIFACLI, null is passed to the search for it.
		lib.util.ValueSource tariff = headerRow.count("TARIFA") == 0 ? null : headerRow.getField("TARIFA");
		lib.util.ValueSource discount = headerRow.count("DESCUENTO") == 0 ? null : headerRow.getField("DESCUENTO");
		lib.util.ValueSource clientTariff = headerRow.count("TARIFACLI") == 0 ? null : headerRow.getField("TARIFACLI");
		// The search is kept in articleSearch so the change listener on articleCode can also fill
		// the line from a typed or scanned code.
		setSearch(this.articleCode, this.articleSearch = new LineArticleSearch(this, immuDefaults, owner.prefix,
				owner.headerForm.customer, headerRow.getField("CAMBIO"), this.warehouse,
				tariff, discount, clientTariff));

		DataRow articleRow = new DataRow();
		articleRow.bind("CODIGO", this.articleCode);
		// The article's NOMBRE goes into unitPrice, not into description. readValues copies it
		// into description and treats a null value as an unknown article.
		articleRow.bind("NOMBRE", this.unitPrice);
		articleRow.bind("TIPOIVA", this.taxType);
		articleRow.bind("ESCALAC", this.quantityScaleC);
		articleRow.bind("ESCALAV", this.quantityScaleV);
		articleRow.bind("UNICAJA", this.unitsPerBox);
		articleRow.bind("SERTIP", this.seriesType);
		addArticleFields(articleRow);
		addLookup("CODIGO", articleRow, "ARTICULOS", "Artículo");

		// The series lookup on seriesType fills numeracion and ventaDisp, which bindPricing then
		// passes to the pricing panel.
		DataRow seriesRow = new DataRow();
		seriesRow.bind("CODIGO", this.seriesType);
		seriesRow.bind("NUMERACION", numeracion);
		seriesRow.bind("VENTADISP", ventaDisp);
		addLookup("CODIGO", seriesRow, "ARTSERTIP");
		bindPricing(numeracion, ventaDisp);

		// Links article and provider to TARIFASPRO to fetch the supplier's reference and net
		// price.
		if (this.reference != null) {
			DataRow supplierRow = new DataRow();
			supplierRow.bind("ARTICULO", this.articleCode);
			supplierRow.bind("PROVEEDOR", this.providerRef);
			supplierRow.bind("REFERENCIA", this.reference);
			supplierRow.bind("NETO", this.netPrice);
			addLink("ARTICULO,PROVEEDOR", supplierRow, "TARIFASPRO");
		}

		setSimpleLookup(this.warehouse, "ALMACENES", "Almacén");
		// Boxes, units and price are required and default to zero. The three discounts default to
		// zero but are not required.
		setRequiredDefault(this.cajasField, Integer.valueOf(0), "Cajas");
		setRequiredDefault(this.unitsField, Amounts.ZERO, "Unidades");
		setRequiredDefault(this.price, Amounts.ZERO, "Precio");
		setDefault(this.discount1, Amounts.ZERO);
		setDefault(this.discount2, Amounts.ZERO);
		setDefault(this.discount3, Amounts.ZERO);
		setEmptyValue((lib.util.ValueSource)this.pedidoRef, null);
		keepValue(this.warehouse);
		setRequired(this.warehouse, "Almacén");

		// The order, type, cash count and stock fields are shown but never editable here.
		setFieldEnabled(this.orderRef, false);
		setFieldEnabled(this.typeCode2, false);
		setFieldEnabled(this.cashCount, false);
		setFieldEnabled(this.stockField, false);
		// The line amount is computed, never typed, and shows zero when empty.
		setEmptyValue(this.lineAmount, Amounts.ZERO);
		this.lineAmount.setEnabled(false);
		// Without the option to change conditions, price, the discounts and the extra check box
		// are locked.
		if (!owner.canChangeConditions()) {
			setFieldEnabled(this.price, false);
			setFieldEnabled(this.discount1, false);
			setFieldEnabled(this.discount2, false);
			setFieldEnabled(this.discount3, false);
			if (this.extraField != null)
				setFieldEnabled(this.extraField, false);
		}
	}

	protected void bindPricing(lib.util.ValueHolder numeracion, lib.util.ValueHolder ventaDisp) {
		// Sales pricing is also given the units, boxes and price fields. Purchase pricing gets
		// only price and no ventaDisp.
		if (owner.direction.equals("VENTAS")) {
			this.pricing.bind(this, this.articleCode, numeracion, ventaDisp, this.warehouse,
					false, this.unitsField, this.cajasField, this.price);
		} else {
			// The assertion fails only when assertions are enabled; otherwise any direction other
			// than VENTAS takes the purchase branch.
			assert owner.direction.equals("COMPRAS");
			this.pricing.bindPurchases(this, this.articleCode, numeracion, this.warehouse,
					true, true, this.price);
		}
	}

	protected void buildEvents() {
		// Each input into the code runs clearValues, which sets whether description and
		// secondaryField are editable depending on whether a code is present.
		addInputListener(this.articleCode, this::clearValues);
		// When the code changes to a non-null value, the search fills the line from it. This
		// listener is registered before onRowChanged, which reads the filled holders.
		onChange(this.articleCode, () -> { if (this.articleCode.getObject() != null) this.articleSearch.fill(this.articleCode.getString()); });
		onChange(this.articleCode, this::onRowChanged);
		this.articleCode.setHandlesEnter(false);
		// When v is true, the description joins the focus cycle only if no article code is set,
		// because a coded line takes its description from the article. The validator itself never
		// rejects.
		this.articleCode.setValidator(v -> {
			if (v) {
				if (this.articleCode.getObject() == null) {
					UiUtil.includeInFocus(this.description);
				} else {
					UiUtil.excludeFromFocus(this.description);
				}
			}
			return true;
		});
		// A line needs either an article code or a free description; when both are empty,
		// validation fails on Descripción.
		addValidator(this.description, () -> {
			if (this.articleCode.getObject() == null &&
				this.description.getObject() == null) {
				throw new ValidationException("Descripción");
			}
		});

		this.lineCalculator = new GridBinder(this, owner.source, this.unitsField, this.cajasField, this.unitsPerBox);
		// Units must be non-zero on a coded line and not negative when the line comes from an
		// order. For example, units of -2 with orderRef set fail, while -2 on a free line with no
		// order passes both checks.
		addValidator(this.unitsField, () -> {
			try {
				BigDecimal units = this.unitsField.getDecimal();
				if (this.articleCode.getObject() != null && units.signum() == 0) {
					throw new SQLException("El número de unidades no debe ser cero");
				}
				if (this.orderRef.getObject() != null && units.signum() < 0) {
					throw new SQLException("El número de unidades debe ser " +
						"mayor o igual que cero cuando provienen de un pedido.");
				}
			} catch (Throwable thrown) {
				// The checked SQLException is rethrown unchanged through sneakyThrow, because the
				// validator body cannot declare it.
				throw sneakyThrow(thrown);
			}
		});

		// A row move, or any change to price or to a discount, recomputes the line amount.
		lib.util.Callback recalculate = this::recalculateLine;
		addRowListener(recalculate);
		onChange(this.price, recalculate);
		onChange(this.discount1, recalculate);
		onChange(this.discount2, recalculate);
		onChange(this.discount3, recalculate);
	}

	/**
	 * Builds the Datos tab: line number, code, description and pricing panel, then the quantity
	 * row, the VAT handler and the subclass's extra fields.
	 */
	protected FormPanel buildLinePanel() {
		FormPanel linePanel;

		linePanel = new FormPanel();
		linePanel.setBorder(new PanelBorder());
		linePanel.setColumns(2);
		linePanel.addRow("Artículo:");
		linePanel.addRow("Descripción:");
		linePanel.addRow("Serie:");

		linePanel.newRow();
		linePanel.addRow("Línea:", this.lineRef);
		linePanel.append("");
		linePanel.append(this.articleCode);
		linePanel.append("");
		linePanel.append(this.description);
		linePanel.append("");
		linePanel.append(this.pricing);
		linePanel.addGap(2);

		addQuantityRow(linePanel);
		linePanel.addGap(2);
		linePanel.addRow("IVA:", this.taxHandler, 4);
		addExtraLineFields(linePanel);

		return linePanel;
	}

	protected abstract void addExtraLineFields(FormPanel linePanel);

	/**
	 * Hook with no effect here. createContent calls it with criteria true after the line panel is
	 * built.
	 */
	protected void customizeLinePanel(FormPanel linePanel, boolean criteria) {
		return;
	}

	/** Hook: a subclass adds its own tabs after the data and remarks tabs. */
	protected void customizeTabs(TabbedPane tabs, boolean criteria) {
	}

	/** Hook: whether the lines of the document carry canons. */
	protected boolean isCanonLine() {
		return false;
	}

	protected void addQuantityRow(FormPanel linePanel) {
		linePanel.addRow("Cajas:", this.cajasField, 4);
		linePanel.append(" Unidades:");
		linePanel.append(this.unitsField);
		linePanel.append(" Precio:");
		linePanel.append(this.price);
		linePanel.append(" Dtos:");
		linePanel.append(this.discount1);
		linePanel.append(this.discount2);
		linePanel.append(this.discount3);
		// With no extra field, the row ends in the net amount. Focus then jumps to netField from
		// the last discount, or straight from units when price and discounts are locked. With an
		// extra field, locked conditions send focus from units to secondaryField.
		if (this.extraField == null) {
			if (owner.canChangeConditions()) {
				UiUtil.setNextFocus(this.discount3, this.netField);
			} else {
				UiUtil.setNextFocus(this.unitsField, this.netField);
			}
			linePanel.append(" Neto:");
		} else {
			linePanel.append("");
			linePanel.append(this.extraField);
			if (!owner.canChangeConditions())
				UiUtil.setNextFocus(this.unitsField, this.secondaryField);
		}

		linePanel.append(this.lineAmount);
	}

	/**
	 * The data and notes tabs come first, then any tabs a subclass adds. The line table and the
	 * tabs share a split pane.
	 */
	protected JComponent createContent() {
		FormPanel linePanel = buildLinePanel();
		customizeLinePanel(linePanel, true);

		TabbedPane tabs = new TabbedPane();
		tabs.addTab("Datos", linePanel);
		tabs.addTab("Observaciones", this.notesField);
		customizeTabs(tabs, true);

		SplitPane splitPane = new SplitPane(true, getTable(), tabs);
		splitPane.setResizeWeight(1);
		return splitPane;
	}

	/**
	 * Skips the refresh when the code equals pedidoRef, the code readValues last accepted, so the
	 * same article is not read twice. Otherwise it reads the lookup results, resets the VAT type
	 * and recomputes the amount.
	 */
	protected void onRowChanged() {
		if (lib.util.ObjectUtil.equal(this.articleCode.getObject(), this.pedidoRef.getObject()))
			return;

		readValues();
		refreshPrice();
		recalculateLine();

		// When the supplier net flag exists, a null flag counts as true for the extra check box.
		if (this.netPrice != null) {
			Boolean hasRules = (Boolean)this.netPrice.getObject();
			this.extraField.setObject(hasRules == null ? Boolean.TRUE : hasRules);
		}
	}

	/**
	 * Copies the looked-up name into description and records the accepted code in pedidoRef. A
	 * code whose lookup left unitPrice null is recorded as null, so the next change event reads it
	 * again.
	 */
	protected void readValues() {
		Object articleValue = this.articleCode.getObject();
		BigDecimal upb = (BigDecimal)this.unitsPerBox.getObject();

		if (articleValue != null) {
			Object value = this.unitPrice.getObject();
			if (value != null) {
				this.description.setObject(value);
			} else {
				articleValue = null;
			}
		}

		if (this.secondaryField != null) {
			this.secondaryField.setObject(this.reference.getObject());
		}

		this.pedidoRef.setObject(articleValue);
		// Boxes can be entered only when the article has a units-per-box value; otherwise they are
		// forced to 0.
		setFieldEnabled(this.cajasField, upb != null);
		if (upb == null)
			this.cajasField.setObject(Integer.valueOf(0));
	}

	/**
	 * Runs on raw input. A typed code locks the description and unlocks secondaryField. An empty
	 * code clears secondaryField, pedidoRef and the boxes, so any code typed next is read afresh.
	 */
	protected void clearValues() {
		Object article = this.articleCode.getObject();
		setFieldEnabled(this.description, article == null);
		if (this.secondaryField != null) {
			setFieldEnabled(this.secondaryField, article != null);
		}
		if (article == null) {
			if (this.secondaryField != null)
				this.secondaryField.setObject(null);
			this.pedidoRef.setObject(null);
			setFieldEnabled(this.cajasField, false);
			this.cajasField.setObject(Integer.valueOf(0));
		}
	}

	@Override
	public void newRecord() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, SocketException {
		// readValues runs on the fresh row so that pedidoRef and the boxes field match its empty
		// or defaulted code.
		super.newRecord(); readValues();
		// A new line takes its VAT type as a line read does: a free line the source's, unless the customer pays none.
		refreshPrice();
		// A new line with no code lets the user type a free description.
		setFieldEnabled(this.description, this.articleCode.getObject() == null);
	}

	@Override
	public void afterLoad() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, SocketException {
		super.afterLoad();
		// A loaded line gets its VAT type from the header rules again.
		refreshPrice();
	}

	/**
	 * Chooses the VAT type from the header's flag. Null gives the source's default type; false
	 * clears the type. True gives the article's type, or the default when there is no article or
	 * its lookup failed. For example, with the flag true, a code set and unitPrice null, the
	 * source's type is used.
	 */
	private void refreshPrice() {
		Boolean noEditFields = hasDiscountRules();
		if (noEditFields == null) {
			this.taxHandler.setObject(Integer.valueOf(owner.source.getTaxType()));
		} else if (noEditFields.booleanValue()) {
			boolean b = this.articleCode.getObject() == null || this.unitPrice.getObject() == null;
			Integer v = b ? Integer.valueOf(owner.source.getTaxType()) : (Integer)this.taxType.getObject();
			this.taxHandler.setObject(v);
		} else {
			this.taxHandler.setObject(null);
		}
	}

	/**
	 * v is a 1-based VAT type index into the header's five amount holders, so it must be 1 to 5.
	 * For example, v of 2 reads amounts[1]; when that holds null, the rate for type 2 from the
	 * accounting params is returned instead.
	 */
	private BigDecimal unitPriceFor(int v) {
		BigDecimal price = (BigDecimal)
			owner.headerForm.amounts[v - 1].getObject();
		if (price == null)
			price = owner.sourceTable.getIvaParams().getIvaType(v).getRate();
		return price;
	}

	/**
	 * Returns the header's totalField value as a Boolean. refreshPrice treats null as a third case
	 * of its own.
	 */
	protected Boolean hasDiscountRules() {
		return (Boolean)owner.headerForm.totalField.getObject();
	}

	/**
	 * Computes the line amount from the price and the combined discount, using the article's
	 * purchase or sales scale for the direction. Any other direction raises AssertionError.
	 */
	private void recalculateLine() {
		BigDecimal units = this.price.getDecimal();
		BigDecimal pct = (BigDecimal)this.discountTotal.getObject();

		Integer r;
		if (owner.direction.equals("COMPRAS"))
			r = (Integer)this.quantityScaleC.getObject();
		else if (owner.direction.equals("VENTAS"))
			r = (Integer)this.quantityScaleV.getObject();
		else
			throw new AssertionError();
		this.lineAmount.setObject(computeAmount(units, r, pct));
	}

	/**
	 * A null price or discount returns the price unchanged, which is null when the price is null.
	 * A null scale falls back to the source's default for the direction. The one discount is
	 * passed to AmountMath.applyDiscounts as a one-element array.
	 */
	protected BigDecimal computeAmount(BigDecimal u, Integer d, BigDecimal p) {
		if (u == null || p == null)
			return u;
		if (d == null) {
			if (owner.direction.equals("COMPRAS"))
				d = owner.source.getQuantityScaleC();
			else if (owner.direction.equals("VENTAS"))
				d = owner.source.getQuantityScaleV();
			else
				throw new AssertionError();
		}
		return AmountMath.applyDiscounts(u, d.intValue(), new BigDecimal[] { p });
	}

	/**
	 * Hook with no effect here. buildFields calls it on both the search defaults and the article
	 * lookup row, so a subclass can bind more article columns to each.
	 */
	protected void addArticleFields(DataRow row) {
		return;
	}

	// Rethrows a checked exception from a lambda whose interface does not declare it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased, so the throwable propagates unchanged. The declared
		// RuntimeException return never happens; it only lets callers write throw
		// sneakyThrow(...).
		throw (T) thrown;
	}
}
