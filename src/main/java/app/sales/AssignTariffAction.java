package app.sales;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Gives the pending orders (and delivery notes) of the order's customer in the order's series the
 * customer's tariff and discount now in force (procedure VENPEDIDOS_TARIFACLI), after asking.
 */
class AssignTariffAction {

	final OrderContext context;
	private Object customer, series;

	AssignTariffAction(OrderContext context) {
		this.context = context;
	}

	/** Takes the customer and series of the order shown. */
	void refresh() {
		customer = context.orderForm.department.getObject();
		series = context.orderForm.series.getObject();
	}

	void open() {
		if (customer == null || series == null)
			return;
		if (!Dialogs.confirm(context, context.getTitle(), "¿Desea asignar la tarifa actual del " + context.partyLabel
				+ " a sus pedidos pendientes de la serie " + series + "?", "Sí", "No", Dialogs.QUESTION))
			return;
		context.orderForm.runTask(() -> {
			try (PreparedStatement ps = context.getConnection().prepareStatement("CALL VENPEDIDOS_TARIFACLI (?,?,?)")) {
				ps.setObject(1, customer);
				ps.setObject(2, series);
				ps.setObject(3, Boolean.FALSE);
				ps.execute();
			} catch (SQLException e) {
				throw BaseForm.sneaky(e);
			}
		});
	}
}
