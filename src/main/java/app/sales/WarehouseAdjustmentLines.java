/*
 * Edits the lines of a warehouse adjustment: AJUSLIN rows keyed by warehouse, date and line
 * number, saved through FRM_AJUSLIN, as the detail of the owner's header form. Each line holds an
 * article with its name, a serial, an adjustment type from AJUSTIPOS, units, boxes and notes. A
 * grid binder ties article, units and boxes together, and the serial search receives the header's
 * warehouse code. initialize runs buildColumns and then buildGrid, and buildEditor returns the
 * grid alongside a tabbed line editor. owner.data is needed in the constructor, and
 * owner.adjustmentPanel is needed when initialize runs.
 */
package app.sales;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class WarehouseAdjustmentLines extends FormBase {


	// ═══════════════════════════════════════════════════
    // Attributes
    // ═══════════════════════════════════════════════════

	private TextField articleCode = new TextField(15);
	private TextField articleName = new TextField(45);
	private ArticleSearch serialField = new ArticleSearch();
    private TextField typeCode = new LookupField(2);
    private TextField typeName = new TextField(30);

	private DecimalField unitsField;
	private LookupField boxesField;
	private TextArea notesField;

	final WarehouseAdjustmentWindow owner;

	
	// ═════════════════════════════════════════════════
	// Constructors
	// ═════════════════════════════════════════════════

    /**
     * Creates the panel.
     * @param owner  the parent window
     * @param build  directly calls {@code initialize}
     */
    protected WarehouseAdjustmentLines(WarehouseAdjustmentWindow owner, boolean build) {
		super(owner, "AJUSLIN", "Líneas");
		this.owner = owner;
        // Built here rather than at its declaration because field initializers run before
        // this.owner is assigned, and the field needs owner.data.
        unitsField = new ArticleCodeField(6, owner.data);
		boxesField = new LookupField(6);
		notesField = new TextArea();
        setProcedure("FRM_AJUSLIN");
        if (build)
			initialize();
	}
	
	
	// -- Métodos --

	protected void initialize() {
        buildColumns();
        buildGrid();
	}


    /**
     * Configure the table columns and the validations.
     */
    private void buildColumns() {

        // Configure columns
        DataRow link = getRow();

		// Added without a bound field, so the editor offers no input for these key columns.
		link.addColumn("ALMACEN");
		link.addColumn("FECHA");
		link.addColumn("LINEA");
		link.bind("ARTICULO", articleCode);
        link.bind("ARTSERIE", serialField);
        link.bind("TIPO", typeCode);
		link.bind("UNIDADES", unitsField);
        link.bind("CAJAS", boxesField);
		link.bind("OBSERV", notesField);
		setKeyColumns("ALMACEN,FECHA,LINEA");
		// Links these lines to the header form, which must already exist in owner.adjustmentPanel.
		setMaster(owner.adjustmentPanel);
	
        // Define links
        addLookup(typeCode, typeName, "AJUSTIPOS", "Tipo");
        keepValue(typeCode);

        // Validation
        setRequired(articleCode, "Artículo");
        setRequired(typeCode, "Tipo");
        // One holder is shared by the grid binder and the serial search, so both work on the same
        // value.
        lib.util.ValueHolder msb = new lib.util.ValueHolder();
        new GridBinder(this, owner.data, articleCode, articleName, unitsField, boxesField, msb);
        // The serial search receives the header's warehouse code field, giving it the warehouse
        // chosen above.
        serialField.attach(this, articleCode, msb, owner.adjustmentPanel.warehouseCode, false);
        UiUtil.linkFields(articleCode, serialField, boxesField, unitsField);
    }

    /**
     * Configure the display grid.
     */
    private void buildGrid() {
        // The same view key serves the article and type columns of the grid.
        String viewKey = "ALMACEN,FECHA,ARTICULO,ARTSERIE,TIPO,LINEA";
		CobrosTable table = createTable(7);

		table.setFixedColumns(4);
		table.addColumn("ARTICULO", "Artículo", 15, viewKey);
		table.addColumn(columnOf(articleName), "Descripción", 29);
		table.addColumn("TIPO", "", 2, viewKey);
		table.addColumn(columnOf(typeName), "Tipo", 15);
        // The units column is added by ArticleCodeField with owner.data, just as the units field
        // was built.
        ArticleCodeField.addUnitsColumn(table, "UNIDADES", " Unidades ", 6, owner.data);
	}


    /**
     * Crea el editor de líneas.
     * @return el componente del editor
     */
	final JComponent buildEditor() {
		FormPanel artPanel = new FormPanel();

		artPanel.addRow("Artículo:", articleCode, articleName);
		
        FormPanel boxPanel = new FormPanel();

        boxPanel.addRow("Serie:", serialField);
		boxPanel.newRow();
        boxPanel.addRow("Tipo:", typeCode, typeName);
		boxPanel.newRow();
		boxPanel.addRow("Cajas:", boxesField);
		boxPanel.newRow();
        boxPanel.addRow("Unidades:", unitsField, new JLabel(Icons.SEARCH));
        // Registers the units field as the owner's search field, next to its search icon.
        owner.setSearchable(new JComponent[] { unitsField });
		
        JPanel datosPanel = new JPanel(new BorderLayout());

        datosPanel.setBorder(new PanelBorder());
        datosPanel.add(artPanel, "North");
        datosPanel.add(boxPanel, "Center");

		TabbedPane tabPanel = new TabbedPane();

        tabPanel.addTab("Datos", datosPanel);
		tabPanel.addTab("Observaciones", notesField);
        configureTabs(tabPanel, true);
		
        // The grid from getTable goes first and the tabbed line editor second.
        SplitPane pan = new SplitPane(true, getTable(), tabPanel);

        pan.setResizeWeight(1);
		return pan;
	}
}
