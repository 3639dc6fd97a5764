/*
 * Edits the special tariff header row in TARIFAS (code, name, currency, parent tariff and notes)
 * and lays out the window with the price, discount and family pages as tabs. Currency 1 is treated
 * as the accounting currency. Saving a modified tariff with any other currency first asks for
 * confirmation, and after the save the margins of its price rows are cleared.
 */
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

class TariffEditor extends BaseForm {

  /**
   * The window reads this as the current tariff for export and import.
   */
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
    setKeyEditable(true);
    setupFields();
  }

  private void setupFields() {
    DataRow p = getRow();
    p.bind("CODIGO", code);
    p.bind("NOMBRE", name);
    p.bind("MONEDA", currency);
    p.bind("PADRE", parent);
    p.bind("OBSERV", notes);

    setKeyColumns("CODIGO");
    setSearchFields("CODIGO,NOMBRE");
    addLookup(currency, currencyName, "MONEDAS", "Moneda");
    // The parent is looked up in TARIFAS itself, so one tariff can point to another.
    addLookup(parent, parentName, "TARIFAS", "Tarifa Padre");
    setRequired(name, "Nombre");
    setDefault(currency, 1);
  }

  /**
   * Must run after the window has created its three pages, since each tab calls buildPanel on one
   * of them.
   */
  final void buildPanel() {
    FormPanel topPanel = new FormPanel();
    topPanel.setBorder(new PanelBorder());
    topPanel.newRow();
    topPanel.append("Tarifa:");
    topPanel.append("Nombre:");
    topPanel.newRow();
    topPanel.append("Código:", code);
    topPanel.append(name);
    topPanel.newRow();
    topPanel.append("Padre:", parent);
    topPanel.append(parentName);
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

    getContentPanel().add(topPanel, BorderLayout.NORTH);
    getContentPanel().add(tabs, BorderLayout.CENTER);
  }

  @Override
  public boolean confirmSave() throws IOException, SQLException {
    // Example: currency 2 on a modified, non-empty record shows the margin warning and returns the
    // user's answer. Currency 1, an empty record or an unmodified record falls through to
    // super.confirmSave.
    Integer newCurrency = (Integer) currency.getObject();
    if (!isEmptyRecord() && isModified() && !ObjectUtil.equal(newCurrency, 1)) {
      if (!ObjectUtil.equal(newCurrency, 1)) {
        String msg = "Sólo se pueden indicar márgenes en tarifas con moneda contable.\n\n"
                + "Si ha indicado márgenes, estos se perderán.\n\n"
                + "¿Desea guardar estos cambios?";
        return Dialogs.confirm(getContext(), getTitle(), msg, "Sí", "No", Dialogs.QUESTION);
      }
    }

    return super.confirmSave();
  }

  @Override
  @SneakyThrows
  public void save() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, SocketException {
    super.save();

    // After the row is saved, any currency other than the accounting one (1) clears MARGEN on all
    // price rows of this tariff.
    if (!ObjectUtil.equal((Integer) currency.getObject(), 1)) {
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
