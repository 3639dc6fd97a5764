/*
 * Records invoices, cancellations and point-of-sale sales as a chain of fingerprinted records in
 * VRFTCAD, and hands pending records to a shared VerifactuSender. Each register method first
 * builds and stores a chain record whose fingerprint includes the previous one, then links the
 * returned chain id to the document in VRFTFAC, VRFTNUL or VRFTTPV. processBatch, run by execute
 * or processPendingRecords, counts unsent records, sends them under a table lock inside a
 * transaction and leaves one status row for nextRow. Statements are prepared on first use and
 * released in close.
 */
package app.sales;

import bd4.jdbc.Procedure;
import bd4.jdbc.Procedure;
import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;
import bd4.jdbc.Transaction;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.TimeZone;

import lib.io.TreeNode;
import lib.util.IntList;
import lib.util.Registry;
import lib.util.XArray;
import lib.util.XDate;
import lib.util.XTime;

public class VerifactuRecorder extends Procedure {

    private PreparedStatement chainInsert;
    private PreparedStatement invoiceInsert;
    private PreparedStatement cancelInsert;
    private PreparedStatement posInsert;
    private PreparedStatement countStatement;
    private PreparedStatement chainQuery;

    private TimeZone timeZone;
    /**
     * Set in setConnection. queryChainHistory caches its SQL on first use, so the shape chosen
     * then is kept for the life of the statement.
     */
    private boolean posEnabled;

    /**
     * Static, so every recorder in the JVM shares one sender, registered once when the class
     * loads.
     */
    private final static VerifactuSender helper = createHelper();
    /**
     * All static initializers run before any instance exists, so statusRowType already has its
     * three columns here even though it is declared below.
     */
    final SQLRow statusRow = createRow(statusRowType);
    private boolean dirty;
    private static final SQLRowType statusRowType = new SQLRowType();

    static {
        statusRowType.add("PENDIENTE", Types.INTEGER);
        statusRowType.add("ESPERA", Types.INTEGER);
        statusRowType.add("ERROR", Types.CHAR);
    }

    @Override
    public void setConnection(Connection connection) {
        super.setConnection(connection);
        posEnabled = hasTable("VRFTTPV");
    }

    @Override
    public void execute(XArray params) throws SQLException {
        // execute takes no parameters and always runs the batch as the final one.
        assert params.isEmpty();
        processBatch(true);
    }

    public void setTimeZone(String zoneId) {
        // TimeZone.getTimeZone returns GMT for an id it does not recognise, so a mistyped zone
        // silently changes fingerprints and timestamps.
        timeZone = TimeZone.getTimeZone(zoneId);
    }

    public TimeZone getTimeZone() {
        return timeZone;
    }

    public int registerInvoice(Integer year, String series, Integer number,
                               XDate taxDate, XTime taxTime, TreeNode fields) throws SQLException {
        // The chain record is written first because the link row stores the chain id it returns.
        int chainId = buildChainRecord(taxDate, taxTime, fields, true);

        if (invoiceInsert == null) {
            invoiceInsert = prepareInsert("VRFTFAC", "CADENA", "ANYO", "SERIE", "NUMERO");
        }
        int c = 1;
        invoiceInsert.setObject(c++, chainId);
        invoiceInsert.setObject(c++, year);
        invoiceInsert.setObject(c++, series);
        invoiceInsert.setObject(c++, number);
        invoiceInsert.executeUpdate();

        return chainId;
    }

    public int registerCancellation(Integer year, String series, Integer number,
                                    XDate taxDate, XTime taxTime, TreeNode fields) throws SQLException {
        int chainId = buildChainRecord(taxDate, taxTime, fields, false);

        if (cancelInsert == null) {
            cancelInsert = prepareInsert("VRFTNUL", "CADENA", "ANYO", "SERIE", "NUMERO");
        }
        int c = 1;
        cancelInsert.setObject(c++, chainId);
        cancelInsert.setObject(c++, year);
        cancelInsert.setObject(c++, series);
        cancelInsert.setObject(c++, number);
        cancelInsert.executeUpdate();

        return chainId;
    }

    public int registerPosSale(Integer code, XDate taxDate, XTime taxTime,
                               TreeNode fields) throws SQLException {
        // Point-of-sale sales are chained as registrations, the same as invoices.
        int chainId = buildChainRecord(taxDate, taxTime, fields, true);

        if (posInsert == null) {
            posInsert = prepareInsert("VRFTTPV", "CADENA", "CODIGO");
        }
        posInsert.setObject(1, chainId);
        posInsert.setObject(2, code);
        posInsert.executeUpdate();

        return chainId;
    }

    public void submitRecords(IntList messages) throws SQLException {
        checkState();

        // An empty list never reaches the sender.
        if (!messages.isEmpty()) {
            helper.queueRecords(getDatabaseName(), messages);
        }
    }

    private int buildChainRecord(XDate taxDate, XTime taxTime, TreeNode fields,
                                 boolean registration) throws SQLException {
        // Añade el registro nuevo
        TreeNode root = fields.getNode(new String[]{registration ?
                "RegistroAlta" : "RegistroAnulacion"});

        VerifactuConfig config = getRecordBuilder(this);

        // Consulta el registro anterior
        ResultSet rs = queryChainHistory();

        // Crea la cadena de registros
        int chainId = 1;
        XDate prevDate = null;
        String prevInvoiceId = null;
        byte[] prevFingerprint = null;
        // Encadenamiento is added in every case and receives either RegistroAnterior or
        // PrimerRegistro.
        TreeNode prevRecord = root.addChild("Encadenamiento");

        if (rs.next()) {
            // Rows come sorted by CADENA descending, so the first row is the latest record. After
            // 41 the new id is 42, and with no rows the chain starts at 1.
            chainId += rs.getInt("CADENA");

            XDate date = config.getTaxDate();
            prevDate = extractRecordDate(rs);

            // Encadena con el último registro si no hay fecha configurada o
            // si ésta no es posterior a la del último registro
            if (date == null || date.compareTo(prevDate) <= 0) {
                prevInvoiceId = formatInvoiceId(rs);
                prevFingerprint = rs.getBytes("HUELLA");
            }
        }

        // Si ha encontrado el último registro, añádelo a la cadena
        if (prevInvoiceId != null) {
            TreeNode subrecord = prevRecord.addChild("RegistroAnterior");
            subrecord.put("IDEmisorFactura", config.getNif());
            subrecord.put("NumSerieFactura", prevInvoiceId);
            subrecord.put("FechaExpedicionFactura", prevDate.getDMY());
            subrecord.put("Huella", lib.util.TextUtil.toHex(prevFingerprint));
        } else {
            // Si va a enviar el primer registro, indícalo en la cadena
            prevRecord.put("PrimerRegistro", "S");
        }

        // Extrae el identificador de la factura
        byte[] fingerprint;
        if (registration) {
            String invoiceId = root.getNode("IDFactura")
                                   .getString("NumSerieFactura");
            String invoiceType = root.getString("TipoFactura");
            BigDecimal invoiceAmount = root.getBigDecimal("ImporteTotal");
            BigDecimal taxAmount = root.getBigDecimal("CuotaTotal");

            // Calcula la huella
            fingerprint = VerifactuConfig.buildRegistrationRecord(config.getNif(),
                    invoiceId, invoiceType, taxDate, taxTime, timeZone,
                    invoiceAmount, taxAmount, prevFingerprint);
        } else {
            String invoiceId = root.getNode("IDFactura")
                                   .getString("NumSerieFacturaAnulada");

            // Calcula la huella
            fingerprint = VerifactuConfig.buildCancellationRecord(config.getNif(),
                    invoiceId, taxDate, taxTime, timeZone, prevFingerprint);
        }

        // Información del sistema
        addSoftwareSystemInfo(config, root);

        // Añade la información del cálculo de la huella
        root.put("FechaHoraHusoGenRegistro", VerifactuConfig.formatTimestamp(
                taxDate, taxTime, timeZone));

        root.put("TipoHuella", "01");
        root.put("Huella", lib.util.TextUtil.toHex(fingerprint));

        // Graba el registro de la cadena
        if (chainInsert == null) {
            chainInsert = prepareInsert("VRFTCAD", "CADENA", "HUELLA", "DESCRIP");
        }
        int c = 1;
        chainInsert.setObject(c++, chainId);
        // The fingerprint is stored as raw bytes, while the tree holds its hex form. DESCRIP
        // receives the full tree, including every node added above.
        chainInsert.setObject(c++, fingerprint);
        chainInsert.setObject(c++, fields.toString());
        chainInsert.executeUpdate();

        return chainId;
    }

    private ResultSet queryChainHistory() throws SQLException {
        // Consulta la huella y la fecha del último registro
        if (chainQuery == null) {
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT CADENA,HUELLA,");
            sql.append("F.ANYO,F.SERIE,F.NUMERO,FI.FECHAREG,");
            sql.append("N.ANYO,N.SERIE,N.NUMERO,NI.FECHA");
            if (posEnabled) {
                sql.append(",T.ANYO,T.ALMACEN,T.CAJA,T.NUMERO,T.FECHA");
            }
            sql.append(" FROM VRFTCAD");
            sql.append(",VRFTFAC F,IVAREP FI,VRFTNUL N,IVANUL NI");
            if (posEnabled) {
                sql.append(",VRFTTPV V,TICKETS T");
            }
            // The *= conditions are outer joins, so a chain row is returned whichever of the link
            // tables holds its document.
            sql.append(" WHERE CADENA*=F.CADENA AND F.ANYO=FI.ANYO");
            sql.append(" AND F.SERIE=FI.SERIE AND F.NUMERO=FI.NUMERO");
            sql.append(" AND CADENA*=N.CADENA AND N.ANYO=NI.ANYO ");
            sql.append(" AND N.SERIE=NI.SERIE AND N.NUMERO=NI.NUMERO");
            if (posEnabled) {
                sql.append(" AND CADENA*=V.CADENA AND V.CODIGO=T.CODIGO");
            }
            sql.append(" ORDER BY CADENA DESC");
            chainQuery = prepare(sql.toString());
            // Only the first row is ever read, so one row per fetch is enough.
            chainQuery.setFetchSize(1);
        }
        return chainQuery.executeQuery();
    }

    private String formatInvoiceId(ResultSet rs) throws SQLException {
        StringBuilder sb = new StringBuilder();

        Integer iY = (Integer) rs.getObject("F.ANYO");
        Integer cY = (Integer) rs.getObject("N.ANYO");
        Integer pY = posEnabled ? (Integer) rs.getObject("T.ANYO") : null;

        // Exactly one of the link years is expected to be set. Year Y, series A and number 15 give
        // "Y-A.15", and a ticket adds warehouse and till as "Y-ALMACEN.CAJA.NUMERO".
        if (iY != null) {
            assert cY == null && pY == null;
            sb.append(iY).append('-');
            sb.append(rs.getString("F.SERIE")).append('.');
            sb.append((Integer) rs.getObject("F.NUMERO"));
        }
        else if (cY != null) {
            assert iY == null && pY == null;
            sb.append(cY).append('-');
            sb.append(rs.getString("N.SERIE")).append('.');
            sb.append((Integer) rs.getObject("N.NUMERO"));
        }
        else {
            assert pY != null && iY == null && cY == null;
            sb.append(pY).append('-');
            sb.append(rs.getString("T.ALMACEN")).append('.');
            sb.append(rs.getString("T.CAJA")).append('.');
            sb.append((Integer) rs.getObject("T.NUMERO"));
        }

        return sb.toString();
    }

    private XDate extractRecordDate(ResultSet rs) throws SQLException {
        XDate iDate = (XDate) rs.getObject("FI.FECHAREG");
        XDate cDate = (XDate) rs.getObject("NI.FECHA");
        XDate pDate = posEnabled ? (XDate) rs.getObject("T.FECHA") : null;

        // The date comes from the same link as formatInvoiceId: invoice registration date, then
        // cancellation date, then ticket date.
        if (iDate != null) {
            assert cDate == null && pDate == null;
            return iDate;
        }
        else if (cDate != null) {
            assert iDate == null && pDate == null;
            return cDate;
        }
        else {
            assert pDate != null && iDate == null && cDate == null;
            return pDate;
        }
    }

    private void addSoftwareSystemInfo(VerifactuConfig config, TreeNode root)
            throws SQLException {
        TreeNode system = root.addChild("SistemaInformatico");

        system.put("NombreRazon", "EMPRESA EJEMPLO SA");
        system.put("NIF", "A00000000");
        system.put("NombreSistemaInformatico", "Cont4");
        system.put("IdSistemaInformatico", "00");
        system.put("Version", "8.6.9_01");
        // Only the installation number comes from the configuration; the other system fields are
        // fixed values.
        system.put("NumeroInstalacion", config.getInstallationNumber());

        system.put("TipoUsoPosibleSoloVerifactu", "N");
        system.put("TipoUsoPosibleMultiOT", "S");
        system.put("IndicadorMultiplesOT", multipleOrdersIndicator());
    }

    private String multipleOrdersIndicator() throws SQLException {
        try (EntityCounter counter = new EntityCounter()) {
            counter.load(this);
            // Returns "S" when the counter finds more than one entity and "N" otherwise; the
            // counter is closed on both paths.
            return counter.count() > 1 ? "S" : "N";
        }
    }

    public void processPendingRecords() throws SQLException {
        processBatch(false);
    }

    private void processBatch(boolean finalBatch) throws SQLException {
        // The count is taken before sending, so PENDIENTE reports what was pending when the batch
        // started.
        int n = countPendingRecords();
        String config = getDatabaseName();
        // An error already recorded before this batch wins; the error left by this send is used
        // only if there was none.
        String error = helper.getLastError(config);
        statusRow.set("ESPERA", 0);

        sendRecords(config, finalBatch);

        if (error == null) {
            error = helper.getLastError(config);
        }

        statusRow.set("PENDIENTE", n);
        statusRow.set("ERROR", error);
        // Makes nextRow hand out statusRow exactly once.
        dirty = true;
    }

    private Integer countPendingRecords() throws SQLException {
        if (countStatement == null) {
            String sql = "SELECT COUNT FROM VRFTCAD "
                    + "ORDER BY ENVIO,CADENA INDEX ENVIO=NULL";
            countStatement = prepare(sql);
        }

        ResultSet rs = countStatement.executeQuery();
        rs.next();
        return (Integer) rs.getObject(1);
    }

    private void sendRecords(String config, boolean finished) {
        try {
            try (Transaction tr = beginTransaction()) {
                lockAndSend();

                if (helper.shouldSend(this, config, finished)) {
                    // The table lock is taken before the pending rows are read, and the send and
                    // commit run inside the same transaction.
                    sendChainInBatch(config, getConnection());
                }

                tr.commit();
            }
        } catch (AssertionError | Exception e) {
            helper.reportError(config, e);
        }
    }

    private static void runLockedTransaction(Connection connection, String config)
            throws SQLException {
        try (Transaction transaction = new Transaction(connection)) {
            lockChainTable(connection);

            if (helper.canSend(config)) {
                sendChainInBatch(config, connection);
            }

            transaction.commit();
        }
    }

    private static void sendChainInBatch(String requestUri, Connection connection)
            throws SQLException {
        // Selects the records with no ENVIO value, ordered by chain id, so the sender receives
        // pending ids in chain order.
        String sql = "SELECT CADENA FROM VRFTCAD "
                    + "ORDER BY ENVIO,CADENA INDEX ENVIO=NULL";

        try (PreparedStatement selectChain = connection.prepareStatement(sql)) {
            IntList chainIds = new IntList();

            // Lee los identificadores de los registros pendientes
            ResultSet rs = selectChain.executeQuery();
            while (rs.next()) {
                chainIds.add((Integer) rs.getObject(1));
            }

            // Envía los registros pendientes, si hay alguno
            if (!chainIds.isEmpty()) {
                helper.sendPending(requestUri, chainIds);
            }
        }
    }

    private static void lockChainTable(Connection connection) throws SQLException {
        String sql = "LOCK TABLE VRFTCAD IN EXCLUSIVE MODE";
        try (PreparedStatement lockStatement = connection.prepareStatement(sql)) {
            lockStatement.executeUpdate();
        }
    }

    public void lockAndSend() throws SQLException {
        lockChainTable(getConnection());
    }

    @Override
    public SQLRow nextRow() {
        // Returns statusRow once after each batch and null on every later call until the next
        // batch sets dirty again.
        boolean hasFields = dirty;
        dirty = false;
        return hasFields ? statusRow : null;
    }

    @Override
    public void close() {
        closeQuietly(chainInsert);
        // Each statement is nulled after closing, so a later call prepares it again on the current
        // connection.
        chainInsert = null;

        closeQuietly(invoiceInsert);
        invoiceInsert = null;

        closeQuietly(cancelInsert);
        cancelInsert = null;

        closeQuietly(posInsert);
        posInsert = null;

        closeQuietly(countStatement);
        countStatement = null;

        closeQuietly(chainQuery);
        chainQuery = null;
    }

    public static VerifactuConfig getRecordBuilder(Procedure session) throws SQLException {
        VerifactuConfig result = helper.getConfig(session.getDatabaseName());
        // One kept from an earlier run reads the settings again: they may have been changed since (PARIVA.TAXTYPE).
        if (result != null) result.load(session);
        // When the sender holds no config for this database name, a new one is built from the
        // session on every call.
        return result == null ? new VerifactuConfig(session) : result;
    }

    private static VerifactuSender createHelper() {
        VerifactuSender helper = new VerifactuSender();
        Registry.register(helper);
        return helper;
    }
}
