package app.sales;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.net.SocketException;

/**
 * The supplier types (PROVEEDOREST): the VAT, payment method, discounts and financial expenses that
 * a supplier of the type takes by default (SupplierDetailPanel reads them).
 */
class SupplierTypeForm extends ContactTypeForm {

    SupplierTypeForm(SupplierTypesForm owner) {
	super(owner, "PROVEEDOREST", "Tipos de proveedores");
	FormPanel panel = createPanel();
	panel.addRow("", vatField);
	addDiscountRows(panel);
	getContentPanel().add(panel);
    }

    /** Type 1 is the one new suppliers take by default: it is never deleted. */
    @Override
    public void validateDelete() throws ValidationException, EOFException, FileNotFoundException,
	    InterruptedIOException, SocketException {
	if (Integer.valueOf(1).equals(getOriginalRow().getValue("CODIGO")))
	    throw new ValidationException("No se puede borrar el tipo 1 porque se utiliza por defecto.");
    }
}
