package app.sales;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import bd4.jdbc.Procedure;
import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;
import lib.util.XArray;
import lib.util.XDate;
import lib.util.XMap;

/**
 * PRESUPUESTOS_MENU (option, values): the options of the quote window's menu (BudgetForm2); values
 * start with the quote's ANYO, SERIE and NUMERO.
 * <ul>
 * <li>'CLIENTES' (NewCustomerForm) creates the customer of the quote from the data typed on it (type,
 * name, trade name, address, address 2, postal code, town, province, country, tax id, country code,
 * tax id type, phone, fax, email, web, contact, currency) and makes it the quote's CLIENTE.</li>
 * <li>'VENPEDIDOS' (SalesOrderForm), 'VENALBARANES' (SalesDeliveryForm) and 'DUPLICAR'
 * (DuplicateBudgetForm) take the LINEA of the quote's lines chosen (none: all), the new document's
 * year, series and date: they make a sales order or delivery note of the quote (PRESANYO, PRESSERIE
 * and PRESNUMERO keep it), or a new quote in study, with those lines, and return its NUMERO.</li>
 * <li>'COMALBARANES' (PurchaseDeliveryForm) takes the lines, no year and series, the date, and the
 * supplier, the note's number and the warehouse: it makes the supplier's delivery note of the quote
 * with the lines chosen at the supplier's prices, and returns its NUMERO.</li>
 * <li>'TRABAJOS' (JobForm) takes the same, the year, department and date of the job and the
 * warehouse of its materials: it makes a job of the quote whose materials are the lines chosen.</li>
 * <li>'COPIAR' (BudgetLineForm) adds to the quote every line of the quote of values[3..5]; 'PRECIOS'
 * (BudgetForm) gives the lines with an article its price and discounts for the quote's customer.</li>
 * <li>'COMPEDIDOS' (PurchaseOrderForm) takes the same and the supplier: it makes a purchase order of
 * the quote that orders what its lines chosen need, and returns its NUMERO.</li>
 * </ul>
 */
public class QuoteMenu extends Procedure {
    private static final SQLRowType rowType = new SQLRowType(), noteRowType = new SQLRowType();
    static {
        rowType.add("NUMERO", Types.INTEGER);
        // A supplier's delivery note has the supplier's number.
        noteRowType.add("NUMERO", Types.CHAR);
    }

    /** The columns that a sales order takes from its quote. */
    private static final String[] ORDER_COLUMNS = { "CLIENTE", "PROYECTO", "REFERENCIA", "FORMAPAGO", "DTOCOM", "DTOESP",
            "DTOPPAG", "TARIFA", "DESCUENTO", "TARIFACLI", "CAMBIO", "PORTES", "EMBALAJES", "REPRESENTANTE", "COMISION",
            "OBSERV", "OBSINT" };
    /** The columns that a sales delivery note takes from its quote. */
    private static final String[] NOTE_COLUMNS = { "CLIENTE", "PROYECTO", "REFERENCIA", "FORMAPAGO", "DTOCOM", "DTOESP",
            "DTOPPAG", "TARIFA", "DESCUENTO", "TARIFACLI", "MONEDA", "CAMBIO", "PORTES", "EMBALAJES", "REPRESENTANTE",
            "COMISION", "OBSERV" };
    /** The columns of a quote's line that the lines made from it take. */
    private static final String[] LINE_COLUMNS = { "ARTICULO", "NOMBRE", "UNIDADES", "PRECIO", "DESCUENTO", "DTO1", "DTO2",
            "DTO3", "TIPOIVA", "CANON", "INVISIBLE", "OBSERV", "OBSINT" };

    private CustomerCreate customers;
    private OrderLineManager orders;
    private LineEditor orderLines;
    private DeliveryNoteEditor notes;
    private QuoteLine noteLines;
    private PreparedStatement warehouseQuery;
    private OrderLineManager purchaseOrders;
    private QuoteLineToPurchaseLine purchaseLines;
    private PreparedStatement supplierQuery, rateQuery;
    private PurchaseNoteForm purchaseNotes;
    private PurchaseDeliveryLineForm purchaseNoteLines;
    private JobArchive jobs;
    private WorkOrderMaterials jobMaterials;
    private BudgetHeader quotes;
    private BudgetLine quoteLines;
    private ArticleLookup articles;
    private PreparedStatement quoteQuery, linesQuery;
    private SQLRow result;

    @Override
    public void execute(XArray args) throws SQLException {
        String option = (String) args.get(0);
        XArray values = (XArray) args.get(1);
        result = null;
        switch (option) {
            case "CLIENTES" -> createCustomer(values);
            case "VENPEDIDOS" -> createOrder(values);
            case "VENALBARANES" -> createDeliveryNote(values);
            case "COMPEDIDOS" -> createPurchaseOrder(values);
            case "TRABAJOS" -> createJob(values);
            case "COMALBARANES" -> createPurchaseNote(values);
            case "DUPLICAR" -> duplicate(values);
            case "COPIAR" -> copyLines(values);
            case "PRECIOS" -> updatePrices(values);
            default -> throw new SQLException("Opción desconocida: " + option);
        }
    }

    private void createCustomer(XArray values) throws SQLException {
        if (customers == null) {
            customers = new CustomerCreate();
            customers.attach(this);
        }
        int i = 3;
        Integer code = customers.createCustomer(null, (Integer) values.get(i++), (String) values.get(i++), (String) values.get(i++),
                (String) values.get(i++), (String) values.get(i++), (String) values.get(i++), (String) values.get(i++),
                (String) values.get(i++), (String) values.get(i++), (String) values.get(i++), (String) values.get(i++),
                (Integer) values.get(i++), (String) values.get(i++), null, (String) values.get(i++), (String) values.get(i++),
                (String) values.get(i++), (String) values.get(i++), new XDate(), null, (Integer) values.get(i++), null, null,
                null, null, null, false, null);
        try (PreparedStatement ps = prepare("UPDATE PRESUPUESTOS SET CLIENTE=? WHERE ANYO=? AND SERIE=? AND NUMERO=?")) {
            ps.setObject(1, code);
            for (int k = 0; k < 3; k++) ps.setObject(k + 2, values.get(k));
            if (ps.executeUpdate() == 0) throw new SQLException("No existe el presupuesto.");
        }
    }

    /** The quote of the key that the values start with; fails when there is none. */
    private ResultSet quote(XArray values) throws SQLException {
        if (quoteQuery == null) quoteQuery = prepare("SELECT * FROM PRESUPUESTOS WHERE ANYO=? AND SERIE=? AND NUMERO=?");
        for (int k = 0; k < 3; k++) quoteQuery.setObject(k + 1, values.get(k));
        ResultSet rs = quoteQuery.executeQuery();
        if (!rs.next()) throw new SQLException("No existe el presupuesto.");
        return rs;
    }

    /** The quote's lines, in their order; chosen tells the LINEA listed in values[3] (all of them when none is). */
    private ResultSet lines(XArray values) throws SQLException {
        if (linesQuery == null)
            linesQuery = prepare("SELECT * FROM PRESUPLIN ORDER BY ANYO,SERIE,NUMERO,LINEA INDEX ANYO=?,SERIE=?,NUMERO=?");
        for (int k = 0; k < 3; k++) linesQuery.setObject(k + 1, values.get(k));
        return linesQuery.executeQuery();
    }

    private static boolean chosen(XArray values, ResultSet line) throws SQLException {
        XArray chosen = (XArray) values.get(3);
        return chosen.isEmpty() || chosen.contains(line.getObject("LINEA"));
    }

    /** A sales order of the quote, in the year, series and date of values[4..6]. */
    private void createOrder(XArray values) throws SQLException {
        if (orders == null) {
            orders = new OrderLineManager();
            orders.attach(this);
            orderLines = new LineEditor();
            orderLines.attach(this);
        }
        ResultSet quote = quote(values);
        orders.loadHeaders("VENPEDIDOS");
        orders.clear();
        SQLRow order = orders.getRow();
        order.set("ANYO", values.get(4));
        order.set("SERIE", values.get(5));
        order.setNull("NUMERO");
        order.set("FPEDIDO", values.get(6));
        for (String column : ORDER_COLUMNS) order.set(column, quote);
        order.set("PRESANYO", values.get(0));
        order.set("PRESSERIE", values.get(1));
        order.set("PRESNUMERO", values.get(2));
        for (String total : new String[] { "TOTPEDIDO", "TOTPENDIENTE", "TOTSERVIDO", "TOTANULADO" }) order.set(total, Amounts.ZERO);
        orders.save();
        ResultSet rs = lines(values);
        orderLines.open("VENPEDLIN");
        while (rs.next()) {
            if (!chosen(values, rs)) continue;
            orderLines.clear();
            SQLRow line = orderLines.getRow();
            for (String key : new String[] { "ANYO", "SERIE", "NUMERO" }) line.set(key, order.get(key));
            line.setNull("LINEA");
            for (String column : LINE_COLUMNS) line.set(column, rs);
            line.set("UNISERVIDO", Amounts.ZERO);
            line.set("UNIANULADO", Amounts.ZERO);
            line.set("SERVIDO", Boolean.FALSE);
            orderLines.insert();
        }
        // The order's lines are all pending: its totals and its customer's PDTSERV follow them.
        orderLines.updateTotals();
        returnNumber(order.getInteger("NUMERO"));
    }

    /**
     * A sales delivery note of the quote, in the year, series and date of values[4..6]; its lines
     * leave the stock of the series' warehouse, as the delivery-note window's lines do.
     */
    private void createDeliveryNote(XArray values) throws SQLException {
        if (notes == null) {
            notes = new DeliveryNoteEditor();
            notes.attach(this);
            noteLines = new QuoteLine();
            noteLines.attach(this);
            warehouseQuery = prepare("SELECT ALMACEN FROM VENSERIES WHERE CODIGO=?");
        }
        ResultSet quote = quote(values);
        notes.defineTable();
        notes.clear();
        SQLRow note = notes.getRow();
        note.set("ANYO", values.get(4));
        note.set("SERIE", values.get(5));
        note.setNull("NUMERO");
        note.set("FECHA", values.get(6));
        for (String column : NOTE_COLUMNS) note.set(column, quote);
        note.set("PRESANYO", values.get(0));
        note.set("PRESSERIE", values.get(1));
        note.set("PRESNUMERO", values.get(2));
        note.set("TOTALBARAN", Amounts.ZERO);
        note.set("IMPRIMIR", Boolean.FALSE);
        notes.insert();
        warehouseQuery.setObject(1, values.get(5));
        Object warehouse;
        try (ResultSet rs = warehouseQuery.executeQuery()) {
            warehouse = rs.next() ? rs.getObject(1) : null;
        }
        ResultSet rs = lines(values);
        while (rs.next()) {
            if (!chosen(values, rs)) continue;
            noteLines.defineTable();
            SQLRow line = noteLines.getRow();
            for (String key : new String[] { "ANYO", "SERIE", "NUMERO" }) line.set(key, note.get(key));
            line.setNull("LINEA");
            line.set("CLIENTE", note.get("CLIENTE"));
            line.set("FECHA", values.get(6));
            line.set("ALMACEN", warehouse);
            line.set("TIPOLIN", "N");
            line.set("CAJAS", rs);
            for (String column : LINE_COLUMNS) if (!column.equals("INVISIBLE") && !column.equals("OBSINT")) line.set(column, rs);
            noteLines.insert();
        }
        returnNumber(note.getInteger("NUMERO"));
    }

    /**
     * A purchase order to the supplier of values[7], in the year, series and date of values[4..6]:
     * with the supplier's terms, and a line for each of the quote's lines chosen (PRESUPLIN_COMPEDLIN).
     */
    private void createPurchaseOrder(XArray values) throws SQLException {
        if (purchaseOrders == null) {
            purchaseOrders = new OrderLineManager();
            purchaseOrders.attach(this);
            purchaseLines = new QuoteLineToPurchaseLine();
            purchaseLines.attach(this);
            supplierQuery = prepare("SELECT MONEDA,FORMAPAGO,DTOCOM,DTOESP,DTOPPAG,TPORTES FROM PROVEEDORES WHERE CODIGO=?");
        }
        ResultSet quote = quote(values);
        supplierQuery.setObject(1, values.get(7));
        ResultSet supplier = supplierQuery.executeQuery();
        if (!supplier.next()) throw new SQLException("No existe el proveedor.");
        purchaseOrders.loadHeaders("COMPEDIDOS");
        purchaseOrders.clear();
        SQLRow order = purchaseOrders.getRow();
        order.set("ANYO", values.get(4));
        order.set("SERIE", values.get(5));
        order.setNull("NUMERO");
        order.set("FPEDIDO", values.get(6));
        order.set("PROVEEDOR", values.get(7));
        for (String column : new String[] { "FORMAPAGO", "DTOCOM", "DTOESP", "DTOPPAG", "TPORTES" }) order.set(column, supplier);
        order.set("CAMBIO", rate((Integer) supplier.getObject("MONEDA"), (XDate) values.get(6)));
        order.set("PROYECTO", quote);
        order.set("REFERENCIA", quote);
        order.set("PRESANYO", values.get(0));
        order.set("PRESSERIE", values.get(1));
        order.set("PRESNUMERO", values.get(2));
        for (String total : new String[] { "TOTPEDIDO", "TOTPENDIENTE", "TOTSERVIDO", "TOTANULADO" }) order.set(total, Amounts.ZERO);
        purchaseOrders.save();
        ResultSet rs = lines(values);
        while (rs.next()) {
            if (!chosen(values, rs)) continue;
            XArray args = new XArray();
            for (int k = 0; k < 3; k++) args.add(values.get(k));
            args.add(rs.getObject("LINEA"));
            for (String key : new String[] { "ANYO", "SERIE", "NUMERO" }) args.add(order.get(key));
            purchaseLines.execute(args);
        }
        returnNumber(order.getInteger("NUMERO"));
    }

    /**
     * The purchase delivery note of the supplier, number and warehouse of values[7..9] on the date of
     * values[6], with the supplier's terms: its lines are the quote's lines chosen at the supplier's
     * prices (FRM_COMALBLIN), entering the warehouse.
     */
    private void createPurchaseNote(XArray values) throws SQLException {
        if (purchaseNotes == null) {
            purchaseNotes = new PurchaseNoteForm();
            purchaseNotes.attach(this);
            purchaseNoteLines = new PurchaseDeliveryLineForm();
            purchaseNoteLines.attach(this);
        }
        if (articles == null) {
            articles = new ArticleLookup();
            articles.attach(this);
        }
        if (supplierQuery == null) supplierQuery = prepare("SELECT MONEDA,FORMAPAGO,DTOCOM,DTOESP,DTOPPAG,TPORTES FROM PROVEEDORES WHERE CODIGO=?");
        ResultSet quote = quote(values);
        Object project = quote.getObject("PROYECTO");
        Integer supplierCode = (Integer) values.get(7);
        supplierQuery.setObject(1, supplierCode);
        ResultSet supplier = supplierQuery.executeQuery();
        if (!supplier.next()) throw new SQLException("No existe el proveedor.");
        BigDecimal exchange = rate((Integer) supplier.getObject("MONEDA"), (XDate) values.get(6));
        purchaseNotes.defineTable();
        purchaseNotes.clear();
        SQLRow note = purchaseNotes.getRow();
        note.set("PROVEEDOR", supplierCode);
        note.set("FECHA", values.get(6));
        note.set("NUMERO", values.get(8));
        for (String column : new String[] { "FORMAPAGO", "DTOCOM", "DTOESP", "DTOPPAG", "TPORTES" }) note.set(column, supplier);
        note.set("CAMBIO", exchange);
        note.set("PROYECTO", project);
        note.set("PORTES", Amounts.ZERO);
        note.set("EMBALAJES", Amounts.ZERO);
        note.set("TOTALBARAN", Amounts.ZERO);
        note.set("PRESANYO", values.get(0));
        note.set("PRESSERIE", values.get(1));
        note.set("PRESNUMERO", values.get(2));
        purchaseNotes.insert();
        ResultSet rs = lines(values);
        java.util.List<XMap> noteLines = new java.util.ArrayList<>();
        while (rs.next()) {
            if (!chosen(values, rs)) continue;
            XMap line = new XMap();
            for (String column : new String[] { "PROVEEDOR", "FECHA", "NUMERO" }) line.put(column, note.get(column));
            line.put("ALMACEN", values.get(9));
            for (String column : new String[] { "ARTICULO", "NOMBRE", "CAJAS", "UNIDADES", "CANON", "OBSERV" }) line.put(column, rs.getObject(column));
            noteLines.add(line);
        }
        for (XMap line : noteLines) {
            String article = (String) line.get("ARTICULO");
            SQLRow price = article == null ? null : articles.find(article, "P", supplierCode, exchange);
            if (article != null && price == null) throw new SQLException("No se ha encontrado el art\u00edculo '" + article + "'.");
            if (price != null)
                for (String column : new String[] { "PRECIO", "DESCUENTO", "DTO1", "DTO2", "DTO3", "TIPOIVA", "NETO" }) line.put(column, price.get(column));
            XArray insert = new XArray();
            insert.add("INSERT");
            insert.add(line);
            purchaseNoteLines.execute(insert);
        }
        returnNumber(note.get("NUMERO"));
    }

    /**
     * A job of the quote's customer in the year, department and date of values[4..6]: its materials
     * are the quote's lines chosen, taken from the warehouse of values[7] (FRM_TRABAMAT).
     */
    private void createJob(XArray values) throws SQLException {
        if (jobs == null) {
            jobs = new JobArchive();
            jobs.attach(this);
            jobMaterials = new WorkOrderMaterials();
            jobMaterials.attach(this);
        }
        ResultSet quote = quote(values);
        jobs.defineTable();
        jobs.clear();
        SQLRow job = jobs.getRow();
        job.set("ANYO", values.get(4));
        job.set("DEPARTAMENTO", values.get(5));
        job.setNull("NUMERO");
        job.set("FECHA", values.get(6));
        job.set("SITUACION", "0");
        for (String column : new String[] { "CLIENTE", "PROYECTO", "REFERENCIA", "CAMBIO" }) job.set(column, quote);
        job.set("TOTALMAT", Amounts.ZERO);
        job.set("TOTALMOB", Amounts.ZERO);
        job.set("PRESANYO", values.get(0));
        job.set("PRESSERIE", values.get(1));
        job.set("PRESNUMERO", values.get(2));
        jobs.insert();
        ResultSet rs = lines(values);
        java.util.List<XMap> materials = new java.util.ArrayList<>();
        while (rs.next()) {
            if (!chosen(values, rs)) continue;
            XMap line = new XMap();
            for (String column : new String[] { "ANYO", "DEPARTAMENTO", "NUMERO", "CLIENTE", "FECHA" }) line.put(column, job.get(column));
            line.put("ALMACEN", values.get(7));
            for (String column : new String[] { "ARTICULO", "NOMBRE", "CAJAS", "UNIDADES", "PRECIO", "DESCUENTO", "TIPOIVA", "CANON",
                    "INVISIBLE", "OBSERV", "OBSINT" })
                line.put(column, rs.getObject(column));
            materials.add(line);
        }
        for (XMap line : materials) {
            XArray insert = new XArray();
            insert.add("INSERT");
            insert.add(line);
            jobMaterials.execute(insert);
        }
        returnNumber(job.getInteger("NUMERO"));
    }

    /** The exchange rate of the currency on the date (CAMBIOS); the company's own currency, code 1, has rate 1. */
    private BigDecimal rate(Integer currency, XDate date) throws SQLException {
        if (currency == null || currency == 1) return Amounts.ONE;
        if (rateQuery == null) rateQuery = prepare("SELECT CAMBIO FROM CAMBIOS WHERE MONEDA=? AND FECHA<=? ORDER BY FECHA DESC");
        rateQuery.setObject(1, currency);
        rateQuery.setObject(2, date);
        try (ResultSet rs = rateQuery.executeQuery()) {
            if (!rs.next()) throw new SQLException("No hay cambio de la moneda " + currency + " en la fecha " + date + ".");
            return rs.getBigDecimal(1);
        }
    }

    /** A copy of the quote in study, in the year, series and date of values[4..6]. */
    private void duplicate(XArray values) throws SQLException {
        if (quotes == null) {
            quotes = new BudgetHeader();
            quotes.attach(this);
        }
        ResultSet quote = quote(values);
        quotes.defineTable();
        quotes.clear();
        SQLRow copy = quotes.getRow();
        for (int i = 1; i <= copy.getType().getColumnCount(); i++) copy.set(copy.getType().getName(i), quote);
        copy.set("ANYO", values.get(4));
        copy.set("SERIE", values.get(5));
        copy.setNull("NUMERO");
        copy.set("FECHA", values.get(6));
        copy.set("SITUACION", "0");
        copy.setNull("FECHAPRES");
        copy.setNull("FECHAFIN");
        // The lines copied add their amounts up again.
        copy.set("TOTAL", quote.getBigDecimal("TOTALMOB") == null ? Amounts.ZERO : quote.getBigDecimal("TOTALMOB"));
        quotes.insert();
        addLines(values, copy);
        returnNumber(copy.getInteger("NUMERO"));
    }

    /** Adds the lines chosen of the quote of values to the quote of the key (its ANYO, SERIE and NUMERO). */
    private void addLines(XArray values, SQLRow key) throws SQLException {
        if (quoteLines == null) {
            quoteLines = new BudgetLine();
            quoteLines.attach(this);
        }
        ResultSet rs = lines(values);
        quoteLines.defineTable();
        while (rs.next()) {
            if (!chosen(values, rs)) continue;
            quoteLines.clear();
            SQLRow line = quoteLines.getRow();
            for (String column : new String[] { "ANYO", "SERIE", "NUMERO" }) line.set(column, key.get(column));
            line.setNull("LINEA");
            line.set("CAJAS", rs);
            for (String column : LINE_COLUMNS) line.set(column, rs);
            quoteLines.insert();
        }
    }

    /** Adds every line of the quote of values[3..5] to the quote of values[0..2]. */
    private void copyLines(XArray values) throws SQLException {
        quote(values);
        SQLRow key = createRow(keyType());
        for (int k = 0; k < 3; k++) key.set(new String[] { "ANYO", "SERIE", "NUMERO" }[k], values.get(k));
        XArray source = new XArray();
        for (int k = 3; k < 6; k++) source.add(values.get(k));
        source.add(new XArray());
        quote(source);
        addLines(source, key);
    }

    private static SQLRowType keyType() {
        SQLRowType type = new SQLRowType();
        type.add("ANYO", Types.INTEGER);
        type.add("SERIE", Types.CHAR);
        type.add("NUMERO", Types.INTEGER);
        return type;
    }

    /**
     * The lines of the quote with an article take the article's price and discounts for the
     * quote's customer (its tariff) at the quote's exchange rate.
     */
    private void updatePrices(XArray values) throws SQLException {
        if (articles == null) {
            articles = new ArticleLookup();
            articles.attach(this);
        }
        if (quoteLines == null) {
            quoteLines = new BudgetLine();
            quoteLines.attach(this);
        }
        ResultSet quote = quote(values);
        Integer customer = (Integer) quote.getObject("CLIENTE");
        BigDecimal exchange = quote.getBigDecimal("CAMBIO");
        XArray all = new XArray();
        for (int k = 0; k < 3; k++) all.add(values.get(k));
        all.add(new XArray());
        ResultSet rs = lines(all);
        java.util.List<Object[]> prices = new java.util.ArrayList<>();
        while (rs.next()) {
            String article = rs.getString("ARTICULO");
            SQLRow price = article == null ? null : articles.find(article, "C", customer, exchange);
            if (price != null) prices.add(new Object[] { rs.getObject("LINEA"), price });
        }
        quoteLines.defineTable();
        for (Object[] p : prices) {
            if (!quoteLines.find(values.get(0), values.get(1), values.get(2), p[0])) continue;
            SQLRow price = (SQLRow) p[1];
            for (String column : new String[] { "PRECIO", "DESCUENTO", "DTO1", "DTO2", "DTO3" }) quoteLines.getRow().set(column, price.get(column));
            quoteLines.update();
        }
    }

    private void returnNumber(Object number) {
        result = createRow(number instanceof String ? noteRowType : rowType);
        result.set("NUMERO", number);
    }

    @Override
    public SQLRow nextRow() {
        SQLRow row = result;
        result = null;
        return row;
    }

    @Override
    public void close() {
        closeQuietly(quoteQuery);
        closeQuietly(linesQuery);
        quoteQuery = linesQuery = null;
        closeQuietly(customers);
        closeQuietly(orders);
        closeQuietly(orderLines);
        closeQuietly(notes);
        closeQuietly(noteLines);
        closeQuietly(warehouseQuery);
        warehouseQuery = null;
        notes = null;
        closeQuietly(supplierQuery);
        closeQuietly(rateQuery);
        closeQuietly(purchaseOrders);
        closeQuietly(purchaseLines);
        supplierQuery = rateQuery = null;
        purchaseOrders = null;
        closeQuietly(purchaseNotes);
        closeQuietly(purchaseNoteLines);
        purchaseNotes = null;
        closeQuietly(jobs);
        closeQuietly(jobMaterials);
        closeQuietly(quotes);
        closeQuietly(quoteLines);
        closeQuietly(articles);
    }
}
