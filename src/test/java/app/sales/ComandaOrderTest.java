package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import lib.util.XDate;
import lib.util.XTime;

/** An order of the restaurant window (FRM_COMANDAS) on a company year: its header is saved for a
 * table of a zone, then a line through FRM_COMANLIN, which adds the line's amount to the order's total. */
class ComandaOrderTest
{
  private static Connection year;

  @BeforeAll
  static void companyYear() throws Exception
  {
    DatabaseServer.registerProcedures();
    year= CompanyCreationTest.year("GESTCOMANDA");
    try (Statement st= year.createStatement()) {
      for (int i= 1; i <= 5; i++)
        st.executeUpdate("UPDATE IVATIPOS SET NOMBRE='TIPO " + i + "',PORCENT=" + new int[] { 21, 10, 4, 0, 0 }[i - 1] + ",REQUIV=0 WHERE CODIGO=" + i);
      st.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF) VALUES ('R',3,'ANA')");
      st.executeUpdate("INSERT INTO REPRESENTANTES (CODIGO,TIPO) VALUES (3,'R')");
      st.executeUpdate("INSERT INTO FAMILIAS (CODIGO,NOMBRE) VALUES ('B','Bebidas')");
      // The till reads each article with its serial type.
      st.executeUpdate("INSERT INTO ARTSERTIP (CODIGO,NOMBRE,NUMERACION) VALUES (1,'Sin series','M')");
      st.executeUpdate("INSERT INTO ARTICULOS (CODIGO,NOMBRE,FAMILIA,TIPOIVA,ESCALAV,PVENTAIVA,COSTEBRUTO,COSTEFIJO,SERTIP) VALUES ('CAF','Café','B',2,2,1.50,0.40,0,1)");
      // As the till's window leaves it: the invoice form its tickets print on.
      st.executeUpdate("UPDATE CAJASPV SET FORVENFAC=1");
      st.executeUpdate("INSERT INTO COMANZONAS (ALMACEN,NUMERO,NOMBRE) VALUES (1,1,'Terraza')");
    }
  }

  @AfterAll
  static void close() throws Exception
  {
    year.close();
    CompanyCreationTest.main.close();
  }

  @Test
  void lineSavedOnATableAddsItsAmountToTheOrder() throws Exception
  {
    ComandaWindow window= new ComandaWindow(CompanyCreationTest.context(year, true), new ManagementParams(year));
    OrderForm order= window.order;
    order.warehouse.setObject(1);
    order.number.setObject(1);
    assertTrue(order.refreshSafely());
    order.newRecord();
    order.zone.setObject(1);
    order.table.setObject(5);
    order.waiter.setObject(3);
    order.save();
    OrderLineForm line= window.line;
    line.newRecord();
    line.article.setObject("CAF");
    // The till's own customer takes the retail price with VAT, as CBARTICULO gives it.
    assertTrue(line.acceptArticle(false));
    line.getRow().set("UNIDADES", new BigDecimal(3));
    line.save();
    // The next line goes to the same table; the grid shows both with their amounts.
    line.newRecord();
    line.article.setObject("CAF");
    assertTrue(line.acceptArticle(false));
    line.save();
    assertEquals("1.50", String.valueOf(line.getTable().grid.getValueAt(1, line.getTable().grid.getColumnCount() - 1)));
    assertEquals(List.of("1,1,5,1,CAF,Café,3.000,1.5000", "1,1,5,2,CAF,Café,1.000,1.5000"),
      CompanyCreationTest.rows(year, "SELECT ALMACEN,ZONA,MESA,LINEA,ARTICULO,NOMBRE,UNIDADES,PRECIO FROM COMANLIN"));
    assertEquals(List.of("6.00"), CompanyCreationTest.rows(year, "SELECT TOTAL FROM COMANDAS WHERE ALMACEN=1 AND ZONA=1 AND MESA=5"));
    // Paid in cash from the checkout: the order of two lines becomes a ticket.
    ComandaFinalizarDialog finish= new ComandaFinalizarDialog(window);
    finish.loadFromOrder(false);
    finish.save();
    assertEquals(List.of("T,6.00,1,5"), CompanyCreationTest.rows(year, "SELECT TIPO,TOTAL,ZONA,MESA FROM TICKETS WHERE MESA=5"));
    assertEquals(List.of("1,CAF,3.000", "2,CAF,1.000"), CompanyCreationTest.rows(year, "SELECT LINEA,ARTICULO,UNIDADES FROM TICKETSLIN WHERE ARTICULO='CAF'"));
  }

  @Test
  void finishedOrderBecomesATicketAndLeavesTheTable() throws Exception
  {
    try (Statement st= year.createStatement()) {
      st.executeUpdate("INSERT INTO CAJASPVH (ALMACEN,NUMERO,FECHA,IVAPOR1,IVAPOR2,IVAPOR3,IVAPOR4,IVAPOR5) VALUES (1,1,'2026-03-05',21,10,4,0,0)");
      // The till posts its tickets; the cash customer's account 43000001 comes with the year.
      for (String account : new String[] { "43000000" }) {
        StringBuilder sql= new StringBuilder("INSERT INTO CUENTAS (CODIGO,NOMBRE,NIVEL,DEBEANT,HABERANT,DEBEANT2,HABERANT2,RDEBE,RHABER");
        for (int k= 0; k < 14; k++) sql.append(",DEBE" + k + ",HABER" + k);
        st.executeUpdate(sql.append(") VALUES ('" + account + "','CUENTA',8,0,0,0,0,0,0").append(",0,0".repeat(14)).append(')').toString());
      }
      st.executeUpdate("UPDATE IVATIPOS SET CIVAR='47700002',CIVAS='47200002' WHERE CODIGO=2");
      st.executeUpdate("INSERT INTO ARTICULOS (CODIGO,NOMBRE,FAMILIA,TIPOIVA,ESCALAV,PVENTAIVA,COSTEBRUTO,COSTEFIJO,SERTIP) VALUES ('AGU','Agua','B',2,2,1.50,0.40,0,1)");
      st.executeUpdate("INSERT INTO COMANDAS (ALMACEN,ZONA,MESA,CAMARERO,TOTAL) VALUES (1,1,6,3,3.00)");
      st.executeUpdate("INSERT INTO COMANLIN (ALMACEN,ZONA,MESA,LINEA,ARTICULO,NOMBRE,UNIDADES,PRECIO,DESCUENTO) VALUES (1,1,6,1,'AGU','Agua',2,1.50,0)");
    }
    // The values in the order ComandaFinalizarDialog.save binds them: warehouse, till, date, time,
    // zone, table, waiter, customer (the till's), total, amount collected, cash, voucher, card bank,
    // holder, authorization and the time zone.
    Object[] values= { 1, 1, new XDate(20260305), new XTime(103000000), 1, 6, 3, null, new BigDecimal("3.00"),
      new BigDecimal("3.00"), new BigDecimal("5.00"), null, null, null, null, "Europe/Madrid" };
    Integer ticket;
    try (PreparedStatement s= year.prepareStatement("CALL COMANDAS_FINALIZAR ('T',?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)")) {
      for (int i= 0; i < values.length; i++)
        s.setObject(i + 1, values[i]);
      ResultSet result= s.executeQuery();
      assertTrue(result.next());
      ticket= (Integer)result.getObject("TICKET");
    }
    assertEquals(List.of("T,3,1,3.00,5.00,1,6"),
      CompanyCreationTest.rows(year, "SELECT TIPO,VENDEDOR,CLIENTE,TOTAL,ENTREGADO,ZONA,MESA FROM TICKETS WHERE CODIGO=" + ticket));
    assertEquals(List.of("1,AGU,Agua,2.000,1.5000,2"),
      CompanyCreationTest.rows(year, "SELECT LINEA,ARTICULO,NOMBRE,UNIDADES,PRECIOFIN,TIPOIVA FROM TICKETSLIN WHERE TICKET=" + ticket));
    // The order leaves the table with its lines.
    assertEquals(List.of(), CompanyCreationTest.rows(year, "SELECT TOTAL FROM COMANDAS WHERE MESA=6"));
    assertEquals(List.of(), CompanyCreationTest.rows(year, "SELECT LINEA FROM COMANLIN WHERE MESA=6"));
  }
}
