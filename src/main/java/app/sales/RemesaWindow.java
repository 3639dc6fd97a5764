/*
 * Dialog that collects the remittance date, type, charge date and bank, and shows the available
 * bank risk and the remittance total as read-only fields. The constructor builds the editors,
 * binds them to session parameters and lookups, and then lays them out. The bank lookups fill
 * holders whose setObject recomputes the available risk. Dates are adjusted and validated against
 * owner40.cobros.primerVencimiento, the total is copied from owner40.cobros, and calculate hands
 * off to RemittanceTask.
 */
package app.sales;

import java.math.BigDecimal;
import java.sql.SQLException;

import javax.swing.event.ChangeListener;

import lib.util.XDate;

class RemesaWindow extends DataDialog
{
	DateField fechaRemesa = new DateField();
	DateField fechaCargo = new DateField();
	ComboBox tipoRemesa = new ComboBox(false);
	TextField banco;

	private TextField nombreBanco = new TextField(40);
	private DecimalField riesgoDisponible = new DecimalField(10, 2);
	private DecimalField totalRemesa = new DecimalField(10, 2);
	CheckBox generarAsientoBoton = new CheckBox("Generar asiento"); //$NON-NLS-1$
	CheckBox crearFicheroBoton = new CheckBox("Crear archivo en disco"); //$NON-NLS-1$
	CheckBox listarRemesaBoton = new CheckBox("Listar remesa"); //$NON-NLS-1$

	private lib.util.ValueHolder riesgoLimiteField;
	private lib.util.ValueHolder riesgoActualField;

	final RemesaModel owner40;

	RemesaWindow(RemesaModel owner)
	{
		super(owner.getContext(), owner.getTitle());
		owner40 = owner;
		// banco is created here rather than at the field declaration because it needs the owner's
		// context for its level limit.
		banco = new LookupField(owner40.context.getLevelLimit());

		// The order matters: the editors must be set up before they are bound, and binding happens
		// before the panel that displays them is built.
		initComponents();
		applyDependencies();
		runTasksBeforeAccept();
	}

	private void initComponents()
	{
		tipoRemesa.clear();
		tipoRemesa.addOption("Al cobro", "C"); //$NON-NLS-1$
		tipoRemesa.addOption("Al descuento", "D"); //$NON-NLS-1$
		tipoRemesa.addOption("Gestion de cobro", "G"); //$NON-NLS-1$
		// For types D and G the charge date is cleared and disabled. The remittance date is pulled
		// back to the first due date when it is empty or later, so 15/03 with a first due date of
		// 10/03 becomes 10/03. Type C re-enables the charge date.
		tipoRemesa.addChangeListener((ChangeListener) se ->
		{
			XDate fechaRem = fechaRemesa.getDate();
			String tipo = (String) tipoRemesa.getObject();
			if (tipo.equals("D") || tipo.equals("G")) //$NON-NLS-1$ //$NON-NLS-2$
			{
				fechaCargo.setObject(null);
				fechaCargo.setEnabled(false);
				if (fechaRem == null || fechaRem.compareTo(owner40.cobros.primerVencimiento) > 0)
				{
					fechaRemesa.setObject(owner40.cobros.primerVencimiento);
					Dialogs.showMessage(RemesaWindow.this, owner40.getTitle(),
							"Se ha ajustado la fecha de la remesa a la del primer vencimiento.", "Aceptar", //$NON-NLS-1$ //$NON-NLS-2$
							Dialogs.INFORMATION);
				}
			}
			else
			{
				assert tipo.equals("C"); //$NON-NLS-1$

				fechaCargo.setEnabled(true);
			}
		});

		// setObject is overridden so that each value the bank lookup writes triggers a
		// recalculation of the available risk.
		riesgoLimiteField = new lib.util.ValueHolder()
		{
			@Override
			public void setObject(Object limite)
			{
				super.setObject(limite);
				clickAccept();
			}
		};

		riesgoActualField = new lib.util.ValueHolder()
		{
			@Override
			public void setObject(Object riesgoActual)
			{
				super.setObject(riesgoActual);
				clickAccept();
			}
		};

		// Campos calculados, de solo lectura.
		riesgoDisponible.setEnabled(false);
		totalRemesa.setEnabled(false);
	}

	/**
	 * Enlaza los editores con los parámetros del diálogo, define las búsquedas del banco y de sus riesgos, los valores
	 * por defecto y las validaciones.
	 */
	private void applyDependencies()
	{
		// Parámetros del diálogo.
		DataRow params = getSessionState();
		// Each editor's value is stored in the session state under the key given here.
		params.bind("FECHA", fechaRemesa); //$NON-NLS-1$
		params.bind("TIPO", tipoRemesa); //$NON-NLS-1$
		params.bind("FCARGO", fechaCargo);
		params.bind("BANCO", banco); //$NON-NLS-1$
		params.bind("GENASIENTO", generarAsientoBoton); //$NON-NLS-1$
		params.bind("GENFICHDISCO", crearFicheroBoton); //$NON-NLS-1$
		params.bind("LISTREMESA", listarRemesaBoton); //$NON-NLS-1$

		// Búsqueda del nombre del banco.
		DataRow lookupBank = new DataRow();
		// The constant "B" limits the contact lookup to type B, so only that kind of contact
		// resolves as a bank and fills NOMBREF.
		lookupBank.bind("TIPO", new lib.util.ConstantValue("B")); //$NON-NLS-1$
		lookupBank.bind("CODIGO", banco); //$NON-NLS-1$
		lookupBank.bind("NOMBREF", nombreBanco); //$NON-NLS-1$
		showQuestion("TIPO,CODIGO", lookupBank, "CONTACTOS", "Banco"); //$NON-NLS-1$
		showWarning("CODIGO", lookupBank, "BancosRiesgos"); //$NON-NLS-1$

		// Límite y riesgo actual del banco.
		DataRow riskLimits = new DataRow();
		// Looks up the bank's code in BANCOS and writes RLIMITE and RACTUAL into the two holders.
		riskLimits.bind("CODIGO", banco); //$NON-NLS-1$
		riskLimits.bind("RLIMITE", riesgoLimiteField); //$NON-NLS-1$
		riskLimits.bind("RACTUAL", riesgoActualField); //$NON-NLS-1$
		showDialog("CODIGO", riskLimits, "BANCOS"); //$NON-NLS-1$

		// Valores por defecto.
		setDefaultValue(fechaRemesa, XDate.CURRENT);
		setRequired(fechaRemesa, "Fecha remesa"); //$NON-NLS-1$

		setRequired(banco, "Banco"); //$NON-NLS-1$
		// The box starts checked only if cash parameters exist and report cash entries.
		setDefaultValue(generarAsientoBoton, owner40.context.getCashParams() != null && owner40.context.getCashParams().hasCashEntries());

		// Validaciones
		addTask(fechaRemesa, () ->
		{
			String tipo = (String) tipoRemesa.getObject();
			XDate fechaRem = fechaRemesa.getDate();
			XDate primerVencimiento = owner40.cobros.primerVencimiento;
			if ((tipo.equals("D") || tipo.equals("G")) && fechaRem.compareTo(primerVencimiento) > 0) //$NON-NLS-1$ //$NON-NLS-2$
				throw new SQLException("La fecha de una remesa al descuento o de gestión de cobro no debe ser posterior a ninguna fecha de vencimiento. Es decir, no debe superar '"
						+ primerVencimiento.getDMY() + "'.");
		});

		// An empty charge date on type C takes the remittance date. Otherwise the charge date must
		// not be earlier than the remittance date: remittance 10/03 with charge 09/03 fails, while
		// 10/03 passes.
		addTask(fechaCargo, () ->
		{
			String tipo = (String) tipoRemesa.getObject();
			XDate fechaRem = fechaRemesa.getDate();
			XDate fechaCar = fechaCargo.getDate();
			if (fechaCar == null)
			{
				if (tipo.equals("C")) //$NON-NLS-1$
					fechaCargo.setObject(fechaRem);
			}
			else if (fechaCar.compareTo(fechaRem) < 0)
				throw new SQLException("La fecha de cargo debe ser igual o posterior a la de la remesa.");
		});
	}

	/**
	 * Available risk is the limit minus the current risk, with a missing value counted as zero. A
	 * limit of 50000 and current risk of 32000 give 18000; no limit with current risk of 2000
	 * gives -2000.
	 */
	final void clickAccept()
	{
		BigDecimal riesgoLimite = (BigDecimal) riesgoLimiteField.getObject();
		BigDecimal riesgoActual = (BigDecimal) riesgoActualField.getObject();
		if (riesgoLimite == null)
			riesgoLimite = Amounts.ZERO;
		if (riesgoActual == null)
			riesgoActual = Amounts.ZERO;
		riesgoDisponible.setObject(riesgoLimite.subtract(riesgoActual));
	}

	private void runTasksBeforeAccept()
	{
		FormPanel panel = new FormPanel();
		panel.setBorder(new PanelBorder());

		panel.addRow("Fecha de remesa:", fechaRemesa); //$NON-NLS-1$
		panel.addRow("Tipo de remesa:", tipoRemesa); //$NON-NLS-1$
		panel.addRow("Fecha de cargo:", fechaCargo); //$NON-NLS-1$
		panel.addGap(4);

		panel.addRow("Banco:", banco, nombreBanco); //$NON-NLS-1$
		panel.addRow("Riesgo disponible:", riesgoDisponible); //$NON-NLS-1$
		panel.addRow("Total remesa:", totalRemesa); //$NON-NLS-1$
		panel.addGap(4);

		// Outside debug mode the checkbox is not shown, but it remains bound and keeps its default
		// value.
		if (AccountingParams.isDebugMode())
			panel.addRow("", generarAsientoBoton); //$NON-NLS-1$

		panel.addRow("", crearFicheroBoton); //$NON-NLS-1$

		panel.addRow("", listarRemesaBoton); //$NON-NLS-1$

		getContentPane().add(panel);
	}

	@Override
	public void open()
	{
		try
		{
			// A refresh error is handled and the dialog still opens.
			refresh();
		}
		catch (Exception ex)
		{
			handleError(ex);
		}
		
		// The total is copied on every open, so it reflects the most recent calculation in
		// RemesaCobros.
		totalRemesa.setObject(owner40.cobros.total.getObject());
		super.open();
	}

	@Override
	public void calculate()
	{
		// Commits any pending text in the client editor before the remittance task is built.
		UiUtil.commitEdit(owner40.cobros.clienteEditor);
		new RemittanceTask(this);
	}
}
