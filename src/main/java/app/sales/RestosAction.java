package app.sales;

/**
 * Cancels, after asking, what stock cannot cover of the pending units of the order's lines
 * (FRM_PEDIDOS 'ANULAR_SINSTOCK'): they become cancelled units (UNIANULADO).
 */
public class RestosAction {

	final OrderContext context;

	public RestosAction(OrderContext context) {
		this.context = context;
	}

	public void open() {
		SalesOrderHeader form = context.orderForm;
		if (!Dialogs.confirm(context, context.getTitle(), "¿Desea anular los restos de los artículos sin stock del pedido?",
				"Sí", "No", Dialogs.QUESTION))
			return;
		// Every warehouse's stock counts (no warehouse given).
		form.callOrderProcedure("ANULAR_SINSTOCK", (Object) null);
		form.runTask(form::refresh);
	}
}
