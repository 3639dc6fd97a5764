package app.sales;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import bd4.jdbc.Procedure;
import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;
import lib.util.XArray;
import lib.util.XDate;
import lib.util.XTime;

/**
 * VENFACTURAS_AUTO (customer, customer type, until, signed, agent, delivery notes, series, route,
 * jobs, department, invoice date, invoice time, accounting, register entries, register payments),
 * as AutoInvoiceTask calls it: invoices what is pending up to a date. The delivery notes not
 * invoiced (nor marked NOFACTURAR) dated up to then, and the finished jobs not invoiced ended up to
 * then, of the customer, agent, series, route and department given (each left out when null), are
 * grouped by the customer they are invoiced to (CFACTURAR, else the customer) and VAT series; each
 * group is invoiced through VENFACTURAS_EMITIR (InvoiceBuilder) when its total reaches the
 * customer's minimum. Each row, one per group as it is done, gives the customer (CLIENTE).
 */
public class SalesInvoiceAuto extends Procedure {
    private static final SQLRowType rowType = new SQLRowType();
    static {
        rowType.add("CLIENTE", Types.INTEGER);
    }

    {
        setRowType(rowType);
    }

    private final Map<String, XArray[]> groups = new TreeMap<>();
    private Iterator<Map.Entry<String, XArray[]>> pending;
    private InvoiceBuilder builder;
    private Integer year;
    private XDate date;
    private XTime time;
    private Boolean accounting;
    private boolean payments;

    @Override
    public void execute(XArray args) throws SQLException {
        groups.clear();
        XDate until = XDate.get(args.get(2));
        date = XDate.get(args.get(10));
        time = XTime.get(args.get(11));
        accounting = args.get(13) != null ? (Boolean) args.get(13) : (Boolean) args.get(12);
        payments = Boolean.TRUE.equals(args.get(14));
        try (FiscalYearResolver years = new FiscalYearResolver()) {
            years.attach(this);
            year = years.yearOf(date);
        }
        if (Boolean.TRUE.equals(args.get(5))) {
            List<Object> values = new ArrayList<>();
            StringBuilder sql = new StringBuilder("SELECT ANYO,SERIE,NUMERO,CLIENTE,FECHA,FORMAPAGO,DTOCOM,DTOESP,DTOPPAG,PORTES,EMBALAJES,"
                    + "TOTALBARAN,C.CFACTURAR,S.IVASERIE FROM VENALBARANES,CLIENTES C,VENSERIES S WHERE CLIENTE=C.CODIGO AND SERIE=S.CODIGO"
                    + " AND FACANYO=NULL AND NOT NOFACTURAR AND FECHA<=?");
            values.add(until);
            criterion(sql, values, "CLIENTE=?", args.get(0));
            criterion(sql, values, "REPRESENTANTE=?", args.get(4));
            criterion(sql, values, "SERIE=?", args.get(6));
            criterion(sql, values, "RUTA=?", args.get(7));
            if (args.get(3) != null) sql.append(Boolean.TRUE.equals(args.get(3)) ? " AND FIRMA<>NULL" : " AND FIRMA=NULL");
            collect(sql, values, 12, 0);
        }
        if (Boolean.TRUE.equals(args.get(8))) {
            List<Object> values = new ArrayList<>();
            StringBuilder sql = new StringBuilder("SELECT ANYO,DEPARTAMENTO,NUMERO,CLIENTE,FECHAFIN,FORMAPAGO,DTOCOM,DTOESP,DTOPPAG,IVAFIJO,"
                    + "IMPORTEFAC,TOTALMAT,TOTALMOB,PREFACMAT,PREFACMOB,C.CFACTURAR,D.IVASERIE FROM TRABAJOS,CLIENTES C,DEPARTAMENTOS D"
                    + " WHERE CLIENTE=C.CODIGO AND DEPARTAMENTO=D.CODIGO AND FACANYO=NULL AND SITUACION='2' AND FECHAFIN<=?");
            values.add(until);
            criterion(sql, values, "CLIENTE=?", args.get(0));
            criterion(sql, values, "DEPARTAMENTO=?", args.get(9));
            collect(sql, values, 15, 1);
        }
        pending = groups.entrySet().iterator();
    }

    private static void criterion(StringBuilder sql, List<Object> values, String condition, Object value) {
        if (value == null) return;
        sql.append(" AND ").append(condition);
        values.add(value);
    }

    /** Adds the label of each document (its first columns) to the group of its customer and VAT series. */
    private void collect(StringBuilder sql, List<Object> values, int labelSize, int kind) throws SQLException {
        try (PreparedStatement ps = prepare(sql.toString())) {
            for (int i = 0; i < values.size(); i++) ps.setObject(i + 1, values.get(i));
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                Object customer = rs.getObject("C.CFACTURAR") != null ? rs.getObject("C.CFACTURAR") : rs.getObject("CLIENTE");
                String key = String.format("%010d|%s", ((Number) customer).intValue(), rs.getString(labelSize + 2));
                XArray[] group = groups.computeIfAbsent(key, k -> new XArray[] {new XArray(), new XArray()});
                XArray label = new XArray();
                for (int i = 1; i <= labelSize; i++) label.add(rs.getObject(i));
                group[kind].add(label);
            }
        }
    }

    @Override
    public SQLRow nextRow() throws SQLException {
        if (pending == null || !pending.hasNext()) return null;
        Map.Entry<String, XArray[]> group = pending.next();
        if (builder == null) {
            builder = new InvoiceBuilder();
            builder.attach(this);
        }
        XArray notes = group.getValue()[0], jobs = group.getValue()[1];
        builder.generateInvoice(notes, jobs);
        if (builder.invoiceIfDue()) builder.generate(notes, jobs, year, date, time, null, accounting, payments);
        SQLRow row = createRow(rowType);
        row.set("CLIENTE", Integer.valueOf(group.getKey().substring(0, 10)));
        return row;
    }

    @Override
    public void close() {
        closeQuietly(builder);
        builder = null;
    }
}
