/*
 * Purges collections by calling DEPURAR_COBROS with the account and remittance-check values taken
 * from a RemittanceOptionsPanel.
 */
package app.sales;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Depuración de cobros.
 */

public class CollectionsPurgeTask extends QueryTask {

	private RemittanceOptionsPanel 	params = new RemittanceOptionsPanel(this);

/*----------------------------------------------------------*/

	public CollectionsPurgeTask(AppContext2 t, AccountingParams acc) {
		super(t, acc, "Depuración de cobros");
	}

/*----------------------------------------------------------*/

	@Override
	protected PreparedStatement prepareQuery(Connection cnx) throws SQLException {

		// Parameter order is the account first, then the remittance-check value. The statement is
		// returned without being executed.
		PreparedStatement st = cnx.prepareStatement("CALL DEPURAR_COBROS (?,?)");
		st.setObject(1, params.accountField.getObject());
		st.setObject(2, params.remittanceCheck.getObject());
		
		return st;
	}
}
