/*
 * Migration step that drops the FAX and XFAX columns from FORPRESUP, then adds a NOT NULL
 * ABRIRCAJON flag at position 18 of CAJASPV with a column comment.
 */
package app.sales;

import java.sql.SQLException;
import java.sql.Statement;

public class DropFaxColumnsAndDrawerSetting extends MigrationStep
{
	@Override
	public void migrate() throws SQLException
	{	try (Statement st=createStatement())
		{	dropFaxColumns(st);
			addOpenDrawerColumn(st);
		}
	}

	private void dropFaxColumns(Statement st) throws SQLException
	{
		st.executeUpdate(""
			+ "ALTER TABLE FORPRESUP (DROP FAX,DROP XFAX)"
		);
	}

	private void addOpenDrawerColumn(Statement st) throws SQLException
	{
		st.executeUpdate(""
			+ "ALTER TABLE CAJASPV (ADD 18 ABRIRCAJON BIT NOT NULL)"
		);
		st.executeUpdate(""
			+ "COMMENT ON CAJASPV.ABRIRCAJON IS 'Abrir cajón portamonedas'"
		);
		// Each till starts with its drawer setting copied from its own PRNDIRECTO value.
		st.executeUpdate(""
			+ "UPDATE CAJASPV SET ABRIRCAJON=PRNDIRECTO"
		);
	}
}
