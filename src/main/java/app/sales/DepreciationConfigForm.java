/*
 * Edits the PARAMOR record holding the journal and concept used for depreciation. The constructor
 * binds both codes to the dialog row, with name lookups from TDIARIOS and CONCONT, marks both
 * required, and then lays out the same fields.
 */
package app.sales;

public class DepreciationConfigForm extends BaseFrame
{
	private TextField
		diarioCodeField = new LookupField( 2 ),
		diarioNameField = new TextField( 30 ),
		conceptoCodeField = new LookupField( 3 ),
		conceptoNameField = new TextField( 15 );
	
	public DepreciationConfigForm( AppContext2 app ) {
		super( app );
		buildDepreciationForm();
		buildLayout();
	}
	
	/**
	 * Binds the row first; buildLayout then places these same field objects on the content pane.
	 */
	private void buildDepreciationForm() {
		//Record form
		RecordDialog dialog = new RecordDialog( this, "PARAMOR", "Configuración de amortizaciones" );
		DataRow row = dialog.getRow();
		row.addColumn( "CODIGO" );
		row.bind( "DIARIO", diarioCodeField );
		row.bind( "CONCEPTO", conceptoCodeField );
		dialog.setKeyColumns( "CODIGO" );
		String so = "Diario";
		dialog.addLookup( diarioCodeField, diarioNameField, "TDIARIOS", so );
		dialog.setRequired( diarioCodeField, so );
		so = "Concepto";
		dialog.addLookup( conceptoCodeField, conceptoNameField, "CONCONT", so );
		dialog.setRequired( conceptoCodeField, so );
	}

	private void buildLayout() {
		//Layout
		FormPanel fp = new FormPanel();
		fp.addRow( "Diario:", diarioCodeField, diarioNameField );
		fp.addRow( "Concepto:", conceptoCodeField, conceptoNameField );
		getContentPane().add( fp );
	}
}
