/*
 * Migration step that adds the NOT NULL flag DOCAUTO to IVASSOP, documents it and sets it to FALSE
 * on every existing row.
 */
package app.sales;

import java.sql.SQLException;
import java.sql.Statement;

public class IvaSopDocAuto extends MigrationStep
{
	@Override
	public void migrate() throws SQLException
	{
		try (Statement st = createStatement())
		{
			st.executeUpdate("ALTER TABLE IVASSOP (" //$NON-NLS-1$
					+ "ADD 12 DOCAUTO BIT NOT NULL)");		   //$NON-NLS-1$
		
			st.executeUpdate("COMMENT ON IVASSOP.DOCAUTO IS 'Calcular documento automáticamente (autofactura)'"); //$NON-NLS-1$
			st.executeUpdate("UPDATE IVASSOP SET DOCAUTO=FALSE"); //$NON-NLS-1$
		}
	}
}
