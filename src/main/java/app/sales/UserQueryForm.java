/*
 * Edits QUERYUSR rows as a detail of the owner's master, listing the users with permission for
 * each CODIGO. Rows are keyed by CODIGO and USUARIO, and the user field is looked up against
 * SYS.USERS through its LOGIN column. buildPanel places the grid above the user field.
 */
package app.sales;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

class UserQueryForm extends FormBase {

  private TextField userField = new TextField(15);

  final ModuleOwner owner;

  //**********************************************************************

  UserQueryForm(ModuleOwner owner) {
    super(owner, "QUERYUSR", "Usuarios");
    this.owner = owner;

    DataRow params = getRow();
    params.addColumn("CODIGO");
    params.bind("USUARIO", userField);

    setKeyColumns("CODIGO,USUARIO");
    setMaster(owner.master);

    // The lookup row binds LOGIN to the user field, so the typed user is matched against SYS.USERS
    // by login.
    DataRow joinExpr = new DataRow();
    joinExpr.bind("LOGIN", userField);
    addLookup("LOGIN", joinExpr, "SYS.USERS", "Usuario");

    getTable().addColumn("USUARIO", " Usuarios con permiso ", 15,
                                                    "CODIGO,USUARIO");
  }

  //**********************************************************************

  final JComponent buildPanel() {
    FormPanel groupPanel = new FormPanel();
    groupPanel.setBorder(new PanelBorder());
    groupPanel.addRow("Usuario:", userField,
                              new JLabel(Icons.INFO));

    // The user field is registered with the owner.
    owner.registerFields(new JComponent[] {userField});

    JPanel panel = new JPanel(new BorderLayout());
    panel.add(getTable(), BorderLayout.CENTER);
    panel.add(groupPanel, BorderLayout.SOUTH);

    return panel;
  }

}
