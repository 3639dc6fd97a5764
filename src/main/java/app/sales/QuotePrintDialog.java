package app.sales;

/**
 * The options of a quote's print (QuoteCardsJob) or a purchase order's (PurchaseOrderCardsJob): the
 * copies besides the original, the format (FORPRESUP or FORCOMPED, with its printer) and whether the
 * document is printed with its prices.
 */
class QuotePrintDialog extends ReportWindow {

    private TextField copiesField = new LookupField(2);
    private TextField formatField = new LookupField(2);
    private TextField nameField = new TextField(40);
    private CheckBox valuedCheckBox;

    QuotePrintDialog(QuoteCardsJob job, String formats, String valued) {
        super(job);
        valuedCheckBox = new CheckBox(valued);
        setTitle(job.getTitle() + " - Imprimir");
        job.setDestination("Impresora");
        DataRow record = getSessionState();
        record.addColumn("ANYO");
        record.addColumn("SERIE");
        record.addColumn("NUMERO");
        record.bind("NUMCOPIAS", copiesField);
        record.bind("FORMATO", formatField);
        record.bind("VALORAR", valuedCheckBox);
        DataRow format = new DataRow();
        format.bind("CODIGO", formatField);
        format.bind("NOMBRE", nameField);
        format.bind("IMPRESORA", job.createDestinationAccessor());
        showQuestion("CODIGO", format, formats, "Formato");
        setDefaultValue(copiesField, Integer.valueOf(0));
        setDefaultValue(valuedCheckBox, Boolean.TRUE);
        for (String key : new String[] { "ANYO", "SERIE", "NUMERO" }) registerField(key);
        registerObject((lib.util.ValueSource) copiesField);
        registerObject((lib.util.ValueSource) formatField);

        FormPanel panel = new FormPanel();
        panel.setBorder(new PanelBorder());
        panel.addRow("N\u00ba copias:", copiesField);
        panel.addRow("Formato:", formatField, nameField);
        panel.addRow("", valuedCheckBox);
        panel.addRow("Destino:", job.getDestinationOptions());
        getContentPane().add(panel);
    }

    /** Takes the quote's key and format, then opens the dialog. */
    void applyRecord(DataRow record) {
        for (String key : new String[] { "ANYO", "SERIE", "NUMERO", "FORMATO" }) getSessionState().set(key, record.getValue(key));
        super.open();
    }
}
