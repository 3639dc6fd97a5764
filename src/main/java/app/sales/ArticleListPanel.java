/*
 * Builds the options dialog for the article price list. Each control is bound to a params key that
 * the page and export code later read, and three code fields get lookups against the article and
 * family tables. Defaults preselect alphabetical order, tariff 1 and its VAT-inclusive price, and
 * the cost options are disabled without the VALORAR_INF_COMPRAS permission. Validation also checks
 * the classification tab, and execute picks portrait orientation from the number of selected
 * columns before handing over to the base class.
 */
package app.sales;

import java.awt.BorderLayout;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.sql.SQLException;

import javax.swing.JPanel;

///////////////////////////////////////////////////////////////////////////////
//////////////////////             PANEL                      /////////////////////
///////////////////////////////////////////////////////////////////////////////

class ArticleListPanel extends ReportFrame {

  /**
   * The name fields beside the code fields are filled through addLookup; unlike the code fields
   * they are not bound to params.
   */
  private TextField startArticle       = new TextField(15);
  private TextField startArticleName   = new TextField(45);
  private TextField endArticle         = new TextField(15);
  private TextField endArticleName     = new TextField(45);
  private TextField family             = new TextField(10);
  private TextField familyName         = new TextField(30);
  private CheckBox  splitByFamily      = new CheckBox("Separar páginas por familia");
  private CheckBox  alphabeticalList   = new CheckBox("Listado alfabético");
  private CheckBox  includeBarcode     = new CheckBox("Incluir código de barras");
  private CheckBox  grossCost          = new CheckBox("Coste bruto");
  private CheckBox  fixedCost          = new CheckBox("Coste fijo");
  private CheckBox  costPrice          = new CheckBox("Precio de coste");
  private CheckBox  price1             = new CheckBox("Tarifa 1");
  private CheckBox  price1WithVat      = new CheckBox("Tarifa 1 IVA incluido");
  private CheckBox  price2             = new CheckBox("Tarifa 2");
  private CheckBox  price3             = new CheckBox("Tarifa 3");
  private CheckBox  price4             = new CheckBox("Tarifa 4");
  private CheckBox  price5             = new CheckBox("Tarifa 5");

  /**
   * Report that supplies the column count, the classification filter and the output panel used by
   * this dialog.
   */
  final ArticleListReport owner;

  ArticleListPanel(ArticleListReport owner) {
    super(owner);
    this.owner = owner; 
    setResizable(true);
    bindControls();
    buildLayout();
  }

  private void bindControls() {
    DataRow params = getParams();
    // These keys must match the ones read by ArticleListPages and ArticleListRows, such as PAGINA,
    // CBARRAS, COSTEBRUTO, COSTEFIJO, PCOSTE, PVENTA1 to PVENTA5 and PVENTAIVA.
    params.bind("ARTINI",      startArticle);
    params.bind("ARTFIN",      endArticle);
    params.bind("FAMILIA",     family);
    params.bind("PAGINA",      splitByFamily);
    params.bind("ALFABETICO",  alphabeticalList);
    params.bind("CBARRAS",     includeBarcode);
    params.bind("COSTEBRUTO",  grossCost);
    params.bind("COSTEFIJO",   fixedCost);
    params.bind("PCOSTE",      costPrice);    
    params.bind("PVENTA1",     price1);    
    params.bind("PVENTAIVA",   price1WithVat);  
    params.bind("PVENTA2",     price2);    
    params.bind("PVENTA3",     price3);    
    params.bind("PVENTA4",     price4);    
    params.bind("PVENTA5",     price5);    
    addLookup(startArticle,   startArticleName, "ARTICULOS",    "Artículo inicio");
    addLookup(endArticle,     endArticleName,   "ARTICULOS",    "Artículo fin");
    addLookup(family,         familyName,       "FAMILIAS",     "Familia");
    // Barcode starts off, while tariff 1 and its VAT-inclusive price start on. The default list
    // therefore shows tariff 1, the VAT rate and the VAT-inclusive price.
    setDefault(alphabeticalList, Boolean.TRUE);
    setDefault(includeBarcode,   Boolean.FALSE);
    setDefault(price1,           Boolean.TRUE);
    setDefault(price1WithVat,    Boolean.TRUE);
    // Without the permission the three cost boxes are disabled, so the user cannot change them
    // from this dialog.
    if (!getContext().hasPermission("VALORAR_INF_COMPRAS")) {
      grossCost.setEnabled(false);
      fixedCost.setEnabled(false);
      costPrice.setEnabled(false);
    }
  }
    
  private void buildLayout() {

    FormPanel panelArticles = new FormPanel();
    panelArticles.setBorder(new PanelBorder("Artículos"));
    panelArticles.addRow("Inicio:", startArticle, startArticleName);
    panelArticles.addRow("Fin:",    endArticle,   endArticleName);

    FormPanel panelFamily = new FormPanel();
    panelFamily.setBorder(new PanelBorder());
    panelFamily.addRow("Familia:",  family, familyName);

    FormPanel panelOptions = new FormPanel();
    panelOptions.setBorder(new PanelBorder());    
    panelOptions.addRow(splitByFamily);
    panelOptions.append("    ");
    panelOptions.addRow(alphabeticalList);
    panelOptions.addRow(includeBarcode); 

    FormPanel panelCost = new FormPanel();
    panelCost.setBorder(new PanelBorder());
    panelCost.addRow(grossCost);
    panelCost.addRow(fixedCost);
    panelCost.addRow(costPrice);    
    
    FormPanel panelPrice = new FormPanel();
    panelPrice.setBorder(new PanelBorder());
    panelPrice.addRow(price1);
    panelPrice.addRow(price1WithVat);     
    panelPrice.addRow(price2);
    panelPrice.addRow(price3);
    panelPrice.addRow(price4);
    panelPrice.addRow(price5);

    // Family sits on top, page and sort options to the left, and cost options in the centre. This
    // block goes left of the price options and under the article range, with the owner's output
    // panel at the bottom.
    JPanel panelSelect2 = new JPanel(new BorderLayout());
    panelSelect2.add(panelFamily,  BorderLayout.NORTH);
    panelSelect2.add(panelOptions, BorderLayout.WEST);
    panelSelect2.add(panelCost, BorderLayout.CENTER);
    
    JPanel panelSelection = new JPanel(new BorderLayout());
    panelSelection.add(panelArticles, BorderLayout.NORTH);
    panelSelection.add(panelSelect2,  BorderLayout.WEST);
    panelSelection.add(panelPrice, BorderLayout.CENTER);
    panelSelection.add(owner.createPanel(true), BorderLayout.SOUTH);

    TabbedPane tabbedPane = new TabbedPane();
    tabbedPane.addTab("Datos", panelSelection);
    // The second tab holds the owner's article classification filter, the same object checked in
    // validateInput.
    tabbedPane.addTab("Clasificación", owner.articleTypes);
    
    getContentPane().add(tabbedPane);
    
  }

  @Override public void validateInput() 
      throws ValidationException, EOFException, FileNotFoundException, 
             InterruptedIOException, SocketException {
    // Base validation runs first, then the classification selection is checked; either step may
    // throw ValidationException.
    super.validateInput();    
    owner.articleTypes.checkSelection();      
  }
 
  @Override public void execute() 
      throws EOFException, FileNotFoundException, InterruptedIOException, 
             SocketException, ValidationException {
    // Portrait is chosen for fewer than 5 columns, and it is set before super.execute so the run
    // uses it. The printed layout switches to two lines per article at 9 columns, a separate
    // threshold.
    owner.setPortrait(owner.countColumns(getParams()) < 5);
    super.execute();
  }
  
}
