/*
 * Migration step that adds a shop link name at position 2 and a flag for showing the cart without
 * a logged-in user at position 21 of PARWEB.
 */
package app.sales;

import java.sql.SQLException;
import java.sql.Statement;

public class AddWebParametersColumns extends MigrationStep
{
	@Override
	public void migrate() throws SQLException
	{	try (Statement st=createStatement())
		{	st.executeUpdate(""
				+ "ALTER TABLE PARWEB "
				+ "(ADD 2  NOMBRE CHAR(20) NOT NULL,"
				+ "ADD 21 CARRITO BIT NOT NULL)"
			);
			st.executeUpdate(""
				+ "COMMENT ON PARWEB.NOMBRE IS 'Nombre del enlace a la tienda'"
			);
			st.executeUpdate(""
				+ "COMMENT ON PARWEB.CARRITO IS 'Ver carrito sin usuario conectado'"
			);
			// Both columns are NOT NULL, so every existing row gets 'TIENDA' and TRUE.
			st.executeUpdate(""
				+ "UPDATE PARWEB SET NOMBRE='TIENDA',CARRITO=TRUE"
			);
		}
	}
}
