package app.sales;

import java.awt.BorderLayout;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import lib.util.ObjectUtil;
import lombok.SneakyThrows;

/**
 * Master form for TARIFAS; the price, discount and family pages hang below it, and its code is the
 * key they and the imports use.
 */
class TariffEditor extends BaseForm {

  TextField code = new TextField(10);
  private TextField name = new TextField(30);
  TextField currency = new LookupField(2);
  private TextField currencyName = new TextField(15);
  private TextField parent = new TextField(10);
  private TextField parentName = new TextField(30);
  private TextArea notes = new TextArea();
  final SpecialTariffWindow owner;

  TariffEditor(SpecialTariffWindow ac) {
    super(ac, "TARIFAS", "Tarifas especiales");
    this.owner = ac;
    // The tariff code can be typed and edited, not only picked from the list.
    setKeyEditable(true);
    setupFields();
  }

  private void setupFields() {
    DataRow p = getParams();
    p.bind("CODIGO", code);
    p.bind("NOMBRE", name);
    p.bind("MONEDA", currency);
    p.bind("PADRE", parent);
    p.bind("OBSERV", notes);

    setKeyColumns("CODIGO");
    setListColumns("CODIGO,NOMBRE");
    addCodeLookup(currency, currencyName, "MONEDAS", "Moneda");
    addCodeLookup(parent, parentName, "TARIFAS", "Tarifa Padre");
    setRequired(name, "Nombre");
    // Currency 1 is the default for new tariffs.
    setDefault(currency, 1);
  }

  final void buildPanel() {
    FormPanel topPanel = new FormPanel();
    topPanel.setBorder(new PanelBorder());
    topPanel.beginGrid();
    topPanel.appendCell("Tarifa:");
    topPanel.appendCell("Nombre:");
    topPanel.endRow();
    topPanel.appendCell("Código:", code);
    topPanel.appendCell(name);
    topPanel.endRow();
    topPanel.appendCell("Padre:", parent);
    topPanel.appendCell(parentName);
    topPanel.append("  Moneda:");
    topPanel.append(currency);
    topPanel.append(currencyName);
    topPanel.append(Icons.SPACER);
    owner.registerFields(currency);

    TabbedPane tabs = new TabbedPane();
    tabs.addTab("Precios", owner.pricesPanel.buildPanel());
    tabs.addTab("Descuentos", owner.discountPanel.buildPanel());
    tabs.addTab("Familias", owner.familyPanel.buildPanel());
    tabs.addTab("Observaciones", notes);

    getMainPanel().add(topPanel, BorderLayout.NORTH);
    getMainPanel().add(tabs, BorderLayout.CENTER);
  }

  @Override
  public boolean confirmSave() throws IOException, SQLException {
    Integer newCurrency = (Integer) currency.getObject();
    if (!isRecordEmpty() && isModified() && newCurrency != 1) {
      if (!ObjectUtil.equal(newCurrency, getSettings().getValue("MONEDA"))) {
        String msg = "Sólo se pueden indicar márgenes en tarifas con moneda contable.\n\n"
                + "Si ha indicado márgenes, estos se perderán.\n\n"
                + "¿Desea guardar estos cambios?";
        return Dialogs.confirm(getApplication(), getDialogTitle(), msg, "Sí", "No", Dialogs.DEFAULT_NO);
      }
    }

    return super.confirmSave();
  }

  @Override
  @SneakyThrows
  public void saveRecord() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, SocketException {
    super.saveRecord();

    // After the row is saved, any currency other than the MONEDA setting clears MARGEN on all
    // price rows of this tariff.
    if (!ObjectUtil.equal((Integer) currency.getObject(), getSettings().getValue("MONEDA"))) {
      Connection con = getConnection();
      try (
              PreparedStatement delete = con.prepareStatement(
                      "UPDATE TARIFASPRE SET MARGEN=NULL WHERE TARIFA=?");) {
        delete.setObject(1, code.getObject());
        delete.executeUpdate();
      }
    }
  }

}
