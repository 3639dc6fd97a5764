/*
 * Shows a prompt to run an update over all databases and, on accept, asks for a warning
 * confirmation that stresses keeping a backup. Only a "Sí" answer closes the dialog and starts the
 * task; "No" leaves it open.
 */
package app.sales;

import javax.swing.border.EmptyBorder;

class AllDatabasesUpdateDialog extends BaseDialog
{
	final DatabaseUpdate owner;

	AllDatabasesUpdateDialog(DatabaseUpdate owner) {
		super(owner);
		this.owner = owner;

		FormPanel p = new FormPanel();
		p.setBorder(new EmptyBorder(5, 5, 5, 5));
		p.addRow("Pulse");
		p.append(Icons.EXECUTE);
		p.append("para realizar la actualizaci\u00f3n . . .    ");

		getContentPane().add(p);
	}

	@Override public void accept()
	{
		if (Dialogs.confirm(getOwnerWindow(), owner.getTitle(),
			"Se va a proceder a la actualizaci\u00f3n de todas las bases de datos.\n\n"+
			"Es muy importante tener guardada una copia de seguridad de las bases de datos para que este proceso sea reversible.\n\n"+
			"\u00bf Desea continuar ?",
			"S\u00ed", "No", Dialogs.WARNING))
		{
			closeDialog();
			new SendReportTask(owner);
		}
	}

}
