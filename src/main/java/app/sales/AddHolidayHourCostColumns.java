/*
 * Migration step that adds a NOT NULL COSTEHORAF decimal column at position 8 of OPERARIOS, gives
 * it a column comment, then fills it from each row's COSTEHORA.
 */
package app.sales;

import java.sql.SQLException;
import java.sql.Statement;

public class AddHolidayHourCostColumns extends MigrationStep
{
	@Override
	public void migrate() throws SQLException
	{	try (Statement st=createStatement())
		{	addHolidayCostColumns(st);
		}
	}

	private void addHolidayCostColumns(Statement st) throws SQLException
	{
		st.executeUpdate(""
			+ "ALTER TABLE OPERARIOS "
			+ "(ADD 8 COSTEHORAF DECIMAL(2) NOT NULL)"
		);
		st.executeUpdate(""
			+ "COMMENT ON OPERARIOS.COSTEHORAF IS 'Coste por hora en días festivos'"
		);
		// Existing operators start with a holiday rate equal to their normal hourly cost.
		st.executeUpdate(""
			+ "UPDATE OPERARIOS SET COSTEHORAF=COSTEHORA"
		);
	}
}
