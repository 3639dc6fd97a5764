/*
 * Edits a single PARCYP parameter record holding the journal, cash and bank concepts, the cash
 * account and an entry flag. Column names are prefixed by the first letter of the title. Setup
 * runs through initForm, which calls configureForm, which in turn calls fillRecord, and then adds
 * whatever createPanel returns. Subclasses override these three hooks.
 */
package app.sales;

import javax.swing.JComponent;

public class CashBankConfigForm extends BaseFrame
{
	private TextField
		diarioCodeField = new LookupField( 2 ),
		diarioNameField = new TextField( 30 ),
		cashConceptField = new LookupField( 3 ),
		cashConceptNameField = new TextField( 15 ),
		bankConceptField = new LookupField( 3 ),
		bankConceptNameField = new TextField( 15 ),
		cashAccountField = null,
		cashAccountNameField = new TextField( 40 );
	private CheckBox
		recordEntriesButton = new CheckBox( "Registrar asientos" );
		
	public CashBankConfigForm( AppContext2 app, AccountingParams config ) {
		super( app );
		// Only this exact class calls initForm from here, because a subclass's field initializers
		// have not yet run during this constructor; a subclass calls initForm itself.
		cashAccountField = new AccountCombo( config );
		// The settings of the collections (FRM_PARCYP); a subclass lays out its own after its setup.
		if( getClass() == CashBankConfigForm.class ) initForm( "cobros" );
	}
	
	/**
	 * Subclasses call this after their own setup.
	 */
	protected void initForm( String title ) {
		//Record form
		RecordDialog dialog = new RecordDialog( this, "PARCYP", "Configuración de " + title );
		configureForm( dialog, title );
		getContentPane().add( createPanel() );
	}
	
	protected void configureForm( RecordDialog dialog, String sw ) {
		//Record form
		dialog.setSingleRecord( true );
		// Uses the upper-cased first letter of the title, so cobros gives C and the row binds
		// CDIARIO, CCONCAJ, CCONBAN and CASIENTOS, while CUENTACAJA stays unprefixed. An empty
		// title would throw at charAt.
		char pfix = Character.toUpperCase( sw.charAt( 0 ) );
		fillRecord( dialog.getRow(), pfix );
		dialog.setKeyColumns( "CODIGO" );
		String so = "Diario";
		dialog.addLookup( diarioCodeField, diarioNameField, "TDIARIOS", so );
		dialog.setRequired( diarioCodeField, so );
		so = "Concepto de caja";
		dialog.addLookup( cashConceptField, cashConceptNameField, "CONCONT", so );
		dialog.setRequired( cashConceptField, so );
		so = "Concepto de banco";
		dialog.addLookup( bankConceptField, bankConceptNameField, "CONCONT", so );
		dialog.setRequired( bankConceptField, so );
		so = "Cuenta de caja";
		AccountBinder.bind( dialog, cashAccountField, cashAccountNameField, so );
		dialog.setRequired( cashAccountField, so );
	}

	protected void fillRecord( DataRow dr, char pfix ) {
		//Record form
		dr.addColumn( "CODIGO" );
		dr.bind( pfix + "DIARIO", diarioCodeField );
		dr.bind( pfix + "CONCAJ", cashConceptField );
		dr.bind( pfix + "CONBAN", bankConceptField );
		dr.bind( "CUENTACAJA", cashAccountField );
		dr.bind( pfix + "ASIENTOS", recordEntriesButton );
	}

	protected JComponent createPanel() {
		//Layout
		FormPanel fp = new FormPanel();
		fp.addRow( "Diario:", diarioCodeField, diarioNameField );
		fp.addRow( "Concepto de caja:", cashConceptField, cashConceptNameField );
		fp.addRow( "Concepto de banco:", bankConceptField, bankConceptNameField );
		fp.addGap( 4 );
		fp.addRow( "Cuenta de caja:", cashAccountField, cashAccountNameField );
		fp.addGap( 4 );
		fp.addRow( "", recordEntriesButton );
		
		return fp;
	}
	
}
