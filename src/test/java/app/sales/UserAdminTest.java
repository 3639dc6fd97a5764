/*
 * Tests the users window and its procedure USER_ADMIN. Each test builds a main database through
 * CompanyCreationTest, registers UserAccessAdmin as USER_ADMIN, and then either fills the window's
 * forms or calls the procedure directly through call(). The results are checked by opening
 * EngineConnections with the user's password and by reading USUARIOS or SYS.USERS. dataWindow
 * wraps a connection and credentials in a proxy AppContext2 for the "Datos del usuario" dialog,
 * and field reaches that dialog's private inputs. Tests that show Swing windows are skipped when
 * no display is present.
 */
package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import bd4.jdbc.EngineConnection;
import bd4.jdbc.XDriver;
import lib.util.ValueSource;

/** The users window (FRM_USUARIOS) and its procedure USER_ADMIN on the main database. */
class UserAdminTest {

    @Test
    void aUserSavedInTheUsersWindowLogsInWithItsPassword() throws Exception {
        CompanyCreationTest.mainDatabase("USRSWIN");
        // Saving the form calls USER_ADMIN, so the procedure is registered before the window is
        // created.
        XDriver.addProcedure("USER_ADMIN", UserAccessAdmin.class);
        Connection main = CompanyCreationTest.main;
        UsersWindow window = (UsersWindow) new ReleaseMenuCatalog().create("FRM_USUARIOS", TreasuryJobsTest.context(main));
        UserForm form = window.usersGrid;
        form.newRecord();
        // An empty login is refused by the form itself, before USER_ADMIN is called.
        assertEquals("Usuario", assertThrows(ValidationException.class, form::save).getMessage());
        form.login.setObject("LUISA");
        form.password.setObject("secreta");
        form.save();
        // Spaces are stripped because the columns come back padded. The row holds the values the
        // form sends for a new user when only login and password are typed.
        assertEquals(List.of("LUISA,null,true,false,false"),
                CompanyCreationTest.rows(main, "SELECT USUARIO,MENPERMISO,PERMISO2FA,EBUSQUEDA,EACCESO FROM USUARIOS")
                        .stream().map(r -> r.replace(" ", "")).toList());
        // A correct password opens a connection, which is closed at once; the next line shows a
        // wrong one is refused.
        new EngineConnection("jdbc:bd4://USRSWIN", "LUISA", "secreta").close();
        assertThrows(SQLException.class, () -> new EngineConnection("jdbc:bd4://USRSWIN", "LUISA", "otra"));
    }

    @Test
    void afterAUserIsSavedTheToolBarStillActsOnTheUsersForm() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
        CompanyCreationTest.mainDatabase("USRSFOCO");
        XDriver.addProcedure("USER_ADMIN", UserAccessAdmin.class);
        UsersWindow window = (UsersWindow) new ReleaseMenuCatalog().create("FRM_USUARIOS", TreasuryJobsTest.context(CompanyCreationTest.main));
        // The frame is built and shown on the event thread, and it is returned so the finally
        // block can dispose of it.
        javax.swing.JFrame main = DesktopStartTest.onEdt(() -> {
            javax.swing.JFrame frame = new javax.swing.JFrame();
            javax.swing.JDesktopPane desktop = new javax.swing.JDesktopPane();
            frame.setContentPane(desktop);
            frame.setSize(1000, 700);
            frame.setVisible(true);
            desktop.add(window);
            window.setVisible(true);
            return frame;
        });
        try {
            // The focus starts in the login field, so the first save acts on the users form.
            DesktopStartTest.onEdt(() -> window.usersGrid.login.requestFocusInWindow());
            // Two users are saved in a row, because after the first save the toolbar must still
            // target the users form for New and Save to work again.
            for (String login : new String[] { "ANA", "LUIS" }) {
                DesktopStartTest.onEdt(() -> {
                    window.usersGrid.login.setObject(login);
                    window.usersGrid.password.setObject("clave");
                    window.saveButton.doClick();
                    return null;
                });
                // The saved user's grants took the focus, and New and Save acted on them ("Revise el dato: Usuarios").
                assertSame(window.usersGrid, DesktopStartTest.onEdt(window::currentForm));
                DesktopStartTest.onEdt(() -> {
                    window.newButton.doClick();
                    return null;
                });
            }
            // Both users were stored, which shows that the second save also went to USUARIOS.
            assertEquals(List.of("ANA", "LUIS"), CompanyCreationTest.rows(CompanyCreationTest.main, "SELECT USUARIO FROM USUARIOS ORDER BY USUARIO")
                    .stream().map(String::trim).toList());
        } finally {
            // invokeAndWait disposes of the frame on the event thread before the test returns,
            // even if an assertion failed.
            EventQueue.invokeAndWait(main::dispose);
        }
    }

    @Test
    void buscarInTheUsersWindowListsTheUsersAndLoadsTheOnePicked() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
        MenuWindowsTest.companyWithFirstYear("USRSBUSCAR");
        EmpresaMenu menu = DesktopStartTest.started("USRSBUSCAR");
        try {
            // Two users typed in the window of the company menu's "Usuarios", then Buscar with the focus in Usuario.
            UsersWindow window = DesktopStartTest.open(menu, "USUARIOS", UsersWindow.class);
            for (String[] user : new String[][] { { "ANA", "Ana Ruiz" }, { "LUIS", "Luis Gil" } })
                DesktopStartTest.onEdt(() -> {
                    window.newButton.doClick();
                    DesktopStartTest.type(window.usersGrid.login, user[0]);
                    window.usersGrid.getRow().set("NAME", user[1]);
                    window.usersGrid.password.setObject("clave");
                    window.saveButton.doClick();
                    // After each save the focus goes back to Usuario, where Buscar needs it.
                    return window.usersGrid.login.requestFocusInWindow();
                });
            // Waits up to 100 × 50 ms, about 5 seconds, for the login field to really own the
            // focus.
            for (int i = 0; i < 100 && !DesktopStartTest.onEdt(window.usersGrid.login::isFocusOwner); i++) Thread.sleep(50);
            // It showed "No existe la tabla 'SYSUSERS'." and no list; the list holds every user of SYS.USERS, the engine's DBA too.
            EventQueue.invokeLater(window.searchButton::doClick);
            TableDefinition list = DesktopStartTest.find(TableDefinition.class);
            // The list is sorted by login. The engine's DBA has no name, so String.valueOf turns
            // it into "null".
            assertEquals(List.of("ANA Ana Ruiz", "DBA null", "LUIS Luis Gil"), DesktopStartTest.onEdt(() -> list.getRows().stream()
                    .map(r -> String.valueOf(r.getValue("LOGIN")).trim() + " " + String.valueOf(r.getValue("NAME")).trim()).toList()));
            EventQueue.invokeAndWait(() -> {
                // Row 0 is ANA. The dialog's default button confirms the pick.
                list.select(list.getRow(0));
                ((javax.swing.JDialog) javax.swing.SwingUtilities.getWindowAncestor(list)).getRootPane().getDefaultButton().doClick();
            });
            // ANA, picked while LUIS is shown, is loaded in the form.
            for (int i = 0; i < 40 && list.isShowing(); i++) Thread.sleep(50);
            assertEquals("Ana Ruiz", DesktopStartTest.onEdt(() -> String.valueOf(window.usersGrid.getRow().getValue("NAME")).trim()));
        } finally {
            DesktopStartTest.close(menu);
        }
    }

    @Test
    void aGrantedUserLogsInToEachYearDatabaseWithItsOwnPassword() throws Exception {
        CompanyCreationTest.mainDatabase("USRS");
        // Creates the company's first year database, USRS_2026_1, beside the main one.
        CompanyCreationTest.create(1);
        XDriver.addProcedure("USER_ADMIN", UserAccessAdmin.class);
        Connection main = CompanyCreationTest.main;
        // As UserForm calls it: command, login, name, group, password, password changed, max
        // connections, e-mail, 2FA days, menu profile, then the 2FA, company-search and new-years flags.
        assertEquals(List.of(), call(main, "CREATE", "PEPE", "Pepe", null, "clave", true, 5, null, null, null, false, false, true));
        // Before GRANT, the year database does not know PEPE.
        assertThrows(SQLException.class, () -> new EngineConnection("jdbc:bd4://USRS_2026_1", "PEPE", "clave"));
        // GRANT reports one message for each year database it connects to; here there is one.
        assertEquals(List.of("Conectando con USRS_2026_1..."), call(main, "GRANT", "PEPE"));
        // The year database holds the user without a password: its login is checked against the main database's user.
        new EngineConnection("jdbc:bd4://USRS_2026_1", "PEPE", "clave").close();
        assertThrows(SQLException.class, () -> new EngineConnection("jdbc:bd4://USRS_2026_1", "PEPE", "otra"));
        // The DBA reads SYS.USERS to confirm that the grant added the login to the year database.
        try (Connection year = new EngineConnection("jdbc:bd4://USRS_2026_1", "DBA", "SQL")) {
            assertEquals(List.of("PEPE"), CompanyCreationTest.rows(year, "SELECT LOGIN FROM SYS.USERS WHERE LOGIN='PEPE'")
                    .stream().map(String::trim).toList());
        }
    }

    @Test
    void aUserChangesItsOwnPasswordInItsDataWindow() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
        CompanyCreationTest.mainDatabase("USRSDATOS");
        XDriver.addProcedure("USER_ADMIN", UserAccessAdmin.class);
        // ANA is created through the procedure, so the dialog has a user with a known password to
        // change.
        call(CompanyCreationTest.main, "CREATE", "ANA", "Ana", null, "clave", true, 5, null, null, null, false, false, false);
        // The company menu's "Datos del usuario" of ANA, logged in with her password.
        try (Connection own = new EngineConnection("jdbc:bd4://USRSDATOS", "ANA", "clave")) {
            // Autocommit is off, so the dialog's own commit decides when the change is stored.
            own.setAutoCommit(false);
            // The dialog is expected to update this same credentials object when it accepts.
            AccountCredentials login = new AccountCredentials("ANA", "clave");
            UserEditDialog form = dataWindow(own, login);
            DesktopStartTest.onEdt(() -> {
                form.reset();
                field(form, "currentPassword").setObject("clave");
                ((CheckBox) field(form, "changePasswordBox")).setSelected(true);
                field(form, "newPassword").setObject("Nueva2026");
                field(form, "confirmPassword").setObject("Nueva2026");
                assertEquals("Ana", String.valueOf(field(form, "nameField").getObject()).trim());
                // accept() checks the current password and applies the new one for ANA.
                form.accept();
                return null;
            });
            // The program opens the user's databases with the new password from now on.
            assertEquals("Nueva2026", login.getPassword());
        }
        // After the dialog, only the new password logs in to the main database.
        new EngineConnection("jdbc:bd4://USRSDATOS", "ANA", "Nueva2026").close();
        assertThrows(SQLException.class, () -> new EngineConnection("jdbc:bd4://USRSDATOS", "ANA", "clave"));
        // The shared main connection is closed at the end of the test.
        CompanyCreationTest.main.close();
    }

    @Test
    void theDbaOpensItsDataWindowOnANewMainDatabase() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
        CompanyCreationTest.mainDatabase("USRSDBA");
        // The engine gives a new database the DBA's row, which "Datos del usuario" reads and ALTER USER changes.
        UserEditDialog form = dataWindow(CompanyCreationTest.main, new AccountCredentials("DBA", "SQL"));
        // Saving, DBA keeps its password in DBA.key of the data folder of the run's first database.
        Field key = AccessManager.class.getDeclaredField("keyPath");
        key.setAccessible(true);
        java.nio.file.Files.createDirectories(java.nio.file.Path.of((String) key.get(null)).getParent());
        DesktopStartTest.onEdt(() -> {
            form.reset();
            field(form, "currentPassword").setObject("SQL");
            // The value typed in inactiveDaysField ends up in SYS.USERS.DAYS2FA, as the check
            // after accept shows.
            field(form, "inactiveDaysField").setObject(30);
            form.accept();
            return null;
        });
        assertEquals(List.of("DBA,30"), CompanyCreationTest.rows(CompanyCreationTest.main, "SELECT LOGIN,DAYS2FA FROM SYS.USERS WHERE LOGIN='DBA'"));
        CompanyCreationTest.main.close();
    }

    /** The company menu's "Datos del usuario" (DATOSUSUARIO) of the user logged in on own. */
    private static UserEditDialog dataWindow(Connection own, AccountCredentials login) throws Exception {
        // The proxy answers getConnection and getCredentials with the given objects and rethrows
        // the Throwable passed to handleError, so an error in the dialog fails the test. Default
        // interface methods run their own body, and every other method returns null.
        AppContext2 desktop = (AppContext2) Proxy.newProxyInstance(AppContext2.class.getClassLoader(), new Class<?>[] { AppContext2.class },
                (proxy, method, args) -> switch (method.getName()) {
                case "getConnection" -> own;
                case "getCredentials" -> login;
                case "handleError" -> throw (Throwable) args[0];
                default -> method.isDefault() ? InvocationHandler.invokeDefault(proxy, method, args) : null;
                });
        // The dialog is built on the event thread. Its dialog field holds the form under test.
        return (UserEditDialog) DesktopStartTest.onEdt(() -> new UserDialog(desktop, null)).dialog;
    }

    /**
     * Reads a private field of the dialog by name. A wrong name throws NoSuchFieldException, and a
     * field that is not a ValueSource throws ClassCastException.
     */
    private static ValueSource field(UserEditDialog form, String name) throws Exception {
        Field f = UserEditDialog.class.getDeclaredField(name);
        f.setAccessible(true);
        return (ValueSource) f.get(form);
    }

    /** The MESSAGE rows of CALL USER_ADMIN with the arguments, read as UserForm reads them. */
    static List<String> call(Connection c, Object... args) throws SQLException {
        StringBuilder sql = new StringBuilder("CALL USER_ADMIN (");
        // One placeholder per argument: with three arguments the text becomes "CALL USER_ADMIN
        // (?,?,?)".
        for (int i = 0; i < args.length; i++) sql.append(i > 0 ? ",?" : "?");
        List<String> messages = new ArrayList<>();
        try (PreparedStatement ps = c.prepareStatement(sql.append(')').toString())) {
            // JDBC parameters count from 1, so argument i goes to parameter i + 1.
            for (int i = 0; i < args.length; i++) ps.setObject(i + 1, args[i]);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) messages.add(rs.getString("MESSAGE").trim());
        }
        // Commits so the procedure's changes are stored before the caller logs in on another
        // connection.
        c.commit();
        return messages;
    }
}
