/*
 * Migration step that adds a UBICACION text column and its XUBICACION flag to FORVENPED and
 * FORVENALB at per-table positions, then fills every row.
 */
package app.sales;

import java.sql.SQLException;
import java.sql.Statement;

public class AddLocationColumns extends MigrationStep
{
	@Override
	public void migrate() throws SQLException
	{	try (Statement st=createStatement())
		{	addLocationColumns(st,"FORVENPED",23,56);
			addLocationColumns(st,"FORVENALB",15,65);
		}
	}

	/**
	 * position places UBICACION and flagPosition places XUBICACION; existing rows get the flag
	 * FALSE and the label 'Ubicación'.
	 */
	private void addLocationColumns(Statement st, String table, int position, int flagPosition) throws SQLException
	{
		st.executeUpdate(""
			+ "ALTER TABLE "+table+" "
			+ "(ADD "+flagPosition+" XUBICACION BIT NOT NULL,"
			+ "ADD "+position+" UBICACION CHAR(30) NOT NULL)"
		);
		st.executeUpdate(""
			+ "UPDATE "+table+" SET XUBICACION=FALSE,UBICACION='Ubicación'"
		);
	}
}
