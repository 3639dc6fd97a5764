package app.sales;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import lib.util.XDate;
import lib.util.XTime;

/**
 * Crea la tabla CAJASPVA (arqueos de caja del punto de venta) a partir de los arqueos de las cajas cerradas de CAJASPVH, y quita de CAJASPVH las columnas de arqueo. Añade también la columna HORA a CAJASCOB y CAJASCPV.
 * <p>
 * Se aprovecha también para añadir un vínculo con almacén a ticketslin.
 */
public class CashDrawerHistoryMigration extends MigrationStep {

	/**
	 * createCashDrawerTable reads CERRADA, CAMBIOINI and the arqueo columns of CAJASPVH. It must
	 * run before alterCashDrawerClosed drops them.
	 */
	@Override
	public void migrate() throws SQLException {
		try (Statement st0=createStatement()) {
			createCashDrawerTable(st0);
			alterCashDrawerClosed(st0);
			addHoraColumn(st0,"CAJASCOB");
			addHoraColumn(st0,"CAJASCPV");
			addTicketsLinAlmacenFk(st0);
		}
	}

	private void createCashDrawerTable(Statement st0) throws SQLException {
		// HORA is part of the primary key. This lets the opening row at time 0 and the closing row
		// share the same caja and date.
		st0.executeUpdate("CREATE TABLE CAJASPVA (ALMACEN   INTEGER NOT NULL,NUMERO    INTEGER NOT NULL,FECHA     DATE NOT NULL,HORA      TIME NOT NULL,VENDEDOR  INTEGER NOT NULL,CAMBIO    DECIMAL(2) NOT NULL,RETIRADO  DECIMAL(2) NOT NULL,BANCO     INTEGER,ASIENTO   INTEGER,PRIMARY KEY (ALMACEN,NUMERO,FECHA,HORA),FOREIGN KEY (ALMACEN,NUMERO,FECHA) REFERENCES CAJASPVH,FOREIGN KEY (ASIENTO) REFERENCES ASIENTOS ON DELETE SET NULL,FOREIGN KEY (BANCO) REFERENCES BANCOS)");
		st0.executeUpdate("COMMENT ON CAJASPVA IS 'Arqueos de caja del punto de venta'");

		// copiar tabla actual de arqueos
		Map<Integer,Object[]> oldCash=new HashMap<>(); // registra cambio inicial de las cajas
		try (var st1=prepareInsert("CAJASPVA","ALMACEN","NUMERO","FECHA","RETIRADO","BANCO","ASIENTO","CAMBIO","HORA","VENDEDOR");
				var st2=prepareStatement("SELECT VENDEDOR FROM TICKETS ORDER BY ALMACEN,CAJA,FECHA INDEX ALMACEN=?,CAJA=?,FECHA=?");
				var st3=prepareStatement("SELECT FECHA FROM CAJASPVH ORDER BY ALMACEN,NUMERO,FECHA INDEX ALMACEN=?,NUMERO=?")) {
			// Only the first row of each lookup is read.
			st2.setFetchSize(1);
			st3.setFetchSize(1);
			// Ordering by FECHA makes the first closed row seen for each caja its earliest one.
			// recordOpeningCash relies on this.
			var rs=st0.executeQuery("SELECT ALMACEN,NUMERO,FECHA,RETIRADO,BANCO,ASIENTO,CAMBIOFIN,CAMBIOINI FROM CAJASPVH WHERE CERRADA ORDER BY ALMACEN,NUMERO,FECHA");
			while (rs.next()) {
				// copiar a la tabla de arqueos, con 23:59 de hora
				var vendedor=findSeller(st2,rs); // todos los arqueos deben tener vendedor
				// This copies SELECT columns 1 to 7 onto the first seven insert columns, so
				// CAMBIOFIN lands in CAMBIO. CAMBIOINI (column 8) goes to the map instead.
				for (int i=1;i<8;i++) st1.setObject(i,rs.getObject(i));
				// The closing time differs from the opening row's XTime(0), so the two rows do not
				// clash on the key.
				st1.setObject(8,new XTime(235959999));
				st1.setObject(9,vendedor);
				st1.executeUpdate();

				// registrar cambio inicial de esta caja
				recordOpeningCash(oldCash,rs,vendedor);
			}

			// añadir un arqueo de apertura por caja con su cambio inicial
			copyClosedDrawers(oldCash,st3,st1);
		}
	}

	/**
	 * Guarda el importe inicial de la caja y su vendedor, tomados del primer arqueo cerrado de la caja en cajaspvh.
	 */
	private void recordOpeningCash(Map<Integer, Object[]> oldCash, ResultSet rs, Integer vendedor) throws SQLException {
		int almacen=rs.getInt("ALMACEN");
		int caja=rs.getInt("NUMERO");
		assert almacen>=0&&caja>=0&&caja<100; // caja tiene rango 0-99
		// The key packs warehouse and caja, for example almacen 3 and caja 7 give 307.
		// copyClosedDrawers splits it back into 3 and 7. A caja of 100 or more would collide with
		// the next warehouse.
		Integer key=almacen*100+caja;
		// Only the first, earliest closed row per caja supplies the opening cash.
		if (!oldCash.containsKey(key)) {
			BigDecimal valor=rs.getBigDecimal("CAMBIOINI");
			oldCash.put(key,new Object[] {valor,vendedor});
		}
	}

	/**
	 * Genera un arqueo de apertura por caja, a hora 0 de la primera fecha de la caja en cajaspvh, con el importe inicial registrado.
	 */
	private void copyClosedDrawers(Map<Integer, Object[]> oldCash, PreparedStatement st3, PreparedStatement st1) throws SQLException {
		for (var entry:oldCash.entrySet()) {
			int key=entry.getKey();
			int almacen=key/100;
			int caja=key-almacen*100;

			// buscar una fecha en la que se haya hecho arqueo en la caja
			st3.setObject(1,almacen);
			st3.setObject(2,caja);
			var rs=st3.executeQuery();
			rs.next();
			var fecha=(XDate)rs.getObject("FECHA");

			// escribir info
			Object[] param=entry.getValue();
			BigDecimal cambio=(BigDecimal)param[0];
			Integer vendedor=(Integer)param[1];
			assert param.length==2;

			int i=1;
			st1.setObject(i++,almacen);
			st1.setObject(i++,caja);
			st1.setObject(i++,fecha);
			// The opening row withdraws nothing and has no bank or entry. Its CAMBIO is the old
			// CAMBIOINI.
			st1.setObject(i++,Amounts.ZERO);
			st1.setObject(i++,null);
			st1.setObject(i++,null);
			st1.setObject(i++,cambio);
			st1.setObject(i++,new XTime(0));
			st1.setObject(i++,vendedor);
			st1.executeUpdate();
		}
	}

	private Integer findSeller(PreparedStatement st2, ResultSet rs) throws SQLException {
		// buscar tickets y su vendedor correspondiente, tomar uno (si encuentra)
		int i=1;
		st2.setObject(i++,rs.getObject("ALMACEN"));
		st2.setObject(i++,rs.getObject("NUMERO"));
		st2.setObject(i++,rs.getObject("FECHA"));
		var rs2=st2.executeQuery();
		// The seller comes from the first ticket of that caja and date.
		if (rs2.next()) {
			return (Integer)rs2.getObject("VENDEDOR");
		} else {
			// si no encuentra, tomar el representante de menor código de la tabla (asumiendo que hay uno)
			try (var st3=createStatement()) {
				st3.setFetchSize(1);
				var rs3=st3.executeQuery("SELECT CODIGO FROM REPRESENTANTES ORDER BY CODIGO");
				// If no ticket is found, the lowest REPRESENTANTES code is used. This assumes the
				// table has at least one row.
				rs3.next();
				return (Integer)rs3.getObject("CODIGO");
			}
		}
	}

	private void alterCashDrawerClosed(Statement st) throws SQLException {
		// The arqueo columns go only after their data has been copied to CAJASPVA.
		st.executeUpdate("ALTER TABLE CAJASPVH (DROP UNIQUE (ALMACEN,NUMERO,CERRADA,FECHA),DROP FOREIGN KEY (ASIENTO) REFERENCES ASIENTOS,DROP FOREIGN KEY (BANCO) REFERENCES BANCOS,DROP CERRADA,DROP CAMBIOINI,DROP CAMBIOFIN,DROP RETIRADO,DROP BANCO,DROP ASIENTO)");
		// comentar campos deshechos
		st.executeUpdate("COMMENT ON CAJASPVH.IVAANYO IS 'DROP Mayo-2024'");
		st.executeUpdate("COMMENT ON CAJASPVH.IVASERIE IS 'DROP Mayo-2024'");
		st.executeUpdate("COMMENT ON CAJASPVH.IVANUMERO IS 'DROP Mayo-2024'");
	}

	/**
	 * Añade la columna HORA a la tabla, con 23:59 en las filas existentes.
	 *
	 * @param table Tabla sobre la que operar.
	 */
	private void addHoraColumn(Statement st,String table) throws SQLException {
		st.executeUpdate("ALTER TABLE "+table+" (ADD 4 HORA TIME NOT NULL)");
		// Existing rows get '23:59' to satisfy NOT NULL.
		st.executeUpdate("UPDATE "+table+" SET HORA='23:59'");
	}

	private void addTicketsLinAlmacenFk(Statement st) throws SQLException {
		st.executeUpdate("ALTER TABLE TICKETSLIN (ADD FOREIGN KEY (ALMACEN) REFERENCES ALMACENES)");
	}
}
