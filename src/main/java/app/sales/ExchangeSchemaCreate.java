/*
 * Applies several schema additions in one step. These are a unique key on OPERARIOS, the TAREAS
 * table with a TRABAJOS column referencing it, and optional budget links on TRASPASOS. It also
 * sets up exchange data: delivery-note and invoice series on PARTPV, the CANJESTPV table of
 * exchange delivery notes, and a CANJEADO link from TICKETS. The order matters where one object
 * references another: TAREAS exists before TRABAJOS.TAREA, and CANJESTPV before TICKETS.CANJEADO.
 */
package app.sales;

import java.sql.SQLException;
import java.sql.Statement;

/*
 * Modifica la tabla TICKETS para incluir el canje al que pertenecen.
 */
public class ExchangeSchemaCreate extends MigrationStep {

	@Override
	public void migrate() throws SQLException {
		try (Statement st=createStatement()) {
			addOperariosUnique(st);
			createTareas(st);
			alterTrabajosAddTarea(st);
			alterTraspasosPresupuesto(st);
			alterPartpvCanje(st);
			createCanjeStpv(st);
			alterTicketsCanjeado(st);
		}
	}

	private void addOperariosUnique(Statement st) throws SQLException {
		st.executeUpdate("ALTER TABLE OPERARIOS (ADD UNIQUE (TIPO,CODIGO))");
	}

	private void createTareas(Statement st) throws SQLException {
		st.executeUpdate("CREATE TABLE TAREAS (CODIGO CHAR(10) NOT NULL,NOMBRE CHAR(30) NOT NULL,PRIMARY KEY (CODIGO),UNIQUE (NOMBRE,CODIGO))");
	}

	private void alterTrabajosAddTarea(Statement st) throws SQLException {
		st.executeUpdate("ALTER TABLE TRABAJOS (ADD 11 TAREA CHAR(10),ADD FOREIGN KEY (TAREA) REFERENCES TAREAS)");
	}

	private void alterTraspasosPresupuesto(Statement st) throws SQLException {
		// The three budget columns are nullable. ON DELETE SET NULL clears them when the budget is
		// deleted and leaves the transfer in place.
		st.executeUpdate("ALTER TABLE TRASPASOS (ADD 5 PRESANYO   INTEGER,ADD 6 PRESSERIE  CHAR(2),ADD 7 PRESNUMERO INTEGER,ADD FOREIGN KEY (PRESANYO,PRESSERIE,PRESNUMERO) REFERENCES PRESUPUESTOS ON DELETE SET NULL,ADD UNIQUE (PRESANYO,PRESSERIE,PRESNUMERO,ANYO,NUMERO))");
	}

	private void alterPartpvCanje(Statement st) throws SQLException {
		st.executeUpdate("ALTER TABLE PARTPV (ADD 5 CANJEALB CHAR(2),ADD 6 CANJEFAC CHAR(2),ADD FOREIGN KEY (CANJEALB) REFERENCES VENSERIES,ADD FOREIGN KEY (CANJEFAC) REFERENCES IVASREP)");
		st.executeUpdate("COMMENT ON PARTPV.CANJEALB IS 'Serie de albarán de canje (fac. recapitulativa)'");
		st.executeUpdate("COMMENT ON PARTPV.CANJEFAC IS 'Serie de factura canjeada (fac. recapitulativa)'");
	}

	private void createCanjeStpv(Statement st) throws SQLException {
		// The UNIQUE key lets each delivery note belong to one exchange code at most, and ON
		// DELETE CASCADE removes the exchange row together with its delivery note.
		st.executeUpdate("CREATE TABLE CANJESTPV (CODIGO    INTEGER NOT NULL,ALBANYO   INTEGER NOT NULL,ALBSERIE  CHAR(2) NOT NULL,ALBNUMERO INTEGER NOT NULL,PRIMARY KEY (CODIGO),UNIQUE (ALBANYO,ALBSERIE,ALBNUMERO),FOREIGN KEY (ALBANYO,ALBSERIE,ALBNUMERO) REFERENCES VENALBARANES ON DELETE CASCADE)");
		st.executeUpdate("COMMENT ON CANJESTPV IS 'Albaranes de canje (fac. recapitulativas)'");
		st.executeUpdate("COMMENT ON CANJESTPV.ALBANYO IS 'Año del albarán de canje'");
		st.executeUpdate("COMMENT ON CANJESTPV.ALBSERIE IS 'Serie del albarán de canje'");
		st.executeUpdate("COMMENT ON CANJESTPV.ALBNUMERO IS 'Nº del albarán de canje'");
	}

	private void alterTicketsCanjeado(Statement st) throws SQLException {
		// CANJEADO is nullable, so existing tickets start unlinked. Deleting the CANJESTPV row
		// sets it back to null instead of deleting the ticket.
		st.executeUpdate("ALTER TABLE TICKETS (ADD 19 CANJEADO INTEGER,ADD FOREIGN KEY (CANJEADO) REFERENCES CANJESTPV ON DELETE SET NULL)");
		st.executeUpdate("COMMENT ON TICKETS.CANJEADO IS 'Ticket canjeado (fac. recapitulativa)'");
	}
}
