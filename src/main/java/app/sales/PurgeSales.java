package app.sales;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import lib.util.XArray;
import lib.util.XDate;

// Mantenimiento de los documentos de venta: depura los documentos de los ejercicios
// hasta el elegido, anterior al abierto, de todos los clientes o de uno

/**
 * DEPURAR_VENTAS (year, client, invoices, pending delivery notes, served orders, pending orders,
 * pending jobs, notices, quotes, contracts, POS), as SalesCleanupJob calls it: deletes, with their
 * lines, the chosen documents of the years up to the given one: invoices and their invoiced
 * delivery notes, the delivery notes not invoiced, served or pending orders, jobs not invoiced,
 * notices, quotes, contracts ended up to the year's end, and POS tickets no longer pending. With
 * a client, only that client's documents. Each kind is its own transaction, and reports how many
 * documents it deleted. A pending order, a note not invoiced and a finished job not invoiced take
 * off their customer what they still count in its PDTSERV or PDTFACT.
 */
public class PurgeSales extends MaintenanceTask {
    private static final String DOCUMENT = "ANYO,SERIE,NUMERO";
    private static final String JOB = "ANYO,DEPARTAMENTO,NUMERO";
    private AccountBalanceUpdater balances;

    @Override
    public void execute(XArray values) throws SQLException {
        // What comes before the next year goes.
        Integer year = (Integer) values.get(0) + 1;
        XDate opening = new XDate(year * 10000 + 101);
        Object client = values.get(1);
        if (chosen(values, 2)) {
            purge("Depurando facturas", "VENFACTURAS", DOCUMENT, "ANYO<?", client, year, null);
            purge("Depurando albaranes", "VENALBARANES", DOCUMENT, "FACANYO<?", client, year, null, "VENALBLIN", "DOCVENALBARANES");
        }
        if (chosen(values, 3)) purge("Depurando albaranes pendientes", "VENALBARANES", DOCUMENT, "ANYO<? AND FACANYO IS NULL", client, year, "NOFACTURAR,TOTALBARAN", "VENALBLIN", "DOCVENALBARANES");
        if (chosen(values, 4)) purge("Depurando pedidos servidos", "VENPEDIDOS", DOCUMENT, "ANYO<? AND SERVIDO", client, year, null, "VENPEDLIN", "DOCVENPEDIDOS");
        if (chosen(values, 5)) purge("Depurando pedidos pendientes", "VENPEDIDOS", DOCUMENT, "ANYO<? AND NOT SERVIDO", client, year, "TOTPENDIENTE", "VENPEDLIN", "DOCVENPEDIDOS");
        if (chosen(values, 6)) purge("Depurando trabajos", "TRABAJOS", JOB, "ANYO<? AND FACANYO IS NULL", client, year, "SITUACION,IMPORTEFAC,PREFACMAT,PREFACMOB,TOTALMAT,TOTALMOB", "TRABAMAT", "TRABAMOB", "PREFACMAT", "PREFACMOB");
        if (chosen(values, 7)) purge("Depurando avisos", "AVISOS", "ANYO,NUMERO", "ANYO<?", client, year, null);
        if (chosen(values, 8)) purge("Depurando presupuestos", "PRESUPUESTOS", DOCUMENT, "ANYO<?", client, year, null, "PRESUPLIN");
        if (chosen(values, 9)) purge("Depurando contratos", "CONTRATOS", "CODIGO", "FINALIZADO AND FECHABAJ<?", client, opening, null, "CTOSLIN");
        if (chosen(values, 10)) purge("Depurando tickets", "TICKETS", "CODIGO", "FECHA<? AND NOT PENDIENTE", client, opening, null, "TICKETSLIN");
    }

    /**
     * Takes off the customer of a purged document what it still counts there, as its editors and
     * the invoicing add and take it (times CAMBIO): a pending order its TOTPENDIENTE from PDTSERV; a
     * note not invoiced, unless not to be invoiced, its TOTALBARAN from PDTFACT; a finished job not
     * invoiced its amount as the documents pending to invoice list it (invoiced, else pre-invoiced,
     * else its total) from PDTFACT.
     */
    private void takeOffPending(String header, ResultSet rs) throws SQLException {
        BigDecimal amount;
        if ("VENPEDIDOS".equals(header)) amount = rs.getBigDecimal("TOTPENDIENTE");
        else if ("VENALBARANES".equals(header)) amount = rs.getBoolean("NOFACTURAR") ? null : rs.getBigDecimal("TOTALBARAN");
        else if (!"2".equals(rs.getString("SITUACION"))) amount = null;
        else amount = JobArchive.pendingAmount(rs.getBigDecimal("IMPORTEFAC"), rs.getBigDecimal("PREFACMAT"), rs.getBigDecimal("PREFACMOB"),
                rs.getBigDecimal("TOTALMAT"), rs.getBigDecimal("TOTALMOB"));
        if (amount == null || amount.signum() == 0) return;
        if (balances == null) (balances = new AccountBalanceUpdater()).attach(this);
        balances.updateBalance("C", (Integer) rs.getObject("CLIENTE"), "VENPEDIDOS".equals(header) ? "PDTSERV" : "PDTFACT", rs.getBigDecimal("CAMBIO"), amount.negate());
    }

    @Override
    public void close() {
        super.close();
        closeQuietly(balances);
        balances = null;
    }

    private static boolean chosen(XArray values, int index) {
        return Boolean.TRUE.equals(values.get(index));
    }

    /**
     * Deletes the rows of header that meet the condition (one parameter, limit), of the client
     * when one is given, and before each one the rows of the line tables with its key. The lines
     * of a contract or a ticket name it in CONTRATO or TICKET. With the columns of what it still
     * counts (pending), each one takes that off its customer first.
     */
    private void purge(String title, String header, String keys, String condition, Object client, Object limit, String pending, String... lineTables) throws SQLException {
        transaction(true);
        String[] key = splitList(keys);
        String where = " WHERE " + condition + (client == null ? "" : " AND CLIENTE=?");
        try (PreparedStatement select = prepare("SELECT EXCLUSIVE " + keys + (pending == null ? "" : ",CLIENTE,CAMBIO," + pending) + " FROM " + header + where)) {
            select.setObject(1, limit);
            if (client != null) select.setObject(2, client);
            ResultSet rs = select.executeQuery();
            int count = 0;
            showProgress(title, count);
            while (rs.next()) {
                showProgress(title, ++count);
                Object[] values = new Object[key.length];
                for (int i = 0; i < key.length; i++) values[i] = rs.getObject(i + 1);
                if (pending != null) takeOffPending(header, rs);
                for (String lines : lineTables) {
                    String[] lineKey = key.length > 1 ? key : new String[] {"CONTRATOS".equals(header) ? "CONTRATO" : "TICKET"};
                    delete(lines, lineKey, values);
                }
                delete(header, key, values);
            }
        }
        transaction(false);
    }

    private void delete(String table, String[] key, Object[] values) throws SQLException {
        StringBuilder sql = new StringBuilder("DELETE FROM ").append(table).append(" WHERE ");
        for (int i = 0; i < key.length; i++) sql.append(i == 0 ? "" : " AND ").append(key[i]).append("=?");
        try (PreparedStatement ps = prepare(sql.toString())) {
            for (int i = 0; i < key.length; i++) ps.setObject(i + 1, values[i]);
            ps.executeUpdate();
        }
    }
}
