/*
 * Checks that loading an article into the web articles window also loads its stored photo, and
 * clears the photo when the article has none. The test builds a fresh database with the tables the
 * window reads and stores one PNG photo for article A1 only. It then opens the window through a
 * proxy context that hands out the same connection. It loads A1 and then A2 into the article panel
 * and compares the photo field each time.
 */
package app.sales;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

import bd4.jdbc.LDriver;

/** The web articles' window (FRM_ARTICULOSWEB) shows, beside the article read, its photo (ARTFOTOS). */
class ArticleWindowTest {

    @Test
    void thePhotoFollowsTheArticleRead() throws Exception {
	// Set before either driver is loaded, so the UIART database and its wal folder sit under the
	// test data folder.
	System.setProperty("security.data", TestServer.DATA);
	new File(TestServer.DATA, "UIART/wal").mkdirs();
	new LDriver();
	Class.forName("bd4.jdbc.XDriver");
	try (Connection db = DriverManager.getConnection("jdbc:bd4://UIART", "DBA", "SQL"); Statement s = db.createStatement()) {
	    s.executeUpdate("CREATE TABLE ARTICULOS (CODIGO CHAR(20) NOT NULL,NOMBRE CHAR(40),WDESCRIP LONG CHAR,WKEYWORDS LONG CHAR,"
		    + "WDETALLES LONG CHAR,WOBSCLI LONG CHAR,WSTOCK BIT,PRIMARY KEY (CODIGO))");
	    s.executeUpdate("CREATE TABLE ARTFOTOS (ARTICULO CHAR(20) NOT NULL,FOTO LONG BINARY,PRIMARY KEY (ARTICULO))");
	    s.executeUpdate("CREATE TABLE TIPOSCLI (CODIGO CHAR(10) NOT NULL,NOMBRE CHAR(40),PRIMARY KEY (CODIGO))");
	    s.executeUpdate("CREATE TABLE WARTCLITIPOS (ARTICULO CHAR(20) NOT NULL,TIPO CHAR(10) NOT NULL,PRIMARY KEY (ARTICULO,TIPO))");
	    s.executeUpdate("CREATE TABLE DOCARTICULOS (CODIGO CHAR(20) NOT NULL,FILE INTEGER NOT NULL,NOMBRE CHAR(40),FECHA DATE,PRIMARY KEY (CODIGO,FILE))");
	    s.executeUpdate("INSERT INTO ARTICULOS (CODIGO,NOMBRE) VALUES ('A1','Lápiz')");
	    s.executeUpdate("INSERT INTO ARTICULOS (CODIGO,NOMBRE) VALUES ('A2','Goma')");
	    // A blank 4 by 3 PNG whose bytes are the expected photo of A1; A2 gets no ARTFOTOS row.
	    ByteArrayOutputStream png = new ByteArrayOutputStream();
	    ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", png);
	    try (PreparedStatement ps = db.prepareStatement("INSERT INTO ARTFOTOS (ARTICULO,FOTO) VALUES (?,?)")) {
		ps.setObject(1, "A1");
		ps.setObject(2, png.toByteArray());
		ps.executeUpdate();
	    }
	    // getConnection returns the test's connection, handleError turns any reported error into a
	    // test failure, and every other context method returns null.
	    AppContext2 context = (AppContext2) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { AppContext2.class },
		    (p, m, args) -> switch (m.getName()) {
		    case "getConnection" -> db;
		    case "handleError" -> throw new AssertionError((Throwable) args[0]);
		    default -> null;
		    });
	    ArticleFrame frame = (ArticleFrame) new DebugMenuCatalog().create("FRM_ARTICULOSWEB", context);
	    // The forms must be prepared before the panel can load an article.
	    frame.prepareForms();
	    frame.articlePanel.load("A1");
	    assertEquals("Lápiz", frame.articlePanel.getRow().getValue("NOMBRE"));
	    assertArrayEquals(png.toByteArray(), (byte[]) frame.photo.image.getObject());
	    frame.articlePanel.load("A2");
	    // A2 has no photo row, so the field is emptied rather than keeping A1's bytes.
	    assertNull(frame.photo.image.getObject());
	}
    }
}
