package app.sales;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class PariIvaL390Migration extends MigrationStep
{
	@Override
	public void migrate() throws SQLException
	{
		try (Statement st = createStatement())
		{
			// Read before the ALTER, because dropping L390CLAVE loses the value.
			ResultSet rs = st.executeQuery("SELECT L390CLAVE FROM PARIVA WHERE CODIGO=1"); //$NON-NLS-1$
			rs.next();
			Integer l390clave = (Integer) rs.getObject("L390CLAVE"); //$NON-NLS-1$

			// Sustituimos la columna entera L390CLAVE por L390CODIGO de tipo CHAR(3), conservando su valor.
			st.executeUpdate("ALTER TABLE PARIVA (" + //$NON-NLS-1$
								"DROP L390CLAVE," + //$NON-NLS-1$
								"ADD 41 L390CODIGO CHAR(3))"); //$NON-NLS-1$

			// The integer is stored as its text, e.g. 12 becomes '12'. The UPDATE has no WHERE, so
			// every PARIVA row gets it. A null value leaves the new column null.
			if (l390clave != null)
				st.executeUpdate("UPDATE PARIVA SET L390CODIGO='" + l390clave + "'"); //$NON-NLS-1$

			// Un pequeño ajustillo de comentario.
			st.executeUpdate(
					"COMMENT ON IVASREP.ISP IS 'Inversión del sujeto pasivo'"); //$NON-NLS-1$
		}
	}
}
