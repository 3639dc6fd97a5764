/*
 * Edits the contract header record and assembles the whole contract window. Fields are bound to a
 * main row keyed by CODIGO, plus a second row filled by a CONTRATOS_CALCULAR select that supplies
 * the billed-until date and the annual total. A network of lookups on the client, billing client
 * and representative fills in the payment method, discounts, commission, currency and display
 * names. buildPanel lays out the header, the data tab and the tabs of the sibling detail objects
 * that the parent holds. The overrides lock the start date once billing exists, confirm a client
 * change before saving, and duplicate a contract through the FRM_CONTRATOS procedure.
 */
package app.sales;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.swing.JComponent;
import javax.swing.JPanel;

import lib.util.DefaultedValue;
import lib.util.FieldValue;
import lib.util.ConstantValue;
import lib.util.ValueHolder;
import lib.util.ObjectUtil;
import lib.util.XDate;

class ContractPanel extends BaseForm {
    private LookupField code;
    CheckBox finalized;
    TextField client;
    private TextField clientName;
    private TextField project;
    private TextField projectName;
    private TextField reference;
    private TextField period;
    private ComboBox advance;
    private DateField signDate;
    DateField startDate;
    DateField endDate;
    DecimalField annualTotal;
    private TextField currencySymbol;
    /**
     * This is not a column of the main row: it is filled by the CONTRATOS_CALCULAR select and read
     * by refreshState and the end-date validator.
     */
    DateField billedUntil;
    private CheckBox noBilling;
    private TextField series;
    private TextField seriesName;
    private TextField paymentMethod;
    private TextField paymentMethodName;
    private DecimalField commercialDiscount;
    private DecimalField specialDiscount;
    private DecimalField promptPaymentDiscount;
    private TextField billingClient;
    private TextField billingClientName;
    private TextField representative;
    private TextField representativeName;
    private TextField commission;
    private TextArea notes;
    private TextArea description;
    /**
     * Holds the client's MONEDA from the client lookup; it is the key for the MONEDAS lookup that
     * fills currencySymbol.
     */
    private ValueHolder currency;
    /**
     * Holds the client's CFACTURAR code from the client lookup; a second CLIENTES lookup uses it
     * as CODIGO to pull that client's payment terms.
     */
    private ValueHolder billable;
    final ContractForm parent;

    ContractPanel(final ContractForm owner) {
        super(owner, "CONTRATOS", "Contratos");
        this.parent = owner;
        this.code = new LookupField(8);
        this.finalized = new CheckBox("Finalizado");
        this.client = new LookupField(this.parent.session.getLevelLimit());
        this.clientName = new TextField(40);
        this.project = new LookupField(6);
        this.projectName = new TextField(40);
        this.reference = new TextField(30);
        this.period = new LookupField(3, false);
        this.advance = new ComboBox(false);
        this.signDate = new DateField();
        this.startDate = new DateField();
        this.endDate = new DateField();
        this.annualTotal = new DecimalField(9, 2);
        this.currencySymbol = new TextField(3);
        this.billedUntil = new DateField();
        this.noBilling = new CheckBox("No Facturar");
        this.series = new TextField(2);
        this.seriesName = new TextField(30);
        this.paymentMethod = new LookupField(2);
        this.paymentMethodName = new TextField(30);
        this.commercialDiscount = new DecimalField(4, 2, false);
        this.specialDiscount = new DecimalField(4, 2, false);
        this.promptPaymentDiscount = new DecimalField(4, 2, false);
        this.billingClient = new LookupField(this.parent.session.getLevelLimit());
        this.billingClientName = new TextField(40);
        this.representative = new LookupField(this.parent.session.getLevelLimit());
        this.representativeName = new TextField(40);
        this.commission = new DecimalField(4, 2, false);
        this.notes = new TextArea();
        this.description = new TextArea();
        this.currency = new ValueHolder();
        this.billable = new ValueHolder();
        // The same procedure name is called with DUPLICAR in copyRecord.
        this.setProcedure("FRM_CONTRATOS");
        this.setInsertEnabled(true);
        this.setCopyEnabled(true);
        // Options map to the Boolean values stored in ANTICIPADO: Anticipado is true and Vencido
        // is false; bindFields makes true the default.
        this.advance.clear();
        this.advance.addOption("Anticipado", Boolean.valueOf(true));
        this.advance.addOption("Vencido", Boolean.valueOf(false));
        this.bindFields();
    }

    private void bindFields() {
        final DataRow row = this.getRow();
        row.bind("CODIGO", this.code);
        row.bind("CLIENTE", this.client);
        row.bind("PROYECTO", this.project);
        row.bind("REFERENCIA", this.reference);
        row.bind("PERIODO", this.period);
        row.bind("ANTICIPADO", this.advance);
        row.bind("FECHAFIRMA", this.signDate);
        row.bind("FECHAINI", this.startDate);
        row.bind("FECHABAJ", this.endDate);
        row.bind("NOFACTURAR", this.noBilling);
        row.bind("VENSERIE", this.series);
        row.bind("FINALIZADO", this.finalized);
        row.bind("FORMAPAGO", this.paymentMethod);
        row.bind("DTOCOM", this.commercialDiscount);
        row.bind("DTOESP", this.specialDiscount);
        row.bind("DTOPPAG", this.promptPaymentDiscount);
        row.bind("CFACTURAR", this.billingClient);
        row.bind("REPRESENTANTE", this.representative);
        row.bind("COMISION", this.commission);
        row.bind("DESCRIP", this.description);
        row.bind("OBSERV", this.notes);
        // CODIGO alone is the key of the contract; the actions detail keys on CONTRATO plus LINEA
        // beneath it.
        this.setKeyColumns("CODIGO");
        this.addIndex("CODIGO");
        // billedUntil and annualTotal are bound only in this second row, so their values come from
        // the CONTRATOS_CALCULAR select keyed by CODIGO rather than from the contract row.
        final DataRow mainRow2 = new DataRow();
        mainRow2.bind("CODIGO", this.code);
        mainRow2.bind("FACHASTA", this.billedUntil);
        mainRow2.bind("TOTAL", this.annualTotal);
        this.addSelect("CODIGO", mainRow2, "CONTRATOS_CALCULAR", true);
        this.buildLookups();
        this.addLookup(this.series, this.seriesName, "VENSERIES", "Serie de albarán");
        this.addLookup(this.project, this.projectName, "PROYECTOS", "Proyecto");
        this.setRequired(this.client, "Cliente");
        this.setDefault(this.advance, Boolean.valueOf(true));
        this.setDefault(this.signDate, XDate.CURRENT);
        this.setDefault(this.startDate, XDate.CURRENT);
        this.setDefault(this.commission, Amounts.ZERO);
        this.setRequired(this.series, "Serie de albarán");
        this.setDefault(this.paymentMethod, Integer.valueOf(1));
        this.setDefault(this.commercialDiscount, Amounts.ZERO);
        this.setDefault(this.specialDiscount, Amounts.ZERO);
        this.setDefault(this.promptPaymentDiscount, Amounts.ZERO);
        this.setDefault(this.annualTotal, Amounts.ZERO);
        // The currency symbol and the finalized flag are display-only here.
        this.setFieldEnabled(this.currencySymbol, false);
        this.setFieldEnabled(this.finalized, false);
        // Without the sales-terms permission, the payment method and the three discounts are
        // read-only.
        if (!this.parent.canChangeSalesTerms()) {
            this.setFieldEnabled(this.paymentMethod, false);
            this.setFieldEnabled(this.commercialDiscount, false);
            this.setFieldEnabled(this.specialDiscount, false);
            this.setFieldEnabled(this.promptPaymentDiscount, false);
        }
        // The start date must fall on day 28 or earlier, and the billing period must be a positive
        // integer; both checks come from the parent's shared validators.
        this.parent.addDateValidator(this, this.startDate);
        this.parent.addPeriodValidator(this, this.period, "Periodo de facturación");
        // Rejects an end date before billed-until, while the same day passes and a missing date on
        // either side skips the check. For example, an end one day before billed-until fails with
        // a message that gives billed-until as formatted by getDMY.
        this.addValidator(this.endDate, () -> {
            try {
                final XDate billed = (XDate) this.billedUntil.getObject();
                final XDate end = (XDate) this.endDate.getObject();
                if (end != null && billed != null && end.compareTo(billed) < 0) {
                    throw new SQLException("La fecha de baja no puede ser menor que la fecha de facturado hasta: " + billed.getDMY());
                }
            }
            catch (Throwable caughtException) {
                throw rethrow(caughtException);
            }
        });
    }

    private void buildLookups() {
        // These are three FieldValue views of the same paymentMethod field, one for each CLIENTES
        // lookup, and each is paired below with its own FORMASPAGO lookup into paymentMethodName.
        final FieldValue clientPayment = new FieldValue(this.paymentMethod);
        final FieldValue billablePayment = new FieldValue(this.paymentMethod);
        final FieldValue billingClientPayment = new FieldValue(this.paymentMethod);
        final FieldValue paymentName = new FieldValue(this.paymentMethodName);
        // TIPO C selects client contacts; the representative lookups use R instead.
        final ConstantValue clientType = new ConstantValue("C");
        // The client lookup fills the billable and currency holders, the representative, the
        // payment method and the discounts, with each field target wrapped in DefaultedValue.
        final DataRow lookupRow = new DataRow();
        lookupRow.bind("CODIGO", this.client);
        lookupRow.bind("TIPO", clientType);
        lookupRow.bind("CFACTURAR", this.billable);
        lookupRow.bind("MONEDA", this.currency);
        lookupRow.bind("REPRESENTANTE", new DefaultedValue(this.representative, null));
        lookupRow.bind("FORMAPAGO", new DefaultedValue(clientPayment));
        lookupRow.bind("DTOCOM", new DefaultedValue(this.commercialDiscount));
        lookupRow.bind("DTOESP", new DefaultedValue(this.specialDiscount));
        lookupRow.bind("DTOPPAG", new DefaultedValue(this.promptPaymentDiscount));
        this.addLookup("CODIGO", lookupRow, "CLIENTES", "Cliente");
        // The client name comes from CONTACTOS by type plus code, and the same row drives the
        // client search.
        final DataRow lookupRow2 = new DataRow();
        lookupRow2.bind("TIPO", clientType);
        lookupRow2.bind("CODIGO", this.client);
        lookupRow2.bind("NOMBREF", this.clientName);
        this.addLookup("TIPO,CODIGO", lookupRow2, "CONTACTOS");
        this.addSearch("CODIGO", lookupRow2, "CLIENTES");
        // A second lookup over CLIENTES is keyed by the billable holder, so the billing client
        // recorded on the customer also maps its payment method and discounts into the same
        // fields.
        final DataRow comparison = new DataRow();
        comparison.bind("CODIGO", this.billable);
        comparison.bind("FORMAPAGO", new DefaultedValue(billablePayment));
        comparison.bind("DTOCOM", new DefaultedValue(this.commercialDiscount));
        comparison.bind("DTOESP", new DefaultedValue(this.specialDiscount));
        comparison.bind("DTOPPAG", new DefaultedValue(this.promptPaymentDiscount));
        this.addLookup("CODIGO", comparison, "CLIENTES");
        final ConstantValue billingType = new ConstantValue("C");
        // The explicitly entered billing client is looked up the same way and writes into the same
        // payment and discount fields.
        final DataRow lookupRow3 = new DataRow();
        lookupRow3.bind("CODIGO", this.billingClient);
        lookupRow3.bind("TIPO", billingType);
        lookupRow3.bind("FORMAPAGO", new DefaultedValue(billingClientPayment));
        lookupRow3.bind("DTOCOM", new DefaultedValue(this.commercialDiscount));
        lookupRow3.bind("DTOESP", new DefaultedValue(this.specialDiscount));
        lookupRow3.bind("DTOPPAG", new DefaultedValue(this.promptPaymentDiscount));
        this.addLookup("CODIGO", lookupRow3, "CLIENTES");
        final DataRow lookupRow4 = new DataRow();
        lookupRow4.bind("TIPO", billingType);
        lookupRow4.bind("CODIGO", this.billingClient);
        lookupRow4.bind("NOMBREF", this.billingClientName);
        this.addLookup("TIPO,CODIGO", lookupRow4, "CONTACTOS", "Cliente a facturar");
        this.addSearch("CODIGO", lookupRow4, "CONTACTOS");
        final ConstantValue representativeType = new ConstantValue("R");
        // Choosing a representative maps COMISION from REPRESENTANTES into commission, with
        // Amounts.ZERO as DefaultedValue's second argument.
        final DataRow lookupRow5 = new DataRow();
        lookupRow5.bind("CODIGO", this.representative);
        lookupRow5.bind("TIPO", representativeType);
        lookupRow5.bind("COMISION", new DefaultedValue(this.commission, Amounts.ZERO));
        this.addLookup("CODIGO", lookupRow5, "REPRESENTANTES", "Representante");
        final DataRow lookupRow6 = new DataRow();
        lookupRow6.bind("TIPO", representativeType);
        lookupRow6.bind("CODIGO", this.representative);
        lookupRow6.bind("NOMBREF", this.representativeName);
        this.addLookup("TIPO,CODIGO", lookupRow6, "CONTACTOS");
        this.addSearch("CODIGO", lookupRow6, "REPRESENTANTES");
        // REPCOMISIONES is keyed by the client and representative pair, and its lookup also
        // targets commission.
        final DataRow lookupRow7 = new DataRow();
        lookupRow7.bind("CLIENTE", this.client);
        lookupRow7.bind("REPRESENTANTE", this.representative);
        lookupRow7.bind("COMISION", new DefaultedValue(this.commission));
        this.addLookup("CLIENTE,REPRESENTANTE", lookupRow7, "REPCOMISIONES");
        final DataRow lookupRow8 = new DataRow();
        // currency is only a holder, so the symbol depends on the client lookup having filled it.
        lookupRow8.bind("CODIGO", this.currency);
        lookupRow8.bind("SIMBOLO", this.currencySymbol);
        this.addLookup("CODIGO", lookupRow8, "MONEDAS");
        this.addLookup(clientPayment, paymentName, "FORMASPAGO");
        this.addLookup(billablePayment, paymentName, "FORMASPAGO");
        this.addLookup(billingClientPayment, paymentName, "FORMASPAGO");
        // This is the visible field's own lookup, labelled Forma de pago, for codes typed in
        // directly.
        this.addLookup(this.paymentMethod, this.paymentMethodName, "FORMASPAGO", "Forma de pago");
    }

    /**
     * Builds the header strip and a tab set. The Líneas and Actuaciones tabs embed the parent's
     * lines and actions panels, so those objects and the notices tables must exist before this
     * runs; ContractForm ensures that by calling this method last.
     */
    final void buildPanel() {
        final FormPanel formPanel2 = new FormPanel();
        formPanel2.setBorder(new PanelBorder());
        formPanel2.addRow("Contrato:", this.code);
        formPanel2.addRow("Cliente:", this.client, this.clientName);
        formPanel2.addRow("Firma:", this.signDate);
        formPanel2.addRow("Total anual:", this.annualTotal, this.currencySymbol);
        // Focus jumps from the header's signature date into the data tab's project field.
        UiUtil.setNextFocus(this.signDate, new JComponent[] { this.project });
        final FormPanel dataPanel = new FormPanel();
        dataPanel.setBorder(new PanelBorder());
        dataPanel.addRow("Proyecto:", this.project, 3);
        dataPanel.append(this.projectName);
        dataPanel.addRow("Referencia:", this.reference, 3);
        dataPanel.addGap(6);
        dataPanel.addRow("Periodo facturación:", this.period, 3);
        dataPanel.append("meses  ", this.advance);
        dataPanel.append(" ", this.noBilling);
        dataPanel.append(" ", this.finalized);
        dataPanel.addGap(6);
        dataPanel.addRow("Inicio facturación:", this.startDate);
        dataPanel.addRow("  Serie de albarán:", this.series, this.seriesName);
        dataPanel.addRow("Fecha de baja:", this.endDate);
        dataPanel.addRow("  Forma de pago:", this.paymentMethod, this.paymentMethodName);
        dataPanel.addRow("Facturado hasta:", this.billedUntil);
        dataPanel.addRow("  % Dto. comercial:", this.commercialDiscount);
        dataPanel.append(" Especial:", this.specialDiscount);
        dataPanel.append(" Pronto pago:", this.promptPaymentDiscount);
        dataPanel.addGap(6);
        dataPanel.addRow("Cliente a facturar:", this.billingClient, 3);
        dataPanel.append(this.billingClientName);
        // The registered last field is the last input shown: commission when representatives and
        // commission viewing are both allowed, representative when only the module is present, and
        // the billing client otherwise.
        if (this.parent.canUseRepresentatives()) {
            dataPanel.addRow("Representante:", this.representative, 3);
            dataPanel.append(this.representativeName);
            if (this.parent.canViewCommissions()) {
                dataPanel.addRow("Comisión:", this.commission, 3);
                dataPanel.append("%");
                dataPanel.append(Icons.FILLER);
                this.parent.registerLastFields(new JComponent[] { this.commission });
            }
            else {
                dataPanel.append(Icons.FILLER);
                this.parent.registerLastFields(new JComponent[] { this.representative });
            }
        }
        else {
            dataPanel.append(Icons.FILLER);
            this.parent.registerLastFields(new JComponent[] { this.billingClient });
        }
        // Sets an explicit focus chain through the data rows: start date, end date, series,
        // payment method, then commercial discount.
        UiUtil.setNextFocus(this.startDate, new JComponent[] { this.endDate });
        UiUtil.setNextFocus(this.endDate, new JComponent[] { this.series });
        UiUtil.setNextFocus(this.series, new JComponent[] { this.paymentMethod });
        UiUtil.setNextFocus(this.paymentMethod, new JComponent[] { this.commercialDiscount });
        final TabbedPane tabbedPane = new TabbedPane();
        tabbedPane.addTab("Definición", this.parent.lines.buildPanel());
        tabbedPane.addTab("Albaranes", this.parent.deliveryNotes.getTable());
        final TabbedPane tabbedPane2 = new TabbedPane();
        tabbedPane2.addTab("Definición", this.parent.actions.buildPanel());
        tabbedPane2.addTab("Partes avisos/trabajos", this.parent.contractNotices.getTable());
        final TabbedPane tabbedPane3 = new TabbedPane();
        tabbedPane3.addTab("Datos", dataPanel);
        tabbedPane3.addTab("Líneas", tabbedPane);
        tabbedPane3.addTab("Actuaciones", tabbedPane2);
        tabbedPane3.addTab("Seguimiento", this.parent.trackingPanel.buildPanel());
        tabbedPane3.addTab("Observaciones", this.notes);
        tabbedPane3.addTab("Descripción factura", this.description);
        tabbedPane3.addTab("Documentos", this.parent.documents.createPanel());
        final JPanel panel = new JPanel(new BorderLayout());
        panel.add(formPanel2, "North");
        panel.add(tabbedPane3, "Center");
        this.getContentPanel().add(panel);
    }

    @Override
    public void refreshState() {
        // The start date stays editable only while billedUntil is empty, so it is locked once
        // CONTRATOS_CALCULAR reports a billed-until date.
        this.setFieldEnabled(this.startDate, this.billedUntil.getObject() == null);
    }

    @Override
    public void newRecord() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, SocketException {
        super.newRecord();
        // Re-enabled after the base reset so that a lock refreshState set for the previously shown
        // contract does not remain on the new record.
        this.setFieldEnabled(this.startDate, true);
    }

    @Override
    public boolean confirmSave() throws IOException, SQLException {
        // Only existing contracts are checked. The client field is compared with the loaded row's
        // CLIENTE string, and on a difference the warning's answer is returned directly, so
        // super.confirmSave is not consulted on that path.
        if (!this.isNewRecord() && !ObjectUtil.equal(this.client.getObject(), this.getOriginalRow().getString("CLIENTE"))) {
            return Dialogs.confirm(this.getContext(), this.getTitle(), "ATENCIÓN:\n\nSe dispone a modificar el cliente de este contrato.\n\n¿Desea continuar?", "Sí", "No", Dialogs.WARNING);
        }
        return super.confirmSave();
    }

    @Override
    public void copyRecord() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, SocketException {
        // Duplication is refused without a message for a new record or one with pending edits, so
        // the procedure only receives the code of a stored, unedited contract.
        if (this.isNewRecord() || this.isModified()) {
            return;
        }
        if (Dialogs.confirm(this.getContext(), this.getTitle() + " - Duplicar", "¿Desea duplicar este contrato?\n\nEl número del contrato duplicado será el del último más uno.", "Sí", "No", Dialogs.QUESTION)) {
            this.runTask(() -> {
                // The procedure receives the current code and returns a result whose first row's
                // CODIGO is the new contract number.
                try (final PreparedStatement statement = this.getConnection().prepareStatement("CALL FRM_CONTRATOS ('DUPLICAR',?)")) {
                    statement.setObject(1, this.code.getObject());
                    final ResultSet resultSet = statement.executeQuery();
                    resultSet.next();
                    final Integer newCode = (Integer)resultSet.getObject("CODIGO");
                    // The row update and locate are posted with EventQueue.invokeLater so they run
                    // on the AWT event thread. Failures there go to handleError, while failures in
                    // the database call are rethrown out of the task.
                    EventQueue.invokeLater(() -> {
                        try {
                            final DataRow row = this.getRow();
                            // Setting CODIGO and then calling locate moves the form to the new
                            // duplicate.
                            row.set("CODIGO", newCode);
                            this.locate();
                        }
                        catch (AssertionError | Exception caughtException2) {
                            this.handleError(caughtException2);
                        }
                    });
                }
                catch (Throwable caughtException) {
                    throw rethrow(caughtException);
                }
            });
        }
    }

    // Rethrows a checked exception from a lambda without declaring it
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        // The erased cast throws the original exception unchanged, and the return type only lets
        // callers write throw rethrow(e).
        throw (T) thrown;
    }
}
