package app.sales;

/**
 * The customer card: the CONTACTOS row of type 'C' with the customer's CLIENTES row as a sub record.
 */
public class CustomerEditor extends DictionaryForm {

    final CustomerCard card;

    public CustomerEditor(CustomerCard card, boolean initialize) {
	super(card, "CLIENTES", "Clientes");
	this.card = card;
	if (initialize) initData();
    }
}
