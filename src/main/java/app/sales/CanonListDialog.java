package app.sales;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.net.SocketException;

// Opciones de impresión.
class CanonListDialog extends ReportFrame {
  // Campos de opciones de impresión.
  private ComboBox orderField = new ComboBox(false); // Campo de ordenación.
  private TextField startArticle = new TextField(15);
  private TextField startArticleName = new TextField(45);
  private TextField endArticle = new TextField(15);
  private TextField endArticleName = new TextField(45);
  private TextField familyCode = new TextField(10);
  private TextField familyName = new TextField(40);
  final CanonListReport report;

  // Constructor.
  CanonListDialog(CanonListReport report) {
    super(report);
    this.report = report;
    // Order options are filled before the fields are registered, and both steps come before the
    // form that lays the fields out is built.
    setResizable(true);
    // Añadir las opciones de ordenación.
    addOrderOptions();
    // Añadir los campos de la ventana con acceso a la sesión de trabajo.
    registerParams();
    // Crear el contenido de la ventana.
    buildForm();
  }

  // Añade las opciones de ordenación para el informe.
  private void addOrderOptions() {
    // Añadir las opciones.
    orderField.clear();
    // The second argument is the value stored under ORDEN. buildQuery and CanonRowSource handle
    // only CANON and ARTICULO.
    orderField.addOption("Cánones", "CANON");
    orderField.addOption("Artículos", "ARTICULO");
  }

  // Añade los campos de la utilidad a la sesión de trabajo.
  private void registerParams() {
    // Sesión de trabajo de la ventana.
    DataRow settingsRow = getParams();
    // Añade los campos de valores al registro temporal.
    settingsRow.bind("ORDEN", orderField);
    // ORDEN, ARTINI, ARTFIN and FAMILIA are the keys buildQuery reads, so renaming them here
    // breaks the query.
    settingsRow.bind("ARTINI", startArticle);
    settingsRow.bind("INI_NOM", startArticleName);
    settingsRow.bind("ARTFIN", endArticle);
    settingsRow.bind("FIN_NOM", endArticleName);
    settingsRow.bind("FAMILIA", familyCode);
    settingsRow.bind("FAM_NOM", familyName);

    // Campos con ayuda al usuario.
    addLookup(startArticle, startArticleName, "ARTICULOS", "Artículo inicio");
    addLookup(endArticle, endArticleName, "ARTICULOS", "Artículo fin");
    addLookup(familyCode, familyName, "FAMILIAS", "Familia");
  }

  // Crea la página de los campos de selección para mostrar en la lengüeta "Datos".
  private void buildForm() {
    // Crea el panel formateador de campos.
    FormPanel panel = new FormPanel();
    panel.setBorder(new PanelBorder());
    // Añadir las opciones de ordenación, rango, destino.
    panel.addRow("Orden:", orderField);
    panel.addGap(4);
    panel.addRow("Inicio:", startArticle, startArticleName);
    panel.addRow("Fin:", endArticle, endArticleName);
    panel.addRow("Familia:", familyCode, familyName);
    panel.addGap(4);
    panel.addRow("Destino:", report.createOptions(true));
    // Lengüetas de datos y de clasificación.
    TabbedPane tabs = new TabbedPane();
    tabs.addTab(" Datos ", panel);
    // The classification panel belongs to the report, whose buildQuery reads its selected type and
    // value.
    tabs.addTab("Clasificación", report.classification);
    getContentPane().add(tabs);
  }

  // Refresca también la clasificación.
  @Override
  public void refresh() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, SocketException {
    super.refresh();
    // Runs after the parent refresh so the classification panel is refreshed as well.
    report.classification.refresh();
  }
}
