package app.sales;

import javax.swing.JComponent;

/**
 * Formulario para editar una zona de comandas
 **/

class ZoneEditor extends BaseForm {
	/* control para el almacén */
	private TextField warehouse = new LookupField(3);
	/* control para el nombre del almacén */
	private TextField warehouseName = new TextField(30);
	/* control para el número de zona */
	private TextField number = new LookupField(2);
	/* control para el nombre de zona */
	private TextField zoneName = new TextField(30);
	/* control para el código de cliente */
	private TextField client;
	/* control para el nombre de cliente */
	private TextField clientName;

	/* instancia de la ventana propietaria */
	final ZoneForm owner;

	/**
	 * Constructor
	 * @param owner Ventana padre
	 **/

	ZoneEditor(ZoneForm owner) {
		super(owner, "COMANZONAS", "Zonas de comandas");
		this.owner = owner;

		// The client code length follows the account level limit in the configuration.
		client = new LookupField(owner.context.getLevelLimit());
		clientName = new TextField(40);
		setupBindings();
		buildLayout();
	}

	/**
	 * Configura la lógica de vinculación y validación
	 **/

	private void setupBindings() {
		DataRow fieldMap = getRow();
		fieldMap.bind("ALMACEN", warehouse);
		fieldMap.bind("NUMERO", number);
		fieldMap.bind("NOMBRE", zoneName);
		fieldMap.bind("CLIENTE", client);

		// Zone numbers are unique within a warehouse, not globally.
		setKeyColumns("ALMACEN,NUMERO");
		addLookup(warehouse, warehouseName, "ALMACENES", "Almacén");
		addIndex("NUMERO");

		setSimpleLookup(warehouse, "ALMACENES", "Almacén");
		// The client is optional; its name is filled from CLIENTES.
		Dictionaries.bind(this, client, clientName, "CLIENTES", "Cliente");
	}

	/**
	 * Construye la ventana del formulario
	 **/

	private void buildLayout() {
		FormPanel formPanel = new FormPanel();
		formPanel.addRow("Almacen:", warehouse, warehouseName);
		formPanel.addRow("Zona:", number, zoneName);
		formPanel.addRow("Cliente:", client, clientName);
		formPanel.append(Icons.END);
		// The client field is passed to the owner as a focus component.
		owner.registerFields(new JComponent[]{client});
		getContentPanel().add(formPanel);
	}
}
