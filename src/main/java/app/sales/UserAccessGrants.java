/*
 * Edits one user's access rows, each keyed by user, company and year, as a detail of the users
 * grid in the owning window. The company and year fields look up valid values. Inserts and deletes
 * are not written to the table here; each calls the USER_ADMIN stored procedure with an action,
 * the selected login, the year and the company. An update is accepted only when the row is
 * unchanged.
 */
package app.sales;

import java.awt.BorderLayout;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Asigna y revoca los accesos de los usuarios a empresas y ejercicios.
 */
class UserAccessGrants extends FormBase {
  
  private TextField companyCode = new LookupField(4);
  private TextField companyName = new TextField(40);
  private TextField year = new LookupField(4);
  final UsersWindow owner;

  UserAccessGrants(UsersWindow owner) {
    super(owner, "ACCESOS", "Accesos");
    this.owner = owner;
    setEditable(false);
    // All three columns form the key, so the user, company and year identify each access row.
    DataRow headRow = getRow();
    headRow.addColumn("USUARIO");
    headRow.bind("EMPRESA", companyCode);
    headRow.bind("ANYO", year);
    setKeyColumns("USUARIO,EMPRESA,ANYO");
    setMaster(owner.usersGrid);
    setFocusField(year);

    DataRow whenRow = new DataRow();
    whenRow.bind("EMPRESA", companyCode);
    whenRow.bind("ANYO", year);
    // The lookup checks the company and year pair together against BDDATOS.
    addLookup("EMPRESA,ANYO", whenRow, "BDDATOS", "Base de Datos");
    addLookup(companyCode, companyName, "EMPRESAS", "Empresa");

    // Columnas para la tabla
    CobrosTable grid = createTable(7);
    grid.addColumn("EMPRESA", "", 4, "USUARIO,EMPRESA,ANYO DESC");
    grid.addColumn(columnOf(companyName), "Empresa", 40);
    grid.addColumn("ANYO", "Año", 4, "USUARIO,EMPRESA,ANYO DESC");
  }

  /**
   * Construye el panel para la ventana.
   */
  final JPanel buildPanel() {
    FormPanel controls = new FormPanel();
    controls.setBorder(new PanelBorder());
    controls.addRow("Empresa:", companyCode, companyName);
    controls.addRow("Año:", year, new JLabel(Icons.YEAR));
    owner.registerFields(new JComponent[] { year });
    JPanel view = new JPanel(new BorderLayout());
    view.add(getTable(), BorderLayout.CENTER); // Construir la tabla
    view.add(controls, BorderLayout.SOUTH);
    return view;
  }

  @Override
  public void insertRecord() {
    runProcedure("CREATE");
  }

  /**
   * La clave del registro no se puede modificar.
   */
  @Override
  public void updateRecord() {
    try {
      // Every bound field is part of the key, so any edit would change the key and is refused; an
      // unchanged row passes silently.
      if (!getRow().equals(getOriginalRow()))
        throw new SQLException();
    } catch (Throwable error) {
      throw rethrow(error);
    }
  }

  @Override
  public void deleteRecord() {
    runProcedure("DROP");
  }

  @Override
  public void validate()
          throws ValidationException, EOFException, FileNotFoundException,
          InterruptedIOException, SocketException {
    super.validate();
    // When no company is given, the year is cleared too.
    if (companyCode.getObject() == null)
      year.setObject((Object) null);
  }

  /**
   * Configura los accesos a la empresa y ejercicio indicados según el usuario
   * seleccionado actualmente.
   */
  private void runProcedure(String action) {
    // The parameters go in the order action, login, year, company; any rows returned only have
    // their MESSAGE printed.
    try (PreparedStatement statement = getConnection().prepareStatement(
            "CALL USER_ADMIN (?,?,?,?)")) {
      int parIndex = 1;
      statement.setObject(parIndex++, action);
      statement.setObject(parIndex++, owner.usersGrid.login.getObject());
      statement.setObject(parIndex++, year.getObject());
      statement.setObject(parIndex++, companyCode.getObject());
      ResultSet result = statement.executeQuery();
      while (result.next())
        System.out.println(result.getString("MESSAGE"));
    } catch (Throwable error) {
      throw rethrow(error);
    }
  }

  /**
   * Relanza la excepción sin necesidad de declararla.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // T is inferred as an unchecked type at the call site, so a checked exception passes through
    // undeclared; the return type lets callers write throw rethrow(...).
    throw (T) thrown;
  }

}
