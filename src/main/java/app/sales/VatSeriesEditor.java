/*
 * Edits one row of a VAT series control table: the owner's IVASREP for issued invoices or IVASSOP
 * for received ones. The constructor creates the widgets and fills the combo options for that
 * table. initialize must then run before buildLayout, because bindFields creates the special-rate
 * fields that buildRatesPanel places. Widgets that belong to only one table stay null for the
 * other, and each later method tests the same table name before using them. save asks for
 * confirmation before changing the type columns of a series that already has records, and openSend
 * passes the saved series to the shared VatSendDialog.
 */
package app.sales;

import java.awt.BorderLayout;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.math.BigDecimal;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Edición de registros en los ficheros de control de series de IVA
 *
 */
@SuppressWarnings("serial")
public class VatSeriesEditor extends BaseForm {

    private TextField serie = new TextField(2); // serie
    private TextField name = new TextField(30); // descripción de la serie
    private TextField counterpart; // cuenta de contrapartida
    private TextField counterpartDesc; // descripción de contrapartida
    private ComboBox invoiceType; // tipo de factura
    private ComboBox recordType; // tipo de registro de IVA
    private ComboBox operationType; // tipo de operación
    private ComboBox realEstate; // tipo de venta inmuebles
    private ComboBox regime369; // régimen de IVA modelo 369
    // flags
    private CheckBox usedGoods; // bienes usados (IVASREP)
    private CheckBox reverseCharge; // no sujetas por reglas de localización (IVASREP)
    private CheckBox nonSubject; // inversión del sujeto pasivo
    private CheckBox almacen369; // almacén en España (modelo 369)
    private CheckBox agriRegime; // régimen especial de agricultura, ganadería y pesca (IVASSOP)
    private CheckBox autoInvoice; // cálculo automático del documento (autofactura, IVASSOP)
    private CheckBox dua; // importación con DUA (IVASSOP)
    private CheckBox exempt; // exento
    private CheckBox services; // prestación de servicios
    private ComboBox exemptionReason; // motivo de exención (Facturae)
    private CheckBox thirdParty; // facturas emitidas por terceros (SII)
    private CheckBox otherSif; // facturas emitidas por otro SIF independiente
    /**
     * Created for both tables, but bound only for IVASREP and shown only when TicketBAI is
     * configured; applyRules enables it and sets its default from the VAT configuration.
     */
    protected final CheckBox equivalenceSurcharge; // recargo de equivalencia (TicketBAI)
    private TextField taxTypes; // tipo de impuesto (Facturae)
    private TextField taxTypeDesc; // descripción de tipo de impuesto
    private TextArea siiDescription; // descripción de la operación (SII)
    private TextArea legalText; // texto legal (Facturae)
    private DecimalField deductiblePct; // prorrata de deducción (IVA soportado)
    // tipos de IVA especiales
    private DecimalField[] ivaRates = new DecimalField[6];

    /**
     * Its tableName chooses every table-specific branch below, and it also holds the context, the
     * title and the VatSendDialog reused across openSend calls.
     */
    final VatModuleFrame owner;

    protected VatSeriesEditor(VatModuleFrame dialog) {
        super(dialog, dialog.tableName, dialog.title);
        this.owner = dialog;

        counterpart = new AccountCombo(owner.context);
        counterpartDesc = new TextField(40);

        invoiceType = new ComboBox("Tipo de factura");
        recordType = new ComboBox("Tipo de registro");
        operationType = new ComboBox("Tipo de operación");
        realEstate = new ComboBox(false);

        usedGoods = new CheckBox("Régimen especial de bienes usados");
        dua = new CheckBox("Importación con DUA");
        exempt = new CheckBox("Exento");
        services = new CheckBox("Prestación de servicios");
        exemptionReason = new ComboBox();
        thirdParty = new CheckBox("Facturas emitidas por terceros (SII)");
        otherSif = new CheckBox("Facturas emitidas por otro SIF independiente");
        equivalenceSurcharge = new CheckBox("Recargo equivalencia (TicketBAI)");

        setSendEnabled(true);

        // invoiceType ComboBox
        invoiceType.clear();
        invoiceType.addOption("Normal", "N");
        invoiceType.addOption("Rectificativa", "R");
        invoiceType.addOption("Diferida", "D");

        // recordType ComboBox
        recordType.clear();
        operationType.clear();
        // IVASREP also gets the exemption reasons, the Tickets invoice type, the Facturae and SII
        // text fields and the model 369 widgets; these remain null for IVASSOP.
        if (owner.tableName.equals("IVASREP")) {
            exemptionReason.addOption("E1: exenta por el artículo 20", "E1");
            exemptionReason.addOption("E2: exenta por el artículo 21", "E2");
            exemptionReason.addOption("E3: exenta por el artículo 22", "E3");
            exemptionReason.addOption("E4: exenta por los artículos 23 y 24", "E4");
            exemptionReason.addOption("E5: exenta por el artículo 25", "E5");
            exemptionReason.addOption("E6: exenta por otros", "E6");
            invoiceType.addOption("Tickets", "T");

            recordType.addOption("Facturas expedidas", "V");
            recordType.addOption("Bienes de inversión", "B");
            recordType.addOption("Determinadas op. intracomunitarias", "I");

            // operationType ComboBox
            operationType.addOption("Nacional", "N");
            operationType.addOption("Exportación", "X");
            operationType.addOption("Entrega intracomunitaria", "I");

            // ISP flag
            nonSubject = new CheckBox("Operaciones sujetas con inversión del sujeto pasivo");
            // no sujetas por reglas de localización
            reverseCharge = new CheckBox("Operaciones no sujetas por reglas de localización");

            // tipo de impuesto (Facturae)
            taxTypes = new TextField(2);
            taxTypeDesc = new TextField(30);

            //====== TEXT AREAS ======
            // legal text
            legalText = new TextArea();
            //siiDescription
            siiDescription = new TextArea();

            // régimen especial IVA (modelo 369)
            regime369 = new ComboBox(false);
            regime369.addOption("Unión", "U");
            regime369.addOption("Exterior", "X");
            regime369.addOption("Importación", "I");
            almacen369 = new CheckBox("Almacén en España (modelo 369 - régimen unión)");

        } else {
            // The assertion is checked only when assertions are enabled; any other table name also
            // takes this branch and is set up as received invoices.
            assert owner.tableName.equals("IVASSOP");
            recordType.addOption("Facturas recibidas", "C");
            recordType.addOption("Bienes de inversión", "B");
            recordType.addOption("Determinadas op. intracomunitarias", "I");

            // operationType ComboBox
            operationType.addOption("Nacional", "N");
            operationType.addOption("Importación", "X");
            operationType.addOption("Adquisición intracomunitaria", "I");

            // ISP flag
            nonSubject = new CheckBox("Inversión del sujeto pasivo");
            // AGYP flag
            agriRegime = new CheckBox("Régimen especial de agricultura, ganadería y pesca");
            // Autoinvoice flag
            autoInvoice = new CheckBox("Calcular documento automáticamente (autofactura)");
            // deductible percentage
            deductiblePct = new DecimalField(4, 2);

        }
        // type of real estate sales ComboBox
        realEstate.addOption("Alquiler", "A");
        // The real-estate options are shared, although the widget sits in a different panel for
        // each table.
        realEstate.addOption("Transmisión", "T");
    }   // VatSeriesEditor

    /**
     * Binds the fields and applies the validation rules.
     */
    final void initialize() {
        // Binding must come first: it ties the columns to widgets that the rules reference, and it
        // creates the ivaRates entries.
        bindFields(getRow());
        applyRules();
    }

    protected void bindFields(DataRow row) {
        row.bind("CODIGO", serie);
        row.bind("NOMBRE", name);
        // CONTRAP is bound, validated and laid out only in debug mode; otherwise the form does not
        // edit it.
        if (AccountingParams.isDebugMode()) {
            row.bind("CONTRAP", counterpart);
        }
        row.bind("TIPOFAC", invoiceType);
        row.bind("TIPOREG", recordType);
        row.bind("TIPOPER", operationType);
        row.bind("INMUEBLE", realEstate);
        row.bind("EXENTO", exempt);
        row.bind("ISP", nonSubject);
        row.bind("SERVICIOS", services);
        if (owner.tableName.equals("IVASREP")) {
            row.bind("EXENCION", exemptionReason);
            row.bind("NSRLOC", reverseCharge);
            row.bind("REBU", usedGoods);
            row.bind("TAXTYPE", taxTypes);
            row.bind("TXTLEGAL", legalText);
            row.bind("SIIDESCRIP", siiDescription);
            row.bind("IVA369", regime369);
            row.bind("ALMESPANYA", almacen369);
            row.bind("REQUIV", equivalenceSurcharge);
            row.bind("SIITERCEROS", thirdParty);
            row.bind("TRIBSIFEX", otherSif);
        } else {
            row.bind("DUA", dua);
            row.bind("AGYP", agriRegime);
            row.bind("DOCAUTO", autoInvoice);
            row.bind("DEDUCIBLE", deductiblePct);
        }
        // Fills ivaRates[1] to ivaRates[5] for columns IVAPOR1 to IVAPOR5; slot 0 of the six-slot
        // array is never used.
        for (int i = 1; i <= 5; i++) {
            row.bind("IVAPOR" + i, ivaRates[i] = new DecimalField(2, -1, false));
        }
    }

    protected void applyRules() {
        setKeyColumns("CODIGO");
        setSearchFields("CODIGO,NOMBRE");
        setRequired(name, "Nombre");

        if (AccountingParams.isDebugMode()) {
            AccountBinder.bind(this, this.counterpart, counterpartDesc, "Contrapartida");
        }

        if (owner.tableName.equals("IVASREP")) {
            addExemptRules();
        } else {    // IVASSOP
            addGeneralRules();
        }

        // common logic
        addValidator(operationType, () -> {
            try {
                if ("I".equals(recordType.getObject()) && !"I".equals(operationType.getObject())) {
                    throw new SQLException(
                            "En las determinadas operaciones intracomunitarias el tipo de operación también debe ser intracomunitario.");
                }
            } catch (SQLException ex) {
                throw rethrow(ex);
            }
        });
        // recargo de equivalencia según la configuración de IVA
        boolean b = owner.context.getIvaParams().isRequiv();
        setFieldEnabled(equivalenceSurcharge, b);
        setDefault(equivalenceSurcharge, b);
    }

    private void addExemptRules() {
        addValidator(recordType, () -> {
            try {
                // A deferred invoice "D" is accepted only with record type "V" and operation "N";
                // for example, "D" with "V" and "X" is rejected.
                if ("D".equals(invoiceType.getObject()) && (!"V".equals(recordType.getObject()) || !"N".equals(operationType.getObject()))) {
                    throw new SQLException("Los registros de facturas diferidas sólo pueden ser facturas expedidas nacionales.");
                }
            } catch (SQLException ex) {
                throw rethrow(ex);
            }
        });
        addValidator(() -> {
            try {
                // This validator is not attached to a field and checks the combination of three
                // flags: either non-subject flag together with used goods is rejected.
                if ((nonSubject.isSelected() || reverseCharge.isSelected()) && usedGoods.isSelected()) {
                    throw new SQLException(
                            "Las operaciones no sujetas o de inversión del sujeto pasivo no pueden pertenecer al régimen especial de bienes usados.");

                }
            } catch (SQLException ex) {
                throw rethrow(ex);
            }
        });
        setDefault(exemptionReason, "E6");
        setDefault(almacen369, true);
        addLookup(taxTypes, taxTypeDesc, "TAXTYPES", "Facturae: tipo de impuesto");
        // Each operation type picks its exemption reason: "N" gives E6, "X" gives E2 and "I" gives
        // E5. Any other value raises AssertionError, so a new operation option needs a case here.
        operationType.addChangeListener((ae) -> {
            switch ((String) operationType.getObject()) {
                case "N":
                    exemptionReason.setObject("E6");
                    break;
                case "X":
                    exemptionReason.setObject("E2");
                    break;
                case "I":
                    exemptionReason.setObject("E5");
                    break;
                default:
                    throw new AssertionError();
            }
        });
    }

    private void addGeneralRules() {
        addValidator(recordType, () -> {
            try {
                // A deferred invoice passes only with record type "C" or "B" and either operation
                // "N" or "X" with DUA. For example, D/C/N and D/B/X+DUA pass, while D/C/X without
                // DUA and D/I/N fail.
                if ("D".equals(invoiceType.getObject())
                        && (!"C".equals(recordType.getObject()) && !"B".equals(recordType.getObject())
                        || (!"N".equals(operationType.getObject()) && (!"X".equals(operationType.getObject()) || !dua.isSelected())))) {
                    throw new SQLException("Los registros de facturas diferidas sólo pueden ser facturas "
                            + "recibidas nacionales o de importación con DUA.");
                }
            } catch (SQLException ex) {
                throw rethrow(ex);
            }
        });
        addValidator(() -> {
            try {
                if (nonSubject.isSelected() && dua.isSelected()) {
                    throw new SQLException("La inversión del sujeto pasivo no puede ser importación con DUA.");
                }
            } catch (SQLException ex) {
                throw rethrow(ex);
            }
        });
        addValidator(deductiblePct, () -> {
            try {
                BigDecimal decimal = deductiblePct.getDecimal();
                // An empty field is allowed, and both ends are inclusive: 0 and 100.00 pass, while
                // -1 and 100.01 fail.
                if (decimal != null && (decimal.signum() < 0 || decimal.compareTo(Amounts.HUNDRED) > 0)) {
                    throw new SQLException("El % de prorrata de IVA deducible debe estar entar entre 0 y 100.");
                }
            } catch (SQLException ex) {
                throw rethrow(ex);
            }
        });
    }

    /**
     * Issued series get extra tabs for the Facturae legal text and the SII description; the series
     * header always stays above the data.
     */
    final void buildLayout() {
        JPanel topPanel = buildHeaderPanel();
        JComponent component = topPanel;
        if (owner.tableName.equals("IVASREP")) {
            component = wrapInTabs(topPanel);
        }
        // cabecera con la serie, el nombre y el indicador de exento
        getContentPanel().add(buildSeriesPanel(), BorderLayout.NORTH);
        // lo demas
        getContentPanel().add(component, BorderLayout.CENTER);
    }

    /**
     * Returns a panel with the flags, the special rates and the invoice,
     * record and operation types.
     */
    private JPanel buildHeaderPanel() {
        // The Facturae panel goes on top only for IVASREP, with the flags to the west and the
        // special rates in the center; the type combos are placed below this whole block.
        JPanel headPanel = new JPanel(new BorderLayout());
        if (owner.tableName.equals("IVASREP")) {
            headPanel.add(buildFacturaePanel(), BorderLayout.NORTH);
        }
        headPanel.add(buildFlagsPanel(), BorderLayout.WEST);
        headPanel.add(buildRatesPanel(), BorderLayout.CENTER);
        // type and record panels
        BoxPanel box = new BoxPanel(false);
        box.add(invoiceType);
        box.add(recordType);
        box.add(operationType, 1);
        JPanel limitsPanel2 = new JPanel(new BorderLayout());
        limitsPanel2.add(headPanel, BorderLayout.NORTH);
        limitsPanel2.add(box, BorderLayout.CENTER);
        return limitsPanel2;
    }

    /**
     * Primer panel del resúmen del registro con la cabecera
     */
    private FormPanel buildSeriesPanel() {
        // The exempt checkbox follows an empty cell on the name row. realEstate is placed here
        // only for IVASSOP, because IVASREP shows it in the Facturae panel; a component can have
        // only one parent.
        FormPanel m = new FormPanel();
        m.setBorder(new PanelBorder());
        m.addRow("Serie:", serie);
        m.append(" Nombre:");
        m.append(name);
        m.append("");
        m.append(exempt);
        if (AccountingParams.isDebugMode()) {
            // In debug mode, focus moves from the name to the counterpart account.
            UiUtil.setNextFocus(name, new JComponent[]{counterpart});
            m.addRow("Contrapartida:", counterpart, counterpartDesc);
        }
        if (owner.tableName.equals("IVASSOP")) {
            m.addGap(2);
            m.addRow("Inmuebles:", realEstate);
            m.addGap(2);
            m.addRow("Prorrata:", deductiblePct, "% de IVA deducible");
        }
        return m;
    }

    /**
     * e-factura
     */
    private FormPanel buildFacturaePanel() {
        FormPanel m = new FormPanel();
        m.setBorder(new PanelBorder());
        m.addRow("Inmuebles:", realEstate);
        m.addRow("Régimen modelo 369:", regime369);
        m.addRow("", almacen369);
        m.addGap(4);
        m.addRow("Tipo de impuesto:", taxTypes, taxTypeDesc);
        m.append("(Facturae)");
        m.addRow("Motivo de exención:", exemptionReason);
        return m;
    }

    private TabbedPane wrapInTabs(JComponent component) {
        TabbedPane tabs = new TabbedPane();
        tabs.addTab("Datos", component);
        tabs.addTab("Facturae - texto legal", legalText);
        tabs.addTab("SII / VERI*FACTU - descrip. operación", siiDescription);
        return tabs;
    }

    /**
     * Tabla de tipos especiales
     */
    private FormPanel buildRatesPanel() {
        // Reads the fields that bindFields created, so it cannot run before initialize.
        FormPanel m = new FormPanel();
        m.setBorder(new PanelBorder("Tipos IVA especiales"));
        for (int i = 1; i <= 5; i++) {
            m.addRow(i + ":", ivaRates[i], "%");
        }
        return m;
    }

    private FormPanel buildFlagsPanel() {
        // no sujeto y demás
        FormPanel m = new FormPanel();
        m.setBorder(new PanelBorder());
        m.addRow(nonSubject);
        m.append("    ");
        if (owner.tableName.equals("IVASREP")) {
            m.addRow(reverseCharge);
            m.addRow(usedGoods);
        } else {    // IVASSOP
            m.addRow(dua);
        }
        m.addRow(services);
        if (owner.tableName.equals("IVASSOP")) {
            m.addRow(agriRegime);
            m.addRow(autoInvoice);
        } else {    // IVASREP
            assert owner.tableName.equals("IVASREP");
            // The other-SIF flag appears when VERI*FACTU or TicketBAI is configured, and the tag
            // names VERI*FACTU if both are set. The outer condition makes the final else
            // unreachable.
            VatConfig config = owner.context.getIvaParams();

            // recargo de equivalencia y facturas emitidas por terceros
            if (config.isTicketBai()) {
                m.addRow(equivalenceSurcharge);
            }
            m.addRow(thirdParty);
            // otro SIF independiente
            if (config.isVeriFactu() || config.isTicketBai()) {
                m.addRow(otherSif);
                if (config.isVeriFactu()) {
                    m.append("(VERI*FACTU)");
                } else if (config.isTicketBai()) {
                    m.append("(TicketBAI)");
                } else {
                    throw new AssertionError();
                }
            }
        }
        return m;
    }

// --------------------------------------------------------------------------------------------------------- //
    @Override
    public void save() throws EOFException, FileNotFoundException, InterruptedIOException, SocketException, SQLException {
        // New records save directly. For existing ones, a change in EXENTO, TIPOFAC, TIPOREG or
        // TIPOPER triggers the records lookup, and the user must confirm if records exist.
        // Answering "No" returns without saving.
        if (!isNewRecord()) {
            DataRow rowNew = getRow();
            DataRow rowOld = getOriginalRow();
            if (!lib.util.ObjectUtil.equal(rowNew.getValue("EXENTO"), rowOld.getValue("EXENTO"))
                    || !lib.util.ObjectUtil.equal(rowNew.getValue("TIPOFAC"), rowOld.getValue("TIPOFAC"))
                    || !lib.util.ObjectUtil.equal(rowNew.getValue("TIPOREG"), rowOld.getValue("TIPOREG"))
                    || !lib.util.ObjectUtil.equal(rowNew.getValue("TIPOPER"), rowOld.getValue("TIPOPER"))) {
                // serie del registro
                if (hasSeriesRecords() && !Dialogs.confirm(getFrame(),
                        owner.title,
                        "Existen registros de IVA con la serie " + rowNew.getValue("CODIGO")
                        + ".\n\n¿Seguro que quiere modificar el tipo de la serie?",
                        "Sí", "No", Dialogs.QUESTION)) {
                    return;
                }
            }
        }
        super.save();
    }

    /**
     * Comprueba si hay registros de IVA con la serie del registro en cuestión.
     */
    private boolean hasSeriesRecords() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, SocketException {
        // A one-element array lets the lambda store the result, since captured locals must be
        // effectively final.
        boolean[] found = {false};
        this.runTask(() -> {
            // Uses the same table derivation as VatSendDialog, so "IVASSOP" queries "IVASOP". Only
            // the first matching row matters, which is why the fetch size is 1 and the result is
            // rs.next().
            String sql = "SELECT SERIE FROM IVA" + owner.tableName.substring(4) + " ORDER BY SERIE INDEX SERIE=?";
            try (PreparedStatement prst = getConnection().prepareStatement(sql)) {
                prst.setObject(1, serie.getObject());
                prst.setFetchSize(1);
                ResultSet rs = prst.executeQuery();
                found[0] = rs.next();
            } catch (SQLException ex) {
                throw rethrow(ex);
            }
        });
        return found[0];
    }

    @Override
    public void openSend() {
        // Only a saved, unmodified row is sent, so the dialog works on the series as stored. One
        // dialog per owner is created on first use and then reused, with its series and
        // description refreshed on each open.
        if (!isNewRecord() && !isModified()) {
            if (owner.sendDialog == null) {
                owner.sendDialog = new VatSendDialog(owner);
            }
            owner.sendDialog.serie.setObject(serie.getObject());
            owner.sendDialog.description.setObject(name.getObject());
            owner.sendDialog.open();
        }
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Same unchecked rethrow as in VatSendDialog, used by the validator and query lambdas that
        // cannot declare SQLException.
        throw (T) thrown;
    }

}  // VatSeriesEditor
