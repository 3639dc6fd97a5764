/*
 * Edits the line items of a budget: each line binds an article, description, units, boxes, price,
 * three discounts, tax type, an invisible flag and two notes. The constructor creates the widgets
 * and, when initialize is true, runs initialize, which registers columns, sets up fields,
 * listeners and the summary grid in that order; with false nothing is bound until initialize is
 * called. Article changes go through onArticleCleared and onArticleEdited into updateTaxRate and
 * refreshTotals, which reconcile articleField with the looked-up values held in the ValueHolder
 * fields. A popup menu copies lines from another budget, recalculates canons or shows recent
 * sales.
 */
package app.sales;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.math.BigDecimal;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.function.Function;

import javax.swing.JComponent;

import lib.util.ObjectUtil;
import lib.util.ValueHolder;
import lib.util.ValueSource;
import lib.util.XArray;

@SuppressWarnings("serial")
public class BudgetLineForm extends FormBase
{
	protected BudgetLineForm(BudgetForm2 gx, boolean initialize)
	{
		super(gx,"PRESUPLIN","L\u00edneas");
		this.document = gx;

		this.lineField = new LookupField(4);
		this.articleField = new TextField(15);
		this.descriptionField = new ArticleField(45,articleField);
		// The tax field is given getTariffPrice as its way to get a rate for a tariff number.
		this.taxRateField = new TaxTypeBase(this::getTariffPrice);
		this.unitsField = new ArticleCodeField(6,gx.settings);
		this.boxesField = new LookupField(6,false);
		this.priceField = new DecimalField(6,false);
		this.discount1Field = new DecimalField(4,2,false);
		this.discount2Field = new DecimalField(4,2,false);
		this.discount3Field = new DecimalField(4,2,false);
		// discountGroup is built from the three discount fields and is bound to DESCUENTO in both
		// the line row and the article search row.
		this.discountGroup = new DiscountCalculator(discount1Field,discount2Field,discount3Field);
		this.articleValue = new ValueHolder();
		this.descriptionValue = new ValueHolder();
		this.taxRateValue = new ValueHolder();
		this.unitBoxValue = new ValueHolder();
		this.invisibleFlag = new CheckBox("Invisible");
		this.observationsField = new TextArea();
		this.internalNotesField = new TextArea();
		setMenuEnabled(true);
		setProcedure("FRM_PRESUPLIN");

		if (initialize) initialize();
	}

	protected void initialize()
	{
		registerColumns(getRow());
		setupDetailFields();
		setupListeners();
		setupSummaryColumns();
	}

	protected void registerColumns(DataRow row)
	{
		row.addColumn("ANYO");
		row.addColumn("SERIE");
		row.addColumn("NUMERO");
		row.bind("ARTICULO",articleField);
		row.bind("LINEA",lineField);
		row.bind("NOMBRE",descriptionField);
		row.bind("UNIDADES",unitsField);
		row.bind("CAJAS",boxesField);
		row.bind("PRECIO",priceField);
		row.bind("DESCUENTO",discountGroup);
		row.bind("DTO1",discount1Field);
		row.bind("DTO2",discount2Field);
		row.bind("DTO3",discount3Field);
		row.bind("TIPOIVA",taxRateField);
		// CANON has no widget; the grid's T column reads it.
		row.addColumn("CANON");
		row.bind("INVISIBLE",invisibleFlag);
		row.bind("OBSERV",observationsField);
		row.bind("OBSINT",internalNotesField);
	}

	protected void setupDetailFields()
	{
		setNumberedKey("ANYO,SERIE,NUMERO,LINEA");
		setMaster(document.mainPanel);

		/*
		 * Article search
		 */

		DataRow row = new DataRow();
		row.bind("CODIGO",articleField);
		row.bind("NOMBRE",descriptionValue);
		row.bind("TIPOIVA",taxRateValue);
		row.bind("UNICAJA",unitBoxValue);
		row.bind("PRECIO",priceField);
		row.bind("DESCUENTO",discountGroup);
		row.bind("DTO1",discount1Field);
		row.bind("DTO2",discount2Field);
		row.bind("DTO3",discount3Field);

		DataRow budget = document.mainPanel.getRow();

		// Besides the search row, the search receives the header customer and the budget's CAMBIO,
		// TARIFA, DESCUENTO and TARIFACLI fields; one parameter is passed as null.
		setSearch(articleField,new LineArticleSearch(this,row,"C",
			document.mainPanel.customer,budget.getField("CAMBIO"),null,
			budget.getField("TARIFA"),budget.getField("DESCUENTO"),budget.getField("TARIFACLI")));

		// The plain lookup row binds only CODIGO, NOMBRE, TIPOIVA and UNICAJA; unlike the search
		// row it leaves the price and discount fields unbound.
		DataRow row2 = new DataRow();
		row2.bind("CODIGO",articleField);
		row2.bind("NOMBRE",descriptionValue);
		row2.bind("TIPOIVA",taxRateValue);
		row2.bind("UNICAJA",unitBoxValue);
		addLookup("CODIGO",row2,"ARTICULOS","Art\u00edculo");

		/*
		 * Other fields
		 */

		setDefault(unitsField,Amounts.ZERO,"Unidades");
		setDefault(priceField,Amounts.ZERO,"Precio");
		setDefault(discount1Field,Amounts.ZERO);
		setDefault(discount2Field,Amounts.ZERO);
		setDefault(discount3Field,Amounts.ZERO);

		/*
		 * State
		 */

		setDefault((ValueSource)articleValue,(Object)null);

        // When pricing is disabled the price and discount fields are locked; buildFormPanel adds
        // the restricted icon under the same check.
        if (!document.pricingEnabled())
        {
    		setFieldEnabled(priceField,false);
    		setFieldEnabled(discount1Field,false);
    		setFieldEnabled(discount2Field,false);
    		setFieldEnabled(discount3Field,false);
        }
	}

	protected void setupListeners()
	{
		/*
		 * When the number of units or the number of boxes change, update the other field.
		 */

		new GridBinder(this,document.settings,unitsField,boxesField,unitBoxValue);

		/*
		 * Description and quantity
		 */

		addValidator(descriptionField,() ->
		{
			// A line needs an article or a free-text description; it is rejected only when both
			// are null.
			if (articleField.getObject() == null && descriptionField.getObject() == null) throw new ValidationException("Descripci\u00f3n");
		});

		addValidator(unitsField,() ->
		{
			try
			{
				// Zero units are rejected only on article lines; a description-only line may have
				// zero. SQLException is checked, so it leaves the lambda through rethrow.
				if (unitsField.getDecimal().signum() == 0 && articleField.getObject() != null) throw new SQLException("El n\u00famero de unidades debe ser distinto de cero");
			}
			catch (Throwable undeclared)
			{
				throw rethrow(undeclared);
			}
		});

		/*
		 * Article
		 */

		onChange(articleField,this::onArticleCleared);
		onChange(articleField,this::onArticleEdited);

		articleField.setHandlesEnter(false);

		// After a checked entry, focus goes to the description when no article is set and past it
		// otherwise; returning true accepts the value in every case.
		articleField.setValidator((Function<Boolean,Boolean>)checked ->
		{
			if (checked)
			{
				if (articleField.getObject() == null) UiUtil.requestFocus(descriptionField);
				else descriptionField.transferFocus();
			}
			return true;
				
		});
	}

	protected void setupSummaryColumns()
	{
		// Table fields

		CobrosTable p = createTable(9);
		p.addColumn("LINEA"," L\u00ednea ",4,"ANYO,SERIE,NUMERO,LINEA");
		p.addColumn("ARTICULO","Art\u00edculo",15,"ANYO,SERIE,NUMERO,ARTICULO,LINEA");

		// columnOf gives the row column behind descriptionValue; when that value is null the cell
		// falls back to the stored NOMBRE.
		String description = columnOf(descriptionValue);
		p.addComputedColumn("Descripci\u00f3n",30,row ->
		{
			Object object = row.getValue(description);
			return (object == null) ? row.getValue("NOMBRE") : object;
		});

		// T shows CANON for visible lines and the letter i for invisible ones.
		p.addComputedColumn("T",1,row -> ((!row.getBoolean("INVISIBLE") ? row.getString("CANON") : "i")));

		ArticleCodeField.addUnitsColumn(p,"UNIDADES"," Unidades ",6,document.settings);
		// Neto is the price with DESCUENTO applied; Total applies the same discount to units and
		// price together.
		p.addComputedColumn("Neto",8,2,row -> AmountMath.applyDiscountRate(row.getDecimal("PRECIO"),row.getDecimal("DESCUENTO")));

		p.addComputedColumn("Total",9,2,row -> AmountMath.applyDiscount(row.getDecimal("UNIDADES"),row.getDecimal("PRECIO"),row.getDecimal("DESCUENTO")));
	}

	protected void onArticleCleared()
	{
		// Clearing the article makes the description editable, forgets articleValue and locks the
		// boxes field at 0.
		Object article = articleField.getObject();
		setFieldEnabled(descriptionField,article == null);
		if (article == null)
		{
			articleValue.setObject(null);
			setFieldEnabled(boxesField,false);
			boxesField.setObject((Object)Integer.valueOf(0));
		}
	}

	protected void onArticleEdited()
	{
		// Comparing with articleValue, the last article accepted by refreshTotals, means
		// re-entering the same code leaves tax rate and description untouched.
		if (!ObjectUtil.equal(articleField.getObject(),articleValue.getObject()))
		{
			updateTaxRate();
			refreshTotals();
		}
	}

	protected void refreshTotals()
	{
		// The article is accepted only if the lookup gave a description: then that text goes into
		// descriptionField and the code into articleValue, otherwise articleValue becomes null.
		// Boxes are editable only when UNICAJA gave a value, else forced to 0. Example: a code
		// found with NOMBRE set and UNICAJA 12 fills the description and enables boxes; a code
		// with no NOMBRE leaves articleValue null.
		Object article = articleField.getObject();
		BigDecimal unitBox = (BigDecimal)unitBoxValue.getObject();

		if (article != null)
		{
			Object description = descriptionValue.getObject();
			if (description != null)
			{
				descriptionField.setObject(description);
			}
			else
			{
				article = null;
			}
		}
		articleValue.setObject(article);

		setFieldEnabled(boxesField,unitBox != null);
		if (unitBox == null) boxesField.setObject((Object)Integer.valueOf(0));
	}	

	@Override
	public void refresh() throws ValidationException,EOFException,FileNotFoundException,InterruptedIOException,SocketException
	{
		super.refresh();
		// After the base refresh the tax rate is recomputed against the header's current vat flag.
		updateTaxRate();
	}

	private void updateTaxRate()
	{
		// A null or true header vat flag means tax applies: a generic line (no article or no
		// looked-up description) takes the settings' default tax type, others take TIPOIVA from
		// the lookup. A false flag clears the tax type.
		Boolean poTax = (Boolean)document.mainPanel.vat.getObject();
		if (poTax == null || poTax.booleanValue())
		{
			boolean generic = (articleField.getObject() == null || descriptionValue.getObject() == null);
			Integer rate = generic? Integer.valueOf(document.settings.getTaxType())
				: (Integer)taxRateValue.getObject();
			taxRateField.setObject(rate);
		}
		else
		{
			taxRateField.setObject((Integer)null);
		}
	}

	private BigDecimal getTariffPrice(int tariff)
	{
		// tariff is 1-based, so tariff 1 reads vatRates[0]; a value below 1 or past the array end
		// throws ArrayIndexOutOfBoundsException. A null header rate falls back to the session's
		// IVA parameters for that tariff.
		BigDecimal price = (BigDecimal)document.mainPanel.vatRates[tariff-1].getObject();
		if (price == null) price = document.session.getIvaParams().getIvaType(tariff).getRate();
		return price;
	}

	final JComponent createMainPanel()
	{
		TabbedPane tabbed = new TabbedPane();
		tabbed.addTab("Datos",buildFormPanel());
		tabbed.addTab("Observaciones",this.observationsField);
		tabbed.addTab("Obs. internas",this.internalNotesField);
		setFieldEnabled(tabbed,true);

		SplitPane splitPane = new SplitPane(true,getTable(),tabbed);
		splitPane.setResizeWeight(1.0);
		return splitPane;
	}

	protected FormPanel buildFormPanel()
	{
		FormPanel p = new FormPanel();
		p.setBorder(new PanelBorder());
		p.addRow("L\u00ednea:",lineField);
		p.append(" Art\u00edculo:");
		p.addRow(articleField);
		p.append(" Descripci\u00f3n:");
		p.addRow(descriptionField);
		p.addGap(2);

		p.addRow("Cajas:",boxesField);
		p.append(" Unidades:");
		p.addRow(unitsField);
		if (!document.pricingEnabled())
		{
    		p.append(Icons.RESTRICTED);
            document.markComponents(new JComponent[]{unitsField});
		}
		p.append(" Precio:");
		p.addRow(priceField);

		p.append(" Dtos:");
		p.addRow(discount1Field);
		p.addRow(discount2Field);
		p.addRow(discount3Field);
		if (!document.pricingEnabled())
		{
    		p.append(Icons.RESTRICTED);
            document.markComponents(new JComponent[]{discount3Field});
		}

		p.append(" IVA:");
		p.addRow(taxRateField);
		p.append("%");

		p.addRow(invisibleFlag);
		return p;
	}

	@Override
	protected void loadRow(ResultSet rs, String hint) throws EOFException,FileNotFoundException,InterruptedIOException,SocketException,SQLException
	{
		super.loadRow(rs,hint);

	    // Pass the budget total on to the header
		
		BigDecimal ntotal = rs.getBigDecimal("TOTAL");
		document.mainPanel.total.setObject(ntotal);
		document.mainPanel.getTotals().set("TOTAL",ntotal);
		canons = rs.getBoolean("CANONES");
	}

	protected boolean hasCanons()
	{
		return canons;
	}

	@Override
    public void afterLoad() throws ValidationException,EOFException,FileNotFoundException,InterruptedIOException,SocketException
    {
		// refreshTotals runs as a task, then description editability follows whether the loaded
		// line has an article.
		runTask(this::refreshTotals);
		setFieldEnabled(descriptionField,articleField.getObject() == null);
    }

	@Override
    public void showMenu() throws ValidationException,EOFException,FileNotFoundException,InterruptedIOException,SocketException
    {
		// The menu is built once and reused; each time only the recent-sales item is re-enabled,
		// and only when an article is set.
		if (menu == null)
		{
			menu = new PopupMenu(getFrame(),"Presupuestos - Men\u00fa");
			fillMenu(menu);
		}

		menu.setItemEnabled("Consultar \u00faltimas ventas",articleField.getObject() != null);
	
		Object answer = menu.choose();
		// A choice is dispatched by its label; runMenuAction throws AssertionError for an unknown
		// label, so the labels in fillMenu and runMenuAction must match.
		if (answer != null) runMenuAction((String)answer);
    }

	protected void fillMenu(PopupMenu menu)
	{
		menu.addItem("Copiar l\u00edneas de otro presupuesto");
		menu.addItem("Recalcular c\u00e1nones");
		menu.addItem("Consultar \u00faltimas ventas");
	}

	protected void runMenuAction(String what) throws ValidationException,EOFException,FileNotFoundException,InterruptedIOException,SocketException
	{
		if (what.equals("Copiar l\u00edneas de otro presupuesto"))
		{
			copyLinesFromBudget();
		}
		else if (what.equals("Recalcular c\u00e1nones"))
		{
			// The canon procedure runs as a task, then refresh reloads the form.
			final BudgetForm2 document = this.document;
			runTask(() ->
			{
				document.executeCanonesProcedure();
			});
			refresh();
		}
		else if (what.equals("Consultar \u00faltimas ventas"))
		{
			showSalesHistory();
		}
		else throw new AssertionError();
	}

	protected void copyLinesFromBudget() throws ValidationException,EOFException,FileNotFoundException,InterruptedIOException,SocketException
	{
		// The copy dialog is created on first use and kept on the document for reuse; if it is not
		// accepted nothing is copied.
		if (document.copyDialog == null) document.copyDialog = new BudgetCopyLinesDialog(document);
		document.copyDialog.open();
		if (!document.copyDialog.isAccepted()) return;

		runTask(() ->
		{
			try
			{
				// The COPIAR statement gets the document's menu parameters first, then the source
				// year, series and number from the dialog; try-with-resources closes it, and a
				// checked SQLException leaves the task through rethrow.
				try (PreparedStatement statement = document.prepareMenuStatement("COPIAR"))
				{
			    	XArray p = document.bindMenuParams(statement);
			    	p.add(document.copyDialog.yearField.getObject());
			    	p.add(document.copyDialog.seriesField.getObject());
			    	p.add(document.copyDialog.numberField.getObject());
					statement.executeUpdate();
				}
			}
			catch (Throwable undeclared)
			{
				throw rethrow(undeclared);
			}
		});

		refresh();
	}

	private void showSalesHistory() throws ValidationException,EOFException,FileNotFoundException,InterruptedIOException,SocketException
	{
        // The sales report is created on first use, then opened for the header customer with the
        // article, price and discount fields.
        if (salesHistoryDialog == null) salesHistoryDialog = new SalesReport(getFrame(),document.settings,true);
        salesHistoryDialog.open((Integer)document.mainPanel.customer.getObject(),articleField,priceField,discount1Field,discount2Field,discount3Field);
	}

	// Lets a checked exception pass through an interface that does not declare it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		// T is erased, so this cast is not checked at run time and the original exception is
		// thrown unchanged; the method never returns, and its RuntimeException type only lets
		// callers write throw rethrow(...).
		throw (T)thrown;
	}

	protected TextField lineField;
	protected TextField articleField;
	protected TextField descriptionField;
	protected TaxTypeBase taxRateField;
	protected DecimalField unitsField;
	protected LookupField boxesField;
	protected DecimalField priceField;
    protected DecimalField discount1Field;
    protected DecimalField discount2Field;
    protected DecimalField discount3Field;
    protected ValueSource discountGroup;
	/**
	 * Last article accepted by refreshTotals; onArticleEdited compares articleField against it.
	 */
	protected ValueHolder articleValue;
	/**
	 * descriptionValue, taxRateValue and unitBoxValue receive NOMBRE, TIPOIVA and UNICAJA from the
	 * search and lookup rows.
	 */
	protected ValueHolder descriptionValue;
	protected ValueHolder taxRateValue;
	protected ValueHolder unitBoxValue;
	private CheckBox invisibleFlag;
    protected TextArea observationsField;
    protected TextArea internalNotesField;

	private boolean canons;
	private PopupMenu menu;
	private SalesReport salesHistoryDialog;
	final BudgetForm2 document;
}
