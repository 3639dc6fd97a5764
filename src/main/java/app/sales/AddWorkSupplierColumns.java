/*
 * Migration step that adds a NOT NULL PROVEEDOR text column at position 8 and its XPROVEEDOR flag
 * at position 31 of FORTRABAJOS, then labels every row 'Nº proveedor' with the flag FALSE.
 */
package app.sales;

import java.sql.SQLException;
import java.sql.Statement;

public class AddWorkSupplierColumns extends MigrationStep
{
	@Override
	public void migrate() throws SQLException
	{	try (Statement st=createStatement())
		{	addSupplierColumns(st);
		}
	}

	private void addSupplierColumns(Statement st) throws SQLException
	{
		st.executeUpdate(""
			+ "ALTER TABLE FORTRABAJOS "
			+ "(ADD 8 PROVEEDOR CHAR(30) NOT NULL,"
			+ "ADD 31 XPROVEEDOR BIT NOT NULL)"
		);
		st.executeUpdate(""
			+ "UPDATE FORTRABAJOS SET PROVEEDOR='Nº proveedor',XPROVEEDOR=FALSE"
		);
	}
}
