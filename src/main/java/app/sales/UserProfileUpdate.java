/*
 * Lets the signed-in user change their own password, name, email and 2FA days. It opens a new
 * connection to the current database with the old password and runs ALTER USER on it. execute
 * reads the five arguments and manages the connection, while updateProfileRow builds and runs the
 * statement.
 */
package app.sales;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Iterator;

import lib.util.XArray;

// ---------------------------------------------------------------------------------//
// UserProfileUpdate                                                                //
// ---------------------------------------------------------------------------------//
// Updates the current user's own profile (password, name, email, 2FA settings).    //
// ---------------------------------------------------------------------------------//

public class UserProfileUpdate extends bd4.jdbc.Procedure
{
	@SuppressWarnings("unchecked")
	@Override
	public void execute(XArray i) throws SQLException
	{
		Iterator j = i.iterator();

		String clave_antigua = ((String) j.next());
		String clave_nueva = ((String) j.next());
		String nombre = ((String) j.next());
		String email = ((String) j.next());
		Integer days2fa = ((Integer) j.next());

		assert(!j.hasNext());

		String username = getUserName();
		String auxtext = getDatabaseName();

		showProgress("Conectando con " + auxtext + "...");

		// The change runs on a connection opened with the old password, not on the procedure's own
		// connection, and that connection is closed after the single update.
		try (Connection o = login(auxtext, username, clave_antigua))
		{
			updateProfileRow(o, username, clave_antigua, clave_nueva, nombre, email, days2fa);
		}
	}

	private void updateProfileRow(Connection o,
		String username, String clave_antigua, String clave_nueva,
		String nombre, String email, Integer days2fa) throws SQLException
	{
		// The user name is placed directly in the SQL. The old password is bound to the
		// placeholder right after it, followed by the new password, name, email and 2FA days.
		try (
			PreparedStatement s =
			 o.prepareStatement(
			  "ALTER USER " + username + ",? SET PASSWORD=?,NAME=?,EMAIL=?,DAYS2FA=?"
			 )
		)
		{
			int a = 1;
			s.setObject(a++, clave_antigua);
			s.setObject(a++, clave_nueva);
			s.setObject(a++, nombre);
			s.setObject(a++, email);
			s.setObject(a++, days2fa);

			s.executeUpdate();
		}
	}
}
