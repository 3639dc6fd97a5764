/*
 * Dialog that collects copies, format and valuation before printing. Its session record binds
 * NUMCOPIAS, FORMATO and VALORAR to the three inputs and also holds ANYO and NUMERO. A second row
 * ties the format code to its name and to the frame's printer destination through the FORCOMOFER
 * lookup. applyRecord copies the offer's year and number into the session record and then opens
 * the dialog.
 */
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

	private void initComponents ()
	{
		// ANYO and NUMERO have no input; they are filled only by applyRecord.
		DataRow record = getSessionState();
		record.addColumn ("ANYO");
		record.addColumn ("NUMERO");
		record.bind ("NUMCOPIAS", copiesField);
		record.bind ("FORMATO", formatField);
		record.bind ("VALORAR", applyCheckBox);
		// This separate row drives the format lookup: choosing CODIGO fills NOMBRE and the
		// destination printer, while formatField is also bound to FORMATO in the session record.
		DataRow temp = new DataRow ();
		temp.bind ("CODIGO", formatField);
		temp.bind ("NOMBRE", nameField);
		temp.bind ("IMPRESORA", owner.createDestinationAccessor ());
		showQuestion ("CODIGO", temp, "FORCOMOFER", "Formato");
		// Set default values.
		setDefaultValue(copiesField, Integer.valueOf (0));
		setDefaultValue(formatField, Integer.valueOf (1));
		registerField ("ANYO");
		registerField ("NUMERO");
		registerObject ((lib.util.ValueSource) copiesField);
		registerObject ((lib.util.ValueSource) formatField);
		}

	private void applyDependencies ()
	{
		FormPanel formPanel = new FormPanel ();
		formPanel.setBorder (new PanelBorder ());
		// Rows appear top to bottom in the order added; the format row shows code and name side by
		// side.
		formPanel.addRow ("N\u00ba copias:", copiesField);
		formPanel.addRow ("Formato:", formatField, nameField);
		formPanel.addRow ("", applyCheckBox);
		formPanel.addRow ("Destino:", owner.getDestinationOptions ());
		getContentPane ().add (formPanel);
		}

	/**
	 * Copies only the year and number, then opens the dialog with its current copies, format and
	 * valuation.
	 */
	void applyRecord (DataRow record)
	{
		getSessionState().set ("ANYO", record.getValue ("ANYO"));
		getSessionState().set ("NUMERO", record.getValue ("NUMERO"));
		super.open ();
		}
	}
