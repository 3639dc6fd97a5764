/*
 * Creates an embedded database in a temporary directory, holding two series of one article, one
 * with stock and one without. Each test binds an ArticleSearch field to a line form whose context
 * supplies that connection. The sale binding rejects a series that does not exist and one without
 * stock. The purchase binding accepts an unknown series.
 */
package app.sales;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import bd4.jdbc.LDriver;
import lib.util.ValueHolder;

/**
 * The series field of a document line on an embedded database: a sale takes only a series that the
 * article has, and, when only available stock is sold, one with stock in the line's warehouse; a
 * purchase may bring a new series.
 */
class SeriesFieldTest {
    /**
     * Shared by both tests and closed once after them.
     */
    private static Connection db;

    @BeforeAll
    static void openDatabase() throws Exception {
	File data = Files.createTempDirectory("bd4series").toFile();
	// The data directory is set as a system property, and its wal subfolder is created, before the
	// drivers load and the first connection opens.
	System.setProperty("security.data", data.getPath());
	new File(data, "SERTEST/wal").mkdirs();
	new LDriver();
	Class.forName("bd4.jdbc.XDriver");
	db = DriverManager.getConnection("jdbc:bd4://SERTEST", "DBA", "SQL");
	try (Statement s = db.createStatement()) {
	    s.executeUpdate("CREATE TABLE ARTSERIES (ARTICULO CHAR(15) NOT NULL,SERIE CHAR(20) NOT NULL,PCOSTE DECIMAL(4),"
		    + "PVENTA DECIMAL(4),PRIMARY KEY (ARTICULO,SERIE))");
	    s.executeUpdate("CREATE TABLE ARTSERALM (ARTICULO CHAR(15) NOT NULL,SERIE CHAR(20) NOT NULL,ALMACEN INTEGER NOT NULL,"
		    + "STOCKUNI DECIMAL(3) NOT NULL,STOCKCAJ INTEGER NOT NULL,PRIMARY KEY (ARTICULO,SERIE,ALMACEN))");
	    s.executeUpdate("INSERT INTO ARTSERIES (ARTICULO,SERIE) VALUES ('TORNILLO','L1')");
	    s.executeUpdate("INSERT INTO ARTSERIES (ARTICULO,SERIE) VALUES ('TORNILLO','L2')");
	    // L1 holds 5 units in warehouse 1 and L2 holds 0, so L2 exists but has no stock.
	    s.executeUpdate("INSERT INTO ARTSERALM (ARTICULO,SERIE,ALMACEN,STOCKUNI,STOCKCAJ) VALUES ('TORNILLO','L1',1,5,0)");
	    s.executeUpdate("INSERT INTO ARTSERALM (ARTICULO,SERIE,ALMACEN,STOCKUNI,STOCKCAJ) VALUES ('TORNILLO','L2',1,0,0)");
	}
    }

    @AfterAll
    static void close() throws Exception {
	db.close();
    }

    private static FormBase lineForm() {
	// A dynamic proxy acts as the context: getConnection returns the shared database and every
	// other method returns null.
	AppContext2 context = (AppContext2) Proxy.newProxyInstance(SeriesFieldTest.class.getClassLoader(),
		new Class<?>[] { AppContext2.class }, (p, m, args) -> m.getName().equals("getConnection") ? db : null);
	return new FormBase(context, "VENALBLIN", "Líneas");
    }

    @Test
    void saleTakesOnlyAnExistingSeriesWithStock() {
	ArticleSearch series = new ArticleSearch();
	series.bind(lineForm(), new ValueHolder("TORNILLO"), new ValueHolder("N"), new ValueHolder(Boolean.TRUE),
		new ValueHolder(1), false, null, null, null);
	// Each value is set and then validated. L9 has no ARTSERIES row, L2 has a row but zero units,
	// and L1 has both.
	series.setValue("L9");
	assertEquals("La serie L9 no existe.", assertThrows(ValidationException.class, series::validateValue).getMessage());
	series.setValue("L2");
	assertEquals("La serie L2 no tiene stock.", assertThrows(ValidationException.class, series::validateValue).getMessage());
	series.setValue("L1");
	assertDoesNotThrow(series::validateValue);
    }

    @Test
    void purchaseMayBringANewSeries() {
	ArticleSearch series = new ArticleSearch();
	series.bindPurchases(lineForm(), new ValueHolder("TORNILLO"), new ValueHolder("N"), new ValueHolder(1), true, true, null);
	// The same unknown series L9 that the sale rejected passes under the purchase binding.
	series.setValue("L9");
	assertDoesNotThrow(series::validateValue);
    }
}
