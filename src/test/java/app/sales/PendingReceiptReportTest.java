/*
 * Exports the stock-by-supplier inventory to CSV through PendingReceiptReport and checks how stock
 * and open order units are split among suppliers. The article TOR10 has 30 units in warehouse 1.
 * Its delivery lines are 100 units from supplier 7 and a newer 20 units from supplier 8, and it
 * has an order line to supplier 7 of 10 units with 4 served and 1 cancelled. The report runs twice
 * into the same file, and the output must hold a header and one line per supplier.
 */
package app.sales;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import bd4.jdbc.XDriver;
import lib.io.CsvFileOutput;

/** The stock by supplier (INF_PRO_INVENTARIO) exported through the pending-receipt report: the
 * stock goes to the newest purchases first, and the units still ordered show as pending. */
class PendingReceiptReportTest
{
  @TempDir
  Path dir;

  @Test
  void stockGoesToTheNewestPurchasesAndOrdersShowAsPending() throws Exception
  {
    // Registers StockSummary under the procedure name the report calls.
    XDriver.addProcedure("INF_PRO_INVENTARIO", StockSummary.class);
    try (Connection year= CompanyCreationTest.year("GESTPDTREC"); Statement st= year.createStatement()) {
      st.executeUpdate("INSERT INTO ARTICULOS (CODIGO,NOMBRE,PSTOCKN,COSTEBRUTO,COSTEFIJO,ESCALAC) VALUES ('TOR10','TORNILLO 10 MM',TRUE,1,0,2)");
      st.executeUpdate("INSERT INTO ARTICALM (ARTICULO,ALMACEN,STOCKUNI,STOCKCAJ) VALUES ('TOR10',1,30,0)");
      st.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF) VALUES ('P',7,'SUMINISTROS NORTE')");
      st.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF) VALUES ('P',8,'FERRETERIA SUR')");
      st.executeUpdate("INSERT INTO COMPEDIDOS (ANYO,SERIE,NUMERO,PROVEEDOR) VALUES (2026,'A',1,7)");
      // The order line is not marked as served, so its remaining units count as pending receipt
      // for supplier 7.
      st.executeUpdate("INSERT INTO COMPEDLIN (ANYO,SERIE,NUMERO,LINEA,ARTICULO,UNIDADES,UNISERVIDO,UNIANULADO,SERVIDO) VALUES (2026,'A',1,1,'TOR10',10,4,1,FALSE)");
      // The trailing argument fills the one placeholder, the delivery date; supplier 7's delivery
      // is a month older than supplier 8's.
      CompanyCreationTest.insert(year, "INSERT INTO COMALBLIN (PROVEEDOR,NUMERO,LINEA,ARTICULO,FECHA,CAJAS,UNIDADES,COSTEMC) VALUES (7,'1',1,'TOR10',?,0,100,2)", 20260110);
      CompanyCreationTest.insert(year, "INSERT INTO COMALBLIN (PROVEEDOR,NUMERO,LINEA,ARTICULO,FECHA,CAJAS,UNIDADES,COSTEMC) VALUES (8,'1',1,'TOR10',?,0,20,3)", 20260210);

      PendingReceiptReport report= new PendingReceiptReport(CompanyCreationTest.context(year, false), new ManagementParams(year));
      DataRow params= new DataRow();
      // With these three flags the header ends in the units column and the pending column checked
      // below.
      params.set("PDTRECUNI", Boolean.TRUE);
      params.set("ARTSERIES", Boolean.FALSE);
      params.set("VALORAR", Boolean.FALSE);
      File file= dir.resolve("inventario.csv").toFile();
      // Run twice in the session: the second run makes its stock table anew.
      for (int run= 1; run <= 2; run++)
        try (CsvFileOutput out= new CsvFileOutput(file.getPath())) {
          // Each nextRow call of the returned reader moves the export on, so draining it writes
          // the whole file before the stream closes.
          RowReader rows= report.createRunner(null).createStreamWriter(out, year, params);
          while (rows.nextRow())
            ;
        }
      List<String> lines= Files.readAllLines(file.toPath());
      // A header plus one line per supplier, even after two runs.
      assertEquals(3, lines.size(), lines.toString());
      assertTrue(lines.get(0).endsWith("\"Unidades\";\"Pdte. recibir\""), lines.get(0));
      // 30 in stock: the 20 of the newest purchase (supplier 8), then 10 of supplier 7's; 10 - 4 - 1 still ordered.
      assertTrue(lines.get(1).matches("7;\"SUMINISTROS NORTE *\";\"TOR10 *\";.*;10(,0+)?;5(,0+)?"), lines.get(1));
      // Supplier 8's newer purchase takes 20 of the 30 units, and nothing is on order from it.
      assertTrue(lines.get(2).matches("8;\"FERRETERIA SUR *\";\"TOR10 *\";.*;20(,0+)?;0(,0+)?"), lines.get(2));
    }
  }
}
