/*
 * Builds one SQL text from the criteria that are set, binding their values in the order the
 * placeholders appear, and runs it once per execute. Each note found becomes a row, filled with
 * its customer's name, situation, route, carriage type and risk, and pushed onto a queue. With
 * break down, addLines runs a second statement, prepared once per execute and rerun for each note,
 * whose line rows go onto the queue right after their note. nextRow then drains that queue in
 * order, so execute must run before any rows are read.
 */
package app.sales;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import bd4.jdbc.Procedure;
import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;
import lib.util.XArray;

/**
 * INF_VENALBARANES (series, from, to, customer, agent, route, payment method, project, carrier,
 * pending, signed, by number, billable, POS, break down, invisible, detailed, customer types, type
 * mode), as DeliveryNoteListing calls it: the sales delivery notes (VENALBARANES) that meet the
 * criteria given (each left out when null; pending, signed and billable are yes or no, the POS
 * choice is not applied), by number or by date. Each note is a row with ANYO set; with break down,
 * its lines (VENALBLIN, without the invisible ones unless asked) follow it as rows without ANYO,
 * with their family, article, boxes, units, price, discounts and amount. The situation (pending,
 * invoiced or not billable), route and carriage type of the note's customer and its risk (pending
 * amounts, limit and what is left, C.RACTUAL, C.RLIMITE and C.RDISP) come with each note.
 */
public class DeliveryNoteListQuery extends Procedure {
    private static final String[] HEADER = {"ANYO", "SERIE", "NUMERO", "FECHA", "CLIENTE", "REFERENCIA", "TOTALBARAN",
        "PROYECTO", "REPRESENTANTE", "COMISION", "ATRANSPORTE", "PORTES", "EMBALAJES", "FORMAPAGO", "DTOCOM",
        "DTOESP", "DTOPPAG", "BULTOS", "PESO", "VOLUMEN", "OBSERV"};
    private static final String[] LINE = {"FAMILIA", "F.NOMBRE", "ARTICULO", "A.NOMBRE", "ARTSERIE", "TIPOLIN", "CAJAS", "UNIDADES",
        "PRECIO", "DESCUENTO", "DTO1", "DTO2", "DTO3", "IMPORTE"};
    /**
     * Columns named here get INTEGER and those in DECIMALS get DECIMAL; FECHA is a DATE, and any
     * other column, such as SERIE, REFERENCIA or F.NOMBRE, becomes CHAR.
     */
    private static final List<String> INTEGERS = List.of("ANYO", "NUMERO", "CLIENTE", "PROYECTO", "REPRESENTANTE", "ATRANSPORTE",
        "FORMAPAGO", "BULTOS", "CAJAS", "RUTA", "TPORTES");
    private static final List<String> DECIMALS = List.of("TOTALBARAN", "COMISION", "PORTES", "EMBALAJES", "DTOCOM", "DTOESP",
        "DTOPPAG", "PESO", "VOLUMEN", "UNIDADES", "PRECIO", "DESCUENTO", "DTO1", "DTO2", "DTO3", "IMPORTE", "C.RACTUAL",
        "C.RLIMITE", "C.RDISP");
    private static final SQLRowType rowType = new SQLRowType();
    static {
        // Notes and lines share this single row type: header columns, then the customer's, then
        // the line's. A line row leaves the header columns null, ANYO among them.
        List<String> columns = new ArrayList<>(List.of(HEADER));
        columns.addAll(List.of("C.NOMBRE", "SITUACION", "RUTA", "TPORTES", "C.RACTUAL", "C.RLIMITE", "C.RDISP"));
        columns.addAll(List.of(LINE));
        for (String column : columns)
            rowType.add(column, column.equals("FECHA") ? Types.DATE : INTEGERS.contains(column) ? Types.INTEGER
                : DECIMALS.contains(column) ? Types.DECIMAL : Types.CHAR);
    }

    {
        setRowType(rowType);
    }

    /**
     * Filled by execute and emptied by nextRow; poll gives null once it is empty, which ends the
     * rows.
     */
    private final ArrayDeque<SQLRow> rows = new ArrayDeque<>();
    private CreditLimitChecker riskChecker;

    @Override
    public void execute(XArray args) throws SQLException {
        // Leftover rows from an earlier run that was not fully read would otherwise come before
        // this run's rows.
        rows.clear();
        List<Object> values = new ArrayList<>();
        StringBuilder sql = new StringBuilder("SELECT ").append(String.join(",", HEADER)).append(",FACANYO,NOFACTURAR,C.NOMBREF,L.RUTA,L.TPORTES,L.RLIMITE,L.PDTSERV,L.PDTFACT,L.PAGOSPDT FROM VENALBARANES,CONTACTOS C,CLIENTES L");
        if (args.get(17) != null) {
            // The FROM clause comes before the WHERE criteria, so this call's two values go into
            // values first: argument 18, then 17, in the order of its placeholders.
            sql.append(",TIPOS_COMPROBAR ('CLITIPOS','CLIENTE',CLIENTE,?,?)");
            values.add(args.get(18));
            values.add(args.get(17));
        }
        sql.append(" WHERE C.TIPO='C' AND CLIENTE=C.CODIGO AND CLIENTE=L.CODIGO");
        if (args.get(17) != null) sql.append(" AND TIPOS_COMPROBAR");
        String[] criteria = {"SERIE=?", "FECHA>=?", "FECHA<=?", "CLIENTE=?", "REPRESENTANTE=?", "L.RUTA=?", "FORMAPAGO=?", "PROYECTO=?", "ATRANSPORTE=?"};
        for (int i = 0; i < criteria.length; i++)
            if (args.get(i) != null) {
                sql.append(" AND ").append(criteria[i]);
                values.add(args.get(i));
            }
        // Pending, signed and billable each add a condition only when given. Argument 13 (POS) and
        // 16 (detailed) are never read.
        choice(sql, args.get(9), "FACANYO=NULL", "FACANYO<>NULL");
        choice(sql, args.get(10), "FIRMA<>NULL", "FIRMA=NULL");
        choice(sql, args.get(12), "NOT NOFACTURAR", "NOFACTURAR");
        sql.append(Boolean.TRUE.equals(args.get(11)) ? " ORDER BY ANYO,SERIE,NUMERO" : " ORDER BY FECHA,ANYO,SERIE,NUMERO");
        boolean breakDown = Boolean.TRUE.equals(args.get(14));
        boolean invisible = Boolean.TRUE.equals(args.get(15));
        try (PreparedStatement notes = prepare(sql.toString());
             PreparedStatement lines = prepare("SELECT A.FAMILIA,F.NOMBRE,ARTICULO,A.NOMBRE,ARTSERIE,TIPOLIN,CAJAS,UNIDADES,PRECIO,"
                     + "DESCUENTO,DTO1,DTO2,DTO3,OBSERV FROM VENALBLIN,ARTICULOS A,FAMILIAS F WHERE ANYO=? AND SERIE=? AND NUMERO=?"
                     + " AND ARTICULO*=A.CODIGO AND A.FAMILIA*=F.CODIGO" + (invisible ? "" : " AND TIPOLIN<>'V'") + " ORDER BY LINEA")) {
            // Values were appended in the same order as their placeholders in the text, so
            // position i+1 matches.
            for (int i = 0; i < values.size(); i++) notes.setObject(i + 1, values.get(i));
            ResultSet rs = notes.executeQuery();
            while (rs.next()) {
                SQLRow note = createRow(rowType);
                note.set(rs);
                note.set("C.NOMBRE", rs.getObject("C.NOMBREF"));
                // An invoiced note shows Facturado even when NOFACTURAR is set.
                note.set("SITUACION", rs.getObject("FACANYO") != null ? "Facturado" : Boolean.TRUE.equals(rs.getObject("NOFACTURAR")) ? "No Facturable" : "Pendiente");
                note.set("RUTA", rs.getObject("L.RUTA"));
                note.set("TPORTES", rs.getObject("L.TPORTES"));
                note.set("C.RLIMITE", rs.getObject("L.RLIMITE"));
                // The risk in use is the sum of the customer's amounts pending to serve, pending
                // to invoice and payments pending.
                note.set("C.RACTUAL", rs.getBigDecimal("L.PDTSERV").add(rs.getBigDecimal("L.PDTFACT")).add(rs.getBigDecimal("L.PAGOSPDT")));
                // Created at the first note and reused for all the others.
                if (riskChecker == null) {
                    riskChecker = new CreditLimitChecker();
                    riskChecker.attach(this);
                }
                note.set("C.RDISP", riskChecker.computeAvailableCredit("C", (Integer) rs.getObject("CLIENTE")));
                rows.add(note);
                if (breakDown) addLines(lines, rs);
            }
        }
    }

    /**
     * Null adds nothing, TRUE adds yes and any other value adds no. For example, pending TRUE
     * gives " AND FACANYO=NULL", and FALSE gives " AND FACANYO<>NULL".
     */
    private static void choice(StringBuilder sql, Object choice, String yes, String no) {
        if (choice != null) sql.append(" AND ").append(Boolean.TRUE.equals(choice) ? yes : no);
    }

    private void addLines(PreparedStatement lines, ResultSet note) throws SQLException {
        lines.setObject(1, note.getObject("ANYO"));
        lines.setObject(2, note.getObject("SERIE"));
        lines.setObject(3, note.getObject("NUMERO"));
        try (ResultSet rs = lines.executeQuery()) {
            while (rs.next()) {
                SQLRow line = createRow(rowType);
                for (String column : LINE)
                    if (!"IMPORTE".equals(column)) line.set(column, rs.getObject(column.equals("FAMILIA") ? "A.FAMILIA" : column));
                // LINE has no OBSERV, so the line's observation goes into the header's OBSERV
                // column.
                line.set("OBSERV", rs.getObject("OBSERV"));
                BigDecimal units = rs.getBigDecimal("UNIDADES"), price = rs.getBigDecimal("PRECIO"), discount = rs.getBigDecimal("DESCUENTO");
                // A line with no units or no price keeps IMPORTE null. A null discount counts as
                // zero.
                if (units != null && price != null)
                    line.set("IMPORTE", AmountMath.applyDiscount(units, price, discount == null ? BigDecimal.ZERO : discount));
                rows.add(line);
            }
        }
    }

    @Override
    public SQLRow nextRow() {
        return rows.poll();
    }
}
