/*
 * Migration step that creates OPERRFID, which holds one RFID per operator; each RFID is unique
 * across operators, and the row is deleted with its operator.
 */
package app.sales;

import java.sql.SQLException;
import java.sql.Statement;

public class CreateOperatorRfidTable extends MigrationStep
{
	@Override
	public void migrate() throws SQLException
	{	try (Statement st=createStatement())
		{	createRfidTable(st);
		}
	}

	private void createRfidTable(Statement st) throws SQLException
	{
		st.executeUpdate(""
			+ "CREATE TABLE OPERRFID ("
			+ "OPERARIO INTEGER NOT NULL,"
			+ "RFID     BIGINT NOT NULL,"
			+ "PRIMARY KEY (OPERARIO),"
			+ "FOREIGN KEY (OPERARIO) REFERENCES OPERARIOS ON DELETE CASCADE,"
			+ "UNIQUE (RFID)"
			+ ")"
		);
	}
}
