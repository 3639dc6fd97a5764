/*
 * Edits the language rows of the article currently shown in the parent stock form, one row per
 * article and language, with the parent's stock block as master. The constructor binds the row
 * columns to fields, adds a lookup that fills the language name, and defines the table.
 * createPanel then places that table in a split pane above a detail panel holding the language
 * fields and the description text.
 */
package app.sales;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Formulario para gestionar los idiomas de un artículo.
 */
class ArticleLanguageForm extends FormBase {
  
  private TextField language = new LookupField(5);
  private TextField languageName = new TextField(30);

	private TextArea description = new TextArea(2,2); 
  
  final ArticleStockForm parent;
  
  ArticleLanguageForm(ArticleStockForm parent) {
    super(parent, "ARTIDIOMAS", "Idiomas");
    this.parent = parent;
    
    DataRow row = getRow();
    // ARTICULO has no field of its own here; it forms the key together with IDIOMA.
    row.addColumn("ARTICULO");
    row.bind("IDIOMA", language);
    row.bind("DESCRIP", description);
    
    setKeyColumns("ARTICULO,IDIOMA");
    setMaster(parent.stockBlock);
    addLookup(language, languageName, "IDIOMAS", "Idioma");
    
    CobrosTable table = getTable();
    table.addColumn("IDIOMA", " Idioma ", 5, "ARTICULO,IDIOMA");
    table.addHiddenColumn("DESCRIP");
    // DESCRIP is fetched by the hidden column above, and this computed column shows the value read
    // from each row.
    table.addComputedColumn("Descripción", 45, c -> c.getValue("DESCRIP"));
  } // ArticleLanguageForm

  public JComponent createPanel() {
    FormPanel topPanel = new FormPanel();  
    topPanel.setBorder(new PanelBorder());

    topPanel.append("Idioma:", language, languageName);
    
    JPanel detailPanel = new JPanel(new BorderLayout());
    detailPanel.add(topPanel, "North");
    detailPanel.add(description, "Center");
    
    SplitPane s = new SplitPane(true, getTable(), detailPanel);
    s.setResizeWeight(1);
    return s;
  }

}
