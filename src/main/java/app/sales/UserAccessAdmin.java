/*
 * Runs administrator commands that keep a user's login, its USUARIOS row and its per-company
 * ACCESOS rows in step with the database users on the main database and on each company database.
 * execute holds an ADMIN lock while processCommand reads a command word and, by the shape of the
 * remaining arguments, routes to the company access, user, bulk grant, read-only or restore
 * routines. Company databases are reached through openCompanyConnection, which derives their names
 * from the main connection's URL. Several statements are prepared lazily into fields, reused
 * across calls and released in close.
 */
package app.sales;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;

import lib.util.XArray;

// ---------------------------------------------------------------------------------//
// UserAccessAdmin                                                                  //
// ---------------------------------------------------------------------------------//
// Administrator maintenance: grants/revokes company rights, syncs users to all     //
// company databases and sets read-only access.                                     //
// ---------------------------------------------------------------------------------//

public class UserAccessAdmin extends ProgressRowsProcedure
{
	/**
	 * Each statement is prepared on first use by the method that needs it and reused on later
	 * calls. Because one statement is shared, running it again while its previous result set is
	 * still being read would close that result set.
	 */
	private PreparedStatement
		selectAccessesByUser,
		insertAccess,
		updateAccess,
		selectUserRow,
		selectCompanyYears,
		insertUserRow,
		updateUserRow,
		deleteUserRow,
		selectUsersByCompany;

	@Override
	public void execute(XArray i) throws SQLException
	{
		// The finally block releases the ADMIN lock even when a command throws.
		lock("ADMIN");

		try
		{
			processCommand(i);
		}
		finally
		{
			unlock("ADMIN");
		}
	}

	/**
	 * Arguments arrive as a flat list: the command word, then either year and company for RESTORE,
	 * or a login followed by nothing (GRANT, READONLY), by year and company (access CREATE/DROP),
	 * or by the full profile (user CREATE/ALTER/DROP). A value of the wrong type fails its cast
	 * with ClassCastException.
	 */
	@SuppressWarnings("unchecked")
	private void processCommand(XArray i) throws SQLException
	{
		Iterator j = i.iterator();

		String cmd = ((String) j.next());


		if ("RESTORE".equals(cmd))
		{
			Integer ano = ((Integer) j.next());
			Integer empresa = ((Integer) j.next());

			// These assertions reject trailing arguments only when assertions are enabled in the
			// JVM.
			assert(!j.hasNext());
			syncUsersOnDatabase(ano, empresa);
			return;
		}


		String usuario = ((String) j.next());


		if ("GRANT".equals(cmd))
		{
			assert(!j.hasNext());
			grantAllCompanies(usuario);
			return;
		}
		if ("READONLY".equals(cmd))
		{
			assert(!j.hasNext());
			grantReadOnly(usuario);
			return;
		}


		// An Integer here means a company access command, otherwise a user command
		Object aux_ = j.next();
		if (aux_ instanceof Integer)
		{
			Integer ano = ((Integer) aux_);
			Integer empresa = ((Integer) j.next());

			assert(!j.hasNext());

			switch (cmd)
			{
			case "CREATE":
				saveAccess(usuario, ano, empresa);
				break;

			case "DROP":
				removeAccess(usuario, ano, empresa);
				break;

			default:
				throw new SQLException(cmd);
			}

			return;
		}


		// A user command always reads all eleven profile values, DROP included, even though DROP
		// uses only the login.
		String nombre = ((String) aux_);
		String usergroup = ((String) j.next());
		Object clave = j.next();
		// Unboxed to a primitive boolean, so a null here throws NullPointerException.
		boolean cambiarClave = (boolean) j.next();
		Integer maxconn = ((Integer) j.next());
		String email = ((String) j.next());
		Integer days2fa = ((Integer) j.next());
		Integer menpermiso = ((Integer) j.next());
		Boolean permiso2FA = ((Boolean) j.next());
		Boolean ebusqueda = ((Boolean) j.next());
		Boolean eacceso = ((Boolean) j.next());

		assert(!j.hasNext());

		switch (cmd)
		{
		// The database user is created before the USUARIOS row, so if addUser throws, no row is
		// inserted.
		case "CREATE":
			addUser(usuario, clave, nombre, usergroup, maxconn, email, days2fa);
			insertUserRecord(usuario, menpermiso, permiso2FA, ebusqueda, eacceso);
			break;

		case "ALTER":
			alterUser(usuario, clave, cambiarClave, nombre, usergroup, maxconn, email, days2fa);
			updateUserRecord(usuario, menpermiso, permiso2FA, ebusqueda, eacceso);
			break;

		case "DROP":
			dropUser(usuario);
			deleteUserRecord(usuario);
			break;

		default:
			throw new SQLException(cmd);
		}
	}


	/**
	 * Records the access as update-then-insert: when the UPDATE reports no matching row, the row
	 * is inserted. For logins other than DBA, the user's current group is then read from SYS.USERS
	 * and used to create or refresh the login on that company database.
	 */
	private void saveAccess(String usuario, Integer ano, Integer empresa)
		throws SQLException
	{
		if (updateAccess == null)
		{
			updateAccess = prepare(
			 "UPDATE ACCESOS WHERE ANYO=? AND EMPRESA=? AND USUARIO=?"
			);
		}
		{
			int a = 1;
			updateAccess.setObject(a++, ano);
			updateAccess.setObject(a++, empresa);
			updateAccess.setObject(a++, usuario);
		}

		if (updateAccess.executeUpdate() == 0)
		{
			if (insertAccess == null)
			{
				insertAccess = prepare(
				 "INSERT INTO ACCESOS (ANYO,EMPRESA,USUARIO) VALUES (?,?,?)"
				);
			}
			{
				int a = 1;
				insertAccess.setObject(a++, ano);
				insertAccess.setObject(a++, empresa);
				insertAccess.setObject(a++, usuario);
			}

			insertAccess.executeUpdate();
		}

		if ("DBA".equals(usuario)) return;

		// This read assumes the login exists in SYS.USERS, since findUser does not check that a
		// row was found.
		ResultSet r = findUser(usuario);
		String grupo = (r.getString("USERGROUP"));

		createDbUserForAccess(usuario, grupo, ano, empresa);
	}

	/**
	 * The upsert passes no password, name, email or 2FA days and a MAXCONN of 0, so for an
	 * existing user those values are bound as null and 0 instead of being kept.
	 */
	private void createDbUserForAccess(
		String usuario, String grupo, Integer ano, Integer empresa) throws SQLException
	{
		try (Connection o = openCompanyConnection(ano, empresa))
		{
			upsertDbUser(o, usuario, null, false, null, grupo, 0, null, null);
		}
	}

	// Tries to alter the user and creates it when altering fails
	private void upsertDbUser(Connection o,
		String usuario, Object clave, boolean cambiarClave,
		String nombre, String grupo, Integer maxconn, String email, Integer days2fa)
		throws SQLException
	{
		// Any SQLException from the ALTER leads to a CREATE attempt, not only a missing user. The
		// ALTER error is dropped, and only a CREATE failure reaches the caller.
		try
		{
			alterDbUser(o, usuario, clave, cambiarClave, nombre, grupo, maxconn, email, days2fa);
		}
		catch (SQLException unused)
		{
			createDbUser(o, usuario, clave, nombre, grupo, maxconn, email, days2fa);
		}
	}

	/**
	 * The DELETE is prepared per call and closed at once. Deleting no row raises a bare
	 * SQLException, so removing an access that does not exist stops before any company database is
	 * touched. Errors while connecting to the company database or dropping the login there are
	 * swallowed.
	 */
	private void removeAccess(String usuario, Integer ano, Integer empresa)
		throws SQLException
	{
		try (
			PreparedStatement s =
			 prepare("DELETE FROM ACCESOS WHERE ANYO=? AND EMPRESA=? AND USUARIO=?")
		)
		{
			int a = 1;
			s.setObject(a++, ano);
			s.setObject(a++, empresa);
			s.setObject(a++, usuario);

			if (s.executeUpdate() == 0)
			   throw new SQLException();
		}

		if ("DBA".equals(usuario)) return;

		try (Connection o = openCompanyConnection(ano, empresa))
		{
			dropDbUser(o, usuario);
		}
		catch (SQLException unused) {}
	}


	private void addUser(
		String usuario, Object clave, String nombre, String grupo,
		Integer maxconn, String email, Integer days2fa) throws SQLException
	{
		// transaction(true) is called before the login is created on the main connection. No
		// company logins are made here; they appear when accesses are saved.
		transaction(true);

		createDbUser(getConnection(), usuario, clave, nombre, grupo, maxconn, email, days2fa);
	}

	private void alterUser(
		String usuario, Object clave, boolean cambiarClave,
		String nombre, String grupo, Integer maxconn,
		String email, Integer days2fa) throws SQLException
	{
		// DBA is never altered here, but processCommand still updates its USUARIOS row afterwards.
		if ("DBA".equals(usuario)) return;

		// The stored group is read before the upsert so it can be compared with the new one; read
		// afterwards, it would already match.
		ResultSet r = findUser(usuario);
		String grupoDelUsuario = (r.getString("USERGROUP"));

		upsertDbUser(getConnection(), usuario, clave, cambiarClave, nombre, grupo, maxconn, email, days2fa);

		// The group changed: refresh the user on every company database
		if (!sameValue((Object) grupo, (Object) grupoDelUsuario))
		{
			ResultSet a = findAccesses(usuario);
			while (a.next())
			{
				Integer ano = ((Integer) a.getObject("ANYO"));
				Integer empresa = ((Integer) a.getObject("EMPRESA"));
				// Each refresh goes through createDbUserForAccess, which also resets that login's
				// other columns as noted there.
				createDbUserForAccess(usuario, grupo, ano, empresa);
			}
		}
	}

	/**
	 * Refuses DBA, drops the login on the main database, then removes each of the user's accesses,
	 * which also drops the login on each company database.
	 */
	private void dropUser(String usuario) throws SQLException
	{
		if ("DBA".equals(usuario))
			throw new SQLException("Acceso denegado");

		dropDbUser(getConnection(), usuario);

		ResultSet a = findAccesses(usuario);
		while (a.next())
		{
			Integer ano = ((Integer) a.getObject("ANYO"));
			Integer empresa = ((Integer) a.getObject("EMPRESA"));
			removeAccess(usuario, ano, empresa);
		}
	}

	/**
	 * The quoted login is spliced into the SQL. clave is bound to the placeholder right after it,
	 * followed by name, group, max connections, email and 2FA days.
	 */
	private void createDbUser(Connection o,
		String usuario, Object clave, String nombre, String grupo, Integer maxconn,
		String email, Integer days2fa) throws SQLException
	{
		try (
			PreparedStatement s =
			 o.prepareStatement(
			  "CREATE USER " + identifier(o, usuario) + ",? SET NAME=?,USERGROUP=?,MAXCONN=?,EMAIL=?,DAYS2FA=?"
			 )
		)
		{
			int a = 1;
			s.setObject(a++, clave);
			s.setObject(a++, nombre);
			s.setObject(a++, grupo);
			s.setObject(a++, maxconn);
			s.setObject(a++, email);
			s.setObject(a++, days2fa);

			s.executeUpdate();
		}
	}

	/**
	 * The PASSWORD placeholder exists only when cambiarClave is true, so positions shift. With a
	 * change there are six parameters and clave is first; without one there are five and nombre is
	 * first.
	 */
	private void alterDbUser(Connection o, String usuario,
		Object clave, boolean cambiarClave, String nombre, String grupo, Integer maxconn,
		String email, Integer days2fa) throws SQLException
	{
		StringBuilder sb = new StringBuilder();
		sb.append("ALTER USER " + identifier(o, usuario) + " SET ");
		if (cambiarClave) sb.append("PASSWORD=?,");
		sb.append("NAME=?,USERGROUP=?,MAXCONN=?,EMAIL=?,DAYS2FA=?");

		try (PreparedStatement s = o.prepareStatement(sb.toString()))
		{
			int a = 1;
			if (cambiarClave)
				s.setObject(a++, clave);
			s.setObject(a++, nombre);
			s.setObject(a++, grupo);
			s.setObject(a++, maxconn);
			s.setObject(a++, email);
			s.setObject(a++, days2fa);
			s.executeUpdate();
		}
	}

	private void dropDbUser(Connection o, String usuario) throws SQLException
	{
		try (Statement s = o.createStatement())
		{
			// Quoting uses the same Statement that runs the DROP.
			s.executeUpdate("DROP USER " + s.enquoteIdentifier(usuario, false));
		}
	}

	/**
	 * A Statement is created only to call enquoteIdentifier and is closed at once. With
	 * alwaysQuote false a simple name comes back unchanged, while a name such as sales team, which
	 * contains a space, is returned wrapped in double quotes.
	 */
	private static String identifier(Connection o, String name) throws SQLException
	{
		try (Statement s = o.createStatement())
		{
			return s.enquoteIdentifier(name, false);
		}
	}


	/**
	 * Returns the shared statement's result set after one next(), so callers read the first row
	 * directly. The next findUser call reuses the statement and closes this result.
	 */
	private ResultSet findUser(String usuario) throws SQLException
	{
		if (selectUserRow == null)
		{
			selectUserRow = prepare(
			 "SELECT NAME,USERGROUP FROM SYS.USERS WHERE LOGIN=?"
			);
		}

		selectUserRow.setObject(1, usuario);
		ResultSet r = selectUserRow.executeQuery();
		r.next();

		return r;
	}

	/**
	 * Yields ANYO and EMPRESA for each ACCESOS row of the login. The loops that iterate it call
	 * nothing that runs this same statement again.
	 */
	private ResultSet findAccesses(String usuario) throws SQLException
	{
		if (selectAccessesByUser == null)
		{
			selectAccessesByUser = prepare(
			 "SELECT ANYO,EMPRESA FROM ACCESOS ORDER BY USUARIO INDEX USUARIO=?"
			);
		}

		selectAccessesByUser.setObject(1, usuario);
		return selectAccessesByUser.executeQuery();
	}


	/**
	 * Used for user CREATE and as the fallback of updateUserRecord.
	 */
	private void insertUserRecord(
		String usuario, Integer menpermiso, Boolean permiso2FA, Boolean ebusqueda,
		Boolean eacceso) throws SQLException
	{
		if (insertUserRow == null)
		{
			insertUserRow = prepare(
			 "INSERT INTO USUARIOS (USUARIO,MENPERMISO,PERMISO2FA,EBUSQUEDA,EACCESO)" +
			  " VALUES (?,?,?,?,?)"
			);
		}

		int a = 1;
		insertUserRow.setObject(a++, usuario);
		insertUserRow.setObject(a++, menpermiso);
		insertUserRow.setObject(a++, permiso2FA);
		insertUserRow.setObject(a++, ebusqueda);
		insertUserRow.setObject(a++, eacceso);

		insertUserRow.executeUpdate();
	}

	private void updateUserRecord(
		String usuario, Integer menpermiso, Boolean permiso2FA, Boolean ebusqueda,
		Boolean eacceso) throws SQLException
	{
		if (updateUserRow == null)
		{
			updateUserRow = prepare(
			 "UPDATE USUARIOS SET MENPERMISO=?,PERMISO2FA=?,EBUSQUEDA=?,EACCESO=? WHERE USUARIO=?"
			);
		}

		// The four values are bound first and the login last, following the SET ... WHERE order.
		// When no row matches, the row is inserted, so ALTER also restores a missing USUARIOS row.
		int a = 1;
		updateUserRow.setObject(a++, menpermiso);
		updateUserRow.setObject(a++, permiso2FA);
		updateUserRow.setObject(a++, ebusqueda);
		updateUserRow.setObject(a++, eacceso);
		updateUserRow.setObject(a++, usuario);

		if (updateUserRow.executeUpdate() == 0)
		{
			insertUserRecord(usuario, menpermiso, permiso2FA, ebusqueda, eacceso);
		}
	}

	private void deleteUserRecord(String usuario) throws SQLException
	{
		if (deleteUserRow == null)
		{
			deleteUserRow = prepare(
			 "DELETE FROM USUARIOS WHERE USUARIO=?"
			);
		}

		deleteUserRow.setObject(1, usuario);
		// The row count is not checked, so dropping a user who has no USUARIOS row still succeeds.
		deleteUserRow.executeUpdate();
	}


	/**
	 * Creates or refreshes, on one company database, the login of each user listed in ACCESOS for
	 * that company and year. It uses each user's group from SYS.USERS and skips DBA.
	 */
	private void syncUsersOnDatabase(Integer ano, Integer empresa) throws SQLException
	{
		if (selectUsersByCompany == null)
		{
			selectUsersByCompany = prepare(
			 "SELECT USUARIO,U.USERGROUP FROM ACCESOS,SYS.USERS U WHERE USUARIO=U.LOGIN" +
			  " ORDER BY EMPRESA,ANYO,USUARIO INDEX EMPRESA=?,ANYO=?"
			);
		}

		// EMPRESA is bound first and ANYO second to match the INDEX clause, which is the reverse
		// of this method's parameter order.
		selectUsersByCompany.setObject(1, empresa);
		selectUsersByCompany.setObject(2, ano);

		ResultSet a = selectUsersByCompany.executeQuery();
		// The query runs on the main connection before the company connection opens; try (o)
		// closes only the company connection.
		Connection o = openCompanyConnection(ano, empresa);

		try (o)
		{
			while (a.next())
			{
				String usuario = (a.getString("USUARIO"));
				if (usuario.equals("DBA")) continue;

				String usergroup = (a.getString("U.USERGROUP"));

				upsertDbUser(o, usuario, null, false, null, usergroup, 0, null, null);
			}
		}
	}


	/**
	 * Grants the user access to every company and year in BDDATOS, calling commit() after each
	 * saveAccess so each company is committed before the next one is processed.
	 */
	private void grantAllCompanies(String usuario) throws SQLException
	{
		if (selectCompanyYears == null)
		{
			selectCompanyYears = prepare(
			 "SELECT EMPRESA,ANYO FROM BDDATOS ORDER BY EMPRESA"
			);
		}

		ResultSet a = selectCompanyYears.executeQuery();
		while (a.next())
		{
			Integer ano = ((Integer) a.getObject("ANYO"));
			Integer empresa = ((Integer) a.getObject("EMPRESA"));

			saveAccess(usuario, ano, empresa);
			commit();
		}
	}

	/**
	 * Clears the user's group and grants SELECT on every table of the main database, adds UPDATE
	 * on USUARIOS there only, then repeats the group clearing and SELECT grants on each company
	 * database in the user's accesses.
	 */
	private void grantReadOnly(String usuario) throws SQLException
	{
		grantSelectOnTables(usuario, getConnection());

		try (Statement s = getConnection().createStatement())
		{
			s.executeUpdate("GRANT UPDATE ON USUARIOS TO " + s.enquoteIdentifier(usuario, false));
		}

		ResultSet a = findAccesses(usuario);
		while (a.next())
		{
			Integer ano = ((Integer) a.getObject("ANYO"));
			Integer empresa = ((Integer) a.getObject("EMPRESA"));

			try (Connection o = openCompanyConnection(ano, empresa))
			{
				grantSelectOnTables(usuario, o);
			}
		}
	}

	/**
	 * Two statements are needed because the table list from a stays open while b runs each GRANT;
	 * running them on a would close that list mid-loop. The login is quoted once and reused for
	 * every grant.
	 */
	private void grantSelectOnTables(String usuario, Connection o) throws SQLException
	{
		try (Statement a = o.createStatement();
		 Statement b = o.createStatement())
		{
			String login = b.enquoteIdentifier(usuario, false);
			b.executeUpdate("ALTER USER " + login + " SET USERGROUP=NULL");

			ResultSet r = a.executeQuery("SELECT NAME FROM SYS.TABLES");
			while (r.next())
			{
				String nombre = r.getString("NAME");
				b.executeUpdate("GRANT SELECT ON " + b.enquoteIdentifier(nombre, false) + " TO " + login);
			}
		}
	}

	// Company databases are named <main database>_<year>_<company>
	private Connection openCompanyConnection(Integer ano, Integer empresa) throws SQLException
	{
		// Keeps the text after the last slash of the main URL and appends year and company. For
		// example, a URL ending in /MAIN with ano 7 and empresa 12 gives MAIN_7_12. With no slash,
		// lastIndexOf gives -1 and the whole URL is kept. The connection opens as DBA and the
		// caller must close it.
		String ax = getConnection().getMetaData().getURL();
		int i = ax.lastIndexOf('/') + 1;
		ax = ax.substring(i);
		ax += "_" + ano + "_" + empresa;

		showProgress("Conectando con " + ax + "...");
		return openConnection(ax, "DBA");
	}

	@Override
	public void close()
	{
		// Each field is reset to null so the lazy checks prepare a fresh statement if this object
		// is used again.
		closeQuietly(selectAccessesByUser);
		selectAccessesByUser = null;
		closeQuietly(insertAccess);
		insertAccess = null;
		closeQuietly(updateAccess);
		updateAccess = null;
		closeQuietly(selectUserRow);
		selectUserRow = null;
		closeQuietly(selectCompanyYears);
		selectCompanyYears = null;
		closeQuietly(insertUserRow);
		insertUserRow = null;
		closeQuietly(updateUserRow);
		updateUserRow = null;
		closeQuietly(deleteUserRow);
		deleteUserRow = null;
		closeQuietly(selectUsersByCompany);
		selectUsersByCompany = null;
	}
}
