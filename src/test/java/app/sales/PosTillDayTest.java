package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import lib.util.XArray;

/** A day at till 1 of a new year, as the POS window (PRO_TPV) runs it: tickets sold in a row, one to a
 * typed customer and one of a typed weighed article. */
class PosTillDayTest
{
  private static Connection year;

  @BeforeAll
  static void companyYear() throws Exception
  {
    DatabaseServer.registerProcedures();
    year= CompanyCreationTest.year("GESTTPVDAY");
    try (Statement st= year.createStatement()) {
      // What the user sets up first: the VAT types with their accounts, the customers' account, units weighed
      // to the gram, articles (one weighed, with a bar code prefix at the till) and a customer.
      for (int i= 1; i <= 5; i++)
        st.executeUpdate("UPDATE IVATIPOS SET PORCENT=" + new int[] { 21, 10, 4, 0, 0 }[i - 1] + ",REQUIV=0,CIVAR='4770000" + i
          + "',CIVAS='4720000" + i + "' WHERE CODIGO=" + i);
      StringBuilder account= new StringBuilder("INSERT INTO CUENTAS (CODIGO,NOMBRE,NIVEL,DEBEANT,HABERANT,DEBEANT2,HABERANT2,RDEBE,RHABER");
      for (int k= 0; k < 14; k++) account.append(",DEBE" + k + ",HABER" + k);
      st.executeUpdate(account.append(") VALUES ('43000001','CLIENTES',8,0,0,0,0,0,0").append(",0,0".repeat(14)).append(')').toString());
      st.executeUpdate("UPDATE PARGEST SET ESCALAU=3");
      st.executeUpdate("INSERT INTO ARTICULOS (CODIGO,NOMBRE,FAMILIA,TIPOIVA,COSTEBRUTO,COSTEFIJO,PVENTA1,PVENTAIVA) VALUES ('TOR','Tornillo','1',1,1,0,5,6.05)");
      st.executeUpdate("INSERT INTO ARTICULOS (CODIGO,NOMBRE,FAMILIA,TIPOIVA,COSTEBRUTO,COSTEFIJO,PVENTA1,PVENTAIVA) VALUES ('CLA','Clavos a granel','1',2,1,0,8,8.80)");
      st.executeUpdate("INSERT INTO PREFIJOSPV (ARTICULO,SUFIJO) VALUES ('CLA',5)");
      st.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF,EMAIL) VALUES ('C',7,'OBRAS DEL NORTE SL','obras@example.com')");
      st.executeUpdate("UPDATE CONTACTOS SET CUENTA='43000001' WHERE TIPO='C'");
      st.executeUpdate("INSERT INTO CLIENTES (CODIGO,TIPO,MONEDA,IVA) VALUES (7,'C',1,TRUE)");
      st.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF) VALUES ('R',1,'ANA RUIZ')");
    }
  }

  @AfterAll
  static void close() throws Exception
  {
    year.close();
    CompanyCreationTest.main.close();
  }

  /** A line typed at the till: article and units, saved as the window saves it. */
  private static void line(PosWindow frame, String article, String units) throws Exception
  {
    frame.article.setObject(article);
    frame.validateArticle();
    frame.lineUnits.setObject(new BigDecimal(units));
    frame.prepareSave();
  }

  /** The ticket of the frame paid in cash, as SaleTicketDialog settles it; its code. */
  private static Integer settle(PosScreen screen) throws Exception
  {
    XArray payment= new XArray();
    BigDecimal total= (BigDecimal)screen.frame.total.getObject();
    for (Object value : new Object[] { 1, screen.frame.client.getObject(), total, total, null, null, null, null, null })
      payment.add(value);
    try (PreparedStatement statement= screen.buildFinalizeStatement("T", payment)) {
      statement.executeUpdate();
    }
    return screen.lastTicketNumber();
  }

  @Test
  void threeTicketsInARowEachWithItsOwnCode() throws Exception
  {
    PosScreen screen= new PosScreen(CompanyCreationTest.context(year, true), new ManagementParams(year), 1, 1);
    PosWindow frame= screen.frame;
    frame.seller.setObject(1);
    frame.prepareSave();
    frame.enterLineMode();
    frame.setLineMode(true);
    line(frame, "TOR", "2");
    Integer first= settle(screen);
    // The second sale, to a customer typed at the till.
    frame.client.setObject(7);
    frame.enterLineMode();
    frame.setLineMode(true);
    line(frame, "TOR", "1");
    Integer second= settle(screen);
    // The third, of a weighed article typed at the till: its price with VAT stays.
    frame.client.setObject(1);
    frame.enterLineMode();
    frame.setLineMode(true);
    line(frame, "CLA", "1.250");
    Integer third= settle(screen);
    assertEquals(List.of(first + ",1,1,12.10", second + ",2,7,6.05", third + ",3,1,11.00"),
      CompanyCreationTest.rows(year, "SELECT CODIGO,NUMERO,CLIENTE,TOTAL FROM TICKETS ORDER BY NUMERO"));
  }
}
