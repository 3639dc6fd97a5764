package app.sales;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import bd4.jdbc.EngineConnection;

/** The sales delivery-note window (menu FRM_VENALBARANES) on a company year: a note saved through
 * its header form takes a line from its lines form, the note's total adds the line up, the
 * lines of an invoiced note keep what the invoice took, and a note invoiced from the window's Menú in the program is stored. */
class SalesDeliveryNoteWindowTest
{
  private static Connection year;

  @BeforeAll
  static void companyYear() throws Exception
  {
    DatabaseServer.registerProcedures();
    CompanyCreationTest.mainDatabase("GESTALBWIN");
    CompanyCreationTest.create(1);
    year= new EngineConnection("jdbc:bd4://GESTALBWIN_2026_1", "DBA", "SQL");
    try (Statement st= year.createStatement()) {
      st.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF) VALUES ('C',7,'OBRAS DEL NORTE SL')");
      st.executeUpdate("INSERT INTO CLIENTES (CODIGO,TIPO,MONEDA,NCOPIASA,PDTSERV,PDTFACT,PAGOSPDT) VALUES (7,'C',1,1,0,0,0)");
      st.executeUpdate("INSERT INTO MONEDAS (CODIGO,NOMBRE) VALUES (2,'DOLAR USA')");
      st.executeUpdate("INSERT INTO ARTICULOS (CODIGO,NOMBRE,TIPOIVA,ESCALAC,ESCALAV,PVENTA1) VALUES ('BRO','Broca',1,4,2,3)");
      // A series of its own, so that series V keeps its numbers.
      st.executeUpdate("INSERT INTO VENSERIES (CODIGO,NOMBRE,IVASERIE,ALMACEN,FORMATO,NOFACTURAR,CONTADO) VALUES ('D','Dolares','V',1,1,FALSE,FALSE)");
    }
    CompanyCreationTest.insert(year, "INSERT INTO CAMBIOS (FECHA,MONEDA,CAMBIO) VALUES (?,2,2)", 20260101);
  }

  @AfterAll
  static void close() throws Exception
  {
    year.close();
    CompanyCreationTest.main.close();
  }

  /** A note of customer 7 in series V, paid by method 1, saved through the window's header; its number is left
   * empty, so the note takes the next of its series. */
  private static SalesDeliveryNoteHeader savedNote(SalesDeliveryNotesWindow window) throws Exception
  {
    SalesDeliveryNoteHeader header= window.header;
    header.newRecord();
    header.year.setObject(2026);
    header.series.setObject("V");
    header.customer.setObject(7);
    header.paymentForm.setObject(1);
    header.save();
    return header;
  }

  @Test
  void noteWithOneLineIsSaved() throws Exception
  {
    SalesDeliveryNotesWindow window= new SalesDeliveryNotesWindow(QuoteWindowTest.context(year), new ManagementParams(year));
    SalesDeliveryNoteHeader header= savedNote(window);
    DeliveryLineEditor lines= window.lines;
    lines.newRecord();
    lines.lineRef.setObject(1);
    lines.description.setObject("PORTES");
    lines.unitsField.setObject(new java.math.BigDecimal("2"));
    lines.price.setObject(new java.math.BigDecimal("10"));
    lines.save();
    try (Statement st= year.createStatement();
      ResultSet rs= st.executeQuery("SELECT CLIENTE,TOTALBARAN,L.NOMBRE,L.UNIDADES,L.PRECIO,L.ALMACEN FROM VENALBARANES,VENALBLIN L"
        + " WHERE ANYO=2026 AND SERIE='V' AND NUMERO=1 AND L.ANYO=ANYO AND L.SERIE=SERIE AND L.NUMERO=NUMERO")) {
      assertTrue(rs.next());
      assertEquals(7, rs.getInt(1));
      assertEquals("PORTES", rs.getString(3));
      assertEquals(0, new java.math.BigDecimal("20").compareTo(rs.getBigDecimal(2)));
      assertEquals(1, rs.getInt(6));
    }
    // The note is to be invoiced, and its free line bears the settings' VAT type (PARGEST.TIPOIVA).
    assertEquals(java.util.List.of("false,1"), CompanyCreationTest.rows(year, "SELECT NOFACTURAR,L.TIPOIVA FROM VENALBARANES,VENALBLIN L"
      + " WHERE ANYO=2026 AND SERIE='V' AND NUMERO=1 AND L.ANYO=ANYO AND L.SERIE=SERIE AND L.NUMERO=NUMERO"));
    // Once invoiced, a line may change only what does not touch the invoice.
    try (Statement st= year.createStatement()) {
      st.executeUpdate("UPDATE VENALBARANES SET FACANYO=2026,FACSERIE='V',FACNUMERO=1 WHERE ANYO=2026 AND SERIE='V' AND NUMERO=1");
    }
    assertTrue(header.load(2026, "V", 1));
    assertTrue(lines.load(2026, "V", 1, 1));
    lines.price.setObject(new java.math.BigDecimal("12"));
    SQLException refused= assertThrows(SQLException.class, lines::save);
    assertTrue(refused.getMessage().startsWith("En los albaranes facturados"), refused.getMessage());
  }

  @Test
  void theTotalFollowsTheLinesAndAHeaderSaveKeepsIt() throws Exception
  {
    assumeFalse(java.awt.GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
    SalesDeliveryNotesWindow window= new SalesDeliveryNotesWindow(QuoteWindowTest.context(year), new ManagementParams(year));
    // Opened as the main menu opens it: packed on a desktop.
    javax.swing.JFrame main= new javax.swing.JFrame();
    java.awt.EventQueue.invokeAndWait(() -> {
      main.setContentPane(new javax.swing.JDesktopPane());
      main.add(window);
      window.pack();
      main.setSize(window.getWidth(), window.getHeight() + 50);
      main.setVisible(true);
      window.setVisible(true);
    });
    SalesDeliveryNoteHeader header= savedNote(window);
    // TOR 5 x 2.00, BRO 2 x 3.00 at 10 % and PORTES 7.50: 22.90.
    for (String[] line : new String[][] { { "TOR", "5", "2.00", "0" }, { "BRO", "2", "3.00", "10" }, { "PORTES", "1", "7.50", "0" } }) {
      window.lines.newRecord();
      window.lines.description.setObject(line[0]);
      window.lines.unitsField.setObject(new java.math.BigDecimal(line[1]));
      window.lines.price.setObject(new java.math.BigDecimal(line[2]));
      window.lines.discount1.setObject(new java.math.BigDecimal(line[3]));
      window.lines.save();
    }
    assertEquals(new java.math.BigDecimal("22.90"), header.totalAmount.getObject());
    // TOR chosen in the lines' grid and changed to 6 units, then BRO chosen there and, the grid focused, deleted with
    // the tool bar's Borrar and "Sí": only the line goes, 19.50.
    Object number= header.number.getObject();
    javax.swing.JTable grid= window.lines.getTable().grid;
    java.awt.EventQueue.invokeAndWait(() -> grid.setRowSelectionInterval(0, 0));
    window.lines.unitsField.setObject(new java.math.BigDecimal("6"));
    window.lines.save();
    assertEquals(new java.math.BigDecimal("24.90"), header.totalAmount.getObject());
    java.awt.EventQueue.invokeAndWait(() -> grid.setRowSelectionInterval(1, 1));
    assertEquals("BRO", window.lines.description.getObject());
    java.awt.EventQueue.invokeAndWait(grid::requestFocusInWindow);
    for (int i= 0; i < 100 && !grid.isFocusOwner(); i++)
      Thread.sleep(50);
    assertTrue(grid.isFocusOwner());
    java.awt.EventQueue.invokeLater(window.deleteButton::doClick);
    javax.swing.JOptionPane question= DesktopStartTest.find(javax.swing.JOptionPane.class);
    java.awt.EventQueue.invokeAndWait(() -> question.setValue("S\u00ed"));
    java.awt.EventQueue.invokeAndWait(() -> { });
    assertEquals(new java.math.BigDecimal("19.50"), header.totalAmount.getObject());
    assertEquals(2, grid.getRowCount());
    // PORTES, a line without an article, nets at the settings' sale decimals.
    assertEquals("7.50", String.valueOf(grid.getValueAt(1, grid.getColumnModel().getColumnIndex("Neto"))));
    // Guardar on the header keeps the note's total.
    header.save();
    assertEquals(java.util.List.of("19.50"), CompanyCreationTest.rows(year, "SELECT TOTALBARAN FROM VENALBARANES WHERE ANYO=2026 AND SERIE='V' AND NUMERO=" + number));
    java.awt.EventQueue.invokeAndWait(main::dispose);
  }

  /** A note of the customer typed, in series D, saved through a new window's header. */
  private static SalesDeliveryNotesWindow dollarSeriesNote(int customer) throws Exception
  {
    SalesDeliveryNotesWindow window= new SalesDeliveryNotesWindow(QuoteWindowTest.context(year), new ManagementParams(year));
    window.header.newRecord();
    window.header.year.setObject(2026);
    window.header.series.setObject("D");
    DesktopStartTest.type(window.header.customer, customer);
    window.header.paymentForm.setObject(1);
    window.header.save();
    return window;
  }

  /** F3 in a note line's Artículo prices the article at the note's rate, as CBARTICULO works it out. */
  @Test
  void aNoteLinesArticleSearchTakesTheNotesRate() throws Exception
  {
    assumeFalse(java.awt.GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
    try (Statement st= year.createStatement()) {
      st.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF) VALUES ('C',10,'IMPORTACIONES USA INC')");
      st.executeUpdate("INSERT INTO CLIENTES (CODIGO,TIPO,MONEDA) VALUES (10,'C',2)");
    }
    SalesDeliveryNotesWindow window= dollarSeriesNote(10);
    assertEquals(java.util.List.of("2.000000"), CompanyCreationTest.rows(year, "SELECT CAMBIO FROM VENALBARANES WHERE CLIENTE=10"));
    window.lines.newRecord();
    OrderServiceTest.chooseArticle(window.lines.articleCode, "BRO");
    java.math.BigDecimal price= window.lines.price.getDecimal();
    assertEquals(0, new java.math.BigDecimal("1.50").compareTo(price), "price " + price);
  }

  /** A stored note whose Cliente is changed to one in another currency takes that currency's rate, and moves its amount
   * pending to invoice from the old customer to the new one, whose code its lines take. */
  @Test
  void aNoteWhoseCustomerIsChangedMovesItsPendingAmount() throws Exception
  {
    try (Statement st= year.createStatement()) {
      for (int customer= 11; customer <= 12; customer++) {
        st.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF) VALUES ('C'," + customer + ",'CLIENTE " + customer + "')");
        st.executeUpdate("INSERT INTO CLIENTES (CODIGO,TIPO,MONEDA,PDTFACT) VALUES (" + customer + ",'C'," + (customer - 10) + ",0)");
      }
    }
    SalesDeliveryNotesWindow window= dollarSeriesNote(11);
    window.lines.newRecord();
    window.lines.description.setObject("PORTES");
    window.lines.unitsField.setObject(java.math.BigDecimal.ONE);
    window.lines.price.setObject(new java.math.BigDecimal("3"));
    window.lines.save();
    DesktopStartTest.type(window.header.customer, 12);
    window.header.save();
    String pending= "SELECT CODIGO,PDTFACT FROM CLIENTES WHERE CODIGO>10 ORDER BY CODIGO";
    assertEquals(java.util.List.of("11,0.00", "12,6.00"), CompanyCreationTest.rows(year, pending));
    assertEquals(java.util.List.of("2,2.000000,12"), CompanyCreationTest.rows(year, "SELECT MONEDA,CAMBIO,L.CLIENTE FROM VENALBARANES,VENALBLIN L"
      + " WHERE CLIENTE=12 AND L.ANYO=ANYO AND L.SERIE=SERIE AND L.NUMERO=NUMERO"));
    // Deleted, the note gives its line's amount back to its customer now.
    window.header.delete();
    assertEquals(java.util.List.of("11,0.00", "12,0.00"), CompanyCreationTest.rows(year, pending));
  }

  /** A "No facturar" note whose Cliente is changed gives its line the new customer, so that the note, deleted, takes its
   * rows with it. */
  @Test
  void aNoFacturarNoteWhoseCustomerIsChangedIsDeleted() throws Exception
  {
    try (Statement st= year.createStatement()) {
      st.executeUpdate("INSERT INTO VENSERIES (CODIGO,NOMBRE,IVASERIE,ALMACEN,FORMATO,NOFACTURAR,CONTADO) VALUES ('N','No facturar','V',1,1,TRUE,FALSE)");
      st.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF) VALUES ('C',8,'CLIENTE 8')");
      st.executeUpdate("INSERT INTO CLIENTES (CODIGO,TIPO,MONEDA,PDTFACT) VALUES (8,'C',1,0)");
    }
    SalesDeliveryNotesWindow window= new SalesDeliveryNotesWindow(QuoteWindowTest.context(year), new ManagementParams(year));
    window.header.newRecord();
    window.header.year.setObject(2026);
    window.header.series.setObject("N");
    DesktopStartTest.type(window.header.customer, 7);
    window.header.paymentForm.setObject(1);
    window.header.save();
    window.lines.newRecord();
    window.lines.description.setObject("PORTES");
    window.lines.unitsField.setObject(java.math.BigDecimal.ONE);
    window.lines.price.setObject(new java.math.BigDecimal("3"));
    window.lines.save();
    // Marked not to be invoiced, as a note served from an order of that series is, and found again.
    try (Statement st= year.createStatement()) {
      st.executeUpdate("UPDATE VENALBARANES SET NOFACTURAR=TRUE WHERE ANYO=2026 AND SERIE='N' AND NUMERO=1");
    }
    assertTrue(window.header.load(2026, "N", 1));
    DesktopStartTest.type(window.header.customer, 8);
    window.header.save();
    window.header.delete();
    assertEquals(java.util.List.of(), CompanyCreationTest.rows(year, "SELECT NUMERO FROM VENALBARANES WHERE SERIE='N'"));
    assertEquals(java.util.List.of(), CompanyCreationTest.rows(year, "SELECT NUMERO FROM VENALBLIN WHERE SERIE='N'"));
  }

  @Test
  void monthlySalesLeaveTheTextLinesOut() throws Exception
  {
    // A note typed with an article's line and a text line (no article).
    SalesDeliveryNotesWindow window= new SalesDeliveryNotesWindow(QuoteWindowTest.context(year), new ManagementParams(year));
    window.header.newRecord();
    window.header.year.setObject(2026);
    window.header.series.setObject("V");
    window.header.customer.setObject(7);
    window.header.paymentForm.setObject(1);
    window.header.issueDate.setObject(new lib.util.XDate(20260310));
    window.header.save();
    for (int line= 1; line <= 2; line++) {
      window.lines.newRecord();
      window.lines.lineRef.setObject(line);
      if (line == 1)
        window.lines.articleCode.setObject("1");
      else
        window.lines.description.setObject("PORTES");
      window.lines.unitsField.setObject(new java.math.BigDecimal(line == 1 ? 4 : 3));
      window.lines.price.setObject(new java.math.BigDecimal("10"));
      window.lines.save();
    }
    // INF_VENTAS_MENSUALES from its menu entry, its query run as its runner runs it: the article's 4 units, no text line.
    ReportJob report= (ReportJob) new ReleaseMenuCatalog().create("INF_VENTAS_MENSUALES", CompanyCreationTest.context(year, true),
      new ManagementParams(year));
    DataRow params= report.getFrame().getParams();
    params.set("ANYO", 2026);
    report.createQuery(year, params).run();
    String page= CompanyCreationTest.pdfPages(report, params, year, java.io.File.createTempFile("mensual", ".pdf")).get(0);
    assertFalse(page.contains("null"), page);
    assertTrue(page.contains("Total General\n 4 0"), page);
  }

  /** FRM_VENALBARANES in the program: a note typed with the keys and saved, then invoiced from its Menú ("Facturar el
   * albarán"): once the program's connection is closed, the invoice, its VAT record and the note's link are stored. */
  @Test
  void aNoteInvoicedFromItsMenuIsStored() throws Exception
  {
    assumeFalse(java.awt.GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
    String data= System.getProperty("security.data");
    MenuWindowsTest.companyWithFirstYear("GESTALBFAC");
    EmpresaMenu menu= DesktopStartTest.started("GESTALBFAC");
    try {
      try {
        SalesDeliveryNotesWindow window= DesktopStartTest.open(menu, "FRM_VENALBARANES", SalesDeliveryNotesWindow.class);
        // Nuevo; year, series, the number left, customer 1 and the date typed over today's, Guardar; a line PORTES, 1 x 100, Guardar.
        java.awt.EventQueue.invokeAndWait(window.newButton::doClick);
        focused(window.header.year);
        RatioSummaryTest.type("2026\tV\t\t1\t\t" + "\b".repeat(10) + "15042026\t");
        java.awt.EventQueue.invokeAndWait(window.saveButton::doClick);
        focused(window.lines.description);
        RatioSummaryTest.type("PORTES\t\t1\t100\t");
        java.awt.EventQueue.invokeAndWait(window.saveButton::doClick);
        focused(window.header.customer);
        DesktopStartTest.chooseFromMenu(window.menuButton::doClick, "Facturar el albar\u00e1n");
        for (int i= 0; i < 100 && DesktopStartTest.onEdt(() -> window.header.invoiceField.getObject() == null); i++)
          Thread.sleep(50);
        assertEquals(2026, DesktopStartTest.onEdt(window.header.invoiceField::getObject));
      } finally {
        DesktopStartTest.close(menu);
      }
      try (Connection again= new EngineConnection("jdbc:bd4://" + menu.getDatabase(), "DBA", "SQL")) {
        assertEquals(java.util.List.of("1,1,15-04-2026"), CompanyCreationTest.rows(again, "SELECT NUMERO,CLIENTE,FECHA FROM VENFACTURAS"));
        assertEquals(java.util.List.of("1,100.00,21.00"), CompanyCreationTest.rows(again, "SELECT NUMERO,IVABIM1,IVAIMP1 FROM IVAREP"));
        assertEquals(java.util.List.of("1,100.00"), CompanyCreationTest.rows(again, "SELECT FACNUMERO,TOTALBARAN FROM VENALBARANES"));
      }
    } finally {
      System.setProperty("security.data", data);
    }
  }

  /** The field given the focus, as a click in it does. */
  private static void focused(javax.swing.JComponent field) throws Exception
  {
    java.awt.EventQueue.invokeAndWait(field::requestFocusInWindow);
    for (int i= 0; i < 100 && !DesktopStartTest.onEdt(field::hasFocus); i++)
      Thread.sleep(50);
  }

  @Test
  void noteIsSignedByHand() throws Exception
  {
    SalesDeliveryNotesWindow window= new SalesDeliveryNotesWindow(QuoteWindowTest.context(year), new ManagementParams(year));
    SalesDeliveryNoteHeader header= savedNote(window);
    Object number= header.number.getObject();
    // The note's menu "Firmar el albarán": the customer signs on the pad, types the NIF and accepts.
    DocumentSignature signature= new DocumentSignature(QuoteWindowTest.context(year));
    javax.swing.Timer hand= new javax.swing.Timer(200, null);
    hand.addActionListener(e -> {
      if (signature.window == null || !signature.window.isShowing()) return;
      hand.stop();
      ManualSignatureWindow pad= new ManualSignatureWindow(signature, false);
      pad.startStroke(10, 40);
      pad.extendStroke(60, 10);
      pad.extendStroke(120, 50);
      signature.window.nifField.setText("12345678Z");
      signature.window.acceptButton.doClick();
    });
    hand.start();
    header.sign(signature);
    String stored= CompanyCreationTest.rows(year, "SELECT FIRMA FROM VENALBARANES WHERE ANYO=2026 AND SERIE='V' AND NUMERO=" + number).get(0);
    assertEquals(signature.getSignatureData(), stored);
    assertTrue(stored.contains("12345678Z"), stored);
  }
}
