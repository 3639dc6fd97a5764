/*
 * Either moves pending collections into a bank remittance or totals the collections that a filter
 * selects. execute picks the mode from its first argument: a date starts generation with type,
 * value date, bank, posting flag and selection, and any other value is taken as a filter
 * condition. In filter mode the first nextRow returns the rounded sum and closes. In generation
 * mode the first nextRow reads PARCYP, optionally opens a journal entry, inserts the REMESAS row
 * and returns its code. Later calls mark, link and post collections in slices of about one second
 * and return the running total; the last call stores totals, posts closing lines, updates the bank
 * balance and closes.
 */
package app.sales;

import bd4.jdbc.Procedure;
import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Iterator;

import lib.util.XArray;
import lib.util.XDate;

public class RemittanceJob extends Procedure {
    /**
     * Column layouts built in the static block: totalType is the single TOTAL column of the
     * returned row, and cobroType holds the seven columns that nextCollection fills.
     */
    private static final SQLRowType cobroType;
    private static final SQLRowType totalType;

    private PreparedStatement collectionsStatement;
    private PreparedStatement updateCollectionStatement;
    private PreparedStatement parametersStatement;
    private PreparedStatement bankAccountStatement;
    private PreparedStatement insertRemesaStatement;
    private PreparedStatement updateRemesaStatement;
    private PreparedStatement insertCobroRemesaStatement;
    private PreparedStatement updateBankStatement;
    private JournalEntry journalHeader;
    private JournalLine journalLines;
    private AccountResolver accountResolver;

    /**
     * One row reused for every nextRow result; its one column is rewritten as text on each call,
     * holding the remittance code, the running total or the filter sum.
     */
    private final SQLRow resultRow;

    /**
     * Kept across nextRow calls so that each slice resumes where the previous one stopped; close
     * clears both.
     */
    private Iterator clientIterator;
    private ResultSet fallbackResultSet;

    private XDate remesaDate;
    private XDate valueDate;
    private String remesaType;
    private Integer bankCode;
    private Object selection;
    private boolean accountingEnabled;

    private String efectosAccount;
    private String discountAccount;
    private String defaultDiscountAccount;
    private String bankAccount;
    private Integer conceptCode;
    private Integer totalConceptCode;
    private Integer remesaCode;
    private Integer entryCode;
    private Integer lineCounter;

    /**
     * Null means the opening generation call has not run yet; close resets it so that a new
     * execute starts over.
     */
    private BigDecimal total;
    private String pendingAccount;
    /**
     * firstRow and pendingAccount track whether all collections posted without discount lines
     * share one debit account: pendingAccount keeps that account, or becomes null once two differ.
     */
    private boolean firstRow = true;

    private boolean filterMode;
    private boolean open;

    private java.text.SimpleDateFormat dateFormat = new java.text.SimpleDateFormat("dd-MM-yy");

    public RemittanceJob() {
        super();
        resultRow = createRow(totalType);
    }

    @Override
    public void execute(XArray args) throws SQLException {
        Iterator argIterator = args.iterator();
        Object firstArg = argIterator.next();

        // The first argument's type chooses the mode, so a filter must be passed as a String; any
        // argument beyond those the mode reads raises an SQLException.
        if (firstArg instanceof XDate) {
            // Generation mode: date, type, dueDate, bank, post, selection
            remesaDate = (XDate) firstArg;
            remesaType = (String) argIterator.next();
            valueDate = (XDate) argIterator.next();
            bankCode = (Integer) argIterator.next();
            accountingEnabled = (Boolean) argIterator.next();
            selection = argIterator.next();
            filterMode = false;
        } else {
            // Filter mode: selection object
            selection = (String) firstArg;
            filterMode = true;
        }

        if (argIterator.hasNext()) {
            throw new SQLException();
        }
        // Releasing what an earlier run left and clearing total makes the next nextRow act as the
        // opening call.
        close();
        open = true;
    }

    private boolean isCollection() {
        // Only "C" answers true; "D" and "G" answer false. Any other type code throws an
        // AssertionError, which is raised explicitly whether or not assertions are enabled.
        switch (remesaType) {
            case "C":
                return true;
            case "D":
                return false;
            case "G":
                return false;
            default:
                throw new AssertionError();
        }
    }

    private boolean isDiscount() {
        // Only "D" answers true, so "G" is neither "C" nor "D", which later leaves it without
        // totals lines in postTotals.
        switch (remesaType) {
            case "C":
                return false;
            case "D":
                return true;
            case "G":
                return false;
            default:
                throw new AssertionError();
        }
    }

    private void loadParameters() throws SQLException {
        parametersStatement = prepare(
            "SELECT RCUEFIMP,RCUEFDES,RCUDEFDES,RCONEFE,RCONTOT FROM PARCYP WHERE CODIGO=1"
        );
        ResultSet rs = parametersStatement.executeQuery();
        rs.next();
        efectosAccount = rs.getString("RCUEFIMP");
        discountAccount = rs.getString("RCUEFDES");
        defaultDiscountAccount = rs.getString("RCUDEFDES");
        conceptCode = (Integer) rs.getObject("RCONEFE");
        totalConceptCode = (Integer) rs.getObject("RCONTOT");
        // The two discount accounts must be both set or both null; for example, RCUEFDES set with
        // RCUDEFDES null is rejected.
        if ((discountAccount == null) ^ (defaultDiscountAccount == null)) {
            throw new SQLException(
                "Error en la definición de las cuentas de efectos descontados."
            );
        }
    }

    private void openEntry() throws SQLException {
        // Without posting, entryCode stays null, so insertRemesa stores no entry with CONTABLE
        // false, and postCollection and postTotals write nothing.
        if (!accountingEnabled) {
            entryCode = null;
            lineCounter = null;
            bankAccount = null;
            return;
        }
        // The journal helper is created and attached once, then cleared and reused on each run.
        if (journalHeader == null) {
            journalHeader = new JournalEntry();
            journalHeader.attach(this);
        }
        journalHeader.clear();
        SQLRow header = journalHeader.getRow();
        // Type "C" dates the entry on the value date and other types on the remittance date;
        // postEntry applies the same rule to each line.
        header.set("FECHA", (isCollection() ? valueDate : remesaDate));
        header.set("DIARIO", 1);
        journalHeader.insert();
        // CODIGO is read back from the header row after the insert, and line numbering starts at 1
        // for postEntry to advance.
        entryCode = (Integer) header.get("CODIGO");
        lineCounter = 1;

        bankAccountStatement = prepare(
            "SELECT CUENTA FROM CONTACTOS WHERE TIPO='B' AND CODIGO=?"
        );
        bankAccountStatement.setObject(1, bankCode);
        ResultSet rs = bankAccountStatement.executeQuery();
        rs.next();
        // The bank's ledger account, from its CONTACTOS row of type 'B', becomes the counterpart
        // of the collection lines.
        bankAccount = rs.getString(1);
    }

    private void insertRemesa() throws SQLException {
        insertRemesaStatement = prepare(
            "INSERT INTO REMESAS" +
            " (FECHA,BANCO,TIPO,TOTALC,TOTPAG,TOTIMP,ASIENTO,CONTABLE" +
                ",RCUEFIMP,RCUEFDES,RCUDEFDES)" +
            " VALUES (?,?,?,?,?,?,?,?,?,?,?) INDEX (CODIGO)"
        );
        int idx = 1;
        insertRemesaStatement.setObject(idx++, remesaDate);
        insertRemesaStatement.setObject(idx++, bankCode);
        insertRemesaStatement.setObject(idx++, remesaType);
        // All three totals start at zero, and only TOTALC is set later, by updateRemesaTotal.
        insertRemesaStatement.setObject(idx++, Amounts.ZERO);
        insertRemesaStatement.setObject(idx++, Amounts.ZERO);
        insertRemesaStatement.setObject(idx++, Amounts.ZERO);
        insertRemesaStatement.setObject(idx++, entryCode);
        insertRemesaStatement.setObject(idx++, entryCode != null);
        insertRemesaStatement.setObject(idx++, efectosAccount);
        insertRemesaStatement.setObject(idx++, discountAccount);
        insertRemesaStatement.setObject(idx++, defaultDiscountAccount);
        // The value returned by executeUpdate is kept as the remittance code and used for the
        // COBROSREM links, the journal texts and the TOTALC update.
        remesaCode = insertRemesaStatement.executeUpdate();
    }

    private void updateRemesaTotal() throws SQLException {
        updateRemesaStatement = prepare("UPDATE REMESAS SET TOTALC=? WHERE CODIGO=?");
        updateRemesaStatement.setObject(1, total);
        updateRemesaStatement.setObject(2, remesaCode);
        // Zero affected rows means no REMESAS row has this code, and the final call fails with an
        // error.
        if (updateRemesaStatement.executeUpdate() == 0) {
            throw new SQLException("No se ha podido realizar la remesa.");
        }
    }

    private SQLRow nextCollection() throws SQLException {
        ResultSet rs = null;

        // An XArray selection is a list of keys looked up one at a time; any other selection is an
        // SQL condition appended to the WHERE clause and read as one result set.
        if (selection instanceof XArray) {
            if (clientIterator == null) {
                clientIterator = ((XArray) selection).iterator();
                collectionsStatement = prepare(
                    "SELECT EXCLUSIVE CODIGO,CLIENTE,FECHAVEN,FECHAINI,DOCUMENTO" +
                        ",CLIENTES.MONEDA,CN.CUENTA,CAMBIO,IMPORTE,IMPAGADO" +
                        ",R.CODIGO,R.RCUEFIMP" +
                        " FROM COBROS,CLIENTES CLIENTES,CONTACTOS CN,COBROSREM CR,REMESAS R" +
                        " WHERE CLIENTE=CLIENTES.CODIGO AND CLIENTES.TIPO=CN.TIPO AND CLIENTES.CODIGO=CN.CODIGO" +
                            " AND IMPAGADO*=CR.COBRO AND CR.REMESA=R.CODIGO AND SITUACION='0'" +
                        " ORDER BY CODIGO" +
                        " INDEX CODIGO=?"
                );
            }
            // Keys with no matching pending row are skipped, and only the first row of each key's
            // result is used.
            while (clientIterator.hasNext()) {
                collectionsStatement.setObject(1, clientIterator.next());
                ResultSet clientResult = collectionsStatement.executeQuery();
                if (clientResult.next()) {
                    rs = clientResult;
                    break;
                }
            }
        } else {
            if (fallbackResultSet == null) {
                collectionsStatement = prepare(
                    "SELECT EXCLUSIVE CODIGO,CLIENTE,FECHAVEN,DOCUMENTO,CLIENTES.MONEDA" +
                        ",CN.CUENTA,CAMBIO,IMPORTE,IMPAGADO" +
                        ",R.CODIGO,R.RCUEFIMP" +
                        " FROM COBROS,CLIENTES,CONTACTOS CN,COBROSREM CR,REMESAS R,FORMASPAGO F" +
                        " WHERE CLIENTE=CLIENTES.CODIGO AND CLIENTES.TIPO=CN.TIPO AND CLIENTES.CODIGO=CN.CODIGO" +
                            " AND IMPAGADO*=CR.COBRO AND CR.REMESA=R.CODIGO AND FORMAPAGO=F.CODIGO AND " +
                            selection
                );
                fallbackResultSet = collectionsStatement.executeQuery();
            }
            // The shared result set advances one row per call, so successive calls walk through it
            // to the end.
            if (fallbackResultSet.next()) {
                rs = fallbackResultSet;
            }
        }

        if (rs == null) {
            return null;
        }

        // Only collections in currency 1 with an exchange rate equal to 1 are accepted; compareTo
        // treats 1.00 as equal to 1.
        if (rs.getInt("CLIENTES.MONEDA") != 1) {
            throw new SQLException(
                "No se puede realizar remesas con clientes cuya moneda no sea 1 (moneda contable)."
            );
        }

        BigDecimal exchange = rs.getBigDecimal("CAMBIO");
        BigDecimal amount = rs.getBigDecimal("IMPORTE");
        if (exchange.compareTo(Amounts.ONE) != 0) {
            throw new SQLException(
                "El cambio monetario de los cobros de una remesa debe ser 1."
            );
        }

        Integer clientCode = (Integer) rs.getObject("CLIENTE");
        SQLRow collection = new SQLRow(cobroType);
        // FECHAVEN is copied before the update below, so the row keeps the original due date even
        // when type "C" rewrites it in COBROS.
        collection.set("CODIGO", rs);
        collection.set("CLIENTE", clientCode);
        collection.set("FECHAVEN", rs);
        collection.set("DOCUMENTO", rs);
        collection.set("CUENTA", rs, "CN.CUENTA");
        collection.set("IMPORTE", amount);
        // A collection with IMPAGADO set but no remittance code from the join takes the parameter
        // account; otherwise it takes the account stored on its remittance.
        if ((rs.getObject("IMPAGADO") != null) && (rs.getObject("R.CODIGO") == null)) {
            collection.set("RCUEFIMP", efectosAccount);
        } else {
            collection.set("RCUEFIMP", rs, "R.RCUEFIMP");
        }

        // The update is built once per run, and the bank code is bound only here because it does
        // not change during a run.
        if (updateCollectionStatement == null) {
            StringBuilder sql = new StringBuilder();
            sql.append("UPDATE COBROS SET SITUACION='1',");
            sql.append("GESTIPO='B',GESCODIGO=?");
            if (isCollection()) {
                sql.append(",FECHAVEN=?");
            }
            sql.append(" WHERE CODIGO=?");
            updateCollectionStatement = prepare(sql.toString());
            updateCollectionStatement.setObject(1, bankCode);
        }
        // Parameter positions depend on the type: for "C" they are bank, value date and code; for
        // other types, bank and code.
        int idx = 2;
        if (isCollection()) {
            updateCollectionStatement.setObject(idx++, valueDate);
        }
        updateCollectionStatement.setObject(idx++, collection.get("CODIGO"));
        if (updateCollectionStatement.executeUpdate() == 0) {
            throw new SQLException("No se ha podido realizar la remesa.");
        }
        return collection;
    }

    private void addToRemittance(SQLRow collection) throws SQLException {
        if (insertCobroRemesaStatement == null) {
            insertCobroRemesaStatement = prepare(
                "INSERT INTO COBROSREM (REMESA,COBRO,FECHAVEN,CLIENTE)" +
                " VALUES (?,?,?,?)"
            );
        }
        XDate dueDate = collection.getDate("FECHAVEN");
        // For "C" the link stores the value date. Other types keep the collection's own due date,
        // and a remittance dated after that due date is rejected.
        if (isCollection()) {
            dueDate = valueDate;
        } else {
            if (remesaDate.compareTo(dueDate) > 0) {
                throw new SQLException(
                    "La fecha de una remesa al descuento o en gestión de cobro no debe ser posterior a ninguna fecha de vencimiento."
                );
            }
        }
        int idx = 1;
        insertCobroRemesaStatement.setObject(idx++, remesaCode);
        insertCobroRemesaStatement.setObject(idx++, collection.get("CODIGO"));
        insertCobroRemesaStatement.setObject(idx++, dueDate);
        insertCobroRemesaStatement.setObject(idx++, collection.get("CLIENTE"));
        if (insertCobroRemesaStatement.executeUpdate() == 0) {
            throw new SQLException("No se ha podido realizar la remesa.");
        }
    }

    private void postCollection(SQLRow collection) throws SQLException {
        if (!accountingEnabled) {
            return;
        }

        // The line document is the due date formatted as dd-MM-yy, then a space and the
        // collection's DOCUMENTO.
        String docRef = (
            dateFormat.format(collection.getDate("FECHAVEN")) +
            " " +
            collection.getString("DOCUMENTO")
        );
        BigDecimal amount = collection.getBigDecimal("IMPORTE");
        String clientAccount = collection.getString("CUENTA");
        String debitAccount = clientAccount;
        String bankAcct = bankAccount;
        String textAccount = collection.getString("RCUEFIMP");
        // When RCUEFIMP is set, the debit side becomes the account resolved from the client
        // account and that text account.
        if (textAccount != null) {
            debitAccount = resolveAccount(clientAccount, textAccount);
        }

        // For non-"C" types with a discount account, each collection gets a debit line on the
        // resolved discount account plus its credit line. Otherwise only the credit line against
        // the bank is written here.
        if ((discountAccount != null) && !isCollection()) {
            bankAcct = resolveAccount(clientAccount, discountAccount);
            postEntry(bankAcct, docRef, debitAccount, true, amount, "Remesa nº " + remesaCode);
        } else {
            if (firstRow) {
                pendingAccount = debitAccount;
                firstRow = false;
            } else {
                if (!sameValue(pendingAccount, debitAccount)) {
                    pendingAccount = null;
                }
            }
        }
        postEntry(debitAccount, docRef, bankAcct, false, amount, "Remesa nº " + remesaCode);
    }

    private void postTotals() throws SQLException {
        if (!accountingEnabled) {
            return;
        }

        String bankAcct = bankAccount;
        // The counterpart is the shared debit account when all collections had the same one, or
        // null when they differed.
        String clientRef = pendingAccount;
        // For non-"C" types with a default discount account, the counterpart becomes the account
        // resolved from the bank account and that text account instead.
        if ((defaultDiscountAccount != null) && !isCollection()) {
            clientRef = resolveAccount(bankAccount, defaultDiscountAccount);
        }
        // Only "C" and "D" get the total debited on the bank; "D" with a default discount account
        // also gets the matching credit line.
        if (isCollection() || isDiscount()) {
            postEntry(bankAcct, null, clientRef, true, total, null);
            if ((defaultDiscountAccount != null) && !isCollection()) {
                postEntry(clientRef, null, bankAcct, false, total, null);
            }
        }
    }

    private String resolveAccount(
        String parentAccount,
        String textAccount) throws SQLException {
        if (accountResolver == null) {
            accountResolver = new AccountResolver();
            accountResolver.attach(this);
        }
        // The resolver is created and attached on first use and reused afterwards.
        return accountResolver.resolve(parentAccount, textAccount);
    }

    private void postEntry(
        String account,
        String document,
        String counterpartAccount,
        boolean isDebit,
        BigDecimal amount,
        String observation) throws SQLException {
        if (journalLines == null) {
            journalLines = new JournalLine();
            journalLines.attach(this);
        }
        Integer concept = conceptCode;
        // A null document marks a totals line, which takes the remittance code as its document and
        // the totals concept in place of the per-collection concept.
        if (document == null) {
            document = remesaCode.toString();
            concept = totalConceptCode;
        }
        journalLines.clear();
        SQLRow line = journalLines.getRow();
        line.set("ASIENTO", entryCode);
        // Lines are numbered consecutively within the entry that openEntry created.
        line.set("LINEA", lineCounter++);
        line.set("FECHA", (isCollection() ? valueDate : remesaDate));
        line.set("CUENTA", account);
        line.set("CONCEP", concept);
        line.set("DOCUM", document);
        line.set("CONTRAP", counterpartAccount);
        line.set("ESDEBE", isDebit);
        line.set("VALOR", amount);
        line.set("OBSERV", observation);
        journalLines.insertRow();
    }

    private void updateBankBalance() throws SQLException {
        // The whole remittance total is added to the bank's RACTUAL, and zero updated rows raises
        // an error.
        updateBankStatement = prepare(
            "UPDATE BANCOS SET RACTUAL=RACTUAL+? WHERE CODIGO=?"
        );
        updateBankStatement.setObject(1, total);
        updateBankStatement.setObject(2, bankCode);
        if (updateBankStatement.executeUpdate() == 0) {
            throw new SQLException("No se ha podido realizar la remesa.");
        }
    }

    private void computeFilterTotal() throws SQLException {
        collectionsStatement = prepare(
            "SELECT CAMBIO,IMPORTE" +
            " FROM COBROS,CLIENTES,FORMASPAGO F" +
            " WHERE CLIENTE=CLIENTES.CODIGO AND FORMAPAGO=F.CODIGO AND " + selection
        );
        ResultSet rs = collectionsStatement.executeQuery();
        BigDecimal sum = Amounts.ZERO;
        // Each term is IMPORTE times CAMBIO rounded half up to two decimals before summing. For
        // example, 3.333 × 1.5 = 4.9995 adds 5.00, so the result can differ from rounding the
        // plain total.
        while (rs.next()) {
            BigDecimal exchange = rs.getBigDecimal("CAMBIO");
            sum = sum.add(
                rs.getBigDecimal("IMPORTE")
                    .multiply(exchange)
                    .setScale(2, RoundingMode.HALF_UP)
            );
        }
        resultRow.set(1, sum.toString());
    }

    @Override
    public SQLRow nextRow() throws SQLException {
        // Null marks the end of results: before execute, after close, and after the final row of
        // either mode.
        if (!open) {
            return null;
        }

        if (filterMode) {
            // computeFilterTotal() only runs on the first and only call.
            computeFilterTotal();
            close();
            return resultRow;
        }

        if (total == null) {
            // Opening call for generation mode.
            loadParameters();
            openEntry();
            insertRemesa();
            total = Amounts.ZERO;
            resultRow.set(1, remesaCode.toString());
            return resultRow;
        }

        // The time check follows each processed collection, so a slice handles at least one
        // collection when any remain and stops soon after one second; the next call resumes with
        // the next collection.
        long startTime = System.currentTimeMillis();
        SQLRow collection;
        while ((collection = nextCollection()) != null) {
            addToRemittance(collection);
            postCollection(collection);
            total = total.add(collection.getBigDecimal("IMPORTE"));
            if (System.currentTimeMillis() - startTime > 1000) {
                resultRow.set(1, total.toString());
                return resultRow;
            }
        }
        // Once nothing is left, the final total is returned, and close makes the following call
        // return null.
        resultRow.set(1, total.toString());
        updateRemesaTotal();
        postTotals();
        updateBankBalance();
        close();
        return resultRow;
    }

    @Override
    public void close() {
        // Each statement field is closed and nulled, which also lets the lazily built collection,
        // update and link statements be prepared afresh on the next run.
        closeQuietly(collectionsStatement);
        collectionsStatement = null;
        closeQuietly(updateCollectionStatement);
        updateCollectionStatement = null;
        closeQuietly(parametersStatement);
        parametersStatement = null;
        closeQuietly(bankAccountStatement);
        bankAccountStatement = null;
        closeQuietly(insertRemesaStatement);
        insertRemesaStatement = null;
        closeQuietly(updateRemesaStatement);
        updateRemesaStatement = null;
        closeQuietly(insertCobroRemesaStatement);
        insertCobroRemesaStatement = null;
        closeQuietly(updateBankStatement);
        updateBankStatement = null;
        closeQuietly(journalHeader);
        closeQuietly(journalLines);
        closeQuietly(accountResolver);
        clientIterator = null;
        fallbackResultSet = null;
        open = false;
        total = null;
        // Resetting these restores the state execute expects: no pending iterator or result set,
        // not open, and a fresh common-account check.
        firstRow = true;
        pendingAccount = null;
    }

    static {
        totalType = new SQLRowType();
        totalType.add("TOTAL", 1);
        cobroType = new SQLRowType();
        cobroType.add("CODIGO", 4);
        cobroType.add("CLIENTE", 4);
        cobroType.add("FECHAVEN", 91);
        cobroType.add("DOCUMENTO", 1);
        cobroType.add("CUENTA", 1);
        cobroType.add("IMPORTE", 3);
        cobroType.add("RCUEFIMP", 1);
    }
}
