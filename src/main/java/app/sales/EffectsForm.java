/*
 * Shows the effects (collections) of the current remittance as a read-only grid under the
 * remittance header editor, and acts on the selected effect through a popup menu. Each grid row
 * loads the effect code and due date into shared holders, and a lookup on COBROS fills the
 * effect's situation. showMenu branches on that situation: situation "1" offers five actions, each
 * of which calls a stored procedure inside runTask or opens a dialog; situations "2" and "3" offer
 * a return to 'Al Cobro'. Every handled branch ends by refreshing the header, then this grid, and
 * then queues a row update on the event thread. The two dialogs are created on first use and
 * reused after that.
 */
package app.sales;

import java.awt.EventQueue;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.function.Function;

import lib.util.ValueHolder;

/** Administración de los efectos (cobros) de la remesa.
*/
class EffectsForm extends FormBase {
	/**
	 * Bound to COBRO in the grid row and to CODIGO in the lookup row, so the current row's effect
	 * code drives the COBROS lookup; the procedure calls, showCollection and DueDateDialog read
	 * it.
	 */
	ValueHolder effectId = new ValueHolder(); // CODIGO (de cobros.)
	/**
	 * DueDateDialog.open uses it as the initial value, and markReturned passes it as the default
	 * accounting date.
	 */
	ValueHolder dueDateField = new ValueHolder();
	private ValueHolder situation = new ValueHolder(); // SITUACION
	private PopupMenu actionMenu;
	/**
	 * Created on the first call to markReturned and reused afterwards; dueDateDialog follows the
	 * same pattern in openDueDateDialog.
	 */
	private ChargesDialog chargesDialog;
	private DueDateDialog dueDateDialog;

	final RemittanceForm remittanceForm;

	EffectsForm(RemittanceForm parent) {
		super(parent, "COBROSREM", "Efectos");
		this.remittanceForm = parent;
		// The grid is read-only; changes happen only through showMenu() and stored procedures.
		setInsertEnabled(false);
		setEditable(false);
		setDeleteEnabled(false);
		setPrintEnabled(false);
		setMenuEnabled(true);

		DataRow r = getRow();
		r.addColumn("REMESA");
		r.addColumn("CLIENTE");
		r.bind("FECHAVEN", dueDateField);
		r.bind("COBRO", effectId);
		// The key starts with REMESA, so rows are identified within their remittance.
		setKeyColumns("REMESA,CLIENTE,FECHAVEN,COBRO");
		setMaster(parent.remittanceEditor);
		
		DataRow r2 = new DataRow();
		r2.bind("CODIGO", effectId);
		r2.bind("SITUACION", situation);
		// SITUACION is taken from COBROS by effect code, and showMenu() branches on it.
		addLookup("CODIGO", r2, "COBROS");

		CobrosTable table = createTable(11);
		table.addColumn("FECHAVEN", "Vencimiento", "REMESA,FECHAVEN,CLIENTE,COBRO");
		// The column width comes from the context's level limit, as for the bank code in the
		// header.
		table.addColumn("CLIENTE", "", parent.context.getLevelLimit(), "REMESA,CLIENTE,FECHAVEN,COBRO");
		// El enlace siguiente obtiene la descripción del cliente.
		table.addJoin("CLIENTE", "CODIGO", "CLIENTES");
		// Client names live in CONTACTS, reached through the client's TIPO together with its code.
		table.addJoin("CLIENTES.TIPO,CLIENTE", "TIPO,CODIGO", "CONTACTOS");
		table.addColumn("CONTACTOS.NOMBREF", "Cliente", 11);
		// Datos del cobro
		table.addJoin("COBRO", "CODIGO", "COBROS");
		table.addColumn("COBROS.DOCUMENTO", "Documento", 20);
		table.addColumn("COBROS.FORMAPAGO", "", 2);
		table.addJoin("COBROS.FORMAPAGO", "CODIGO", "FORMASPAGO");
		table.addColumn("FORMASPAGO.NOMBRE", "Forma pago", 11);
		// These three hidden columns exist only to feed the two computed columns below.
		table.addHiddenColumn("COBROS.IMPORTE");
		table.addHiddenColumn("COBROS.CAMBIO");
		table.addHiddenColumn("COBROS.SITUACION");
		table.addComputedColumn("Importe", 9, 2, (Function<DataRow, Object>) r1 -> {
			BigDecimal i = r1.getDecimal("COBROS.IMPORTE");
			BigDecimal cambio = r1.getDecimal("COBROS.CAMBIO");
			// The amount is converted by the exchange factor and rounded half up to cents, e.g.
			// IMPORTE 10.50 and CAMBIO 1.2345 give 12.96225, which is shown as 12.96.
			return i.multiply(cambio).setScale(2, RoundingMode.HALF_UP);
		});

		// Prepara una columna con el estado actual
		table.addComputedColumn("", 1, (Function<DataRow, Object>) r1 -> {
			// The same situation codes that showMenu branches on are shown as one letter: "1"
			// blank, "2" P, "3" I, anything else "?".
			Object st = r1.getValue("COBROS.SITUACION");
			return "1".equals(st)
			? ""
			: "2".equals(st)
				? "P"
				: "3".equals(st)
					? "I"
					: "?";
		});
	}

	@Override
	public void showMenu() throws EOFException, FileNotFoundException, InterruptedIOException, SocketException, SQLException {
		// Read from the COBROS lookup for the current grid row, not from the hidden grid column.
		Object sit = situation.getObject();
		if (sit.equals("1")) {
			String s1 = "Cambiar situación del efecto a 'Pagado'"; // Actualizar riesgos
			String s2 = "Cambiar situación del efecto a 'Impagado'"; // Diálogo de impagado
			String s3 = "Cambiar fecha de vencimiento"; // Diálogo de fecha de vencimiento
			String s4 = "Reclamar efecto"; // Diálogo de reclamación
			String s5 = "Consultar cobro"; // Abre el editor de cobros
			// Built only once; selections are matched by string equality, so the item texts must
			// stay identical to s1 to s5.
			if (actionMenu == null) {
				actionMenu = new PopupMenu(getContext(), "Remesas - Menu");
				actionMenu.addItem(s1);
				actionMenu.addItem(s2);
				actionMenu.addItem(s3);
				actionMenu.addItem(s4);
				actionMenu.addItem(s5);
			}
			// A null result means the menu was closed without a choice, and the method goes
			// straight to the refresh steps.
			Object selected = actionMenu.choose();
			if (selected != null) {
				if (s1.equals(selected)) {
					updateRisks();
				}
				else if (s2.equals(selected)) {
					markReturned(true); // 'Impagado'
				}
				else if (s4.equals(selected)) {
					markReturned(false); // 'Reclamado'
				}
				else if (s3.equals(selected)) {
					openDueDateDialog();
				}
				else if (s5.equals(selected)) {
					showCollection();
				}
				else {
					throw new AssertionError();
				}
			}
		}
		else if (sit.equals("2") || sit.equals("3")) {
			// Cobro pagado o impagado.
			// Devolverlo al estado de 'Al Cobro'
			String question = "¿ Desea cambiar la situación del efecto actual a 'Al Cobro' ?";
			// Only the "Sí" answer (true) returns the effect to 'Al Cobro'.
			boolean b = Dialogs.confirm(remittanceForm, "Remesas", question,
				"Sí", "No", Dialogs.QUESTION);
			if (b) {
				markCollected();
			}
		}
		else {
			throw new SQLException("Situación incorrecta.");
		}
		// The header is re-read first because its totals come from REMESAS; the grid is then
		// refreshed and its rows updated later on the event queue.
		remittanceForm.remittanceEditor.refresh();
		refresh();
		EventQueue.invokeLater(getTable()::updateRows);
	}

	private void updateRisks() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, SocketException {
		// The lambda cannot declare checked exceptions, so SQL errors leave it through sneakyThrow
		// and reach runTask unchanged.
		runTask( () -> {
			try (PreparedStatement st = getConnection().prepareStatement("CALL REMESAS_ACT_RIESGOS (?)") ) {
				st.setObject(1, effectId.getObject());
				st.executeUpdate();
			}
			catch (Throwable t) {
				throw sneakyThrow(t);
			}
		});
	}

	private void markCollected() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, SocketException {
		runTask( () -> {
			try (PreparedStatement st = getConnection().prepareStatement("CALL REMESAS_EF_ALCOBRO (?)") ) {
				st.setObject(1, effectId.getObject());
				st.executeUpdate();
			}
			catch (Throwable t) {
				throw sneakyThrow(t);
			}
		});
	}

	/** Consulta los gastos a anotar al marcar un efecto
	de la remesa como impagado o reclamado.
	@param returned true para 'impagado', false para 'reclamado'.
	*/
	private void markReturned(boolean returned) throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, SocketException {
		if (chargesDialog == null) {
			chargesDialog = new ChargesDialog(remittanceForm);
		}
		// applyStatus opens the dialog for 'Impagado' or 'Reclamado'; if snapshot returns null,
		// the method returns without calling any procedure.
		chargesDialog.applyStatus(returned, dueDateField.getObject());
		DataRow r = chargesDialog.snapshot();
		if (r == null) {
			return;
		}
		runTask(() -> {
			// Parameter order: effect code, commissions, postage, interest, charges to the client
			// flag, and accounting date.
			try (PreparedStatement st = getConnection().prepareStatement("CALL REMESAS_EF_IMPREC (?,?,?,?,?,?)") ) {
				int i = 1;
				st.setObject(i++, effectId.getObject());
				st.setObject(i++, r.getValue("COMISIONES"));
				st.setObject(i++, r.getValue("CORREO"));
				// A returned effect sends null for interest, which matches the dialog disabling
				// that field in this case.
				st.setObject(i++, returned ? null : r.getValue("INTERESES")); // No informa los intereses en caso de impagado
				st.setObject(i++, r.getValue("GASTOSCLI"));
				st.setObject(i++, r.getValue("FECHA"));
				st.executeUpdate();
			}
			catch (Throwable t) {
				throw sneakyThrow(t);
			}
		});
	}

	private void openDueDateDialog() {
		if (dueDateDialog == null) {
			dueDateDialog = new DueDateDialog(remittanceForm);
		}
		dueDateDialog.open();
	}

	private void showCollection() {
		// Opens the COBROS form on the current effect by building a one-column key row.
		DataRow key = new DataRow("CODIGO");
		key.set("CODIGO", effectId.getObject());
		getContext().openForm("COBROS", key);
	}

	// Relanza la excepción sin declararla.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// Because generics are erased this is a plain throw; callers infer T as an unchecked type,
		// so checked exceptions pass through undeclared, and the return type lets callers write
		// "throw sneakyThrow(t)".
		throw (T) thrown;
	}
}
