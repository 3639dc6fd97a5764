package app.sales;

import bd4.jdbc.Procedure;
import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import lib.util.XArray;

/**
 * WEB_DOCUMENTO (documento): el nombre y el contenido de un documento guardado (FILES y su fichero en la
 * carpeta de documentos de la base de datos, donde lo deja DocumentStore), para que la web lo descargue.
 */
public class WebDocument extends Procedure {

	private static final SQLRowType rowType = new SQLRowType();
	static {
		rowType.add("NOMBRE", Types.CHAR);
		rowType.add("DATOS", Types.BINARY);
	}
	private SQLRow row;

	public WebDocument() {
		setRowType(rowType);
	}

	@Override
	public void execute(XArray command) throws SQLException {
		Object code = command.get(0);
		row = null;
		enterUser("WEBUSER");
		try (PreparedStatement ps = prepare("SELECT NAME FROM FILES WHERE CODE=?")) {
			ps.setObject(1, code);
			ResultSet rs = ps.executeQuery();
			if (!rs.next())
				return;
			File folder = new File(AppPaths.baseDir() + "files", AppPaths.databasePathFromUrl(getConnection().getMetaData().getURL()));
			row = newRow();
			row.set("NOMBRE", rs, "NAME");
			row.set("DATOS", Files.readAllBytes(new File(folder, code.toString()).toPath()));
		} catch (IOException e) {
			throw new SQLException(e.getMessage(), e);
		} finally {
			exitUser("WEBUSER");
		}
	}

	@Override
	public SQLRow nextRow() {
		SQLRow ret = row;
		row = null;
		return ret;
	}
}
