/*
 * Edits the per-article discounts of the tariff selected in the window's tariff editor, stored in
 * TARIFASDTO and keyed by tariff and article. Three discount fields feed a calculator whose result
 * is saved as DESCUENTO and shown in the table. Picking an article fills its name and first
 * discount, and the article's family code drives a second lookup that offers the family's discount
 * to the first field.
 */
package app.sales;

import java.awt.BorderLayout;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JPanel;

import lib.util.DefaultedValue;
import lib.util.ValueHolder;
import lib.util.ValueSource;

class DiscountEditor extends TariffBase {

  private TextField article = new TextField(15);
  private TextField articleName = new TextField(45);
  private TextField date = new DateField();
  private DecimalField dto1 = new DecimalField(4, 2, false);
  private DecimalField dto2 = new DecimalField(4, 2, false);
  private DecimalField dto3 = new DecimalField(4, 2, false);
  /**
   * Built from the three discount fields and bound as DESCUENTO, so the derived value is stored
   * next to DTO1, DTO2 and DTO3.
   */
  private ValueSource discount = new DiscountCalculator(dto1, dto2, dto3);
  final SpecialTariffWindow owner2;

  protected DiscountEditor(SpecialTariffWindow ac) {
    super(ac, "TARIFASDTO", "Descuentos");
    this.owner2 = ac;
    init();
  }

  protected void addParams(DataRow par) {
    // TARIFA is added as a plain column with no field bound to it.
    par.addColumn("TARIFA");
    par.bind("ARTICULO", article);
    par.bind("DESCUENTO", discount);
    par.bind("DTO1", dto1);
    par.bind("DTO2", dto2);
    par.bind("DTO3", dto3);
    par.bind("FECHA", date);
  }

  @Override
  protected void addLabels(Map labels) {
    labels.put("ARTICULO", "Artículo");
    labels.put("DTO1", "Descuento 1");
    labels.put("DTO2", "Descuento 2");
    labels.put("DTO3", "Descuento 3");
    labels.put("FECHA", "Fecha");
  }

  @Override
  protected void setupFields() {
    addParams(getRow());
    setKeyColumns("TARIFA,ARTICULO");
    // Ties this page to the tariff editor, so owner2.tariffPanel must already be assigned when
    // this runs.
    setMaster(owner2.tariffPanel);

    // Carries the article's FAMILIA from the article lookup into the key of the family lookup.
    ValueHolder famCode = new ValueHolder();

    DataRow v1 = new DataRow();
    v1.bind("CODIGO", article);
    v1.bind("NOMBRE", articleName);
    v1.bind("FAMILIA", famCode);
    v1.bind("DESCUENTO1", new DefaultedValue(dto1, null));
    addRequiredLookup("CODIGO", v1, "ARTICULOS", "Artículo");

    // The family discount goes through DiscountValueField, which passes it on only when its
    // getObject() is null, so a discount already set from the article is kept.
    DiscountValueField discount1 = new DiscountValueField(this, dto1, Amounts.ZERO);

    DataRow v2 = new DataRow();
    v2.bind("CODIGO", famCode);
    v2.bind("DESCUENTO1", discount1);
    addLookup("CODIGO", v2, "FAMILIAS");

    setDefault(dto1, Amounts.ZERO);
    setDefault(dto2, Amounts.ZERO);
    setDefault(dto3, Amounts.ZERO);
  }

  @Override
  protected void setupTable() {
    CobrosTable td = createTable(9);
    td.addColumn("ARTICULO", "Artículo", 15, "TARIFA,ARTICULO");
    td.addColumn(columnOf(articleName), "Nombre", 15);
    td.addDecimalColumn("DESCUENTO", " % Dto ", 4, 2);
    td.addColumn("FECHA", "Fecha");
  }

  final JComponent buildPanel() {
    FormPanel bottomPanel = new FormPanel();
    bottomPanel.setBorder(new PanelBorder());
    bottomPanel.append("Artículo:", article, articleName);
    bottomPanel.append("Descuentos:", dto1, dto2);
    bottomPanel.append(dto3);
    bottomPanel.append("%    Fecha:", date);
    bottomPanel.append(Icons.SPACER);
    owner2.registerFields(date);

    JPanel all = new JPanel(new BorderLayout());
    all.add(getTable(), BorderLayout.CENTER);
    all.add(bottomPanel, BorderLayout.SOUTH);
    return all;
  }

}
