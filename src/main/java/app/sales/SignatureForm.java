package app.sales;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import lib.util.XArray;

/**
 * Tariff-assign form of a document: sets the tariff, discount and customer tariff of the header
 * record and reprices its lines (procedure DLG_TARIFACLI).
 */
class SignatureForm extends DataDialog {
  private final LookupField tariff = new LookupField(1);
  private final LookupField discount = new LookupField(2);
  private final TextField customerTariff = new TextField(10);
  final BaseForm header;
  final ManagementParams settings;
  /** The model that edits the document's lines: the budgets' one unless the opener names another. */
  String linesModel = "FRM_PRESUPLIN";

  SignatureForm(AppContext2 context, BaseForm header, ManagementParams settings, String title) {
    super(context, title);
    this.header = header;
    this.settings = settings;
    FormPanel panel = new FormPanel();
    panel.setBorder(new PanelBorder());
    panel.addRow("Tarifa:", tariff);
    panel.addRow("Descuento:", discount);
    panel.addRow("Tarifa cliente:", customerTariff);
    getContentPane().add(panel);
  }

  @Override
  public void onCalculate() throws ValidationException, EOFException, FileNotFoundException,
      InterruptedIOException, SocketException, SQLException {
    XArray key = new XArray();
    for (Object value : header.getKey()) key.add(value);
    XArray param = new XArray();
    param.add(header.getTableName());
    param.add(String.join(",", header.getKeyColumns()));
    param.add(key);
    param.add(linesModel);
    param.add(tariff.getInteger());
    param.add(discount.getInteger());
    param.add(customerTariff.getObject());
    try (PreparedStatement stmt = getConnection().prepareStatement("CALL DLG_TARIFACLI (?)")) {
      stmt.setObject(1, param);
      stmt.executeUpdate();
    }
    header.refresh();
  }
}
