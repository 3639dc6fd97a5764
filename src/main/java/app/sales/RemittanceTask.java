/*
 * Runs REMESAS_REALIZAR with the window's remittance fields and the owner's selection, then opens
 * the chosen outputs for the remittance it creates.
 */
package app.sales;

import java.awt.EventQueue;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

class RemittanceTask extends TaskBase {
final RemesaWindow window;

RemittanceTask(RemesaWindow owner) {
	super(owner.owner40);
	this.window = owner;
}

@Override
public void execute() throws SQLException {
	final String sql = "CALL REMESAS_REALIZAR (?,?,?,?,?,?)";
	try (PreparedStatement statement = getConnection().prepareStatement(sql)) {
		int index = 1;
		statement.setObject(index++, window.fechaRemesa.getObject());
		statement.setObject(index++, window.tipoRemesa.getObject());
		statement.setObject(index++, window.fechaCargo.getObject());
		statement.setObject(index++, window.banco.getObject());
		statement.setObject(index++, window.generarAsientoBoton.getObject());
		statement.setObject(index++, window.owner40.selection);

		ResultSet rs = statement.executeQuery();

		// If the task was stopped or no row comes back, the method returns without calling
		// finish() and without any report.
		if (!isRunning() || !rs.next())
			return;
		// The first row carries the new remittance number and later rows are progress only;
		// Integer.valueOf throws if that text is not numeric.
		Integer numero = Integer.valueOf(rs.getString(1));

		while (isRunning() && rs.next()) {
			showProgress("Realizado hasta:  " + rs.getString(1));
		}

		if (!isRunning())
			return;

		DataRow row = new DataRow("CODIGO", "TIPO");
		row.set("CODIGO", numero);
		row.set("TIPO", window.tipoRemesa.getObject());

		// On the event thread, finish() runs first, then the report and the file form open with
		// the number and TIPO held in row.
		EventQueue.invokeLater(
			() ->  {
			finish();

			if (window.listarRemesaBoton.isSelected())
				window.getAppContext().printReport("RemesaBanco", row);

			if (window.crearFicheroBoton.isSelected())
				window.getAppContext().openForm("RemesasDisco", row);
		});
	}
}

}
