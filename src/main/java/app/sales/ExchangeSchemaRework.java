/*
 * Renames the delivery-note key of CANJESTPV to ANYO, SERIE and NUMERO and keeps the same foreign
 * key and uniqueness. It also adds CANJESTPVFAC, which links each exchange code to the invoices it
 * includes.
 */
package app.sales;

import java.sql.SQLException;
import java.sql.Statement;

/**
 * Reformula la relación entre albaranes de canje y facturas incluidas.
 */
public class ExchangeSchemaRework extends MigrationStep {

	@Override
	public void migrate() throws SQLException {
		try (Statement st=createStatement()) {
			alterCanjeStpvKeys(st);
			createCanjeStpvFac(st);
		}
	}

	private void alterCanjeStpvKeys(Statement st) throws SQLException {
		// The unique key and foreign key are dropped before the old columns they use. They are
		// then recreated on the new columns.
		st.executeUpdate("ALTER TABLE CANJESTPV (DROP UNIQUE (ALBANYO,ALBSERIE,ALBNUMERO),DROP FOREIGN KEY (ALBANYO,ALBSERIE,ALBNUMERO) REFERENCES VENALBARANES,DROP ALBANYO,DROP ALBSERIE,DROP ALBNUMERO,ADD ANYO INTEGER NOT NULL,ADD SERIE CHAR(2) NOT NULL,ADD NUMERO INTEGER NOT NULL,ADD FOREIGN KEY (ANYO,SERIE,NUMERO) REFERENCES VENALBARANES ON DELETE CASCADE,ADD UNIQUE (ANYO,SERIE,NUMERO))");
		st.executeUpdate("COMMENT ON CANJESTPV IS 'Albaranes de canje (fac. recapitulativas)'");
	}

	private void createCanjeStpvFac(Statement st) throws SQLException {
		// UNIQUE (ANYO,SERIE,NUMERO) puts each invoice under one exchange code at most. Deleting
		// either the exchange row or the invoice cascades to the link.
		st.executeUpdate("CREATE TABLE CANJESTPVFAC (CODIGO INTEGER NOT NULL,ANYO   INTEGER NOT NULL,SERIE  CHAR(2) NOT NULL,NUMERO INTEGER NOT NULL,PRIMARY KEY (CODIGO,ANYO,SERIE,NUMERO),FOREIGN KEY (CODIGO) REFERENCES CANJESTPV ON DELETE CASCADE,FOREIGN KEY (ANYO,SERIE,NUMERO) REFERENCES IVAREP ON DELETE CASCADE,UNIQUE (ANYO,SERIE,NUMERO))");
		st.executeUpdate("COMMENT ON CANJESTPVFAC IS 'Facturas canjeadas (fac. recapitulativas)'");
	}
}
