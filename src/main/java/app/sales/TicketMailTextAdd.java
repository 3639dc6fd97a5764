/*
 * Adds the nullable long-text column MAILTEXT to FORTICKETS. It also comments the CAJASPV columns
 * IVASFAC and FORVENFAC as due for removal, without dropping them.
 */
package app.sales;

import java.sql.SQLException;
import java.sql.Statement;

/**
 * Añade columna con mensaje de e-mail personalizado.
 */
public class TicketMailTextAdd extends MigrationStep {

	@Override
	public void migrate() throws SQLException {
		try (Statement st=createStatement()) {
			addForticketsMailText(st);
			commentCajasPvIvas(st);
		}
	}

	private void addForticketsMailText(Statement st) throws SQLException {
		st.executeUpdate("ALTER TABLE FORTICKETS (ADD 39 MAILTEXT LONG CHAR)");
	}

	private void commentCajasPvIvas(Statement st) throws SQLException {
		st.executeUpdate("COMMENT ON CAJASPV.IVASFAC IS 'DROP Abril-2024: serie de IVA para facturas'");
		st.executeUpdate("COMMENT ON CAJASPV.FORVENFAC IS 'DROP Abril-2024'");
	}
}
