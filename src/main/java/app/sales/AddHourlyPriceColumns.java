/*
 * Migration step that adds a nullable PRECIOHORA decimal column, with a column comment, to CTOSACT
 * at position 7 and to TRABAJOS at position 23.
 */
package app.sales;

import java.sql.SQLException;
import java.sql.Statement;

public class AddHourlyPriceColumns extends MigrationStep
{
	@Override
	public void migrate() throws SQLException
	{	try (Statement st=createStatement())
		{	addPriceHourColumn(st,"CTOSACT",7);
			addPriceHourColumn(st,"TRABAJOS",23);
		}
	}

	/**
	 * The table name and position are concatenated directly into the SQL text.
	 */
	private void addPriceHourColumn(Statement st, String table, int position) throws SQLException
	{
		st.executeUpdate(""
			+ "ALTER TABLE "+table+" "
			+ "(ADD "+position+" PRECIOHORA DECIMAL(2))"
		);
		st.executeUpdate(""
			+ "COMMENT ON "+table+".PRECIOHORA IS 'Precio fijo por hora'"
		);
	}
}
