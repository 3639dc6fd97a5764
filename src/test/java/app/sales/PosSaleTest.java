package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import lib.util.XArray;
import lib.util.XDate;
import lib.util.XMap;
import lib.util.XTime;

/** A sale of the POS window (PRO_TPV) settled as its ticket dialog settles it: PosScreen's own
 * CALL TPV_FINALIZAR with the frame's till, date, seller, customer and total, and the payment; then
 * the day of the till goes on: a receipt collected, the till counted and its report printed, and
 * the ticket invoiced. */
class PosSaleTest
{
  private static Connection year;

  @BeforeAll
  static void companyYear() throws Exception
  {
    // The server and the desktop register the till's procedures this way.
    DatabaseServer.registerProcedures();
    year= CompanyCreationTest.year("GESTTPVSALE");
    try (Statement st= year.createStatement()) {
      // What the user sets up before posting sales: the VAT types with their accounts.
      for (int i= 1; i <= 5; i++)
        st.executeUpdate("UPDATE IVATIPOS SET NOMBRE='TIPO " + i + "',PORCENT=" + new int[] { 21, 10, 4, 0, 0 }[i - 1]
          + ",REQUIV=0,CIVAR='4770000" + i + "',CIVAS='4720000" + i + "' WHERE CODIGO=" + i);
      st.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF) VALUES ('R',1,'ANA RUIZ')");
      st.executeUpdate("INSERT INTO CAJASPVH (ALMACEN,NUMERO,FECHA,IVAPOR1,IVAPOR2,IVAPOR3,IVAPOR4,IVAPOR5) VALUES (1,1,'2026-03-05',21,10,4,0,0)");
      st.executeUpdate("INSERT INTO FAMILIAS (CODIGO,NOMBRE) VALUES ('F','Ferretería')");
      st.executeUpdate("INSERT INTO ARTICULOS (CODIGO,NOMBRE,FAMILIA,TIPOIVA,ESCALAV) VALUES ('TOR','Tornillo','F',1,2)");
      st.executeUpdate("INSERT INTO TICKETS (CODIGO,ANYO,ALMACEN,CAJA,TIPO,FECHA,HORA,VENDEDOR,CLIENTE,TOTAL) VALUES (11,2026,1,1,'A','2026-03-05','10:00:00',1,1,24.20)");
      st.executeUpdate("INSERT INTO TICKETSLIN (TICKET,LINEA,CLIENTE,FECHA,ARTICULO,NOMBRE,ALMACEN,UNIDADES,PRECIOINI,DESCUENTO,PRECIOFIN,PRECIO,TIPOIVA)"
        + " VALUES (11,1,1,'2026-03-05','TOR','Tornillo',1,2,12.10,0,12.10,12.10,1)");
    }
  }

  @AfterAll
  static void close() throws Exception
  {
    year.close();
    CompanyCreationTest.main.close();
  }

  @Test
  void parkedTicketPaidInCashTakesItsNumberAndVatRecord() throws Exception
  {
    PosScreen screen= new PosScreen(CompanyCreationTest.context(year, true), new ManagementParams(year));
    PosWindow frame= screen.frame;
    frame.warehouse.setObject(1);
    frame.cashRegister.setObject(1);
    screen.saleDate.setObject(new XDate(20260305));
    screen.saleTime= new XTime(103000000);
    frame.seller.setObject(1);
    frame.client.setObject(1);
    frame.total.setObject(new BigDecimal("24.20"));
    frame.ticketRow.set("TICKET", 11);
    // As SaleTicketDialog.save gives them: seller, customer, amount, cash, voucher, card, holder,
    // authorization and notes.
    XArray payment= new XArray();
    for (Object value : new Object[] { 1, 1, new BigDecimal("24.20"), new BigDecimal("30.00"), null, null, null, null, null })
      payment.add(value);
    try (PreparedStatement statement= screen.buildFinalizeStatement("T", payment)) {
      statement.executeUpdate();
    }
    assertEquals(Integer.valueOf(11), screen.lastTicketNumber());
    assertEquals(List.of("T,24.20,30.00,T,1"),
      CompanyCreationTest.rows(year, "SELECT TIPO,TOTAL,ENTREGADO,IVASERIE,IVANUMERO FROM TICKETS WHERE CODIGO=11"));
    // 24,20 with VAT at 21 %: a base of 20,00 and 4,20 of VAT.
    assertEquals(List.of("20.00,4.20"), CompanyCreationTest.rows(year, "SELECT IVABIM1,IVAIMP1 FROM IVAREP"));
    // Posted to the accounting: the customer owes the total, the base goes to the series' sales account, the VAT to its own.
    assertEquals(List.of("43000001,true,24.20", "47700001,false,4.20", "70000000,false,20.00"),
      CompanyCreationTest.rows(year, "SELECT CUENTA,ESDEBE,VALOR FROM APUNTES ORDER BY CUENTA"));
    // A pending receipt of another customer is collected in cash at the till (the POS menu's CAJASCOB).
    try (Statement st= year.createStatement()) {
      // The till collects invoices, into the cash account of the collection settings (FRM_PARCYP).
      st.executeUpdate("UPDATE CAJASPV SET CAJASCOB=TRUE");
      st.executeUpdate("DELETE FROM PARCYP");
      st.executeUpdate("INSERT INTO PARCYP (CODIGO,CUENTACAJA,CASIENTOS,PASIENTOS) VALUES (1,'57000000',FALSE,FALSE)");
      st.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF,CUENTA) VALUES ('C',7,'OBRAS DEL NORTE SL','43000001')");
      st.executeUpdate("INSERT INTO CLIENTES (CODIGO,TIPO,MONEDA,IVA,PDTSERV,PDTFACT,PAGOSPDT) VALUES (7,'C',1,TRUE,0,0,0)");
      st.executeUpdate("INSERT INTO COBROS (CODIGO,CLIENTE,SITUACION,DOCUMENTO,CAMBIO,IMPORTE) VALUES (1,7,'0','V 1',1,50.00)");
    }
    AppContext2 base= CompanyCreationTest.context(year, true);
    AppContext2 till= (AppContext2)Proxy.newProxyInstance(AppContext2.class.getClassLoader(), new Class<?>[] { AppContext2.class },
      (proxy, method, args) -> method.getName().equals("getWindow") ? screen : method.invoke(base, args));
    CashCollectionPage collection= (CashCollectionPage)new ReleaseMenuCatalog().create("PRO_CAJASCOB", till, new AccountingParams(year));
    collection.prepare();
    // The till's clock on the day of the sale.
    collection.date= new XDate(20260305);
    collection.time= new XTime(110000000);
    collection.form.cliente.setObject(7);
    collection.form.listReceipts();
    collection.form.accept();
    assertEquals(List.of("2"), CompanyCreationTest.rows(year, "SELECT SITUACION FROM COBROS WHERE CODIGO=1"));
    assertEquals(List.of("1,1,1"), CompanyCreationTest.rows(year, "SELECT ALMACEN,NUMERO,COBRO FROM CAJASCOB"));
    // The till is counted and closed as CashCountDialog does it: the totals of TPV_CAJASPVA's SELECT,
    // what is withdrawn and the final change typed, then its INSERT; its report prints as "CajaTPV".
    XMap count= new XMap();
    count.put("ALMACEN", 1);
    count.put("NUMERO", 1);
    try (PreparedStatement select= year.prepareStatement("CALL TPV_CAJASPVA ('SELECT',?)")) {
      select.setObject(1, count);
      ResultSet totals= select.executeQuery();
      assertTrue(totals.next());
      for (String total : new String[] { "CAMBIOINI", "COBROSEFECTIVO", "COBROSBONO", "COBROSTARJETA", "PAGOSEFECTIVO" })
        count.put(total, totals.getBigDecimal(total));
      // The ticket paid in cash and the receipt collected.
      assertEquals(new BigDecimal("74.20"), count.get("COBROSEFECTIVO"));
    }
    Object[] values= { "FECHA", new XDate(20260305), "HORA", new XTime(200000000), "VENDEDOR", 1, "CAMBIOFIN", BigDecimal.ZERO,
      "RETIRADO", count.get("COBROSEFECTIVO"), "DIFERENCIAS", BigDecimal.ZERO, "ASIENTO", false };
    for (int i= 0; i < values.length; i+= 2)
      count.put((String)values[i], values[i + 1]);
    CompanyCreationTest.execute(year, "CALL TPV_CAJASPVA ('INSERT',?)", count);
    assertEquals(List.of("1,1"), CompanyCreationTest.rows(year, "SELECT ALMACEN,NUMERO FROM CAJASPVA"));
    DataRow params= new DataRow("ALMACEN", "CAJA", "FECHA", "HORA");
    params.set("ALMACEN", 1);
    params.set("CAJA", 1);
    params.set("FECHA", new XDate(20260305));
    params.set("HORA", new XTime(200000000));
    ReportJob report= (ReportJob)new ReleaseMenuCatalog().create("INF_CAJATPV", CompanyCreationTest.context(year, true));
    ReportTemplate document= report.createDocument(params);
    JobRunner runner= new JobRunner(report, params, document.getPageSize(), document.getPageMargins());
    File file= File.createTempFile("caja", ".pdf");
    String text= String.join("\n", CompanyCreationTest.pdfPages(runner, runner.collectPages(null, document.render(runner.getPageArea(), year, params)), file));
    file.delete();
    // The seller who closed the till, the ticket, and the receipt collected with its customer and amount.
    assertTrue(text.contains("ANA RUIZ") && text.contains("24,20") && text.contains("OBRAS DEL NORTE SL") && text.contains("50,00"), text);
    // The ticket is invoiced to that customer (PRO_TPVCANJEAR), in the series that the till's settings name:
    // the invoice takes the ticket's base and VAT, which leave the till's customer.
    CompanyCreationTest.execute(year, "UPDATE PARTPV SET ALBSCANJE='V',IVASCANJEADA='V'");
    TpvTicketsWindow invoicing= (TpvTicketsWindow)new ReleaseMenuCatalog().create("PRO_TPVCANJEAR", base, new AccountingParams(year));
    invoicing.panel.getParams().set("FECHAINI", new XDate(20260305));
    invoicing.panel.getParams().set("FECHAFIN", new XDate(20260305));
    invoicing.panel.accept();
    invoicing.panel.tablaActiva.selectAll();
    invoicing.panel.accept();
    invoicing.dialogoTicket.cliente.setObject(7);
    invoicing.dialogoTicket.fecha.setObject(new XDate(20260305));
    invoicing.dialogoTicket.accept();
    assertEquals(List.of("7,20.00,4.20", "1,-20.00,-4.20"), CompanyCreationTest.rows(year, "SELECT CONCOD,IVABIM1,IVAIMP1 FROM IVAREP WHERE SERIE='V'"));
  }
}
