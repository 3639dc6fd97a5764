package app.sales;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Statement;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import bd4.jdbc.XDriver;

/** The profit by article (INF_ARTBENEFICIOS: ArticleTotalsReport over INF_BENEFICIOS_ARTICULOS) run
 * from the menu catalog on the values of its window, read back from the PDF. */
class ArticleProfitReportTest extends ListingTestBase
{
  @BeforeAll
  static void companyYear() throws Exception
  {
    // As ProcedureRegistry2 registers it.
    XDriver.addProcedure("INF_BENEFICIOS_ARTICULOS", ReportProfitArticles.class);
    year= CompanyCreationTest.year("GESTARTBENEF");
    try (Statement st= year.createStatement()) {
      st.executeUpdate("INSERT INTO FAMILIAS (CODIGO,NOMBRE) VALUES ('F1','TORNILLERIA')");
      st.executeUpdate("INSERT INTO ARTICULOS (CODIGO,NOMBRE,FAMILIA,MEDIDA,COSTEBRUTO,COSTEFIJO) VALUES ('TOR10','TORNILLO 10 MM','F1','UD',0.07,0.01)");
      st.executeUpdate("INSERT INTO ARTICULOS (CODIGO,NOMBRE,FAMILIA,MEDIDA) VALUES ('ARA05','ARANDELA 5 MM','F1','UD')");
      // 100 units sold at 0.15 that cost 0.10, and 40 more in April, after the period.
      st.executeUpdate("INSERT INTO VENALBLIN (ANYO,SERIE,NUMERO,LINEA,ARTICULO,TIPOLIN,UNIDADES,PRECIO,DESCUENTO,PCOSTE) VALUES (2026,'A',1,1,'TOR10','A',100,0.15,0,0.10)");
      st.executeUpdate("INSERT INTO VENALBLIN (ANYO,SERIE,NUMERO,LINEA,ARTICULO,TIPOLIN,UNIDADES,PRECIO,DESCUENTO,PCOSTE) VALUES (2026,'A',2,1,'TOR10','A',40,0.15,0,0.10)");
    }
    insert("INSERT INTO VENALBARANES (ANYO,SERIE,NUMERO,CLIENTE,FECHA) VALUES (2026,'A',1,43,?)", 20260302);
    insert("INSERT INTO VENALBARANES (ANYO,SERIE,NUMERO,CLIENTE,FECHA) VALUES (2026,'A',2,43,?)", 20260402);
  }

  @Test
  void profitOfTheArticlesSoldInThePeriodByFamily() throws Exception
  {
    ReportJob report= (ReportJob) new ReleaseMenuCatalog().create("INF_ARTBENEFICIOS", context(), new ManagementParams(year));
    DataRow params= report.getFrame().getParams();
    params.set("FECHAFIN", new lib.util.XDate(20260331));
    params.set("DETALLFAM", Boolean.TRUE);
    String text= pdfText(report, params);
    assertTrue(text.contains("Familia:  F1  :  TORNILLERIA") && text.contains("TOR10") && !text.contains("ARANDELA"), text);
    // Units, current cost, cost, sales, profit and its percent over cost.
    assertTrue(text.contains(" 100 ") && text.contains("8,00") && text.contains("10,00") && text.contains("15,00")
      && text.contains("5,00") && text.contains("50,00"), text);
    assertTrue(text.contains("Total familia  F1:") && !text.contains("140,00"), text);
  }
}
