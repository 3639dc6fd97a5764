/*
 * Migration step that removes the unique constraint on RANYO, RSERIE and RNUMERO from table
 * IVAREPR.
 */
package app.sales;

import java.sql.SQLException;
import java.sql.Statement;

public class IvaRepDropUnique extends MigrationStep
{
	@Override
	public void migrate() throws SQLException
	{
		try (Statement st = createStatement())
		{
			st.executeUpdate("ALTER TABLE IVAREPR (DROP UNIQUE (RANYO,RSERIE,RNUMERO))"); //$NON-NLS-1$
		}
	}
}
