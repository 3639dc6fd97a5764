package app.sales;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;

import java.io.File;
import java.sql.Connection;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The print of a job from its window (INF_TRABAJOSPRN: JobPrintDefinition over the INF_TRABAJOSPRN procedure),
 * read back from the PDF. */
class JobPrintTest
{
  private static Connection year;

  @BeforeAll
  static void companyYear() throws Exception
  {
    DatabaseServer.registerProcedures();
    year= CompanyCreationTest.year("GESTTRABPRN");
    try (Statement st= year.createStatement()) {
      st.executeUpdate("INSERT INTO TRABAJOS (ANYO,DEPARTAMENTO,NUMERO,FECHA,CLIENTE,REFERENCIA,DESCRIP) "
        + "VALUES (2026,'TA',4,'2026-03-09',7,'OBRA 12','CAMBIO DE CALDERA')");
    }
  }

  @AfterAll
  static void close() throws Exception
  {
    year.close();
    CompanyCreationTest.main.close();
  }

  @Test
  void jobPrintsItsNumberTheClientTheDescriptionAndTheSignature() throws Exception
  {
    // The job's constructor builds its options dialog.
    assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
    ReportJob report= (ReportJob) new ReleaseMenuCatalog().create("INF_TRABAJOSPRN", CompanyCreationTest.context(year, false),
      new ManagementParams(year));
    DataRow params= new DataRow("ANYO", "DEPARTAMENTO", "NUMERO", "FORMATO", "NUMCOPIAS");
    params.set("ANYO", 2026);
    params.set("DEPARTAMENTO", "TA");
    params.set("NUMERO", 4);
    params.set("FORMATO", 1);
    params.set("NUMCOPIAS", 1);
    ReportTemplate document= report.createDocument(params);
    JobRunner runner= new JobRunner(report, params, document.getPageSize(), document.getPageMargins());
    List<ReportPage[]> pages= runner.collectPages(document.createSheet(runner.getPageArea(), year, params),
      document.render(runner.getPageArea(), year, params));
    File file= File.createTempFile("trabajo", ".pdf");
    String text= String.join("", CompanyCreationTest.pdfPages(runner, pages, file));
    file.delete();
    assertTrue(text.contains("2026-TA-4") && text.contains("09/03/2026") && text.contains("OBRA 12"), text);
    assertTrue(text.contains("CAMBIO DE CALDERA") && text.contains("Firma del cliente:"), text);
  }
}
