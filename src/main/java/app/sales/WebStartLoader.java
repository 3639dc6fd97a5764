/*
 * Builds the single row a web storefront needs at start: company name, PARWEB settings and logo,
 * visible categories with their client types, and VAT rates. execute runs four loaders in order as
 * WEBUSER and leaves that user in finally, even on failure. It then marks the row pending, and
 * nextRow returns it once and null after that. Statements are prepared on first use and kept until
 * close. The row object is reused, so each execute overwrites the previous values.
 */
package app.sales;

import bd4.jdbc.Procedure;
import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import lib.util.XArray;

public class WebStartLoader extends Procedure {

	private PreparedStatement parwebStmt, ivaStmt;
	private PreparedStatement categoriasStmt, catTiposStmt;
	private boolean pending;
	private final SQLRow row = createRow(rowType);

	private static final SQLRowType rowType = new SQLRowType();
	static {
		rowType.add("EMPRESA", Types.CHAR);
		rowType.add("NOMBRE", Types.CHAR);
		rowType.add("TITULO", Types.CHAR);
		rowType.add("LOGOTIPO", Types.BINARY);
		rowType.add("LOGOALTO", Types.INTEGER);
		rowType.add("LOGOFONDO", Types.INTEGER);
		rowType.add("LOGOCOLOR", Types.INTEGER);
		rowType.add("PEDSERIE", Types.CHAR);
		rowType.add("ABIERTA", Types.BIT);
		rowType.add("SIGNUP", Types.BIT);
		rowType.add("VERPVP", Types.BIT);
		rowType.add("CARRITO", Types.BIT);
		rowType.add("ALMACEN", Types.INTEGER);
		rowType.add("IVANOMBRE", Types.CHAR);
		rowType.add("WEB", Types.CHAR);
		rowType.add("CONTACTO", Types.CHAR);
		rowType.add("CONDICIONES", Types.CHAR);
		rowType.add("COOKIES", Types.CHAR);
		rowType.add("PIE", Types.CHAR);
		rowType.add("TRANSBANC", Types.CHAR); // opcional
		rowType.add("TARJETA", Types.BIT); // opcional
		rowType.add("CATEGORIAS", Types.ARRAY); // xarray(i,n,p,descrip,keywords,detalles,tipos(tipo))
		rowType.add("IVATIPOS", Types.ARRAY); // codigo_1(porcent,requiv),codigo_2(porcent,requiv),...
	}

	@Override
	public void execute(XArray params) throws SQLException {
		enterUser("WEBUSER");
		try {
			loadEmpresa();
			loadParweb();
			loadCategorias();
			loadIva();
			pending = true;
		} finally {
			exitUser("WEBUSER");
		}
	}

	/**
	 * Reads the last path segment of the connection URL. Text before the first '_' names the
	 * database opened as DBA, and the part after the last '_' is the EMPRESAS code; e.g.
	 * "ventas_x_12" opens "ventas" and looks up 12. A segment without '_' makes substring throw.
	 */
	private void loadEmpresa() throws SQLException {
		String url = getConnection().getMetaData().getURL();
		String bdid = url.substring(url.lastIndexOf('/') + 1);
		int ix1 = bdid.indexOf('_');
		int ix2 = bdid.lastIndexOf('_');
		String dbas1 = bdid.substring(0, ix1);
		Integer corp1 = Integer.valueOf(bdid.substring(ix2 + 1));
		try (Connection conn2 = openConnection(dbas1, "DBA")) {
			try (PreparedStatement stmt2 = conn2.prepareStatement("SELECT NOMBRE FROM EMPRESAS WHERE CODIGO=?")) {
				stmt2.setObject(1, corp1);
				ResultSet rs2 = stmt2.executeQuery();
				rs2.next();
				row.set("EMPRESA", rs2, "NOMBRE");
			}
		}
	}

	/**
	 * The join needs the CODIGO=1 row and its logo, because the first result is read directly. The
	 * four TPV columns only feed TARJETA and are not copied into the row.
	 */
	private void loadParweb() throws SQLException {
		if (parwebStmt == null)
			parwebStmt = prepare("SELECT NOMBRE,TITULO,L.IMAGEN,LOGOALTO,LOGOFONDO,LOGOCOLOR,PEDSERIE,ABIERTA,SIGNUP," + //
					"VERPVP,CARRITO,IVANOMBRE,ALMACEN,WEB,CONTACTO,CONDICIONES,COOKIES,PIE,TRANSBANC,TPVURL,TPVFUC,TPVCLAVE,TPVNUM" + //
					" FROM PARWEB,LOGOTIPOS L WHERE CODIGO=1 AND LOGOTIPO=L.CODIGO");
		ResultSet rs = parwebStmt.executeQuery();
		rs.next();
		row.set("NOMBRE", rs);
		row.set("TITULO", rs);
		row.set("LOGOTIPO", rs, "L.IMAGEN");
		row.set("LOGOALTO", rs);
		row.set("LOGOFONDO", rs);
		row.set("LOGOCOLOR", rs);
		row.set("PEDSERIE", rs);
		row.set("ABIERTA", rs);
		row.set("SIGNUP", rs);
		row.set("VERPVP", rs);
		row.set("CARRITO", rs);
		row.set("IVANOMBRE", rs);
		row.set("ALMACEN", rs);
		row.set("WEB", rs);
		row.set("CONTACTO", rs);
		row.set("CONDICIONES", rs);
		row.set("COOKIES", rs);
		row.set("PIE", rs);
		row.set("TRANSBANC", readTransbanc(rs));
		row.set("TARJETA", readTarjeta(rs));
	}

	/**
	 * Trims the value, so null or blank gives null and e.g. "  ab " gives "ab".
	 */
	private String readTransbanc(ResultSet rs) throws SQLException {
		String cc = rs.getString("TRANSBANC");
		if ((cc != null) && !(cc = cc.trim()).isEmpty())
			return cc;
		return null;
	}

	/**
	 * True only when all four TPV settings are non-null.
	 */
	private boolean readTarjeta(ResultSet rs) throws SQLException {
		return (rs.getObject("TPVURL") != null) && //
				(rs.getObject("TPVFUC") != null) && //
				(rs.getObject("TPVCLAVE") != null) && //
				(rs.getObject("TPVNUM") != null);
	}

	/**
	 * Lists non-hidden categories ordered by parent and then line, each as codigo, nombre, padre,
	 * descrip, keywords, detalles and tipos. The list is attached before it is filled, so a
	 * failure midway leaves it partial. Each category runs one extra query through loadTipos.
	 */
	private void loadCategorias() throws SQLException {
		if (categoriasStmt == null)
			categoriasStmt = prepare(
					"SELECT * FROM WCATEGORIAS WHERE NOT OCULTA ORDER BY PADRE,LINEA");
		XArray categorias = new XArray();
		row.set("CATEGORIAS", categorias);
		ResultSet rs = categoriasStmt.executeQuery();
		while (rs.next()) {
			String codigo = rs.getString("CODIGO");
			XArray cat = new XArray(5);
			cat.add(codigo);
			cat.add(rs.getObject("NOMBRE"));
			cat.add(rs.getObject("PADRE"));
			cat.add(rs.getObject("DESCRIP"));
			cat.add(rs.getObject("KEYWORDS"));
			cat.add(rs.getObject("DETALLES"));
			cat.add(loadTipos(codigo));
			categorias.add(cat);
		}
	}

	/**
	 * Returns the TIPO values linked to one category, or an empty XArray when there are none.
	 */
	private XArray loadTipos(String categoria) throws SQLException {
		if (catTiposStmt == null)
			catTiposStmt = prepare("SELECT TIPO FROM WCATCLITIPOS WHERE CATEGORIA=?");
		XArray tipos = new XArray();
		catTiposStmt.setObject(1, categoria);
		ResultSet rs = catTiposStmt.executeQuery();
		while (rs.next())
			tipos.add(rs.getObject("TIPO"));
		return tipos;
	}

	/**
	 * Adds one porcent/requiv pair per row in CODIGO order without storing the code itself, so
	 * position i matches code i+1 only when the codes run from 1 without gaps.
	 */
	private void loadIva() throws SQLException {
		if (ivaStmt == null)
			ivaStmt = prepare("SELECT CODIGO,PORCENT,REQUIV FROM IVATIPOS ORDER BY CODIGO");
		XArray ivaArray = new XArray();
		row.set("IVATIPOS", ivaArray);
		ResultSet rs = ivaStmt.executeQuery();
		while (rs.next()) {
			int codigo = rs.getInt("CODIGO");
			assert (codigo >= 1) && (codigo <= 5);
			XArray iv = new XArray();
			iv.add(rs.getBigDecimal("PORCENT"));
			iv.add(rs.getBigDecimal("REQUIV"));
			ivaArray.add(iv);
		}
	}

	@Override
	public SQLRow nextRow() {
		boolean p = this.pending;
		this.pending = false;
		return p ? row : null;
	}

	/**
	 * Nulls each statement after closing it, so a later execute prepares it again.
	 */
	@Override
	public void close() {
		closeQuietly(parwebStmt);
		parwebStmt = null;
		closeQuietly(categoriasStmt);
		categoriasStmt = null;
		closeQuietly(catTiposStmt);
		catTiposStmt = null;
		closeQuietly(ivaStmt);
		ivaStmt = null;
	}

}
