/*
 * Edits the connected user's name, password, two-factor e-mail and inactivity days. reset loads
 * the user's row and sets up the fields for the owner's mode, and confirm warns about a weak new
 * password. accept checks a changed e-mail with a test mail before saving through the owner's SQL.
 * It then closes the dialog, or exits the program when 2FA has just been turned on.
 */
package app.sales;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import lombok.Lombok;
import lombok.SneakyThrows;

/**
 * Ventana de edición del diálogo de usuario. Muestra los datos del usuario.
 */

@SuppressWarnings("serial")
class UserEditDialog extends BaseDialog
{	final UserDialog owner;
	private TextField userField=new TextField(20), nameField=new TextField(40);
	private PasswordField currentPassword=new PasswordField(20), newPassword=new PasswordField(20), confirmPassword=new PasswordField(20);
	private CheckBox changePasswordBox=new CheckBox("Cambiar clave");
	// Campos 2FA
	private TextField emailField=new TextField(40, 120);
	private LookupField inactiveDaysField=new LookupField(3, false);
	/**
	 * Holds the e-mail loaded by reset or last confirmed by the user; accept compares the field
	 * against it to decide whether a test mail is needed and whether 2FA is being turned on.
	 */
	private String lastEmail;

	UserEditDialog(UserDialog x)
	{	super(x);
		owner=x;
		setFrameIcon(Icons.USER);
		setResizable(false);
		setDeleteAllowed(false);
		setAcceptEnabled(true);
		setTestEnabled(true);
		
		// The user field only displays the login, and the new-password fields stay disabled until
		// the change box is ticked.
		userField.setEnabled(false);
		newPassword.setEnabled(false);
		confirmPassword.setEnabled(false);
		// Each toggle clears both new-password fields, so text typed before unticking does not
		// carry over.
		changePasswordBox.addActionListener(event -> {
			boolean checked=changePasswordBox.isSelected();
			newPassword.setEnabled(checked);
			confirmPassword.setEnabled(checked);
			newPassword.setText("");
			confirmPassword.setText("");
		});
		// Throws SQLException without declaring it when the new password and its confirmation
		// differ.
		addValidator(() ->
		{	if (!lib.util.ObjectUtil.equal(newPassword.getPasswordText(), confirmPassword.getPasswordText()))
			{	throw Lombok.sneakyThrow(new SQLException("La nueva clave y la confirmación son distintas."));
			}
		});
		
		FormPanel form=new FormPanel();
		form.addRow("Usuario:", userField, 2);
		form.addRow("Nombre:", nameField, 2);
		form.addRow("Clave actual:", currentPassword, " ");
		form.addGap(8);
		form.addRow("", changePasswordBox);
		form.addRow("Confirmar nueva clave:");
		form.addRow("Nueva clave:",newPassword);
		form.addRow(confirmPassword);
		form.addGap(8);
		form.addRow("e-mail 2FA:", emailField, 2);
		form.addRow("Días inactivo:", inactiveDaysField, 2);
		form.append("para la autenticación de doble factor (2FA)");
		
		getContentPane().add(form);
	}

	/**
	 * Comprueba si la nueva contraseña es segura: debe tener al menos 7 caracteres y no coincidir con el usuario. Si no lo es, pide confirmación.
	 */

	@Override public boolean confirm()
	{	if (changePasswordBox.isSelected() && newPassword.getPasswordText().equals(confirmPassword.getPasswordText()))
		{	String logName=userField.getString().toUpperCase();
			// Both texts are uppercased, so the check ignores case; for user ANA, the password
			// xana2024 contains ANA and is weak, and abc12 is weak because it has fewer than 7
			// characters.
			String password=newPassword.getPasswordText().toUpperCase();

			// The check also fails when the password is contained in the user name, not only when
			// it contains the name.
			if (password.length()<7
			|| password.contains(logName) || logName.contains(password))
			{	return Dialogs.confirm(getContext(), getTitle(),
				"La nueva contraseña no es segura."
					+ " No se permitirá el acceso a la base de datos desde Internet.\n\n"
				+ "Para acceder desde Internet es necesario que la contraseña sea segura."
					+ " Para ello debe tener al menos 7 caracteres y no debe coincidir con el usuario.\n\n"
				+ "¿Desea establecer esta contraseña?", "Aceptar", "Cancelar", Dialogs.WARNING);
			}
		}
		// Nothing is asked when the box is unticked or the two texts differ.
		return true;
	}
	
	/**
	 * Comprueba el e-mail si ha cambiado, guarda los datos y cierra la ventana o el programa.
	 */

	@Override public void accept() throws IOException,SQLException
	{	String newEmail=emailField.getString();
		// With no loaded e-mail and a new address, both flags are true. When the field is empty
		// (null), both are false, so no test mail is sent.
		boolean activate2fa=newEmail!=null && lastEmail==null;
		boolean changed=newEmail!=null && !newEmail.equals(lastEmail);
		if (changed)
		{	if (!confirmEmail())
			{	return;
			}
			// Verificó que el nuevo correo es correcto
			lastEmail=newEmail;
		}
		// lastEmail is already updated here, so if accept is repeated with the same address, the
		// test mail is skipped.
		super.accept();

		if (activate2fa)
		{	// Si antes no tenía activado el 2FA e ingresó un e-mail es como si lo activara
			Dialogs.showMessage(getContext(), "Datos del usuario",
				"Acaba de activar la autenticación de doble factor (2FA).\n\n"
				+ "Es necesario cerrar el programa.",
				"Aceptar", Dialogs.INFORMATION);
			// The program is closed, not just the dialog, right after the 2FA message.
			getContext().exit();
		}
		else closeDialog();
	}
	
	@SneakyThrows
	@Override public void save()
	{	System.out.println("Actualizando usuario...");
		String currentPass=currentPassword.getPasswordText();
		// When the box is unticked, the current password is sent as the new one as well, so the
		// password does not change.
		String password=!changePasswordBox.isSelected() ? currentPass : newPassword.getPasswordText();
		
		try (PreparedStatement stmt=getConnection().prepareStatement(owner.sql))
		{	int index=1;
			// The binding order must match the placeholders in owner.sql: current password, new
			// password, name, e-mail, days. Null passwords are sent as empty strings.
			stmt.setObject(index++, currentPass==null ? "" : currentPass);
			stmt.setObject(index++, password==null ? "" : password);
			stmt.setObject(index++, nameField.getString());
			stmt.setObject(index++, emailField.getString());
			stmt.setObject(index++, inactiveDaysField.getInteger());
			// execute returns true only when the statement produces a result set; each row's
			// MESSAGE is printed.
			if (stmt.execute())
			{	// Mostrar los mensajes devueltos como resultado
				ResultSet rs=stmt.getResultSet();
				while (rs.next()) System.out.println(rs.getString("MESSAGE"));
			}
		}
		// The stored credentials take the password just sent, so later connections use it.
		getContext().getCredentials().setPassword(password);
	}
	
	@SneakyThrows
	@Override public void reset()
	{	String logName=getContext().getCredentials().getUser();
		userField.setText(logName);
		currentPassword.setText("");
		newPassword.setText("");
		confirmPassword.setText("");
		
		// In self-service mode, only the password can be changed, so the box is forced on and
		// locked.
		if (owner.selfService)
		{	nameField.setEnabled(false);
			changePasswordBox.setSelected(true);
			changePasswordBox.setEnabled(false);
			newPassword.setEnabled(true);
			confirmPassword.setEnabled(true);
			emailField.setEnabled(false);
			inactiveDaysField.setEnabled(false);
		}
		
		// Cargar datos del usuario
		StringBuilder sb=new StringBuilder();
		// With permissions shown, the query is SELECT NAME,EMAIL,DAYS2FA,U.PERMISO2FA FROM
		// SYS.USERS,USUARIOS U WHERE LOGIN=U.USUARIO AND LOGIN=?; otherwise it is SELECT
		// NAME,EMAIL,DAYS2FA FROM SYS.USERS WHERE LOGIN=?.
		sb.append("SELECT NAME,EMAIL,DAYS2FA");
		if (owner.showPermissions)
		{	sb.append(",U.PERMISO2FA");
		}
		sb.append(" FROM SYS.USERS");
		if (owner.showPermissions) sb.append(",USUARIOS U");
		sb.append(" WHERE ");
		if (owner.showPermissions) sb.append("LOGIN=U.USUARIO AND ");
		sb.append("LOGIN=?");
		try (Connection conn=getContext().openConnection();
		PreparedStatement stmt=conn.prepareStatement(sb.toString()))
		{	stmt.setObject(1, logName);
			ResultSet rs=stmt.executeQuery();
			if (!rs.next())
			{	throw new SQLException("No existe el usuario " + logName + ".");
			}
			// For the DBA login, the name is cleared and locked instead of loaded.
			if (owner.isDba)
			{	nameField.setObject((Object)null);
				nameField.setEnabled(false);
			}
			else nameField.setObject(rs.getObject(1));
			// lastEmail takes the loaded address, so accept sees a change only when the user edits
			// it.
			emailField.setObject(lastEmail=rs.getString(2));
			inactiveDaysField.setObject(rs.getObject(3));
			if (owner.showPermissions)
			{	boolean active=rs.getBoolean(4);
				emailField.setEnabled(active);
				inactiveDaysField.setEnabled(active);
			}
		}
	}
	
	/**
	 * Ofrece hacer un envío de prueba de un e-mail a la dirección indicada.
	 */

	@Override public void testEmail() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, SocketException
	{	if (Dialogs.confirm(getContext(), "Comprobación del e-mail", "¿Desea comprobar su dirección de e-mail?", "Sí", "No", Dialogs.QUESTION))
		{	sendTestMail();
			Dialogs.showMessage(getContext(), "Comprobación del e-mail", "Se ha enviado un e-mail a esta dirección:\n\n"
			+ emailField.getString()
			+ "\n\nRecibirá el mensaje dentro de unos segundos.", "Aceptar", Dialogs.INFORMATION);
		}
	}

	/**
	 * MAIL_TEST runs inside runTask, and its SQLException is rethrown unchecked.
	 */
	private void sendTestMail() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, SocketException
	{	runTask(() ->
		{	try (PreparedStatement stmt=getConnection().prepareStatement("CALL MAIL_TEST (?)"))
			{	stmt.setObject(1, emailField.getString());
				stmt.executeUpdate();
			}
			catch (SQLException ex)
			{	throw Lombok.sneakyThrow(ex);
			}
		});
	}
	
	/**
	 * Envía un e-mail y pide confirmar si lo recibió.
	 */

	private boolean confirmEmail() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, SocketException
	{	sendTestMail();
		// A No answer makes accept return before saving, so the unconfirmed address is not stored.
		return Dialogs.confirm(getContext(), "Comprobación del e-mail", "Se ha enviado un e-mail a esta dirección:\n\n"
			+ emailField.getString()
			+ "\n\nPor favor, espere un tiempo \"prudencial\" (unos segundos) e indique si lo ha recibido.\n\n"
			+ "Es muy importante que la dirección sea correcta, de lo contrario no podrá volver a conectar hasta que"
				+ " el administrador de la base de datos corrija su dirección.",
		"Sí", "No", Dialogs.WARNING);
	}
	
}
