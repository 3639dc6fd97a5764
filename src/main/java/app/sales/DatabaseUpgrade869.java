/*
 * Registers the older migration steps and then a final step, run through UpgradeRunner, that
 * aligns the MENUS table with a menu catalog and then reinstalls the schema and views. Syncing
 * compares the catalog's codes with the stored ones: it deletes codes the catalog no longer lists,
 * inserts new ones, and links each new OPC_ code to every permission.
 */
package app.sales;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import lib.util.XArray;

public class DatabaseUpgrade869 extends VersionedUpgrade {

	public DatabaseUpgrade869(AppContext2 n) {
		super(n, "8.6.9_01");
	}

	@Override
	public void run() {
		registerSteps();
		// Registered after registerSteps, under the same version passed to the constructor.
		register("8.6.9_01", new UpgradeRunner(this));
	}

	public static void syncMenuCodes(Connection connection, DatabaseInstaller installer) throws SQLException {
		syncMenus(connection, installer);
		SchemaInstaller.installSchema(connection);
		ViewUpgrade.upgradeViews(connection);
	}

	static void syncMenus(Connection connection, DatabaseInstaller installer) throws SQLException {
		Set menuCodes = installer.getCodes();
		Set databaseCodes = loadMenuCodes(connection);
		// Both diffs use the sets loaded before either change, so deleting first does not alter
		// which codes count as new. A code found in both sets is left untouched.
		deleteMissingMenus(connection, menuCodes, databaseCodes);
		insertMissingMenus(connection, menuCodes, databaseCodes);
	}

	private static Set loadMenuCodes(Connection connection) throws SQLException {
		Set codes = new HashSet();
		try (Statement st = connection.createStatement()) {
			st.setFetchSize(1000);
			ResultSet rs = st.executeQuery("SELECT CODIGO FROM MENUS");
			while (rs.next()) {
				codes.add(rs.getString(1));
			}
		}
		return codes;
	}

	private static void deleteMissingMenus(Connection connection, Set menuCodes, Set databaseCodes) throws SQLException {
		XArray obsoleteCodes = new XArray();
		Iterator it = databaseCodes.iterator();
		while (it.hasNext()) {
			String codigo = (String) it.next();
			if (!menuCodes.contains(codigo)) {
				obsoleteCodes.add(codigo);
			}
		}
		if (!obsoleteCodes.isEmpty()) {
			// All obsolete codes go in one call as a single array parameter; no call is made when
			// there are none.
			try (PreparedStatement ps = connection.prepareStatement("CALL MULTI_DELETE ('MENUS','CODIGO',?)")) {
				ps.setObject(1, obsoleteCodes);
				ps.executeUpdate();
			}
		}
	}

	private static void insertMissingMenus(Connection connection, Set menuCodes, Set databaseCodes) throws SQLException {
		XArray newCodes = new XArray();
		Iterator it = menuCodes.iterator();
		while (it.hasNext()) {
			String codigo = (String) it.next();
			if (!databaseCodes.contains(codigo)) {
				newCodes.add(codigo);
			}
		}
		if (!newCodes.isEmpty()) {
			try (PreparedStatement ps = connection.prepareStatement("CALL MULTI_INSERT ('MENUS','CODIGO',?)")) {
				ps.setObject(1, newCodes);
				ps.executeUpdate();
			}
			// Links are made only for codes inserted in this run, so menus that already existed
			// keep their permission lines.
			insertMenuLinks(connection, newCodes);
		}
	}

	private static void insertMenuLinks(Connection connection, XArray newCodes) throws SQLException {
		try (PreparedStatement selectPs = connection.prepareStatement("SELECT CODIGO FROM MENPERMISOS")) {
			try (PreparedStatement insertPs = connection.prepareStatement("INSERT INTO MENLINEAS (MENPERMISO,MENU) VALUES (?,?)")) {
				ResultSet rs = selectPs.executeQuery();
				// Adds one MENLINEAS row per permission for each new code starting with OPC_. For
				// example, 3 permissions and new codes OPC_A and MNU_B give 3 rows, all for OPC_A.
				while (rs.next()) {
					Iterator it = newCodes.iterator();
					while (it.hasNext()) {
						String codigo = (String) it.next();
						if (codigo.startsWith("OPC_")) {
							insertPs.setObject(1, rs.getObject("CODIGO"));
							insertPs.setObject(2, codigo);
							insertPs.executeUpdate();
						}
					}
				}
			}
		}
	}

	/**
	 * Protected, so a subclass can supply a different catalog to the menu sync.
	 */
	protected DatabaseInstaller createMenuCatalog() {
		return new DefaultMenuCatalog();
	}


	protected void registerSteps() {
		addVersion("7.5");
		// Steps on the VAT, bank and query tables, in the order of the columns they add.
		register("7.7.0.1", new QueryDefTablesCreator());
		register("7.7.6.1", new IvaSopDocAuto());
		register("8.1.3.1", new Upgrade8131());
		register("8.1.5.1", new BancoConciliacionUpgrade());
		register("8.2.2.1", new CobrosIvaSchemaUpgrade());
		register("8.4.1.1", new IvaRepHoraRegistro());
		register("8.4.5.1", new IvaRepDropUnique());
		register("8.4.9", new PariIvaL390Migration());
	}


}
