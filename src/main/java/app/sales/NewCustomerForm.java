/*
 * Dialog that sends a quote's customer data to the database: the user picks a type code, and
 * onCalculate passes it with the quote's customer fields to PRESUPUESTOS_MENU under event code
 * CLIENTES. calculate, after super.calculate(), refreshes the quote panel and opens the CLIENTES
 * form on the quote's customer. Both steps read owner.mainPanel, so the owning BudgetForm2 must
 * have built its panels.
 */
package app.sales;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import lib.util.XArray;

class NewCustomerForm extends DataDialog {

  private TextField codeField = new LookupField (3);
  private TextField nameField = new TextField (30);
  final BudgetForm2   owner;


  NewCustomerForm (BudgetForm2 owner) {

    super (owner.getContext(), "Presupuestos - Alta de Cliente");
    this.owner = owner;

    // The type code and its name are bound into the dialog's session-state row, not into a record
    // of a table.
    DataRow rec = getSessionState();
    rec.bind ("CODIGO", codeField);
    rec.bind ("NOMBRE", nameField);

    showQuestion ("CODIGO", rec, "CLIENTEST", "Tipo");
    setLabel (codeField, "Tipo");

    FormPanel mainPanel = new FormPanel();
    mainPanel.setBorder (new PanelBorder());
    mainPanel.addRow ("Tipo:", codeField, nameField);
    getContentPane().add (mainPanel);
  }


  @Override
  public void calculate()
    throws EOFException, FileNotFoundException,
           InterruptedIOException, SocketException, SQLException {

    // customer is read after the refresh, so the form opens on the value the panel holds once
    // refreshed.
    super.calculate();
    owner.mainPanel.refresh();

    DataRow rec = new DataRow ("CODIGO");
    rec.set ("CODIGO", owner.mainPanel.customer.getObject());
    getAppContext().openForm ("CLIENTES", rec);
  }


  @Override
  public void onCalculate() {

    // Array order is fixed: the quote key from bindMenuParams, then the type code, then the
    // customer fields from clientName to contact, and last the quote's number value.
    try (PreparedStatement pst = owner.prepareMenuStatement ("CLIENTES")) {
      XArray params = owner.bindMenuParams (pst);
      params.add (codeField.getObject());
      params.add (owner.mainPanel.clientName.getObject());
      params.add (owner.mainPanel.tradeName.getObject());
      params.add (owner.mainPanel.address.getObject());
      params.add (owner.mainPanel.address2.getObject());
      params.add (owner.mainPanel.postalCode.getObject());
      params.add (owner.mainPanel.town.getObject());
      params.add (owner.mainPanel.province.getObject());
      params.add (owner.mainPanel.country.getObject());
      params.add (owner.mainPanel.taxId.getObject());
      params.add (owner.mainPanel.countryCode.getObject());
      params.add (owner.mainPanel.taxIdType.getObject());
      params.add (owner.mainPanel.phone.getObject());
      params.add (owner.mainPanel.fax.getObject());
      params.add (owner.mainPanel.email.getObject());
      params.add (owner.mainPanel.web.getObject());
      params.add (owner.mainPanel.contact.getObject());
      params.add (owner.mainPanel.getNumberValue());
      pst.executeUpdate();
    }
    catch (Throwable ex) {
      // Checked errors from preparing or executing the call leave this method unchanged, though
      // its signature declares none.
      throw sneakyThrow (ex);
    }
  }


  // Rethrows any exception unchanged without declaring it
  @SuppressWarnings ("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow (Throwable thrown) throws T {
    throw (T) thrown;
  }
}
