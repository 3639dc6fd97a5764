package app.sales;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.sql.Connection;
import java.sql.Statement;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import bd4.jdbc.XDriver;

/** The print of one sales invoice as the program joins it (InvoiceReport3's InvoicePrinter over
 * INF_VENFACPRN, with the client's FORVENFAC format) on a company year, read back from the PDF:
 * the client's address, the lines of its delivery note (which comes from no order), the VAT and
 * the total. */
class InvoicePrintTest
{
  private static Connection year;

  @BeforeAll
  static void companyYear() throws Exception
  {
    // As ProcedureRegistry2 registers it.
    XDriver.addProcedure("INF_VENFACPRN", InvoicePrintQuery.class);
    year= CompanyCreationTest.year("GESTFACPRN");
    try (Statement st= year.createStatement()) {
      st.executeUpdate("INSERT INTO VENSEGUROS (CODIGO,NOMBRE) VALUES (1,'SIN SEGURO')");
      st.executeUpdate("INSERT INTO FORMASPAGO (CODIGO,NOMBRE) VALUES (9,'CONTADO')");
      st.executeUpdate("UPDATE MEMBRETES SET MEMBRETN='FERRETERIA EJEMPLO' WHERE CODIGO=1");
      st.executeUpdate("INSERT INTO FORVENFAC (CODIGO,NOMBRE,FACTURA,FECHA,PAGINA,CLIENTE,ARTICULO,CONCEPTO,UNIDADES,PRECIO,"
        + "IMPORTE,SUMAYSIGUE,SUMA,BASE,IVAPOR,IVAIMP,RECPOR,RECIMP,TOTALF,XARTICULO,XUNIDADES,XPRECIO,ORDENALB,FFECHA,"
        + "COMADECIMAL,FONTOBSERV,PAGMARSUP,PAGMARIZQ,PAGMARINF,PAGMARDER,MEMBRETE,RESMEMBRETE) VALUES (9,'FACTURA',"
        + "'Factura','Fecha','Página','Cliente','Artículo','Concepto','Unidades','Precio','Importe','Suma y sigue','Suma',"
        + "'Base','IVA','Cuota','R.E.','Recargo','Total factura',TRUE,TRUE,TRUE,'N','dd/MM/yyyy',TRUE,'Serif-9',10,10,10,10,1,1)");
      st.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF,DOMICILIO,CPOSTAL,POBLACION) "
        + "VALUES ('C',7,'OBRAS DEL NORTE SL','Calle del Puerto 4','48001','BILBAO')");
      st.executeUpdate("INSERT INTO CLIENTES (CODIGO,TIPO,MONEDA,FORVENFAC,FARTDESGL,NCOPIASF,SEGUROCOD) VALUES (7,'C',1,9,TRUE,0,1)");
      st.executeUpdate("INSERT INTO ARTICULOS (CODIGO,NOMBRE,FAMILIA,MEDIDA) VALUES ('TOR10','TORNILLO 10 MM','F1','UD')");
      st.executeUpdate("INSERT INTO ARTICULOS (CODIGO,NOMBRE,FAMILIA,MEDIDA) VALUES ('MON','MONTAJE','F1','H')");
      st.executeUpdate("INSERT INTO VENFACTURAS (ANYO,SERIE,NUMERO,IMPRIMIR,CLIENTE,FECHA,DTOCOM,DTOESP,DTOPPAG,PGASFIN,PORTES,"
        + "EMBALAJES,BRUTOX,BRUTO1,BRUTO2,BRUTO3,BRUTO4,BRUTO5) VALUES (2026,'V',20,TRUE,7,'2026-03-31',0,0,0,0,0,0,0,40,0,0,0,0)");
      st.executeUpdate("INSERT INTO IVAREP (ANYO,SERIE,NUMERO,FORMAPAGO,IVABIM1,IVAPOR1,IVAIMP1,RECPOR1,RECIMP1,IVABIM2,IVABIM3,"
        + "IVABIM4,IVABIM5,BASEEX,GASTOSF,SUPLIDOS,BASERET,PORRET,IMPRET,CAMBIO) VALUES (2026,'V',20,9,40,21,8.4,0,0,0,0,0,0,0,0,0,0,0,0,1)");
      st.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF) VALUES ('R',3,'ANA RUIZ')");
      st.executeUpdate("INSERT INTO REPRESENTANTES (TIPO,CODIGO,COMISION) VALUES ('R',3,0)");
      st.executeUpdate("INSERT INTO PROYECTOS (CODIGO,NOMBRE) VALUES (1,'GENERAL')");
      st.executeUpdate("INSERT INTO VENALBARANES (ANYO,SERIE,NUMERO,FECHA,CLIENTE,REPRESENTANTE,PROYECTO,FACANYO,FACSERIE,FACNUMERO) "
        + "VALUES (2026,'V',15,'2026-03-10',7,3,1,2026,'V',20)");
      st.executeUpdate("INSERT INTO VENALBLIN (ANYO,SERIE,NUMERO,LINEA,ARTICULO,NOMBRE,UNIDADES,PRECIO,DESCUENTO,TIPOIVA) "
        + "VALUES (2026,'V',15,1,'TOR10','TORNILLO 10 MM',100,0.25,0,1)");
      st.executeUpdate("INSERT INTO VENALBLIN (ANYO,SERIE,NUMERO,LINEA,ARTICULO,NOMBRE,UNIDADES,PRECIO,DESCUENTO,TIPOIVA) "
        + "VALUES (2026,'V',15,2,'MON','MONTAJE',2,7.5,0,1)");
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
    return CompanyCreationTest.context(year, false);
  }

  /** The PDF text of an invoice printed as InvoiceReport3 joins it: its InvoicePrinter calls
   * INF_VENFACPRN with the year, series, number, copies and format. */
  private static String print(int number) throws Exception
  {
    ManagementParams options= new ManagementParams(year);
    Set printed= new TreeSet();
    ReportJob job= new ReportJob(context(), "Ventas - Impresión de facturas") {
      @Override
      public ReportTemplate createDocument() { return new InvoiceReport3(options, printed); }
    };
    DataRow params= new DataRow("ANYO", "SERIE", "NUMERO", "NUMCOPIAS", "FORMATO");
    params.set("ANYO", 2026);
    params.set("SERIE", "V");
    params.set("NUMERO", number);
    params.set("NUMCOPIAS", 0);
    return document(job, year, params);
  }

  /** The page count and the PDF text of the first page of the document of an invoice print job, for the values given. */
  static String document(ReportJob job, Connection year, DataRow params) throws Exception
  {
    JobRunner runner= new JobRunner(job, params);
    ReportTemplate document= job.createDocument();
    ReportSection2 sheet= document.createSheet(runner.getPageArea(), year, params);
    List<ReportPage[]> pages= runner.collectPages(sheet, document.render(sheet.getBounds(), year, params));
    File file= File.createTempFile("factura", ".pdf");
    String text= CompanyCreationTest.pdfPages(runner, pages, file).get(0);
    file.delete();
    return pages.size() + " pages\n" + text;
  }

  @Test
  void invoicePrintsTheClientTheNoteLinesTheVatAndTheTotal() throws Exception
  {
    String text= print(20);
    assertTrue(text.startsWith("1 pages"), text);
    assertTrue(text.contains("OBRAS DEL NORTE SL") && text.contains("48001  BILBAO") && text.contains("Cód: 7"), text);
    assertTrue(text.contains("31/03/2026 2026-V.20 1  /  1"), text);
    // The lines of the invoiced delivery note: 100 x 0,25 and 2 x 7,50, 40,00 in all.
    assertTrue(text.contains("0,25 25,00 TOR10 100 TORNILLO 10 MM") && text.contains("7,5 15,00 MON 2 MONTAJE")
      && text.contains("40,00 Suma:"), text);
    // 21 % of VAT on the base of 40,00 is 8,40, and 48,40 in all.
    assertTrue(text.contains("21 8,40 40,00") && text.contains("48,40  €"), text);
    // The company has no tax number yet, so the invoice prints as a draft.
    assertTrue(text.contains("BORRADOR"), text);
  }

  @Test
  void invoiceInAnotherCurrencyPrints() throws Exception
  {
    try (Statement st= year.createStatement()) {
      st.executeUpdate("INSERT INTO VENFACTURAS (ANYO,SERIE,NUMERO,IMPRIMIR,CLIENTE,FECHA,DTOCOM,DTOESP,DTOPPAG,PGASFIN,PORTES,"
        + "EMBALAJES,BRUTOX,BRUTO1,BRUTO2,BRUTO3,BRUTO4,BRUTO5) VALUES (2026,'V',22,TRUE,7,'2026-03-31',0,0,0,0,0,0,0,40,0,0,0,0)");
      st.executeUpdate("INSERT INTO IVAREP (ANYO,SERIE,NUMERO,FORMAPAGO,IVABIM1,IVAPOR1,IVAIMP1,RECPOR1,RECIMP1,IVABIM2,IVABIM3,"
        + "IVABIM4,IVABIM5,BASEEX,GASTOSF,SUPLIDOS,BASERET,PORRET,IMPRET,CAMBIO) VALUES (2026,'V',22,9,40,21,8.4,0,0,0,0,0,0,0,0,0,0,0,0,2)");
    }
    // Its amounts print as stored; its total at rate 2 (96,80) goes to the QR code.
    String text= print(22);
    assertTrue(text.contains("2026-V.22") && text.contains("21 8,40 40,00") && text.contains("48,40  €"), text);
  }

  @Test
  void invoiceWithoutFormatForItsClientOrSeriesIsRefused() throws Exception
  {
    try (Statement st= year.createStatement()) {
      // A new year's series V names invoice format 1: this one names none.
      st.executeUpdate("UPDATE IVASREP SET FORMATO=NULL WHERE CODIGO='V'");
      st.executeUpdate("INSERT INTO CLIENTES (CODIGO,TIPO,MONEDA,SEGUROCOD) VALUES (8,'C',1,1)");
      st.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF) VALUES ('C',8,'TALLERES SUR SA')");
      st.executeUpdate("INSERT INTO VENFACTURAS (ANYO,SERIE,NUMERO,IMPRIMIR,CLIENTE,DTOCOM,DTOESP,DTOPPAG,BRUTOX,BRUTO1,BRUTO2,"
        + "BRUTO3,BRUTO4,BRUTO5) VALUES (2026,'V',21,TRUE,8,0,0,0,0,0,0,0,0,0)");
      st.executeUpdate("INSERT INTO IVAREP (ANYO,SERIE,NUMERO,FORMAPAGO,IVABIM1,IVABIM2,IVABIM3,IVABIM4,IVABIM5,BASEEX,GASTOSF,"
        + "CAMBIO) VALUES (2026,'V',21,9,0,0,0,0,0,0,0,1)");
    }
    Exception e= assertThrows(RuntimeException.class, () -> print(21));
    assertTrue(e.getMessage().contains("No se ha definido el formato de factura para la serie 'V'."), e.getMessage());
  }
}
