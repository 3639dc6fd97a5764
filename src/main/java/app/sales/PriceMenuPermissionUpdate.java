/*
 * Migration step, registered as 7.3.7 by SalesDatabaseUpdater, that makes sure the menu code
 * OPC_FRM_ARTICULOS_VER_PRECIOS exists in MENUS and then links it to each permission in
 * MENPERMISOS, one MENLINEAS row per permission.
 */
package app.sales;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class PriceMenuPermissionUpdate extends MigrationStep {

	@Override
	public void migrate() throws SQLException {
		Statement statement = createStatement();
		String menuCode = "OPC_FRM_ARTICULOS_VER_PRECIOS";
		// An update that touches no row leads to inserting the code.
		if (0 == statement.executeUpdate("UPDATE MENUS WHERE CODIGO='" + menuCode + "'")) {
			statement.executeUpdate("INSERT INTO MENUS (CODIGO) VALUES ('" + menuCode + "')");
		}
		PreparedStatement insertLinks = prepareStatement("INSERT INTO MENLINEAS (MENPERMISO,MENU) VALUES (?,?)");
		ResultSet permissions = statement.executeQuery("SELECT CODIGO FROM MENPERMISOS");
		while (permissions.next()) {
			insertLinks.setObject(1, permissions.getObject("CODIGO"));
			insertLinks.setObject(2, menuCode);
			insertLinks.executeUpdate();
		}
		statement.close();
		insertLinks.close();
	}
}
