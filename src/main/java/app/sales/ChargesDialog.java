package app.sales;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.math.BigDecimal;
import java.net.SocketException;
import java.sql.SQLException;

import lib.util.ValueSource;

/** Diálogo para capturar los gastos y retrocesiones al marcar un efecto como impagado o reclamado.
*/
class ChargesDialog extends DataDialog {

	private DecimalField interests = new DecimalField(9, 2); // Retrocesión de intereses (<= 0)
	private DecimalField commissions = new DecimalField(9, 2); // Comisiones
	private DecimalField postage = new DecimalField(9, 2); // Gastos de correo
	private CheckBox chargedExpenses = new CheckBox("Gastos a Cargo del Cliente");
	private DateField accountingDate = new DateField();

	final RemittanceForm remittanceForm;

	ChargesDialog(RemittanceForm parent) {
		super(parent.getContext(), "Remesas");
		this.remittanceForm = parent;

		DataRow r = getSessionState();
		r.bind("COMISIONES", commissions);
		r.bind("CORREO", postage);
		r.bind("INTERESES", interests);
		r.bind("GASTOSCLI", chargedExpenses);
		r.bind("FECHA", accountingDate);

		setLabel(commissions, "Gastos Comisiones");
		setLabel(postage, "Gastos Correo");
		setLabel(interests, "Retrocesión Intereses");
		setLabel(accountingDate, "Fecha Asiento");

		// Commissions and postage must be zero or more, while the interest rebate must be zero or
		// less. Zero is valid for all three.
		addTask(commissions, () -> {
			try {
				BigDecimal n = commissions.getDecimal();
				if (n.signum() < 0) {
					throw new SQLException("Los gastos de comisiones deben ser mayores o iguales que 0.");
				}
			}
			catch (Throwable t) {
				throw sneakyThrow(t);
			}
		});

		addTask(postage, () -> {
			try {
				BigDecimal n = postage.getDecimal();
				if (n.signum() < 0) {
					throw new SQLException("Los gastos de correo deben ser mayores o iguales que 0.");
				}
			}
			catch (Throwable t) {
				throw sneakyThrow(t);
			}
		});

		addTask(interests, () -> {
			try {
				BigDecimal n = interests.getDecimal();
				if (n.signum() > 0) {
					throw new SQLException("La retrocesión de intereses debe ser menor o igual que 0.");
				}
			}
			catch (Throwable t) {
				throw sneakyThrow(t);
			}
		});

		// Defaults of zero pass every validator. Charges default to the client.
		BigDecimal zero = BigDecimal.ZERO;
		setFieldValue(interests, zero);
		setFieldValue(commissions, zero);
		setFieldValue(postage, zero);
		setFieldValue(chargedExpenses, Boolean.TRUE);

		registerObject((ValueSource) accountingDate);

		FormPanel panel = new FormPanel();
		panel.setBorder(new PanelBorder());
		panel.addRow("Gastos Comisiones:", commissions);
		panel.addRow("Gastos Correo:", postage);
		panel.addRow("Retrocesión Intereses:", interests);
		panel.addRow("Fecha Asiento:", accountingDate);
		panel.addRow("", chargedExpenses);
		
		getContentPane().add(panel);
	}

	/** Prepara la ventana para solicitar los datos para actualizar un cobro
	de una remesa como impagado o reclamado.
	Se exige un valor de 0 o mayor que 0 para los gastos de comisiones.
	@param returned true para 'impagado', false para 'reclamado'.
	@param date La fecha por defecto del asiento.
	*/
	void applyStatus(boolean returned, Object date) throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, SocketException {
		String txt = returned ? "Impagado" : "Reclamado";
		setTitle("Remesas - Efecto " + txt);
		refresh();
		// Disabled for an unpaid effect. EffectsForm also sends null for interests in that case,
		// so any value left here is ignored.
		interests.setEnabled(!returned); // Los intereses no se piden para un efecto impagado
		// Set after refreshFields(), so this date is the one shown.
		accountingDate.setObject(date); // El valor por defecto
		// The caller reads the entered values afterwards through snapshot().
		super.open();

		UiUtil.refresh(commissions);
	}

	// Relanza la excepción sin declararla.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
