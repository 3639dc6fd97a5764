/*
 * Edits the amount lines of an issued-VAT invoice (IVAREPLIN) as a detail of the owner's editForm,
 * keyed by year, series, number and line. Units and price drive an amount field that is disabled,
 * is not bound to any row column, and is recomputed whenever either input changes. The grid's
 * Importe column uses the same calculation. save first normalises units against price, then
 * requires a description on any line that has a price or a reference, and only then calls the base
 * save. buildPanel places the grid and the field panel in a split pane.
 */
package app.sales;

import java.awt.BorderLayout;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.SocketException;
import java.sql.SQLException;
import java.util.function.Function;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import lib.util.Callback;
import lib.util.ValueSource;

class InvoiceLineForm extends FormBase {
  private LookupField lineNo = new LookupField(4);
  private TextArea description = new TextArea(2, 2);
  private DecimalField units = new DecimalField(6);
  private DecimalField unitPrice = new DecimalField(6);
  private DecimalField amount = new DecimalField(9, 2);
  private DecimalField vatRate = new DecimalField(2, -1);
  private TextField reference = new TextField(20);
  final IssuedVatRegister window;

  InvoiceLineForm(IssuedVatRegister owner) {
    super(owner, "IVAREPLIN", "Importes");
    window = owner;
    initFields();
    initGrid();
  }

  private void initFields() {
    DataRow row = getRow();
    row.addColumn("ANYO");
    row.addColumn("SERIE");
    row.addColumn("NUMERO");
    row.bind("UNIDADES", units);
    row.bind("PRECIO", unitPrice);
    row.bind("LINEA", lineNo);
    row.bind("DESCRIP", description);
    row.bind("IVAPOR", vatRate);
    row.bind("REFERENCIA", reference);
    setNumberedKey("ANYO,SERIE,NUMERO,LINEA");
    setMaster(window.editForm);

    // Both change triggers share this one callback, so editing either units or price rewrites the
    // displayed amount.
    Callback recalc = () -> {
      var t = computeAmount(row);
      amount.setObject(t);
    };
    onChange(units, recalc);
    onChange(unitPrice, recalc);

    // The amount is shown only, never typed in, and a new line starts with it empty.
    setFieldEnabled(amount, false);
    setDefault((ValueSource) amount, (Object) null);
  }

  /**
   * Returns null if either value is missing. Otherwise it returns units times price, rounded
   * half-up to 2 decimals; for example, 3 × 1.255 = 3.765 becomes 3.77.
   */
  private BigDecimal computeAmount(DataRow row) {
    var u = row.getDecimal("UNIDADES");
    var p = row.getDecimal("PRECIO");
    return u == null || p == null ? null : u.multiply(p).setScale(2, RoundingMode.HALF_UP);
  }

  private void initGrid() {
    CobrosTable t = createTable(9);
    t.addColumn("LINEA", " Línea ", 4, "ANYO,SERIE,NUMERO,LINEA");
    t.addHiddenColumn("DESCRIP");
    // DESCRIP is loaded hidden and shown through a computed column.
    t.addComputedColumn("Descripción", 30, (Function<DataRow, Object>) it -> it.getValue("DESCRIP"));
    t.addHiddenColumn("UNIDADES");
    t.addHiddenColumn("PRECIO");
    // Reuses computeAmount so the grid and the edit field always show the same figure for a row.
    t.addComputedColumn("Importe", 9, 2, (Function<DataRow, Object>) this::computeAmount);
    t.addDecimalColumn("IVAPOR", "% IVA", 2, -1);
    t.addColumn("REFERENCIA", "Referencia", 20);
  }

  /**
   * Units are normalised before the checks run. With no price, units are cleared. With a price but
   * no units, Amounts.ONE is filled in.
   */
  @Override
  public void save() throws EOFException, FileNotFoundException, InterruptedIOException, SocketException, SQLException {
    // Normalisation happens before the checks. For example, price 10 with empty units saves units
    // 1, while an empty price clears any units.
    var price = unitPrice.getDecimal();
    if (price == null) {
      units.setObject((Object) null);
    } else if (units.getObject() == null) {
      units.setObject(Amounts.ONE);
    }

    if (price != null && description.getObject() == null) {
      throw new SQLException("No se puede guardar un importe sin su descripción.");
    }
    if (reference.getObject() != null && description.getObject() == null) {
      throw new SQLException("No se puede guardar una referencia sin su descripción.");
    }

    super.save();
  }

  final JComponent buildPanel() {
    var p = new FormPanel();
    p.setBorder(new PanelBorder());
    p.addRow("Línea:", lineNo);
    p.newRow();
    p.addRow("Unidades:", units);
    p.newRow();
    p.addRow("Precio:", unitPrice);
    p.newRow();
    p.addRow("Importe:", amount);
    p.newRow();
    p.addRow("IVA:", vatRate, new JLabel("%"));
    p.newRow();
    p.addRow("Referencia:", reference);

    var pAmount = new JPanel(new BorderLayout());
    pAmount.add(new JLabel(" Descripción:"), BorderLayout.NORTH);
    pAmount.add(description, BorderLayout.CENTER);

    var pAmountTable = new JPanel(new BorderLayout());
    pAmountTable.add(p, BorderLayout.NORTH);
    pAmountTable.add(pAmount, BorderLayout.CENTER);

    var splitPane = new SplitPane(true, getTable(), pAmountTable);
    // A weight of 1.0 gives all extra space to the grid.
    splitPane.setResizeWeight(1.0);
    return splitPane;
  }
}
