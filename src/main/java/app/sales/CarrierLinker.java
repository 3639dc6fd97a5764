package app.sales;

import lib.util.ValueSource;

/**
 * Joins the code field of a transport agency to the field that shows its name. The agencies are
 * creditors (contacts of type 'A'), as the documents and reports join them (ATRANSPORTE).
 */
public final class CarrierLinker {

    private CarrierLinker() {
    }

    public static void link(Object owner, ValueSource code, ValueSource name, String caption) {
	Dictionaries.bind(owner, code, name, "ACREEDORES", caption);
    }
}
