/*
 * Dialog collecting the data for issuing a payment order: issue and charge dates, paying bank, and
 * the options to post an accounting entry and to save the order to disk. The constructor creates
 * the fields, adds the debug-mode listener, binds fields to session keys and lookups, and lays out
 * the form, in that order. open refreshes the bound values and shows the total taken from the
 * list. calculate starts a PaymentOrderTask, which reads these fields directly. Concept and
 * counterpart controls, and their auto-fill when the entry option is toggled, exist only in debug
 * mode.
 */
package app.sales;

import java.awt.event.ItemEvent;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.net.SocketException;

import lib.util.ConstantValue;
import lib.util.ValueSource;
import lib.util.XDate;

/**
 * Datos para la emision de la orden de pago.
 */
class PaymentOrderPanel2 extends DataDialog {

    /**
     * Set to the current date in applyDependencies.
     */
    DateField issueDate = new DateField();
    DateField chargeDate = new DateField();
    TextField bankField;
    private TextField nameField;
    private ValueSource contactField;
    private DecimalField totalField;
    CheckBox generateEntry;
    CheckBox saveToDisk;
    TextField conceptField;
    private TextField conceptCode;
    /**
     * Written both by ContactAccountField, when the bank lookup fills the contact account, and by
     * clickAccept.
     */
    TextField counterpartField;
    private TextField counterpartCode;
    final PaymentOrdersWindow owner;


    PaymentOrderPanel2(PaymentOrdersWindow owner) {
        super(owner.getContext(), owner.getTitle());
        this.owner = owner;
        bankField = new LookupField(owner.company.getLevelLimit());
        nameField = new TextField(40);
        // Because this is a ContactAccountField, filling CUENTA through the bank lookup also
        // copies the account into counterpartField.
        contactField = new ContactAccountField(this);
        totalField = new DecimalField(10, 2);
        generateEntry = new CheckBox("Generar asiento");
        saveToDisk = new CheckBox("Guardar orden de pago en disco");
        conceptField = new LookupField(3);
        conceptCode = new TextField(15);
        counterpartField = new AccountCombo(owner.company);
        counterpartCode = new TextField(36);
        initComponents();
        applyDependencies();
        runTasksBeforeAccept();
    }


    private void initComponents() {
        totalField.setEnabled(false);
        // Only in debug mode does toggling "Generar asiento" fill or clear the concept and
        // counterpart fields.
        if (AccountingParams.isDebugMode()) {
            generateEntry.addItemListener(
                    (ItemEvent e) -> {
                        try {
                            clickAccept();
                        } catch (Exception ex) {
                            handleError(ex);
                        }
                    });
        }
    }


    private void applyDependencies() {
        // These session keys tie each field to the names used by the surrounding data framework.
        final DataRow sqlKeys = getSessionState();
        sqlKeys.bind("FECHA", issueDate);
        sqlKeys.bind("FCARGO", chargeDate);
        sqlKeys.bind("BANCO", bankField);
        sqlKeys.bind("GENASIENTO", generateEntry);
        sqlKeys.bind("CONCEP", conceptField);
        sqlKeys.bind("CONTRAP", counterpartField);
        sqlKeys.bind("GENFICHDISCO", saveToDisk);
        final DataRow linkKeys = new DataRow();
        // The lookup key is the constant type "B" plus the bank code. A found contact fills the
        // name and account fields.
        linkKeys.bind("TIPO", new ConstantValue("B"));
        linkKeys.bind("CODIGO", bankField);
        linkKeys.bind("NOMBREF", nameField);
        linkKeys.bind("CUENTA", contactField);
        showOptionDialog("TIPO,CODIGO", linkKeys, "CONTACTOS", "Gestión");
        showWarning("CODIGO", linkKeys, "ContactosPorTipo");
        if (AccountingParams.isDebugMode()) {
            showPair(conceptField, conceptCode, "CONCONT", "Concepto");
            AccountBinder.bind(this, counterpartField, counterpartCode, "Contrapartida");
        }
        setFieldValue(issueDate, XDate.CURRENT);
        setLabel(chargeDate, "Fecha de cargo");
        setRequired(bankField, "Banco");
        // The entry option defaults to the company's cash setting for payment entries.
        setFieldValue(generateEntry,
                Boolean.valueOf(owner.company.getCashParams().hasPaymentEntries()));
        // Concept, and counterpart in the next check, are required only while the entry option is
        // selected. With it cleared, null is accepted.
        bindRecord(conceptField, () -> {
            if (generateEntry.isSelected() && conceptField.getObject() == null) {
                throw new ValidationException("Concepto");
            }
        });
        bindRecord(counterpartField, () -> {
            if (generateEntry.isSelected() && counterpartField.getObject() == null) {
                throw new ValidationException("Contrapartida");
            }
        });
    }


    private void clickAccept()
            throws ValidationException, EOFException, FileNotFoundException,
            InterruptedIOException, SocketException {
        // Selecting the option proposes the bank payment account as concept and the bank contact's
        // account as counterpart. Clearing it disables and empties both, so no stale values reach
        // the procedure. reload then refreshes the form with the new values.
        if (generateEntry.isSelected()) {
            conceptField.setEnabled(true);
            counterpartField.setEnabled(true);
            conceptField.setObject(owner.company.getCashParams().getBankPaymentAccount());
            counterpartField.setObject(contactField.getObject());
        } else {
            conceptField.setEnabled(false);
            counterpartField.setEnabled(false);
            conceptField.setObject((Object) null);
            counterpartField.setObject((Object) null);
        }
        reload();
    }


    /**
     * Builds the visible form. Concept and counterpart rows are added only in debug mode, while
     * the disk option is always shown.
     */
    private void runTasksBeforeAccept() {
        final FormPanel pnlMain = new FormPanel();
        pnlMain.setBorder(new PanelBorder());
        pnlMain.addRow("Fecha de emisión:", issueDate);
        pnlMain.addRow("Fecha de cargo:", chargeDate);
        pnlMain.addRow("Banco:", bankField, nameField);
        pnlMain.addRow("Total emisión:", totalField);
        pnlMain.addGap(4);
        if (AccountingParams.isDebugMode()) {
            pnlMain.addRow("", generateEntry);
            pnlMain.addRow("Concepto:", conceptField, conceptCode);
            pnlMain.addRow("Contrapartida:", counterpartField, counterpartCode);
            pnlMain.addGap(4);
        }
        pnlMain.addRow("", saveToDisk);
        getContentPane().add(pnlMain);
    }


    @Override
    public void calculate() {
        // Focus goes back to the list's contact type field before the task starts in the
        // background.
        UiUtil.requestFocus(owner.orderList.contactTypeField);
        new PaymentOrderTask(this);
    }


    @Override
    public void open() {
        // A refresh failure is reported but does not stop the dialog from opening.
        try {
            refresh();
        } catch (Exception ex) {
            handleError(ex);
        }
        // The total shown is the one held by the list, which emitAllOrders fills from the
        // procedure.
        totalField.setObject(owner.orderList.totalField.getDecimal());
        super.open();
    }
}
