package app.sales;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

/** The SII sending window: its first Aceptar lists the issued VAT records still to send, of the
 * series given or of every series; Cancelar then goes back to the series. */
class SiiSendFrameTest {

    @Test
    void firstAcceptListsThePendingRecordsOfTheSeries() throws Exception {
	try (Connection year = CompanyCreationTest.year("GESTSIIENV"); Statement st = year.createStatement()) {
	    st.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF) VALUES ('C',71,'CLIENTE UNO')");
	    st.executeUpdate("INSERT INTO IVAREP (ANYO,SERIE,NUMERO,CONTIP,CONCOD,TRIBPDTENV) VALUES (2026,'A',1,'C',71,TRUE)");
	    st.executeUpdate("INSERT INTO IVAREP (ANYO,SERIE,NUMERO,CONTIP,CONCOD,TRIBPDTENV) VALUES (2026,'A',2,'C',71,FALSE)");
	    st.executeUpdate("INSERT INTO IVAREP (ANYO,SERIE,NUMERO,CONTIP,CONCOD,TRIBPDTENV) VALUES (2026,'B',1,'C',71,TRUE)");
	    SiiSendFrame frame = new SiiSendFrame(CompanyCreationTest.context(year, false), new AccountingParams(year));
	    BaseDialog page = frame.dialog;

	    page.getParams().set("IVASREP", "A");
	    page.accept();
	    assertEquals(1, frame.repTable.getRowCount());
	    assertEquals(1, frame.repTable.getRow(0).getValue("NUMERO"));

	    assertFalse(page.confirm());
	    page.getParams().set("IVASREP", null);
	    page.accept();
	    assertEquals(2, frame.repTable.getRowCount());
	}
    }
}
