/*
 * Holds what invoice submission needs: company data and tax type read from the database, plus a
 * seal certificate. It builds the service URL, the QR URL and SHA-256 fingerprints of registration
 * and cancellation records. Each fingerprint covers name=value pairs joined by '&' and includes
 * the previous record's fingerprint in hex, chaining the records. A validity deadline starts at
 * construction time, so isValid is false until setValiditySeconds extends it. formatTimestamp adds
 * the zone offset in force at the given local date and time.
 */
package app.sales;

import bd4.jdbc.Procedure;
import bd4.jdbc.SQLRow;

import java.math.BigDecimal;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import lib.io.Pkcs12KeyStore;
import lib.util.Errors;
import lib.util.TextUtil;
import lib.util.XDate;
import lib.util.XTime;

public class VerifactuConfig {
    private String nif;
    private String companyName;
    private String taxType;
    private String installationNumber;
    private XDate taxDate;
    private XDate endDate;
    private Pkcs12KeyStore client;
    private long expiresAt;
    private int maxAttempts;

    public VerifactuConfig(Procedure dbs) throws SQLException {
        load(dbs);
        // Set after loading to the current time, so the configuration counts as expired until
        // setValiditySeconds is called.
        expiresAt = System.currentTimeMillis();
    }

    public void load(Procedure dbs) throws SQLException {
        loadCompany(dbs);
        loadTaxType(dbs);
        // Loaded last, so a missing NIF or company name fails before the certificate is read.
        client = CertificateLoader.loadSealCertificate(dbs);
    }

    public boolean isReady() {
        return CertificateLoader.isSealCertificate(client);
    }

    private void loadCompany(Procedure dbs) throws SQLException {
        SQLRow registro = AccountingParams.queryRow(dbs);
        nif = registro.getString("DNICIF");
        companyName = registro.getString("NOMBRE");
        installationNumber = registro.getString("VRFTNUMINS");
        taxDate = registro.getDate("TRIBFECHA");
        endDate = registro.getDate("VRFTFECHAFIN");
        String error = "No se ha definido: ";
        // Only NIF and name are required; installation number and both dates may be null.
        if (nif == null) throw new SQLException(error + "NIF de la empresa.");
        if (companyName == null) throw new SQLException(error + "nombre de la empresa.");
    }

    private void loadTaxType(Procedure dbs) throws SQLException {
        try (Statement stm = dbs.getConnection().createStatement()) {
            // Reads TAXTYPE from the first row with CODIGO=1 only.
            ResultSet rs = stm.executeQuery("SELECT TAXTYPE FROM PARIVA WHERE CODIGO=1");
            rs.next();
            taxType = rs.getString("TAXTYPE");
        }
    }

    public String getNif() {
        return nif;
    }

    public String getCompanyName() {
        return companyName;
    }

    public String getTaxType() {
        return taxType;
    }

    public String getInstallationNumber() {
        return installationNumber;
    }

    public XDate getTaxDate() {
        return taxDate;
    }

    public XDate getEndDate() {
        return endDate;
    }

    public void setValiditySeconds(int seconds) {
        // Example: 60 seconds puts the deadline 60,000 ms from now.
        expiresAt = System.currentTimeMillis() + seconds * 1000;
    }

    public boolean isValid() {
        return expiresAt > System.currentTimeMillis();
    }

    public long getRemainingMillis() {
        // Never below 1, so an expired deadline still yields a positive wait.
        return Math.max(1, expiresAt - System.currentTimeMillis());
    }

    public void setMaxAttempts(Integer value) {
        // Unboxing means a null argument throws NullPointerException.
        maxAttempts = value;
    }

    public int getMaxAttempts() {
        return maxAttempts;
    }

    public URL getServiceUrl() throws SQLException {
        try {
            String url = "https://www1.agenciatributaria.gob.es/wlpl/TIKE-CONT/ws/SistemaFacturacion/VerifactuSOAP";
            // With a seal certificate the host changes from www1 to www10; the chosen text then
            // goes through client.toUrl.
            if (isReady()) url = url.replace("www1.", "www10.");
            return client.toUrl(url);
        } catch (AssertionError | Exception ex) {
            // Any failure, AssertionError included, is rethrown unchecked.
            throw Errors.unchecked(ex);
        }
    }

    /**
     * Construye la URL con el contenido del QR de la factura.
     * 
     * @param nif     NIF de la empresa.
     * @param number  Número de la factura.
     * @param date    Fecha de la factura.
     * @param amount  Importe de la factura.
     * @return        Texto con el contenido del QR.
     */
    public static String buildQrUrl(String nif, String number, XDate date, BigDecimal amount) {
        final String separador = "&";
        StringBuilder sb = new StringBuilder();
        sb.append("https://www2.agenciatributaria.gob.es");
        sb.append("/wlpl/TIKE-CONT/ValidarQR");
        sb.append("?nif=").append(nif);
        // Only the invoice number is URL-encoded as UTF-8; NIF, the date from getDMY and the
        // amount go in as they are.
        sb.append(separador).append("numserie=").append(URLEncoder.encode(number, StandardCharsets.UTF_8));
        sb.append(separador).append("fecha=").append(date.getDMY());
        sb.append(separador).append("importe=").append(amount.toString());
        return sb.toString();
    }

    public static byte[] sha256(String texto) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            // Hashes the UTF-8 bytes, so the same text always gives the same 32-byte digest.
            return md.digest(texto.getBytes(StandardCharsets.UTF_8));
        } catch (AssertionError | Exception ex) {
            throw new RuntimeException("Error al generar la huella SHA", ex);
        }
    }

    /**
     * Prepara los datos y genera la huella (hash) del registro de facturación.
     */
    public static byte[] buildRegistrationRecord(
            String nif, String number, String invType, XDate issueDate,
            XTime issueTime, TimeZone issueTZ, BigDecimal invTotal, BigDecimal VAT, byte[] previousHash
        ) {
        String value = buildRegistrationFields(
                nif, number, invType, issueDate, issueTime, issueTZ, invTotal, VAT, previousHash );
        return sha256(value);
    }

    private static String buildRegistrationFields(
            String nif, String number, String invType, XDate issueDate,
            XTime issueTime, TimeZone issueTZ, BigDecimal invTotal, BigDecimal VAT, byte[] previousHash
        ) {
        StringBuilder sb = new StringBuilder();
        // Field order and names are part of the hashed text, and changing either changes every
        // fingerprint; the result has the shape
        // IDEmisorFactura=...&NumSerieFactura=...&...&FechaHoraHusoGenRegistro=...
        appendField(sb, "IDEmisorFactura", nif);
        appendField(sb, "NumSerieFactura", number);
        appendField(sb, "FechaExpedicionFactura", issueDate.getDMY());
        appendField(sb, "TipoFactura", invType);
        appendField(sb, "CuotaTotal", VAT.toString());
        appendField(sb, "ImporteTotal", invTotal.toString());
        // The first record in a chain passes null and hashes an empty Huella value.
        appendField(sb, "Huella", previousHash == null ? "" : TextUtil.toHex(previousHash));
        appendField(sb, "FechaHoraHusoGenRegistro",
                formatTimestamp(issueDate, issueTime, issueTZ));
        return sb.toString();
    }

    public static byte[] buildCancellationRecord(
            String nif, String number, XDate issueDate, XTime issueTime, TimeZone issueTZ, byte[] previousHash
        ) {
        String registro = buildCancellationFields(nif, number, issueDate, issueTime, issueTZ, previousHash);
        return sha256(registro);
    }

    private static String buildCancellationFields(
            String nif, String number, XDate issueDate, XTime issueTime, TimeZone issueTZ, byte[] previousHash
        ) {
        StringBuilder sb = new StringBuilder();
        // Cancellation hashes fewer fields than registration, with the same Huella and timestamp
        // handling.
        appendField(sb, "IDEmisorFacturaAnulada", nif);
        appendField(sb, "NumSerieFacturaAnulada", number);
        appendField(sb, "FechaExpedicionFacturaAnulada", issueDate.getDMY());
        appendField(sb, "Huella", previousHash == null ? "" : TextUtil.toHex(previousHash));
        appendField(sb, "FechaHoraHusoGenRegistro",
                formatTimestamp(issueDate, issueTime, issueTZ));
        return sb.toString();
    }

    private static void appendField(StringBuilder sb, String name, String valor) {
        // The separator goes only between pairs; a null value leaves the pair as name= with
        // nothing after it.
        if (sb.length() > 0) sb.append('&');
        sb.append(name).append('=');
        if (valor != null) sb.append(valor);
    }

    public static String formatTimestamp(XDate date, XTime time, TimeZone tZone) {
        final StringBuilder sb = new StringBuilder();
        // date.getYMD() and time.toString() must together match the yyyy-MM-dd'T'HH:mm:ss pattern
        // below, or parsing fails with a RuntimeException.
        sb.append(date.getYMD());
        sb.append('T');
        sb.append(time.toString());
        // The offset is the zone's offset at the given date and time, so the daylight-saving part
        // is the one in force then.
        SimpleDateFormat localFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        localFormat.setTimeZone(tZone);
        Calendar cal = Calendar.getInstance(tZone);
        try {
            cal.setTime(localFormat.parse(sb.toString()));
        } catch (ParseException ex) {
            throw new RuntimeException(ex);
        }
        // Standard plus daylight offset in milliseconds, turned into minutes.
        int offset = (cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET)) / 60_000;
        // A zero offset is written as Z rather than +00:00.
        if (offset == 0) {
            sb.append('Z');
        }
        else {
            if (offset < 0) {
                sb.append('-');
                offset = -offset;
            }
            else {
                assert offset > 0;
                sb.append('+');
            }
            // Adding 100 and dropping the first digit pads to two digits. Example: offset 120
            // gives 102 → "02" and 100 → "00", so "+02:00"; offset -330 gives "-05:30".
            sb.append(Integer.toString(100 + offset / 60).substring(1));
            sb.append(':');
            sb.append(Integer.toString(100 + offset % 60).substring(1));
        }
        return sb.toString();
    }

    public static SimpleDateFormat newIsoDateFormat() {
        // XXX prints the offset as +02:00 or Z. A new instance is returned per call, since
        // SimpleDateFormat is not thread-safe.
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
    }

}
