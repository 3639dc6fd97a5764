package app.sales;

/** Action of the sales orders window. */
public class RestosAction {
	public RestosAction(OrderContext context) {
	}
}
