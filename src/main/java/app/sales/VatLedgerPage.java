/*
 * Prints a VAT ledger page by page from one query result. The constructor reads the date range,
 * company and type, then builds a column template once. Each `getPage` call copies that template,
 * writes the headers, and prints detail rows for as long as they fit. It then either ends with a
 * "Total" line and the rate summary lines, or with a carried "Suma y sigue" subtotal. The running
 * totals and the query cursor live in fields and are never reset, so pages must be asked for in
 * order, one instance per print run. A later page with `ix > 1` reopens with "Suma anterior".
 */
package app.sales;

import bd4.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.sql.Connection;
import java.util.ArrayList;

import lib.util.XDate;

/**
 * Sección que presenta el Libro de IVA.
 */
class VatLedgerPage extends ReportSection2
{
    final VatReportDialog2 owner;
    
    private SQLQuery query;
    private TableBuilder table;
    
    private XDate startDate;
    private XDate endDate;
    private String ivaType;
    private String company;
    
    // Definición de las columnas:
    private ArrayList columns;
    
    private boolean deductible;
    

    /**
     * These totals add up across every page printed so far; `addSummaryRow` shows them, so each
     * page's carried sum includes all earlier pages.
     */
    private BigDecimal ivaBaseTotal       = Amounts.ZERO;
    private BigDecimal surchargeBaseTotal   = Amounts.ZERO;
    private BigDecimal ivaAmountTotal      = Amounts.ZERO;
    private BigDecimal surchargeAmountTotal  = Amounts.ZERO;
    private BigDecimal total               = Amounts.ZERO;


    /** 
     * Crea la sección que presentará el Libro de IVA.
     */
    VatLedgerPage(VatReportDialog2 owner, Rectangle area, 
                    Connection con, DataRow params)
    {
        super(area);
        this.owner = owner;
        
        startDate = params.getDate("FECHAINI");
        endDate = params.getDate("FECHAFIN");
        
        company = owner.getCompany(params);
        ivaType = VatReportDialog2.readType(owner, params);
	
        // Only `IVASOP` without `isRequiv` counts as deductible; `getPage` uses this to title the
        // `RECARGO` group as non-deductible VAT instead of equivalence surcharge.
        deductible = ivaType.equals("IVASOP") 
                    && !owner.company.getIvaParams().isRequiv(); 
        
        // `buildTable` reads `ivaType`, so the type must be set first. The query is built last and
        // is read one row at a time by `getPage`.
        buildTable();
        query = VatReportDialog2.buildQuery(owner, con, params, true);
    }
    

    // ---------------------------------------------------- //
    // Estructura de las páginas                            //
    // ---------------------------------------------------- //

    /** 
     * Crea la tabla que presentará la información de cada página.
     */
    private void buildTable()
    {
        // En IVA soportado se añade FECHADOC y NOMBRE usa otro estilo
        boolean compensacion = ivaType.equals("IVASOP");
        // Establecer formatos:
        DateFormatter       df = new DateFormatter(false);
        // `baseFmt` is used by the summary base and amount columns, `importeFmt` by the bases and
        // the total, `cuotaFmt` by the VAT and surcharge amounts, and `porFmt` by the percentages.
        DecimalFormatter   baseFmt = new DecimalFormatter(12,2);
        DecimalFormatter   importeFmt = new DecimalFormatter(9,2);
        DecimalFormatter   cuotaFmt = new DecimalFormatter(8,2);
        DecimalFormatter    porFmt = new DecimalFormatter(2,-1);
        
        table = new TableBuilder(getArea(), FontStyle.TABLE);
        TableBuilder t = table;

        // Encabezados de columna:
        t.addColumn("NUMERO", new IntColumnFormat(6)); t.addGap();
        t.addColumn("FECHA", df); t.addGap();
        // FECHAOPE is closed either here (before FECHADOC) or by the addGap below. This way the
        // last date column is always closed exactly once.
        t.addColumn("FECHAOPE", "Operación", df);
        
        // Only for `IVASOP` is there a document-date column; its leading gap separates it from
        // `FECHAOPE`.
        if( compensacion ) {
            t.addGap();
               t.addColumn("FECHADOC", df);
        }
        t.addGap();
        
        // With `IVASOP` the name column switches to the compact style.
        t.addColumn("NOMBRE", compensacion ? FontStyle.COMPACT : FontStyle.TABLE, -1); t.addGap();
        t.addColumn("DNICIF",   FontStyle.TAX_ID, new TextFormat(20)); t.addGap();
        t.addColumn("CODIGO",   new TextFormat("WW.123456")); t.addGap();
        t.addColumn("IVABIM", importeFmt); t.addGap();
        t.addColumn("IVAPOR", porFmt); t.addGap();
        t.addColumn("IVAIMP", cuotaFmt); t.addGap();
        t.addColumn("RECBIM", importeFmt); t.addGap();
        t.addColumn("RECPOR", porFmt); t.addGap();
        t.addColumn("RECIMP", cuotaFmt); t.addGap();
        t.addColumn("TOTAL",  importeFmt);
        
        // The list is taken before `endGroup`, so it holds the detail-row column names. It is
        // later passed to `fillQueryParams` to fill each row from the query.
        columns = t.getColumns();
        t.endGroup();
 
        // DOCUMENTO sustituye a DNICIF en la lista de columnas:
        t.moveTo (t.getColumnBounds("CODIGO").x);
        t.addColumn("DOCUMENTO");
        t.endGroup();
        columns.remove("DNICIF");
        columns.add("DOCUMENTO");

        // Each `endGroup` closes a one-column line, one for free text and one for right-aligned
        // titles.
        t.addColumn("TEXTO",  FontStyle.TEXT, -1); t.endGroup();
        t.addColumn("TITULO", FontStyle.TITLE, -1, Alignment.RIGHT); 
        t.endGroup();


        // Encabezado de tabla:

        Rectangle rect = t.getColumnBounds("TOTAL");
        // These header cells span the detail columns beneath them: `IVA` covers `IVABIM` to
        // `IVAIMP`, and `RECARGO` covers `RECBIM` to `RECIMP`.
        t.addColumn("TTOTAL", rect.x, rect.width, Alignment.CENTER);

        rect = t.getColumnBounds("IVABIM", "IVAIMP");
        t.addColumn("IVA", rect.x, rect.width, Alignment.CENTER);

        rect = t.getColumnBounds("RECBIM", "RECIMP");
        t.addColumn("RECARGO", rect.x, rect.width, Alignment.CENTER);

        // `SUMA` runs from x 0 to where `IVABIM` starts and is right-aligned, so labels such as
        // "Total:" end just before the amounts.
        t.addColumn("SUMA",   0, t.getColumnBounds("IVABIM").x, Alignment.RIGHT);
        t.addColumn("IVANUL", -1, Alignment.RIGHT);
        

        // Resumen:

        t.endGroup();
        t.moveTo (-1);

        // One summary line reads as base, "al", rate, surcharge text and amount; `getPage` merges
        // these cells into one.
        t.addColumn ("RESUMEN_BIM", baseFmt);     t.addGap();
        t.addColumn ("RESUMEN_AL", new TextFormat("al")); t.addGap();
        t.addColumn ("RESUMEN_POR", porFmt);      t.addGap();
        t.addColumn ("RESUMEN_NOM", new TextFormat(" % de recargo de equivalencia ")); 
                                                        t.addGap();
        t.addColumn ("RESUMEN_IMP", baseFmt);

        t.moveTo (-1);
        t.endGroup();
    }


    /**
     * Obtiene el valor del campo indicado.
     */
    private BigDecimal getAmount (String key)
    {
        // A null field becomes zero, so the running totals never add a null.
        BigDecimal d = query.getBigDecimal(key);
        return (d == null) ? Amounts.ZERO : d;
    }
    
    
    /** 
     * Establece el contenido de la fila de resumen.
     */
    private void addSummaryRow( TableBuilder tbl, String label )
    {
        // The label gets a colon and two spaces, for example "Suma anterior:  ". Then `sumColumns`
        // is applied over `IVABIM` through `TOTAL`.
        tbl.setValue ("SUMA",    label + ":  ");
    
        tbl.setValue ("IVABIM",  ivaBaseTotal);
        tbl.setValue ("IVAIMP",  ivaAmountTotal);
        tbl.setValue ("RECBIM",  surchargeBaseTotal);
        tbl.setValue ("RECIMP",  surchargeAmountTotal);
        tbl.setValue ("TOTAL",   total);

        tbl.sumColumns ("IVABIM", "TOTAL");
    }

    
    @Override
    public ReportPage getPage(int ix)
    {
        // When the query is exhausted, returning null ends the page sequence.
        if (!query.hasNext()) return null;
	
        // Crear nueva página
        ReportPage sec = newPage();
        
        // Copiar estructura de tabla
        TableBuilder tbl = new TableBuilder(table);
        // remainingLines is the number of free rows still left. It shrinks as lines are written, so
        // comparing it with rcount shows whether anything was printed.
        int rcount = tbl.remainingLines();
        sec.add(tbl);

        
        // Información de cabecera:
        tbl.setHeader ("TEXTO", "Desde  " + startDate.getDMY() + "  ");
        tbl.setHeader ("TEXTO", "Hasta  " + endDate.getDMY() + "  " + company);

        tbl.underline("NUMERO", "TOTAL");
        
        // Establecer cabeceras:
        tbl.setValue ("IVA", "IVA");
        // The second column group is titled by the deductible case worked out in the constructor.
        if( deductible )
            tbl.setValue ("RECARGO", "IVA no deducible");
        else 
            tbl.setValue ("RECARGO", "Recargo de equivalencia");
            
        tbl.mergeCells("IVA","IVA");
        tbl.mergeCells("RECARGO","RECARGO");
        
        tbl.setHeader ("NUMERO",    "\nNº");
        tbl.setHeader ("CODIGO",    "\nArchivo");
        tbl.setHeader ("FECHAOPE",  "\nOperación");
	
        // Only `IVAREP` and `IVASOP` are expected; `IVASOP` also heads the `FECHADOC` column,
        // which exists only for that type.
        if( ivaType.equals("IVAREP")) {
              tbl.setHeader ("FECHA", "\nFecha");
        }
        else {
            assert (ivaType.equals("IVASOP"));
            tbl.setHeader ("FECHA",  "\nRegistro");
            tbl.setHeader ("FECHADOC",  "\nFactura");
        }

        tbl.setHeader ("NOMBRE",    "\nSujeto pasivo");
        tbl.setHeader ("DNICIF",    "\nNIF");
        tbl.setHeader ("IVABIM",    "\nB.imponible");
        tbl.setHeader ("IVAPOR",    "\n%");
        tbl.setHeader ("IVAIMP",    "\nImporte");
        tbl.setHeader ("RECBIM",    "\nB.imponible");
        tbl.setHeader ("RECPOR",    "\n%");
        tbl.setHeader ("RECIMP",    "\nImporte");
        tbl.setHeader ("TTOTAL",    "Total\nfactura");
        tbl.underline("NUMERO", "TOTAL");


        // Continuación (si ix > 1)
        if( ix > 1 ) {
            // Repeats the totals carried from earlier pages before any new row.
            addSummaryRow(tbl, "Suma anterior");
            tbl.newLine();
        }

        // Imprimir los datos
        while( query.hasNext() 
            && tbl.remainingLines() >= query.getInt("RESTO") + 2
            && !(query.get("NOMBRE") != null && query.get("NUMERO") == null)){ // hasta las filas de resumen
            
            // Rows with `RECC` equal to "P" are printed but not added to the totals; a null `RECC`
            // is counted, because the comparison is made on the literal.
            if( !"P".equals(query.getString("RECC"))) {
                ivaBaseTotal = ivaBaseTotal.add ( getAmount("IVABIM"));
                ivaAmountTotal = ivaAmountTotal.add( getAmount("IVAIMP"));
                surchargeBaseTotal = surchargeBaseTotal.add( getAmount("RECBIM") );
                surchargeAmountTotal = surchargeAmountTotal.add( getAmount("RECIMP"));
                total = total.add( getAmount("TOTAL") );
            }
            // `DNICIF` is filled here because it was removed from `columns`.
            tbl.setValue("DNICIF", InvoiceFormatter.format(query));

            if( query.getBoolean("IVANUL")) 
                tbl.setValue("IVANUL", "Registro anulado");

            ReportJob.fillQueryParams(query, columns, tbl);
            
            // The cursor moves only after a row is written, so a row that does not fit is left for
            // the next page.
            query.next();
        }
        
        // ----------------------------------------------------------------  //
        // Imprimir resumen - Sólo si el dato cabe en la página              //
        // ----------------------------------------------------------------  //
        
        if( query.hasNext() ) {
 
            // The loop stops when the query ends, when the next row needs more room than is left,
            // or at the first row with `NOMBRE` set and `NUMERO` null. For example, with `RESTO` 3
            // a row needs 5 free lines, while the Total block needs more than 7. If the rows ran
            // out, nothing more is printed and no Total line appears.
            if( tbl.remainingLines() > query.getInt("RESTO") + 4 ) {
            
                tbl.newLine();
                
                // The rule is drawn only if at least one row was written on this page.
                if( tbl.remainingLines() < rcount )
                    tbl.underline("NUMERO", "TOTAL");

                tbl.newLine();
                addSummaryRow(tbl, "Total");
                tbl.newLine();
            
                // Prints every remaining query row as a summary line without checking the free
                // lines left.
                while( query.hasNext()) {
                    tbl.setValue("RESUMEN_BIM", query.get("IVABIM"));
                    tbl.setValue("RESUMEN_AL", "al");
                    tbl.setValue("RESUMEN_POR", query.get("IVAPOR"));
                    tbl.setValue("RESUMEN_NOM", query.get("NOMBRE"));
                    tbl.setValue("RESUMEN_IMP", query.get("IVAIMP"));
                    
                    tbl.mergeCells("RESUMEN_BIM", "RESUMEN_IMP");
                    tbl.newLine();
                    query.next();
                }
            }
            // Arrastrar
            else if( tbl.remainingLines() >= 2 ) {
               tbl.newLine();
                addSummaryRow(tbl, "Suma y sigue");
            }
        }
        
        // Si no se ha ocupado ninguna fila, la página no contiene nada
        return (tbl.remainingLines() < rcount) ? sec : null;
    }
}
