/*
 * Replaces the exchange schema built on CANJESTPV with one built on invoices. PARTPV swaps its
 * CANJEALB and CANJEFAC series for IVASCANJE and IVASCANJEADA, which both reference IVASREP.
 * PVCANJES and PVCANJEADAS link an exchange code to invoices in IVAREP. TICKETS.CANJEADO is
 * repointed to PVCANJES, and only then are the old tables dropped. The steps share one Statement
 * and run in a fixed order.
 */
package app.sales;

import java.sql.SQLException;
import java.sql.Statement;

/**
 * Intercambia facturas con albaranes en la tabla relacional de la factura recapitulativa.
 */
public class ExchangeInvoiceSchemaSwap extends MigrationStep {

	@Override
	public void migrate() throws SQLException {
		try (Statement st=createStatement()) {
			alterPartpvIvasCanje(st);
			createPvCanjesTables(st);
			alterTicketsPvCanjes(st);
			// CANJESTPVFAC goes first because it holds a foreign key to CANJESTPV. CANJESTPV can
			// only go after alterTicketsPvCanjes has removed the TICKETS reference to it.
			st.executeUpdate("DROP TABLE CANJESTPVFAC");
			st.executeUpdate("DROP TABLE CANJESTPV");
		}
	}

	private void alterPartpvIvasCanje(Statement st) throws SQLException {
		st.executeUpdate("ALTER TABLE PARTPV (DROP FOREIGN KEY (CANJEALB) REFERENCES VENSERIES,DROP FOREIGN KEY (CANJEFAC) REFERENCES IVASREP,DROP CANJEALB,DROP CANJEFAC,ADD 5 IVASCANJE    CHAR(2),ADD 6 IVASCANJEADA CHAR(2),ADD FOREIGN KEY (IVASCANJE)    REFERENCES IVASREP,ADD FOREIGN KEY (IVASCANJEADA) REFERENCES IVASREP)");
		st.executeUpdate("COMMENT ON PARTPV.IVASCANJE IS 'Serie de factura de canje (fac. recapitulativa)'");
		st.executeUpdate("COMMENT ON PARTPV.IVASCANJEADA IS 'Serie de factura canjeada (fac. recapitulativa)'");
	}

	private void createPvCanjesTables(Statement st) throws SQLException {
		// The UNIQUE key on the invoice lets each invoice serve one exchange code at most. The
		// cascade removes the exchange row when its invoice is deleted.
		st.executeUpdate("CREATE TABLE PVCANJES (CODIGO INTEGER NOT NULL,ANYO   INTEGER NOT NULL,SERIE  CHAR(2) NOT NULL,NUMERO INTEGER NOT NULL,PRIMARY KEY (CODIGO),FOREIGN KEY (ANYO,SERIE,NUMERO) REFERENCES IVAREP ON DELETE CASCADE,UNIQUE (ANYO,SERIE,NUMERO))");
		st.executeUpdate("COMMENT ON PVCANJES IS 'Facturas de canjes (fac. recapitulativas)'");
		st.executeUpdate("CREATE TABLE PVCANJEADAS (CODIGO INTEGER NOT NULL,ANYO   INTEGER NOT NULL,SERIE  CHAR(2) NOT NULL,NUMERO INTEGER NOT NULL,PRIMARY KEY (CODIGO,ANYO,SERIE,NUMERO),FOREIGN KEY (ANYO,SERIE,NUMERO) REFERENCES IVAREP ON DELETE CASCADE,FOREIGN KEY (CODIGO) REFERENCES PVCANJES ON DELETE CASCADE,UNIQUE (ANYO,SERIE,NUMERO))");
		st.executeUpdate("COMMENT ON PVCANJEADAS IS 'Facturas canjeadas (fac. recapitulativas)'");
	}

	private void alterTicketsPvCanjes(Statement st) throws SQLException {
		st.executeUpdate("ALTER TABLE TICKETS (DROP FOREIGN KEY (CANJEADO) REFERENCES CANJESTPV,ADD  FOREIGN KEY (CANJEADO) REFERENCES PVCANJES ON DELETE SET NULL)");
	}
}
