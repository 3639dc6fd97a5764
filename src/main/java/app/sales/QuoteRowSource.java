/*
 * Produces a flat stream of report rows for quotes. execute reads a filter map, builds and runs
 * one header query, and can also prepare a line query and a tracking query, both keyed by a
 * quote's year, series and number. Each nextRow call refills one shared SQLRow. It takes pending
 * line rows first, then tracking rows, and only then the next header, so each header row is
 * followed by its lines and then its tracking entries. Reading a header reruns both child queries
 * with that header's key and stores its exchange rate, which the following line prices reuse.
 */
package app.sales;

import bd4.jdbc.SQLQuery;
import bd4.jdbc.SQLRow;
import bd4.jdbc.Procedure;
import bd4.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.sql.Types;

import lib.util.XArray;
import lib.util.XDate;
import lib.util.XMap;

public class QuoteRowSource extends Procedure
{
    /**
     * Built and run on each execute call; nextRow reads it to its end.
     */
    private SQLQuery            headerQuery;
    /**
     * Null unless PRESUPLIN was requested; its three placeholders are bound and the query is rerun
     * for each header row.
     */
    private SQLQuery            lineQuery;
    private SQLQuery            trackingQuery;
    /**
     * Set in execute before any query is built, because the builders add the OBSERV/OBSINT columns
     * only when these are true and copyNotes reads those columns under the same flags.
     */
    private boolean             withNotes;
    private boolean             withInternalNotes;
    /**
     * Rate of the most recently read header; scaledAmount uses it for that header's totals and for
     * the prices of the lines that follow it.
     */
    private BigDecimal          exchangeRate;
    /**
     * One instance reused for every row that nextRow returns, so callers must read it before the
     * next call. The static columnTypes is already filled when this runs, because static
     * initialisation completes before any instance field is set.
     */
    private final SQLRow        row = createRow(columnTypes);
    private static final SQLRowType columnTypes = new SQLRowType();
                                static
                                {
                                    columnTypes.add("ANYO",        Types.INTEGER);
                                    columnTypes.add("SERIE",       Types.CHAR);
                                    columnTypes.add("NUMERO",      Types.INTEGER);
                                    columnTypes.add("CLIENTE",     Types.INTEGER);
                                    columnTypes.add("NOMBRE",      Types.CHAR);
                                    columnTypes.add("TELEFONO",    Types.CHAR);
                                    columnTypes.add("EMAIL",       Types.CHAR);
                                    columnTypes.add("FECHA",       Types.DATE);
                                    columnTypes.add("SITUACION",   Types.CHAR);
                                    columnTypes.add("FECHAFIN",    Types.DATE);
                                    columnTypes.add("REFERENCIA",  Types.CHAR);
                                    columnTypes.add("TOTALMOB",    Types.DECIMAL);
                                    columnTypes.add("IMPORTE",     Types.DECIMAL);
                                    columnTypes.add("ARTICULO",    Types.CHAR);
                                    columnTypes.add("UNIDADES",    Types.DECIMAL);
                                    columnTypes.add("PRECIO",      Types.DECIMAL);
                                    columnTypes.add("DESCUENTO",   Types.DECIMAL);
                                    columnTypes.add("OPERARIO",    Types.INTEGER);
                                    columnTypes.add("OBSERV",      Types.CHAR);
                                }

    @Override
    public void execute(XArray params)
    {
        assert params.size() == 1;

        // The single parameter is a map of filters keyed by name. Absent keys come back as null,
        // and those filters are left out of the SQL.
        XMap p = (XMap)params.get(0);
        Integer anyo = p.getInteger("ANYO");
        String serie = p.getString("SERIE");
        Integer numero = p.getInteger("NUMERO");
        boolean nocliente = p.getBoolean("NOCLIENTES");
        Integer cliente = p.getInteger("CLIENTE");
        Integer reprex = p.getInteger("REPRESENTANTE");
        Integer proyecto = p.getInteger("PROYECTO");
        String situacion = p.getString("SITUACION");
        boolean lineas = p.getBoolean("PRESUPLIN");
        boolean segui = p.getBoolean("PRESUPSEGUI");
        withNotes = p.getBoolean("OBSERV");
        withInternalNotes = p.getBoolean("OBSINT");
        XDate fechaini = p.getDate("FECHAINI");
        XDate fechafin = p.getDate("FECHAFIN");
        XDate fechapresini = p.getDate("FECHAPRESINI");
        XDate fechapresfin = p.getDate("FECHAPRESFIN");
        XDate fechafinini = p.getDate("FECHAFININI");
        XDate fechafinfin = p.getDate("FECHAFINFIN");
        Boolean todos = p.getBoolean("CLITODOS");
        XArray tipos = (XArray)p.get("CLITIPOS");
        // Releases the queries of any earlier run. Without this, a run without PRESUPLIN or
        // PRESUPSEGUI would still see the previous line or tracking query and emit stale child
        // rows.
        close();
        buildHeaderQuery(anyo, serie, numero, nocliente, cliente, reprex, proyecto, situacion, fechaini, fechafin, fechapresini, fechapresfin, fechafinini, fechafinfin, todos, tipos);
        if (lineas) buildLineQuery();
        if (segui) buildTrackingQuery();
    }

    private void buildHeaderQuery(Integer anyo, String serie, Integer numero, boolean nocliente, Integer cliente, Integer reprex, Integer proyecto, String situacion, XDate fechaini, XDate fechafin, XDate fechapresini, XDate fechapresfin, XDate fechafinini, XDate fechafinfin, Boolean todos, XArray tipos)
    {
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT ANYO,SERIE,NUMERO,CLIENTE,");
        sql.append("C.NOMBREF,C.TELEFONO1,C.EMAIL,");
        sql.append("NOMBREF,TELEFONO,EMAIL,FECHA,SITUACION,REFERENCIA,");
        sql.append("FECHAPRES,FECHAFIN,TOTALMOB,TOTAL,CAMBIO");
        if (withNotes) sql.append(",OBSERV");
        if (withInternalNotes) sql.append(",OBSINT");
        sql.append(" FROM PRESUPUESTOS,CONTACTOS C");
        // When types are given, the TIPOS_COMPROBAR source takes its two ? values from parameters
        // 1 and 2, which are bound after the query is created.
        if (tipos != null) sql.append(",TIPOS_COMPROBAR ('CLITIPOS','CLIENTE',CLIENTE,?,?)");
        sql.append(" WHERE ");
        // A fully keyed quote is selected by exact key alone, and the other filters, the
        // extra-filter hook and the ORDER BY/INDEX clause are skipped.
        boolean specific = anyo != null && serie != null && numero != null;
        if (specific) {
            sql.append(" ANYO=" + anyo);
            sql.append(" AND SERIE='" + escapeQuotes(serie) + "'");
            sql.append(" AND NUMERO=" + numero);
            sql.append(" AND");
        } 
        // Joins the client's contact record of type 'C'. The *= operators keep headers with no
        // matching contact, and fillHeaderRow then uses the quote's own name, phone and e-mail.
        sql.append(" 'C'*=C.TIPO AND CLIENTE*=C.CODIGO");
        if (tipos != null) sql.append(" AND TIPOS_COMPROBAR");
        if (!specific) {
            if (serie != null) sql.append(" AND SERIE='" + escapeQuotes(serie) + "'");
            if (situacion != null) sql.append(" AND SITUACION='" + escapeQuotes(situacion) + "'");
            if (nocliente) sql.append(" AND CLIENTE=NULL");
            if (reprex != null) sql.append(" AND REPRESENTANTE=" + reprex);
            // Subclass conditions are appended only on the non-specific path, so each must begin
            // with " AND".
            appendExtraFilters(sql);
            if (proyecto != null) sql.append(" AND PROYECTO=" + proyecto);
            if (fechaini != null) sql.append(" AND FECHA>='" + fechaini + "'");
            if (fechafin != null) sql.append(" AND FECHA<='" + fechafin + "'");
            if (fechapresini != null) sql.append(" AND FECHAPRES>='" + fechapresini + "'");
            if (fechapresfin != null) sql.append(" AND FECHAPRES<='" + fechapresfin + "'");
            if (fechafinini != null) sql.append(" AND FECHAFIN>='" + fechafinini + "'");
            if (fechafinfin != null) sql.append(" AND FECHAFIN<='" + fechafinfin + "'");
            // The client filter appears only in the INDEX clause. For example, cliente=5 and
            // anyo=2023 produce " ORDER BY CLIENTE,ANYO,SERIE,NUMERO INDEX CLIENTE=5,ANYO=2023".
            if (cliente != null) {
                sql.append(" ORDER BY CLIENTE,ANYO,SERIE,NUMERO");
                sql.append(" INDEX CLIENTE=" + cliente);
            } else if (situacion != null) {
                sql.append(" ORDER BY SITUACION,ANYO,SERIE,NUMERO");
                sql.append(" INDEX SITUACION='" + escapeQuotes(situacion) + "'");
            } else {
                sql.append(" ORDER BY ANYO,SERIE,NUMERO");
            } 
            if (anyo != null) {
                // Opens the INDEX clause when no client or situation index was written; otherwise
                // the year is added to the existing one after a comma.
                sql.append(cliente == null && situacion == null ? " INDEX " : ",");
                sql.append("ANYO=" + anyo);
                if (serie != null) {
                    sql.append(",SERIE='" + escapeQuotes(serie) + "'");
                    // On this path anyo and serie are both set but the key was not specific, so
                    // numero is necessarily null.
                    assert numero == null;
                } 
            } 
        } 
        headerQuery = createQuery(sql.toString());
        if (tipos != null) {
            headerQuery.set(1,todos);
            headerQuery.set(2,tipos);
        } 
        headerQuery.run();
    }

    // Doubles single quotes so the value stays inside its SQL string literal
    private static String escapeQuotes(String value)
    {
        // For example, O'Neil becomes O''Neil.
        return value.replace("'", "''");
    }

    // Hook for subclasses to add further WHERE conditions to the header query
    protected void appendExtraFilters(StringBuilder sql)
    {
    }

    private void buildLineQuery()
    {
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT ARTICULO,A.NOMBRE,NOMBRE,");
        sql.append("UNIDADES,PRECIO,DESCUENTO");
        if (withNotes) sql.append(",OBSERV");
        if (withInternalNotes) sql.append(",OBSINT");
        sql.append(" FROM PRESUPLIN,ARTICULOS A ");
        sql.append(" WHERE ARTICULO=A.CODIGO");
        // The three ? placeholders receive the year, series and number of the header just read in
        // fillHeaderRow.
        sql.append(" ORDER BY ANYO,SERIE,NUMERO,LINEA ");
        sql.append(" INDEX ANYO=?,SERIE=?,NUMERO=?");
        lineQuery = createQuery(sql.toString());
    }

    private void buildTrackingQuery()
    {
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT FECHA,OPERARIO,C.NOMBREF");
        if (withNotes) sql.append(",OBSERV");
        sql.append(" FROM PRESUPSEGUI,CONTACTOS C");
        // Joins the operator's contact record of type 'O'. Only OBSERV is selected here, so
        // internal notes never appear on tracking rows.
        sql.append(" WHERE 'O'=C.TIPO AND OPERARIO=C.CODIGO");
        sql.append(" ORDER BY ANYO,SERIE,NUMERO,LINEA ");
        sql.append(" INDEX ANYO=?,SERIE=?,NUMERO=?");
        trackingQuery = createQuery(sql.toString());
    }

    /**
     * Merges the public and internal notes into OBSERV. With os="a" and oi="b" the result is
     * "a\nb". With os="a\n" the separator becomes two newlines, giving "a\n\n\nb". An empty result
     * is not stored, so OBSERV keeps the null set by setNulls.
     */
    private void copyNotes(SQLQuery q)
    {
        String os = withNotes ? q.getString("OBSERV") : null;
        String oi = withInternalNotes ? q.getString("OBSINT") : null;
        if ((os != null) || (oi != null)) {
            StringBuilder obs = new StringBuilder();
            if (os != null) obs.append(os);
            if (oi != null) {
                if (os != null) {
                    if (os.endsWith("\n")) obs.append('\n');
                    obs.append('\n');
                } 
                obs.append(oi);
            } 
            if (obs.length() > 0) row.set("OBSERV",obs.toString());
        } 
    }

    private void fillLineRow()
    {
        BigDecimal unidades = lineQuery.getBigDecimal("UNIDADES");
        // Converted with the exchange rate of the header that precedes these lines.
        BigDecimal precio = scaledAmount(lineQuery,"PRECIO");
        BigDecimal descuen = lineQuery.getBigDecimal("DESCUENTO");
        BigDecimal importe = AmountMath.applyDiscount(unidades,precio,descuen);
        String articulo = lineQuery.getString("ARTICULO");
        // A line without an article takes its name from its own NOMBRE column; otherwise the name
        // comes from the joined article's A.NOMBRE.
        String prefix = articulo == null ? "" : "A.";
        row.set("ARTICULO",articulo);
        row.set("NOMBRE",lineQuery,prefix + "NOMBRE");
        row.set("UNIDADES",unidades);
        row.set("PRECIO",precio);
        row.set("DESCUENTO",descuen);
        row.set("IMPORTE",importe);
        copyNotes(lineQuery);
        // Moves to the next line, so the following nextRow call sees the next line or finds none
        // left.
        lineQuery.next();
    }

    private void fillTrackingRow()
    {
        row.set("FECHA",trackingQuery);
        row.set("OPERARIO",trackingQuery);
        row.set("NOMBRE",trackingQuery,"C.NOMBREF");
        if (withNotes) row.set("OBSERV",trackingQuery);
        trackingQuery.next();
    }

    private void fillHeaderRow()
    {
        Integer cliente = (Integer)headerQuery.get("CLIENTE");
        String nombre = headerQuery.getString("C.NOMBREF");
        String telefono = headerQuery.getString("C.TELEFONO1");
        String email = headerQuery.getString("C.EMAIL");
        String situacion = headerQuery.getString("SITUACION");
        String refer = headerQuery.getString("REFERENCIA");
        // Quotes with no client fall back to the name, phone and e-mail stored on the quote
        // itself.
        if (cliente == null) {
            nombre = headerQuery.getString("NOMBREF");
            telefono = headerQuery.getString("TELEFONO");
            email = headerQuery.getString("EMAIL");
        } 
        // Maps the status code to a label and picks the end date that matches it. "1" uses
        // FECHAPRES, "2" and "3" use FECHAFIN, "0" leaves the end date null, and an unknown code
        // such as "7" becomes "7 ???".
        if (situacion.equals("0")) {
            row.set("SITUACION","Estudio");
        } else 
            if (situacion.equals("1")) {
                row.set("SITUACION","Presentado");
                row.set("FECHAFIN",headerQuery,"FECHAPRES");
            } else 
                if (situacion.equals("2")) {
                    row.set("SITUACION","Aceptado");
                    row.set("FECHAFIN",headerQuery);
                } else 
                    if (situacion.equals("3")) {
                        row.set("SITUACION","Anulado");
                        row.set("FECHAFIN",headerQuery);
                    } else {
                        String desconocido = situacion + " ???";
                        row.set("SITUACION",desconocido);
                    } 
        // Must be read before the scaledAmount calls below, which convert the totals at this rate.
        exchangeRate = headerQuery.getBigDecimal("CAMBIO");
        Integer anyo = (Integer)headerQuery.get("ANYO");
        String serie = headerQuery.getString("SERIE");
        Integer numero = (Integer)headerQuery.get("NUMERO");
        row.set("ANYO",anyo);
        row.set("SERIE",serie);
        row.set("NUMERO",numero);
        row.set("CLIENTE",cliente);
        row.set("NOMBRE",nombre);
        row.set("TELEFONO",telefono);
        row.set("EMAIL",email);
        row.set("FECHA",headerQuery);
        row.set("REFERENCIA",refer);
        row.set("TOTALMOB",scaledAmount(headerQuery,"TOTALMOB"));
        row.set("IMPORTE",scaledAmount(headerQuery,"TOTAL"));
        copyNotes(headerQuery);
        // Advances only after every column has been copied into locals and the row, since the key
        // values below are bound from those locals.
        headerQuery.next();
        // Reruns the child queries for this quote, so the following nextRow calls return its lines
        // and then its tracking rows.
        if (lineQuery != null) {
            lineQuery.set(1,anyo);
            lineQuery.set(2,serie);
            lineQuery.set(3,numero);
            lineQuery.run();
        } 
        if (trackingQuery != null) {
            trackingQuery.set(1,anyo);
            trackingQuery.set(2,serie);
            trackingQuery.set(3,numero);
            trackingQuery.run();
        } 
    }

    private BigDecimal scaledAmount(SQLQuery q, String column)
    {
        BigDecimal valor = q.getBigDecimal(column);
        // The rate is compared with compareTo, so a difference in scale alone does not count as a
        // different rate. When the rate matches Amounts.ONE the value is returned as read;
        // otherwise it is multiplied, so 100 at rate 1.2 gives 120.0.
        return Amounts.ONE.compareTo(exchangeRate) == 0 ? valor : valor.multiply(exchangeRate);
    }
    
    @Override
    public SQLRow nextRow()
    {
        // Clears every column, because line, tracking and header rows fill different subsets of
        // the shared row.
        row.setNulls();
        // Pending child rows take priority over the next header. A null return signals the end,
        // after the last header and all of its child rows have been emitted.
        if (lineQuery != null && lineQuery.hasNext()) fillLineRow(); else if (trackingQuery != null && trackingQuery.hasNext()) fillTrackingRow(); else if (headerQuery.hasNext()) fillHeaderRow(); else return null;
        return row;
    }
    
    @Override
    public void close()
    {
        // Each field is nulled after closing, so a later execute or nextRow never reuses a closed
        // query and the null checks on the child queries stay correct.
        closeQuietly((AutoCloseable)headerQuery);
        headerQuery = null;
        closeQuietly((AutoCloseable)lineQuery);
        lineQuery = null;
        closeQuietly((AutoCloseable)trackingQuery);
        trackingQuery = null;
    }
}
