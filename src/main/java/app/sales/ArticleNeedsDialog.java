/*
 * Builds the parameter form for the article needs report. It binds an article range, a family and
 * three option checkboxes by name into the frame's parameter row, then lays them out on two tabs
 * together with the owner's classification filter. The constructor binds before it builds the
 * layout, so each control already has its lookup and default when it is placed. Opening the dialog
 * refreshes the shared type filter after the base frame's own open handling.
 */
package app.sales;

import java.awt.BorderLayout;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.net.SocketException;

import javax.swing.JPanel;

class ArticleNeedsDialog extends ReportFrame
{
   private TextField startArticle = new TextField(15);
   private TextField startArticleName = new TextField(45);
   private TextField endArticle = new TextField(15);
   private TextField endArticleName = new TextField(45);
   private TextField familyCode = new TextField(10);
   private TextField familyName = new TextField(30);
   private CheckBox pagePerFamily = new CheckBox("Separar páginas por familia");
   private CheckBox onlyNeeded = new CheckBox("Solo artículos necesarios");
   private CheckBox excludeNegativeStock = new CheckBox("Excluir stocks negativos sin mínimo");
   /**
    * The report that created this dialog; it supplies the destination options panel and the type
    * filter shown on the second tab.
    */
   final ArticleNeedsReport owner;

   ArticleNeedsDialog(ArticleNeedsReport owner)
   {
      super(owner);
      this.owner = owner;
      setResizable(true);
      bindFields();
      buildLayout();
   }

   private void bindFields()
   {
      DataRow fields = getParams();

      // ArticleNeedsReport.runQuery reads parameters 1 to 5 by position, not by name, so
      // reordering these first five binds can change what the stored procedure receives.
      fields.bind("ARTINI", startArticle);
      fields.bind("ARTFIN", endArticle);
      fields.bind("FAMILIA", familyCode);
      fields.bind("SOLNEC", onlyNeeded);
      fields.bind("EXNSM", excludeNegativeStock);
      // F.NOMBRE and PAGINA come after the five positional parameters; ArticleNeedsPages reads
      // PAGINA by name to decide whether each family starts a new page.
      fields.bind("F.NOMBRE", familyName);
      fields.bind("PAGINA", pagePerFamily);
      // Each lookup pairs a code field with its name field against the given table; the family
      // lookup fills familyName, which is itself bound as F.NOMBRE.
      addLookup(startArticle, startArticleName, "ARTICULOS", "Artículo inicio");
      addLookup(endArticle, endArticleName, "ARTICULOS", "Artículo fin");
      addLookup(familyCode, familyName, "FAMILIAS", "Familia");
      // Both filtering options start checked, while page-per-family gets no explicit default here.
      setDefault(onlyNeeded, Boolean.TRUE);
      setDefault(excludeNegativeStock, Boolean.TRUE);
   }

   private void buildLayout()
   {
      FormPanel paramPanel = new FormPanel();
      paramPanel.setBorder(new PanelBorder("Artículos"));
      paramPanel.addRow("Inicio:", startArticle, startArticleName);
      paramPanel.addRow("Fin:", endArticle, endArticleName);

      FormPanel optionPanel = new FormPanel ();
      optionPanel.setBorder(new PanelBorder());
      optionPanel.addRow("Familia:", familyCode, familyName);
      optionPanel.addGap(4);
      optionPanel.addRow("", pagePerFamily);
      optionPanel.addRow("", onlyNeeded);
      optionPanel.addRow("", excludeNegativeStock);
      optionPanel.addGap(4);
      optionPanel.addRow("Destino:", owner.createOptions(true));
      
      JPanel selTab = new JPanel(new BorderLayout());
      selTab.add(paramPanel, BorderLayout.NORTH);
      selTab.add(optionPanel, BorderLayout.CENTER);

      TabbedPane tabs = new TabbedPane();
      tabs.addTab("Datos", selTab);
      // The filter panel belongs to the report, so this same instance supplies the last two
      // arguments of runQuery.
      tabs.addTab("Clasificación", owner.typeFilter);
      
      getContentPane().add(tabs);
   }

   @Override
   public void onOpen() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, SocketException
   {
      // The base open runs first and the filter is refreshed afterwards, each time the dialog
      // opens.
      super.onOpen();
      owner.typeFilter.refresh();
   }

}
