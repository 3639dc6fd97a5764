/*
 * Creates a new company year, opens the supplier types and warehouses windows from
 * DebugMenuCatalog, saves through their forms and reads the tables back. The new supplier type is
 * stored with payment form 1 and DTOCOM 0 although neither was typed, and type 1 refuses deletion.
 * A warehouse whose contact code is not on file fails to save and keeps its stored row. Warehouse
 * 1 refuses both a key change and deletion, and the database messages are checked.
 */
package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.Test;

import bd4.jdbc.EngineConnection;

/**
 * The master-data windows of the menus (FRM_PROVEEDOREST, FRM_ALMACENES) save through their forms:
 * the default row of each stays (warehouse 1 keeps its code and is never deleted), and a warehouse links to a contact only when one is given.
 */
class MasterDataWindowsTest {

    @Test
    void supplierTypesAndWarehousesAreSavedAndTheirFirstRowIsKept() throws Exception {
	CompanyCreationTest.mainDatabase("GESTMASTER");
	CompanyCreationTest.create(1);
	try (Connection year = new EngineConnection("jdbc:bd4://GESTMASTER_2026_1", "DBA", "SQL"); Statement st = year.createStatement()) {
	    st.executeUpdate("UPDATE FORMASPAGO SET NOMBRE='Contado' WHERE CODIGO=1");
	    AppContext2 context = TreasuryJobsTest.context(year);
	    MenuCatalog catalog = new DebugMenuCatalog();
	    BaseForm types = ((BaseFrame) catalog.create("FRM_PROVEEDOREST", context)).currentForm();
	    types.newRecord();
	    types.getRow().set("CODIGO", 2);
	    types.getRow().set("NOMBRE", "Importación");
	    types.save();
	    // FORMAPAGO 1 and DTOCOM 0 were not set on the form; they are the values the new row
	    // receives when it is saved.
	    assertEquals(List.of("2,Importación,1,0"),
		    CompanyCreationTest.rows(year, "SELECT CODIGO,NOMBRE,FORMAPAGO,DTOCOM FROM PROVEEDOREST WHERE CODIGO=2"));
	    types.load(1);
	    // Type 1 is the default row, and deleting it fails with a ValidationException.
	    assertThrows(ValidationException.class, types::delete);

	    BaseForm warehouses = ((BaseFrame) catalog.create("FRM_ALMACENES", context, new AccountingParams(year))).currentForm();
	    warehouses.newRecord();
	    warehouses.getRow().set("CODIGO", 7);
	    warehouses.getRow().set("NOMBRE", "Depósito");
	    warehouses.getRow().set("CONTIP", "C");
	    warehouses.save();
	    // Contact 999 of kind C is not on file. The save fails with "Sujeto pasivo", and the
	    // stored row keeps CONCOD null.
	    warehouses.getRow().set("CONCOD", 999);
	    assertEquals("Sujeto pasivo", assertThrows(ValidationException.class, warehouses::save).getMessage());
	    assertEquals(List.of("7,Depósito,C,null"), CompanyCreationTest.rows(year, "SELECT CODIGO,NOMBRE,CONTIP,CONCOD FROM ALMACENES WHERE CODIGO=7"));
	    warehouses.load(1);
	    warehouses.getRow().set("CODIGO", 9);
	    // Changing warehouse 1's key from 1 to 9 fails with an SQLException that carries the
	    // message below.
	    assertEquals("No se puede cambiar la clave del almacén 1 porque es el almacén principal.", assertThrows(SQLException.class, warehouses::save).getMessage());
	    warehouses.getRow().set("CODIGO", null);
	    assertEquals("No se puede borrar el almacén 1 porque es el almacén principal.", assertThrows(SQLException.class, warehouses::delete).getMessage());
	    // Only warehouses 1 and 7 exist: key 9 was never stored and warehouse 1 was not deleted.
	    assertEquals(List.of("1", "7"), CompanyCreationTest.rows(year, "SELECT CODIGO FROM ALMACENES ORDER BY CODIGO"));
	}
	CompanyCreationTest.main.close();
    }
}
