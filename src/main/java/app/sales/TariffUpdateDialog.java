/*
 * Dialog that collects the filters for a tariff price update: an article range, a family, a
 * percentage increment and a date. Each code field is paired with a name field filled from
 * ARTICULOS or FAMILIAS, and all five inputs are bound by name to the dialog's session state row.
 */
package app.sales;

import java.awt.BorderLayout;

import javax.swing.JPanel;

class TariffUpdateDialog extends DataDialog {

  TextField articleFrom = new TextField(15);
  private TextField articleFromName = new TextField(45);
  TextField articleTo = new TextField(15);
  private TextField articleToName = new TextField(45);
  TextField familyFrom = new TextField(10);
  private TextField familyName = new TextField(40);
  DecimalField increment = new DecimalField(5, 2);
  DateField date = new DateField();
  final SpecialTariffWindow owner;

  TariffUpdateDialog(SpecialTariffWindow app) {
    super(app.getContext(), "Actualización de tarifas");
    this.owner = app;

    FormPanel topPanel = new FormPanel();
    topPanel.setBorder(new PanelBorder());
    topPanel.append("Artículo inicio:", articleFrom, articleFromName);
    topPanel.append("            Fin:", articleTo, articleToName);
    topPanel.append("Familia:", familyFrom, familyName);

    FormPanel mainPanel = new FormPanel();
    mainPanel.setBorder(new PanelBorder());
    mainPanel.append("Incremento de precios:", increment, "%");
    mainPanel.addRow("Fecha:", date);

    JPanel panel = new JPanel(new BorderLayout());
    panel.add(topPanel, BorderLayout.NORTH);
    panel.add(mainPanel, BorderLayout.CENTER);
    getContentPane().add(panel);

    setDefaultValue(increment, Amounts.ZERO);
    DataRow p = getSessionState();
    p.bind("ARTINI", articleFrom);
    p.bind("ARTFIN", articleTo);
    p.bind("FAMILIA", familyFrom);
    p.bind("INCREMENTO", increment);
    p.bind("FECHA", date);
    // Each pair shows the name found for the typed code, with the last argument as its label.
    showPair(articleFrom, articleFromName, "ARTICULOS", "Artículo inicio");
    showPair(articleTo, articleToName, "ARTICULOS", "Artículo fin");
    showPair(familyFrom, familyName, "FAMILIAS", "Familia");
  }

}
