/*
 * Lists the invoices that an issued-VAT invoice rectifies (IVAREPR), as a detail of the owner's
 * editForm keyed by the invoice key plus the rectified year, series and number. Those three fields
 * are looked up in IVAREP through a separate find row that also receives the found invoice's
 * customer code. A validator on the number requires that this customer equal the customer on the
 * edited invoice. The form starts not editable, and save refuses unless the owner reports that the
 * series is rectifying.
 */
package app.sales;

import java.awt.BorderLayout;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.sql.SQLException;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import lib.util.ValueHolder;
import lib.util.ValueSource;

class RectifiedInvoiceForm extends FormBase {
  private LookupField rectYear = new LookupField(4);
  private TextField rectSeries = new TextField(2);
  private LookupField rectNumber = new LookupField(6);
  final IssuedVatRegister window;

  RectifiedInvoiceForm(IssuedVatRegister owner) {
    super(owner, "IVAREPR", "Facturas rectificadas");
    window = owner;
    initFields();
    initGrid();
    setEditable(false);
  }

  private void initFields() {
    DataRow row = getRow();
    row.addColumn("ANYO");
    row.addColumn("SERIE");
    row.addColumn("NUMERO");
    row.bind("RANYO", rectYear);
    row.bind("RSERIE", rectSeries);
    row.bind("RNUMERO", rectNumber);
    setKeyColumns("ANYO,SERIE,NUMERO,RANYO,RSERIE,RNUMERO");
    setMaster(window.editForm);

    // customerCode is never displayed; it only carries CONCOD from the lookup to the validator.
    ValueHolder customerCode = new ValueHolder();
    // The find row binds the fields under IVAREP's own column names, ANYO, SERIE and NUMERO,
    // whereas the form row stores them as RANYO, RSERIE and RNUMERO.
    DataRow findRow = new DataRow();
    findRow.bind("ANYO", rectYear);
    findRow.bind("SERIE", rectSeries);
    findRow.bind("NUMERO", rectNumber);
    findRow.bind("CONCOD", customerCode);
    addLookup("ANYO,SERIE,NUMERO", findRow, "IVAREP", "Factura rectificada");
    addValidator(rectNumber, () -> {
      try {
        // Both codes are compared as Integer objects, and a mismatch raises an SQLException.
        if (!((Integer) window.editForm.contactCode.getObject()).equals(customerCode.getObject())) {
          throw new SQLException("El cliente de la factura rectificada no coincide.");
        }
      } catch (Throwable ex) {
        // The validator lambda cannot declare checked exceptions, so sneakyThrow rethrows the
        // original exception undeclared, and it still reaches the caller as an SQLException.
        throw sneakyThrow(ex);
      }
    });

    String name = "factura rectificada";
    // All three fields share one label, so a message about any of them names the rectified invoice
    // as a whole.
    setLabel(rectYear, name);
    setLabel(rectSeries, name);
    setLabel(rectNumber, name);

    // New rows start with all three rectified-invoice fields empty.
    setDefault((ValueSource) rectYear, (Object) null);
    setDefault((ValueSource) rectSeries, (Object) null);
    setDefault((ValueSource) rectNumber, (Object) null);
  }

  private void initGrid() {
    CobrosTable t = getTable();
    t.addColumn("RANYO", "Año", 4, "ANYO,SERIE,NUMERO,RANYO,RSERIE,RNUMERO");
    t.addColumn("RSERIE", "S", 2, "ANYO,SERIE,NUMERO,RANYO,RSERIE,RNUMERO");
    t.addColumn("RNUMERO", "Nº", 6, "ANYO,SERIE,NUMERO,RANYO,RSERIE,RNUMERO");
  }

  @Override
  public void save() throws EOFException, FileNotFoundException, InterruptedIOException, SocketException, SQLException {
    if (!window.isRectified()) {
      throw new SQLException("La serie de IVA no es rectificativa.");
    }
    super.save();
  }

  final JComponent buildPanel() {
    var editor = new FormPanel();
    editor.setBorder(new PanelBorder());
    editor.append("Año:");
    editor.append("S:");
    editor.append("Nº:");
    editor.addRow(rectYear);
    editor.addRow(rectSeries);
    editor.addRow(rectNumber);
    editor.append(Icons.LOOKUP);
    // Only the number field is registered with the owner window.
    window.registerFields(new JComponent[]{rectNumber});

    var p = new JPanel(new BorderLayout());
    p.setBorder(new EmptyBorder(0, 0, 1, 0));
    p.add(new JLabel(" Facturas rectificadas:"), BorderLayout.NORTH);
    p.add(getTable(), BorderLayout.CENTER);
    p.add(editor, BorderLayout.SOUTH);
    return p;
  }

  // Rethrows any throwable without it being declared.
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
