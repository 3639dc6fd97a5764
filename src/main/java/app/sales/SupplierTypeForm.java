package app.sales;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.net.SocketException;

/**
 * The supplier types (PROVEEDOREST): the VAT, payment method, discounts and financial expenses that
 * a supplier of the type takes by default (SupplierDetailPanel reads them).
 */
class SupplierTypeForm extends BaseForm {

    private final TextField codeField = new LookupField(3);
    private final TextField nameField = new TextField(40);
    private final CheckBox vatField = new CheckBox("I V A");
    private final TextField paymentFormField = new LookupField(2);
    private final TextField paymentFormName = new TextField(30);
    private final DecimalField commercialDiscount = new DecimalField(2, 0, false);
    private final DecimalField specialDiscount = new DecimalField(2, 0, false);
    private final DecimalField paymentDiscount = new DecimalField(2, 0, false);
    private final DecimalField financialExpenses = new DecimalField(2, 0, false);

    SupplierTypeForm(SupplierTypesForm owner) {
	super(owner, "PROVEEDOREST", "Tipos de proveedores");
	DataRow row = getRow();
	row.bind("CODIGO", codeField);
	row.bind("NOMBRE", nameField);
	row.bind("IVA", vatField);
	row.bind("FORMAPAGO", paymentFormField);
	row.bind("DTOCOM", commercialDiscount);
	row.bind("DTOESP", specialDiscount);
	row.bind("DTOPPAG", paymentDiscount);
	row.bind("PGASFIN", financialExpenses);
	setKeyColumns("CODIGO");
	addIndex("CODIGO,NOMBRE");
	setSearchFields("NOMBRE");
	addLookup(paymentFormField, paymentFormName, "FORMASPAGO", "Forma de pago");
	setRequired(nameField, "Nombre");
	setDefault(paymentFormField, 1);
	setDefault(vatField, Boolean.TRUE);
	for (DecimalField f : new DecimalField[] { commercialDiscount, specialDiscount, paymentDiscount, financialExpenses })
	    setDefault(f, 0);

	FormPanel panel = new FormPanel();
	panel.setBorder(new PanelBorder());
	panel.addRow("Código:", codeField);
	panel.addRow("Nombre:", nameField);
	panel.addRow("Forma de pago:", paymentFormField, paymentFormName);
	panel.addRow("", vatField);
	panel.addRow("Descuento comercial:", commercialDiscount, "%");
	panel.addRow("Descuento especial:", specialDiscount, "%");
	panel.addRow("Descuento pronto pago:", paymentDiscount, "%");
	panel.addRow("Gastos financieros:", financialExpenses, "%");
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
