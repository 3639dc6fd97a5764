package app.sales;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import lib.util.XArray;
import lib.util.XDate;

/**
 * Makes a quote of the order shown, with its lines (procedure VENPEDIDOS_PRESUP), in the order's year
 * and series and dated today, after asking; then opens the quote.
 */
public class BudgetAction {

	final OrderContext context;

	public BudgetAction(OrderContext context) {
		this.context = context;
	}

	public void open() {
		SalesOrderHeader form = context.orderForm;
		if (!Dialogs.confirm(context, context.getTitle(), "¿Desea generar un presupuesto a partir del pedido?", "Sí", "No",
				Dialogs.QUESTION))
			return;
		form.runTask(() -> {
			XArray args = new XArray();
			args.add(form.year.getObject());
			args.add(form.series.getObject());
			args.add(form.number.getObject());
			args.add(form.year.getObject());
			args.add(form.series.getObject());
			args.add(XDate.CURRENT);
			try (PreparedStatement ps = context.getConnection().prepareStatement("CALL VENPEDIDOS_PRESUP (?)")) {
				ps.setObject(1, args);
				try (ResultSet rs = ps.executeQuery()) {
					if (!rs.next())
						return;
					DataRow key = new DataRow("ANYO", "SERIE", "NUMERO");
					key.set("ANYO", args.get(3));
					key.set("SERIE", args.get(4));
					key.set("NUMERO", rs.getObject(1));
					context.getContext().openForm("PRESUPUESTOS", key);
				}
			} catch (SQLException e) {
				throw BaseForm.sneaky(e);
			}
		});
	}
}
