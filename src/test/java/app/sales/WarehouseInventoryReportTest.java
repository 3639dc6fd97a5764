/*
 * Builds two articles of family F1 with stock in two warehouses, books a sale dated after the
 * report's date, then prints the inventory report on that date and searches the text of its first
 * PDF page for the families, warehouses and totals expected.
 */
package app.sales;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import bd4.jdbc.XDriver;
import lib.util.XDate;

/** The inventory by family at a date, by warehouse and valued at cost, printed from its window's
 * values and read back from the PDF: a sale after the date counts back into the stock. */
class WarehouseInventoryReportTest
{
  @Test
  void inventoryAtADateListsFamiliesArticlesAndWarehousesWithTotals(@TempDir Path dir) throws Exception
  {
    XDriver.addProcedure("INF_ALM_INVENTARIO", ReportWarehouseInventory.class);
    try (Connection year= CompanyCreationTest.year("GESTINVENT"); Statement st= year.createStatement()) {
      st.executeUpdate("INSERT INTO FAMILIAS (CODIGO,NOMBRE) VALUES ('F1','TORNILLERIA')");
      st.executeUpdate("INSERT INTO ARTICULOS (CODIGO,NOMBRE,FAMILIA,COSTEBRUTO) VALUES ('TOR10','TORNILLO 10 MM','F1',0.10)");
      st.executeUpdate("INSERT INTO ARTICULOS (CODIGO,NOMBRE,FAMILIA,COSTEBRUTO) VALUES ('TOR12','TORNILLO 12 MM','F1',0.20)");
      st.executeUpdate("UPDATE ALMACENES SET NOMBRE='CENTRAL' WHERE CODIGO=1");
      st.executeUpdate("INSERT INTO ALMACENES (CODIGO,NOMBRE) VALUES (2,'NAVE')");
      st.executeUpdate("INSERT INTO ARTICALM (ARTICULO,ALMACEN,STOCKUNI,STOCKCAJ) VALUES ('TOR10',1,100,0)");
      st.executeUpdate("INSERT INTO ARTICALM (ARTICULO,ALMACEN,STOCKUNI,STOCKCAJ) VALUES ('TOR10',2,50,0)");
      // TOR12 has a stock row with zero units, and the report must leave it out.
      st.executeUpdate("INSERT INTO ARTICALM (ARTICULO,ALMACEN,STOCKUNI,STOCKCAJ) VALUES ('TOR12',1,0,0)");
      // 30 screws sold from the central warehouse on the 20th of March.
      CompanyCreationTest.insert(year, "INSERT INTO VENALBARANES (ANYO,SERIE,NUMERO,FECHA,CLIENTE) VALUES (2026,'A',1,?,43)", 20260320);
      // The sale line leaves 100 units in CENTRAL today; the report date is the 15th, before the
      // sale, so these 30 must be added back.
      st.executeUpdate("INSERT INTO VENALBLIN (ANYO,SERIE,NUMERO,LINEA,ARTICULO,ALMACEN,UNIDADES,CAJAS) VALUES (2026,'A',1,1,'TOR10',1,30,0)");

      WarehouseInventoryReport report= new WarehouseInventoryReport(CompanyCreationTest.context(year, true), new ManagementParams(year));
      DataRow params= report.paramsPanel.getParams();
      params.set("FECHA", new XDate(20260315));
      params.set("VALORAR", "C");
      String text= CompanyCreationTest.pdfPages(report, params, year, dir.resolve("inventario.pdf").toFile()).get(0);
      assertTrue(text.contains("Familia:  F1  :  TORNILLERIA"), text);
      assertTrue(text.contains("TOR10") && !text.contains("TOR12"), text);
      // 130 is the 100 there now plus the 30 sold after the date, while NAVE keeps its 50.
      assertTrue(text.contains("CENTRAL") && text.contains("130") && text.contains("NAVE"), text);
      // 180 units is 130 plus 50, and at the cost of 0.10 a unit they are worth 18,00, printed
      // with a decimal comma.
      assertTrue(text.contains("Total general:") && text.contains("180") && text.contains("18,00"), text);
    }
    // Closes the main connection CompanyCreationTest keeps, after the try has closed the year's
    // own connection.
    CompanyCreationTest.main.close();
  }
}
