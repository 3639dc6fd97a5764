/*
 * Edits the canon rows attached to the article in the parent stock form, one per article and canon
 * code, with the code looked up among articles. Besides binding each field to its column, the
 * constructor wires listeners that keep the check boxes consistent: invisible and value-sale
 * exclude each other, raw material forces a fixed set of flags and disables them, and choosing the
 * '%' kind clears raw material. A validator refuses a zero factor for the '%' and 'A' kinds.
 * createPanel lays the table above the editing panel.
 */
package app.sales;

import java.awt.BorderLayout;
import java.math.BigDecimal;
import java.sql.SQLException;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Formulario para gestionar los cánones de un artículo.
 */
class CanonForm extends FormBase {

  private TextField code = new TextField(15);
  private TextField name = new TextField(43);
	private ComboBox kind = new ComboBox(false);
  private DecimalField factor = new DecimalField(5, 3, false);
  private CheckBox rawMaterial = new CheckBox("Materia prima");
  private CheckBox purchase = new CheckBox("Compra");
  private CheckBox sale = new CheckBox("Venta");
  private CheckBox nationalOnly = new CheckBox("Sólo nacional");
  private CheckBox invisible = new CheckBox("Invisible");
  private CheckBox valueSale = new CheckBox("Valorar venta");
  
  final ArticleStockForm parent;
  
  
  CanonForm(ArticleStockForm parent) {
    super(parent, "CANONES", "Cánones");
    this.parent = parent;
    
    // The stored values are the one-letter codes '%', 'U' and 'A'; the validator and listeners
    // below compare against these codes.
    kind.clear();
    kind.addOption("% Precio", "%");
    kind.addOption("Unitario", "U");
    kind.addOption("Acumulado", "A");
    
    DataRow row = getRow();
    row.addColumn("ARTICULO");
    row.bind("CANON", code);
    row.bind("TIPO", kind);
    row.bind("FACTOR", factor);
    row.bind("MATPRIMA", rawMaterial);
    row.bind("COMPRA", purchase);
    row.bind("VENTA", sale);
    row.bind("NACIONAL", nationalOnly);
    row.bind("INVISIBLE", invisible);
    row.bind("VALVENTA", valueSale);
    
    setKeyColumns("ARTICULO,CANON");
    setMaster(parent.stockBlock);
    // The canon code is looked up in the ARTICULOS table, so a canon code is an article code and
    // its name comes from that lookup.
    addLookup(code, name, "ARTICULOS", "Canon");
    setDefault(factor, Amounts.ZERO);
    // Runs before saving. For '%' and 'A' a zero factor is refused, while 'U'
    // accepts zero. Example: 'U' with 0.000 passes, and '%' with 0.000 fails.
    addValidator(factor, () -> {
      try {
        BigDecimal factor = this.factor.getDecimal();
        String kind = (String)this.kind.getObject();
        if (("%".equals(kind) || "A".equals(kind)) && factor.signum() == 0)
          throw new SQLException("El factor debe ser mayor que cero.");
      } catch (Throwable t) {
        // Any failure, including the SQLException above, is rethrown unchecked so it can leave the
        // validator lambda without being declared.
        throw sneakyThrow(t);
      }
    });
    
    setDefault(purchase, true);
    setDefault(sale, true);
    setDefault(valueSale, true);
    // These two listeners make invisible and value-sale exclude each other: selecting one clears
    // the other, while clearing one leaves the other unchanged.
    invisible.addChangeListener(e -> {
      if (invisible.isSelected()) valueSale.setSelected(false);
    });
    valueSale.addChangeListener(e -> {
      if (valueSale.isSelected()) invisible.setSelected(false);
    });
      
    rawMaterial.addChangeListener(e -> {
      boolean rawMat = rawMaterial.isSelected();
      if (rawMat) {
        // Raw material is not combined with the '%' kind, so it switches to 'U'; the kind listener
        // below clears raw material in the opposite direction.
        if ("%".equals(kind.getObject())) kind.setObject((Object) "U");
        purchase.setSelected(false);
        sale.setSelected(true);
        nationalOnly.setSelected(false);
        invisible.setSelected(true);
        valueSale.setSelected(false);
      }
      // Enabling runs on both states, so deselecting raw material enables the five flags again
      // while keeping the values it forced.
      setFieldEnabled(purchase, !rawMat);
      setFieldEnabled(sale, !rawMat);
      setFieldEnabled(nationalOnly, !rawMat);
      setFieldEnabled(invisible, !rawMat);
      setFieldEnabled(valueSale, !rawMat);
    });
    
    kind.addChangeListener(e -> {
      if ("%".equals(kind.getObject()))
        rawMaterial.setSelected(false);
    });
    
    CobrosTable table = getTable();
    table.addColumn("CANON", "Canon", 15, "ARTICULO,CANON");
    table.addColumn(columnOf(name), "Nombre", 35);
    table.addColumn("TIPO", "T", 1);
    table.addDecimalColumn("FACTOR", " Factor ", 5, 3);
  }

  
  final JComponent createPanel() {
    FormPanel panel = new FormPanel();
    panel.setBorder(new PanelBorder());

    panel.append("Canon:", code, name);
    panel.addGap(2);
    panel.addRow("Tipo:", kind);
    panel.append("  Factor:", factor);
    panel.append("  ", rawMaterial);
    panel.append("Ámbito:", purchase, sale);
    panel.append(nationalOnly);
    panel.append("  ", invisible);
    panel.append("  ", valueSale);
    
    panel.append(Icons.END);
    parent.registerLastFields(new JComponent[]{valueSale});
    
    
    JPanel thisPanel = new JPanel(new BorderLayout());
    thisPanel.add(getTable(), "Center");
    thisPanel.add(panel, "South");
    return thisPanel;
  } // createPanel


  /** Relanza la excepción sin declararla. */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
  
}
