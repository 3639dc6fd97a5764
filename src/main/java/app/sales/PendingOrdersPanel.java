/*
 * Builds the options dialog for the pending-orders list. It offers an article range, a family, one
 * party, order and service date ranges, and valuation and selection-summary checkboxes. Controls
 * are bound to params keys that buildQuery and the row writer read. The party key, table and
 * labels come from the owner, so the owner must set them before creating this panel. Validation
 * checks both the article and the party classification tabs.
 */
package app.sales;

import java.awt.BorderLayout;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.net.SocketException;

import javax.swing.JPanel;

///////////////////////////////////////////////////////////////////////////////
//////////////////////              PANEL                     /////////////////////
////////////////////////////////////////////////////////////////////////////////

class PendingOrdersPanel extends ReportFrame {

  private TextField startArticle      = new TextField(15);
  private TextField startArticleName  = new TextField(45);
  private TextField endArticle        = new TextField(15);
  private TextField endArticleName    = new TextField(45);
  private TextField family            = new TextField(10);
  private TextField familyName        = new TextField(30);
  /**
   * These fields are created in the constructor rather than inline because partyCode needs owner6,
   * which is set only there.
   */
  private LookupField partyCode;
  private TextField partyName;
  private DateField orderDateStart;
  private DateField orderDateEnd;
  private DateField serviceDateStart;
  private DateField serviceDateEnd;
  private CheckBox valuate;
  private CheckBox includeInList;

  final PendingOrdersReport owner6;

  PendingOrdersPanel(PendingOrdersReport owner) {
    super(owner);
    owner6 = owner;
    // owner6 is assigned first because the party field is built from the owner's context.
    partyCode        = new LookupField(owner6.context.getGeneralIntValue());
    partyName        = new TextField(40);
    orderDateStart   = new DateField();
    orderDateEnd     = new DateField();
    serviceDateStart = new DateField();
    serviceDateEnd   = new DateField();
    valuate          = new CheckBox("Valorar");
    includeInList    = new CheckBox("Incluir la selección en listado");
    setResizable(true);
    bindControls();
    buildLayout();
  }

  private void bindControls() {

    DataRow params = getParams();
    params.bind("ARTINI",        startArticle);
    params.bind("ARTFIN",        endArticle);
    params.bind("FAMILIA",       family);
    // The party key is PROVEEDOR or CLIENTE depending on the owner; buildQuery tests the same key
    // to filter on the order's party column.
    params.bind(owner6.partyColumn, partyCode);
    params.bind("FECHAINI",      orderDateStart);
    params.bind("FECHAFIN",      orderDateEnd);
    params.bind("FSERINI",       serviceDateStart);
    params.bind("FSERFIN",       serviceDateEnd);
    params.bind("VALORAR",       valuate);
    params.bind("SELECCION",     includeInList);

    // Names are bound too, under the code key plus _NOM, which the article list dialog does not
    // do.
    params.bind("ARTINI_NOM",    startArticleName);
    params.bind("ARTFIN_NOM",    endArticleName);
    params.bind("FAMILIA_NOM",   familyName);
    params.bind(owner6.partyColumn + "_NOM", partyName);

    addLookup(startArticle, startArticleName, "ARTICULOS",    "Artículo inicio");
    addLookup(endArticle,   endArticleName,   "ARTICULOS",    "Artículo fin");
    addLookup(family,       familyName,       "FAMILIAS",     "Familia");
    // The party lookup goes through Dictionaries with the owner's party table and singular label.
    Dictionaries.bind(this, partyCode, partyName, owner6.partyTable, owner6.partyLabel);
    this.setDefault(valuate, Boolean.TRUE);
    this.setDefault(includeInList, Boolean.TRUE);
  }

  private void buildLayout() {

    FormPanel panelArticles = new FormPanel();
    panelArticles.setBorder(new PanelBorder("Artículo"));
    panelArticles.addRow("Inicio:", startArticle, startArticleName);
    panelArticles.addRow("Fin:",    endArticle,   endArticleName);

    FormPanel panelFamily = new FormPanel();
    panelFamily.setBorder(new PanelBorder());
    panelFamily.addRow("Familia:", family, familyName);

    // The party row shares the family panel and is labelled with the owner's singular label.
    panelFamily.addRow(owner6.partyLabel + ":", partyCode, partyName);

    FormPanel panelOrderDates = new FormPanel();
    panelOrderDates.setBorder(new PanelBorder("Fecha de pedido"));
    panelOrderDates.append("Inicio:", orderDateStart);
    panelOrderDates.append(" Fin:", orderDateEnd);

    FormPanel panelServiceDates = new FormPanel();
    panelServiceDates.setBorder(new PanelBorder("Fecha de servicio"));
    panelServiceDates.append("Inicio:", serviceDateStart);
    panelServiceDates.append(" Fin:", serviceDateEnd);

    FormPanel panelOptions = new FormPanel();
    panelOptions.setBorder(new PanelBorder());
    panelOptions.addRow("", valuate);
    panelOptions.addRow("", includeInList);
    panelOptions.addGap(4);
    // Output destination options come from the owner.
    panelOptions.addRow("Destino:", owner6.createOptions(true));

    JPanel panelSelect = new JPanel(new BorderLayout());
    panelSelect.add(panelOrderDates, BorderLayout.WEST);
    panelSelect.add(panelServiceDates, BorderLayout.CENTER);

    BoxPanel panelSelection = new BoxPanel(true);
    panelSelection.add(panelArticles);
    panelSelection.add(panelFamily);
    panelSelection.add(panelSelect);
    panelSelection.add(panelOptions, 1);

    TabbedPane tabbedPane = new TabbedPane();
    tabbedPane.add(" Datos ", panelSelection);
    tabbedPane.add("Clasificación de artículos", owner6.articleTypes);
    // The third tab label is built from the lowercased plural, e.g. "Clasificación de clientes"
    // when serving sales orders.
    tabbedPane.add("Clasificación de " + 
        owner6.partyLabelPlural.toLowerCase(),  owner6.partyTypes);

    getContentPane().add(tabbedPane);

  }

  @Override public void validateInput() 
      throws ValidationException, EOFException, FileNotFoundException,
             InterruptedIOException, SocketException {
    // Both classification filters are checked after base validation, article filter first.
    super.validateInput();
    owner6.articleTypes.checkSelection();
    owner6.partyTypes.checkSelection(); 
  }

}
