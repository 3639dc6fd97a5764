package app.sales;

class PurchaseOfferPrintDialog extends ReportWindow
{
	private TextField copiesField = new LookupField (2);
	private TextField formatField = new LookupField (2);
	private TextField nameField = new TextField (40);
	private CheckBox applyCheckBox = new CheckBox ("Valorar oferta");
	final PurchaseOfferFrame owner;

	PurchaseOfferPrintDialog (PurchaseOfferFrame frame)
	{
		owner = frame;
		super (frame);
		setTitle ("Ofertas de compra - Imprimir");
		frame.setDestination ("Impresora");
		initComponents ();
		applyDependencies ();
		}

	/**
	 * ANYO and NUMERO have no input fields; applyRecord fills them. The lookup on FORCOMOFER fills
	 * the format code, its name and the printer.
	 */
	private void initComponents ()
	{
		DataRow record = getRecord();
		record.add ("ANYO");
		record.add ("NUMERO");
		record.set ("NUMCOPIAS", copiesField);
		record.set ("FORMATO", formatField);
		record.set ("VALORAR", applyCheckBox);
		DataRow temp = new DataRow ();
		temp.set ("CODIGO", formatField);
		temp.set ("NOMBRE", nameField);
		temp.set ("IMPRESORA", owner.createDestinationAccessor ());
		addLookup ("CODIGO", temp, "FORCOMOFER", "Formato");
		// Set default values.
		setDefault (copiesField, Integer.valueOf (0));
		// Default copy count 0 and format 1.
		setDefault (formatField, Integer.valueOf (1));
		watch ("ANYO");
		watch ("NUMERO");
		watchField ((lib.util.DataField) copiesField);
		watchField ((lib.util.DataField) formatField);
		}

	private void applyDependencies ()
	{
		FormPanel formPanel = new FormPanel ();
		formPanel.setBorder (new PanelBorder ());
		formPanel.addField ("N\u00ba copias:", copiesField);
		formPanel.addFieldPair ("Formato:", formatField, nameField);
		formPanel.addField ("", applyCheckBox);
		formPanel.addField ("Destino:", owner.getDestinationOptions ());
		getContentPane ().add (formPanel);
		}

	/**
	 * Copies only the year and number, then accepts with the dialog's current copies, format and
	 * valuation.
	 */
	void applyRecord (DataRow record)
	{
		getRecord().set ("ANYO", record.get ("ANYO"));
		getRecord().set ("NUMERO", record.get ("NUMERO"));
		super.accept ();
		}
	}
