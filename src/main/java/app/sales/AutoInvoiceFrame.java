/*
 * Collects the filters and options for automatic sales invoicing, then either runs the invoicing
 * task or prints a preview report. Each input is bound by key into the dialog's parameter row, and
 * that row feeds the preview report. AutoInvoiceTask reads the package-private fields directly
 * through context.panel. Series and department codes each go through two chained lookups, from
 * code to VAT series and from VAT series to invoice type. Validators reject a selection whose
 * invoice type is not 'N' or 'T'. The constructor must create every field before setupFields and
 * buildForm use them.
 */
package app.sales;

import java.sql.SQLException;

import lib.util.ValueHolder; import lib.util.ValueSource;
import lib.util.XDate;
import lib.util.XTime;

class AutoInvoiceFrame extends BaseDialog {

    /**
     * The owning billing dialog; its session supplies the lookup widths for client and sales rep
     * and the VAT configuration used for defaults.
     */
    final AutoBillingDialog context;
    TextField client;
    private TextField clientDescription;
    TextField clientType;
    private TextField clientTypeDescription;
    TextField route;
    private TextField routeDescription;
    TextField salesRep;
    private TextField salesRepDescription;
    TextField series;
    private TextField seriesName;
    /**
     * Hidden holders that are not shown in the form: the VAT series found from the sales series,
     * and the invoice type found from that VAT series. The department pair below works the same
     * way.
     */
    private ValueSource seriesVatSerie;
    private ValueSource seriesInvoiceType;
    TextField department;
    private TextField departmentName;
    private ValueSource departmentVatSerie;
    private ValueSource departmentInvoiceType;
    ComboBox signed;
    TextField endDate;
    TextField invoiceDate;
    TextField invoiceTime;
    TextField accounting;
    private TextField accountingDescription;
    CheckBox deliveryNotes;
    CheckBox jobs;
    CheckBox registerEntries;
    CheckBox registerPayments;

    AutoInvoiceFrame (AutoBillingDialog dialog) {
        super(dialog);
        context = dialog;

        // Client and sales rep code widths come from the session's level limit, not from a fixed
        // size.
        client = new LookupField(context.session.getLevelLimit());
        clientDescription = new TextField(40);
        clientType = new LookupField (3);
        clientTypeDescription = new TextField(30);
        route = new LookupField(2);
        routeDescription = new TextField(30);
        salesRep = new LookupField(context.session.getLevelLimit());
        salesRepDescription = new TextField(40);
        series = new TextField(2);
        seriesName = new TextField(30);
        seriesVatSerie = new ValueHolder();
        seriesInvoiceType = new ValueHolder();
        department = new TextField(2);
        departmentName = new TextField(30);
        departmentVatSerie = new ValueHolder();
        departmentInvoiceType = new ValueHolder();
        signed = new ComboBox (false);
        endDate = new DateField();
        invoiceDate = new DateField();
        invoiceTime = new TimeField();
        accounting = new TextField (4);
        accountingDescription = new TextField(30);
        deliveryNotes = new CheckBox ("Facturar albaranes");
        jobs = new CheckBox ("Facturar trabajos");
        registerEntries = new CheckBox ("Registrar asientos");
        registerPayments = new CheckBox ("Registrar cobros");

        // The combo maps the displayed labels to Boolean values, and those values are what the
        // FIRMADOS parameter and the task receive.
        signed.addOption("Sí" ,true);
        signed.addOption("No", false);

        // setupFields binds and validates the fields and buildForm lays them out, so both need
        // every field above to exist already.
        setupFields();
        buildForm();

        // El tipo de cliente sólo se puede indicar cuando no hay un cliente
        // concreto.
        client.setHandlesEnter (false);
        // The validator never rejects. It only enables clientType when no client is chosen, and
        // moves focus on when its argument is true, which takes the place of the Enter handling
        // turned off above.
        client.setValidator(eventMode-> {
            clientType.setEnabled (client.getObject() == null);
            if (eventMode) client.transferFocus();
            return true;
        });

    } // AutoInvoiceFrame


    private void setupFields () {
        // These keys are the names under which printReport receives the values, so renaming one
        // changes what the preview report gets.
        DataRow parameters = getParams();
        parameters.bind("CLIENTE", client);
        parameters.bind("TIPO", clientType);
        parameters.bind("FECHAFIN", endDate);
        parameters.bind("FIRMADOS", signed);
        parameters.bind("REPRESENTANTE", salesRep);
        parameters.bind("ALBARANES", deliveryNotes);
        parameters.bind("SERIE", series);
        parameters.bind("RUTA", route);
        parameters.bind("TRABAJOS", jobs);
        parameters.bind("DEPARTAMENTO", department);
        parameters.bind("FACFECHA", invoiceDate);
        parameters.bind("HORA", invoiceTime);
        parameters.bind("IMPUTACION", accounting);
        parameters.bind("REGASIENTO", registerEntries);
        parameters.bind("REGCOBROS", registerPayments);

        Dictionaries.bind(this, client, clientDescription, "CLIENTES", "Cliente");
        Dictionaries.bind(this, salesRep, salesRepDescription, "REPRESENTANTES", "Representantes");
        addLookup(clientType, clientTypeDescription, "CLIENTEST", "Tipo de cliente");
        addLookup(route, routeDescription, "CLIRUTAS", "Ruta");

        // First step of the chain: the series code is looked up in VENSERIES, which fills its name
        // and puts its VAT series into seriesVatSerie.
        DataRow seriesDetail = new DataRow();
        seriesDetail.bind("CODIGO", series);
        seriesDetail.bind("NOMBRE", seriesName);
        seriesDetail.bind("IVASERIE", seriesVatSerie);
        addLookup("CODIGO", seriesDetail, "VENSERIES", "Serie de albarán");
        // Second step, keyed by that VAT series: TIPOFAC is read from IVASREP into
        // seriesInvoiceType, which the validator on series then checks.
        DataRow vatSerieDetail = new DataRow();
        vatSerieDetail.bind("CODIGO", seriesVatSerie);
        vatSerieDetail.bind("TIPOFAC", seriesInvoiceType);
        addLookup("CODIGO", vatSerieDetail, "IVASREP");

        // The same two-step chain for the department, ending in departmentInvoiceType.
        DataRow deptDetail = new DataRow();
        deptDetail.bind("CODIGO", department);
        deptDetail.bind("NOMBRE", departmentName);
        deptDetail.bind("IVASERIE", departmentVatSerie);
        addLookup("CODIGO", deptDetail, "DEPARTAMENTOS", "Departamento");
        DataRow deptVatDetail = new DataRow();
        deptVatDetail.bind("CODIGO", departmentVatSerie);
        deptVatDetail.bind("TIPOFAC", departmentInvoiceType);
        addLookup("CODIGO", deptVatDetail, "IVASREP");
        // The accounting lookup exists only in debug mode, which is also the only mode in which
        // the form shows the field.
        if (AccountingParams.isDebugMode()) {
            addLookup(accounting, accountingDescription, "IMPUTACIONES", "Imputación");
        }

        setDefault(deliveryNotes, Boolean.TRUE);
        setDefault(invoiceDate, XDate.CURRENT);
        setDefault(invoiceTime, XTime.CURRENT);

        // The register-entries and register-payments defaults follow the session's VAT
        // configuration.
        VatConfig ivaParams = context.session.getIvaParams();
        setDefault(registerEntries, ivaParams.isRegGasIr());
        setDefault(registerPayments, ivaParams.isRegCob());

        // Comprueba que la serie de IVA de la serie de ventas sea de tipo 'normal' o 'ticket'
        addValidator(series, () -> {
            try {
                // The check passes when the series is empty or its type is unknown. Type 'N' or
                // 'T' passes; any other value, such as 'R', raises the error.
                Object seriesId = series.getObject();
                Object vatSerieType = seriesInvoiceType.getObject();
                if ((seriesId != null) && (vatSerieType != null) && ! vatSerieType.equals("N") && ! vatSerieType.equals("T")) {
                    throw new SQLException("La serie de IVA de la serie de ventas debe ser de tipo 'normal' o 'ticket'.");
                }
            } catch (Throwable e) {
                // sneakyThrow lets the checked SQLException leave a lambda that cannot declare it.
                // The throw form tells the compiler that this branch ends here.
                throw sneakyThrow(e);
            }
        });

        // Comprueba que la serie de IVA del departamento sea de tipo 'normal' o 'ticket'
        addValidator(department, () -> {
            try {
                Object deptId = department.getObject();
                Object vatSerieType = departmentInvoiceType.getObject();
                if ((deptId != null) && (vatSerieType != null) && ! vatSerieType.equals("N") && ! vatSerieType.equals("T")) {
                    throw new SQLException("La serie de IVA del departamento debe ser de tipo 'normal' o 'ticket'.");
                }
            } catch (Throwable e) {
                throw sneakyThrow(e);
            }
        });

    } // setupFields


    // Compone el formulario
    private void buildForm () {
        // Client filters, delivery-note options, job options and invoice date and time form
        // separate groups, divided by 8-unit gaps.
        FormPanel form = new FormPanel(FormPanel.COMPACT);
        form.addRow("Cliente:", client, clientDescription);
        form.addRow("Tipo de cliente:", clientType, clientTypeDescription);
        form.addRow("Hasta fecha:", endDate);
        form.append("  Firmados:", signed);
        form.addRow("Representante:", salesRep, salesRepDescription);
        form.addGap(8);
        form.addRow("", deliveryNotes);
        form.addRow("Serie de albarán:", series, seriesName);
        form.addRow("Ruta de albarán:", route, routeDescription);
        form.addGap(8);
        form.addRow("", jobs);
        form.addRow("Departamento:", department, departmentName);
        form.addGap(8);
        form.addRow("Fecha de facturación:", invoiceDate);
        form.append(" Hora:", invoiceTime);
        // Outside debug mode the accounting and register-entries controls stay hidden, and the
        // task sends null for register entries.
        if (AccountingParams.isDebugMode()) {
            form.addRow("Imputación:", accounting, accountingDescription);
            form.addRow("", registerEntries);
        }
        form.addRow("", registerPayments);

        getContentPane().add(form);
    } // buildForm


    @Override
    public void accept () {
        String autoInvoiceOption = "Facturar";
        String autoInvoicePrintOption = "Informe previo";

        // Offers three choices. Cancel matches neither branch below, so it does nothing.
        String option = Dialogs.choose(this, "Ventas - Facturación automática",
            "Este proceso realiza la facturación automática de todos los"
                + " albaranes y trabajos que cumplan las condiciones"
                + " indicadas.\n\n"
                + "Es aconsejable realizar un informe previo para asegurarse"
                + " de que la selección es correcta.\n\n"
                + "Para que sea posible deshacer este proceso será necesario"
                + " realizar antes una copia de seguridad, porque si no, se"
                + " tendrán que borrar manualmente las facturas generadas.",
            new String[] {autoInvoiceOption, autoInvoicePrintOption, "Cancelar"}, Dialogs.WARNING);
        if (autoInvoiceOption.equals(option)) {
            // The dialog closes before the task is created. If the task's database call fails, the
            // task reopens the panel.
            closeDialog();
            new AutoInvoiceTask(context);
        } else if (autoInvoicePrintOption.equals(option)) {
            // The preview report receives the same parameter row that the fields are bound to.
            getContext().printReport("VenFacturasAuto", getParams());
        }
    } // execute


    // Relanza la excepción sin necesidad de declararla
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow (Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so any Throwable leaves unchanged; no value is
        // ever returned.
        throw (T) thrown;
    }

} // AutoInvoiceFrame
