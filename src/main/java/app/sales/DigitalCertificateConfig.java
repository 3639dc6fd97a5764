/*
 * Keeps the digital certificate settings in fields that CertificateFrame lays out: a PKCS#12
 * keystore as raw bytes, its file name and password, and the sign and seal flags. Opening clears
 * the fields and loads them from the settings key file, then from row 1 of PARKEYSTORE, whose
 * values take over. Saving updates that row and inserts it only when no row was updated, all in
 * one transaction. Import and export copy the keystore bytes from or to a chosen file, and the
 * details view opens the keystore with the stored or typed password.
 */
package app.sales;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.SocketException;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Base64;
import java.util.Properties;

import javax.security.auth.x500.X500Principal;

import lib.util.XDate;
import lombok.SneakyThrows;

public class DigitalCertificateConfig extends ImportWindow
{	private AccountingParams settings;
	TextField nameField = new TextField(40);
	/**
	 * Holds the keystore bytes, or null when no certificate is loaded; the menu and export check
	 * for that null.
	 */
	lib.util.ValueHolder keystoreField = new lib.util.ValueHolder();
	PasswordField passwordField = new PasswordField(40);
	CheckBox signCheck = new CheckBox("Usar esta contraseña para firmar documentos");
	CheckBox sealCheck = new CheckBox("Usar el sello de Nubeclara Sistemas");
	PopupMenu optionMenu;
	private CertificatePasswordDialog passwordDialog;

	public DigitalCertificateConfig(AppContext2 n, AccountingParams settings)
	{	super(n, "Certificado digital");
		this.settings = settings;
		new CertificateFrame(this);
	}

	private Connection connection()
	{	return getMainFrame().getConnection();
	}

	@Override
	public void open()
	{	execute(this::clearFields);
		super.open();
	}

	private void clearFields()
	{	nameField.setObject((Object) null);
		keystoreField.setObject(null);
		passwordField.setObject(null);
		signCheck.setSelected(false);
		sealCheck.setSelected(false);
		// The file is read before the database, so a row holding a keystore overrides the file's
		// values, and both check boxes follow the row whenever one exists.
		loadFromFile();
		loadFromDatabase();
	}

	@SneakyThrows
	private void loadFromDatabase()
	{	try (PreparedStatement ps = connection().prepareStatement("SELECT * FROM PARKEYSTORE WHERE CODIGO=1")) {
			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				byte[] certificate = rs.getBytes("KEYSTORE");
				boolean signOnly = rs.getBoolean("PASSWSIG");
				// A row without a keystore leaves name and password as the file set them but still
				// sets both check boxes.
				if (certificate != null) {
					nameField.setObject(rs.getObject("NOMBRE"));
					keystoreField.setObject(certificate);
					passwordField.setObject(rs.getObject("PASSWD"));
				}
				signCheck.setSelected(signOnly);
				sealCheck.setSelected(rs.getBoolean("SELLOBD4"));
			}
		}
	}

	/** Carga el keystore desde el fichero de ajustes, si existe. */
	@SneakyThrows
	private void loadFromFile()
	{	File f = settings.keyFile();
		if (!f.exists()) {
			return;
		}
		try (InputStream stream = new lib.io.FileInput(f))
		{	Properties props = new Properties();
			props.load(stream);
			byte[] certificate = decodeProperty(props, "KEYSTORE");
			if (certificate != null) {
				nameField.setObject(props.getProperty("NOMBRE"));
				keystoreField.setObject(certificate);
				passwordField.setObject(decodeProperty(props, "PASSWD"));
				signCheck.setSelected(true);
			}
		}
	}

	final void onLoadComplete()
	{	// The year's settings are read again, so the saved certificate signs at once.
		getContext().reloadSettings();
	}

	@SneakyThrows
	final void saveToDatabase()
	{	try (bd4.jdbc.Transaction tr = new bd4.jdbc.Transaction(connection()))
		{	try (PreparedStatement ps1 = buildUpdateStatement();
				PreparedStatement ps2 = buildInsertStatement() )
			{	int n = executeSave(ps1);
				// Zero updated rows means row 1 does not exist yet, so the insert runs; otherwise
				// the prepared insert is closed unused.
				if (n == 0) {
					executeSave(ps2);
				}
				tr.commit();
			}
		}
	}

	private int executeSave(PreparedStatement ps) throws SQLException
	{	int idx = 1;
		// The binding order matches both builders: SELLOBD4 first, then name, keystore, password
		// bytes and sign flag only when the seal box is unchecked. With it checked, one parameter
		// is bound.
		ps.setObject(idx++, isSignatureOnly());
		if (!isSignatureOnly()) {
			ps.setObject(idx++, nameField.getObject());
			ps.setObject(idx++, keystoreField.getObject());
			ps.setObject(idx++, lib.util.Codec.toBytes((String) passwordField.getObject()));
			ps.setObject(idx++, signCheck.getObject());
		}
		return ps.executeUpdate();
	}

	private PreparedStatement buildUpdateStatement() throws SQLException
	{	StringBuilder b = new StringBuilder();
		b.append("UPDATE PARKEYSTORE SET ");
		b.append("SELLOBD4=?,");
		// Seal mode clears the stored certificate and forces PASSWSIG to TRUE, leaving SELLOBD4 as
		// the only parameter.
		if (isSignatureOnly()) {
			b.append("NOMBRE=NULL,KEYSTORE=NULL,PASSWD=NULL,PASSWSIG=TRUE");
		}
		else b.append("NOMBRE=?,KEYSTORE=?,PASSWD=?,PASSWSIG=?");
		b.append(" WHERE CODIGO=1");
		return connection().prepareStatement(b.toString());
	}

	private PreparedStatement buildInsertStatement() throws SQLException
	{	StringBuilder b = new StringBuilder();
		b.append("INSERT INTO PARKEYSTORE (");
		b.append("CODIGO,SELLOBD4");
		if (!isSignatureOnly()) {
			b.append(",NOMBRE,KEYSTORE,PASSWD,PASSWSIG");
		}
		b.append(") VALUES (1,?");
		if (!isSignatureOnly()) {
			b.append(",?,?,?,?");
		}
		b.append(")");
		return connection().prepareStatement(b.toString());
	}

	private boolean isSignatureOnly()
	{	return sealCheck.isSelected();
	}

	private byte[] decodeProperty(Properties props, String name)
	{	String data = props.getProperty(name);
		// A missing property gives null; malformed Base64 makes the decoder throw
		// IllegalArgumentException.
		return (data == null? null: Base64.getDecoder().decode(data));
	}

	final void importCertificate() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, SocketException
	{	FileChooser dlg = new FileChooser();
		dlg.setTitle("Importar certificado");
		if (dlg.choose(getMainFrame())) {
			execute(() -> {
				readCertificateFile(dlg.getFile());
			});
		}
	}

	@SneakyThrows
	private void readCertificateFile(File file) throws EOFException, FileNotFoundException
	{	try (InputStream is = new FileInputStream(file)) {
			// The array is sized from the file length. The loop repeats because read may return
			// fewer bytes than asked, and a stream that ends early raises EOFException.
			byte[] bytes = new byte[(int) file.length()];
			for (int pos = 0; pos < bytes.length; ) {
				int n = is.read(bytes, pos, bytes.length - pos);
				if (n < 1) {
					throw new EOFException(file.toString());
				}
				pos += n;
			}
			keystoreField.setObject(bytes);
			String keyName = file.getName();
			// Names over 40 characters keep their first 40; a 45-character name loses its last 5.
			if (keyName != null && keyName.length() > 40) {
				keyName = keyName.substring(0, 40);
			}
			nameField.setObject(keyName);
		}
	}

	final void exportCertificate() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, SocketException
	{	FileChooser dlg = new FileChooser();
		dlg.setTitle("Exportar certificado");
		dlg.setFileName(nameField.getString());
		if (dlg.showSaveDialog(getMainFrame())) {
			execute(() -> {
				writeCertificateFile(dlg.getFile());
			});
		}
	}

	@SneakyThrows
	private void writeCertificateFile(File file) throws FileNotFoundException
	{	byte[] bytes = (byte[]) keystoreField.getObject();
		if (bytes == null) {
			// With no keystore the export stops here, before the output file is opened.
			throw new SQLException("No se ha definido el certificado.");
		}
		try (OutputStream os = new FileOutputStream(file)) {
			os.write(bytes, 0, bytes.length);
		}
	}

	final void deleteCertificate() throws IOException, SQLException
	{	if (Dialogs.confirm(getMainFrame(), "Certificado digital", "¿Desea borrar el certificado?\nSe reiniciará la conexión.", "Sí", "No", Dialogs.QUESTION)) {
			nameField.setObject((Object) null);
			keystoreField.setObject(null);
			passwordField.setObject(null);
			signCheck.setSelected(false);
			// The sign flag is cleared but the seal box keeps its state; the row is saved, the key
			// file removed and the context restarted, as the prompt warns.
			saveToDatabase();
			settings.keyFile().delete();
			getContext().restart();
		}
	}

	final void showCertificateInfo()
	{	char[] password = passwordField.getPassword();
		if (password == null || password.length == 0) {
			// Created once and reused; it calls showCertificateDetails with the password the user
			// types.
			if (passwordDialog == null) {
				passwordDialog = new CertificatePasswordDialog(this);
			}
			passwordDialog.open();
			return;
		}
		showCertificateDetails(password);
	}

	@SneakyThrows
	void showCertificateDetails(char[] password)
	{	try {
			byte[] bytes = (byte[]) keystoreField.getObject();
			lib.io.Pkcs12KeyStore keystore = new lib.io.Pkcs12KeyStore(bytes, password);
			X509Certificate certificate = keystore.getCertificate();
			StringBuilder b = new StringBuilder();
			b.append("Válido desde: ");
			b.append(XDate.get(certificate.getNotBefore()).getDMY());
			b.append("\nVálido hasta: ");
			b.append(XDate.get(certificate.getNotAfter()).getDMY());
			b.append("\n\n");
			b.append(certificate.getIssuerX500Principal().getName(X500Principal.RFC1779));
			b.append("\n\n");
			b.append(certificate.getSubjectX500Principal().getName(X500Principal.RFC1779));
			Dialogs.showMessage(getMainFrame(), "Certificado digital", b.toString(), "Aceptar", Dialogs.INFORMATION);
		}
		catch (Exception ex) {
			SQLException exex = new SQLException("Acceso denegado.\nCompruebe la contraseña.\n" + "#StackTrace#\n" + ex.toString());
			exex.setStackTrace(ex.getStackTrace());
			throw exex;
		}
	}

}
