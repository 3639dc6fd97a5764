package app.sales;

/** Action of the sales orders window. */
public class BudgetAction {
	public BudgetAction(OrderContext context) {
	}
}
