/*
 * Extends the representative form with commission rates, a zone chief, per-representative mail
 * sending settings and web shop access. Most fields are bound by name to the form's row in
 * addParams. The web shop password is tracked separately: refreshState shows a placeholder for it,
 * checkChanges and save compare the typed value against that placeholder, and save writes WEBPASS
 * only when the two differ. A popup menu offers a mail sending test and client reassignment, but
 * only for a saved, unchanged record.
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

import lib.util.ConstantValue;
import lib.util.ObjectUtil;
import lib.util.ValueHolder;

public class RepresentativeForm extends RepresentativeForm2 {

  private final TextField comision = new DecimalField(4, 2, false);
  private final TextField comisionjef = new DecimalField(4, 2, false);
  private final TextField jefezona;
  private final TextField jefenombre = new TextField(40);
  private final TextField mailbcc = new TextField(40, 120);
  private final TextField mailsmtp = new TextField(40, 80);
  private final TextField mailport = new LookupField(5);
  private final TextField mailuser = new TextField(40, 80);
  private final PasswordField mailpass = new PasswordField(40);
  private final TextArea mailfirma = new TextArea();
  private final ComboBox mailsecurity = new ComboBox(false);
  private final CheckBox mailtrust = new CheckBox("Verificar certificado");
  private final CheckBox allowWebAccess = new CheckBox("Permitir acceso");
  /**
   * Holds WEBPASS as loaded by the link in setupDefaults; refreshState only checks whether it is
   * null.
   */
  private final ValueHolder storedWebPass = new ValueHolder();
  /**
   * The value the password field showed after the last load or save: "*" when a password is
   * stored, null when none. Both checkChanges and save compare against it.
   */
  private Object lastWebPass;
  private final PasswordField webPassField = new PasswordField(15);
  private final TextField pedseries = new TextField(2);
  private final TextField pedseriesName = new TextField(30);
  private PopupMenu menu;
  final RepCommissionDialog app;

  protected RepresentativeForm(RepCommissionDialog app, boolean buildNow) {
    super(app, false);
    this.app = app;
    // Built here rather than at the declaration because its size argument comes from app.params.
    jefezona = new LookupField(app.params.getGeneralIntValue());
    setProcedure("FRM_REPRESENTANTES");
    mailsecurity.addOption("Ninguna", null);
    mailsecurity.addOption("TLS", "T");
    mailsecurity.addOption("SSL", "S");
    // Enables the password field only while web access is checked; the action listener clears the
    // field on each action event, so re-enabling starts from an empty password.
    allowWebAccess.addItemListener(evt -> setFieldEnabled(webPassField, allowWebAccess.isSelected()));
    allowWebAccess.addActionListener(evt -> webPassField.setObject(null));

    // With buildNow false, initData is skipped here and left to the caller.
    if (buildNow) {
      initData();
    }
  }

  @Override
  protected void initData() {
    super.initData();

    setRequired(comision, "Comisión");
    setRequired(comisionjef, "Comisión como jefe de zona");

    setDefault(comision, Amounts.ZERO);
    setDefault(comisionjef, Amounts.ZERO);
    setFieldEnabled(tabs, true);

    setupValidation();
    setupDefaults();
  }

  private void setupValidation() {
    ValueHolder zonaNombre = new ValueHolder();
    // Both lookups below share this fixed TIPO "R" together with the jefezona code.
    ConstantValue zonaTipo = new ConstantValue("R");

    DataRow v = new DataRow();
    v.bind("CODIGO", jefezona);
    v.bind("TIPO", zonaTipo);
    v.bind("JEFEZONA", zonaNombre);
    // Reads the chosen representative's own JEFEZONA into zonaNombre for the validator below.
    addLookup("CODIGO", v, "REPRESENTANTES");

    DataRow vc = new DataRow();
    vc.bind("TIPO", zonaTipo);
    vc.bind("CODIGO", jefezona);
    vc.bind("NOMBREF", jefenombre);
    // Fills the zone chief's name from CONTACTOS by type and code.
    addLookup("TIPO,CODIGO", vc, "CONTACTOS", "Jefe de zona");

    addSearch("CODIGO", vc, "REPRESENTANTES");
    // An empty zone chief passes. A representative cannot be its own chief, and a representative
    // that already has a zone chief of its own (zonaNombre not null) is rejected. Both errors are
    // raised as SQLException.
    addValidator(jefezona, () -> {
      Object zona = jefezona.getObject();
      if (zona == null) {
        return;
      }
      if (zona.equals(codeField.getObject())) {
        throw new SQLException("El jefe de zona no puede ser él mismo.");
      }
      Object nombre = zonaNombre.getObject();
      if (nombre != null) {
        throw new SQLException("El jefe de zona " + jefezona.getObject() + " no es válido.");
      }
    });
  }

  private void setupDefaults() {
    DataRow d = new DataRow();
    d.bind("CODIGO", codeField);
    d.bind("WEBPASS", storedWebPass);
    // Loads the stored WEBPASS for the current CODIGO into storedWebPass.
    addLink("CODIGO", d, "REPRESENTANTES");
    setDefault(webPassField, "");
    // Stays disabled until allowWebAccess is checked, through the item listener set in the
    // constructor.
    setFieldEnabled(webPassField, false);

    setDefault(allowWebAccess, false);
    setFieldEnabled(allowWebAccess, true);

    addLookup(pedseries, pedseriesName, "VENPEDSER", "Serie de pedidos");
  }

  @Override
  protected void addParams(DataRow par) {
    // WEBPASS is left out here; save writes it only when the password actually changed.
    super.addParams(par);
    par.bind("COMISION", comision);
    par.bind("COMISIONJ", comisionjef);
    par.bind("JEFEZONA", jefezona);
    par.bind("MAILBCC", mailbcc);
    par.bind("MAILSMTP", mailsmtp);
    par.bind("MAILPORT", mailport);
    par.bind("MAILSECUR", mailsecurity);
    par.bind("MAILTRUST", mailtrust);
    par.bind("MAILUSER", mailuser);
    par.bind("MAILPASS", mailpass);
    par.bind("MAILFIRMA", mailfirma);
    par.bind("PEDSERIE", pedseries);
  }

  @Override
  protected void layoutComponents() {
    UiUtil.setNextFocus(emailField, comision);

    tabs.addTab("General", createGeneralPanel());
    tabs.addTab("Gestión", buildRepresentativeTab());
    tabs.addTab("Comisión", app.commission.createStandardPanel());
    tabs.addTab("Seguim.", app.followUp.createStandardPanel());
    tabs.addTab("Observ.", notesArea);
    tabs.addTab("Docs.", createDocumentsPanel());

    JPanel topPanel = new JPanel(new BorderLayout());
    topPanel.add(createHeaderPanel(), BorderLayout.NORTH);
    topPanel.add(tabs, BorderLayout.CENTER);
    getContentPanel().add(topPanel);
  }

  private JComponent buildRepresentativeTab() {
    TabbedPane tabs = new TabbedPane();
    tabs.addTab(" Datos ", buildDataPanel());
    tabs.addTab("Envío e-mail", buildMailPanel());
    tabs.addTab("Firma e-mail", buildSignaturePanel());
    return tabs;
  }

  private JComponent buildDataPanel() {
    FormPanel p1 = new FormPanel();
    p1.setBorder(new PanelBorder());
    // Commission rates are laid out only for users with the commissions permission.
    if (app.hasCommissionsPermission()) {
      p1.append("Comisión:", comision, "%");
      p1.append("  Comisión como jefe de zona:", comisionjef);
      p1.append("%");
    }
    p1.append("Jefe de zona:", jefezona, jefenombre);

    // Without a web shop license, the password, access and order series fields are never added to
    // the panel.
    if (!app.session.getLicense().hasWebShop()) {
      return p1;
    }

    FormPanel p2 = new FormPanel();
    p2.setBorder(new PanelBorder());
    p2.append("Tienda web - Contraseña:", webPassField, " ");
    p2.append(allowWebAccess);
    p2.append("Serie de pedidos:", pedseries, pedseriesName);

    JPanel topPanel = new JPanel(new BorderLayout());
    topPanel.add(p1, BorderLayout.NORTH);
    topPanel.add(p2, BorderLayout.CENTER);
    return topPanel;
  }

  private JComponent buildMailPanel() {
    FormPanel topPanel = new FormPanel();
    topPanel.setBorder(new PanelBorder());
    topPanel.addRow("e-mail CCO:", mailbcc);
    topPanel.addGap(4);
    topPanel.addRow("Servidor SMTP:", mailsmtp);
    topPanel.addRow("Puerto:", mailport);
    topPanel.append("(en blanco equivale al predeterminado)");
    topPanel.addGap(4);
    topPanel.append("Seguridad:", mailsecurity, " ");
    topPanel.append(mailtrust);
    topPanel.addGap(4);
    topPanel.addRow("Usuario:", mailuser);
    topPanel.addRow("Clave:", mailpass);

    String title = " Configuración del envío de e-mail:";
    JPanel panel = new JPanel(new BorderLayout());
    panel.add(new JLabel(title), BorderLayout.NORTH);
    panel.add(topPanel, BorderLayout.CENTER);
    return panel;
  }

  private JComponent buildSignaturePanel() {
    String title = " Firma de los mensajes:";
    JPanel panel = new JPanel(new BorderLayout());
    panel.add(new JLabel(title), BorderLayout.NORTH);
    panel.add(mailfirma, BorderLayout.CENTER);
    return panel;
  }

  @Override
  public void refreshState() {
    // Example: with a stored password, the box is checked, the field shows "*" and lastWebPass
    // becomes "*". With no stored password, all three are cleared.
    Object webPass = storedWebPass.getObject();
    allowWebAccess.setSelected(webPass != null);

    lastWebPass = webPass != null ? "*" : null;
    webPassField.setObject(lastWebPass);
  }

  @Override
  public boolean checkChanges() {
    // Example: with a stored password and the field left untouched, "*" equals "*" and nothing
    // changed. Typing "abc" or unchecking access (null) counts as a change.
    Object v = currentWebPass();
    boolean passChanged = !ObjectUtil.equal(v, lastWebPass);
    // An empty record, or one with neither kind of change, needs no prompt and returns true at
    // once.
    if (isEmptyRecord()) {
      return true;
    }
    if (!isModified() && !passChanged) {
      return true;
    }

    StringBuilder msg = new StringBuilder();
    if (isModified() && passChanged) {
      msg.append("Ha realizado cambios en los datos y ha ");
      msg.append("modificado la contraseña para la tienda web.\n");
    } else if (isModified()) {
      msg.append("Ha realizado cambios en los datos.\n");
    } else {
      assert passChanged;
      msg.append("Ha modificado la contraseña para la tienda web.\n");
    }
    msg.append("¿Desea guardar estos cambios?");

    return Dialogs.confirm(getContext(), getTitle(), msg.toString(), "Sí", "No", Dialogs.QUESTION);
  }

  @Override
  public void save() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, SocketException, SQLException {
    Object v = currentWebPass();
    // The "*" placeholder is never written back, because WEBPASS is set only when the value
    // differs from lastWebPass. markChanged(true) flags the record even if no bound field was
    // edited.
    if (!ObjectUtil.equal(v, lastWebPass)) {
      setValue("WEBPASS", v);
      markChanged(true);
    }

    super.save();
    // Updated only after super.save returns, so a save that throws leaves the comparison base as
    // it was.
    lastWebPass = v;
  }

  private Object currentWebPass() {
    // With access unchecked, the password is always null, whatever the field holds.
    return allowWebAccess.isSelected() ? webPassField.getObject() : null;
  }

  @Override
  public void showMenu() {
    // The menu actions work on the saved record, so the menu is skipped while there are unsaved
    // edits or there is no record.
    if (isModified() || isEmptyRecord()) {
      return;
    }

    String cmdTestMail = "Comprobar el envío de e-mail";
    String cmdAssignments = "Asignación de clientes a otro representante";

    // Built once and reused. Choices are matched by label text, so these local strings must equal
    // the added items.
    if (menu == null) {
      menu = new PopupMenu(getContext(), app.getTitle() + " - Menú");
      menu.addItem(cmdTestMail);
      menu.addItem(cmdAssignments);
    }

    Object cmd = menu.choose();
    if (cmdTestMail.equals(cmd)) {
      sendMailTest();
    } else if (cmdAssignments.equals(cmd)) {
      openAssignDialog();
    }
  }

  private void sendMailTest() {
    DataRow p = new DataRow();
    // Passes the form's current mail settings to the MailTest form, with the representative's
    // e-mail as the sender.
    p.bind("MAILFROM", emailField);
    p.bind("MAILBCC", mailbcc);
    p.bind("MAILSMTP", mailsmtp);
    p.bind("MAILPORT", mailport);
    p.bind("MAILSECUR", mailsecurity);
    p.bind("MAILTRUST", mailtrust);
    p.bind("MAILUSER", mailuser);
    p.bind("MAILPASS", mailpass);
    getContext().openForm("MailTest", p);
  }

}
