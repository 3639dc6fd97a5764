/*
 * Caches shop parameters read on demand from the CODIGO=1 rows of PARWEB, PARVENTAS and PARGEST,
 * plus the VAT rates in IVATIPOS. The PARWEB getters share loadParams; the other getters each keep
 * their own marker. closeCart stands apart: it clears the cart table when the shop is not open.
 */
package app.sales;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import bd4.jdbc.Procedure;
import lib.util.Codec;

public class WebParams extends Procedure {

	private boolean loaded;
	private String pedSerie;
	private String tpvUrl, tpvFuc, tpvClave, tpvNum;
	private Integer almacen, ivaPortes, escalaU;
	private BigDecimal[] ivaPorcent, ivaRequiv;
	private BigDecimal portesImp, portesMin;
	private String ivaNombre;

	/**
	 * Deletes every #CARRITO row when ABIERTA is false; when it is true, nothing changes.
	 */
	public void closeCart() throws SQLException {
		try (Statement stmt = createStatement()) {
			ResultSet rs = stmt.executeQuery("SELECT ABIERTA FROM PARWEB WHERE CODIGO=1");
			rs.next();
			if (!rs.getBoolean("ABIERTA"))
				stmt.executeUpdate("DELETE FROM #CARRITO");
		}
	}

	public Integer getAlmacen() throws SQLException {
		loadParams();
		return almacen;
	}

	public BigDecimal getPortesImp() throws SQLException {
		loadParams();
		return portesImp;
	}

	public BigDecimal getPortesMin() throws SQLException {
		loadParams();
		return portesMin;
	}

	public String getIvaNombre() throws SQLException {
		loadParams();
		return ivaNombre;
	}

	public String getPedSerie() throws SQLException {
		loadParams();
		return pedSerie;
	}

	public String getTpvUrl() throws SQLException {
		loadParams();
		return tpvUrl;
	}

	public String getTpvFuc() throws SQLException {
		loadParams();
		return tpvFuc;
	}

	public String getTpvClave() throws SQLException {
		loadParams();
		return tpvClave;
	}

	public String getTpvNum() throws SQLException {
		loadParams();
		return tpvNum;
	}

	/**
	 * Treats a non-null pedSerie as its loaded marker, so a null PEDSERIE makes each getter query
	 * PARWEB again. It reads the first row without testing next().
	 */
	private void loadParams() throws SQLException {
		if (pedSerie != null)
			return;
		try (Statement stmt = createStatement()) {
			String sql = "SELECT ALMACEN,PEDSERIE,PORTESIMP,PORTESMIN,IVANOMBRE,TPVURL,TPVFUC,TPVCLAVE,TPVNUM FROM PARWEB WHERE CODIGO=1";
			ResultSet rs = stmt.executeQuery(sql);
			rs.next();
			almacen = (Integer) rs.getObject("ALMACEN");
			pedSerie = rs.getString("PEDSERIE");
			portesImp = rs.getBigDecimal("PORTESIMP");
			portesMin = rs.getBigDecimal("PORTESMIN");
			ivaNombre = rs.getString("IVANOMBRE");
			tpvUrl = rs.getString("TPVURL");
			tpvFuc = rs.getString("TPVFUC");
			// TPVCLAVE is stored as bytes and turned into text through Codec.decode.
			tpvClave = Codec.decode((byte[]) rs.getObject("TPVCLAVE"));
			tpvNum = rs.getString("TPVNUM");
		}
	}

	/**
	 * A separate flag, rather than a null check, means a null IVAPORTES is cached as well.
	 */
	public Integer getIvaPortes() throws SQLException {
		if (loaded)
			return ivaPortes;
		try (Statement stmt = createStatement()) {
			ResultSet rs = stmt.executeQuery("SELECT IVAPORTES FROM PARVENTAS WHERE CODIGO=1");
			rs.next();
			ivaPortes = (Integer) rs.getObject(1);
			loaded = true;
			return ivaPortes;
		}
	}

	/**
	 * Caches the value in the Integer field and returns it unboxed.
	 */
	public int getEscalaU() throws SQLException {
		if (escalaU == null) {
			try (Statement stmt = createStatement()) {
				ResultSet rs = stmt.executeQuery("SELECT ESCALAU FROM PARGEST WHERE CODIGO=1");
				rs.next();
				escalaU = (Integer) rs.getObject(1);
			}
		}
		return escalaU;
	}

	/**
	 * Code 0 returns zero without touching the table; other codes read slot codigo-1, e.g. code 3
	 * reads ivaPorcent[2]. A code with no IVATIPOS row gives null.
	 */
	public BigDecimal getIvaPorcent(int codigo) throws SQLException {
		if (codigo == 0)
			return Amounts.ZERO;
		if (ivaPorcent == null)
			loadIva();
		return ivaPorcent[codigo - 1];
	}

	public BigDecimal getIvaRequiv(int codigo) throws SQLException {
		if (codigo == 0)
			return Amounts.ZERO;
		if (ivaRequiv == null)
			loadIva();
		return ivaRequiv[codigo - 1];
	}

	/**
	 * Fills both five-slot arrays in one query, so either getter loads the other's data too. Each
	 * CODIGO must be 1 to 5 to fit.
	 */
	private void loadIva() throws SQLException {
		ivaPorcent = new BigDecimal[5];
		ivaRequiv = new BigDecimal[5];
		try (Statement stmt = createStatement()) {
			ResultSet rs = stmt.executeQuery("SELECT CODIGO,PORCENT,REQUIV FROM IVATIPOS");
			while (rs.next()) {
				int i = rs.getInt("CODIGO") - 1;
				ivaPorcent[i] = rs.getBigDecimal("PORCENT");
				ivaRequiv[i] = rs.getBigDecimal("REQUIV");
			}
		}
	}

}
