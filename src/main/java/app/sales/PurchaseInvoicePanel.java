/*
 * Shows one purchase invoice from COMFACTURAS together with the amounts of the VAT record (IVASOP)
 * it points to through its year, series and number. The constructor creates and binds every
 * control, then disables most of them so that only the key and the notes stay open. The owning
 * window calls buildLayout once the delivery-note tab and the documents controller exist.
 * recalculateTotals derives the exempt base, the per-rate freight and packaging amounts, the
 * invoice total and the total to pay, using the ISP and operation-type flags of the VAT series.
 * showMenu sends new invoices to delivery-note reception and offers saved ones a small action
 * menu.
 */
package app.sales;

import java.awt.BorderLayout;
import java.math.BigDecimal;
import java.sql.PreparedStatement;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import lib.util.ValueSource;
import lib.util.ValueHolder; import lib.util.ValueSource;
import lib.util.XDate;
import lombok.SneakyThrows;

class PurchaseInvoicePanel extends BaseForm
{
	private TextField supplierCode, currencyCode, paymentMethodCode, ivaYear;
	private TextField number, supplierName, currencyName, ivaSeries, paymentMethodName, ivaNumber;
	private DateField date, registrationDate;
	/**
	 * Index 0 is left null. Indexes 1 to 5 hold the five rates, which the layout places after the
	 * Exento heading as column headings.
	 */
	private VatRateField[] vatRates;
	private DecimalField discountCommercial, discountSpecial, discountPayment, financeCharges, exchangeRate;
	/**
	 * Each array has six slots. Slot 0 is bound with suffix X and slots 1 to 5 with their own
	 * number, matching the exempt column and the five rate columns.
	 */
	private DecimalField[] grossAmounts, commercialDiscounts, specialDiscounts, paymentDiscounts;
	private DecimalField financeExpenses, suppliedItems;
	/**
	 * portesAmounts and packagingAmounts are bound to no column, and recalculateTotals fills them.
	 * taxableBases[0] is also unbound, while slots 1 to 5 of the last three arrays come from the
	 * VAT record; vatAmounts[0] and surchargeAmounts[0] stay null.
	 */
	private DecimalField[] portesAmounts, packagingAmounts, taxableBases, vatAmounts, surchargeAmounts;
	private DecimalField withholdingBase, withholdingRate, withholdingAmount;
	private DecimalField invoiceTotal, totalToPay;
	/**
	 * Slots 1 to 5 hold the RECBIM values of the VAT record. They count toward the invoice total
	 * only when isEditable holds.
	 */
	private ValueSource[] surchargeFlags;
	/**
	 * These holders have no control. portes and packaging carry the invoice amounts, and portesVat
	 * and packagingVat carry the rate index under which each amount is shown, with null counting
	 * as 0.
	 */
	private ValueSource portes, packaging, portesVat, packagingVat;
	/**
	 * Filled from BASEEX of the VAT record. While it is null, recalculateTotals writes nothing.
	 */
	private ValueSource baseExempt;
	/**
	 * Package-visible because the window reads it when it starts a price update.
	 */
	ValueSource miscExpenses;
	private CheckBox portesIncluded, packagingIncluded;
	private TextArea notes;
	/**
	 * Filled by the IVASSOP lookup on the VAT series. Together they decide whether VAT and
	 * surcharge are taken out of the total to pay.
	 */
	private ValueSource isp, operationType;
	/**
	 * Created the first time showMenu reaches the menu, then reused.
	 */
	private PopupMenu menu;

	/**
	 * Gives access to the accounting parameters, the delivery-note tab, the documents controller
	 * and the price and reception actions.
	 */
	final PurchaseInvoiceWindow owner;

	PurchaseInvoicePanel(PurchaseInvoiceWindow parent)
	{
		super(parent, "COMFACTURAS", "Compras - Facturas");
		this.owner = parent;

		// crear campos
		supplierCode = new LookupField(parent.accountingParams.getLevelLimit());
		supplierName = new TextField(40);
		currencyCode = new LookupField(2);
		currencyName = new TextField(16);
		date = new DateField();
		number = new TextField(20);
		vatRates = new VatRateField[6];
		discountCommercial = PurchaseInvoiceWindow.createField(4, 2);
		discountSpecial = PurchaseInvoiceWindow.createField(4, 2);
		discountPayment = PurchaseInvoiceWindow.createField(4, 2);
		financeCharges = PurchaseInvoiceWindow.createField(4, 2);
		exchangeRate = new DecimalField(9, 6);
		grossAmounts = new DecimalField[6];
		commercialDiscounts = new DecimalField[6];
		specialDiscounts = new DecimalField[6];
		paymentDiscounts = new DecimalField[6];
		financeExpenses = PurchaseInvoiceWindow.createField(9, 2);
		suppliedItems = PurchaseInvoiceWindow.createField(9, 2);
		portesAmounts = new DecimalField[6];
		packagingAmounts = new DecimalField[6];
		taxableBases = new DecimalField[6];
		vatAmounts = new DecimalField[6];
		surchargeAmounts = new DecimalField[6];
		withholdingBase = PurchaseInvoiceWindow.createField(9, 2);
		withholdingRate = PurchaseInvoiceWindow.createField(4, 2);
		withholdingAmount = PurchaseInvoiceWindow.createField(9, 2);
		invoiceTotal = new DecimalField(9, 2);
		totalToPay = new DecimalField(9, 2);
		surchargeFlags = new ValueSource[6];
		portes = new ValueHolder();
		packaging = new ValueHolder();
		portesVat = new ValueHolder();
		packagingVat = new ValueHolder();
		baseExempt = new ValueHolder();
		miscExpenses = new ValueHolder();
		portesIncluded = new CheckBox("Incluidos");
		packagingIncluded = new CheckBox("Incluidos");
		ivaYear = new LookupField(4);
		ivaSeries = new TextField(2);
		ivaNumber = new LookupField(6);
		registrationDate = new DateField();
		notes = new TextArea();
		paymentMethodCode = new LookupField(2);
		paymentMethodName = new TextField(30);
		isp = new ValueHolder();
		operationType = new ValueHolder();

		// asignar propiedades
		setInsertEnabled(false);
		setEditable(false);

		// crear controles de porcentaje de IVA
		VatConfig vat = parent.accountingParams.getIvaParams();
		// Only slots 1 to 5 get a rate control, each seeded with the rate of VAT type i from the
		// accounting parameters.
		for (int i = 1; i <= 5; i++)
			vatRates[i] = new VatRateField(vat.getIvaType(i).getRate());
		
		// crear controles de portes y embalajes por tipo de IVA
		for (int i = 0; i <= 5; i++) {
			portesAmounts[i] = PurchaseInvoiceWindow.createField(9, 2);
			packagingAmounts[i] = PurchaseInvoiceWindow.createField(9, 2);
		}

		// establecer campos de comunicación
		DataRow s = getRow();
		// The three key columns are bound first, and the disabling loop below relies on that
		// order.
		s.bind("PROVEEDOR", supplierCode);
		s.bind("FECHA", date);
		s.bind("NUMERO", number);

		s.bind("DTOCOM", discountCommercial);
		s.bind("DTOESP", discountSpecial);
		s.bind("DTOPPAG", discountPayment);
		s.bind("PGASFIN", financeCharges);
		s.bind("PORTES", portes);
		s.bind("PORTESI", portesIncluded);
		s.bind("EMBALAJES", packaging);
		s.bind("EMBALAJESI", packagingIncluded);
		
		s.bind("IVAPORTES", portesVat);
		s.bind("IVAEMBAL", packagingVat);

		for (int i = 0; i <= 5; i++) {
			// Slot 0 maps to suffix X and the rest to their number, so i = 0 binds BRUTOX and i =
			// 3 binds BRUTO3. Each field is created and stored in its array inside the bind call.
			Object k = (i == 0 ? "X" : i);
			s.bind("BRUTO" + k, grossAmounts[i] = PurchaseInvoiceWindow.createField(9, 2));
			s.bind("IDCOM" + k, commercialDiscounts[i] = PurchaseInvoiceWindow.createField(9, 2));
			s.bind("IDESP" + k, specialDiscounts[i] = PurchaseInvoiceWindow.createField(9, 2));
			s.bind("IDPPAG" + k, paymentDiscounts[i] = PurchaseInvoiceWindow.createField(9, 2));
		}

		s.bind("GASTOSMC", miscExpenses);
		s.bind("IVAANYO", ivaYear);
		s.bind("IVASERIE", ivaSeries);
		s.bind("IVANUMERO", ivaNumber);
		s.bind("OBSERV", notes);
		
		// The key is supplier, date and number, and delete and showMenu read these same three
		// controls.
		setKeyColumns("PROVEEDOR,FECHA,NUMERO");
		addIndex("PROVEEDOR,FECHA,NUMERO");

		// Positions run from 1, so starting at 4 skips the three key columns and disables every
		// later bound control. Plain holders are passed over because they are not components.
		for (int i = 4; i <= s.size(); i++) {
			ValueSource x = s.getField(i);
			if (x instanceof JComponent) setFieldEnabled((JComponent) x, false);
		}

		// The notes area is bound as OBSERV, so the loop has just disabled it. Re-enabling it
		// keeps the notes editable.
		setFieldEnabled(notes, true);
		
		// enlazar con el registro de IVA
		DataRow sr = new DataRow();
		sr.bind("ANYO", ivaYear);
		sr.bind("SERIE", ivaSeries);
		sr.bind("NUMERO", ivaNumber);
		sr.bind("FECHAREG", registrationDate);
		sr.bind("GASTOSF", financeExpenses);
		sr.bind("SUPLIDOS", suppliedItems);
		sr.bind("BASERET", withholdingBase);
		sr.bind("PORRET", withholdingRate);
		sr.bind("IMPRET", withholdingAmount);
		sr.bind("BASEEX", baseExempt);
		
		// Slot 0 has no IVASOP column. recalculateTotals sets it to the exempt base plus finance
		// expenses.
		taxableBases[0] = PurchaseInvoiceWindow.createField(9, 2);

		for (int i = 1; i <= 5; i++) {
			sr.bind("IVABIM" + i, taxableBases[i] = PurchaseInvoiceWindow.createField(9, 2));
			sr.bind("IVAPOR" + i, vatRates[i]);
			sr.bind("IVAIMP" + i, vatAmounts[i] = PurchaseInvoiceWindow.createField(9, 2));

			sr.bind("RECBIM" + i, surchargeFlags[i] = new ValueHolder());
			sr.bind("RECIMP" + i, surchargeAmounts[i] = PurchaseInvoiceWindow.createField(9, 2));
		}
		
		sr.bind("CAMBIO", exchangeRate);
		sr.bind("FORMAPAGO", paymentMethodCode);
		
		addLookup("ANYO,SERIE,NUMERO", sr, "IVASOP");
		
		// The payment method code that comes from the VAT record is in turn looked up in
		// FORMASPAGO for its name.
		addLookup(paymentMethodCode, paymentMethodName, "FORMASPAGO");

		// The series code is looked up in IVASSOP to obtain the ISP flag and the operation type
		// used in recalculateTotals.
		DataRow ss = new DataRow();
		ss.bind("CODIGO", ivaSeries);
		ss.bind("ISP", isp);
		ss.bind("TIPOPER", operationType);
		
		addLookup("CODIGO", ss, "IVASSOP");

		// relacionar campos con diccionarios
		Dictionaries.bind(this, "PROVEEDOR", supplierName, "PROVEEDORES", "Proveedor");

		// The supplier lookup brings the supplier's currency code, which the next lookup turns
		// into the currency name.
		DataRow sp = new DataRow();
		sp.bind("CODIGO", supplierCode);
		sp.bind("MONEDA", currencyCode);
		addLookup("CODIGO", sp, "PROVEEDORES", "Proveedor");
		addLookup(currencyCode, currencyName, "MONEDAS");
		
		// desactivar algunos campos
		TextField[][] fs = {
			{ taxableBases[0], invoiceTotal, totalToPay },
			this.surchargeAmounts,
			this.portesAmounts,
			this.packagingAmounts
		};

		for (TextField[] r : fs)
		for (TextField f : r) if (f != null) {
			setDefault((ValueSource) f, null);
			setFieldEnabled(f, false);
		}
	}

	@Override
	public void recalculateTotals() {
		// Both values are read before the check, but nothing is written while the exempt base is
		// null, so the derived boxes keep their earlier values.
		BigDecimal sumBE = (BigDecimal) baseExempt.getObject();
		BigDecimal f = financeExpenses.getDecimal();

		if (sumBE == null) return;

		// The slot 0 base is the exempt base plus finance expenses; for example, 100.00 + 5.00
		// gives 105.00.
		BigDecimal bTotal = sumBE.add(f);
		taxableBases[0].setObject(bTotal);

		// Clearing all six slots first stops an amount from staying in an old slot when its rate
		// index changes.
		for (int i = 0; i <= 5; i++) {
			portesAmounts[i].setObject(null);
			packagingAmounts[i].setObject(null);
		}

		BigDecimal regPortes = (BigDecimal) portes.getObject();
		Integer regPortesVat = (Integer) portesVat.getObject();
		// A null index sends the freight to slot 0, the exempt column, and an index of 2 puts it
		// in portesAmounts[2]. The stored index must lie between 0 and 5.
		portesAmounts[regPortesVat == null ? 0 : regPortesVat].setObject(regPortes);

		BigDecimal regPackaging = (BigDecimal) packaging.getObject();
		Integer regPackagingVat = (Integer) packagingVat.getObject();
		packagingAmounts[regPackagingVat == null ? 0 : regPackagingVat]
			.setObject(regPackaging);

		// calcular total de la factura
		boolean isEditable = PurchaseInvoiceWindow.isEditable(owner.accountingParams);
		// This local total shadows the field of the same name, which is why the field is written
		// through this. Freight and packaging amounts are not added to the sum.
		BigDecimal invoiceTotal = taxableBases[0].getDecimal();

		// Worked case with one rate: slot 0 at 105.00, base 200.00, VAT 42.00 and surcharge 0 give
		// 347.00, plus the RECBIM value when isEditable holds.
		for (int i = 1; i <= 5; i++) {
			invoiceTotal = invoiceTotal
				.add(taxableBases[i].getDecimal())
				.add(vatAmounts[i].getDecimal())
				.add(this.surchargeAmounts[i].getDecimal());
			if (isEditable) invoiceTotal = invoiceTotal
				.add((BigDecimal) surchargeFlags[i].getObject());
		}

		this.invoiceTotal.setObject(invoiceTotal);

		// calcular total a pagar
		BigDecimal withholdingAmount = this.withholdingAmount.getDecimal();
		BigDecimal suppliedAmount = this.suppliedItems.getDecimal();
		invoiceTotal = invoiceTotal.subtract(withholdingAmount).add(suppliedAmount);

		Boolean isp = (Boolean) this.isp.getObject();
		boolean intraEU = "I".equals(operationType.getObject());

		if (isp != null && isp.booleanValue() || intraEU) {
			// descontar IVA y recargo del total a pagar
			for (int i = 1; i <= 5; i++)
				invoiceTotal = invoiceTotal
					.subtract(vatAmounts[i].getDecimal())
					.subtract(this.surchargeAmounts[i].getDecimal());
		}

		totalToPay.setObject(invoiceTotal);
	}
	
	/**
	 * Must run after the owner has created deliveryNoteTab and documents, since the tabs below
	 * read both.
	 */
	final void buildLayout() {
		// construir cabecera
		FormPanel h = new FormPanel();
		h.setBorder(new PanelBorder());
		h.addRow("Proveedor:", supplierCode, supplierName);
		h.addGap();
		h.addRow("Fecha:", date);
		h.addRow("Número:", number);
		
		// construir datos de registro de IVA y forma de pago
		FormPanel capitalVat = new FormPanel();
		capitalVat.setBorder(new PanelBorder());
		capitalVat.addRow("Registro de IVA:", ivaYear, ivaSeries);
		capitalVat.append(ivaNumber);
		capitalVat.append(registrationDate);
		capitalVat.addRow("Forma de pago:", paymentMethodCode, paymentMethodName);

		FormPanel coin = new FormPanel();
		coin.setBorder(new PanelBorder());
		coin.addRow("Moneda:", currencyCode, currencyName);
		coin.addRow("Cambio:", exchangeRate);

		// crear panel intermedio, debajo de la cabecera
		JPanel re = new JPanel(new BorderLayout());
		re.add(capitalVat, BorderLayout.WEST);
		re.add(coin, BorderLayout.CENTER);
		
		// crear panel superior
		JPanel sup = new JPanel(new BorderLayout());
		sup.add(h, BorderLayout.NORTH);
		sup.add(re, BorderLayout.CENTER);

		// crear paneles con casillas (portes y embalajes)
		JPanel portesPanel = new JPanel(new BorderLayout());
		portesIncluded.setBorder(new EmptyBorder(1, 0, 1, 11));
		portesPanel.add(portesIncluded, BorderLayout.WEST);
		portesPanel.add(new JLabel("Portes:", JLabel.RIGHT));

		JPanel packagingPanel = new JPanel(new BorderLayout());
		packagingIncluded.setBorder(new EmptyBorder(1, 0, 1, 11));
		packagingPanel.add(packagingIncluded, BorderLayout.WEST);
		packagingPanel.add(new JLabel("Embalajes:", JLabel.RIGHT));

		// crear subpaneles
		FormPanel fmain = new FormPanel();
		fmain.newRow();
		fmain.addCell("", 3, 2, 0);
		fmain.addCell("Exento", 2, 2);

		for (int i = 1; i <= 5; i++) {
			fmain.addCell(vatRates[i], 2, 2);
		}

		fmain.newRow();
		fmain.addCell(new JLabel("Importes brutos:", JLabel.RIGHT), 3, 2, 2);
		
		for (int i = 0; i <= 5; i++) {
			int mx = (i == 5 ? 2 : 1);
			fmain.addCell(grossAmounts[i], mx, 1);
		}

		fmain.newRow();
		// The discount rows put the percentage field after the label, ahead of the six per-rate
		// amounts.
		fmain.addCell(new JLabel("Dto. comercial:", JLabel.RIGHT), 2, 2, 0);
		fmain.addCell(discountCommercial, 1, 1);
		
		for (int i = 0; i <= 5; i++) {
			int mx = (i == 5 ? 2 : 1);
			fmain.addCell(commercialDiscounts[i], mx, 1);
		}

		fmain.newRow();
		fmain.addCell(new JLabel("Dto. especial:", JLabel.RIGHT), 2, 2, 0);
		fmain.addCell(discountSpecial, 1, 1);
		
		for (int i = 0; i <= 5; i++) {
			int mx = (i == 5 ? 2 : 1);
			fmain.addCell(specialDiscounts[i], mx, 1);
		}

		fmain.newRow();
		fmain.addCell(new JLabel(" D. pronto pago:", JLabel.RIGHT), 2, 2, 2);
		fmain.addCell(discountPayment, 1, 1);
		
		for (int i = 0; i <= 5; i++) {
			int mx = (i == 5 ? 2 : 1);
			int w = (i == 0 ? 1 : 2);
			fmain.addCell(paymentDiscounts[i], mx, w);
		}

		// Finance and supplied items have one box each instead of one per rate, and empty cells
		// fill the rest of their rows.
		fmain.newRow();
		fmain.addCell(new JLabel("Gastos finan:", JLabel.RIGHT), 2, 2, 2);
		fmain.addCell(financeCharges, 1, 2);
		fmain.addCell(financeExpenses, 2, 1);
		fmain.addCell("", 5, 2, 0);
		fmain.newRow();
		fmain.addCell(new JLabel("Suplidos:", JLabel.RIGHT), 3, 2, 2);
		fmain.addCell(suppliedItems, 2, 1);
		fmain.addCell("", 5, 2, 2);
		fmain.newRow();
		fmain.addCell(portesPanel, 3, 2, 2);
		
		for (int i = 0; i <= 5; i++) {
			int mx = (i == 5 ? 2 : 1);
			fmain.addCell(portesAmounts[i], mx, 1);
		}

		fmain.newRow();
		fmain.addCell(packagingPanel, 3, 2, 2);
		
		for (int i = 0; i <= 5; i++) {
			int mx = (i == 5 ? 2 : 1);
			fmain.addCell(packagingAmounts[i], mx, 1);
		}

		fmain.newRow();
		fmain.addCell(new JLabel("Bases imponibles:", JLabel.RIGHT), 3, 2, 2);
		
		for (int i = 0; i <= 5; i++) {
			int mx = (i == 5 ? 2 : 1);
			int w = (i == 0 ? 2 : 1);
			fmain.addCell(taxableBases[i], mx, w);
		}
		
		fmain.newRow();
		// The VAT and surcharge rows start at index 1 because slot 0 is exempt and those arrays
		// hold no field there.
		fmain.addCell(new JLabel("Importes de IVA:", JLabel.RIGHT), 4, 2, 0);
		
		for (int i = 1; i <= 5; i++) {
			int mx = (i == 5 ? 2 : 1);
			fmain.addCell(vatAmounts[i], mx, 1);
		}
		
		fmain.newRow();
		fmain.addCell(new JLabel("Importes de recargo de equivalencia:", JLabel.RIGHT), 4, 2, 2);
		
		for (int i = 1; i <= 5; i++) {
			int mx = (i == 5 ? 2 : 1);
			fmain.addCell(this.surchargeAmounts[i], mx, 2);
		}
		
		// Heading row for the withholding line below; the invoice total is added at the end of
		// this row.
		fmain.newRow();

		fmain.addCell("", 3, 2, 0);
		fmain.addCell("Base", 2, 2);
		fmain.addCell("%", 2, 2);
		fmain.addCell("Importe", 2, 2);
		FormPanel total = new FormPanel(FormPanel.COMPACT);
		total.setBorder(new EmptyBorder(0, 0, 0, 0));
		JLabel l = new JLabel("Total factura:", JLabel.RIGHT);
		l.setFont(UiUtil.TOTAL_FONT);
		total.addCell(l, 2, 0);
		total.addCell(invoiceTotal, 0, 1);

		FormPanel totalPay = new FormPanel();
		totalPay.setBorder(new EmptyBorder(0, 0, 0, 0));
		totalPay.addCell(new JLabel("Total a pagar:", JLabel.RIGHT), 2, 2);
		totalPay.addCell(this.totalToPay, 0, 2);

		// Placing the panel at EAST in a BorderLayout keeps the total to pay at the right edge of
		// its cell.
		JPanel tpContainer = new JPanel(new BorderLayout());
		tpContainer.setBorder(new EmptyBorder(0, 0, 0, 0));
		tpContainer.add(totalPay, BorderLayout.EAST);

		fmain.addCell(total, 3, 2, 0);
		fmain.newRow();
		fmain.addCell(new JLabel("Retención:", JLabel.RIGHT), 3, 2, 2);
		fmain.addCell(withholdingBase, 1, 2);
		fmain.addCell(withholdingRate, 1, 2);
		fmain.addCell(withholdingAmount, 2, 2);
		fmain.addCell(tpContainer, 3, 2, 2);

		// construir pestañas principales
		TabbedPane mainTabs = new TabbedPane();
		mainTabs.addTab("Datos", fmain);
		mainTabs.addTab("Albaranes", owner.deliveryNoteTab.getTable());
		mainTabs.addTab("Observaciones", notes);
		mainTabs.addTab("Documentos", owner.documents.createPanel());
	
		// añadir todo al formulario
		JPanel inner = new JPanel(new BorderLayout());
		inner.add(sup, BorderLayout.NORTH);
		inner.add(mainTabs, BorderLayout.CENTER);
		getContentPanel().add(inner);
	}

	@Override
	@SneakyThrows
	public void delete() {
		// Deletion goes through COMFACTURAS_DELETE with supplier, date and number in that order.
		// Try-with-resources closes the statement, and any SQLException leaves unchecked through
		// SneakyThrows.
		String sql = "CALL COMFACTURAS_DELETE (?,?,?)";

		try (PreparedStatement ps = getConnection().prepareStatement(sql)) {
			int p = 1;
			ps.setObject(p++, supplierCode.getObject());
			ps.setObject(p++, date.getObject());
			ps.setObject(p++, number.getObject());

			ps.executeUpdate();
		}
	}

	@Override
	public void showMenu() {
		Integer supplier = (Integer) supplierCode.getObject();
		XDate d = date.getDate();
		String n = number.getString();
		
		// A new invoice with only its supplier typed receives the supplier's delivery notes.
		if (supplier != null && isNewRecord()) {
			owner.receiveDeliveryNotes(supplier);
			return;
		}
		// A saved invoice needs all three key parts before any menu action is offered.
		if (supplier == null || d == null || n == null) return;
		
		// These texts are both the menu items and the values compared with the choice, so changing
		// one string changes both.
		String txtIva = "Consultar el registro de IVA";
		String txtPrices = "Actualizar los precios de los artículos";
		String txtEmail = "Enviar la factura por e-mail";
		
		if (menu == null) {
			menu = new PopupMenu(getContext(), owner.getTitle() + " - Menú");
			menu.addItem(txtIva);
			menu.addItem(txtPrices);
			menu.addItem(txtEmail);
		}
		
		// A result that matches none of the three texts does nothing.
		Object st = menu.choose();
		
		if (txtIva.equals(st)) {
			openIvaRegister();
		}
		else if (txtPrices.equals(st)) {
			owner.updatePrices(supplier, d, n);
		}
		else if (txtEmail.equals(st)) {
			getContext().openForm("MailComFacturas", this.getKey());
		}
	}

	private void openIvaRegister() {
		// Only the three key columns are bound, so IVASOP opens on the VAT record this invoice
		// points to.
		DataRow s = new DataRow();
		s.bind("ANYO", ivaYear);
		s.bind("SERIE", ivaSeries);
		s.bind("NUMERO", ivaNumber);
		
		getContext().openForm("IVASOP", s);
	}
}
