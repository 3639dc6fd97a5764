package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.sql.Connection;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.Test;

import lib.util.XDate;

/** The contracts' invoicing preview (INF_CONTRATOSFACTURAR): CONTRATOS_FACTURAR in preview mode lists
 * the contract with its lines due and the total, and makes no delivery note. */
class ContractInvoicePreviewTest
{
  @Test
  void previewListsTheLinesDueAndLeavesTheContractUnbilled() throws Exception
  {
    Connection year= CompanyCreationTest.year("GESTCTOPREV");
    ProcedureRegistry2.registerProcedures();
    try (Statement st= year.createStatement()) {
      st.executeUpdate("INSERT INTO IVASREP (CODIGO,NOMBRE,IVAPOR1) VALUES ('Z9','GENERAL',21)");
      st.executeUpdate("UPDATE VENSERIES SET IVASERIE='Z9' WHERE CODIGO='V'");
      st.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF) VALUES ('C',7,'OBRAS DEL NORTE SL')");
      st.executeUpdate("INSERT INTO CLIENTES (CODIGO,TIPO,MONEDA) VALUES (7,'C',1)");
      st.executeUpdate("INSERT INTO REPRESENTANTES (CODIGO,TIPO,JEFEZONA) VALUES (3,'R',3)");
      st.executeUpdate("UPDATE FORMASPAGO SET NOMBRE='CONTADO' WHERE CODIGO=1");
      st.executeUpdate("INSERT INTO ARTICULOS (CODIGO,NOMBRE) VALUES ('MANT','MANTENIMIENTO')");
      st.executeUpdate("INSERT INTO CONTRATOS (CODIGO,CLIENTE,CFACTURAR,REPRESENTANTE,VENSERIE,FORMAPAGO,DTOCOM,DTOESP,DTOPPAG,PERIODO,"
        + "ANTICIPADO,FECHAINI,FINALIZADO,NOFACTURAR) VALUES (1,7,7,3,'V',1,0,0,0,1,FALSE,'2026-03-01',FALSE,FALSE)");
      st.executeUpdate("INSERT INTO CTOSLIN (CONTRATO,LINEA,ARTICULO,NOMBRE,UNIDADES,PRECIO,ANUAL,DESCUENTO,FECHAINI)"
        + " VALUES (1,1,'MANT','Mantenimiento mensual',1,100,FALSE,0,'2026-03-01')");
    }
    year.commit();
    ReportJob job= (ReportJob) new ReleaseMenuCatalog().create("INF_CONTRATOSFACTURAR", CompanyCreationTest.context(year, false),
      new ManagementParams(year));
    // The dates typed in the report's window (ContractPreviewFrame).
    DataRow params= job.frame.getParams();
    params.set("FECHA", new XDate(20260331));
    params.set("FECHADOC", new XDate(20260331));
    JobRunner runner= new JobRunner(job, params);
    List<ReportPage[]> pages= runner.collectPages(null, job.createPrintable(runner.getPageArea(), year, params));
    File file= File.createTempFile("previo", ".pdf");
    String text= CompanyCreationTest.pdfPages(runner, pages, file).get(0);
    file.delete();
    // March is due by the 31st: one month of the line, 100,00 in all.
    assertTrue(text.contains("OBRAS DEL NORTE SL") && text.contains("MANT") && text.contains("Total facturación:€100,00"), text);
    // The preview bills nothing: no delivery note, and the line is still billed up to no date.
    assertEquals(List.of(), CompanyCreationTest.rows(year, "SELECT NUMERO FROM VENALBARANES"));
    assertEquals(List.of("1,null"), CompanyCreationTest.rows(year, "SELECT LINEA,H.FACHASTA FROM CTOSLIN,CONTRATOS_FACHASTA (CONTRATO,LINEA) H"));
    year.close();
    CompanyCreationTest.main.close();
  }
}
