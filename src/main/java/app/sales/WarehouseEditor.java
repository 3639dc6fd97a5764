/*
 * Edits warehouses in ALMACENES: code, name, and a contact type and contact code stored in CONTIP
 * and CONCOD. The contact is looked up and searched in CONTACTOS by type plus code, and its
 * NOMBREF goes into the name field beside the code. The code field's width comes from the owner's
 * AccountingParams level limit, so both contact fields are built in the constructor. buildPanel
 * optionally adds a search icon, and warehouse 1 cannot be deleted or rekeyed.
 */
package app.sales;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.sql.SQLException;

import javax.swing.JComponent;

/**
 * Warehouse editor.
 */
public class WarehouseEditor extends BaseForm {

	// -- Fields --
	private LookupField codeField = new LookupField(3);
	private TextField nameField = new TextField(40);
    private ComboBox typeField = new ComboBox(false);
    private TextField externalCodeField;
    private TextField externalNameField;

	final WarehouseWindow owner;
	
	// -- Constructors --
    protected WarehouseEditor(WarehouseWindow owner, boolean initialize) {
        super(owner, "ALMACENES", "Almacenes");
		this.owner = owner;
		// Reads owner.owner, so WarehouseWindow must set its AccountingParams before creating the
		// editor.
		this.externalCodeField = new LookupField(owner.owner.getLevelLimit());
		this.externalNameField = new TextField(40);
        setEditable(true);
		// Four contact types; the combo is bound to CONTIP in defineColumns and to TIPO in the
		// contact lookup, so one selection serves both.
		typeField.addOption("Cliente", "C");
		typeField.addOption("Proveedor", "P");
		typeField.addOption("Acreedor", "A");
		typeField.addOption("Representante", "R");
        if (initialize)
            initialize();
	}	
	
	// -- Methods --

    protected void initialize() {
        // Columns are bound first through the protected defineColumns, which a subclass can
        // override.
        defineColumns(getRow());
        setKeyColumns("CODIGO");
        addIndex("CODIGO,NOMBRE");
        setRequiredColumn("NOMBRE", "Nombre");

        // A contact is identified by TIPO and CODIGO together, so the same code under Cliente and
        // under Proveedor points to different CONTACTOS rows.
        DataRow rs = new DataRow();

		rs.bind("TIPO", typeField);
		rs.bind("CODIGO", externalCodeField);
		rs.bind("NOMBREF", externalNameField);
		addLookup("TIPO,CODIGO", rs, "CONTACTOS", "Sujeto pasivo");
        // The search works on the same bound row as the lookup above.
        addSearch("CODIGO", rs, "ContactosPorTipo");
	}

    /**
     * Configure data block columns.
     */
	protected void defineColumns(DataRow block) {
		block.bind("CODIGO", codeField);
		block.bind("NOMBRE", nameField);
		block.bind("CONTIP", typeField);
        block.bind("CONCOD", externalCodeField);
	}	


	/**
	 * Configure panel fields
	 * @param findable specifies the search link
	 */
    protected FormPanel buildPanel(boolean findable) {
		FormPanel panel = new FormPanel();

		panel.addRow("Código:", codeField);
		panel.addRow("Nombre:", nameField);
		panel.addGap(4);
		panel.addRow("Tipo:", typeField);
		panel.addRow("Almacén externo:", externalCodeField, externalNameField);
		// Only a findable panel shows the search icon and registers the contact code as the
		// owner's search field.
		if (findable) {
			panel.append(Icons.SEARCH);
        	owner.setSearchable(new JComponent[] { externalCodeField });
		}
		return panel;
	}
	
	
    /**
     * Checks the stored code, so retyping code 1 before deleting still throws; any other warehouse
     * is deleted by BaseForm.
     */
    @Override
    public void delete() throws EOFException, FileNotFoundException, InterruptedIOException, SocketException, SQLException {
        // Forbid warehouse 1
		if (getOriginalRow().getInt("CODIGO") == 1)
            throw new SQLException("No se puede borrar el almacén 1 " + "porque es el almacén principal.");
		else
			super.delete();
	}

	
    /**
     * Same guard as delete, applied to key changes.
     */
    @Override
    public void changeKey() throws SQLException {
        // Forbid warehouse 1
		if (getOriginalRow().getInt("CODIGO") == 1)
            throw new SQLException("No se puede cambiar la clave del almacén 1 " + "porque es el almacén principal.");
		else
			super.changeKey();
	}
}
