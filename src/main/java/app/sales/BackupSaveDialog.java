package app.sales;

import javax.swing.JLabel;
import javax.swing.border.EmptyBorder;

/**
 * Ventana de BackupDialog que muestra el nombre de la base de datos y pide el archivo destino.
 */

@SuppressWarnings("serial")
class BackupSaveDialog extends BaseDialog
{	final BackupDialog owner;
	
	BackupSaveDialog(BackupDialog x)
	{	super(x);
		owner=x;
		
		FormPanel form=new FormPanel();
		form.setBorder(new EmptyBorder(5,5,5,5));
		JLabel label=new JLabel(x.dbName);
		label.setFont(UiUtil.TITLE_FONT);
		form.addRow("Nombre de la base de datos:  ");
		form.append(label);
		form.addRow("Pulse");
		form.append(Icons.ACCEPT);
		form.append("y seleccione el archivo destino . . .");

		getContentPane().add(form);
	}

	/**
	 * Solicita el archivo destino y, si se elige uno, hace la copia de seguridad.
	 */

	@Override public void accept()
	{	FileChooser fc=new FileChooser();
		fc.setTitle(getTitle());
		// Proposes the database name with the bd4 extension, for example VENTAS becomes
		// VENTAS.bd4.
		fc.setFileName(owner.dbName + ".bd4");
		fc.setExtension("bd4");
		// If the file choice is cancelled, the dialog stays open and no backup starts.
		if (fc.showSaveDialog(getContext()))
		{	closeDialog();
			new BackupTask(owner, fc.getFile());
		}
	}
}
