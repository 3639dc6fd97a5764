package app.sales;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Statement;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import bd4.jdbc.XDriver;
import lib.util.XDate;

/** The order listings of a company year, printed on their windows' values and read back from the
 * PDF: the sales order listing (INF_PEDIDOS), the articles pending to serve and the shipments by
 * date (INF_VENALBENVIOS_FECHA). */
class OrderListingsTest extends ListingTestBase
{
  @BeforeAll
  static void companyYear() throws Exception
  {
    // As ProcedureRegistry2 registers them.
    XDriver.addProcedure("INF_PEDIDOS", ReportOrders.class);
    XDriver.addProcedure("INF_VENALBENVIOS_FECHA", ReportSalesShipmentsDate.class);
    year= CompanyCreationTest.year("GESTPEDLIST");
    try (Statement st= year.createStatement()) {
      st.executeUpdate("INSERT INTO ARTICULOS (CODIGO,NOMBRE,FAMILIA) VALUES ('TOR10','TORNILLO 10 MM','F1')");
      st.executeUpdate("INSERT INTO ARTICULOS (CODIGO,NOMBRE,FAMILIA) VALUES ('PIN01','ESMALTE BLANCO','F2')");
      st.executeUpdate("INSERT INTO CLIENTES (TIPO,CODIGO) VALUES ('C',43)");
      st.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF) VALUES ('C',43,'FERRETERIA SUR')");
    }
    // Order 1 (served 15 March): 100 TOR10 at 0.20 less 10 %, 40 served; 3 PIN01, on the line's own date (2 April).
    insert("INSERT INTO VENPEDIDOS (ANYO,SERIE,NUMERO,FPEDIDO,FSERVICIO,CLIENTE,REFERENCIA,TOTPEDIDO,TOTPENDIENTE,CAMBIO,SERVIDO) "
      + "VALUES (2026,'A',1,?,?,43,'OBRA NORTE',55.20,47.40,1,FALSE)", 20260301, new XDate(20260315));
    CompanyCreationTest.execute(year, "INSERT INTO VENPEDLIN (ANYO,SERIE,NUMERO,LINEA,ARTICULO,UNIDADES,UNISERVIDO,UNIANULADO,PRECIO,DESCUENTO,SERVIDO) "
      + "VALUES (2026,'A',1,1,'TOR10',100,40,0,0.20,10,FALSE)");
    insert("INSERT INTO VENPEDLIN (ANYO,SERIE,NUMERO,LINEA,ARTICULO,FSERVICIO,UNIDADES,UNISERVIDO,UNIANULADO,PRECIO,DESCUENTO,SERVIDO) "
      + "VALUES (2026,'A',1,2,'PIN01',?,3,0,0,12.40,0,FALSE)", 20260402);
    // Delivery notes of carrier 5 on two days (2 and 3 packages, then 4) and of carrier 6 (9 packages).
    insert("INSERT INTO VENALBARANES (ANYO,SERIE,NUMERO,FECHA,ATRANSPORTE,BULTOS) VALUES (2026,'A',1,?,5,2)", 20260302);
    insert("INSERT INTO VENALBARANES (ANYO,SERIE,NUMERO,FECHA,ATRANSPORTE,BULTOS) VALUES (2026,'A',2,?,5,3)", 20260302);
    insert("INSERT INTO VENALBARANES (ANYO,SERIE,NUMERO,FECHA,ATRANSPORTE,BULTOS) VALUES (2026,'A',3,?,5,4)", 20260303);
    insert("INSERT INTO VENALBARANES (ANYO,SERIE,NUMERO,FECHA,ATRANSPORTE,BULTOS) VALUES (2026,'A',4,?,6,9)", 20260304);
  }

  @Test
  void salesOrderListingPrintsEachOrderWithItsPendingLinesAndTheCustomersTotal() throws Exception
  {
    OrderListingReport report= new OrderListingReport(context(), new ManagementParams(year), "Ventas");
    DataRow params= report.getFrame().getParams();
    params.set("DESGLPDT", Boolean.TRUE);
    String text= pdfText(report, params);
    assertTrue(text.contains("OBRA NORTE") && text.contains("FERRETERIA SUR"), text);
    assertTrue(text.contains("TORNILLO 10 MM") && text.contains("ESMALTE BLANCO"), text);
    assertTrue(text.contains("Total cliente:") && text.contains("55,20") && text.contains("47,40"), text);
  }

  @Test
  void eachCustomersOrdersStandTogetherUnderOneTotal() throws Exception
  {
    CompanyCreationTest.execute(year, "INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF) VALUES ('C',44,'REFORMAS NORTE')");
    // Orders B1 and B3 of customer 44, B2 of customer 43 between them.
    for (Object[] order : new Object[][] { { 1, 44, 14 }, { 2, 43, 24 }, { 3, 44, 26 } })
      insert("INSERT INTO VENPEDIDOS (FPEDIDO,ANYO,SERIE,NUMERO,CLIENTE,TOTPEDIDO,TOTPENDIENTE,CAMBIO,SERVIDO) VALUES (?,2026,'B',?,?,?,?,1,FALSE)",
        20260305, order[0], order[1], order[2], order[2]);
    OrderListingReport report= new OrderListingReport(context(), new ManagementParams(year), "Ventas");
    DataRow params= report.getFrame().getParams();
    params.set("SERIE", "B");
    String text= pdfText(report, params);
    assertTrue(text.matches("(?s).*Total cliente:\\s+24,00 24,00\\s.*Total cliente:\\s+40,00 40,00\\s+Total general:\\s+64,00 64,00.*"), text);
  }

  @Test
  void pendingToServeTakesTheLinesOwnServiceDateBeforeTheOrders() throws Exception
  {
    PendingOrdersReport report= new PendingOrdersReport(context(), new ManagementParams(year), "servir");
    DataRow params= report.getFrame().getParams();
    params.set("FSERINI", new XDate(20260401));
    String text= pdfText(report, params);
    // Only PIN01 is served from April on: 3 units at 12.40, 37.20.
    assertTrue(text.contains("ESMALTE BLANCO") && text.contains("02/04/2026") && text.contains("37,20"), text);
    assertFalse(text.contains("TORNILLO"), text);
    params.set("FSERINI", null);
    params.set("FSERFIN", new XDate(20260331));
    text= pdfText(report, params);
    // 60 TOR10 left at 0.20 less 10 %: 10.80.
    assertTrue(text.contains("TORNILLO 10 MM") && text.contains("10,80"), text);
    assertFalse(text.contains("ESMALTE"), text);
  }

  @Test
  void shipmentsByDateCountTheCarriersNotesAndPackagesADay() throws Exception
  {
    ShipmentDateReport report= new ShipmentDateReport(context(), new AccountingParams(year));
    DataRow params= report.getFrame().getParams();
    params.set("ATRANSPORTE", 5);
    String text= pdfText(report, params);
    // Two notes with 5 packages on the 2nd, one with 4 on the 3rd: 3 notes, 9 packages; carrier 6 is left out.
    assertTrue(text.contains("02/03/2026") && text.contains("03/03/2026") && text.contains("Total:"), text);
    assertFalse(text.contains("04/03/2026"), text);
  }
}
