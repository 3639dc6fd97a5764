/*
 * Edits a sales customer record as a Swing form. The constructor creates every input, bindFields
 * wires lookups, validators, defaults and change hooks, fillRecord maps the inputs to record
 * columns, and the build methods arrange them into nested tabs. Ship and transport addresses
 * cascade from the main address: each level copies the one above until its "specify" check box is
 * ticked, and itemStateChanged, bindAddressFields and the record-change hook keep the boxes,
 * values and editability in step. The web-shop password stays out of the bound record;
 * loadWebPassword shows a placeholder, and checkChanges and save compare the entry against it. A
 * popup menu dispatches reports, queries, special-rate creation and dialogs by label.
 */
package app.sales;

import java.awt.BorderLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.swing.JPanel;

/**
 * Serves as the ItemListener for the four check boxes registered in the constructor; any other
 * source reaching itemStateChanged ends in an AssertionError, so registering another box needs a
 * matching branch there.
 */
public class CustomerForm extends CustomerEditor
    implements ItemListener
{
    private TextField salesAccount;
    private TextField salesAccountName;
    private TextField refundAccount;
    private TextField refundAccountName;
    protected TextField priceType;
    private CheckBox valueDeliveryNotes;
    private CheckBox groupDeliveryNotes;
    private CheckBox breakDownDeliveryNotes;
    private CheckBox breakDownArticles;
    private CheckBox groupArticles;
    private CheckBox autoInvoice;
    protected CheckBox blockSales;
    protected DecimalField commercialDiscount;
    protected DecimalField specialDiscount;
    protected DecimalField promptPaymentDiscount;
    private DecimalField financeCharges;
    protected LookupField rate;
    protected LookupField discountType;
    protected TextField specialRate;
    /**
     * Receives the MONEDA column of the chosen special rate through the TARIFAS lookup row built
     * in bindFields; the special-rate validator compares it with the customer's currency, and a
     * null value passes that check.
     */
    private lib.util.ValueHolder specialRateCurrency;
    private TextField supplierNumber;
    private TextField eanCode;
    private TextField insuranceSales;
    private TextField insuranceSalesName;
    private TextField insuranceCustomer;
    private TextField carriageRate;
    private TextField carriageName;
    private TextField transportAgency;
    private TextField transportAgencyName;
    private CheckBox specifyShipAddress;
    private TextField shipName;
    private TextField shipTradeName;
    private TextField shipAddress;
    private TextField shipAddress2;
    private TextField shipPostalCode;
    private TextField shipCity;
    private TextField shipProvince;
    private TextField shipCountry;
    private TextField shipPhone;
    private TextField shipEmail;
    private TextField shipContact;
    private CheckBox specifyTransportAddress;
    private TextField transportName;
    private TextField transportTradeName;
    private TextField transportAddress;
    private TextField transportAddress2;
    private TextField transportPostalCode;
    private TextField transportCity;
    private TextField transportProvince;
    private TextField transportCountry;
    private TextField transportPhone;
    private TextField transportEmail;
    private TextField transportContact;
    private TextArea transportNotes;
    private TextField billingCustomer;
    private TextField billingCustomerName;
    private TextField invoiceMail;
    private TextField collectionMail;
    protected TextField route;
    private TextField routeName;
    private TextField copiesDeliveryNote;
    private TextField copiesInvoice;
    private DecimalField minInvoiceAmount;
    private DecimalField minDraftAmount;
    private DecimalField pendingServe;
    private DecimalField pendingInvoice;
    private DecimalField pendingNotes;
    private DecimalField creditLimit;
    private DecimalField insuredRisk;
    private DecimalField currentRisk;
    private DerivedAmountField availableRisk;
    private CheckBox transportBreakDown;
    private CheckBox materialBreakDown;
    private ComboBox workerBreakDown;
    private TextField orderFormat;
    private TextField orderFormatName;
    private TextField deliveryNoteFormat;
    private TextField deliveryNoteFormatName;
    private TextField invoiceFormat;
    private TextField invoiceFormatName;
    private TextField quoteFormat;
    private TextField quoteFormatName;
    private TextField packingFormat;
    private TextField packingFormatName;
    private CheckBox allowWebAccess;
    /**
     * Receives the WEBPASS column through the CLIENTES lookup record keyed by the customer code;
     * loadWebPassword reads it only to learn whether a password exists, never to display it.
     */
    private lib.util.ValueHolder webPasswordHolder;
    /**
     * Reference value for detecting a password edit: "*" after loading a customer that has a
     * password, null when it has none, or the value actually entered once save has succeeded.
     * checkChanges and save compare currentWebPassword() against it.
     */
    private Object storedWebPassword;
    /**
     * Not bound in fillRecord; its content reaches the record only through setValue("WEBPASS",
     * ...) in save.
     */
    private PasswordField webPasswordField;
    private CheckBox webVatIncluded;
    private ComboBox webPurchaseOptions;
    /**
     * Built on the first showMenu call and reused afterwards, so fillMenu runs once per form
     * instance.
     */
    private PopupMenu menuDialog;
    private DuplicateClientDialog duplicateCustomerDialog;
    private AssignRateDialog assignRateDialog;
    /**
     * The owning form; the constructor sets owner.linesTable to this form, and the layout and menu
     * code read its accounting, buttons, order parameters, series form and title.
     */
    final OrderLinesForm owner;

    /**
     * Every field is created before setupForm(true), so any overridden build method reached from
     * there already finds them non-null. When load is false, bindFields is not run here.
     */
    protected CustomerForm(OrderLinesForm owner, boolean load)
    {
        super(owner, false);
        this.owner = owner;
        salesAccount = new AccountCombo(owner.accounting);
        salesAccountName = new TextField(40);
        refundAccount = new AccountCombo(owner.accounting);
        refundAccountName = new TextField(40);
        priceType = new LookupField(3);
        valueDeliveryNotes = new CheckBox("Valorar albaranes");
        groupDeliveryNotes = new CheckBox("Agrupar albaranes");
        breakDownDeliveryNotes = new CheckBox("Desglosar albaranes");
        breakDownArticles = new CheckBox("Desglosar artículos");
        groupArticles = new CheckBox("Agrupar artículos");
        autoInvoice = new CheckBox("Factura automática");
        blockSales = new CheckBox("Bloquear ventas");
        commercialDiscount = new DecimalField(4, 2, false);
        specialDiscount = new DecimalField(4, 2, false);
        promptPaymentDiscount = new DecimalField(4, 2, false);
        financeCharges = new DecimalField(4, 2, false);
        rate = new LookupField(1);
        discountType = new LookupField(1);
        specialRate = new TextField(10);
        specialRateCurrency = new lib.util.ValueHolder();
        supplierNumber = new TextField(15);
        eanCode = new TextField(20);
        insuranceSales = new LookupField(2);
        insuranceSalesName = new TextField(38);
        insuranceCustomer = new TextField(15);
        carriageRate = new LookupField(2);
        carriageName = new TextField(30);
        // The agency and billing-customer code fields take their width from the accounting level
        // limit rather than a fixed size, unlike the other lookups.
        transportAgency = new LookupField(owner.accounting.getLevelLimit());
        transportAgencyName = new TextField(34);
        specifyShipAddress = new CheckBox("Especificar dirección de envío");
        shipName = new TextField(40);
        shipTradeName = new TextField(40);
        shipAddress = new TextField(40);
        shipAddress2 = new TextField(40);
        shipPostalCode = new TextField(8, true);
        shipCity = new TextField(40);
        shipProvince = new TextField(40);
        shipCountry = new TextField(40);
        shipPhone = new TextField(15);
        shipEmail = new TextField(40, 120);
        shipContact = new TextField(40);
        specifyTransportAddress = new CheckBox("Especificar dirección de transporte");
        transportName = new TextField(40);
        transportTradeName = new TextField(40);
        transportAddress = new TextField(40);
        transportAddress2 = new TextField(40);
        transportPostalCode = new TextField(8, true);
        transportCity = new TextField(40);
        transportProvince = new TextField(40);
        transportCountry = new TextField(40);
        transportPhone = new TextField(15);
        transportEmail = new TextField(40, 120);
        transportContact = new TextField(40);
        transportNotes = new TextArea();
        billingCustomer = new LookupField(owner.accounting.getLevelLimit());
        billingCustomerName = new TextField(32);
        invoiceMail = new TextField(40, 120);
        collectionMail = new TextField(40, 120);
        route = new LookupField(2);
        routeName = new TextField(30);
        copiesDeliveryNote = new LookupField(2, false);
        copiesInvoice = new LookupField(2, false);
        minInvoiceAmount = new DecimalField(9, 2, false);
        minDraftAmount = new DecimalField(9, 2, false);
        pendingServe = new DecimalField(9, 2);
        pendingInvoice = new DecimalField(9, 2);
        pendingNotes = new DecimalField(9, 2);
        creditLimit = new DecimalField(9, 2, false);
        insuredRisk = new DecimalField(9, 2, false);
        currentRisk = new DecimalField(9, 2);
        // availableRisk starts from currentRisk only; its remaining inputs are attached on every
        // record change in bindFields.
        availableRisk = new DerivedAmountField(currentRisk);
        transportBreakDown = new CheckBox("Desglosar trabajos");
        materialBreakDown = new CheckBox("Desglosar material en factura");
        workerBreakDown = new ComboBox(true);
        orderFormat = new LookupField(2);
        orderFormatName = new TextField(40);
        deliveryNoteFormat = new LookupField(2);
        deliveryNoteFormatName = new TextField(40);
        invoiceFormat = new LookupField(2);
        invoiceFormatName = new TextField(40);
        quoteFormat = new LookupField(2);
        quoteFormatName = new TextField(40);
        packingFormat = new LookupField(2);
        packingFormatName = new TextField(40);
        allowWebAccess = new CheckBox("Permitir acceso");
        webPasswordHolder = new lib.util.ValueHolder();
        webPasswordField = new PasswordField(15);
        webVatIncluded = new CheckBox("Precios con IVA incluido");
        webPurchaseOptions = new ComboBox(false);
        // These calls come after all fields exist; owner.linesTable is pointed at this form so the
        // owner can reach it.
        setPermissionKey("FRM_CLIENTES");
        setupForm(true);
        owner.linesTable = this;
        // Listeners are attached only after setupForm, so nothing setupForm does to these boxes
        // passes through itemStateChanged.
        breakDownDeliveryNotes.addItemListener(this);
        breakDownArticles.addItemListener(this);
        specifyShipAddress.addItemListener(this);
        specifyTransportAddress.addItemListener(this);
        workerBreakDown.addOption("Desglosar categorías", "C");
        workerBreakDown.addOption("Desglosar operarios", "O");
        // The item listener makes the password editable exactly while access is ticked; the action
        // listener clears the field on each action of the box, discarding both the "*" placeholder
        // and any typed value.
        allowWebAccess.addItemListener(event -> setFieldEditable(webPasswordField, allowWebAccess.isSelected()));
        allowWebAccess.addActionListener(event -> webPasswordField.setObject(null));
        // Cleared first so the combo holds just the two options, with codes C and P.
        webPurchaseOptions.clear();
        webPurchaseOptions.addOption("Cobro inmediato", "C");
        webPurchaseOptions.addOption("Sólo realizar pedido", "P");
        if(load) {
            bindFields();
        }
    }

    @Override
    public void itemStateChanged(ItemEvent event)
    {
        // The cast holds because only CheckBox instances are registered with this listener.
        Object source = event.getSource();
        boolean selected = ((CheckBox)source).isSelected();
        // Unticking delivery-note breakdown forces article breakdown on, and unticking article
        // breakdown forces delivery-note breakdown on, so a user change never leaves both off.
        if(breakDownDeliveryNotes == source) {
            if(!selected) {
                breakDownArticles.setSelected(true);
            }
        } else if(breakDownArticles == source) {
            // groupArticles is editable only while articles are broken down, and unticking that
            // box also clears it. Example: unticking breakDownArticles locks and clears
            // groupArticles, then ticks breakDownDeliveryNotes; if that setSelected notifies
            // listeners, the re-entry sees selected true and changes nothing else.
            setFieldEditable(groupArticles, selected);
            if(!selected) {
                breakDownDeliveryNotes.setSelected(true);
                groupArticles.setSelected(false);
            }
        } else if(specifyShipAddress == source) {
            // Ship fields are editable only while a separate ship address is specified.
            setFieldEditable(shipName, selected);
            setFieldEditable(shipTradeName, selected);
            setFieldEditable(shipAddress, selected);
            setFieldEditable(shipAddress2, selected);
            setFieldEditable(shipPostalCode, selected);
            setFieldEditable(shipCity, selected);
            setFieldEditable(shipProvince, selected);
            setFieldEditable(shipCountry, selected);
            setFieldEditable(shipPhone, selected);
            setFieldEditable(shipEmail, selected);
            setFieldEditable(shipContact, selected);
            // Unticking discards any separate ship address by copying the eleven main-address
            // values back, pairing each field as bindAddressFields does.
            if(!selected) {
                shipName.setObject(nameField.getObject());
                shipTradeName.setObject(tradeNameField.getObject());
                shipAddress.setObject(addressField.getObject());
                shipAddress2.setObject(address2Field.getObject());
                shipPostalCode.setObject(postalCodeField.getObject());
                shipCity.setObject(cityField.getObject());
                shipProvince.setObject(provinceField.getObject());
                shipCountry.setObject(countryField.getObject());
                shipPhone.setObject(phoneField.getObject());
                shipEmail.setObject(emailField.getObject());
                shipContact.setObject(contactField.getObject());
                // When transport still follows ship, the newly copied ship values pass on to it,
                // keeping the main → ship → transport cascade intact.
                if(!specifyTransportAddress.isSelected()) {
                    copyShipToTransport();
                }
            }
        } else if(specifyTransportAddress == source) {
            setFieldEditable(transportName, selected);
            setFieldEditable(transportTradeName, selected);
            setFieldEditable(transportAddress, selected);
            setFieldEditable(transportAddress2, selected);
            setFieldEditable(transportPostalCode, selected);
            setFieldEditable(transportCity, selected);
            setFieldEditable(transportProvince, selected);
            setFieldEditable(transportCountry, selected);
            setFieldEditable(transportPhone, selected);
            setFieldEditable(transportEmail, selected);
            setFieldEditable(transportContact, selected);
            // Unticking makes transport follow the ship address again, whatever the ship fields
            // currently hold.
            if(!selected) {
                copyShipToTransport();
            }
        } else {
            // Reached only when a box other than the four registered ones sends an event.
            throw new AssertionError();
        }
    }

    
    /**
     * Copies the eleven ship values into their transport counterparts. This field list must stay
     * in step with itemStateChanged, the bindAddressFields calls and the record-change hook; an
     * address field added in one place needs the same entry in all of them.
     */
    private void copyShipToTransport()
    {
        transportName.setObject(shipName.getObject());
        transportTradeName.setObject(shipTradeName.getObject());
        transportAddress.setObject(shipAddress.getObject());
        transportAddress2.setObject(shipAddress2.getObject());
        transportPostalCode.setObject(shipPostalCode.getObject());
        transportCity.setObject(shipCity.getObject());
        transportProvince.setObject(shipProvince.getObject());
        transportCountry.setObject(shipCountry.getObject());
        transportPhone.setObject(shipPhone.getObject());
        transportEmail.setObject(shipEmail.getObject());
        transportContact.setObject(shipContact.getObject());
    }

    @Override
    protected void bindFields()
    {
        // Inherited bindings run first; the rows below reuse inherited fields such as vatField,
        // paymentMethodField, codeField and currencyField.
        super.bindFields();
        // Pairs CLIENTEST columns with this form's fields; its CODIGO is bound to priceType, so
        // the "Tipo" lookup on the next lines is keyed by the price type and carries VAT, payment
        // method, rate, discount and breakdown columns.
        DataRow keys = new DataRow();
        keys.bind("CODIGO", priceType);
        keys.bind("IVA", vatField);
        keys.bind("REQUIV", requivalenceField);
        keys.bind("FORMAPAGO", paymentMethodField);
        keys.bind("TARIFA", rate);
        keys.bind("DESCUENTO", discountType);
        keys.bind("ALBVALOR", valueDeliveryNotes);
        keys.bind("ALBAGRUP", groupDeliveryNotes);
        keys.bind("ALBDESGL", breakDownDeliveryNotes);
        keys.bind("FARTDESGL", breakDownArticles);
        keys.bind("FARTAGRUP", groupArticles);
        keys.bind("DTOCOM", commercialDiscount);
        keys.bind("DTOESP", specialDiscount);
        keys.bind("DTOPPAG", promptPaymentDiscount);
        keys.bind("PGASFIN", financeCharges);
        addLookup("CODIGO", keys, "CLIENTEST", "Tipo");
        addLookup(paymentMethodField, paymentMethodName, "FORMASPAGO", "Forma de pago");
        DataRow record = getClientRow("CLIENTES");
        DataRow recordEdit = getClientRow("CLIENTES");
        recordEdit.set("PDTFACT", record.getValue("PDTFACT"));
        recordEdit.set("PDTSERV", record.getValue("PDTSERV"));
        recordEdit.set("PAGOSPDT", record.getValue("PAGOSPDT"));
        // Links the agency code and name fields through CarrierLinker instead of a plain
        // addLookup.
        CarrierLinker.link(this, transportAgency, transportAgencyName, "Agencia de transporte");
        // The special-rate lookup reads TARIFAS by the code in specialRate and places the rate's
        // currency in specialRateCurrency for the validator further down.
        DataRow row = new DataRow();
        row.bind("CODIGO", specialRate);
        row.bind("MONEDA", specialRateCurrency);
        addLookup("CODIGO", row, "TARIFAS", "Tarifa especial");
        addLookup(carriageRate, carriageName, "TPORTES", "Portes");
        addLookup(route, routeName, "CLIRUTAS", "Ruta");
        // priceType starts at 1 for new customers and is also registered as a field of the form.
        setDefault(priceType, 1);
        // A new customer is billed in the accounting currency (MONEDAS 1).
        setDefault(currencyField, 1);
        registerField(priceType);
        addLookup(insuranceSales, insuranceSalesName, "VENSEGUROS", "Aseguradora de ventas");
        // Account name lookups are wired only in debug mode; salesAccount and refundAccount are
        // still bound to CUVENTAS and CUABONOS in fillRecord either way.
        if(AccountingParams.isDebugMode()) {
            AccountBinder.bind(this,
                    salesAccount, salesAccountName, 
                    "Cuenta de ventas");
            AccountBinder.bind(this,
                    refundAccount,
                    refundAccountName,
                    "Cuenta de abonos");
        }
        // pendingNotes is filled from NOTAS_PDTES by customer code; it is locked further down and
        // absent from fillRecord, so it only displays that amount.
        DataRow master = new DataRow();
        master.bind("CODIGO", codeField);
        master.bind("PENDIENTE", pendingNotes);
        addLookupRecord("CODIGO", master, "NOTAS_PDTES");
        // These holders receive the chosen billing customer's own CFACTURAR and MONEDA, which the
        // validator below inspects; ftype fixes TIPO to "C" in both rows.
        final lib.util.ValueHolder fbillcust = new lib.util.ValueHolder();
        final lib.util.ValueHolder fcurrency = new lib.util.ValueHolder();
        final lib.util.ConstantValue ftype = new lib.util.ConstantValue("C");
	    // bcRec reads the billing customer's CLIENTES data, while cRec fetches its name from
	    // CONTACTOS with the composite key TIPO,CODIGO.
	    DataRow bcRec = new DataRow();
        bcRec.bind("CODIGO", billingCustomer);
        bcRec.bind("TIPO", ftype);
        bcRec.bind("CFACTURAR", fbillcust);
        bcRec.bind("MONEDA", fcurrency);
        addLookupRecord("CODIGO", bcRec, "CLIENTES");
	    DataRow cRec = new DataRow();
        cRec.bind("TIPO", ftype);
        cRec.bind("CODIGO", billingCustomer);
        cRec.bind("NOMBREF", billingCustomerName);
        addLookup("TIPO,CODIGO", cRec, "CONTACTOS", "Cliente a facturar");
        addDependentRecord("CODIGO", cRec, "CLIENTES");
        // Rules for the billing customer: empty passes. Example with customer 100: choosing 100 is
        // rejected; choosing 200 whose own CFACTURAR is 300 is rejected, so billing never chains
        // through more than one customer; choosing 200 in another currency is rejected.
        addValidator(billingCustomer, () -> {
            Object value = billingCustomer.getObject();
            if(value == null) {
                return;
            }
            if(value.equals(codeField.getObject())) {
                throw new SQLException("El cliente a facturar no puede ser él mismo.");
            }
            if(fbillcust.getObject() != null) {
                throw new SQLException("El cliente a facturar " + billingCustomer.getObject() + " no es válido.");
            }
            if(!fcurrency.getObject().equals(currencyField.getObject())) {
                throw new SQLException("La moneda del cliente debe coincidir con la del cliente a facturar.");
            }
                });
        // A customer billed through another has its credit limit and insured risk cleared and
        // locked; clearing the billing customer unlocks both but leaves them empty.
        onChange(billingCustomer, () -> {
            boolean enabled = billingCustomer.getObject() == null;
            if(!enabled) {
                creditLimit.setObject((Object)null);
                insuredRisk.setObject((Object)null);
            }
            setFieldEditable(creditLimit, enabled);
            setFieldEditable(insuredRisk, enabled);
                });
        setLabel(rate, "Tarifa");
        setLabel(commercialDiscount, "Descuento comercial");
        setLabel(specialDiscount, "Descuento especial");
        setLabel(promptPaymentDiscount, "Descuento pronto Pago");
        setLabel(financeCharges, "Gastos financieros");
        setLabel(copiesDeliveryNote, "Nº copias albarán");
        setLabel(copiesInvoice, "Nº copias factura");
        setLabel(minInvoiceAmount, "Importe mínimo factura");
        setLabel(minDraftAmount, "Importe mínimo giro");
        // The rate must be 1 to 5, so 0 or 6 is rejected; unlike the discount type there is no
        // null exemption here, and getInteger decides what an empty field yields.
        addValidator(rate, () -> {
            int ratenum = rate.getInteger();
            if(ratenum < 1 || ratenum > 5) {
                throw new SQLException("La tarifa debe estar entre 1 y 5");
            } else {
                return;
            }
                });
        // The discount type may be left empty; when given it must lie in 1 to 5.
        addValidator(discountType, () -> {
            Integer typenum = (Integer)discountType.getObject();
            if(typenum != null && (typenum.intValue() < 1 || typenum.intValue() > 5)) {
                throw new SQLException("El tipo de descuento debe estar entre 1 y 5");
            } else {
                return;
            }
                });
        // Rejects a special rate whose currency differs from the customer's, e.g. a rate in
        // currency 2 for a customer in currency 1; a null rate currency passes.
        addValidator(specialRate, () -> {
            Integer value = (Integer)specialRateCurrency.getObject();
            if(value != null && !value.equals(currencyField.getObject())) {
                throw new SQLException("La moneda del cliente no coincide con la de la tarifa especial.");
            } else {
                return;
            }
                });
        // New-record defaults: zero copies and amounts, automatic invoicing and both breakdown
        // boxes ticked.
        setDefault(copiesDeliveryNote, 0);
        setDefault(copiesInvoice, 0);
        setDefault(minInvoiceAmount, Amounts.ZERO);
        setDefault(minDraftAmount, Amounts.ZERO);
        setDefault(pendingServe, Amounts.ZERO);
        setDefault(pendingInvoice, Amounts.ZERO);
        setDefault(pendingNotes, Amounts.ZERO);
        setDefault(autoInvoice, true);
        setDefault(transportBreakDown, true);
        setDefault(materialBreakDown, true);
        // groupArticles starts locked until breakDownArticles is ticked; the pending amounts are
        // filled from data and never typed.
        setFieldEditable(groupArticles, false);
        setFieldEditable(pendingServe, false);
        setFieldEditable(pendingInvoice, false);
        setFieldEditable(pendingNotes, false);
        // Runs on each record change. It reattaches the available-risk calculation to credit
        // limit, insured risk, pending payments, pending to serve and pending to invoice, then
        // ticks specifyShipAddress when any of the eleven ship values differs from the main
        // address. Example: a stored ship city that differs from the main city ticks the box; all
        // eleven equal unticks it.
        onRecordChanged(() -> {
            availableRisk.bindCalculated(creditLimit, insuredRisk, pendingPayments, pendingServe, pendingInvoice);
            specifyShipAddress.setSelected(
                !lib.util.ObjectUtil.equal(nameField.getObject(), shipName.getObject()) ||
                !lib.util.ObjectUtil.equal(tradeNameField.getObject(), shipTradeName.getObject()) ||
                !lib.util.ObjectUtil.equal(addressField.getObject(), shipAddress.getObject()) ||
                !lib.util.ObjectUtil.equal(address2Field.getObject(), shipAddress2.getObject()) ||
                !lib.util.ObjectUtil.equal(postalCodeField.getObject(), shipPostalCode.getObject()) ||
                !lib.util.ObjectUtil.equal(cityField.getObject(), shipCity.getObject()) ||
                !lib.util.ObjectUtil.equal(provinceField.getObject(), shipProvince.getObject()) ||
                !lib.util.ObjectUtil.equal(countryField.getObject(), shipCountry.getObject()) ||
                !lib.util.ObjectUtil.equal(phoneField.getObject(), shipPhone.getObject()) ||
                !lib.util.ObjectUtil.equal(emailField.getObject(), shipEmail.getObject()) ||
                !lib.util.ObjectUtil.equal(contactField.getObject(), shipContact.getObject()));
            // Transport is compared with the ship address, not the main one, mirroring the
            // cascade; any of the eleven differing ticks the box.
            specifyTransportAddress.setSelected(
                !lib.util.ObjectUtil.equal(shipName.getObject(), transportName.getObject()) ||
                !lib.util.ObjectUtil.equal(shipTradeName.getObject(), transportTradeName.getObject()) ||
                !lib.util.ObjectUtil.equal(shipAddress.getObject(), transportAddress.getObject()) ||
                !lib.util.ObjectUtil.equal(shipAddress2.getObject(), transportAddress2.getObject()) ||
                !lib.util.ObjectUtil.equal(shipPostalCode.getObject(), transportPostalCode.getObject()) ||
                !lib.util.ObjectUtil.equal(shipCity.getObject(), transportCity.getObject()) ||
                !lib.util.ObjectUtil.equal(shipProvince.getObject(), transportProvince.getObject()) ||
                !lib.util.ObjectUtil.equal(shipCountry.getObject(), transportCountry.getObject()) ||
                !lib.util.ObjectUtil.equal(shipPhone.getObject(), transportPhone.getObject()) ||
                !lib.util.ObjectUtil.equal(shipEmail.getObject(), transportEmail.getObject()) ||
                !lib.util.ObjectUtil.equal(shipContact.getObject(), transportContact.getObject()));
        });
        // Each call pairs a main field with its ship and transport counterparts, in the same order
        // as copyShipToTransport.
        bindAddressFields(nameField, shipName, transportName);
        bindAddressFields(tradeNameField, shipTradeName, transportTradeName);
        bindAddressFields(addressField, shipAddress, transportAddress);
        bindAddressFields(address2Field, shipAddress2, transportAddress2);
        bindAddressFields(postalCodeField, shipPostalCode, transportPostalCode);
        bindAddressFields(cityField, shipCity, transportCity);
        bindAddressFields(provinceField, shipProvince, transportProvince);
        bindAddressFields(countryField, shipCountry, transportCountry);
        bindAddressFields(phoneField, shipPhone, transportPhone);
        bindAddressFields(emailField, shipEmail, transportEmail);
        bindAddressFields(contactField, shipContact, transportContact);
        setLabel(shipName, "Nombre fiscal de la dirección de envío");
        setLabel(transportName, "Nombre fiscal de la dirección de transporte");
        addLookup(orderFormat, orderFormatName, "FORVENPED", "Formato de pedidos");
        addLookup(deliveryNoteFormat, deliveryNoteFormatName, "FORVENALB", "Formato de albaranes");
        addLookup(invoiceFormat, invoiceFormatName, "FORVENFAC", "Formato de facturas");
        addLookup(quoteFormat, quoteFormatName, "FORPRESUP", "Formato de presupuestos");
        addLookup(packingFormat, packingFormatName, "FORVENALBPACK", "Formato de packing list");
        // Loads WEBPASS into webPasswordHolder by customer code; the password field itself is
        // never bound to this row.
        DataRow webdata = new DataRow();
        webdata.bind("CODIGO", codeField);
        webdata.bind("WEBPASS", webPasswordHolder);
        addLookupRecord("CODIGO", webdata, "CLIENTES");
        // The password starts empty and locked; the allowWebAccess item listener unlocks it once
        // access is ticked, and access defaults to off.
        setDefault(webPasswordField, "");
        setFieldEditable(webPasswordField, false);
        setDefault(allowWebAccess, false);
        setFieldEditable(allowWebAccess, true);
    }

    @Override
    protected void setupExtra()
    {
    }

    /**
     * Maps fields to columns after the inherited ones. Display-only values such as pendingNotes,
     * currentRisk and availableRisk are not bound, and WEBPASS is written only by save.
     */
    @Override
    protected void fillRecord(DataRow record)
    {
        super.fillRecord(record);
        record.bind("CUVENTAS", salesAccount);
        record.bind("CUABONOS", refundAccount);
        record.bind("TIPOG", priceType);
        record.bind("TARIFA", rate);
        record.bind("DESCUENTO", discountType);
        record.bind("TARIFACLI", specialRate);
        record.bind("ALBVALOR", valueDeliveryNotes);
        record.bind("ALBAGRUP", groupDeliveryNotes);
        record.bind("ALBDESGL", breakDownDeliveryNotes);
        record.bind("FARTDESGL", breakDownArticles);
        record.bind("FARTAGRUP", groupArticles);
        record.bind("FACAUTO", autoInvoice);
        record.bind("DTOCOM", commercialDiscount);
        record.bind("DTOESP", specialDiscount);
        record.bind("DTOPPAG", promptPaymentDiscount);
        record.bind("PGASFIN", financeCharges);
        record.bind("PROVEEDOR", supplierNumber);
        record.bind("CODIGOEAN", eanCode);
        record.bind("SEGUROCOD", insuranceSales);
        record.bind("SEGUROCLI", insuranceCustomer);
        record.bind("ATRANSPORTE", transportAgency);
        record.bind("TPORTES", carriageRate);
        record.bind("ENOMBREF", shipName);
        record.bind("ENOMBREC", shipTradeName);
        record.bind("EDOMICILIO", shipAddress);
        record.bind("EDOMICILIO2", shipAddress2);
        record.bind("ECPOSTAL", shipPostalCode);
        record.bind("EPOBLACION", shipCity);
        record.bind("EPROVINCIA", shipProvince);
        record.bind("EPAIS", shipCountry);
        record.bind("ETELEFONO", shipPhone);
        record.bind("EEMAIL", shipEmail);
        record.bind("ECONTACTO", shipContact);
        record.bind("TNOMBREF", transportName);
        record.bind("TNOMBREC", transportTradeName);
        record.bind("TDOMICILIO", transportAddress);
        record.bind("TDOMICILIO2", transportAddress2);
        record.bind("TCPOSTAL", transportPostalCode);
        record.bind("TPOBLACION", transportCity);
        record.bind("TPROVINCIA", transportProvince);
        record.bind("TPAIS", transportCountry);
        record.bind("TTELEFONO", transportPhone);
        record.bind("TEMAIL", transportEmail);
        record.bind("TCONTACTO", transportContact);
        record.bind("TOBSERV", transportNotes);
        record.bind("CFACTURAR", billingCustomer);
        record.bind("FACMAIL", invoiceMail);
        record.bind("COBROMAIL", collectionMail);
        record.bind("RUTA", route);
        record.bind("NCOPIASA", copiesDeliveryNote);
        record.bind("NCOPIASF", copiesInvoice);
        record.bind("IMPORTEMINF", minInvoiceAmount);
        record.bind("IMPORTEMING", minDraftAmount);
        // PDTSERV and PDTFACT are bound although locked in the form, so their loaded values go
        // back with the record.
        record.bind("PDTSERV", pendingServe);
        record.bind("PDTFACT", pendingInvoice);
        record.bind("RLIMITE", creditLimit);
        record.bind("RSEGURO", insuredRisk);
        record.bind("BLOQUEADO", blockSales);
        record.bind("TRADESGL", transportBreakDown);
        record.bind("MATDESGL", materialBreakDown);
        record.bind("MOBDESGL", workerBreakDown);
        record.bind("FORVENPED", orderFormat);
        record.bind("FORVENALB", deliveryNoteFormat);
        record.bind("FORVENFAC", invoiceFormat);
        record.bind("FORPRESUP", quoteFormat);
        record.bind("FORVENALBPACK", packingFormat);
        record.bind("WEBIVAINCL", webVatIncluded);
        record.bind("WEBCOMPRA", webPurchaseOptions);
    }

    // Copies the main address into the ship and transport fields while those are not specified separately.
    private void bindAddressFields(final lib.util.ValueSource source, final lib.util.ValueSource shipField, final lib.util.ValueSource transportField)
    {
        // Validator on the main field: pushes its value to the ship field unless ship is
        // specified, and on to transport unless transport is specified too. Example: a new city
        // with neither box ticked updates shipCity and transportCity; with only transport ticked,
        // just shipCity changes.
        addValidator(source, () -> {
            if(!specifyShipAddress.isSelected()) {
                shipField.setObject(source.getObject());
                if(!specifyTransportAddress.isSelected()) {
                    transportField.setObject(source.getObject());
                }
            }
        });
        // A ship-field validator covers edits made while ship is specified, passing them to
        // transport unless transport is specified as well.
        addValidator(shipField, () -> {
            if(!specifyTransportAddress.isSelected()) {
                transportField.setObject(shipField.getObject());
            }
        });
        // Both targets must be JComponents for these casts; they start locked, and
        // itemStateChanged unlocks them when the matching box is ticked.
        setFieldEditable((javax.swing.JComponent) shipField, false);
        setFieldEditable((javax.swing.JComponent) transportField, false);
    }

    @Override
    protected void layoutTabs()
    {
        UiUtil.setNextFocus(vatLabel, new javax.swing.JComponent[] {
            vatField
        });
        // Tab order is fixed here; customizeTabs runs between "Gestión" and "Seguim.", so tabs a
        // subclass adds land in that position.
        tabs.addTab("General", buildGeneralPanel());
        tabs.addTab("Económico", buildEconomicTab(false));
        tabs.addTab("Otros", buildOtherTab());
        tabs.addTab("Gestión", buildMainTabs());
        customizeTabs(tabs);
        tabs.addTab("Seguim.", owner.buttons.createStandardPanel());
        tabs.addTab("Observ.", notesArea);
        // The header sits above the tab pane in one BorderLayout panel placed in the content
        // panel.
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(buildHeaderPanel(), "North");
        panel.add(tabs, "Center");
        getContentPanel().add(panel);
        // Focus chains: valuationField moves to valueDeliveryNotes, and insuredRisk moves to
        // commercialDiscount after linkFields connects the e-mail, risk and discount fields.
        UiUtil.setNextFocus(valuationField, new javax.swing.JComponent[] {
            valueDeliveryNotes
        });
        UiUtil.linkFields(collectionMail, insuredRisk, commercialDiscount);
        UiUtil.setNextFocus(insuredRisk, new javax.swing.JComponent[] {
            commercialDiscount
        });
    }

    /**
     * Empty hook; subclasses override it to add tabs at the position set in layoutTabs.
     */
    protected void customizeTabs(TabbedPane tabs)
    {
    }

    @Override
    protected javax.swing.JComponent buildHeaderPanel()
    {
        // The account field appears in the header only when it exists and debug mode is on.
        FormPanel panel = new FormPanel();
        panel.setBorder(new PanelBorder());
        panel.addRow("Código:", codeField, "  Tipo:");
        UiUtil.setNextFocus(codeField, new javax.swing.JComponent[] {
            nameField
        });
        panel.append(priceType);
        if(accountField != null && AccountingParams.isDebugMode()) {
            panel.append("  Cuenta:");
            panel.append(accountField);
        }
        panel.addRow("Nombre fiscal:", nameField);
        panel.addRow("''  Comercial:", tradeNameField);
        UiUtil.setNextFocus(tradeNameField, new javax.swing.JComponent[] {
            tradeNameNote
        });
        return panel;
    }

    @Override
    protected TabbedPane buildMainTabs()
    {
        // Builds the nested "Gestión" tabs; panels 1 to 6 form "Facturación" with flags, minimums,
        // billing customer, pending amounts and risk.
        FormPanel panel1 = new FormPanel();
        panel1.setBorder(new PanelBorder());
        panel1.addRow(valueDeliveryNotes);
        panel1.addRow(groupDeliveryNotes);
        panel1.addRow(breakDownDeliveryNotes);
        panel1.addRow(breakDownArticles);
        panel1.addRow(groupArticles);
        panel1.addRow(autoInvoice);
        FormPanel panel2 = new FormPanel();
        panel2.setBorder(new PanelBorder());
        panel2.addRow("Imp. mínimo factura:", minInvoiceAmount);
        panel2.addRow("Importe mínimo giro:", minDraftAmount);
        panel2.addRow("Gastos financieros:", financeCharges, "%");
        panel2.addRow("Nº copias albarán:", copiesDeliveryNote, " Factura:");
        panel2.append(copiesInvoice);
        FormPanel panel3 = new FormPanel();
        panel3.setBorder(new PanelBorder());
        panel3.addRow("Cliente a facturar:", billingCustomer, billingCustomerName);
        panel3.addRow("Facturas por e-mail:", invoiceMail);
        panel3.addRow("E-mail para cobros:", collectionMail);
        // The accounting currency symbol is appended after each amount in the pending and risk
        // panels.
        String symbol = owner.accounting.getCurrencySymbol();
        FormPanel panel4 = new FormPanel();
        panel4.addRow("Pagos pdtes:", pendingPayments, symbol);
        panel4.addRow("Pdte. de servir:", pendingServe, symbol);
        panel4.addRow("Pdte. de facturar:", pendingInvoice, symbol);
        panel4.addRow("Notas pdtes:", pendingNotes, symbol);
        panel4.append("   ");
        FormPanel panel5 = new FormPanel();
        panel5.addRow("Riesgo actual:", currentRisk, symbol);
        panel5.addRow("Riesgo límite:", creditLimit, symbol);
        panel5.addRow("R. asegurado:", insuredRisk, symbol);
        panel5.addRow("R. disponible:", availableRisk, LayoutHints.ALIGN_DEFAULT);
        // insuredRisk and carriageRate are each passed to owner.registerLastFields as they are
        // laid out.
        owner.registerLastFields(new javax.swing.JComponent[] {
            insuredRisk
        });
        JPanel panel6 = new JPanel(new BorderLayout());
        panel6.setBorder(new PanelBorder());
        panel6.add(panel4, "West");
        panel6.add(panel5, "Center");
        FormPanel panel7 = new FormPanel();
        panel7.setBorder(new PanelBorder());
        panel7.addRow("Dto. comercial:", commercialDiscount, "%");
        panel7.addRow("Especial:", specialDiscount, "%");
        panel7.addRow("Pronto pago:", promptPaymentDiscount, "%");
        // Switching to two columns before blockSales lets that box span both columns with the
        // label-style hint.
        panel7.setColumns(2);
        panel7.addRow(blockSales, 2, FormPanel.LABEL);
        FormPanel panel8 = new FormPanel();
        panel8.setBorder(new PanelBorder());
        panel8.addRow("Nº proveedor:", supplierNumber);
        panel8.addRow("Código EAN:", eanCode);
        panel8.addRow("Tarifa:", rate);
        panel8.append(" Tipo descuento:");
        panel8.append(discountType);
        panel8.addRow("Tarifa especial:", specialRate);
        FormPanel panel9 = new FormPanel();
        panel9.setBorder(new PanelBorder());
        panel9.addRow("", specifyShipAddress);
        panel9.addRow("Nombre fiscal:", shipName);
        panel9.addRow("''  Comercial:", shipTradeName);
        panel9.addRow("Domicilio:", shipAddress);
        panel9.addRow("'' :", shipAddress2);
        panel9.addRow("Código postal:", shipPostalCode);
        panel9.addRow("Población:", shipCity);
        panel9.addRow("Provincia:", shipProvince);
        panel9.addRow("País:", shipCountry);
        panel9.addRow("Teléfono:", shipPhone);
        panel9.addRow("e-mail:", shipEmail);
        panel9.addRow("Contacto:", shipContact);
        FormPanel panel10 = new FormPanel();
        panel10.setBorder(new PanelBorder());
        panel10.addRow("", specifyTransportAddress);
        panel10.addRow("Nombre fiscal:", transportName);
        panel10.addRow("''  Comercial:", transportTradeName);
        panel10.addRow("Domicilio:", transportAddress);
        panel10.addRow("'' :", transportAddress2);
        panel10.addRow("Código postal:", transportPostalCode);
        panel10.addRow("Población:", transportCity);
        panel10.addRow("Provincia:", transportProvince);
        panel10.addRow("País:", transportCountry);
        panel10.addRow("Teléfono:", transportPhone);
        panel10.addRow("e-mail:", transportEmail);
        panel10.addRow("Contacto:", transportContact);
        // Ship, transport and transport notes share the "Direcciones" tab as sub-tabs.
        TabbedPane panel11 = new TabbedPane();
        panel11.addTab("Envío", panel9);
        panel11.addTab("Transporte", panel10);
        panel11.addTab("Observ. transporte", transportNotes);
        FormPanel panel12 = new FormPanel();
        panel12.setBorder(new PanelBorder());
        panel12.addRow("Aseguradora:", insuranceSales, insuranceSalesName);
        panel12.addRow("Código '' :", insuranceCustomer);
        panel12.setColumns(2);
        panel12.addRow("", representativeField);
        panel12.addRow("Representante:", representativeCode, representativeName);
        panel12.addRow("Ruta:", route, routeName);
        panel12.addRow("A. transporte:", transportAgency, transportAgencyName);
        panel12.addRow("Portes:", carriageRate, carriageName);
        panel12.addRow(LayoutHints.ALIGN_DEFAULT);
        owner.registerLastFields(new javax.swing.JComponent[] {
            carriageRate
        });
        // The extra argument 1 goes to the last panel added in each box: panel2 in the horizontal
        // box, panel6 in the vertical one.
        BoxPanel panel13 = new BoxPanel(false);
        panel13.add(panel1);
        panel13.add(panel2, 1);
        BoxPanel panel14 = new BoxPanel(true);
        panel14.add(panel13);
        panel14.add(panel3);
        panel14.add(panel6, 1);
        JPanel panel15 = new JPanel(new BorderLayout());
        panel15.add(panel7, "West");
        panel15.add(panel8, "Center");
        JPanel panel16 = new JPanel(new BorderLayout());
        panel16.add(panel15, "North");
        panel16.add(panel12, "Center");
        FormPanel panel17 = new FormPanel();
        panel17.addRow("Trabajos    ", transportBreakDown);
        panel17.addRow("", materialBreakDown, "  ");
        JPanel panel18 = new JPanel(new BorderLayout());
        panel18.setBorder(new PanelBorder());
        panel18.add(panel17, "West");
        panel18.add(workerBreakDown, "Center");
        FormPanel panel19 = new FormPanel();
        panel19.setBorder(new PanelBorder("Formatos"));
        panel19.addRow("Pedidos:", orderFormat, orderFormatName);
        panel19.addRow("Albaranes:", deliveryNoteFormat, deliveryNoteFormatName);
        panel19.addRow("Facturas:", invoiceFormat, invoiceFormatName);
        panel19.addRow("Presupuestos:", quoteFormat, quoteFormatName);
        panel19.addRow("Packing list:", packingFormat, packingFormatName);
        panel19.addRow("Carta cobros:", letterField, letterName);
        BoxPanel panel20 = new BoxPanel(true);
        panel20.add(panel18);
        // The web-shop panel is shown only when the sales parameters enable a web shop; otherwise
        // the password controls are still created and bound but not displayed, and the extra
        // argument 1 goes to the formats panel instead.
        if(owner.order.getSalesParams().isWebShop()) {
            FormPanel panel21 = new FormPanel();
            panel21.setBorder(new PanelBorder());
            panel21.addRow("Tienda web - Contraseña:", webPasswordField, " ");
            panel21.append(allowWebAccess);
            panel21.addRow("Confirmación de compra:", webPurchaseOptions);
            panel21.addRow("", webVatIncluded);
            panel20.add(panel19);
            panel20.add(panel21, 1);
        } else {
            panel20.add(panel19, 1);
        }
        TabbedPane panel22 = new TabbedPane();
        panel22.addTab("Facturación", panel14);
        panel22.addTab("+Datos", panel16);
        // The "Series" tab is built by owner.deliverySeriesForm rather than by this class.
        panel22.addTab("Series", owner.deliverySeriesForm.buildPanel());
        panel22.addTab("Direcciones", panel11);
        panel22.addTab("Otros", panel20);
        // The nested pane is registered and set up itself, separately from the outer form's
        // setupForm call in the constructor.
        registerTabs(panel22);
        setupForm(panel22, true);
        return panel22;
    }

    @Override
    protected FormPanel buildAccountsPanel()
    {
        // Appends sales and refund account rows to the inherited accounts panel, each with its
        // code and name field.
        FormPanel panel = super.buildAccountsPanel();
        panel.addRow("Ventas:");
        panel.addRow(salesAccount);
        panel.append(salesAccountName);
        panel.newRow();
        panel.addRow("Abonos:");
        panel.addRow(refundAccount);
        panel.append(refundAccountName);
        panel.newRow();
        return panel;
    }

    @Override
    public void loadWebPassword()
    {
        // The stored password is never shown: a customer with one gets access ticked and "*" in
        // the field, which also becomes storedWebPassword; one without gets access unticked and an
        // empty field.
        Object value = webPasswordHolder.getObject();
        allowWebAccess.setSelected(value != null);
        storedWebPassword = value != null ? "*" : null;
        webPasswordField.setObject(storedWebPassword);
    }

    @Override
    public boolean checkChanges()
    {
        // A password change counts as unsaved even when isModified() is false, because the
        // password field is outside the bound record.
        boolean passwordChanged = !lib.util.ObjectUtil.equal(currentWebPassword(), storedWebPassword);
        if(!isReadOnly() && (isModified() || passwordChanged)) {
            StringBuilder builder = new StringBuilder();
            // Chooses among three messages: data and password changed, only data, or only
            // password.
            if(isModified() && passwordChanged) {
                builder.append("Ha realizado cambios en los datos y ha ");
                builder.append("modificado la contraseña para la tienda web.\n");
            } else if(isModified()) {
                builder.append("Ha realizado cambios en los datos.\n");
            } else {
                assert passwordChanged;
                builder.append("Ha modificado la contraseña para la tienda web.\n");
            }
            builder.append("¿Desea guardar estos cambios?");
            // Returns the user's answer to the save question; read-only forms or forms with no
            // change return true without asking.
            return Dialogs.confirm(
                getContext(),
                getDialogTitle(),
                builder.toString(),
                "Sí",
                "No",
                Dialogs.QUESTION);
        } else {
            return true;
        }
    }

    @Override
    public void save()
        throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, SocketException
    {
        // Writes WEBPASS only when the entry differs from storedWebPassword; leaving "*" untouched
        // with access ticked writes nothing, so the stored password is kept.
        Object password = currentWebPassword();
        if(!lib.util.ObjectUtil.equal(password, storedWebPassword)) {
            setValue("WEBPASS", password);
            // markChanged(true) makes the save proceed even when the password was the only edit.
            markChanged(true);
        }
        super.save();
        // Updated only after super.save returns; if it throws, the old reference stays and the
        // change is still detected next time.
        storedWebPassword = password;
    }

    private Object currentWebPassword()
    {
        // With access unticked the password counts as null. Example: stored "*", user unticks
        // access, so null differs from "*" and save writes WEBPASS as null.
        return allowWebAccess.isSelected() ? webPasswordField.getObject() : null;
    }

    @Override
    public void showMenu()
        throws EOFException, FileNotFoundException, InterruptedIOException, SocketException, SQLException
    {
        // The menu is unavailable for unsaved or read-only records, so the actions below, which
        // read codeField, run only on saved ones.
        if(isNewRecord() || isReadOnly()) {
            return;
        }
        if(menuDialog == null) {
            menuDialog = new PopupMenu(getContext(), owner.getTitle() + " - Menú");
            fillMenu(menuDialog);
        }
        // A null choice is passed through and ignored by handleMenuChoice.
        handleMenuChoice(menuDialog.choose());
    }

    protected void handleMenuChoice(Object selection)
        throws EOFException, FileNotFoundException, InterruptedIOException, SocketException, SQLException
    {
        // Dispatches on the exact labels added in fillMenu; a subclass that adds items there needs
        // matching branches in an override of this method. Any unmatched selection must be null,
        // as when the menu is dismissed.
        if("Consumo de artículos por cliente".equals(selection)) {
            consumptionReport();
        } else if("Consulta de clientes".equals(selection)) {
            customerQuery();
        } else if("Tarifa especial".equals(selection)) {
            openSpecialRate();
        } else if("Duplicar cliente".equals(selection)) {
            duplicateCustomer();
        } else if("Asignar tarifa a los pedidos pendientes".equals(selection)) {
            assignRateToPending();
        } else {
            assert selection == null;
        }
    }

    protected void fillMenu(PopupMenu menu)
    {
        menu.addItem("Consumo de artículos por cliente");
        menu.addItem("Consulta de clientes");
        menu.addItem("Tarifa especial");
        menu.addItem("Duplicar cliente");
        menu.addItem("Asignar tarifa a los pedidos pendientes");
    }

    private void consumptionReport()
        throws EOFException, FileNotFoundException, InterruptedIOException, SocketException, SQLException
    {
        // The session options are fetched, the frame refreshed, then this customer's code and name
        // set just before the report executes.
        ReportJob session = getContext().getReport("ClientesConsumo");
        DataRow session_options = session.getFrame().getSessionState();
        session.getFrame().refresh();
        session_options.set("CLIENTE", codeField.getObject());
        session_options.set("S.NOMBRE", nameField.getObject());
        session.execute(session_options);
    }

    private void customerQuery()
    {
        // Opens the customer query form keyed by this customer's code.
        DataRow p = new DataRow("CODIGO");
        p.set("CODIGO", codeField.getObject());
        getContext().openForm("ClientesConsulta", p);
    }

    protected void openSpecialRate()
        throws EOFException, FileNotFoundException, InterruptedIOException, SocketException, SQLException
    {
        // With no special rate assigned, creation is offered inside a transaction that
        // endTransaction closes in finally, even if creation fails or is refused; a refusal leaves
        // code null, so no form opens.
        String code = specialRate.getString();
        if(code == null) {
            try {
                startTransaction();
                code = createSpecialRate();
            }
            finally {
                endTransaction();
            }
        }
        if(code != null) {
            DataRow p = new DataRow("CODIGO");
            p.set("CODIGO", code);
            getContext().openForm("TARIFAS", p);
        }
    }

    private String createSpecialRate()
        throws EOFException, FileNotFoundException, InterruptedIOException, SocketException, SQLException
    {
        // The new rate takes the customer's code as its own code; toString needs codeField to hold
        // a value.
        final String id = codeField.getObject().toString();
        if(!Dialogs.confirm(
            getContext(),
            owner.getTitle(),
            "El cliente " + id + " no tiene una tarifa especial.\n\n¿Desea crear una tarifa especial para este cliente?",
            "Sí",
            "No",
            Dialogs.QUESTION)) {
            return null;
        }
        // Inserts the TARIFAS row through runInTransaction, nested inside the transaction opened
        // by openSpecialRate.
        runInTransaction(() -> {
            try(PreparedStatement stmt = getConnection().prepareStatement("INSERT INTO TARIFAS (CODIGO,NOMBRE,MONEDA) VALUES (?,?,?)")) {
                String name = nameField.getText();
                // NOMBRE keeps at most 30 characters: a 42-character name keeps its first 30, a
                // shorter one is stored unchanged.
                if(name.length() > 30) {
                    name = name.substring(0, 30);
                }
                stmt.setObject(1, id);
                stmt.setObject(2, name);
                stmt.setObject(3, currencyField.getObject());
                stmt.executeUpdate();
            } catch(SQLException e) {
                SQLException ne = new SQLException("Ya existe una tarifa especial con el código " + id + ".");
                ne.setStackTrace(e.getStackTrace());
                throw ne;
            }
                });
        // The new code is placed in specialRate before refreshLookups runs, so the refresh sees
        // the new code.
        specialRate.setObject(id);
        refreshLookups();
        return id;
    }

    private void duplicateCustomer()
    {
        // Created on first use and reused afterwards, so the dialog keeps its state between
        // openings.
        if(duplicateCustomerDialog == null) {
            duplicateCustomerDialog = new DuplicateClientDialog(owner);
        }
        duplicateCustomerDialog.open();
    }

    private void assignRateToPending()
    {
        // Created on first use and reused, like the duplicate-customer dialog.
        if(assignRateDialog == null) {
            assignRateDialog = new AssignRateDialog(owner);
        }
        assignRateDialog.open();
    }
}
