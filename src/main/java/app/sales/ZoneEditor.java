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
		DataRow fieldMap = getFieldMap();
		fieldMap.put("ALMACEN", warehouse);
		fieldMap.put("NUMERO", number);
		fieldMap.put("NOMBRE", zoneName);
		fieldMap.put("CLIENTE", client);

		// Zone numbers are unique within a warehouse, not globally.
		setIndexFields("ALMACEN,NUMERO");
		setLookup(warehouse, warehouseName, "ALMACENES", "Almacén");
		setSortField("NUMERO");

		setSimpleLookup(warehouse, "ALMACENES", "Almacén");
		// The client is optional; its name is filled from CLIENTES.
		Dictionaries.bindWithLabel(this, client, clientName, "CLIENTES", "Cliente");
	}

	/**
	 * Construye la ventana del formulario
	 **/

	private void buildLayout() {
		FormPanel formPanel = new FormPanel();
		formPanel.addLabeled("Almacen:", warehouse, warehouseName);
		formPanel.addLabeled("Zona:", number, zoneName);
		formPanel.addLabeled("Cliente:", client, clientName);
		formPanel.addIcon(FormIcons.END);
		// The client field is passed to the owner as a focus component.
		owner.addFocusComponents(new JComponent[]{client});
		getContentPanel().add(formPanel);
	}
}
