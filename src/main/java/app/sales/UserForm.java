/*
 * Record form for database users. The master row binds login, name, group, connection limit,
 * password, e-mail and 2FA inactivity days. A sub-record in USUARIOS, linked by USUARIO, holds the
 * menu permission and three permission flags in hidden value holders. After a load, afterLoad
 * copies those holders into the visible menu field and checkboxes. Insert, update and delete all
 * go through executeUserAdmin, which sends the visible values to the USER_ADMIN procedure with
 * CREATE, ALTER or DROP. The form menu offers access to all databases or read-only access through
 * the same procedure, each after a confirmation.
 */
package app.sales;

import java.awt.BorderLayout;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.swing.JComponent;
import javax.swing.JPanel;

import lib.util.ObjectUtil;
import lib.util.ValueHolder;
import lib.util.ValueSource;
import lombok.Lombok;
import lombok.SneakyThrows;

class UserForm extends BaseForm
{
    //----------------
    // INSTANCE FIELDS:
    //----------------
  
    TextField   login       = new TextField(15);
    PasswordField password    = new PasswordField(15);
    
    private TextField   name        = new TextField(40);
    private TextField   userGroup   = new TextField(15,true);
    private TextField   maxConnections = new LookupField(3);
    private TextField email         = new TextField(40,120);
    private LookupField twoFactorDays = new LookupField(3,false);
    
    /**
     * Not bound to any column; its state only decides whether the password field can be edited.
     */
    CheckBox        allowAccessCheckbox = new CheckBox("Permitir acceso");

    /**
     * These holders carry the sub-record values as loaded; updateRecord compares the visible
     * fields with them to detect permission changes the master row cannot show.
     */
    private ValueHolder   menuAccessValue = new ValueHolder();
    private ValueHolder   menuDetailValue = new ValueHolder();
    private ValueHolder   twoFactorValue = new ValueHolder();
    private ValueHolder   companySearchValue = new ValueHolder();
    private ValueHolder   newExercisesValue = new ValueHolder();

    /**
     * Visible copies of the holders above; these are what gets sent to USER_ADMIN.
     */
    private TextField     menuField = new LookupField(6);
    private TextField     menuDetailField = new TextField(40);
    private CheckBox      twoFactorCheckbox = new CheckBox("Configurar 2FA");
    private CheckBox      companySearchCheckbox = new CheckBox("Búsqueda de empresas ");
    private CheckBox      newExercisesCheckbox = new CheckBox("Acceso a nuevos ejercicios");
    
    /** Popup-menu con las opciones para conceder al usuario acceso a todas las base de datos. */
    private PopupMenu            readOnlyChoice;
    
    final UsersWindow owner;

    //----------------
    // CONSTRUCTOR:
    //----------------
    
    UserForm (UsersWindow owner)
    {
        super(owner,"SYS.USERS","Usuarios");
        this.owner = owner;
        setMenuEnabled(true);

        DataRow row = getRow();
        // Construir datos maestros:
        row.bind("LOGIN",       this.login);
        row.bind("NAME",        this.name);
        row.bind("USERGROUP",   this.userGroup);
        row.bind("MAXCONN",     this.maxConnections);
        row.bind("PASSWORD",    new CheckBoxBinding(this, owner));
        row.bind("EMAIL",       this.email);
        row.bind("DAYS2FA",     this.twoFactorDays);
        // Unchecking the box disables the password field and checking it enables it again.
        allowAccessCheckbox.addItemListener(evt
          -> setFieldEnabled(this.password, allowAccessCheckbox.isSelected()));
        
        // LOGIN is the record key and is also the link column of the permissions sub-record below.
        setKeyColumns("LOGIN");
        setRequired(login, "Usuario");
        setSearchFields("LOGIN,NAME", "SYSUSERS");
        
        // Permisos en vigor:
        DataRow permisos = new DataRow();
        permisos.bind("USUARIO",   login);
        permisos.bind("MENPERMISO",menuAccessValue);
        permisos.bind("PERMISO2FA",twoFactorValue);
        permisos.bind("EBUSQUEDA", companySearchValue);
        permisos.bind("EACCESO",   newExercisesValue);
        // The sub-record row binds USUARIO to the same login field, so it follows whichever user
        // is loaded.
        addSubRecord("USUARIO", permisos, "USUARIOS");

        // Subventana para elegir el menu a conceder:
        addLookup(menuAccessValue, menuDetailValue,  "MENPERMISOS");
        // Visible lookup for choosing a menu code; its description goes into menuDetailField.
        addLookup(menuField,menuDetailField, "MENPERMISOS", "Permisos de Menús");
        
        setDefault(userGroup,"DBA");
        setDefault(password,"");
        setDefault(twoFactorDays,4);
        setDefault(allowAccessCheckbox,true);
        setFieldEnabled(allowAccessCheckbox, true);
        setFieldEnabled(menuField, true);
        setFieldEnabled(twoFactorCheckbox, true);
        setDefault(twoFactorCheckbox, true);
        setFieldEnabled(companySearchCheckbox, true);
        setDefault(companySearchCheckbox, false);
        setFieldEnabled(newExercisesCheckbox, true);
        setDefault(newExercisesCheckbox, false);
        
        // The connection limit can only be edited in admin mode.
        setFieldEnabled(maxConnections, getFrame().isAdminMode());
        // The default is computed when it is applied: for login WEBUSER it is 50, for any other
        // login 5.
        setDefault(maxConnections, (ValueSource)()
            -> "WEBUSER".equals(login.getString()) ? 50 : 5);
        onChange(login, ()
            -> { String user = login.getString();
                 // Only for new records: WEBUSER and HORAS get no group and 2FA unchecked, and
                 // WEBUSER also gets a fixed password.
                 if (isNewRecord() && ("WEBUSER".equals(user) || "HORAS".equals(user))) {
                     userGroup.setObject(null); 
                     if ("WEBUSER".equals(user))
                         this.password.setObject ("webuser");
                     twoFactorCheckbox.setSelected(false);
                 }});
    }

    final void buildPanel ()
    {
        FormPanel p1 = new FormPanel();
        p1.setBorder(new PanelBorder());
        p1.addRow("Usuario:", login);
        // After the login field, focus moves on to the group field.
        UiUtil.setNextFocus(this.login, new JComponent[] {userGroup});
        p1.addRow("  Máx. conexiones:", maxConnections);
        p1.addRow(" ", allowAccessCheckbox);
        p1.addRow("Grupo:", userGroup);
        p1.addRow("  Clave:", password);
        p1.addRow("Nombre:", name);
        p1.addGap(4);
        p1.addRow("e-mail 2FA:", email);
        p1.addRow("Días inactivo:", twoFactorDays, "para la autenticación de doble factor (2FA)");
        p1.addGap(4);
        p1.addRow("Permisos:", twoFactorCheckbox);
        p1.addRow("", companySearchCheckbox, newExercisesCheckbox);
        p1.addGap(4);
        p1.addRow("''  Menús:", menuField, menuDetailField);
        p1.append(Icons.DEFAULT); 
        // The menu field is registered with the owning window in addition to being laid out here.
        owner.registerFields(new JComponent[] {menuField});
        JPanel p2 = new JPanel(new BorderLayout());
        p2.add(p1, BorderLayout.NORTH);
        // The owner's users panel fills the space under the form fields.
        p2.add(owner.usersPanel.buildPanel(), BorderLayout.CENTER);
        getContentPanel().add(p2);
    }
    
    /**
     * Runs after a record is loaded, so the visible permission fields reflect that record instead
     * of what was left from the previous one.
     */
    public @Override void afterLoad()
    {
      // Prefill the values of the menu fields:
      menuField.setObject(menuAccessValue.getObject());
      menuDetailField.setObject(menuDetailValue.getObject());
      // Prefill the values of 2FA, search, & newexercises-checkboxes:
      twoFactorCheckbox.setObject(twoFactorValue.getObject());
      companySearchCheckbox.setObject(companySearchValue.getObject());
      newExercisesCheckbox.setObject(newExercisesValue.getObject());
    }
  
    
    public @Override void insertRecord ()
    {
      executeUserAdmin("CREATE");
    }

    
    public @Override void updateRecord ()
    {
      // Example: only the 2FA checkbox changed, so the master row equals the original, the third
      // comparison fails and ALTER runs; with nothing changed no procedure call is made.
      if (getRow().equals(getOriginalRow())
          && ObjectUtil.equal(menuField.getObject(), menuAccessValue.getObject())
          && ObjectUtil.equal(twoFactorCheckbox.getObject(), twoFactorValue.getObject())
          && ObjectUtil.equal(companySearchCheckbox.getObject(), companySearchValue.getObject())
          && ObjectUtil.equal(newExercisesCheckbox.getObject(), newExercisesValue.getObject()))
        // Nothing has changed->do nothing:
        return;
      executeUserAdmin("ALTER");
    }

    
    public @Override void deleteRecord ()
    {
      executeUserAdmin("DROP");
    }

    
    /**
     * Lets SQLException from preparing or running the call escape without being declared.
     */
    @SneakyThrows
    private void executeUserAdmin (String cmd)
    {
      // If the user is DBA, keep the original values:
      if ("DBA".equals(login.getObject()))
        getRow().copyFrom(getOriginalRow());
      // "[Re]establecer la clave" sólo tiene sentido si ha cambiado el password:
      String newPswd = getRow().getString("PASSWORD");
      String oldPswd = getOriginalRow().getString("PASSWORD");
      try (PreparedStatement ps = getConnection().prepareStatement(
          "CALL USER_ADMIN (?,?,?,?,?,?,?,?,?,?,?,?,?)"))
      {
        int i = 1;
        ps.setObject(i++, cmd);
        ps.setObject(i++, login.getObject());
        ps.setObject(i++, name.getObject());
        ps.setObject(i++, userGroup.getObject());
        ps.setObject(i++, newPswd);
        // True only when the password differs from the loaded one.
        ps.setObject(i++, !ObjectUtil.equal(newPswd, oldPswd));
        ps.setObject(i++, maxConnections.getObject());
        ps.setObject(i++, email.getObject());
        ps.setObject(i++, twoFactorDays.getObject());
        ps.setObject(i++, menuField.getObject());
        ps.setObject(i++, twoFactorCheckbox.getObject());
        ps.setObject(i++, companySearchCheckbox.getObject());
        ps.setObject(i++, newExercisesCheckbox.getObject());
        
        // Each row the procedure returns carries a MESSAGE, which is printed to standard output.
        ResultSet rs = ps.executeQuery();
        while (rs.next())
          System.out.println(rs.getString("MESSAGE"));
        
        // Stores the saved menu so the next updateRecord compares against it.
        menuAccessValue.setObject(menuField.getObject());
      }
    }
    
    @Override
    public void showMenu()
      throws ValidationException, EOFException, FileNotFoundException
            ,InterruptedIOException, SocketException
    {
      String user = login.getString();
      // No menu is offered without a login, or for WEBUSER and HORAS.
      if (user == null || "WEBUSER".equals(user) || "HORAS".equals(user))
        return;
      // DBA and ADMIN skip the popup and go straight to the all-databases confirmation.
      if ("DBA".equals(user) || "ADMIN".equals(user))
        grantAllDatabases(user);
      else {
        String textD = "Permitir el acceso a todas las bases de datos";
        String textR = "Permitir acceso de sólo lectura";
        // The popup is built on first use and then reused.
        if (readOnlyChoice == null) {
          readOnlyChoice = new PopupMenu(getFrame(), "Usuarios - Menú");
          readOnlyChoice.addItem(textD);
          readOnlyChoice.addItem(textR);
        }
        // Any result other than the two texts does nothing.
        Object choice = readOnlyChoice.choose();
        if (textD.equals(choice))
          grantAllDatabases(user);
        else
        if (textR.equals(choice))
          grantReadOnly(user);
      }
    }
    
    private void grantAllDatabases (String user)
      throws ValidationException, EOFException, FileNotFoundException
            ,InterruptedIOException, SocketException
    {
      boolean granted = Dialogs.confirm(owner, owner.getTitle()
          ,"¿Desea permitir el acceso al usuario "+user+" a todas las bases de datos?"
          ,"Sí", "No", Dialogs.QUESTION);
      if (granted)
        runUserAdminCall("GRANT", user);
    }
    
    private void grantReadOnly (String user)
      throws ValidationException, EOFException, FileNotFoundException
            ,InterruptedIOException, SocketException
    {
      boolean granted = Dialogs.confirm(owner, owner.getTitle()
          ,"¿Desea que el usuario "+user+" tenga acceso de sólo lectura?"
          ,"Sí", "No", Dialogs.QUESTION);
      if (granted)
        runUserAdminCall("READONLY", user);
    }
    
    private void runUserAdminCall (String type, String user)
      throws ValidationException, EOFException, FileNotFoundException
            ,InterruptedIOException, SocketException
    {
      // type is placed into the SQL text while the user goes in as a parameter; the callers shown
      // pass only GRANT or READONLY.
      runTask (() -> {
        try (PreparedStatement ps = getConnection().prepareStatement(
            "CALL USER_ADMIN ('"+type+"',?)"))
        {
          ps.setObject(1, user);
          ResultSet rs = ps.executeQuery();
          while (rs.next())
            System.out.println(rs.getString("MESSAGE"));
        }
        catch (SQLException ex) {
          throw Lombok.sneakyThrow(ex);
        }
      });
      // Reloads the form so the granted access shows.
      refresh();
    }
    
    //----------------
    // OVERRIDABLE METHODS:
    //----------------

    @Override
    public boolean confirmSave ()
      throws IOException, SQLException
    {
      // New records never ask for confirmation.
      if (isNewRecord())
        return true;
      String user  = login.getString();
      // The typed password is compared with the loaded PASSWORD to tell whether it changed.
      String pswd1 = password.getPasswordText();
      String pswd2 = getOriginalRow().getString("PASSWORD");
      // If the user is "DBA" or did not change his password, no confirmation is asked:
      if ("DBA".equals(user) || ObjectUtil.equal(pswd1,pswd2))
        return super.confirmSave();
      // The answer is returned directly, so this path does not call super.confirmSave.
      boolean ok = Dialogs.confirm(owner
          , getTitle(), "¿Desea cambiar la clave del usuario?", "Sí", "No", Dialogs.QUESTION);
      return ok;
    }
}
