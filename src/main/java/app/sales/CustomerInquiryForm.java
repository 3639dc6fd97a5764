/*
 * Shows a customer's record for consultation, filling several groups of fields from separate
 * sources keyed on the same customer code. The main row holds names, address and contact data, and
 * FRM_CLIENTES is set as its procedure. A second row, read by lookup from CLIENTES, holds billing,
 * risk, delivery and transport data, and two more rows add the default bank account and the
 * pending notes amount. Delivery and transport addresses cascade from the main address while their
 * checkboxes are clear. The handlers from linkAddressField, itemStateChanged when a box is
 * toggled, and the record-change handler that sets both boxes after each load keep them in step.
 * The layout nests panels and tables taken from sibling forms held by the ContractWindow.
 */
package app.sales;

import java.awt.BorderLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComponent;
import javax.swing.JPanel;

import lib.util.ConstantValue;
import lib.util.ValueSource;
import lib.util.ValueHolder;
import lib.util.ObjectUtil;

/**
 * Formulario con la ficha de clientes.
 */
class CustomerInquiryForm extends BaseForm implements ItemListener {

    /**
     * Fixed value "C" bound to the TIPO column of both the main row and the billing row, so the
     * key TIPO,CODIGO declared in bindFields always pairs this constant with the code field.
     */
    private ValueSource typeCode = new ConstantValue("C");
    TextField code;
    private TextField fiscalName, commercialName;
    private TextField address, address2, postalCode, city, province, country;
    private TextField phone1, phone2, fax, email, web, contact;
    private TextField startDate, endDate;
    private ComboBox taxIdType;
    private TaxIdField taxId;
    private TextField countryCode;
    private TextArea notes;
    private CheckBox vat, surcharge, blocked;
    private TextField retentionPercent;
    private LookupField currency;
    private TextField currencyName;
    private LookupField paymentMethod;
    private TextField paymentMethodName;
    private LookupField payDay1, payDay2;
    private LookupField vacationStartDay1, vacationStartMonth1, vacationEndDay1, vacationEndMonth1;
    private LookupField vacationStartDay2, vacationStartMonth2, vacationEndDay2, vacationEndMonth2;
    private ValueHolder bankAccount;
    private TextField iban, bankCode, branch, checkDigit, accountNumber;
    private TextField bankName;
    private TextField representative;
    private TextField representativeName;
    private DecimalField commercialDiscount, specialDiscount, promptPaymentDiscount;
    private LookupField rate, discount;
    private TextField specialRate;
    private TextField carriage;
    private TextField carriageName;

    private TextField transportAgency;
    private TextField transportAgencyName;
    private CheckBox deliveryAddressCheck;
    private TextField deliveryFiscalName, deliveryCommercialName;
    private TextField deliveryAddress, deliveryAddress2, deliveryPostalCode, deliveryCity, deliveryProvince, deliveryCountry;
    private TextField deliveryPhone, deliveryEmail, deliveryContact;
    private CheckBox transportAddressCheck;
    private TextField transportFiscalName, transportCommercialName;
    private TextField transportAddress, transportAddress2, transportPostalCode, transportCity, transportProvince, transportCountry;
    private TextField transportPhone, transportEmail, transportContact;
    private TextArea transportNotes;

    private TextField invoiceCustomer;
    private TextField invoiceCustomerName;
    private TextField invoiceEmail;
    private TextField route;
    private TextField routeName;
    private DecimalField pendingPayments, pendingDelivery, pendingInvoicing, pendingNotes;
    private DecimalField riskLimit, riskInsured, currentRisk;
    /**
     * Computed amount tied to currentRisk at construction and given its other inputs again after
     * each load; neither addMainFields nor addBillingFields binds it to a column.
     */
    private DerivedAmountField availableRisk;
    final ContractWindow contract;

    /**
     * Constructor.
     * Crea un formulario.
     * @param ventana Ventana contenedora
     */
    CustomerInquiryForm(ContractWindow ventana) {
        super(ventana, "CONTACTOS", "Consulta de clientes");
        contract = ventana;
        // The code, representative, transport agency and invoice customer lookups take their size
        // from the application's level limit, while the other lookups use fixed sizes of one or
        // two.
        code = new LookupField(ventana.app.getLevelLimit());
        fiscalName = new TextField(40); commercialName = new TextField(40);
        address = new TextField(40); address2 = new TextField(40);
        postalCode = new TextField(8, true);
        city = new TextField(40); province = new TextField(40); country = new TextField(40);
        phone1 = new TextField(15); phone2 = new TextField(15); fax = new TextField(15);
        email = new TextField(40, 120);
        web = new TextField(40); contact = new TextField(40);
        startDate = new DateField(); endDate = new DateField();
        taxIdType = Dictionaries.createTaxIdTypeCombo();
        taxId = new TaxIdField(taxIdType);
        countryCode = new TextField(2, true); notes = new TextArea();
        vat = new CheckBox("IVA");
        surcharge = new CheckBox("Recargo de equivalencia");
        blocked = new CheckBox("Bloquear ventas");
        retentionPercent = new DecimalField(4, 2);
        currency = new LookupField(2); currencyName = new TextField(20);
        paymentMethod = new LookupField(2); paymentMethodName = new TextField(30);
        payDay1 = new LookupField(2); payDay2 = new LookupField(2);
        vacationStartDay1 = new LookupField(2); vacationStartMonth1 = new LookupField(2);
        vacationEndDay1 = new LookupField(2); vacationEndMonth1 = new LookupField(2);
        vacationStartDay2 = new LookupField(2); vacationStartMonth2 = new LookupField(2);
        vacationEndDay2 = new LookupField(2); vacationEndMonth2 = new LookupField(2);
        // Holds the default account code from the billing row's CUEBAN column; it has no widget
        // and serves only as part of the key of the bank account subrow.
        bankAccount = new ValueHolder();
        iban = new AccountCodeField(4, true);
        bankCode = new AccountCodeField(4, true);
        branch = new AccountCodeField(4, true);
        checkDigit = new AccountCodeField(2);
        accountNumber = new AccountCodeField(10, true);
        bankName = new TextField(22);
        representative = new LookupField(ventana.app.getLevelLimit());
        representativeName = new TextField(37);
        commercialDiscount = new DecimalField(4, 2, false);
        specialDiscount = new DecimalField(4, 2, false);
        promptPaymentDiscount = new DecimalField(4, 2, false);
        rate = new LookupField(1); discount = new LookupField(1);
        specialRate = new TextField(10);
        carriage = new LookupField(2); carriageName = new TextField(30);

        transportAgency = new LookupField(ventana.app.getLevelLimit());
        transportAgencyName = new TextField(37);
        deliveryAddressCheck = new CheckBox("Especificar dirección de envío");
        deliveryFiscalName = new TextField(40);
        deliveryCommercialName = new TextField(40);
        deliveryAddress = new TextField(40);
        deliveryAddress2 = new TextField(40);
        deliveryPostalCode = new TextField(8, true);
        deliveryCity = new TextField(40);
        deliveryProvince = new TextField(40);
        deliveryCountry = new TextField(40);
        deliveryPhone = new TextField(15);
        deliveryEmail = new TextField(40, 120);
        deliveryContact = new TextField(40);
        transportAddressCheck = new CheckBox("Especificar dirección de transporte");
        transportFiscalName = new TextField(40);
        transportCommercialName = new TextField(40);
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

        invoiceCustomer = new LookupField(ventana.app.getLevelLimit());
        invoiceCustomerName = new TextField(37);
        invoiceEmail = new TextField(40, 120);
        route = new LookupField(2); routeName = new TextField(30);
        pendingPayments = new DecimalField(9, 2);
        pendingDelivery = new DecimalField(9, 2);
        pendingInvoicing = new DecimalField(9, 2);
        pendingNotes = new DecimalField(9, 2);
        riskLimit = new DecimalField(9, 2);
        riskInsured = new DecimalField(9, 2);
        currentRisk = new DecimalField(9, 2);
        // Only currentRisk is supplied here; the limit, insured amount and pending totals are
        // attached in the record-change handler registered in bindFields.
        availableRisk = new DerivedAmountField(currentRisk);

        setProcedure("FRM_CLIENTES");
        // Rows cannot be inserted or deleted and the form starts in query mode; when
        // getHiddenItems reports CLIENTES as not visible, editing is removed as well, and showMenu
        // opens that same CLIENTES form.
        setDeleteEnabled(false); setInsertEnabled(false); setQueryMode(true);
        if (!getContext().getHiddenItems().isFormVisible("CLIENTES")) {
            setEditable(false);
        }
        // Both checkboxes share this form as listener; itemStateChanged tells them apart by
        // identity and rejects any other source, so another checkbox registered here would need
        // its own branch.
        deliveryAddressCheck.addItemListener(this);
        transportAddressCheck.addItemListener(this);

        bindFields();
    }

    private void bindFields() {

        // Query
        addMainFields(getRow());

        // Records are keyed by TIPO and CODIGO, with TIPO held at C by typeCode, and searches may
        // use the code or either name.
        setKeyColumns("TIPO,CODIGO");
        setSearchFields("CODIGO,NOMBREF,NOMBREC");
        // fiscalName is also the source copied into the delivery and transport fiscal names while
        // their boxes are clear, which is why those two are required further down too.
        setRequired(fiscalName, "Nombre fiscal");

        // Forms
        DataRow formReg = new DataRow();
        // Billing data lives in its own row, filled by a lookup on CODIGO against CLIENTES instead
        // of by the main query; both rows bind CODIGO to the same code field, which is what ties
        // them to one customer.
        addBillingFields(formReg);
        addLookup("CODIGO", formReg, "CLIENTES");

        // Disable fields
        JComponent[] enableVector = {
            startDate, taxIdType, taxId, vat, surcharge, retentionPercent, blocked,
            vacationStartDay1, vacationEndDay1, vacationStartMonth1, vacationEndMonth1,
            vacationStartDay2, vacationEndDay2, vacationStartMonth2, vacationEndMonth2,
            commercialDiscount, specialDiscount, promptPaymentDiscount,
            discount, rate, specialRate, payDay1, payDay2,
            paymentMethod, currency, invoiceCustomer, pendingPayments, pendingDelivery,
            pendingInvoicing, riskLimit, riskInsured, currentRisk, availableRisk
        };
        // These billing and risk fields are switched off one by one, beside the form-wide settings
        // made in the constructor; several of them still receive lookups below that pair them with
        // a name field.
        for (JComponent comp: enableVector)
            setFieldEnabled(comp, false);

        // LookupFields
        setFieldEnabled(paymentMethod, false);
        addLookup(paymentMethod, paymentMethodName, "FORMASPAGO");
        addLookup(currency, currencyName, "MONEDAS");
        // The tax id is linked to its type combo and to the country code and country name fields;
        // the invoice customer, representative, transport agency, carriage and route fields each
        // get a companion name field.
        Dictionaries.bindTaxId(this, taxIdType, taxId, countryCode, country);
        Dictionaries.bind(this, invoiceCustomer, invoiceCustomerName, "CLIENTES");
        Dictionaries.bind(this, representative, representativeName, "REPRESENTANTES", "Representante");
        CarrierLinker.link(this, transportAgency, transportAgencyName, "Agencia de transporte");
        addLookup(carriage, carriageName, "TPORTES", "Portes");
        addLookup(route, routeName, "CLIRUTAS", "Ruta");

        // Subtable: Cuentas bancarias de cliente
        DataRow subReg = new DataRow();
        // The bank subrow is keyed by CLIENTE and CODIGO, where CODIGO comes from bankAccount,
        // which only the billing row fills through CUEBAN; so the IBAN and account parts shown
        // belong to the customer's default account.
        subReg.bind("CLIENTE", code);
        subReg.bind("CODIGO", bankAccount);
        subReg.bind("IBAN", iban);
        subReg.bind("ENTIDAD", bankCode);
        subReg.bind("SUCURSAL", branch);
        subReg.bind("DCONTROL", checkDigit);
        subReg.bind("CUENTA", accountNumber);
        subReg.bind("NOMBRE", bankName);
        addLookup("CLIENTE,CODIGO", subReg, "CLICUBAN");

        // Subtable: Notas pendientes de cliente
        DataRow subReg3 = new DataRow();
        // The pending notes amount is read by customer code from NOTAS_PDTES into pendingNotes,
        // which is displayed but is not among the inputs given to availableRisk.
        subReg3.bind("CODIGO", code);
        subReg3.bind("PENDIENTE", pendingNotes);
        addLookup("CODIGO", subReg3, "NOTAS_PDTES");

        // Runs after each record load: it re-binds the available risk inputs and derives both
        // checkbox states from the loaded values, since neither checkbox is bound to a column.
        onRecordChanged(() -> {
            availableRisk.bindCalculated(
                riskLimit, riskInsured, pendingPayments, pendingDelivery, pendingInvoicing);
            // After each load, the delivery box is ticked when any of the eleven mirrored fields
            // differs from its main counterpart, as judged by ObjectUtil.equal for each pair. If all
            // eleven match, the box stays unticked and the delivery fields keep following the main
            // ones. Phone2, fax and web have no delivery counterpart and take no part in this.
            deliveryAddressCheck.setSelected(
                !ObjectUtil.equal(fiscalName.getObject(),
                deliveryFiscalName.getObject()) ||
                !ObjectUtil.equal(commercialName.getObject(),
                deliveryCommercialName.getObject()) ||
                !ObjectUtil.equal(address.getObject(),
                deliveryAddress.getObject()) ||
                !ObjectUtil.equal(address2.getObject(),
                deliveryAddress2.getObject()) ||
                !ObjectUtil.equal(postalCode.getObject(),
                deliveryPostalCode.getObject()) ||
                !ObjectUtil.equal(city.getObject(),
                deliveryCity.getObject()) ||
                !ObjectUtil.equal(province.getObject(),
                deliveryProvince.getObject()) ||
                !ObjectUtil.equal(country.getObject(),
                deliveryCountry.getObject()) ||
                !ObjectUtil.equal(phone1.getObject(),
                deliveryPhone.getObject()) ||
                !ObjectUtil.equal(email.getObject(),
                deliveryEmail.getObject()) ||
                !ObjectUtil.equal(contact.getObject(),
                deliveryContact.getObject()));
            // The transport box is judged against the delivery fields, not the main ones, matching
            // the chain main to delivery to transport. Example: delivery equals main everywhere
            // but transport city is Toledo while delivery city is Madrid; the delivery box stays
            // clear and the transport box is ticked.
            transportAddressCheck.setSelected(
                !ObjectUtil.equal(deliveryFiscalName.getObject(),
                transportFiscalName.getObject()) ||
                !ObjectUtil.equal(deliveryCommercialName.getObject(),
                transportCommercialName.getObject()) ||
                !ObjectUtil.equal(deliveryAddress.getObject(),
                transportAddress.getObject()) ||
                !ObjectUtil.equal(deliveryAddress2.getObject(),
                transportAddress2.getObject()) ||
                !ObjectUtil.equal(deliveryPostalCode.getObject(),
                transportPostalCode.getObject()) ||
                !ObjectUtil.equal(deliveryCity.getObject(),
                transportCity.getObject()) ||
                !ObjectUtil.equal(deliveryProvince.getObject(),
                transportProvince.getObject()) ||
                !ObjectUtil.equal(deliveryCountry.getObject(),
                transportCountry.getObject()) ||
                !ObjectUtil.equal(deliveryPhone.getObject(),
                transportPhone.getObject()) ||
                !ObjectUtil.equal(deliveryEmail.getObject(),
                transportEmail.getObject()) ||
                !ObjectUtil.equal(deliveryContact.getObject(),
                transportContact.getObject()));
        });
        // This list, the two comparisons above, itemStateChanged and copyToTransport all name the
        // same eleven field triples; a field added to only some of them would be copied without
        // being detected as different, or the reverse.
        linkAddressField(fiscalName, deliveryFiscalName, transportFiscalName);
        linkAddressField(commercialName, deliveryCommercialName, transportCommercialName);
        linkAddressField(address, deliveryAddress, transportAddress);
        linkAddressField(address2, deliveryAddress2, transportAddress2);
        linkAddressField(postalCode, deliveryPostalCode, transportPostalCode);
        linkAddressField(city, deliveryCity, transportCity);
        linkAddressField(province, deliveryProvince, transportProvince);
        linkAddressField(country, deliveryCountry, transportCountry);
        linkAddressField(phone1, deliveryPhone, transportPhone);
        linkAddressField(email, deliveryEmail, transportEmail);
        linkAddressField(contact, deliveryContact, transportContact);
        // While a box is clear its fiscal name receives the value of fiscalName, itself required;
        // once the box is ticked the field becomes editable and this check applies to what is
        // typed there.
        setRequired(deliveryFiscalName, "Nombre fiscal dirección envío");
        setRequired(transportFiscalName, "Nombre fiscal dirección transporte");
    }

    /**
     * Columns of the main row; the address and contact fields bound here are the sources the
     * delivery and transport cascade copies from, next to general data such as dates, tax id and
     * notes.
     */
    private void addMainFields(DataRow reg) {
        reg.bind("TIPO", typeCode);
        reg.bind("CODIGO", code);
        reg.bind("NOMBREF", fiscalName);
        reg.bind("NOMBREC", commercialName);
        reg.bind("DOMICILIO", address);
        reg.bind("DOMICILIO2", address2);
        reg.bind("CPOSTAL", postalCode);
        reg.bind("POBLACION", city);
        reg.bind("PROVINCIA", province);
        reg.bind("PAIS", country);
        reg.bind("CODPAIS", countryCode);
        reg.bind("TIPONIF", taxIdType);
        reg.bind("DNICIF", taxId);
        reg.bind("TELEFONO1", phone1);
        reg.bind("TELEFONO2", phone2);
        reg.bind("FAX", fax);
        reg.bind("EMAIL", email);
        reg.bind("WEB", web);
        reg.bind("CONTACTO", contact);
        reg.bind("FALTA", startDate);
        reg.bind("FBAJA", endDate);
        reg.bind("OBSERV", notes);
    }

    /**
     * Columns of the billing row filled by the CLIENTES lookup. TIPO and CODIGO are bound again so
     * this row shares the main row's key; the E-prefixed and T-prefixed columns land in the
     * delivery and transport fields the address cascade writes to.
     */
    protected void addBillingFields(DataRow reg) {
        reg.bind("TIPO", typeCode);
        reg.bind("CODIGO", code);
        reg.bind("IVA", vat);
        reg.bind("REQUIV", surcharge);
        reg.bind("PORRET", retentionPercent);
        reg.bind("MONEDA", currency);
        reg.bind("FORMAPAGO", paymentMethod);
        reg.bind("DFPAGO1", payDay1);
        reg.bind("DFPAGO2", payDay2);
        reg.bind("PAGOSPDT", pendingPayments);
        reg.bind("VACINID1", vacationStartDay1);
        reg.bind("VACINIM1", vacationStartMonth1);
        reg.bind("VACFIND1", vacationEndDay1);
        reg.bind("VACFINM1", vacationEndMonth1);
        reg.bind("VACINID2", vacationStartDay2);
        reg.bind("VACINIM2", vacationStartMonth2);
        reg.bind("VACFIND2", vacationEndDay2);
        reg.bind("VACFINM2", vacationEndMonth2);
        reg.bind("CUEBAN", bankAccount);
        reg.bind("REPRESENTANTE", representative);
        reg.bind("TARIFA", rate);
        reg.bind("DESCUENTO", discount);
        reg.bind("TARIFACLI", specialRate);
        reg.bind("DTOCOM", commercialDiscount);
        reg.bind("DTOESP", specialDiscount);
        reg.bind("DTOPPAG", promptPaymentDiscount);
        reg.bind("ATRANSPORTE", transportAgency);
        reg.bind("TPORTES", carriage);
        reg.bind("ENOMBREF", deliveryFiscalName);
        reg.bind("ENOMBREC", deliveryCommercialName);
        reg.bind("EDOMICILIO", deliveryAddress);
        reg.bind("EDOMICILIO2", deliveryAddress2);
        reg.bind("ECPOSTAL", deliveryPostalCode);
        reg.bind("EPOBLACION", deliveryCity);
        reg.bind("EPROVINCIA", deliveryProvince);
        reg.bind("EPAIS", deliveryCountry);
        reg.bind("ETELEFONO", deliveryPhone);
        reg.bind("EEMAIL", deliveryEmail);
        reg.bind("ECONTACTO", deliveryContact);
        reg.bind("TNOMBREF", transportFiscalName);
        reg.bind("TNOMBREC", transportCommercialName);
        reg.bind("TDOMICILIO", transportAddress);
        reg.bind("TDOMICILIO2", transportAddress2);
        reg.bind("TCPOSTAL", transportPostalCode);
        reg.bind("TPOBLACION", transportCity);
        reg.bind("TPROVINCIA", transportProvince);
        reg.bind("TPAIS", transportCountry);
        reg.bind("TTELEFONO", transportPhone);
        reg.bind("TEMAIL", transportEmail);
        reg.bind("TCONTACTO", transportContact);
        reg.bind("TOBSERV", transportNotes);
        reg.bind("CFACTURAR", invoiceCustomer);
        reg.bind("FACMAIL", invoiceEmail);
        reg.bind("RUTA", route);
        reg.bind("PDTSERV", pendingDelivery);
        reg.bind("PDTFACT", pendingInvoicing);
        reg.bind("RLIMITE", riskLimit);
        reg.bind("RSEGURO", riskInsured);
        reg.bind("BLOQUEADO", blocked);
    }

    /**
     * Ticking a box only enables the eleven fields of its block; clearing it disables them and
     * overwrites them, so any separate address typed there is replaced.
     */
    @Override
    public void itemStateChanged(ItemEvent e) {
        Object source = e.getSource();
        // The cast relies on the two checkboxes being the only registered sources; a source of
        // another class would fail here before reaching the AssertionError below.
        boolean isSelected = ((CheckBox)source).isSelected();
        if (deliveryAddressCheck == source) {
            setFieldEnabled(deliveryFiscalName, isSelected);
            setFieldEnabled(deliveryCommercialName, isSelected);
            setFieldEnabled(deliveryAddress, isSelected);
            setFieldEnabled(deliveryAddress2, isSelected);
            setFieldEnabled(deliveryPostalCode, isSelected);
            setFieldEnabled(deliveryCity, isSelected);
            setFieldEnabled(deliveryProvince, isSelected);
            setFieldEnabled(deliveryCountry, isSelected);
            setFieldEnabled(deliveryPhone, isSelected);
            setFieldEnabled(deliveryEmail, isSelected);
            setFieldEnabled(deliveryContact, isSelected);
            // Clearing the delivery box copies the main values back, with phone1 feeding the
            // single delivery phone.
            if (!isSelected) {
                deliveryFiscalName.setObject(fiscalName.getObject());
                deliveryCommercialName.setObject(commercialName.getObject());
                deliveryAddress.setObject(address.getObject());
                deliveryAddress2.setObject(address2.getObject());
                deliveryPostalCode.setObject(postalCode.getObject());
                deliveryCity.setObject(city.getObject());
                deliveryProvince.setObject(province.getObject());
                deliveryCountry.setObject(country.getObject());
                deliveryPhone.setObject(phone1.getObject());
                deliveryEmail.setObject(email.getObject());
                deliveryContact.setObject(contact.getObject());
                // Transport follows delivery only while its own box is clear. Example: both boxes
                // ticked, delivery then cleared; delivery takes the main values and transport
                // keeps its separate address.
                if (!transportAddressCheck.isSelected())
                    copyToTransport();
            }
        }
        else if (transportAddressCheck == source) {
            setFieldEnabled(transportFiscalName, isSelected);
            setFieldEnabled(transportCommercialName, isSelected);
            setFieldEnabled(transportAddress, isSelected);
            setFieldEnabled(transportAddress2, isSelected);
            setFieldEnabled(transportPostalCode, isSelected);
            setFieldEnabled(transportCity, isSelected);
            setFieldEnabled(transportProvince, isSelected);
            setFieldEnabled(transportCountry, isSelected);
            setFieldEnabled(transportPhone, isSelected);
            setFieldEnabled(transportEmail, isSelected);
            setFieldEnabled(transportContact, isSelected);
            // Clearing the transport box restores it from the delivery fields, whatever state the
            // delivery box is in.
            if (!isSelected)
                copyToTransport();
        }
        else {
            throw new AssertionError();
        }
    }

    /**
     * Copies delivery values into transport field by field; in itemStateChanged it runs after
     * delivery has been refreshed, so transport receives the new delivery values.
     */
    private void copyToTransport() {
        transportFiscalName.setObject(deliveryFiscalName.getObject());
        transportCommercialName.setObject(deliveryCommercialName.getObject());
        transportAddress.setObject(deliveryAddress.getObject());
        transportAddress2.setObject(deliveryAddress2.getObject());
        transportPostalCode.setObject(deliveryPostalCode.getObject());
        transportCity.setObject(deliveryCity.getObject());
        transportProvince.setObject(deliveryProvince.getObject());
        transportCountry.setObject(deliveryCountry.getObject());
        transportPhone.setObject(deliveryPhone.getObject());
        transportEmail.setObject(deliveryEmail.getObject());
        transportContact.setObject(deliveryContact.getObject());
    }

    /* Copia los cambios de un campo a las direcciones de envío y transporte mientras no se especifiquen aparte. */
    private void linkAddressField(
        ValueSource fromField, ValueSource deliveryField, ValueSource transportField) {
        // While the delivery box is clear, a change in a main field is written to delivery, and
        // also to transport when its box is clear. Example: both clear, city typed as Sevilla;
        // deliveryCity and transportCity both become Sevilla. With delivery ticked, the main
        // change stops here and transport is left as it was.
        onChange(fromField, () -> {
            if (!deliveryAddressCheck.isSelected()) {
                deliveryField.setObject(fromField.getObject());
                if (!transportAddressCheck.isSelected())
                    transportField.setObject(fromField.getObject());
            }
        });
        // A change in a delivery field reaches transport while the transport box is clear; with
        // delivery ticked and transport clear, typing Toledo in deliveryCity also sets
        // transportCity to Toledo.
        onChange(deliveryField, () -> {
            if (!transportAddressCheck.isSelected()) {
                transportField.setObject(deliveryField.getObject());
            }
        });
        // Both copies start disabled and only itemStateChanged enables them, when their box is
        // ticked; the casts require every delivery and transport argument to be a JComponent.
        setFieldEnabled((JComponent)deliveryField, false);
        setFieldEnabled((JComponent)transportField, false);
    }

    /**
     * The header with code and names sits above everything else, and buildRelatedTab nests the
     * detail tabs from buildTabs as its Datos tab.
     */
    final void buildLayout() {
        getContentPanel().add(buildGeneralHeader(), BorderLayout.NORTH);
        getContentPanel().add(buildRelatedTab(), BorderLayout.CENTER);
    }

    private JComponent buildGeneralHeader() {
        FormPanel form = new FormPanel();
        form.setBorder(new PanelBorder());
        form.addRow("Cód:", code);
        form.addRow("Nombre fiscal:", fiscalName);
        form.addRow("Nombre comercial:", commercialName);
        return form;
    }

    private JComponent buildTabs() {
        TabbedPane tabs = new TabbedPane();
        tabs.addTab("General", buildGeneralTab());
        tabs.addTab("Facturación", buildBillingTab());
        tabs.addTab("Direcciones", buildShippingTab());
        // These three tabs, like most in buildRelatedTab, take panels built by sibling forms
        // reached through contract, so those forms must already be set on the ContractWindow when
        // the layout is built.
        tabs.addTab("Clasificación", contract.deliveriesTab.buildPanel());
        tabs.addTab("Seguimiento", contract.pricesTab.createAlternatePanel());
        tabs.addTab("Documentos", contract.workOrdersTab.createPanel());
        return tabs;
    }

    private JComponent buildGeneralTab() {
        FormPanel leftForm = new FormPanel();
        leftForm.setBorder(new PanelBorder());
        leftForm.addRow("NIF:", new PairField(taxIdType, taxId, false), new PairField(taxId, taxIdType, false));
        leftForm.addRow("Domicilio:", address);
        leftForm.addRow("'' :", address2);
        leftForm.addRow("Código postal:", postalCode);
        leftForm.addRow("Población:", city);
        leftForm.addRow("Provincia:", province);
        leftForm.addRow("País:", countryCode, country);
        leftForm.addRow("Teléfonos:", phone1, phone2);
        leftForm.addRow("Fax:", fax);
        leftForm.addRow("e-mail:", email);
        leftForm.addRow("web:", web);
        leftForm.addRow("Contacto:", contact);
        leftForm.addRow("Fecha de alta:", startDate, "  Baja:");
        leftForm.append(endDate);

        FormPanel rightTopForm = new FormPanel();
        rightTopForm.setBorder(new PanelBorder());
        rightTopForm.addRow(vat);
        rightTopForm.append("    Retención fiscal:", retentionPercent);
        rightTopForm.append("%");
        rightTopForm.addRow(surcharge);
        rightTopForm.addRow(blocked);
        // The application's currency symbol is the suffix of every amount on the pending and risk
        // panel.
        String currencySymbol = contract.app.getCurrencySymbol();

        FormPanel rightBottomForm = new FormPanel();
        rightBottomForm.setBorder(new PanelBorder());
        rightBottomForm.addRow("Pagos pendientes:", pendingPayments, currencySymbol);
        rightBottomForm.addRow("Pdte. de servir:", pendingDelivery, currencySymbol);
        rightBottomForm.addRow("Pdte. de facturar:", pendingInvoicing, currencySymbol);
        rightBottomForm.addRow("Notas pendientes:", pendingNotes, currencySymbol);
        rightBottomForm.addGap(6);
        rightBottomForm.addRow("Riesgo actual:", currentRisk, currencySymbol);
        rightBottomForm.addRow("Riesgo límite:", riskLimit, currencySymbol);
        rightBottomForm.addRow("Riesgo asegurado:", riskInsured, currencySymbol);
        rightBottomForm.addRow("Riesgo disponible:", availableRisk, currencySymbol);

        JPanel rightForm = new JPanel(new BorderLayout());
        rightForm.add(rightTopForm, BorderLayout.NORTH);
        rightForm.add(rightBottomForm, BorderLayout.CENTER);

        JPanel generalPanel = new JPanel(new BorderLayout());
        generalPanel.add(leftForm, BorderLayout.WEST);
        generalPanel.add(rightForm, BorderLayout.CENTER);

        return generalPanel;
    }

    /**
     * Payment, assignment and default bank account fields go on the west side, and the two
     * vacation periods (day and month pairs) and the discounts go on the east.
     */
    private JComponent buildBillingTab() {
        FormPanel paymentForm = new FormPanel();
        paymentForm.setBorder(new PanelBorder());
        paymentForm.addRow("Moneda:", currency, currencyName);
        paymentForm.addRow("Forma de pago:", paymentMethod, paymentMethodName);
        paymentForm.addRow("Cliente a facturar:", invoiceCustomer, invoiceCustomerName);
        paymentForm.addRow("Envío por e-mail:", invoiceEmail);
        paymentForm.addGap(6);
        paymentForm.addRow("Representante:", representative, representativeName);
        paymentForm.addRow("Ruta:", route, routeName);
        paymentForm.addRow("Agencia transporte:", transportAgency, transportAgencyName);
        paymentForm.addRow("Portes:", carriage, carriageName);
        FormPanel bankForm = new FormPanel();
        bankForm.setBorder(new PanelBorder("Cuenta bancaria por defecto:"));
        bankForm.addRow("IBAN:", iban);
        bankForm.addRow("Entid:", bankCode);
        bankForm.addRow("Suc:", branch);
        bankForm.addRow("DC:", checkDigit);
        bankForm.addRow("Cuenta:", accountNumber);
        bankForm.addRow("Banco:", bankName);
        JPanel westPanel = new JPanel(new BorderLayout());
        westPanel.add(paymentForm, BorderLayout.NORTH);
        westPanel.add(bankForm, BorderLayout.CENTER);

        FormPanel vacationForm = new FormPanel();
        vacationForm.setBorder(new PanelBorder("Periodo vacacional (día y mes)"));
        vacationForm.addRow("1. Inicio:", vacationStartDay1);
        vacationForm.append(vacationStartMonth1);
        vacationForm.append("Fin:");
        vacationForm.append(vacationEndDay1);
        vacationForm.append(vacationEndMonth1);
        vacationForm.addRow("2. Inicio:", vacationStartDay2);
        vacationForm.append(vacationStartMonth2);
        vacationForm.append("Fin:");
        vacationForm.append(vacationEndDay2);
        vacationForm.append(vacationEndMonth2);
        FormPanel discountForm = new FormPanel();
        discountForm.setBorder(new PanelBorder());
        discountForm.addRow("Dto. comercial:", commercialDiscount, "%");
        discountForm.addRow("Dto. especial:", specialDiscount, "%");
        discountForm.addRow("Dto. pronto pago:", promptPaymentDiscount, "%");
        discountForm.addGap(6);
        discountForm.addRow("Tarifa:", rate, " Tipo dto:");
        discountForm.append(discount);
        discountForm.addRow("Tarifa especial:", specialRate);
        discountForm.addRow("Días fijos pago:", payDay1, payDay2);
        JPanel eastPanel = new JPanel(new BorderLayout());
        eastPanel.add(vacationForm, BorderLayout.NORTH);
        eastPanel.add(discountForm, BorderLayout.CENTER);
        JPanel billingPanel = new JPanel(new BorderLayout());
        billingPanel.add(westPanel, BorderLayout.WEST);
        billingPanel.add(eastPanel, BorderLayout.CENTER);
        return billingPanel;
    }

    private JComponent buildShippingTab() {
        FormPanel deliveryForm = new FormPanel();
        deliveryForm.setBorder(new PanelBorder());
        deliveryForm.addRow("", deliveryAddressCheck);
        deliveryForm.addRow("Nombre fiscal:", deliveryFiscalName);
        deliveryForm.addRow("''  Comercial:", deliveryCommercialName);
        deliveryForm.addRow("Domicilio:", deliveryAddress);
        deliveryForm.addRow("'' :", deliveryAddress2);
        deliveryForm.addRow("Código postal:", deliveryPostalCode);
        deliveryForm.addRow("Población:", deliveryCity);
        deliveryForm.addRow("Provincia:", deliveryProvince);
        deliveryForm.addRow("País:", deliveryCountry);
        deliveryForm.addRow("Teléfono:", deliveryPhone);
        deliveryForm.addRow("e-mail:", deliveryEmail);
        deliveryForm.addRow("Contacto:", deliveryContact);
        FormPanel transportForm = new FormPanel();
        transportForm.setBorder(new PanelBorder());
        transportForm.addRow("", transportAddressCheck);
        transportForm.addRow("Nombre fiscal:", transportFiscalName);
        transportForm.addRow("''  Comercial:", transportCommercialName);
        transportForm.addRow("Domicilio:", transportAddress);
        transportForm.addRow("'' :", transportAddress2);
        transportForm.addRow("Código postal:", transportPostalCode);
        transportForm.addRow("Población:", transportCity);
        transportForm.addRow("Provincia:", transportProvince);
        transportForm.addRow("País:", transportCountry);
        transportForm.addRow("Teléfono:", transportPhone);
        transportForm.addRow("e-mail:", transportEmail);
        transportForm.addRow("Contacto:", transportContact);

        TabbedPane tabs = new TabbedPane();
        tabs.addTab("Envío", deliveryForm);
        tabs.addTab("Transporte", transportForm);
        // The transport notes area is placed directly as a tab, as the general notes are in
        // buildRelatedTab.
        tabs.addTab("Observ. transporte", transportNotes);
        return tabs;
    }

    /**
     * Top-level tab set: Datos holds this form's own tabs, while the others group tables and list
     * panels of sibling forms by subject, all reached through contract.
     */
    private JComponent buildRelatedTab() {
        TabbedPane consumptionTabs = new TabbedPane();
        consumptionTabs.addTab("Albaranes", contract.totalsTab.buildListPanel());
        consumptionTabs.addTab("Trabajos", contract.attachmentsTab.buildListPanel());
        consumptionTabs.addTab(" T P V ", contract.historyTab.buildListPanel());
        TabbedPane salesTabs = new TabbedPane();
        salesTabs.addTab("Albaranes", contract.summaryTab.getTable());
        salesTabs.addTab("Pedidos", contract.documentsTab.getTable());
        salesTabs.addTab("Presupuestos", contract.reportsTab.getTable());
        salesTabs.addTab("Contratos", contract.printTab.getTable());
        TabbedPane jobTabs = new TabbedPane();
        jobTabs.addTab("Trabajos", contract.exportTab.getTable());
        jobTabs.addTab("Avisos", contract.filterTab.getTable());
        jobTabs.addTab("Proyectos", contract.toolbarTab.getTable());
        TabbedPane billingTabs = new TabbedPane();
        billingTabs.addTab("Cobros pendientes", contract.followUpTab.getTable());
        billingTabs.addTab("Todos los cobros", contract.invoicesTab.getTable());
        TabbedPane tabs = new TabbedPane();
        tabs.addTab("Datos", buildTabs());
        tabs.addTab("Cobros", billingTabs);
        tabs.addTab("Facturas", contract.noticesTab.buildListPanel());
        tabs.addTab("Consumo", consumptionTabs);
        tabs.addTab("Ventas", salesTabs);
        tabs.addTab("Trabajos", jobTabs);
        tabs.addTab("Observaciones", notes);
        return tabs;
    }

    /**
     * Opens the CLIENTES form on the customer currently shown, passing a row with only CODIGO set
     * from the code field; TIPO is not passed.
     */
    @Override
    public void showMenu() {
        DataRow reg = new DataRow("CODIGO");
        reg.set("CODIGO", code.getObject());
        getContext().openForm("CLIENTES", reg);
    }
}
