/*
 * Maintenance form for the CATEGORIAS table, holding a code, a name, and normal and holiday sale
 * prices plus normal and extra hourly prices. The constructor creates the fields, turns on
 * automatic codes, binds the columns in configure, then builds the layout. Name is required, and
 * each price defaults to zero.
 */
package app.sales;

import java.awt.BorderLayout;

import javax.swing.JComponent;

class CategoryForm extends BaseForm {
  private TextField code;
  private TextField name;
  private TextField retailPrice;
  private TextField holidayPrice;
  private TextField hourlyPrice;
  private TextField extraHourPrice;

  final CategoryWindow window;

  CategoryForm(CategoryWindow window) {
    super(window, "CATEGORIAS", "Categorías");
    this.window = window;
    code = new LookupField(2);
    name = new TextField(30);
    retailPrice = new DecimalField(6, 2, false);
    holidayPrice = new DecimalField(6, 2, false);
    hourlyPrice = new DecimalField(6, 2, false);
    extraHourPrice = new DecimalField(6, 2, false);

    setAutoCode(true);
    configure();
    buildLayout();
  }

  private void configure() {
    DataRow cols = getRow();
    cols.bind("CODIGO", code);
    cols.bind("NOMBRE", name);
    cols.bind("PVENTA", retailPrice);
    cols.bind("PVENTAFEST", holidayPrice);
    cols.bind("PHORA", hourlyPrice);
    cols.bind("PHORAEXTRA", extraHourPrice);

    setKeyColumns("CODIGO");
    setSearchFields("CODIGO,NOMBRE");
    setRequired(name, "Nombre");
    // All four prices default to Amounts.ZERO, so a new category never starts with an empty price.
    setDefault(retailPrice, Amounts.ZERO);
    setDefault(holidayPrice, Amounts.ZERO);
    setDefault(hourlyPrice, Amounts.ZERO);
    setDefault(extraHourPrice, Amounts.ZERO);
  }

  private void buildLayout() {
    FormPanel keys = new FormPanel();
    keys.setBorder(new PanelBorder());
    keys.addRow("Código:", code);
    keys.addRow("Nombre:", name);

    FormPanel retailPricePanel = new FormPanel();
    retailPricePanel.setBorder(new PanelBorder("Precio de venta"));
    retailPricePanel.addRow("Normal:", retailPrice);
    retailPricePanel.addRow("Festivo:", holidayPrice);

    FormPanel hoursPricePanel = new FormPanel();
    hoursPricePanel.setBorder(new PanelBorder("Precio por hora"));
    hoursPricePanel.addRow("Normal:", hourlyPrice);
    hoursPricePanel.append("Extra:", extraHourPrice, Icons.ENTER);
    // Registers extraHourPrice with the window as its last field, matching the Enter icon placed
    // beside it.
    window.registerLastFields(new JComponent[]{extraHourPrice});

    // Keys go on top, sale prices on the west and hourly prices in the centre.
    getContentPanel().add(keys, BorderLayout.NORTH);
    getContentPanel().add(retailPricePanel, BorderLayout.WEST);
    getContentPanel().add(hoursPricePanel, BorderLayout.CENTER);
  }
}
