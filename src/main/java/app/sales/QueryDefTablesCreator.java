/*
 * Creates four tables that describe stored queries. QUERYDEF holds each query's name, file,
 * description and statement text. QUERYPAR, QUERYCOL and QUERYUSR hang off it by CODIGO and hold
 * its parameters, columns and users. QUERYDEF has to be created first because the other three
 * reference it, and deleting a QUERYDEF row cascades to its rows in all three.
 */
package app.sales;

import java.sql.SQLException;
import java.sql.Statement;

public class QueryDefTablesCreator extends MigrationStep
{
	@Override
	public void migrate() throws SQLException
	{
		try (Statement st = createStatement())
		{
			createTables(st);
		}
	}
	
	private void createTables(Statement st) throws SQLException
	{
		// CODIGO alone is the primary key, so the extra UNIQUE (NOMBRE,CODIGO) does not stop two
		// queries from sharing the same NOMBRE.
		st.executeUpdate("CREATE TABLE QUERYDEF (" + //$NON-NLS-1$
						 "CODIGO    INTEGER NOT NULL," + //$NON-NLS-1$
						 "NOMBRE    CHAR(40) NOT NULL," + //$NON-NLS-1$
						 "FICHERO   CHAR(30) NOT NULL," + //$NON-NLS-1$
						 "DESCRIP   LONG CHAR," + //$NON-NLS-1$
						 "SENTENCIA LONG CHAR NOT NULL," + //$NON-NLS-1$
						 "PRIMARY KEY (CODIGO)," + //$NON-NLS-1$
						 "UNIQUE (NOMBRE,CODIGO))"); //$NON-NLS-1$

		// One parameter per position: the key (CODIGO,INDICE) lets each query have a single row
		// for INDICE 0, 1, 2 and so on.
		st.executeUpdate("CREATE TABLE QUERYPAR (" + //$NON-NLS-1$
						 "CODIGO INTEGER NOT NULL," + //$NON-NLS-1$
						 "INDICE INTEGER NOT NULL," + //$NON-NLS-1$
						 "NOMBRE CHAR(30) NOT NULL," + //$NON-NLS-1$
						 "TIPO   INTEGER NOT NULL," + //$NON-NLS-1$
						 "LENGTH INTEGER NOT NULL," + //$NON-NLS-1$
						 "NULLS  BIT NOT NULL," + //$NON-NLS-1$
						 "DEFVAL CHAR(30)," + //$NON-NLS-1$
						 "PRIMARY KEY (CODIGO,INDICE)," + //$NON-NLS-1$
						 "FOREIGN KEY (CODIGO) REFERENCES QUERYDEF ON DELETE CASCADE)"); //$NON-NLS-1$

		// Same per-position key as QUERYPAR. COLUMNA is the only nullable numeric field, so a
		// column row can exist without one.
		st.executeUpdate("CREATE TABLE QUERYCOL (" + //$NON-NLS-1$
						 "CODIGO  INTEGER NOT NULL," + //$NON-NLS-1$
						 "INDICE  INTEGER NOT NULL," + //$NON-NLS-1$
						 "COLUMNA INTEGER," + //$NON-NLS-1$
						 "NOMBRE  CHAR(30) NOT NULL," + //$NON-NLS-1$
						 "TIPO    INTEGER NOT NULL," + //$NON-NLS-1$
						 "DEFVAL  CHAR(30)," + //$NON-NLS-1$
						 "PRIMARY KEY (CODIGO,INDICE)," + //$NON-NLS-1$
						 "FOREIGN KEY (CODIGO) REFERENCES QUERYDEF ON DELETE CASCADE)"); //$NON-NLS-1$

		// The composite key allows each user once per query, and USUARIO must match a row in
		// SYS.USERS.
		st.executeUpdate("CREATE TABLE QUERYUSR (" + //$NON-NLS-1$
						 "CODIGO  INTEGER NOT NULL," + //$NON-NLS-1$
						 "USUARIO CHAR(40) NOT NULL," + //$NON-NLS-1$
						 "PRIMARY KEY (CODIGO,USUARIO)," + //$NON-NLS-1$
						 "FOREIGN KEY (CODIGO) REFERENCES QUERYDEF ON DELETE CASCADE," + //$NON-NLS-1$
						 "FOREIGN KEY (USUARIO) REFERENCES SYS.USERS)"); //$NON-NLS-1$
	}
}
