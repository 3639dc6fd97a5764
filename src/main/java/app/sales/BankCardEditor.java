/*
 * Edits one bank record, stored as a sub-record in BANCOS under the contact's code. The
 * constructor creates every field and then calls initFields. initFields binds the fields to BANCOS
 * columns, adds lookups, defaults and the available-risk calculation. buildLayout is called later
 * by the owning card and arranges the fields into General, Bancarios, Observaciones and Documentos
 * tabs. Once a bank is saved its code cannot be changed.
 */
package app.sales;

import java.awt.BorderLayout;
import java.sql.SQLException;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class BankCardEditor extends BaseEditor {

	private TextField iban;
	private TextField bankEntity;
	private TextField branch;
	private TextField checkDigits;
	private TextField accountNumber;
	private TextField bic;
	private TextField riskDays;
	private DecimalField availableRisk;
	private DecimalField currentRisk;
	private DecimalField riskLimit;
	private TextField sepaCreditorId;
	private TextField bankSuffix;
	private TextField directDebitSuffix;
	private TextField billSeries;
	private TextField chequeFormat;
	private TextField chequeFormatText;
	private TextField billFormat;
	private TextField billFormatText;
	private ComboBox sepaScheme;
	/**
	 * The card that created this editor. It supplies the accounting parameters and receives the
	 * onChange and registerLastFields calls.
	 */
	final BankCard owner;

	BankCardEditor(BankCard owner) {
		super(owner, "BANCOS", "Bancos");
		this.owner = owner;
		iban = new TextField(34, true);
		bankEntity = new AccountCodeField(4, true);
		branch = new AccountCodeField(4, true);
		checkDigits = new AccountCodeField(2, true);
		accountNumber = new AccountCodeField(10, true);
		bic = new TextField(11, true);
		riskDays = new LookupField(3);
		riskLimit = new DecimalField(9, 2);
		currentRisk = new DecimalField(9, 2);
		availableRisk = new DecimalField(9, 2);
		sepaCreditorId = new TextField(35, true);
		bankSuffix = new TextField(3);
		directDebitSuffix = new TextField(3);
		billSeries = new TextField(4, true);
		chequeFormat = new LookupField(2);
		chequeFormatText = new TextField(37);
		billFormat = new LookupField(2);
		billFormatText = new TextField(37);
		sepaScheme = new ComboBox(false);
		// The code field is derived from the account combo, cut to the accounting level limit, so
		// the bank code follows the account chosen.
		accountField = new AccountCombo(owner.accounting);
		codeField = new DerivedCodeField(accountField, owner.accounting.getLevelLimit());

		// An empty choice comes first so that a bank can be left without a SEPA scheme. Each of
		// the three schemes is paired with a one-digit code.
		sepaScheme.addEmptyOption();
		sepaScheme.addOption("CORE", "0");
		sepaScheme.addOption("COR1", "1");
		sepaScheme.addOption("B2B", "2");

		// This runs last because initFields binds and looks up the fields created above. Calling
		// it earlier would hand it null fields.
		initFields();
	}


	// ƒinitFields............................................................

	@Override
	protected void initFields() {

		// Infraestructura.......................................................................

		super.initFields();
		setSearchFields("CODIGO,NOMBREF,NOMBREC,DNICIF", "BANCOS");

		// Claves primarias.................................................................................

		DataRow pk = new DataRow();
		// The columns are bound into pk before addSubRecord registers it, so the BANCOS sub-record
		// is saved and loaded with every field below.
		fillRecord(pk);
		addSubRecord("CODIGO", pk, "BANCOS");

		// Formato de cheques y pagarés.....................................................

		addLookup(chequeFormat, chequeFormatText, "FORTALONARIO", "Formato de cheque");
		addLookup(billFormat, billFormatText, "FORTALONARIO", "Formato de pagaré");

		// Código de la cuenta.....................................................................

		addAccountLookup(accountField, "Cuenta");
		// Ties the IBAN to entity, branch, check digits and account number so that the two forms
		// of the account stay together.
		BankAccountBinder.bind(this, iban, bankEntity, branch, checkDigits, accountNumber);

		// Valores por defecto..........................................................................

		setDefault(riskLimit, Amounts.ZERO);
		setDefault(riskDays, 0);
		setDefault(directDebitSuffix, "000");

		// Cálculo del riesgo máximo disponible...............................................

		setEmptyValue(currentRisk, Amounts.ZERO);
		// Current and available risk are shown only: the first comes from the stored row, the
		// second is calculated.
		setFieldEditable(currentRisk, false);
		setFieldEditable(availableRisk, false);
		// This runs only when the limit changes. For example, a limit of 10000.00 with a current
		// risk of 2500.00 shows 7500.00 available.
		onChange(riskLimit, () -> availableRisk.setObject(riskLimit.getDecimal().subtract(currentRisk.getDecimal())));
	}


	// ƒfillRecord............................................................

	private void fillRecord(DataRow pk) {
		pk.bind("TIPO", typeField);
		pk.bind("CODIGO", codeField);
		pk.bind("IBAN", iban);
		pk.bind("ENTIDAD", bankEntity);
		pk.bind("SUCURSAL", branch);
		pk.bind("DCONTROL", checkDigits);
		pk.bind("NCUENTA", accountNumber);
		pk.bind("BIC", bic);
		pk.bind("RLIMITE", riskLimit);
		pk.bind("RACTUAL", currentRisk);
		pk.bind("RDIAS", riskDays);
		pk.bind("REMIDACR", sepaCreditorId);
		pk.bind("REMNORMA", sepaScheme);
		pk.bind("REMSUFIJO", bankSuffix);
		pk.bind("DOMSUFIJO", directDebitSuffix);
		pk.bind("DOMSERIE", billSeries);
		pk.bind("FORCHEQUE", chequeFormat);
		pk.bind("FORPAGARE", billFormat);
	}


	// ƒbuildLayout...........................................................

	@Override
	protected void buildLayout() {

		UiUtil.addAll(mainPanel, new JComponent[]{iban});

		FormPanel accountPanel = new FormPanel();
		accountPanel.setBorder(new PanelBorder());
		accountPanel.append("Entidad:", bankEntity);
		accountPanel.append("Sucursal:");
		accountPanel.addRow(branch);
		accountPanel.append("DC:");
		accountPanel.addRow(checkDigits);
		accountPanel.append("Cuenta:");
		accountPanel.addRow(accountNumber);
		accountPanel.append("IBAN:", iban);
		accountPanel.append("BIC:");
		accountPanel.addRow(bic);

		FormPanel riskPanel = new FormPanel();
		riskPanel.setBorder(new PanelBorder("Gestión de remesas"));
		riskPanel.addRow("Riesgo límite:", riskLimit);
		riskPanel.append(" Riesgo actual:", currentRisk);
		riskPanel.addRow("Días de riesgo:", riskDays);
		riskPanel.append("''  Disponible:", availableRisk);
		riskPanel.addGap(4);
		riskPanel.addRow("SEPA - ID acreedor:", sepaCreditorId, 3);
		riskPanel.addRow("SEPA - Norma:", sepaScheme, 3);
		riskPanel.addGap(4);
		riskPanel.addRow("C58 - Sufijo banco:", bankSuffix, 3);
		riskPanel.append("(dejar en blanco para SEPA)");

		FormPanel directDebitPanel = new FormPanel();
		directDebitPanel.setBorder(new PanelBorder());
		directDebitPanel.addRow("C68 - Pagos domiciliados - Sufijo banco:", directDebitSuffix);
		directDebitPanel.addRow(" Serie de pagarés:", billSeries);

		FormPanel formatPanel = new FormPanel();
		formatPanel.setBorder(new PanelBorder());
		formatPanel.addRow("Formato cheque:", chequeFormat, chequeFormatText);
		formatPanel.addRow("''  Pagaré:", billFormat, billFormatText);
		formatPanel.append(Icons.INFO);
		// The bill format is registered as the card's last field.
		owner.registerLastFields(new JComponent[]{billFormat});

		BoxPanel boxPanel = new BoxPanel(true);
		boxPanel.add(accountPanel);
		boxPanel.add(riskPanel);
		boxPanel.add(directDebitPanel);
		// Only the format panel gets weight 1, so it takes the spare height of the Bancarios tab.
		boxPanel.add(formatPanel, 1);

		tabs.addTab("General", buildGeneralTab());
		tabs.addTab("Bancarios", boxPanel);
		// Called after Bancarios and before the remaining tabs, so a card can add tabs in that
		// position. BankCard's own onChange adds nothing.
		owner.onChange(tabs);
		tabs.addTab("Observaciones", notesPanel);
		tabs.addTab("Documentos", buildDocumentsTab());

		JPanel p = new JPanel(new BorderLayout());
		p.add(buildHeader(), BorderLayout.NORTH);
		p.add(tabs, BorderLayout.CENTER);

		getContentPanel().add(p);
	}


	/**
	 * A saved bank keeps its code, which its BANCOS row, its documents and its remittances name: retyping its
	 * account so that the code that follows it changes is refused.
	 */
	@Override
	public void changeKey() throws SQLException {
		// The message uses the original row, so it names the saved code and name rather than the
		// retyped ones.
		throw new SQLException("No se puede cambiar el código del banco " + getOriginalRow().getValue("CODIGO") + " ("
				+ getOriginalRow().getValue("NOMBREF") + ") porque sus datos y sus documentos se guardan con él.");
	}
}
