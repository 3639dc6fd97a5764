/*
 * Displays and works on one sales invoice. The constructor binds the header columns to fields and
 * adds lookups keyed by year, series and number; these fill in the tax summary, the cancellation
 * date and time, the series format and the client data. recalculateTotals derives the discount
 * amounts, the exempt base and the two totals from those loaded values, and sets the cancellation
 * status label. buildForm lays the amounts out in a grid with one exempt column and five VAT-type
 * columns, and adds tabs taken from the owner window. The popup menu is offered only for a saved,
 * unchanged record; its actions export, archive, cancel or restore the invoice through stored
 * procedures run in runTask, and database exceptions pass on unchecked through rethrow.
 */
package app.sales;

import java.awt.BorderLayout;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

import lib.io.BufferedOutput;
import lib.util.ValueSource;
import lib.util.Serializer;
import lib.util.ValueHolder; import lib.util.ValueSource;
import lib.util.XArray;
import lib.util.XDate;
import lib.util.XTime;

public class SalesInvoiceView extends BaseForm {
    
    TextField year      = new LookupField(4);
    TextField series    = new TextField(2);
    ValueSource format   = new ValueHolder();
    TextField number    = new LookupField(6);
    TextField client;
    TextField clientName    = new TextField(40);
    ValueSource copies       = new ValueHolder();
    ValueSource invoiceForm  = new ValueHolder();
    private TextField date          = new DateField();
    private TextField registrationTime = new TimeField();

    private TextField currency      = new LookupField(2);
    private TextField currencyName  = new TextField(20);
    /**
     * Indexed by VAT type 1 to 5, like the other per-column arrays; index 0 is the exempt column
     * and is never filled in this array, so every loop over it starts at 1.
     */
    private VatRateField[] vatRates = new VatRateField[6];

    private DecimalField commercialDiscount     = PurchaseInvoiceWindow.createField(4, 2);
    private DecimalField specialDiscount        = PurchaseInvoiceWindow.createField(4, 2);
    private DecimalField promptPaymentDiscount  = PurchaseInvoiceWindow.createField(4, 2);
    private DecimalField financeCharges         = PurchaseInvoiceWindow.createField(4, 2);
    private DecimalField exchangeRate           = new DecimalField(9, 6);

    /**
     * Index 0 is the exempt column, bound to BRUTOX; indices 1 to 5 are bound to BRUTO1 to BRUTO5
     * in the constructor.
     */
    private DecimalField[] grossAmounts                 = new DecimalField[6];
    private DecimalField[] commercialDiscountAmounts    = new DecimalField[6];
    private DecimalField[] specialDiscountAmounts       = new DecimalField[6];
    private DecimalField[] promptPaymentAmounts         = new DecimalField[6];

    private DecimalField financeExpenses    = PurchaseInvoiceWindow.createField(9, 2);
    private DecimalField supplies           = PurchaseInvoiceWindow.createField(9, 2);

    private DecimalField[] carriageAmounts   = new DecimalField[6];
    private DecimalField[] packagingAmounts  = new DecimalField[6];
    /**
     * Index 0 has no column and is filled only by recalculateTotals; indices 1 to 5 come from
     * IVABIM1 to IVABIM5 of the IVAREP lookup.
     */
    private DecimalField[] taxBases          = new DecimalField[6];
    /**
     * Like vatRates, index 0 of these two arrays is never created and stays null.
     */
    private DecimalField[] vatAmounts        = new DecimalField[6];
    private DecimalField[] surchargeAmounts  = new DecimalField[6];

    private DecimalField withholdingBase    = PurchaseInvoiceWindow.createField(9, 2);
    private DecimalField withholdingRate    = PurchaseInvoiceWindow.createField(4, 2);
    private DecimalField withholdingAmount  = PurchaseInvoiceWindow.createField(9, 2);

    private DecimalField totalInvoice       = new DecimalField(9, 2);
    private DecimalField totalPayable       = new DecimalField(9, 2);

    /**
     * Carriage and packaging are single header amounts; carriageVat and packagingVat hold the VAT
     * type that recalculateTotals uses as the column index where each amount is shown.
     */
    private ValueSource carriage          = new ValueHolder();
    private ValueSource packaging         = new ValueHolder();
    private ValueSource carriageVat       = new ValueHolder();
    private ValueSource packagingVat      = new ValueHolder();
    /**
     * Filled by the IVAREP lookup; while it is null, recalculateTotals does nothing.
     */
    private ValueSource exemptBase        = new ValueHolder();
    private ValueSource sendTaxPending    = new ValueHolder();
    private TextArea notes      = new TextArea();

    private TextField paymentMethodCode = new LookupField(2);
    private TextField paymentMethodName = new TextField(34);

    private Label statusLabel       = new Label();
    /**
     * Filled by the IVANUL lookup, so both stay null unless that table holds a row for the current
     * invoice.
     */
    private ValueSource cancelDate   = new ValueHolder();
    private ValueSource cancelTime   = new ValueHolder();
    /**
     * The only header field from DTOCOM onward that the constructor leaves editable.
     */
    private CheckBox printButton    = new CheckBox("Pdt. imprimir/enviar");

    private PopupMenu menu;
    private RestoreInvoiceDialog cancelDialog;
    final InvoiceWindow owner;
    private DataListener listener;

    SalesInvoiceView(InvoiceWindow owner) {
        super(owner, "VENFACTURAS", "Ventas - Facturas");
        this.owner = owner;
        // The client field's width comes from the connection's level limit, so it is created here
        // rather than at its declaration.
        client = new LookupField(owner.connection.getLevelLimit());
        setInsertEnabled(false);
        setDeleteEnabled(true);
        VatConfig vatCfg = owner.connection.getIvaParams();
        // Each rate field starts from the rate configured for VAT type i.
        for (int i = 1; i <= 5; i++) {
            vatRates[i] = new VatRateField(vatCfg.getIvaType(i).getRate());
        }
        // These arrays cover all six columns, exempt included, and are not bound to any column, so
        // they are created here; grossAmounts is created inside the bind loop below.
        for (int i = 0; i <= 5; i++) {
            commercialDiscountAmounts[i]    = PurchaseInvoiceWindow.createField(9, 2);
            specialDiscountAmounts[i]       = PurchaseInvoiceWindow.createField(9, 2);
            promptPaymentAmounts[i]         = PurchaseInvoiceWindow.createField(9, 2);
            carriageAmounts[i]              = PurchaseInvoiceWindow.createField(9, 2);
            packagingAmounts[i]             = PurchaseInvoiceWindow.createField(9, 2);
        }
        DataRow row;
        row = super.getRow();
        row.bind("ANYO", year);
        row.bind("SERIE", series);
        row.bind("NUMERO", number);
        row.bind("CLIENTE", client);
        row.bind("FECHA", date);
        row.bind("DTOCOM", commercialDiscount);
        row.bind("DTOESP", specialDiscount);
        row.bind("DTOPPAG", promptPaymentDiscount);
        row.bind("PGASFIN", financeCharges);
        row.bind("PORTES", carriage);
        row.bind("EMBALAJES", packaging);
        row.bind("IVAPORTES", carriageVat);
        row.bind("IVAEMBAL", packagingVat);
        for (int i = 0; i <= 5; i++) {
            // Column names run BRUTOX, BRUTO1 … BRUTO5, and each field is created in the same
            // expression that binds it.
            row.bind("BRUTO" + (i == 0 ? "X" : i),
                grossAmounts[i] = PurchaseInvoiceWindow.createField(9, 2));
        }
        row.bind("IMPRIMIR", printButton);
        row.bind("OBSERV", notes);
        super.setKeyColumns("ANYO,SERIE,NUMERO");
        super.setSearchFields("ANYO,SERIE,NUMERO,FECHA");
        super.getFilter().addField("CLIENTE", client);
        super.getFilter().addField("FECHA", date);
        // all fields from DTOCOM on are read-only, except the print flag
        for (int i = row.indexOf("DTOCOM"); i <= row.size(); i++) {
            ValueSource field = row.getField(i);
            // Bound values that are not Swing components, such as carriage or packaging, are
            // skipped because there is nothing to disable.
            if (field instanceof JComponent && field != printButton) {
                setFieldEnabled((JComponent)field, false);
            }
        }
        // OBSERV is bound after DTOCOM, so the loop above has just disabled it; it is re-enabled
        // here.
        setFieldEnabled(notes, true);
        // A second row, read through a lookup on IVAREP keyed by year, series and number, supplies
        // the tax summary that the header table does not hold.
        DataRow dr = new DataRow();
        dr.bind("ANYO", year);
        dr.bind("SERIE", series);
        dr.bind("NUMERO", number);
        dr.bind("HORAREG", registrationTime);
        dr.bind("GASTOSF", financeExpenses);
        dr.bind("SUPLIDOS", supplies);
        dr.bind("BASERET", withholdingBase);
        dr.bind("PORRET", withholdingRate);
        dr.bind("IMPRET", withholdingAmount);
        dr.bind("BASEEX", exemptBase);
        // Created outside the loop because the exempt base has no IVAREP column; its value is
        // computed in recalculateTotals.
        taxBases[0] = PurchaseInvoiceWindow.createField(9, 2);
        for (int i = 1; i <= 5; i++) {
            dr.bind("IVABIM" + i, taxBases[i] = PurchaseInvoiceWindow.createField(9, 2));
            dr.bind("IVAPOR" + i, vatRates[i]);
            dr.bind("IVAIMP" + i, vatAmounts[i] = PurchaseInvoiceWindow.createField(9, 2));
            dr.bind("RECIMP" + i, surchargeAmounts[i] = PurchaseInvoiceWindow.createField(9, 2));
        }
        dr.bind("FORMAPAGO", paymentMethodCode);
        dr.bind("CAMBIO", exchangeRate); // do not confuse with the VatRateField
        dr.bind("TRIBPDTENV", sendTaxPending);
        addLookup("ANYO,SERIE,NUMERO", dr, "IVAREP");
        addLookup(paymentMethodCode, paymentMethodName, "FORMASPAGO");
        dr = new DataRow(); // to obtain a non-null value if the invoice has been cancelled
        dr.bind("ANYO", year);
        dr.bind("SERIE", series);
        dr.bind("NUMERO", number);
        dr.bind("FECHA", cancelDate);
        dr.bind("HORA", cancelTime);
        addLookup("ANYO,SERIE,NUMERO", dr, "IVANUL");
        // invoice format of the series:
        dr = new DataRow();
        // The series code is the key of IVASREP, so changing the series reloads its format.
        dr.bind("CODIGO", series);
        dr.bind("FORMATO", format);
        addLookup("CODIGO", dr, "IVASREP");
        Dictionaries.bind(this, "CLIENTE", clientName, "CLIENTES", "Cliente");
        // The client's row in CLIENTES supplies the currency, the number of copies and the invoice
        // form.
        dr = new DataRow();
        dr.bind("CODIGO", client);
        dr.bind("MONEDA", currency);
        dr.bind("NCOPIASF", copies);
        dr.bind("FORVENFAC", invoiceForm);
        addLookup("CODIGO", dr, "CLIENTES");
        addLookup(currency, currencyName, "MONEDAS");
        // The default year is whatever the connection returns for today's date.
        setDefault(year, (Object)owner.connection.getDaysSinceOpeningTo(new XDate()));
        setDefault(series, owner.context.getSalesParams().getDefaultSeries());
        keepValue(year);
        keepValue(series);
        // calculated fields: no default value and read-only
        for (TextField[] x : new TextField[][] { { taxBases[0], totalInvoice, totalPayable },
                commercialDiscountAmounts, specialDiscountAmounts,
                promptPaymentAmounts, surchargeAmounts, carriageAmounts, packagingAmounts }) {
            for (TextField xx : x) {
                // Null entries must be skipped because surchargeAmounts[0] is never created.
                if (xx != null) {
                    setDefault((ValueSource)xx, null);
                    setFieldEnabled(xx, false);
                }
            }
        }
        statusLabel.setForeground(UiUtil.ALERT_COLOR);
    }

    /** The listener told of the list's changes; the invoice window sets none. */
    void setListener(DataListener listener) {
        this.listener = listener;
    }

    @Override
    public void recalculateTotals() {
        // exemptBase is null until the IVAREP lookup has loaded a row, and no total can be derived
        // before then.
        BigDecimal _exemptBase = (BigDecimal)exemptBase.getObject();
        BigDecimal _financeExpenses = financeExpenses.getDecimal();
        if (_exemptBase == null) {
            return;
        }
        // Exempt column base is the exempt base plus finance expenses: for example 200.00 and
        // 15.00 give 215.00.
        taxBases[0].setObject(_exemptBase.add(_financeExpenses));
        // All six cells are cleared first, so an amount shown in another column for the previous
        // invoice does not remain.
        for (int i = 0; i <= 5; i++) {
            carriageAmounts[i].setObject(null);
            packagingAmounts[i].setObject(null);
        }
        BigDecimal _carriage = (BigDecimal)carriage.getObject();
        Integer _carriageVatPercent = (Integer)carriageVat.getObject();
        // A null VAT type puts the amount in the exempt column 0; any other value must lie between
        // 0 and 5, or the array access fails.
        carriageAmounts[_carriageVatPercent == null ? 0 : _carriageVatPercent].setObject(_carriage);
        BigDecimal _packaging = (BigDecimal)packaging.getObject();
        Integer _packagingVatPercent = (Integer)packagingVat.getObject();
        packagingAmounts[_packagingVatPercent == null ? 0 : _packagingVatPercent].setObject(_packaging);
        // Discounts are chained through the same holder, each applied to what the previous one
        // left: for example, gross 1000.00 with commercial 10, special 5 and prompt payment 2
        // gives 100.00, then 45.00 on 900.00, then 17.10 on 855.00.
        for (int i = 0; i <= 5; i++) {
            ValueSource x = new ValueHolder(grossAmounts[i].getDecimal());
            applyDiscount(x, commercialDiscount, commercialDiscountAmounts[i]);
            applyDiscount(x, specialDiscount, specialDiscountAmounts[i]);
            applyDiscount(x, promptPaymentDiscount, promptPaymentAmounts[i]);
        }
        // Invoice total is the exempt base plus, for each VAT type, its base, VAT amount and
        // surcharge amount; for example, exempt 0, base 1000.00, VAT 210.00 and surcharge 0 give
        // 1210.00.
        BigDecimal _totalInvoice = taxBases[0].getDecimal();
        for (int i = 1; i <= 5; i++) {
            _totalInvoice = _totalInvoice.add(
                taxBases[i].getDecimal()).add(
                    vatAmounts[i].getDecimal()).add(
                        surchargeAmounts[i].getDecimal());
        }
        totalInvoice.setObject(_totalInvoice);
        BigDecimal _withholdingAmount = withholdingAmount.getDecimal();
        BigDecimal _supplies = supplies.getDecimal();
        // Withholding is subtracted and supplies are added: 1210.00 minus 150.00 plus 20.00 gives
        // 1080.00 payable.
        totalPayable.setObject(_totalInvoice.subtract(_withholdingAmount).add(_supplies));
        // The label shows the cancellation date and time only when the IVANUL lookup found a row;
        // a date without a time would fail on getHM.
        XDate date = (XDate)cancelDate.getObject();
        XTime time = (XTime)cancelTime.getObject();
        if (date == null) {
            statusLabel.setText("");
        } else {
            statusLabel.setText("Factura anulada:  " + date.getDMY() + "  " + time.getHM() + " ");
        }
    }

    /**
     * Works out one discount amount on the running base held in base, lowers the base by that
     * amount, and writes the amount into discountAmount. If the base or the percent is null, the
     * amount is set to null and the base is left unchanged, so later discounts in the chain still
     * apply.
     */
    private void applyDiscount(ValueSource base, DecimalField discountPercent, DecimalField discountAmount) {
        BigDecimal baseValue = (BigDecimal)base.getObject();
        BigDecimal percentValue = discountPercent.getDecimal();
        BigDecimal amountValue = null;
        if (baseValue != null && percentValue != null) {
            // Rounded half up to two decimals before subtracting, so the running base stays in
            // whole cents; with HUNDRED as 100, 333.33 at 5 gives 16.67.
            amountValue = baseValue.multiply(percentValue).divide(Amounts.HUNDRED, 2, RoundingMode.HALF_UP);
            base.setObject(baseValue.subtract(amountValue));
        }
        discountAmount.setObject(amountValue);
    }

    /**
     * Builds the whole window: a header panel with the key, date, time, client and payment data, a
     * grid of amounts with one column per VAT type, and tabs for related data. The fields it
     * places must already exist, so the constructor has to run first.
     */
    final void buildForm() {
        // First come all header labels, then after newRow the matching fields in the same order,
        // so the two rows must be kept in step when a field is added.
        FormPanel hdr = new FormPanel();
        hdr.addRow("A\u00f1o:");
        hdr.addRow("S:");
        hdr.addRow("N\u00ba:");
        hdr.addRow("Fecha:");
        hdr.addRow("Hora:");
        hdr.addCell("Cliente:", 2);
        hdr.addRow(statusLabel, 1, FormPanel.FILL);
        hdr.newRow();
        hdr.addRow(year);
        hdr.append("");
        hdr.addRow(series);
        hdr.append("");
        hdr.addRow(number);
        hdr.append(" ");
        hdr.addRow(date);
        hdr.append("");
        hdr.addRow(registrationTime);
        hdr.append(" ");
        hdr.addRow(client);
        hdr.addCell(clientName, 2);
        FormPanel grp = new FormPanel();
        grp.addRow("Forma de pago:", paymentMethodCode, paymentMethodName);
        grp.addSeparator();
        grp.addRow("Moneda:", currency, currencyName);
        grp.addSeparator();
        grp.addRow("Cambio:", exchangeRate);
        JPanel p1 = new JPanel(new BorderLayout());
        p1.setBorder(new PanelBorder());
        p1.add(hdr, "North");
        p1.add(grp, "Center");
        JPanel p2 = new JPanel(new BorderLayout());
        p2.add(printButton);
        // Grid columns are exempt first, then the five VAT rates; every amount row adds six cells
        // in that order, and the last cell gets 2 instead of 1 as its second argument.
        FormPanel frm = new FormPanel();
        frm.newRow();
        frm.addCell(p2, 3, 2, 0);
        frm.addCell("Exento", 2, 2);
        for (int i = 1; i <= 5; i++) {
            frm.addCell(vatRates[i], 2, 2);
        }
        frm.newRow();
        frm.addCell(new JLabel("Importes brutos:", SwingConstants.RIGHT), 3, 2, 2);
        for (int i = 0; i <= 5; i++) {
            int x;
            if (i == 5) {
                x = 2;
            } else {
                x = 1;
            }
            frm.addCell(grossAmounts[i], x, 1);
        }
        frm.newRow();
        frm.addCell(new JLabel("Dto. comercial:", SwingConstants.RIGHT), 2, 2, 0);
        frm.addCell(commercialDiscount, 1, 1);
        for (int i = 0; i <= 5; i++) {
            int x;
            if (i == 5) {
                x = 2;
            } else {
                x = 1;
            }
            frm.addCell(commercialDiscountAmounts[i], x, 1);
        }
        frm.newRow();
        frm.addCell(new JLabel("Dto. especial:", SwingConstants.RIGHT), 2, 2, 0);
        frm.addCell(specialDiscount, 1, 1);
        for (int i = 0; i <= 5; i++) {
            int x;
            if (i == 5) {
                x = 2;
            } else {
                x = 1;
            }
            frm.addCell(specialDiscountAmounts[i], x, 1);
        }
        frm.newRow();
        frm.addCell(new JLabel(" D. pronto pago:", SwingConstants.RIGHT), 2, 2, 2);
        frm.addCell(promptPaymentDiscount, 1, 1);
        // Unlike the other amount rows, the exempt cell here gets 1 as its third argument and the
        // VAT cells get 2.
        for (int i = 0; i <= 5; i++) {
            int w, x;
            if (i == 0) {
                w = 1;
            } else {
                w = 2;
            }
            if (i == 5) {
                x = 2;
            } else {
                x = 1;
            }
            frm.addCell(promptPaymentAmounts[i], x, w);
        }
        frm.newRow();
        frm.addCell(new JLabel("Gastos finan:", SwingConstants.RIGHT), 2, 2, 2);
        // Finance charges appear as a percent beside the financeExpenses amount; there is no
        // per-column breakdown.
        frm.addCell(financeCharges, 1, 2);
        frm.addCell(financeExpenses, 2, 1);
        frm.addCell("", 5, 2, 0);
        frm.newRow();
        frm.addCell(new JLabel("Suplidos:", SwingConstants.RIGHT), 3, 2, 2);
        frm.addCell(supplies, 2, 1);
        frm.addCell("", 5, 2, 2);
        frm.newRow();
        frm.addCell(new JLabel("Portes:", SwingConstants.RIGHT), 3, 2, 2);
        for (int i = 0; i <= 5; i++) {
            int x;
            if (i == 5) {
                x = 2;
            } else {
                x = 1;
            }
            frm.addCell(carriageAmounts[i], x, 1);
        }
        frm.newRow();
        frm.addCell(new JLabel("Embalajes:", SwingConstants.RIGHT), 3, 2, 2);
        for (int i = 0; i <= 5; i++) {
            int x;
            if (i == 5) {
                x = 2;
            } else {
                x = 1;
            }
            frm.addCell(packagingAmounts[i], x, 1);
        }
        frm.newRow();
        frm.addCell(new JLabel("Bases imponibles:", SwingConstants.RIGHT), 3, 2, 2);
        for (int i = 0; i <= 5; i++) {
            int w, x;
            if (i == 5) {
                x = 2;
            } else {
                x = 1;
            }
            if (i == 0) {
                w = 2;
            } else {
                w = 1;
            }
            frm.addCell(taxBases[i], x, w);
        }
        frm.newRow();
        frm.addCell(new JLabel("Importes de IVA:", SwingConstants.RIGHT), 4, 2, 0);
        for (int i = 1; i <= 5; i++) {
            int x;
            if (i == 5) {
                x = 2;
            } else {
                x = 1;
            }
            frm.addCell(vatAmounts[i], x, 1);
        }
        frm.newRow();
        frm.addCell(new JLabel("Importes de recargo de equivalencia:", SwingConstants.RIGHT), 4, 2, 2);
        for (int i = 1; i <= 5; i++) {
            int x;
            if (i == 5) {
                x = 2;
            } else {
                x = 1;
            }
            frm.addCell(surchargeAmounts[i], x, 2);
        }
        frm.newRow();
        frm.addCell("", 3, 2, 0);
        frm.addCell("Base", 2, 2);
        frm.addCell("%", 2, 2);
        frm.addCell("Importe", 2, 2);
        // total invoice:
        FormPanel totalP = new FormPanel(FormPanel.COMPACT);
        totalP.setBorder(new EmptyBorder(0, 0, 0, 0));
        JLabel lbl;
        lbl = new JLabel("Total factura:", SwingConstants.RIGHT);
        lbl.setFont(UiUtil.BOLD_FONT);
        totalP.addCell(lbl, 2, 0);
        totalP.addCell(totalInvoice, 0, 1);
        FormPanel tsp = new FormPanel();
        tsp.setBorder(new EmptyBorder(0, 0, 0, 0));
        tsp.addCell(new JLabel("Total a pagar:", SwingConstants.RIGHT), 2, 2);
        tsp.addCell(totalPayable, 0, 2);
        // The payable total is pushed to the east edge of the withholding row.
        JPanel pnl = new JPanel(new BorderLayout());
        pnl.setBorder(new EmptyBorder(0, 0, 0, 0));
        pnl.add(tsp, "East");
        frm.addCell(totalP, 3, 2, 0);
        frm.newRow();
        frm.addCell(new JLabel("Retenci\u00f3n:", SwingConstants.RIGHT), 3, 2, 2);
        frm.addCell(withholdingBase, 1, 2);
        frm.addCell(withholdingRate, 1, 2);
        frm.addCell(withholdingAmount, 2, 2);
        frm.addCell(pnl, 3, 2, 2);
        // The Albaranes, Trabajos and Documentos tabs reuse panels owned by the invoice window.
        TabbedPane m2 = new TabbedPane();
        m2.addTab("Datos", frm);
        m2.addTab("Albaranes", owner.detailPanel.getPanel());
        m2.addTab("Trabajos", owner.summaryPanel.getPanel());
        m2.addTab("Observaciones", notes);
        m2.addTab("Documentos", owner.vatReport.createPanel());
        // The TicketBAI tab and its send and cancellation panels are added only when the VAT
        // configuration enables it.
        if (owner.connection.getIvaParams().isTicketBai()) {
            TabbedPane m3 = new TabbedPane();
            m2.addTab("TicketBAI", m3);
            m3.addTab("Envío factura", new TbaiPanel(this, "TBAIFAC"));
            m3.addTab("Anulación", new TbaiPanel(this, "TBAINUL", false));
        }
        JPanel m1 = new JPanel(new BorderLayout());
        m1.add(p1, "North");
        m1.add(m2, "Center");
        getContentPanel().add(m1);
    }

    @Override
    public void deleteRecord() {
        // Deletion runs entirely in the VENFACTURAS_DELETE procedure, keyed by year, series and
        // number; any failure is rethrown unchecked.
        try (PreparedStatement st = getConnection().prepareStatement("CALL VENFACTURAS_DELETE (?,?,?)")) {
            int i = 1;
            st.setObject(i++, year.getObject());
            st.setObject(i++, series.getObject());
            st.setObject(i++, number.getObject());
            st.executeUpdate();
        } catch (Throwable x) {
            throw rethrow(x);
        }
    }

    @Override
    public void newRecord() 
    throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, SocketException {
        super.newRecord();
        // The status label is cleared so that a cancellation message from the previous invoice is
        // not shown on a blank record.
        statusLabel.setText("");
    }

    @Override
    public void showMenu()
    throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, SocketException {
        // Menu actions use the stored key, so they are offered only for a saved record with no
        // pending edits.
        if (isNewRecord() || isModified()) {
            return;
        }
        final String facturae       = "Guardar factura electr\u00f3nica (Facturae)";
        final String ivaReport      = "Consultar el registro de IVA";
        final String mail           = "Enviar la factura por e-mail";
        final String saveDoc        = "Archivar la factura en la gesti\u00f3n de documentos";
        final String cancelInvoice  = "Anular/recuperar la factura";
        // The menu is built once and reused; the labels added here are the same constants compared
        // below, so changing a label updates both.
        if (menu == null) {
            menu = new PopupMenu(getContext(), "Ventas - Facturas - Men\u00fa");
            menu.addItem(facturae);
            menu.addItem(ivaReport);
            menu.addItem(mail);
            menu.addItem(saveDoc);
            menu.addItem(cancelInvoice);
        }
        // The chosen item is matched by string equality; a result equal to no label does nothing.
        Object selectedItem = menu.choose();
        if (facturae.equals(selectedItem)) {
            saveElectronic();
        } else if (ivaReport.equals(selectedItem)) {
            getContext().openForm("IVAREP", getKey());
        } else if (mail.equals(selectedItem)) {
            getContext().openForm("MailVenFacturas", getKey());
        } else if (saveDoc.equals(selectedItem)) {
            archive();
        } else if (cancelInvoice.equals(selectedItem)) {
            cancelOrRestore();
        }
    }

    private void saveElectronic() 
    throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, SocketException {
        // The key gives the base name, for example ANYO 5, SERIE B, NUMERO 42 give 5-B-42.
        String filename = year.getObject() + "-" + series.getObject() + "-" + number.getObject();
        VatConfig vatCfg = owner.connection.getIvaParams();
        // Because && binds tighter than ||, test mode alone marks the file as a draft; otherwise a
        // draft also needs the send-pending flag together with VeriFactu or TicketBAI. The flag is
        // unboxed, so it must be non-null here.
        if (owner.connection.isTestMode() || 
            (boolean)sendTaxPending.getObject() && (vatCfg.isVeriFactu() || vatCfg.isTicketBai())) {
            filename += "_borrador";
        }
        String ext = "xml";
        byte[] signedInfo = null;
        byte[] certificate = null;
        DigitalSigner signer = getContext().getSigner();
        // The signed XML extension is used only when the signer reports itself valid; otherwise
        // both byte arrays are reset to null and an unsigned xml file is produced.
        if (signer != null) {
            signedInfo = signer.getSignedInfo();
            certificate = Serializer.serialize(signer.getCertificate());
            if (signer.isValid()) {
                ext = "xsig";
            } else {
                signedInfo = certificate = null;
            }
        }
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Guardar factura electr\u00f3nica");
        chooser.setFileName("Factura_" + filename + "." + ext);
        chooser.setExtension(ext);
        // Nothing is written if the save dialog is cancelled.
        if (chooser.showSaveDialog(getContext())) {
            saveXml(chooser.getFile(), signedInfo, certificate);
        }
    }

    private void saveXml(final File file, final byte[] signedInfo, final byte[] certificate) 
    throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, SocketException {
        runTask(new Task() {
            @Override
            public void run() {
                // The procedure builds the document on the database side from the key and the
                // optional signing data, and returns one row with FACTURA and ERRORES.
                try (PreparedStatement st = getConnection().prepareStatement("CALL VENFACTURAS_XML (?,?,?,?,?)")) {
                    int i = 1;
                    st.setObject(i++, year.getObject());
                    st.setObject(i++, series.getObject());
                    st.setObject(i++, number.getObject());
                    st.setObject(i++, signedInfo);
                    st.setObject(i++, certificate);
                    ResultSet rs = st.executeQuery();
                    rs.next();
                    byte[] xml = rs.getBytes("FACTURA");
                    // A null document means the procedure failed, so its error text becomes the
                    // SQLException message.
                    if (xml == null) {
                        throw new SQLException(rs.getString("ERRORES"));
                    }
                    assert rs.getString("ERRORES") == null;
                    // The flag is cleared only after the whole write succeeds, so a failed write
                    // removes the partial file instead of leaving it behind.
                    boolean delete = true;
                    try (OutputStream os = new BufferedOutput(file)) {
                        os.write(xml);
                        delete = false;
                    } finally {
                        if (delete) {
                            file.delete();
                        }
                    }
                } catch (Throwable x) {
                    throw rethrow(x);
                }
            }

        });
    }

   private void archive() 
   throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, SocketException {
        // Archiving happens only after the user confirms.
        if (!Dialogs.confirm(getContext(), "Archivar factura", 
            "\u00bfDesea archivar la factura en la gesti\u00f3n de documentos?", 
            "S\u00ed", "No", Dialogs.QUESTION)) {
            return;
        }
        byte[] signedInfo = null;
        byte[] certificate = null;
        boolean certChainIncluded = false;
        DigitalSigner signer = getContext().getSigner();
        // Signing data is handled as in saveElectronic, with the certificate-chain flag also reset
        // when the signer is not valid.
        if (signer != null) {
            signedInfo = signer.getSignedInfo();
            certificate = Serializer.serialize(signer.getCertificate());
            certChainIncluded = signer.isCertChainIncluded();
            if (!signer.isValid()) {
                signedInfo = certificate = null;
                certChainIncluded = false;
            }
        }
        archiveDocument(signedInfo, certificate, certChainIncluded);
        // The Documents tab is refreshed so that the archived document appears there.
        owner.vatReport.refresh();
    }

    private void archiveDocument(final byte[] signedInfo, final byte[] certificate, final boolean certChainIncluded) 
    throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, SocketException {
        runTask(new Task() {
            @Override
            public void run() {
                // The procedure name is taken from the owner window's archiveTable, with the key,
                // signing data and chain flag as its six arguments.
                try (PreparedStatement st = getConnection().prepareStatement("CALL " + owner.archiveTable + " (?,?,?,?,?,?)")) {
                    int i = 1;
                    st.setObject(i++, year.getObject());
                    st.setObject(i++, series.getObject());
                    st.setObject(i++, number.getObject());
                    st.setObject(i++, signedInfo);
                    st.setObject(i++, certificate);
                    st.setObject(i++, certChainIncluded);
                    st.executeUpdate();
                } catch (Throwable x) {
                    throw rethrow(x);
                }
            }

        });
    }

    private void cancelOrRestore() 
    throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, SocketException {
        // anular is true when a cancellation date was loaded, that is, when the invoice is
        // currently cancelled; the prompt then asks whether to recover it.
        boolean anular = cancelDate.getObject() != null;
        String recuperar = anular ? "recuperar" : "anular";
        if (!Dialogs.confirm(getFrame(), "Atenci\u00f3n", "¿Desea " + recuperar + " esta factura?", 
            "S\u00ed", "No", Dialogs.WARNING)) {
            return;
        }
        // The restore dialog is created once and reused; declining it stops the whole operation.
        if (anular) {
            if (cancelDialog == null) {
                cancelDialog = new RestoreInvoiceDialog(owner);
            }
            cancelDialog.showDialog();
            if (!cancelDialog.isAccepted()) {
                return;
            }
        }
        // The lists and flags are captured before the task starts so the task never reads the
        // dialog; when anular is false they are null and false.
        final XArray cnList = anular ? cancelDialog.getCreditNotes() : null;
        final XArray dnList = anular ? cancelDialog.getDeliveryNotes() : null;
        final boolean includeShippingNotes = anular && cancelDialog.isIncludeShippingNotes();
        final boolean includeServiceSheets = anular && cancelDialog.isIncludeServiceSheets();
        runTask(new Task() {
            @Override
            public void run() {
                try (PreparedStatement st = getConnection().prepareStatement("CALL VENFACTURAS_ANULAR (?,?)")) {
                    XArray recuperar = new XArray(5);
                    recuperar.add(year.getObject());
                    recuperar.add(series.getObject());
                    recuperar.add(number.getObject());
                    // The key always goes first in the array; the lists and flags are appended
                    // only when anular is true, matching the assertion in the other branch.
                    if (anular) {
                        recuperar.add(cnList);
                        recuperar.add(dnList);
                        recuperar.add(includeShippingNotes);
                        recuperar.add(includeServiceSheets);
                    } else {
                        assert cnList == null && dnList == null && !includeShippingNotes && !includeServiceSheets;
                    }
                    // The first argument is the inverse of anular, so it is true when the
                    // currently loaded invoice has no cancellation date.
                    st.setObject(1, !anular);
                    st.setObject(2, recuperar);
                    st.executeUpdate();
                } catch (Throwable x) {
                    throw rethrow(x);
                }
            }

        });
        // The reload brings in the new IVANUL state, which updates cancelDate and the status
        // label.
        refresh();
    }

    // rethrows any exception, checked or not, unchanged
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // At each call site T is inferred as RuntimeException, so checked exceptions pass without
        // being declared; the RuntimeException return type lets callers write throw rethrow(x), so
        // the compiler sees the catch block end.
        throw (T) thrown;
    }
}
