/*
 * Runs the IVA_347_MAIL procedure in the background. It passes an array holding either year,
 * taxpayer type and cash option for a new mailing, or just the code of a pending one. Each
 * returned row becomes a progress message, and the task returns early if it stops running. A new
 * mailing then calls the procedure again with null to read the created CODIGO, and the IVA347MAIL
 * form opens on that code.
 */
package app.sales;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import lib.util.XArray;

/**
 * Tarea en segundo plano para envío de e-mails para el 347.
 */
@SuppressWarnings("serial")
class Mail347SendTask extends TaskBase {

	private final Integer targetCode;	

	final Mail347PrepDialog dialog;
	
	Mail347SendTask(Mail347PrepDialog dialog, Integer code) {
		super(dialog);
		this.dialog = dialog;
		targetCode = code;
	}
	

	@Override
	public void execute() throws SQLException {
		try (PreparedStatement ps = getConnection().prepareStatement("CALL IVA_347_MAIL (?)")) {
			Integer code = targetCode;
			XArray params = new XArray();
			if (code == null) {
				params.add(dialog.yearField.getObject());
				params.add(dialog.clientTypeCombo.getObject());
				params.add(dialog.cashCombo.getObject());
			}
			else {
				params.add(code);
			}
			ps.setObject(1, params);
			ResultSet result = ps.executeQuery();
			while (isRunning() && result.next())
				addMessage(result.getString(1));			
			if (!isRunning())
				return;
			if (code == null) {
				ps.setObject(1, null);
				result = ps.executeQuery();
				result.next();
				code = (Integer) result.getObject("CODIGO");
			}
			finish();
			DataRow r = new DataRow("CODIGO");
			r.set("CODIGO", code);
			dialog.getContext().openForm("IVA347MAIL", r);
		}
	}
	
}
