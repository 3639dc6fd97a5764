/*
 * Edits VAT types from IVATIPOS: a code, a percentage and an equivalence surcharge, plus, in debug
 * mode only, six account fields with their names. Inserting and deleting are disabled, so only
 * existing types can be changed. The constructor creates the fields, binds them and then lays them
 * out. The same debug-mode test decides both what is bound and what is shown, so the two must stay
 * in step. After a save the user may choose to reload the application settings, and store commits
 * right after the inherited store.
 */
package app.sales;

import java.awt.Component;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.sql.SQLException;

import javax.swing.JComponent;

import lombok.SneakyThrows;

class VatTypeForm extends BaseForm
{
	private TextField code = new LookupField(2);

	private TextField percent = new DecimalField(2, false);

	private TextField surcharge = new DecimalField(2, false);

	/**
	 * The account fields are created in the constructor because they need parent.decimals, and
	 * parent is still unset while field initializers run.
	 */
	private TextField outputVatAccount;

	private TextField inputVatAccount;

	private TextField outputSurchargeAccount;

	private TextField inputSurchargeAccount;

	private TextField deferredOutputVatAccount;

	private TextField deferredInputVatAccount;

	/**
	 * Each name field is paired with the matching account field through AccountBinder in debug
	 * mode.
	 */
	private TextField outputVatAccountName;
	private TextField inputVatAccountName;
	private TextField outputSurchargeAccountName;
	private TextField inputSurchargeAccountName;
	private TextField deferredOutputVatAccountName;
	private TextField deferredInputVatAccountName;

	final VatTypeWindow parent;

	VatTypeForm(VatTypeWindow parent)
	{
		super(parent, "IVATIPOS", "Tipos de IVA");
		this.parent = parent;

		outputVatAccount = new AccountCombo(parent.decimals);
		inputVatAccount = new AccountCombo(parent.decimals);
		outputSurchargeAccount = new AccountCombo(parent.decimals);
		inputSurchargeAccount = new AccountCombo(parent.decimals);
		deferredOutputVatAccount = new AccountCombo(parent.decimals);
		deferredInputVatAccount = new AccountCombo(parent.decimals);

		outputVatAccountName = new TextField(40);
		inputVatAccountName = new TextField(40);
		outputSurchargeAccountName = new TextField(40);
		inputSurchargeAccountName = new TextField(40);
		deferredOutputVatAccountName = new TextField(40);
		deferredInputVatAccountName = new TextField(40);

		setInsertEnabled(false);
		setDeleteEnabled(false);

		configureFields();
		buildLayout();
	}

	private void configureFields()
	{
		DataRow data = getRow();

		data.bind("CODIGO", code);
		data.bind("PORCENT", percent);
		data.bind("REQUIV", surcharge);

		// Outside debug mode the account columns are not bound, so this form neither shows nor
		// edits them.
		if (AccountingParams.isDebugMode()) {
			data.bind("CIVAR", outputVatAccount);
			data.bind("CIVAS", inputVatAccount);
			data.bind("CRECR", outputSurchargeAccount);
			data.bind("CRECS", inputSurchargeAccount);
			data.bind("CIVARD", deferredOutputVatAccount);
			data.bind("CIVASD", deferredInputVatAccount);
		}

		setKeyColumns("CODIGO");

		addIndex("CODIGO");
		setRequired(percent, "Porcentaje");
		setRequired(surcharge, "Recargo equivalencia");

		// Only the four output and input accounts are required; the two deferred accounts may stay
		// empty.
		if (AccountingParams.isDebugMode()) {
			setRequired(outputVatAccount, "Cuenta de IVA repercutido");
			setRequired(inputVatAccount, "Cuenta de IVA soportado");
			setRequired(outputSurchargeAccount, "Cuenta de recargo repercutido");
			setRequired(inputSurchargeAccount, "Cuenta de recargo soportado");

			// Each call pairs an account field with its name field, and the last argument is the
			// label used for it.
			AccountBinder.bind(this, outputVatAccount, outputVatAccountName, "Cuenta de IVA repercutido");
			AccountBinder.bind(this, inputVatAccount, inputVatAccountName, "Cuenta de IVA soportado");
			AccountBinder.bind(this, outputSurchargeAccount, outputSurchargeAccountName,
					"Cuenta de recargo repercutido");
			AccountBinder.bind(this, inputSurchargeAccount, inputSurchargeAccountName,
					"Cuenta de recargo soportado");
			AccountBinder.bind(this, deferredOutputVatAccount, deferredOutputVatAccountName,
					"Cuenta de IVA repercutido diferido");
			AccountBinder.bind(this, deferredInputVatAccount, deferredInputVatAccountName,
					"Cuenta de IVA soportado diferido");
		}
	}

	private void buildLayout()
	{
		FormPanel generalForm = new FormPanel();
		generalForm.setBorder(new PanelBorder());
		generalForm.addRow("Código:", code);
		generalForm.addRow("  Porcentaje:", percent);
		generalForm.addRow("  Recargo de equivalencia:", surcharge);

		// In debug mode the general, VAT, surcharge and deferred forms are stacked in a box panel,
		// with the deferred input account registered as the last field. Otherwise only the general
		// form is shown, and the surcharge field is last.
		if (AccountingParams.isDebugMode()) {
			FormPanel vatForm = new FormPanel();
			vatForm.setBorder(new PanelBorder("Cuentas de IVA"));
			vatForm.addRow("Repercutido:", outputVatAccount, outputVatAccountName);
			vatForm.addRow("Soportado:", inputVatAccount, inputVatAccountName);

			FormPanel surchargeForm = new FormPanel();
			surchargeForm.setBorder(new PanelBorder("Cuentas de recargo"));
			surchargeForm.addRow("Repercutido:", outputSurchargeAccount, outputSurchargeAccountName);
			surchargeForm.addRow("Soportado:", inputSurchargeAccount, inputSurchargeAccountName);

			FormPanel deferredForm = new FormPanel();
			deferredForm.setBorder(new PanelBorder("Cuentas de IVA diferido"));
			deferredForm.addRow("Repercutido:", deferredOutputVatAccount, deferredOutputVatAccountName);
			deferredForm.addRow("Soportado:", deferredInputVatAccount, deferredInputVatAccountName);
			deferredForm.append(Icons.REMAINDER);
			parent.registerLastFields(new JComponent[]{deferredInputVatAccount});

			BoxPanel box = new BoxPanel(true);
			box.add(generalForm);
			box.add(vatForm);
			box.add(surchargeForm);
			box.add(deferredForm);

			getContentPanel().add(box);
		} else {
			generalForm.append(Icons.REMAINDER);
			parent.registerLastFields(new JComponent[]{surcharge});

			getContentPanel().add(generalForm);
		}
	}

	@Override
	public void save() throws EOFException, FileNotFoundException, InterruptedIOException, SocketException, SQLException
	{
		// canAccept gates the whole save; when it returns false, nothing is saved and no reload is
		// offered.
		if (canAccept()) {
			super.save();

			// The reload question is only asked after super.save() returns without throwing.
			if (RecordDialog.askReload((Component) parent)) {
				getContext().reloadSettings();
			}
		}
	}

	@Override
	@SneakyThrows
	public void store() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException,
			SocketException
	{
		super.store();
		// The commit follows every successful store; if super.store() throws, nothing is committed
		// here.
		getConnection().commit();
	}
}
