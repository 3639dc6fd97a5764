package app.sales;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Locale;

import lib.util.XArray;

/**
 * WEB_SELECT (texto): la búsqueda de la tienda, los artículos de la web (los que WARTICULOS pone en
 * alguna categoría) cuyo código o nombre contienen el texto, sin distinguir mayúsculas.
 */
public class WebSelect extends WebCategory {

	@Override
	public void execute(XArray command) throws SQLException {
		rows.clear();
		String text = ((String) command.get(0)).trim().toUpperCase(Locale.ROOT);
		enterUser("WEBUSER");
		try {
			if (articlesStmt == null)
				articlesStmt = prepare("SELECT ARTICULO,A.NOMBRE,A.WDESCRIP FROM WARTICULOS,ARTICULOS A"
						+ " WHERE ARTICULO=A.CODIGO ORDER BY ARTICULO");
			ResultSet rs = articlesStmt.executeQuery();
			String last = null;
			while (rs.next()) {
				String nombre = rs.getString("A.NOMBRE");
				if (rs.getString("ARTICULO").equals(last))
					continue; // el artículo de varias categorías sale una vez
				last = rs.getString("ARTICULO");
				if (!last.toUpperCase(Locale.ROOT).contains(text)
						&& (nombre == null || !nombre.toUpperCase(Locale.ROOT).contains(text)))
					continue;
				addArticle(rs);
			}
		} finally {
			exitUser("WEBUSER");
		}
	}
}
