/*
 * Fills one company year with a letterhead, a note format, two clients, an article, a VAT type and
 * two delivery notes, then prints notes through the pending-print job and checks the PDF text. The
 * print helper builds the parameter row the job reads, asks the job for its document, lays out the
 * sheet, renders it and collects pages. It returns the page count ahead of the joined page text,
 * so a test can check both. The last test first creates a customer and a note through the
 * application's card and window, then prints that note. Every test shares the static year
 * connection that companyYear opens and close closes.
 */
package app.sales;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.sql.Connection;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import bd4.jdbc.XDriver;

/** The print of a sales delivery note as the pending-print job runs it (PrintLineReport over
 * INF_VENALBPRN, with its FORVENALB format) on a company year, read back from the PDF: the
 * client, the note's number and date, the lines with their amounts, the totals and the copy. */
class DeliveryNotePrintTest
{
  private static Connection year;

  @BeforeAll
  static void companyYear() throws Exception
  {
    // The job's document runs this procedure through the driver, so it must be registered before
    // any note is printed.
    XDriver.addProcedure("INF_VENALBPRN", ReportSalesDeliveryNotesPrint.class);
    year= CompanyCreationTest.year("GESTALBPRN");
    try (Statement st= year.createStatement()) {

      // Letterhead 1, which the format row below refers to with MEMBRETE=1.
      st.executeUpdate("UPDATE MEMBRETES SET MEMBRETN='FERRETERIA EJEMPLO',MEMBRETR='Calle Mayor 1' WHERE CODIGO=1");
      // Format 9 holds every caption printed on the note, the copy mark COPIA, the date pattern
      // and the comma-decimal flag behind amounts such as 126,20. print() always passes FORMATO 9,
      // so every note uses this row.
      st.executeUpdate("INSERT INTO FORVENALB (CODIGO,NOMBRE,TIPO,CLIENTE,ALBARAN,FECHA,PAGINA,ARTICULO,CONCEPTO,UNIDADES,"
        + "PRECIO,IMPORTE,SUMAYSIGUE,SUMA,DTOCOM,BASE,IVAPOR,IVAIMP,RECPOR,RECIMP,TOTALB,RECIBIDO,XARTICULO,XUNIDADES,"
        + "XPRECIO,XIMPORTE,COPIA,FFECHA,COMADECIMAL,FONTOBSERV,PAGMARSUP,PAGMARIZQ,PAGMARINF,PAGMARDER,LOGOTIPO,MEMBRETE) "
        + "VALUES (9,'ALBARAN','H','Cliente','Albarán','Fecha','Página','Artículo','Concepto','Unidades','Precio','Importe',"
        + "'Suma y sigue','Suma','Descuento comercial','Base','IVA','Cuota','R.E.','Recargo','Total albarán','Recibí',TRUE,TRUE,"
        + "TRUE,TRUE,'COPIA','dd/MM/yyyy',TRUE,'Serif-9',10,10,10,10,1,1)");
      st.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF,NOMBREC,DOMICILIO,CPOSTAL,POBLACION) "
        + "VALUES ('C',7,'OBRAS DEL NORTE SL','OBRAS DEL NORTE','Calle del Puerto 4','48001','BILBAO')");
      // Client 7 sets no VAT or surcharge, unlike client 8, so note 15 can check the discount on
      // its own: its total stays at 36,00.
      st.executeUpdate("INSERT INTO CLIENTES (CODIGO,TIPO,ALBVALOR,NCOPIASA) VALUES (7,'C',TRUE,1)");
      st.executeUpdate("INSERT INTO ARTICULOS (CODIGO,NOMBRE,FAMILIA,MEDIDA) VALUES ('TOR10','TORNILLO 10 MM','F1','UD')");
      // The type is deleted first so the insert cannot clash with a code 1 row the year may
      // already hold, and its rates are then known to be 21 % and 5.2 %.
      st.executeUpdate("DELETE FROM IVATIPOS WHERE CODIGO=1");
      st.executeUpdate("INSERT INTO IVATIPOS (CODIGO,NOMBRE,PORCENT,REQUIV) VALUES (1,'GENERAL',21,5.2)");
      st.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF) VALUES ('C',8,'TALLERES SUR SA')");
      // Client 8 takes both VAT and the equivalence surcharge, which note 16 prints.
      st.executeUpdate("INSERT INTO CLIENTES (CODIGO,TIPO,ALBVALOR,NCOPIASA,IVA,REQUIV) VALUES (8,'C',TRUE,0,TRUE,TRUE)");
      // Note 16 sets every discount and charge to zero, so its base is just its single line: 4 x
      // 25 = 100.
      st.executeUpdate("INSERT INTO VENALBARANES (ANYO,SERIE,NUMERO,CLIENTE,DTOCOM,DTOESP,DTOPPAG,PORTES,EMBALAJES,MONEDA) "
        + "VALUES (2026,'A',16,8,0,0,0,0,0,1)");
      st.executeUpdate("INSERT INTO VENALBLIN (ANYO,SERIE,NUMERO,LINEA,NOMBRE,UNIDADES,PRECIO,DESCUENTO,TIPOIVA) "
        + "VALUES (2026,'A',16,1,'REJA',4,25,0,1)");
      // These are note 15's lines; its header is inserted after the statement block, through
      // CompanyCreationTest.insert, with the date bound as a parameter.
      st.executeUpdate("INSERT INTO VENALBLIN (ANYO,SERIE,NUMERO,LINEA,ARTICULO,NOMBRE,UNIDADES,PRECIO,DESCUENTO,TIPOIVA) "
        + "VALUES (2026,'A',15,1,'TOR10','TORNILLO 10 MM',100,0.25,0,1)");
      st.executeUpdate("INSERT INTO VENALBLIN (ANYO,SERIE,NUMERO,LINEA,NOMBRE,UNIDADES,PRECIO,DESCUENTO,TIPOIVA) "
        + "VALUES (2026,'A',15,2,'MONTAJE',2,7.5,0,1)");
    }
    // DTOCOM 10 is the 10 % commercial discount checked below, and the E columns give the address
    // that prints as the postcode and town line.
    CompanyCreationTest.insert(year, "INSERT INTO VENALBARANES (ANYO,SERIE,NUMERO,FECHA,CLIENTE,REFERENCIA,"
      + "DTOCOM,DTOESP,DTOPPAG,PORTES,EMBALAJES,MONEDA,ENOMBREF,EDOMICILIO,ECPOSTAL,EPOBLACION) "
      + "VALUES (2026,'A',15,?,7,'OBRA 12',10,0,0,0,0,1,'OBRAS DEL NORTE SL','Calle del Puerto 4','48001','BILBAO')", 20260310);
  }

  @AfterAll
  static void close() throws Exception
  {
    year.close();
    CompanyCreationTest.main.close();
  }

  /**
   * Every job in this class is built on the same context over the shared year.
   */
  private static AppContext2 context()
  {
    return CompanyCreationTest.context(year, false);
  }

  /** The PDF text of a note printed by the pending-print job (menu INF_VENALBPRN): its document is
   * a PrintLineReport on the job's set of printed notes still pending. */
  private static String print(PendingPrintReport job, String series, int number, int copies) throws Exception
  {
    // ANYO, SERIE and NUMERO pick one note, ALBVALOR prints it with amounts, NUMCOPIAS sets the
    // extra copies and FORMATO selects format 9. With 0 copies the COPIA mark never appears, while
    // with 1 copy note 15 comes out as 2 pages.
    DataRow params= new DataRow("ANYO", "SERIE", "NUMERO", "ALBVALOR", "NUMCOPIAS", "FORMATO");
    params.set("ANYO", 2026);
    params.set("SERIE", series);
    params.set("NUMERO", number);
    params.set("ALBVALOR", Boolean.TRUE);
    params.set("NUMCOPIAS", copies);
    params.set("FORMATO", 9);
    JobRunner runner= new JobRunner(job, params);
    // Here the job's own document creates the sheet and renders the rows; the runner supplies only
    // the page area and the page collection.
    ReportTemplate document= job.createDocument();
    ReportSection2 sheet= document.createSheet(runner.getPageArea(), year, params);
    List<ReportPage[]> pages= runner.collectPages(sheet, document.render(sheet.getBounds(), year, params));
    File file= File.createTempFile("albaran", ".pdf");
    // The pages' text is joined with newlines, and the "N pages" prefix lets a test check the page
    // count with startsWith.
    String text= String.join("\n", CompanyCreationTest.pdfPages(runner, pages, file)) + "\n";
    file.delete();
    return pages.size() + " pages\n" + text;
  }

  @Test
  void clientWithVatAndSurchargeGetsTheCompanyRatesOnTheBase() throws Exception
  {
    String text= print(new PendingPrintReport(context(), new ManagementParams(year), false), "A", 16, 0);
    // 4 x 25 = 100,00 at the company's first VAT type (the note's series gives no rate): 21 % is
    // 21,00, and the client's equivalence surcharge of 5,2 % is 5,20, so 126,20 in all.
    assertTrue(text.contains("21 21,00 5,20 5,2 100,00") && text.contains("126,20  €"), text);
    assertFalse(text.contains("COPIA"), text);
  }

  @Test
  void theLastPageOfASheetFormatShowsTheTotalAndSignatureCaptions() throws Exception
  {
    String text= print(new PendingPrintReport(context(), new ManagementParams(year), false), "A", 16, 0);
    assertTrue(text.contains("Total albarán") && text.contains("Recibí"), text);
  }

  @Test
  void valuedNotePrintsTheClientTheLinesTheDiscountedTotalAndTheCopy() throws Exception
  {
    PendingPrintReport job= new PendingPrintReport(context(), new ManagementParams(year), false);
    String text= print(job, "A", 15, 1);
    // Two pages: the note itself and its single copy.
    assertTrue(text.startsWith("2 pages"), text);
    assertTrue(text.contains("OBRAS DEL NORTE SL") && text.contains("48001  BILBAO"), text);
    assertTrue(text.contains("Cliente: 7") && text.contains("2026-A.15") && text.contains("10/03/2026")
      && text.contains("1  /  1"), text);
    assertTrue(text.contains("TORNILLO 10 MM") && text.contains("MONTAJE"), text);
    // 100 x 0,25 + 2 x 7,50 = 40,00; the commercial discount of 10 % takes 4,00 and leaves 36,00.
    assertTrue(text.contains("40,00 Suma:") && text.contains("-4,00 Descuento comercial  10 %:")
      && text.contains("36,00  €"), text);
    // The copy repeats the note with its mark; the note is not invoiced, so it stays pending.
    assertTrue(text.lastIndexOf("COPIA") > text.indexOf("36,00"), text);
    // pendingParams holds one key of year, series and number: the note that was printed.
    assertEquals("[[2026, A, 15]]", String.valueOf(job.pendingParams()));
  }

  @Test
  void aNoteTypedInItsWindowForACustomerOfTheCardPrintsTheCustomersDiscount() throws Exception
  {
    // The card and the window below need the application's procedures registered.
    ProcedureRegistry2.registerProcedures();
    // The discount is set on customer type 1, and customer 9's note below is expected to carry it.
    CompanyCreationTest.execute(year, "UPDATE CLIENTEST SET DTOCOM=5 WHERE CODIGO=1");
    BaseForm card= new OrderLinesForm(CustomerCardTest.context(year), new ManagementParams(year)).linesTable;
    // The same steps as DesktopStartTest.saved, but called directly instead of through the event
    // thread.
    card.newRecord();
    card.getRow().set("CODIGO", 9);
    card.getRow().set("NOMBREF", "LUIS GIL");
    card.save();
    SalesDeliveryNotesWindow window= (SalesDeliveryNotesWindow) new ReleaseMenuCatalog().create("FRM_VENALBARANES",
      CustomerCardTest.context(year), new ManagementParams(year));
    // The header is saved before the line is added, and the note number it was given is read back
    // from header.number for the print.
    window.header.newRecord();
    window.header.year.setObject(2026);
    window.header.series.setObject("V");
    window.header.customer.setObject(9);
    window.header.paymentForm.setObject(1);
    window.header.save();
    window.lines.newRecord();
    window.lines.description.setObject("PORTES");
    window.lines.unitsField.setObject(new java.math.BigDecimal("2"));
    window.lines.price.setObject(new java.math.BigDecimal("50"));
    window.lines.save();
    String text= print(new PendingPrintReport(context(), new ManagementParams(year), false), "V", (Integer) window.header.number.getObject(), 0);
    // 2 x 50 less the 5 % of its customer's type, with 21 % VAT.
    assertTrue(text.contains("Cliente: 9") && text.contains("-5,00 Descuento comercial  5 %:") && text.contains("114,95"), text);
  }
}
