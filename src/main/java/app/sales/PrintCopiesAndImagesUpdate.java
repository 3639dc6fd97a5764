/*
 * Migration step run in order on one Statement: it adds NUMCOPIAS to CAJASPV and sets it to 0,
 * redefines CANONES.FACTOR as DECIMAL(3) NOT NULL, then re-encodes the stored images of ARTFOTOS
 * and LOGOTIPOS through ImageCompressor.
 */
package app.sales;

import java.io.ByteArrayInputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import lib.util.ImageCompressor;

public class PrintCopiesAndImagesUpdate extends MigrationStep {

	@Override
	public void migrate() throws SQLException {
		Statement statement = createStatement();
		addPrintCopiesColumn(statement);
		alterFactorColumn(statement);
		reencodeImages(statement, "artículo", "ARTFOTOS", "ARTICULO", "FOTO");
		reencodeImages(statement, "logotipo", "LOGOTIPOS", "CODIGO", "IMAGEN");
		statement.close();
	}

	private void addPrintCopiesColumn(Statement statement) throws SQLException {
		statement.executeUpdate("ALTER TABLE CAJASPV (ADD 17 NUMCOPIAS INTEGER NOT NULL)");
		statement.executeUpdate("COMMENT ON CAJASPV.NUMCOPIAS IS 'Nº de copias al imprimir tickets'");
		// Existing rows start with 0 copies.
		statement.executeUpdate("UPDATE CAJASPV SET NUMCOPIAS=0");
	}

	private void alterFactorColumn(Statement statement) throws SQLException {
		statement.executeUpdate("ALTER TABLE CANONES (ALTER FACTOR DECIMAL(3) NOT NULL)");
	}

	private void reencodeImages(Statement statement, String label, String table, String keyColumn, String imageColumn)
			throws SQLException {
		// Reads key and image for each row in key order and writes the re-encoded bytes back under
		// the same key, reusing one prepared update. An update that matches no row becomes an
		// SQLException and takes the same path: any failure, AssertionError included, is only
		// logged, and the loop goes on with the next row.
		ResultSet rows = statement.executeQuery(
				"SELECT " + keyColumn + "," + imageColumn + " FROM " + table + " WHERE " + imageColumn + "<>NULL ORDER BY " + keyColumn);
		PreparedStatement update = prepareStatement("UPDATE " + table + " SET " + imageColumn + "=? WHERE " + keyColumn + "=?");
		while (rows.next()) {
			String key = rows.getString(keyColumn);
			System.out.println("Ajustando imagen de " + label + ": " + key);
			try {
				update.setObject(1,
						ImageCompressor.encodeImage(new ByteArrayInputStream(rows.getBytes(imageColumn))));
				update.setObject(2, key);
				if (update.executeUpdate() == 0) {
					throw new SQLException();
				}
			} catch (AssertionError | Exception ex) {
				System.out.println("No se puede leer la imagen del " + label + " " + key + ".");
			}
		}
	}

}
