/*
 * Edits one CUENTAS account record. It binds code, name, default imputation, notes, previous-year
 * sums and 14 per-period debit and credit amounts to the form row, and recomputes totals, running
 * balances and the movement or accumulating status each time the record changes. An account counts
 * as a movement account when its code length equals the configured movement level. Only then are
 * previous-year sums and the imputation editable, and only then does the menu offer entry and
 * same-name searches; shorter codes list their lower accounts instead. Inserts go through the
 * CUENTAS_REGISTRAR procedure, and updates first send changed previous-year sums of movement
 * accounts to that same procedure.
 */
package app.sales;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.EventQueue;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.math.BigDecimal;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.util.function.Function;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import lib.util.ValueHolder;
import lib.util.ValueHolder;
import lib.util.XArray;
import lombok.SneakyThrows;

class AccountPanel extends BaseForm
{
	private TextField codeField;
	private TextField
		nameField,
		imputationField,
		imputationNameField;
	private TextArea observationField;
	private DecimalField[]
		debitFields,
		creditFields;
	private DecimalField
		totalDebitField,
		totalCreditField;
	/**
	 * Package-visible because BalanceLabel takes its size from element 0. Each element shows its
	 * period's running balance when that balance is a debit, and zero otherwise.
	 */
	DecimalField[] debitBalanceFields;
	/**
	 * Each element shows its period's running balance as a positive amount when that balance is a
	 * credit, and zero otherwise.
	 */
	private DecimalField[] creditBalanceFields;
	private DecimalField
		balanceField,
		prevYearDebitField,
		prevYearCreditField,
		prevYearBalanceField,
		prev2DebitField,
		prev2CreditField,
		prev2BalanceField;
	/**
	 * Bound to RDEBE and RHABER; these have no widget on screen and store any null as zero.
	 */
	private ValueHolder
		debitTotalField,
		creditTotalField;
	/**
	 * Package-visible because SummaryLabel takes its size from element 0. Each element shows the
	 * configured date of its period and stays disabled.
	 */
	DateField[] rowInfoFields;
	private JLabel statusLabel;
	private PopupMenu actionMenu;
	/**
	 * Created on the first same-name search and reused after that.
	 */
	private AccountSearch accountSearch;
	
	final AccountModule module;
	
	/**
	 * The order of calls matters here. The arrays must exist before createRows fills them, and
	 * createRows must run before bindFields binds their elements.
	 */
	AccountPanel( AccountModule m ) {
		super( m, "CUENTAS", "Cuentas" );
		module = m;
		codeField = new AccountCodeField( m.config.getMovementLevel() );
		nameField = new TextField( 40 );
		imputationField = new TextField( 4 );
		imputationNameField = new TextField( 30 );
		observationField = new TextArea();
		debitFields = new DecimalField[14];
		creditFields = new DecimalField[14];
		totalDebitField = createAmountField();
		totalCreditField = createAmountField();
		debitBalanceFields = new DecimalField[14];
		creditBalanceFields = new DecimalField[14];
		balanceField = createAmountField();
		prevYearDebitField = createAmountField();
		prevYearCreditField = createAmountField();
		prevYearBalanceField = createAmountField();
		prev2DebitField = createAmountField();
		prev2CreditField = createAmountField();
		prev2BalanceField = createAmountField();
		debitTotalField = createTotalField();
		creditTotalField = createTotalField();
		rowInfoFields = new DateField[14];
		statusLabel = new JLabel();
		createRows();
		bindFields();
		setMenuEnabled( true );
		setInsertEnabled( true );
		setDeleteEnabled( true );
	}

	private void createRows() {
		for( int i = 0; i < 14; i++ ) {
			debitFields[i] = createAmountField();
			creditFields[i] = createAmountField();
			debitBalanceFields[i] = createAmountField();
			creditBalanceFields[i] = createAmountField();
			rowInfoFields[i] = createRowLabel();
			// Each period date is fixed from the parameters once, when the panel is built, and
			// does not change from record to record.
			rowInfoFields[i].setObject( module.config.getDate( i ) );
		}
	}

	private void bindFields() {
		DataRow dr = getRow();
		dr.bind( "CODIGO", codeField );
		dr.bind( "NOMBRE", nameField );
		dr.bind( "IMPUTACION", imputationField );
		dr.bind( "OBSERV", observationField );
		// NIVEL and CACUM are row columns with no widget; refreshLevel writes NIVEL, and newRecord
		// clears CACUM.
		dr.addColumn( "NIVEL" );
		dr.addColumn( "CACUM" );
		dr.bind( "DEBEANT", prevYearDebitField );
		dr.bind( "HABERANT", prevYearCreditField );
		dr.bind( "DEBEANT2", prev2DebitField );
		dr.bind( "HABERANT2", prev2CreditField );
		dr.bind( "RDEBE", debitTotalField );
		dr.bind( "RHABER", creditTotalField );
		for( int i = 0; i < 14; i++ ) {
			dr.bind( "DEBE"+i, debitFields[i] );
			dr.bind( "HABER"+i, creditFields[i] );
			// The per-period sums are shown on the form but cannot be edited there.
			setFieldEditable( debitFields[i], false );
			setFieldEditable( creditFields[i], false );
		}
		
		setKeyColumns( "CODIGO" );
		addSearchColumn( "CODIGO" );
		addSearchColumn( "NOMBRE" );
		// Fills imputationNameField from IMPUTACIONES for whatever code is typed in
		// imputationField.
		addLookup( imputationField, imputationNameField, "IMPUTACIONES", "Imputación" );

		//Balance calculations
		onRecordChanged( ()->{
			//Calculate daily balances and updates balance fields
			BigDecimal d, h;
			d = h = Amounts.ZERO;
			DataRow dr1 = getRow();
			for( int i = 0; i < 14; i++ ) {
				d = d.add( dr1.getDecimal( "DEBE"+i ) );
				h = h.add( dr1.getDecimal( "HABER"+i ) );
			}
			totalDebitField.setObject( d );
			totalCreditField.setObject( h );
			balanceField.setObject( d.subtract( h ) );
			// Previous-year balances are rebuilt here and also by the validators set in
			// createBalancePanel, so they are correct both after a record loads and after an edit.
			prevYearBalanceField.setObject( prevYearDebitField.getDecimal().subtract( prevYearCreditField.getDecimal() ) );
			prev2BalanceField.setObject( prev2DebitField.getDecimal().subtract( prev2CreditField.getDecimal() ) );
			
			//Acumulated values
			BigDecimal zero = Amounts.ZERO;
			BigDecimal[] daily = new BigDecimal[14];
			for( int i = 0; i < 14; i++ ) {
				daily[i] = zero;
			}
			// After pass i, daily[i] holds the sum of debit minus credit for periods 0 through i,
			// because every earlier pass already added its own amount to it. For example, debit
			// 100 and credit 30 in period 0, then debit 0 and credit 120 in period 1, give 70 and
			// then -50.
			for( int i = 0; i < 14; i++ )
			{
				//Running balance: each period adds to itself and all later periods
				for( int j = i; j < 14; j++ ) {
					daily[j] = daily[j].add( debitFields[i].getDecimal() )
						.subtract( creditFields[i].getDecimal() );
				}
				//Assign result to its balance field
				if( daily[i].signum() < 0 ) {
					debitBalanceFields[i].setObject( zero );
					creditBalanceFields[i].setObject( daily[i].negate() );
				} else {
					debitBalanceFields[i].setObject( daily[i] );
					creditBalanceFields[i].setObject( zero );
				}
			}
			
			//Update visual controls
			refreshLevel();
		} );
	}

	final void buildLayout() {
		FormPanel form1 = new FormPanel();
		form1.setBorder( new PanelBorder() );
		form1.append( "Cód:", codeField );
		form1.append( "Nombre:", nameField );
		form1.append( statusLabel );
		
		FormPanel form2 = new FormPanel();
		form2.setBorder( new PanelBorder() );
		form2.addRow( "Imputación por defecto:", imputationField, imputationNameField );
		JPanel obsPanel = new JPanel( new BorderLayout() );
		obsPanel.setBorder( new javax.swing.border.EmptyBorder( 2, 0, 0, 0 ) );
		obsPanel.add( new JLabel( " Observaciones:" ), BorderLayout.NORTH );
		obsPanel.add( observationField, BorderLayout.CENTER );
		BoxPanel boxPanel2 = new BoxPanel( true );
		boxPanel2.add( form2 );
		boxPanel2.add( createBalancePanel() );
		boxPanel2.add( obsPanel, 1 );

		TabbedPane tabs = new TabbedPane();
		tabs.addTab( "Acumulados", createSumsPanel() );
		tabs.addTab( "+Datos", boxPanel2 );
		
		Container cp2 = getContentPanel();
		cp2.add( form1, BorderLayout.NORTH );
		cp2.add( tabs, BorderLayout.CENTER );
	}

	/**
	 * Stores the code length in NIVEL at once, but applies the control changes later on the event
	 * thread, using the length captured now. With a movement level of 8, code 4300 gives NIVEL 4
	 * and the label Acumuladora, while an 8-character code gives Movimiento.
	 */
	private void refreshLevel() {
		int len = codeField.getText().length();
		getRow().set( "NIVEL", len );
		EventQueue.invokeLater( ()->{
			boolean isMovement = (len == module.config.getMovementLevel());
			//Control states
			statusLabel.setText( isMovement ? "  Movimiento" : "  Acumuladora" );
			// The previous-year debit field's enabled state stands for the whole group, and
			// controls are switched only when it differs from the wanted state. All five controls
			// must therefore be switched together.
			if( prevYearDebitField.isEnabled() != isMovement ) {
				//Previous year values enabled only for movement accounts
				prevYearDebitField.setEnabled( isMovement );
				prevYearCreditField.setEnabled( isMovement );
				prev2DebitField.setEnabled( isMovement );
				prev2CreditField.setEnabled( isMovement );
				//Default imputation
				imputationField.setEnabled( isMovement );
			}
		} );
	}

	/**
	 * After the base reset, clears the status text and CACUM and puts zero into the computed
	 * balance fields, none of which are bound to row columns.
	 */
	@Override
	public void newRecord() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, SocketException {
		super.newRecord();
		statusLabel.setText( "" );
		getRow().set( "CACUM", null );
		for( int i = 0; i < 14; i++ ) {
			debitBalanceFields[i].setObject(Amounts.ZERO);
			creditBalanceFields[i].setObject(Amounts.ZERO);
		}
		balanceField.setObject( Amounts.ZERO );
		prevYearBalanceField.setObject( Amounts.ZERO );
		prev2BalanceField.setObject( Amounts.ZERO );
	}

	/**
	 * Copies every row value in column order, from 1 to size, into one array and passes it with
	 * the action INSERT to CUENTAS_REGISTRAR, so the procedure receives the values in the row's
	 * column order. SneakyThrows lets SQL exceptions escape without being declared.
	 */
	@Override
	@SneakyThrows
	public void insertRecord() {
		DataRow dr = getRow();
		XArray params = new XArray();
		for( int i = 1; i <= dr.size(); i++ ) {
			params.add( dr.getValue(i) );
		}
		try( PreparedStatement stm = getConnection().prepareStatement( "CALL CUENTAS_REGISTRAR (?,?)" ) ) {
			stm.setObject( 1, "INSERT" );
			stm.setObject( 2, params );
			stm.executeUpdate();
		}
	}

	@Override
	@SneakyThrows
	public void updateRecord() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, SocketException {
		String swCode = codeField.getText();

		//Changes in previous years sums of movement accounts are sent to the accumulation procedure
		BigDecimal debePrev = computeDifference( "DEBEANT" );
		BigDecimal haberPrev = computeDifference( "HABERANT" );
		BigDecimal debePrev2 = computeDifference( "DEBEANT2" );
		BigDecimal haberPrev2 = computeDifference( "HABERANT2" );
		// ACUMULAR is called only for movement-length codes with at least one nonzero change. For
		// example, raising DEBEANT from 500 to 650 sends 150, with the other three differences
		// sent as 0.
		if(
			swCode.length() == module.config.getMovementLevel()
			&& ( debePrev.signum() != 0
				|| haberPrev.signum() != 0
				|| debePrev2.signum() != 0
				|| haberPrev2.signum() != 0
			)
		) {
				XArray params = new XArray();
				params.add( swCode );
				params.add( debePrev );
				params.add( haberPrev );
				params.add( debePrev2 );
				params.add( haberPrev2 );
				try( PreparedStatement stm1 = getConnection().prepareStatement( "CALL CUENTAS_REGISTRAR (?,?)" ) ) {
					stm1.setObject( 1, "ACUMULAR" );
					stm1.setObject( 2, params );
					stm1.executeUpdate();
				}
		}
		super.updateRecord();
	}

	/**
	 * Returns the current value minus the original value of a column, so a lowered amount gives a
	 * negative difference.
	 */
	private BigDecimal computeDifference( String what ) {
		return getRow().getDecimal( what ).subtract( getOriginalRow().getDecimal( what ) );
	}

	@Override
	public void print() {
		// Opens the account report for the code currently shown in the code field.
		AccountBinder.openAccountReport( getConnection(), codeField.getString() );
	}

	//Creates daily sums panel
	private FormPanel createSumsPanel() {
		FormPanel panel1 = new FormPanel();
		panel1.newRow();
		panel1.addCell( "Hasta", 2, 0 );
		panel1.addCell( "Sumas", 2, 2, 2 );
		panel1.addCell( "Saldos", 2, 2, 2 );
		panel1.newRow();
		panel1.addCell( "Fecha", 2, 2 );
		panel1.addCell( "Debe", 2, 2 );
		panel1.addCell( "Haber", 2, 2 );
		panel1.addCell( "Debe", 2, 2 );
		panel1.addCell( "Haber", 2, 2 );
		panel1.newRow();
		for( int i = 0; i < 14; i++ ) {
			// The fourteenth period row passes 2 instead of 1 as the last addCell argument, the
			// same value the header and total rows use.
			int c = (i < 13 ? 1 : 2);
			panel1.addCell( rowInfoFields[i], 2, c );
			panel1.addCell( debitFields[i], 1, c );
			panel1.addCell( creditFields[i], 2, c );
			panel1.addCell( debitBalanceFields[i], 1, c );
			panel1.addCell( creditBalanceFields[i], 2, c );
			panel1.newRow();
		}
		panel1.addCell( "Total:", 2, 2 );
		panel1.addCell( totalDebitField, 1, 2 );
		panel1.addCell( totalCreditField, 2, 2 );
		panel1.addCell( "Saldo:", 2, 2 );
		panel1.addCell( balanceField, 2, 2 );
		panel1.newRow();
		return panel1;
	}

	//Creates previous years balances panel
	private FormPanel createBalancePanel() {
		FormPanel fp = new FormPanel();
		fp.newRow();
		JLabel
			l0 = new SummaryLabel( this, "Ejercicio", JLabel.CENTER ),
			l1 = new BalanceLabel( this, "Saldo:", JLabel.CENTER );
		fp.addCell( l0, 2, 2 );
		fp.addCell( "Debe", 2, 2 );
		fp.addCell( "Haber", 2, 2 );
		fp.addCell( "", 2, 2, 2 );
		fp.newRow();
		// The year labels are the configured days-since-opening value minus 1 and minus 2.
		fp.addCell( Integer.toString( module.config.getDaysSinceOpening()-1 ), 2, 2 );
		fp.addCell( prevYearDebitField, 1, 2 );
		fp.addCell( prevYearCreditField, 2, 2 );
		fp.addCell( l1, 2, 2 );
		fp.addCell( prevYearBalanceField, 2, 2 );
		fp.newRow();
		fp.addCell( Integer.toString( module.config.getDaysSinceOpening()-2 ), 2, 2 );
		fp.addCell( prev2DebitField, 1, 2 );
		fp.addCell( prev2CreditField, 2, 2 );
		fp.addCell( new JLabel( "''", JLabel.CENTER ), 2, 2 );
		fp.addCell( prev2BalanceField, 2, 2 );
		fp.newRow();
		// Recomputes the shown balance whenever either previous-year field is validated, and
		// always accepts the input. If either side is null it passes null, which
		// NonNullAmountField stores as zero.
		Function prevYrClcBln = (prevYr)->{
				BigDecimal d = prevYearDebitField.getDecimal();
				BigDecimal h = prevYearCreditField.getDecimal();
				if( d != null && h != null ) {
					prevYearBalanceField.setObject( d.subtract( h ) );
				} else
					prevYearBalanceField.setObject( (BigDecimal)null );
				return true;
		};
		prevYearDebitField.setValidator( prevYrClcBln );
		prevYearCreditField.setValidator( prevYrClcBln );
		Function prev2YrClcBln = (prev2Yr)->{
			BigDecimal d = prev2DebitField.getDecimal();
			BigDecimal h = prev2CreditField.getDecimal();
			if( d != null && h != null ) {
				prev2BalanceField.setObject( d.subtract( h ) );
			} else
				prev2BalanceField.setObject( (BigDecimal)null );
			return true;
		};
		prev2DebitField.setValidator( prev2YrClcBln );
		prev2CreditField.setValidator( prev2YrClcBln );
		return fp;
	}

	/**
	 * Date cells are disabled, so period dates can be read but not edited.
	 */
	private DateField createRowLabel() {
		DateField df = new DateField();
		df.setEnabled( false );
		return df;
	}

	/**
	 * Amount fields start disabled and at zero; refreshLevel enables the previous-year ones for
	 * movement accounts.
	 */
	private DecimalField createAmountField() {
		DecimalField af = new NonNullAmountField( this, 12, 2 );
		af.setEnabled( false );
		af.setObject( Amounts.ZERO );
		return af;
	}

	private ValueHolder createTotalField() {
		ValueHolder tf = new NonNullTotalField( this );
		tf.setObject( Amounts.ZERO );
		return tf;
	}

	@Override
	public void showMenu() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, SocketException {
		String swCode = getRow().getString( "CODIGO" );
		// Returns without showing a menu when the record has no code.
		if( swCode == null ) return;
		String iname;
		if( swCode.length() == module.config.getMovementLevel() ) {
			iname = "Consultar apuntes por cuenta";
			String iname2 = "Consultar cuentas con mismo nombre";
			// The menu is built only once, and the chosen item is matched against the same two
			// strings each time.
			if( actionMenu == null ) {
				actionMenu = new PopupMenu( getContext(), "Cuentas - Menu" );
				actionMenu.addItem( iname );
				actionMenu.addItem( iname2 );
			}
			Object c = actionMenu.choose();
			if( iname.equals( c ) ) {
				DataRow dr = new DataRow();
				dr.addColumn( "CODIGO" );
				dr.set( "CODIGO", swCode );
				// Opens ApuntesCuentas with a one-column row holding the account code.
				getContext().openForm( "ApuntesCuentas", dr );
			} else if( iname2.equals( c ) ) {
				if( accountSearch == null ) {
					accountSearch = new AccountSearch( getContext(), getConnection(), module.config );
				}
				accountSearch.setSearchText( nameField.getText() );
				// On confirmation, the selected account's code replaces the code field and the
				// record is reloaded.
				if( accountSearch.showDialog() ) {
					codeField.setText( accountSearch.getSelectedRow().getString( "CODIGO" ) );
					loadRecord( getRow() );
				}
			}
		} else {
			//Show lower level accounts
			iname = "Cuentas inferiores";
			// Filters the shared lower-accounts table on CACUM equal to this code, so it lists the
			// accounts whose CACUM holds the current code.
			DataRow filter = new DataRow();
			filter.addColumn( "CODIGO" );
			filter.addColumn( "CACUM" );
			filter.set( "CACUM", swCode );
			TableDefinition tdef1 = module.getLowerAccountsTable();
			// The title is reset on every call because the same table definition is reused across
			// calls.
			tdef1.setTitle( iname + " : " + swCode );
			tdef1.showFiltered( "CODIGO", filter, true );
			DataRow sel1 = tdef1.getSelectedRow();
			// Another account is loaded only when the dialog was accepted and a row was selected.
			if( tdef1.isAccepted() && sel1 != null ) {
				codeField.setText( sel1.getString( "CODIGO" ) );
				loadRecord( getRow() );
			}
		}
	}

}
