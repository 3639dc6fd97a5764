/*
 * Shows a login form with user, password, host, port and access-code fields, validates it, and
 * opens a JDBC connection with the entered values, adding a two-factor step when the server asks
 * for one. open() shows the dialog, and accept() sets accepted only after its checks pass. open()
 * then stores changed settings in user preferences, comparing them against the saved* baselines
 * set by setUser() and setServerAddress(). connect() runs its queries through runTask and passes
 * the server's email address to authenticate2fa(), which asks for codes with a TwoFactorDialog
 * until the server stops returning an address.
 */
package app.sales;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

import bd4.jdbc.Connector;
import lib.util.ObjectUtil;
import bd4.jdbc.Transaction;

/**
 *  Ventana de login con autenticación de doble factor.
 *
 */
public class LoginDialog extends BaseDialog2 {
    /**
     * Parent frame, reused as the owner of the 2FA dialog and, when it is an AppContext2, as the
     * handler of errors from saving preferences.
     */
    Frame owner;

    private PasswordField passwordField = new PasswordField(20);
    private TextField hostField = new TextField(22);
    private LookupField portField = new LookupField(5, false);
    private LookupField codeField = new LookupField(4, false);

    /**
     * Package-visible so LoginKeyListener can click it when Enter is pressed in the password
     * field.
     */
    ToolButton2 acceptButton = new ToolButton2(Icons.ACCEPT);
    private TextField userField = new TextField(20);

    /**
     * When non-null, getUser() puts it in front of any name that does not already begin with it.
     */
    private String userPrefix;
    /**
     * Set by enableAdminMode(); makes accept() reject any user other than DBA or ADMIN.
     */
    private boolean adminMode;
    /**
     * True only after accept() passes all checks during the current open(), and reset at the start
     * of each open().
     */
    private boolean accepted;
    /**
     * Schema name, appended as the last path segment of the JDBC URL in connect().
     */
    private String database;

    /**
     *  Constructor.
     */
    public LoginDialog(Frame owner, String schema, String title) {
        super(owner, title, true);
        setResizable(false);

        this.database = schema;
        this.owner = owner;

        accepted = false;

        passwordField.setRevealEnabled(false);
        hostField.setUpperCase(false);
        // Enter in the password field clicks the accept button, so it goes through the same checks
        // as the button.
        passwordField.addKeyListener(new LoginKeyListener(this));

        userField.setText("");
        passwordField.setText("");
        // These defaults are shown until loadPreferences(), at the end of the constructor,
        // replaces them with stored values.
        hostField.setText("localhost");
        portField.setObject(Integer.valueOf(4000));

        JPanel panel = new JPanel(new BorderLayout());
        getContentPane().add(panel);

        // Función que se activa al aceptar.
        UiUtils.setAction(acceptButton, "Aceptar",
            event -> accept());

        // Barra con el botón.
        JToolBar toolbar = new JToolBar();
        toolbar.setFloatable(false);
        toolbar.setBorderPainted(true);
        toolbar.add(acceptButton);
        toolbar.add(new JLabel("  Aceptar"));
        ToolButton2.install(this, toolbar);

        toolbar.setBorder(UiUtil.isNativeLook() ?
            new EmptyBorder(6, 8, 0, 7) : new EmptyBorder(6, 6, 6, 5));

        setToolBar(toolbar);

        new JLabel(" Usuario:").setFont(UiUtil.LABEL_FONT);

        // Panel formulario "Login".
        FormPanel formbox = new FormPanel();
        formbox.setBorder(new EmptyBorder(8, 8, 8, 8));

        formbox.addRow("Usuario:", userField);
        formbox.addRow("Clave:", passwordField, Icons.ACCEPT);

        // Panel formulario "Servidor BD4".
        FormPanel hostbox = new FormPanel();
        hostbox.setBorder(new EmptyBorder(8, 8, 8, 8));

        hostbox.addRow("Dirección:", hostField);
        hostbox.addRow("Puerto:", portField);
        hostbox.append("  Código:");
        hostbox.append(codeField);

        TabbedPane tabbox = new TabbedPane();
        tabbox.setTabPlacement(SwingConstants.BOTTOM);
        tabbox.addTab("  Login  ", formbox);
        tabbox.addTab("Servidor BD4", hostbox);
        tabbox.setBorder(UiUtil.isNativeLook() ?
            new EmptyBorder(0, 0, 3, 0) : new EmptyBorder(0, 6, 4, 6));

        panel.add(toolbar, BorderLayout.NORTH);
        panel.add(tabbox, BorderLayout.CENTER);
        pack();

        // Runs after the defaults are set, so stored values win; it does not touch the saved*
        // baselines.
        loadPreferences();
    }

    /**
     *  Comprueba si ha sido aceptado.
     */
    public boolean isAccepted() {
        return accepted;
    }

    /**
     *  Muestra el diálogo y, si se acepta, guarda los ajustes.
     */
    @Override
    public void open() {
        passwordField.setCaretPosition(0);
        accepted = false;

        // Focus goes to the user field when it is empty, otherwise straight to the password.
        if (userField.getObject() == null)
            UiUtil.focusLater(2, userField);
        else UiUtil.focusLater(2, passwordField);

        // accepted is read after this returns, so settings are saved only when the form was
        // accepted.
        super.open();

        if (accepted) {
            try {
                savePreferences();
            } catch (BackingStoreException ex) {
                // Errors go to the owning AppContext2 when there is one, otherwise to this
                // dialog's own handler.
                if (owner instanceof AppContext2)
                    ((AppContext2) owner).handleError(ex);
                else handleError(ex);
            }
        }
    }

    public Connection connect() throws IOException, SQLException {
        System.out.println("Conectando...");

        String url = "jdbc:bd4://" + getServerAddress()
            + "/" + database;

        String user = getUser();
        String pass = getPassword();
        // One-element arrays let the lambda passed to runTask store its results, since captured
        // locals must be effectively final.
        Connection[] conn = { null };
        String[] email = { null };

        // Efectúa la conexión a la base de datos.
        try {
        runTask(() -> {
            conn[0] = Connector.connect(url, user, pass);
            // With auto-commit off, each step below is committed explicitly through its
            // Transaction.
            conn[0].setAutoCommit(false);

            // Only for schemas accepted by SchemaCatalog.isPlain is CHECK_2FA called without
            // arguments; a non-null EMAIL in its row means a second factor is required.
            if (SchemaCatalog.isPlain(database)) {
                try (Transaction stmt = new Transaction(conn[0])) {
                    try (PreparedStatement pstmt =
                            conn[0].prepareStatement("CALL CHECK_2FA")) {
                        ResultSet res = pstmt.executeQuery();
                        res.next();
                        email[0] = res.getString("EMAIL");
                        stmt.commit();
                    }
                }
            }
        });

        // A null email skips 2FA; otherwise authenticate2fa() must finish before this Transaction
        // commits.
        if (email[0] != null) {
            try (Transaction stmt = new Transaction(conn[0])) {
                authenticate2fa(conn[0], email);
                stmt.commit();
            }
        }
        } catch (Throwable ex) {
            // Any failure, including a cancelled 2FA, closes the connection already opened; an
            // error while closing is attached as suppressed, so the original error is the one
            // rethrown.
            if (conn[0] != null) {
                try {
                    conn[0].close();
                } catch (SQLException closeEx) {
                    ex.addSuppressed(closeEx);
                }
            }
            throw ex;
        }

        return conn[0];
    }

    /**
     *    Comprueba si falta algún campo (usuario,
     * dirección, puerto).
     *    Muestra un diálogo indicando qué campo (el usuario,
     * la dirección, etc.) falta y devuelve el foco al campo.
     */
    private boolean requireField(TextField field, String text) {
        // Si contiene un dato...
        if (field.getObject() != null)
            return false;

        // Reached only when the field is empty; the true return tells accept() to stop so the user
        // can fill the field in.
        Dialogs.showMessage(this, getTitle(),
            "Es necesario introducir " + text + ".", "Aceptar", Dialogs.WARNING);

        UiUtil.requestFocus(field);
        return true;
    }

    /**
     *  Requiere:
     *    campos: usuario, dirección, puerto.
     *  Puede tomar como nombre de usuario: 'DBA'
     * o 'ADMIN', según el valor de adminMode.
     */
    private void accept() {
        // Si no hay usuario...
        if (requireField(userField, "el usuario"))
            return;

        // Si esta configurado como administrador...
        if (adminMode) {
            // The check ignores case: 'admin' passes because it is uppercased first.
            String user = userField.getString().toUpperCase();
            if (!"DBA".equals(user) && !"ADMIN".equals(user)) {
                Dialogs.showMessage(this, getTitle(),
                    "El usuario debe ser DBA o ADMIN.",
                    "Aceptar", Dialogs.WARNING);
                return;
            }
        }

        // Host and port are checked only after the user; the access code is never required here.
        if (requireField(hostField, "la dirección"))
            return;

        if (requireField(portField, "el puerto"))
            return;

        // Se ha confirmado el login...
        accepted = true;
        // accepted is set before closing so that open() sees it once super.open() returns.
        closeDialog();
    }

    /**
     *  Habilita el 'Modo Administrador':
     *    1º preselecciona un usuario: DBA o ADMIN.
     */
    public void enableAdminMode() {
        adminMode = true;
        // DBA is chosen when no access code is set, ADMIN when one is.
        setUser(getCode() == null ? "DBA" : "ADMIN");
    }

    /**
     *  Préselecciona un usuario.
     */
    public void setUser(String user) {
        userField.setText(user == null ? "" : user.toUpperCase());
        // This becomes the baseline, so savePreferences() stores the user only if it is changed
        // afterwards.
        savedUser = userField.getString();
    }

    /**
     *  Retorna el usuario en mayúsculas, con el prefijo
     *  de usuario si lo hay.
     */
    public String getUser() {
        // A null field value is returned as null, with no prefix added.
        String user = (String) userField.getObject();

        if (user != null) {
            user = user.toUpperCase();

            // Example: with prefix P_, 'ana' becomes P_ANA, while 'p_ana' is uppercased to P_ANA
            // and is not prefixed again.
            if (userPrefix != null && !user.startsWith(userPrefix))
                user = userPrefix + user;
        }

        return user;
    }

    /**
     *  Returna la contraseña.
     */
    public String getPassword() {
        return passwordField.getPasswordText();
    }

    /**
     *  Retorna la dirección del servidor.
     */
    public String getHost() {
        String host = hostField.getText().trim();
        // Blank or whitespace-only input falls back to localhost.
        return host.length() == 0 ? "localhost" : host;
    }

    /**
     *  Retorna el puerto del servidor.
     */
    public int getPort() {
        Integer port = portField.getInteger();
        // An empty port falls back to 4000, the same default the constructor puts in the field.
        return port == null ? 4000 : port;
    }

    /**
     *  Retorna la dirección del servidor completa:
     *    host:port/code
     */
    public String getServerAddress() {
        StringBuilder addr = new StringBuilder();
        addr.append(getHost());
        addr.append(':');
        addr.append(getPort());

        // The code segment is added only when a code is set, giving srv:5000/7 rather than
        // srv:5000.
        Integer code = getCode();
        if (code != null) {
            addr.append('/');
            addr.append(code);
        }

        return addr.toString();
    }

    /**
     *  Pre-configura la dirección del servidor:
     *    host:port/code
     */
    public void setServerAddress(String addr) {
        if (addr != null) {
            // Both positions are searched from the start, so the parsing expects any ':' to come
            // before the first '/'.
            int pos1 = addr.indexOf(':');
            int pos2 = addr.indexOf('/');

            // Examples: 'srv/7' gives host srv and code 7; ':5000' gives host localhost and port
            // 5000; 'srv:5000/7' sets all three fields.
            if (pos1 < 0) {
                // Localiza el tamaño del host.
                int end = pos2 < 0 ? addr.length() : pos2;
                // An empty host part, as in '/7', falls back to localhost.
                hostField.setText(end > 0 ? addr.substring(0, end) : "localhost");
            } else {
                hostField.setText(pos1 > 0 ? addr.substring(0, pos1) : "localhost");

                // Localiza el puerto.
                String port = addr.substring(pos1 + 1,
                    pos2 < 0 ? addr.length() : pos2);

                portField.setText(port);
            }

            // The port and code fields are left as they were when their separators are missing.
            if (pos2 >= 0)
                codeField.setText(addr.substring(pos2 + 1));
        }

        // The baselines are taken even when addr is null, so savePreferences() then writes only
        // what the user changes.
        savedHost = hostField.getString();
        savedPort = portField.getInteger();
        savedCode = codeField.getInteger();
    }

    /**
     *  Retorna el código de acceso de cliente.
     */
    public Integer getCode() {
        return codeField.getInteger();
    }

    /**
     * Baselines last set by setUser() and setServerAddress(); while one is still null, any
     * non-null field value counts as changed and is saved.
     */
    private String savedUser;
    private String savedHost;
    private Integer savedPort;
    private Integer savedCode;

    /**
     *  Restaura los ajustes de usuario.
     */
    private void loadPreferences() {
        Preferences prefs = userPreferences();

        String user = prefs.get("user", null);
        String host = prefs.get("host", null);
        // -1 marks a missing int entry, so a stored -1 is treated as absent.
        int port = prefs.getInt("port", -1);
        int code = prefs.getInt("code", -1);

        // Only keys that exist override the constructor's defaults.
        if (user != null)
            userField.setObject(user);
        if (host != null)
            hostField.setObject(host);
        if (port != -1)
            portField.setObject(Integer.valueOf(port));
        if (code != -1)
            codeField.setObject(Integer.valueOf(code));
    }

    /**
     *  Almacena los ajustes de usuario.
     */
    private void savePreferences() throws BackingStoreException {
        // Each key is written only when its field differs from its saved* baseline, so preselected
        // values the user kept are not stored.
        Preferences prefs = userPreferences();

        // Usuario.
        if (!ObjectUtil.equal(savedUser, userField.getString()))
            prefs.put("user", userField.getString());

        // Host.
        if (!ObjectUtil.equal(savedHost, hostField.getString()))
            prefs.put("host", hostField.getString());

        // Port and code are compared as Integers; when one has changed, a null value removes its
        // key instead of storing it.
        Integer port = portField.getInteger();
        Integer code = codeField.getInteger();

        // Puerto.
        if (!ObjectUtil.equal(savedPort, port))
        if (port == null)
            prefs.remove("port");
        else prefs.putInt("port", port);

        // Código de acceso
        if (!ObjectUtil.equal(savedCode, code))
        if (code == null)
            prefs.remove("code");
        else prefs.putInt("code", code);

        // Persists the changes; a BackingStoreException thrown here is reported by open().
        prefs.flush();
    }

    // Obtiene la ruta de las preferencias de usuario.
    private Preferences userPreferences() {
        // Loading and saving share this bd4/login node under the current user's root, so values
        // saved after one login are read by the next dialog built.
        return Preferences.userRoot().node("bd4")
            .node("login");
    }

    /**
     *  Ejecuta el protocolo de autenticación de doble
     *  factor (2FA).
     */
    private void authenticate2fa(Connection conn, String[] email)
            throws EOFException, FileNotFoundException,
                    InterruptedIOException, SocketException, SQLException {

        // One code dialog serves every attempt and is disposed in the finally block, however the
        // loop ends.
        TwoFactorDialog codeDialog = new TwoFactorDialog(this);
        try {
            // Repeats until the server returns a null EMAIL; each pass updates email[0], so the
            // next prompt shows the latest address.
            do {
                // email[0] supplies the address shown in the dialog; a null return means the user
                // closed it without a confirmed code.
                String code = codeDialog.requestCode(email);
                String[] error = { null };

                // Throwing here aborts the login, and the catch in connect() then closes the
                // connection.
                if (code == null)
                    throw new SQLException("No se ha completado la"
                        + " autenticación de doble factor (2FA).");

                // Envia el código 2FA al servidor.
                runTask(() -> {
                    // A non-null EMAIL in the answer keeps the loop asking for a code; a non-null
                    // ERROR is shown to the user as a warning.
                    try (PreparedStatement pstmt =
                            conn.prepareStatement("CALL CHECK_2FA (?)")) {
                        pstmt.setObject(1, code);

                        ResultSet res = pstmt.executeQuery();
                        res.next();
                        email[0] = res.getString("EMAIL");
                        error[0] = res.getString("ERROR");
                    }
                });

                if (error[0] != null)
                    Dialogs.showMessage(owner, codeDialog.getTitle(),
                        error[0], "Aceptar", Dialogs.WARNING);

            } while (email[0] != null);

        } finally {
            codeDialog.dispose();
        }
    }
}
