package app.sales;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Cancels what is left to serve of the order's lines whose article has no stock left: their pending
 * units become cancelled units (UNIANULADO), after asking.
 */
public class RestosAction {

	final OrderContext context;

	public RestosAction(OrderContext context) {
		this.context = context;
	}

	public void open() {
		OrderForm2 form = context.orderForm;
		if (!Dialogs.confirm(context, context.getTitle(), "¿Desea anular los restos de los artículos sin stock del pedido?",
				"Sí", "No", Dialogs.QUESTION))
			return;
		form.runTask(() -> {
			try (PreparedStatement ps = context.getConnection().prepareStatement(
					"SELECT LINEA,UNIDADES,UNISERVIDO,UNIANULADO,ARTICULO FROM VENPEDLIN WHERE ANYO=? AND SERIE=? AND NUMERO=?");
					PreparedStatement stock = context.getConnection().prepareStatement("SELECT STOCKUNI FROM ARTSERALM WHERE ARTICULO=?");
					PreparedStatement update = context.getConnection().prepareStatement(
							"UPDATE VENPEDLIN SET UNIANULADO=? WHERE ANYO=? AND SERIE=? AND NUMERO=? AND LINEA=?")) {
				Object[] key = { form.year.getObject(), form.series.getObject(), form.number.getObject() };
				for (int i = 0; i < key.length; i++)
					ps.setObject(i + 1, key[i]);
				try (java.sql.ResultSet rs = ps.executeQuery()) {
					while (rs.next()) {
						if (rs.getObject(5) == null || hasStock(stock, rs.getObject(5)))
							continue;
						java.math.BigDecimal pending = LineEditor.pendingUnits(rs.getBigDecimal(2), rs.getBigDecimal(3), rs.getBigDecimal(4));
						if (pending == null || pending.signum() <= 0)
							continue;
						update.setObject(1, (rs.getBigDecimal(4) == null ? Amounts.ZERO : rs.getBigDecimal(4)).add(pending));
						for (int i = 0; i < key.length; i++)
							update.setObject(i + 2, key[i]);
						update.setObject(5, rs.getObject(1));
						update.executeUpdate();
					}
				}
			} catch (SQLException e) {
				throw BaseForm.sneaky(e);
			}
		});
		form.runTask(form::refresh);
	}

	/** Whether the article has units in stock, adding up its series and warehouses. */
	private static boolean hasStock(PreparedStatement stock, Object article) throws SQLException {
		java.math.BigDecimal units = Amounts.ZERO;
		stock.setObject(1, article);
		try (java.sql.ResultSet rs = stock.executeQuery()) {
			while (rs.next())
				if (rs.getBigDecimal(1) != null)
					units = units.add(rs.getBigDecimal(1));
		}
		return units.signum() > 0;
	}
}
