package app.sales;

/** The list of the customers of a customer card window. */
public class CustomerList {

    public CustomerList(CustomerCard card) {
    }
}
