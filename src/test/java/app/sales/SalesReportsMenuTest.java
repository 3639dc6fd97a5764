/*
 * Opens one company year for the whole class, then creates each listed report through the release
 * menu catalog and resets its options. It prints each report with those reset options to a
 * temporary PDF and expects at least one page. The year connection and the shared main connection
 * are closed only after every report has run.
 */
package app.sales;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The sales reports that the menu opens on their own codes (ReleaseMenuCatalog): each prints, with
 * the options its window starts with, on a new year.
 */
class SalesReportsMenuTest
{
  private static Connection year;

  @BeforeAll
  static void companyYear() throws Exception
  {
    DatabaseServer.registerProcedures();
    year= CompanyCreationTest.year("GESTINFVEN");
  }

  @AfterAll
  static void close() throws Exception
  {
    year.close();
    CompanyCreationTest.main.close();
  }

  @Test
  void eachReportPrintsWithTheOptionsOfItsWindow() throws Exception
  {
    File pdf= Files.createTempFile("informe", ".pdf").toFile();
    for (String code : new String[] { "INF_REPVENARTICULOS", "INF_VENTASMENSUALESCLIENTE", "INF_VENPEDPENDIENTES", "INF_VENPEDLISTADO",
        "INF_VENPEDDESFASE", "INF_VENPEDRESUMEN", "INF_PRESUPDESVIACIONES", "INF_RECIBOSLISTADO" }) {
      ReportJob report= (ReportJob) new ReleaseMenuCatalog().create(code, CompanyCreationTest.context(year, true),
        new ManagementParams(year), new AccountingParams(year));
      DataRow options;
      // A report that has a dialog takes its options from the dialog's session state, and any
      // other report reads them from its frame's parameters.
      if (report.dialog != null) {
        report.dialog.reset();
        options= report.dialog.getSessionState();
      } else {
        report.getFrame().reset();
        options= report.getFrame().getParams();
      }
      assertFalse(CompanyCreationTest.pdfPages(report, options, year, pdf).isEmpty(), code);
    }
  }
}
