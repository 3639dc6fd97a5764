package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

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
        st.executeUpdate("INSERT INTO IVATIPOS (CODIGO,NOMBRE,PORCENT,REQUIV) VALUES (" + i + ",'TIPO " + i + "'," + new int[] { 21, 10, 4, 0, 0 }[i - 1] + ",0)");
      st.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF) VALUES ('R',3,'ANA')");
      st.executeUpdate("INSERT INTO REPRESENTANTES (CODIGO,TIPO) VALUES (3,'R')");
      st.executeUpdate("INSERT INTO FAMILIAS (CODIGO,NOMBRE) VALUES ('B','Bebidas')");
      st.executeUpdate("INSERT INTO ARTICULOS (CODIGO,NOMBRE,FAMILIA,TIPOIVA,ESCALAV,PVENTAIVA) VALUES ('CAF','Café','B',2,2,1.50)");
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
    assertEquals(List.of("1,1,5,1,CAF,Café,3.000,1.5000"),
      CompanyCreationTest.rows(year, "SELECT ALMACEN,ZONA,MESA,LINEA,ARTICULO,NOMBRE,UNIDADES,PRECIO FROM COMANLIN"));
    assertEquals(List.of("4.50"), CompanyCreationTest.rows(year, "SELECT TOTAL FROM COMANDAS WHERE ALMACEN=1 AND ZONA=1 AND MESA=5"));
  }
}
