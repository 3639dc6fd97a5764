/*
 * Runs automatic invoicing on a year created for the test, with one customer, one article and two
 * pending delivery notes on either side of a closing date. A setup method prepares the shared year
 * connection before the test, and the closing method closes it and then the main database. The
 * test opens the invoicing window, sets its dates and signed option, and starts the task on the
 * event thread. It waits for the task and then checks the invoices, the links of the notes and the
 * VAT record.
 */
package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.EventQueue;
import java.sql.Connection;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import lib.util.XDate;

/** The automatic invoicing (PRO_VENFACTURASAUTO: AutoBillingDialog, its task over VENFACTURAS_AUTO) with the
 * options its window starts with and a closing date: the pending notes up to it become an invoice. */
class AutoBillingTest
{
  /**
   * Shared by setup, the test and the closing method; opened once for the class.
   */
  private static Connection year;

  @BeforeAll
  static void companyYear() throws Exception
  {
    // The procedures are registered before the year is created.
    DatabaseServer.registerProcedures();
    year= CompanyCreationTest.year("GESTFACAUTO");
    try (Statement st= year.createStatement()) {
      st.executeUpdate("UPDATE FORMASPAGO SET NOMBRE='CONTADO' WHERE CODIGO=1");
      // Type 1 is 21 % and types 2 to 5 are 0 %, all without surcharge. For example, note 1's line
      // of 100 units at 1 with type 1 gives a base of 100, tax of 21 and the note total of 121.00.
      for (int i= 1; i <= 5; i++)
        st.executeUpdate("UPDATE IVATIPOS SET NOMBRE='TIPO " + i + "',PORCENT=" + (i == 1 ? 21 : 0) + ",REQUIV=0 WHERE CODIGO=" + i);
      st.executeUpdate("INSERT INTO ARTICULOS (CODIGO,NOMBRE,FAMILIA) VALUES ('TOR','TORNILLO','1')");
      st.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF) VALUES ('C',5,'OBRAS DEL NORTE SL')");
      st.executeUpdate("INSERT INTO CLIENTES (CODIGO,TIPO,MONEDA,FORMAPAGO,DTOCOM,DTOESP,DTOPPAG,PGASFIN,IVA,IMPORTEMINF,"
        + "IMPORTEMING,PDTSERV,PDTFACT,PAGOSPDT) VALUES (5,'C',1,1,0,0,0,0,TRUE,0,0,0,0,0)");
      // Note 1, dated 2 March, falls on or before the closing date and will be invoiced.
      st.executeUpdate("INSERT INTO VENALBARANES (ANYO,SERIE,NUMERO,CLIENTE,FECHA,FORMAPAGO,DTOCOM,DTOESP,DTOPPAG,PORTES,"
        + "EMBALAJES,TOTALBARAN,NOFACTURAR) VALUES (2026,'V',1,5,'2026-03-02',1,0,0,0,0,0,121.00,FALSE)");
      st.executeUpdate("INSERT INTO VENALBLIN (ANYO,SERIE,NUMERO,LINEA,ARTICULO,NOMBRE,TIPOLIN,UNIDADES,PRECIO,DESCUENTO,TIPOIVA) "
        + "VALUES (2026,'V',1,1,'TOR','TORNILLO','N',100,1,0,1)");
      // After the closing date: stays pending.
      st.executeUpdate("INSERT INTO VENALBARANES (ANYO,SERIE,NUMERO,CLIENTE,FECHA,FORMAPAGO,DTOCOM,DTOESP,DTOPPAG,PORTES,"
        + "EMBALAJES,TOTALBARAN,NOFACTURAR) VALUES (2026,'V',2,5,'2026-04-01',1,0,0,0,0,0,9.00,FALSE)");
    }
  }

  @AfterAll
  static void close() throws Exception
  {
    // The year closes before the main database it was created under.
    year.close();
    CompanyCreationTest.main.close();
  }

  @Test
  void pendingNotesUpToTheDateBecomeAnInvoice() throws Exception
  {
    AutoBillingDialog window= (AutoBillingDialog) new ReleaseMenuCatalog().create("PRO_VENFACTURASAUTO",
      TreasuryJobsTest.context(year), new ManagementParams(year));
    // A closing date of 31 March takes note 1 (2 March) and leaves note 2 (1 April).
    window.panel.endDate.setObject(new XDate(20260331));
    window.panel.invoiceDate.setObject(new XDate(20260331));
    // Notes not signed (FIRMA empty) are asked for.
    window.panel.signed.setObject(Boolean.FALSE);
    // As the window's accept starts it, on the event thread.
    TaskBase[] task= new TaskBase[1];
    EventQueue.invokeAndWait(() -> task[0]= new AutoInvoiceTask(window));
    // Polls every 50 ms, for at most 200 rounds (about 10 seconds), while the task runs; the
    // checks follow even if it has not finished.
    for (int i= 0; i < 200 && task[0].isRunning(); i++) Thread.sleep(50);
    // A single invoice, 2026 V 1 for customer 5, is made from the one note in range.
    assertEquals(List.of("2026,V,1,5"), CompanyCreationTest.rows(year, "SELECT ANYO,SERIE,NUMERO,CLIENTE FROM VENFACTURAS"));
    // Note 1 points to the invoice, and note 2 keeps null invoice fields.
    assertEquals(List.of("1,2026,V,1", "2,null,null,null"),
      CompanyCreationTest.rows(year, "SELECT NUMERO,FACANYO,FACSERIE,FACNUMERO FROM VENALBARANES ORDER BY NUMERO"));
    // Its VAT record: 100,00 at 21 %.
    assertEquals(List.of("100.00,21.00"), CompanyCreationTest.rows(year, "SELECT IVABIM1,IVAIMP1 FROM IVAREP"));
  }
}
