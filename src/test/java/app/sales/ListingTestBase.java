package app.sales;

import java.nio.file.Path;
import java.sql.Connection;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.io.TempDir;

/** What the listing tests share: the company year their @BeforeAll opens, its inserts, a context and the PDF read back. */
abstract class ListingTestBase
{
  static Connection year;

  @TempDir
  Path dir;

  static void insert(String sql, int date, Object... more) throws Exception
  {
    CompanyCreationTest.insert(year, sql, date, more);
  }

  @AfterAll
  static void close() throws Exception
  {
    year.close();
    CompanyCreationTest.main.close();
  }

  static AppContext2 context()
  {
    return CompanyCreationTest.context(year, true);
  }

  /** The first page of the report for the values, read back from its PDF. */
  String pdfText(ReportJob report, DataRow params) throws Exception
  {
    return CompanyCreationTest.pdfPages(report, params, year, dir.resolve("informe.pdf").toFile()).get(0);
  }
}
