package app.sales;

/**
 * Diálogo de datos del usuario conectado: nombre, clave y datos de la autenticación de doble factor.
 * El parámetro sentenciaSQL debe contener signos de interrogación en el siguiente orden: 1 CLAVE_ACTUAL 2 CLAVE_NUEVA 3 NOMBRE 4 EMAIL 5 DIAS_2FA
 */

@SuppressWarnings("serial")
public class UserDialog extends ImportWindow
{
	final String sql;
	final boolean isDba, selfService, showPermissions;
	
	public UserDialog(AppContext2 ac, String sentenciaSQL)
	{	this(ac, sentenciaSQL, false);
	}
	
	public UserDialog(AppContext2 ac, String sentenciaSQL, boolean autoservicio)
	{	super(ac, "Datos del usuario");
		String logName=ac.getCredentials().getUser();
		isDba="DBA".equals(logName);
		selfService=autoservicio;
		// Permissions are shown only for a statement supplied by the caller, and never in
		// self-service.
		showPermissions=!autoservicio && sentenciaSQL!=null;
		// The default statement follows the placeholder order in the class comment: current
		// password, new password, name, email, 2FA days.
		sql=sentenciaSQL != null ? sentenciaSQL : "ALTER USER " + logName + ",? SET PASSWORD=?,NAME=?,EMAIL=?,DAYS2FA=?";
		new UserEditDialog(this);
	}
}
