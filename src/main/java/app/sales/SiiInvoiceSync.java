/*
 * Reports issued invoices, received invoices and invoice payments to the Spanish tax agency's
 * immediate-information SOAP services and records every send in the database. A run loads the
 * company's tax configuration and mail settings and the seal certificate, then runs the issued,
 * received and payment passes in that order, repeating each pass while it returns a full batch of
 * 10000 records. Each pass locks the tables and opens a send-log row, then walks every series code
 * through a per-series query of pending rows. For each row it appends an envelope record, writes
 * an envelope row and clears the row's pending flag. The envelope is then posted, and the reply's
 * status and per-line errors are written back, committed and mailed to the configured recipient.
 * Queries and statements are prepared on first use, reused within a run and released by close,
 * which each run calls first.
 */
package app.sales;

import bd4.jdbc.Procedure;
import bd4.jdbc.SQLQuery;
import bd4.jdbc.SQLRow;

import jakarta.xml.soap.SOAPException;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.SocketException;
import java.net.URL;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import lib.io.Pkcs12KeyStore;
import lib.util.Errors;
import lib.util.SmtpMailer;
import lib.util.XArray;
import lib.util.XDate;
import lib.util.XTime;

/**
 * Sincroniza las facturas con el sistema de información inmediata (SII).
 */
public class SiiInvoiceSync extends ProgressRowsProcedure {

    /**
     * Series codes from IVASREP for one TIPOFAC/TIPOPER pair. It is created on first use and
     * re-run by issuedQuery for each of the seven issued passes, and selectDetailSource recognises
     * it by identity.
     */
    private SQLQuery issuedMainQuery;
    private SQLQuery receivedMainQuery;
    /**
     * Current pending issued row. The add* builders and tax helpers read it directly instead of
     * taking a row argument, so they are only valid while processQueryRows is positioned on one of
     * its rows. Helpers tell issued from received by comparing their query argument with this
     * field.
     */
    private SQLQuery issuedDetailQuery;
    /**
     * Current pending received row, shared the same way as issuedDetailQuery; it also carries the
     * DUA columns read by the customs builder.
     */
    private SQLQuery receivedDetailQuery;
    /**
     * Every received series code, with no type filter; it drives the payment pass.
     */
    private SQLQuery paymentSourceQuery;
    /**
     * Pending PAGOSIVA rows of the current series, joined to invoice, contact, payment and payment
     * form. The payment helpers read it directly.
     */
    private SQLQuery paymentDetailQuery;
    /**
     * General statement for the mail settings query and the table locks. It is created in
     * loadConfiguration, so lockTables depends on that call having run.
     */
    private Statement statement;
    private CompanyLoader configLoader;
    private PreparedStatement cashRegisterStatement;
    private PreparedStatement ticketStatement;
    /**
     * Sets TRIBPDTENV on IVAREP. markSentRecord creates it together with issuedEnvelopeInsert,
     * receivedEnvelopeInsert and receivedSentStatement, so clearPendingFlags tests this one field
     * to know that all four exist.
     */
    private PreparedStatement issuedSentStatement;
    private PreparedStatement receivedSentStatement;
    /**
     * Insert and update of the SIIENVIOS send log: one row per pass, later filled with CSV, status
     * and the request and reply XML.
     */
    private PreparedStatement sendLogInsert;
    private PreparedStatement sendLogUpdate;
    /**
     * Payment counterpart of the sent-flag update. It is created with paymentEnvelopeInsert, and
     * its presence tells clearPendingFlags that payments were marked.
     */
    private PreparedStatement paymentSentStatement;
    private PreparedStatement issuedEnvelopeInsert;
    private PreparedStatement issuedResultUpdate;
    /**
     * Lists the envelope rows of one send code so clearPendingFlags can restore the pending flag
     * of each invoice in it.
     */
    private PreparedStatement issuedEnvelopeSelect;
    private PreparedStatement receivedEnvelopeInsert;
    private PreparedStatement receivedResultUpdate;
    private PreparedStatement receivedEnvelopeSelect;
    private PreparedStatement paymentEnvelopeInsert;
    private PreparedStatement paymentResultUpdate;
    private PreparedStatement auxStatement;
    /**
     * Seal-certificate store loaded per run in synchronize. The *Url methods pass it an endpoint
     * string to get the URL the SOAP client connects to.
     */
    private Pkcs12KeyStore urlResolver;
    private String companyName;
    private String companyNif;
    private String recipientEmail;
    /**
     * Tax configuration code from the company row. It decides whether the run happens at all and
     * whether the issued pass is skipped.
     */
    private Integer tribConfig;
    /**
     * Exclusive upper bound on FECHAREG for invoices and inclusive bound on FECHAPAG for payments.
     * It is null when a key filter is given, so explicitly chosen records are sent whatever their
     * date.
     */
    private XDate cutoffDate;
    private SmtpMailer mailer;
    /**
     * When set, regime keys are forced (16 for issued, 14 for received except the AGYP route) and
     * descriptions become one fixed text. execute fills it from its optional boolean argument;
     * synchronizeAutomatically always passes false.
     */
    private boolean preSii;
    private String envelopeVersion;
    /**
     * IVAREP, IVASOP or PAGOSIVA restricts the run to that one pass; null runs every pass.
     */
    private String sendScope;
    /**
     * Series code that, when set, adds INDEX CODIGO=? to the series queries. The SQL text is fixed
     * when each query is first built, so close must clear the queries before a run with a
     * different filter.
     */
    private String codeFilter;
    /**
     * Strings compared with invoiceCode for issued or received rows and with the PAGO number for
     * payment rows; null selects everything.
     */
    private Set keyFilter;
    /**
     * Caches hasTable("TICKETS") for the run; close resets it.
     */
    private Boolean ticketsTableExists;

    /**
     * SOAP endpoints for the three record kinds, in production and test form, fixed once by the
     * static block.
     */
    private static final String issuedEndpoint;
    private static final String receivedEndpoint;
    private static final String issuedTestEndpoint;
    private static final String receivedTestEndpoint;
    private static final String paymentsEndpoint;
    private static final String paymentsTestEndpoint;

    static {
        // Each endpoint is a host base joined with a service path; for example, the issued
        // production endpoint is aeatBase followed by fe/SiiFactFEV1SOAP.
        String aeatBase = "https://www1.agenciatributaria.gob.es/wlpl/SSII-FACT/ws/";
        String aeatTestBase = "https://prewww1.aeat.es/wlpl/SSII-FACT/ws/";
        String issuedPath = "fe/SiiFactFEV1SOAP";
        issuedEndpoint = aeatBase + issuedPath;
        issuedTestEndpoint = aeatTestBase + issuedPath;
        String receivedPath = "fr/SiiFactFRV1SOAP";
        receivedEndpoint = aeatBase + receivedPath;
        receivedTestEndpoint = aeatTestBase + receivedPath;
        String paymentsPath = "fr/SiiFactPAGV1SOAP";
        paymentsEndpoint = aeatBase + paymentsPath;
        paymentsTestEndpoint = aeatTestBase + paymentsPath;
    }

    @Override
    public void execute(XArray args) throws SQLException {
        // Arguments are positional: company name and NIF, then either nothing or exactly five
        // more. Those five are a boolean, the envelope version, the send scope, a series code and
        // an array of record keys.
        Iterator iterator = args.iterator();
        String name = (String)iterator.next();
        String nif = (String)iterator.next();
        boolean automaticOnly = false;
        String envelope = "A0";
        String scope = null;
        String code = null;
        Set keys = null;
        // Without the optional block the run uses envelope A0, every scope, every series and no
        // key filter, so the date cutoff applies.
        if (iterator.hasNext()) {
            automaticOnly = (Boolean)iterator.next();
            envelope = (String)iterator.next();
            scope = (String)iterator.next();
            code = (String)iterator.next();
            keys = toKeySet((XArray)iterator.next());
            assert !iterator.hasNext();
        }
        // The third argument is the automatic-only flag. It is fixed to false, so errors are
        // rethrown and SIIAUTO is not required; the parsed boolean goes to the pre-SII position.
        synchronize(name, nif, false, automaticOnly, envelope, scope, code, keys);
    }

    /**
     * An absent or empty array yields null rather than an empty set, which isSelected reads as
     * select all and loadConfiguration reads as apply the date cutoff. Keys are kept as toString
     * text, so numeric payment keys match the string form of PAGO.
     */
    private Set toKeySet(XArray keyArray) {
        if (keyArray == null || keyArray.isEmpty()) {
            return null;
        }
        HashSet keys = new HashSet();
        for (Object rawKey : keyArray) {
            keys.add(rawKey.toString());
        }
        return keys;
    }

    /**
     * Returns false when the company is not on SII or has SIIAUTO off. Otherwise it returns true,
     * and any failure is mailed instead of thrown.
     */
    public boolean synchronizeAutomatically(String name, String nif) throws SQLException {
        return synchronize(name, nif, true, false, "A0", null, null, null);
    }

    private boolean synchronize(String name, String nif, boolean automaticOnly,
                         boolean preSiiFlag, String envelope,
                         String scope, String code, Set keys) throws SQLException {
        // Releasing every statement and query first means SQL text built with the previous run's
        // filters, cutoff or series code is never reused.
        close();
        companyName = name;
        companyNif = nif;
        preSii = preSiiFlag;
        envelopeVersion = envelope;
        sendScope = scope;
        codeFilter = code;
        keyFilter = keys;
        // Configuration is loaded after the fields are set because the cutoff computation depends
        // on keyFilter.
        if (!loadConfiguration(automaticOnly)) {
            return false;
        }
        // This is checked only after configuration, so a company that is not on SII returns false
        // even without a NIF.
        if (nif == null) {
            throw new SQLException("No se ha definido el NIF de la empresa.");
        }

        try {
            // The certificate store must exist before any pass, since every pass builds its
            // endpoint URL from it.
            urlResolver = CertificateLoader.loadSealCertificate(this);
            // When the tax configuration is a TicketBai code the issued pass is skipped; received
            // invoices and payments are still sent.
            if (!VatConfig.isTicketBaiCode(tribConfig)) {
                runUntilDone(this::sendIssuedInvoices);
            }
            runUntilDone(this::sendReceivedInvoices);
            runUntilDone(this::sendPayments);
        } catch (Exception exception) {
            reportError(automaticOnly, exception);
        }
        // true means the run was attempted, even when an error was mailed.
        return true;
    }

    /**
     * Each call sends at most 10000 records. A return of exactly 10000 means the batch may have
     * stopped early, so the pass runs again; rows already sent no longer match because their
     * pending flag was cleared. For 23000 pending rows the calls return 10000, 10000 and 3000.
     */
    private void runUntilDone(IntSqlAction action)
            throws SOAPException, InterruptedIOException, SocketException, SQLException {
        int count;
        do {
            count = action.run();
            assert count <= 10000;
        } while (count == 10000); // Envío completo: puede haber más registros pendientes
    }

    private boolean loadConfiguration(boolean automaticOnly) throws SQLException {
        if (configLoader == null) {
            configLoader = new CompanyLoader();
            configLoader.attach(this);
        }
        // The company row gives the tax configuration, the SIIAUTO switch and SIIDIAS.
        SQLRow row = configLoader.loadCompany();
        tribConfig = row.getInteger("TRIBCONFIG");
        // A company not on SII ends the run with false before mail settings or statements are
        // touched.
        if (!VatConfig.isSiiCode(tribConfig)) {
            return false;
        }
        boolean siiAuto = row.getBoolean("SIIAUTO");
        if (automaticOnly && !siiAuto) {
            return false;
        }
        if (statement == null) {
            statement = createStatement();
        }
        // Mail settings come from the PARIVA row with CODIGO 1; MAILTO becomes the recipient of
        // every error report.
        ResultSet mailSettings = statement.executeQuery(
                "SELECT MAILFROM,MAILTO,MAILSMTP,MAILPORT,MAILSECUR,MAILTRUST,MAILUSER,MAILPASS " +
                "FROM PARIVA WHERE CODIGO=1");
        mailSettings.next();
        recipientEmail = mailSettings.getString("MAILTO");
        cutoffDate = null;
        // The cutoff is one day before today minus SIIDIAS. On day 10 with SIIDIAS 3 the calendar
        // goes back 4 days to day 6, so invoices registered up to day 5 and payments dated up to
        // day 6 qualify.
        if (keyFilter == null) {
            int days = row.getInt("SIIDIAS");
            GregorianCalendar calendar = new GregorianCalendar();
            calendar.setTime(new XDate());
            calendar.add(GregorianCalendar.DATE, -1 - days);
            cutoffDate = new XDate(calendar);
        }
        // This is checked after the cutoff is set. Without a recipient, neither error reports nor
        // line errors could be mailed.
        if (recipientEmail == null) {
            throw new SQLException("No se ha definido el la dirección de correo del destinatario "
                    + "de los mensajes del SII.");
        }
        // The mailer is rebuilt on every successful configuration load; the password column is
        // read as bytes.
        mailer = new SmtpMailer(mailSettings.getString("MAILSMTP"),
                                (Integer)mailSettings.getObject("MAILPORT"),
                                mailSettings.getString("MAILUSER"),
                                mailSettings.getBytes("MAILPASS"),
                                mailSettings.getString("MAILSECUR"),
                                mailSettings.getBoolean("MAILTRUST"),
                                mailSettings.getString("MAILFROM"));
        return true;
    }

    /**
     * Resolves the production issued-invoice endpoint through the certificate store; receivedUrl
     * and paymentsUrl do the same for their services.
     */
    private URL issuedUrl() {
        String endpoint = issuedEndpoint;
        return urlResolver.toUrl(endpoint);
    }

    private URL receivedUrl() {
        String endpoint = receivedEndpoint;
        return urlResolver.toUrl(endpoint);
    }

    private URL paymentsUrl() {
        String endpoint = paymentsEndpoint;
        return urlResolver.toUrl(endpoint);
    }

    /**
     * SQLExceptions pass through unchanged. Anything else is wrapped in an SQLException that
     * carries the original stack trace. A manual run throws it, while an automatic run mails the
     * stack trace text to the recipient and returns normally, so synchronize still returns true.
     */
    private void reportError(boolean automaticOnly, Exception exception) {
        try {
            if (exception instanceof SQLException) {
                throw (SQLException)exception;
            }
            SQLException sqlException = new SQLException(exception);
            sqlException.setStackTrace(exception.getStackTrace());
            if (!automaticOnly) {
                throw sqlException;
            }
            // The trace is printed into an in-memory writer so it can become the mail body; an
            // IOException on closing is turned unchecked.
            try (CharArrayWriter writer = new CharArrayWriter()) {
                try (PrintWriter printWriter = new PrintWriter(writer)) {
                    exception.printStackTrace(printWriter);
                    mailer.send(recipientEmail, "Cont4 - SII error", writer.toString());
                }
            } catch (IOException ioException) {
                throw Errors.unchecked(ioException);
            }
        } catch (Throwable throwable) {
            // rethrow lets the checked SQLException escape a method that declares no exceptions.
            throw rethrow(throwable);
        }
    }

    /**
     * Returns 0 without opening a connection when another scope was asked for. The client is
     * closed once the batch and its results are stored.
     */
    private int sendIssuedInvoices() throws SOAPException, InterruptedIOException,
            SocketException, SQLException {
        if (sendScope != null && !sendScope.equals("IVAREP")) {
            return 0;
        }
        try (SoapClient client = new SoapClient(issuedUrl())) {
            return sendIssuedBatch(client);
        }
    }

    /**
     * Builds one FacturasEmitidas envelope from seven query passes that share one running count,
     * one key map and one send code, then posts it.
     */
    private int sendIssuedBatch(SoapClient client)
            throws SOAPException, InterruptedIOException, SocketException, SQLException {
        if (sendScope != null && !sendScope.equals("IVAREP")) {
            return 0;
        }
        EnvelopeBuilder envelope = new EnvelopeBuilder(envelopeVersion, "FacturasEmitidas", companyName, companyNif);
        int count = 0;
        Map keys = new HashMap();
        String envioName = "Facturas emitidas";
        // insertSendLog locks the tables and creates the send-log row before any invoice is read;
        // the returned code tags every envelope row.
        Integer envioCode = insertSendLog(envioName);
        // Each pass starts from the previous count, so the 10000 limit spans all seven. Once it is
        // reached, the remaining passes return immediately and their rows wait for the next batch.
        count = processQueryRows(keys, envelope, envioCode, envioName, count, this::queryIssuedNormal, this::addIssuedInvoice);
        count = processQueryRows(keys, envelope, envioCode, envioName, count, this::queryIssuedRectified, this::addIssuedRectified);
        count = processQueryRows(keys, envelope, envioCode, envioName, count, this::queryIssuedTicket, this::addIssuedTicketSummary);
        count = processQueryRows(keys, envelope, envioCode, envioName, count, this::queryIssuedIntraEu, this::addIssuedStandard);
        count = processQueryRows(keys, envelope, envioCode, envioName, count, this::queryIssuedRectifiedIntraEu, this::addIssuedStandardRectified);
        count = processQueryRows(keys, envelope, envioCode, envioName, count, this::queryIssuedExport, this::addIssuedServices);
        count = processQueryRows(keys, envelope, envioCode, envioName, count, this::queryIssuedRectifiedExport, this::addIssuedServicesRectified);
        // With nothing selected, the send-log row and locks are rolled back and no request is
        // made, which also stops runUntilDone.
        if (count == 0) {
            rollback();
            return 0;
        }
        // The reply is parsed and committed in storeIssuedResults, together with the envelope rows
        // and flag changes made while building.
        storeIssuedResults(keys, envioCode, envelope, client.send(envelope));
        return count;
    }

    /**
     * Normal and rectifying issued invoices share addIssued; the flag only changes the type to R1
     * and adds TipoRectificativa I.
     */
    private boolean addIssuedInvoice(Map keys, EnvelopeBuilder envelope)
            throws SOAPException, SQLException {
        return addIssued(keys, envelope, false);
    }

    private boolean addIssuedRectified(Map keys, EnvelopeBuilder envelope)
            throws SOAPException, SQLException {
        return addIssued(keys, envelope, true);
    }

    /**
     * Always returns true, so every selected issued row is counted and marked. It reads all its
     * values from issuedDetailQuery and appends period, IDFactura and FacturaExpedida to a new
     * envelope record, in that order.
     */
    private boolean addIssued(Map keys, EnvelopeBuilder envelope,
                                 boolean rectified) throws SOAPException, SQLException {
        XmlElement root = envelope.addRecord();
        addPeriod(root, issuedDetailQuery);
        addInvoiceHeader(keys, root);
        XmlElement invoice = root.addChild("siiLR", "FacturaExpedida");
        invoice.addValue("sii", "TipoFactura", rectified ? "R1" : "F1");
        if (rectified) {
            invoice.addValue("sii", "TipoRectificativa", "I");
        }
        addOperationDate(invoice, issuedDetailQuery);
        // The regime key is 03 when the series has REBU set, else 01; pre-SII runs replace either
        // with 16.
        String regime = issuedDetailQuery.getBoolean("S.REBU") ? "03" : "01";
        if (preSii) {
            regime = "16";
        }
        invoice.addValue("sii", "ClaveRegimenEspecialOTrascendencia", regime);
        invoice.addValue("sii", "DescripcionOperacion", invoiceDescription(issuedDetailQuery));
        // EmitidaPorTercerosODestinatario is written only when the series flags it; otherwise the
        // element is left out.
        if (issuedDetailQuery.getBoolean("S.SIITERCEROS")) {
            invoice.addValue("sii", "EmitidaPorTercerosODestinatario", "S");
        }
        XmlElement counterparty = invoice.addChild("sii", "Contraparte");
        counterparty.addValue("sii", "NombreRazon", counterpartyName(issuedDetailQuery));
        addCounterpartyId(counterparty, issuedDetailQuery);
        XmlElement breakdown = invoice.addChild("sii", "TipoDesglose");
        // Service series put the taxed block under DesgloseTipoOperacion/PrestacionServicios;
        // other series use DesgloseFactura directly.
        if (issuedDetailQuery.getBoolean("S.SERVICIOS")) {
            addServiceBreakdown(breakdown);
        } else {
            addDeliveryBreakdown(breakdown);
        }
        return true;
    }

    /**
     * Handles ticket series rows. The type is F2 when TICKETINI equals TICKETFIN and F4 when they
     * differ: tickets 100 to 100 give F2, while 100 to 140 give F4 and addInvoiceHeader adds 140
     * as the summary end. No counterparty or operation date is written, and the breakdown always
     * uses the delivery form.
     */
    private boolean addIssuedTicketSummary(Map keys, EnvelopeBuilder envelope)
            throws SOAPException, SQLException {
        XmlElement root = envelope.addRecord();
        addPeriod(root, issuedDetailQuery);
        addInvoiceHeader(keys, root);
        int simplified = issuedDetailQuery.getInt("TICKETINI")
                == issuedDetailQuery.getInt("TICKETFIN") ? 1 : 0;
        XmlElement invoice = root.addChild("siiLR", "FacturaExpedida");
        invoice.addValue("sii", "TipoFactura", simplified != 0 ? "F2" : "F4");
        String regime = "01";
        if (preSii) {
            regime = "16";
        }
        invoice.addValue("sii", "ClaveRegimenEspecialOTrascendencia", regime);
        invoice.addValue("sii", "DescripcionOperacion", invoiceDescription(issuedDetailQuery));
        addDeliveryBreakdown(invoice.addChild("sii", "TipoDesglose"));
        return true;
    }

    private boolean addIssuedStandard(Map keys, EnvelopeBuilder envelope)
            throws SOAPException, SQLException {
        return addIssuedInvoiceDetail(keys, envelope, "01", false);
    }

    private boolean addIssuedStandardRectified(Map keys, EnvelopeBuilder envelope)
            throws SOAPException, SQLException {
        return addIssuedInvoiceDetail(keys, envelope, "01", true);
    }

    private boolean addIssuedServices(Map keys, EnvelopeBuilder envelope)
            throws SOAPException, SQLException {
        return addIssuedInvoiceDetail(keys, envelope, "02", false);
    }

    private boolean addIssuedServicesRectified(Map keys, EnvelopeBuilder envelope)
            throws SOAPException, SQLException {
        return addIssuedInvoiceDetail(keys, envelope, "02", true);
    }

    /**
     * Used by the intra-EU passes with key 01 and the export passes with key 02; invoiceType is
     * written as the regime key, not as TipoFactura. The whole amount goes into one exempt
     * delivery entry with the series' exemption cause and totalBase, without a tax-bracket
     * breakdown.
     */
    private boolean addIssuedInvoiceDetail(Map keys, EnvelopeBuilder envelope,
                                              String invoiceType, boolean rectified)
            throws SOAPException, SQLException {
        XmlElement root = envelope.addRecord();
        addPeriod(root, issuedDetailQuery);
        addInvoiceHeader(keys, root);
        XmlElement invoice = root.addChild("siiLR", "FacturaExpedida");
        invoice.addValue("sii", "TipoFactura", rectified ? "R1" : "F1");
        if (rectified) {
            invoice.addValue("sii", "TipoRectificativa", "I");
        }
        addOperationDate(invoice, issuedDetailQuery);
        // Pre-SII runs force the key to 16 here, as in addIssued.
        if (preSii) {
            invoiceType = "16";
        }
        invoice.addValue("sii", "ClaveRegimenEspecialOTrascendencia", invoiceType);
        invoice.addValue("sii", "DescripcionOperacion", invoiceDescription(issuedDetailQuery));
        XmlElement counterparty = invoice.addChild("sii", "Contraparte");
        counterparty.addValue("sii", "NombreRazon", counterpartyName(issuedDetailQuery));
        addCounterpartyId(counterparty, issuedDetailQuery);
        XmlElement exempt = invoice.addChild("sii", "TipoDesglose")
                .addChild("sii", "DesgloseTipoOperacion")
                .addChild("sii", "Entrega")
                .addChild("sii", "Sujeta")
                .addChild("sii", "Exenta")
                .addChild("sii", "DetalleExenta");
        exempt.addValue("sii", "CausaExencion", issuedDetailQuery.getString("S.EXENCION"));
        // totalBase adds the exempt base and expenses to the five converted bracket bases; BASEEX
        // 100, GASTOSF 10 and IVABIM1 50 at rate 1 give 160.
        exempt.addValue("sii", "BaseImponible", totalBase(issuedDetailQuery));
        return true;
    }

    /**
     * Registers the record under companyNif, a space and invoiceId before writing it. A reply line
     * naming this issuer and number can then be mapped back to year, series and number.
     */
    private void addInvoiceHeader(Map keys, XmlElement root)
            throws SOAPException, SQLException {
        String invoiceNumber = invoiceId();
        keys.put(companyNif + " " + invoiceNumber, new DocumentKey(issuedDetailQuery));
        XmlElement header = root.addChild("siiLR", "IDFactura");
        header.addChild("sii", "IDEmisorFactura")
                .addValue("sii", "NIF", companyNif);
        header.addValue("sii", "NumSerieFacturaEmisor", invoiceNumber);
        Integer ticketEnd = issuedDetailQuery.getInteger("TICKETFIN");
        // The summary end number is written only for ticket ranges; a null TICKETFIN, or one equal
        // to TICKETINI, leaves it out.
        if (ticketEnd != null && ticketEnd.intValue() != issuedDetailQuery.getInt("TICKETINI")) {
            header.addValue("sii", "NumSerieFacturaEmisorResumenFin", ticketEnd);
        }
        header.addValue("sii", "FechaExpedicionFacturaEmisor", issuedDetailQuery.get("FECHAREG"));
    }

    /**
     * Both breakdown forms write the exempt or reverse-charge part first and the taxed part
     * second, under the same Sujeta element.
     */
    private void addDeliveryBreakdown(XmlElement parent) throws SOAPException {
        XmlElement supplied = parent.addChild("sii", "DesgloseFactura").addChild("sii", "Sujeta");
        addSubjectTaxDetail(supplied);
        addNonExemptDetail(supplied);
    }

    private void addServiceBreakdown(XmlElement parent) throws SOAPException {
        XmlElement supplied = parent.addChild("sii", "DesgloseTipoOperacion")
                .addChild("sii", "PrestacionServicios")
                .addChild("sii", "Sujeta");
        addSubjectTaxDetail(supplied);
        addNonExemptDetail(supplied);
    }

    /**
     * The part outside the tax brackets is BASEEX plus GASTOSF, converted, and nothing is written
     * if it is zero. Under reverse charge it becomes a NoExenta S2 entry with zero rate and zero
     * quota; otherwise it is an Exenta entry with the series' exemption cause.
     */
    private void addSubjectTaxDetail(XmlElement parent) throws SOAPException {
        BigDecimal base = baseWithExpenses(issuedDetailQuery);
        if (base.signum() == 0) {
            return;
        }
        if (issuedDetailQuery.getBoolean("S.ISP")) {
            XmlElement nonExempt = parent.addChild("sii", "NoExenta");
            nonExempt.addValue("sii", "TipoNoExenta", "S2");
            XmlElement detail = nonExempt.addChild("sii", "DesgloseIVA").addChild("sii", "DetalleIVA");
            detail.addValue("sii", "TipoImpositivo", Amounts.ZERO);
            detail.addValue("sii", "BaseImponible", base);
            detail.addValue("sii", "CuotaRepercutida", Amounts.ZERO);
            return;
        }
        XmlElement exempted = parent.addChild("sii", "Exenta").addChild("sii", "DetalleExenta");
        exempted.addValue("sii", "CausaExencion", issuedDetailQuery.getString("S.EXENCION"));
        exempted.addValue("sii", "BaseImponible", base);
    }

    /**
     * Stops scanning at the first bracket with a nonzero base or tax. The taxed block is written
     * when such a bracket exists or when the exempt base is zero, so Sujeta never ends up empty;
     * an invoice with no amounts at all still gets a zero DetalleIVA from addTaxBreakdown. The
     * type is S2 under reverse charge, else S1.
     */
    private void addNonExemptDetail(XmlElement parent) throws SOAPException {
        int any = 0;
        for (int index = 1; index <= 5 && any == 0; index++) {
            if (issuedDetailQuery.getBigDecimal("IVABIM" + index).signum() != 0
                    || issuedDetailQuery.getBigDecimal("IVAIMP" + index).signum() != 0) {
                any = 1;
            }
        }
        if (any != 0 || baseWithExpenses(issuedDetailQuery).signum() == 0) {
            XmlElement nonExempt = parent.addChild("sii", "NoExenta");
            nonExempt.addValue("sii", "TipoNoExenta", issuedDetailQuery.getBoolean("S.ISP") ? "S2" : "S1");
            addTaxBreakdown(nonExempt.addChild("sii", "DesgloseIVA"), issuedDetailQuery);
        }
    }

    /**
     * Same shape as sendIssuedInvoices, for the IVASOP scope.
     */
    private int sendReceivedInvoices() throws SOAPException, InterruptedIOException,
            SocketException, SQLException {
        if (sendScope != null && !sendScope.equals("IVASOP")) {
            return 0;
        }
        try (SoapClient client = new SoapClient(receivedUrl())) {
            return sendReceivedBatch(client);
        }
    }

    /**
     * Nine passes feed one FacturasRecibidas envelope. queryReceivedExport rows go through
     * addCustomsReceived and later addImportNoDua; the first accepts only DUA series with a DUA
     * number and the second only non-DUA series. Each row is therefore taken by at most one of
     * them, and rectified export rows are split the same way.
     */
    private int sendReceivedBatch(SoapClient client)
            throws SOAPException, InterruptedIOException, SocketException, SQLException {
        EnvelopeBuilder envelope = new EnvelopeBuilder(envelopeVersion, "FacturasRecibidas", companyName, companyNif);
        int count = 0;
        Map keys = new HashMap();
        String envioName = "Facturas recibidas";
        Integer envioCode = insertSendLog(envioName);
        count = processQueryRows(keys, envelope, envioCode, envioName, count, this::queryReceivedNormal, this::addReceived);
        count = processQueryRows(keys, envelope, envioCode, envioName, count, this::queryReceivedRectified, this::addReceivedRectified);
        count = processQueryRows(keys, envelope, envioCode, envioName, count, this::queryReceivedIntraEu, this::addReceivedIntraEu);
        count = processQueryRows(keys, envelope, envioCode, envioName, count, this::queryReceivedRectifiedIntraEu, this::addReceivedIntraEuRectified);
        count = processQueryRows(keys, envelope, envioCode, envioName, count, this::queryReceivedExport, this::addCustomsReceived);
        count = processQueryRows(keys, envelope, envioCode, envioName, count, this::queryReceivedDua, this::addCustomsReceived);
        count = processQueryRows(keys, envelope, envioCode, envioName, count, this::queryReceivedRectifiedExport, this::addCustomsRectified);
        count = processQueryRows(keys, envelope, envioCode, envioName, count, this::queryReceivedExport, this::addImportNoDua);
        count = processQueryRows(keys, envelope, envioCode, envioName, count, this::queryReceivedRectifiedExport, this::addImportNoDuaRectified);
        if (count == 0) {
            rollback();
            return 0;
        }
        storeReceivedResults(keys, envioCode, envelope, client.send(envelope));
        return count;
    }

    /**
     * Series flagged AGYP take the special route for both normal and rectifying invoices; all
     * others use the general route.
     */
    private boolean addReceived(Map keys, EnvelopeBuilder envelope)
            throws SOAPException, SQLException {
        if (receivedDetailQuery.getBoolean("S.AGYP")) {
            return addReceivedAgypInvoice(keys, envelope, false);
        }
        return addReceivedInvoice(keys, envelope, false);
    }

    private boolean addReceivedRectified(Map keys, EnvelopeBuilder envelope)
            throws SOAPException, SQLException {
        if (receivedDetailQuery.getBoolean("S.AGYP")) {
            return addReceivedAgypInvoice(keys, envelope, true);
        }
        return addReceivedInvoice(keys, envelope, true);
    }

    /**
     * The regime key starts at 01 and becomes 07 when the supplier or creditor has RECC set. It
     * becomes 12 when the series has S.INMUEBLE A, which wins over 07.
     */
    private boolean addReceivedInvoice(Map keys, EnvelopeBuilder envelope,
                                          boolean rectified) throws SOAPException, SQLException {
        String invoiceType = "01";
        if (receivedDetailQuery.getBoolean("P.RECC") || receivedDetailQuery.getBoolean("A.RECC")) {
            invoiceType = "07";
        }
        if ("A".equals(receivedDetailQuery.getString("S.INMUEBLE"))) {
            invoiceType = "12";
        }
        // Reverse charge is allowed here, so addReceivedInvoiceDetail writes InversionSujetoPasivo
        // for ISP series.
        return addReceivedInvoiceDetail(keys, envelope, rectified, "F1", invoiceType,
                true, "operaciones de régimen general");
    }

    private boolean addReceivedIntraEu(Map keys, EnvelopeBuilder envelope)
            throws SOAPException, SQLException {
        return addIntraEuInvoice(keys, envelope, false);
    }

    private boolean addReceivedIntraEuRectified(Map keys, EnvelopeBuilder envelope)
            throws SOAPException, SQLException {
        return addIntraEuInvoice(keys, envelope, true);
    }

    /**
     * Intra-EU acquisitions use regime key 09 and allow reverse charge.
     */
    private boolean addIntraEuInvoice(Map keys, EnvelopeBuilder envelope,
                                         boolean rectified) throws SOAPException, SQLException {
        return addReceivedInvoiceDetail(keys, envelope, rectified, "F1", "09",
                true, "adquisiciones intracomunitarias");
    }

    /**
     * Shared builder for general, intra-EU and non-DUA import invoices. TipoFactura is invoiceType
     * unless rectified (R1), and the regime key is forced to 14 on pre-SII runs.
     * allowReverseCharge false turns an ISP series into an SQLException that leaves
     * processQueryRows and ends the run; otherwise the method returns true.
     */
    private boolean addReceivedInvoiceDetail(Map keys, EnvelopeBuilder envelope,
                                                 boolean rectified, String invoiceType,
                                                 String regime, boolean allowReverseCharge,
                                                 String description)
            throws SOAPException, SQLException {
        XmlElement root = envelope.addRecord();
        addPeriod(root, receivedDetailQuery);
        addReceivedHeader(keys, root);
        XmlElement invoice = root.addChild("siiLR", "FacturaRecibida");
        invoice.addValue("sii", "TipoFactura", rectified ? "R1" : invoiceType);
        if (rectified) {
            invoice.addValue("sii", "TipoRectificativa", "I");
        }
        addOperationDate(invoice, receivedDetailQuery);
        if (preSii) {
            regime = "14";
        }
        invoice.addValue("sii", "ClaveRegimenEspecialOTrascendencia", regime);
        invoice.addValue("sii", "DescripcionOperacion", invoiceDescription(receivedDetailQuery));
        XmlElement breakdown = invoice.addChild("sii", "DesgloseFactura");
        // Under reverse charge the same bracket data is written under InversionSujetoPasivo
        // instead of DesgloseIVA.
        boolean reverseCharge = receivedDetailQuery.getBoolean("S.ISP");
        if (reverseCharge && !allowReverseCharge) {
            throw new SQLException("No se permiten " + description + " con inversión del sujeto pasivo.");
        }
        addTaxBreakdown(breakdown.addChild("sii", reverseCharge ? "InversionSujetoPasivo" : "DesgloseIVA"),
                        receivedDetailQuery);
        XmlElement counterparty = invoice.addChild("sii", "Contraparte");
        counterparty.addValue("sii", "NombreRazon", counterpartyName(receivedDetailQuery));
        addCounterpartyId(counterparty, receivedDetailQuery);
        // CuotaDeducible is the sum of the converted VAT quotas; surcharge quotas are not added
        // for received rows.
        XDate accountingDate = receivedDetailQuery.getDate("FECHAREG");
        BigDecimal deductible = totalQuota(receivedDetailQuery);
        invoice.addValue("sii", "FechaRegContable", accountingDate);
        invoice.addValue("sii", "CuotaDeducible", deductible);
        return true;
    }

    /**
     * Special AGYP route: type F6 unless rectified, regime key 02 even on pre-SII runs, and
     * reverse charge rejected. The base outside brackets goes first as an entry with only
     * BaseImponible. Each used bracket then carries its converted base with the compensation
     * percentage and amount instead of a VAT rate and quota.
     */
    private boolean addReceivedAgypInvoice(Map keys, EnvelopeBuilder envelope,
                                              boolean rectified)
            throws SOAPException, SQLException {
        XmlElement root = envelope.addRecord();
        addPeriod(root, receivedDetailQuery);
        addReceivedHeader(keys, root);
        XmlElement invoice = root.addChild("siiLR", "FacturaRecibida");
        invoice.addValue("sii", "TipoFactura", rectified ? "R1" : "F6");
        if (rectified) {
            invoice.addValue("sii", "TipoRectificativa", "I");
        }
        addOperationDate(invoice, receivedDetailQuery);
        invoice.addValue("sii", "ClaveRegimenEspecialOTrascendencia", "02");
        invoice.addValue("sii", "DescripcionOperacion", invoiceDescription(receivedDetailQuery));
        XmlElement breakdown = invoice.addChild("sii", "DesgloseFactura");
        if (receivedDetailQuery.getBoolean("S.ISP")) {
            throw new SQLException("No se permite el régimen especial A.G. y P.  con inversión del sujeto pasivo.");
        }
        XmlElement taxes = breakdown.addChild("sii", "DesgloseIVA");
        BigDecimal base = baseWithExpenses(receivedDetailQuery);
        if (base.signum() != 0) {
            taxes.addChild("sii", "DetalleIVA").addValue("sii", "BaseImponible", base);
        }
        for (int index = 1; index <= 5; index++) {
            BigDecimal lineBase = convertedAmount(receivedDetailQuery, "IVABIM" + index);
            BigDecimal lineRate = receivedDetailQuery.getBigDecimal("IVAPOR" + index);
            BigDecimal lineTax = taxAmount(receivedDetailQuery, "IVA", index);
            // A bracket is written only when its base or compensation amount is nonzero.
            if (lineBase.signum() != 0 || lineTax.signum() != 0) {
                XmlElement detail = taxes.addChild("sii", "DetalleIVA");
                detail.addValue("sii", "BaseImponible", lineBase);
                detail.addValue("sii", "PorcentCompensacionREAGYP", lineRate);
                detail.addValue("sii", "ImporteCompensacionREAGYP", lineTax);
            }
        }
        XmlElement counterparty = invoice.addChild("sii", "Contraparte");
        counterparty.addValue("sii", "NombreRazon", counterpartyName(receivedDetailQuery));
        addCounterpartyId(counterparty, receivedDetailQuery);
        invoice.addValue("sii", "FechaRegContable", receivedDetailQuery.getDate("FECHAREG"));
        invoice.addValue("sii", "CuotaDeducible", totalQuota(receivedDetailQuery));
        return true;
    }

    /**
     * Both customs wrappers return false for rows that are not DUA documents, so processQueryRows
     * neither counts nor marks them and they stay pending for another pass.
     */
    private boolean addCustomsReceived(Map keys, EnvelopeBuilder envelope)
            throws SOAPException {
        return addCustomsDocument(keys, envelope, false);
    }

    private boolean addCustomsRectified(Map keys, EnvelopeBuilder envelope)
            throws SOAPException {
        return addCustomsDocument(keys, envelope, true);
    }

    /**
     * Customs documents are keyed and identified by companyNif plus the DUA number, name the
     * company itself as issuer and counterparty, and are dated by DUAFECHA. DUA amounts are taken
     * as stored, without the CAMBIO conversion. CuotaDeducible is the sum of the DUA quotas
     * written; DUAIMP1 21.00 and DUAIMP2 4.00 give 25.00.
     */
    private boolean addCustomsDocument(Map keys, EnvelopeBuilder envelope,
                                           boolean rectified) throws SOAPException {
        String duaNumber = receivedDetailQuery.getString("DUANUMERO");
        // Non-DUA series and DUA rows without a number are rejected before anything is added to
        // the envelope or the key map.
        if (!receivedDetailQuery.getBoolean("S.DUA")) {
            return false;
        }
        if (duaNumber == null) {
            return false;
        }
        keys.put(companyNif + " " + duaNumber, new DocumentKey(receivedDetailQuery));
        XmlElement root = envelope.addRecord();
        addPeriod(root, receivedDetailQuery);
        XmlElement header = root.addChild("siiLR", "IDFactura");
        header.addChild("sii", "IDEmisorFactura").addValue("sii", "NIF", companyNif);
        header.addValue("sii", "NumSerieFacturaEmisor", duaNumber);
        header.addValue("sii", "FechaExpedicionFacturaEmisor", receivedDetailQuery.get("DUAFECHA"));
        XmlElement invoice = root.addChild("siiLR", "FacturaRecibida");
        invoice.addValue("sii", "TipoFactura", rectified ? "R1" : "F5");
        if (rectified) {
            invoice.addValue("sii", "TipoRectificativa", "I");
        }
        String regime = "01";
        if (preSii) {
            regime = "14";
        }
        invoice.addValue("sii", "ClaveRegimenEspecialOTrascendencia", regime);
        invoice.addValue("sii", "DescripcionOperacion", invoiceDescription(receivedDetailQuery));
        XmlElement taxes = invoice.addChild("sii", "DesgloseFactura").addChild("sii", "DesgloseIVA");
        XDate duaDate = receivedDetailQuery.getDate("DUAFECHAREG");
        BigDecimal total = Amounts.ZERO;
        BigDecimal baseEx = receivedDetailQuery.getBigDecimal("DUABASEEX");
        // A nonzero DUABASEEX is written as a base-only entry ahead of the brackets.
        if (baseEx.signum() != 0) {
            taxes.addChild("sii", "DetalleIVA").addValue("sii", "BaseImponible", baseEx);
        }
        for (int index = 1; index <= 5; index++) {
            BigDecimal lineBase = receivedDetailQuery.getBigDecimal("DUABIM" + index);
            BigDecimal lineRate = receivedDetailQuery.getBigDecimal("DUAPOR" + index);
            BigDecimal lineTax = receivedDetailQuery.getBigDecimal("DUAIMP" + index);
            if (lineBase.signum() != 0 || lineTax.signum() != 0) {
                XmlElement detail = taxes.addChild("sii", "DetalleIVA");
                detail.addValue("sii", "TipoImpositivo", lineRate);
                detail.addValue("sii", "BaseImponible", lineBase);
                detail.addValue("sii", "CuotaSoportada", lineTax);
                total = total.add(lineTax);
            }
        }
        XmlElement counterparty = invoice.addChild("sii", "Contraparte");
        counterparty.addValue("sii", "NombreRazon", companyName);
        counterparty.addValue("sii", "NIF", companyNif);
        invoice.addValue("sii", "FechaRegContable", duaDate);
        invoice.addValue("sii", "CuotaDeducible", total);
        return true;
    }

    private boolean addImportNoDua(Map keys, EnvelopeBuilder envelope)
            throws SOAPException, SQLException {
        return addImportWithoutDua(keys, envelope, false);
    }

    private boolean addImportNoDuaRectified(Map keys, EnvelopeBuilder envelope)
            throws SOAPException, SQLException {
        return addImportWithoutDua(keys, envelope, true);
    }

    /**
     * Handles only non-DUA series, as F6 with regime key 13; reverse charge is refused with an
     * SQLException.
     */
    private boolean addImportWithoutDua(Map keys, EnvelopeBuilder envelope,
                                           boolean rectified)
            throws SOAPException, SQLException {
        if (receivedDetailQuery.getBoolean("S.DUA")) {
            return false;
        }
        return addReceivedInvoiceDetail(keys, envelope, rectified, "F6", "13",
                false, "importaciones sin DUA");
    }

    /**
     * Received records are keyed by the issuer's identifier and the supplier's document number,
     * which match what readCounterpartyId and NumSerieFacturaEmisor give back in the reply. The
     * issuer is written with addCounterpartyId, so the envelope and the key use the same
     * identifier.
     */
    private void addReceivedHeader(Map keys, XmlElement root)
            throws SOAPException {
        String counterpartyNif = counterpartyNif(receivedDetailQuery);
        String invoiceNumber = receivedInvoiceNumber();
        keys.put(counterpartyNif + " " + invoiceNumber, new DocumentKey(receivedDetailQuery));
        XmlElement header = root.addChild("siiLR", "IDFactura");
        addCounterpartyId(header.addChild("sii", "IDEmisorFactura"), receivedDetailQuery);
        header.addValue("sii", "NumSerieFacturaEmisor", invoiceNumber);
        header.addValue("sii", "FechaExpedicionFacturaEmisor", receivedDetailQuery.get("FECHADOC"));
    }

    /**
     * A Spanish identifier of type 1 is written as a plain NIF; any other pair becomes IDOtro with
     * country, type and ID, and the type is prefixed with 0, so type 2 becomes 02. Received rows
     * with their own NOMBREF use the invoice's CODPAIS and TIPONIF instead of the contact's,
     * matching counterpartyNif.
     */
    private void addCounterpartyId(XmlElement parent, SQLQuery query) throws SOAPException {
        String country = query.getString("C.CODPAIS");
        int idType = query.getInteger("C.TIPONIF");
        String nif = counterpartyNif(query);
        if (query == receivedDetailQuery && query.get("NOMBREF") != null) {
            country = query.getString("CODPAIS");
            idType = query.getInteger("TIPONIF");
        }
        if ("ES".equals(country) && idType == 1) {
            parent.addValue("sii", "NIF", nif);
            return;
        }
        XmlElement other = parent.addChild("sii", "IDOtro");
        other.addValue("sii", "CodigoPais", country);
        other.addValue("sii", "IDType", "0" + idType);
        other.addValue("sii", "ID", nif);
    }

    /**
     * FechaOperacion is sent only when the operation date exists and differs from the registration
     * date.
     */
    private void addOperationDate(XmlElement parent, SQLQuery query) throws SOAPException {
        XDate accountingDate = query.getDate("FECHAREG");
        XDate operationDate = query.getDate("FECHAOPE");
        if (operationDate != null && !operationDate.equals(accountingDate)) {
            parent.addValue("sii", "FechaOperacion", operationDate);
        }
    }

    /**
     * Runs one query over series codes and, for each series, over the matching pending detail
     * rows, skipping rows outside the key filter. The handler builds a record from the shared
     * detail query, and only when it returns true is the row marked sent and counted. It stops at
     * 10000 records, leaving later rows and series for the next batch, and returns the updated
     * count.
     */
    private int processQueryRows(Map keys, EnvelopeBuilder envelope, Integer envioCode,
                                    String envioName, int count,
                                    QuerySupplier querySource,
                                    SoapSqlAction rowHandler)
            throws SOAPException, SQLException {
        // A full batch makes the remaining passes return without running their queries.
        if (count >= 10000) {
            return count;
        }
        SQLQuery source = querySource.run();
        while (source.hasNext() && count < 10000) {
            SQLQuery detail = selectDetailSource(source);
            while (detail.hasNext()) {
                if (isSelected(detail)) {
                    boolean fits = rowHandler.run(keys, envelope);
                    if (fits) {
                        markSentRecord(detail, envioCode);
                        count++;
                        // The break leaves the inner loop, and the outer condition then stops at
                        // the same limit. The 10000th record is sent, but no progress is shown for
                        // it.
                        if (count >= 10000) {
                            break;
                        }
                        showProgress(envioName, count);
                    }
                }
                // The cursor advances only after handling, so the handler always sees the current
                // row.
                detail.next();
            }
            source.next();
        }
        return count;
    }

    /**
     * Same shape as the other passes, for the PAGOSIVA scope.
     */
    private int sendPayments() throws SOAPException, InterruptedIOException,
            SocketException, SQLException {
        if (sendScope != null && !sendScope.equals("PAGOSIVA")) {
            return 0;
        }
        try (SoapClient client = new SoapClient(paymentsUrl())) {
            return sendPaymentsBatch(client);
        }
    }

    /**
     * Inline version of processQueryRows for payments: every selected pending payment is added,
     * marked and counted, with no handler able to skip it. The same 10000 limit and empty-batch
     * rollback apply.
     */
    private int sendPaymentsBatch(SoapClient client)
            throws SOAPException, InterruptedIOException, SocketException, SQLException {
        EnvelopeBuilder envelope = new EnvelopeBuilder(envelopeVersion, "PagosRecibidas", companyName, companyNif);
        int count = 0;
        Map keys = new HashMap();
        String envioName = "Pagos realizados";
        Integer envioCode = insertSendLog(envioName);
        SQLQuery source = paymentsQuery();
        while (source.hasNext() && count < 10000) {
            preparePaymentDetail(source);
            while (paymentDetailQuery.hasNext()) {
                if (isPaymentSelected()) {
                    addPaymentRecord(keys, envelope);
                    markPaymentSent(envioCode);
                    count++;
                    if (count >= 10000) {
                        break;
                    }
                    showProgress(envioName, count);
                }
                paymentDetailQuery.next();
            }
            source.next();
        }
        if (count == 0) {
            rollback();
            return 0;
        }
        storePaymentResults(keys, envioCode, envelope, client.send(envelope));
        return count;
    }

    /**
     * Payment records name the invoice issuer from the contact's name and identifier, give the
     * supplier document number and date, then add one Pago with date, amount and method. keys maps
     * contact NIF plus document number to the PAGO number; two payments of one invoice in the same
     * batch share that key, and the later one is kept.
     */
    private void addPaymentRecord(Map keys, EnvelopeBuilder envelope)
            throws SOAPException {
        XmlElement root = envelope.addRecord();
        String counterpartyNif = paymentDetailQuery.getString("C.DNICIF");
        String invoiceNumber = paymentDetailQuery.getString("I.DOCUMENTO");
        XDate invoiceDate = paymentDetailQuery.getDate("I.FECHADOC");
        XDate paymentDate = paymentDetailQuery.getDate("P.FECHAPAG");
        keys.put(counterpartyNif + " " + invoiceNumber, paymentDetailQuery.getInteger("PAGO"));
        XmlElement header = root.addChild("siiLR", "IDFactura");
        XmlElement issuer = header.addChild("sii", "IDEmisorFactura");
        issuer.addValue("sii", "NombreRazon", paymentDetailQuery.getString("C.NOMBREF"));
        addCounterpartyId(issuer, paymentDetailQuery);
        header.addValue("sii", "NumSerieFacturaEmisor", invoiceNumber);
        header.addValue("sii", "FechaExpedicionFacturaEmisor", invoiceDate);
        XmlElement payment = root.addChild("siiLR", "Pagos").addChild("sii", "Pago");
        payment.addValue("sii", "Fecha", paymentDate);
        payment.addValue("sii", "Importe", paymentAmount());
        payment.addValue("sii", "Medio", paymentMethodCode());
    }

    /**
     * Converts with the payment's own CAMBIO and rounds half up to cents: 1.5 × 33.333 = 49.9995
     * gives 50.00.
     */
    private BigDecimal paymentAmount() {
        return paymentDetailQuery.getBigDecimal("P.CAMBIO")
                .multiply(paymentDetailQuery.getBigDecimal("P.IMPORTE"))
                .setScale(2, RoundingMode.HALF_UP);
    }

    /**
     * A payment on 31 December of the year after the operation year gets 03 regardless of form.
     * Otherwise the payment form type decides: 1 or 2 give 05; 3, and 5 with a bank, give 01; 4
     * gives 02; 5 without a bank, or any other type, gives 04.
     */
    private String paymentMethodCode() {
        XDate operationDate = paymentDetailQuery.getDate("I.FECHAOPE");
        XDate paymentDate = paymentDetailQuery.getDate("P.FECHAPAG");
        if (operationDate.getAnyo() == paymentDate.getAnyo() - 1
                && paymentDate.getDia() == 31
                && paymentDate.getMes() == 12) {
            return "03";
        }
        switch (paymentDetailQuery.getInt("F.TIPO")) {
        case 1:
        case 2:
            return "05";
        case 3:
            return "01";
        case 4:
            return "02";
        case 5:
            return paymentDetailQuery.get("P.BANCO") == null ? "04" : "01";
        default:
            return "04";
        }
    }

    /**
     * Shows progress, takes the table locks and inserts the SIIENVIOS row with name, current date
     * and time. Whatever executeUpdate returns is used as the send code for envelope rows, result
     * updates and mail subjects.
     */
    private Integer insertSendLog(String envioName) throws SQLException {
        showProgress(envioName);
        lockTables();
        if (sendLogInsert == null) {
            sendLogInsert = prepareInsert("SIIENVIOS", "NOMBRE", "FECHA", "HORA", "INDEX", "CODIGO");
        }
        int index = 1;
        long now = System.currentTimeMillis();
        sendLogInsert.setObject(index++, envioName);
        sendLogInsert.setObject(index++, new XDate(now));
        sendLogInsert.setObject(index++, new XTime(now));
        return sendLogInsert.executeUpdate();
    }

    /**
     * Records that the current row went into the envelope: an envelope row under the send code
     * with state Correcto, and TRIBPDTENV set to false on the invoice. Rows the reply reports
     * otherwise are overwritten later, and a missing CSV restores the flag. The four statements
     * are prepared together on first use.
     */
    private void markSentRecord(SQLQuery query, Integer envioCode) throws SQLException {
        if (receivedSentStatement == null) {
            issuedEnvelopeInsert = prepareEnvelopeInsert("SIIIVAREP");
            receivedEnvelopeInsert = prepareEnvelopeInsert("SIIIVASOP");
            issuedSentStatement = prepareSentUpdate("IVAREP");
            receivedSentStatement = prepareSentUpdate("IVASOP");
        }
        PreparedStatement envelopeStatement;
        PreparedStatement resultStatement;
        // The query's identity picks the issued or received tables; any other query trips the
        // assertion.
        if (query == issuedDetailQuery) {
            envelopeStatement = issuedEnvelopeInsert;
            resultStatement = issuedSentStatement;
        } else {
            assert query == receivedDetailQuery;
            envelopeStatement = receivedEnvelopeInsert;
            resultStatement = receivedSentStatement;
        }
        Integer year = query.getInteger("ANYO");
        String series = query.getString("SERIE");
        Integer number = query.getInteger("NUMERO");
        int index = 1;
        envelopeStatement.setObject(index++, envioCode);
        envelopeStatement.setObject(index++, year);
        envelopeStatement.setObject(index++, series);
        envelopeStatement.setObject(index++, number);
        envelopeStatement.setObject(index++, "Correcto");
        envelopeStatement.executeUpdate();
        int resultIndex = 1;
        resultStatement.setObject(resultIndex++, Boolean.valueOf(false));
        resultStatement.setObject(resultIndex++, year);
        resultStatement.setObject(resultIndex++, series);
        resultStatement.setObject(resultIndex++, number);
        // Zero updated rows means no invoice matched the year, series and number, and raises an
        // SQLException.
        if (resultStatement.executeUpdate() == 0) {
            throw new SQLException();
        }
    }

    private PreparedStatement prepareEnvelopeInsert(String table) throws SQLException {
        return prepareInsert(table, "ENVIO", "ANYO", "SERIE", "NUMERO", "ESTADO");
    }

    /**
     * The parameters are the flag, then year, series and number, in that order.
     */
    private PreparedStatement prepareSentUpdate(String table) {
        return prepare("UPDATE " + table + " SET TRIBPDTENV=? WHERE ANYO=? AND SERIE=? AND NUMERO=?");
    }

    /**
     * Payment counterpart of markSentRecord: an envelope row in SIIPAGOS and TRIBPDTENV false on
     * PAGOSIVA, keyed by PAGO.
     */
    private void markPaymentSent(Integer envioCode) throws SQLException {
        if (paymentSentStatement == null) {
            paymentEnvelopeInsert = prepareInsert("SIIPAGOS", "ENVIO", "PAGO", "ESTADO");
            paymentSentStatement = prepare("UPDATE PAGOSIVA SET TRIBPDTENV=? WHERE PAGO=?");
        }
        Integer payment = paymentDetailQuery.getInteger("PAGO");
        int index = 1;
        paymentEnvelopeInsert.setObject(index++, envioCode);
        paymentEnvelopeInsert.setObject(index++, payment);
        paymentEnvelopeInsert.setObject(index++, "Correcto");
        paymentEnvelopeInsert.executeUpdate();
        int resultIndex = 1;
        paymentSentStatement.setObject(resultIndex++, Boolean.valueOf(false));
        paymentSentStatement.setObject(resultIndex++, payment);
        if (paymentSentStatement.executeUpdate() == 0) {
            throw new SQLException();
        }
    }

    /**
     * Prepares the SIIIVAREP result update on first use and hands it to the shared reply handling;
     * storeReceivedResults does the same for SIIIVASOP.
     */
    private void storeIssuedResults(Map keys, Integer envioCode,
                                    SoapMessage request, SoapMessage response)
            throws InterruptedIOException, SocketException, SQLException {
        if (issuedResultUpdate == null) {
            issuedResultUpdate = prepare(
                    "UPDATE SIIIVAREP SET ESTADO=?,OBSERV=? WHERE ENVIO=? AND ANYO=? AND SERIE=? AND NUMERO=?");
        }
        applySiiResults(keys, envioCode, request, response, issuedResultUpdate);
    }

    private void storeReceivedResults(Map keys, Integer envioCode,
                                      SoapMessage request, SoapMessage response)
            throws InterruptedIOException, SocketException, SQLException {
        if (receivedResultUpdate == null) {
            receivedResultUpdate = prepare(
                    "UPDATE SIIIVASOP SET ESTADO=?,OBSERV=? WHERE ENVIO=? AND ANYO=? AND SERIE=? AND NUMERO=?");
        }
        applySiiResults(keys, envioCode, request, response, receivedResultUpdate);
    }

    /**
     * Walks the reply with one forward iterator: updateSendStatus consumes the CSV and overall
     * status, then each RespuestaLinea is read in turn. A fully correct send is simply committed.
     * Otherwise lines are written back and listed in a mail body, and the commit comes before the
     * mail, so a mail failure cannot undo the stored results.
     */
    private void applySiiResults(Map keys, Integer envioCode,
                                 SoapMessage request, SoapMessage response,
                                 PreparedStatement statement)
            throws InterruptedIOException, SocketException, SQLException {
        Iterator iterator = response.iterator();
        String status = updateSendStatus(envioCode, iterator, request, response);
        if ("Correcto".equals(status)) {
            commit();
            return;
        }
        String subject = "Cont4: Errores de SII en el envío " + envioCode;
        StringBuilder builder = new StringBuilder();
        // A null status means the CSV was present but no EstadoEnvio followed it; no lines are
        // read in that case.
        if (status == null) {
            builder.append("Se ha producido un error grave.");
        } else {
            builder.append("Se han detectado los siguientes errores:\n\n");
            builder.append("Estado del envío: " + status + "\n");
            // findElement advances the iterator to the next RespuestaLinea, and the line handler
            // reads on from there.
            while (iterator.hasNext() && findElement(iterator, "siiR:RespuestaLinea") != null) {
                applyIssuedLineResult(keys, envioCode, iterator, statement, builder);
            }
        }
        commit();
        mailer.send(recipientEmail, subject, builder.toString());
    }

    /**
     * Same flow as applySiiResults, writing payment lines to SIIPAGOS.
     */
    private void storePaymentResults(Map keys, Integer envioCode,
                                     SoapMessage request, SoapMessage response)
            throws InterruptedIOException, SocketException, SQLException {
        Iterator iterator = response.iterator();
        String status = updateSendStatus(envioCode, iterator, request, response);
        if ("Correcto".equals(status)) {
            commit();
            return;
        }
        String subject = "Cont4: Errores de SII en el envío " + envioCode;
        StringBuilder builder = new StringBuilder();
        if (status == null) {
            builder.append("Se ha producido un error grave.");
        } else {
            builder.append("Se han detectado los siguientes errores:\n\n");
            builder.append("Estado del envío: " + status + "\n");
            while (iterator.hasNext() && findElement(iterator, "siiR:RespuestaLinea") != null) {
                applyPaymentLineResult(keys, envioCode, iterator, builder);
            }
        }
        commit();
        mailer.send(recipientEmail, subject, builder.toString());
    }

    /**
     * Reads the CSV first and the overall status after it, in document order, and stores
     * ParcialmenteCorrecto with a space. Without a CSV the status becomes CSV no recibido and
     * every record of this send is flagged pending again. The log row gets CSV, status, and the
     * request and reply XML text; zero rows updated raises an SQLException.
     */
    private String updateSendStatus(Integer envioCode, Iterator iterator,
                                    SoapMessage request, SoapMessage response)
            throws SQLException {
        if (sendLogUpdate == null) {
            sendLogUpdate = prepare(
                    "UPDATE SIIENVIOS SET CSV=?,ESTADO=?,XMLENV=?,XMLRES=? WHERE CODIGO=?");
        }
        String csv = findCsv(iterator);
        String status = findElementValue(iterator, "siiR:EstadoEnvio");
        if ("ParcialmenteCorrecto".equals(status)) {
            status = "Parcialmente correcto";
        }
        if (csv == null) {
            status = "CSV no recibido";
            clearPendingFlags(envioCode);
        }
        int index = 1;
        sendLogUpdate.setObject(index++, csv);
        sendLogUpdate.setObject(index++, status);
        sendLogUpdate.setObject(index++, request.toString());
        sendLogUpdate.setObject(index++, response.toString());
        sendLogUpdate.setObject(index++, envioCode);
        if (sendLogUpdate.executeUpdate() == 0) {
            throw new SQLException();
        }
        return status;
    }

    /**
     * Reads the issuer identifier, invoice number and record status in document order. Correcto
     * lines return at once, and their error text is passed over by the next findElement. Other
     * states update this send's envelope row for the invoice with the state and error text, and
     * append the invoice and error to the mail body.
     */
    private void applyIssuedLineResult(Map keys, Integer envioCode, Iterator iterator,
                                       PreparedStatement statement, StringBuilder builder)
            throws SQLException {
        String counterpartyNif = readCounterpartyId(iterator);
        String invoiceNumber = findElementValue(iterator, "sii:NumSerieFacturaEmisor");
        String status = findElementValue(iterator, "siiR:EstadoRegistro");
        if (status.equals("Correcto")) {
            return;
        }
        // AceptadoConErrores is stored as Aceptado con errores; other states are stored as
        // received.
        if (status.equals("AceptadoConErrores")) {
            status = "Aceptado con errores";
        }
        String errorDescription = findElementValue(iterator, "siiR:DescripcionErrorRegistro");
        // For issued records the reply's issuer is the company NIF and the number is invoiceId, so
        // the key matches the one addInvoiceHeader stored.
        DocumentKey key = (DocumentKey)keys.get(counterpartyNif + " " + invoiceNumber);
        assert key != null;
        builder.append("Factura:  " + counterpartyNif + " - " + invoiceNumber + "\n");
        builder.append(errorDescription + "\n\n");
        int index = 1;
        statement.setObject(index++, status);
        statement.setObject(index++, errorDescription);
        statement.setObject(index++, envioCode);
        statement.setObject(index++, key.year);
        statement.setObject(index++, key.series);
        statement.setObject(index++, key.number);
        if (statement.executeUpdate() == 0) {
            throw new SQLException();
        }
    }

    /**
     * Same as applyIssuedLineResult, but the key yields a PAGO number and the update targets
     * SIIPAGOS; its statement is prepared here on first use.
     */
    private void applyPaymentLineResult(Map keys, Integer envioCode, Iterator iterator,
                                        StringBuilder builder) throws SQLException {
        if (paymentResultUpdate == null) {
            paymentResultUpdate = prepare(
                    "UPDATE SIIPAGOS SET ESTADO=?,OBSERV=? WHERE ENVIO=? AND PAGO=?");
        }
        String counterpartyNif = readCounterpartyId(iterator);
        String invoiceNumber = findElementValue(iterator, "sii:NumSerieFacturaEmisor");
        String status = findElementValue(iterator, "siiR:EstadoRegistro");
        if (status.equals("Correcto")) {
            return;
        }
        if (status.equals("AceptadoConErrores")) {
            status = "Aceptado con errores";
        }
        String errorDescription = findElementValue(iterator, "siiR:DescripcionErrorRegistro");
        Integer payment = (Integer)keys.get(counterpartyNif + " " + invoiceNumber);
        assert payment != null;
        builder.append("Factura:  " + counterpartyNif + " - " + invoiceNumber + "\n");
        builder.append(errorDescription + "\n\n");
        int index = 1;
        paymentResultUpdate.setObject(index++, status);
        paymentResultUpdate.setObject(index++, errorDescription);
        paymentResultUpdate.setObject(index++, envioCode);
        paymentResultUpdate.setObject(index++, payment);
        if (paymentResultUpdate.executeUpdate() == 0) {
            throw new SQLException();
        }
    }

    /**
     * Both envelope tables, and the payment envelope table once payments have been marked, are
     * scanned for this send code. Only a table that received rows under this code has matches.
     */
    private void clearPendingFlags(Integer envioCode) throws SQLException {
        // Restores TRIBPDTENV to true for every record of a send whose reply brought no CSV, so
        // the next run sends them again. issuedSentStatement stands for all four invoice
        // statements created together in markSentRecord.
        if (issuedEnvelopeSelect == null) {
            issuedEnvelopeSelect = prepareEnvelopeSelect("SIIIVAREP");
        }
        if (receivedEnvelopeSelect == null) {
            receivedEnvelopeSelect = prepareEnvelopeSelect("SIIIVASOP");
        }
        if (issuedSentStatement != null) {
            copyEnvelopeFlags(issuedEnvelopeSelect, issuedSentStatement, envioCode);
            copyEnvelopeFlags(receivedEnvelopeSelect, receivedSentStatement, envioCode);
        }
        if (paymentSentStatement != null) {
            // The payment envelope rows of the send are listed, and each PAGOSIVA row is flagged
            // pending again.
            if (auxStatement == null) {
                auxStatement = prepare("SELECT PAGO FROM SIIPAGOS WHERE ENVIO=?");
            }
            auxStatement.setObject(1, envioCode);
            ResultSet rows = auxStatement.executeQuery();
            while (rows.next()) {
                paymentSentStatement.setObject(1, Boolean.valueOf(true));
                paymentSentStatement.setObject(2, rows.getObject("PAGO"));
                paymentSentStatement.executeUpdate();
            }
        }
    }

    /**
     * For each envelope row of the send, sets the invoice's pending flag to true; an invoice that
     * is not found raises AssertionError.
     */
    private void copyEnvelopeFlags(PreparedStatement select, PreparedStatement update,
                                   Integer envioCode) throws SQLException {
        select.setObject(1, envioCode);
        ResultSet rows = select.executeQuery();
        while (rows.next()) {
            int index = 1;
            update.setObject(index++, Boolean.valueOf(true));
            update.setObject(index++, rows.getObject("ANYO"));
            update.setObject(index++, rows.getObject("SERIE"));
            update.setObject(index++, rows.getObject("NUMERO"));
            if (update.executeUpdate() == 0) {
                throw new AssertionError();
            }
        }
    }

    /**
     * Envelope rows of one send, ordered by send and invoice key; the only parameter is the send
     * code.
     */
    private PreparedStatement prepareEnvelopeSelect(String table) {
        return prepare("SELECT ANYO,SERIE,NUMERO FROM " + table
                + " ORDER BY ENVIO,ANYO,SERIE,NUMERO INDEX ENVIO=?");
    }

    /**
     * Scans for the CSV element and gives up at the response header, returning null; the iterator
     * is left just after the element it stopped on.
     */
    private String findCsv(Iterator iterator) {
        while (iterator.hasNext()) {
            XmlElement element = (XmlElement)iterator.next();
            String name = element.getName();
            if (name.equals("siiR:CSV")) {
                return element.getText();
            }
            if (name.equals("siiR:Cabecera")) {
                return null;
            }
        }
        return null;
    }

    /**
     * Returns null when the element is not found, which also leaves the iterator exhausted.
     */
    private String findElementValue(Iterator iterator, String name) {
        XmlElement element = findElement(iterator, name);
        return element == null ? null : element.getText();
    }

    /**
     * Consumes elements up to and including the first with the given qualified name. On a miss the
     * iterator is left exhausted, so later searches also find nothing.
     */
    private XmlElement findElement(Iterator iterator, String name) {
        while (iterator.hasNext()) {
            XmlElement element = (XmlElement)iterator.next();
            if (element.getName().equals(name)) {
                return element;
            }
        }
        return null;
    }

    /**
     * The element right after IDEmisorFactura decides: a NIF gives its text, an IDOtro gives the
     * text of the next ID element, and anything else gives null.
     */
    private String readCounterpartyId(Iterator iterator) {
        if (findElement(iterator, "sii:IDEmisorFactura") == null) {
            return null;
        }
        XmlElement element = (XmlElement)iterator.next();
        switch (element.getName()) {
        case "sii:NIF":
            return element.getText();
        case "sii:IDOtro":
            return findElementValue(iterator, "sii:ID");
        default:
            return null;
        }
    }

    /**
     * Each pass fixes one TIPOFAC and TIPOPER pair; the received pass methods below follow the
     * same pattern.
     */
    private SQLQuery queryIssuedNormal() {
        return issuedQuery("N", "N");
    }

    private SQLQuery queryIssuedRectified() {
        return issuedQuery("R", "N");
    }

    private SQLQuery queryIssuedTicket() {
        return issuedQuery("T", "N");
    }

    private SQLQuery queryIssuedIntraEu() {
        return issuedQuery("N", "I");
    }

    private SQLQuery queryIssuedRectifiedIntraEu() {
        return issuedQuery("R", "I");
    }

    private SQLQuery queryIssuedExport() {
        return issuedQuery("N", "X");
    }

    private SQLQuery queryIssuedRectifiedExport() {
        return issuedQuery("R", "X");
    }

    private SQLQuery queryReceivedNormal() {
        return receivedQuery("N", "N");
    }

    private SQLQuery queryReceivedRectified() {
        return receivedQuery("R", "N");
    }

    private SQLQuery queryReceivedIntraEu() {
        return receivedQuery("N", "I");
    }

    private SQLQuery queryReceivedRectifiedIntraEu() {
        return receivedQuery("R", "I");
    }

    private SQLQuery queryReceivedExport() {
        return receivedQuery("N", "X");
    }

    private SQLQuery queryReceivedDua() {
        return receivedQuery("D", "X");
    }

    private SQLQuery queryReceivedRectifiedExport() {
        return receivedQuery("R", "X");
    }

    /**
     * Issued series with TIPOREG V or B. The SQL is built once per run, so whether the
     * series-filter parameter exists is decided on first use. Parameters are rebound and the query
     * re-run on every call, and the same object is returned each time.
     */
    private SQLQuery issuedQuery(String invoiceType, String operationType) {
        if (issuedMainQuery == null) {
            StringBuilder builder = new StringBuilder();
            builder.append("SELECT CODIGO FROM IVASREP ");
            builder.append("WHERE TIPOFAC=? AND TIPOPER=? ");
            builder.append("AND (TIPOREG='V' OR TIPOREG='B') ");
            builder.append("ORDER BY CODIGO");
            if (codeFilter != null) {
                builder.append(" INDEX CODIGO=?");
            }
            issuedMainQuery = createQuery(builder.toString());
        }
        issuedMainQuery.set(1, invoiceType);
        issuedMainQuery.set(2, operationType);
        if (codeFilter != null) {
            issuedMainQuery.set(3, codeFilter);
        }
        issuedMainQuery.run();
        return issuedMainQuery;
    }

    /**
     * Received series with TIPOREG C or B; otherwise built and reused like issuedQuery.
     */
    private SQLQuery receivedQuery(String invoiceType, String operationType) {
        if (receivedMainQuery == null) {
            StringBuilder builder = new StringBuilder();
            builder.append("SELECT CODIGO FROM IVASSOP ");
            builder.append("WHERE TIPOFAC=? AND TIPOPER=? ");
            builder.append("AND (TIPOREG='C' OR TIPOREG='B') ");
            builder.append("ORDER BY CODIGO");
            if (codeFilter != null) {
                builder.append(" INDEX CODIGO=?");
            }
            receivedMainQuery = createQuery(builder.toString());
        }
        receivedMainQuery.set(1, invoiceType);
        receivedMainQuery.set(2, operationType);
        if (codeFilter != null) {
            receivedMainQuery.set(3, codeFilter);
        }
        receivedMainQuery.run();
        return receivedMainQuery;
    }

    /**
     * Every received series, filtered only by the optional series code.
     */
    private SQLQuery paymentsQuery() {
        if (paymentSourceQuery == null) {
            StringBuilder builder = new StringBuilder();
            builder.append("SELECT CODIGO FROM IVASSOP ORDER BY CODIGO");
            if (codeFilter != null) {
                builder.append(" INDEX CODIGO=?");
            }
            paymentSourceQuery = createQuery(builder.toString());
        }
        if (codeFilter != null) {
            paymentSourceQuery.set(1, codeFilter);
        }
        paymentSourceQuery.run();
        return paymentSourceQuery;
    }

    /**
     * The source's identity picks the detail query; the payment pass builds its own detail query
     * and never comes here.
     */
    private SQLQuery selectDetailSource(SQLQuery source) {
        if (source == issuedMainQuery) {
            return prepareIssuedDetail(source);
        }
        if (source == receivedMainQuery) {
            return prepareReceivedDetail(source);
        }
        throw new AssertionError();
    }

    /**
     * Pending issued invoices of one series, with series settings, contact data and the five
     * bracket triples of VAT and surcharge.
     */
    private SQLQuery prepareIssuedDetail(SQLQuery source) {
        if (issuedDetailQuery == null) {
            StringBuilder builder = new StringBuilder();
            builder.append("SELECT ANYO,SERIE,NUMERO,FECHAREG,FECHAOPE,");
            builder.append("TICKETINI,TICKETFIN,S.ISP,S.REBU,S.EXENCION,");
            builder.append("S.SERVICIOS,S.SIIDESCRIP,S.SIITERCEROS,");
            builder.append("C.NOMBREF,C.TIPONIF,C.DNICIF,C.CODPAIS,");
            builder.append("CAMBIO,BASEEX,GASTOSF,OBSERV");
            for (int index = 1; index <= 5; index++) {
                builder.append(",IVABIM" + index);
                builder.append(",IVAPOR" + index);
                builder.append(",IVAIMP" + index);
                builder.append(",RECBIM" + index);
                builder.append(",RECPOR" + index);
                builder.append(",RECIMP" + index);
            }
            builder.append(" FROM IVAREP,IVASREP S,CONTACTOS C,IVANUL N ");
            builder.append("WHERE SERIE=S.CODIGO ");
            builder.append("AND CONTIP=C.TIPO AND CONCOD=C.CODIGO ");
            // The *= outer joins to IVANUL, together with N.ANYO=NULL, keep only invoices that
            // have no IVANUL row.
            builder.append("AND ANYO*=N.ANYO AND SERIE*=N.SERIE ");
            builder.append("AND NUMERO*=N.NUMERO AND N.ANYO=NULL ");
            // The INDEX clause restricts to pending rows (TRIBPDTENV true) of the bound series
            // that were registered after a fixed lower date and, when set, before the cutoff. Rows
            // come ordered by series, registration date, year and number.
            builder.append("ORDER BY TRIBPDTENV,SERIE,FECHAREG,ANYO,NUMERO ");
            builder.append("INDEX TRIBPDTENV=TRUE,SERIE=?");
            builder.append(",FECHAREG>'01-01-2017'");
            if (cutoffDate != null) {
                // The cutoff is written into the SQL text, which is why the query is rebuilt each
                // run after close.
                builder.append(",FECHAREG<'" + cutoffDate + "'");
            }
            issuedDetailQuery = createQuery(builder.toString());
        }
        issuedDetailQuery.set(1, source.get("CODIGO"));
        issuedDetailQuery.run();
        return issuedDetailQuery;
    }

    /**
     * Pending received invoices of one series. Besides the contact columns it reads the invoice's
     * own NOMBREF, CODPAIS, TIPONIF and DNICIF, the DUA fields, and nine bracket columns per
     * index.
     */
    private SQLQuery prepareReceivedDetail(SQLQuery source) {
        if (receivedDetailQuery == null) {
            StringBuilder builder = new StringBuilder();
            builder.append("SELECT ANYO,SERIE,NUMERO,FECHAREG,");
            builder.append("DOCUMENTO,FECHADOC,FECHAOPE,");
            builder.append("S.TIPOREG,S.ISP,S.DUA,S.INMUEBLE,S.SERVICIOS,S.AGYP,");
            builder.append("C.NOMBREF,C.TIPONIF,C.DNICIF,C.CODPAIS,");
            builder.append("NOMBREF,CODPAIS,TIPONIF,DNICIF,");
            builder.append("CAMBIO,BASEEX,GASTOSF,OBSERV,");
            builder.append("DUANUMERO,DUAFECHA,DUAFECHAREG,DUABASEEX,");
            builder.append("P.RECC,P.SIIDESCRIP,A.RECC,A.SIIDESCRIP");
            for (int index = 1; index <= 5; index++) {
                builder.append(",IVABIM" + index);
                builder.append(",IVAPOR" + index);
                builder.append(",IVAIMP" + index);
                builder.append(",RECBIM" + index);
                builder.append(",RECPOR" + index);
                builder.append(",RECIMP" + index);
                builder.append(",DUABIM" + index);
                builder.append(",DUAPOR" + index);
                builder.append(",DUAIMP" + index);
            }
            builder.append(" FROM IVASOP,IVASSOP S,CONTACTOS C,");
            builder.append("PROVEEDORES P,ACREEDORES A ");
            builder.append("WHERE SERIE=S.CODIGO ");
            builder.append("AND CONTIP=C.TIPO AND CONCOD=C.CODIGO ");
            // Supplier and creditor are outer joined, so either may be absent and their RECC and
            // SIIDESCRIP columns null.
            builder.append("AND CONTIP*=P.TIPO AND CONCOD*=P.CODIGO ");
            builder.append("AND CONTIP*=A.TIPO AND CONCOD*=A.CODIGO ");
            builder.append("ORDER BY TRIBPDTENV,SERIE,FECHAREG,ANYO,NUMERO ");
            builder.append("INDEX TRIBPDTENV=TRUE,SERIE=?");
            builder.append(",FECHAREG>'01-01-2017'");
            if (cutoffDate != null) {
                builder.append(",FECHAREG<'" + cutoffDate + "'");
            }
            receivedDetailQuery = createQuery(builder.toString());
        }
        receivedDetailQuery.set(1, source.get("CODIGO"));
        receivedDetailQuery.run();
        return receivedDetailQuery;
    }

    /**
     * Pending payments of one series, with their invoice, contact, payment and form of payment.
     * Unlike the invoice queries, the cutoff here is inclusive and there is no lower date bound.
     */
    private void preparePaymentDetail(SQLQuery source) {
        if (paymentDetailQuery == null) {
            StringBuilder builder = new StringBuilder();
            builder.append("SELECT PAGO,ANYO,SERIE,NUMERO,");
            builder.append("I.FECHADOC,I.FECHAOPE,I.DOCUMENTO,");
            builder.append("C.NOMBREF,C.DNICIF,C.CODPAIS,C.TIPONIF,");
            builder.append("P.FECHAPAG,P.CAMBIO,P.IMPORTE,P.BANCO,");
            builder.append("F.TIPO ");
            builder.append("FROM PAGOSIVA,IVASOP I,CONTACTOS C,");
            builder.append("PAGOS P,FORMASPAGO F ");
            builder.append("WHERE ANYO=I.ANYO AND SERIE=I.SERIE ");
            builder.append("AND NUMERO=I.NUMERO ");
            builder.append("AND I.CONTIP=C.TIPO AND I.CONCOD=C.CODIGO ");
            builder.append("AND PAGO=P.CODIGO AND P.FORMAPAGO=F.CODIGO ");
            if (cutoffDate != null) {
                builder.append("AND P.FECHAPAG<='" + cutoffDate + "' ");
            }
            builder.append("ORDER BY TRIBPDTENV,SERIE,PAGO ");
            builder.append("INDEX TRIBPDTENV=TRUE,SERIE=?");
            paymentDetailQuery = createQuery(builder.toString());
        }
        // Unlike the invoice detail methods, this leaves the result in paymentDetailQuery instead
        // of returning it.
        paymentDetailQuery.set(1, source.get("CODIGO"));
        paymentDetailQuery.run();
    }

    /**
     * For received rows that carry their own NOMBREF, the invoice's name replaces the contact's;
     * counterpartyNif and addCounterpartyId apply the same rule.
     */
    private String counterpartyName(SQLQuery query) {
        String name = query.getString("C.NOMBREF");
        if (query == receivedDetailQuery && query.get("NOMBREF") != null) {
            name = query.getString("NOMBREF");
        }
        return name;
    }

    private String counterpartyNif(SQLQuery query) {
        String nif = query.getString("C.DNICIF");
        if (query == receivedDetailQuery && query.get("NOMBREF") != null) {
            nif = query.getString("DNICIF");
        }
        return nif;
    }

    /**
     * For received rows the base outside brackets comes first as a base-only entry. Each used
     * bracket then gives rate, converted base and quota; received rows fold the surcharge into the
     * VAT figures, while issued rows list it separately. If nothing is nonzero, one zero entry at
     * bracket 1's rate is written. For example, received IVABIM1 100, IVAIMP1 21, RECBIM1 100 and
     * RECIMP1 5.2 at rate 1 give base 200 and quota 26.2.
     */
    private void addTaxBreakdown(XmlElement parent, SQLQuery query) throws SOAPException {
        BigDecimal base = baseWithExpenses(query);
        int any = base.signum() != 0 ? 1 : 0;
        if (query == receivedDetailQuery && base.signum() != 0) {
            parent.addChild("sii", "DetalleIVA").addValue("sii", "BaseImponible", base);
        }
        for (int index = 1; index <= 5; index++) {
            BigDecimal lineBase = convertedAmount(query, "IVABIM" + index);
            BigDecimal lineRate = query.getBigDecimal("IVAPOR" + index);
            BigDecimal lineTax = taxAmount(query, "IVA", index);
            BigDecimal lineRecRate = query.getBigDecimal("RECPOR" + index);
            BigDecimal lineRec = taxAmount(query, "REC", index);
            if (query == receivedDetailQuery) {
                lineBase = lineBase.add(convertedAmount(query, "RECBIM" + index));
                lineTax = lineTax.add(lineRec);
            }
            if (lineBase.signum() != 0 || lineTax.signum() != 0) {
                any = 1;
                XmlElement detail = parent.addChild("sii", "DetalleIVA");
                detail.addValue("sii", "TipoImpositivo", lineRate);
                detail.addValue("sii", "BaseImponible", lineBase);
                if (query == issuedDetailQuery) {
                    detail.addValue("sii", "CuotaRepercutida", lineTax);
                } else {
                    assert query == receivedDetailQuery;
                    detail.addValue("sii", "CuotaSoportada", lineTax);
                    // Series with TIPOREG B mark each entry as an investment good.
                    if ("B".equals(receivedDetailQuery.getString("S.TIPOREG"))) {
                        detail.addValue("sii", "BienInversion", "S");
                    }
                }
                if (query == issuedDetailQuery && lineRec.signum() != 0) {
                    detail.addValue("sii", "TipoRecargoEquivalencia", lineRecRate);
                    detail.addValue("sii", "CuotaRecargoEquivalencia", lineRec);
                }
            }
        }
        if (any == 0) {
            XmlElement detail = parent.addChild("sii", "DetalleIVA");
            detail.addValue("sii", "TipoImpositivo", query.getBigDecimal("IVAPOR1"));
            detail.addValue("sii", "BaseImponible", Amounts.ZERO);
            if (query == issuedDetailQuery) {
                detail.addValue("sii", "CuotaRepercutida", Amounts.ZERO);
            } else {
                assert query == receivedDetailQuery;
                detail.addValue("sii", "CuotaSoportada", Amounts.ZERO);
                if ("B".equals(receivedDetailQuery.getString("S.TIPOREG"))) {
                    detail.addValue("sii", "BienInversion", "S");
                }
            }
        }
    }

    /**
     * Sum of the five VAT quotas, plus the surcharge quotas for issued rows only; each goes
     * through taxAmount, so it is recomputed when CAMBIO is not 1.
     */
    private BigDecimal totalQuota(SQLQuery query) {
        BigDecimal total = Amounts.ZERO;
        for (int index = 1; index <= 5; index++) {
            total = total.add(taxAmount(query, "IVA", index));
            if (query == issuedDetailQuery) {
                total = total.add(taxAmount(query, "REC", index));
            }
        }
        return total;
    }

    private BigDecimal totalBase(SQLQuery query) {
        BigDecimal total = baseWithExpenses(query);
        for (int index = 1; index <= 5; index++) {
            total = total.add(convertedAmount(query, "IVABIM" + index));
        }
        return total;
    }

    private BigDecimal baseWithExpenses(SQLQuery query) {
        return convertedAmount(query, "BASEEX").add(convertedAmount(query, "GASTOSF"));
    }

    /**
     * The rate is compared by value, so 1.00 also returns the stored amount unrounded. Any other
     * rate multiplies and rounds half up to cents; 100.00 × 1.1834 gives 118.34.
     */
    private BigDecimal convertedAmount(SQLQuery query, String column) {
        BigDecimal exchange = query.getBigDecimal("CAMBIO");
        BigDecimal amount = query.getBigDecimal(column);
        // An empty bracket of a record (its columns left null) counts as zero.
        if (amount == null) return Amounts.ZERO;
        return exchange.compareTo(Amounts.ONE) == 0
                ? amount
                : amount.multiply(exchange).setScale(2, RoundingMode.HALF_UP);
    }

    /**
     * Both bracket columns null count as zero. At CAMBIO 1 the stored quota is returned; otherwise
     * it is recomputed from the converted base and the rate: base 100 at CAMBIO 1.2 is 120.00, and
     * 21% of it is 25.20.
     */
    private BigDecimal taxAmount(SQLQuery query, String prefix, int index) {
        if (query.getBigDecimal(prefix + "BIM" + index) == null && query.getBigDecimal(prefix + "IMP" + index) == null) return Amounts.ZERO;
        if (query.getBigDecimal("CAMBIO").compareTo(Amounts.ONE) == 0) {
            return query.getBigDecimal(prefix + "IMP" + index);
        }
        return percentOf(convertedAmount(query, prefix + "BIM" + index),
                         query.getBigDecimal(prefix + "POR" + index));
    }

    /**
     * Divides by 100 at scale 2, half up: 33.33 at 21% is 6.9993, which becomes 7.00.
     */
    private BigDecimal percentOf(BigDecimal base, BigDecimal percent) {
        return base.multiply(percent).divide(Amounts.HUNDRED, 2, RoundingMode.HALF_UP);
    }

    /**
     * The tax period comes from the operation date, not the registration date. The DMY text is
     * read by position: from index 6 on as the year, and indices 3 and 4 as the month.
     */
    private void addPeriod(XmlElement parent, SQLQuery query) throws SOAPException {
        String dmy = query.getDate("FECHAOPE").getDMY();
        String year = dmy.substring(6);
        String month = dmy.substring(3, 5);
        XmlElement period = parent.addChild("sii", "PeriodoLiquidacion");
        period.addValue("sii", "Ejercicio", year);
        period.addValue("sii", "Periodo", month);
    }

    /**
     * The invoice id is ANYO-SERIE.NUMERO, with " / " and the ticket suffix appended for ticket
     * rows; ANYO 7, SERIE A, NUMERO 15 and suffix 3.2.100 give 7-A.15 / 3.2.100.
     */
    private String invoiceId() throws SQLException {
        String id = invoiceCode(issuedDetailQuery);
        Object suffix = ticketSuffix();
        if (suffix != null) {
            id += " / " + suffix;
        }
        return id;
    }

    private String receivedInvoiceNumber() {
        return receivedDetailQuery.getString("DOCUMENTO");
    }

    private String invoiceCode(SQLQuery query) {
        return query.get("ANYO") + "-" + query.get("SERIE") + "." + query.get("NUMERO");
    }

    /**
     * No ticket number gives null and no suffix. Without a TICKETS table, or when no ticket or
     * cash-register row refers to the invoice, the plain ticket number is used. Otherwise the two
     * looked-up columns are joined with the ticket number, so 3, 2 and 100 give 3.2.100.
     */
    private Object ticketSuffix() throws SQLException {
        Integer ticketStart = issuedDetailQuery.getInteger("TICKETINI");
        if (ticketStart == null || !hasTicketsTable()) {
            return ticketStart;
        }
        ResultSet row = lookupTicket();
        if (row == null) {
            return ticketStart;
        }
        Integer first = (Integer)row.getObject(1);
        Integer second = (Integer)row.getObject(2);
        return first + "." + second + "." + ticketStart;
    }

    /**
     * Finds the invoice in TICKETS by year, series and number, falling back to CAJASPVH. The
     * returned result set is positioned on its first row, and null means neither table has a
     * matching row. The fallback is reached only when hasTicketsTable is true.
     */
    private ResultSet lookupTicket() throws SQLException {
        Integer year = issuedDetailQuery.getInteger("ANYO");
        String series = issuedDetailQuery.getString("SERIE");
        Integer number = issuedDetailQuery.getInteger("NUMERO");
        if (ticketStatement == null) {
            ticketStatement = prepare("SELECT ALMACEN,CAJA FROM TICKETS "
                    + "ORDER BY ANYO,IVASERIE,IVANUMERO INDEX ANYO=?,IVASERIE=?,IVANUMERO=?");
            ticketStatement.setFetchSize(1);
        }
        int index = 1;
        ticketStatement.setObject(index++, year);
        ticketStatement.setObject(index++, series);
        ticketStatement.setObject(index++, number);
        ResultSet rows = ticketStatement.executeQuery();
        if (rows.next()) {
            return rows;
        }
        if (cashRegisterStatement == null) {
            cashRegisterStatement = prepare("SELECT ALMACEN,NUMERO FROM CAJASPVH "
                    + "ORDER BY IVAANYO,IVASERIE,IVANUMERO INDEX IVAANYO=?,IVASERIE=?,IVANUMERO=?");
            cashRegisterStatement.setFetchSize(1);
        }
        int cashIndex = 1;
        cashRegisterStatement.setObject(cashIndex++, year);
        cashRegisterStatement.setObject(cashIndex++, series);
        cashRegisterStatement.setObject(cashIndex++, number);
        ResultSet cashRows = cashRegisterStatement.executeQuery();
        return cashRows.next() ? cashRows : null;
    }

    private boolean hasTicketsTable() {
        if (ticketsTableExists == null) {
            ticketsTableExists = hasTable("TICKETS");
        }
        return ticketsTableExists;
    }

    /**
     * Pre-SII runs use one fixed text. Issued rows take the series' description, and received rows
     * take the supplier's, then the creditor's. Descriptions over 500 characters are cut to 500;
     * with none, a text built from the invoice code and registration date is sent.
     */
    private String invoiceDescription(SQLQuery query) {
        if (preSii) {
            return "Facturas anteriores a la inclusión en el SII";
        }
        String description;
        if (query == issuedDetailQuery) {
            description = query.getString("S.SIIDESCRIP");
        } else {
            assert query == receivedDetailQuery;
            description = query.getString("P.SIIDESCRIP");
            if (description == null) {
                description = query.getString("A.SIIDESCRIP");
            }
        }
        if (description != null) {
            final int maxLength = 500;
            if (description.length() > maxLength) {
                description = description.substring(0, maxLength);
            }
            return description;
        }
        return "Factura " + invoiceCode(query) + " de fecha " + query.get("FECHAREG");
    }

    /**
     * Takes exclusive locks on the invoice, send-log and envelope tables at the start of each
     * pass, through the statement created in loadConfiguration.
     */
    private void lockTables() throws SQLException {
        String[] tables = {"IVAREP", "IVASOP", "SIIENVIOS", "SIIIVAREP", "SIIIVASOP"};
        for (String table : tables) {
            statement.executeUpdate("LOCK TABLE " + table + " IN EXCLUSIVE MODE");
        }
    }

    /**
     * The key is invoiceCode, without any ticket suffix.
     */
    private boolean isSelected(SQLQuery query) {
        return keyFilter == null ? true : keyFilter.contains(invoiceCode(query));
    }

    private boolean isPaymentSelected() {
        return keyFilter == null ? true : keyFilter.contains(paymentDetailQuery.get("PAGO").toString());
    }

    /**
     * Closes and clears every statement, query and loader, so the next run prepares them again
     * with its own filters and cutoff. The mailer and the configuration fields are left as they
     * are and replaced by the next loadConfiguration.
     */
    @Override
    public void close() {
        closeQuietly(statement);
        statement = null;
        closeQuietly((AutoCloseable)issuedMainQuery);
        issuedMainQuery = null;
        closeQuietly((AutoCloseable)issuedDetailQuery);
        issuedDetailQuery = null;
        closeQuietly(issuedSentStatement);
        issuedSentStatement = null;
        closeQuietly((AutoCloseable)receivedMainQuery);
        receivedMainQuery = null;
        closeQuietly((AutoCloseable)receivedDetailQuery);
        receivedDetailQuery = null;
        closeQuietly(receivedSentStatement);
        receivedSentStatement = null;
        closeQuietly((AutoCloseable)paymentSourceQuery);
        paymentSourceQuery = null;
        closeQuietly((AutoCloseable)paymentDetailQuery);
        paymentDetailQuery = null;
        closeQuietly(paymentSentStatement);
        paymentSentStatement = null;
        closeQuietly(cashRegisterStatement);
        cashRegisterStatement = null;
        closeQuietly(ticketStatement);
        ticketStatement = null;
        closeQuietly(sendLogInsert);
        sendLogInsert = null;
        closeQuietly(sendLogUpdate);
        sendLogUpdate = null;
        closeQuietly(issuedEnvelopeInsert);
        issuedEnvelopeInsert = null;
        closeQuietly(issuedResultUpdate);
        issuedResultUpdate = null;
        closeQuietly(issuedEnvelopeSelect);
        issuedEnvelopeSelect = null;
        closeQuietly(receivedEnvelopeInsert);
        receivedEnvelopeInsert = null;
        closeQuietly(receivedResultUpdate);
        receivedResultUpdate = null;
        closeQuietly(receivedEnvelopeSelect);
        receivedEnvelopeSelect = null;
        closeQuietly(paymentEnvelopeInsert);
        paymentEnvelopeInsert = null;
        closeQuietly(paymentResultUpdate);
        paymentResultUpdate = null;
        closeQuietly(auxStatement);
        auxStatement = null;
        closeQuietly(configLoader);
        configLoader = null;
        ticketsTableExists = null;
        urlResolver = null;
    }

    // Relanza cualquier excepción sin declararla
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original throwable is thrown unchanged
        // whatever its type; the RuntimeException return type only lets callers write throw
        // rethrow(t).
        throw (T)thrown;
    }
}
