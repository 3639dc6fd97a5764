/*
 * Builds one sales order as a paged report section, printed as many times as requested. The
 * constructor must run in a fixed order. It loads the order header, then the template row, which
 * decides whether prices and unit totals print. It then loads the lines into lineRows, with
 * padding and carry-forward rows so each page's share ends on a running total, and finally counts
 * the pages. getPage then walks lineRows and footerRows with two cursors, filling a fresh items
 * table on each page. When both lists run out, it prints the footer, totals and extra fields, and
 * either starts the next copy by rewinding the cursors or reports the end with null.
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

import lib.util.SmtpMailer;
import lib.util.TextUtil;
import lib.util.XArray;
import lib.util.XDate;
import lib.util.XMap;

/**
 * Section that renders one order; owner supplies the database access, the shared templates and the
 * state other parts of the report read, such as the start page and mail settings.
 */
class OrderDocument extends ReportSection2
{

  // Parameters

    private Integer clientCode;


  // Document data
  //   lineRows entries are either a line item (DataRow), a text line printed below the line item, or null for padding.

    private XDate orderDate, serviceDate;
    /**
     * Non-null only when the items layout has a UNIDADES column; it then collects the units of
     * every line and appears in each total row.
     */
    private BigDecimal totalUnits;
    /**
     * Amount buckets indexed by VAT rate number 1 to 5, with index 0 for amounts carrying no rate
     * (IVA not applied, or expenses already grossed up); every slot is set to zero in loadLines
     * before use.
     */
    private BigDecimal[] ivaTotals = new BigDecimal [6];
    private String orderRef, supplierName, currencySymbol;
    private String customerName, customerContact, customerAddress, customerAddress2, customerZip, customerTown, customerProvince, customerCountry, customerPhone, customerFax, customerTaxId;
    private String orderNote;
    /**
     * Both lists are filled once by the constructor and reread for every copy; footerRows holds
     * the template's extra text rows.
     */
    private XArray lineRows = new XArray(), footerRows = new XArray();


  // Rendering state

    private TableBuilder itemsSection;
    private int copyCount;                // Value of NUMCOPIAS
    private int pagesDone;                // Copies started so far
    private int rowCursor, footerCursor;  // Cursors into lineRows and footerRows
    /**
     * 1-based page within the current copy; page 1 selects the first-page template and prints the
     * customer block.
     */
    private int currentPage;
    /**
     * Pages per copy, computed once after all rows exist and shown as the PAGINA value.
     */
    private int totalPages;


  // Other state
  //   When VALORAR is not set, prices are not printed.

    private boolean showPrices;
    private boolean pendingOnly;  // When PENDIENTE is set, only 'unserved' units will be printed.

    final SalesOrderCardsReport owner;  // Report that owns this section



    // Constructor

        OrderDocument(SalesOrderCardsReport report, Rectangle sectionSize, XMap parameters) throws SQLException {
            // The section size is passed on to both templates in loadHeaderTemplates.
            super(sectionSize);

            this.owner = report;

            // Created lazily and stored on the owner, so every section of the same report shares
            // one instance.
            if (owner.managementParams == null)  owner.managementParams = new ManagementParams(owner.getConnection());

            Integer year        = parameters.getInteger("ANYO");
            String series       = parameters.getString("SERIE");
            Integer orderNumber = parameters.getInteger("NUMERO");
            Integer templateCode = parameters.getInteger("FORMATO");

            // loadOrderData runs first because it fills owner fields (IVA flags, rates, extra
            // fields) that the line and total code reads later.
            loadOrderData(year, series, orderNumber);
            loadHeaderTemplates(sectionSize, templateCode);

            // Prices print only when the VALORAR parameter is set and the first-page items layout
            // has at least one price column; showPrices must be set before loadLines, which uses
            // it to fill and sum amounts.
            showPrices =
                parameters.getBoolean("VALORAR") &&
                    (owner.firstTemplate.itemsLayout.hasField("PRECIO") || owner.firstTemplate.itemsLayout.hasField("NETO") || owner.firstTemplate.itemsLayout.hasField("IMPORTE"));

            pendingOnly = parameters.getBoolean("PENDIENTE");
            copyCount   = parameters.getInteger("NUMCOPIAS");

            // Must be set before loadLines, which reads it to decide whether totals and
            // carry-forward rows are added.
            totalUnits = owner.firstTemplate.itemsLayout.hasField("UNIDADES") ? Amounts.ZERO : null;

            loadLines(year, series, orderNumber);
            // Runs last, because the page count depends on the final contents of lineRows and
            // footerRows.
            initPagination();
        }


    // Implementation of ReportSection2.buildPage

        @Override
        public ReportPage getPage(int pageNumber) {
          // Null tells the caller the section is over: no rows left and no further copies.
          if (isFinished())  return null;

          // Once a copy's content is used up and the template has a blank page, every even page
          // number gets that cached page without advancing. For example, a copy ending on page 3
          // gets a blank page 4, and the next copy starts on page 5.
          if ((!hasRemainingContent()) && (owner.firstTemplate.blankPage != null))
            if (pageNumber % 2 == 0)  return returnCachedPage(pageNumber);

          advancePage(pageNumber);

          ReportPage page = currentPart().newPage();

          // The first page of each copy records its page number on the owner and carries the
          // customer address block.
          if (currentPage == 1) {
            owner.orderStartPage.set(pageNumber);
            writeCustomerBlock(page);
          }
          writeHeaderBlock(page);
          writeItemsSection(page);
          // The last page of a copy is detected after the items are written, so the footer, totals
          // and extras go on the page that consumed the final rows.
          if (!hasRemainingContent()) {
            page.add(owner.firstTemplate.footer);
            writeTotals(page);
            writeExtras(page);
          }

          // pagesDone is zero during the first pass, so the copy label footer appears only on
          // repeated copies, and then only when pageNumber is at least pagesDone.
          if (pagesDone > 0) {
            if (pageNumber >= pagesDone) {
              ReportJob.printFooter(itemsSection, owner.firstTemplate.footerSpec, owner.firstTemplate.copyLabel);
            }
          }

          return page;
        }


  //


    private void loadHeaderTemplates(Rectangle sectionSize, Integer templateCode) throws SQLException {

        // Load template and fill in the layout

        String sql =
            "SELECT CLIENTE,PEDIDO,FECHAP,FECHAS,PROVEEDOR,TELEFONO,FAX,DNICIF,PAGINA," +

            "SUREFERENCIA,CONCEPTO,ARTICULO,ARTSERIE,CBARRAS,UBICACION,CAJAS,UNICAJA," +
            "UNIDADES,MEDIDA,PRECIO,DESCUENTO,NETO,IMPORTE,IVAPOR," +

            "SUMAYSIGUE,TOTAL,TOTPEDIDO,IVAINCL," +

            "CONTACTO,REFERENCIA,REPRESENTANTE,TPORTES,FORMAPAGO," +
            "DTOCOM,DTOESP,DTOPPAG,PORTES,EMBALAJES,FIRMA," +

            "XFECHAS,XPROVEEDOR,XTELEFONO,XFAX,XDNICIF," +

            "XSUREFERENCIA,YSUREFERENCIA,XARTICULO,XARTSERIE,YARTSERIE,XCBARRAS," +
            "XUBICACION,XCAJAS,XUNICAJA,XUNIDADES,XMEDIDA,XPRECIO,XDESCUENTO,XNETO,XIMPORTE,XIVAPOR," +

            "XCONTACTO,XREFERENCIA,XREPRESENTANTE,XTPORTES,XFORMAPAGO,XDTOCOM,XDTOESP,XDTOPPAG,TITULO,XTITULO," +

                "PAUTADO,AHORRAR,COPIA,ARTIDIOMA,LENGUAJE,FFECHAP,FFECHAS," +
                "COMADECIMAL,FONTOBSERV,OBSERV,PIE1,PIE2," +
                "PAGMARSUP,PAGMARIZQ,PAGMARINF,PAGMARDER,DUPLEX,COLORORG,COLORCOP," +

                "L.IMAGEN,M.MEMBRETN,M.MEMBRETR " +

            "FROM FORVENPED,LOGOTIPOS L,MEMBRETES M " +

                "WHERE CODIGO=? " +
                "AND LOGOTIPO=L.CODIGO " +
                "AND MEMBRETE=M.CODIGO";

        // Reads the single template row for the FORMATO code, joined to its logo and letterhead
        // rows.
        try (PreparedStatement statement = owner.prepare(sql)) {
            statement.setObject(1, templateCode);
            ResultSet results = statement.executeQuery();

            results.next();

            // Both templates are built from the same result row; the boolean selects the
            // first-page variant, and currentPart picks between them.
            owner.firstTemplate = new OrderTemplate(owner, sectionSize, results, true);
            owner.nextTemplate = new OrderTemplate(owner, sectionSize, results, false);
        }
    }


    /**
     * Reads the order header together with client, contacts, representative, shipping type,
     * payment method, currency, project and the VAT rates of the order's series, in one joined
     * query.
     */
    private void loadOrderData(Integer year, String series, Integer orderNumber) throws SQLException {

        // Load everything but the lines

        StringBuilder sql = new StringBuilder();

        sql.append("SELECT FPEDIDO,FSERVICIO,REFERENCIA,Y.NOMBRE,OBSERV,");
        sql.append("DTOCOM,DTOESP,DTOPPAG,PORTES,EMBALAJES,CLIENTE,");

        sql.append("ENOMBREF,ENOMBREC,EDOMICILIO,EDOMICILIO2,");
        sql.append("ECPOSTAL,EPOBLACION,EPROVINCIA,EPAIS,ETELEFONO,");

        sql.append("C.ENOMBREF,C.ENOMBREC,C.EDOMICILIO,C.EDOMICILIO2,");
        sql.append("C.ECPOSTAL,C.EPOBLACION,C.EPROVINCIA,C.EPAIS,");
        sql.append("C.ETELEFONO,C.PROVEEDOR,C.IVA,C.REQUIV,");

        sql.append("CC.FAX,CC.DNICIF,CC.CONTACTO,");

        // Adds the columns I.IVAPOR1 to I.IVAPOR5, read back by rate number below.
        for (int index = 1; index <= 5; index++)
            sql.append("I.IVAPOR" + index + ",");

        sql.append("TPORTES.NOMBRE,F.NOMBRE,M.SIMBOLO,RC.NOMBREF,");
        sql.append("RC.EMAIL,R.MAILBCC,R.MAILSMTP,R.MAILPORT,");
        sql.append("R.MAILSECUR,R.MAILTRUST,R.MAILUSER,R.MAILPASS ");

        sql.append("FROM VENPEDIDOS,VENPEDSER S,IVASREP I,");
        sql.append("TPORTES,CLIENTES C,CONTACTOS CC,");
        sql.append("REPRESENTANTES R,CONTACTOS RC,FORMASPAGO F,");
        sql.append("MONEDAS M,PROYECTOS Y ");

        // Only these three conditions take parameters; all the other conditions are joins.
        sql.append("WHERE ANYO=? AND SERIE=? AND NUMERO=? ");
        sql.append("AND SERIE=S.CODIGO AND S.IVASERIE=I.CODIGO ");
        sql.append("AND CLIENTE=C.CODIGO ");
        sql.append("AND C.TIPO=CC.TIPO AND C.CODIGO=CC.CODIGO ");
        sql.append("AND REPRESENTANTE=R.CODIGO ");
        sql.append("AND R.TIPO=RC.TIPO AND R.CODIGO=RC.CODIGO ");
        sql.append("AND TPORTES=TPORTES.CODIGO AND FORMAPAGO=F.CODIGO ");
        sql.append("AND C.MONEDA=M.CODIGO AND PROYECTO=Y.CODIGO");


        try (PreparedStatement statement = owner.prepare(sql.toString())) {
            int index = 1;

            statement.setObject(index++, year);
            statement.setObject(index++, series);
            statement.setObject(index++, orderNumber);

            ResultSet results = statement.executeQuery();
            // A missing order stops construction with an exception.
            if (!results.next())  throw new SQLException("No se ha encontrado el pedido.");

            // Save some data as instance fields
            orderRef = year + "-" + series + "." + orderNumber;
            currencySymbol = results.getString("M.SIMBOLO");
            orderDate = (XDate)results.getDate("FPEDIDO");
            serviceDate = (XDate)results.getDate("FSERVICIO");
            clientCode = (Integer)results.getObject("CLIENTE");
            owner.applyIva = results.getBoolean("C.IVA");
            owner.applySurcharge = results.getBoolean("C.REQUIV");

            // Slot 0 of ivaRates is never filled here; null rates fall back to the general VAT
            // table in ivaRate().
            for (int rateNumber = 1; rateNumber <= 5; rateNumber ++)
              owner.ivaRates[rateNumber] = results.getBigDecimal("I.IVAPOR" + rateNumber);

            // When dealing with a delivery address, we get the customer data from the delivery address by default.

            String prefix = results.getString("ENOMBREF") == null ? "C." : "";

            customerName = results.getString(prefix + "ENOMBREF");
            customerContact = results.getString(prefix + "ENOMBREC");
            customerAddress = results.getString(prefix + "EDOMICILIO");
            customerAddress2 = results.getString(prefix + "EDOMICILIO2");
            customerZip = results.getString(prefix + "ECPOSTAL");
            customerTown = results.getString(prefix + "EPOBLACION");
            customerProvince = results.getString(prefix + "EPROVINCIA");
            customerCountry = results.getString(prefix + "EPAIS");
            customerPhone = results.getString(prefix + "ETELEFONO");

            // Supplier, fax and tax id always come from the client and its contact, whichever
            // address source was chosen.
            supplierName = results.getString("C.PROVEEDOR");
            customerFax = results.getString("CC.FAX");
            customerTaxId = results.getString("CC.DNICIF");

            orderNote = results.getString("OBSERV");

            // Values for the extra fields

            owner.extraFields.put("CONTACTO", results.getString("CC.CONTACTO"));
            owner.extraFields.put("REFERENCIA", buildOrderRef(results));
            owner.extraFields.put("REPRESENTANTE", results.getString("RC.NOMBREF"));
            owner.extraFields.put("TPORTES", results.getString("TPORTES.NOMBRE"));
            owner.extraFields.put("FORMAPAGO", results.getString("F.NOMBRE"));
            owner.extraFields.put("DTOCOM", results.getBigDecimal("DTOCOM"));
            owner.extraFields.put("DTOESP", results.getBigDecimal("DTOESP"));
            owner.extraFields.put("DTOPPAG", results.getBigDecimal("DTOPPAG"));
            owner.extraFields.put("PORTES", results.getBigDecimal("PORTES"));
            owner.extraFields.put("EMBALAJES", results.getBigDecimal("EMBALAJES"));

            loadMailSettings(results);
        }
    }


    /**
     * Collects the representative's SMTP settings; the sender is the representative contact's
     * email.
     */
    private void loadMailSettings(ResultSet results) throws SQLException {
      String fromAddress = results.getString("RC.EMAIL");
      String bccAddress = results.getString("R.MAILBCC");
      String host = results.getString("R.MAILSMTP");
      Integer port = (Integer)results.getObject("R.MAILPORT");
      String security = results.getString("R.MAILSECUR");
      boolean trustAnyCert = results.getBoolean("R.MAILTRUST");
      String user = results.getString("R.MAILUSER");
      byte[] passwordBytes = results.getBytes("R.MAILPASS");

        // A mailer is created only when both the sender address and the host are non-blank;
        // otherwise owner.mailer keeps its previous value.
        if ((fromAddress != null) && (host != null))
          if (!fromAddress.trim().isEmpty() && !host.trim().isEmpty()) {
            owner.mailer = new SmtpMailer(host, port, user, passwordBytes, security, trustAnyCert, fromAddress, bccAddress);
          }
    }


  // Returns "REFERENCIA - NOMBRE", although not all elements might be present

    private String buildOrderRef(ResultSet results) throws SQLException {
      // For example, reference "R1" and project "North" give "R1 - North"; if either is null only
      // the other is returned, and if both are null the result is null.
      String refA = results.getString("REFERENCIA"), refB = results.getString("Y.NOMBRE");

        if (refA == null)
          return refB;
        else if (refB == null)
          return refA;
        else
          return refA + " - " + refB;
    }


    private void addTitleRow(String noteToClient) {
      // Adds the order note to lineRows under the NOMBRE column, using both page layouts; this
      // runs after all lines so the note follows the last item.
      ReportJob.addLines(owner.firstTemplate.itemsLayout, owner.nextTemplate.itemsLayout, "NOMBRE", lineRows, noteToClient, true);
    }


    private void addSeriesRows(String formatCode) {
      // A null format code adds nothing; otherwise the rows produced from the template's extra
      // text join footerRows.
      if (formatCode != null)  footerRows.addAll(ReportJob.getFormats(owner.firstTemplate.itemsLayout, formatCode));
    }


  // Builds the printable row of the current order line

    private DataRow buildLine(SQLQuery query) {
      // Turns the current query row into a DataRow with display values; the totals are not updated
      // here.
      DataRow row = owner.rowFactory.createRow();
      StringBuilder description = buildDescription(query);
      String discountText = DiscountCalculator.formatDiscount(query, owner.firstTemplate.numberFormat);

        // A discount too wide for its column goes below the description

        if (owner.firstTemplate.discountLabel != null && discountText != null && !owner.firstTemplate.itemsLayout.fits("DESCUENTO", discountText)) {
          description.append("\n" + owner.firstTemplate.discountLabel + ":  " + discountText);
          discountText = "...";
        }

        row.set("SUREFERENCIA", query.get("R.REFERENCIA"));
        row.set("ARTICULO", query.get("ARTICULO"));
        row.set("NOMBRE", description.toString());
        row.set("UBICACION", lineLocation(query));

        // The series value is kept only when the series type is flagged for printing.
        if (query.getBoolean("T.IMPRIMIR"))
          row.set("ARTSERIE", query.get("ARTSERIE"));

      BigDecimal units = query.getBigDecimal("UNIDADES");
      BigDecimal unitsPerBox = query.getBigDecimal("A.UNICAJA");
      BigDecimal price = query.getBigDecimal("PRECIO");
      BigDecimal discount = query.getBigDecimal("DESCUENTO");

        // In pending mode, units become ordered minus served minus cancelled, and never drop below
        // zero. For example, 10 ordered, 4 served and 1 cancelled give 5, while 3 ordered and 5
        // served give 0.
        if (pendingOnly) {
          units = units.subtract(query.getBigDecimal("UNISERVIDO").add(query.getBigDecimal("UNIANULADO")));
          if (units.signum() < 0)
            units = Amounts.ZERO;
        }

        // Units per box are shown as an absolute value, and only when non-zero.
        if (unitsPerBox != null && unitsPerBox.signum() != 0)
          row.set("UNICAJA", unitsPerBox.abs());

        // Boxes are computed from the possibly reduced unit count, so pending mode also reduces
        // boxes.
        row.set("CAJAS", BoxCalculator.computeBoxes(units, unitsPerBox, null));
        row.set("UNIDADES", units);
        row.set("MEDIDA", query.get("A.MEDIDA"));
        row.set("DESCUENTO", discountText);
        row.set("TIPOIVA", query.get("TIPOIVA"));

        // NETO is the discounted price of one unit and IMPORTE that of all units; without
        // showPrices these fields stay unset and accumulateLine does not read them.
        if (showPrices) {
          row.set("PRECIO", price);
          row.set("NETO", AmountMath.applyDiscount(Amounts.ONE, price, discount));
          row.set("IMPORTE", AmountMath.applyDiscount(units, price, discount));
        }

        return row;
    }


  // Article description followed by the line note and the optional reference, series and barcode lines

    private StringBuilder buildDescription(SQLQuery query) {
      // The description comes from the free-text NOMBRE when the line has no article. Otherwise it
      // is the description in the template language, then the article's own description, then its
      // name.
      Object article = query.get("ARTICULO");
      Object note = query.get("OBSERV");
      StringBuilder text = new StringBuilder();

        if (article == null)
          text.append(query.get("NOMBRE"));
        else {
          Object articleText = query.get("I.DESCRIP");
          if (articleText == null)
            articleText = query.get("A.DESCRIP");
          text.append(articleText == null ? query.get("A.NOMBRE") : articleText);
        }

        // The line note follows the description on the same text line, separated by a space.
        if (note != null) {
          text.append(" ");
          text.append(note);
        }

        // Each optional line appears only when the template defines its label and the value
        // exists; for the series line, the series type must be flagged for printing.
        if (owner.firstTemplate.referenceLabel != null && query.get("R.REFERENCIA") != null)
          text.append("\n" + owner.firstTemplate.referenceLabel + ": " + query.get("R.REFERENCIA"));

        if (owner.firstTemplate.seriesLabel != null && query.getBoolean("T.IMPRIMIR"))
          text.append("\n" + owner.firstTemplate.seriesLabel + ": " + query.get("ARTSERIE"));

        if (owner.firstTemplate.barcodeLabel != null && query.get("A.CBARRAS") != null)
          text.append("\n" + owner.firstTemplate.barcodeLabel + ": " + query.get("A.CBARRAS"));

        return text;
    }


  // Series location, or the warehouse location when the series has none

    private String lineLocation(SQLQuery query) {
      String location = query.getString("S.UBICACION");
        return location != null ? location : query.getString("M.UBICACION");
    }


    /**
     * Must see every line exactly once, before any padding that may add a carry-forward row
     * holding this line's amount.
     */
    private void accumulateLine(DataRow row) {
        if (totalUnits != null)
          totalUnits = totalUnits.add(row.getDecimal("UNIDADES"));

        if (showPrices) {
          // Without IVA, every amount goes to bucket 0; otherwise it goes to the line's TIPOIVA
          // bucket, which must be between 0 and 5.
          int ivaRateNumber = owner.applyIva ? row.getInt("TIPOIVA") : 0;
          BigDecimal amount = row.getDecimal("IMPORTE");
          ivaTotals[ivaRateNumber] = ivaTotals[ivaRateNumber].add(amount);
        }
    }


  // Rows still free on the current page

    private int countLineRows() {
        return ReportJob.countPagesBetween(owner.firstTemplate.itemsLayout, owner.nextTemplate.itemsLayout, lineRows);
    }


  // Fills the rest of the page with blank rows, ending with the carry-forward total when totals are printed

    private void padLineRows() {
      // Same condition as grouping in loadLines: a total row is written only when units or amounts
      // are printed.
      boolean withTotal = totalUnits != null || (showPrices && owner.firstTemplate.itemsLayout.hasField("IMPORTE"));
      int rowsLeft = countLineRows();

        // With a total, one row is kept for it. For example, 3 rows left give 2 null padding rows
        // plus the carry-forward row, which fills the page exactly.
        for (int index = withTotal ? 1 : 0; index < rowsLeft; index++)
          lineRows.add(null);

        if (withTotal)
          lineRows.add(buildTotalRow(owner.firstTemplate.carryForwardLabel));
    }


  // Each result contains values for ARTICULO, ARTSERIE, T.IMPRIMIR, S.UBICACION, M.UBICACION, OBSERV, UNIDADES, UNISERVIDO, UNIANULADO, PRECIO, DESCUENTO, DTO1, DTO2, DTO3, A.UNICAJA, A.MEDIDA, A.NOMBRE, A.DESCRIP, A.CBARRAS, I.DESCRIP, R.REFERENCIA and TIPOIVA

    private void loadLines(Integer year, String series, Integer orderNumber) {

        // Prepare the query expression

        Arrays.fill(ivaTotals, Amounts.ZERO);

        // When totals are printed, two rows stay reserved on every page, so padding can always fit
        // the carry-forward row.
        boolean grouping = (totalUnits != null) || (showPrices && owner.firstTemplate.itemsLayout.hasField("IMPORTE"));
        int minRows = grouping ? 2 : 0;

        // The sales warehouse number is placed directly into the SQL text, so it takes no
        // parameter slot.
        int salesWarehouse = owner.managementParams.getSalesParams().getSalesWarehouse();

        StringBuilder sql = new StringBuilder();

        sql.append("SELECT ARTICULO,NOMBRE,ARTSERIE,T.IMPRIMIR,");
        sql.append("S.UBICACION,M.UBICACION,");
        sql.append("OBSERV,UNIDADES,UNISERVIDO,UNIANULADO,");
        sql.append("PRECIO,DESCUENTO,DTO1,DTO2,DTO3,");
        sql.append("A.UNICAJA,A.MEDIDA,A.NOMBRE,A.DESCRIP,A.CBARRAS,");
        sql.append("I.DESCRIP,R.REFERENCIA,TIPOIVA ");

        sql.append("FROM VENPEDLIN,ARTICULOS A,ARTSERIES S,ARTSERTIP T,");
        sql.append("ARTIDIOMAS I,ARTICALM M,VENPEDIDOS P,CLIREFART R ");

        // The *= conditions are outer joins, so a line is kept even without a series, translation,
        // warehouse location or customer reference.
        sql.append("WHERE ARTICULO=A.CODIGO AND ARTICULO*=S.ARTICULO ");
        sql.append("AND ARTSERIE*=S.SERIE AND S.TIPO=T.CODIGO ");
        sql.append("AND ARTICULO*=I.ARTICULO AND ?*=I.IDIOMA ");
        sql.append("AND ARTICULO*=M.ARTICULO AND " + salesWarehouse + "*=M.ALMACEN ");
        sql.append("AND ANYO=P.ANYO AND SERIE=P.SERIE AND NUMERO=P.NUMERO ");
        sql.append("AND P.CLIENTE*=R.CLIENTE AND ARTICULO*=R.ARTICULO ");

        sql.append("AND NOT INVISIBLE ");

        if (pendingOnly)
          sql.append("AND NOT SERVIDO ");

        sql.append("ORDER BY ANYO,SERIE,NUMERO,LINEA ");
        sql.append("INDEX ANYO=?,SERIE=?,NUMERO=?");

        // Run the query

        try (SQLQuery lines = owner.createQuery(sql.toString())) {
          // The parameters follow the order of the ? marks in the text: the language for the
          // translation join first, then year, series and number in the INDEX clause.
          int queryArgIdx = 1;
          lines.set(queryArgIdx++, owner.firstTemplate.language);
          lines.set(queryArgIdx++, year);
          lines.set(queryArgIdx++, series);
          lines.set(queryArgIdx++, orderNumber);

          lines.run();

          // The cursor moves forward only at the end of the loop body, after the current row has
          // been fully used.
          while (lines.hasNext()) {
            DataRow values = buildLine(lines);

            // Split the description into printable lines
            LinkedList columnLines = owner.firstTemplate.itemsLayout.splitLines("NOMBRE", values.getString("NOMBRE"));

            // Unless the template asks for compact lines, a multi-line description gets a trailing
            // null as a blank separator.
            if (!owner.firstTemplate.compactLines && (columnLines.size() > 1)) {
              columnLines.add(null);  // Blank separator line after a multi-line description
            }

            // Move to the next page when only room for the carry-forward rows is left
            if (countLineRows() <= minRows) {
              padLineRows();
            }

            // Accumulate units and amounts
            accumulateLine(values);

            // The first text line stays in the item row; the remaining lines follow as plain
            // strings.
            values.set("NOMBRE", columnLines.removeFirst());

            lineRows.add(values);
            boolean lastWasRow = true;

            // Continuation lines are added while there is room above the reserved rows; otherwise
            // the page is padded and a new one begins.
            while (!columnLines.isEmpty()) {
              if (countLineRows() > minRows) {
                String nextLine = (String)columnLines.removeFirst();
                // After a page break, empty or null lines are dropped until a non-empty line
                // appears, so a new page never starts with blanks; lastWasRow turns true again
                // once a line is added.
                if (lastWasRow || ((nextLine != null) && (nextLine.length() > 0))) {
                  lineRows.add(nextLine);
                  lastWasRow = true;
                }
              }
              else {
                padLineRows();
                lastWasRow = false;
              }
            }

            lines.next();
          }

          // Format note
          addTitleRow(orderNote);

          // Add the template's extra text
          addSeriesRows(owner.firstTemplate.extraText);

          // Add block adjusted to the bottom of the page
          addFooter(grouping);
        }
    }


    /**
     * Builds the closing rows in order: the grand total, then the discounts, then the expenses.
     * Discounts therefore apply only to the line amounts, and the total row shows the amount
     * before discounts.
     */
    private void addFooter(boolean grouping) {
      XArray overrideRows = new XArray();

        if (grouping) {
          overrideRows.add(buildTotalRow(owner.firstTemplate.totalLabel));

            if (showPrices) {
              addDiscountRow(overrideRows, owner.firstTemplate.commercialDiscountLabel, "DTOCOM");
              addDiscountRow(overrideRows, owner.firstTemplate.specialDiscountLabel, "DTOESP");
              addDiscountRow(overrideRows, owner.firstTemplate.earlyPaymentLabel, "DTOPPAG");

              SalesParams params = owner.managementParams.getSalesParams();

                addExpenseRow(overrideRows, owner.firstTemplate.shippingLabel, owner.extraFields.getBigDecimal("PORTES"), params.getIvaPortes());
                addExpenseRow(overrideRows, owner.firstTemplate.packagingLabel, owner.extraFields.getBigDecimal("EMBALAJES"), params.getIvaPackaging());
            }
        }

        // Hands the line rows, the closing rows and footerRows to ReportJob, which places them
        // against the template's footer spec.
        ReportJob.layoutRows(owner.firstTemplate.itemsLayout, owner.nextTemplate.itemsLayout, lineRows, overrideRows, footerRows, owner.firstTemplate.footerSpec);
    }


  // Subtracts a percentage discount from each IVA subtotal and adds a row with the total discount.

    private void addDiscountRow(XArray rows, String messageTemplate, String discountField) {
      // The discount percentage comes from the extra fields loaded with the order header.
      BigDecimal discount = owner.extraFields.getBigDecimal(discountField);

        if ((messageTemplate != null) && (discount.signum() != 0)) {
          BigDecimal totalDiscount = Amounts.ZERO, subtotal;

            for (int index = 0; index <= 5; index++) {
                // Each bucket loses its own rounded share. For example, 200.00 at 5 % loses 10.00
                // and keeps 190.00; the displayed discount is the sum of these rounded shares.
                subtotal = ivaTotals[index].multiply(discount).divide(Amounts.HUNDRED, 2, RoundingMode.HALF_UP);
                ivaTotals[index] = ivaTotals[index].subtract(subtotal);
                totalDiscount = totalDiscount.add(subtotal);
            }

            // Include a row only if prices are printed

            if (owner.firstTemplate.itemsLayout.hasField("IMPORTE")) {
              DataRow displayRow = owner.rowFactory.createRow();
                rows.add(displayRow);
                displayRow.set("TITULO", messageTemplate + "  " + owner.firstTemplate.percentFormat.format(discount) + " %:");
                // Shown as a negative amount, so it reads as a deduction under the total.
                displayRow.set("IMPORTE", totalDiscount.negate());
            }
        }
    }


    private void addExpenseRow(XArray rows, String messageTemplate, BigDecimal amount, Integer overrideIvaRateNumber) {
        // A zero expense adds neither a row nor an amount.
        if (amount.signum() == 0)  return;

        // Include a row only if prices are printed

        if (owner.firstTemplate.itemsLayout.hasField("IMPORTE")) {
          DataRow displayRow = owner.rowFactory.createRow();
            rows.add(displayRow);
            displayRow.set("TITULO", messageTemplate + ":");
            displayRow.set("IMPORTE", amount);
        }

        // When totals include VAT, the amount is added with its VAT under rate 0

      int ivaRateNumber = overrideIvaRateNumber != null && owner.applyIva ? overrideIvaRateNumber.intValue() : 0;

        // When totals include VAT, the amount is grossed up at its rate (plus surcharge when it
        // applies), rounded to 2 decimals, and moved to bucket 0 so writeTotals does not tax it
        // again. Otherwise it stays in its rate bucket.
        if (ivaRateNumber > 0)
          if (owner.firstTemplate.ivaIncluded) {
            BigDecimal ratePct = ivaRate(ivaRateNumber);
            if (owner.applySurcharge)
              ratePct = ratePct.add(surchargeRate(ivaRateNumber));
            amount = AmountMath.applyVatRate(amount, ratePct, 2);
            ivaRateNumber = 0;
          }

        // Add amount to ivaTotals

        ivaTotals[ivaRateNumber] = ivaTotals[ivaRateNumber].add(amount);
    }


  private BigDecimal lineIvaRate(DataRow r) {
    return ivaRate(r.getInt("TIPOIVA"));
  }


  /**
   * The rate configured on the order's VAT series wins; only a null slot falls back to the general
   * VAT table.
   */
  private BigDecimal ivaRate(int ivaRateNumber) {
    BigDecimal rate = owner.ivaRates[ivaRateNumber];
    return rate == null ? owner.managementParams.getGeneralParams().getIvaParams().getIvaType(ivaRateNumber).getRate() : rate;
  }


  private BigDecimal lineSurcharge(DataRow r) {
    return surchargeRate(r.getInt("TIPOIVA"));
  }


  /**
   * Surcharge rates always come from the general VAT table, never from the series.
   */
  private BigDecimal surchargeRate(int ivaRateNumber) {
    return owner.managementParams.getGeneralParams().getIvaParams().getIvaType(ivaRateNumber).getSurcharge();
  }


    /**
     * Sums all six buckets at the moment of the call, so carry-forward rows show the running
     * amount up to that point, and the final total shows the amount before footer discounts.
     */
    private DataRow buildTotalRow(String titleTemplate) {
      BigDecimal totalAmount = Amounts.ZERO;

        for (BigDecimal subtotal : ivaTotals)
          totalAmount = totalAmount.add(subtotal);

      DataRow displayRow = owner.rowFactory.createRow();

        displayRow.set("TITULO", titleTemplate + ":");
        // Null when units are not tracked.
        displayRow.set("UNIDADES", totalUnits);
        displayRow.set("IMPORTE", totalAmount);

        return displayRow;
    }


    private void initPagination() {
        // Counted for one copy; every copy repeats the same pages.
        totalPages = ReportJob.countRowPages(owner.firstTemplate.itemsLayout, owner.nextTemplate.itemsLayout, lineRows, footerRows, owner.firstTemplate.footerSpec);
        currentPage = 0;  // Set by advancePage()
    }


    private boolean isFinished() {
        return (!hasRemainingContent()) && (!hasMoreCopies());
    }


    /**
     * Content remains while a line or footer row is unread, or while the current items table lacks
     * space for the footer spec.
     */
    private boolean hasRemainingContent() {
        return (rowCursor < lineRows.size())
            || (footerCursor < footerRows.size())
            || !ReportJob.hasSpace(itemsSection, owner.firstTemplate.footerSpec);
    }


    private boolean hasMoreCopies() {
        return pagesDone < copyCount;
    }


    /**
     * Either moves to the next page of the current copy, or rewinds both cursors and starts a new
     * copy. pagesDone starts at 0, so NUMCOPIAS counts repeats: a value of 2 gives three passes,
     * and 0 gives one.
     */
    private void advancePage(int pageNumber) {
        if (hasRemainingContent())
            currentPage += 1;
        else if (hasMoreCopies()) {
            rowCursor = footerCursor = 0;
            currentPage = 1;
            ++pagesDone;
        }
        else  throw new AssertionError();

        // Integer.MAX_VALUE marks "not yet recorded", so only the first page of the first repeat
        // is stored.
        if (pagesDone>0 && owner.firstCopyPage == Integer.MAX_VALUE) owner.firstCopyPage = pageNumber;
    }



    /**
     * Writes each non-null address field in turn to the TEXTO column, then overlays the client
     * code.
     */
    private void writeCustomerBlock(ReportPage page) {

        // Customer block

        TableBuilder addressTable = owner.firstTemplate.addressLayout.createTable();

            if (customerName != null)  addressTable.setValue("TEXTO", (Object) customerName);
            if (customerContact != null)  addressTable.setValue("TEXTO", (Object) customerContact);
            if (customerAddress != null)  addressTable.setValue("TEXTO", (Object) customerAddress);
            if (customerAddress2 != null)  addressTable.setValue("TEXTO", (Object) customerAddress2);

            // Postcode and town share one line, separated by two spaces, when at least one is
            // present.
            if (customerZip != null || customerTown != null) {
              StringBuilder cityLine = new StringBuilder();
                if (customerZip != null)  cityLine.append(customerZip + "  ");
                if (customerTown != null)  cityLine.append(customerTown);
                addressTable.setValue("TEXTO", (Object) cityLine.toString());
            }

            if (customerProvince != null)  addressTable.setValue("TEXTO", (Object) customerProvince);
            if (customerCountry != null)  addressTable.setValue("TEXTO", (Object) customerCountry);

        // Customer code at the bottom right of the address block.

        TextCell codeCell = new TextCell(addressTable.getTableBounds());

            codeCell.setAlignment(Alignment.RIGHT, VerticalAlignment.BOTTOM);
            codeCell.setText((Object) ("C\u00f3d: " + clientCode + " "));

        // Include the table

            page.add(addressTable);
            page.add(codeCell);
    }



    private void writeHeaderBlock(ReportPage page) {
        TableBuilder headerTable;

        // Write header

        headerTable = currentPart().headerLayout.createTable();

            headerTable.setValue("PEDIDO", (Object) orderRef);
            headerTable.setValue("FECHAP", orderDate);
            // For example, the second of five pages reads "2  /  5".
            headerTable.setValue("PAGINA", (Object) (currentPage + "  /  " + totalPages));

            // These columns are optional in the header layout, so they are written only when the
            // layout has them.
            headerTable.setIfPresent("FECHAS", serviceDate);
            headerTable.setIfPresent("PROVEEDOR", (Object) supplierName);
            headerTable.setIfPresent("TELEFONO", (Object) customerPhone);
            headerTable.setIfPresent("FAX", (Object) customerFax);
            headerTable.setIfPresent("DNICIF", (Object) customerTaxId);

            page.add(headerTable);
    }



    /**
     * Each page gets a new items table from the current template part; itemsSection keeps it so
     * hasRemainingContent and the footer code can check its space.
     */
    private void writeItemsSection(ReportPage page) {
        // Items section

            itemsSection = currentPart().itemsLayout.createTable();

            page.add(itemsSection);

        // Write text

        fillItems();
        // Footer rows are printed only after fillItems, so they follow any item rows left on the
        // page.
        continueItems();
    }


  // Writes item rows while the section has room, starting at rowCursor.

  private void fillItems() {
      // A TITULO column is added over the description area, right-aligned, so total, discount and
      // expense labels appear where descriptions normally go.
      Rectangle descriptionRectangle = itemsSection.getColumnBounds("NOMBRE");
        itemsSection.addColumn("TITULO", FontStyle.NORMAL, descriptionRectangle.x, descriptionRectangle.width, Alignment.RIGHT);

        // Stops when the page is full, leaving rowCursor on the first unprinted entry for the next
        // page.
        while ((rowCursor < lineRows.size()) && (itemsSection.remainingLines() > 0)) {
            Object lineData = lineRows.get(rowCursor++);
            if (lineData instanceof DataRow) {
              DataRow row = (DataRow)lineData;

                // Rows with a title are total, discount or expense rows; each printed numeric
                // column is underlined after the row.
                if (!row.isNull("TITULO")) {
                    // Group total
                    itemsSection.setValue("TITULO", row.getValue("TITULO"));
                    itemsSection.setIfPresent("UNIDADES", row.getValue("UNIDADES"));
                    itemsSection.setIfPresent("IMPORTE", row.getValue("IMPORTE"));
                    itemsSection.newLine();

                    for (String column : new String[] {"ARTICULO", "ARTSERIE", "UBICACION", "CAJAS", "UNICAJA", "UNIDADES",
                            "MEDIDA", "PRECIO", "DESCUENTO", "NETO", "IMPORTE"})
                        if (itemsSection.hasColumn(column))
                            itemsSection.underline(column, column);
                }
                else {
                    itemsSection.setIfPresent("SUREFERENCIA", row.getValue("SUREFERENCIA"));
                    itemsSection.setIfPresent("ARTICULO", row.getValue("ARTICULO"));
                    itemsSection.setValue("NOMBRE", row.getValue("NOMBRE"));
                    itemsSection.setIfPresent("ARTSERIE", row.getValue("ARTSERIE"));

                    itemsSection.setIfPresent("UBICACION", row.getValue("UBICACION"));

                  BigDecimal unitCount = row.getDecimal("UNIDADES");

                    // A line with zero or no units prints only its text columns, with no
                    // quantities, prices or IVA.
                    if (unitCount != null && unitCount.signum() != 0) {
                        itemsSection.setIfPresent("CAJAS", row.getValue("CAJAS"));
                        itemsSection.setIfPresent("UNICAJA", row.getValue("UNICAJA"));
                        itemsSection.setIfPresent("UNIDADES", unitCount);
                        itemsSection.setIfPresent("MEDIDA", row.getValue("MEDIDA"));

                      BigDecimal amount = row.getDecimal("PRECIO");

                        // Price columns print only for a non-zero price; the other price fields
                        // are null when prices are hidden.
                        if (amount != null && amount.signum() != 0) {
                            itemsSection.setIfPresent("PRECIO", amount);
                            itemsSection.setIfPresent("DESCUENTO", row.getValue("DESCUENTO"));
                            itemsSection.setIfPresent("NETO", row.getValue("NETO"));
                            itemsSection.setIfPresent("IMPORTE", row.getValue("IMPORTE"));
                        }

                        writeIvaCell(row);
                    }

                    itemsSection.newLine();
                }
            }
            else {
                // Plain strings are continuation lines; null padding entries print as empty lines.
                itemsSection.setValue("NOMBRE", (Object) (String)lineData);
                itemsSection.newLine();
            }
        }
    }



    private void writeIvaCell(DataRow row) {
        // The rate is shown only when the layout has the column, IVA is charged and the line has a
        // rate number.
        if (itemsSection.hasColumn("IVAPOR"))
          if (owner.applyIva && (!row.isNull("TIPOIVA")))
            if (owner.applySurcharge) {
              StringBuilder ivaText = new StringBuilder();

              ivaText.append(TextUtil.formatNumber(lineIvaRate(row), owner.firstTemplate.numberFormat));

              String surchargeString = TextUtil.formatNumber(lineSurcharge(row), owner.firstTemplate.numberFormat);
                // The joiner is chosen by length. For example, a 5-character rate and a
                // 5-character surcharge make 10, over 9, so "+" is used without spaces; shorter
                // pairs get " + ".
                ivaText.append(ivaText.length() + surchargeString.length() > 9 ? "+" : " + ");
                ivaText.append(surchargeString);

                itemsSection.setValue("IVAPOR", (Object) ivaText.toString());
            }
            else
                itemsSection.setValue("IVAPOR", lineIvaRate(row));
    }



    private void continueItems() {

        // Print the footer rows that fit after the items

        footerCursor = ReportJob.printRows(itemsSection, lineRows, rowCursor, footerRows, footerCursor);
    }



    private void writeTotals(ReportPage page) {
        // Without prices, no total cell is printed at all.
        if (!showPrices)  return;

        // Add IVA

        BigDecimal totalInvoice = Amounts.ZERO;
        for (BigDecimal subTotal : ivaTotals)
          totalInvoice = totalInvoice.add(subTotal);

            // When totals include VAT, each rate bucket adds its VAT and, if applicable, its
            // surcharge, each rounded separately. For example, 100.00 at 21 % with a 5.2 %
            // surcharge adds 21.00 and 5.20. Bucket 0 is never taxed.
            if (owner.firstTemplate.ivaIncluded)
                for (int index = 1; index <= 5; index++) {
                    if (ivaTotals[index].signum() == 0) continue;
                    totalInvoice = totalInvoice.add(
                        ivaTotals[index].multiply(ivaRate(index)).divide(Amounts.HUNDRED, 2, RoundingMode.HALF_UP)
                    );
                    if (owner.applySurcharge)
                        totalInvoice = totalInvoice.add(
                            ivaTotals[index].multiply(surchargeRate(index)).divide(Amounts.HUNDRED, 2, RoundingMode.HALF_UP)
                        );
                }

        // Print in the TOTAL tray

        TextCell totalCell = owner.firstTemplate.totalLayout.createCell();

            // The amount is formatted with the template's format and followed by two spaces and
            // the currency symbol.
            totalCell.setText((Object) (owner.firstTemplate.amountFormat.format(totalInvoice) + "  " + currencySymbol));

        // Add the TOTAL element to the page

            page.add(totalCell);
    }



    /**
     * Every field named in the extras layout takes its value from owner.extraFields; fields
     * without a value stay empty.
     */
    private void writeExtras(ReportPage page) {
        FieldList extrasList = owner.firstTemplate.extrasLayout.createList();

            page.add(extrasList);

        Iterator<String> elementIds = extrasList.fieldNames();

            while (elementIds.hasNext()) {
              String elementId = elementIds.next();
              Object elementValue = owner.extraFields.get(elementId);

                if (elementValue != null)  extrasList.set(elementId, elementValue);
            }
    }



    /**
     * Records where the blank page fell and returns the same shared page object; neither cursors
     * nor page counters change.
     */
    private ReportPage returnCachedPage(int pageNumber) {
        owner.blankPageNumber.set(pageNumber);
        return owner.firstTemplate.blankPage;
    }


// The section of the template applicable to the current page

    private OrderTemplate currentPart() {
        // advancePage resets currentPage to 1 for each copy, so every copy's first page uses the
        // first-page template again.
        return currentPage == 1 ? owner.firstTemplate : owner.nextTemplate;
    }


}
