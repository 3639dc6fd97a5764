/*
 * Frame for creditor types whose constructor builds a CreditorTypeDetail on itself;
 * createDescriptor describes the ACREEDOREST table under its display title.
 */
package app.sales;

/**
 * Frame for creditor types.
 */
public class CreditorTypeWindow extends BaseFrame {

	public CreditorTypeWindow(AppContext2 session) {
        super(session);
		new CreditorTypeDetail(this);
	}
	
	
	// -- Table descriptor --
    public static TableDefinition createDescriptor(AppContext2 session) {
        return new TableDefinition(session, "Tipos de acreedores", "ACREEDOREST", 3, 40);
	}	
}
