/*
 * Maintenance frame for the CENTROSTRAB table of work centres, holding a code, a name, a Social
 * Security contribution account code, a legal text and an e-mail text. The constructor creates the
 * fields and binds them to the row of a BaseForm it owns. It then sets the key, search fields,
 * required fields and the default legal text, and lays out the keys above tabs for the two texts.
 */
package app.sales;

import java.awt.BorderLayout;

public class WorkCenterForm extends BaseFrame {
  private TextField code;
  private TextField name;
  private TextField socialSecurityCode;
  private TextArea legalText;
  private TextArea mailText;

  public WorkCenterForm(AppContext2 context) {
    super(context);
    code = new LookupField(3);
    name = new TextField(40);
    socialSecurityCode = new TextField(15, true);
    legalText = new TextArea(4, 4);
    mailText = new TextArea(4, 4);
    setResizable(true);

    BaseForm baseForm = new BaseForm(this, "CENTROSTRAB", "Centros de trabajo");
    DataRow cols = baseForm.getRow();
    cols.bind("CODIGO", code);
    cols.bind("NOMBRE", name);
    cols.bind("CCCSS", socialSecurityCode);
    cols.bind("TXTLEGAL", legalText);
    cols.bind("MAILTEXT", mailText);

    baseForm.setKeyColumns("CODIGO");
    baseForm.setSearchFields("CODIGO,NOMBRE");
    // Name and the contribution account code must both be filled before a record is accepted.
    baseForm.setRequired(name, "Nombre");
    baseForm.setRequired(this.socialSecurityCode, "Código de cuenta de cotización de la Seguridad Social");
    // New work centres start with a legal text citing the statutory record-keeping obligation.
    baseForm.setDefault((lib.util.ValueSource) legalText,
        (Object) "Registro basado en la obligación establecida en el art. 35.5 del Texto Refundido del Estatuto de los Trabajadores (RDL 2/2015 de 23 de octubre)");

    FormPanel keys = new FormPanel();
    keys.setBorder(new PanelBorder());
    keys.addRow("Código:", code);
    keys.addRow("Nombre:", name);
    keys.addRow("CCC:", socialSecurityCode);

    // Each free text gets its own tab.
    TabbedPane tabs = new TabbedPane();
    tabs.addTab("Texto legal", legalText);
    tabs.addTab("Texto e-mail", mailText);

    getContentPane().add(keys, BorderLayout.NORTH);
    getContentPane().add(tabs, BorderLayout.CENTER);
  }
}
