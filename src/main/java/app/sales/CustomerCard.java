/*
 * Builds the customer card window. When building, it creates its editor and customer list and then
 * initialises the editor. Subclasses can change the editor through createEditor and can skip
 * building. A static helper returns the CLIENTES list definition, and print sends the current card
 * to the FichasClientes report.
 */
package app.sales;

public class CustomerCard extends DictionaryBase {

	CustomerEditor editor;
	CustomerList customerList;
	CustomerForm customerForm;


	// ƒconstructor...........................................................

	public CustomerCard(AppContext2 a, AccountingParams as) {
		this(a, as, true);
	}

	/**
	 * With build false no parts are created, and the editor, list and form fields stay null.
	 */
	protected CustomerCard(AppContext2 a, AccountingParams as, boolean build) {
		super(a, as);
		setCardMode(true);
		if (build) {
			createParts();
			initEditor();
		}
	}


	// ƒcreateParts...........................................................

	protected void createParts() {
		editor = createEditor();
		customerList = new CustomerList(this);
		// customerForm is set only when the editor is also a CustomerForm. Otherwise it is null.
		customerForm = editor instanceof CustomerForm form ? form : null;
	}


	// ƒinitEditor............................................................

	protected void initEditor() {
		editor.setBinding((BaseForm) null);
		editor.buildLayout();
	}


	// createEditor...........................................................

	protected CustomerEditor createEditor() {
		// Subclasses override this to supply another editor. createParts stores whatever it
		// returns.
		return new CustomerEditor(this, true);
	}


	/** The list of the customers that the windows ask for by name (CLIENTES). */
	public static TableDefinition createCustomerList(AppContext2 a, AccountingParams as) {
		return new CustomerList(a, as, "Clientes", "CLIENTES");
	}


	// ƒregisterAsCard().......................................................

	@Override
	public void print() {
		// Unlike BankCard, which opens a form, this prints the report for the current card key.
		getContext().printReport("FichasClientes", cardKey);
	}
}
