package app.sales;

import java.awt.BorderLayout;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.zip.InflaterInputStream;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

/**
 * Obtains an update of the program from the address the user gives (Updater does the work in the
 * background): the address, user and password are kept in the settings files of the program folder.
 */
@SuppressWarnings("serial")
class UpdateDialog extends BaseDialog2 {

    /** The version, title and address of the program, and the address of its updates (plain properties). */
    static final File SETTINGS_FILE = new File(AppPaths.baseDir() + "update.properties");
    /** The user and password of the update address (compressed properties). */
    static final File WEB_SETTINGS_FILE = new File(AppPaths.baseDir() + "update.dat");

    final Properties settings = new Properties();
    final Properties webSettings = new Properties();
    final TextField urlField = new TextField(50);
    final TextField userField = new TextField(20);
    final PasswordField passwordField = new PasswordField(20);
    final CheckBox backupCheck = new CheckBox("Se ha hecho copia de seguridad");
    final JLabel statusLabel = new JLabel(" ");
    private final JButton acceptButton = new JButton("Actualizar");

    UpdateDialog(AppContext2 owner) {
	super(owner, "Actualización del programa", true);
	load(settings, SETTINGS_FILE, false);
	load(webSettings, WEB_SETTINGS_FILE, true);
	urlField.setUpperCase(false);
	userField.setUpperCase(false);
	urlField.setObject(settings.getProperty("URL"));
	userField.setObject(webSettings.getProperty("USER"));
	passwordField.setObject(webSettings.getProperty("PASSWORD"));
	acceptButton.addActionListener(e -> start());
	JToolBar toolbar = new JToolBar();
	toolbar.setFloatable(false);
	toolbar.add(acceptButton);
	setToolBar(toolbar);
	FormPanel panel = new FormPanel();
	panel.setBorder(new PanelBorder());
	panel.addRow("Dirección:", urlField);
	panel.addRow("Usuario:", userField);
	panel.addRow("Contraseña:", passwordField);
	panel.addRow("", backupCheck);
	panel.addRow(statusLabel);
	getContentPane().add(toolbar, BorderLayout.NORTH);
	getContentPane().add(panel, BorderLayout.CENTER);
	pack();
    }

    private static void load(Properties properties, File file, boolean compressed) {
	if (!file.exists()) return;
	try (InputStream in = compressed ? new InflaterInputStream(new FileInputStream(file)) : new FileInputStream(file)) {
	    properties.load(in);
	} catch (IOException e) {
	    // Settings that cannot be read are typed again.
	}
    }

    /** Keeps what was typed and obtains the update in the background. */
    private void start() {
	settings.setProperty("URL", urlField.getText().trim());
	webSettings.setProperty("USER", userField.getText().trim());
	webSettings.setProperty("PASSWORD", passwordField.getPasswordText());
	acceptButton.setEnabled(false);
	new Updater(this).start();
    }

    /** Called by the Updater when it ends: the message is shown, as an error when it failed. */
    void finishUpdate(boolean error, String message) {
	SwingUtilities.invokeLater(() -> {
	    statusLabel.setText(" ");
	    acceptButton.setEnabled(true);
	    Dialogs.showMessage(this, getTitle(), message, "Aceptar", error ? Dialogs.ERROR : Dialogs.INFORMATION);
	});
    }
}
