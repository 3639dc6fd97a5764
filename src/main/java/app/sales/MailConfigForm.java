/*
 * Extends the cash and bank settings form with outgoing mail settings kept in the same record.
 * Each hook calls the superclass version first and then adds its own bindings, defaults or panel.
 * The inherited fields are shown only in debug mode, and runTest hands the mail fields to a
 * MailTest form.
 */
package app.sales;

import java.awt.Font;

import javax.swing.JComponent;
import javax.swing.JLabel;

public class MailConfigForm extends CashBankConfigForm
{
	private TextField
		fromField = new TextField( 40,120 ),
		bccField = new TextField( 40,120 ),
		smtpField = new TextField( 40,80 ),
		portField = new LookupField( 5 ),
		userField = new TextField( 40,80 );
	private PasswordField
		passwordField = new PasswordField( 40 );
	private ComboBox
		securityCombo = new ComboBox( false );
	private CheckBox
		verifyCertCheckBox = new CheckBox( "Verificar certificado" );
		
	/**
	 * Combo options are added before initForm so they exist when the defaults are set. initForm is
	 * called here because the superclass constructor skips it for subclasses.
	 */
	public MailConfigForm( AppContext2 app, AccountingParams config ) {
		super( app, config );
		setAutoPack( true );
		// Choosing no security stores null, while TLS and SSL store T and S.
		securityCombo.addOption( "Ninguna", null );
		securityCombo.addOption( "TLS", "T" );
		securityCombo.addOption( "SSL", "S" );
		initForm( "cobros" );
	}
	
	@Override
	protected void configureForm( RecordDialog dialog, String sw ) {
		//Record form
		super.configureForm( dialog, sw );
		// New records default to TLS with certificate checking turned on.
		dialog.setDefault( securityCombo, "T" );
		dialog.setDefault( verifyCertCheckBox, true );
		dialog.setTestEnabled( true );
	}

	@Override
	protected void fillRecord( DataRow row, char pfix ) {
		super.fillRecord( row, pfix );
		row.bind( "MAILFROM", fromField );
		row.bind( "MAILBCC", bccField );
		row.bind( "MAILSMTP", smtpField );
		row.bind( "MAILPORT", portField );
		row.bind( "MAILSECUR", securityCombo );
		row.bind( "MAILTRUST", verifyCertCheckBox );
		row.bind( "MAILUSER", userField );
		row.bind( "MAILPASS", passwordField );
	}

	@Override
	protected JComponent createPanel() {
		// Outside debug mode the inherited fields are still bound by fillRecord but are not shown.
		if( AccountingParams.isDebugMode() ) {
			TabbedPane tabs = new TabbedPane();
			tabs.add( " Datos ", super.createPanel() );
			tabs.add( "Envío e-mail", createMailPanel() );
			return tabs;
		} else {
			return createMailPanel();
		}
	}

	private JComponent createMailPanel() {
		FormPanel fp = new FormPanel();
		if( !AccountingParams.isDebugMode() ) {
			JLabel l = new JLabel( "Envío de e-mail" );
			l.setFont( l.getFont().deriveFont( Font.BOLD ) );
			fp.addCell( l, 2 );
			fp.addGap( 4 );
		}
		fp.addRow( "e-mail remitente:", fromField );
		fp.addRow( "e-mail CCO:", bccField );
		fp.addGap( 8 );
		fp.addRow( "Servidor SMTP:", smtpField );
		fp.addRow( "Puerto:", portField );
		fp.append( "(en blanco equivale al predeterminado)" );
		fp.addRow( "Seguridad:", securityCombo, " " );
		fp.append( verifyCertCheckBox );
		fp.addGap( 8 );
		fp.addRow( "Usuario:", userField );
		fp.addRow( "Clave:", passwordField );
		return fp;
	}

	@Override
	public void runTest() {
		// Binds the eight mail columns to the same widgets as fillRecord in a fresh row, without
		// the inherited columns, and opens MailTest with that row.
		DataRow dr0 = new DataRow();
		dr0.bind( "MAILFROM", fromField );
		dr0.bind( "MAILBCC", bccField );
		dr0.bind( "MAILSMTP", smtpField );
		dr0.bind( "MAILPORT", portField );
		dr0.bind( "MAILSECUR", securityCombo );
		dr0.bind( "MAILTRUST", verifyCertCheckBox );
		dr0.bind( "MAILUSER", userField );
		dr0.bind( "MAILPASS", passwordField );
		getContext().openForm( "MailTest", dr0 );
	}

}
