/*
 * Edits rows of the ACREEDOREST creditor type table: code, name, IVA flag and payment form, with
 * the payment form name looked up in FORMASPAGO. The constructor first binds columns, key, index,
 * lookup, the required name and the defaults, which are payment form 1 and IVA selected. It then
 * lays out the form. Type 1 is protected: delete and changeKey throw SQLException when the stored
 * row's code is 1, and otherwise defer to BaseForm.
 */
package app.sales;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.sql.SQLException;

/**
 * Detail form for creditor types.
 */
class CreditorTypeDetail extends BaseForm {

    // -- Fields --
	private TextField codeField = new LookupField(3);
	private TextField nameField = new TextField(30);
    private TextField paymentFormField = new LookupField(2);
    private TextField paymentFormName = new TextField(30);
    private CheckBox ivaField = new CheckBox("I V A");

	final CreditorTypeWindow owner;


	// -- Constructor --

    /**
     * Creates the panel.
     * @param owner  the parent window
     */
    CreditorTypeDetail(CreditorTypeWindow owner) {
        super(owner, "ACREEDOREST", "Tipos de acreedores");
		this.owner = owner;
        setEditable(true);
		defineColumns();
		buildLayout();
	}
	
	
	// -- Methods --

    /**
     * Configures the table columns and the validations.
     */
	private void defineColumns() {

        // Configure columns
        DataRow link = getRow();
		
		link.bind("CODIGO", codeField);
		link.bind("NOMBRE", nameField);
		link.bind("IVA", ivaField);
		link.bind("FORMAPAGO", paymentFormField);
		// CODIGO alone identifies a type, so renaming a code goes through changeKey below.
		setKeyColumns("CODIGO");
		addIndex("CODIGO,NOMBRE");
	
        // Define the links
        addLookup(paymentFormField, paymentFormName, "FORMASPAGO", "Forma de pago");

        // Validation
        setRequired(nameField, "Nombre");
        setDefault(paymentFormField, Integer.valueOf(1));
        setDefault(ivaField, Boolean.valueOf(true));
	}

    /**
     * Creates the edit form.
     */
    private void buildLayout() {
		FormPanel panel = new FormPanel();

		panel.addRow("Código:", codeField);
		panel.addRow("Nombre:", nameField);
		panel.addRow("Forma de pago:", paymentFormField, paymentFormName);
		panel.addRow("", ivaField);
		getContentPanel().add(panel);
	}
	
	
    /**
     * Tests the original row, not the edited field. A record stored as code 1 whose code field was
     * retyped to 5 is still refused, while a record stored as 5 is deleted normally.
     */
    @Override
    public void delete() throws EOFException, FileNotFoundException, InterruptedIOException, SocketException, SQLException {
        // Forbid type 1
		if (getOriginalRow().getInt("CODIGO") == 1)
            throw new SQLException("No se puede borrar el tipo 1 porque se " + "utiliza por defecto.");
		else
			super.delete();
	}

	
    /**
     * Same guard as delete, applied to key changes; CreditorTabbedEditor defaults the creditor
     * type to 1, so that code must stay present.
     */
    @Override
    public void changeKey() throws SQLException {
        // Forbid type 1
		if (getOriginalRow().getInt("CODIGO") == 1)
            throw new SQLException("No se puede cambiar la clave del tipo 1 " + "porque se utiliza por defecto.");
		else
			super.changeKey();
	}
}
