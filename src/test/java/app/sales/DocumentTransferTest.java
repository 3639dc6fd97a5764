/*
 * Creates a company and its year database through CompanyCreationTest and stores two VAT records,
 * of series R and S, each with a document file on disk. It then runs DocumentTransfer over the
 * record list that IvaSoportadoExport builds, with the series filter set to R. The transfer runs
 * in the background, so the test polls isRunning before checking the target folder. That folder
 * must hold only the R record's file, renamed as year-series-number followed by its stored name.
 * security.home points at a temporary folder during the run and is restored afterwards.
 */
package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.EventQueue;
import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.Test;

import bd4.jdbc.EngineConnection;
import bd4.jdbc.XDriver;

/**
 * The export of the documents of the received VAT records: the records that the filter chooses
 * (GET_DOCIVA) have their documents copied into the folder picked, named by record.
 */
class DocumentTransferTest {

    @Test
    void theDocumentsOfTheChosenRecordsAreCopiedNamedByRecord() throws Exception {
	// As ProcedureRegistry2 and WebTableRegistry register them.
	XDriver.addProcedure("GET_DOCIVA", VatDocumentList.class);
	XDriver.addProcedure("WEB_DOCUMENTO", WebDocument.class);
	CompanyCreationTest.mainDatabase("GESTDOCIVA");
	CompanyCreationTest.create(1);
	// The previous value is kept so the finally block can restore it, or clear it when it was
	// unset.
	String home = System.getProperty("security.home");
	File base = Files.createTempDirectory("docsiva").toFile(), target = new File(base, "destino");
	target.mkdirs();
	System.setProperty("security.home", base.getPath());
	try (Connection year = new EngineConnection("jdbc:bd4://GESTDOCIVA_2026_1", "DBA", "SQL")) {
	    try (Statement st = year.createStatement()) {
		st.executeUpdate("INSERT INTO IVASOP (ANYO,SERIE,NUMERO,FECHAREG,CONTIP) VALUES (2026,'R',1,'2026-03-02','P')");
		st.executeUpdate("INSERT INTO IVASOP (ANYO,SERIE,NUMERO,FECHAREG,CONTIP) VALUES (2026,'S',2,'2026-03-05','P')");
		st.executeUpdate("INSERT INTO DOCIVASOP (ANYO,SERIE,NUMERO,FILE,NOMBRE) VALUES (2026,'R',1,1,'factura.pdf')");
		st.executeUpdate("INSERT INTO DOCIVASOP (ANYO,SERIE,NUMERO,FILE,NOMBRE) VALUES (2026,'S',2,2,'otra.pdf')");
		st.executeUpdate("INSERT INTO FILES (CODE,NAME) VALUES (1,'factura.pdf')");
	    }
	    year.commit();
	    // The documents are written where AppPaths places them for this database: the files folder
	    // under the base directory, then the database path taken from its URL. Each file is named
	    // by its FILE code, 1 and 2.
	    File documents = new File(AppPaths.baseDir() + "files", AppPaths.databasePathFromUrl(year.getMetaData().getURL()));
	    documents.mkdirs();
	    Files.writeString(new File(documents, "1").toPath(), "R-1");
	    Files.writeString(new File(documents, "2").toPath(), "S-2");
	    IvaSoportadoExport export = new IvaSoportadoExport(TreasuryJobsTest.context(year), new AccountingParams(year));
	    DocumentTransfer[] task = new DocumentTransfer[1];
	    // The transfer is built on the event dispatch thread, and element 3 of the record list
	    // holds the series filter.
	    EventQueue.invokeAndWait(() -> {
		// The series filter of the window: R.
		lib.util.XArray records = export.buildRecordList();
		records.set(3, "R");
		task[0] = new DocumentTransfer(export, records, target);
	    });
	    // Waits at most 250 × 20 ms, about five seconds, for the transfer to finish.
	    for (int i = 0; i < 250 && task[0].isRunning(); i++) Thread.sleep(20);
	    assertEquals(List.of("2026-R-1 factura.pdf"), List.of(target.list()));
	    assertEquals("R-1", Files.readString(new File(target, "2026-R-1 factura.pdf").toPath()));
	} finally {
	    if (home == null) System.clearProperty("security.home");
	    else System.setProperty("security.home", home);
	}
	CompanyCreationTest.main.close();
    }
}
