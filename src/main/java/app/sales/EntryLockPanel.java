/*
 * Lets the user move, keep or clear the date up to which accounting entries are locked. The owner
 * window holds both date fields: the previous date is read-only and reloaded from AccountingParams
 * on open, and the new date starts empty. accept compares the new date with the previous one and
 * asks for confirmation when clearing the lock or moving it back. save writes the new date to
 * PARCONT and reloads the settings.
 */
package app.sales;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.swing.border.EmptyBorder;

import lib.util.XDate;

/**
 * Panel de bloqueo de asientos.
 */

class EntryLockPanel extends BaseDialog {

	final EntryLockWindow	owner;
	
/*----------------------------------------------------------*/

	EntryLockPanel(EntryLockWindow owner) {
		
		super(owner);
		this.owner = owner;

	// Fechas de bloqueo.
		
		owner.previousLockDate.setEnabled(false);

		DataRow buf = getParams();
		buf.bind("FECHAANT", owner.previousLockDate);
		buf.bind("FECHA", owner.lockDate);

	// Validación.
		
		addValidator(owner.lockDate, () -> {
			XDate f = owner.lockDate.getDate();
			// Fails only when both dates are empty, meaning there is no lock to clear and no new
			// date given.
			if (!(owner.previousLockDate.getDate() != null || f != null))
				throw new SQLException("No se ha indicado la fecha de bloqueo.");
		});

	// Generar la página.

		FormPanel p = new FormPanel();
		p.setBorder(new EmptyBorder(5, 5, 5, 5));
		p.addRow("Fecha de bloqueo anterior:", owner.previousLockDate);
		p.addRow("Fecha de bloqueo nueva:", owner.lockDate);
		p.addGap(2);
		
		p.addCell("Pulse", 2);
		p.append(Icons.ACCEPT);
		p.append("para realizar el bloqueo . . .");
		getContentPane().add(p);
	}

/*----------------------------------------------------------*/

	@Override
	public void reset() {

		owner.previousLockDate.setObject(owner.company.getBlockDate());
		owner.lockDate.setObject(null);
	}

/*----------------------------------------------------------*/

	@Override
	public void accept() throws IOException, SQLException {
		
		if (!Validator.validate(this)) return;
		
		XDate fA = owner.previousLockDate.getDate();

		XDate f = owner.lockDate.getDate();
		// An empty new date means clearing the lock, which goes ahead only after confirmation.
		if (f == null) {
			if (Dialogs.confirm(this, "Atención", "¿Desea anular el bloqueo de asientos?", "Sí", "No", Dialogs.WARNING))
				super.accept();
			return;
		}

		// With no previous lock or a later date, the change is accepted without asking; for
		// example, moving from the end of March to the end of June.
		if (fA == null || f.compareTo(fA) > 0) {
			super.accept();
			return;
		} 
		
		// An earlier date moves the lock back and needs a confirmation that shows the new date.
		if (f.compareTo(fA) < 0) {
			if (Dialogs.confirm(this, "Atención", "¿Desea hacer retroceder la fecha de bloqueo del registro de IVA a '"
					+ f.getDMY() + "'?", "Sí", "No", Dialogs.WARNING)) {
				super.accept();
			}
			return;
		}

		// The same date changes nothing, so the dialog shows a notice and closes without
		// accepting.
		if (f.compareTo(fA) == 0) {
			Dialogs.showMessage(this, "Atención", "No se ha modificado la fecha de bloqueo.", "Aceptar", Dialogs.INFORMATION);
			closeDialog();
			return;
		}
		
		// Unreachable, because the three comparisons above cover every result.
		throw new AssertionError();
	}

/*----------------------------------------------------------*/

	@Override
	public void save()
		throws EOFException, FileNotFoundException, InterruptedIOException, SocketException, SQLException	{

		// Only the PARCONT row with CODIGO 1 is updated; clearing the lock writes a null date.
		try (PreparedStatement st = getConnection().prepareStatement("UPDATE PARCONT SET FECHABLOQ=? WHERE CODIGO=1")) {
			st.setObject(1, owner.lockDate.getDate());
			st.executeUpdate();
			getConnection().commit();
		}

		// Reloads the settings so the new lock date takes effect in the running context.
		getContext().reloadSettings();
	}

/*----------------------------------------------------------*/

	@Override
	public void onOpen() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, SocketException {
		
		super.onOpen();
		
		try {
			// Errors from reset are shown rather than thrown, so the dialog still opens.
			reset();
		}
		catch (Exception e) {
			showError(e);
		}
	}
}
