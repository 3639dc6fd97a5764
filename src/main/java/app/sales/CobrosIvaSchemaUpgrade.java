/*
 * Schema migration step that runs three changes on one shared statement: a unique constraint on
 * COBROS, three IVAPOR percentage columns plus IVA369 and ALMESPANYA on IVASREP, and the same
 * three IVAPOR columns on IVASSOP. The statement is closed once all three have run, and a failure
 * in any one stops the ones after it.
 */
package app.sales;

import java.sql.SQLException;
import java.sql.Statement;

public class CobrosIvaSchemaUpgrade extends MigrationStep
{
	@Override
	public void migrate() throws SQLException
	{
		try (Statement st = createStatement())
		{
			alterCobros(st);
			alterIvasRep(st);
			alterIvasSop(st);
		}
	}
	
	private void alterCobros(Statement st) throws SQLException
	{
		st.executeUpdate("ALTER TABLE COBROS (ADD UNIQUE (SITUACION,GESTIPO,GESCODIGO,CLIENTE,FECHAVEN,CODIGO))"); //$NON-NLS-1$
	}
	
	private void alterIvasRep(Statement st) throws SQLException
	{
		// Creamos las columnas adicionales.
		st.executeUpdate("ALTER TABLE IVASREP (" + //$NON-NLS-1$
				"ADD 13 IVAPOR1 DECIMAL(2)," + //$NON-NLS-1$
				"ADD 14 IVAPOR2 DECIMAL(2)," + //$NON-NLS-1$
				"ADD 15 IVAPOR3 DECIMAL(2)," + //$NON-NLS-1$
				"ADD 16 IVA369 CHAR," + //$NON-NLS-1$
				"ADD 17 ALMESPANYA BIT NOT NULL)"); //$NON-NLS-1$

		st.executeUpdate(
				"COMMENT ON IVASREP.IVA369 IS 'Régimen modelo 369: U:unión, X:exterior, I:importación'"); //$NON-NLS-1$
		st.executeUpdate(
				"COMMENT ON IVASREP.ALMESPANYA IS 'Almacén en España (IVA369 régimen unión)'"); //$NON-NLS-1$

		// ALMESPANYA is NOT NULL, so every existing row is set to TRUE right after the column is
		// added.
		st.executeUpdate("UPDATE IVASREP SET ALMESPANYA=TRUE"); //$NON-NLS-1$
	}

	private void alterIvasSop(Statement st) throws SQLException
	{
		st.executeUpdate("ALTER TABLE IVASSOP (" + //$NON-NLS-1$
				"ADD 13 IVAPOR1 DECIMAL(2)," + //$NON-NLS-1$
				"ADD 14 IVAPOR2 DECIMAL(2)," + //$NON-NLS-1$
				"ADD 15 IVAPOR3 DECIMAL(2))"); //$NON-NLS-1$
	}
}
