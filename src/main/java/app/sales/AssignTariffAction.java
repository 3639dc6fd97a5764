package app.sales;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Gives the pending orders of the order's customer the customer's tariff and discount now in force
 * (procedure VENPEDIDOS_TARIFACLI, its lines written through the procedure of the lines' form), after asking.
 */
class AssignTariffAction {

	final OrderContext context;
	private Object customer;

	AssignTariffAction(OrderContext context) {
		this.context = context;
	}

	/** Takes the customer of the order shown. */
	void refresh() {
		customer = context.orderForm.department.getObject();
	}

	void open() {
		if (customer == null)
			return;
		if (!Dialogs.confirm(context, context.getTitle(), "¿Desea asignar la tarifa actual del " + context.partyLabel
				+ " a sus pedidos pendientes?", "Sí", "No", Dialogs.QUESTION))
			return;
		context.orderForm.runTask(() -> {
			try (PreparedStatement ps = context.getConnection().prepareStatement("CALL VENPEDIDOS_TARIFACLI (?,?,?)")) {
				ps.setObject(1, customer);
				ps.setObject(2, context.linesForm.getProcedureName());
				ps.setObject(3, Boolean.FALSE);
				ps.execute();
			} catch (SQLException e) {
				throw BaseForm.sneaky(e);
			}
			// The order shown, its lines and totals, as the procedure left them.
			context.orderForm.refresh();
		});
	}
}
