package app.sales;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import bd4.jdbc.Procedure;
import lib.util.Errors;
import lib.util.SmtpMailer;

/**
 * Envía un e-mail. La configuración de envío de e-mail por defecto se lee en <i>PARWEB</i>.
 */
public class MailSender extends Procedure {
	
	/**
	 * Consulta de la configuración por defecto.
	 */
	private PreparedStatement defaultConfigStatement;
	/**
	 * Consulta de la configuración del representante.
	 */
	private PreparedStatement representativeConfigStatement;
	
	/**
	 * Lee la configuración de e-mail por defecto y envía el e-mail.
	 * @param destino La dirección de correo del destinatario.
	 * @param asunto El asunto.
	 * @param cuerpo El cuerpo del mensaje.
	 * @throws SQLException Si falla la operación.
	 */
	public void sendMail(String destino, String asunto, String cuerpo) throws SQLException {
		// A null code skips the representative lookup, so only the default PARWEB configuration is
		// used.
		sendMailToClient(null, destino, asunto, cuerpo);
	}
	/**
	 * Envía un e-mail usando la configuración de correo del representante. Si el representante no tiene la
	 * configuración completa, usa la configuración por defecto.
	 * @param cliente El código del representante.
	 * @param destino La dirección de correo del destinatario. Si es <i>null</i>, se usa la dirección leída en la
	 * configuración. Si además no se ha indicado el código, da error.
	 * @param asunto El asunto.
	 * @param cuerpo El cuerpo del mensaje.
	 * @throws SQLException Si falla la operación.
	 */
	public void sendMailToClient(Integer cliente, String destino, String asunto, String cuerpo) throws SQLException {
		try	{
			sendClientMail(cliente, destino, asunto, cuerpo);
		}
		catch (IOException excepcion)	{
			// The IOException is rethrown through Errors.unchecked, so callers only handle
			// SQLException.
			throw Errors.unchecked(excepcion);
		}
	}
	/**
	 * @see #sendMailToClient
	 */
	private void sendClientMail(Integer cliente, String destino, String asunto, String cuerpo)
		throws InterruptedIOException, SocketException, SQLException
	{
		// Buscar la configuración del representante.
		ResultSet configuracion = loadClientConfig(cliente);
		// The representative configuration is used when available. The default is read only when
		// there is no code or a required representative field is null.
		if (configuracion == null)	configuracion = loadDefaultConfig();
		
		// Leer la configuración.
		var iterador = 1;
		// Columns are read by position, so both SELECT lists must keep this order: server, port,
		// user, password, security, trust, sender, blind copy.
		final String smtp = configuracion.getString(iterador++);
		// getObject returns null for an SQL NULL port instead of turning it into zero.
		final Integer puerto = (Integer)configuracion.getObject(iterador++);
		final String nombre = configuracion.getString(iterador++);
		final byte[] clave = configuracion.getBytes(iterador++);
		final String encriptacion = configuracion.getString(iterador++);
		final boolean certificado = configuracion.getBoolean(iterador++);
		final String remitente = configuracion.getString(iterador++);
		final String copiaOculta = configuracion.getString(iterador++);
		// Crear el emisor de correo.
		final SmtpMailer correo = new SmtpMailer(smtp, puerto, nombre, clave, encriptacion, certificado, remitente, copiaOculta);
		
		// Enviar el e-mail.
		if (destino == null)	{
			// No se ha introducido la dirección del destinatario. Usar la de la configuración.
			if (cliente == null)	throw new SQLException("El cliente no tiene e-mail.");
			// With a representative configuration, remitente holds the contact e-mail C.EMAIL, so
			// the message goes to that contact.
			destino = remitente;
		}
		correo.send(destino, asunto, cuerpo);
	}
	/**
	 * @see #sendClientMail
	 */
	private ResultSet loadDefaultConfig() throws SQLException  {
		// The statement is prepared on first use and reused until close.
		if (defaultConfigStatement == null)	defaultConfigStatement = prepare(
			"SELECT MAILSMTP,MAILPORT,MAILUSER,MAILPASS,MAILSECUR,MAILTRUST,MAILFROM,MAILBCC" +
			" FROM PARWEB WHERE CODIGO=1"
		);
		final ResultSet resultado = defaultConfigStatement.executeQuery();
		// A missing PARWEB row with CODIGO=1 is reported as an SQLException.
		if (!resultado.next())	throw new SQLException("No se ha podido leer la configuración.");
		return resultado;
	}
	/**
	 * Lee la configuración del representante. Devuelve <i>null</i> si no se ha indicado el código o si falta
	 * algún dato obligatorio.
	 * @see #sendClientMail
	 */
	private ResultSet loadClientConfig(Integer cliente) throws SQLException  {
		// Without a code there is no representative configuration, and the caller falls back to
		// the default.
		if (cliente == null)	return null;
		if (representativeConfigStatement == null)	representativeConfigStatement = prepare(
			"SELECT MAILSMTP,MAILPORT,MAILUSER,MAILPASS,MAILSECUR,MAILTRUST,C.EMAIL,MAILBCC" +
			" FROM REPRESENTANTES,CONTACTOS C WHERE CODIGO=? AND 'R'=C.TIPO AND CODIGO=C.CODIGO"
		);
		representativeConfigStatement.setObject(1, cliente);
		final ResultSet resultado = representativeConfigStatement.executeQuery();
		if (!resultado.next())	return null;
		// Only these fields are required. Port, security, trust and blind copy may be null, and
		// getBoolean reads a null trust as false.
		final String[] columnas = {"MAILSMTP", "MAILUSER", "MAILPASS", "C.EMAIL"};
		for (var nombre : columnas)
			if (resultado.getObject(nombre) == null)	return null;
		return resultado;
	}
	
	/**
	 * Lee la firma de e-mail guardada en <i>PARWEB</i>.
	 * 
	 * @return La firma de email
	 * @throws SQLException si falla la operación
	 */
	public String getSignature() throws SQLException {
		// try-with-resources closes the statement on return, and closing a JDBC statement also
		// closes its result set.
		try (final Statement sentencia = createStatement()) {
			final ResultSet resultados = sentencia.executeQuery(
				"SELECT MAILFIRMA FROM PARWEB WHERE CODIGO=1"
			);
			resultados.next();
			return resultados.getString(1);
		}
	}
	
	@Override
	public void close() {
		// The fields are set to null so the next call prepares the statements again.
		closeQuietly(defaultConfigStatement);		defaultConfigStatement = null;
		closeQuietly(representativeConfigStatement);	representativeConfigStatement = null;
	}
}
