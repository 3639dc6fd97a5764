/*
 * Exercises PosDocumentWindow on one company year that both tests share. It is opened once with
 * TPV_UPDATE registered and is seeded with ticket 11 for customer 1 and its one line. The first
 * test loads ticket 11, changes its customer to 7 and saves; the ticket and its line must then
 * carry customer 7 while the delivered amount is kept. The second test adds a pending note with
 * two tickets delivered against it, one of them with a card bank set, and checks that the delivery
 * table's last column marks them E and T.
 */
package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import bd4.jdbc.XDriver;

/** The POS documents window (menu FRM_TICKETS) on a company year: a ticket read in it and saved
 * with another customer goes through TPV_UPDATE, which gives its lines the new customer too. */
class PosDocumentWindowTest
{
  /**
   * Shared by both tests and closed in close().
   */
  private static Connection year;

  @BeforeAll
  static void companyYear() throws Exception
  {
    // As ProcedureRegistry2 registers it.
    XDriver.addProcedure("TPV_UPDATE", TicketPaymentSaver.class);
    year= CompanyCreationTest.year("GESTTPVDOC");
    try (Statement st= year.createStatement()) {
      st.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF) VALUES ('C',7,'OBRAS DEL NORTE SL')");
      st.executeUpdate("INSERT INTO CLIENTES (CODIGO,TIPO,MONEDA) VALUES (7,'C',1)");
      // ENTREGADO of 20.00 is checked after the save, to show that the update keeps fields the
      // test did not change.
      st.executeUpdate("INSERT INTO TICKETS (CODIGO,ANYO,ALMACEN,CAJA,TIPO,NUMERO,FECHA,HORA,CLIENTE,VENDEDOR,TOTAL,ENTREGADO,BONO) "
        + "VALUES (11,2026,1,1,'T',7,'2026-03-05','10:30:00.250',1,3,12.10,20.00,0)");
      st.executeUpdate("INSERT INTO TICKETSLIN (TICKET,LINEA,CLIENTE,ARTICULO,NOMBRE,UNIDADES,PRECIOINI,DESCUENTO,PRECIO,TIPOIVA)"
        + " VALUES (11,1,1,'TOR','TORNILLO',2,6.05,0,6.05,1)");
    }
  }

  @AfterAll
  static void close() throws Exception
  {
    year.close();
    // The main connection is closed as well, after the year.
    CompanyCreationTest.main.close();
  }

  @Test
  void ticketSavedWithAnotherCustomerPassesItToItsLines() throws Exception
  {
    PosDocumentWindow window= new PosDocumentWindow(CompanyCreationTest.context(year, true), new ManagementParams(year));
    TicketDocument ticket= window.ticketForm;
    ticket.load(11);
    // The loaded number, 7, confirms that the record read is ticket 11.
    assertEquals(7, ticket.number.getObject());
    ticket.customer.setObject(7);
    ticket.save();
    assertEquals(List.of("7,20.00"), CompanyCreationTest.rows(year, "SELECT CLIENTE,ENTREGADO FROM TICKETS WHERE CODIGO=11"));
    assertEquals(List.of("7"), CompanyCreationTest.rows(year, "SELECT CLIENTE FROM TICKETSLIN WHERE TICKET=11"));
  }

  @Test
  void aNoteListsItsDeliveriesInCashAsEAndOnACardAsT() throws Exception
  {
    try (Statement st= year.createStatement()) {
      st.executeUpdate("INSERT INTO TICKETS (CODIGO,ANYO,ALMACEN,CAJA,TIPO,NUMERO,FECHA,HORA,CLIENTE,VENDEDOR,TOTAL,PENDIENTE) "
        + "VALUES (21,2026,1,1,'N',3,'2026-03-05','10:30:00',1,3,30.00,TRUE)");
      st.executeUpdate("INSERT INTO TICKETS (CODIGO,ANYO,ALMACEN,CAJA,TIPO,NUMERO,FECHA,HORA,CLIENTE,VENDEDOR,TOTAL,ACTNOTA) "
        + "VALUES (22,2026,1,1,'T',8,'2026-03-05','11:00:00',1,3,10.00,21)");
      // Tickets 22 and 23 point at note 21 through ACTNOTA, and only ticket 23 has BANTARJETA.
      st.executeUpdate("INSERT INTO TICKETS (CODIGO,ANYO,ALMACEN,CAJA,TIPO,NUMERO,FECHA,HORA,CLIENTE,VENDEDOR,TOTAL,ACTNOTA,BANTARJETA) "
        + "VALUES (23,2026,1,1,'T',9,'2026-03-05','12:00:00',1,3,10.00,21,1)");
    }
    PosDocumentWindow window= new PosDocumentWindow(CompanyCreationTest.context(year, true), new ManagementParams(year));
    window.ticketForm.load(21);
    CobrosTable deliveries= window.deliveryPanel.getTable();
    deliveries.reload();
    // The flag is the grid's last column; the rows come out as ticket 22 and then 23, cash as E
    // and card as T.
    int flag= deliveries.grid.getColumnCount() - 1;
    assertEquals(List.of("E", "T"), List.of(deliveries.grid.getValueAt(0, flag), deliveries.grid.getValueAt(1, flag)));
  }
}
