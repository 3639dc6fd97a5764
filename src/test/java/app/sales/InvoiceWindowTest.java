/*
 * Builds company 1's main and year databases for GESTFACWIN and stores sales invoice 2026-V-20 of
 * client 7, with its VAT record and two delivery notes that point at it. It then opens
 * InvoiceWindow on a proxy context, loads the invoice and checks the client name, the detail
 * table's rows and the invoice total. The total field is private to SalesInvoiceView, so it is
 * read by reflection.
 */
package app.sales;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Statement;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import bd4.jdbc.EngineConnection;

/** The sales invoice window (menu FRM_VENFACTURAS) on a company year: an invoice loaded in it shows
 * its client, the delivery notes it invoices and its total from the VAT record. */
class InvoiceWindowTest
{
  private static Connection year;

  @BeforeAll
  static void companyYear() throws Exception
  {
    CompanyCreationTest.mainDatabase("GESTFACWIN");
    CompanyCreationTest.create(1);
    year= new EngineConnection("jdbc:bd4://GESTFACWIN_2026_1", "DBA", "SQL");
    try (Statement st= year.createStatement()) {
      st.executeUpdate("INSERT INTO VENSEGUROS (CODIGO,NOMBRE) VALUES (1,'SIN SEGURO')");
      st.executeUpdate("INSERT INTO FORMASPAGO (CODIGO,NOMBRE) VALUES (9,'CONTADO')");
      st.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF) VALUES ('C',7,'OBRAS DEL NORTE SL')");
      // SEGUROCOD 1 here and FORMAPAGO 9 in the VAT record refer to the rows inserted just above.
      st.executeUpdate("INSERT INTO CLIENTES (CODIGO,TIPO,MONEDA,NCOPIASF,SEGUROCOD) VALUES (7,'C',1,0,1)");
      st.executeUpdate("INSERT INTO VENFACTURAS (ANYO,SERIE,NUMERO,IMPRIMIR,CLIENTE,FECHA,DTOCOM,DTOESP,DTOPPAG,PGASFIN,PORTES,"
        + "EMBALAJES,BRUTOX,BRUTO1,BRUTO2,BRUTO3,BRUTO4,BRUTO5) VALUES (2026,'V',20,TRUE,7,'2026-03-31',0,0,0,0,0,0,0,40,0,0,0,0)");
      st.executeUpdate("INSERT INTO IVAREP (ANYO,SERIE,NUMERO,FORMAPAGO,IVABIM1,IVAPOR1,IVAIMP1,RECPOR1,RECIMP1,IVABIM2,IVAIMP2,"
        + "RECIMP2,IVABIM3,IVAIMP3,RECIMP3,IVABIM4,IVAIMP4,RECIMP4,IVABIM5,IVAIMP5,RECIMP5,BASEEX,GASTOSF,SUPLIDOS,BASERET,PORRET,"
        + "IMPRET,CAMBIO) VALUES (2026,'V',20,9,40,21,8.4,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,1)");
      st.executeUpdate("INSERT INTO PROYECTOS (CODIGO,NOMBRE) VALUES (1,'GENERAL')");
      // Both notes carry the invoice's key in FACANYO, FACSERIE and FACNUMERO, which is why the
      // detail table is expected to list two rows.
      for (int note : new int[] { 15, 16 })
        st.executeUpdate("INSERT INTO VENALBARANES (ANYO,SERIE,NUMERO,FECHA,CLIENTE,PROYECTO,FACANYO,FACSERIE,FACNUMERO) "
          + "VALUES (2026,'V'," + note + ",'2026-03-10',7,1,2026,'V',20)");
    }
  }

  @AfterAll
  static void close() throws Exception
  {
    year.close();
    CompanyCreationTest.main.close();
  }

  private static AppContext2 context()
  {
    // getConnection hands back the year, and handleError rethrows the error it is given, so a
    // window failure fails the test. Default methods run their own body, and every other method
    // returns null, which for a primitive return type makes the proxy throw NullPointerException.
    InvocationHandler handler= (proxy, method, args) -> switch (method.getName()) {
      case "getConnection" -> year;
      case "handleError" -> throw (Throwable) args[0];
      default -> method.isDefault() ? InvocationHandler.invokeDefault(proxy, method, args) : null;
    };
    return (AppContext2) Proxy.newProxyInstance(AppContext2.class.getClassLoader(),
      new Class<?>[] { AppContext2.class }, handler);
  }

  @Test
  void loadedInvoiceShowsItsClientDeliveryNotesAndTotal() throws Exception
  {
    InvoiceWindow window= new InvoiceWindow(context(), new ManagementParams(year));
    // The forms are prepared before the invoice is loaded into them.
    window.prepareForms();
    assertTrue(window.invoiceList.load(2026, "V", 20));
    assertEquals("OBRAS DEL NORTE SL", window.invoiceList.clientName.getObject());
    assertEquals(2, window.detailPanel.getTable().getRowCount());
    // 40,00 of base and 8,40 of VAT at 21 %.
    Field total= SalesInvoiceView.class.getDeclaredField("totalInvoice");
    total.setAccessible(true);
    // compareTo ignores scale, so 48.40 and 48.4 count as equal.
    assertEquals(0, new BigDecimal("48.40").compareTo(((DecimalField) total.get(window.invoiceList)).getDecimal()));
  }
}
