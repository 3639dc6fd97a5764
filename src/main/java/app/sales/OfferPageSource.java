/*
 * Lays out a purchase offer as printable pages. The constructor loads the print format, the offer
 * header and the offer lines, then counts the pages. It flattens everything into rows, a list that
 * mixes line records, total records marked by TITULO, wrapped description text and null padding.
 * getPage is called with successive page numbers: each call advances the page and copy counters,
 * prints the header on the first page of a set, the page box and the body, and on the last page of
 * a set the footer, net total and header fields. Formats, the header record, the VAT switches and
 * the page markers are shared through the factory held in context.
 */
package app.sales;

import bd4.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;

import lib.util.TextUtil;
import lib.util.XArray;
import lib.util.XDate;
import lib.util.XMap;

/**
 * Página de informe de ofertas de compra. Cada página puede contener todo o
 * parte del contenido de la oferta.
 */
class OfferPageSource extends ReportSection2 {

    /**
     * Código del proveedor.
     */
    private Integer supplierCode;

    /**
     * Fecha de la oferta.
     */
    private XDate offerDate;
    
    /**
     * Símbolo de moneda.
     */
    private String currencySymbol;

    /**
     * Número de la oferta (año.número).
     */
    private String offerNumber;
    
    /**
     * Nombre fiscal del proveedor.
     */
    private String supplierFiscalName;
    
    /**
     * Nombre del proveedor.
     */
    private String supplierName;
    
    /**
     * Calle y número del proveedor.
     */
    private String supplierAddress;

    /**
     * Resto de la dirección del proveedor.
     */
    private String supplierAddress2;

    /**
     * Código postal del proveedor.
     */
    private String supplierPostalCode;

    /**
     * Población del proveedor.
     */
    private String supplierCity;

    /**
     * Provincia del proveedor.
     */
    private String supplierProvince;

    /**
     * País del proveedor.
     */
    private String supplierCountry;

    /**
     * Observaciones de cabecera.
     */
    private String observations;

    /**
     * Líneas de oferta, opcionalmente cabecera de sección, opcionalmente observaciones.
     */
    private XArray rows = new XArray();

    /**
     * Líneas de texto restantes.
     */
    private XArray textRows = new XArray();

    /**
     * Cuerpo de la página.
     */
    private TableBuilder section;

    /**
     * Suma de unidades de todas las líneas.
     */
    private BigDecimal totalUnits;

    /**
     * Importe de cada tipo de IVA.
     */
    private BigDecimal[] vatTotals = new BigDecimal[6];

    /**
     * Número de copias.
     */
    private int copies;

    /**
     * Número de copias ya iniciadas.
     */
    private int pageCount;

    /**
     * Índice de próxima línea a añadir.
     */
    private int rowIndex;

    /**
     * Indice de próxima nota a añadir.
     */
    private int textIndex;

    /**
     * Número de página dentro de la copia.
     */
    private int pageInSet;

    /**
     * Número total de páginas.
     */
    private int totalPages;

    /**
     * Indica si mostrar importes.
     */
    private boolean withAmounts;
    
    /**
     * Instancia contenedora.
     */
    final PurchaseOfferReportFactory context;
    
    /**
     * Crea una nueva instancia extrayendo información del origen.
     * @param context Generador del informe.
     * @param paper Área de impresión.
     * @param params Parámetros de la oferta de compra.
     * @throws SQLException si ocurre algún error al obtener la información del listado.
     */
    OfferPageSource(PurchaseOfferReportFactory context, Rectangle paper, XMap params) throws SQLException {
        super(paper);
        this.context = context;
        // The six VAT slots start at zero. accumulate indexes them by the line's TIPOIVA when
        // showFooter is set and otherwise puts everything in slot 0, and a TIPOIVA outside 0 to 5
        // throws ArrayIndexOutOfBoundsException.
        Arrays.fill(vatTotals, Amounts.ZERO);
        // The management parameters are created once and cached on the factory, so printVatDetail
        // and later instances reuse them.
        if (context.context == null) {
            context.context = new ManagementParams(context.getConnection());
        }
        // showTotals later decides whether the VAT column shows the rate alone or the rate plus
        // surcharge.
        context.showTotals = context.context.getGeneralParams().getIvaParams().isRequiv();
        Integer year = params.getInteger("ANYO");
        Integer order = params.getInteger("NUMERO");
        // Order matters here. withAmounts and totalUnits read the formats loaded here, and
        // loadLines needs both of them plus showFooter and the header record set by
        // loadOfferHeader.
        loadLayouts(paper, params.getInteger("FORMATO"));
        loadOfferHeader(year, order);
        // Amounts are shown only when requested and when the body has a price or amount column to
        // hold them.
        withAmounts = params.getBoolean("VALORAR")
            && (context.headerFormat.bodyFormat.hasField("PRECIO")
                || context.headerFormat.bodyFormat.hasField("IMPORTE"));
        copies = params.getInteger("NUMCOPIAS");
        // A null totalUnits means the body has no units column; it turns off unit accumulation
        // and, when amounts are also off, the subtotal rows.
        totalUnits = context.headerFormat.bodyFormat.hasField("UNIDADES") ? Amounts.ZERO : null;
        loadLines(year, order);
        // Pages are counted only after rows and textRows are complete, since the count depends on
        // both.
        initPageCount();
    }

    /**
     * Obtiene los datos del formato de oferta.
     */
    private void loadLayouts(Rectangle paper, Integer layoutCode) throws SQLException {
        try (PreparedStatement statement = context.prepare(
            "SELECT PROVEEDOR,OFERTA,FECHA,PAGINA,LINEA,SUREFERENCIA,"
                + "CONCEPTO,ARTICULO,CAJAS,UNIDADES,MEDIDA,PRECIO,DESCUENTO,IMPORTE,IVAPOR,"
                + "SUMAYSIGUE,TOTAL,TOTOFERTA,CONTACTO,REFERENCIA,TPORTES,FORMAPAGO,"
                + "DTOCOM,DTOESP,DTOPPAG,FIRMA,F.IMAGEN,CONFORME,XCONFORME,XSUREFERENCIA,"
                + "YSUREFERENCIA,XARTICULO,XCAJAS,XUNIDADES,XMEDIDA,XPRECIO,XDESCUENTO,"
                + "XIMPORTE,XIVAPOR,XCONTACTO,XLINEA,XREFERENCIA,XTPORTES,XFORMAPAGO,"
                + "XDTOCOM,XDTOESP,XDTOPPAG,TITULO,XTITULO,PAUTADO,AHORRAR,COPIA,ARTIDIOMA,"
                + "LENGUAJE,FFECHA,COMADECIMAL,FONTOBSERV,OBSERV,PIE1,PIE2,"
                + "PAGMARSUP,PAGMARIZQ,PAGMARINF,PAGMARDER,COLORORG,COLORCOP,DUPLEX,"
                + "L.IMAGEN,M.MEMBRETN,M.MEMBRETR "
                + "FROM FORCOMOFER,LOGOTIPOS L,MEMBRETES M,LOGOTIPOS F "
                + "WHERE CODIGO=?"
                + " AND LOGOTIPO=L.CODIGO AND MEMBRETE=M.CODIGO AND LOGOFIRMA=F.CODIGO")) {
            statement.setObject(1, layoutCode);
            ResultSet results = statement.executeQuery();
            results.next();
            // The single format row feeds both formats: the true flag builds the format used for
            // the first page of a set, false the one for later pages, as currentLayout chooses.
            context.headerFormat = new OfferFormat(context, paper, results, true);
            context.detailFormat = new OfferFormat(context, paper, results, false);
        }
    }

    private void loadOfferHeader(Integer year, Integer order) throws SQLException {
        try (PreparedStatement statement = context.prepare("SELECT FECHA,REFERENCIA,OBSERV,"
            + "DTOCOM,DTOESP,DTOPPAG,PROVEEDOR,"
            + "C.NOMBREF,C.NOMBREC,C.DOMICILIO,C.DOMICILIO2,C.CPOSTAL,C.POBLACION,C.PROVINCIA,"
            + "C.PAIS,C.CONTACTO,TPORTES.NOMBRE,F.NOMBRE,M.SIMBOLO,P.IVA "
            + "FROM COMOFERTAS,PROVEEDORES P,CONTACTOS C,TPORTES,FORMASPAGO F,MONEDAS M "
            + "WHERE ANYO=? AND NUMERO=?"
            + " AND PROVEEDOR=P.CODIGO AND P.TIPO=C.TIPO AND P.CODIGO=C.CODIGO"
            + " AND TPORTES=TPORTES.CODIGO AND FORMAPAGO=F.CODIGO AND P.MONEDA=M.CODIGO")) {
            statement.setObject(1, year);
            statement.setObject(2, order);
            ResultSet results = statement.executeQuery();
            // A missing offer raises SQLException, which aborts the constructor.
            if (results.next()) {
                offerNumber = year + "." + order;
                currencySymbol = results.getString("M.SIMBOLO");
                offerDate = (XDate) results.getDate("FECHA");
                supplierCode = (Integer) results.getObject("PROVEEDOR");        
                // showFooter decides whether amounts are totalled per VAT type and whether the VAT
                // column is printed.
                context.showFooter = results.getBoolean("P.IVA");
                supplierFiscalName = results.getString("C.NOMBREF");
                supplierName = results.getString("C.NOMBREC");
                supplierAddress = results.getString("C.DOMICILIO");
                supplierAddress2 = results.getString("C.DOMICILIO2");
                supplierPostalCode = results.getString("C.CPOSTAL");
                supplierCity = results.getString("C.POBLACION");
                supplierProvince = results.getString("C.PROVINCIA");
                supplierCountry = results.getString("C.PAIS");
                observations = results.getString("OBSERV");
                // These header values are read later by addDiscount and printFields.
                context.headerRecord.set("CONTACTO", results.getString("C.CONTACTO"));
                context.headerRecord.set("REFERENCIA", results.getString("REFERENCIA"));
                context.headerRecord.set("TPORTES", results.getString("TPORTES.NOMBRE"));
                context.headerRecord.set("FORMAPAGO", results.getString("F.NOMBRE"));
                context.headerRecord.set("DTOCOM", results.getBigDecimal("DTOCOM"));
                context.headerRecord.set("DTOESP", results.getBigDecimal("DTOESP"));
                context.headerRecord.set("DTOPPAG", results.getBigDecimal("DTOPPAG"));
            } else {
                throw new SQLException("No se ha encontrado la oferta.");
            }
        }
    }

    private void addSectionRow(String name) {
        ReportJob.addLines(context.headerFormat.bodyFormat, context.detailFormat.bodyFormat, "NOMBRE", rows, name, true);
    }

    private void addTextRows(String footnote) {
        // A null footnote adds nothing; otherwise its formatted lines are appended to textRows,
        // which printNotes prints.
        if (footnote != null) {
            textRows.addAll(ReportJob.getFormats(context.headerFormat.bodyFormat, footnote));
        }
    }

    /**
     * Construye una línea a partir de la consulta de líneas de oferta.
     * @param query Consulta de líneas de oferta.
     * @return Datos de la línea de oferta.
     */
    private DataRow buildLine(SQLQuery query) {
        DataRow line = context.lineRecord.createRow();         
        StringBuilder name = buildDescription(query);
        String discount = DiscountCalculator.formatDiscount(query, context.headerFormat.commaDecimal);
        // A discount text too wide for the DESCUENTO column moves into the description under its
        // label, and the column shows "..." instead. Without that label the text
        // stays in the column as it is.
        if (context.headerFormat.discountLabel != null
                && discount != null && !context.headerFormat.bodyFormat.fits("DESCUENTO", discount)) {
            name.append("\n" + context.headerFormat.discountLabel + ":  " + discount);            
            discount = "...";            
        }
        line.set("LINEA", query.get("LINEA"));
        line.set("SUREFERENCIA", query.get("R.REFERENCIA"));
        line.set("ARTICULO", query.get("ARTICULO"));        
        line.set("NOMBRE", name.toString());
        BigDecimal units = query.getBigDecimal("UNIDADES");
        BigDecimal boxSize = query.getBigDecimal("A.UNICAJA");
        BigDecimal price = query.getBigDecimal("PRECIO");
        BigDecimal discountRate = query.getBigDecimal("DESCUENTO");
        line.set("CAJAS", BoxCalculator.computeBoxes(units, boxSize, null));
        line.set("UNIDADES", units);
        line.set("MEDIDA", query.get("A.MEDIDA"));
        line.set("DESCUENTO", discount);
        line.set("TIPOIVA", query.get("TIPOIVA"));
        // PRECIO and IMPORTE stay unset without amounts, so printRows, which prints price columns
        // only for a non-zero price, leaves them blank.
        if (withAmounts) {
            line.set("PRECIO", price);
            line.set("IMPORTE", AmountMath.applyDiscount(units, price, discountRate));
        }
        return line;
    }

    /**
     * Construye el texto de la descripción del artículo.
     * @param query Consulta de las líneas de oferta.
     * @return Texto.
     */
    private StringBuilder buildDescription(SQLQuery query) {
        Object article = query.get("ARTICULO");
        Object observ = query.get("OBSERV");
        StringBuilder name = new StringBuilder();
        // A line without an article uses its own free-text NOMBRE. With an article, the code
        // prefers the description in the format's language, then the article description, then the
        // article name. Example: I.DESCRIP null, A.DESCRIP "Tornillo M4" and OBSERV "zincado" give
        // "Tornillo M4 zincado".
        if (article == null) {
            name.append(query.get("NOMBRE"));
        } else {
            Object description = query.get("I.DESCRIP");
            if (description == null) {
                description = query.get("A.DESCRIP");
            }
            name.append(description == null ? query.get("A.NOMBRE") : description);
        }
        if (observ != null) {
            name.append(" ");
            name.append(observ);
        }
        // The reference goes on its own line only when the format defines a label for it.
        if (context.headerFormat.referenceLabel != null && query.get("R.REFERENCIA") != null) {
            name.append("\n" + context.headerFormat.referenceLabel + ": " + query.get("R.REFERENCIA"));            
        }
        return name;
    }

    /**
     * Acumula las unidades y el importe por tipo de IVA de una línea.
     * @param line Línea.
     */
    private void accumulate(DataRow line) {
        if (totalUnits != null) {
            totalUnits = totalUnits.add(line.getDecimal("UNIDADES"));
        }
        if (withAmounts) {
            // Without showFooter, a single running amount is kept in slot 0.
            int taxRateIndex = context.showFooter ? line.getInt("TIPOIVA") : 0;
            BigDecimal amount = line.getDecimal("IMPORTE");
            vatTotals[taxRateIndex] = vatTotals[taxRateIndex].add(amount);
        }
    }

    private int countRowSlots() {
        // padRows treats the result as the number of free slots left up to the last row of the
        // current page.
        return ReportJob.countPagesBetween(context.headerFormat.bodyFormat, context.detailFormat.bodyFormat, rows);
    }

    /**
     * Añade nulos al final de las líneas hasta alcanzar el último renglón
     * y añade una línea de subtotal si se muestran unidades o importes.
     */
    private void padRows() {
        // Example: with 3 free slots and a subtotal, two nulls are added and the carried subtotal
        // fills the last slot. Without a subtotal, three nulls are added.
        boolean subtotal = totalUnits != null
            || withAmounts && context.headerFormat.bodyFormat.hasField("IMPORTE");
        for (int count = countRowSlots(), i = subtotal ? 1 : 0; i < count; i++) {
            rows.add(null);
        }
        if (subtotal) {
            // The carried subtotal sums the VAT slots as they stand, that is the lines accumulated
            // so far, under unitsTotalLabel.
            rows.add(buildTotalRow(context.headerFormat.unitsTotalLabel));
        }
    }

    /**
     * Carga las líneas de la oferta y los totales.
     * @param year Año de la oferta.
     * @param order Número de la oferta.
     */
    private void loadLines(Integer year, Integer order) {
        // With totals, two slots are reserved so that padding starts while the carried subtotal
        // still fits. Without totals, the check below fires only at zero free slots, where padRows
        // adds nothing.
        boolean hasTotals = totalUnits != null || withAmounts && context.headerFormat.bodyFormat.hasField("IMPORTE");
        int rowCount = hasTotals ? 2 : 0;
        try (SQLQuery query = context.createQuery(
            "SELECT LINEA,ARTICULO,NOMBRE,OBSERV,UNIDADES,PRECIO,DESCUENTO,DTO1,DTO2,DTO3,"
            + "A.UNICAJA,A.MEDIDA,A.NOMBRE,A.DESCRIP,I.DESCRIP,R.REFERENCIA,TIPOIVA "
            + "FROM COMOFERLIN,ARTICULOS A,ARTIDIOMAS I,COMOFERTAS P,TARIFASPRO R "
            + "WHERE ARTICULO=A.CODIGO AND ARTICULO*=I.ARTICULO AND ?*=I.IDIOMA AND ANYO=P.ANYO AND NUMERO=P.NUMERO"
            + " AND ARTICULO*=R.ARTICULO AND P.PROVEEDOR*=R.PROVEEDOR"
            + " ORDER BY ANYO,NUMERO,LINEA INDEX ANYO=?,NUMERO=?")) {
            // Runs once, binding the placeholders in text order: the language code, then the year
            // and number of the INDEX clause.
            for (int index = 1;;) {
                query.set(index++, context.headerFormat.languageCode); 
                query.set(index++, year);
                query.set(index++, order);
                break;
            }
            for (query.run(); query.hasNext(); query.next()) {
                DataRow line = buildLine(query);
                LinkedList lines = context.headerFormat.bodyFormat.splitLines("NOMBRE", line.getString("NOMBRE"));
                // Without separateLines, a null is appended after a multi-line description, and
                // the loop below adds it as a blank row.
                if (!context.headerFormat.separateLines && lines.size() > 1) {
                    lines.add(null);
                }
                // Padding happens before accumulate, so the subtotal closing the page excludes
                // this line, which then opens the next page.
                if (countRowSlots() <= rowCount) {
                    padRows();
                }
                accumulate(line);
                line.set("NOMBRE", lines.removeFirst());
                rows.add(line);
                // newLine is cleared after padding, so an empty or null piece arriving right after
                // a page break is dropped instead of opening the new page with a blank row. A
                // piece that triggers padding is not consumed and is retried on the next pass.
                for (boolean newLine = true; !lines.isEmpty();) {
                    if (countRowSlots() <= rowCount) {
                        padRows();
                        newLine = false;
                    } else {
                        String text = (String) lines.removeFirst();
                        if (newLine || text != null && text.length() > 0) {
                            rows.add(text);
                            newLine = true;
                        }
                    }
                }
            }
        }
        // These run after every line has been accumulated, so addTotals sees complete vatTotals.
        addSectionRow(observations);
        addTextRows(context.headerFormat.footnote);
        addTotals(hasTotals);
    }

    private void addTotals(boolean hasSubtotal) {
        XArray totals = new XArray();
        if (hasSubtotal) {
            // This gross total row is built before the discounts reduce vatTotals, so it shows the
            // amount before discounts.
            totals.add(buildTotalRow(context.headerFormat.amountTotalLabel));
        }
        if (withAmounts) {
            // The discounts cascade in this order, each one applied to what the previous one left.
            addDiscount(totals, context.headerFormat.dtoComLabel, "DTOCOM");
            addDiscount(totals, context.headerFormat.dtoEspLabel, "DTOESP");
            addDiscount(totals, context.headerFormat.dtoPpagLabel, "DTOPPAG");
        }
        ReportJob.layoutRows(context.headerFormat.bodyFormat, context.detailFormat.bodyFormat, rows, totals, textRows, context.headerFormat.footerSpace);
    }

    private void addDiscount(XArray totals, String text, String columnName) {
        BigDecimal discountRate = context.headerRecord.getDecimal(columnName);
        // A missing label or a zero rate skips the discount entirely and leaves vatTotals
        // unchanged.
        if (text != null && discountRate.signum() != 0) {
            BigDecimal accDiscount = Amounts.ZERO;
            for (int i = 0; i < vatTotals.length; i++) {                
                // Each slot loses its own discount, rounded to 2 decimals half up. Example: a slot
                // of 100.00 with DTOCOM 10 loses 10.00, leaving 90.00; DTOESP 5 then takes 4.50,
                // leaving 85.50.
                BigDecimal discount = vatTotals[i].multiply(discountRate)
                        .divide(Amounts.HUNDRED, 2, RoundingMode.HALF_UP);
                vatTotals[i] = vatTotals[i].subtract(discount);
                accDiscount = accDiscount.add(discount);
            }
            // Without an IMPORTE column no discount row is shown, but vatTotals are still reduced,
            // so printTotals prints the net amount.
            if (context.headerFormat.bodyFormat.hasField("IMPORTE")) {
                DataRow line = context.lineRecord.createRow();
                totals.add(line);
                line.set("TITULO", text + "  " + context.headerFormat.percentFormat.format(discountRate) + " %:");
                line.set("IMPORTE", accDiscount.negate());
            }
        }
    }

    private DataRow buildTotalRow(String title) {
        BigDecimal total = Amounts.ZERO;
        for (final BigDecimal vatTotal : vatTotals) {
            total = total.add(vatTotal);
        }
        DataRow line = context.lineRecord.createRow();
        // A non-null TITULO is what printRows uses to tell a total row from an offer line.
        line.set("TITULO", title + ":");
        line.set("UNIDADES", totalUnits);
        line.set("IMPORTE", total);
        return line;
    }

    private void initPageCount() {
        // totalPages counts the pages of one set and is the number shown after the slash in the
        // page box.
        totalPages = ReportJob.countRowPages(context.headerFormat.bodyFormat, context.detailFormat.bodyFormat, rows, textRows, context.headerFormat.footerSpace);
        pageInSet = 0;
    }

    private boolean isFinished() {
        return !hasRemaining();
    }

    private boolean hasRemaining() {
        return hasPendingRows() || hasMorePages();
    }

    private boolean hasPendingRows() {
        // A set is unfinished while rows or text rows remain, or while the current body lacks room
        // for footerSpace, which forces one more page for the footer.
        return rowIndex < rows.size()
            || textIndex < textRows.size()
            || !ReportJob.hasSpace(section, context.headerFormat.footerSpace);
    }

    private boolean hasMorePages() {
        return pageCount < copies;
    }

    private void advance(int pageNumber) {
        if (hasPendingRows()) {
            ++pageInSet;
        } else if (hasMorePages()) {
            // Starting a new set rewinds both indices so the same rows print again. The first set
            // runs with pageCount 0, so NUMCOPIAS 2 yields three sets. breakRow records the first
            // page number printed with pageCount above 0.
            rowIndex = textIndex = 0;
            ++pageCount;
            pageInSet = 1;
        } else {
            // Unreachable, since getPage calls advance only when isFinished is false.
            throw new AssertionError();
        }
        if (pageCount > 0 && context.breakRow == Integer.MAX_VALUE) {
            context.breakRow = pageNumber;
        }
    }

    /**
     * Añade la cabecera a la página si corresponde.
     * @param body Cuerpo editable de la página.
     */
    private void printHeader(ReportPage body) {
        TableBuilder table = context.headerFormat.headerSection.createTable();
        String text;
        // Each non-null address part is written to TEXTO in turn. Postal code and city share one
        // value separated by two spaces, e.g. "28001  Madrid".
        if ((text = supplierFiscalName) != null) {
            table.setValue("TEXTO", (Object) text);
        }
        if ((text = supplierName) != null) {
            table.setValue("TEXTO", (Object) text);
        }
        if ((text = supplierAddress) != null) {
            table.setValue("TEXTO", (Object) text);
        }
        if ((text = supplierAddress2) != null) {
            table.setValue("TEXTO", (Object) text);
        }
        if (supplierPostalCode != null || supplierCity != null) {
            StringBuilder line = new StringBuilder();
            if (supplierPostalCode != null) {
                line.append(supplierPostalCode + "  ");
            }
            if (supplierCity != null) {
                line.append(supplierCity);
            }
            table.setValue("TEXTO", (Object) line.toString());
        }
        if ((text = supplierProvince) != null) {
            table.setValue("TEXTO", (Object) text);
        }
        if ((text = supplierCountry) != null) {
            table.setValue("TEXTO", (Object) text);
        }
        // The supplier code is drawn over the bounds of the address table, aligned bottom right.
        TextCell codeCell = new TextCell(table.getTableBounds());
        codeCell.setAlignment(Alignment.RIGHT, VerticalAlignment.BOTTOM);
        codeCell.setText((Object) ("Cód: " + supplierCode + " "));
        body.add(table);
        body.add(codeCell);
    }

    /**
     * Genera el cuadro con la información adicional de la página.
     * @param body Cuerpo de la página.
     */
    private void printPageInfo(ReportPage body) {
        TableBuilder table = currentLayout().pageInfoFormat.createTable();
        table.setValue("OFERTA", (Object) offerNumber);
        table.setValue("FECHA", offerDate);
        // Shows the position within the set, e.g. "2  /  3".
        table.setValue("PAGINA", (Object) (pageInSet + "  /  " + totalPages));
        body.add(table);
    }

    private void printBody(ReportPage page) {
        // A new section is built for each page. It is kept in a field because hasPendingRows and
        // printFooter test its remaining space.
        section = currentLayout().bodyFormat.createTable();
        page.add(section);
        printRows();
        printNotes();
    }

    private void printNotes() {
        textIndex = ReportJob.printRows(section, rows, rowIndex, textRows, textIndex);
    }
    
    private void printRows() {
        Rectangle nameRect = section.getColumnBounds("NOMBRE");
        // TITULO and NEGRITA overlay the NOMBRE area, so total titles print right-aligned in the
        // description space.
        section.addColumn("TITULO", FontStyle.TITLE, nameRect.x, nameRect.width, Alignment.RIGHT);
        section.addColumn("NEGRITA", FontStyle.BOLD, nameRect.x, nameRect.width, Alignment.LEFT);
        // Stops when the rows run out or the section is full; rowIndex keeps its place for the
        // next page.
        for (; rowIndex < rows.size() && section.remainingLines() > 0; rowIndex++) {
            Object row = rows.get(rowIndex);
            if (row instanceof DataRow) {
                DataRow line = (DataRow) row;
                if (line.isNull("TITULO")) {
                    section.setIfPresent("LINEA", line.getValue("LINEA"));
                    section.setIfPresent("SUREFERENCIA", line.getValue("SUREFERENCIA"));
                    section.setIfPresent("ARTICULO", line.getValue("ARTICULO"));
                    section.setValue("NOMBRE", line.getValue("NOMBRE"));
                    BigDecimal units = line.getDecimal("UNIDADES");
                    // Quantities and VAT print only for non-zero units, and price, discount and
                    // amount print only for a non-zero price.
                    if (units != null && units.signum() != 0) {
                        section.setIfPresent("CAJAS", line.getValue("CAJAS"));
                        section.setIfPresent("UNIDADES", units);
                        section.setIfPresent("MEDIDA", line.getValue("MEDIDA"));
                        BigDecimal price = line.getDecimal("PRECIO");
                        if (price != null && price.signum() != 0) {
                            section.setIfPresent("PRECIO", price);
                            section.setIfPresent("DESCUENTO", line.getValue("DESCUENTO"));
                            section.setIfPresent("IMPORTE", line.getValue("IMPORTE"));
                        }
                        printVatDetail(line);
                    }
                    section.newLine();
                } else {
                    // Total rows print the title, units and amount, then call underline on each
                    // listed column the body has.
                    section.setValue("TITULO", line.getValue("TITULO"));
                    section.setIfPresent("UNIDADES", line.getValue("UNIDADES"));
                    section.setIfPresent("IMPORTE", line.getValue("IMPORTE"));
                    section.newLine();
                    for (String column : new String[] { "ARTICULO", "CAJAS", "UNIDADES", "MEDIDA", "PRECIO", "DESCUENTO", "IMPORTE" }) {
                        if (section.hasColumn(column)) {
                            section.underline(column, column);
                        }
                    }
                }
            } else {
                // Strings are description continuations and nulls are padding; both print in
                // NOMBRE.
                section.setValue("NOMBRE", row);
                section.newLine();
            }
        }
    }

    /**
     * Imprime el tipo de IVA de una línea, con el recargo si corresponde.
     * @param line Línea.
     */
    private void printVatDetail(DataRow line) {
        // Skipped when the body has no VAT column, showFooter is off or the line has no VAT type.
        if (!section.hasColumn("IVAPOR") || !context.showFooter || line.isNull("TIPOIVA")) {
            return;
        }
        TaxRate vat = context.context.getGeneralParams().getIvaParams().getIvaType(line.getInt("TIPOIVA"));
        if (context.showTotals) {
            StringBuilder value = new StringBuilder();
            value.append(TextUtil.formatNumber(vat.getRate(), context.headerFormat.commaDecimal));
            String surcharge = TextUtil.formatNumber(vat.getSurcharge(), context.headerFormat.commaDecimal);
            // value.length() is still the length of the rate text here. When rate and surcharge
            // together exceed 9 characters, the plus has no spaces: lengths 4 and 6 give "+",
            // while lengths 2 and 3 give " + ".
            value.append(value.length() + surcharge.length() > 9 ? "+" : " + ");
            value.append(surcharge);
            section.setValue("IVAPOR", (Object) value.toString());
        } else {
            section.setValue("IVAPOR", vat.getRate());
        }
    }

    /**
     * Imprime el importe total de la oferta si se muestran importes.
     * @param page Página que se edita.
     */
    private void printTotals(ReportPage page) {
        if (!withAmounts) {
            return;
        }
        // Runs after addDiscount has reduced vatTotals, so the printed total is net of the header
        // discounts.
        BigDecimal total = Amounts.ZERO;
        for (final BigDecimal vatTotal : vatTotals) {
            total = total.add(vatTotal);
        }
        TextCell cell = context.headerFormat.totalCells.createCell();
        cell.setText((Object) (context.headerFormat.amountFormat.format(total) + "  " + currencySymbol));
        page.add(cell);
    }
    
    private void printFields(ReportPage page) {
        FieldList fields = context.headerFormat.fieldListFactory.createList();
        page.add(fields);
        // Only fields with a non-null header value are filled; those values come from
        // loadOfferHeader.
        for (Iterator it = fields.fieldNames(); it.hasNext();) {
            String name = (String) it.next();
            Object value = context.headerRecord.getValue(name);
            if (value != null) {
                fields.set(name, value);
            }            
        }
    }

    /**
     * @return Página vacía, si el formato la contiene.
     */
    private ReportPage blankPage(int pageNumber) {
        // The page number is recorded in hiddenRows, and the format's single blankPage instance is
        // returned.
        context.hiddenRows.set(pageNumber);
        return context.headerFormat.blankPage;
    }

    private OfferFormat currentLayout() {
        // Only the first page of each set uses the header format.
        return pageInSet == 1 ? context.headerFormat : context.detailFormat;
    }

    /**
     * Pobla una página con su contenido completo o parcial.
     * @param pageNumber Número de página a generar.
     * @return Página o null.
     */
    @Override
    public ReportPage getPage(int pageNumber) {
        // Returning null ends the report.
        if (isFinished()) {
            return null;
        } else if (!hasPendingRows()
                && context.headerFormat.blankPage != null
                && pageNumber % 2 == 0) {
            return blankPage(pageNumber);
        }
        advance(pageNumber);
        OfferFormat format = currentLayout();
        ReportPage page = format.newPage();        
        // The first page of each set is recorded in pageBreaks and carries the supplier header.
        if (pageInSet == 1) {
            context.pageBreaks.set(pageNumber);
            printHeader(page);
        }
        printPageInfo(page);
        printBody(page);
        // No pending rows after the body means this is the last page of the set, which gets the
        // footer section, the total and the header fields.
        if (!hasPendingRows()) {
            page.add(format.footerSection);
            printTotals(page);
            printFields(page);
        }
        // From the second set on, the footer text is printed when pageNumber is at least
        // pageCount.
        if (pageCount > 0 && pageNumber >= pageCount) {
            ReportJob.printFooter(section, format.footerSpace, format.footerText);        
        }
        return page;
    }
    
}
