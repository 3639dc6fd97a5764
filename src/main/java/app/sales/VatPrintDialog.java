package app.sales;

/**
 * Ventana de opciones de impresión de IVA repercutido.
 */
class VatPrintDialog extends DataDialog 
{
    final VatReportPrinter report;
  
    LookupField copiesField;
    LookupField formatField;
    private TextField formatName;
      
    
      
    /** 
     * Componentes para visualizar las opciones de impresión de facturas
     */
    VatPrintDialog(VatReportPrinter owner, AppContext2 ctx)
    {
        super (ctx, "Impresión de IVA repercutido");
        copiesField =  new LookupField(2);
        formatField = new LookupField(2);
        formatName = new TextField(40);
        this.report = owner;
        
        // The destination is set before initComponents, which binds the printer through the
        // destination accessor.
        owner.setDestination ("Impresora");
        initComponents();
        applyDependencies();
    }


    /** 
     * Captura visual y estado inicial
     */
    private void initComponents()
    {
        DataRow ses = getSessionState();
        // Both fields are registered in the session state under NUMCOPIAS and FORMATO.
        ses.bind("NUMCOPIAS", copiesField);
        ses.bind("FORMATO", formatField);
	
        DataRow r = new DataRow();
        r.bind("CODIGO", formatField);
        r.bind("NOMBRE", formatName);
        r.bind("IMPRESORA", report.createDestinationAccessor());

        // The lookup on FORIVAREP fills the code, name and printer through the fields bound in r.
        showQuestion ("CODIGO", r, "FORIVAREP", "Formato");
  
        // The defaults of 1 are applied after the bindings are made.
        setDefaultValue(formatField, 1);
        setDefaultValue(copiesField, 1);
    }



    /** 
     * Ubicación de los componentes en el cuadro de diálogo
     */
    private void applyDependencies()
    {
        FormPanel fp = new FormPanel();
        fp.setBorder (new PanelBorder());
  
        fp.addRow("Nº copias:", copiesField);
        fp.addRow("Formato:", formatField, formatName);
        fp.addRow("Destino:", report.getDestinationOptions());
        
        // Assemble window:
        getContentPane().add(fp);
    }
    
    

}
