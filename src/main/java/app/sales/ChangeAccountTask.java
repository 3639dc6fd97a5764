/*
 * Calls the CUENTASMOV_CAMBIAR procedure with the dialog's origin and destination accounts and
 * shows the first column of each returned row as a progress step.
 */
package app.sales;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Proceso de cambio de las referencias a la cuenta origen por la cuenta destino.
 */

class ChangeAccountTask extends TaskBase {

	final ChangeAccountDialog	owner;
	
/*----------------------------------------------------------*/

	ChangeAccountTask(ChangeAccountDialog owner) {
		
		super(owner.parent);
		this.owner = owner;
	}

/*----------------------------------------------------------*/

	@Override
	public void execute() throws SQLException {

		try (PreparedStatement st = getConnection().prepareStatement("CALL CUENTASMOV_CAMBIAR (?,?)")) {
			// A fetch size of 1 asks the driver for rows one at a time, so each step can be shown
			// as it arrives.
			st.setFetchSize(1);
			st.setObject(1, owner.e_origen.getObject());
			st.setObject(2, owner.e_destino.getObject());
			
			ResultSet rs = st.executeQuery();
			// Reading stops once isRunning() turns false, leaving any remaining rows unread. The
			// statement is still closed by try-with-resources.
			while (isRunning() && rs.next()) {
				showProgress("Pasos realizados:  " + rs.getObject(1));
			}
		}
	}
}
