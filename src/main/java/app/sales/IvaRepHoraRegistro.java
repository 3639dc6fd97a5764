package app.sales;

import java.sql.SQLException;
import java.sql.Statement;

public class IvaRepHoraRegistro extends MigrationStep
{
	@Override
	public void migrate() throws SQLException
	{
		try (Statement st = createStatement())
		{
			alterIvaRep(st);
			createIvaNul(st);
		}
	}

	private void alterIvaRep(Statement st) throws SQLException
	{
		// New NOT NULL column at position 6.
		st.executeUpdate("ALTER TABLE IVAREP (" + //$NON-NLS-1$
								"ADD 6 HORAREG TIME NOT NULL)"); //$NON-NLS-1$
		st.executeUpdate(
				"COMMENT ON IVAREP.HORAREG IS 'Hora registro'"); //$NON-NLS-1$

		// Existing records get midnight as their registration time.
		st.executeUpdate("UPDATE IVAREP SET HORAREG='00:00'"); //$NON-NLS-1$
	}

	/**
	 * Nueva tabla "IVANUL" para las anulaciones de registros de IVA repercutido.
	 * @param st Statement.
	 * @throws SQLException Excepción no esperada.
	 */
	private void createIvaNul(Statement st) throws SQLException
	{
		// At most one cancellation per IVAREP record, sharing its key. Deleting the record also
		// deletes its cancellation.
		st.executeUpdate("CREATE TABLE IVANUL (" + //$NON-NLS-1$
						 "ANYO   INTEGER NOT NULL," + //$NON-NLS-1$
						 "SERIE  CHAR(2) NOT NULL," + //$NON-NLS-1$
						 "NUMERO INTEGER NOT NULL," + //$NON-NLS-1$
						 "FECHA  DATE    NOT NULL," + //$NON-NLS-1$
						 "HORA   TIME    NOT NULL," + //$NON-NLS-1$
						 "PRIMARY KEY (ANYO,SERIE,NUMERO)," + //$NON-NLS-1$
						 "FOREIGN KEY (ANYO,SERIE,NUMERO) REFERENCES IVAREP ON DELETE CASCADE)"); //$NON-NLS-1$

		st.executeUpdate("COMMENT ON IVANUL IS 'Registros anulados de IVA repercutido'"); //$NON-NLS-1$
	}
}
