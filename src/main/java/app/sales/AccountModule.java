/*
 * Sets up the account maintenance window and the account pick-lists used elsewhere in the package.
 * The constructor stores the accounting parameters and then lays out an AccountPanel. The static
 * factories build table definitions over CUENTAS whose code column width comes from the movement
 * level. The lower-accounts table is built once per module and reused by the panel's menu.
 */
package app.sales;

import java.math.BigDecimal;
import java.util.function.Function;

public class AccountModule extends BaseFrame
{
	/**
	 * Read by AccountPanel for the movement level, period dates and opening-day count, so it must
	 * be assigned before the panel is built, as the constructor does.
	 */
	AccountingParams config;

	public AccountModule( AppContext2 app, AccountingParams params ) {
		super(app);
		config = params;
		// The panel's constructor creates and binds its fields, so buildLayout has to run after it
		// to place the finished widgets.
		new AccountPanel( this ).buildLayout();
	}

	public static TableDefinition createAccountTable(AppContext2 app, AccountingParams config ) {
		TableDefinition td = new TableDefinition( app, "Cuentas", "CUENTAS", "CODIGO", 0, true );
		td.addColumn( "CODIGO", "Código", config.getMovementLevel(), "CODIGO" );
		td.addColumn( "NOMBRE", "Nombre", 40, "NOMBRE,CODIGO" );
		return td;
	}

	public static TableDefinition createLevel4Table(AppContext2 app ) {
		TableDefinition td = new TableDefinition( app, "Cuentas de nivel 4", "CUENTAS", "CODIGO", 1, true );
		td.addColumn( "CODIGO", " Código ", 4, "NIVEL,CODIGO" );
		td.addColumn( "NOMBRE", "Nombre", 40, "NIVEL,NOMBRE,CODIGO" );
		return td;
	}

	public static TableDefinition createMovementTable(AppContext2 app, AccountingParams config ) {
		TableDefinition td = new TableDefinition( app, "Cuentas de movimiento", "CUENTAS", "CODIGO", 1, true );
		td.addColumn( "CODIGO", "Código", config.getMovementLevel(), "NIVEL,CODIGO" );
		td.addColumn( "NOMBRE", "Nombre", 40, "NIVEL,NOMBRE,CODIGO" );
		// Joins SUMAS_CUENTA under the alias S so that each movement account row can also show the
		// S.SALDO column.
		td.addJoin( "SUMAS_CUENTA (CODIGO) S" );
		td.addDecimalColumn( "S.SALDO", "Saldo", 12, 2 );
		return td;
	}

	private TableDefinition lowerAccountsTable;

	/**
	 * Built on first call and cached in the field, so every later call returns the same
	 * definition; AccountPanel.showMenu retitles and refilters it each time. It keeps the 14
	 * per-period DEBE and HABER columns hidden, and its Saldo column adds debit minus credit over
	 * all 14 periods: debits 100 and 50 with credits 30 and 0 in the first two periods, and zero
	 * elsewhere, give 120.
	 */
	final TableDefinition getLowerAccountsTable() {
		if( lowerAccountsTable == null ) {
			lowerAccountsTable = new TableDefinition( getContext(), "Cuentas inferiores", "CUENTAS", "CODIGO", 1 );
			lowerAccountsTable.addColumn( "CODIGO", "Código", config.getMovementLevel(), "CACUM,CODIGO" );
			lowerAccountsTable.addColumn( "NOMBRE", "Nombre", 40 );
			for( int i = 0; i < 14; i++ )
			{
				lowerAccountsTable.addHiddenColumn( "DEBE"+i );
				lowerAccountsTable.addHiddenColumn( "HABER"+i );
			}
			lowerAccountsTable.addComputedColumn( "Saldo", 12, 2, (Function<DataRow, Object>) (row)->{
				BigDecimal s = Amounts.ZERO;
				for( int i = 0; i < 14; i++ ) {
					s = s.add(row.getDecimal("DEBE"+i).subtract(row.getDecimal("HABER"+i)));
				}
				return s;
			} );
		}
		return lowerAccountsTable;
	}

}
