/*
 * Adds project flags to the FORTRABAJOS and FORVENFAC forms, each copied from an existing
 * reference flag. It also adds an optional fixed VAT type to CAJASPV, and bank and commission
 * accounts with percentage and fixed fees to BANTARJETAS.
 */
package app.sales;

import java.sql.SQLException;
import java.sql.Statement;

/**
 * Añade al formulario de proyectos, campo proyecto.
 */
public class ProjectAndCardFeeColumns extends MigrationStep {

	@Override
	public void migrate() throws SQLException {
		try (Statement st=createStatement()) {
			addFortrabajosProyecto(st);
			addForvenfacTrabajoPro(st);
			addCajasPvIvaFijo(st);
			createBanTarjetasColumns(st);
		}
	}

	private void addFortrabajosProyecto(Statement st) throws SQLException {
		st.executeUpdate("ALTER TABLE FORTRABAJOS (ADD 31 XPROYECTO BIT NOT NULL)");
		// XPROYECTO is NOT NULL; copying XREFERENCIA keeps existing forms consistent with their
		// reference flag.
		st.executeUpdate("UPDATE FORTRABAJOS SET XPROYECTO=XREFERENCIA");
	}

	private void addForvenfacTrabajoPro(Statement st) throws SQLException {
		st.executeUpdate("ALTER TABLE FORVENFAC (ADD 95 XTRABAJOPRO BIT NOT NULL)");
		st.executeUpdate("UPDATE FORVENFAC SET XTRABAJOPRO=XTRABAJOREF");
	}

	private void addCajasPvIvaFijo(Statement st) throws SQLException {
		// IVAFIJO is nullable, so existing tills get no fixed VAT type.
		st.executeUpdate("ALTER TABLE CAJASPV (ADD 14 IVAFIJO INTEGER,ADD FOREIGN KEY (IVAFIJO) REFERENCES IVATIPOS)");
	}

	private void createBanTarjetasColumns(Statement st) throws SQLException {
		// Both account columns are nullable, but the two fee columns are NOT NULL. The UPDATE at
		// the end sets both fees to 0 for cards already in the table.
		st.executeUpdate("ALTER TABLE BANTARJETAS (ADD 3 CTABANCO CHAR(10),ADD 4 CTACOMIS CHAR(10),ADD 5 COMISPOR DECIMAL NOT NULL,ADD 6 COMISFIX DECIMAL NOT NULL,ADD FOREIGN KEY (CTABANCO) REFERENCES CUENTAS,ADD FOREIGN KEY (CTACOMIS) REFERENCES CUENTAS)");
		st.executeUpdate("COMMENT ON BANTARJETAS.CUENTA IS 'Cuenta de la tarjeta bancaria'");
		st.executeUpdate("COMMENT ON BANTARJETAS.CTABANCO IS 'Cuenta del banco'");
		st.executeUpdate("COMMENT ON BANTARJETAS.CTACOMIS IS 'Cuenta de comisiones bancarias'");
		st.executeUpdate("COMMENT ON BANTARJETAS.COMISPOR IS '% de comisión por operación'");
		st.executeUpdate("COMMENT ON BANTARJETAS.COMISFIX IS 'Comisión fija por operación'");
		st.executeUpdate("UPDATE BANTARJETAS SET COMISPOR=0,COMISFIX=0");
	}
}
