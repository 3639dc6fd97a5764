/*
 * Builds the supplier detail screen on top of BaseDetailPanel. initFields adds a defaults lookup
 * on PROVEEDOREST whose row maps CODIGO to the type field and IVA, FORMAPAGO, DTOCOM, DTOESP,
 * DTOPPAG and PGASFIN to related fields, then sets lookups, defaults, labels, read-only pending
 * amounts and an update handler for available risk. registerColumns binds the extra row columns,
 * buildTabs and buildHeaderPanel assemble the screen, and showMenu opens consultation or tariff
 * forms keyed by the current supplier.
 */
package app.sales;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

@SuppressWarnings("serial")
public class SupplierDetailPanel extends BaseDetailPanel
{
	protected SupplierDetailPanel(SupplierForm f,boolean initialize)
	{
		// initFields is called here, after this class's field initializers have created the
		// widgets it binds; with initialize false it is left to the caller.
		super(f,false);
		this.form = f;
		setMenuEnabled(true);
		if (initialize) initFields();
	}

	@Override
	protected void initFields()
	{
		// Base fields come first; taxTypeField, paymentMethodField and paymentMethodDescField used
		// below are inherited.
		super.initFields();

		// Supplier type and the values it supplies

		DataRow row = new DataRow();
    	row.bind("CODIGO",groupTypeField);
    	row.bind("IVA",taxTypeField);
    	row.bind("FORMAPAGO",paymentMethodField);
    	row.bind("DTOCOM",commercialDiscountField);
    	row.bind("DTOESP",specialDiscountField);
    	row.bind("DTOPPAG",prontoPagoDiscountField);
    	row.bind("PGASFIN",financingField);
    	setDefaultsLookup("CODIGO",row,"PROVEEDOREST","Tipo");

		setLookup(paymentMethodField,paymentMethodDescField,"FORMASPAGO","Forma de pago");

		setLookup(portesTypeField,portesDescField,"TPORTES","Tipo portes");

		// Defaults

		setDefault(groupTypeField,1);
		setRequired(groupTypeField);
		setLabel(commercialDiscountField,"Descuento comercial");
		setLabel(specialDiscountField,"Descuento especial");
		setLabel(prontoPagoDiscountField,"Descuento pronto pago");
		setLabel(financingField,"Gastos financieros");

		// Pending amounts start at zero rather than null; pending ship and invoice are then shown
		// but not editable.
		setInitialValue(pendingShipField,Amounts.ZERO);
		setInitialValue(pendingInvoiceField,Amounts.ZERO);
		setInitialValue(pendingPaymentsField,Amounts.ZERO);

		// Read-only

		setEnabled(pendingShipField,false);
		setEnabled(pendingInvoiceField,false);

		// Calc remaining risk

		addUpdateHandler(() ->
		{
			// Each update rebinds availableRiskField to the credit limit and the three pending
			// amounts; the field was constructed around currentRiskField.
			availableRiskField.bindTotals(creditLimitField,pendingPaymentsField,pendingShipField,pendingInvoiceField);
		});
	}

	/**
	 * Empty override, so this step adds nothing; buildTabs places the header and tabs in the
	 * content panel.
	 */
	@Override
	protected void buildLayout()
	{
	}

	@Override
	protected void registerColumns(DataRow row)
	{
		super.registerColumns(row);

		// TIPOG is the stored column for the type field, while the defaults lookup matches it
		// against CODIGO.
		row.bind("TIPOG",groupTypeField);
		row.bind("DTOCOM",commercialDiscountField);
		row.bind("DTOESP",specialDiscountField);
		row.bind("DTOPPAG",prontoPagoDiscountField);
		row.bind("TPORTES",portesTypeField);
		row.bind("PGASFIN",financingField);
		row.bind("PDTSERV",pendingShipField);
		row.bind("PDTFACT",pendingInvoiceField);
		row.bind("RLIMITE",creditLimitField);
	}

	@Override
	protected void buildTabs()
	{
		tabs.addTab("General",buildGeneralPanel());
		tabs.addTab("Econ\u00f3mico",buildEconomicPanel(false));
		tabs.addTab("Otros",buildOtherPanel());
		tabs.addTab("Gesti\u00f3n",buildManagementPanel());
		// The follow-up tab uses form.linesTable, which SupplierForm creates in initComponents.
		tabs.addTab("Seguim.",form.linesTable.createStandardPanel());
		tabs.addTab("Observ.",notesField);

		JPanel panel = new JPanel(new BorderLayout());
		panel.add(buildHeaderPanel(),"North");
		panel.add(this.tabs,"Center");
		getContentPanel().add(panel);

		// Focus order is set so fields from the base panels move on to taxTypeField and
		// portesTypeField.
		UiUtil.setNextFocus(taxPrecedingField,new JComponent[]{taxTypeField});
		UiUtil.setNextFocus(portesPrecedingField,portesAltPrecedingField,portesTypeField);
		UiUtil.setNextFocus(managementPrecedingField,new JComponent[]{portesTypeField});
	}

	@Override
	protected JComponent buildHeaderPanel()
	{
		FormPanel p = new FormPanel();
		p.setBorder(new PanelBorder());

		p.addRow("C\u00f3digo:",codeField,"  Tipo:");
		UiUtil.setNextFocus(codeField,new JComponent[]{nameField});
		p.addRow(this.groupTypeField);
		// The account field appears only when it exists and AccountingParams reports debug mode.
		if (accountField != null && AccountingParams.isDebugMode())
		{
			p.append("  Cuenta:");
			p.addRow(accountField);
		}

		p.addRow("Nombre fiscal:",nameField);
		p.addRow("''  Comercial:",tradeNameField);
		UiUtil.setNextFocus(tradeNameField,new JComponent[]{tradeNameNextField});

		return p;
	}

	protected JComponent buildManagementPanel()
	{
		/*
		 * Tipo de portes
		 */

		FormPanel p1 = new FormPanel();
		p1.setBorder(new PanelBorder());
		p1.append("Tipo de portes:",FormPanel.LABEL);
		p1.addCell(this.portesTypeField,3);
		p1.addRow(this.portesDescField);

		p1.addGap(8);
		// The currency symbol follows each amount in the risk block.
		String spacer = form.accounting.getCurrencySymbol();

		p1.addRow("Pagos pdtes:",pendingPaymentsField);
		p1.append(spacer);
		p1.addRow("    Riesgo actual:",currentRiskField,spacer);
		p1.addRow("Pdte. servir:",pendingShipField);
		p1.append(spacer);
		p1.addRow("    Riesgo l\u00edmite:",creditLimitField,spacer);
		p1.addRow("Pdte. facturar:",pendingInvoiceField);
		p1.append(spacer);
		p1.addRow("    R. disponible:",availableRiskField,spacer);

		/*
		 * Descuentos
		 */

		FormPanel p2 = new FormPanel();
		p2.setBorder(new PanelBorder());
		p2.addRow("Descuento comercial:",commercialDiscountField,"%");
		p2.addRow("Descuento especial:",specialDiscountField,"%");
		p2.addRow("Descuento por pronto pago:",prontoPagoDiscountField,"%");
		p2.addGap(8);
		p2.addRow("Gastos financieros:",financingField,"%");
		p2.append(Icons.RESTRICTED);
		p2.addGap(8);
		form.registerLastFields(new JComponent[]{financingField});
		
		BoxPanel p = new BoxPanel(true);
		p.add(p1);
		p.add(p2,1);
		return p;
	}

	@Override
	public void showMenu()
	{
		// No menu while editing or on an empty record, since both options open forms keyed by the
		// current supplier.
		if (isEditing() || isEmptyRecord()) return;

		String MNU_CONSULT = "Consulta de proveedores";
		String MNU_TARIFFS = "Tarifas de art\u00edculos por proveedor";

		if (menu == null)
		{
			menu = new PopupMenu(getFrame(),"Proveedores - Men\u00fa");
			menu.addItem(MNU_CONSULT);
			menu.addItem(MNU_TARIFFS);
		}

		Object answer = menu.choose();
		// Calling equals on the label constant handles a null answer without error.
		if (MNU_CONSULT.equals(answer))
		{
			getContext().openForm("ProveedoresConsulta",getCurrentKey());
		}
		else if (MNU_TARIFFS.equals(answer))
		{
			getContext().openForm("ProTarifas",getCurrentKey());
		}
	}

	final SupplierForm form;
	private TextField groupTypeField = new LookupField(3);
	private TextField portesTypeField = new LookupField(2);
	private TextField portesDescField = new TextField(30);
    private DecimalField commercialDiscountField = new DecimalField(4,2,false);
    private DecimalField specialDiscountField = new DecimalField(4,2,false);
    private DecimalField prontoPagoDiscountField = new DecimalField(4,2,false);
    private DecimalField financingField = new DecimalField(4,2,false);
    private DecimalField pendingShipField = new DecimalField(9,2);
    private DecimalField pendingInvoiceField = new DecimalField(9,2);
    private DecimalField creditLimitField = new DecimalField(9,2);
    private DecimalField currentRiskField = new DecimalField(9,2);
    private DerivedAmountField availableRiskField = new DerivedAmountField(currentRiskField);
    private PopupMenu menu;
}
