/*
 * Prints one table's kitchen order to PDF through the job that the release menu catalog builds for
 * INF_COMANDAS, then reads back the first page's text. Setup registers the procedures, opens a
 * company year, fills in its letterhead and ticket format, and inserts a waiter, an article and
 * one order line of 3 units at 1.5. The test selects that order by store, till, zone, table and
 * format. It checks the heading, the zone and table, the waiter, the line and a total written with
 * a decimal comma.
 */
package app.sales;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.sql.Connection;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The kitchen print of a table's order (INF_COMANDAS: KitchenOrderPrint over the INF_COMANDAS procedure), as
 * the restaurant window asks for it with the till's ticket format, read back from the PDF. */
class KitchenOrderPrintTest
{
  /**
   * Shared by the setup, the test and the closing method.
   */
  private static Connection year;

  @BeforeAll
  static void companyYear() throws Exception
  {
    DatabaseServer.registerProcedures();
    year= CompanyCreationTest.year("GESTCOMPRN");
    try (Statement st= year.createStatement()) {
      st.executeUpdate("UPDATE MEMBRETES SET MEMBRETN='BAR EJEMPLO',MEMBRETR='Calle Mayor 1' WHERE CODIGO=1");
      // COMADECIMAL set to TRUE is why the total is expected as 4,50 rather than 4.50.
      st.executeUpdate("UPDATE FORTICKETS SET MESA='Mesa',VENDEDOR='Camarero',TOTAL='Total',FFECHA='dd/MM/yyyy',COMADECIMAL=TRUE,"
        + "XPRECIO=TRUE,PAGANCHURA=800,PAGALTURA=2970,PAGMARSUP=0,PAGMARIZQ=0,PAGMARINF=0,PAGMARDER=0,LOGOTIPO=1,MEMBRETE=1 WHERE CODIGO=1");
      st.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF) VALUES ('R',3,'ANA')");
      st.executeUpdate("INSERT INTO ARTICULOS (CODIGO,NOMBRE,FAMILIA) VALUES ('CAF','Café','B')");
      // The order's total of 4.50 equals the line's 3 units at 1.5.
      st.executeUpdate("INSERT INTO COMANDAS (ALMACEN,ZONA,MESA,CAMARERO,TOTAL) VALUES (1,1,5,3,4.50)");
      st.executeUpdate("INSERT INTO COMANLIN (ALMACEN,ZONA,MESA,LINEA,ARTICULO,NOMBRE,UNIDADES,PRECIO,DESCUENTO) "
        + "VALUES (1,1,5,1,'CAF','Café con leche',3,1.5,0)");
    }
  }

  @AfterAll
  static void close() throws Exception
  {
    year.close();
    // The company's main connection is closed after the year's connection.
    CompanyCreationTest.main.close();
  }

  @Test
  void orderPrintsItsTableTheWaiterTheLinesAndTheTotal() throws Exception
  {
    ReportJob job= (ReportJob) new ReleaseMenuCatalog().create("INF_COMANDAS", CompanyCreationTest.context(year, false),
      new ManagementParams(year));
    DataRow params= new DataRow("ALMACEN", "CAJA", "ZONA", "MESA", "FORMATO");
    params.set("ALMACEN", 1);
    params.set("CAJA", 1);
    params.set("ZONA", 1);
    params.set("MESA", 5);
    params.set("FORMATO", 1);
    JobRunner runner= job.createRunner(params);
    List<ReportPage[]> pages= runner.collectPages(null, runner.createPrintable(runner.getPageArea(), year, params));
    File file= File.createTempFile("comanda", ".pdf");
    String text= CompanyCreationTest.pdfPages(runner, pages, file).get(0);
    file.delete();
    // "1 . 5" is zone 1 and table 5; "3 : " precedes the waiter's name.
    assertTrue(text.contains("BAR EJEMPLO") && text.contains("1 . 5") && text.contains("3 : ANA"), text);
    assertTrue(text.contains("Café con leche") && text.contains("4,50"), text);
  }
}
