/*
 * Points the exchange records back at delivery notes: PARTPV trades the invoice series IVASCANJE
 * for ALBSCANJE from VENSERIES, and PVCANJES references VENALBARANES instead of IVAREP. It also
 * adds two NOT NULL BIT flags to the FORVENALB and FORVENFAC forms.
 */
package app.sales;

import java.sql.SQLException;
import java.sql.Statement;

/**
 * Reajusta la restricción de una referencia de canje para que apunte a albaranes en lugar de facturas.
 */
public class ExchangeReferenceAdjust extends MigrationStep {

	@Override
	public void migrate() throws SQLException {
		try (Statement st=createStatement()) {
			alterPartpvAlbsCanje(st);
			alterPvCanjesFk(st);
			addForvenalbProyecto(st);
			addForvenfacAlbaranPro(st);
		}
	}

	private void alterPartpvAlbsCanje(Statement st) throws SQLException {
		st.executeUpdate("ALTER TABLE PARTPV (DROP FOREIGN KEY (IVASCANJE) REFERENCES IVASREP,DROP IVASCANJE,ADD 5 ALBSCANJE CHAR(2),ADD FOREIGN KEY (ALBSCANJE) REFERENCES VENSERIES)");
		st.executeUpdate("COMMENT ON PARTPV.ALBSCANJE IS 'Serie de albarán de canje (fac. recapitulativa)'");
	}

	private void alterPvCanjesFk(Statement st) throws SQLException {
		st.executeUpdate("ALTER TABLE PVCANJES (DROP FOREIGN KEY (ANYO,SERIE,NUMERO) REFERENCES IVAREP,ADD FOREIGN KEY (ANYO,SERIE,NUMERO) REFERENCES VENALBARANES ON DELETE CASCADE)");
		st.executeUpdate("COMMENT ON PVCANJES IS 'Albaranes de canje (fac. recapitulativas)'");
	}

	private void addForvenalbProyecto(Statement st) throws SQLException {
		// Copying XREFERENCIA gives every existing form the same setting for the new project flag
		// as its reference flag.
		st.executeUpdate("ALTER TABLE FORVENALB (ADD 85 XPROYECTO BIT NOT NULL)");
		st.executeUpdate("UPDATE FORVENALB SET XPROYECTO=XREFERENCIA");
	}

	private void addForvenfacAlbaranPro(Statement st) throws SQLException {
		// As with FORVENALB, the new flag starts as a copy of XALBARANREF on existing rows.
		st.executeUpdate("ALTER TABLE FORVENFAC (ADD 91 XALBARANPRO BIT NOT NULL)");
		st.executeUpdate("UPDATE FORVENFAC SET XALBARANPRO=XALBARANREF");
	}
}
