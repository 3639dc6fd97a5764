/*
 * Builds a client report whose main rows come from the base report's query, extended with
 * representative, group, tariff, insurance, freight, carrier, billing-client and route names, and
 * whose optional detail sections list sales, pending collections and pending orders. applyMap
 * prepares the detail queries that the filter map turns on, applyQuery reruns them for each client
 * with its CODIGO, and nextRow sends detail requests by section name to the row builders. The
 * collections and orders builders keep running totals that are reset per client and emitted once
 * their query runs out. close releases the three queries along with the base resources.
 */
package app.sales;

import bd4.jdbc.SQLQuery;
import bd4.jdbc.SQLRow;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Types;

import lib.util.XDate;
import lib.util.XMap;

/**
<P>Informe personalizado de fichas de clientes, con informaci&oacute;n
adicional opcional de ventas, cobros y pedidos pendientes.
*/

public class ClientSalesReport extends ClientReportBase {


    /**
    Consulta para obtener las ventas cuando se indica que deben aparecer
    en el informe.
    */

    private SQLQuery ventasQuery;
    
    
    /**
    Consulta para obtener los cobros cuando se indica que deben aparecer
    en el informe.
    */
    
    private SQLQuery cobrosQuery;


    /**
    Consulta para obtener los pedidos cuando se indica que deben aparecer
    en el informe.
    */
    
    private SQLQuery pedidosQuery;
    
    
    /**
    Total de cobros pendientes.
    */
    
    private BigDecimal cobrosTotal;

    
    /**
    Total de pedido pendiente.
    */
    
    private BigDecimal pedidosTotal;
    

    /**
    Crea el informe con los nombres de las columnas.
    */

    public ClientSalesReport() {
        // Plain addColumn names are client fields, while addColumnAs reads a joined alias field
        // such as R.NOMBREF and exposes it under a report name; every alias used here must be
        // joined in appendSql.
        addColumn("REPRESENTANTE", Types.INTEGER);
        addColumnAs("R.NOMBREF", "REPRESENTANTE_NOM", Types.CHAR);
        addColumn("REPASIGCOBROS", Types.BIT);
        addColumn("TIPOG", Types.INTEGER);
        addColumnAs("TG.NOMBRE", "TIPOG_NOM", Types.CHAR);
        addColumn("TARIFA", Types.INTEGER);
        addColumn("DESCUENTO", Types.INTEGER);
        addColumn("TARIFACLI", Types.CHAR);
        addColumnAs("TC.NOMBRE", "TARIFACLI_NOM", Types.CHAR);
        addColumn("ALBVALOR", Types.BIT);
        addColumn("ALBAGRUP", Types.BIT);
        addColumn("ALBDESGL", Types.BIT);
        addColumn("FARTDESGL", Types.BIT);
        addColumn("FARTAGRUP", Types.BIT);
        addColumn("FACAUTO", Types.BIT);
        addColumn("DTOCOM", Types.DECIMAL);
        addColumn("DTOESP", Types.DECIMAL);
        addColumn("DTOPPAG", Types.DECIMAL);
        addColumn("PGASFIN", Types.DECIMAL);
        addColumn("PROVEEDOR", Types.CHAR);
        addColumn("CODIGOEAN", Types.CHAR);
        addColumnAs("VS.NOMBRE", "VENSEGURO", Types.CHAR);
        addColumn("SEGUROCLI", Types.CHAR);
        addColumn("TPORTES", Types.INTEGER);
        addColumnAs("TP.NOMBRE", "TPORTES_NOM", Types.CHAR);
        addColumn("ATRANSPORTE", Types.INTEGER);
        addColumnAs("AT.NOMBREF", "ATRANSPORTE_NOM", Types.CHAR);
        addColumn("CFACTURAR", Types.INTEGER);
        addColumnAs("CF.NOMBREF", "CFACTURAR_NOM", Types.CHAR);
        addColumn("FACMAIL", Types.CHAR);
        addColumn("RUTA", Types.INTEGER);
        addColumnAs("CR.NOMBRE", "RUTA_NOM", Types.CHAR);
        addColumn("NCOPIASA", Types.INTEGER);
        addColumn("NCOPIASF", Types.INTEGER);
        addColumn("IMPORTEMINF", Types.DECIMAL);
        addColumn("IMPORTEMING", Types.DECIMAL);
        addColumn("PAGOSPDT", Types.DECIMAL);
        addColumn("PDTSERV", Types.DECIMAL);
        addColumn("PDTFACT", Types.DECIMAL);
        addColumn("RLIMITE", Types.DECIMAL);
        addColumn("BLOQUEADO", Types.BIT);
        // Two blocks of eight address columns, one prefixed E and one prefixed T.
        addContactColumns("E");
        addContactColumns("T");
        // Detail columns are grouped by the prefixes VENTAS_, COBROS_ and PEDIDOS_, matching the
        // section names passed to addDetail and nextRow; each row builder fills only its own
        // section's columns.
        detailColumns.add("VENTAS_FECHA", Types.DATE);
        detailColumns.add("VENTAS_ALBARAN", Types.CHAR);
        detailColumns.add("VENTAS_FACTURA", Types.CHAR);
        detailColumns.add("VENTAS_ARTICULO", Types.CHAR);
        detailColumns.add("VENTAS_NOMBRE", Types.CHAR);
        detailColumns.add("VENTAS_CAJAS", Types.INTEGER);
        detailColumns.add("VENTAS_UNIDADES", Types.DECIMAL);
        detailColumns.add("VENTAS_PRECIO", Types.DECIMAL);
        detailColumns.add("VENTAS_DESCUENTO", Types.DECIMAL);
        detailColumns.add("VENTAS_OBSERV", Types.CHAR);
        detailColumns.add("COBROS_FECHAVEN", Types.DATE);
        detailColumns.add("COBROS_DOCUMENTO", Types.CHAR);
        detailColumns.add("COBROS_FECHADOC", Types.DATE);
        detailColumns.add("COBROS_FORMAPAGO", Types.CHAR);
        detailColumns.add("COBROS_GESTIPO", Types.CHAR);
        detailColumns.add("COBROS_GESTION", Types.CHAR);
        detailColumns.add("COBROS_IMPORTE", Types.DECIMAL);
        detailColumns.add("COBROS_IMPAGADO", Types.CHAR);
        detailColumns.add("PEDIDOS_NUMERO", Types.CHAR);
        detailColumns.add("PEDIDOS_FECHA", Types.DATE);
        detailColumns.add("PEDIDOS_ARTICULO", Types.CHAR);
        detailColumns.add("PEDIDOS_NOMBRE", Types.CHAR);
        detailColumns.add("PEDIDOS_FSERVICIO", Types.DATE);
        detailColumns.add("PEDIDOS_CAJAS", Types.INTEGER);
        detailColumns.add("PEDIDOS_UNIDADES", Types.DECIMAL);
        detailColumns.add("PEDIDOS_PRECIO", Types.DECIMAL);
        detailColumns.add("PEDIDOS_DESCUENTO", Types.DECIMAL);
        detailColumns.add("PEDIDOS_IMPORTE", Types.DECIMAL);
        detailColumns.add("PEDIDOS_OBSERV", Types.CHAR);
    }


    /**
     * Adds name, address, postal code, town, province and country columns under the prefix, e.g.
     * prefix E gives ENOMBREF through EPAIS.
     */
    private void addContactColumns(String prefix) {
        addColumn(prefix + "NOMBREF", Types.CHAR);
        addColumn(prefix + "NOMBREC", Types.CHAR);
        addColumn(prefix + "DOMICILIO", Types.CHAR);
        addColumn(prefix + "DOMICILIO2", Types.CHAR);
        addColumn(prefix + "CPOSTAL", Types.CHAR);
        addColumn(prefix + "POBLACION", Types.CHAR);
        addColumn(prefix + "PROVINCIA", Types.CHAR);
        addColumn(prefix + "PAIS", Types.CHAR);
    }


    /**
    Duplica las comillas simples para usar el valor dentro de un literal SQL.
    */

    private static String escape(Object value) {
        // String.valueOf turns null into the text null, so every caller here checks for null
        // first; e.g. O'Neil becomes O''Neil.
        return String.valueOf(value).replace("'", "''");
    }


    @Override
    protected void appendSql(XMap map, StringBuilder fields, StringBuilder from, StringBuilder where) {
        // The representative, carrier and billing-client lookups use *= comparisons, the
        // outer-join form, while group, tariff, insurance, freight and route use plain equality.
        super.appendSql(map, fields, from, where);
        from.append(",CONTACTOS R,CLIENTEST TG,TARIFAS TC");
        from.append(",VENSEGUROS VS,TPORTES TP");
        from.append(",CONTACTOS AT,CONTACTOS CF,CLIRUTAS CR");
        where.append(" AND 'R'*=R.TIPO AND REPRESENTANTE*=R.CODIGO");
        where.append(" AND TIPOG=TG.CODIGO AND TARIFACLI=TC.CODIGO");
        where.append(" AND SEGUROCOD=VS.CODIGO");
        where.append(" AND TPORTES=TP.CODIGO");
        where.append(" AND 'A'*=AT.TIPO AND ATRANSPORTE*=AT.CODIGO");
        where.append(" AND 'C'*=CF.TIPO AND CFACTURAR*=CF.CODIGO");
        where.append(" AND RUTA=CR.CODIGO");

        Object aux;

        // Each optional filter key adds one condition only when present; text values are quoted
        // through escape, e.g. CPINI 28000 and CPFIN 28999 limit X.CPOSTAL to that range.
        if ((aux = map.get("CPINI")) != null)
            where.append(" AND X.CPOSTAL>='" + escape(aux) + "'");

        if ((aux = map.get("CPFIN")) != null)
            where.append(" AND X.CPOSTAL<='" + escape(aux) + "'");

        if ((aux = map.get("CODPAIS")) != null)
            where.append(" AND X.CODPAIS='" + escape(aux) + "'");

        // The representative is trimmed and parsed as an integer, so it goes into the SQL without
        // quotes; a non-numeric value throws NumberFormatException.
        if ((aux = map.get("REPRESENTANTE")) != null)
            where.append(" AND REPRESENTANTE=" + Integer.parseInt(String.valueOf(aux).trim()));
    }


    @Override
    protected void applyMap(XMap map) {
        // Detail queries are prepared after the base report has applied the map; a section that is
        // not requested makes its load method return without preparing anything.
        super.applyMap(map);
        loadVentas(map);
        loadCobros(map);
        loadPedidos(map);
    }


    @Override
    protected void applyQuery(SQLQuery q) {
        // Runs after the base report has applied q, so each prepared detail query is rerun with
        // that client's CODIGO.
        super.applyQuery(q);
        fillVentas(q);
        fillCobros(q);
        fillPedidos(q);
    }


    /**
    Carga la consulta de ventas si se indica en el filtro.
    */

    private void loadVentas(XMap map) {
        // FECHAVEN, when given, is added to the INDEX clause as a FECHA< condition using the
        // date's string form.
        if (!map.getBoolean("VENTAS")) return;
        XDate aux = map.getDate("FECHAVEN");
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT SERIE,NUMERO,FECHA,");
        sql.append("A.FACANYO,A.FACSERIE,A.FACNUMERO,");
        sql.append("ARTICULO,T.NOMBRE,NOMBRE,");
        sql.append("T.UNICAJA,UNIDADES,CAJAS,PRECIO,DESCUENTO,OBSERV ");
        sql.append("FROM VENALBLIN,VENALBARANES A,ARTICULOS T ");
        sql.append("WHERE ANYO=A.ANYO AND SERIE=A.SERIE ");
        sql.append("AND NUMERO=A.NUMERO AND ARTICULO=T.CODIGO ");
        sql.append("AND TIPOLIN<>'I' ");
        sql.append("ORDER BY CLIENTE DESC,FECHA DESC ");
        // The only parameter is the client code bound in fillVentas.
        sql.append("INDEX CLIENTE=?");
        if (aux != null) sql.append(",FECHA<'" + aux + "'");
        ventasQuery = prepareQuery(sql.toString());
    }


    /**
    Obtiene los datos de las ventas de la consulta.
    */

    private void fillVentas(SQLQuery q) {
        // A null query means the section was never prepared, so no detail is added.
        if (ventasQuery == null) return;
        ventasQuery.set(1, q.get("CODIGO"));
        ventasQuery.run();
        addDetail("VENTAS", ventasQuery);
    }
    
    
    /**
    Carga la consulta de cobros si se indica en el filtro.
    */
    
    private void loadCobros(XMap map) {
        if (!map.getBoolean("COBROS")) return;
        // Reads only collections with SITUACION '0' for the client bound as the parameter, ordered
        // by due date; the G join uses *= so collections without a matching contact still appear.
        String sql = 
            "SELECT FECHAVEN,DOCUMENTO,FECHADOC," +
            "F.NOMBRE,GESTIPO,G.NOMBREF,IMPORTE,IMPAGADO,IMPAGASTO " +
            "FROM COBROS,FORMASPAGO F,CONTACTOS G " +
            "WHERE FORMAPAGO=F.CODIGO AND GESTIPO*=G.TIPO AND GESCODIGO*=G.CODIGO " +
            "ORDER BY SITUACION,CLIENTE,FECHAVEN,CODIGO " +
            "INDEX SITUACION='0',CLIENTE=?";
        cobrosQuery = prepareQuery(sql);
    }


    /**
    Obtiene los datos de los cobros de la consulta.
    */
    
    private void fillCobros(SQLQuery q) {
        if (cobrosQuery == null) return;
        // Reset per client so the total emitted by cobrosRow covers only this client's
        // collections.
        cobrosTotal = Amounts.ZERO;
        cobrosQuery.set(1, q.get("CODIGO"));
        cobrosQuery.run();
        addDetail("COBROS", cobrosQuery);
    }
    
    
    /**
    Carga la consulta de pedidos si se indica en el filtro.
    */
    
    private void loadPedidos(XMap map) {
        if (!map.getBoolean("PEDIDOS")) return;
        // The client is the parameter compared with P.CLIENTE, and only lines of orders whose
        // SERVIDO is false are read.
        String sql = 
            "SELECT ANYO,SERIE,NUMERO,P.FPEDIDO,ARTICULO," +
            "A.NOMBRE,A.UNICAJA,FSERVICIO,P.FSERVICIO,UNIDADES,PRECIO,DESCUENTO,OBSERV,OBSINT " +
            "FROM VENPEDLIN,VENPEDIDOS P,ARTICULOS A " +
            "WHERE FALSE=P.SERVIDO AND ?=P.CLIENTE " +
            "AND ANYO=P.ANYO AND SERIE=P.SERIE AND NUMERO=P.NUMERO " +
            "AND ARTICULO=A.CODIGO " +
            "ORDER BY SERVIDO,ARTICULO,ANYO,SERIE,NUMERO,LINEA " +
            "INDEX SERVIDO=FALSE";
        pedidosQuery = prepareQuery(sql);
    }


    /**
    Obtiene los datos de los pedidos de la consulta.
    */
    
    private void fillPedidos(SQLQuery q) {
        if (pedidosQuery == null) return;
        // Same per-client reset as in fillCobros, for the orders total.
        pedidosTotal = Amounts.ZERO;
        pedidosQuery.set(1, q.get("CODIGO"));
        pedidosQuery.run();
        addDetail("PEDIDOS", pedidosQuery);
    }


    /**
     * VENTAS, COBROS and PEDIDOS are handled here; any other section name goes to the base report.
     */
    @Override
    protected SQLRow nextRow(String name) throws SQLException {
        if ("VENTAS".equals(name)) {
            return ventasRow();
        }
        if ("COBROS".equals(name)) {
            return cobrosRow();
        }
        if ("PEDIDOS".equals(name)) {
            return pedidosRow();
        }
        return super.nextRow(name);
    }


    private SQLRow ventasRow() {
        SQLRow res = newRow();
        // When the sales run out an empty row is returned, with no total, unlike the other two
        // sections.
        if (!ventasQuery.hasNext()) return res;
        Integer anyo = ventasQuery.getInteger("A.FACANYO");
        String serie = ventasQuery.getString("A.FACSERIE");
        Integer numero = ventasQuery.getInteger("A.FACNUMERO");
        BigDecimal unidades = ventasQuery.getBigDecimal("UNIDADES");
        BigDecimal unicaja = ventasQuery.getBigDecimal("T.UNICAJA");
        Integer cajas = ventasQuery.getInteger("CAJAS");
        // The delivery note is shown as serie.number, e.g. serie B and number 125 give B.125; the
        // invoice field stays null unless A.FACANYO is set, and is then year.serie.number.
        String campoAlb = ventasQuery.get("SERIE") + "." + ventasQuery.get("NUMERO");
        String campoFra = null;
        if (anyo != null)
            campoFra = anyo + "." + serie + "." + numero;
        String nombre = ventasQuery.getString("T.NOMBRE");
        // The article master name is preferred, and the line's own NOMBRE is used when the join
        // gives none.
        if (nombre == null) nombre = ventasQuery.getString("NOMBRE");

        res.set("VENTAS_FECHA", ventasQuery, "FECHA");
        res.set("VENTAS_ALBARAN", campoAlb);
        res.set("VENTAS_FACTURA", campoFra);
        res.set("VENTAS_ARTICULO", ventasQuery, "ARTICULO");
        res.set("VENTAS_NOMBRE", nombre);
        // The box count comes from BoxCalculator using units, units per box and the stored CAJAS.
        res.set("VENTAS_CAJAS", BoxCalculator.computeBoxes(unidades, unicaja, cajas));
        res.set("VENTAS_UNIDADES", unidades);
        res.set("VENTAS_PRECIO", ventasQuery, "PRECIO");
        res.set("VENTAS_DESCUENTO", ventasQuery, "DESCUENTO");
        res.set("VENTAS_OBSERV", ventasQuery, "OBSERV");
        return res;
    }


    private SQLRow cobrosRow() {
        SQLRow res = newRow();
        // Once the collections run out, the returned row carries only the accumulated total, e.g.
        // amounts 100.00 and 50.50 give a closing COBROS_IMPORTE of 150.50.
        if (!cobrosQuery.hasNext()) {
            res.set("COBROS_IMPORTE", cobrosTotal);
            return res;
        }
        BigDecimal importe = cobrosQuery.getBigDecimal("IMPORTE");
        cobrosTotal = cobrosTotal.add(importe);

        res.set("COBROS_FECHAVEN", cobrosQuery, "FECHAVEN");
        res.set("COBROS_DOCUMENTO", cobrosQuery, "DOCUMENTO");
        res.set("COBROS_FECHADOC", cobrosQuery, "FECHADOC");
        res.set("COBROS_FORMAPAGO", cobrosQuery, "F.NOMBRE");
        // GestionTypeFormatter and UnpaidCalculator both read the current row of the collections
        // query.
        res.set("COBROS_GESTIPO", GestionTypeFormatter.format(cobrosQuery, false));
        res.set("COBROS_GESTION", cobrosQuery, "G.NOMBREF");
        res.set("COBROS_IMPORTE", importe);
        res.set("COBROS_IMPAGADO", UnpaidCalculator.describe(cobrosQuery));
        return res;
    }


    private SQLRow pedidosRow() {
        SQLRow res = newRow();
        if (!pedidosQuery.hasNext()) {
            res.set("PEDIDOS_IMPORTE", pedidosTotal);
            return res;
        }
        BigDecimal unidades = pedidosQuery.getBigDecimal("UNIDADES");
        BigDecimal unicaja = pedidosQuery.getBigDecimal("A.UNICAJA");
        BigDecimal precio = pedidosQuery.getBigDecimal("PRECIO");
        BigDecimal dtoArticulo = pedidosQuery.getBigDecimal("DESCUENTO");
        String observ = pedidosQuery.getString("OBSERV");
        String obsint = pedidosQuery.getString("OBSINT");
        XDate fserv = pedidosQuery.getDate("FSERVICIO");
        // The line's own service date is preferred, falling back to the order header's
        // P.FSERVICIO.
        if (fserv == null)
            fserv = pedidosQuery.getDate("P.FSERVICIO");

        // The line amount comes from AmountMath.applyDiscount over units, price and line discount,
        // and is added to the total emitted after the last line.
        BigDecimal importe = AmountMath.applyDiscount(unidades, precio, dtoArticulo);
        pedidosTotal = pedidosTotal.add(importe);

        StringBuilder sb = new StringBuilder();
        if (observ != null)
            sb.append(observ);
        // Internal notes follow the public ones on a new line under a fixed heading, e.g. X and Y
        // give X, newline, OBSERVACIONES INTERNAS:, newline, Y; with neither, the column is null.
        if (obsint != null) {
            if (sb.length() > 0) sb.append("\n");
            sb.append("OBSERVACIONES INTERNAS:\n");
            sb.append(obsint);
        }

        res.set("PEDIDOS_NUMERO", pedidosQuery.get("SERIE") + "." + pedidosQuery.get("NUMERO"));
        res.set("PEDIDOS_FECHA", pedidosQuery, "P.FPEDIDO");
        res.set("PEDIDOS_ARTICULO", pedidosQuery, "ARTICULO");
        res.set("PEDIDOS_NOMBRE", pedidosQuery, "A.NOMBRE");
        res.set("PEDIDOS_FSERVICIO", fserv);
        // Order lines carry no stored box count, so null is passed.
        res.set("PEDIDOS_CAJAS", BoxCalculator.computeBoxes(unidades, unicaja, null));
        res.set("PEDIDOS_UNIDADES", unidades);
        res.set("PEDIDOS_PRECIO", precio);
        res.set("PEDIDOS_DESCUENTO", dtoArticulo);
        res.set("PEDIDOS_IMPORTE", importe);
        res.set("PEDIDOS_OBSERV", sb.length() == 0 ? null : sb.toString());
        return res;
    }


    @Override
    public void close() {
        // Each query is nulled after closing, so the fill methods skip it until a later applyMap
        // prepares it again.
        super.close();
        closeQuietly((AutoCloseable) ventasQuery);
        ventasQuery = null;
        closeQuietly((AutoCloseable) cobrosQuery);
        cobrosQuery = null;
        closeQuietly((AutoCloseable) pedidosQuery);
        pedidosQuery = null;
    }


}
