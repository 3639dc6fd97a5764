/*
 * Builds the parameter window for an article listing and runs the report with those parameters.
 * The constructor creates the controls, then fills the two combos, then binds the controls to the
 * report parameters and lookups, then lays them out. Filling the combos first means the hidden
 * combo already holds its "No" option when bindControls sets its default. The second tab shows the
 * parent module's filter, so refresh reloads that filter after the inherited refresh.
 */
package app.sales;

import java.awt.BorderLayout;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.net.SocketException;

import javax.swing.JPanel;
import javax.swing.event.ChangeListener;

/**
 * Lista parametrizada de artículos que permite especificar diversos criterios para la generación de un listado de artículos.
 *
 */
@SuppressWarnings("serial")
class ArticlesReportDialog extends ReportFrame {
	
    /**
     * Each code field is paired with the name field below it through addLookup in bindControls, so
     * entering a code fills the matching name.
     */
    private TextField articleFromCode     = new TextField(15);
    private TextField articleFromName     = new TextField(45);
    private TextField articleToCode       = new TextField(15);
    private TextField articleToName       = new TextField(45);
    private TextField familyCode          = new TextField(10);
    private TextField familyName          = new TextField(30);
    /**
     * Created in the constructor rather than at the declaration, because the lookup field's
     * argument comes from the parent module's catalog.
     */
    private TextField supplierCode;
    private TextField supplierName;
    
    private DateField lastSaleDate;
    private DateField lastPurchaseDate;
    
    private CheckBox  negativeStock;
    private CheckBox  zeroStock;
    private CheckBox  positiveStock;
    private CheckBox  separatePages;
    private CheckBox  alphabetical;
    private CheckBox  printDescription;
    private CheckBox  printNotes;
    
    private CheckBox  vatIncluded;
    private ComboBox  hidden;
    private ComboBox  valuation;

    /**
     * The parent module supplies the catalog value for the supplier field, the bottom panel of the
     * data tab and the filter shown and refreshed in the second tab.
     */
    final ArticleListingModule parent;

    ArticlesReportDialog(ArticleListingModule parent) {
        super(parent);
        this.parent     = parent;
        supplierCode    = new LookupField(parent.catalog.getGeneralIntValue());
        supplierName    = new TextField(40);
        lastSaleDate    = new DateField();
        lastPurchaseDate= new DateField();
        negativeStock   = new CheckBox("Negativo");
        zeroStock       = new CheckBox("Cero");
        positiveStock   = new CheckBox("Positivo");
        separatePages   = new CheckBox("Separar páginas por familia");
        alphabetical    = new CheckBox("Listado alfabético");
        printDescription= new CheckBox("Imprimir descripción");
        printNotes      = new CheckBox("Imprimir observaciones");
        vatIncluded     = new CheckBox("IVA incluido");
        hidden          = new ComboBox(false);
        valuation       = new ComboBox(true);
        setResizable(true);
        configureValuation();
        bindControls();
        buildLayout();
    }
    /**
     * Configura el combo de valoración
     */
    private void configureValuation() {
		hidden.addOption("No",false);
		hidden.addOption("Sí",true);
		// Ties the VAT checkbox to the valuation. It is enabled only for "V" (sale price), and it
		// is cleared for null ("No valorar") or "C" (cost price). For example, choosing cost price
		// disables and unticks it. Switching back to sale price re-enables it but leaves it
		// unticked.
		valuation.addChangeListener((ChangeListener) event -> {
            String value = (String) valuation.getObject();
            vatIncluded.setEnabled("V".equals(value));
            if (value==null || "C".equals(value)) vatIncluded.setSelected(false);
        });
        // "No valorar" is always offered and maps to null. The priced options depend on
        // permissions, so a user with neither permission can only choose not to value the listing.
        valuation.addOption("No valorar",null);
        if (getContext().hasPermission("VALORAR_INF_COMPRAS")) valuation.addOption("Precio de coste","C");
        if (getContext().hasPermission("VALORAR_INF_VENTAS")) valuation.addOption("Precio de venta","V");
        // Starts disabled, matching the listener's rule for the null "No valorar" value.
        vatIncluded.setEnabled(false);
    }
    /**
     * Establece las variables a imprimir en el listado
     */
    private void bindControls() {
        // Each bind links a control to a named entry of the inherited parameter row; these names
        // are what the report receives.
        DataRow params = getParams();
        params.bind("ARTINI",articleFromCode);
        params.bind("ARTFIN",articleToCode);
        params.bind("FAMILIA",familyCode);
        params.bind("PROVEEDOR",supplierCode);
        params.bind("PRO_NOM",supplierName);
        params.bind("STOCKNEG",negativeStock);
        params.bind("STOCKCERO",zeroStock);
        params.bind("STOCKPOS",positiveStock);
        params.bind("PAGINA",separatePages);
        params.bind("ALFABETICO",alphabetical);
        params.bind("UVFECHA",lastSaleDate);
        params.bind("UCFECHA",lastPurchaseDate);
        params.bind("OCULTO",hidden);
        params.bind("DESCRIP",printDescription);
        params.bind("OBSERV",printNotes);
        params.bind("VALORAR",valuation);
        params.bind("IVAINCL",vatIncluded);
        // Article and family codes use addLookup against their own tables. The supplier pair is
        // linked through Dictionaries.bind instead.
        addLookup(articleFromCode,articleFromName,"ARTICULOS","Artículo inicio");
        addLookup(articleToCode,articleToName,"ARTICULOS","Artículo fin");
        addLookup(familyCode,familyName,"FAMILIAS","Familia");
        Dictionaries.bind(this,supplierCode,supplierName,"PROVEEDORES","Proveedor");
        // Alphabetical order is ticked and hidden articles are set to "No" by default.
        setDefault(alphabetical,true);
        setDefault(hidden,false);
    }
    /**
     * Construye la interfaz de usuario
     */
    private void buildLayout() {
    	// The data tab stacks the article range, family and supplier on top, the stock, listing
    	// and valuation panels in the middle column, and the parent's panel at the bottom.
    	FormPanel articlePanel = new FormPanel();
	    	articlePanel.setBorder(new PanelBorder());
	    	articlePanel.addRow("Artículo inicio:",articleFromCode,articleFromName);
	    	articlePanel.addRow("''  fin:",articleToCode,articleToName);
        	articlePanel.addGap(4);
        	articlePanel.addRow("Familia:",familyCode,familyName);
        	articlePanel.addRow("Proveedor:",supplierCode,supplierName);
		FormPanel listingPanel = new FormPanel();
			listingPanel.setBorder(new PanelBorder());
			listingPanel.addRow("",separatePages);
			listingPanel.addRow("",alphabetical);
			listingPanel.addRow("",printDescription);
			listingPanel.addRow("",printNotes);
        FormPanel stockPanel = new FormPanel();
	    	stockPanel.setBorder(new PanelBorder());
	    	stockPanel.addRow("Artículos no vendidos desde:",lastSaleDate);
	    	stockPanel.addRow("''  no comprados desde:",lastPurchaseDate);
        	stockPanel.addGap(4);
        	stockPanel.addRow("''  ocultos en búsquedas:",hidden);
        	stockPanel.addGap(4);
        	// The "Stock:" cell is followed by the three stock checkboxes appended on the same
        	// row.
        	stockPanel.addCell("Stock:",2);
        	stockPanel.append(negativeStock);
        	stockPanel.append(zeroStock);
        	stockPanel.append(positiveStock);
        FormPanel valuationPanel = new FormPanel();
        	valuationPanel.setBorder(new PanelBorder("Tipo de valoración"));
        	valuationPanel.addRow(valuation);
        	valuationPanel.addGap(4);
        	valuationPanel.addRow(vatIncluded);
        BoxPanel rightPanel = new BoxPanel(false);
    		rightPanel.add(stockPanel);
    		rightPanel.add(listingPanel);
    		rightPanel.add(valuationPanel,1);
        JPanel dataPanel = new JPanel(new BorderLayout());
        	dataPanel.add(articlePanel,"North");
        	dataPanel.add(rightPanel,"Center");
        	dataPanel.add(parent.createPanel(true),"South");
        TabbedPane tabbedPane = new TabbedPane();
        	tabbedPane.addTab("Datos",dataPanel);
        	// The filter belongs to the parent module, not to this dialog, which is why refresh
        	// has to reload it separately.
        	tabbedPane.addTab("Clasificación",parent.filter);
        getContentPane().add(tabbedPane);
    }
    /**
     * Actualiza los datos del listado y recarga la clasificación.
     */
    @Override public void refresh() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, SocketException {
		// The inherited refresh runs first; only then is the parent's filter reloaded.
		super.refresh();
        parent.filter.refresh();
    }
    
}
