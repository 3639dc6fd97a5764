/*
 * Turns the session cart into a web order. execute numbers the order within the current year and
 * the web series, copies each cart article into a line with its web price, and writes the header
 * with carriage, discounts and exchange rate. It then has LineEditor recompute the totals, empties
 * the cart, and leaves one row with the order key for nextRow. The helper objects are attached on
 * the first call and shared by later ones, and every step runs between enterUser and exitUser.
 */
package app.sales;

import bd4.jdbc.Procedure;
import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import lib.util.XArray;
import lib.util.XDate;

/**
 * WEB_FINALIZAR_COMPRA (cliente): hace del carrito de la sesión (<i>#CARRITO</i>) un pedido del cliente en
 * la serie de pedidos de la web (PARWEB.PEDSERIE), con el precio de WEB_PRECIO en cada línea, los
 * descuentos y el cambio de la moneda del cliente, los portes de la web cuando el pedido no llega al mínimo, y sus
 * totales como los escribe FRM_PEDIDOS_LIN (LineEditor); vacía el carrito y devuelve el año, la serie y el número del
 * pedido.
 */
public class WebCheckout extends Procedure {

	private static final SQLRowType rowType = new SQLRowType();
	static {
		rowType.add("ANYO", Types.INTEGER);
		rowType.add("SERIE", Types.CHAR);
		rowType.add("NUMERO", Types.INTEGER);
	}
	private WebParams params;
	private WebPrice prices;
	private StockReserver cart;
	private AutoNumberAllocator numbers;
	private LineEditor lines;
	private ExchangeRates rates;
	private SQLRow row;

	public WebCheckout() {
		setRowType(rowType);
	}

	@Override
	public void execute(XArray command) throws SQLException {
		Integer cliente = (Integer) command.get(0);
		row = null;
		enterUser("WEBUSER");
		try {
			if (params == null) {
				(params = new WebParams()).attach(this);
				(prices = new WebPrice()).attach(this);
				(cart = new StockReserver()).attach(this);
				(numbers = new AutoNumberAllocator()).attach(this);
				(lines = new LineEditor()).attach(this);
				(rates = new ExchangeRates()).attach(this);
			}
			// openCart runs before the cart is read or emptied below.
			cart.openCart();
			Integer anyo = Integer.valueOf(java.time.LocalDate.now().getYear());
			String serie = params.getPedSerie();
			XArray key = new XArray();
			key.add(anyo);
			key.add(serie);
			// The number is taken before the lines are copied, since each line carries it.
			Integer numero = numbers.nextValue(true, "VENPEDIDOS", "ANYO,SERIE,NUMERO", key);
			BigDecimal total = insertLines(cliente, anyo, serie, numero);
			// A null total means the join of the cart with ARTICULOS gave no row, so no header is
			// written.
			if (total == null)
				throw new SQLException("El carrito est\u00e1 vac\u00edo.");
			insertHeader(cliente, anyo, serie, numero, total);
			// The editor's row gets the new order's key before updateTotals runs.
			lines.open("VENPEDLIN");
			lines.getRow().set("ANYO", anyo);
			lines.getRow().set("SERIE", serie);
			lines.getRow().set("NUMERO", numero);
			lines.updateTotals();
			try (Statement st = createStatement()) {
				st.executeUpdate("DELETE FROM #CARRITO");
			}
			row = newRow();
			row.set("ANYO", anyo);
			row.set("SERIE", serie);
			row.set("NUMERO", numero);
		} finally {
			exitUser("WEBUSER");
		}
	}

	/** Copia el carrito en las líneas del pedido, sin nada servido ni anulado; devuelve su importe sin impuestos, o null sin líneas. */
	private BigDecimal insertLines(Integer cliente, Integer anyo, String serie, Integer numero) throws SQLException {
		BigDecimal total = null;
		int linea = 0;
		try (Statement st = createStatement();
				ResultSet rs = st.executeQuery("SELECT C.ARTICULO,C.UNIDADES,A.NOMBRE FROM #CARRITO C,ARTICULOS A WHERE C.ARTICULO=A.CODIGO ORDER BY C.ARTICULO");
				PreparedStatement ps = prepareInsert("VENPEDLIN", "ANYO", "SERIE", "NUMERO", "LINEA", "ARTICULO", "NOMBRE",
						"UNIDADES", "PRECIO", "DESCUENTO", "TIPOIVA", "SERVIDO", "UNISERVIDO", "UNIANULADO")) {
			while (rs.next()) {
				String articulo = rs.getString(1);
				BigDecimal unidades = BigDecimal.valueOf(rs.getInt(2));
				SQLRow price = prices.price(articulo, cliente);
				// Lines are numbered from 1 in article order; discount, served units and cancelled
				// units start at zero, and SERVIDO starts as false.
				Object[] values = { anyo, serie, numero, Integer.valueOf(++linea), articulo, rs.getString(3), unidades,
						price.get("PRECIO"), Amounts.ZERO, price.get("TIPOIVA"), Boolean.FALSE, Amounts.ZERO, Amounts.ZERO };
				for (int i = 0; i < values.length; i++)
					ps.setObject(i + 1, values[i]);
				ps.executeUpdate();
				// The total is units times price, without tax or discount: 2 units at 7.50 add
				// 15.00.
				BigDecimal importe = unidades.multiply((BigDecimal) price.get("PRECIO"));
				total = total == null ? importe : total.add(importe);
			}
		}
		return total;
	}

	private void insertHeader(Integer cliente, Integer anyo, String serie, Integer numero, BigDecimal total) throws SQLException {
		BigDecimal minimo = params.getPortesMin();
		// Carriage is zero when a minimum is set and the total reaches it, or when no carriage
		// amount is set; otherwise it is the amount. A minimum of 50, a total of 40 and an amount
		// of 6 give 6, and with no minimum the amount always applies.
		BigDecimal portes = minimo != null && total.compareTo(minimo) >= 0 || params.getPortesImp() == null ? Amounts.ZERO : params.getPortesImp();
		Object[] dtos = new Object[4];
		try (PreparedStatement ps = prepare("SELECT DTOCOM,DTOESP,DTOPPAG,MONEDA FROM CLIENTES WHERE CODIGO=?")) {
			ps.setObject(1, cliente);
			ResultSet rs = ps.executeQuery();
			if (!rs.next())
				throw new SQLException("No existe el cliente " + cliente + ".");
			for (int i = 0; i < dtos.length; i++)
				dtos[i] = rs.getObject(i + 1);
		}
		try (PreparedStatement ps = prepareInsert("VENPEDIDOS", "ANYO", "SERIE", "NUMERO", "CLIENTE", "FPEDIDO", "SERVIDO", "PORTES",
				"DTOCOM", "DTOESP", "DTOPPAG", "CAMBIO")) {
			XDate fecha = new XDate();
			// The exchange rate is that of the client's currency on the order date.
			Object[] values = { anyo, serie, numero, cliente, fecha, Boolean.FALSE, portes, dtos[0], dtos[1], dtos[2], rates.getRate((Integer) dtos[3], fecha) };
			for (int i = 0; i < values.length; i++)
				ps.setObject(i + 1, values[i]);
			ps.executeUpdate();
		}
	}

	@Override
	public SQLRow nextRow() {
		// The key row is returned once; later calls give null until the next execute.
		SQLRow ret = row;
		row = null;
		return ret;
	}

	@Override
	public void close() {
		closeQuietly(prices);
		closeQuietly(numbers);
		closeQuietly(lines);
		closeQuietly(rates);
	}
}
