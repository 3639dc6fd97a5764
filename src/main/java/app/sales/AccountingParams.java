/*
 * Loads the accounting, VAT, cash, seal and mail settings of one company from a single multi-table
 * query and exposes them, together with date checks over the fiscal year. The public constructors
 * either fetch the company row through CALL GET_EMPRESA and the database name from the JDBC URL,
 * or take them from the caller. The main one joins the parameter tables using buildColumnList,
 * buildTableList and buildJoinClause, and hands the first result row to loadParameters. The
 * fourteen dates read there bound the range checks, the clamped-today source and the month names.
 * Validators are handed out as Callback lambdas that raise SQLException or ValidationException
 * unchecked through rethrow.
 */
package app.sales;

import bd4.jdbc.SQLRow;
import bd4.jdbc.Procedure;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.GregorianCalendar;

import lib.util.SmtpMailer;
import lib.util.Callback;
import lib.util.ValueSource;
import lib.util.XDate;

/**
 * Accounting parameters for the active company.
 */
public class AccountingParams {
    /**
     * Used by getLevelLimit, which returns it minus 4. It is filled by unboxing PARCONT.NIVMOV, so
     * a NULL there raises NullPointerException while loading.
     */
    private int movementLevel;
    /**
     * Fourteen dates from PARCONT.FECHA0 to FECHA13. Index 0 is the opening date and the lower
     * bound of the range checks, index 13 is the upper bound, and indexes 1 to 12 give the month
     * names.
     */
    private XDate[] dates = new XDate[14];
    private XDate blockDate;
    /**
     * Parallel to dates: index 0 is "Apertura", 13 is "Máxima", and 1 to 12 are filled by
     * initMonthNames from the matching date's month.
     */
    private String[] monthNames = new String[14];
    private int counter = 0;
    private String clientAccount, creditorAccount, supplierAccount, bankAccount;
    private String currencySymbol;
    /**
     * Set once per instance, either from the caller or from the database name; keyFile puts it in
     * the file name.
     */
    private final String companyCode;
    private Integer code;
    private String name, taxId, countryCode, address, address2, postalCode, city, province, phones;
    private String invoiceType;
    private boolean docEntries;
    private VatConfig ivaParams;
    private CashParams cashParams;
    private SmtpMailer mailConfig;
    /**
     * Cache for the ValueSource built on the first call of getClampedToday; the source itself
     * computes a new date on each read.
     */
    private ValueSource clampedToday;
    // --- key store data ---
    private byte[] keystore;
    /**
     * Stays null unless a keystore is present and PARKEYSTORE.PASSWSIG is true; see readKeystore.
     */
    private byte[] keystorePassword;
    /**
     * True when PARKEYSTORE.SELLOBD4 is set or both the keystore and password columns are
     * non-null; needsSetup reads it.
     */
    private boolean hasSeal;
    /**
     * Class-wide flags shared by every instance; debugMode also gates CashParams.hasCashEntries
     * and hasPaymentEntries.
     */
    private static boolean debugMode;
    private static boolean strictMode;
    private static boolean testMode;

    static {
        // debugMode starts true, so the CashParams entry flags take effect unless
        // setDebugMode(false) is called.
        debugMode = true;
        strictMode = false;
    }

    /**
     * Fetches both the database name and the company row from the same connection before the main
     * constructor runs its query.
     */
    public AccountingParams(Connection connection) throws SQLException {
        this(connection, readDatabaseName(connection), loadCompanyRecord(connection));
    }

    /**
     * Uses a company row the caller already loaded, for example with loadCompanyRecord; the
     * company code still comes from the URL.
     */
    public AccountingParams(Connection connection, DataRow row) throws SQLException {
        this(connection, readDatabaseName(connection), row);
    }

    public AccountingParams(Connection connection, String companyCode, DataRow row) throws SQLException {
        this.companyCode = companyCode;
        System.out.println("Leyendo parámetros contables...");
        // The statement is SELECT columns FROM tables WHERE joins. The three builders must stay in
        // step, since every table or IVA alias named in the columns has to appear in the table
        // list and be constrained in the join clause.
        StringBuilder builder = new StringBuilder();
        builder.append("SELECT ");
        builder.append(buildColumnList());
        builder.append(" FROM ");
        builder.append(buildTableList());
        builder.append(" WHERE ");
        builder.append(buildJoinClause());
        Statement statement = connection.createStatement();
        Throwable failure = null;
        try {
            java.sql.ResultSet set = statement.executeQuery(builder.toString());
            // Only the first row is used; loadParameters reads from the current row, so this call
            // must come before it.
            set.next();
            loadParameters(set, row);
        } catch (Throwable error) {
            failure = error;
            throw error;
        } finally {
            if (statement != null) {
                if (failure != null) {
                    try {
                        statement.close();
                    } catch (Throwable closeError) {
                        failure.addSuppressed(closeError);
                    }
                } else {
                    statement.close();
                }
            }
        }
    }

    /**
     * Expects a result set already positioned on the parameters row, shaped by the column, table
     * and join builders; no next() call is made here.
     */
    public AccountingParams(ResultSet set, String companyCode, DataRow row) throws SQLException {
        this.companyCode = companyCode;
        loadParameters(set, row);
    }

    public String getCompanyCode() {
        return companyCode;
    }

    // Last path segment of the JDBC URL, cut at the first underscore.
    public static String readDatabaseName(Connection connection) throws SQLException {
        // Example: a URL ending in /acme_main gives the segment acme_main and returns acme. A
        // segment without an underscore is returned whole, and a URL without a slash is used whole
        // as the segment.
        String url = connection.getMetaData().getURL();
        String path = url.substring(url.lastIndexOf(47) + 1);
        int underscoreIndex = path.indexOf(95);
        return underscoreIndex == -1 ? path : path.substring(0, underscoreIndex);
    }

    public static DataRow loadCompanyRecord(Connection connection) throws SQLException {
        // The fourteen columns that the procedure's first row is loaded into. loadParameters reads
        // the name, address and invoice columns from this row, and VatConfig also receives it.
        DataRow record = new DataRow("CODIGO", "NOMBRE",
                                     "DNICIF", "CODPAIS", "DOMICILIO", "DOMICILIO2",
                                     "CPOSTAL", "POBLACION", "PROVINCIA", "TELEFONOS",
                                     "FACETIPO", "TRIBCONFIG", "TRIBFECHA",
                                     "TBAIQR");

        PreparedStatement statement = connection.prepareStatement("CALL GET_EMPRESA");
        Throwable failure = null;
        try {
            ResultSet set = statement.executeQuery();
            set.next();
            record.load(set);
            return record;
        } catch (Throwable error) {
            failure = error;
            throw error;
        } finally {
            if (statement != null) {
                if (failure != null) {
                    try {
                        statement.close();
                    } catch (Throwable closeError) {
                        failure.addSuppressed(closeError);
                    }
                } else {
                    statement.close();
                }
            }
        }
    }

    /**
     * Loads the company row through a {@link CompanyLoader} opened on the given session.
     */
    public static SQLRow queryRow(Procedure session) {
        CompanyLoader loader = new CompanyLoader();
        Throwable failure = null;
        try {
            loader.attach(session);
            return loader.loadCompany();
        } catch (Throwable error) {
            failure = error;
            throw error;
        } finally {
            // The loader is closed whether loadCompany returns or throws; a close error during a
            // failure is added as suppressed.
            if (loader != null) {
                if (failure != null) {
                    try {
                        loader.close();
                    } catch (Throwable closeError) {
                        failure.addSuppressed(closeError);
                    }
                } else {
                    loader.close();
                }
            }
        }
    }

    /**
     * Company fields come from row and everything else from set. The steps run in a fixed order
     * because initMonthNames reads the dates filled just before it.
     */
    private void loadParameters(ResultSet set, DataRow row) throws SQLException {
        this.code = row.getInteger("CODIGO");
        this.name = row.getString("NOMBRE");
        // Optional columns overwrite a field only when non-empty, so an empty value leaves the
        // field null; CODIGO and NOMBRE are copied unconditionally.
        if (row.length("DNICIF") > 0) {
            this.taxId = row.getString("DNICIF");
        }
        if (row.length("CODPAIS") > 0) {
            this.countryCode = row.getString("CODPAIS");
        }
        if (row.length("DOMICILIO") > 0) {
            this.address = row.getString("DOMICILIO");
        }
        if (row.length("DOMICILIO2") > 0) {
            this.address2 = row.getString("DOMICILIO2");
        }
        if (row.length("CPOSTAL") > 0) {
            this.postalCode = row.getString("CPOSTAL");
        }
        if (row.length("POBLACION") > 0) {
            this.city = row.getString("POBLACION");
        }
        if (row.length("PROVINCIA") > 0) {
            this.province = row.getString("PROVINCIA");
        }
        if (row.length("TELEFONOS") > 0) {
            this.phones = row.getString("TELEFONOS");
        }
        if (row.length("FACETIPO") > 0) {
            this.invoiceType = row.getString("FACETIPO");
        }
        this.movementLevel = (Integer) set.getObject("PARCONT.NIVMOV");
        this.clientAccount = set.getString("PARCONT.GCLIENTES");
        this.supplierAccount = set.getString("PARCONT.GPROVEEDORES");
        this.creditorAccount = set.getString("PARCONT.GACREEDORES");
        this.bankAccount = set.getString("PARCONT.GBANCOS");
        this.docEntries = set.getBoolean("PARCONT.DOCASIENTOS");
        this.currencySymbol = set.getString("MONEDAS.SIMBOLO");
        // Cast from getObject, so a non-null value that is not an XDate raises ClassCastException;
        // a NULL block date stays null.
        this.blockDate = (XDate) set.getObject("PARCONT.FECHABLOQ");
        loadSealData(set);
        for (int index = 0; index < 14; index++) {
            this.dates[index] = (XDate) set.getObject("PARCONT.FECHA" + index);
        }
        // Must follow the date loop, since initMonthNames reads dates 1 to 12.
        initMonthNames();
        this.ivaParams = new VatConfig(set, row);
        // Cash parameters exist only when a cash account is configured; otherwise cashParams stays
        // null and getCashParams returns null.
        if (set.getObject("PARCYP.CUENTACAJA") != null) {
            this.cashParams = new CashParams(set);
        }
        // Built from the PARPERSONAL columns; a NULL MAILPORT is passed as a null Integer rather
        // than being unboxed.
        this.mailConfig = new SmtpMailer(set.getString("PARPERSONAL.MAILSMTP"),
                (Integer) set.getObject("PARPERSONAL.MAILPORT"),
                set.getString("PARPERSONAL.MAILUSER"),
                set.getBytes("PARPERSONAL.MAILPASS"),
                set.getString("PARPERSONAL.MAILSECUR"),
                set.getBoolean("PARPERSONAL.MAILTRUST"),
                set.getString("PARPERSONAL.MAILFROM"),
                set.getString("PARPERSONAL.MAILBCC"));
    }

    /**
     * The qualified names here are the labels that loadParameters, readKeystore and CashParams
     * read back, so renaming or removing one breaks those getString and getObject calls at run
     * time.
     */
    public static String buildColumnList() {
        StringBuilder builder = new StringBuilder();
        builder.append("PARCONT.NIVMOV,PARCONT.GCLIENTES,PARCONT.GPROVEEDORES,");
        builder.append("PARCONT.GACREEDORES,PARCONT.GBANCOS,PARCONT.DOCASIENTOS,");
        builder.append("MONEDAS.SIMBOLO,PARCONT.FECHABLOQ");
        // Adds FECHA0 to FECHA13, fourteen columns matching the dates array.
        for (int index = 0; index < 14; index++) {
             builder.append(",PARCONT.FECHA" + index);
        }
        builder.append(",PARIVA.DPPAGOR,PARIVA.DPPAGOS,PARIVA.GASFINR");
        builder.append(",PARIVA.GASFINS,PARIVA.RETFISR,PARIVA.RETFISS");
        builder.append(",PARIVA.DIARIOR,PARIVA.DIARIOS,PARIVA.CONPOSR");
        builder.append(",PARIVA.CONNEGR,PARIVA.CONPOSS,PARIVA.CONNEGS");
        builder.append(",PARIVA.PORRET,PARIVA.DEDUCIBLE,PARIVA.REGASIR");
        builder.append(",PARIVA.REGASIS,PARIVA.REGCOB,PARIVA.REGPAG");
        builder.append(",PARIVA.REQUIV,PARIVA.FECHABLOQ,PARIVA.RECTIFMR");
        builder.append(",PARIVA.ERRNUMR");
        builder.append(",PARIVA.REPRESENTANTE,PARIVA.REPTELEFONO");
        builder.append(",PARIVA.REPNIF,PARIVA.REPFECHAPODER,PARIVA.REPNOTARIA");
        builder.append(",PARIVA.L390ACTIVIDAD,PARIVA.L390CODIGO");
        builder.append(",PARIVA.L390EPIGRAFE");
        builder.append(",PARCYP.CUENTACAJA,PARCYP.CDIARIO,PARCYP.CCONCAJ");
        builder.append(",PARCYP.CCONBAN,PARCYP.CASIENTOS");
        builder.append(",PARCYP.PDIARIO,PARCYP.PCONCAJ,PARCYP.PCONBAN");
        builder.append(",PARCYP.PCONCHE,PARCYP.PCONPAG,PARCYP.PASIENTOS");
        builder.append(",PARCYP.RCUEFIMP,PARCYP.RCUEFDES,PARCYP.RCUDEFDES");
        builder.append(",PARCYP.RCONEFE,PARCYP.RCONTOT,PARCYP.RCONEFPAG");
        builder.append(",PARCYP.RCONEFIMP");
        // Adds six columns for each of the aliases IVA1 to IVA5 declared in buildTableList, thirty
        // in all.
        for (int index = 1; index <= 5; index++) {
            builder.append(",IVA" + index + ".PORCENT,IVA" + index + ".REQUIV");
            builder.append(",IVA" + index + ".CIVAR,IVA" + index + ".CIVAS");
            builder.append(",IVA" + index + ".CRECR,IVA" + index + ".CRECS");
        }
        builder.append(",PARKEYSTORE.SELLOBD4,PARKEYSTORE.KEYSTORE");
        builder.append(",PARKEYSTORE.PASSWD,PARKEYSTORE.PASSWSIG");
        builder.append(",PARPERSONAL.MAILFROM,PARPERSONAL.MAILBCC");
        builder.append(",PARPERSONAL.MAILSMTP,PARPERSONAL.MAILPORT");
        builder.append(",PARPERSONAL.MAILSECUR,PARPERSONAL.MAILTRUST");
        builder.append(",PARPERSONAL.MAILUSER,PARPERSONAL.MAILPASS");
        builder.append(",BANCOS.IBAN,BANCOS.ENTIDAD,BANCOS.SUCURSAL");
        builder.append(",BANCOS.DCONTROL,BANCOS.NCUENTA,BANCOS.BIC");
        builder.append(",XB.NOMBREF,XB.DOMICILIO,XB.POBLACION,XB.CODPAIS");
        return builder.toString();
    }

    public static String buildTableList() {
        StringBuilder builder = new StringBuilder();
        builder.append("PARCONT,MONEDAS,PARIVA,PARCYP,");
        for (int index = 1; index <= 5; index++) {
             // Joins IVATIPOS five times under the aliases IVA1 to IVA5. The result begins
             // PARCONT,MONEDAS,PARIVA,PARCYP,IVATIPOS IVA1,IVATIPOS IVA2 and ends with the tables
             // appended next.
             builder.append("IVATIPOS IVA").append(index).append(',');
        }
        builder.append("PARKEYSTORE,PARPERSONAL,BANCOS,CONTACTOS XB");
        return builder.toString();
    }

    public static String buildJoinClause() {
        StringBuilder builder = new StringBuilder();
        // Selects the parameter row with code 1. Each constant-on-the-left *= condition is the
        // legacy outer-join form, so a missing row in one of those tables leaves its columns NULL
        // instead of dropping the result row.
        builder.append("CODIGO=1 ");
        builder.append("AND 1*=MONEDAS.CODIGO ");
        builder.append("AND 1*=PARIVA.CODIGO ");
        builder.append("AND 1*=PARCYP.CODIGO ");
        for (int index = 1; index <= 5; index++) {
            // Alias IVAn is matched to the IVATIPOS row whose code is n, so IVA3 reads row 3.
            builder.append("AND " + index + "*=IVA" + index + ".CODIGO ");
        }
        builder.append("AND 1*=PARKEYSTORE.CODIGO ");
        builder.append("AND 1*=PARPERSONAL.CODIGO ");
        builder.append("AND PARIVA.BANCO=BANCOS.CODIGO ");
        // XB is the contact of type 'B' whose code is the bank named in PARIVA, joined optionally.
        builder.append("AND 'B'*=XB.TIPO AND PARIVA.BANCO*=XB.CODIGO ");
        return builder.toString();
    }

    private void loadSealData(ResultSet set) throws SQLException {
        initState();
        readKeystore(set);
    }

    private void readKeystore(ResultSet set) throws SQLException {
        byte[] keystoreBytes = set.getBytes("PARKEYSTORE.KEYSTORE");
        byte[] passwordBytes = set.getBytes("PARKEYSTORE.PASSWD");
        // Example: with SELLOBD4 false, having both keystore and password gives true, while having
        // only the keystore gives false.
        this.hasSeal = set.getBoolean("PARKEYSTORE.SELLOBD4") || keystoreBytes != null && passwordBytes != null;
        if (keystoreBytes != null) {
            this.keystore = keystoreBytes;
            // The password is kept only when PASSWSIG is true and a keystore exists; otherwise
            // keystorePassword stays null even if the column holds bytes.
            if (set.getBoolean("PARKEYSTORE.PASSWSIG")) {
                this.keystorePassword = passwordBytes;
            }
        }
    }

    private void initState() {
    }

    /**
     * Example: company code "acme" with code 1 gives "key_acme_1.txt" directly after
     * AppPaths.baseDir(), with no separator added.
     */
    public File keyFile() {
        String fileName = "key_" + this.companyCode + "_" + this.code + ".txt";
        return new File(AppPaths.baseDir() + fileName);
    }

    private void initMonthNames() {
        // The calendar's MONTH field is zero-based. Example: a date in March gives 2, and that
        // value is what goes to XDate.getMes.
        GregorianCalendar calendar = new GregorianCalendar();
        this.monthNames[0] = "Apertura";
        this.monthNames[13] = "Máxima";
        for (int index = 1; index < 13; index++) {
            calendar.setTime(this.dates[index]);
            this.monthNames[index] = XDate.getMes(calendar.get(GregorianCalendar.MONTH));
        }
    }

    public int getMovementLevel() {
        return this.movementLevel;
    }

    public int getLevelLimit() {
        // Example: a movement level of 8 gives 4. No lower bound is applied, so a level below 4
        // gives a negative result.
        return this.movementLevel - 4;
    }

    /**
     * Valid indexes are 0 to 13; any other index raises ArrayIndexOutOfBoundsException.
     */
    public XDate getDate(int index) {
        return this.dates[index];
    }

    /** The year of the fiscal year: that of its opening date. */
    public int getYear() {
        return this.dates[0].getAnyo();
    }

    /** The year that a date's VAT register entry and documents are kept under: the date's own year. */
    public int getFiscalYear(XDate date) {
        return date.getAnyo();
    }

    /** The company's icon, shown on its documents' windows. */
    public javax.swing.Icon getLogo() {
        return Icons.COMPANY;
    }

    public XDate getBlockDate() {
        return this.blockDate;
    }

    public String getMonthName(int index) {
        return this.monthNames[index];
    }

    public int getDaysSinceOpening() {
        // Passes the opening date as both arguments to FiscalYearResolver.resolve.
        return FiscalYearResolver.resolve(this.dates[0], this.dates[0]);
    }

    public int getDaysSinceOpeningTo(XDate date) {
        // yearValidatorFor compares this value with a form's year field, so its result is what a
        // year field must equal for the given date.
        return FiscalYearResolver.resolve(this.dates[0], date);
    }

    public Integer getCode() {
        return this.code;
    }

    public String getName() {
        return this.name;
    }

    public String getTaxId() {
        return this.taxId;
    }

    public String getAddress() {
        return this.address;
    }

    public String getAddress2() {
        return this.address2;
    }

    public String getPostalCode() {
        return this.postalCode;
    }

    public String getCity() {
        return this.city;
    }

    public String getProvince() {
        return this.province;
    }

    public String getPhones() {
        return this.phones;
    }

    public String getInvoiceType() {
        return this.invoiceType;
    }

    public int getCounter() {
        return this.counter;
    }

    public String getClientAccount() {
        return this.clientAccount;
    }

    public String getSupplierAccount() {
        return this.supplierAccount;
    }

    public String getCreditorAccount() {
        return this.creditorAccount;
    }

    public String getBankAccount() {
        return this.bankAccount;
    }

    public boolean isDocEntries() {
        return this.docEntries;
    }

    public String getCurrencySymbol() {
        return this.currencySymbol;
    }

    public static void setDebugMode(boolean debug) {
        AccountingParams.debugMode = debug;
    }

    public static boolean isDebugMode() {
        return AccountingParams.debugMode;
    }

    public static void setStrictMode(boolean strict) {
        AccountingParams.strictMode = strict;
    }

    public static boolean isStrictMode() {
        return AccountingParams.strictMode;
    }

    /** Whether the program runs in test mode, where electronic invoices are saved as drafts; off unless set. */
    public static boolean isTestMode() {
        return AccountingParams.testMode;
    }

    // True when there is no tax id, or SII is enabled without a seal.
    public boolean needsSetup() {
        // Short-circuits, so with no tax id the VAT parameters are not consulted. loadParameters
        // always assigns ivaParams, so getIvaParams is non-null here.
        return this.getTaxId() == null ||
               (!(this.hasSeal) && this.getIvaParams().isSii());
    }

    public VatConfig getIvaParams() {
        return this.ivaParams;
    }

    public CashParams getCashParams() {
        return this.cashParams;
    }

    public byte[] getKeystore() {
        return this.keystore;
    }

    public byte[] getKeystorePassword() {
        return this.keystorePassword;
    }

    private void checkDateInRange(XDate date) {
        try {
            // Both bounds are inclusive, so a date equal to dates[0] or dates[13] passes.
            if (date.compareTo(this.dates[0]) < 0 ||
                date.compareTo(this.dates[13]) > 0) {
                throw new SQLException("La fecha '" + date.getDMY() +
                                       "' no está comprendida entre '" +
                                       this.dates[0].getDMY() + "' y '" +
                                       this.dates[13].getDMY() + "'.");
            }
        } catch (Throwable error) {
            // The SQLException is checked but this method declares none, so rethrow lets it leave
            // unwrapped.
            throw rethrow(error);
        }
    }

    /**
     * A null date is accepted; only a date that is set is checked against the fiscal-year bounds.
     */
    public void validateDate(ValueSource dateField) {
        XDate date = (XDate) dateField.getObject();
        if (date != null) {
            this.checkDateInRange(date);
        }
    }

    public void validateDateRange(ValueSource fromField, ValueSource toField) {
        try {
            XDate from = (XDate) fromField.getObject();
            XDate to = (XDate) toField.getObject();
            // Unlike validateDate, null is refused here: compareTo on a null from or to throws
            // NullPointerException, which rethrow passes on.
            this.checkDateInRange(from);
            this.checkDateInRange(to);
            // Equal dates pass; only a start after the end is refused.
            if (from.compareTo(to) > 0) {
                throw new SQLException("La fecha de inicio debe ser " +
                                       "anterior o igual que la fecha de fin.");
            }
        } catch (Throwable error) {
            throw rethrow(error);
        }
    }

    public void bindDateValidator(LoginHost host, ValueSource dateField) {
        host.bindRecord(dateField, this.dateValidatorFor(dateField));
    }

    public Callback dateValidatorFor(ValueSource dateField) {
        return () -> this.validateDate(dateField);
    }

    public Callback dateRangeValidatorFor(ValueSource fromField, ValueSource toField) {
        return () -> this.validateDateRange(fromField, toField);
    }

    public void bindDateRangeValidator(LoginHost host, ValueSource fromField, ValueSource toField) {
        // The check is registered on the end field only, though it reads both fields.
        host.bindRecord(toField, this.dateRangeValidatorFor(fromField, toField));
    }

    /** A form's record is refused while its date does not fall in the year that its year field holds. */
    public void linkYearToDate(BaseForm form, ValueSource yearField, ValueSource dateField) {
        // With no enabled field and no message, the check always runs and a null date passes.
        form.addValidator(dateField, this.yearValidatorFor(yearField, dateField, null, null));
    }

    public void bindYearValidator(LoginHost host, ValueSource yearField, ValueSource dateField,
                                  ValueSource enabledField, String message) {
        host.bindRecord(dateField, this.yearValidatorFor(yearField, dateField, enabledField, message));
    }

    public Callback yearValidatorFor(ValueSource yearField, ValueSource dateField,
                                      ValueSource enabledField, String message) {
        return () -> {
            try {
                // A null enabledField means the check is always on; otherwise its value is
                // unboxed, so a null there raises NullPointerException.
                if (enabledField == null || (Boolean) enabledField.getObject()) {
                    XDate date = (XDate) dateField.getObject();
                    // A missing date fails only when a message is given, and then as a
                    // ValidationException carrying that message.
                    if (date == null) {
                        if (message != null) {
                            throw new ValidationException(message);
                        }
                        return;
                    }
                    Integer yearValue = (Integer) yearField.getObject();
                    Integer expectedYear = this.getDaysSinceOpeningTo(date);
                    // A null year field passes. Example: a year field of 2 against a resolved
                    // value of 2 passes, while 3 against 2 fails.
                    if (yearValue != null && !yearValue.equals(expectedYear)) {
                        throw new SQLException("La fecha no está de acuerdo con el año");
                    }
                }
            } catch (Throwable error) {
                throw rethrow(error);
            }
        };
    }

    public ValueSource getClampedToday() {
        // Built once and cached. Each read creates a new XDate and clamps it into the range
        // dates[0] to dates[13].
        if (this.clampedToday == null) {
            this.clampedToday = () -> {
                XDate date = new XDate();
                if (date.compareTo(this.dates[0]) < 0) {
                    // When clamping applies, the returned object is the stored bound itself, not a
                    // copy.
                    date = this.dates[0];
                } else if (date.compareTo(this.dates[13]) > 0) {
                    date = this.dates[13];
                }
                return date;
            };
        }
        return this.clampedToday;
    }

    public SmtpMailer getMailConfig() {
        return this.mailConfig;
    }

    /**
     * The cast to T is erased and checks nothing, so any Throwable, checked or not, is thrown as
     * it is. The RuntimeException return type lets callers write throw rethrow(error), and the
     * method never returns.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
