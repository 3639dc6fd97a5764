/*
 * Migration step that adds a NOT NULL OCULTO bit column to WARTICULOS, then sets it to FALSE on
 * every existing row.
 */
package app.sales;

import java.sql.SQLException;
import java.sql.Statement;

public class AddHiddenArticleColumn extends MigrationStep
{
	@Override
	public void migrate() throws SQLException
	{	try (Statement st=createStatement())
		{	addHiddenColumn(st);
		}
	}

	private void addHiddenColumn(Statement st) throws SQLException
	{
		st.executeUpdate(""
			+ "ALTER TABLE WARTICULOS "
			+ "(ADD OCULTO BIT NOT NULL)"
		);
		st.executeUpdate(""
			+ "UPDATE WARTICULOS SET OCULTO=FALSE"
		);
	}
}
