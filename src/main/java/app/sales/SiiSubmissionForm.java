/*
 * Edits SII submission records (SIIENVIOS): code, name, date, time, CSV and status, plus the sent
 * and response XML held in non-visual holders. buildPanel puts the fields above tabs holding the
 * owner's issued-VAT, received-VAT and RECC-payment panels, and leaves out the issued tab when
 * owner.autoSend is set. A status combo filters all three detail grids and ties each to the
 * current send code. afterLoad picks the tab that matches the send's name. showMenu offers to save
 * either XML document to a UTF-8 file through runTask.
 */
package app.sales;

import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;

import javax.swing.event.ChangeListener;

import lib.util.ValueHolder;

class SiiSubmissionForm extends BaseForm {
  private LookupField sendCode = new LookupField(9);
  private TextField sendName = new TextField(40);
  private TextField sendDate = new DateField();
  private TextField sendTime = new TimeField();
  private TextField csvFile = new TextField(16);
  private TextField status = new TextField(21);
  /**
   * Both XML holders are bound to row columns but never shown; they feed only the popup menu.
   */
  private ValueHolder xmlSent = new ValueHolder();
  private ValueHolder xmlResponse = new ValueHolder();
  private ComboBox statusFilter = new ComboBox(false);
  private TabbedPane tabs = new TabbedPane();
  private PopupMenu popupMenu;
  final SiiDialog owner;

  SiiSubmissionForm(SiiDialog owner) {
    super(owner, "SIIENVIOS", "Envíos SII");
    this.owner = owner;
    setAutoRefresh(true);
    initFilter();
    initFields();
  }

  private void initFilter() {
    String correcto = "Correcto";
    statusFilter.addOption("Todo", null);
    statusFilter.addOption(correcto, "ESTADO='" + correcto + "'");
    statusFilter.addOption("Incorrecto", "ESTADO<>'" + correcto + "'");
    // Every change refilters all three grids and reselects the tab through afterLoad.
    statusFilter.addChangeListener((ChangeListener) e -> {
      configureGrid(owner.repercutidoPanel);
      configureGrid(owner.soportadoPanel);
      configureGrid(owner.summaryPanel);
      afterLoad();
    });
  }

  private void configureGrid(FormBase panel) {
    CobrosTable t = panel.getTable();
    t.setFilter((String) statusFilter.getObject());
    // A fresh master row binds ENVIO to sendCode, so each grid follows the send code shown in this
    // form.
    DataRow r = new DataRow();
    r.bind("ENVIO", sendCode);
    t.setMasterRow(r);
  }

  private void initFields() {
    DataRow row = getRow();
    row.bind("CODIGO", sendCode);
    row.bind("NOMBRE", sendName);
    row.bind("FECHA", sendDate);
    row.bind("HORA", sendTime);
    row.bind("CSV", csvFile);
    row.bind("ESTADO", status);
    row.bind("XMLENV", xmlSent);
    row.bind("XMLRES", xmlResponse);
    setKeyColumns("CODIGO");
    setAutoCode(true);
  }

  final void buildPanel() {
    var editor = new FormPanel();
    editor.setBorder(new PanelBorder());
    editor.addRow("Código:", sendCode);
    editor.addRow(" Fecha:", sendDate);
    editor.append(sendTime);
    editor.addRow("Descripión:", sendName);
    editor.addRow("CSV:", csvFile);
    editor.addRow(" Estado:", status);
    editor.addGap(4);
    editor.addRow("Mostrar:", statusFilter);
    getContentPanel().add(editor, "North");

    // Without the issued-VAT tab, the later tabs sit one index lower; selectTab accounts for this.
    if (!owner.autoSend) {
      tabs.addTab("IVA repercutido", owner.repercutidoPanel.buildPanel());
    }
    tabs.addTab("IVA soportado", owner.soportadoPanel.buildPanel());
    tabs.addTab("Pagos RECC", owner.summaryPanel.buildPanel());
    getContentPanel().add(tabs, "Center");
  }

  @Override
  public void afterLoad() {
    var aux = sendName.getString();
    // Returning early is needed because a switch on a null String throws NullPointerException.
    if (aux == null) {
      return;
    }
    // Any other name leaves the current tab selected.
    switch (aux) {
      case "Facturas emitidas":
        selectTab(0);
        break;

      case "Facturas recibidas":
        selectTab(1);
        break;

      case "Pagos realizados":
        selectTab(2);
        break;

      default:
    }
  }

  private void selectTab(int n) {
    // Without the issued VAT tab every index moves down by one.
    if (owner.autoSend) {
      // For example, "Facturas recibidas" maps to index 1, which becomes 0 when autoSend is set.
      --n;
    }
    tabs.setSelectedIndex(n);
  }

  @Override
  public void showMenu() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, SocketException {
    // The menu opens only when at least one detail grid is active.
    if (!owner.repercutidoPanel.getTable().isActive()
        && !owner.soportadoPanel.getTable().isActive()
        && !owner.summaryPanel.getTable().isActive()) {
      return;
    }
    var f1 = "Guardar el envío en XML";
    var f2 = "Guardar la respuesta en XML";
    // The menu is built once and reused; which items are enabled is reset on every call from the
    // XML currently loaded.
    if (popupMenu == null) {
      popupMenu = new PopupMenu(getContext(), "Envíos SII - menú");
      popupMenu.addItem(f1);
      popupMenu.addItem(f2);
    }
    String sent = (String) xmlSent.getObject();
    String xml = (String) xmlResponse.getObject();
    popupMenu.setItemEnabled(f1, sent != null);
    popupMenu.setItemEnabled(f2, xml != null);
    Object choice = popupMenu.choose();
    String value;
    String tag;
    if (f1.equals(choice)) {
      value = sent;
      tag = "envío";
    } else if (f2.equals(choice)) {
      value = xml;
      tag = "respuesta";
    } else {
      return;
    }

    var fc = new FileChooser();
    fc.setTitle("Envíos SII - guardar XML");
    // For example, send 42 with the response chosen suggests the name SII-42-respuesta.xml.
    fc.setFileName("SII-" + sendCode.getInteger() + "-" + tag + ".xml");
    if (fc.showSaveDialog(getContext())) {
      runTask(() -> {
        writeFile(fc.getFile(), value);
      });
    }
  }

  private void writeFile(File file, String value) throws FileNotFoundException {
    // try-with-resources closes the writer even when writing fails, and UTF-8 is used regardless
    // of the platform default.
    try (var w = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
      w.write(value);
    } catch (Throwable ex) {
      // Any failure, including IOException, is rethrown unchanged and undeclared through
      // sneakyThrow.
      throw sneakyThrow(ex);
    }
  }

  // Rethrows any throwable without it being declared.
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
