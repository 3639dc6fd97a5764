/*
 * Builds the parameter window of the deviation report. The constructor creates the supplier, date
 * and deviation-type inputs. saveParams then binds each input to a key of the frame's parameter
 * row and attaches code-to-name lookups for series and supplier. buildLayout arranges the inputs
 * in labelled rows. saveParams reads the fields, so every field must exist before it runs.
 */
package app.sales;

/**
 * Formulario de parámetros del informe de desfase de unidades en recepción
 * de pedidos.
 */
class DeviationParamsForm extends ReportFrame {

    private TextField serieCode = new TextField(2);
    private TextField serieName = new TextField(30);
    private TextField supplierCode;
    private TextField supplierName;
    private TextField orderDateFrom;
    private TextField orderDateTo;
    private ComboBox deviationType;
    final DeviationReport owner12;
    
    /**
     * Crea un nuevo editor de los parámetros del informe de desfase en recepción
     * de pedidos.
     */
    DeviationParamsForm(DeviationReport owner) {
        super(owner);
        this.owner12 = owner;
        // Reads owner.filter, so the owner must set filter before creating this form, as
        // DeviationReport does.
        supplierCode = new LookupField(owner12.filter.getLevelLimit());
        supplierName = new TextField(40);
        orderDateFrom = new DateField();
        orderDateTo = new DateField();
        deviationType = new ComboBox(false);
        deviationType.addOption("Faltas", "F");
        deviationType.addOption("Sobras", "S");
        // This option carries null, so choosing it leaves DESFASE null in the parameter row.
        deviationType.addOption("Todos", null);
        saveParams();
        buildLayout();
    }

    private void buildLayout() {
        FormPanel layout = new FormPanel();
        layout.addRow("Serie:", serieCode, serieName);
        layout.addRow("Proveedor:", supplierCode, supplierName);
        layout.addRow("Fecha de pedido inicio:", orderDateFrom);
        // Appended to the start-date row, so both dates share one line.
        layout.append("  Fin:");
        layout.append(orderDateTo);
        layout.addRow("Desfase:", deviationType);
        getContentPane().add(layout);
    }

    private void saveParams() {
        DataRow params = getParams();
        params.bind("SERIE", serieCode);
        params.bind("PROVEEDOR", supplierCode);
        params.bind("P.NOMBRE", supplierName);
        params.bind("FECHAINI", orderDateFrom);
        params.bind("FECHAFIN", orderDateTo);
        params.bind("DESFASE", deviationType);
        addLookup(serieCode, serieName, "COMPEDSER", "Serie");
        Dictionaries.bind(this, supplierCode, supplierName, "PROVEEDORES", "Proveedor");
    }
    
}
