/*
 * Marks a bill as unpaid (situation '3') and records the consequences. execute validates the
 * expense arguments, then calls its steps in a fixed order. loadAccountConfig reads the configured
 * accounts and concepts, and loadBillData opens the bill row that later steps read through
 * billResultSet. postDishonorEntries writes the journal entry and sets journalId,
 * updateDishonorRecords updates the bill, bank, remittance link and remittance totals, and
 * insertExpenseCharge creates the new pending charge or charges. The stored entry code and the
 * IMPAGADO link on the new charges are what BillCollector uses to find and reverse this work.
 */
package app.sales;

import bd4.jdbc.Procedure;
import bd4.jdbc.SQLRow;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Iterator;

import lib.util.XArray;
import lib.util.XDate;

public class BillDishonor extends Procedure {

    private PreparedStatement selectBillStmt;
    private PreparedStatement selectBillData;
    /**
     * Open row of the bill, read by loadBillData. postDishonorEntries, addJournalLine,
     * updateDishonorRecords and insertExpenseCharge all read from it, so it must stay open until
     * execute finishes.
     */
    private ResultSet billResultSet;

    private PreparedStatement updateBillState;
    private PreparedStatement updateBankStmt;
    private PreparedStatement insertChargeStmt;
    private PreparedStatement updateRemesaTotals;

    // Buffer del asiento contable
    private JournalEntry journal;
    private JournalLine journalLine;
    /**
     * Code of the entry created in this run, or null when the remittance is not accounted. It is
     * stored as-is in COBROSREM.ASIENTO.
     */
    private Integer journalId;
    /**
     * Next line number within the entry. It advances only when a line is actually written.
     */
    private Integer lineNumber;

    // Resolvedor de cuentas
    private AccountResolver accountResolver;

    // Parámetros del diario
    private String bankAccount;
    /**
     * Accounts debited for commission and mail costs when the customer does not bear them, read
     * from PARCYP.
     */
    private String commissionAccount;
    private String mailAccount;
    /**
     * Concept for the interest-refund line. Unlike the concepts below, it does not depend on the
     * IMP/REC suffix.
     */
    private Integer interestConcept;


    private PreparedStatement updateRemesaStmt;
    private PendingAmountUpdater expenseLedger;

    // Dato obtenido de la query
    private Integer effectConcept;
    /**
     * Concepts read by loadAccountConfig from either the IMP or the REC column set, depending on
     * whether an interest refund was given.
     */
    private Integer expenseConcept;
    private Integer commissionConcept;
    private Integer mailConcept;


    private Integer billCode;

    private BigDecimal commissionAmount;
    private BigDecimal mailCost;
    private BigDecimal interestRefund;
    /**
     * CAMBIO times IMPORTE rounded to two decimals. It drives the journal, bank and remittance
     * changes.
     */
    private BigDecimal dishonorAmount;
    /**
     * Whether the customer bears commission and mail costs. This changes both the journal lines
     * and whether a second charge is inserted.
     */
    private boolean chargesExpenses;
    private XDate date;

    /**
     * Formats the due date as eight characters for default line documents.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yy");

    @Override
    public void execute(XArray arguments) throws SQLException {
        Iterator iterator = arguments.iterator();
        // Six positional arguments: bill code, commission, mail cost, interest refund (may be
        // null), whether the customer bears expenses, and the entry date. A null chargesExpenses
        // fails on unboxing.
        billCode = (Integer) iterator.next();
        commissionAmount = (BigDecimal) iterator.next();
        mailCost = (BigDecimal) iterator.next();
        interestRefund = (BigDecimal) iterator.next();
        chargesExpenses = (Boolean) iterator.next();
        date = (XDate) iterator.next();
        assert !iterator.hasNext();

        // Commission and mail cost must be non-null and non-negative. A refund, when given, must
        // be zero or negative, since it is later added to the expense total to reduce it.
        if (commissionAmount.signum() < 0)
            throw new SQLException("Los gastos de comisiones no pueden ser negativas.");
        if (mailCost.signum() < 0)
            throw new SQLException("Los gastos de correo no pueden ser negativos.");
        if (interestRefund != null && interestRefund.signum() > 0)
            throw new SQLException("La retrocesión de intereses no puede ser positiva.");

        // Releases statements from any earlier run. The step order below matters because each step
        // reads fields set by the ones before it.
        this.close();
        this.loadAccountConfig();
        this.loadBillData();
        this.postDishonorEntries();
        this.updateDishonorRecords();
        this.insertExpenseCharge();
        this.close();
    }

    private void loadAccountConfig() throws SQLException {

        // A null refund selects the IMP concept columns, while any refund (even zero) selects the
        // REC ones. For example, suffix "REC" makes the query read RCONEFREC, RCONGASREC,
        // RCONCOMREC and RCONCORREC.
        String suffix = (interestRefund == null) ? "IMP" : "REC";

        StringBuilder builder = new StringBuilder();
        builder.append(",RCONEF" + suffix);
        builder.append(",RCONGAS" + suffix);
        builder.append(",RCONCOM" + suffix);
        builder.append(",RCONCOR" + suffix);


        // Reads the configuration row with CODIGO=1. The column list is built so the getObject
        // calls below use the same suffixed names.
        selectBillStmt = prepare("SELECT RCUENTARET,RCUENTACOM,RCUENTACOR,RCONRETINT" + builder.toString() +" FROM PARCYP WHERE CODIGO=1");
        ResultSet rs = selectBillStmt.executeQuery();
        rs.next();

        bankAccount = rs.getString("RCUENTARET");
        commissionAccount = rs.getString("RCUENTACOM");
        mailAccount = rs.getString("RCUENTACOR");
        interestConcept = (Integer) rs.getObject("RCONRETINT");
        effectConcept = (Integer) rs.getObject("RCONEF" + suffix);
        expenseConcept = (Integer) rs.getObject("RCONGAS" + suffix);
        commissionConcept = (Integer) rs.getObject("RCONCOM" + suffix);
        mailConcept = (Integer) rs.getObject("RCONCOR" + suffix);
    }

    private void loadBillData() throws SQLException {

        StringBuilder builder = new StringBuilder();
        builder.append("SELECT EXCLUSIVE CLIENTE,FECHAVEN,");
        builder.append("CAMBIO,IMPORTE,FORMAPAGO,GESTIPO,GESCODIGO,");
        builder.append("DOCUMENTO,FECHADOC,C.REMESA,R.BANCO,R.TIPO,");
        builder.append("R.RCUEFIMP,R.RCUEFDES,R.RCUDEFDES,");
        builder.append("R.CONTABLE,CB.CUENTA,CB.NOMBREF,CL.CUENTA ");
        builder.append("FROM COBROS,COBROSREM C,REMESAS R,");
        builder.append("BANCOS B,CONTACTOS CB,CLIENTES L,CONTACTOS CL ");
        builder.append("WHERE CODIGO=C.COBRO ");
        builder.append("AND C.REMESA=R.CODIGO ");
        builder.append("AND R.BANCO=B.CODIGO ");
        builder.append("AND B.TIPO=CB.TIPO AND B.CODIGO=CB.CODIGO ");
        builder.append("AND CLIENTE=L.CODIGO ");
        builder.append("AND L.TIPO=CL.TIPO AND L.CODIGO=CL.CODIGO ");
        // Joins the bill to its remittance, that remittance's bank and the bank's contact, and the
        // customer's contact, so bank and client accounts come from one row.
        builder.append("ORDER BY CODIGO INDEX CODIGO=?");


        selectBillData = prepare(builder.toString());
        selectBillData.setObject(1, billCode);

        billResultSet = selectBillData.executeQuery();

        // No row means the bill has no remittance or a joined record is absent, so the dishonour
        // is refused.
        if (!billResultSet.next()) {
            throw new SQLException("No se ha podido cambiar la situación del efecto a 'impagado'.");
        }

        // For example, CAMBIO 1.5 and IMPORTE 10.005 give 15.0075, which is rounded HALF_UP to
        // 15.01.
        dishonorAmount = billResultSet.getBigDecimal("CAMBIO").multiply(billResultSet.getBigDecimal("IMPORTE"));
        dishonorAmount = dishonorAmount.setScale(2, RoundingMode.HALF_UP);
    }

    private void postDishonorEntries() throws SQLException {

        // Reset first, so a non-accounted remittance leaves null for updateDishonorRecords to
        // store.
        journalId = null;
        if (!billResultSet.getBoolean("R.CONTABLE")) return;

        // Punto 1. Generar el asiento del efecto impagado

        if (journal == null) (journal = new JournalEntry()).attach(this);

        journal.clear();
        SQLRow row = journal.getRow();
        row.set("FECHA", date);
        row.set("DIARIO", 1);
        journal.insert();
        // The entry code is read from the row after insert, so this must follow journal.insert()
        // and come before any line is added.
        journalId = (Integer) row.get("CODIGO");

        // Punto 2. Generar las líneas del asiento
        lineNumber = 1;

        // Punto 2.1.A. Si es en descuento, generar la línea en el banco
        if (billResultSet.getObject("R.TIPO").equals("D")
                && billResultSet.getObject("R.RCUEFDES") != null
                && billResultSet.getObject("R.RCUDEFDES") != null) {

            // Cuenta que se verá afectada por la operación
            String bankAccount = lookupAccount(billResultSet.getString("CB.CUENTA"), billResultSet.getString("R.RCUDEFDES"));

            // Discount case, only for remittance type 'D' with both discount accounts set. The
            // account resolved from the bank contact and R.RCUDEFDES is debited, and the one from
            // the client contact and R.RCUEFDES is credited, before the general lines below.
            String clientAccount = lookupAccount(billResultSet.getString("CL.CUENTA"), billResultSet.getString("R.RCUEFDES"));
            // Le descontamos al banco el importe del cobro con la cuenta de efectos descontados
            addJournalLine(bankAccount, clientAccount, effectConcept, null,true, dishonorAmount);
            // Generamos la línea del debe en cuenta cliente
            addJournalLine(clientAccount, bankAccount, effectConcept, null, false, dishonorAmount);
        }

        // Punto 2.1.B. Generar línea en el debe en cuenta cliente
        String clientAccount = lookupAccount(billResultSet.getString("CL.CUENTA"), billResultSet.getString("R.RCUEFIMP"));
        // This local bankAccount is the bank contact's own account and shadows the field. Only
        // this.bankAccount refers to the configured RCUENTARET account.
        String bankAccount = billResultSet.getString("CB.CUENTA");
        // The client account (resolved with R.RCUEFIMP) is debited and the bank account credited
        // by the converted amount, forming a balanced pair.
        addJournalLine(clientAccount, bankAccount, effectConcept, null, true, dishonorAmount);
        addJournalLine(bankAccount, clientAccount, effectConcept, null, false, dishonorAmount);

        // Punto 2.2. Generar líneas de gasto
        BigDecimal expenseAmount = commissionAmount.add(mailCost);
        // Example with commission 10, mail 2 and refund -3, when the customer bears costs: the
        // client is debited 12, this.bankAccount is debited -3 and the bank is credited 9. Without
        // a refund the bank is credited 12.
        if (chargesExpenses) {
            // Si el cliente soporta los gastos, lo cargamos también en su cuenta
            addJournalLine(clientAccount, bankAccount, expenseConcept, null, true, expenseAmount);

            // The interest line uses this.bankAccount, the configured field, while its
            // counter-account is the local bank account.
            if (interestRefund == null) {
                // Si los gastos se cargan al cliente y no se le devuelve el interés, éste soporta el gasto
                addJournalLine(bankAccount, clientAccount, expenseConcept, null, false, expenseAmount);
            } else {
                // Antes de cargar el gasto, le devolveremos al cliente el interés de descuento
                addJournalLine(this.bankAccount, bankAccount, interestConcept, null, true, interestRefund);
                // pero luego a él le cargaremos tanto el interés como el impago
                addJournalLine(bankAccount, null, expenseConcept, null, false, expenseAmount.add(interestRefund));
            }
        } else {
            // Entonces el cliente no soporta gastos ni intereses
            String bankName = billResultSet.getString("CB.NOMBREF");
            // When the customer does not bear costs, commission and mail debit their own
            // configured accounts with the bank name as the document. addJournalLine skips either
            // one when it is zero.
            addJournalLine(commissionAccount, bankAccount, commissionConcept, bankName, true, commissionAmount);
            addJournalLine(mailAccount, bankAccount, mailConcept, bankName, true, mailCost);

            // The bank credit matches the customer-borne branch: the full expense, or the expense
            // plus the negative refund.
            if (interestRefund == null) {
                // Si no recibimos interés, entonces cargamos directamente el gasto
                addJournalLine(bankAccount, null, expenseConcept, null, false, expenseAmount);
            } else {
                // El cliente soporta el impago pero no los interés.
                // Antes de cargar el gasto, le devolveremos al cliente el interés de descuento
                addJournalLine(this.bankAccount, bankAccount, interestConcept, null, true, interestRefund);
                // ahora le cargamos tanto el interés como el impago
                addJournalLine(bankAccount, null, expenseConcept, null, false, expenseAmount.add(interestRefund));
            }
        }
    }

    private void addJournalLine(String account, String counterAccount, Integer concept, String document,
                                boolean debit, BigDecimal amount) throws SQLException {

        // Zero amounts write nothing and use no line number, so numbering stays contiguous.
        if (amount.signum() == 0) return;
        if (journalLine == null) (journalLine = new JournalLine()).attach(this);

        if (document == null) {
            // The default document is the due date as dd-MM-yy, a space, then DOCUMENTO.
            document = dateFormat.format(billResultSet.getDate("FECHAVEN")) + " " + billResultSet.getString("DOCUMENTO");
        }
        // Cut to 20 characters. The date and space take 9, so only the first 11 characters of a
        // default DOCUMENTO remain.
        if (document.length() > 20) document = document.substring(0, 20);

        journalLine.clear();
        SQLRow row = journalLine.getRow();
        // Every line carries this run's entry code and date. lineNumber is advanced after being
        // used.
        row.set("ASIENTO", journalId);
        row.set("LINEA", lineNumber++);
        row.set("FECHA", date);
        row.set("CUENTA", account);
        row.set("CONCEP", concept);
        row.set("DOCUM", document);
        row.set("CONTRAP", counterAccount);
        row.set("ESDEBE", debit);
        row.set("VALOR", amount);
        journalLine.updateImputation();
    }

    private String lookupAccount(String branchCode, String configAccount) throws SQLException {
        // The resolver is attached on first use and reused. The account returned is whatever
        // AccountResolver.resolve gives for the branch and configured account.
        if (accountResolver == null) (accountResolver = new AccountResolver()).attach(this);
        return accountResolver.resolve(branchCode, configAccount);
    }

    private void updateDishonorRecords() throws SQLException {

        // Situation '3' is the state BillCollector accepts for reversal. Each update below must
        // touch a row or the call fails.
        updateBillState = prepare("UPDATE COBROS SET SITUACION='3',FECHAPAG=NULL WHERE CODIGO=?");
        updateBillState.setObject(1, billCode);
        if (updateBillState.executeUpdate() == 0) throw new SQLException("No se ha podido cambiar la situación del efecto a 'impagado'.");

        updateBankStmt = prepare("UPDATE BANCOS SET RACTUAL=RACTUAL-? WHERE CODIGO=?");
        // Subtracts the converted amount from the bank's RACTUAL; BillCollector adds the same
        // value back.
        updateBankStmt.setObject(1, dishonorAmount);
        updateBankStmt.setObject(2, billResultSet.getObject("R.BANCO"));
        if (updateBankStmt.executeUpdate() == 0) throw new SQLException("No se ha podido cambiar la situación del efecto a 'impagado'.");

        insertChargeStmt = prepare("UPDATE COBROSREM SET ASIENTO=? WHERE COBRO=?");
        // Stores the entry code, or null when no entry was written, so that BillCollector can find
        // and delete it.
        insertChargeStmt.setObject(1, journalId);
        insertChargeStmt.setObject(2, billCode);
        if (insertChargeStmt.executeUpdate() == 0) throw new SQLException("No se ha podido cambiar la situación del efecto a 'impagado'.");

        // Moves the amount from TOTALC to TOTIMP for the remittance.
        this.updateRemesaTotals = prepare("UPDATE REMESAS SET TOTALC=TOTALC-?,TOTIMP=TOTIMP+? WHERE CODIGO=?");
        this.updateRemesaTotals.setObject(1, dishonorAmount);
        this.updateRemesaTotals.setObject(2, dishonorAmount);
        this.updateRemesaTotals.setObject(3, billResultSet.getObject("C.REMESA"));
        if (updateRemesaTotals.executeUpdate() == 0) throw new SQLException("No se ha podido cambiar la situación del efecto a 'impagado'.");
    }

    private void insertExpenseCharge() throws SQLException {

        Integer customer = (Integer) this.billResultSet.getObject("CLIENTE");
        BigDecimal exchange = this.billResultSet.getBigDecimal("CAMBIO");
        BigDecimal amount = this.billResultSet.getBigDecimal("IMPORTE");

        // updateRemesaStmt holds an insert into COBROS. Parameters follow the column order, so
        // CAMBIO is parameter 4 and IMPAGASTO is 13.
        this.updateRemesaStmt = this.prepareInsert("COBROS", "CLIENTE", "FECHAVEN", "FECHAINI", "CAMBIO",
                "IMPORTE", "SITUACION", "FORMAPAGO", "GESTIPO", "GESCODIGO", "DOCUMENTO", "FECHADOC",
                "IMPAGADO", "IMPAGASTO", "RECIBIDO", "INDEX", "CODIGO");
        int parameterIndex = 1;

        this.updateRemesaStmt.setObject(parameterIndex++, customer);
        this.updateRemesaStmt.setObject(parameterIndex++, this.billResultSet.getObject("FECHAVEN"));
        this.updateRemesaStmt.setObject(parameterIndex++, this.billResultSet.getObject("FECHAVEN"));
        // The position of CAMBIO is kept so that the second charge can overwrite CAMBIO and
        // IMPORTE in place.
        int amountIndex = parameterIndex;
        this.updateRemesaStmt.setObject(parameterIndex++, exchange);
        this.updateRemesaStmt.setObject(parameterIndex++, amount);
        // The new charge starts in situation '0', which BillCollector requires of every generated
        // charge before it will reverse the bill.
        this.updateRemesaStmt.setObject(parameterIndex++, "0");
        this.updateRemesaStmt.setObject(parameterIndex++, this.billResultSet.getObject("FORMAPAGO"));
        this.updateRemesaStmt.setObject(parameterIndex++, this.billResultSet.getObject("GESTIPO"));
        this.updateRemesaStmt.setObject(parameterIndex++, this.billResultSet.getObject("GESCODIGO"));
        this.updateRemesaStmt.setObject(parameterIndex++, this.billResultSet.getObject("DOCUMENTO"));
        this.updateRemesaStmt.setObject(parameterIndex++, this.billResultSet.getObject("FECHADOC"));
        // IMPAGADO links the new charge to the dishonoured bill. The last two parameters set
        // IMPAGASTO and RECIBIDO to false.
        this.updateRemesaStmt.setObject(parameterIndex++, billCode);
        int chargesExpensesIndex = parameterIndex;
        this.updateRemesaStmt.setObject(parameterIndex++, false);
        this.updateRemesaStmt.setObject(parameterIndex++, false);
        // The first charge repeats the bill's own exchange and amount, with the due date used for
        // both FECHAVEN and FECHAINI.
        this.updateRemesaStmt.executeUpdate();

        // Si el cliente soporta los gastos, se genera un segundo cobro por su importe
        BigDecimal expenseAmount = this.commissionAmount.add(this.mailCost);
        // The second charge keeps every other bound parameter and replaces only exchange with
        // Amounts.ONE, amount with the expense total and IMPAGASTO with true. For example,
        // commission 10 and mail 2 give a charge of 12, and 12 is added to the customer's pending
        // amount.
        if (this.chargesExpenses && expenseAmount.signum() != 0) {
            parameterIndex = amountIndex;
            this.updateRemesaStmt.setObject(parameterIndex++, Amounts.ONE);
            this.updateRemesaStmt.setObject(parameterIndex++, expenseAmount);
            this.updateRemesaStmt.setObject(chargesExpensesIndex, true);
            this.updateRemesaStmt.executeUpdate();
            this.postExpense(customer, Amounts.ONE, expenseAmount);
        }
    }

    private void postExpense(Integer customer, BigDecimal exchange, BigDecimal amount) throws SQLException {
        // The ledger is attached on first use. The "C" tag and argument order match the call
        // BillCollector makes to cancel these postings.
        if (expenseLedger == null) (expenseLedger = new PendingAmountUpdater()).attach(this);
        expenseLedger.addPendingAmount("C", customer, exchange, amount);
    }

    @Override
    public void close() {
        closeQuietly(selectBillStmt);
        selectBillStmt = null;

        closeQuietly(selectBillData);
        selectBillData = null;

        closeQuietly(updateBillState);
        updateBillState = null;

        closeQuietly(updateBankStmt);
        updateBankStmt = null;

        closeQuietly(updateRemesaStmt);
        updateRemesaStmt = null;

        closeQuietly(insertChargeStmt);
        insertChargeStmt = null;

        closeQuietly(updateRemesaTotals);
        updateRemesaTotals = null;

        closeQuietly(journal);
        closeQuietly(journalLine);
        closeQuietly(accountResolver);
        closeQuietly(expenseLedger);
    }
}
