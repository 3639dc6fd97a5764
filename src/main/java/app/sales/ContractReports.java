/*
 * Reads the actions of contracts that are not finished and, for each one, steps through its due
 * dates up to the given date. The first due date is FECHAINI when the action has no part yet;
 * otherwise it is the last part's date plus PERIODO months, and each later date adds PERIODO
 * again. In the normal mode, each due date becomes a notice or a job, made by another procedure
 * attached to this one, and is then recorded in CTOSPARTES. In the preview mode, the due dates are
 * gathered as previewType rows that nextRow hands out one at a time. All actions are read into
 * memory, and their statement closed, before any part is made.
 */
package app.sales;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;

import bd4.jdbc.Procedure;
import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;
import lib.util.XArray;
import lib.util.XDate;
import lib.util.XMap;

/**
 * CONTRATOS_PARTES (date): makes the parts (CTOSPARTES) of the actions (CTOSACT) of the contracts
 * not finished, due up to the date: an action is due on its first date (FECHAINI) and then every
 * PERIODO months after its last part. Each part is a notice (XNEW_AVISO) for a TIPO 'A' action,
 * else a job (XNEW_TRABAJO) of the action's department, for the contract's customer, with the
 * action's operator and description; the part is to print (IMPRIMIR). With a second argument true
 * (ShipmentPreviewPage) nothing is made: the parts due are returned, one row each.
 */
public class ContractReports extends Procedure {
    private NewJobProcedure notices;
    private JobCreator jobs;
    private static final SQLRowType previewType = new SQLRowType();
    static {
        // previewRow fills these columns by position, so this order (FECHA is a date; TIPO,
        // DEPARTAMENTO and DESCRIP are text; the rest are integers) must match its value array.
        for (String column : new String[] {"CONTRATO", "LINEA", "FECHA", "CLIENTE", "TIPO", "DEPARTAMENTO", "OPERARIO", "DESCRIP"})
            previewType.add(column, column.equals("FECHA") ? Types.DATE : column.equals("TIPO") || column.equals("DEPARTAMENTO")
                || column.equals("DESCRIP") ? Types.CHAR : Types.INTEGER);
    }
    private Iterator<SQLRow> preview;

    @Override
    public void execute(XArray args) throws SQLException {
        XDate until = XDate.get(args.get(0));
        // Preview mode holds only when the second argument is exactly Boolean.TRUE; no second
        // argument, or any other value, makes real parts.
        List<SQLRow> due = args.size() > 1 && Boolean.TRUE.equals(args.get(1)) ? new ArrayList<>() : null;
        if (due != null) setRowType(previewType);
        List<Object[]> actions = new ArrayList<>();
        try (PreparedStatement ps = prepare("SELECT CONTRATO,LINEA,FECHAINI,PERIODO,TIPO,DEPARTAMENTO,OPERARIO,DESCRIP,C.CLIENTE"
                + " FROM CTOSACT,CONTRATOS C WHERE CONTRATO=C.CODIGO AND NOT C.FINALIZADO")) {
            ResultSet rs = ps.executeQuery();
            while (rs.next())
                actions.add(new Object[] {rs.getObject("CONTRATO"), rs.getObject("LINEA"), rs.getDate("FECHAINI"), rs.getObject("PERIODO"),
                    rs.getString("TIPO"), rs.getString("DEPARTAMENTO"), rs.getObject("OPERARIO"), rs.getString("DESCRIP"), rs.getObject("C.CLIENTE")});
        }
        for (Object[] action : actions) {
            XDate next = lastPart(action[0], action[1]);
            Integer period = (Integer) action[3];
            // An action that already has a part but no positive period is due only once, so it is
            // skipped. Without a part, it is still due on FECHAINI.
            if (next != null && (period == null || period <= 0)) continue;
            // For example, with PERIODO 3 and a last part on the 15th of March, the dates are the
            // 15th of June, then of September, and so on, while they are not later than until.
            next = next == null ? XDate.get(action[2]) : addMonths(next, period);
            while (next != null && next.compareTo(until) <= 0) {
                if (due == null) addPart(action, next);
                else due.add(previewRow(action, next));
                // Without a positive period, only the first date is produced, even if later dates
                // would fall before until.
                if (period == null || period <= 0) break;
                next = addMonths(next, period);
            }
        }
        // After a normal run preview is null, so nextRow returns null at once.
        preview = due == null ? null : due.iterator();
    }

    private SQLRow previewRow(Object[] action, XDate date) {
        SQLRow row = createRow(previewType);
        Object[] values = {action[0], action[1], date, action[8], action[4], action[5], action[6], action[7]};
        for (int i = 0; i < values.length; i++) row.set(i + 1, values[i]);
        return row;
    }

    @Override
    public SQLRow nextRow() {
        return preview != null && preview.hasNext() ? preview.next() : null;
    }

    private XDate lastPart(Object contract, Object line) throws SQLException {
        // Sorted latest first, so the single row read is the action's most recent part.
        try (PreparedStatement ps = prepare("SELECT FECHA FROM CTOSPARTES WHERE CONTRATO=? AND LINEA=? ORDER BY FECHA DESC")) {
            ps.setObject(1, contract);
            ps.setObject(2, line);
            ResultSet rs = ps.executeQuery();
            return rs.next() ? XDate.get(rs.getObject(1)) : null;
        }
    }

    /**
     * GregorianCalendar.add keeps the day within the target month, so the 31st of January plus one
     * month gives the last day of February, and the next step counts from that day.
     */
    private static XDate addMonths(XDate date, int months) {
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTime(date);
        calendar.add(GregorianCalendar.MONTH, months);
        return new XDate(calendar);
    }

    private void addPart(Object[] action, XDate date) throws SQLException {
        XMap values = new XMap();
        values.put("FECHA", date);
        values.put("CLIENTE", action[8]);
        values.put("DEPARTAMENTO", action[5]);
        values.put("OPERARIO", action[6]);
        values.put("RESPONSABLE", action[6]);
        values.put("DESCRIP", action[7]);
        XArray call = new XArray();
        call.add(values);
        // TIPO 'A' makes a notice; any other TIPO, null included, makes a job of the action's
        // department.
        boolean notice = "A".equals(action[4]);
        Procedure creator;
        if (notice) {
            // Each creator is made on first need, then reused and attached again for every part.
            if (notices == null) notices = new NewJobProcedure();
            creator = notices;
        } else {
            if (jobs == null) jobs = new JobCreator();
            creator = jobs;
        }
        creator.attach(this);
        creator.execute(call);
        SQLRow made = creator.nextRow();
        // The column lists follow the order of the setObject calls below. A job has the extra
        // department column, so NUMERO lands in the last position in both cases.
        String columns = notice ? "CONTRATO,LINEA,FECHA,IMPRIMIR,AANYO,ANUMERO" : "CONTRATO,LINEA,FECHA,IMPRIMIR,TANYO,TDPTO,TNUMERO";
        try (PreparedStatement insert = prepareInsert("CTOSPARTES", splitList(columns))) {
            int i = 1;
            insert.setObject(i++, action[0]);
            insert.setObject(i++, action[1]);
            insert.setObject(i++, date);
            insert.setObject(i++, Boolean.TRUE);
            insert.setObject(i++, made.get("ANYO"));
            if (!notice) insert.setObject(i++, made.get("DEPARTAMENTO"));
            insert.setObject(i, made.get("NUMERO"));
            insert.executeUpdate();
        }
    }

    @Override
    public void close() {
        closeQuietly(notices);
        closeQuietly(jobs);
    }
}
